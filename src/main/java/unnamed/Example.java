package unnamed;

/**
 * Example: GET args[1] from the API at args[0], print the status and the JSON body
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        DebugLog.setEnabled(true);
        HttpResponseData response = ApiClient.INSTANCE.createClient(args[0]).get(args[1]);
        System.out.println(response.status().code());
        System.out.println(response.body(java.util.Map.class));
    }
}
