/*
 * Builds a one-tab settings form from AppConfig values and writes the edited values back when the
 * user saves. The form fields are filled once from config while the tab is built; the reset button
 * reloads them from config after resetting it, and saveSettings copies them into config and then
 * calls config.save(). Several nested panels re-set their own background or border in updateUI, so
 * the colours are applied again whenever the look and feel is updated.
 */
package com.teldatec.ui.panel;

import com.teldatec.config.AllData;
import com.teldatec.config.AppConfig;
import com.teldatec.ui.MainFrame;
import com.teldatec.ui.UIConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Settings panel for application configuration.
 * Uses MigLayout for its layouts.
 */
public class SettingsPanel extends JPanel {

    private final MainFrame mainFrame;
    private final AppConfig config;

    private JCheckBox resumeOnStartupCheck;
    private JSpinner historyRetentionSpinner;
    private JTextField tempDirField;

    public SettingsPanel(MainFrame mainFrame, AppConfig config) {
        this.mainFrame = mainFrame;
        this.config = config;
        setLayout(new BorderLayout());
        setBackground(UIConstants.CONTENT_BG);
        buildUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Swing calls updateUI from the JPanel constructor before mainFrame is assigned, so this
        // check applies the background only on later look-and-feel updates, after construction.
        if (mainFrame != null) setBackground(UIConstants.CONTENT_BG);
    }

    private void buildUI() {
        add(UIConstants.panelHeader(
            "System Configuration",
            "Advanced operational preferences and performance orchestration parameters"
        ), BorderLayout.NORTH);

        JPanel content = new JPanel(new MigLayout("fill, insets 24 24 24 24, gap 24", "[fill,grow]", "[fill,grow]")) {
            @Override public void updateUI() {
                super.updateUI();
                setBackground(UIConstants.CONTENT_BG);
            }
        };
        content.setBackground(UIConstants.CONTENT_BG);

        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(UIConstants.FONT_BODY);
        tabs.addTab("  General Architecture  ", buildGeneralTab());
        
        content.add(tabs, "grow");

        add(content, BorderLayout.CENTER);
        
        // Button bar at the bottom
        JPanel buttonBar = buildButtonBar();
        add(buttonBar, BorderLayout.SOUTH);
    }

    private JPanel buildGeneralTab() {
        JPanel p = new JPanel(new MigLayout("fillx, insets 32, gapy 20", "[240!]24[fill,grow]"));
        p.setBackground(UIConstants.CARD_BG);

        p.add(fieldLabel("Persistence Protocol"), "aligny center");
        // The check box starts from the stored config value, so opening the panel shows the
        // current setting.
        resumeOnStartupCheck = new JCheckBox("Resume lifecycle on cluster startup", config.isResumeOnStartup());
        resumeOnStartupCheck.setFont(UIConstants.FONT_BODY);
        p.add(resumeOnStartupCheck, "wrap");

        p.add(fieldLabel("Audit Retention (Days)"), "aligny center");
        // SpinnerNumberModel throws IllegalArgumentException when its start value lies outside its
        // range, so HISTORY_RETENTION_DAYS must stay between 1 and 3650.
        historyRetentionSpinner = spinner(AllData.HISTORY_RETENTION_DAYS, 1, 3650);
        p.add(historyRetentionSpinner, "wrap");

        p.add(fieldLabel("Ingestion Buffer Root"), "aligny center");
        // The text field takes the remaining width and the browse button is fixed at 100 px.
        JPanel sub = new JPanel(new MigLayout("fillx, insets 0", "[fill,grow]8[100!]"));
        sub.setOpaque(false);
        tempDirField = UIConstants.styledField("Mount point for temporary assets");
        tempDirField.setText(config.getTempDirectory());
        JButton b = UIConstants.outlineButton("Browse");
        b.addActionListener(e -> browseDir(tempDirField));
        sub.add(tempDirField);
        sub.add(b);
        p.add(sub, "growx, wrap");

        return p;
    }

    private JPanel buildButtonBar() {
        // The column spec puts push after the first component, so reset stays at the left edge and
        // save moves to the right.
        JPanel bar = new JPanel(new MigLayout("fillx, insets 16 24 16 24", "[]push[]12[]")) {
            @Override public void updateUI() {
                super.updateUI();
                setBackground(UIConstants.CONTENT_BG);
                setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIConstants.CARD_BORDER));
            }
        };
        bar.setBackground(UIConstants.CONTENT_BG);
        bar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIConstants.CARD_BORDER));
        
        JButton resetBtn = UIConstants.outlineButton("Reset Default Stack");
        resetBtn.addActionListener(e -> {
            // Nothing is reset unless the user answers Yes.
            if (JOptionPane.showConfirmDialog(this, "Restore all parameters to factory defaults?", "Confirm Reset", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                // The fields show the defaults afterwards, so a later save keeps them.
                config.resetToDefaults();
                // Only the check box and the directory field are reloaded here; the spinner keeps
                // its current value.
                resumeOnStartupCheck.setSelected(config.isResumeOnStartup());
                tempDirField.setText(config.getTempDirectory());
                mainFrame.setStatus("Parameters restored");
            }
        });
        
        JButton saveBtn = UIConstants.primaryButton("Synchronize Settings");
        saveBtn.addActionListener(e -> saveSettings());
        
        bar.add(resetBtn, "left");
        bar.add(saveBtn, "right");
        return bar;
    }

    private JLabel fieldLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(UIConstants.FONT_BODY_BOLD);
        l.setForeground(UIConstants.TEXT_PRIMARY);
        return l;
    }

    /**
     * Only folders can be picked, and the field changes only when the dialog is approved, so
     * cancelling keeps the typed text.
     */
    private void browseDir(JTextField field) {
        JFileChooser ch = new JFileChooser();
        ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            field.setText(ch.getSelectedFile().getAbsolutePath());
    }

    /**
     * Same as browseDir but without the folder-only mode, so any file can be picked.
     */
    private void browseExe(JTextField field) {
        JFileChooser ch = new JFileChooser();
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            field.setText(ch.getSelectedFile().getAbsolutePath());
    }

    private JSpinner spinner(int val, int min, int max) {
        // The step of 1 keeps the spinner on whole days.
        JSpinner s = new JSpinner(new SpinnerNumberModel(val, min, max, 1));
        s.setFont(UIConstants.FONT_BODY);
        s.setPreferredSize(new Dimension(100, 36));
        return s;
    }

    private void saveSettings() {
        config.setResumeOnStartup(resumeOnStartupCheck.isSelected());

        // Trimmed so that stray spaces from typing or pasting are not stored as part of the path.
        config.setTempDirectory(tempDirField.getText().trim());

        // Values are written to config first and persisted in a single save call afterwards; the
        // status text and dialog are shown only after save returns.
        config.save();
        mainFrame.setStatus("Operational parameters synchronized");
        JOptionPane.showMessageDialog(this, "Application settings synchronized successfully.");
    }
}
