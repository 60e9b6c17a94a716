/*
 * Shows the activation window with order ID and activation key fields and buttons for online
 * activation, offline activation and cancel. Online activation validates the fields and disables
 * the two activation buttons. It then calls ActivationService on a daemon thread and switches back
 * to the Swing event thread. There it either writes the license through LicenseManager, runs
 * onSuccess and disposes the frame, or reports failure and re-enables the buttons. Offline
 * activation hides this frame behind an OfflineActivationFrame that gets the same license file
 * path. Title-bar close and Cancel both go through closeWindow.
 */
package com.teldatec.activation;

import com.teldatec.config.AllData;
import com.teldatec.ui.Lang;
import com.teldatec.ui.UIConstants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activation window
 * Activates license online using Order ID and Activation Key, or opens offline activation
 */
public class OnlineActivation extends JFrame {
    private static final Logger log = LoggerFactory.getLogger(OnlineActivation.class);

    private JTextField orderIdField, activationKeyField;
    private JButton onlineButton, offlineButton, cancelButton;
    private JLabel statusLabel;

    private ActivationService activationService;
    private LicenseManager licenseManager;
    /**
     * Kept only to hand to OfflineActivationFrame. Online success writes through licenseManager,
     * which was built from the same path.
     */
    private Path licenseFile;
    private Runnable onSuccess;
    private Runnable onCancel;

    public OnlineActivation(String activationUrl, Path licenseFile, Runnable onSuccess, Runnable onCancel) {
        this.activationService = new ActivationService(activationUrl);
        this.licenseFile = licenseFile;
        this.licenseManager = new LicenseManager(licenseFile);
        this.onSuccess = onSuccess;
        this.onCancel = onCancel;

        log.info("[UI] Initializing Online Activation Frame...");
        initUI();
    }

