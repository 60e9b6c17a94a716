/*
 * Round-trips conversion jobs through JobRepository on a database from DatabaseManager, closed by
 * try-with-resources. A saved job comes back with its path, formats, status, progress and errors,
 * and it is listed as incomplete until its status is set to completed. Start and end times must
 * survive a job being loaded and saved a second time, after which deleteOlderThan removes it.
 */
package com.teldatec.repository;

import com.teldatec.model.ConversionJob;
import com.teldatec.model.enums.ConversionStatus;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.*;

class JobRepositoryTest {

    @Test
    void savesJobAndReadsItBack() throws Exception {
        try (DatabaseManager db = new DatabaseManager()) {
            JobRepository repo = new JobRepository(db);
            // Only the input path is given, so the job works out the input format itself, and
            // EPUB3 must come back from storage.
            ConversionJob job = new ConversionJob(Path.of("in", "book.epub"), OutputFormat.PDF, Path.of("out"));
            job.addError("first");
            job.setProgressPercent(40);
            repo.save(job);

            ConversionJob loaded = repo.findById(job.getJobId()).orElseThrow();

            assertEquals(Path.of("in", "book.epub"), loaded.getInputFile());
            assertEquals(InputFormat.EPUB3, loaded.getInputFormat());
            assertEquals(OutputFormat.PDF, loaded.getOutputFormat());
            assertEquals(ConversionStatus.QUEUED, loaded.getStatus());
            assertEquals(40, loaded.getProgressPercent());
            assertEquals(job.getErrorMessages(), loaded.getErrorMessages());
            assertTrue(repo.findIncomplete().stream().anyMatch(j -> j.getJobId().equals(job.getJobId())));

            repo.updateStatus(job.getJobId(), ConversionStatus.COMPLETED);
            assertTrue(repo.findIncomplete().stream().noneMatch(j -> j.getJobId().equals(job.getJobId())));
        }
    }

    @Test
    void aJobLoadedAndSavedAgainKeepsItsStartAndEndTimes() throws Exception {
        try (DatabaseManager db = new DatabaseManager()) {
            JobRepository repo = new JobRepository(db);
            ConversionJob job = new ConversionJob(Path.of("in", "timed.epub"), OutputFormat.PDF, Path.of("out"));
            job.setStartedAt(LocalDateTime.of(2024, 1, 1, 10, 0, 5));
            job.setCompletedAt(LocalDateTime.of(2024, 1, 1, 10, 1, 5));
            repo.save(job);

            // Saving the loaded copy again is the step under test: the times it carries come from
            // storage and must not change.
            repo.save(repo.findById(job.getJobId()).orElseThrow());

            ConversionJob loaded = repo.findById(job.getJobId()).orElseThrow();
            assertEquals(job.getStartedAt(), loaded.getStartedAt());
            assertEquals(job.getCompletedAt(), loaded.getCompletedAt());
            // The job's end time lies far enough back for a cutoff of 30 to purge it.
            repo.deleteOlderThan(30);
            assertTrue(repo.findById(job.getJobId()).isEmpty(), "an old finished job is purged");
        }
    }
}
