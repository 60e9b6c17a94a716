/*
 * Stores and loads conversion jobs in the conversion_jobs table of the SQLite database reached
 * through DatabaseManager. save writes every field of a job, converting paths and timestamps to
 * text, enums to their names and flags to 1 or 0, and mapRow reverses each conversion when rows
 * are read back. No method throws SQLException: it is logged and the call does nothing, or returns
 * an empty Optional or list, so callers cannot tell a failed query from no rows.
 */
package com.teldatec.repository;

import com.teldatec.model.ConversionJob;
import com.teldatec.model.enums.ConversionStatus;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CRUD operations for {@link ConversionJob} rows in the SQLite database.
 */
public class JobRepository {

    private static final Logger log = LoggerFactory.getLogger(JobRepository.class);
    /**
     * Supplies prepared statements and the shared connection for every query here.
     */
    private final DatabaseManager db;

    /**
     * INSERT OR REPLACE turns save into an upsert: when a row conflicts on a unique column SQLite
     * deletes it and inserts this one, so every column is rewritten from the job rather than
     * merged. The 22 placeholders match the column list in order and the parameter indexes in
     * save.
     */
    private static final String INSERT_SQL = """
            INSERT OR REPLACE INTO conversion_jobs
            (job_id, input_file, output_directory, input_format, output_format, status,
             preset_name, batch_job_id, created_at, started_at, completed_at,
             progress_percent, current_step, input_file_size, output_file_size,
             output_file_path, error_messages, warning_messages, retry_count,
             should_repair, should_validate, should_ocr)
            VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            """;

    private static final String SELECT_BY_ID = "SELECT * FROM conversion_jobs WHERE job_id = ?";
    /**
     * findAll lists newest first, while the status and incomplete queries list oldest first.
     */
    private static final String SELECT_ALL   = "SELECT * FROM conversion_jobs ORDER BY created_at DESC";
    private static final String SELECT_BY_STATUS = "SELECT * FROM conversion_jobs WHERE status = ? ORDER BY created_at";
    private static final String UPDATE_STATUS = "UPDATE conversion_jobs SET status = ?, completed_at = ? WHERE job_id = ?";
    private static final String UPDATE_PROGRESS = "UPDATE conversion_jobs SET progress_percent = ?, current_step = ? WHERE job_id = ?";

    public JobRepository(DatabaseManager db) {
        this.db = db;
    }

    // ── Save ─────────────────────────────────────────────────────────────

    public void save(ConversionJob job) {
        try (PreparedStatement stmt = db.prepare(INSERT_SQL)) {
            stmt.setString(1, job.getJobId());
            stmt.setString(2, job.getInputFile() != null ? job.getInputFile().toString() : null);
            stmt.setString(3, job.getOutputDirectory() != null ? job.getOutputDirectory().toString() : null);
            stmt.setString(4, job.getInputFormat() != null ? job.getInputFormat().name() : null);
            stmt.setString(5, job.getOutputFormat() != null ? job.getOutputFormat().name() : null);
            // A job with no status is stored as QUEUED rather than null.
            stmt.setString(6, job.getStatus() != null ? job.getStatus().name() : "QUEUED");
            stmt.setString(7, job.getPresetName());
            stmt.setString(8, job.getBatchJobId());
            // Timestamps are stored as LocalDateTime.toString text, which mapRow parses back with
            // LocalDateTime.parse.
            stmt.setString(9, job.getCreatedAt() != null ? job.getCreatedAt().toString() : null);
            stmt.setString(10, job.getStartedAt() != null ? job.getStartedAt().toString() : null);
            stmt.setString(11, job.getCompletedAt() != null ? job.getCompletedAt().toString() : null);
            stmt.setInt(12, job.getProgressPercent());
            stmt.setString(13, job.getCurrentStep());
            stmt.setLong(14, job.getInputFileSizeBytes());
            stmt.setLong(15, job.getOutputFileSizeBytes());
            stmt.setString(16, job.getOutputFilePath());
            // Messages are joined with newlines and split on them when read back; a newline inside
            // a message is stored as U+2028 and turned back by mapRow, so it stays one message. An
            // empty list stores "", which mapRow skips as blank.
            stmt.setString(17, joinMessages(job.getErrorMessages()));
            stmt.setString(18, joinMessages(job.getWarningMessages()));
            stmt.setInt(19, job.getRetryCount());
            stmt.setInt(20, job.isShouldRepair() ? 1 : 0);
            stmt.setInt(21, job.isShouldValidate() ? 1 : 0);
            stmt.setInt(22, job.isShouldRunOCR() ? 1 : 0);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to save job {}: {}", job.getJobId(), e.getMessage());
        }
    }

