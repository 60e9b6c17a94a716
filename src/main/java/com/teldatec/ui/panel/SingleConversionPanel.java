/*
 * Builds a Swing panel that converts one file: the user picks or drops a source file, sets an
 * output folder and a target format, and starts a job on a shared conversion queue. The settings
 * card fills the form fields, and `ValidatedButton` rules decide when Preview and Convert may be
 * enabled. `submitConversion` checks the output path, the license and trial limits, builds a
 * `ConversionJob`, and registers per-job listeners before submitting it. Those listeners, like
 * `appendLog`, hop onto the event dispatch thread to update the progress bar, the status label and
 * the log area.
 */
package com.teldatec.ui.panel;

import com.teldatec.activation.FormatManager;
import com.teldatec.activation.FormatRestrictedDialog;
import com.teldatec.model.ConversionJob;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.service.queue.ConversionQueueManager;
import com.teldatec.ui.Lang;
import com.teldatec.ui.MainFrame;
import com.teldatec.ui.UIConstants;
import com.teldatec.ui.validation.SimpleDocumentListener;
import com.teldatec.ui.validation.ValidatedButton;
import com.teldatec.ui.validation.ValidationRule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Single File Conversion Panel.
 * Workflow: pick file → choose output dir → select format → convert.
 * Supports drag-and-drop, file browsing, output format selection,
 * and a progress/log display.
 */
public class SingleConversionPanel extends JPanel {

    /**
     * Owner frame; it is the parent of the format-restriction dialog and the source of the
     * activation manager.
     */
    private final MainFrame mainFrame;
    /**
     * Shared queue that runs submitted jobs and reports progress, completion and failure per job
     * ID.
     */
    private final ConversionQueueManager queueManager;
    /**
     * Built from the activation manager; it decides which output formats the combo offers, whether
     * a conversion is licensed, and the trial page limit.
     */
    private final FormatManager formatManager;

    // Form fields
    private JTextField inputFileField;
    /**
     * Holds either a real path or the localized "select output" placeholder; the drop and browse
     * handlers treat that placeholder like blank text.
     */
    private JTextField outputDirField;
    /**
     * Filled once at build time from the license's available formats, so it does not change after
     * activation changes.
     */
    private JComboBox<OutputFormat> outputFormatCombo;
    /**
     * Validate and repair start checked and OCR starts unchecked; their states are copied onto
     * each job in submitConversion.
     */
    private JCheckBox validateCheck;
    private JCheckBox repairCheck;
    private JCheckBox ocrCheck;

    /**
     * Ranges 0–100 and is driven only from the job listeners, clearForm and submitConversion.
     */
    private JProgressBar progressBar;
    private JLabel statusLabel;
    /**
     * Disabled while a job is queued, then re-enabled by that job's completed or failed listener.
     */
    private JButton convertButton;
    private JButton previewButton;
    private JTextArea logArea;

    // Validated wrapper for convert button
    private ValidatedButton validatedConvertButton;


    /**
     * buildUI must run before setupDragDrop, because the drop target attaches to inputFileField,
     * which buildUI creates.
     */
    public SingleConversionPanel(MainFrame mainFrame, ConversionQueueManager queueManager) {
        this.mainFrame     = mainFrame;
        this.queueManager  = queueManager;
        this.formatManager = new FormatManager(mainFrame.getActivationManager());
        setLayout(new BorderLayout());
        setBackground(UIConstants.CONTENT_BG);
        buildUI();
        setupDragDrop();
    }

    // ─── UI Construction ────────────────────────────────────────────────────────

    private void buildUI() {
        // The header sits in NORTH and the scrollable content in CENTER, so the content takes all
        // remaining height.
        add(UIConstants.panelHeader(Lang.get("single.title"),
                Lang.get("single.subtitle")), BorderLayout.NORTH);

        // Main content area: top = form, bottom = log
        JPanel content = new JPanel(new MigLayout(
                "fill, insets 24 24 24 24, gapy 24",
                "[fill,grow]",
                "[pref!]24[fill,grow]"));
        content.setBackground(UIConstants.CONTENT_BG);

        // Top card with conversion settings
        JPanel settingsCard = buildSettingsCard();
        // The settings card takes the fixed-height first row, and the log card gets the growing
        // second row.
        content.add(settingsCard, "wrap");

        // Log card
        JPanel logCard = buildLogCard();
        content.add(logCard, "grow");

        add(content, BorderLayout.CENTER);
    }