    private void initUI() {
        setTitle(AllData.getAppName() + " - " + Lang.get("activation.title"));
        // Title-bar close does nothing by itself. The listener below sends it to closeWindow, so
        // onCancel runs exactly as with the Cancel button.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setSize(650, 295);
        setLocationRelativeTo(null);
        setResizable(false);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });

        // The 20-pixel vertical gap separates the header, form and button rows.
        JPanel mainPanel = new JPanel(new BorderLayout(0, 20));
        mainPanel.setBackground(UIConstants.CONTENT_BG);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // Header
        JPanel headerPanel = new JPanel();
        headerPanel.setOpaque(false);
        JLabel titleLabel = new JLabel(Lang.get("activation.title"));
        titleLabel.setFont(UIConstants.FONT_HEADING);
        titleLabel.setForeground(UIConstants.TEXT_PRIMARY);
        headerPanel.add(titleLabel);
        mainPanel.add(headerPanel, BorderLayout.NORTH);

        // Form Panel
        JPanel formPanel = new JPanel();
        formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.Y_AXIS));
        formPanel.setOpaque(false);

        JLabel orderLabel = new JLabel(Lang.get("activation.order_id"));
        orderLabel.setFont(UIConstants.FONT_BODY_BOLD);
        orderLabel.setForeground(UIConstants.TEXT_PRIMARY);
        // Every child of the Y-axis BoxLayout gets LEFT_ALIGNMENT. BoxLayout lines children up by
        // their alignmentX, so mixing values would shift labels away from their fields.
        orderLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        formPanel.add(orderLabel);
        
        orderIdField = createStyledField("");
        orderIdField.setAlignmentX(Component.LEFT_ALIGNMENT);
        formPanel.add(orderIdField);
        formPanel.add(Box.createVerticalStrut(10));

        JLabel keyLabel = new JLabel(Lang.get("activation.activation_key"));
        keyLabel.setFont(UIConstants.FONT_BODY_BOLD);
        keyLabel.setForeground(UIConstants.TEXT_PRIMARY);
        keyLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        formPanel.add(keyLabel);
        
        activationKeyField = createStyledField("");
        activationKeyField.setAlignmentX(Component.LEFT_ALIGNMENT);
        formPanel.add(activationKeyField);
        formPanel.add(Box.createVerticalStrut(12));

        // Status Label
        statusLabel = new JLabel(Lang.get("btn.ok"));
        statusLabel.setFont(UIConstants.FONT_SMALL);
        statusLabel.setForeground(UIConstants.TEXT_SECONDARY);
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        formPanel.add(statusLabel);

        mainPanel.add(formPanel, BorderLayout.CENTER);

        // Button Panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        buttonPanel.setOpaque(false);

        onlineButton = UIConstants.primaryButton(Lang.get("activation.online"));
        onlineButton.addActionListener(e -> onOnlineActivation());
        buttonPanel.add(onlineButton);

        offlineButton = UIConstants.outlineButton(Lang.get("activation.offline"));
        offlineButton.addActionListener(e -> onOfflineActivation());
        buttonPanel.add(offlineButton);

        cancelButton = UIConstants.outlineButton(Lang.get("btn.cancel"));
        cancelButton.addActionListener(e -> closeWindow());
        buttonPanel.add(cancelButton);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
        log.info("[UI] Online Activation Frame initialized successfully");
    }

    /**
     * Creates a styled input field with a fixed height of 32 pixels.
     */
    private JTextField createStyledField(String placeholder) {
        JTextField field = UIConstants.styledField(placeholder);
        field.setPreferredSize(new Dimension(400, 32));
        // An unbounded maximum width lets BoxLayout stretch the field across the form. The
        // 32-pixel maximum height stops it from growing taller when the form has spare space.
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        return field;
    }

    /**
     * Shared by Cancel and the title-bar close. onCancel may be null, and it runs before dispose
     * while the frame is still displayable.
     */
    private void closeWindow() {
        log.info("[UI] Close button clicked");
        if (onCancel != null) {
            onCancel.run();
        }
        dispose();
    }

    private void onOnlineActivation() {
        // The trimmed values are captured here, on the event thread, and used unchanged by the
        // background call and by the later license write.
        String orderId = orderIdField.getText().trim();
        String activationKey = activationKeyField.getText().trim();

        log.info("[UI] Online Activation button clicked");

        if (orderId.isEmpty() || activationKey.isEmpty()) {
            log.warn("[UI] Validation failed: Missing fields");
            statusLabel.setText(Lang.get("activation.enter_details"));
            statusLabel.setForeground(UIConstants.CLR_RED);
            // The dialog uses the error title with an information icon. Returning here leaves both
            // activation buttons enabled.
            JOptionPane.showMessageDialog(this,
                    Lang.get("activation.enter_details"),
                    Lang.get("dlg.error_title"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        log.info("[UI] Validation passed, starting online activation...");
        // Only the two activation buttons are disabled, so Cancel stays usable while the request
        // is running. Every non-success path below enables them again.
        onlineButton.setEnabled(false);
        offlineButton.setEnabled(false);
        statusLabel.setText("Contacting activation server...");
        statusLabel.setForeground(UIConstants.TEXT_SECONDARY);

        // Run activation in background thread
        Thread activationThread = new Thread(() -> {
            try {
                ActivationService.ActivationResponse response = 
                    activationService.activate(orderId, activationKey);

                SwingUtilities.invokeLater(() -> {
                    // A reply with isLicenseSuccess false is a normal response, not an exception,
                    // and is handled in the else branch.
                    if (response.isLicenseSuccess()) {
                        log.info("[UI] Online activation successful: {}", response.getLicenseType());
                        statusLabel.setText("✓ " + Lang.get("activation.activation_success"));
                        statusLabel.setForeground(UIConstants.CLR_GREEN);

                        // Write license file
                        licenseManager.writeLicense(orderId, activationKey, response.getLicenseType());

                        // The license is already written when this dialog opens. String.replace
                        // swaps every {0} in the localized text for the license type.
                        JOptionPane.showMessageDialog(this,
                                Lang.get("dlg.activated").replace("{0}", response.getLicenseType()),
                                Lang.get("dlg.activated_title"),
                                JOptionPane.INFORMATION_MESSAGE);

                        // Runs after the modal dialog closes and before dispose. The buttons are
                        // not re-enabled on this path because the frame goes away.
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                        dispose();
                    } else {
                        // The server's message only goes to the log; the user sees the generic
                        // failure text.
                        log.warn("[UI] Online activation failed: {}", response.message);
                        statusLabel.setText("✗ " + Lang.get("activation.activation_failed"));
                        statusLabel.setForeground(UIConstants.CLR_RED);
                        JOptionPane.showMessageDialog(this,
                                Lang.get("activation.activation_failed"),
                                Lang.get("dlg.error_title"),
                                JOptionPane.WARNING_MESSAGE);
                        onlineButton.setEnabled(true);
                        offlineButton.setEnabled(true);
                    }
                });
            } catch (Exception e) {
                // Covers exceptions thrown by activate itself. The localized error text has its
                // {0} filled with the exception message.
                log.error("[UI] Online activation error", e);
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("✗ " + Lang.get("activation.error").replace("{0}", e.getMessage()));
                    statusLabel.setForeground(UIConstants.CLR_RED);
                    JOptionPane.showMessageDialog(this,
                            Lang.get("activation.error").replace("{0}", e.getMessage()),
                            Lang.get("dlg.error_title"),
                            JOptionPane.ERROR_MESSAGE);
                    onlineButton.setEnabled(true);
                    offlineButton.setEnabled(true);
                });
            }
        });
        // Daemon, so a pending request cannot keep the JVM alive once all non-daemon threads have
        // ended.
        activationThread.setDaemon(true);
        activationThread.start();
    }

    private void onOfflineActivation() {
        log.info("[UI] Offline Activation button clicked");
        
        // Hide this window and open the Offline Activation Frame; an activation there ends this
        // window too, and closing it without one shows this window again.
        OfflineActivationFrame offlineFrame = new OfflineActivationFrame(licenseFile, () -> {
            if (onSuccess != null) {
                onSuccess.run();
            }
            dispose();
        });
        offlineFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // isDisplayable turns false once the success callback has disposed this frame,
                // which is what stops it from reappearing when the offline frame closes.
                if (isDisplayable()) {
                    setVisible(true);
                }
            }
        });
        offlineFrame.setLocationRelativeTo(null);
        offlineFrame.setVisible(true);
        // Hidden, not disposed, so the typed order ID and key survive until the frame is shown
        // again.
        setVisible(false);
    }
}
