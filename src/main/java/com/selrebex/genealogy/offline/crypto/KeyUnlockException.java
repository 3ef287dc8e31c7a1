/*
 * Reports a failed keystore unlock as an unchecked exception carrying a reason code that callers
 * read with getReason to pick their response.
 */
package com.selrebex.genealogy.offline.crypto;

/**
 * Unlocking the keystore failed. The reason name is passed to the launcher as "reason".
 */
public class KeyUnlockException extends RuntimeException {

    /**
     * The constant names are the values handed on as the reason, so renaming one changes what the
     * receiver sees.
     */
    public enum Reason { NOT_INITIALIZED, WRONG_PASSWORD, DIFFERENT_MACHINE, WRONG_RECOVERY_KEY, CORRUPTED }

    /**
     * Set once in either constructor; neither constructor rejects a null reason.
     */
    private final Reason reason;

    public KeyUnlockException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public KeyUnlockException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason getReason() { return reason; }
}
