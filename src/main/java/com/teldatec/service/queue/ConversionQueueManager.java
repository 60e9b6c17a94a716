/*
 * Runs conversion jobs on a fixed thread pool: submitted jobs are kept in a map by id, their ids
 * wait in a FIFO queue, and dispatchNext hands ids to the executor while fewer futures than the
 * pool size are unfinished. Each worker runs executeJob, which parses the input, optionally
 * validates it, converts it to the output format and ends the job as completed, failed or
 * cancelled, firing global and per-job listeners and saving state through an optional repository.
 * Nothing is dispatched until start has been called, and jobs submitted earlier wait until a later
 * submit, resume or job completion calls dispatchNext. Every dispatched job also gets a watcher
 * thread that cancels it after the timeout, and failed jobs are requeued while the job still
 * allows retries.
 */
package com.teldatec.service.queue;

import com.teldatec.model.Book;
import com.teldatec.model.ConversionJob;
import com.teldatec.model.ValidationIssue;
import com.teldatec.model.enums.ConversionStatus;
import com.teldatec.repository.JobRepository;
import com.teldatec.service.converter.ConverterFactory;
import com.teldatec.service.converter.ConverterStrategy;
import com.teldatec.service.parser.ParserFactory;
import com.teldatec.service.parser.ParserStrategy;
import com.teldatec.service.validation.EpubValidationService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the conversion job queue with thread pool execution.
 */
public class ConversionQueueManager {

    private static final Logger log = LoggerFactory.getLogger(ConversionQueueManager.class);

    private final ParserFactory parserFactory;
    private final ConverterFactory converterFactory;
    private final EpubValidationService validationService;
    /**
     * Bound, in minutes, that each watcher thread waits on its job's future before cancelling it.
     */
    private final int jobTimeoutMinutes;
    /**
     * Used twice: as the fixed pool size in start and as the cap on unfinished futures in
     * dispatchNext.
     */
    private final int threadPoolSize;

    /**
     * Null until start; dispatchNext returns early while it is null.
     */
    private ExecutorService executor;

    // Optional: DB repository
    private JobRepository jobRepository;

    // Job stores
    private final Map<String, ConversionJob> jobs = new ConcurrentHashMap<>();
    /**
     * Holds ids only; the job is looked up in jobs at dispatch time, so an id whose job has been
     * removed from the map is skipped.
     */
    private final Queue<String> pendingQueue = new ConcurrentLinkedQueue<>();
    /**
     * One future per dispatched job, removed in executeJob's finally; isCancelled reads it to tell
     * whether a running job was cancelled.
     */
    private final Map<String, Future<?>> activeFutures = new ConcurrentHashMap<>();

    // State
    private volatile boolean paused = false;
    /**
     * Volatile because caller threads set these flags while worker threads read them in
     * dispatchNext.
     */
    private volatile boolean running = false;

    // Global Listeners
    private final List<Consumer<ConversionJob>> globalJobStartedListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<ConversionJob>> globalJobCompletedListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<ConversionJob>> globalJobFailedListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<ConversionJob>> globalProgressUpdateListeners = new CopyOnWriteArrayList<>();

    // Job-specific Listeners
    private final Map<String, List<Consumer<ConversionJob>>> jobStartedListeners = new ConcurrentHashMap<>();
    /**
     * Per-job listener lists keyed by job id; completion and failure drop all of a job's lists
     * through removeJobListener.
     */
    private final Map<String, List<Consumer<ConversionJob>>> jobCompletedListeners = new ConcurrentHashMap<>();
    private final Map<String, List<Consumer<ConversionJob>>> jobFailedListeners = new ConcurrentHashMap<>();
    private final Map<String, List<Consumer<ConversionJob>>> progressUpdateListeners = new ConcurrentHashMap<>();

    /**
     * Only stores settings; no threads exist until start creates the executor.
     */
    public ConversionQueueManager(ParserFactory parserFactory,
            ConverterFactory converterFactory,
            EpubValidationService validationService,
            int threadPoolSize,
            int jobTimeoutMinutes) {
        this.parserFactory = parserFactory;
        this.converterFactory = converterFactory;
        this.validationService = validationService;
        this.threadPoolSize = threadPoolSize;
        this.jobTimeoutMinutes = jobTimeoutMinutes;
    }

    // ─── Lifecycle ───

