/*
 * Presents a fixed-layout Swing window with two modes, switched by a checkbox: pasting an
 * activation code, or creating a request file from an email and an order ID. Both modes share one
 * confirm button, and onActivateClicked reads the checkbox at click time to pick the matching
 * OfflineActivationManager call. The manager is built from the license path passed in. The save
 * folder starts at the user's Desktop and is kept across mode switches. Closing by the title bar
 * or by Cancel goes through a yes/no confirmation, and a successful activation runs the caller's
 * callback before the frame disposes itself.
 */
package com.teldatec.activation;

import com.teldatec.config.AllData;
import com.teldatec.ui.UIConstants;
import com.teldatec.util.DesktopUtils;

import java.awt.Font;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offline Activation Frame (email + file + manual code)
 */
public class OfflineActivationFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(OfflineActivationFrame.class);
    /**
     * Opened by openHelp; if the browser cannot be launched, the same string is shown in a dialog
     * next to the company email instead.
     */
    private static final String SUPPORT_URL = "http://messenger.providesupport.com/messenger/YOUR_ACCOUNT_ID.html";

    /**
     * Its checked state means request-file mode; it is read both when toggling and at each confirm
     * click, so the action follows the current selection.
     */
    private JCheckBox noAuthCodeCheckBox;
    /**
     * One label serves two fields: it shows the activation-key caption or the email caption
     * depending on the mode, because both fields sit at the same spot.
     */
    private JLabel emailLabel;
    private JTextField emailField;
    private JLabel orderLabel;
    private JTextField orderIdField;
    private JLabel pathLabel;
    private JTextField pathField;
    private JButton browseButton;
    /**
     * Shares its bounds with emailField; the mode methods keep one of the two hidden.
     */
    private JTextField activationCodeField;
    private JButton activateButton;
    private JButton cancelButton;
    private JButton helpButton;
    private JLabel statusLabel;

    /**
     * Folder where the request file is written; it starts at the home Desktop folder and is
     * replaced only through selectPath, and only with an existing directory.
     */
    private Path selectedPath;
    /**
     * Built once per frame with the same license path, so activation writes to the file the caller
     * passed in.
     */
    private OfflineActivationManager manager;
    private Path licenseFile;
    /**
     * May be null; activateWithCode checks for that before running it after a success.
     */
    private Runnable onSuccess;

    public OfflineActivationFrame(Path licenseFile, Runnable onSuccess) {
        this.licenseFile = licenseFile;
        this.manager = new OfflineActivationManager(licenseFile);
        this.onSuccess = onSuccess;
        // Not checked for existence here; if the folder is missing, the request-file write fails
        // and the failure is shown through generateInfoFile's error dialog.
        this.selectedPath = Paths.get(System.getProperty("user.home"), "Desktop");

        log.info("[UI] Initializing Offline Activation Frame...");
        initUI();
    }

    private void initUI() {
        setTitle(com.teldatec.config.AllData.getAppName() + " - " + com.teldatec.ui.Lang.get("activation.offline"));
        // Disabling the default close lets the window listener below route the close button
        // through onCancel's confirmation; without it the frame would close at once.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setSize(560, 290);
        setLocationRelativeTo(null);
        setResizable(false);

        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(UIConstants.CONTENT_BG);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Absolute positioning: each setBounds below fixes a component's place inside the 560x290
        // frame, so moving one means adjusting its neighbours by hand.
        mainPanel.setLayout(null);

        // Activation Key
        emailLabel = new JLabel(com.teldatec.ui.Lang.get("activation.activation_key"));
        emailLabel.setFont(new Font("Calibri", Font.PLAIN, 13));
        emailLabel.setForeground(UIConstants.TEXT_PRIMARY);
        emailLabel.setBounds(10, 30, 130, 17);
        mainPanel.add(emailLabel);

        emailField = createStyledField("");
        emailField.setBounds(145, 25, 320, 32);
        mainPanel.add(emailField);

        // Placed at the same bounds as emailField; initModeDefaults and toggleMode hide one of
        // them so they do not overlap on screen.
        activationCodeField = createStyledField("");
        activationCodeField.setBounds(145, 25, 320, 32);
        mainPanel.add(activationCodeField);

        // Order ID
        orderLabel = new JLabel(com.teldatec.ui.Lang.get("activation.order_id"));
        orderLabel.setFont(new Font("Calibri", Font.PLAIN, 13));
        orderLabel.setForeground(UIConstants.TEXT_PRIMARY);
        orderLabel.setBounds(10, 65, 130, 17);
        // The order, path and browse controls start hidden and are shown only in request-file mode
        // by toggleMode.
        orderLabel.setVisible(false);
        mainPanel.add(orderLabel);

        orderIdField = createStyledField("");
        orderIdField.setBounds(145, 60, 320, 32);
        orderIdField.setVisible(false);
        mainPanel.add(orderIdField);

        // Path
        pathLabel = new JLabel("Path to save :");
        pathLabel.setFont(new Font("Calibri", Font.PLAIN, 13));
        pathLabel.setForeground(UIConstants.TEXT_PRIMARY);
        pathLabel.setBounds(10, 100, 130, 17);
        pathLabel.setVisible(false);
        mainPanel.add(pathLabel);

        pathField = createStyledField("");
        pathField.setBounds(145, 95, 235, 32);
        // Read-only, so the text can change only through the Browse button, which keeps
        // selectedPath and the shown path in step.
        pathField.setEditable(false);
        pathField.setVisible(false);
        mainPanel.add(pathField);

        browseButton = UIConstants.primaryButton(com.teldatec.ui.Lang.get("single.browse_folder"));
        browseButton.setBounds(385, 95, 105, 32);
        browseButton.setVisible(false);
        browseButton.addActionListener(e -> selectPath());
        mainPanel.add(browseButton);

        // "I don't have a code" checkbox
        noAuthCodeCheckBox = new JCheckBox(com.teldatec.ui.Lang.get("activation.no_auth_code"));
        noAuthCodeCheckBox.setFont(new Font("Calibri", Font.PLAIN, 13));
        noAuthCodeCheckBox.setForeground(UIConstants.TEXT_PRIMARY);
        noAuthCodeCheckBox.setBackground(UIConstants.CONTENT_BG);
        noAuthCodeCheckBox.setOpaque(false);
        noAuthCodeCheckBox.setFocusPainted(false);
        noAuthCodeCheckBox.setBounds(10, 140, 300, 20);
        // Fires on each click, so toggleMode reads the new checked state and rearranges the form.
        noAuthCodeCheckBox.addActionListener(e -> toggleMode());
        mainPanel.add(noAuthCodeCheckBox);

        // Status label
        statusLabel = new JLabel("");
        statusLabel.setFont(UIConstants.FONT_SMALL);
        statusLabel.setForeground(UIConstants.TEXT_SECONDARY);
        statusLabel.setBounds(10, 165, 440, 17);
        mainPanel.add(statusLabel);

        // Buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        buttonPanel.setLayout(null);
        // Button coordinates below are relative to this panel, which sits at (10, 190), so the
        // Help button lands at (20, 200) in the main panel.
        buttonPanel.setBounds(10, 190, 540, 50);

        helpButton = UIConstants.outlineButton(com.teldatec.ui.Lang.get("menu.help"));
        helpButton.setBounds(10, 10, 120, 32);
        helpButton.addActionListener(e -> openHelp());
        buttonPanel.add(helpButton);

        cancelButton = UIConstants.outlineButton(com.teldatec.ui.Lang.get("btn.cancel"));
        cancelButton.setBounds(140, 10, 140, 32);
        cancelButton.addActionListener(e -> onCancel());
        buttonPanel.add(cancelButton);

        activateButton = UIConstants.primaryButton(com.teldatec.ui.Lang.get("btn.ok"));
        activateButton.setBounds(290, 10, 200, 32);
        activateButton.addActionListener(e -> onActivateClicked());
        buttonPanel.add(activateButton);

        mainPanel.add(buttonPanel);

        setContentPane(mainPanel);
        // Runs last, once every field exists, to put the form into code-entry mode; it touches all
        // the fields, so calling it earlier would throw a NullPointerException.
        initModeDefaults();
        log.info("[UI] Offline Activation Frame initialized successfully");
    }

    /**
     * Wraps the shared styled field with a Cut/Copy/Paste popup so long codes and emails can be
     * pasted with the mouse.
     */
    private javax.swing.JTextField createStyledField(String placeholder) {
        JTextField field = UIConstants.styledField(placeholder);
        // Add right-click context menu for Cut/Copy/Paste
        JPopupMenu menu = new JPopupMenu();
        menu.add(new javax.swing.text.DefaultEditorKit.CutAction());
        menu.add(new javax.swing.text.DefaultEditorKit.CopyAction());
        menu.add(new javax.swing.text.DefaultEditorKit.PasteAction());
        field.setComponentPopupMenu(menu);
        return field;
    }

    /**
     * Code-entry state applied once at startup. It mirrors the unchecked branch of toggleMode, but
     * also clears emailField and makes the order field editable. Unlike that branch, it leaves the
     * status label alone.
     */
    private void initModeDefaults() {
        emailLabel.setText(com.teldatec.ui.Lang.get("activation.activation_key") + " :");
        emailField.setVisible(false);
        activationCodeField.setVisible(true);
        orderLabel.setVisible(false);
        orderIdField.setVisible(false);
        // Prefilled from AllData while still hidden; toggleMode refills it on every switch as
        // well.
        orderIdField.setText(AllData.getOrderTfValue());
        orderIdField.setEditable(true);
        pathLabel.setVisible(false);
        pathField.setVisible(false);
        browseButton.setVisible(false);
        activateButton.setText(com.teldatec.ui.Lang.get("btn.ok"));

        emailField.setText("");
        activationCodeField.setText("");
    }

    private void toggleMode() {
        boolean noCode = noAuthCodeCheckBox.isSelected();
        log.info("[UI] Mode toggled: No code = {}", noCode);

        if (noCode) {
            // Request-file mode: the shared label now captions emailField, and the order, path and
            // browse controls appear below it.
            emailLabel.setText(com.teldatec.ui.Lang.get("activation.email_id"));
            emailField.setVisible(true);
            activationCodeField.setVisible(false);
            orderLabel.setVisible(true);
            orderIdField.setVisible(true);
            pathLabel.setVisible(true);
            pathField.setVisible(true);
            browseButton.setVisible(true);
            // Shows the folder currently held in selectedPath, so a folder chosen earlier survives
            // toggling back and forth.
            pathField.setText(selectedPath.toString());
            activateButton.setText(com.teldatec.ui.Lang.get("activation.request_generated"));

            emailField.setText("");
            // The order ID comes from AllData and is locked, so the request always carries the
            // stored order and not text typed by the user.
            orderIdField.setText(AllData.getOrderTfValue());
            orderIdField.setEditable(false);

            statusLabel.setText("");
            statusLabel.setForeground(UIConstants.TEXT_SECONDARY);
            log.info("[UI] Auto-filled Order ID: {}", AllData.getOrderTfValue());
        } else {
            emailLabel.setText(com.teldatec.ui.Lang.get("activation.activation_key") + " :");
            emailField.setVisible(false);
            activationCodeField.setVisible(true);
            orderLabel.setVisible(false);
            orderIdField.setVisible(false);
            orderIdField.setText(AllData.getOrderTfValue());
            pathLabel.setVisible(false);
            pathField.setVisible(false);
            browseButton.setVisible(false);
            activateButton.setText(com.teldatec.ui.Lang.get("btn.ok"));
            activationCodeField.setText("");
            statusLabel.setText("");
            statusLabel.setForeground(UIConstants.TEXT_SECONDARY);
        }
        repaint();
    }

    private void selectPath() {
        JFileChooser chooser = new JFileChooser(selectedPath.toFile());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Select folder to save activation file");

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selected = chooser.getSelectedFile();
            // Handles a typed name in the chooser that does not resolve to an existing folder;
            // cancelling the chooser or this branch both leave selectedPath unchanged.
            if (selected.exists() && selected.isDirectory()) {
                selectedPath = selected.toPath();
                pathField.setText(selectedPath.toString());
                log.info("[UI] Path selected: {}", selectedPath);
            } else {
                JOptionPane.showMessageDialog(this, "Please select a valid folder", "Invalid Path", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    private void openHelp() {
        // openUrl reports failure by returning false; only then is the fallback dialog with the
        // URL and company email shown.
        if (!DesktopUtils.openUrl(SUPPORT_URL)) {
            log.error("[UI] Error opening help URL");
            JOptionPane.showMessageDialog(this,
                "Support URL: " + SUPPORT_URL + "\nEmail: " + AllData.getCompanyEmail(),
                "Help", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * The single confirm button dispatches on the checkbox at click time: checked creates the
     * request file, unchecked validates the pasted code.
     */
    private void onActivateClicked() {
        if (noAuthCodeCheckBox.isSelected()) {
            generateInfoFile();
        } else {
            activateWithCode();
        }
    }

    private void generateInfoFile() {
        String email = emailField.getText().trim();
        String orderId = orderIdField.getText().trim();

        log.info("[UI] Generate info file clicked");

        // Empty checks come first, so the format check below never sees a blank email; because of
        // the trim, input of only spaces counts as empty.
        if (email.isEmpty() || orderId.isEmpty()) {
            statusLabel.setText("✗ Please fill all fields");
            statusLabel.setForeground(UIConstants.CLR_RED);
            JOptionPane.showMessageDialog(this, "Email and Order ID are required", "Incomplete Form", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // A loose check for '@' only; the manager applies a stricter pattern and its IOException
        // message reaches the catch below, e.g. 'a@b' passes here but fails there.
        if (!email.contains("@")) {
            statusLabel.setText("✗ Invalid email format");
            statusLabel.setForeground(UIConstants.CLR_RED);
            JOptionPane.showMessageDialog(this, "Please enter a valid email address", "Invalid Email", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        try {
            // Disabled during the write, which runs on the event thread; both the success path and
            // the catch enable it again, so a failure cannot leave it stuck.
            activateButton.setEnabled(false);
            statusLabel.setText("Generating activation request...");
            statusLabel.setForeground(UIConstants.TEXT_SECONDARY);

            manager.generateInfoFile(email, orderId, selectedPath);

            statusLabel.setText("✓ File generated successfully!");
            statusLabel.setForeground(UIConstants.CLR_GREEN);

            // Recomputes the brand-based filename the manager writes, e.g. a brand constant BLUE
            // gives 'blue_activation.info'; the two must stay in sync or the dialog names the
            // wrong file.
            String brandName = com.teldatec.config.AllData.CURRENT_BRAND.name().toLowerCase();
            String infoFilename = brandName + "_activation.info";

            String message = "Activation request file has been created:\n\n" +
                "File: " + infoFilename + "\n" +
                "Location: " + selectedPath + "\n\n" +
                "Next steps:\n" +
                "1. Find the file in the location above\n" +
                "2. Email it to: " + com.teldatec.config.AllData.getCompanyEmail() + "\n" +
                "3. You will receive an activation code within 24-48 hours\n" +
                "4. Return here and paste the code to complete activation";

            JOptionPane.showMessageDialog(this, message, "File Generated Successfully", JOptionPane.INFORMATION_MESSAGE);

            log.info("[UI] Info file generated successfully at {}", selectedPath);

            // Locks the email and order fields after success so the form matches the file just
            // written; only the confirm button comes back, and another click rewrites the file
            // from the same inputs.
            emailField.setEditable(false);
            orderIdField.setEditable(false);
            activateButton.setEnabled(true);

        } catch (Exception e) {
            log.error("[UI] Error generating info file", e);
            statusLabel.setText("✗ Error: " + e.getMessage());
            statusLabel.setForeground(UIConstants.CLR_RED);
            JOptionPane.showMessageDialog(this, "Failed to generate file:\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            activateButton.setEnabled(true);
        }
    }

    private void activateWithCode() {
        String code = activationCodeField.getText().trim();
        log.info("[UI] Activate with code clicked");

        // The input is trimmed first, so a paste of only spaces is reported as empty rather than
        // as too short.
        if (code.isEmpty()) {
            statusLabel.setText("✗ Activation code required");
            statusLabel.setForeground(UIConstants.CLR_RED);
            JOptionPane.showMessageDialog(this, "Please paste your activation code", "Empty Code Field", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Rejects fewer than 10 characters before calling the manager, e.g. a 9-character paste
        // stops here; the manager itself only requires one non-blank character.
        if (code.length() < 10) {
            statusLabel.setText("✗ Code appears too short");
            statusLabel.setForeground(UIConstants.CLR_RED);
            JOptionPane.showMessageDialog(this, "Activation code appears incomplete.\nPlease verify you copied the entire code.",
                "Invalid Code Format", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        try {
            activateButton.setEnabled(false);
            statusLabel.setText("Validating code...");
            statusLabel.setForeground(UIConstants.TEXT_SECONDARY);

            // Sent to the manager with the code; the hidden field holds AllData's order value
            // unless it was edited.
            String orderId = orderIdField.getText().trim();
            // Returns the license type digit on success; every failure arrives as an exception
            // whose message text picks the dialog below.
            int licenseType = manager.activateWithCode(orderId, code);

            statusLabel.setText("✓ Activation successful!");
            statusLabel.setForeground(UIConstants.CLR_GREEN);

            // Maps the digit to a display name, e.g. a code ending in 3 shows 'Technical License'.
            String licenseTypeName = switch (licenseType) {
                case 1 -> "Single License";
                case 2 -> "Admin License";
                case 3 -> "Technical License";
                case 4 -> "Enterprise License";
                default -> "Unknown";
            };

            JOptionPane.showMessageDialog(this, "✓ " + AllData.getAppName() + "\n\nActivated Successfully!\n\nLicense Type: " + licenseTypeName,
                "Activation Complete", JOptionPane.INFORMATION_MESSAGE);

            log.info("[UI] Offline activation successful");

            // The callback runs before dispose, while this frame still exists, so the caller can
            // refresh its own state first.
            if (onSuccess != null) {
                onSuccess.run();
            }

            dispose();

        } catch (Exception e) {
            log.error("[UI] Error activating with code", e);
            String errorMsg = e.getMessage();

            // Routing depends on message text: the manager's hash-mismatch message contains
            // 'Hardware', so that case gets the different-computer dialog.
            if (errorMsg.contains("Hardware")) {
                statusLabel.setText("✗ This code is for a different computer");
                JOptionPane.showMessageDialog(this,
                    "This activation code was generated for a different computer.\n\n" +
                    "You need to:\n" +
                    "1. Use the original computer, OR\n" +
                    "2. Generate a new activation request on this computer\n\n" +
                    "Contact " + AllData.getCompanyEmail() + " for assistance.",
                    "Hardware ID Mismatch", JOptionPane.WARNING_MESSAGE);
            } else if (errorMsg.contains("Expired")) {
                // Matches a message containing 'Expired'; other failures, such as a non-digit last
                // character, fall through to the generic dialog.
                statusLabel.setText("✗ Activation code has expired");
                JOptionPane.showMessageDialog(this,
                    "Your activation code has expired (valid for 30 days only).\n\n" +
                    "Please:\n" +
                    "1. Generate a new activation request, OR\n" +
                    "2. Contact " + AllData.getCompanyEmail() + " for a new code",
                    "Code Expired", JOptionPane.WARNING_MESSAGE);
            } else {
                statusLabel.setText("✗ " + errorMsg);
                JOptionPane.showMessageDialog(this, "Activation failed:\n" + errorMsg, "Error", JOptionPane.ERROR_MESSAGE);
            }
            // The red colour and re-enabled button apply after all three branches, leaving the
            // form ready for another try.
            statusLabel.setForeground(UIConstants.CLR_RED);
            activateButton.setEnabled(true);
        }
    }

    /**
     * Shared by the Cancel button and the window close button; answering No or dismissing the
     * confirmation keeps the frame open, and onSuccess is not run on this path.
     */
    private void onCancel() {
        log.info("[UI] Cancel clicked");
        int response = JOptionPane.showConfirmDialog(this, "Are you sure you want to close offline activation?",
            "Close Offline Activation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (response == JOptionPane.YES_OPTION) {
            dispose();
        }
    }
}