    private JPanel buildSettingsCard() {
        // Four columns: a fixed 160px label, a growing field, then two fixed 140px button slots;
        // rows span these to line up.
        JPanel card = new JPanel(new MigLayout(
                "fillx, insets 24 24 24 24, gapy 16",
                "[160!]16[fill,grow]12[140!]8[140!]"));
        card.setBackground(UIConstants.CARD_BG);
        card.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CARD_BORDER, 22));

        // Card title
        JLabel title = new JLabel(Lang.get("single.conversion_settings"));
        title.setFont(UIConstants.FONT_SUBHEADING);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        card.add(title, "span 4, wrap, gapbottom 12");

        // Input file
        card.add(fieldLabel(Lang.get("single.source_file")), "aligny center");
        inputFileField = UIConstants.styledField(Lang.get("single.drop_file"));
        // Read-only, so the path changes only through browse, drop or reset, which keeps the
        // validation rules fed with chooser-produced paths.
        inputFileField.setEditable(false);
        card.add(inputFileField, "growx");
        JButton browseIn = UIConstants.outlineButton(Lang.get("single.browse_file"));
        browseIn.addActionListener(e -> browseInputFile());
        card.add(browseIn);
        previewButton = UIConstants.outlineButton(Lang.get("single.preview_file"));
        // Starts disabled because the field holds only the placeholder; the document listener
        // below enables it.
        previewButton.setEnabled(false);
        // Prevalidáció a gombon
        new ValidatedButton(previewButton)
                .addRules(
                        ValidationRule.notEmptyOrPlaceholder(inputFileField::getText, " Input file not selected", Lang.get("single.drop_file")),
                        ValidationRule.fileExists(inputFileField::getText)
                )
                .onValid(e -> openPreview())
                .showErrorDialog(true);  // Hiba dialógus automatikus
        // Preview gomb állapotának frissítése
        inputFileField.getDocument().addDocumentListener(new SimpleDocumentListener(() -> {
            // The live enable check only rejects the blank or placeholder text; whether the file
            // exists is checked by the ValidatedButton rules when the button is clicked, with an
            // error dialog on failure.
            ValidationRule rule = ValidationRule.notEmptyOrPlaceholder(inputFileField::getText, "File", Lang.get("single.drop_file"));
            previewButton.setEnabled(rule.validate().isValid());
        }));
        card.add(previewButton, "wrap");

        // Output directory
        card.add(fieldLabel(Lang.get("single.dest_folder")), "aligny center");
        outputDirField = UIConstants.styledField(Lang.get("single.select_output"));
        // Spans both button columns so the single Browse button lands in the last column.
        card.add(outputDirField, "growx, span 2");
        JButton browseOut = UIConstants.outlineButton(Lang.get("single.browse_folder"));
        browseOut.addActionListener(e -> browseOutputDir());
        card.add(browseOut, "wrap");

        // Output format
        card.add(fieldLabel(Lang.get("single.output_format")), "aligny center");
        // The combo gets exactly the formats the current license allows, so an unlicensed target
        // cannot be chosen here.
        Set<OutputFormat> availableFormats = formatManager.getAvailableOutputFormats();
        outputFormatCombo = new JComboBox<>(availableFormats.toArray(new OutputFormat[0]));
        outputFormatCombo.setFont(UIConstants.FONT_BODY);
        // Shows each format's translated name rather than its toString.
        outputFormatCombo.setRenderer(formatRenderer());
        card.add(outputFormatCombo, "growx, span 3, wrap");

        // Options row
        JPanel opts = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 24, 0));
        opts.setOpaque(false);
        validateCheck = styledCheck(Lang.get("single.validate"), true);
        repairCheck   = styledCheck(Lang.get("single.repair"), true);
        ocrCheck      = styledCheck(Lang.get("single.ocr"), false);
        // Spans the three right-hand columns so the options line up with the fields.
        card.add(opts, "span 3, wrap");

        // Status & action row
        JPanel bottom = new JPanel(new MigLayout("fillx, insets 0", "[]push[]16[]"));
        bottom.setOpaque(false);
        statusLabel = new JLabel(Lang.get("single.ready"));
        statusLabel.setFont(UIConstants.FONT_SMALL);
        statusLabel.setForeground(UIConstants.TEXT_SECONDARY);
        bottom.add(statusLabel, "aligny center");

        JButton clearBtn = UIConstants.outlineButton(Lang.get("single.reset"));
        clearBtn.addActionListener(e -> clearForm());
        bottom.add(clearBtn);

        convertButton = UIConstants.primaryButton(Lang.get("single.start"));
        // Starts disabled until every rule below passes; updateConvertButtonState re-evaluates the
        // rules on each relevant change.
        convertButton.setEnabled(false);

        // Validált konvertálás gomb
        validatedConvertButton = new ValidatedButton(convertButton)
                .addRules(
                        ValidationRule.notEmptyOrPlaceholder(inputFileField::getText, "Input file not selected", Lang.get("single.drop_file")),
                        ValidationRule.fileExists(inputFileField::getText),
                        ValidationRule.notEmptyOrPlaceholder(outputDirField::getText, "Output directory not selected", "Output folder..."),
                        ValidationRule.notNull(outputFormatCombo::getSelectedItem, "Output format not selected")
                )
                .onValid(e -> submitConversion())
                .showErrorDialog(true);

        // Event listenerek a validáció frissítéséhez
        inputFileField.getDocument().addDocumentListener(new SimpleDocumentListener(() -> updateConvertButtonState()));
        // Any edit to either field or a new combo selection re-runs the rules, keeping the enabled
        // state in step with the form.
        outputDirField.getDocument().addDocumentListener(new SimpleDocumentListener(() -> updateConvertButtonState()));
        outputFormatCombo.addActionListener(e -> updateConvertButtonState());

        bottom.add(convertButton);
        card.add(bottom, "span 4, growx, gaptop 12");

        return card;
    }

    private JPanel buildLogCard() {
        // Three rows: a fixed 36px title bar, a growing log area, and a fixed 16px progress bar.
        JPanel card = new JPanel(new MigLayout("fill, insets 24 24 24 24, gapy 12",
                "[fill,grow]",
                "[36!]12[fill,grow]12[16!]"));
        card.setBackground(UIConstants.CARD_BG);
        card.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CARD_BORDER, 22));

        // Title + clear logs button
        JLabel title = new JLabel(Lang.get("single.logs"));
        title.setFont(UIConstants.FONT_SUBHEADING);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        // Splits the cell so the title and the Clear button share the first row, with the button
        // pushed right.
        card.add(title, "split 2, growx");
        JButton clearLog = UIConstants.outlineButton(Lang.get("single.clear_logs"));
        clearLog.addActionListener(e -> logArea.setText(""));
        card.add(clearLog, "right, wrap");

        // Log area
        logArea = new JTextArea();
        logArea.setEditable(false);
        logArea.setFont(UIConstants.FONT_MONO);
        logArea.setBackground(UIConstants.CARD_BG);
        logArea.setForeground(UIConstants.TEXT_PRIMARY);
        logArea.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));
        JScrollPane sp = new JScrollPane(logArea);
        sp.setBorder(BorderFactory.createLineBorder(UIConstants.SIDEBAR_DIV, 1));
        card.add(sp, "grow, wrap");

        // Progress bar at bottom
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setString(Lang.get("single.ready"));
        progressBar.setForeground(UIConstants.CLR_BLUE);
        progressBar.setFont(UIConstants.FONT_SMALL);
        // Width 0 leaves the width to the layout's growx; only the 16px height matters.
        progressBar.setPreferredSize(new Dimension(0, 16));
        card.add(progressBar, "growx");

        return card;
    }

    private JLabel fieldLabel(String text) {
        JLabel l = new JLabel(text);
        // Bold variant of the small font so labels stand out from field text.
        l.setFont(com.teldatec.ui.FontManager.getInstance().withStyle(UIConstants.FONT_SMALL, java.awt.Font.BOLD));
        l.setForeground(UIConstants.TEXT_PRIMARY);
        return l;
    }

    private JCheckBox styledCheck(String text, boolean sel) {
        JCheckBox cb = new JCheckBox(text, sel);
        cb.setFont(com.teldatec.ui.FontManager.getInstance().withStyle(UIConstants.FONT_BODY, java.awt.Font.BOLD));
        cb.setForeground(new Color(95, 99, 104));
        cb.setOpaque(false);
        return cb;
    }

    private javax.swing.DefaultListCellRenderer formatRenderer() {
        return new javax.swing.DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object v,
                    int i, boolean sel, boolean foc) {
                // The default renderer handles selection colors and borders; only the text is
                // replaced afterward.
                super.getListCellRendererComponent(l, v, i, sel, foc);
                // Values that are not an OutputFormat, such as a null selection, keep the default
                // text.
                if (v instanceof OutputFormat f) setText("  " + f.getTranslatedDisplayName());
                return this;
            }
        };
    }

    // ─── Drag & Drop ────────────────────────────────────────────────────────────

    private void setupDragDrop() {
        // Registered on the input field only, so drops elsewhere on the panel are ignored.
        new DropTarget(inputFileField, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            @Override
            @SuppressWarnings("unchecked")
            public void drop(DropTargetDropEvent dtde) {
                try {
                    // The drop is accepted before reading the data, because the file list can only
                    // be read after acceptance.
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    // Drops that are not a file list make getTransferData throw; the catch logs
                    // the error and reports the drop as failed.
                    List<File> files = (List<File>) dtde.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);
                    if (!files.isEmpty()) {
                        // Only the first dropped file is used; any others are ignored.
                        File f = files.get(0);
                        inputFileField.setText(f.getAbsolutePath());
                        // Ha az outputPath üres, generálj timestamp-based alapértelmezést
                        if (outputDirField.getText().isBlank() || outputDirField.getText().equals(Lang.get("single.select_output"))) {
                            // The timestamp pattern has second resolution, so each default folder
                            // name is unique per second, for example Desktop/yyyy-MM-dd_HH-mm-ss
                            // under the user's home.
                            String dt = java.time.LocalDateTime.now()
                                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
                            outputDirField.setText(System.getProperty("user.home")
                                    + File.separator + "Desktop" + File.separator + dt);
                        }
                        appendLog(Lang.get("single.loading_file") + " " + f.getName());
                        // Setting the text already fires the document listeners that refresh both
                        // buttons; this enables Preview directly as well.
                        previewButton.setEnabled(true);
                    }
                    // Reports success so the drag source can finish its copy action.
                    dtde.dropComplete(true);
                } catch (Exception e) {
                    appendLog(Lang.get("single.error") + " " + e.getMessage());
                    dtde.dropComplete(false);
                }
            }
        });
    }

    // ─── Actions ────────────────────────────────────────────────────────────────

    private void browseInputFile() {
        JFileChooser ch = new JFileChooser();
        // Minden supported format egyben - az input összes támogatott formátumot elfogad
        ch.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Supported Formats",
                "pdf", "docx", "doc", "txt", "html", "jpeg", "jpg", "png", "bmp", "tiff", "tif", "epub", "md", "xml"
        ));
        ch.setAcceptAllFileFilterUsed(false);
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = ch.getSelectedFile();
            inputFileField.setText(f.getAbsolutePath());
            // Default output directory: Desktop/YYYY-MM-DD_HH-mm-ss
            if (outputDirField.getText().isBlank() || outputDirField.getText().equals(Lang.get("single.select_output"))) {
                String dt = java.time.LocalDateTime.now()
                        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
                outputDirField.setText(System.getProperty("user.home") + File.separator + "Desktop" + File.separator + dt);
            }
            updateConvertButtonState();
        }
    }

    private void browseOutputDir() {
        JFileChooser ch = new JFileChooser();
        // Only folders can be chosen, so the field receives a directory path.
        ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            outputDirField.setText(ch.getSelectedFile().getAbsolutePath());
            updateConvertButtonState();
        }
    }

    private void updateConvertButtonState() {
        // Runs the same rules as the click gate without showing dialogs, and uses their result as
        // the enabled state.
        convertButton.setEnabled(validatedConvertButton.validate().isValid());
    }

    private void submitConversion() {
        // Trimmed copies are used, so surrounding spaces in the field never reach the path checks
        // or the job.
        String inp = inputFileField.getText().trim();
        String outDir = outputDirField.getText().trim();
        OutputFormat fmt = (OutputFormat) outputFormatCombo.getSelectedItem();

        // Validáció + könyvtár létrehozás (ha szükséges)
        if (!outDir.isEmpty() && !outDir.equals(Lang.get("single.select_output"))) {
            // 1. Windows path karakterek tiltása
            String[] invalidChars = {"<", ">", "\"", "|", "?", "*"};
            for (String ic : invalidChars) {
                if (outDir.contains(ic)) {
                    JOptionPane.showMessageDialog(this,
                            Lang.get("single.invalid_char").replace("{0}", ic) + "\n\n" +
                            "Valid Windows path characters: A-Z, 0-9, spaces, hyphens, underscores, backslash, colon (for drive)\n" +
                            "Avoid: < > \" | ? *",
                            Lang.get("single.invalid_path_title"),
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            // 2. Nem-létező szülő ellenőrzés
            File dir = new File(outDir);
            File parent = dir.getParentFile();
            // Megkeressük az első létező szülő könyvtárat
            while (parent != null && !parent.exists()) {
                parent = parent.getParentFile();
            }
            // A null ancestor means no part of the path exists or the path has no parent, as with
            // a bare relative name like "out", so it is rejected.
            if (parent == null) {
                JOptionPane.showMessageDialog(this,
                        Lang.get("single.no_base_dir").replace("{0}", outDir),
                        Lang.get("single.invalid_path_title"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // 3. Jogosultság ellenőrzés
            if (!parent.canWrite()) {
                JOptionPane.showMessageDialog(this,
                        Lang.get("single.no_permission").replace("{0}", parent.getAbsolutePath()),
                        Lang.get("single.invalid_path_title"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // 4. Tiszta útvonal - létrehozzuk ha nem létezik
            try {
                // createDirectories succeeds when the folder already exists, but fails, for
                // example, if a file already sits at that path; the error message is shown.
                Files.createDirectories(dir.toPath());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this,
                        Lang.get("single.create_dir_failed").replace("{0}", e.getMessage()),
                        Lang.get("single.create_dir_error"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // Bemeneti formátum meghatározása a kiterjesztésből
        String filename = new File(inp).getName();
        // Without a dot, lastIndexOf returns -1 and the whole filename is used as the extension.
        // For "report.final.pdf" the result is "pdf", and for "README" it is "README".
        String extension = filename.substring(filename.lastIndexOf('.') + 1);
        InputFormat inputFmt = InputFormat.fromExtension(extension);

        // Licensz szerinti ellenőrzés
        if (!formatManager.canPerformConversion(inputFmt, fmt)) {
            new FormatRestrictedDialog(mainFrame, inputFmt, fmt,
                    mainFrame.getActivationManager().getLicenseType(),
                    mainFrame.getActivationManager())
                    .setVisible(true);
            return;
        }

        // Trial mode esetén oldalkorlát figyelmeztetés
        if (formatManager.isTrialMode()) {
            // In trial mode the user must confirm the page-limit warning; Cancel or closing the
            // dialog aborts without creating a job.
            int choice = JOptionPane.showConfirmDialog(this,
                    formatManager.getTrialModeWarning(),
                    Lang.get("single.trial_confirm_title"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (choice != JOptionPane.OK_OPTION) return;
        }

        // Create and submit job
        ConversionJob job = new ConversionJob(Path.of(inp), fmt, Path.of(outDir));
        job.setShouldValidate(validateCheck.isSelected());
        job.setShouldRepair(repairCheck.isSelected());
        job.setShouldRunOCR(ocrCheck.isSelected());
        // Demo mode and the page limit both follow trial mode, so a trial job carries its page cap
        // into the queue.
        job.setDemoMode(formatManager.isTrialMode());
        if (formatManager.isTrialMode()) {
            job.setPageLimit(formatManager.getTrialPageLimit());
            appendLog(Lang.get("single.trial_limit").replace("{0}", String.valueOf(formatManager.getTrialPageLimit())));
        }
        String jobId = job.getJobId();

        // Register per-job listeners
        queueManager.addProgressUpdateListener(jobId, j ->
                SwingUtilities.invokeLater(() -> {
                    progressBar.setValue(j.getProgressPercent());
                    progressBar.setString(String.format("Processing: %d%% — %s",
                            j.getProgressPercent(), j.getCurrentStep()));
                    statusLabel.setText(j.getStatus().getDisplayName());
                    appendLog("» " + j.getCurrentStep());
                }));

        queueManager.addJobCompletedListener(jobId, j ->
                SwingUtilities.invokeLater(() -> {
                    // Forces the bar to 100 even if the last progress update reported less.
                    progressBar.setValue(100);
                    progressBar.setString(Lang.get("single.complete"));
                    statusLabel.setText("Complete");
                    appendLog(Lang.get("single.file_saved") + " " + j.getOutputFilePath());
                    convertButton.setEnabled(true);
                }));

        // On failure the bar keeps its last percentage and only its text changes; all error
        // messages are joined one per line into the log.
        queueManager.addJobFailedListener(jobId, j ->
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText(Lang.get("single.failed"));
                    appendLog(Lang.get("single.save_error") + " " + String.join("\n", j.getErrorMessages()));
                    convertButton.setEnabled(true);
                    progressBar.setString(Lang.get("single.failed"));
                }));

        // Convert is disabled only after submit, so a second click cannot queue a duplicate until
        // this job completes or fails.
        queueManager.submit(job);
        convertButton.setEnabled(false);
        progressBar.setValue(0);
        progressBar.setString(Lang.get("single.starting"));
        appendLog(Lang.get("single.conversion_started"));
    }

    private void openPreview() {
        String path = inputFileField.getText().trim();
        appendLog(Lang.get("single.preview_opening") + " " + path);

        try {
            // Any exception from building or showing the preview is logged instead of being passed
            // to the Swing event thread.
            com.teldatec.ui.dialog.FilePreviewDialog.show(this, java.nio.file.Path.of(path));
        } catch (Exception e) {
            appendLog(Lang.get("single.preview_error") + " " + e.getMessage());
        }
    }
    
    private void clearForm() {
        // Restoring the placeholders makes the empty-or-placeholder rules fail, so the
        // updateConvertButtonState call below disables Convert.
        inputFileField.setText(Lang.get("single.drop_file"));
        outputDirField.setText(Lang.get("single.select_output"));
        progressBar.setValue(0);
        progressBar.setString(Lang.get("single.ready"));
        statusLabel.setText(Lang.get("single.ready"));
        logArea.setText("");
        updateConvertButtonState();
        // Preview button állapotának frissítése
        previewButton.setEnabled(ValidationRule.fileExists(inputFileField::getText).validate().isValid());
    }

    private void appendLog(String msg) {
        // Always queued on the event dispatch thread, so worker callbacks and dialogs can log
        // directly.
        SwingUtilities.invokeLater(() -> {
            logArea.append(msg + "\n");
            // Moving the caret to the end makes the scroll pane follow the newest line.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }
}
