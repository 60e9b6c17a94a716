package com.teldatec.ui;

import com.teldatec.activation.ActivationManager;
import com.teldatec.activation.FormatManager;
import com.teldatec.config.AllData;
import com.teldatec.config.AppConfig;
import com.teldatec.model.ConversionJob;
import com.teldatec.model.enums.ConversionStatus;
import com.teldatec.repository.DatabaseManager;
import com.teldatec.repository.JobRepository;
import com.teldatec.service.converter.ConverterFactory;
import com.teldatec.service.parser.ParserFactory;
import com.teldatec.service.queue.ConversionQueueManager;
import com.teldatec.service.recovery.EpubRecoveryService;
import com.teldatec.service.validation.EpubValidationService;
import com.teldatec.ui.panel.BatchConversionPanel;
import com.teldatec.ui.panel.DashboardPanel;
import com.teldatec.ui.panel.JobHistoryPanel;
import com.teldatec.ui.panel.LogViewerPanel;
import com.teldatec.ui.panel.QueueManagerPanel;
import com.teldatec.ui.panel.SettingsPanel;
import com.teldatec.ui.panel.SingleConversionPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main window: a sidebar with the cards the licence opens, the cards themselves, the menu bar and
 * the status bar. {@link #main} starts the program.
 */
public class MainFrame extends JFrame {

    static {
        // Set before the first logger exists, so logback writes successfully.log into the logs folder.
        System.setProperty(AllData.LOG_DIR_ENV, AllData.getLogsPath());
    }

    /**
     * Static initialisers run in textual order, so the log directory property above is set before
     * this first logger.
     */
    private static final Logger log = LoggerFactory.getLogger(MainFrame.class);

    /** System property with the activation server URL; without it the brand's URL is used. */
    public static final String ACTIVATION_URL_PROPERTY = "activation.url";

    private final AppConfig config;
    private final ActivationManager activationManager;
    private final ConversionQueueManager queueManager;
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cards = new JPanel(cardLayout);
    /**
     * One button per row; the column grows and fills so every button takes the sidebar's width.
     */
    private final JPanel sidebar = new JPanel(new MigLayout("wrap 1, insets 12, gapy 4", "[grow, fill]"));
    private final StatusBar statusBar = new StatusBar();

    /**
     * Builds the window with every card the licence allows.
     *
     * @param config            the loaded settings
     * @param activationManager the licence state
     * @param queueManager      the started job queue
     */
    public MainFrame(AppConfig config, ActivationManager activationManager, ConversionQueueManager queueManager) {
        super(AllData.getAppWindowTitle());
        this.config = config;
        this.activationManager = activationManager;
        this.queueManager = queueManager;

        sidebar.setBackground(UIConstants.HEADER_BG);
        // The panel is built through the supplier only when the card is allowed, so a locked
        // card's panel is never created.
        addCard("dashboard", true, () -> new DashboardPanel(this, queueManager));
        addCard("single", true, () -> new SingleConversionPanel(this, queueManager));
        addCard("batch", activationManager.canAccessBatchConversion(), () -> new BatchConversionPanel(this, queueManager));
        addCard("queue", activationManager.canAccessQueueManager(), () -> new QueueManagerPanel(this, queueManager));
        addCard("history", activationManager.canAccessJobHistory(), () -> new JobHistoryPanel(this, queueManager));
        addCard("logs", activationManager.canAccessLogViewer(), () -> new LogViewerPanel(this));
        addCard("settings", activationManager.canAccessSettings(), () -> new SettingsPanel(this, config));

        setJMenuBar(new MainMenuBar(this, activationManager));
        add(sidebar, BorderLayout.WEST);
        add(cards, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);

        // Disposing rather than exiting lets windowClosed run, which shuts the queue down.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                queueManager.shutdown();
            }
        });
        // The minimum keeps the sidebar and cards usable when the user shrinks the window.
        setMinimumSize(new Dimension(AllData.WINDOW_MIN_WIDTH, AllData.WINDOW_MIN_HEIGHT));
        setSize(AllData.WINDOW_PREF_WIDTH, AllData.WINDOW_PREF_HEIGHT);
        setLocationRelativeTo(null);
        // The status bar starts with the licence type name.
        setStatus(activationManager.getLicenseTypeName());
    }

    private void addCard(String name, boolean allowed, Supplier<JPanel> panel) {
        if (!allowed) return;
        cards.add(panel.get(), name);
        // The label key is "nav." plus the card name. A missing "nav.batch" text shows as "Batch".
        JButton button = UIConstants.outlineButton(Lang.get("nav." + name));
        button.setName(name);
        button.addActionListener(e -> showCard(name));
        sidebar.add(button);
    }

    /** Shows a card by name; a card the licence does not open is not there and nothing changes. */
    public void showCard(String name) {
        cardLayout.show(cards, name);
    }

    /** Shows a message in the status bar. */
    public void setStatus(String message) {
        statusBar.setMessage(message);
    }

    public AppConfig getConfig() {
        return config;
    }

    public ActivationManager getActivationManager() {
        return activationManager;
    }

    /** Flips and saves the dark-mode setting, then repaints the window in the new colours. */
    public void toggleTheme() {
        // The setting is saved before the repaint, so the choice survives even if the repaint
        // fails.
        config.setDarkMode(!config.isDarkMode());
        config.save();
        UIConstants.setDarkMode(config.isDarkMode());
        // Re-read after setDarkMode so the sidebar takes the new header colour; a background set
        // in code is kept by updateComponentTreeUI.
        sidebar.setBackground(UIConstants.HEADER_BG);
        SwingUtilities.updateComponentTreeUI(this);
    }

    /**
     * Starts the program: settings, licence, job queue and database, then the activation window when no
     * licence is stored, and the main window after it.
     */
    public static void main(String[] args) {
        AppConfig config = new AppConfig();
        // Loaded before any component exists so the theme is set before the first paint.
        config.load();
        UIConstants.setDarkMode(config.isDarkMode());

        // The system property, when set, takes the place of the built-in URL.
        String activationUrl = System.getProperty(ACTIVATION_URL_PROPERTY, AllData.getActivationServerUrl());
        ActivationManager activationManager = new ActivationManager(activationUrl, Path.of(AllData.getLicenseFilePath()));
        // The configured thread count is capped by the licence and never drops below 1: 8 with a
        // licence maximum of 2 gives 2, and 0 gives 1.
        int threads = Math.max(1, Math.min(config.getThreadCount(), activationManager.getMaxThreads()));
        ConversionQueueManager queueManager = new ConversionQueueManager(
                new ParserFactory(new EpubRecoveryService()), new ConverterFactory(), new EpubValidationService(),
                threads, config.getJobTimeoutMinutes());
        // The queue starts before the database opens, so a database failure leaves a working queue
        // that keeps no history.
        queueManager.start();
        try {
            // A failure anywhere in this block, including loading unfinished jobs, is only logged,
            // and no jobs are resumed.
            JobRepository repository = new JobRepository(new DatabaseManager());
            queueManager.setJobRepository(repository);
            if (config.isResumeOnStartup()) {
                resumeIncompleteJobs(repository.findIncomplete(), activationManager, queueManager);
            }
        } catch (Exception e) {
            log.error("Job database unavailable, history will not be kept: {}", e.getMessage());
        }

        // Windows and dialogs are built on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            Runnable openMainWindow = () -> {
                MainFrame frame = new MainFrame(config, activationManager, queueManager);
                // Runs after the frame's own listener has shut the queue down; the dashboard's
                // refresh timer would otherwise keep the program running.
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        System.exit(0);
                    }
                });
                frame.setVisible(true);
            };
            if (activationManager.isLicensed()) {
                openMainWindow.run();
            } else {
                // The same action goes in both callbacks. The frame reads the licence rights only
                // when it is built, so rights granted in the dialog already apply.
                activationManager.showActivationDialog(openMainWindow, openMainWindow);
            }
        });
    }

    /** Submits stored unfinished jobs again under the current licence's format and demo limits. */
    private static void resumeIncompleteJobs(List<ConversionJob> jobs, ActivationManager activationManager,
                                             ConversionQueueManager queueManager) {
        FormatManager formatManager = new FormatManager(activationManager);
        // Jobs without an input file or output format, and conversions the current licence does
        // not allow, are left out and not submitted.
        List<ConversionJob> allowed = jobs.stream()
                .filter(j -> j.getInputFile() != null && j.getOutputFormat() != null
                        && formatManager.canPerformConversion(j.getInputFormat(), j.getOutputFormat()))
                .toList();
        for (ConversionJob job : allowed) {
            // Stored jobs may hold any unfinished status; all are queued afresh.
            job.setStatus(ConversionStatus.QUEUED);
            // Demo mode follows the current licence, not the value stored with the job.
            job.setDemoMode(formatManager.isTrialMode());
            if (formatManager.isTrialMode()) job.setPageLimit(formatManager.getTrialPageLimit());
        }
        log.info("Resuming {} unfinished jobs", allowed.size());
        // Also called when nothing is left to resume.
        queueManager.submitBatch(allowed);
    }
}
