/*
 * Builds a Swing panel that collects input files into a table and converts them all to one chosen
 * output format in one chosen folder. Files come from a multi-file chooser or from walking a
 * folder tree, and each becomes a row whose path string in column 0 is that file's identity from
 * then on. Every change to the rows, the destination text or the format combo re-runs the Start
 * button's validation rules. Starting a batch runs further path checks, a per-file conversion
 * check through FormatManager and an optional trial confirmation. It then registers per-job
 * listeners, submits one ConversionJob per row to ConversionQueueManager and switches to the queue
 * card.
 */
package com.teldatec.ui.panel;

import com.teldatec.activation.FormatManager;
import com.teldatec.activation.FormatRestrictedDialog;
import com.teldatec.model.ConversionJob;
import com.teldatec.model.enums.ConversionStatus;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.service.queue.ConversionQueueManager;
import com.teldatec.ui.FontManager;
import com.teldatec.ui.Lang;
import com.teldatec.ui.MainFrame;
import com.teldatec.ui.UIConstants;
import com.teldatec.ui.dialog.FilePreviewDialog;
import com.teldatec.ui.validation.SimpleDocumentListener;
import com.teldatec.ui.validation.ValidatedButton;
import com.teldatec.ui.validation.ValidationResult;
import com.teldatec.ui.validation.ValidationRule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Batch Conversion panel with a two-column layout:
 * left column for global settings, right column for the file list.
 * Applies configuration to all files and submits them in a batch.
 */
public class BatchConversionPanel extends JPanel {

    /**
     * The frame supplies the activation manager for FormatManager and the restriction dialog, and
     * switches to the "queue" card.
     */
    private final MainFrame              mainFrame;
    private final ConversionQueueManager queueManager;
    private final FormatManager          formatManager;

    /**
     * Columns are path string, formatted size, uppercase extension and status text; column 0 is
     * read back to build jobs and to find rows, and column 3 is rewritten by job listeners.
     */
    private DefaultTableModel        tableModel;
    private JTable                   fileTable;
    private JTextField               outputDirField;
    private JComboBox<OutputFormat>  outputFormatCombo;
    private JCheckBox                recursiveCheck;
    private JCheckBox                validateCheck;
    private JCheckBox                repairCheck;
    private JLabel                   totalFilesLabel;
    private JProgressBar             batchProgress;
    private JButton                  startBtn;
    /**
     * Holds the Start button's rules; it stays null until buildBottomBar runs, which is why
     * updateStartButtonState checks for null.
     */
    private ValidatedButton          validatedStartButton;

    /**
     * Headers are looked up through Lang on each call, so the table gets the texts of the language
     * active when the model is built.
     */
    private static String[] getColumnHeaders() {
        return new String[]{
            Lang.get("batch.col.filepath"),
            Lang.get("batch.col.size"),
            Lang.get("batch.col.format"),
            Lang.get("batch.col.status")
        };
    }

    public BatchConversionPanel(MainFrame mainFrame, ConversionQueueManager queueManager) {
        this.mainFrame    = mainFrame;
        this.queueManager = queueManager;
        // FormatManager decides which output formats the combo offers, whether each input/output
        // pair may be converted, and trial-mode limits.
        this.formatManager = new FormatManager(mainFrame.getActivationManager());
        setLayout(new BorderLayout());
        setBackground(UIConstants.CONTENT_BG);
        buildUI();
    }

    private void buildUI() {
        add(UIConstants.panelHeader(Lang.get("batch.title"), Lang.get("batch.subtitle")), BorderLayout.NORTH);

        // The two cards must be built before buildBottomBar, because its validation rules bind
        // outputDirField and outputFormatCombo through method references, and those would throw on
        // a null field.
        JPanel left  = buildSettingsCard();
        JPanel right = buildFileListCard();

        // Use a JSplitPane for flexible horizontal resizing between settings & file list
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        split.setDividerSize(12);
        // Starts the settings column at 300 px, just above its 280 px minimum, leaving the rest to
        // the file list, whose minimum is 400 px.
        split.setDividerLocation(300);
        split.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        split.setOpaque(false);
        split.setBackground(UIConstants.CONTENT_BG);

        split.setUI(new BasicSplitPaneUI() {
            @Override
            public void paint(Graphics g, JComponent jc) {
                super.paint(g, jc);
            }
        });

        add(split, BorderLayout.CENTER);
        add(buildBottomBar(), BorderLayout.SOUTH);
    }

