/*
 * Keeps a button's enabled state in step with a list of rules. updateButtonState runs the rules in
 * the order they were added and enables the button only if none of them reports invalid. The watch
 * methods attach listeners to a text field, combo box or check box, so each edit, selection or
 * toggle runs that check again. initialize sets the state once before any event arrives. Each
 * fluent method returns the same instance, so calls can be chained.
 */
package com.teldatec.ui.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ButtonValidator {
    private final JButton button;
    /**
     * Checked in insertion order, and evaluation stops at the first invalid result, so later rules
     * are not run once one fails.
     */
    private final List<ValidationRule> stateRules = new ArrayList<>();
    private final Map<JComponent, Supplier<String>> componentGetters = new HashMap<>();
    
    public ButtonValidator(JButton button) {
        this.button = button;
    }
    
    public static ButtonValidator of(JButton button) {
        return new ButtonValidator(button);
    }
    
    public ButtonValidator requires(ValidationRule rule) {
        stateRules.add(rule);
        return this;
    }
    
    public ButtonValidator watchField(JTextField field, ValidationRule rule) {
        componentGetters.put(field, () -> field.getText());
        
        // All three document callbacks re-evaluate the rules, so inserting, removing or changing
        // attributes of the text each refreshes the button.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { updateButtonState(); }
            @Override
            public void removeUpdate(DocumentEvent e) { updateButtonState(); }
            @Override
            public void changedUpdate(DocumentEvent e) { updateButtonState(); }
        });
        
        return this;
    }
    
    public ButtonValidator watchComboBox(JComboBox<?> comboBox, ValidationRule rule) {
        componentGetters.put(comboBox, () -> comboBox.getSelectedItem() != null ? "selected" : "");
        // Action events fire when the selection changes, and each one re-runs every rule up to the
        // first failure.
        comboBox.addActionListener(e -> updateButtonState());
        return this;
    }
    
    public ButtonValidator watchCheckBox(JCheckBox checkBox, ValidationRule rule) {
        componentGetters.put(checkBox, () -> checkBox.isSelected() ? "checked" : "");
        checkBox.addActionListener(e -> updateButtonState());
        return this;
    }
    
    public void updateButtonState() {
        boolean allValid = true;
        // With no rules, allValid stays true and the button is enabled. With rule A valid and rule
        // B invalid, B disables the button and any rule after B is never run.
        for (ValidationRule rule : stateRules) {
            ValidationResult result = rule.validate();
            if (result.isInvalid()) {
                allValid = false;
                break;
            }
        }
        button.setEnabled(allValid);
    }
    
    /**
     * Needed once after setup because the listeners only react to later changes; until it runs,
     * the button keeps whatever enabled state it already had.
     */
    public void initialize() {
        updateButtonState();
    }
}
