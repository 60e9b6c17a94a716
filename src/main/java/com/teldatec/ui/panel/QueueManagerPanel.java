/*
 * Shows every job held by the conversion queue manager in a table and lets the user cancel, retry,
 * open output folders or clear finished jobs. The data is pulled, not pushed: refreshTable reads
 * getAllJobs and rebuilds every row, and it is called by a one-second daemon timer, by the queue
 * manager's completion and failure callbacks, and after the button actions. Table and label
 * changes are always posted to the Swing event thread with invokeLater, so any thread may start a
 * refresh. Rows identify jobs only by an eight-character upper-case ID prefix, which the
 * context-menu actions match back against the manager's job list.
 */
package com.teldatec.ui.panel;

import com.teldatec.model.ConversionJob;
import com.teldatec.model.enums.ConversionStatus;
import com.teldatec.service.queue.ConversionQueueManager;
import com.teldatec.ui.Lang;
import com.teldatec.ui.MainFrame;
import com.teldatec.ui.UIConstants;
import com.teldatec.util.DesktopUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for managing the conversion queue.
 * Shows job status, progress, and allows cancelling/retrying jobs.
 */
public class QueueManagerPanel extends JPanel {
    
    /**
     * Used only as the owner of this panel; the panel's status and dialogs go through its own
     * methods.
     */
    private final MainFrame mainFrame;
    private final ConversionQueueManager queueManager;
    
    private DefaultTableModel tableModel;
    private JTable jobTable;
    private JLabel queueInfoLabel;
    /**
     * Daemon timer created in startRefreshTimer, so it does not keep the JVM alive after the
     * window closes.
     */
    private Timer refreshTimer;
    private JButton retryBtn, pauseBtn, resumeBtn, cancelBtn, clearHistoryBtn;
    
    /**
     * Header order fixes the column indexes used throughout: 0 ID prefix, 4 status, 5 progress, 7
     * output path, 8 view button.
     */
    private static String[] getColumnHeaders() {
        return new String[]{
            Lang.get("queue.col.taskid"),
            Lang.get("queue.col.filename"),
            Lang.get("queue.col.size"),
            Lang.get("queue.col.format"),
            Lang.get("queue.col.status"),
            Lang.get("queue.col.progress"),
            Lang.get("queue.col.elapsed"),
            Lang.get("queue.col.output"),
            Lang.get("queue.col.view")};
    }
    
    /**
     * buildUI must run before startRefreshTimer because the timer fires at once (delay 0) and
     * refreshTable needs jobTable, tableModel and queueInfoLabel to exist.
     */
    public QueueManagerPanel(MainFrame mainFrame, ConversionQueueManager queueManager) {
        this.mainFrame = mainFrame;
        this.queueManager = queueManager;
        
        setLayout(new BorderLayout());
        setBackground(UIConstants.CONTENT_BG);
        
        buildUI();
        startRefreshTimer();
        registerCallbacks();
    }
    
    private void buildUI() {
        add(UIConstants.panelHeader(
            Lang.get("queue.title"),
            Lang.get("queue.subtitle")
        ), BorderLayout.NORTH);
        
        JPanel content = new JPanel(new MigLayout("fill, insets 24 24 24 24, gap 0",
                "[fill,grow]", "[fill,grow]16[50!]"));
        content.setBackground(UIConstants.CONTENT_BG);
        
        content.add(buildTableCard(), "grow, wrap");
        content.add(buildControlsBar(), "growx");
        
        add(content, BorderLayout.CENTER);
    }
    
