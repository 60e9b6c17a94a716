/*
 * Builds the modal dialog shown when a conversion is blocked by the current license. The
 * constructor logs the attempt and hands everything to initUI, which stacks a header, the
 * attempted input/output pair, the current license, the required license and a per-tier summary of
 * format counts into one BorderLayout panel. The required tier and the counts come from
 * FormatRestriction, the same source FormatManager uses for its checks. The upgrade button opens
 * the activation window through ActivationManager and closes this dialog only when activation
 * reports success.
 */
package com.teldatec.activation;

import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.ui.UIConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Format Restricted Dialog
 *
 * <p>Shows dialog when user tries to access restricted format
 *
 * <p>Features:
 * <ul>
 *   <li>Shows what they tried to do (input → output)</li>
 *   <li>Shows current license</li>
 *   <li>Shows required license</li>
 *   <li>Suggests upgrade</li>
 * </ul>
 *
 * <p>Usage:
 * <pre>
 * new FormatRestrictedDialog(parent, InputFormat.PDF, OutputFormat.DOCX,
 *     LicenseType.SINGLE, activationManager).setVisible(true);
 * </pre>
 */
public class FormatRestrictedDialog extends JDialog {

    private static final Logger log = LoggerFactory.getLogger(FormatRestrictedDialog.class);

    public FormatRestrictedDialog(JFrame parent, InputFormat input, OutputFormat output,
                                  LicenseType currentLicense, ActivationManager activationManager) {
        // Passing true makes the dialog modal, so a caller's setVisible(true) blocks until the
        // user cancels or the dialog is disposed after a successful upgrade.
        super(parent, "Format Not Available", true);

        log.info("[Dialog] Showing format restriction: {} \u2192 {} [Current: {}]",
            input, output, currentLicense.getDisplayName());

        initUI(input, output, currentLicense, activationManager);
    }

