package unnamed;

import java.util.Objects;

/**
 * Logger that forwards HTTP client messages to the debug log
 */
public final class ApiClientLogger implements HttpLogger {
    
    @Override
    public void log(String msg) {
        Objects.requireNonNull(msg, "message");
        
        // While the debug log is off, messages are dropped, not buffered.
        if (DebugLog.isEnabled()) {
            DebugLog.log("ApiClient", msg);
        }
    }
}
