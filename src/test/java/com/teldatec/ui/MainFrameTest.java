package com.teldatec.ui;

import com.teldatec.TestFiles;
import com.teldatec.activation.ActivationManager;
import com.teldatec.activation.OfflineActivationFrame;
import com.teldatec.activation.OnlineActivation;
import com.teldatec.config.AllData;
import com.teldatec.config.AppConfig;
import com.teldatec.model.ConversionJob;
import com.teldatec.model.enums.ConversionStatus;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.service.converter.ConverterFactory;
import com.teldatec.service.parser.ParserFactory;
import com.teldatec.service.queue.ConversionQueueManager;
import com.teldatec.service.recovery.EpubRecoveryService;
import com.teldatec.service.validation.EpubValidationService;
import com.teldatec.ui.panel.LogViewerPanel;
import com.teldatec.ui.panel.SingleConversionPanel;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

/** Runs under a display (the README's test command uses xvfb-run). */
class MainFrameTest {

    private static ConversionQueueManager queue;
    private static MainFrame frame;

    @BeforeAll
    static void openWindow() throws Exception {
        AppConfig config = new AppConfig();
        config.load();
        ActivationManager demo = new ActivationManager("", TestFiles.dir("licence").resolve("license.key"));
        queue = new ConversionQueueManager(new ParserFactory(new EpubRecoveryService()), new ConverterFactory(),
                new EpubValidationService(), 1, 5);
        queue.start();
        SwingUtilities.invokeAndWait(() -> {
            frame = new MainFrame(config, demo, queue);
            frame.setVisible(true);
        });
    }

    @AfterAll
    static void closeWindow() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    private static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) found.add(type.cast(c));
            if (c instanceof Container child) found.addAll(find(child, type, test));
        }
        return found;
    }

    private static <T> T field(Object owner, String name, Class<T> type) throws Exception {
        var f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(owner));
    }

    private static Optional<JDialog> dialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && d.isShowing()) return Optional.of(d);
        }
        return Optional.empty();
    }

    private static Window awaitWindow(Predicate<Window> test) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) return w;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such window");
    }

    private static JDialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Optional<JDialog> d = dialog();
            if (d.isPresent()) return d.get();
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    void demoLicenceShowsEveryDemoCardButSettings() {
        List<String> cards = find(frame.getContentPane(), JButton.class, b -> b.getName() != null)
                .stream().map(Component::getName).toList();

        assertEquals(List.of("dashboard", "single", "batch", "queue", "history", "logs"), cards);
        assertNotNull(frame.getJMenuBar());
    }

    @Test
    void cancellingOfflineActivationShowsTheActivationWindowAgain() throws Exception {
        ActivationManager demo = new ActivationManager("", TestFiles.dir("licence").resolve("license.key"));
        AtomicBoolean demoStarted = new AtomicBoolean();
        SwingUtilities.invokeAndWait(() -> demo.showActivationDialog(() -> fail("nothing was activated"),
                () -> demoStarted.set(true)));
        OnlineActivation online = (OnlineActivation) awaitWindow(w -> w instanceof OnlineActivation);
        SwingUtilities.invokeAndWait(field(online, "offlineButton", JButton.class)::doClick);
        Window offline = awaitWindow(w -> w instanceof OfflineActivationFrame);
        assertFalse(online.isShowing());

        SwingUtilities.invokeLater(() -> offline.dispatchEvent(new WindowEvent(offline, WindowEvent.WINDOW_CLOSING)));
        JDialog confirm = awaitDialog();
        SwingUtilities.invokeAndWait(find(confirm.getContentPane(), JButton.class, b -> "Yes".equals(b.getText())).get(0)::doClick);

        awaitWindow(w -> w == online);
        assertFalse(offline.isDisplayable());
        SwingUtilities.invokeAndWait(field(online, "cancelButton", JButton.class)::doClick);
        assertTrue(demoStarted.get(), "Cancel continues into the demo");
    }

    @Test
    void logViewerTailsNewLinesAsUtf8() throws Exception {
        LogViewerPanel panel = find(frame.getContentPane(), LogViewerPanel.class, p -> true).get(0);
        RSyntaxTextArea area = field(panel, "logArea", RSyntaxTextArea.class);
        Path logFile = Files.createDirectories(Path.of(AllData.getLogsPath())).resolve("successfully.log");
        String line = "\u2713 CONVERSION COMPLETED: na\u00efve-" + System.nanoTime() + ".epub";

        Files.writeString(logFile, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        for (int i = 0; i < 50 && !area.getText().contains(line); i++) Thread.sleep(100);
        assertTrue(area.getText().contains(line), area.getText());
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
        SwingUtilities.invokeLater(preview::doClick);
        JDialog refusal = awaitDialog();
        assertEquals("Validation Error", refusal.getTitle());
        SwingUtilities.invokeAndWait(refusal::dispose);

        SwingUtilities.invokeAndWait(() -> {
            input.setText("");
            assertFalse(convert.isEnabled(), "an empty source cannot be converted");
            input.setText(epub.toString());
            outputDir.setText(dir.resolve("out").toString());
            formats.setSelectedItem(OutputFormat.PDF);
        });
        assertTrue(convert.isEnabled());
        SwingUtilities.invokeLater(convert::doClick);
        // The demo asks to accept its page limit first.
        JDialog confirm = awaitDialog();
        AbstractButton ok = find(confirm.getContentPane(), JButton.class, b -> "OK".equals(b.getText())).get(0);
        SwingUtilities.invokeAndWait(ok::doClick);

        ConversionJob job = null;
        for (int i = 0; i < 600 && (job == null || !job.getStatus().isTerminal()); i++) {
            Thread.sleep(100);
            job = queue.getAllJobs().stream().findFirst().orElse(null);
        }
        assertNotNull(job);
        assertEquals(ConversionStatus.COMPLETED, job.getStatus(), job.getErrorMessages().toString());
        assertTrue(job.isDemoMode());
        assertTrue(Files.size(Path.of(job.getOutputFilePath())) > 0);
    }
}