    private void initUI(InputFormat input, OutputFormat output, LicenseType current,
                       ActivationManager activationManager) {
        // The size is set before setLocationRelativeTo so that the centering over the parent uses
        // the final 600x400 dimensions; DISPOSE_ON_CLOSE releases the window, so each restriction
        // needs a new instance.
        setSize(600, 400);
        setLocationRelativeTo(getParent());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // The 20-pixel vertical gap separates the regions, and the 20-pixel empty border keeps all
        // content off the window edges.
        JPanel mainPanel = new JPanel(new BorderLayout(0, 20));
        mainPanel.setBackground(UIConstants.CONTENT_BG);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // Header
        JPanel headerPanel = new JPanel();
        headerPanel.setOpaque(false);

        JLabel iconLabel = new JLabel("\u274c");
        iconLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
        headerPanel.add(iconLabel);

        JLabel titleLabel = new JLabel("Format Not Available");
        titleLabel.setFont(UIConstants.FONT_HEADING);
        titleLabel.setForeground(UIConstants.CLR_RED);
        headerPanel.add(titleLabel);

        mainPanel.add(headerPanel, BorderLayout.NORTH);

        // Content
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.Y_AXIS));
        detailsPanel.setOpaque(false);

        // Conversion attempt
        JLabel attemptLabel = new JLabel("Conversion Attempted:");
        attemptLabel.setFont(UIConstants.FONT_SMALL_BOLD);
        attemptLabel.setForeground(UIConstants.TEXT_PRIMARY);
        detailsPanel.add(attemptLabel);

        // The two-line text is built with a newline and then turned into an HTML break, because a
        // plain JLabel renders a newline as nothing and would show both lines run together.
        String attemptText = String.format("  Input:  %s\n  Output: %s",
            input.getDisplayName(), output.getDisplayName());

        JLabel attemptValueLabel = new JLabel("<html>" + attemptText.replace("\n", "<br>") + "</html>");
        attemptValueLabel.setFont(UIConstants.FONT_SMALL);
        attemptValueLabel.setForeground(UIConstants.TEXT_SECONDARY);
        // The 24-pixel left inset indents the values under the "Conversion Attempted:" heading,
        // and the 12-pixel bottom inset separates them from the license section.
        attemptValueLabel.setBorder(BorderFactory.createEmptyBorder(6, 24, 12, 0));
        detailsPanel.add(attemptValueLabel);

        // Current license
        JLabel currentLabel = new JLabel("Your License:");
        currentLabel.setFont(UIConstants.FONT_SMALL_BOLD);
        currentLabel.setForeground(UIConstants.TEXT_PRIMARY);
        detailsPanel.add(currentLabel);

        JPanel currentLicPanel = new JPanel();
        currentLicPanel.setBackground(new Color(255, 245, 230));
        currentLicPanel.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CLR_AMBER, 4));
        currentLicPanel.setBorder(BorderFactory.createCompoundBorder(
            new UIConstants.RoundedLineBorder(UIConstants.CLR_AMBER, 4),
            BorderFactory.createEmptyBorder(8, 12, 8, 12)
        ));

        JLabel currentValueLabel = new JLabel("\u26a0 " + current.getDisplayName());
        currentValueLabel.setFont(UIConstants.FONT_BODY);
        currentValueLabel.setForeground(UIConstants.CLR_AMBER);
        currentLicPanel.add(currentValueLabel);
        detailsPanel.add(currentLicPanel);

        detailsPanel.add(Box.createVerticalStrut(12));

        // Required license
        LicenseType requiredInput = FormatRestriction.getMinimumLicenseForInput(input);
        LicenseType requiredOutput = FormatRestriction.getMinimumLicenseForOutput(output);
        LicenseType required = requiredInput.ordinal() > requiredOutput.ordinal()
            ? requiredInput : requiredOutput;

        JLabel requiredLabel = new JLabel("Required License:");
        requiredLabel.setFont(UIConstants.FONT_SMALL_BOLD);
        requiredLabel.setForeground(UIConstants.TEXT_PRIMARY);
        detailsPanel.add(requiredLabel);

        JPanel requiredLicPanel = new JPanel();
        requiredLicPanel.setBackground(new Color(230, 245, 255));
        requiredLicPanel.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CLR_BLUE, 4));
        requiredLicPanel.setBorder(BorderFactory.createCompoundBorder(
            new UIConstants.RoundedLineBorder(UIConstants.CLR_BLUE, 4),
            BorderFactory.createEmptyBorder(8, 12, 8, 12)
        ));

        // "or higher" follows from the ordinal comparison above: any tier declared after the
        // minimum is assumed to include its formats.
        JLabel requiredValueLabel = new JLabel("\u2713 " + required.getDisplayName() + " or higher");
        requiredValueLabel.setFont(UIConstants.FONT_BODY);
        requiredValueLabel.setForeground(UIConstants.CLR_BLUE);
        requiredLicPanel.add(requiredValueLabel);
        detailsPanel.add(requiredLicPanel);

        mainPanel.add(detailsPanel, BorderLayout.CENTER);

        // Features available
        JPanel featuresPanel = new JPanel();
        featuresPanel.setLayout(new BoxLayout(featuresPanel, BoxLayout.Y_AXIS));
        featuresPanel.setOpaque(false);

        JLabel featureTitleLabel = new JLabel("Available Formats by License:");
        featureTitleLabel.setFont(UIConstants.FONT_SMALL_BOLD);
        featureTitleLabel.setForeground(UIConstants.TEXT_PRIMARY);
        featuresPanel.add(featureTitleLabel);

        // The tiers are added in a fixed order from SINGLE to ENTERPRISE; UNLICENSED gets no row,
        // so an unlicensed user sees only the paid tiers to compare.
        addLicenseTier(featuresPanel, LicenseType.SINGLE);
        addLicenseTier(featuresPanel, LicenseType.ADMIN);
        addLicenseTier(featuresPanel, LicenseType.TECHNICAL);
        addLicenseTier(featuresPanel, LicenseType.ENTERPRISE);

        mainPanel.add(featuresPanel, BorderLayout.PAGE_START); // Top position; takes precedence over NORTH

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
        buttonPanel.setOpaque(false);

        // Cancel only disposes the dialog; nothing about the license changes.
        JButton closeBtn = UIConstants.outlineButton("Cancel");
        closeBtn.addActionListener(e -> dispose());
        buttonPanel.add(closeBtn);

        JButton upgradeBtn = UIConstants.primaryButton("Upgrade License");
        upgradeBtn.addActionListener(e -> {
            log.info("[Dialog] User clicked upgrade license");
            // The success callback disposes this dialog once activation finishes; the cancel
            // callback is null, so cancelling the activation window leaves this dialog open for
            // another choice.
            activationManager.showActivationDialog(() -> {
                log.info("[Dialog] License upgraded, closing dialog");
                dispose();
            }, null);
        });
        buttonPanel.add(upgradeBtn);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // mainPanel replaces the dialog's default content pane, so every region set above becomes
        // the dialog's whole content.
        setContentPane(mainPanel);
    }

    /**
     * Adds one row per tier; the name label's fixed 120-pixel preferred width keeps the count text
     * starting at the same column in every row.
     */
    private void addLicenseTier(JPanel panel, LicenseType type) {
        JPanel tierPanel = new JPanel(new BorderLayout());
        tierPanel.setOpaque(false);
        tierPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

        JLabel nameLabel = new JLabel(type.getDisplayName());
        nameLabel.setFont(UIConstants.FONT_SMALL);
        nameLabel.setForeground(UIConstants.TEXT_PRIMARY);
        nameLabel.setPreferredSize(new Dimension(120, 20));
        tierPanel.add(nameLabel, BorderLayout.WEST);

        // The counts are the sizes of the allowed-format sets for the tier, read when the dialog
        // is built, so a tier with no allowed formats shows "0 input formats, 0 output formats".
        int inputs = FormatRestriction.getAllowedInputFormats(type).size();
        int outputs = FormatRestriction.getAllowedOutputFormats(type).size();
        String capacityText = String.format("%d input formats, %d output formats", inputs, outputs);

        JLabel capacityLabel = new JLabel(capacityText);
        capacityLabel.setFont(UIConstants.FONT_SMALL);
        capacityLabel.setForeground(UIConstants.TEXT_SECONDARY);
        tierPanel.add(capacityLabel, BorderLayout.CENTER);

        panel.add(tierPanel);
    }

}
