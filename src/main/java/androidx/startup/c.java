package androidx.startup;

/**
 * Unchecked wrapper for startup failures, so callers need no throws clause.
 */
public final class c extends RuntimeException {
    public c() {
    }

    public c(String message) {
        super(message);
    }

    public c(String message, Throwable cause) {
        super(message, cause);
    }

    public c(Throwable cause) {
        super(cause);
    }
}
