/*
 * Unchecked exception for a conversion that cannot go on, optionally tagged with the job id and
 * input file it concerns.
 */
package com.teldatec.exception;

/**
 * Exception thrown when a conversion fails unrecoverably.
 */
public class ConversionException extends RuntimeException {

    private final String jobId;
    private final String inputFile;

    public ConversionException(String message) {
        super(message);
        this.jobId = null;
        this.inputFile = null;
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
        this.jobId = null;
        this.inputFile = null;
    }

    /**
     * Only this constructor sets jobId and inputFile; the other two leave both null, so readers of
     * the getters must expect null.
     */
    public ConversionException(String jobId, String inputFile, String message, Throwable cause) {
        super(message, cause);
        this.jobId = jobId;
        this.inputFile = inputFile;
    }

    public String getJobId() { return jobId; }
    public String getInputFile() { return inputFile; }
}
