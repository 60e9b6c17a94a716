package com.teldatec.ui.validation;

/**
 * Outcome of a {@link ValidationRule}: valid, or invalid with an error message.
 */
public final class ValidationResult {

    private static final ValidationResult SUCCESS = new ValidationResult(true, null);

    private final boolean valid;
    private final String error;

    private ValidationResult(boolean valid, String error) {
        this.valid = valid;
        this.error = error;
    }

    /** A passing result; the same instance every time. */
    public static ValidationResult success() {
        // One instance can be shared because both fields are final and nothing changes them.
        return SUCCESS;
    }

    /** A failing result carrying the message to show the user. */
    public static ValidationResult error(String message) {
        return new ValidationResult(false, message);
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isInvalid() {
        return !valid;
    }

    /**
     * The error message of a failing result, or an empty string for a passing one.
     */
    public String getFirstError() {
        // error(null) still gives an invalid result, with an empty message here, so check
        // isInvalid rather than the text.
        return error != null ? error : "";
    }
}