    /* ── LEFT: Conversion settings card ──────────────────────────── */

    private JPanel buildSettingsCard() {
        JPanel card = new JPanel(new MigLayout("fillx, insets 24 24 24 24, gapy 12", "[fill,grow]"));
        card.setBackground(UIConstants.CARD_BG);
        card.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CARD_BORDER, 22));
        card.setMinimumSize(new Dimension(280, 0));

        JLabel title = new JLabel(Lang.get("batch.conversion_settings"));
        title.setFont(UIConstants.FONT_SUBHEADING);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        card.add(title, "wrap, gapbottom 12");

        /* Output format */
        card.add(fieldLabel(Lang.get("batch.output_format")), "wrap");
        // The combo lists formats in the set's iteration order and selects the first; with an
        // empty set it has no selection.
        Set<OutputFormat> availableFormats = formatManager.getAvailableOutputFormats();
        outputFormatCombo = new JComboBox<>(availableFormats.toArray(new OutputFormat[0]));
        outputFormatCombo.setFont(UIConstants.FONT_BODY);
        outputFormatCombo.setRenderer(formatRenderer());
        card.add(outputFormatCombo, "wrap");

        /* Destination directory */
        card.add(fieldLabel(Lang.get("batch.dest_folder")), "wrap, gaptop 8");
        outputDirField = UIConstants.styledField(Lang.get("batch.select_dest"));
        card.add(outputDirField, "wrap");

        JButton browseBtn = UIConstants.outlineButton(Lang.get("batch.browse_folder"));
        // Setting the text fires the document listener added in buildBottomBar, so picking a
        // folder re-validates the Start button.
        browseBtn.addActionListener(e -> {
            JFileChooser ch = new JFileChooser();
            ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                outputDirField.setText(ch.getSelectedFile().getAbsolutePath());
        });
        card.add(browseBtn, "wrap");

        /* Separator */
        JSeparator sep = new JSeparator();
        sep.setForeground(UIConstants.CARD_BORDER);
        card.add(sep, "wrap, gaptop 12, gapbottom 12");

        /* Options */
        recursiveCheck = styledCheck(Lang.get("batch.recursive"), true);
        validateCheck  = styledCheck(Lang.get("batch.validate"), true);
        repairCheck    = styledCheck(Lang.get("batch.repair"), true);

        /* Spacer to push the total files label and progress bar down */
        card.add(Box.createVerticalGlue(), "growy, pushy");

        /* Total files label */
        totalFilesLabel = new JLabel("");
        totalFilesLabel.setFont(UIConstants.FONT_SMALL);
        totalFilesLabel.setForeground(UIConstants.TEXT_SECONDARY);
        card.add(totalFilesLabel, "wrap");

        /* Batch progress */
        batchProgress = new JProgressBar(0, 100);
        // String painting is on so the bar can show status texts such as ready, cancelled or the
        // current job's step instead of a bare percentage.
        batchProgress.setStringPainted(true);
        batchProgress.setString(Lang.get("batch.ready"));
        batchProgress.setForeground(UIConstants.CLR_BLUE);
        batchProgress.setFont(UIConstants.FONT_SMALL);
        card.add(batchProgress, "height 24!");

        return card;
    }

    /* ── RIGHT: File list card ───────────────────────────────────── */

    private JPanel buildFileListCard() {
        // The row constraints fix the header row at 40 px, gap 16 px, and let the table row take
        // the remaining height.
        JPanel card = new JPanel(new MigLayout("fill, insets 24 24 24 24, gapy 16", "[fill,grow]", "[40!]16[fill,grow]"));
        card.setBackground(UIConstants.CARD_BG);
        card.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CARD_BORDER, 22));
        card.setMinimumSize(new Dimension(400, 0));

        JLabel title = new JLabel(Lang.get("batch.source_queue"));
        title.setFont(UIConstants.FONT_SUBHEADING);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        card.add(title, "split 2, growx");

        /* Add buttons */
        JPanel addBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        addBtns.setOpaque(false);
        JButton addFiles  = UIConstants.outlineButton(Lang.get("batch.add_files"));
        JButton addFolder = UIConstants.outlineButton(Lang.get("batch.add_folder"));
        JButton clearAll  = UIConstants.outlineButton(Lang.get("batch.clear_all")); clearAll.setForeground(UIConstants.CLR_RED);

        addFiles.addActionListener(e  -> addFiles());
        addFolder.addActionListener(e -> addFolder());
        clearAll.addActionListener(e  -> clearFiles());
        addBtns.add(addFiles); addBtns.add(addFolder); addBtns.add(clearAll);
        card.add(addBtns, "wrap");

        /* Table */
        tableModel = new DefaultTableModel(getColumnHeaders(), 0) {
            // Cells are read-only so the path in column 0 stays exactly as added; job creation and
            // rowOf compare against that string.
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        fileTable = new JTable(tableModel);
        UIConstants.styleTable(fileTable);

        JScrollPane sp = new JScrollPane(fileTable);
        sp.setBorder(BorderFactory.createLineBorder(UIConstants.CARD_BORDER, 1));
        sp.getViewport().setBackground(UIConstants.CARD_BG);
        card.add(sp, "grow");

        JPopupMenu pop = new JPopupMenu();
        JMenuItem previewItem = new JMenuItem(Lang.get("batch.preview"));
        // Preview opens the first selected row's file; with no selection a warning is shown
        // instead.
        previewItem.addActionListener(e -> {
            int row = fileTable.getSelectedRow();
            if (row >= 0) {
                FilePreviewDialog.show(
                    fileTable,
                    Path.of((String) tableModel.getValueAt(row, 0)));
            } else {
                JOptionPane.showMessageDialog(this, Lang.get("batch.select_file"),
                    Lang.get("batch.validation_error"), JOptionPane.WARNING_MESSAGE);
            }
        });
        pop.add(previewItem);
        pop.addSeparator();
        JMenuItem remove = new JMenuItem(Lang.get("batch.remove"));
        // Removal needs at least one selected row; otherwise only a warning appears.
        remove.addActionListener(e -> {
            if (fileTable.getSelectedRow() < 0) {
                JOptionPane.showMessageDialog(this, Lang.get("batch.select_remove"),
                    Lang.get("batch.validation_error"), JOptionPane.WARNING_MESSAGE);
            } else {
                removeSelectedRows();
            }
        });
        pop.add(remove);
        fileTable.setComponentPopupMenu(pop);

        return card;
    }

    /* ── Bottom Start bar ────────────────────────────────────────── */

    private JPanel buildBottomBar() {
        // The push gap keeps the queue button at the left edge and the Start button right-aligned.
        JPanel bar = new JPanel(new MigLayout("fillx, insets 16 32 16 32", "[]push[grow,right]"));
        bar.setBackground(UIConstants.CONTENT_BG);
        bar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIConstants.CARD_BORDER));

        JButton viewQueue = UIConstants.outlineButton(Lang.get("batch.queue_overview"));
        viewQueue.addActionListener(e -> mainFrame.showCard("queue"));

        startBtn = UIConstants.primaryButton(Lang.get("batch.start"));
        startBtn.setFont(UIConstants.FONT_HEADING);
        // Stays disabled until updateStartButtonState finds every rule valid. Row changes call it
        // directly, while the listeners below cover destination and format edits.
        startBtn.setEnabled(false); // Initially disabled

        // Create validation for Start Batch button
        validatedStartButton = new ValidatedButton(startBtn)
            .addRules(
                // Check if files are added
                () -> tableModel.getRowCount() > 0
                    ? ValidationResult.success()
                    : ValidationResult.error(Lang.get("batch.no_files")),

                // Check if destination directory is set
                ValidationRule.notEmptyOrPlaceholder(outputDirField::getText, Lang.get("batch.no_dest"),
                    "Select output directory"),

                // Check if destination directory is writable
                ValidationRule.directoryWritable(outputDirField::getText),

                // Check if output format is selected
                ValidationRule.notNull(outputFormatCombo::getSelectedItem, Lang.get("batch.no_format"))
            )
            .onValid(e -> startBatch())
            .showErrorDialog(true);

        // Add document listener to output directory field
        outputDirField.getDocument().addDocumentListener(
            new SimpleDocumentListener(() -> updateStartButtonState())
        );

        // Add action listener to output format combo
        outputFormatCombo.addActionListener(e -> updateStartButtonState());

        bar.add(viewQueue); bar.add(startBtn);
        return bar;
    }

    /* ── Helpers ─────────────────────────────────────────────────── */

    private JLabel fieldLabel(String text) {
        JLabel l = new JLabel(text);
        // Same bold small font as the checkboxes, obtained through FontManager.
        l.setFont(FontManager.getInstance().withStyle(UIConstants.FONT_SMALL, Font.BOLD));
        l.setForeground(UIConstants.TEXT_PRIMARY);
        return l;
    }

    private JCheckBox styledCheck(String text, boolean sel) {
        JCheckBox cb = new JCheckBox(text, sel);
        cb.setFont(FontManager.getInstance().withStyle(UIConstants.FONT_SMALL, Font.BOLD));
        cb.setForeground(UIConstants.TEXT_SECONDARY);
        cb.setOpaque(false);
        return cb;
    }

    private DefaultListCellRenderer formatRenderer() {
        return new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean foc) {
                super.getListCellRendererComponent(l, v, i, sel, foc);
                // Only OutputFormat values get the translated name with a two-space indent; other
                // values, such as null, keep the default text, and every cell gets 4 px vertical
                // padding.
                if (v instanceof OutputFormat f) setText("  " + f.getTranslatedDisplayName());
                setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
                return this;
            }
        };
    }

    /* Add files */
    private void addFiles() {
        JFileChooser ch = new JFileChooser();
        ch.setMultiSelectionEnabled(true);
        // The accept-all filter is turned off, so the chooser only shows these extensions. Each
        // chosen file is appended even if already listed, giving duplicate rows.
        ch.setFileFilter(new FileNameExtensionFilter("Supported Formats",
            "pdf","docx","doc","txt","html","jpeg","jpg","png","bmp","tiff","tif","epub","md","xml"));
        ch.setAcceptAllFileFilterUsed(false);
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            for (File f : ch.getSelectedFiles()) addFileToTable(f.toPath());
    }

    /* Add folder */
    private void addFolder() {
        JFileChooser ch = new JFileChooser();
        ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Cancelling the chooser adds nothing; an approved folder is scanned in full.
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            scanFolder(ch.getSelectedFile().toPath());
    }

    /* Scan folder */
    private void scanFolder(Path folder) {
        try {
            // Walks every subdirectory below the folder and adds each file whose extension maps to
            // a known InputFormat. SimpleFileVisitor rethrows a failed visit, so an unreadable
            // entry ends the walk, and rows added before it are kept.
            Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    InputFormat fmt = InputFormat.fromExtension(getExtension(file));
                    if (fmt != InputFormat.UNKNOWN) addFileToTable(file);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // The localized message's {0} placeholder is replaced with the exception text.
            JOptionPane.showMessageDialog(this, Lang.get("batch.scan_failed").replace("{0}", e.getMessage()));
        }
    }

    /* Add file to table */
    private void addFileToTable(Path file) {
        // Files.size is read first; if it throws, the row is skipped silently. Count and button
        // state are refreshed per file, so a folder of n files re-validates n times.
        try {
            tableModel.addRow(new Object[]{
                file.toString(),
                formatSize(Files.size(file)),
                getExtension(file).toUpperCase(),
                Lang.get("batch.pending")
            });
            updateCount();
            updateStartButtonState();
        } catch (IOException ignored) {}
    }

    /* Remove selected rows */
    private void removeSelectedRows() {
        int[] sel = fileTable.getSelectedRows();
        // Rows are removed from the highest index down, because each removal shifts later rows up.
        // With rows {1, 3} selected, removing 3 then 1 is correct, while removing 1 first would
        // make the old row 3 become row 2.
        for (int i = sel.length - 1; i >= 0; i--) tableModel.removeRow(sel[i]);
        updateCount();
        updateStartButtonState();
    }

    /* Clear all files */
    private void clearFiles() {
        // Dropping every row also re-disables Start through the row-count rule, and the bar
        // returns to its ready state.
        tableModel.setRowCount(0);
        updateCount();
        updateStartButtonState();
        batchProgress.setValue(0);
        batchProgress.setString(Lang.get("batch.ready"));
    }
    private void updateCount() {
        // The label is left empty; the progress bar shows the current state instead
        totalFilesLabel.setText("");
    }

    private void updateStartButtonState() {
        // Update button state based on validation
        startBtn.setEnabled(validatedStartButton != null && validatedStartButton.validate().isValid());
    }

    /* Start batch processing */
    private void startBatch() {
        // This method runs on the event thread from the Start button, like the single conversion,
        // and ends on the queue card, so a second click cannot start the same files again.
        String out = outputDirField.getText().trim();
        OutputFormat fmt = (OutputFormat) outputFormatCombo.getSelectedItem();

        // Validate output directory if specified
        if (!out.isEmpty() && !out.equals(Lang.get("batch.select_dest"))) {
            // Check for invalid characters in path
            String[] invalidChars = {"<", ">", "\"", "|", "?", "*"};
            for (String invalidChar : invalidChars) {
                if (out.contains(invalidChar)) {
                    JOptionPane.showMessageDialog(this,
                        Lang.get("single.invalid_char").replace("{0}", invalidChar) +
                        "\n\nValid Windows path characters: A-Z, 0-9, spaces, hyphens, underscores, backslash, colon (for drive)\n" +
                        "Avoid: < > \" | ? *",
                        Lang.get("single.invalid_path_title"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            // Check if we can create the directory
            File outFile = new File(out);
            // Climbs from the destination's parent to the nearest existing ancestor. For C:\a\b\c
            // where only C:\a exists, C:\a\b is skipped and C:\a is the one checked for write
            // access. A bare name such as "out" has no parent and gets the no-base-directory
            // message.
            File existingParent = outFile.getParentFile();
            while (existingParent != null && !existingParent.exists()) {
                existingParent = existingParent.getParentFile();
            }

            if (existingParent == null) {
                JOptionPane.showMessageDialog(this,
                    Lang.get("single.no_base_dir").replace("{0}", out),
                    Lang.get("single.invalid_path_title"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            if (!existingParent.canWrite()) {
                JOptionPane.showMessageDialog(this,
                    Lang.get("single.no_permission").replace("{0}", existingParent.getAbsolutePath()),
                    Lang.get("single.invalid_path_title"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Try to actually create the directory
            try {
                // createDirectories makes every missing level and succeeds quietly when the
                // directory already exists; an existing regular file at that path makes it throw.
                Files.createDirectories(outFile.toPath());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                    Lang.get("single.create_dir_failed").replace("{0}", ex.getMessage()),
                    Lang.get("single.create_dir_error"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // Check format restrictions for all files in the batch
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            String filePath = (String) tableModel.getValueAt(row, 0);
            String filename = new File(filePath).getName();
            // Takes the text after the last dot in its original case; a name without a dot yields
            // the whole name, since lastIndexOf returns -1 and the substring starts at 0.
            String extension = filename.substring(filename.lastIndexOf('.') + 1);
            InputFormat inputFmt = InputFormat.fromExtension(extension);

            // The first disallowed file stops the whole batch before any job or listener exists,
            // so nothing is queued.
            if (!formatManager.canPerformConversion(inputFmt, fmt)) {
                // Show restriction dialog
                FormatRestrictedDialog dialog = new FormatRestrictedDialog(
                    mainFrame,
                    inputFmt,
                    fmt,
                    mainFrame.getActivationManager().getLicenseType(),
                    mainFrame.getActivationManager()
                );
                dialog.setVisible(true);
                return; // Stop the batch conversion
            }
        }

        // Show trial mode warning if applicable
        if (formatManager.isTrialMode()) {
            int choice = JOptionPane.showConfirmDialog(this,
                formatManager.getTrialModeWarning(),
                Lang.get("single.trial_confirm_title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);

            // Cancel or closing the dialog returns before any job is created.
            if (choice != JOptionPane.OK_OPTION) {
                return; // User cancelled
            }
        }

        List<ConversionJob> jobs = new ArrayList<>();
        // One random id is shared by every job in this batch so they can be grouped as one batch.
        String batchId = UUID.randomUUID().toString();

        for (int row = 0; row < tableModel.getRowCount(); row++) {
            // Jobs follow table order, and each one writes into the same destination folder and
            // uses the same output format.
            ConversionJob job = new ConversionJob(
                Path.of((String) tableModel.getValueAt(row, 0)),
                fmt, Path.of(out)
            );
            job.setBatchJobId(batchId);
            job.setShouldValidate(validateCheck.isSelected());
            job.setShouldRepair(repairCheck.isSelected());
            
            // Set demo mode and page limit if in trial mode
            job.setDemoMode(formatManager.isTrialMode());
            // Trial mode marks each job as demo and caps its pages with the trial page limit.
            if (formatManager.isTrialMode()) {
                job.setPageLimit(formatManager.getTrialPageLimit());
            }
            
            jobs.add(job);

            String jobId = job.getJobId();

            // Listeners are registered before submitBatch so that no early progress, completion or
            // failure event is missed. Every callback goes through invokeLater because it touches
            // Swing components and the table model from the queue's threads. Each looks up the
            // job's row when it runs, since rows may have been removed or added since the start.
            queueManager.addProgressUpdateListener(jobId, j ->
                SwingUtilities.invokeLater(() -> {
                    // ── Sync cancel state into the shared bar ────────
                    if (j.getStatus() == ConversionStatus.CANCELLED) {
                        // The cancel branch runs before the row lookup, so a cancelled job resets
                        // the bar even if its row was removed.
                        batchProgress.setValue(0);
                        batchProgress.setString(Lang.get("batch.cancelled"));
                        return;
                    }
                    // ── Update "Processing" state ────────────────────
                    int jobRow = rowOf(j);
                    if (jobRow < 0) return;
                    // The bar's value tracks the job's row position, not its own progress. Row
                    // index 2 of 5 gives (3 * 100) / 5 = 60, and the text shows the job's percent
                    // and step. A found row means the count is at least 1, so the division never
                    // sees zero.
                    batchProgress.setValue((jobRow + 1) * 100 / tableModel.getRowCount());
                    batchProgress.setString(String.format("Processing: %d%% — %s",
                        j.getProgressPercent(), j.getCurrentStep()));
                })
            );

            queueManager.addJobCompletedListener(jobId, j ->
                SwingUtilities.invokeLater(() -> {
                    int jobRow = rowOf(j);
                    // Only the status column changes; a job whose row is gone is ignored.
                    if (jobRow >= 0) tableModel.setValueAt(Lang.get("batch.completed"), jobRow, 3);
                })
            );

            queueManager.addJobFailedListener(jobId, j ->
                SwingUtilities.invokeLater(() -> {
                    int jobRow = rowOf(j);
                    // Failure is handled the same way, writing the failed text into the status
                    // column.
                    if (jobRow >= 0) tableModel.setValueAt(Lang.get("batch.failed"), jobRow, 3);
                })
            );
        }

        // ── Reset shared bar before submitting ───────────────────────
        SwingUtilities.invokeLater(() -> {
            batchProgress.setValue(0);
            batchProgress.setString(Lang.get("batch.ready"));
        });

        queueManager.submitBatch(jobs);
        // Switching cards follows the submit; the listeners keep updating this panel while the
        // queue card is showing.
        mainFrame.showCard("queue");
    }

    /* Row of the job's input file in the table, or -1 when it is no longer listed */
    private int rowOf(ConversionJob job) {
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            // Matches the job's input path string to column 0, and the first match wins, so
            // duplicate rows all resolve to the topmost one.
            if (job.getInputFile().toString().equals(tableModel.getValueAt(row, 0))) return row;
        }
        return -1;
    }

    /* Get file extension */
    private String getExtension(Path file) {
        String n = file.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // Lowercases the text after the last dot, so "Report.PDF" gives "pdf" and ".bashrc" gives
        // "bashrc"; with no dot it returns an empty string, which the folder scan skips as an
        // unknown format.
        return (dot >= 0) ? n.substring(dot + 1).toLowerCase() : "";
    }

    /* Format file size */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Thresholds are 1024 and 1024² bytes: 1536 bytes gives "1.5 KB", 3145728 gives "3.0 MB",
        // and larger files stay in MB. String.format uses the default locale, so the decimal
        // separator may be a comma.
        if (bytes < 1048576) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / 1048576.0);
    }
}
