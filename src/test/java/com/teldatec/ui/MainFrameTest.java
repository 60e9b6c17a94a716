/*
 * Drives a live MainFrame end to end: one window, built once over a running conversion queue, is
 * shared by every test, which reach panels by walking the component tree or by reading private
 * fields reflectively. Clicks that open modal dialogs are posted with invokeLater, so the test
 * thread stays free to poll Window.getWindows for the dialog and press its buttons. Reads and
 * edits of Swing state go through invokeAndWait. Conversions run on the queue's worker, and tests
 * wait for job status by bounded polling. The queue's job list grows across tests, so checks
 * filter jobs by input path or count from the list at a test's start.
 */
package com.teldatec.ui;

import com.teldatec.TestFiles;
import com.teldatec.activation.ActivationManager;
import com.teldatec.activation.OfflineActivationFrame;
import com.teldatec.activation.OnlineActivation;
import com.teldatec.activation.FormatManager;
import com.teldatec.activation.FormatRestrictedDialog;
import com.teldatec.config.AllData;
import com.teldatec.config.AppConfig;
import com.teldatec.model.ConversionJob;
import com.teldatec.model.enums.ConversionStatus;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.service.converter.ConverterFactory;
import com.teldatec.service.parser.ParserFactory;
import com.teldatec.service.queue.ConversionQueueManager;
import com.teldatec.service.recovery.EpubRecoveryService;
import com.teldatec.service.validation.EpubValidationService;
import com.teldatec.ui.dialog.FilePreviewDialog;
import com.teldatec.ui.panel.LogViewerPanel;
import com.teldatec.ui.panel.BatchConversionPanel;
import com.teldatec.ui.panel.DashboardPanel;
import com.teldatec.ui.panel.JobHistoryPanel;
import com.teldatec.ui.panel.QueueManagerPanel;
import com.teldatec.ui.panel.SettingsPanel;
import com.teldatec.ui.panel.SingleConversionPanel;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** Runs under a display (the README's test command uses xvfb-run). */
class MainFrameTest {

    /**
     * Shared by all tests and started once; jobs from earlier tests stay in it, which is why
     * lookups filter by input file.
     */
    private static ConversionQueueManager queue;
    /**
     * Assigned on the event thread inside invokeAndWait, so it is set before any test runs.
     */
    private static MainFrame frame;

    @BeforeAll
    static void openWindow() throws Exception {
        AppConfig config = new AppConfig();
        config.load();
        // Built over the licence file in the test folder; the card list, page-limit and demo-mode
        // checks below expect this to leave the program in demo mode.
        ActivationManager demo = new ActivationManager("", TestFiles.dir("licence").resolve("license.key"));
        queue = new ConversionQueueManager(new ParserFactory(new EpubRecoveryService()), new ConverterFactory(),
                new EpubValidationService(), 1, 5);
        // Started before the frame is built, so any job a test submits is picked up without
        // further setup.
        queue.start();
        // Swing components are built and shown on the event dispatch thread; invokeAndWait blocks
        // until the frame field holds the shown window.
        SwingUtilities.invokeAndWait(() -> {
            frame = new MainFrame(config, demo, queue);
            frame.setVisible(true);
        });
    }

    @AfterAll
    static void closeWindow() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /**
     * Depth-first search in component order, so get(0) is the first match in tree order; a
     * matching container is still searched, so nested matches are also returned. A popup menu can
     * be searched because it is a Container.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) found.add(type.cast(c));
            if (c instanceof Container child) found.addAll(find(child, type, test));
        }
        return found;
    }

    /**
     * getDeclaredField looks only at the owner's exact class, so a field inherited from a
     * superclass throws NoSuchFieldException; a field of another type fails the cast with
     * ClassCastException.
     */
    private static <T> T field(Object owner, String name, Class<T> type) throws Exception {
        var f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(owner));
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds), returning the first showing window
     * that passes the test; isShowing skips windows that were already disposed or hidden.
     */
    private static Window awaitWindow(Predicate<Window> test) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) return w;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such window");
    }

    /**
     * Takes any showing JDialog, so tests dispose each dialog before the next one can open, or the
     * wrong one might be found.
     */
    private static JDialog awaitDialog() throws InterruptedException {
        return (JDialog) awaitWindow(w -> w instanceof JDialog);
    }

    /**
     * Up to 300 polls of 100 ms (about 30 seconds); the condition is read once more so a timeout
     * fails with the given message.
     */
    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean(), what);
    }

    /**
     * Matches the button text exactly and throws IndexOutOfBoundsException if none matches.
     * invokeAndWait still returns while a modal dialog is open, because a modal dialog keeps
     * dispatching events on the event thread.
     */
    private static void press(Container root, String text) throws Exception {
        JButton button = find(root, JButton.class, b -> text.equals(b.getText())).get(0);
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Runs an action that opens a file chooser, and approves the given files in it. */
    private static void choose(Runnable action, File... files) throws Exception {
        // invokeLater because the action blocks inside the chooser's dialog until a selection is
        // approved; invokeAndWait here would hang the test thread.
        SwingUtilities.invokeLater(action);
        JFileChooser chooser = find(awaitDialog().getContentPane(), JFileChooser.class, c -> true).get(0);
        SwingUtilities.invokeAndWait(() -> {
            // approveSelection closes the chooser with the approve option, so the action resumes
            // and reads these files.
            chooser.setSelectedFiles(files);
            chooser.approveSelection();
        });
    }

    /** Waits until each input has a job in the queue and all their jobs have finished; returns those jobs. */
    private static List<ConversionJob> finished(Path... inputs) throws InterruptedException {
        // Absolute paths make a relative input and the job's stored path compare equal.
        List<Path> wanted = Arrays.stream(inputs).map(Path::toAbsolutePath).toList();
        // Re-read on each poll, because the panels submit their jobs on other threads after the
        // click returns.
        Supplier<List<ConversionJob>> jobs = () -> queue.getAllJobs().stream()
                .filter(j -> wanted.contains(j.getInputFile().toAbsolutePath())).toList();
        // Passes once every wanted input has at least one job and every matching job is terminal;
        // with inputs a and b, a finished job for a alone keeps the distinct count at 1 against 2,
        // so the wait continues.
        await(() -> jobs.get().stream().map(j -> j.getInputFile().toAbsolutePath()).distinct().count() == wanted.size()
                && jobs.get().stream().allMatch(j -> j.getStatus().isTerminal()), "finished jobs for " + wanted);
        // May hold several jobs per input if that file was submitted before, in queue order.
        return jobs.get();
    }

    private static ConversionJob convert(Path input) throws InterruptedException {
        // Output goes to an "out" folder beside the input; get(0) below is the first job for that
        // input, so each call site uses a file name no other test submits.
        queue.submit(new ConversionJob(input, OutputFormat.TXT, input.resolveSibling("out")));
        return finished(input).get(0);
    }

    /** Cell texts of the table's visible rows, each row's columns joined by " | ". */
    private static List<String> rows(JTable table) throws Exception {
        List<String> rows = new ArrayList<>();
        // The table model is read on the event thread, where the panels update it.
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < table.getRowCount(); r++) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < table.getColumnCount(); c++) cells.add(String.valueOf(table.getValueAt(r, c)));
                rows.add(String.join(" | ", cells));
            }
        });
        return rows;
    }

    @Test
    void demoLicenceShowsEveryDemoCardButSettings() {
        // Only the card buttons carry a component name, so this lists the navigation cards in tree
        // order.
        List<String> cards = find(frame.getContentPane(), JButton.class, b -> b.getName() != null)
                .stream().map(Component::getName).toList();

        // No "settings" card appears under the demo licence.
        assertEquals(List.of("dashboard", "single", "batch", "queue", "history", "logs"), cards);
        assertNotNull(frame.getJMenuBar());
    }

    @Test
    void cancellingOfflineActivationShowsTheActivationWindowAgain() throws Exception {
        // A separate manager keeps the frame's own licence untouched; the first callback fails the
        // test if anything is activated, the second records that the demo was chosen.
        ActivationManager demo = new ActivationManager("", TestFiles.dir("licence").resolve("license.key"));
        AtomicBoolean demoStarted = new AtomicBoolean();
        SwingUtilities.invokeAndWait(() -> demo.showActivationDialog(() -> fail("nothing was activated"),
                () -> demoStarted.set(true)));
        OnlineActivation online = (OnlineActivation) awaitWindow(w -> w instanceof OnlineActivation);
        // The private button is clicked through reflection because its label is not matched here.
        SwingUtilities.invokeAndWait(field(online, "offlineButton", JButton.class)::doClick);
        Window offline = awaitWindow(w -> w instanceof OfflineActivationFrame);
        assertFalse(online.isShowing());

        // Posted with invokeLater because the close handler opens a modal confirmation that would
        // block the test thread.
        SwingUtilities.invokeLater(() -> offline.dispatchEvent(new WindowEvent(offline, WindowEvent.WINDOW_CLOSING)));
        JDialog confirm = awaitDialog();
        press(confirm, "Yes");

        // Confirming the close brings the online activation window back.
        awaitWindow(w -> w == online);
        assertFalse(offline.isDisplayable());
        SwingUtilities.invokeAndWait(field(online, "cancelButton", JButton.class)::doClick);
        assertTrue(demoStarted.get(), "Cancel continues into the demo");
    }

    @Test
    void logViewerTailsNewLinesAsUtf8() throws Exception {
        LogViewerPanel panel = find(frame.getContentPane(), LogViewerPanel.class, p -> true).get(0);
        RSyntaxTextArea area = field(panel, "logArea", RSyntaxTextArea.class);
        // The panel tails this file in the program's logs folder; the folder is created if absent
        // so the write cannot fail.
        Path logFile = Files.createDirectories(Path.of(AllData.getLogsPath())).resolve("successfully.log");
        // The non-ASCII characters would come out garbled if read with another charset; nanoTime
        // makes the line unique, so text from an earlier run cannot satisfy the wait.
        String line = "\u2713 CONVERSION COMPLETED: na\u00efve-" + System.nanoTime() + ".epub";

        Files.writeString(logFile, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        await(() -> area.getText().contains(line), "tailed line " + line);

        // A rotated log starts again, shorter than what was read.
        String rotated = "CONVERSION COMPLETED after rotation " + System.nanoTime();
        // TRUNCATE_EXISTING replaces the file's content, so its size falls below the position
        // already read.
        Files.writeString(logFile, rotated + "\n", StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
        await(() -> area.getText().contains(rotated), "line of the rotated log " + rotated);
    }

    @Test
    void singleConversionPanelSubmitsAJobThatWritesThePdf() throws Exception {
        SingleConversionPanel panel = find(frame.getContentPane(), SingleConversionPanel.class, p -> true).get(0);
        JTextField input = field(panel, "inputFileField", JTextField.class);
        JTextField outputDir = field(panel, "outputDirField", JTextField.class);
        JButton convert = field(panel, "convertButton", JButton.class);
        JButton preview = field(panel, "previewButton", JButton.class);
        JComboBox<?> formats = field(panel, "outputFormatCombo", JComboBox.class);
        Path dir = TestFiles.dir("single");
        Path epub = TestFiles.epub(dir.resolve("single.epub"), "Single", "en", true, "Window text.");

        // A source that is not there is refused with the validator's dialog.
        SwingUtilities.invokeAndWait(() -> {
            frame.showCard("single");
            input.setText(dir.resolve("missing.epub").toString());
        });
        // invokeLater because the refused preview opens a modal dialog.
        SwingUtilities.invokeLater(preview::doClick);
        JDialog refusal = awaitDialog();
        assertEquals("Validation Error", refusal.getTitle());
        SwingUtilities.invokeAndWait(refusal::dispose);

        SwingUtilities.invokeAndWait(() -> {
            input.setText("");
            // Checked in the same event-thread call as setText, so the panel updates the button as
            // the field's text changes.
            assertFalse(convert.isEnabled(), "an empty source cannot be converted");
            input.setText(epub.toString());
            outputDir.setText(dir.resolve("out").toString());
            // PDF output is chosen so the test checks that a PDF file is written.
            formats.setSelectedItem(OutputFormat.PDF);
        });
        assertTrue(convert.isEnabled());
        SwingUtilities.invokeLater(convert::doClick);
        // The demo asks to accept its page limit first.
        press(awaitDialog(), "OK");

        // The job the panel submitted for this input, found by its path.
        ConversionJob job = finished(epub).get(0);
        assertEquals(ConversionStatus.COMPLETED, job.getStatus(), job.getErrorMessages().toString());
        assertTrue(job.isDemoMode());
        // A non-empty output file shows the PDF was written, not only that the job was marked
        // done.
        assertTrue(Files.size(Path.of(job.getOutputFilePath())) > 0);
    }

    @Test
    void previewSidebarTallerThanTheDialogScrolls() throws Exception {
        // Repeating the title 300 times makes the metadata sidebar taller than the dialog.
        Path epub = TestFiles.epub(TestFiles.dir("preview").resolve("long-title.epub"), "A long title ".repeat(300),
                "en", true, "Text.");

        FilePreviewDialog.show(frame, epub);
        JDialog preview = (JDialog) awaitWindow(w -> w instanceof FilePreviewDialog);
        JPanel sidebar = field(preview, "metaPanel", JPanel.class);
        // The sidebar sits inside a scroll pane; its viewport height is the visible part.
        JScrollPane scroll = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, sidebar);
        try {
            // The sidebar is filled after the dialog opens, so the check waits for more than two
            // children and for a height beyond the viewport.
            await(() -> sidebar.getComponentCount() > 2 && sidebar.getHeight() > scroll.getViewport().getHeight(),
                    "sidebar taller than its viewport");
        } finally {
            // Disposed even on failure, so later awaitDialog calls do not find this window.
            SwingUtilities.invokeAndWait(preview::dispose);
        }
    }

    @Test
    void batchStartMakesOneJobPerFileAndWritesEachOutput() throws Exception {
        BatchConversionPanel panel = find(frame.getContentPane(), BatchConversionPanel.class, p -> true).get(0);
        JTextField outputDir = field(panel, "outputDirField", JTextField.class);
        JComboBox<?> formats = field(panel, "outputFormatCombo", JComboBox.class);
        // Labels come from Lang so the search matches the program's current language.
        JButton addFiles = find(panel, JButton.class, b -> Lang.get("batch.add_files").equals(b.getText())).get(0);
        Path dir = TestFiles.dir("batch");
        Path epub = TestFiles.epub(dir.resolve("first.epub"), "First", "en", true, "Batch text.");
        Path pdf = TestFiles.pdf(dir.resolve("second.pdf"), "Batch page.");

        SwingUtilities.invokeAndWait(() -> frame.showCard("batch"));
        // Two files of different input formats, each expected to become its own job.
        choose(addFiles::doClick, epub.toFile(), pdf.toFile());
        SwingUtilities.invokeAndWait(() -> {
            outputDir.setText(dir.resolve("out").toString());
            formats.setSelectedItem(OutputFormat.TXT);
        });
        JButton start = find(panel, JButton.class, b -> Lang.get("batch.start").equals(b.getText())).get(0);
        SwingUtilities.invokeLater(start::doClick);
        // Confirms the dialog shown after Start, like the page-limit prompt in single conversion.
        press(awaitDialog(), "OK");

        List<ConversionJob> jobs = finished(epub, pdf);
        assertEquals(2, jobs.size());
        for (ConversionJob job : jobs) {
            assertEquals(ConversionStatus.COMPLETED, job.getStatus(), job.getErrorMessages().toString());
            // Each output lands in the chosen folder, not beside its input.
            assertEquals(dir.resolve("out"), Path.of(job.getOutputFilePath()).getParent());
            assertTrue(Files.size(Path.of(job.getOutputFilePath())) > 0);
        }
        // Starting a batch switches the frame to the queue card.
        assertTrue(find(frame.getContentPane(), QueueManagerPanel.class, p -> true).get(0).isShowing());
    }

    @Test
    void batchRowsShowTheirOwnJobsAfterRowsAreRemovedAndAdded() throws Exception {
        BatchConversionPanel panel = find(frame.getContentPane(), BatchConversionPanel.class, p -> true).get(0);
        JTable table = field(panel, "fileTable", JTable.class);
        JTextField outputDir = field(panel, "outputDirField", JTextField.class);
        JComboBox<?> formats = field(panel, "outputFormatCombo", JComboBox.class);
        JButton addFiles = find(panel, JButton.class, b -> Lang.get("batch.add_files").equals(b.getText())).get(0);
        JButton start = find(panel, JButton.class, b -> Lang.get("batch.start").equals(b.getText())).get(0);
        JMenuItem remove = find(table.getComponentPopupMenu(), JMenuItem.class,
                i -> Lang.get("batch.remove").equals(i.getText())).get(0);
        Path dir = TestFiles.dir("batch-rows");
        Path kept = TestFiles.pdf(dir.resolve("kept.pdf"), "kept");
        Path removed = TestFiles.pdf(dir.resolve("removed.pdf"), "removed");
        Path added = TestFiles.pdf(dir.resolve("added.pdf"), "added");

        SwingUtilities.invokeAndWait(() -> frame.showCard("batch"));
        // The batch panel is shared with the previous test, so its rows are cleared first.
        press(panel, Lang.get("batch.clear_all"));
        choose(addFiles::doClick, kept.toFile(), removed.toFile());
        SwingUtilities.invokeAndWait(() -> {
            outputDir.setText(dir.resolve("out").toString());
            formats.setSelectedItem(OutputFormat.TXT);
        });
        // Paused, the batch's jobs wait while its list changes.
        queue.pause();
        try {
            SwingUtilities.invokeLater(start::doClick);
            press(awaitDialog(), "OK");
            SwingUtilities.invokeAndWait(() -> {
                frame.showCard("batch");
                // Selects the second row, removed.pdf, and runs the popup's remove item without
                // showing the popup.
                table.setRowSelectionInterval(1, 1);
                remove.doClick();
            });
            // A file added while the batch's jobs still wait must get a new pending row, not the
            // removed row's job.
            choose(addFiles::doClick, added.toFile());
        } finally {
            // Resumed in finally, so a failure cannot leave the shared queue paused for later
            // tests.
            queue.resume();
        }
        // Both jobs made at Start reach an end state, including the one whose row was removed.
        finished(kept, removed);
        // One worker takes jobs in order: once this one ends, the batch's listeners have all been posted.
        convert(TestFiles.pdf(dir.resolve("after.pdf"), "after"));

        List<String> rows = rows(table);
        assertEquals(2, rows.size(), rows.toString());
        // Expected rows: kept.pdf ends with the completed label and added.pdf with the pending
        // label; the removed row's job status must not land on the row that took its place.
        assertTrue(rows.get(0).startsWith(kept + " |") && rows.get(0).endsWith("| " + Lang.get("batch.completed")), rows.toString());
        assertTrue(rows.get(1).startsWith(added + " |") && rows.get(1).endsWith("| " + Lang.get("batch.pending")), rows.toString());
    }

    @Test
    void cancelAllEndsWaitingJobsCancelledWithoutRunningThem() throws Exception {
        QueueManagerPanel panel = find(frame.getContentPane(), QueueManagerPanel.class, p -> true).get(0);
        // Read through reflection to watch its enabled state, which the panel sets on its own
        // refresh.
        JButton cancelAll = field(panel, "cancelBtn", JButton.class);
        Path dir = TestFiles.dir("cancel");
        List<ConversionJob> waiting = new ArrayList<>();
        for (String name : List.of("a", "b")) {
            waiting.add(new ConversionJob(TestFiles.pdf(dir.resolve(name + ".pdf"), name), OutputFormat.TXT, dir));
        }

        SwingUtilities.invokeAndWait(() -> frame.showCard("queue"));
        // Paused, the one worker takes none of them: both wait in the queue.
        queue.pause();
        try {
            waiting.forEach(queue::submit);
            // The panel's refresh enables the button only once it sees the waiting jobs.
            await(cancelAll::isEnabled, "Cancel All enabled by the panel's refresh");
            SwingUtilities.invokeLater(cancelAll::doClick);
            // Cancel All asks for confirmation in a modal dialog.
            press(awaitDialog(), "Yes");
            await(() -> waiting.stream().allMatch(j -> j.getStatus() == ConversionStatus.CANCELLED),
                    "waiting jobs cancelled");
        } finally {
            queue.resume();
        }
        // One worker takes jobs in order: a job submitted after them ends after any of them would have run.
        ConversionJob after = convert(TestFiles.pdf(dir.resolve("after.pdf"), "after"));
        assertEquals(ConversionStatus.COMPLETED, after.getStatus());

        for (ConversionJob job : waiting) {
            assertEquals(ConversionStatus.CANCELLED, job.getStatus());
            // A null start time and output path show the jobs were never run.
            assertNull(job.getStartedAt());
            assertNull(job.getOutputFilePath());
        }
    }

    @Test
    void historyListsFinishedJobsFiltersThemByStatusAndExportsThem() throws Exception {
        JobHistoryPanel panel = find(frame.getContentPane(), JobHistoryPanel.class, p -> true).get(0);
        JTable table = field(panel, "historyTable", JTable.class);
        JComboBox<?> status = field(panel, "statusFilter", JComboBox.class);
        Path dir = TestFiles.dir("history");
        ConversionJob dropped = new ConversionJob(TestFiles.pdf(dir.resolve("history-dropped.pdf"), "dropped"),
                OutputFormat.TXT, dir);
        // Paused so the cancel reaches the job while it is still waiting.
        queue.pause();
        queue.submit(dropped);
        queue.cancelJob(dropped.getJobId());
        queue.resume();
        // Completing this job shows the cancelled one was already passed.
        ConversionJob kept = convert(TestFiles.pdf(dir.resolve("history-kept.pdf"), "kept"));
        assertEquals(ConversionStatus.COMPLETED, kept.getStatus());

        SwingUtilities.invokeAndWait(() -> frame.showCard("history"));
        // The history table is reloaded from the queue on this button.
        press(panel, "Refresh Audit");
        List<String> all = rows(table);
        // Rows begin with the file name and carry the status as a whole cell.
        assertTrue(all.stream().anyMatch(r -> r.startsWith("history-kept.pdf |") && r.contains("| Completed |")),
                all.toString());
        assertTrue(all.stream().anyMatch(r -> r.startsWith("history-dropped.pdf |") && r.contains("| Cancelled |")),
                all.toString());

        // Filtering to Cancelled must hide the completed job but keep the cancelled one.
        SwingUtilities.invokeAndWait(() -> status.setSelectedItem("Cancelled"));
        List<String> cancelled = rows(table);
        // Reset before asserting so a failure leaves the filter on All Statuses.
        SwingUtilities.invokeAndWait(() -> status.setSelectedItem("All Statuses"));
        assertTrue(cancelled.stream().allMatch(r -> r.contains("| Cancelled |")), cancelled.toString());
        assertTrue(cancelled.stream().anyMatch(r -> r.startsWith("history-dropped.pdf |")), cancelled.toString());

        Path csv = dir.resolve("history.csv");
        JButton export = find(panel, JButton.class, b -> "Export CSV Archive".equals(b.getText())).get(0);
        // The export button opens a save chooser; the approved file is where the CSV is written.
        choose(export::doClick, csv.toFile());
        JDialog exported = awaitDialog();
        SwingUtilities.invokeAndWait(exported::dispose);
        // The panel closes the file once its message is dismissed.
        List<String> expected = List.of("\"history-kept.pdf\",\"PDF\",\"Plain Text\",\"Completed\"",
                "\"history-dropped.pdf\",\"PDF\",\"Plain Text\",\"Cancelled\"");
        // Polled rather than read once, since the file may not be complete yet; an IOException
        // counts as not yet written.
        await(() -> {
            try {
                return expected.stream().allMatch(Files.readString(csv)::contains);
            } catch (IOException e) {
                return false;
            }
        }, "CSV rows " + expected);
    }

    @Test
    void dashboardCountsAFinishedJob() throws Exception {
        DashboardPanel panel = find(frame.getContentPane(), DashboardPanel.class, p -> true).get(0);
        JLabel total = field(panel, "totalLbl", JLabel.class);
        JLabel completed = field(panel, "completedLbl", JLabel.class);
        // Counted before the new job: with 7 jobs, 5 of them completed, the labels must show 8 and
        // 6 afterwards. Both completed statuses count as completed.
        String totalAfter = String.valueOf(queue.getAllJobs().size() + 1);
        String completedAfter = String.valueOf(queue.getAllJobs().stream()
                .filter(j -> j.getStatus() == ConversionStatus.COMPLETED
                        || j.getStatus() == ConversionStatus.COMPLETED_WITH_WARNINGS).count() + 1);

        SwingUtilities.invokeAndWait(() -> frame.showCard("dashboard"));
        // Relies on no other job being added while this test runs, since the totals are exact.
        ConversionJob counted = convert(TestFiles.pdf(TestFiles.dir("dashboard").resolve("counted.pdf"), "counted"));
        assertEquals(ConversionStatus.COMPLETED, counted.getStatus());

        // The dashboard reads the queue once a second.
        await(() -> totalAfter.equals(total.getText()) && completedAfter.equals(completed.getText()),
                "dashboard shows " + totalAfter + " jobs, " + completedAfter + " completed");
    }

    @Test
    void settingsPanelSavesAChangedSettingThatAppConfigLoadsBack() throws Exception {
        // Only an Admin or Enterprise licence opens this card, so the panel is built alone on the program's config.
        SettingsPanel[] panel = new SettingsPanel[1];
        // Built on the event thread over the frame's own config object, so a save writes the same
        // settings the program uses.
        SwingUtilities.invokeAndWait(() -> panel[0] = new SettingsPanel(frame, frame.getConfig()));
        JTextField tempDir = field(panel[0], "tempDirField", JTextField.class);
        JButton save = find(panel[0], JButton.class, b -> "Synchronize Settings".equals(b.getText())).get(0);
        // A folder created for the test, absolute so it compares equal after reloading.
        String changed = TestFiles.dir("settings").toAbsolutePath().toString();

        SwingUtilities.invokeAndWait(() -> tempDir.setText(changed));
        SwingUtilities.invokeLater(save::doClick);
        // Saving reports with a modal message, disposed before the file is read back.
        JDialog saved = awaitDialog();
        SwingUtilities.invokeAndWait(saved::dispose);

        // A fresh config loaded from storage shows what was actually saved.
        AppConfig reloaded = new AppConfig();
        reloaded.load();
        assertEquals(changed, reloaded.getTempDirectory());

        // Reset, then save: the defaults are kept, the output folder too.
        frame.getConfig().setOutputDirectory(changed);
        JButton reset = find(panel[0], JButton.class, b -> "Reset Default Stack".equals(b.getText())).get(0);
        SwingUtilities.invokeLater(reset::doClick);
        // The reset asks for confirmation before restoring defaults.
        press(awaitDialog(), "Yes");
        SwingUtilities.invokeLater(save::doClick);
        saved = awaitDialog();
        SwingUtilities.invokeAndWait(saved::dispose);

        // Never loaded, so it holds the default values to compare against.
        AppConfig defaults = new AppConfig();
        // The earlier object is loaded again to read the settings saved after the reset.
        reloaded.load();
        assertEquals(defaults.getTempDirectory(), reloaded.getTempDirectory());
        assertEquals(defaults.getOutputDirectory(), reloaded.getOutputDirectory());
    }

    @Test
    void helpLinkWithoutABrowserShowsTheAddressInAnErrorDialog() throws Exception {
        // Skipped where a browser could open, since the error dialog appears only when browsing is
        // unsupported.
        assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE),
                "a browser would open");
        // The update item sits in the second menu of the menu bar.
        JMenuItem update = find(frame.getJMenuBar().getMenu(1).getPopupMenu(), JMenuItem.class,
                i -> Lang.get("menu.update").equals(i.getText())).get(0);

        SwingUtilities.invokeLater(update::doClick);
        JDialog error = awaitDialog();
        JOptionPane pane = find(error.getContentPane(), JOptionPane.class, p -> true).get(0);
        SwingUtilities.invokeAndWait(error::dispose);
        // The message pane is captured before disposing, so the title and text can still be read
        // afterwards.
        assertEquals(Lang.get("dlg.error_title"), error.getTitle());
        assertTrue(pane.getMessage().toString().contains(AllData.getUpdateUrl()), pane.getMessage().toString());
    }

    @Test
    void formatRestrictionDialogNamesTheRefusedFormatsAndCancelClosesIt() throws Exception {
        // No licence offers XML output, so the conversion panels would open this dialog for it.
        ActivationManager licence = frame.getActivationManager();
        // Confirms the restriction holds for this licence before the dialog is shown.
        assertFalse(new FormatManager(licence).canPerformConversion(InputFormat.EPUB3, OutputFormat.XML));

        // invokeLater because the dialog is modal and setVisible blocks until it closes.
        SwingUtilities.invokeLater(() -> new FormatRestrictedDialog(frame, InputFormat.EPUB3, OutputFormat.XML,
                licence.getLicenseType(), licence).setVisible(true));
        JDialog dialog = awaitDialog();
        // Every label's text joined, so the check does not depend on which label holds which line.
        String text = String.join(" ", find(dialog.getContentPane(), JLabel.class, l -> true).stream()
                .map(JLabel::getText).toList());
        // The input line has two spaces after its colon, so the match is exact.
        assertTrue(text.contains("Input:  EPUB 3") && text.contains("Output: XML"), text);
        press(dialog, "Cancel");
        // Read before dispose, so the assertion reflects what Cancel did, not the cleanup.
        boolean open = dialog.isShowing();
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertFalse(open, "Cancel closes the dialog");
    }
}
