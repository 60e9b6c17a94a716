/*
 * Shows the finished conversion jobs held by the queue manager in a read-only table that the user
 * can sort, filter by file name and status, export to CSV and clear. The constructor builds the
 * widgets and then calls loadHistory, which rebuilds the table model from the queue manager's job
 * list. Filters live only in the row sorter, so they change which rows are visible but never the
 * model. Export and the record count both read the model, so they cover every loaded row whatever
 * the filters show. Flush empties the model only, so Refresh brings the rows back from the queue
 * manager.
 */
package com.teldatec.ui.panel;

import com.teldatec.model.ConversionJob;
import com.teldatec.service.queue.ConversionQueueManager;
import com.teldatec.ui.MainFrame;
import com.teldatec.ui.UIConstants;

import java.awt.BorderLayout;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * Master conversion history audit log panel.
 * Lists all terminal jobs with filters, searching, and multi-status highlighters.
 */
public class JobHistoryPanel extends JPanel {

    private final MainFrame         mainFrame;
    /**
     * Source of the job list, read again on each loadHistory call.
     */
    private final ConversionQueueManager queueManager;

    /**
     * Holds every loaded row. The search and status filters hide rows in the view through the
     * sorter but never remove them from here.
     */
    private DefaultTableModel    tableModel;
    private JTable               historyTable;
    private TableRowSorter<DefaultTableModel> sorter;
    private JTextField           searchField;
    private JComboBox<String>    statusFilter;
    private JLabel               countLabel;

    /**
     * Column order is relied on elsewhere: applyFilter searches index 0 and matches status at
     * index 3, the badge renderer is set on index 3, and the widths in buildTableCard follow this
     * order. The same names form the CSV header.
     */
    private static final String[] COLS = { "Source File", "In", "Out", "Status", "Created At", "Terminal At", "Payload", "Warnings" };

    public JobHistoryPanel(MainFrame mainFrame, ConversionQueueManager queueManager) {
        this.mainFrame    = mainFrame;
        this.queueManager = queueManager;
        setLayout(new BorderLayout());
        setBackground(UIConstants.CONTENT_BG);
        // buildUI must run first, because loadHistory fills tableModel and updates countLabel, and
        // both are created there.
        buildUI();
        loadHistory();
    }

    private void buildUI() {
        add(UIConstants.panelHeader("Operational History", "Comprehensive audit trail of all terminal conversion operations"), BorderLayout.NORTH);

        // Three rows: a fixed 40 px filter bar, a table card that takes the remaining height, and
        // a fixed 40 px bottom bar.
        JPanel content = new JPanel(new MigLayout("fill, insets 24 24 24 24, gapy 16",
                "[fill,grow]", "[40!]16[fill,grow]16[40!]"));
        content.setBackground(UIConstants.CONTENT_BG);

        content.add(buildFilterBar(), "wrap");
        content.add(buildTableCard(), "grow, wrap");
        content.add(buildBottomBar(), "growx");

        add(content, BorderLayout.CENTER);
    }

