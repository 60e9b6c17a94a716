/*
 * Builds a two-tab Swing panel for activating without a network connection. One tab collects an
 * email, an order ID and a save folder and asks an OfflineActivationManager to write a request
 * file there. The other tab takes a code from support and asks the same manager to activate with
 * it. Both actions run synchronously in their button handlers and report to one shared status
 * label at the bottom, red on error and green on success. The chosen folder is kept in
 * selectedPath between clicks, and onSuccess runs only after a code activation completes without
 * an exception.
 */
package com.teldatec.activation;

import com.teldatec.ui.Lang;
import com.teldatec.ui.UIConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offline Activation Panel for manual activation workflow
 * Allows users to generate activation info files and activate with codes
 */
public class OfflineActivationPanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(OfflineActivationPanel.class);

    private JTabbedPane tabbedPane;
    private JTextField emailField;
    private JTextField orderIdField;
    private JLabel pathLabel;
    private JTextField activationCodeField;
    private JButton generateButton;
    private JButton activateButton;
    private JLabel statusLabel;

    /**
     * Folder the request file is written to. It is set to user.home while the generate tab is
     * built and replaced only by an approved chooser selection, so it is never null once the
     * constructor returns.
     */
    private Path selectedPath;
    /**
     * Created once from the license file path and used by both tabs, so request generation and
     * code activation act on the same license location.
     */
    private OfflineActivationManager manager;
    /**
     * May be null; activateWithCode checks it before running it.
     */
    private Runnable onSuccess;

    /**
     * initUI builds every component and seeds selectedPath, so each field the button handlers read
     * is populated before the panel can be shown.
     */
    public OfflineActivationPanel(Path licenseFile, Runnable onSuccess) {
        this.manager = new OfflineActivationManager(licenseFile);
        this.onSuccess = onSuccess;
        initUI();
    }

    private void initUI() {
        // The tabs fill the center and the status bar sits at the bottom, below whichever tab is
        // selected.
        setLayout(new BorderLayout(0, 0));
        setBackground(UIConstants.CONTENT_BG);
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        tabbedPane = new JTabbedPane();
        tabbedPane.setBackground(UIConstants.CONTENT_BG);

        // Tab 1: Generate Activation Info File
        tabbedPane.addTab(Lang.get("activation.offline"), createGeneratePanel());

        // Tab 2: Enter Activation Code
        tabbedPane.addTab(Lang.get("activation.online"), createActivatePanel());

        add(tabbedPane, BorderLayout.CENTER);

        // Status bar
        JPanel statusPanel = new JPanel();
        statusPanel.setOpaque(false);
        // Starts empty. Messages from both tabs are written here, so a message from one tab stays
        // visible after switching to the other.
        statusLabel = new JLabel("");
        statusLabel.setFont(UIConstants.FONT_SMALL);
        statusLabel.setForeground(UIConstants.TEXT_SECONDARY);
        statusPanel.add(statusLabel);
        add(statusPanel, BorderLayout.SOUTH);
    }

    /**
     * Create Generate Activation Info File tab
     */
    private JPanel createGeneratePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(UIConstants.CONTENT_BG);
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JLabel titleLabel = new JLabel("Generate Activation Request File");
        titleLabel.setFont(UIConstants.FONT_BODY_BOLD);
        titleLabel.setForeground(UIConstants.TEXT_PRIMARY);
        panel.add(titleLabel);
        panel.add(Box.createVerticalStrut(12));

        JLabel infoLabel = new JLabel("Send the generated .info file to support to receive your activation code");
        infoLabel.setFont(UIConstants.FONT_SMALL);
        infoLabel.setForeground(UIConstants.TEXT_SECONDARY);
        panel.add(infoLabel);
        panel.add(Box.createVerticalStrut(20));

        // Email field
        JLabel emailLabel = new JLabel("Email Address");
        emailLabel.setFont(UIConstants.FONT_BODY_BOLD);
        emailLabel.setForeground(UIConstants.TEXT_PRIMARY);
        panel.add(emailLabel);
        
        emailField = UIConstants.styledField("your@email.com");
        panel.add(emailField);
        panel.add(Box.createVerticalStrut(12));

        // Order ID field
        JLabel orderLabel = new JLabel("Order ID");
        orderLabel.setFont(UIConstants.FONT_BODY_BOLD);
        orderLabel.setForeground(UIConstants.TEXT_PRIMARY);
        panel.add(orderLabel);
        
        orderIdField = UIConstants.styledField("Enter your order ID");
        panel.add(orderIdField);
        panel.add(Box.createVerticalStrut(12));

        // Path selection
        JLabel pathSelectLabel = new JLabel("Save Location");
        pathSelectLabel.setFont(UIConstants.FONT_BODY_BOLD);
        pathSelectLabel.setForeground(UIConstants.TEXT_PRIMARY);
        panel.add(pathSelectLabel);

        JPanel pathPanel = new JPanel(new BorderLayout(10, 0));
        pathPanel.setOpaque(false);
        
        // The label and selectedPath are both seeded from user.home, so the folder shown matches
        // the one generateInfoFile will use until Browse changes both together.
        pathLabel = new JLabel(System.getProperty("user.home"));
        pathLabel.setFont(UIConstants.FONT_SMALL);
        pathLabel.setForeground(UIConstants.TEXT_SECONDARY);
        selectedPath = Paths.get(System.getProperty("user.home"));
        pathPanel.add(pathLabel, BorderLayout.CENTER);

        JButton browseButton = new JButton("Browse");
        browseButton.setFont(UIConstants.FONT_BODY);
        browseButton.setFocusPainted(false);
        browseButton.setPreferredSize(new Dimension(350, 32));
        browseButton.setMinimumSize(new Dimension(100, 32));
        // Handlers read the fields only at click time, so the order in which the components are
        // created does not matter to them.
        browseButton.addActionListener(e -> selectPath());
        pathPanel.add(browseButton, BorderLayout.EAST);
        
        panel.add(pathPanel);
        panel.add(Box.createVerticalStrut(20));

        // Generate button
        generateButton = new JButton("Generate Info File");
        generateButton.setFont(UIConstants.FONT_BODY_BOLD);
        generateButton.setFocusPainted(false);
        generateButton.addActionListener(e -> generateInfoFile());
        panel.add(generateButton);

        // Glue takes the leftover vertical space, so the fields stay packed at the top of the tab
        // instead of being spread out by BoxLayout.
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Create Enter Activation Code tab
     */
    private JPanel createActivatePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(UIConstants.CONTENT_BG);
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JLabel titleLabel = new JLabel("Enter Activation Code");
        titleLabel.setFont(UIConstants.FONT_BODY_BOLD);
        titleLabel.setForeground(UIConstants.TEXT_PRIMARY);
        panel.add(titleLabel);
        panel.add(Box.createVerticalStrut(12));

        JLabel infoLabel = new JLabel("Paste the activation code you received from support");
        infoLabel.setFont(UIConstants.FONT_SMALL);
        infoLabel.setForeground(UIConstants.TEXT_SECONDARY);
        panel.add(infoLabel);
        panel.add(Box.createVerticalStrut(20));

        // Activation code field
        JLabel codeLabel = new JLabel("Activation Code");
        codeLabel.setFont(UIConstants.FONT_BODY_BOLD);
        codeLabel.setForeground(UIConstants.TEXT_PRIMARY);
        panel.add(codeLabel);

        activationCodeField = new JTextField();
        activationCodeField.setFont(UIConstants.FONT_BODY_BOLD);
        activationCodeField.setBackground(new Color(241, 245, 249));
        activationCodeField.setCaretColor(UIConstants.TEXT_PRIMARY);
        activationCodeField.setBorder(BorderFactory.createLineBorder(new Color(200, 200, 200)));
        panel.add(activationCodeField);
        panel.add(Box.createVerticalStrut(20));

        // Activate button
        activateButton = new JButton("Activate Software");
        activateButton.setFont(UIConstants.FONT_BODY_BOLD);
        activateButton.setFocusPainted(false);
        activateButton.addActionListener(e -> activateWithCode());
        panel.add(activateButton);

        // Same glue as on the generate tab, keeping the code field and button at the top.
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Select path for saving activation info file
     */
    private void selectPath() {
        // Opens at the file-system view's home directory rather than at selectedPath, so an
        // earlier choice is not reopened. DIRECTORIES_ONLY makes the result a folder, not a file
        // name.
        JFileChooser chooser = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // Cancelling or closing the chooser leaves selectedPath and the label unchanged.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            selectedPath = chooser.getSelectedFile().toPath();
            pathLabel.setText(selectedPath.toString());
        }
    }

    /**
     * Generate activation info file
     */
    private void generateInfoFile() {
        // Both inputs are trimmed, so entries made only of spaces count as empty and are rejected
        // below.
        String email = emailField.getText().trim();
        String orderId = orderIdField.getText().trim();

        // The empty check runs first, so with both fields blank the user sees the 'required'
        // message, not the email one.
        if (email.isEmpty() || orderId.isEmpty()) {
            statusLabel.setText("ERROR: Email and Order ID required");
            statusLabel.setForeground(new Color(220, 53, 69));
            return;
        }

        // Only the presence of '@' is checked. For example, 'a@b' and even a lone '@' pass, while
        // 'user.example.com' is rejected.
        if (!email.contains("@")) {
            statusLabel.setText("ERROR: Invalid email address");
            statusLabel.setForeground(new Color(220, 53, 69));
            return;
        }

        try {
            // Any exception from the manager is caught below. The success text and dialog are
            // reached only if this call returns normally.
            manager.generateInfoFile(email, orderId, selectedPath);
            statusLabel.setText("SUCCESS: Info file generated at " + selectedPath);
            statusLabel.setForeground(new Color(40, 167, 69));
            
            // The modal dialog opens after the status label is already green and blocks until
            // dismissed.
            JOptionPane.showMessageDialog(this,
                "Activation info file has been created at:\n\n" + selectedPath + "\n\n" +
                "Please email 'examplesoft_activation.info' to support@examplesoft.example",
                "File Generated",
                JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            // The full stack trace goes to the log, while the user sees only the exception
            // message. A null message would show as 'ERROR: null'.
            log.error("Error generating info file", e);
            statusLabel.setText("ERROR: " + e.getMessage());
            statusLabel.setForeground(new Color(220, 53, 69));
        }
    }

    /**
     * Activate with user-entered code
     */
    private void activateWithCode() {
        // The code is trimmed before use, so pasted leading or trailing spaces are not sent to the
        // manager.
        String code = activationCodeField.getText().trim();

        if (code.isEmpty()) {
            statusLabel.setText("ERROR: Activation code required");
            statusLabel.setForeground(new Color(220, 53, 69));
            return;
        }

        try {
            // The order ID is asked for only after a non-empty code, through a modal prompt. This
            // tab has no order field of its own and does not read the one on the generate tab.
            String orderId = JOptionPane.showInputDialog(this, "Enter your Order ID:");
            // Cancelling the prompt yields null, and an empty reply is rejected too. Both return
            // silently, leaving the status bar as it was.
            if (orderId == null || orderId.isEmpty()) {
                return;
            }

            // Reached only with both values present. If the manager throws, the catch reports the
            // error and onSuccess does not run.
            manager.activateWithCode(orderId, code);
            statusLabel.setText("SUCCESS: Software activated!");
            statusLabel.setForeground(new Color(40, 167, 69));

            JOptionPane.showMessageDialog(this,
                "Software activated successfully!",
                "Activation Complete",
                JOptionPane.INFORMATION_MESSAGE);

            // Runs after the modal confirmation has been dismissed.
            if (onSuccess != null) {
                onSuccess.run();
            }
        } catch (Exception e) {
            // Unlike generation failures, activation failures are shown in an error dialog as well
            // as in the status bar.
            log.error("Error activating with code", e);
            statusLabel.setText("ERROR: " + e.getMessage());
            statusLabel.setForeground(new Color(220, 53, 69));
            JOptionPane.showMessageDialog(this,
                "Activation failed: " + e.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