    private JPanel buildTableCard() {
        JPanel card = new JPanel(new MigLayout("fill, insets 12"));
        card.setBackground(UIConstants.CARD_BG);
        card.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CARD_BORDER, 22));
        
        tableModel = new DefaultTableModel(getColumnHeaders(), 0) {
            // Only the view column is editable, so ViewButtonEditor is the only editor that
            // receives clicks; every other cell stays read-only.
            @Override public boolean isCellEditable(int r, int c) { return c == 8; }
            @Override public Class<?> getColumnClass(int c) {
                return c == 4 ? Integer.class : String.class;
            }
        };
        
        jobTable = new JTable(tableModel);
        // With auto-resize off, the preferred widths below add up to the table width (1170 px),
        // and the scroll pane scrolls horizontally when the card is narrower.
        jobTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        UIConstants.styleTable(jobTable);
        
        // Column widths - balanced for visibility
        jobTable.getColumnModel().getColumn(0).setPreferredWidth(60);   // ID
        jobTable.getColumnModel().getColumn(1).setPreferredWidth(240);  // File
        jobTable.getColumnModel().getColumn(2).setPreferredWidth(80);   // Size
        jobTable.getColumnModel().getColumn(3).setPreferredWidth(100);  // Format
        jobTable.getColumnModel().getColumn(4).setPreferredWidth(140);  // Status
        jobTable.getColumnModel().getColumn(5).setPreferredWidth(120);  // Progress
        jobTable.getColumnModel().getColumn(6).setPreferredWidth(100);  // Elapsed
        jobTable.getColumnModel().getColumn(7).setPreferredWidth(250);  // Output
        jobTable.getColumnModel().getColumn(8).setPreferredWidth(80);   // View
        
        // Renderers
        jobTable.getColumnModel().getColumn(4)
                .setCellRenderer(new StatusBadgeRenderer());
        jobTable.getColumnModel().getColumn(5)
                .setCellRenderer(new TelemetryProgressRenderer());
        jobTable.getColumnModel().getColumn(8)
                .setCellRenderer(new ViewButtonRenderer());
        // The renderer only paints the button; the editor is what makes a click on the view cell
        // run an action.
        jobTable.getColumnModel().getColumn(8)
                .setCellEditor(new ViewButtonEditor(this));
        
        // Context menu
        JPopupMenu popup = new JPopupMenu();
        popup.add(createMenuItem(Lang.get("queue.cancel"), e -> cancelSelectedJob()));
        popup.add(createMenuItem(Lang.get("queue.retry"), e -> retrySelectedJob()));
        popup.addSeparator();
        popup.add(createMenuItem(Lang.get("queue.open_folder"), e -> openOutputLocation()));
        // The context-menu actions all act on the selected row, and each returns without doing
        // anything when no row is selected.
        jobTable.setComponentPopupMenu(popup);
        
        JScrollPane sp = new JScrollPane(jobTable);
        sp.setBorder(null);
        sp.getViewport().setBackground(UIConstants.CARD_BG);
        card.add(sp, "grow");
        
        return card;
    }
    
    private JMenuItem createMenuItem(String text, ActionListener action) {
        JMenuItem item = new JMenuItem(text);
        item.setFont(UIConstants.FONT_BODY);
        item.addActionListener(action);
        return item;
    }
    
    private JPanel buildControlsBar() {
        JPanel bar = new JPanel(new MigLayout("fillx, insets 0", "[fill,grow]12[pref]"));
        bar.setOpaque(false);
        
        queueInfoLabel = new JLabel(Lang.get("queue.status.loading"));
        queueInfoLabel.setFont(UIConstants.FONT_BODY);
        queueInfoLabel.setForeground(UIConstants.TEXT_SECONDARY);
        bar.add(queueInfoLabel);
        
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
        btns.setOpaque(false);
        
        cancelBtn = UIConstants.dangerButton(Lang.get("queue.cancel_all"));
        cancelBtn.setEnabled(false);
        cancelBtn.setToolTipText(Lang.get("queue.tooltip_enabled"));
        // After a confirmed cancel, a short-lived background thread waits 200 ms so the manager
        // can change job states, then refreshes on the event thread; this avoids blocking the
        // event thread with the sleep.
        cancelBtn.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(this,
                    Lang.get("queue.cancel_confirm"),
                    Lang.get("queue.confirm_title"),
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                queueManager.cancelAll();
                
                // Refresh UI shortly after cancellation
                new Thread(() -> {
                    try {
                        Thread.sleep(200); // Brief delay before refreshing
                        SwingUtilities.invokeLater(() -> {
                            refreshTable();
                            updateButtonStates();
                        });
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag, so the skipped refresh is left to the
                        // periodic timer.
                        Thread.currentThread().interrupt();
                    }
                }).start();
            }
        });
        
        
        // Starts disabled; updateButtonStates enables it once a failed or completed job exists.
        clearHistoryBtn = UIConstants.dangerButton(Lang.get("queue.clear_history"));
        clearHistoryBtn.setEnabled(false);
        clearHistoryBtn.setToolTipText(Lang.get("queue.tooltip_disabled"));
        clearHistoryBtn.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(this,
                    Lang.get("queue.clear_confirm"),
                    Lang.get("queue.clear_title"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) 
                    == JOptionPane.YES_OPTION) {
                // The table and buttons are refreshed straight away, before the success dialog, so
                // the cleared rows are gone while the dialog is open.
                queueManager.clearAllJobs();
                refreshTable();
                updateButtonStates();
                JOptionPane.showMessageDialog(this,
                    Lang.get("queue.clear_success"),
                    Lang.get("queue.success"),
                    JOptionPane.INFORMATION_MESSAGE);
            }
        });
        
        btns.add(cancelBtn);
        btns.add(clearHistoryBtn);
        bar.add(btns);
        
        return bar;
    }
    
    /**
     * The job list is read on the calling thread, often the timer thread, and only the model
     * rebuild is posted to the event thread. Each call replaces every row, so stale rows never
     * survive a refresh.
     */
    private void refreshTable() {
        List<ConversionJob> jobs = queueManager.getAllJobs();
        
        SwingUtilities.invokeLater(() -> {
            // Save selected row before update
            int selectedRow = jobTable.getSelectedRow();
            
            // Clearing the model drops the selection, which is why the selected index was saved
            // first; the index is restored, not the job, so if the job order changes a different
            // job ends up selected.
            tableModel.setRowCount(0);
            for (ConversionJob job : jobs) {
                String file = job.getInputFile() != null
                        ? job.getInputFile().getFileName().toString() : "N/A";
                
                // Get file size
                String fileSize = job.getInputFileSizeBytes() > 0 
                    ? formatFileSize(job.getInputFileSizeBytes()) 
                    : "N/A";
                
                String fmt = job.getOutputFormat() != null
                             ? job.getOutputFormat().getDisplayName() : "N/A";
                String status = job.getStatus() != null
                                ? job.getStatus().getDisplayName() : "Pending";
                
                // Calculate elapsed time
                String elapsedTime = calculateElapsedTime(job);
                
                // Get output location
                String path = job.getOutputFilePath() != null
                              ? job.getOutputFilePath() : Lang.get("queue.local_buffer");
                String view = path;
                // Column 0 needs a job ID of at least eight characters, because substring(0, 8)
                // throws on anything shorter. Columns 7 and 8 hold the same string: one is shown
                // as text, the other feeds the view button.
                tableModel.addRow(new Object[]{
                    job.getJobId().substring(0, 8).toUpperCase(),
                    file,
                    fileSize,
                    fmt,
                    status,
                    job.getProgressPercent(),
                    elapsedTime,
                    path,
                    view
                });
            }
            
            // Restore selected row after update
            if (selectedRow >= 0 && selectedRow < tableModel.getRowCount()) {
                jobTable.setRowSelectionInterval(selectedRow, selectedRow);
            }
            
            // Fills the localised template with {0} the queued count, {1} the active count and {2}
            // the total number of jobs.
            queueInfoLabel.setText(Lang.get("queue.status.info")
                .replace("{0}", String.valueOf(queueManager.getQueueSize()))
                .replace("{1}", String.valueOf(queueManager.getActiveJobs().size()))
                .replace("{2}", String.valueOf(jobs.size())));
            updateButtonStates();
        });
    }
    
    /**
     * Queries the manager again instead of using the rows, so the button states follow the
     * manager's current counts even when the table is being rebuilt.
     */
    private void updateButtonStates() {
        // Run on EDT to ensure consistency
        SwingUtilities.invokeLater(() -> {
            List<ConversionJob> allJobs = queueManager.getAllJobs();
            long failedCount = allJobs.stream()
                    .filter(j -> j.getStatus() == ConversionStatus.FAILED)
                    .count();
            
            // Both completion statuses count as history; cancelled jobs do not, so a list holding
            // only cancelled jobs leaves the clear button disabled.
            long completedCount = allJobs.stream()
                    .filter(j -> j.getStatus() == ConversionStatus.COMPLETED || 
                                j.getStatus() == ConversionStatus.COMPLETED_WITH_WARNINGS)
                    .count();
            
            int activeJobs = queueManager.getActiveJobs().size();
            int queueSize = queueManager.getQueueSize();
            
            // Enable cancel button if there are active/queued jobs
            cancelBtn.setEnabled(activeJobs > 0 || queueSize > 0);
            
            clearHistoryBtn.setEnabled((failedCount + completedCount) > 0);
        });
    }
    
    private void startRefreshTimer() {
        refreshTimer = new Timer(true);
        // Fixed-rate scheduling starts at once and repeats every 1000 ms; this also keeps the
        // elapsed-time column ticking for running jobs.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                refreshTable();
            }
        }, 0, 1000);
    }
    
    private void registerCallbacks() {
        // Each callback calls both refreshTable and updateButtonStates; both post their work to
        // the event thread, so the thread the manager calls back on does not matter.
        queueManager.setOnJobCompleted(job -> {
            refreshTable();
            updateButtonStates();
        });
        queueManager.setOnJobFailed(job -> {
            refreshTable();
            updateButtonStates();
        });
    }
    
    private void cancelSelectedJob() {
        int row = jobTable.getSelectedRow();
        if (row < 0) return;
        // Column 0 holds the upper-case eight-character prefix, so each full ID is upper-cased
        // before the startsWith check; if two IDs shared a prefix, findFirst would take the first
        // in list order.
        String idPrefix = (String) tableModel.getValueAt(row, 0);
        queueManager.getAllJobs().stream()
            .filter(j -> j.getJobId().toUpperCase().startsWith(idPrefix))
            .findFirst()
            .ifPresent(j -> queueManager.cancelJob(j.getJobId()));
    }
    
    private void retrySelectedJob() {
        int row = jobTable.getSelectedRow();
        if (row < 0) return;
        String idPrefix = (String) tableModel.getValueAt(row, 0);
        queueManager.getAllJobs().stream()
            .filter(j -> j.getJobId().toUpperCase().startsWith(idPrefix))
            .findFirst()
            .ifPresent(j -> queueManager.retryJob(j.getJobId()));
    }
    
    private void retryAllFailed() {
        // Calls retryJob for each job whose status is FAILED at the moment of the scan.
        queueManager.getAllJobs().stream()
            .filter(j -> j.getStatus() == ConversionStatus.FAILED)
            .forEach(j -> queueManager.retryJob(j.getJobId()));
    }
    
    private void openOutputLocation() {
        int row = jobTable.getSelectedRow();
        if (row < 0) return;
        // Reads the view column, which holds the same output path as column 7.
        String path = (String) tableModel.getValueAt(row, 8);
        // A job without an output path shows the Lang.get("queue.local_buffer") placeholder.
        if (Lang.get("queue.local_buffer").equals(path)) return;
        File parent = new File(path).getParentFile();
        if (!DesktopUtils.openFile(parent)) {
            // The message shows the parent folder's absolute path, or the raw cell text when the
            // path has no parent.
            JOptionPane.showMessageDialog(this,
                    "Cannot open: " + (parent != null ? parent.getAbsolutePath() : path));
        }
    }
    
    // Renderers & Editors
    private static class StatusBadgeRenderer extends JLabel implements TableCellRenderer {
        StatusBadgeRenderer() {
            setOpaque(true);
            setHorizontalAlignment(CENTER);
            setFont(UIConstants.FONT_SMALL);
        }
        @Override
        public Component getTableCellRendererComponent(
                JTable t, Object val, boolean sel, boolean focus, int row, int col) {
            // Colours are chosen by the displayed status text, so they match only when
            // getDisplayName returns these exact English strings; any other text, including the
            // Pending fallback, uses the grey badge.
            String s = val != null ? val.toString() : "";
            setText(s);
            // Selected rows use the table's selection colours instead of badge colours and return
            // before the padding border is set.
            if (sel) { setBackground(t.getSelectionBackground());
                setForeground(t.getSelectionForeground());
                return this; }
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
                case "Cancelled" -> {
                    setBackground(UIConstants.BADGE_GREY_BG);
                    setForeground(UIConstants.BADGE_GREY_FG);
                }
                case "Converting", "Parsing", "Queued" -> {
                    setBackground(UIConstants.BADGE_INFO_BG);
                    setForeground(UIConstants.BADGE_INFO_FG);
                }
                default -> {
                    setBackground(UIConstants.BADGE_GREY_BG);
                    setForeground(UIConstants.BADGE_GREY_FG);
                }
            }
            // The single label instance is reused for every cell, so the padding is set again on
            // each call.
            setBorder(BorderFactory.createEmptyBorder(2, 12, 2, 12));
            return this;
        }
    }

    private static class TelemetryProgressRenderer extends JProgressBar implements TableCellRenderer {
        TelemetryProgressRenderer() {
            setMinimum(0); setMaximum(100); setStringPainted(true);
            setBorderPainted(false); setFont(UIConstants.FONT_SMALL);
        }
        @Override public Component getTableCellRendererComponent(
                JTable t, Object val, boolean sel, boolean focus, int row, int col) {
            setForeground(UIConstants.CLR_BLUE);
            setBackground(UIConstants.PROGRESS_TRACK);
            // Anything that is not an Integer, such as null, draws as 0%. The bar's range is 0 to
            // 100, while the label always prints the raw number.
            int v = val instanceof Integer iv ? iv : 0;
            setValue(v); setString(v + "%");
            return this;
        }
    }
    
    // Helper methods
    
    private String formatFileSize(long bytes) {
        // Binary units with one decimal: 500 gives "500 B", 1536 gives "1.5 KB", 3145728 gives
        // "3.0 MB". String.format uses the default locale, so the decimal separator can be a
        // comma.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
    
    /**
     * Returns "--" until the job has started; unfinished jobs are measured up to now, so the value
     * grows on each timer refresh.
     */
    private String calculateElapsedTime(ConversionJob job) {
        if (job.getStartedAt() == null) {
            return "--";
        }
        
        LocalDateTime endTime = job.getCompletedAt() != null 
            ? job.getCompletedAt() 
            : LocalDateTime.now();
        
        long elapsedMs = ChronoUnit.MILLIS.between(job.getStartedAt(), endTime);
        
        // Integer division truncates each unit: 3725000 ms gives 3725 s, 62 min and 1 h, shown as
        // "1h 2m 5s"; 65000 ms gives "1m 5s".
        long seconds = elapsedMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        
        if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes % 60, seconds % 60);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds % 60);
        } else {
            return String.format("%ds", seconds);
        }
    }
    
    // ==================== VIEW BUTTON COMPONENTS ====================
    
    /**
     * Renderer for View button column.
     */
    private static class ViewButtonRenderer extends JButton implements TableCellRenderer {
        /**
         * One button instance paints every view cell, so only its enabled state changes per row.
         */
        ViewButtonRenderer() {
            setText(Lang.get("queue.col.view"));
            setFont(UIConstants.FONT_SMALL);
            setBackground(UIConstants.CLR_BLUE);
            setForeground(Color.WHITE);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable t, Object val, boolean sel, boolean focus, int row, int col) {
            String path = val != null ? val.toString() : "";
            // The button is enabled only for a real path, meaning neither the placeholder text nor
            // empty.
            setEnabled(!Lang.get("queue.local_buffer").equals(path) && !path.isEmpty());
            return this;
        }
    }
    
    /**
     * Editor for View button column.
     */
    private static class ViewButtonEditor extends AbstractCellEditor implements TableCellEditor {
        /**
         * The path is captured when editing starts and read by the click listener, so the listener
         * always acts on the row that was clicked.
         */
        private JButton button;
        private String path;
        /**
         * Held so the click listener can call the enclosing panel's private previewFile.
         */
        private QueueManagerPanel panel;
        
        ViewButtonEditor(QueueManagerPanel panel) {
            this.panel = panel;
            button = new JButton(Lang.get("queue.col.view"));
            button.setFont(UIConstants.FONT_SMALL);
            button.setBackground(UIConstants.CLR_BLUE);
            button.setForeground(Color.WHITE);
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            button.setOpaque(true);
            
            // Editing is stopped after every click, even a disabled or placeholder one, so the
            // cell goes back to the renderer and the table does not stay in edit mode.
            button.addActionListener(e -> {
                if (path != null && !Lang.get("queue.local_buffer").equals(path) && !path.isEmpty()) {
                    panel.previewFile(path);
                }
                fireEditingStopped();
            });
        }
        
        @Override
        public Component getTableCellEditorComponent(
                JTable t, Object val, boolean sel, int row, int col) {
            path = val != null ? val.toString() : "";
            button.setEnabled(!Lang.get("queue.local_buffer").equals(path) && !path.isEmpty());
            return button;
        }
        
        @Override
        public Object getCellEditorValue() {
            return path;
        }
    }
    
    /**
     * Opens the parent directory of the converted file.
     * Shows an error dialog if the directory is missing or cannot be opened.
     */
    private void previewFile(String filePath) {
        // Opens the folder that holds the output, not the file itself.
        File file = new File(filePath);
        File dir = file.getParentFile();
        
        // A path with no parent, or a folder that no longer exists, is reported instead of being
        // handed to DesktopUtils.
        if (dir == null || !dir.exists()) {
            JOptionPane.showMessageDialog(this,
                Lang.get("queue.dir_not_found"),
                Lang.get("queue.error"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Open directory in system file manager
        if (!DesktopUtils.openFile(dir)) {
            // The localised message gets the folder's absolute path in place of {0}.
            JOptionPane.showMessageDialog(this,
                Lang.get("queue.cannot_open_dir").replace("{0}", dir.getAbsolutePath()),
                Lang.get("queue.error"),
                JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Gets file extension from path.
     */
    private String getFileExtension(String path) {
        // The dot must come after the first character, so ".hidden" gives "" while "a.tar.gz"
        // gives "gz".
        int lastDot = path.lastIndexOf('.');
        return lastDot > 0 ? path.substring(lastDot + 1) : "";
    }
}
