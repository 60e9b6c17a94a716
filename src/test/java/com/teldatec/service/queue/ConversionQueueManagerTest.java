/*
 * Drives ConversionQueueManager end to end: jobs are submitted and polled until they settle, then
 * their output is opened with PDFBox, Apache POI, zip reading or ImageIO and searched for known
 * text. Most tests share one queue that is started before all tests and shut down after all of
 * them. Tests about cancelling or saving jobs build their own queue and, where needed, a
 * JobRepository on a DatabaseManager. Besides the content of each output format, the tests check
 * the demo page limit and watermark, retries of a missing input, preview HTML, and resuming saved
 * jobs unless they were cancelled. They also check cancelling running parse and render work, and
 * failures that must not write partial output.
 */
package com.teldatec.service.queue;

import com.teldatec.TestFiles;
import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.ConversionJob;
import com.teldatec.model.enums.ConversionStatus;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.repository.DatabaseManager;
import com.teldatec.repository.JobRepository;
import com.teldatec.service.converter.ConverterFactory;
import com.teldatec.service.converter.ConverterStrategy;
import com.teldatec.service.parser.EpubParser;
import com.teldatec.service.parser.ParserFactory;
import com.teldatec.service.preview.AsposePreviewService;
import com.teldatec.service.recovery.EpubRecoveryService;
import com.teldatec.service.validation.EpubValidationService;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

class ConversionQueueManagerTest {

    /**
     * Every content check looks for this phrase, which all generated sources carry in their text.
     */
    private static final String TEXT = "Quixotic zephyr text";
    private static ConversionQueueManager queue;
    private static Path dir;
    private static Path epub;

    @BeforeAll
    static void startQueue() throws Exception {
        // Started once and shared, so jobs from different tests may run on it together; each run
        // call waits only for its own job.
        queue = new ConversionQueueManager(new ParserFactory(new EpubRecoveryService()), new ConverterFactory(),
                new EpubValidationService(), 2, 5);
        queue.start();
        dir = TestFiles.dir("queue");
        epub = TestFiles.epub(dir.resolve("book.epub"), "Queue Book", "en", true, TEXT + " one.", TEXT + " two.");
    }

    @AfterAll
    static void stopQueue() {
        queue.shutdown();
    }

    private static ConversionJob run(Path input, OutputFormat format, boolean demo) throws Exception {
        // Each format writes into its own folder under dir, named after the format, so the image
        // check can walk just that folder.
        ConversionJob job = new ConversionJob(input, format, dir.resolve(format.name()));
        job.setDemoMode(demo);
        if (demo) job.setPageLimit(2);
        queue.submit(job);
        // && binds tighter than ||, so the loop waits until the job is terminal with no retry
        // left, or has completed with or without warnings; a failed job that will be retried keeps
        // it waiting. After at most 1200 sleeps of 100 ms, about two minutes, the job is returned
        // as it stands and the caller's assertions report its state.
        for (int i = 0; i < 1200 && !(job.getStatus().isTerminal() && !job.canRetry()
                || job.getStatus() == ConversionStatus.COMPLETED
                || job.getStatus() == ConversionStatus.COMPLETED_WITH_WARNINGS); i++) {
            Thread.sleep(100);
        }
        return job;
    }