    public void start() {
        // Calling start again while running keeps the existing pool.
        if (running)
            return;
        // All workers share one thread name, and they are non-daemon, so live workers keep the JVM
        // running until shutdown.
        executor = Executors.newFixedThreadPool(threadPoolSize, r -> {
            Thread t = new Thread(r, "converter-worker");
            t.setDaemon(false);
            return t;
        });
        // Set only after the executor exists, since dispatchNext checks both.
        running = true;
        log.debug("Queue manager started with {} threads", threadPoolSize);
    }

    public void shutdown() {
        // Cleared first so any dispatchNext from a finishing worker stops handing out jobs.
        running = false;
        if (executor != null) {
            // Queued tasks still run; awaitTermination returns after 30 seconds whether or not
            // they have finished.
            executor.shutdown();
            try {
                executor.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupted wait forces shutdownNow and restores the caller's interrupt flag.
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        log.debug("Queue manager shut down");
    }

    // ─── Job Submission ───

    public String submit(ConversionJob job) {
        // Stored before the id is queued so dispatchNext can find the job when it polls the id.
        jobs.put(job.getJobId(), job);
        persist(job);
        pendingQueue.offer(job.getJobId());
        log.debug("Job submitted: {} [{}]", job.getJobId(), job.getInputFile().getFileName());
        dispatchNext();
        return job.getJobId();
    }

    /**
     * Unlike submit, dispatchNext runs once for the whole batch; an empty list returns an empty id
     * list and still triggers a dispatch.
     */
    public List<String> submitBatch(List<ConversionJob> jobList) {
        List<String> ids = new ArrayList<>();
        for (ConversionJob job : jobList) {
            jobs.put(job.getJobId(), job);
            persist(job);
            pendingQueue.offer(job.getJobId());
            ids.add(job.getJobId());
        }
        log.debug("Batch of {} jobs submitted", jobList.size());
        dispatchNext();
        return ids;
    }

    // ─── Queue Control ───

    public void pause() {
        // Stops only new dispatches; jobs already running carry on to their end.
        paused = true;
        log.debug("Queue paused");
    }

    public void resume() {
        paused = false;
        log.debug("Queue resumed");
        // Queued jobs are dispatched at once, up to the free slots.
        dispatchNext();
    }

    /**
     * Unknown ids are ignored.
     */
    public void cancelJob(String jobId) {
        ConversionJob job = jobs.get(jobId);
        if (job == null)
            return;

        Future<?> future = activeFutures.get(jobId);
        if (future != null && !future.isDone()) {
            // cancel(true) interrupts the worker; executeJob then sees isCancelled and ends the
            // job through markCancelled.
            future.cancel(true);
        }

        job.setStatus(ConversionStatus.CANCELLED);
        job.setCompletedAt(LocalDateTime.now());
        // Removing the id keeps a job that has not started from being dispatched later.
        pendingQueue.remove(jobId);
        persist(job);
        log.debug("Job cancelled: {}", jobId);
    }

    public void cancelAll() {
        // ConcurrentHashMap iteration tolerates workers removing their own entries while this loop
        // runs.
        for (String jobId : activeFutures.keySet()) {
            cancelJob(jobId);
        }
        // Pending jobs are marked and saved; clearing the queue afterwards means they are never
        // dispatched.
        for (String jobId : pendingQueue) {
            ConversionJob job = jobs.get(jobId);
            if (job != null) {
                job.setStatus(ConversionStatus.CANCELLED);
                job.setCompletedAt(LocalDateTime.now());
                persist(job);
            }
        }
        pendingQueue.clear();
        log.debug("All jobs cancelled");
    }

    /**
     * Retry puts job back in queue and immediately dispatches.
     */
    public void retryJob(String jobId) {
        // Nothing happens for an unknown id or a job whose canRetry is false; otherwise the count
        // rises before the requeue.
        ConversionJob job = jobs.get(jobId);
        if (job != null && job.canRetry()) {
            job.incrementRetry();
            job.setStatus(ConversionStatus.QUEUED);
            pendingQueue.offer(jobId);
            log.debug("Job requeued for retry: {} (attempt {})", jobId, job.getRetryCount());
            dispatchNext();
        }
    }

    // ─── Queries ───

    public Optional<ConversionJob> getJob(String jobId) {
        // Empty Optional for unknown ids or after clearAllJobs.
        return Optional.ofNullable(jobs.get(jobId));
    }

    public List<ConversionJob> getAllJobs() {
        // Copy of the values, so later submissions do not change the returned list.
        return new ArrayList<>(jobs.values());
    }

    public List<ConversionJob> getActiveJobs() {
        // Stream.toList returns an unmodifiable list.
        return jobs.values().stream()
                .filter(j -> j.getStatus().isActive())
                .toList();
    }

    public int getQueueSize() {
        // Counts queued ids only, not running jobs.
        return pendingQueue.size();
    }

    // ─── Event Registration ───

    // Global Listeners
    public void addGlobalJobStartedListener(Consumer<ConversionJob> l) {
        // Global listeners run for every job in registration order, on the worker thread that
        // fires them.
        globalJobStartedListeners.add(l);
    }

    public void addGlobalJobCompletedListener(Consumer<ConversionJob> l) {
        globalJobCompletedListeners.add(l);
    }

    public void addGlobalJobFailedListener(Consumer<ConversionJob> l) {
        globalJobFailedListeners.add(l);
    }

    public void addGlobalProgressUpdateListener(Consumer<ConversionJob> l) {
        globalProgressUpdateListeners.add(l);
    }

    // Backwards compatibility (mapped to global)
    public void setOnJobStarted(Consumer<ConversionJob> l) {
        // These add rather than replace, so calling a setter twice registers both listeners.
        addGlobalJobStartedListener(l);
    }

    public void setOnJobCompleted(Consumer<ConversionJob> l) {
        addGlobalJobCompletedListener(l);
    }

    public void setOnJobFailed(Consumer<ConversionJob> l) {
        addGlobalJobFailedListener(l);
    }

    public void setOnProgressUpdate(Consumer<ConversionJob> l) {
        addGlobalProgressUpdateListener(l);
    }

    // Job-specific Listeners
    public void addJobStartedListener(String jobId, Consumer<ConversionJob> listener) {
        // computeIfAbsent creates the list on the first listener for an id; the id need not belong
        // to a submitted job.
        jobStartedListeners.computeIfAbsent(jobId, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void addJobCompletedListener(String jobId, Consumer<ConversionJob> listener) {
        jobCompletedListeners.computeIfAbsent(jobId, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void addJobFailedListener(String jobId, Consumer<ConversionJob> listener) {
        jobFailedListeners.computeIfAbsent(jobId, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void addProgressUpdateListener(String jobId, Consumer<ConversionJob> listener) {
        progressUpdateListeners.computeIfAbsent(jobId, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Drops every per-job listener for the id at once; global listeners are untouched.
     */
    public void removeJobListener(String jobId) {
        jobStartedListeners.remove(jobId);
        jobCompletedListeners.remove(jobId);
        jobFailedListeners.remove(jobId);
        progressUpdateListeners.remove(jobId);
    }

    // ─── Memory Management ───

    public void setJobRepository(JobRepository repo) {
        // Jobs handled before a repository is set are not written back when it is set later.
        this.jobRepository = repo;
    }

    /**
     * Clears the in-memory queue state and, if a repository is set, all persisted
     * job records.
     */
    public void clearAllJobs() {
        // Uses the same lock as dispatchNext, so no dispatch runs halfway through the clear.
        synchronized (this) {
            jobs.clear();
            pendingQueue.clear();
            // Running tasks are not cancelled here; only their map entries go.
            activeFutures.clear(); // Clear active futures too
            jobStartedListeners.clear();
            jobCompletedListeners.clear();
            jobFailedListeners.clear();
            progressUpdateListeners.clear();
            log.debug("Queue cleared: all in-memory jobs removed");
        }

        // Remove from database (outside sync block to prevent blocking queue operations)
        if (jobRepository != null) {
            // Runs after the lock is released, so a slow delete does not block dispatching.
            jobRepository.deleteAll();
            log.debug("Database cleared: all job records deleted");
        }
    }

    // ─── Internal ───

    private synchronized void dispatchNext() {
        // No dispatch before start, after shutdown or while paused.
        if (!running || paused || executor == null)
            return;

        // Unfinished futures are recounted on every pass; e.g. pool size 2, one running job and 3
        // queued ids: one id is dispatched, the count reaches 2 and the loop stops.
        while (!pendingQueue.isEmpty() &&
                activeFutures.values().stream().filter(f -> !f.isDone()).count() < threadPoolSize) {

            String jobId = pendingQueue.poll();
            // Another thread, such as cancelAll, can empty the queue between the isEmpty check and
            // this poll.
            if (jobId == null)
                break;

            ConversionJob job = jobs.get(jobId);
            // Ids whose job is gone or already terminal are dropped without running.
            if (job != null && !job.getStatus().isTerminal()) {
                Future<?> future = executor.submit(() -> executeJob(job));
                // Stored so cancelJob, isCancelled and the slot count in the loop can reach this
                // job's future.
                activeFutures.put(jobId, future);

                // ─── HEARTBEAT TIMEOUT ───
                // Launch a daemon watcher thread that cancels the job
                // if it exceeds the configured timeout (jobTimeoutMinutes).
                String watchedJobId = jobId;
                Future<?> watchedFuture = future;
                // Each dispatched job gets its own watcher thread that blocks on the future for at
                // most jobTimeoutMinutes; on timeout it records TIMEOUT_REACHED and cancels the
                // future, so the worker ends the job as cancelled, and on normal completion,
                // cancellation or failure the get throws something other than TimeoutException and
                // the watcher simply exits.
                Thread watcherThread = new Thread(() -> {
                    try {
                        watchedFuture.get(jobTimeoutMinutes, TimeUnit.MINUTES);
                    } catch (TimeoutException e) {
                        log.error("[Queue] Job {} exceeded {}min timeout \u2014 cancelling",
                                watchedJobId, jobTimeoutMinutes);
                        ConversionJob targetJob = jobs.get(watchedJobId);
                        if (targetJob != null) {
                            // The reason is recorded before the cancel, so the job carries it when
                            // the worker marks it cancelled.
                            targetJob.addError("TIMEOUT_REACHED");
                        }
                        watchedFuture.cancel(true);
                    } catch (Exception e) {
                        // Job completed, cancelled, or failed — watcher not needed
                    }
                }, "job-watcher-" + jobId);
                // Daemon so watchers still waiting on long jobs do not keep the JVM alive.
                watcherThread.setDaemon(true);
                watcherThread.start();
            }
        }
    }

    /**
     * Executes a single conversion job through the pipeline.
     * 
     * <p>
     * This method is wrapped in a global {@code try-catch(Throwable)} so that no
     * JVM {@link Error} (e.g. {@code OutOfMemoryError}, {@code StackOverflowError})
     * can kill the background worker thread. Any Throwable is caught, logged,
     * and the job is marked as {@code FAILED} instead of crashing, unless the job
     * was cancelled: then it is marked {@code CANCELLED} and not retried.
     * </p>
     * 
     * @param job the conversion job to execute (must not be null)
     */
    private void executeJob(ConversionJob job) {
        // Capture initial file size
        try {
            // A failed size read is only logged; the pipeline still goes on to parsing.
            long fileSize = Files.size(job.getInputFile());
            job.setInputFileSizeBytes(fileSize);
            // Binary megabytes: e.g. 3,145,728 bytes / 1,048,576 gives "3.00 MB".
            String fileSizeMB = String.format("%.2f MB", fileSize / (1024.0 * 1024.0));

            log.debug("===============================================================");
            log.debug("> STARTING CONVERSION JOB");
            log.debug("  ID:       {}", job.getJobId());
            log.debug("  File:     {}", job.getInputFile().getFileName());
            log.debug("  Size:     {}", fileSizeMB);
            log.debug("  Format:   {} -> {}", getFileExtension(job.getInputFile()),
                    job.getOutputFormat().getDisplayName());
            log.debug("===============================================================");
        } catch (Exception e) {
            log.warn("Could not determine file size: {}", e.getMessage());
        }

        // Status and start time are set before any listener fires; startedAt is the base for every
        // elapsed time logged later.
        job.setStatus(ConversionStatus.PARSING);
        job.setStartedAt(LocalDateTime.now());
        updateProgress(job, 0, "Parsing");
        // fireJobStarted saves the job before notifying listeners.
        fireJobStarted(job);

        try {
            // Step 1: Parse
            ParserStrategy parser = parserFactory.getParser(job.getInputFile())
                    .orElseThrow(() -> new IllegalArgumentException(
                            "No parser for: " + job.getInputFile().getFileName()));

            Book book = parser.parse(job.getInputFile());
            // Progress runs in fixed stages: 0 at start, 30 after parsing, 40 validating, 60 to
            // 100 converting.
            updateProgress(job, 30, "Parsing complete");

            // Step 2: Validate
            if (job.isShouldValidate()) {
                job.setStatus(ConversionStatus.VALIDATING);
                updateProgress(job, 40, "Validating");
                // Validation never fails the job: only ERROR-severity issues are copied, and as
                // warnings, which later turn the result into COMPLETED_WITH_WARNINGS.
                validationService.validate(book);
                if (book.hasErrors()) {
                    book.getValidationIssues().stream()
                            .filter(i -> i.getSeverity() == ValidationIssue.Severity.ERROR)
                            .forEach(i -> job.addWarning("[VALIDATION] " + i.getMessage()));
                }
            }

            // Step 3: Convert
            if (isCancelled(job))
                throw new CancellationException();
            // A cancel that came during parsing or validation is caught just before this stage by
            // the isCancelled check.
            job.setStatus(ConversionStatus.CONVERTING);
            updateProgress(job, 60, "Converting");

            ConverterStrategy converter = converterFactory.getConverter(job.getOutputFormat())
                    .orElseThrow(() -> new IllegalArgumentException(
                            "No converter for: " + job.getOutputFormat()));

            // Built from the input name, so the output keeps the input's base name with the new
            // extension.
            String outputFilename = buildOutputFilename(job);

            // Apply format-specific subdirectory
            Path baseOutputDir = job.getOutputDirectory();
            // matches needs the whole enum name to match; image formats get a subfolder named
            // after the format, e.g. PNG output goes to outputDir/PNG/<name>.
            if (job.getOutputFormat().toString().matches("PNG|JPEG|TIFF|BMP|GIF|SVG")) {
                String formatFolder = job.getOutputFormat().toString();
                baseOutputDir = baseOutputDir.resolve(formatFolder);
                try {
                    // A failed mkdir is only logged; the converter then writes into a folder that
                    // may not exist.
                    Files.createDirectories(baseOutputDir);
                } catch (Exception e) {
                    log.warn("Could not create format directory {}: {}", formatFolder, e.getMessage());
                }
            }

            // Check for unique output path to prevent overwriting or conflicts
            Path outputPath = baseOutputDir.resolve(outputFilename);
            // Existing files are kept; a numbered name is chosen instead.
            outputPath = getUniqueOutputPath(outputPath);

            converter.setProgressListener(p -> {
                // Maps the converter's 0–100 onto 60–100 in integer arithmetic: p=50 gives
                // 60+2000/100=80, p=33 gives 60+1320/100=73.
                int overall = 60 + (p * 40 / 100);
                updateProgress(job, overall, "Converting (" + p + "%)");
            });
            // Demo mode and page limit must be set before convert, which reads them.
            converter.setDemoMode(job.isDemoMode());
            converter.setPageLimit(job.getPageLimit());
            converter.convert(book, outputPath);

            // Debug logging: Verify path before setting
            log.debug("[DEBUG] Converter returned. Setting output path: {}", outputPath);

            job.setOutputFilePath(outputPath.toString());

            // Debug logging: Verify path after setting
            log.debug("[DEBUG] Output path set: {}", job.getOutputFilePath());

            try {
                // On failure the size stays at whatever the job already held, which feeds the size
                // in the success log.
                job.setOutputFileSizeBytes(Files.size(outputPath));
            } catch (Exception e) {
                // Ignore size check fail
            }

            // Success
            if (isCancelled(job))
                throw new CancellationException();
            // Progress reaches 100 before the terminal status is set.
            updateProgress(job, 100, "Complete");
            // A repaired book counts as a warning even when no warning messages were recorded.
            boolean hasWarnings = !job.getWarningMessages().isEmpty() || book.isWasRepaired();
            job.setStatus(hasWarnings ? ConversionStatus.COMPLETED_WITH_WARNINGS : ConversionStatus.COMPLETED);
            job.setCompletedAt(LocalDateTime.now());

            log.debug("[DEBUG] Job completed. Status: {} | CompletedAt: {} | OutputPath: {}",
                    job.getStatus().getDisplayName(), job.getCompletedAt(), job.getOutputFilePath());

            // Final success log
            long elapsedMs = ChronoUnit.MILLIS.between(job.getStartedAt(), job.getCompletedAt());
            String elapsed = formatDuration(elapsedMs);
            // 1024.0 keeps the division in floating point, so small files show e.g. "0.01 MB"
            // rather than 0.
            String outputSizeMB = String.format("%.2f MB", job.getOutputFileSizeBytes() / (1024.0 * 1024.0));

            log.info("\u2713 CONVERSION COMPLETED SUCCESSFULLY: {}", job.getJobId());
            log.info("  File: {} | Size: {} | Duration: {}", outputPath.getFileName(), outputSizeMB, elapsed);

            // Fired after status and completion time are set; fireJobCompleted saves the job and
            // then drops its per-job listeners.
            fireJobCompleted(job);

        } catch (CancellationException e) {
            // Thrown by the two isCancelled checks between stages.
            markCancelled(job);
        } catch (Throwable t) {
            // The interrupt of a cancel can make a library call fail; the job is then cancelled,
            // not failed, and is not retried.
            if (isCancelled(job)) {
                markCancelled(job);
                return;
            }
            // Catch Throwable (not just Exception) to prevent JVM Errors
            // (OutOfMemoryError, StackOverflowError, etc.)
            // from killing the background worker thread.
            String errorMsg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
            // Falls back to the class name for throwables without a message, e.g. a bare
            // NullPointerException.
            job.addError(errorMsg);
            job.setStatus(ConversionStatus.FAILED);
            job.setCompletedAt(LocalDateTime.now());
            long elapsedMs = ChronoUnit.MILLIS.between(job.getStartedAt(), job.getCompletedAt());

            log.error("===============================================================");
            log.error("[ERROR] CONVERSION FAILED (FATAL)");
            log.error("  Job ID:   {}", job.getJobId());
            log.error("  File:     {}", job.getInputFile().getFileName());
            log.error("  Error:    {}", errorMsg);
            // Stack traces are logged only for Errors; exceptions are logged by message alone.
            if (t instanceof Error) {
                log.error("  Stacktrace:", t);
            }
            log.error("  Duration: {}", formatDuration(elapsedMs));
            log.error("===============================================================");

            // fireJobFailed drops the job's per-job listeners, so events from a later retry reach
            // only global listeners.
            fireJobFailed(job);

            // Auto-retry
            if (job.canRetry()) {
                // Shows the attempt about to run, which is why retryCount is printed plus one
                // before the increment.
                log.info("[RETRY] RETRYING: Attempt {}/{} for job {}",
                        job.getRetryCount() + 1,
                        job.getMaxRetries(),
                        job.getJobId());

                // Retry increments the counter and requeues from inside the worker; the job goes
                // back to QUEUED, since dispatchNext skips terminal jobs such as FAILED.
                job.incrementRetry();
                job.setStatus(ConversionStatus.QUEUED);
                pendingQueue.offer(job.getJobId());
                // This job's own future is still in activeFutures and unfinished here, so it still
                // takes a slot; the retry may start only from the dispatchNext in finally.
                dispatchNext();
            }
        } finally {
            // Removed under the dispatchNext lock so the slot count is never taken mid-removal.
            synchronized (this) {
                activeFutures.remove(job.getJobId());
            }
            // Fills the slot this job freed with the next queued id.
            dispatchNext();
        }
    }

    /** True once cancelJob or the timeout watcher has cancelled the job's running future. */
    private boolean isCancelled(ConversionJob job) {
        Future<?> future = activeFutures.get(job.getJobId());
        // False once the future is gone from activeFutures or was never stored.
        return future != null && future.isCancelled();
    }

    /** Ends a cancelled job in the worker: marked and saved CANCELLED, no listener fired. */
    private void markCancelled(ConversionJob job) {
        job.setStatus(ConversionStatus.CANCELLED);
        job.setCompletedAt(LocalDateTime.now());
        persist(job);
        long elapsedMs = ChronoUnit.MILLIS.between(job.getStartedAt(), job.getCompletedAt());
        log.warn("\u2717 JOB CANCELLED: {} (elapsed: {})", job.getJobId(), formatDuration(elapsedMs));
        // Sets the worker thread's interrupt flag before the task returns to the pool.
        Thread.currentThread().interrupt();
    }

    private void updateProgress(ConversionJob job, int percent, String step) {
        // Once the job is terminal, a late progress call below 100, such as a converter callback,
        // is dropped.
        if (!job.getStatus().isTerminal() || percent >= 100) {
            // Only update if not already terminal (unless final 100%)
            job.setProgressPercent(percent);
            job.setCurrentStep(step);
            fireProgressUpdate(job);
        }
    }

    /**
     * Each listener runs inside its own try, so one listener throwing an Exception neither stops
     * the others nor fails the job; Errors are not caught here.
     */
    private void fire(Consumer<ConversionJob> cb, ConversionJob job) {
        if (cb != null) {
            try {
                cb.accept(job);
            } catch (Exception e) {
                log.warn("Queue callback error: {}", e.getMessage());
            }
        }
    }

    /** Saves the job's current state when a repository is set. */
    private void persist(ConversionJob job) {
        // Without a repository every persist call does nothing.
        if (jobRepository != null) {
            jobRepository.save(job);
        }
    }

    private void fireJobStarted(ConversionJob job) {
        // Saved before listeners run, so they see the started state already persisted.
        persist(job);
        globalJobStartedListeners.forEach(l -> fire(l, job));
        List<Consumer<ConversionJob>> listeners = jobStartedListeners.get(job.getJobId());
        if (listeners != null) {
            listeners.forEach(l -> fire(l, job));
        }
    }

    private void fireJobCompleted(ConversionJob job) {
        persist(job);
        globalJobCompletedListeners.forEach(l -> fire(l, job));
        List<Consumer<ConversionJob>> listeners = jobCompletedListeners.get(job.getJobId());
        if (listeners != null) {
            listeners.forEach(l -> fire(l, job));
        }
        // Clean up listeners after job completes
        removeJobListener(job.getJobId());
    }

    private void fireJobFailed(ConversionJob job) {
        persist(job);
        globalJobFailedListeners.forEach(l -> fire(l, job));
        List<Consumer<ConversionJob>> listeners = jobFailedListeners.get(job.getJobId());
        if (listeners != null) {
            listeners.forEach(l -> fire(l, job));
        }
        // Clean up listeners after job fails
        removeJobListener(job.getJobId());
    }

    private void fireProgressUpdate(ConversionJob job) {
        // Progress is never persisted; only submission, start, completion, failure and
        // cancellation are saved.
        globalProgressUpdateListeners.forEach(l -> fire(l, job));
        List<Consumer<ConversionJob>> listeners = progressUpdateListeners.get(job.getJobId());
        if (listeners != null) {
            listeners.forEach(l -> fire(l, job));
        }
    }

    private String buildOutputFilename(ConversionJob job) {
        String inputName = job.getInputFile().getFileName().toString();
        int dot = inputName.lastIndexOf('.');
        // Cuts at the last dot, and a leading dot is not treated as an extension: "novel.v2.pdf"
        // with extension "epub" gives "novel.v2.epub", ".hidden" gives ".hidden.epub".
        String baseName = dot > 0 ? inputName.substring(0, dot) : inputName;
        String ext = job.getOutputFormat().getExtension();
        // Formats with an empty extension get the bare base name, with no trailing dot.
        return baseName + (ext.isEmpty() ? "" : "." + ext);
    }

    private Path getUniqueOutputPath(Path originalPath) {
        // The path is checked once, before conversion; an unused name is returned unchanged.
        if (!Files.exists(originalPath)) {
            return originalPath;
        }

        String filename = originalPath.getFileName().toString();
        int dot = filename.lastIndexOf('.');
        String baseName = dot > 0 ? filename.substring(0, dot) : filename;
        String ext = dot > 0 ? filename.substring(dot) : "";

        Path dir = originalPath.getParent();
        int counter = 1;

        while (true) {
            // Numbers start at 1 and go up to the first free name: if book.epub and book_1.epub
            // exist, book_2.epub is returned.
            String newFilename = baseName + "_" + counter + ext;
            Path newPath = dir.resolve(newFilename);

            if (!Files.exists(newPath)) {
                return newPath;
            }
            counter++;
        }
    }

    /**
     * Truncates to whole seconds: 3,725,000 ms is 3725 s, 62 min, 1 h, giving "1h 2m 5s"; anything
     * under a second gives "0s".
     */
    private String formatDuration(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes % 60, seconds % 60);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds % 60);
        } else {
            return String.format("%ds", seconds);
        }
    }

    private String getFileExtension(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Uppercased text after the last dot, so "book.tar.gz" gives "GZ"; names with no dot or
        // only a leading dot give "UNKNOWN".
        return dot > 0 ? name.substring(dot + 1).toUpperCase() : "UNKNOWN";
    }
}