    private JPanel buildFilterBar() {
        // Columns are label, 280 px search field, label, 180 px status box, then a push gap that
        // moves the Refresh button to the right edge.
        JPanel bar = new JPanel(new MigLayout("insets 0, gap 12", "[][280!]12[][180!]push[]"));
        bar.setOpaque(false);

        // Search
        JLabel searchLabel = new JLabel("Audit Search");
        searchLabel.setFont(UIConstants.FONT_SUBHEADING);
        searchLabel.setForeground(UIConstants.TEXT_SECONDARY);
        bar.add(searchLabel);

        searchField = UIConstants.styledField("Search filenames or paths...");
        // Every insert, removal or attribute change in the text re-runs applyFilter, so the view
        // updates on each keystroke.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e)  { applyFilter(); }
            public void removeUpdate(DocumentEvent e)  { applyFilter(); }
            public void changedUpdate(DocumentEvent e) { applyFilter(); }
        });
        bar.add(searchField);

        // Status filter
        JLabel filterLabel = new JLabel("Filter Status");
        filterLabel.setFont(UIConstants.FONT_SUBHEADING);
        filterLabel.setForeground(UIConstants.TEXT_SECONDARY);
        bar.add(filterLabel);

        // These strings are matched against the Status column text. "All Statuses" is checked by
        // exact equality in applyFilter and means no status filter.
        statusFilter = new JComboBox<>(new String[] { "All Statuses", "Completed", "Failed", "Cancelled" });
        statusFilter.setFont(UIConstants.FONT_BODY);
        statusFilter.addActionListener(e -> applyFilter());
        bar.add(statusFilter);

        // Refresh
        JButton refreshBtn = UIConstants.outlineButton("Refresh Audit");
        // Reloading replaces the model rows. The sorter keeps its current row filter, so the
        // search and status choices still apply to the new rows.
        refreshBtn.addActionListener(e -> loadHistory());
        bar.add(refreshBtn);

        return bar;
    }

    private JPanel buildTableCard() {
        JPanel card = new JPanel(new MigLayout("fill, insets 12"));
        card.setBackground(UIConstants.CARD_BG);
        card.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CARD_BORDER, 22));

        // Every cell is read-only, whatever its row or column.
        tableModel = new DefaultTableModel(COLS, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };

        historyTable = new JTable(tableModel);
        UIConstants.styleTable(historyTable);

        historyTable.getColumnModel().getColumn(0).setPreferredWidth(300);
        historyTable.getColumnModel().getColumn(1).setPreferredWidth(60);
        historyTable.getColumnModel().getColumn(2).setPreferredWidth(60);
        historyTable.getColumnModel().getColumn(3).setPreferredWidth(160);
        historyTable.getColumnModel().getColumn(4).setPreferredWidth(160);
        historyTable.getColumnModel().getColumn(5).setPreferredWidth(160);
        historyTable.getColumnModel().getColumn(6).setPreferredWidth(100);
        historyTable.getColumnModel().getColumn(7).setPreferredWidth(80);

        // Only the Status column is drawn as a coloured badge.
        historyTable.getColumnModel().getColumn(3).setCellRenderer(new StatusBadgeRenderer());

        // The sorter handles header-click sorting and holds the row filter set by applyFilter.
        sorter = new TableRowSorter<>(tableModel);
        historyTable.setRowSorter(sorter);

        JScrollPane sp = new JScrollPane(historyTable);
        sp.setBorder(null);
        sp.getViewport().setBackground(UIConstants.CARD_BG);
        card.add(sp, "grow");

        return card;
    }

    private JPanel buildBottomBar() {
        JPanel bar = new JPanel(new MigLayout("fillx, insets 0", "[]push[]"));
        bar.setOpaque(false);

        countLabel = new JLabel("Synchronizing audit log...");
        countLabel.setFont(UIConstants.FONT_SMALL);
        countLabel.setForeground(UIConstants.TEXT_SECONDARY);
        bar.add(countLabel);

        JPanel btns = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 12, 0));
        btns.setOpaque(false);

        JButton exportBtn = UIConstants.outlineButton("Export CSV Archive");
        exportBtn.addActionListener(e -> exportToCsv());

        JButton clearBtn = UIConstants.dangerButton("Flush History");
        // Confirmation clears only the rows in this table. The jobs in the queue manager are
        // untouched, so Refresh or a new panel shows them again.
        clearBtn.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(this,
                    "Permanently flush all audit records?",
                    "Confirm Purge", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                tableModel.setRowCount(0);
            }
        });

        btns.add(exportBtn);
        btns.add(clearBtn);
        bar.add(btns);

        return bar;
    }

    /**
     * Keeps only jobs whose status is non-null and terminal. Every other job is skipped, so the
     * table holds finished work only.
     */
    private void loadHistory() {
        tableModel.setRowCount(0);
        List<ConversionJob> jobs = queueManager.getAllJobs();
        for (ConversionJob job : jobs) {
            if (job.getStatus() != null && job.getStatus().isTerminal()) {
                // Missing values show as "N/A", "?" or "--". Timestamps keep the first 19
                // characters of their text form, with 'T' turned into a space, which drops any
                // fraction of a second. A payload of 0 bytes or less shows "--". Warnings shows
                // the number of warning messages.
                tableModel.addRow(new Object[] {
                    job.getInputFile() != null ? job.getInputFile().getFileName().toString() : "N/A",
                    job.getInputFormat()  != null ? job.getInputFormat().name() : "?",
                    job.getOutputFormat() != null ? job.getOutputFormat().getDisplayName() : "?",
                    job.getStatus().getDisplayName(),
                    job.getCreatedAt()    != null ? job.getCreatedAt().toString().substring(0, 19).replace('T',' ') : "--",
                    job.getCompletedAt()  != null ? job.getCompletedAt().toString().substring(0, 19).replace('T',' ') : "--",
                    job.getOutputFileSizeBytes() > 0 ? formatSize(job.getOutputFileSizeBytes()) : "--",
                    String.valueOf(job.getWarningMessages().size())
                });
            }
        }
        // Counts all model rows, not the rows left visible by the current filters.
        countLabel.setText(tableModel.getRowCount() + " audit records retrieved");
    }

    /**
     * Rebuilds the sorter's row filter from both controls each time either control changes.
     */
    private void applyFilter() {
        String text   = searchField.getText().trim();
        String status = (String) statusFilter.getSelectedItem();

        // Pattern.quote makes the typed text match literally, so typing "a.b" does not match
        // "axb". "(?i)" makes the match case-insensitive. Only column 0, the source file name, is
        // searched.
        RowFilter<DefaultTableModel, Object> tf = text.isEmpty()
                ? null : RowFilter.regexFilter("(?i)" + Pattern.quote(text), 0);
        // The status is not quoted and regexFilter finds the pattern anywhere in the cell.
        // "Completed" therefore also keeps rows showing "Completed with Warnings".
        RowFilter<DefaultTableModel, Object> sf = "All Statuses".equals(status)
                ? null : RowFilter.regexFilter("(?i)" + status, 3);

        // Both filters must pass for a row to stay visible.
        if (tf != null && sf != null) {
            sorter.setRowFilter(RowFilter.andFilter(List.of(tf, sf)));
        } else if (tf != null) {
            sorter.setRowFilter(tf);
        } else {
            // Reached when only the status filter exists or neither does. In the second case sf is
            // null, which removes all filtering.
            sorter.setRowFilter(sf);
        }
    }

    /**
     * Writes the model's rows in model order. Rows hidden by the filters are included, and the
     * sort order shown on screen is not used.
     */
    private void exportToCsv() {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new java.io.File("conversion_audit_log.csv"));
        // A cancelled or closed dialog writes nothing.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

        // The writer is closed by try-with-resources, including when a write fails.
        try (java.io.FileWriter w = new java.io.FileWriter(chooser.getSelectedFile())) {
            // write header
            w.write(String.join(",", COLS) + "\n");
            // write rows
            for (int row = 0; row < tableModel.getRowCount(); row++) {
                // Each cell is wrapped in double quotes, with inner quotes doubled so commas and
                // quotes survive. The value a"b is written as "a""b", and a null cell becomes "".
                StringBuilder sb = new StringBuilder();
                for (int col = 0; col < COLS.length; col++) {
                    if (col > 0) sb.append(",");
                    Object v = tableModel.getValueAt(row, col);
                    sb.append('"').append(v != null ? v.toString().replace("\"", "\"\"") : "").append('"');
                }
                w.write(sb + "\n");
            }
            JOptionPane.showMessageDialog(this, "Audit log exported: " + chooser.getSelectedFile().getName());
        } catch (Exception e) {
            // Any exception during writing ends the export and is reported with its message. Rows
            // already written remain in the file.
            JOptionPane.showMessageDialog(this, "Export failed: " + e.getMessage());
        }
    }

    /**
     * Uses steps of 1024. 1023 gives "1023 B", 1536 gives "1.5 KB", and 5242880 gives "5.0 MB".
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024)           return bytes + " B";
        if (bytes < 1024 * 1024)    return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024));
    }

    // ── Status badge cell renderer ──────────────────────────────────────────

    private static class StatusBadgeRenderer extends JLabel implements javax.swing.table.TableCellRenderer {

        /**
         * Opaque, so the badge background colour is actually painted.
         */
        StatusBadgeRenderer() {
            setOpaque(true);
            setHorizontalAlignment(CENTER);
            setFont(UIConstants.FONT_SMALL);
        }

        /**
         * One instance draws every Status cell, so each call sets the text and both colours again
         * rather than keeping values from the previous cell.
         */
        @Override
        public java.awt.Component getTableCellRendererComponent(
                JTable t, Object val, boolean sel, boolean focus, int row, int col) {

            String s = val != null ? val.toString() : "";
            setText(s);

            // Selected rows use the table's selection colours instead of a badge colour, so the
            // highlight stays continuous across the row.
            if (sel) {
                setBackground(t.getSelectionBackground());
                setForeground(t.getSelectionForeground());
                return this;
            }

            // Matches the exact display text. "Cancelled" and any other status fall through to the
            // grey default.
            switch (s) {
                case "Completed" -> {
                    setBackground(UIConstants.BADGE_OK_BG);
                    setForeground(UIConstants.BADGE_OK_FG);
                }
                case "Completed with Warnings" -> {
                    setBackground(UIConstants.BADGE_WARN_BG);
                    setForeground(UIConstants.BADGE_WARN_FG);
                }
                case "Failed" -> {
                    setBackground(UIConstants.BADGE_ERR_BG);
                    setForeground(UIConstants.BADGE_ERR_FG);
                }
                default -> {
                    setBackground(UIConstants.BADGE_GREY_BG);
                    setForeground(UIConstants.BADGE_GREY_FG);
                }
            }

            // Adds 2 px of padding above and below and 12 px on each side of the badge text.
            setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 12, 2, 12));
            return this;
        }
    }
}
