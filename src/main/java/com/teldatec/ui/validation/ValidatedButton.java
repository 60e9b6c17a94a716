/*
 * Wraps a button so that each click first runs its rules and only then performs an action.
 * validate runs the rules in the order added and returns either the first invalid result or a
 * success. On success the click listener calls the onValid consumer. On failure it calls the
 * onInvalid handler or shows a warning dialog with the first error. The rule list, handler and
 * dialog flag are all read at click time, so they can be configured after construction.
 */
package com.teldatec.ui.validation;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class ValidatedButton {
    private final JButton button;
    private final List<ValidationRule> validationRules = new ArrayList<>();
    private Consumer<ActionEvent> onValidAction;
    private Consumer<ValidationResult> onValidationFailed;
    private boolean showErrorDialog = true;
    
    public ValidatedButton(JButton button) {
        this.button = button;
        // The click listener is attached here at construction, before any rule or action is set,
        // and it reads those settings only when a click happens.
        setupButton();
    }
    
    private void setupButton() {
        button.addActionListener(e -> {
            ValidationResult result = validate();
            // With no onValid action set, a valid click does nothing.
            if (result.isValid()) {
                if (onValidAction != null) {
                    onValidAction.accept(e);
                }
            } else {
                // A non-null failure handler takes priority, so the dialog is skipped even if
                // showErrorDialog(true) is called after onInvalid.
                if (onValidationFailed != null) {
                    onValidationFailed.accept(result);
                } else if (showErrorDialog) {
                    showErrorDialog(result);
                }
            }
        });
    }
    
    public ValidatedButton addRule(ValidationRule rule) {
        validationRules.add(rule);
        return this;
    }
    
    public ValidatedButton addRules(ValidationRule... rules) {
        for (ValidationRule rule : rules) {
            validationRules.add(rule);
        }
        return this;
    }
    
    public ValidatedButton onValid(Consumer<ActionEvent> action) {
        this.onValidAction = action;
        return this;
    }
    
    public ValidatedButton onInvalid(Consumer<ValidationResult> handler) {
        this.onValidationFailed = handler;
        // Because the dialog flag is turned off here, onInvalid(null) leaves a failed click with
        // no feedback at all.
        this.showErrorDialog = false;
        return this;
    }
    
    public ValidatedButton showErrorDialog(boolean show) {
        this.showErrorDialog = show;
        return this;
    }
    
    /**
     * Returns the first failing rule's result unchanged; with no rules added, the result is always
     * success.
     */
    public ValidationResult validate() {
        for (ValidationRule rule : validationRules) {
            ValidationResult result = rule.validate();
            if (result.isInvalid()) {
                return result;
            }
        }
        return ValidationResult.success();
    }
    
    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }
    
    public boolean isEnabled() {
        return button.isEnabled();
    }
    
    public JButton getButton() {
        return button;
    }
    
    private void showErrorDialog(ValidationResult result) {
        // The dialog is placed relative to the button's parent container and shows the result's
        // first error as its message.
        JOptionPane.showMessageDialog(button.getParent(), 
            result.getFirstError(), 
            "Validation Error", 
            JOptionPane.WARNING_MESSAGE);
    }
}