    // ── Read ─────────────────────────────────────────────────────────────

    public Optional<ConversionJob> findById(String jobId) {
        try (PreparedStatement stmt = db.prepare(SELECT_BY_ID)) {
            stmt.setString(1, jobId);
            // The ResultSet is not in the try header; closing the statement also closes it under
            // JDBC. Only the first matching row is used.
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) return Optional.of(mapRow(rs));
        } catch (SQLException e) {
            log.error("Failed to find job {}: {}", jobId, e.getMessage());
        }
        return Optional.empty();
    }

    public List<ConversionJob> findAll() {
        return queryJobs(SELECT_ALL);
    }

    public List<ConversionJob> findByStatus(ConversionStatus status) {
        try (PreparedStatement stmt = db.prepare(SELECT_BY_STATUS)) {
            // A null status throws NullPointerException here, which the SQLException handler does
            // not catch.
            stmt.setString(1, status.name());
            return mapResultSet(stmt.executeQuery());
        } catch (SQLException e) {
            log.error("Failed to query jobs by status: {}", e.getMessage());
            return List.of();
        }
    }

    public List<ConversionJob> findIncomplete() {
        // Excludes only four statuses, so FAILED jobs are returned along with queued, paused and
        // in-progress ones. Statuses are stored by name, so this literal list must match the enum
        // names.
        String sql = "SELECT * FROM conversion_jobs WHERE status NOT IN ('COMPLETED','COMPLETED_WITH_WARNINGS','CANCELLED','SKIPPED') ORDER BY created_at";
        return queryJobs(sql);
    }

    // ── Update ───────────────────────────────────────────────────────────

    public void updateStatus(String jobId, ConversionStatus status) {
        // completed_at is set to now when the new status is terminal, and cleared otherwise.
        try (PreparedStatement stmt = db.prepare(UPDATE_STATUS)) {
            stmt.setString(1, status.name());
            stmt.setString(2, status.isTerminal() ? LocalDateTime.now().toString() : null);
            stmt.setString(3, jobId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to update job status {}: {}", jobId, e.getMessage());
        }
    }

    /**
     * Only progress_percent and current_step change; percent is stored as given with no range
     * check.
     */
    public void updateProgress(String jobId, int percent, String step) {
        try (PreparedStatement stmt = db.prepare(UPDATE_PROGRESS)) {
            stmt.setInt(1, percent);
            stmt.setString(2, step);
            stmt.setString(3, jobId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            // Progress failures are logged only as warnings, unlike the other write failures.
            log.warn("Failed to update job progress {}: {}", jobId, e.getMessage());
        }
    }

    // ── Delete ───────────────────────────────────────────────────────────

    public void deleteJob(String jobId) {
        try (PreparedStatement stmt = db.prepare("DELETE FROM conversion_jobs WHERE job_id = ?")) {
            stmt.setString(1, jobId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to delete job {}: {}", jobId, e.getMessage());
        }
    }

    public void deleteOlderThan(int daysOld) {
        // For daysOld 30 the cutoff is datetime('now', '-30 days'). Rows whose completed_at is
        // NULL never satisfy the comparison and are kept, so jobs without a completion time stay.
        String sql = "DELETE FROM conversion_jobs WHERE completed_at < datetime('now', '-" + daysOld + " days')";
        try (Statement stmt = db.getConnection().createStatement()) {
            int deleted = stmt.executeUpdate(sql);
            log.info("Deleted {} old job records", deleted);
        } catch (SQLException e) {
            log.error("Failed to purge old jobs: {}", e.getMessage());
        }
    }

    public void deleteAll() {
        try (Statement stmt = db.getConnection().createStatement()) {
            // Empties the table in one statement; the logged count is the number of rows removed.
            int deleted = stmt.executeUpdate("DELETE FROM conversion_jobs");
            log.info("Deleted {} job records", deleted);
        } catch (SQLException e) {
            log.error("Failed to purge all jobs: {}", e.getMessage());
        }
    }

    // ── Row Mapping ──────────────────────────────────────────────────────

    private static String joinMessages(List<String> messages) {
        // Example: the messages a and b-newline-c are stored as a, newline, b, U+2028, c, which
        // mapRow splits back into the same two messages.
        return String.join("\n", messages.stream().map(m -> m.replace('\n', '\u2028')).toList());
    }

    /**
     * Runs fixed SQL on a plain Statement; both the statement and its ResultSet close when the try
     * ends, after all rows have been mapped.
     */
    private List<ConversionJob> queryJobs(String sql) {
        try (Statement stmt = db.getConnection().createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            return mapResultSet(rs);
        } catch (SQLException e) {
            log.error("Query failed: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Reads every remaining row, so the caller gets an empty list when the query matched nothing.
     */
    private List<ConversionJob> mapResultSet(ResultSet rs) throws SQLException {
        List<ConversionJob> list = new ArrayList<>();
        while (rs.next()) list.add(mapRow(rs));
        return list;
    }

    /**
     * Columns are read by name, so SELECT * is enough and column order does not matter.
     */
    private ConversionJob mapRow(ResultSet rs) throws SQLException {
        ConversionJob job = new ConversionJob();
        job.setJobId(rs.getString("job_id"));

        String inputFile = rs.getString("input_file");
        if (inputFile != null) job.setInputFile(Path.of(inputFile));

        String outputDir = rs.getString("output_directory");
        if (outputDir != null) job.setOutputDirectory(Path.of(outputDir));

        String inputFormat = rs.getString("input_format");
        if (inputFormat != null) {
            // A stored name no longer matching any constant is ignored, leaving the field as the
            // new ConversionJob sets it instead of failing the whole row.
            try { job.setInputFormat(InputFormat.valueOf(inputFormat)); } catch (Exception ignored) {}
        }

        String outputFormat = rs.getString("output_format");
        if (outputFormat != null) {
            try { job.setOutputFormat(OutputFormat.valueOf(outputFormat)); } catch (Exception ignored) {}
        }

        String status = rs.getString("status");
        if (status != null) {
            try { job.setStatus(ConversionStatus.valueOf(status)); } catch (Exception ignored) {}
        }

        job.setPresetName(rs.getString("preset_name"));
        job.setBatchJobId(rs.getString("batch_job_id"));

        String createdAt = rs.getString("created_at");
        if (createdAt != null) {
            // Unparseable timestamps are skipped in the same way.
            try { job.setCreatedAt(LocalDateTime.parse(createdAt)); } catch (Exception ignored) {}
        }
        String startedAt = rs.getString("started_at");
        if (startedAt != null) {
            try { job.setStartedAt(LocalDateTime.parse(startedAt)); } catch (Exception ignored) {}
        }
        String completedAt = rs.getString("completed_at");
        if (completedAt != null) {
            try { job.setCompletedAt(LocalDateTime.parse(completedAt)); } catch (Exception ignored) {}
        }

        // getInt and getLong return 0 for a NULL column, so missing counts and sizes read back as
        // zero.
        job.setProgressPercent(rs.getInt("progress_percent"));
        job.setCurrentStep(rs.getString("current_step"));
        job.setInputFileSizeBytes(rs.getLong("input_file_size"));
        job.setOutputFileSizeBytes(rs.getLong("output_file_size"));
        job.setOutputFilePath(rs.getString("output_file_path"));

        // Errors and warnings are stored newline-separated
        String errors = rs.getString("error_messages");
        if (errors != null && !errors.isBlank()) {
            // Each line becomes one message; String.split drops trailing empty strings, so empty
            // messages at the end of the list are not restored.
            for (String e : errors.split("\n")) {
                job.addError(e.replace('\u2028', '\n'));
            }
        }
        String warnings = rs.getString("warning_messages");
        if (warnings != null && !warnings.isBlank()) {
            for (String w : warnings.split("\n")) {
                job.addWarning(w.replace('\u2028', '\n'));
            }
        }

        job.setRetryCount(rs.getInt("retry_count"));
        // Any stored value other than 1, including NULL read as 0, gives false.
        job.setShouldRepair(rs.getInt("should_repair") == 1);
        job.setShouldValidate(rs.getInt("should_validate") == 1);
        job.setShouldRunOCR(rs.getInt("should_ocr") == 1);

        return job;
    }
}
