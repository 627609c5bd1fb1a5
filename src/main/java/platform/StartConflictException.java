package platform;

/**
 * A VPN start was asked for while another start for a different intent is still running, so it
 * can be neither joined nor started (MainActivity.startService).
 */
public final class StartConflictException extends IllegalStateException {
    public StartConflictException(Throwable cause) {
        super("Another VPN start is in progress", cause);
    }
}
