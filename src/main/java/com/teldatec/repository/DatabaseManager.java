package com.teldatec.repository;

import com.teldatec.config.AllData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the program's SQLite database at {@link AllData#getDatabasePath()} and creates the job table.
 */
public class DatabaseManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(DatabaseManager.class);

    /**
     * IF NOT EXISTS leaves an existing table untouched, so columns added here later do not reach
     * an existing database file.
     */
    private static final String CREATE_JOBS_TABLE = """
            CREATE TABLE IF NOT EXISTS conversion_jobs (
                job_id TEXT PRIMARY KEY,
                input_file TEXT,
                output_directory TEXT,
                input_format TEXT,
                output_format TEXT,
                status TEXT,
                preset_name TEXT,
                batch_job_id TEXT,
                created_at TEXT,
                started_at TEXT,
                completed_at TEXT,
                progress_percent INTEGER,
                current_step TEXT,
                input_file_size INTEGER,
                output_file_size INTEGER,
                output_file_path TEXT,
                error_messages TEXT,
                warning_messages TEXT,
                retry_count INTEGER,
                should_repair INTEGER,
                should_validate INTEGER,
                should_ocr INTEGER
            )
            """;

    private final Connection connection;

    /**
     * Opens (and if needed creates) the database file and its tables.
     *
     * @throws SQLException when the database cannot be opened
     */
    public DatabaseManager() throws SQLException {
        Path dbPath = Path.of(AllData.getDatabasePath());
        try {
            // A failure here is only logged; if the folder is really missing, opening the
            // connection below fails with SQLException.
            Files.createDirectories(dbPath.getParent());
        } catch (Exception e) {
            log.warn("Could not create database folder {}: {}", dbPath.getParent(), e.getMessage());
        }
        // One connection is opened here and kept until close; every statement runs on it.
        connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(CREATE_JOBS_TABLE);
        }
        log.debug("Database opened at {}", dbPath);
    }

    /** @return the open connection */
    public Connection getConnection() {
        return connection;
    }

    /**
     * @param sql the statement text
     * @return a prepared statement on the open connection
     * @throws SQLException when the statement cannot be prepared
     */
    public PreparedStatement prepare(String sql) throws SQLException {
        // The caller owns the returned statement and must close it; it stops working once close
        // runs.
        return connection.prepareStatement(sql);
    }

    @Override
    public void close() throws SQLException {
        // Closing ends the single shared connection; the manager cannot be reopened.
        connection.close();
    }
}
