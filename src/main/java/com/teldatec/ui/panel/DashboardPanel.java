/*
 * Shows a home dashboard that is built once and then refreshed every second from the conversion
 * queue. The constructor builds a scrollable column of cards: status banner, supported formats,
 * progress, source and destination, and metrics. While building, it stores the labels and progress
 * bar it will later change in fields. A Swing timer calls refreshDashboard, which reads the
 * all-jobs and active-jobs lists from the queue manager and rewrites those fields. The build must
 * finish before the timer starts, because the refresh writes into the stored components.
 * removeNotify stops the timer when the panel leaves the component tree.
 */
package com.teldatec.ui.panel;

import com.teldatec.model.ConversionJob;
import com.teldatec.model.enums.ConversionStatus;
import com.teldatec.service.queue.ConversionQueueManager;
import com.teldatec.ui.Lang;
import com.teldatec.ui.MainFrame;
import com.teldatec.ui.UIConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * Home dashboard.
 * <ul>
 *   <li>Status banner (Ready)</li>
 *   <li>Supported formats section</li>
 *   <li>Progress card (Active Conversions)</li>
 *   <li>Source + Destination cards side by side</li>
 *   <li>Metric cards row (Total, Completed, Failed, In Progress)</li>
 * </ul>
 */
public class DashboardPanel extends JPanel {

    /**
     * Used only as a marker in updateUI: it is null while the JPanel superclass constructor runs
     * and set for the rest of the panel's life.
     */
    private final MainFrame mainFrame;
    private final ConversionQueueManager queueManager;

    // Dynamic labels updated by timer
    private JLabel totalLbl, completedLbl, failedLbl, activeLbl;
    private JLabel statusTitleLbl, statusSubtitleLbl;
    private JLabel sourceFileLbl, sourceFormatLbl;
    private JLabel destFormatLbl;
    private JLabel destSubtitleLbl;
    private JLabel progressCountLbl;
    private JLabel progressDetailLbl;
    private JProgressBar activeProgressBar;
    /**
     * Filled by buildActiveJobsSection and emptied and refilled by refreshActiveJobsList, so it
     * must be built before that method runs.
     */
    private JPanel activeJobsPanel;
    /**
     * Kept in a field so removeNotify can stop the same timer that startRefreshTimer created.
     */
    private Timer refreshTimer;

    /**
     * The queue manager is the only data source; every displayed count and name is derived from
     * its two job lists on each tick.
     */
    public DashboardPanel(MainFrame mainFrame, ConversionQueueManager queueManager) {
        this.mainFrame = mainFrame;
        this.queueManager = queueManager;
        setLayout(new BorderLayout());
        setBackground(UIConstants.CONTENT_BG);
        // buildUI must run first, because the timer's handler writes into the labels and bar it
        // creates and would hit null fields otherwise.
        buildUI();
        startRefreshTimer();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Reapply the background on theme changes (skipped during super construction)
        if (mainFrame != null) {
            setBackground(UIConstants.CONTENT_BG);
        }
    }

    private void buildUI() {
        // Main content panel
        JPanel content = new JPanel(new MigLayout("fillx, insets 24 24 24 24, gap 24",
                "[fill,grow]",
                "[pref]24[pref]24[pref]24[pref]24[pref]24[fill,grow]")) {
            @Override
            public void updateUI() {
                super.updateUI();
                // This inner panel has no fields to wait for, so it can reapply the background
                // unconditionally on every look-and-feel update.
                setBackground(UIConstants.CONTENT_BG);
            }
        };
        content.setBackground(UIConstants.CONTENT_BG);

        // 1. Status banner (Ready)
        content.add(buildStatusBanner(), "growx, wrap");

        // 1b. Supported Formats section
        content.add(buildSupportedFormatsSection(), "growx, wrap");

        // 2. Progress card
        content.add(buildProgressCard(), "growx, wrap");

        // 3. Source + Destination row
        content.add(buildSourceDestRow(), "growx, wrap");

        // 4. Metric cards row
        content.add(buildMetricsRow(), "growx, wrap");

        JScrollPane scroll = new JScrollPane(content) {
            @Override
            public void updateUI() {
                super.updateUI();
                // The viewport paints the area behind the content, so its background is reapplied
                // too; otherwise a theme change would leave a differently coloured margin around
                // short content.
                getViewport().setBackground(UIConstants.CONTENT_BG);
            }
        };
        // Removing the border lets the scroll area blend into the surrounding content background.
        scroll.setBorder(null);
        scroll.getViewport().setBackground(UIConstants.CONTENT_BG);
        add(scroll, BorderLayout.CENTER);
    }

