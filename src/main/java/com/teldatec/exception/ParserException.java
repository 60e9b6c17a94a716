/*
 * Unchecked exception for a failed parse, carrying an optional file path and a flag saying whether
 * the failure can be recovered from.
 */
package com.teldatec.exception;

/**
 * Exception thrown when input file parsing fails.
 */
public class ParserException extends RuntimeException {

    private final String filePath;
    private final boolean recoverable;

    public ParserException(String message) {
        super(message);
        this.filePath = null;
        this.recoverable = false;
    }

    /**
     * Wrapping a cause marks the failure recoverable, while the message-only constructor marks it
     * not; neither sets a file path.
     */
    public ParserException(String message, Throwable cause) {
        super(message, cause);
        this.filePath = null;
        this.recoverable = true;
    }

    public ParserException(String filePath, String message, boolean recoverable) {
        super(message);
        this.filePath = filePath;
        this.recoverable = recoverable;
    }

    public ParserException(String filePath, String message, boolean recoverable, Throwable cause) {
        super(message, cause);
        this.filePath = filePath;
        this.recoverable = recoverable;
    }

    public String getFilePath() { return filePath; }
    public boolean isRecoverable() { return recoverable; }
}
