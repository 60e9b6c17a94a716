/*
 * Static helpers that wire common screen buttons to fixed rule lists. Most of them return a
 * ValidatedButton, which validates on click and shows a warning dialog with the first failing
 * message; when every rule passes, it runs the given Runnable. setupDynamicConversionButton
 * instead returns a ButtonValidator, which enables or disables the button as the fields and format
 * selection change. The order of each rule list decides which message the user sees, because
 * checking stops at the first failure.
 */
package com.teldatec.ui.validation;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ValidationUtils {

    /**
     * The Runnable is wrapped so the click's ActionEvent is ignored. No onInvalid handler is set,
     * so a failed click shows the warning dialog.
     */
    public static ValidatedButton setupConversionButton(
            JButton button,
            JTextField inputFileField,
            JTextField outputDirField,
            JComboBox<?> outputFormatCombo,
            Runnable onValid) {

        // An empty input field fails notEmpty with "Input file", and fileExists is never run. A
        // missing output folder fails directoryExists first, so directoryWritable only ever checks
        // an existing directory here.
        return new ValidatedButton(button)
                .addRules(
                        ValidationRule.notEmpty(inputFileField::getText, "Input file"),
                        ValidationRule.fileExists(inputFileField::getText),
                        ValidationRule.notEmpty(outputDirField::getText, "Output directory"),
                        ValidationRule.directoryExists(outputDirField::getText),
                        ValidationRule.directoryWritable(outputDirField::getText),
                        ValidationRule.notNull(outputFormatCombo::getSelectedItem, "Output format")
                )
                .onValid(e -> onValid.run())
                .showErrorDialog(true);
    }

    public static ButtonValidator setupDynamicConversionButton(
            JButton button,
            JTextField inputFileField,
            JTextField outputDirField,
            JComboBox<?> outputFormatCombo) {

        // Same six rules as the click-time version, but run again on each change, which includes
        // filesystem lookups for both paths.
        ButtonValidator validator = ButtonValidator.of(button)
                .requires(ValidationRule.notEmpty(inputFileField::getText, "Input file"))
                .requires(ValidationRule.fileExists(inputFileField::getText))
                .requires(ValidationRule.notEmpty(outputDirField::getText, "Output directory"))
                .requires(ValidationRule.directoryExists(outputDirField::getText))
                .requires(ValidationRule.directoryWritable(outputDirField::getText))
                .requires(ValidationRule.notNull(outputFormatCombo::getSelectedItem, "Output format"));

        // Update button state when any field changes
        inputFileField.getDocument().addDocumentListener(
                new SimpleDocumentListener(() -> validator.updateButtonState())
        );

        // Both text fields feed the same validator, so a change in either one re-evaluates every
        // rule, not just the rules for that field.
        outputDirField.getDocument().addDocumentListener(
                new SimpleDocumentListener(() -> validator.updateButtonState())
        );

        // Format selection changes re-run the rules too. The initialize call that follows sets the
        // starting state, so a form that opens with empty fields shows the button disabled.
        outputFormatCombo.addActionListener(e -> validator.updateButtonState());

        // Initial state
        validator.initialize();

        return validator;
    }

    public static ValidatedButton setupFileButton(
            JButton button,
            JTextField fileField,
            Runnable onValid) {

        // Only two checks here: a blank field reports "File", and a missing path or a directory
        // fails with the matching fileExists message.
        return new ValidatedButton(button)
                .addRules(
                        ValidationRule.notEmpty(fileField::getText, "File"),
                        ValidationRule.fileExists(fileField::getText)
                )
                .onValid(e -> onValid.run())
                .showErrorDialog(true);
    }

    public static ValidatedButton setupBatchConversionButton(
            JButton button,
            JTable fileTable,
            JTextField outputDirField,
            JComboBox<?> outputFormatCombo,
            Runnable onValid) {

        // The first rule counts every row in the table, not the selected ones, so any listed file
        // satisfies it; an empty table fails with the "No files selected" message.
        return new ValidatedButton(button)
                .addRules(
                        () -> fileTable.getRowCount() > 0
                                ? ValidationResult.success()
                                : ValidationResult.error("No files selected for conversion"),
                        ValidationRule.notEmpty(outputDirField::getText, "Output directory"),
                        ValidationRule.directoryExists(outputDirField::getText),
                        ValidationRule.directoryWritable(outputDirField::getText),
                        ValidationRule.notNull(outputFormatCombo::getSelectedItem, "Output format")
                )
                .onValid(e -> onValid.run())
                .showErrorDialog(true);
    }

    public static ValidatedButton setupDeleteButton(
            JButton button,
            JTable table,
            Runnable onValid) {

        // getSelectedRow returns -1 when nothing is selected, which fails the rule. With several
        // rows selected it returns the first one, and the rule passes.
        return new ValidatedButton(button)
                .addRules(
                        () -> table.getSelectedRow() >= 0
                                ? ValidationResult.success()
                                : ValidationResult.error("Please select a row to delete")
                )
                .onValid(e -> onValid.run())
                .showErrorDialog(true);
    }

    public static ValidatedButton setupExportButton(
            JButton button,
            JTextField outputPathField,
            Runnable onValid) {

        // There is no directoryExists rule here, so a folder that does not exist yet passes as
        // long as its parent exists and is writable, for example C:\exports\new under a writable
        // C:\exports.
        return new ValidatedButton(button)
                .addRules(
                        ValidationRule.notEmpty(outputPathField::getText, "Export path"),
                        ValidationRule.directoryWritable(outputPathField::getText)
                )
                .onValid(e -> onValid.run())
                .showErrorDialog(true);
    }
}