    private JPanel buildStatusBanner() {
        JPanel banner = new JPanel(new BorderLayout(16, 0));
        banner.setBackground(UIConstants.CARD_BG);
        // Outer border draws a 4-pixel green stripe on the left edge only; inner border pads the
        // text 12 pixels vertically and 16 horizontally.
        banner.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 4, 0, 0, UIConstants.CLR_GREEN),
                BorderFactory.createEmptyBorder(12, 16, 12, 16)
        ));

        // Green dot
        JLabel iconLbl = new JLabel("●");
        iconLbl.setFont(new Font("SansSerif", Font.PLAIN, 20));
        banner.add(iconLbl, BorderLayout.WEST);

        // Text
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setOpaque(false);

        // Starts in the ready/idle state; refreshDashboard switches these two labels between ready
        // and processing texts each second.
        statusTitleLbl = new JLabel(Lang.get("dash.status.ready"));
        statusTitleLbl.setFont(UIConstants.FONT_BODY_BOLD);
        statusTitleLbl.setForeground(UIConstants.TEXT_PRIMARY);
        content.add(statusTitleLbl);

        statusSubtitleLbl = new JLabel(Lang.get("dash.status.idle"));
        statusSubtitleLbl.setFont(UIConstants.FONT_SMALL);
        statusSubtitleLbl.setForeground(UIConstants.TEXT_SECONDARY);
        content.add(statusSubtitleLbl);

        banner.add(content, BorderLayout.CENTER);
        return banner;
    }

    private JPanel buildProgressCard() {
        // The first row is a fixed 40 pixels high, holding the title in the growing column and the
        // counter in a fixed 80-pixel column; the 12-pixel row holds the bar, and the last row
        // holds the detail text.
        JPanel card = new JPanel(new MigLayout("fillx, insets 16, gapy 12",
                "[fill,grow]unrel[80!]",
                "[40!]12[12!]12[pref]"));
        card.setBackground(UIConstants.CARD_BG);
        card.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CARD_BORDER, 22));

        // Title with job counter
        JLabel title = new JLabel(Lang.get("dash.active_conversions"));
        title.setFont(UIConstants.FONT_BODY_BOLD);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        progressCountLbl = new JLabel("0/0");
        progressCountLbl.setFont(UIConstants.FONT_SMALL);
        progressCountLbl.setForeground(UIConstants.TEXT_SECONDARY);
        progressCountLbl.setHorizontalAlignment(SwingConstants.RIGHT);

        card.add(title);
        card.add(progressCountLbl, "wrap");

        // Progress bar
        activeProgressBar = new JProgressBar();
        activeProgressBar.setBackground(UIConstants.PROGRESS_TRACK);
        activeProgressBar.setForeground(UIConstants.CLR_PURPLE);
        activeProgressBar.setValue(0);
        // A preferred width of 0 leaves the width to the growx constraint, and a height of 12
        // matches the fixed 12-pixel row.
        activeProgressBar.setPreferredSize(new Dimension(0, 12));
        card.add(activeProgressBar, "growx, wrap");

        // Status detail text
        progressDetailLbl = new JLabel("Job 0 of 0");
        progressDetailLbl.setFont(UIConstants.FONT_SMALL);
        progressDetailLbl.setForeground(UIConstants.TEXT_SECONDARY);
        card.add(progressDetailLbl, "wrap");

        return card;
    }

    private JPanel buildSourceDestRow() {
        // Two growing columns split the row width between the source and destination cards with a
        // 24-pixel gap.
        JPanel row = new JPanel(new MigLayout("fillx, insets 0, gap 24",
                "[fill,grow][fill,grow]"));
        row.setOpaque(false);

        // Source card
        sourceFileLbl = new JLabel("No file selected");
        sourceFormatLbl = new JLabel(Lang.get("dash.input_format"));

        JPanel sourceCard = new JPanel(new BorderLayout());
        sourceCard.setBackground(UIConstants.CLR_SOURCE_BG);
        sourceCard.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CLR_BLUE, 22));

        // Top accent
        JPanel srcAccent = new JPanel();
        srcAccent.setBackground(UIConstants.CLR_BLUE);
        // Width 0 is fine because BorderLayout.NORTH stretches the strip across the card; only the
        // 3-pixel height matters.
        srcAccent.setPreferredSize(new Dimension(0, 3));
        sourceCard.add(srcAccent, BorderLayout.NORTH);

        JPanel srcBody = new JPanel();
        srcBody.setLayout(new BoxLayout(srcBody, BoxLayout.Y_AXIS));
        srcBody.setOpaque(false);
        srcBody.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JLabel srcType = new JLabel(Lang.get("dash.input_source"));
        srcType.setFont(UIConstants.FONT_SMALL);
        srcType.setForeground(UIConstants.TEXT_SECONDARY);
        srcBody.add(srcType);

        sourceFileLbl.setFont(UIConstants.FONT_BODY_BOLD);
        sourceFileLbl.setForeground(UIConstants.TEXT_PRIMARY);
        srcBody.add(Box.createVerticalStrut(4));
        srcBody.add(sourceFileLbl);

        sourceFormatLbl.setFont(UIConstants.FONT_SMALL);
        sourceFormatLbl.setForeground(UIConstants.TEXT_SECONDARY);
        srcBody.add(Box.createVerticalStrut(4));
        srcBody.add(sourceFormatLbl);

        sourceCard.add(srcBody, BorderLayout.CENTER);

        // Destination card
        destFormatLbl = new JLabel(Lang.get("dash.output_format"));
        destSubtitleLbl = new JLabel(Lang.get("dash.select_format"));

        JPanel destCard = new JPanel(new BorderLayout());
        destCard.setBackground(UIConstants.CLR_DEST_BG);
        destCard.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CLR_TEAL, 22));

        // Top accent
        JPanel destAccent = new JPanel();
        destAccent.setBackground(UIConstants.CLR_TEAL);
        destAccent.setPreferredSize(new Dimension(0, 3));
        destCard.add(destAccent, BorderLayout.NORTH);

        JPanel destBody = new JPanel();
        destBody.setLayout(new BoxLayout(destBody, BoxLayout.Y_AXIS));
        destBody.setOpaque(false);
        destBody.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JLabel destType = new JLabel(Lang.get("dash.destination"));
        destType.setFont(UIConstants.FONT_SMALL);
        destType.setForeground(UIConstants.TEXT_SECONDARY);
        destBody.add(destType);

        destFormatLbl.setFont(UIConstants.FONT_BODY_BOLD);
        destFormatLbl.setForeground(UIConstants.TEXT_PRIMARY);
        destBody.add(Box.createVerticalStrut(4));
        destBody.add(destFormatLbl);

        destSubtitleLbl.setFont(UIConstants.FONT_SMALL);
        destSubtitleLbl.setForeground(UIConstants.TEXT_SECONDARY);
        destBody.add(Box.createVerticalStrut(4));
        destBody.add(destSubtitleLbl);

        destCard.add(destBody, BorderLayout.CENTER);

        row.add(sourceCard);
        row.add(destCard);
        return row;
    }

    private JPanel buildMetricsRow() {
        // The four cards are added without wrap, so they share a single row with 16-pixel gaps.
        JPanel row = new JPanel(new MigLayout("fillx, insets 0, gap 16",
                "[fill,grow]"));
        row.setOpaque(false);

        // 4 metric cards
        totalLbl = new JLabel("0");
        completedLbl = new JLabel("0");
        failedLbl = new JLabel("0");
        activeLbl = new JLabel("0");

        row.add(UIConstants.metricCard(Lang.get("dash.total_jobs"), UIConstants.CLR_BLUE, totalLbl));
        row.add(UIConstants.metricCard(Lang.get("dash.completed"), UIConstants.CLR_GREEN, completedLbl));
        row.add(UIConstants.metricCard(Lang.get("dash.failed"), UIConstants.CLR_RED, failedLbl));
        row.add(UIConstants.metricCard(Lang.get("dash.in_progress"), UIConstants.CLR_AMBER, activeLbl));

        return row;
    }

    private JPanel buildActiveJobsSection() {
        // A fixed 40-pixel header row, then a row that grows to fill the remaining height with the
        // scrollable job list.
        JPanel section = new JPanel(new MigLayout("fill, insets 16, gapy 12",
                "[fill,grow]",
                "[40!]12[fill,grow]"));
        section.setBackground(UIConstants.CARD_BG);
        section.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CARD_BORDER, 22));

        // Header
        JLabel title = new JLabel("● Active Conversions");
        title.setFont(UIConstants.FONT_BODY_BOLD);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        section.add(title, "wrap");

        // Active jobs panel
        activeJobsPanel = new JPanel();
        activeJobsPanel.setLayout(new BoxLayout(activeJobsPanel, BoxLayout.Y_AXIS));
        activeJobsPanel.setOpaque(false);

        // Same placeholder that refreshActiveJobsList puts back whenever the active list is empty.
        JLabel placeholder = new JLabel("No conversions running");
        placeholder.setFont(UIConstants.FONT_SMALL);
        placeholder.setForeground(UIConstants.TEXT_SECONDARY);
        placeholder.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
        activeJobsPanel.add(placeholder);

        JScrollPane scrollJobsPanel = new JScrollPane(activeJobsPanel);
        scrollJobsPanel.setBorder(null);
        scrollJobsPanel.getViewport().setBackground(UIConstants.CARD_BG);
        section.add(scrollJobsPanel, "grow");

        return section;
    }

    private void startRefreshTimer() {
        // Swing timers repeat by default and fire on the event dispatch thread, so
        // refreshDashboard runs about once a second and can update labels directly.
        refreshTimer = new Timer(1000, e -> refreshDashboard());
        refreshTimer.start();
    }

    private void refreshDashboard() {
        // Get all jobs for metrics
        List<ConversionJob> all = queueManager.getAllJobs();
        List<ConversionJob> active = queueManager.getActiveJobs();

        // Group by status with null safety
        Map<ConversionStatus, Long> counts = all.stream()
                .collect(Collectors.groupingBy(
                        j -> j.getStatus() != null ? j.getStatus() : ConversionStatus.QUEUED,
                        Collectors.counting()));

        // Jobs finished with warnings count as completed; in the example above, completed is 1 + 1
        // = 2 and failed is 1.
        long completed = counts.getOrDefault(ConversionStatus.COMPLETED, 0L)
                + counts.getOrDefault(ConversionStatus.COMPLETED_WITH_WARNINGS, 0L);
        long failed = counts.getOrDefault(ConversionStatus.FAILED, 0L);

        // Update metric cards
        totalLbl.setText(String.valueOf(all.size()));
        completedLbl.setText(String.valueOf(completed));
        failedLbl.setText(String.valueOf(failed));
        // The in-progress card uses the size of the active list, not a status count, so it always
        // matches what the manager reports as active.
        activeLbl.setText(String.valueOf(active.size()));

        // Update status banner
        if (active.isEmpty()) {
            statusTitleLbl.setText(Lang.get("dash.status.ready"));
            statusSubtitleLbl.setText(Lang.get("dash.status.idle"));
        } else {
            statusTitleLbl.setText(Lang.get("dash.status.processing"));
            // Only the first active job is named, even when several run at once; a null input file
            // shows as Unknown rather than throwing.
            ConversionJob first = active.get(0);
            String filename = first.getInputFile() != null
                    ? first.getInputFile().getFileName().toString() : "Unknown";
            statusSubtitleLbl.setText(Lang.get("dash.status.processing") + " " + filename);
        }

        // Update source/destination cards
        // Use active job if available, otherwise show most recently added job
        ConversionJob jobToDisplay = !active.isEmpty() ? active.get(0) : (all.isEmpty() ? null : all.get(all.size() - 1));
        if (jobToDisplay != null) {
            Path inputFile = jobToDisplay.getInputFile();
            sourceFileLbl.setText(inputFile != null
                    ? inputFile.getFileName().toString() : "Unknown");
            // The format line shows a fixed word whenever an input file exists; it is not derived
            // from the file's extension.
            sourceFormatLbl.setText(jobToDisplay.getInputFile() != null
                    ? "Document" : "Unknown");
            destFormatLbl.setText(jobToDisplay.getOutputFormat() != null
                    ? jobToDisplay.getOutputFormat().getDisplayName() : "Unknown");
            // While a job is shown, the subtitle becomes the output-format caption and the bold
            // label carries the format's display name.
            destSubtitleLbl.setText(Lang.get("dash.output_format"));
        } else {
            sourceFileLbl.setText(Lang.get("dash.no_file"));
            sourceFormatLbl.setText(Lang.get("dash.input_format"));
            destFormatLbl.setText(Lang.get("dash.output_format"));
            destSubtitleLbl.setText(Lang.get("dash.select_format"));
        }

        // Update progress card
        if (!active.isEmpty()) {
            int totalFiles = all.size();
            // The counter shows the finished jobs, and the detail names the next job after them.
            // For example, 10 jobs with 3 completed and 1 failed give "4/10" and "Job 5 of 10".
            progressCountLbl.setText((completed + failed) + "/" + totalFiles);
            progressDetailLbl.setText("Job " + (completed + failed + 1) + " of " + totalFiles);
            // Integer division truncates: 4 finished of 10 gives 40, and 2 of 3 gives 66. The
            // totalFiles check avoids division by zero if the active list is non-empty while the
            // all-jobs list is empty, and Math.min keeps the bar at or below 100.
            int progress = totalFiles > 0 ? (int) ((completed + failed) * 100 / totalFiles) : 0;
            activeProgressBar.setValue(Math.min(progress, 100));
        } else {
            // With nothing active, the card resets to zeros, even if finished jobs remain in the
            // queue.
            progressCountLbl.setText("0/0");
            progressDetailLbl.setText("Job 0 of 0");
            activeProgressBar.setValue(0);
        }
    }

    private void refreshActiveJobsList(List<ConversionJob> active) {
        // The list is rebuilt from scratch on each call, so rows never need to be matched to jobs;
        // revalidate and repaint at the end are needed for the new children to be laid out and
        // drawn.
        activeJobsPanel.removeAll();

        if (active.isEmpty()) {
            JLabel placeholder = new JLabel("No conversions running");
            placeholder.setFont(UIConstants.FONT_SMALL);
            placeholder.setForeground(UIConstants.TEXT_SECONDARY);
            placeholder.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
            activeJobsPanel.add(placeholder);
        } else {
            for (ConversionJob job : active) {
                String filename = job.getInputFile() != null
                        ? job.getInputFile().getFileName().toString() : "Unknown";
                String format = job.getOutputFormat() != null
                        ? job.getOutputFormat().getDisplayName() : "Unknown";
                // The same percentage feeds both the text and the bar value of the row.
                int progress = job.getProgressPercent();
                // A null status is shown as Queued, the same fallback the metrics use when
                // grouping.
                String status = job.getStatus() != null
                        ? job.getStatus().getDisplayName() : "Queued";
                activeJobsPanel.add(UIConstants.activeJobRow(
                        filename + " → " + format,
                        progress + "%",
                        status,
                        progress,
                        status.toLowerCase().contains("completed") ? "done" : "converting"
                ));
            }
        }

        activeJobsPanel.revalidate();
        activeJobsPanel.repaint();
    }

    private JLabel createFormatPill(String text) {
        // A non-opaque label with a rounded 20-pixel outline and 4/10-pixel padding lets the card
        // background show through the pill.
        JLabel pill = new JLabel(text);
        pill.setFont(UIConstants.FONT_SMALL);
        pill.setForeground(UIConstants.TEXT_PRIMARY);
        pill.setOpaque(false);
        pill.setBorder(BorderFactory.createCompoundBorder(
                new UIConstants.RoundedLineBorder(UIConstants.CARD_BORDER, 20),
                BorderFactory.createEmptyBorder(4, 10, 4, 10)
        ));
        return pill;
    }

    private JPanel buildSupportedFormatsSection() {
        // Three rows: title, input formats and output formats, each a left-aligned flow of pills
        // with 8-pixel gaps.
        JPanel section = new JPanel(new MigLayout("fill, insets 16, gapy 16",
                "[fill,grow]",
                "[pref]12[pref]12[pref]"));
        section.setBackground(UIConstants.CARD_BG);
        section.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CARD_BORDER, 22));

        // Title
        JLabel titleLbl = new JLabel(Lang.get("dash.supported_formats"));
        titleLbl.setFont(UIConstants.FONT_BODY_BOLD);
        titleLbl.setForeground(UIConstants.TEXT_PRIMARY);
        section.add(titleLbl, "wrap");

        // Input formats row
        JPanel srcPanel = new JPanel();
        srcPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));
        srcPanel.setOpaque(false);
        JLabel srcLbl = new JLabel(Lang.get("dash.input_formats"));
        srcLbl.setFont(UIConstants.FONT_SMALL);
        srcLbl.setForeground(UIConstants.TEXT_SECONDARY);
        srcPanel.add(srcLbl);

        String[] sourceFormats = {"pdf", "docx", "doc", "txt", "html", "jpeg", "png", "bmp", "tiff", "epub", "md", "xml"};
        for (String fmt : sourceFormats) {
            // Each pill's text comes from Lang under the key fmt plus the short name, so adding a
            // format here also needs a matching entry in Lang.
            srcPanel.add(createFormatPill(Lang.get("fmt." + fmt)));
        }
        section.add(srcPanel, "wrap");

        // Output formats row
        JPanel dstPanel = new JPanel();
        dstPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));
        dstPanel.setOpaque(false);
        JLabel dstLbl = new JLabel(Lang.get("dash.output_formats"));
        dstLbl.setFont(UIConstants.FONT_SMALL);
        dstLbl.setForeground(UIConstants.TEXT_SECONDARY);
        dstPanel.add(dstLbl);

        // The output list uses separate keys such as epub2 and epub3, and csv_report and
        // json_report, so these entries are not the same set as the input list.
        String[] destFormats = {"pdf", "html", "doc", "docx", "markdown", "csv_report", "json_report",
            "jpeg", "bmp", "tiff", "epub2", "epub3", "txt"};
        for (String fmt : destFormats) {
            dstPanel.add(createFormatPill(Lang.get("fmt." + fmt)));
        }
        section.add(dstPanel, "wrap");

        return section;
    }

    @Override
    public void removeNotify() {
        // Stopping the timer when the panel leaves the component tree ends the once-a-second
        // refresh and releases the timer's reference to this panel; the null check covers removal
        // before the timer exists.
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        super.removeNotify();
    }
}