    private static String pdfText(Path pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            return new PDFTextStripper().getText(doc);
        }
    }

    private static String docxText(Path docx) throws Exception {
        try (InputStream in = Files.newInputStream(docx); XWPFWordExtractor ex = new XWPFWordExtractor(new XWPFDocument(in))) {
            return ex.getText();
        }
    }

    private static String zipText(Path zip) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (ZipFile z = new ZipFile(zip.toFile())) {
            // Every entry is decoded as UTF-8 and appended, so text in any file of an EPUB is
            // found; binary entries only add noise that contains ignores.
            for (var e : java.util.Collections.list(z.entries())) {
                sb.append(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    @Test
    void everyDemoOutputHoldsTheEpubsContent() throws Exception {
        // Thirteen formats run one after another through run, with demo mode off.
        for (OutputFormat format : List.of(OutputFormat.PDF, OutputFormat.HTML, OutputFormat.DOC, OutputFormat.DOCX,
                OutputFormat.MARKDOWN, OutputFormat.CSV_METADATA, OutputFormat.JSON_METADATA, OutputFormat.JPEG,
                OutputFormat.BMP, OutputFormat.TIFF, OutputFormat.EPUB2, OutputFormat.EPUB3, OutputFormat.TXT)) {
            ConversionJob job = run(epub, format, false);
            assertTrue(job.getStatus() == ConversionStatus.COMPLETED
                    || job.getStatus() == ConversionStatus.COMPLETED_WITH_WARNINGS, format + ": " + job.getErrorMessages());
            Path out = Path.of(job.getOutputFilePath());
            // The metadata exports carry the title rather than the chapter text, so they are
            // checked for "Queue Book".
            String expected = switch (format) {
                case CSV_METADATA, JSON_METADATA -> "Queue Book";
                default -> TEXT;
            };
            switch (format) {
                case PDF -> assertTrue(pdfText(out).contains(expected), format.name());
                case DOCX -> assertTrue(docxText(out).contains(expected), format.name());
                case EPUB2, EPUB3 -> assertTrue(zipText(out).contains(expected), format.name());
                case JPEG, BMP, TIFF -> {
                    // Image formats may write page files beside or below the reported path, so the
                    // whole parent folder is walked, and the check passes if any file decodes as
                    // an image.
                    try (var files = Files.walk(out.getParent())) {
                        assertTrue(files.anyMatch(f -> {
                            try { return Files.isRegularFile(f) && ImageIO.read(f.toFile()) != null; } catch (Exception e) { return false; }
                        }), format.name());
                    }
                }
                // The remaining formats are text-based and are read back as UTF-8.
                default -> assertTrue(new String(Files.readAllBytes(out), StandardCharsets.UTF_8).contains(expected),
                        format.name());
            }
        }
    }

    @Test
    void pdfAndHtmlSourcesReachPdfAndDocx() throws Exception {
        Path pdf = TestFiles.pdf(dir.resolve("source.pdf"), TEXT + " from PDF");
        Path html = Files.writeString(dir.resolve("source.html"),
                "<html><head><title>Web</title></head><body><h1>Heading</h1><p>" + TEXT + " from HTML</p></body></html>");

        for (Path source : List.of(pdf, html)) {
            // Each source goes to both PDF and DOCX, four jobs in all, each checked for the shared
            // phrase.
            assertTrue(pdfText(Path.of(run(source, OutputFormat.PDF, false).getOutputFilePath())).contains(TEXT), source.toString());
            assertTrue(docxText(Path.of(run(source, OutputFormat.DOCX, false).getOutputFilePath())).contains(TEXT), source.toString());
        }
    }

    @Test
    void demoModeKeepsTwoWatermarkedPages() throws Exception {
        String[] chapters = new String[12];
        // Twelve chapters of 120 repeated sentences each run far past two pages, so a result of at
        // most two pages must come from the demo limit set in run.
        for (int i = 0; i < chapters.length; i++) chapters[i] = (TEXT + " filler. ").repeat(120);
        Path longEpub = TestFiles.epub(dir.resolve("long.epub"), "Long", "en", true, chapters);

        ConversionJob job = run(longEpub, OutputFormat.PDF, true);

        try (PDDocument doc = Loader.loadPDF(Path.of(job.getOutputFilePath()).toFile())) {
            assertTrue(doc.getNumberOfPages() <= 2, "pages: " + doc.getNumberOfPages());
            // The demo watermark text must appear in the extracted text.
            assertTrue(new PDFTextStripper().getText(doc).contains("Brightleaf"));
        }
    }

    @Test
    void missingFileFailsAndIsRetriedUntilTheBudgetIsUsed() throws Exception {
        ConversionJob job = run(dir.resolve("absent.epub"), OutputFormat.TXT, false);
        // run returns once the job is no longer retryable; this loop then waits up to ten more
        // seconds until the errors outnumber getMaxRetries. If getMaxRetries returned 3, the test
        // expects 4 errors and a retry count of 3.
        for (int i = 0; i < 100 && job.getErrorMessages().size() <= job.getMaxRetries(); i++) Thread.sleep(100);

        assertEquals(ConversionStatus.FAILED, job.getStatus());
        assertEquals(job.getMaxRetries(), job.getRetryCount());
        // One error per run: the first one and each retry ran again.
        assertEquals(1 + job.getMaxRetries(), job.getErrorMessages().size(), job.getErrorMessages().toString());
    }

    @Test
    void previewReturnsHtmlForEpubAndPdf() throws Exception {
        AsposePreviewService preview = new AsposePreviewService();
        assertTrue(preview.generatePreviewHtml(epub).contains(TEXT));
        // The PDF comes from the queue, so the preview is also tried on converter output.
        Path pdf = Path.of(run(epub, OutputFormat.PDF, false).getOutputFilePath());
        assertTrue(preview.generatePreviewHtml(pdf).contains(TEXT));
    }

    @Test
    void previewLinksEveryImageKindSoTheHtmlPaneLoadsIt() throws Exception {
        AsposePreviewService preview = new AsposePreviewService();
        // A 40 by 30 image is written in each of four formats, and its width read back through the
        // link must be 40.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (String kind : List.of("png", "jpeg", "bmp", "tiff")) {
            Path file = dir.resolve("picture." + kind);
            ImageIO.write(image, kind, file.toFile());
            // The first img src must be an absolute URL, because it is handed straight to new URL.
            Matcher src = Pattern.compile("<img src=\"([^\"]+)\"").matcher(preview.generatePreviewHtml(file));
            assertTrue(src.find(), kind);
            // Swing's HTML pane loads an <img> through the toolkit, as ImageIcon does.
            assertEquals(40, new ImageIcon(new URL(src.group(1))).getIconWidth(), kind);
        }
    }

    @Test
    void repairedEpubKeepsItsTextInTextAndHtmlOutput() throws Exception {
        // With the false flag the EPUB needs repair; its only chapter text must still reach both
        // the TXT and the HTML output.
        Path damaged = TestFiles.epub(dir.resolve("damaged.epub"), "Lost", "en", false, TEXT + " recovered.");

        for (OutputFormat format : List.of(OutputFormat.TXT, OutputFormat.HTML)) {
            String out = Files.readString(Path.of(run(damaged, format, false).getOutputFilePath()));
            assertTrue(out.contains(TEXT + " recovered."), format + ": " + out);
        }
    }

    @Test
    void waitingJobsAreSavedSoTheNextStartResumesThemUnlessCancelled() throws Exception {
        try (DatabaseManager db = new DatabaseManager()) {
            JobRepository repository = new JobRepository(db);
            // Not started, so every job submitted stays waiting.
            ConversionQueueManager waiting = new ConversionQueueManager(new ParserFactory(new EpubRecoveryService()),
                    new ConverterFactory(), new EpubValidationService(), 1, 5);
            // With a repository set, both submit and submitBatch save the job, so findIncomplete
            // lists them although no worker runs.
            waiting.setJobRepository(repository);
            ConversionJob single = new ConversionJob(epub, OutputFormat.TXT, dir);
            ConversionJob batched = new ConversionJob(epub, OutputFormat.PDF, dir);

            waiting.submit(single);
            waiting.submitBatch(List.of(batched));

            List<String> incomplete = repository.findIncomplete().stream().map(ConversionJob::getJobId).toList();
            assertTrue(incomplete.containsAll(List.of(single.getJobId(), batched.getJobId())), incomplete.toString());

            // cancelAll must update the saved jobs too, or a later start would resume them.
            waiting.cancelAll();
            incomplete = repository.findIncomplete().stream().map(ConversionJob::getJobId).toList();
            assertFalse(incomplete.contains(single.getJobId()) || incomplete.contains(batched.getJobId()),
                    "cancelled jobs are not resumed: " + incomplete);
        }
    }

    @Test
    void aRunningJobCancelledEndsCancelledWithoutOutputOrRetry() throws Exception {
        // Two OCR pages make parsing slow enough to be cancelled while it runs.
        Path scanned = TestFiles.scannedPdf(dir.resolve("scanned.pdf"), "FIRST PAGE", "SECOND PAGE");
        try (DatabaseManager db = new DatabaseManager()) {
            JobRepository repository = new JobRepository(db);
            // One worker: the quick job after it runs only once the cancelled one's worker has ended.
            ConversionQueueManager single = new ConversionQueueManager(new ParserFactory(new EpubRecoveryService()),
                    new ConverterFactory(), new EpubValidationService(), 1, 5);
            single.setJobRepository(repository);
            single.start();
            ConversionJob slow = new ConversionJob(scanned, OutputFormat.TXT, dir.resolve("cancelled"));
            single.submit(slow);
            // Polls every 10 ms, for about five seconds at most, until parsing begins; if it never
            // does, cancelJob still runs and the assertions show the state.
            for (int i = 0; i < 500 && slow.getStatus() != ConversionStatus.PARSING; i++) Thread.sleep(10);
            single.cancelJob(slow.getJobId());
            ConversionJob after = new ConversionJob(epub, OutputFormat.TXT, dir.resolve("after"));
            single.submit(after);
            // Allows about a minute for the follow-up job to finish.
            for (int i = 0; i < 600 && !after.getStatus().isTerminal(); i++) Thread.sleep(100);
            single.shutdown();

            assertEquals(ConversionStatus.COMPLETED, after.getStatus());
            assertEquals(ConversionStatus.CANCELLED, slow.getStatus());
            // A cancelled job is not retried, writes no output folder, and is stored in the
            // repository with its cancelled status.
            assertEquals(0, slow.getRetryCount());
            assertFalse(Files.exists(dir.resolve("cancelled")), "no output written");
            assertEquals(ConversionStatus.CANCELLED, repository.findById(slow.getJobId()).orElseThrow().getStatus());
        }
    }

    private static long fileCount(Path folder) throws Exception {
        // Returns 0 for a folder that does not exist yet, so polling before any output appears
        // does not throw.
        if (!Files.isDirectory(folder)) return 0;
        try (var files = Files.list(folder)) {
            return files.count();
        }
    }

    @Test
    void epubOutputOfABookWhoseSourceIsGoneFails() throws Exception {
        // The book is parsed from a real EPUB, then pointed at a file that does not exist.
        Book book = new EpubParser(new EpubRecoveryService()).parse(epub);
        book.setSourceFile(dir.resolve("gone.epub"));
        ConverterStrategy converter = new ConverterFactory().getConverter(OutputFormat.EPUB3).orElseThrow();

        // With its source gone, the EPUB3 converter must throw ConversionException and leave no
        // output file.
        assertThrows(ConversionException.class, () -> converter.convert(book, dir.resolve("gone-out.epub")));
        assertFalse(Files.exists(dir.resolve("gone-out.epub")));
    }

    @Test
    void aTiffWhoseSecondFrameIsDamagedFailsRatherThanLosingTheFrame() throws Exception {
        Path tiff = dir.resolve("frames.tif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff.toFile())) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // With compression disabled each frame is stored uncompressed, and only a tag value is
            // changed below.
            param.setCompressionMode(ImageWriteParam.MODE_DISABLED);
            writer.prepareWriteSequence(null);
            for (String frame : List.of("FRAME ONE", "FRAME TWO")) {
                writer.writeToSequence(new IIOImage(TestFiles.textImage(frame), null, null), param);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        // The second frame's compression tag gets a value no reader knows; both frames stay listed.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(tiff));
        // A TIFF file starts with II for little-endian or MM for big-endian byte order, and every
        // read and write below follows that order.
        bytes.order(bytes.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        // Offset 4 holds the position of the first directory, which is a 2-byte entry count, 12
        // bytes per entry, then 4 bytes giving the next directory. With the first directory at 8
        // holding 10 entries, the second directory's offset is read at 8 + 2 + 120 = 130.
        int second = bytes.getInt(bytes.getInt(4) + 2 + 12 * bytes.getShort(bytes.getInt(4)));
        for (int entry = second + 2; entry < second + 2 + 12 * bytes.getShort(second); entry += 12) {
            // Tag 259 marks the compression entry; its short value sits 8 bytes into the entry and
            // is overwritten there.
            if (bytes.getShort(entry) == 259) bytes.putShort(entry + 8, (short) 9999);
        }
        // The backing array holds the patched bytes and is written back over the file.
        Files.write(tiff, bytes.array());

        ConversionJob job = run(tiff, OutputFormat.PDF, false);

        // An unreadable frame must fail the job rather than yield a PDF without that page.
        assertEquals(ConversionStatus.FAILED, job.getStatus(), job.getErrorMessages().toString());
    }

    @Test
    void svgOutputHasAFileForEachPage() throws Exception {
        String[] chapters = new String[3];
        Arrays.fill(chapters, (TEXT + " filler. ").repeat(120));
        // Three long chapters run to several pages, so more than one SVG file is expected.
        Path pages = TestFiles.epub(dir.resolve("pages.epub"), "Pages", "en", true, chapters);

        ConversionJob job = run(pages, OutputFormat.SVG, false);

        assertEquals(ConversionStatus.COMPLETED, job.getStatus(), job.getErrorMessages().toString());
        // Page files go to a sibling folder named after the input stem plus "_images", numbered
        // from 1, as in pages1.svg.
        Path images = Path.of(job.getOutputFilePath()).resolveSibling("pages_images");
        assertTrue(fileCount(images) > 1, "SVG files: " + fileCount(images));
        assertTrue(Files.readString(images.resolve("pages1.svg")).contains("<svg"));
    }

    @Test
    void cancellingARunningImageJobStopsItsRender() throws Exception {
        String[] chapters = new String[12];
        Arrays.fill(chapters, (TEXT + " filler. ").repeat(120));
        Path pages = TestFiles.epub(dir.resolve("render.epub"), "Render", "en", true, chapters);
        // The job's page images are expected in render/PNG/render_images under dir.
        Path images = dir.resolve("render").resolve("PNG").resolve("render_images");
        ConversionQueueManager single = new ConversionQueueManager(new ParserFactory(new EpubRecoveryService()),
                new ConverterFactory(), new EpubValidationService(), 1, 5);
        single.start();
        ConversionJob slow = new ConversionJob(pages, OutputFormat.PNG, dir.resolve("render"));
        single.submit(slow);
        // Past the first page, so the render is not in its first use of the PDF library.
        for (int i = 0; i < 600 && fileCount(images) < 2; i++) Thread.sleep(100);
        single.cancelJob(slow.getJobId());
        // The count at the moment of the cancel is the baseline; at most one more page may appear
        // after it.
        long atCancel = fileCount(images);
        // Image renders share one thread, so this job's pages come after what the cancelled one still renders.
        ConversionJob after = new ConversionJob(epub, OutputFormat.PNG, dir.resolve("after-render"));
        // The follow-up PNG job must still complete, which shows the cancelled render does not
        // hold up later work.
        single.submit(after);
        for (int i = 0; i < 1200 && !after.getStatus().isTerminal(); i++) Thread.sleep(100);
        single.shutdown();

        assertEquals(ConversionStatus.COMPLETED, after.getStatus(), after.getErrorMessages().toString());
        // The page being written when the cancel came may still be finished.
        assertTrue(fileCount(images) <= atCancel + 1, atCancel + " pages at the cancel, " + fileCount(images) + " now");
    }
}
