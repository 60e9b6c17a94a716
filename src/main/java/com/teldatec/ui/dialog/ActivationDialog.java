/*
 * Presents a modal window that collects an order ID and an activation key and passes them to the
 * activation manager, either for online activation or to build an offline request. The button
 * listeners read and trim the two text fields created in buildUI, check them, and report each
 * outcome in a message box. Only a successful online activation sets the success flag and closes
 * the window; failures and offline requests leave it open so the user can try again. Because the
 * dialog is modal, setVisible(true) blocks until it is disposed, and isActivationSuccess can be
 * read after that.
 */
package com.teldatec.ui.dialog;

import com.teldatec.activation.ActivationManager;
import com.teldatec.ui.FontManager;
import com.teldatec.ui.Lang;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Swing dialog for application activation.
 */
public class ActivationDialog extends JDialog {

    /**
     * Both submit paths hand the actual work to this collaborator; the dialog only validates input
     * and shows results.
     */
    private final ActivationManager activationManager;
    private JTextField orderIdField;
    private JTextField activationKeyField;
    /**
     * Starts false and becomes true only after activateOnline returns true; nothing resets it.
     */
    private boolean activationSuccess = false;

    public ActivationDialog(JFrame parent, ActivationManager activationManager) {
        // The true argument makes the dialog modal, so the caller of setVisible(true) waits until
        // dispose is called.
        super(parent, Lang.get("activation.title"), true);
        this.activationManager = activationManager;

        // Closing through the window frame disposes without touching the success flag, which has
        // the same effect as Cancel.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(500, 250);
        setLocationRelativeTo(parent);
        setResizable(false);

        buildUI();
    }

    private void buildUI() {
        // The label column is fixed at exactly 100 pixels, and the field column takes the rest of
        // the 500-pixel width.
        JPanel main = new JPanel(new MigLayout("fill, insets 20", "[100!][fill,grow]"));
        main.setBackground(Color.WHITE);

        // Order ID
        JLabel orderLabel = new JLabel(Lang.get("activation.order_id"));
        orderLabel.setFont(FontManager.getInstance().arial());
        main.add(orderLabel);

        orderIdField = new JTextField();
        orderIdField.setFont(FontManager.getInstance().derive(FontManager.getInstance().arial(), java.awt.Font.BOLD, 11f));
        main.add(orderIdField, "growx, wrap");

        // Activation Key
        JLabel keyLabel = new JLabel(Lang.get("activation.activation_key"));
        keyLabel.setFont(FontManager.getInstance().arial());
        main.add(keyLabel);

        activationKeyField = new JTextField();
        activationKeyField.setFont(FontManager.getInstance().derive(FontManager.getInstance().arial(), java.awt.Font.BOLD, 11f));
        main.add(activationKeyField, "growx, wrap, gapbottom 20");

        // Buttons
        JPanel btns = new JPanel(new MigLayout("fillx, insets 0", "[]push[]8[]8[]"));
        btns.setOpaque(false);

        JButton onlineBtn = new JButton(Lang.get("activation.online"));
        onlineBtn.addActionListener(e -> submitOnlineActivation());
        btns.add(onlineBtn);

        JButton offlineBtn = new JButton(Lang.get("activation.offline"));
        offlineBtn.addActionListener(e -> submitOfflineActivation());
        btns.add(offlineBtn);

        JButton cancelBtn = new JButton(Lang.get("activation.cancel"));
        cancelBtn.addActionListener(e -> dispose());
        btns.add(cancelBtn);

        main.add(btns, "growx, wrap");

        add(main, BorderLayout.CENTER);
    }

    private void submitOnlineActivation() {
        // Trimming makes whitespace-only input count as empty.
        String orderId = orderIdField.getText().trim();
        String activationKey = activationKeyField.getText().trim();

        // Both values are required; after the warning the dialog stays open with the entered text
        // intact.
        if (orderId.isEmpty() || activationKey.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                Lang.get("activation.enter_details"),
                Lang.get("activation.failed_title"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            // This runs on the Swing event thread from the button listener, so the window does not
            // respond until activateOnline returns.
            boolean success = activationManager.activateOnline(orderId, activationKey);
            if (success) {
                // The flag is set before dispose, so it is already true when the blocked
                // setVisible call returns.
                activationSuccess = true;
                // Short pause before showing the confirmation
                Thread.sleep(100);
                JOptionPane.showMessageDialog(this,
                    Lang.get("activation.activation_success"),
                    Lang.get("activation.success_title"),
                    JOptionPane.INFORMATION_MESSAGE);
                dispose();
            } else {
                // The dialog stays open so the user can correct the values and retry.
                JOptionPane.showMessageDialog(this,
                    Lang.get("activation.activation_failed"),
                    Lang.get("activation.failed_title"),
                    JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            // The exception text replaces the {0} placeholder in the localized template.
            JOptionPane.showMessageDialog(this,
                Lang.get("activation.error").replace("{0}", e.getMessage()),
                Lang.get("activation.failed_title"),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private void submitOfflineActivation() {
        // Only the order ID is needed here; the key field is ignored.
        String orderId = orderIdField.getText().trim();

        if (orderId.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                Lang.get("activation.enter_order"),
                Lang.get("activation.failed_title"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            // The user's home directory is passed as the second argument; the success flag is not
            // changed and the dialog stays open.
            activationManager.generateOfflineActivationRequest(orderId, System.getProperty("user.home"));

            JOptionPane.showMessageDialog(this,
                Lang.get("activation.request_generated"),
                Lang.get("activation.success_title"),
                JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                Lang.get("activation.error").replace("{0}", e.getMessage()),
                Lang.get("activation.failed_title"),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Meaningful once the modal dialog has closed; true only after a successful online activation.
     */
    public boolean isActivationSuccess() {
        return activationSuccess;
    }

    /**
     * Blocks until the dialog closes but returns nothing, so callers that need the result must
     * construct the dialog themselves and then call isActivationSuccess.
     */
    public static void show(JFrame parent, ActivationManager activationManager) {
        ActivationDialog dialog = new ActivationDialog(parent, activationManager);
        dialog.setVisible(true);
    }
}
