/*
 * Carries the settings, progress and outcome of one conversion in a mutable bean. Every new object
 * gets a random UUID, QUEUED status and its creation time, and the three-argument constructor also
 * derives the input format from the file's extension once. Errors and warnings build up in final
 * lists. canRetry and incrementRetry track a retry budget against maxRetries.
 */
package com.teldatec.model;

import com.teldatec.model.enums.ConversionStatus;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.util.FileUtils;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One conversion of an input file to an output format, as the queue runs it and the repository stores it.
 */
public class ConversionJob {

    /**
     * retryCount starts at 0, so canRetry is true at 0 and 1 and false at 2: two incrementRetry
     * calls use up the budget.
     */
    private static final int DEFAULT_MAX_RETRIES = 2;

    /**
     * A fresh random id per object, including those made by the no-arg constructor; setJobId
     * overwrites it.
     */
    private String jobId = UUID.randomUUID().toString();
    private Path inputFile;
    private Path outputDirectory;
    private InputFormat inputFormat;
    private OutputFormat outputFormat;
    private ConversionStatus status = ConversionStatus.QUEUED;
    private String presetName;
    private String batchJobId;
    /**
     * Stamped when the object is constructed, not when the job is started.
     */
    private LocalDateTime createdAt = LocalDateTime.now();
    private LocalDateTime startedAt;
    private LocalDateTime completedAt;
    private int progressPercent;
    /**
     * Free text; no setter here checks it.
     */
    private String currentStep;
    private long inputFileSizeBytes;
    private long outputFileSizeBytes;
    private String outputFilePath;
    /**
     * Final and never replaced: getErrorMessages returns this live list, so callers can read it or
     * add to it directly.
     */
    private final List<String> errorMessages = new ArrayList<>();
    private final List<String> warningMessages = new ArrayList<>();
    private int retryCount;
    private int maxRetries = DEFAULT_MAX_RETRIES;
    private boolean shouldRepair = true;
    private boolean shouldValidate = true;
    /**
     * OCR is off by default, while repair and validation default to on.
     */
    private boolean shouldRunOCR;
    private boolean demoMode;
    /**
     * Starts at -1; setPageLimit takes any int without a range check.
     */
    private int pageLimit = -1;

    /**
     * Leaves the paths and both formats null; only the field defaults apply.
     */
    public ConversionJob() {}

    /**
     * @param inputFile       the file to convert; its extension gives the input format
     * @param outputFormat    the format to produce
     * @param outputDirectory the folder the output is written to
     */
    public ConversionJob(Path inputFile, OutputFormat outputFormat, Path outputDirectory) {
        this.inputFile = inputFile;
        this.outputFormat = outputFormat;
        this.outputDirectory = outputDirectory;
        // Derived once here; setInputFile later changes only the path, so inputFormat must be set
        // on its own to stay in step.
        this.inputFormat = InputFormat.fromExtension(FileUtils.getExtension(inputFile));
    }

    /** @return true while the retry budget is not used up */
    public boolean canRetry() {
        // With retryCount 1 and maxRetries 2 this gives true; after one more incrementRetry it
        // gives false.
        return retryCount < maxRetries;
    }

    /** Counts one more retry against the budget. */
    public void incrementRetry() {
        // Does not check canRetry first, so the count can go past maxRetries.
        retryCount++;
    }

    public void addError(String message) { errorMessages.add(message); }
    public void addWarning(String message) { warningMessages.add(message); }

    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }

    public Path getInputFile() { return inputFile; }
    public void setInputFile(Path inputFile) { this.inputFile = inputFile; }

    public Path getOutputDirectory() { return outputDirectory; }
    public void setOutputDirectory(Path outputDirectory) { this.outputDirectory = outputDirectory; }

    public InputFormat getInputFormat() { return inputFormat; }
    public void setInputFormat(InputFormat inputFormat) { this.inputFormat = inputFormat; }

    public OutputFormat getOutputFormat() { return outputFormat; }
    public void setOutputFormat(OutputFormat outputFormat) { this.outputFormat = outputFormat; }

    public ConversionStatus getStatus() { return status; }
    public void setStatus(ConversionStatus status) { this.status = status; }

    public String getPresetName() { return presetName; }
    public void setPresetName(String presetName) { this.presetName = presetName; }

    public String getBatchJobId() { return batchJobId; }
    public void setBatchJobId(String batchJobId) { this.batchJobId = batchJobId; }

    public LocalDateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }

    public LocalDateTime getStartedAt() { return startedAt; }
    public void setStartedAt(LocalDateTime startedAt) { this.startedAt = startedAt; }

    public LocalDateTime getCompletedAt() { return completedAt; }
    public void setCompletedAt(LocalDateTime completedAt) { this.completedAt = completedAt; }

    public int getProgressPercent() { return progressPercent; }
    /**
     * Plain int with no range check; nothing here keeps it within 0 to 100.
     */
    public void setProgressPercent(int progressPercent) { this.progressPercent = progressPercent; }

    public String getCurrentStep() { return currentStep; }
    public void setCurrentStep(String currentStep) { this.currentStep = currentStep; }

    public long getInputFileSizeBytes() { return inputFileSizeBytes; }
    public void setInputFileSizeBytes(long inputFileSizeBytes) { this.inputFileSizeBytes = inputFileSizeBytes; }

    public long getOutputFileSizeBytes() { return outputFileSizeBytes; }
    public void setOutputFileSizeBytes(long outputFileSizeBytes) { this.outputFileSizeBytes = outputFileSizeBytes; }

    public String getOutputFilePath() { return outputFilePath; }
    public void setOutputFilePath(String outputFilePath) { this.outputFilePath = outputFilePath; }

    public List<String> getErrorMessages() { return errorMessages; }
    public List<String> getWarningMessages() { return warningMessages; }

    public int getRetryCount() { return retryCount; }
    /**
     * Lets a stored count be restored; a value at or above maxRetries makes canRetry false at
     * once.
     */
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }

    public int getMaxRetries() { return maxRetries; }

    public boolean isShouldRepair() { return shouldRepair; }
    public void setShouldRepair(boolean shouldRepair) { this.shouldRepair = shouldRepair; }

    public boolean isShouldValidate() { return shouldValidate; }
    public void setShouldValidate(boolean shouldValidate) { this.shouldValidate = shouldValidate; }

    public boolean isShouldRunOCR() { return shouldRunOCR; }
    public void setShouldRunOCR(boolean shouldRunOCR) { this.shouldRunOCR = shouldRunOCR; }

    public boolean isDemoMode() { return demoMode; }
    public void setDemoMode(boolean demoMode) { this.demoMode = demoMode; }

    public int getPageLimit() { return pageLimit; }
    public void setPageLimit(int pageLimit) { this.pageLimit = pageLimit; }
}
