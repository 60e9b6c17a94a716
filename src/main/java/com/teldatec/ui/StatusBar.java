/*
 * Draws a thin status strip with a one-pixel top divider and a right-aligned progress bar that
 * stays hidden until setProgress shows it. Progress updates are queued onto the Swing event
 * thread, so callers on any thread can use them.
 */
package com.teldatec.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Bottom status strip showing a progress bar on the right.
 */
public class StatusBar extends JPanel {

    private final JProgressBar   progressBar;

    public StatusBar() {
        setLayout(new BorderLayout(0, 0));
        setBackground(UIConstants.HEADER_BG);
        // Only the 32-pixel height matters here, and the width of 0 leaves the width to the
        // parent's layout.
        setPreferredSize(new Dimension(0, 32));
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIConstants.SIDEBAR_DIV));

        // ── Right: progress bar ───────────────────────────────────
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 16, 0));
        // Transparent so the header background painted by the status bar shows through.
        right.setOpaque(false);

        progressBar = new JProgressBar(0, 100);
        // A 160×4 bar shows as a slim line without its percentage text.
        progressBar.setPreferredSize(new Dimension(160, 4));
        progressBar.setVisible(false);
        progressBar.setStringPainted(false);
        progressBar.setForeground(UIConstants.CLR_BLUE);
        progressBar.setBackground(UIConstants.PROGRESS_TRACK);
        progressBar.setBorder(null);
        right.add(progressBar);

        add(right, BorderLayout.EAST);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private JComponent buildSeparator() {
        // Draws a 1×14 panel filled with the divider color as a vertical rule.
        JPanel s = new JPanel();
        s.setBackground(UIConstants.SIDEBAR_DIV);
        s.setPreferredSize(new Dimension(1, 14));
        return s;
    }

    // ── State control ─────────────────────────────────────────────────────────

    public void stop() {
        // no-op
    }

    public void setMessage(String message) {
        // no-op
    }

    public void setProgress(int percent, boolean visible) {
        // Value and visibility change in one runnable on the event thread, so they update
        // together. The range model clamps out-of-range values, so 150 shows as 100 and -5 as 0.
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(percent);
            progressBar.setVisible(visible);
        });
    }

    public void setJobCount(int active, int total) {
        // no-op
    }
}
