/*
 * Unchecked exception that StartupInitializer throws when a metadata key names a missing class, or
 * when creating an initializer or one of its dependencies fails; the original cause stays
 * attached.
 */
package androidx.startup;

/**
 * Unchecked wrapper for startup failures, so callers need no throws clause.
 */
public final class StartupFailure extends RuntimeException {
    public StartupFailure() {
    }

    public StartupFailure(String message) {
        super(message);
    }

    public StartupFailure(String message, Throwable cause) {
        super(message, cause);
    }

    public StartupFailure(Throwable cause) {
        super(cause);
    }
}
