/*
 * Defines a single-method validation contract, together with static factories that build common
 * rules as lambdas. Each factory captures a supplier and calls it inside validate, so the value is
 * read fresh on every check, not when the rule is built. A rule reports a problem through
 * ValidationResult.error with a message and otherwise returns ValidationResult.success. all and
 * any combine other rules by running them in order. all stops at the first failure and any stops
 * at the first success.
 */
package com.teldatec.ui.validation;

import java.io.File;
import java.util.function.Supplier;

public interface ValidationRule {
    ValidationResult validate();
    
    static ValidationRule notEmpty(Supplier<String> valueSupplier, String fieldName) {
        return () -> {
            String value = valueSupplier.get();
            // Whitespace-only input counts as empty: "   " trims to "" and fails. The error
            // message is the field name exactly as passed in.
            if (value == null || value.trim().isEmpty()) {
                return ValidationResult.error(fieldName);
            }
            return ValidationResult.success();
        };
    }
    
    static ValidationRule notEmptyOrPlaceholder(Supplier<String> valueSupplier, String fieldName, String... placeholders) {
        return () -> {
            String value = valueSupplier.get();
            if (value == null || value.trim().isEmpty()) {
                return ValidationResult.error(fieldName);
            }
            for (String placeholder : placeholders) {
                // Placeholders are compared exactly and case-sensitively against the untrimmed
                // value, so " Select" does not match a placeholder of "Select".
                if (value.equals(placeholder)) {
                    return ValidationResult.error(fieldName);
                }
            }
            return ValidationResult.success();
        };
    }
    
    static ValidationRule fileExists(Supplier<String> pathSupplier) {
        return () -> {
            String path = pathSupplier.get();
            if (path == null || path.trim().isEmpty()) {
                return ValidationResult.error("File path cannot be empty");
            }
            
            File file = new File(path);
            // The checks go from existence to type, so a path naming an existing directory passes
            // this test and then fails with "Path is not a file".
            if (!file.exists()) {
                return ValidationResult.error("File does not exist: " + path);
            }
            if (!file.isFile()) {
                return ValidationResult.error("Path is not a file: " + path);
            }
            return ValidationResult.success();
        };
    }
    
    static ValidationRule directoryExists(Supplier<String> pathSupplier) {
        return () -> {
            String path = pathSupplier.get();
            if (path == null || path.trim().isEmpty()) {
                return ValidationResult.error("Directory path cannot be empty");
            }
            
            File dir = new File(path);
            if (!dir.exists()) {
                return ValidationResult.error("Directory does not exist: " + path);
            }
            if (!dir.isDirectory()) {
                return ValidationResult.error("Path is not a directory: " + path);
            }
            return ValidationResult.success();
        };
    }

    static ValidationRule directoryWritable(Supplier<String> pathSupplier) {
        return () -> {
            String path = pathSupplier.get();
            if (path == null || path.trim().isEmpty()) {
                return ValidationResult.error("✗ Directory path cannot be empty");
            }
            
            File dir = new File(path);
            // getParentFile returns null for a bare name with no separator, such as "out", and
            // that case falls into the parent-does-not-exist branch.
            File parent = dir.getParentFile();
            
            // If directory doesn't exist, check if parent is writable
            if (!dir.exists()) {
                // Only one level up is checked. A missing directory passes when its parent exists
                // and is writable. For C:\a\b\c with C:\a\b missing, the rule fails even if C:\a
                // is writable.
                if (parent != null && parent.exists()) {
                    if (!parent.canWrite()) {
                        return ValidationResult.error("✗ No write permission in: " + parent.getAbsolutePath());
                    }
                    // Parent is writable, we can create the directory
                    return ValidationResult.success();
                } else {
                    return ValidationResult.error("✗ Parent directory does not exist: " + path);
                }
            }
            
            // Reached only when the path exists, so an existing regular file is rejected here
            // before the write check.
            if (!dir.isDirectory()) {
                return ValidationResult.error("✗ Path is not a directory: " + path);
            }

            // Directory exists, check if it's writable
            if (!dir.canWrite()) {
                return ValidationResult.error("✗ No write permission for: " + path);
            }
            
            return ValidationResult.success();
        };
    }
    
    static ValidationRule notNull(Supplier<Object> valueSupplier, String fieldName) {
        return () -> {
            Object value = valueSupplier.get();
            if (value == null) {
                // The field name gets " must be selected" appended, giving for example "Output
                // format must be selected".
                return ValidationResult.error(fieldName + " must be selected");
            }
            return ValidationResult.success();
        };
    }
    
    static ValidationRule custom(Supplier<Boolean> conditionSupplier, String errorMessage) {
        return () -> {
            // The Boolean is unboxed here, so a supplier that returns null throws
            // NullPointerException instead of producing an error result.
            if (!conditionSupplier.get()) {
                return ValidationResult.error(errorMessage);
            }
            return ValidationResult.success();
        };
    }

    static ValidationRule validWindowsPath(Supplier<String> pathSupplier) {
        return () -> {
            String path = pathSupplier.get();
            if (path == null || path.trim().isEmpty()) {
                return ValidationResult.success(); // Allow empty, other rules will catch it
            }
            
            // Check for invalid characters, skipping the colon of a drive prefix such as "C:"
            String checked = path.length() >= 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
                    ? path.substring(2) : path;
            // With the drive prefix skipped, "C:\data" is checked as "\data" and passes, while
            // "C:\a:b" leaves "\a:b" and fails on ':'. Characters are tested in array order, so
            // "a?b*" reports '?'.
            String[] invalidChars = {"<", ">", ":", "\"", "|", "?", "*"};
            for (String invalidChar : invalidChars) {
                if (checked.contains(invalidChar)) {
                    return ValidationResult.error("✗ Invalid character in path: '" + invalidChar + "'");
                }
            }
            
            // Check if path ends with backslash (except a drive root such as C:\ or D:\)
            if (path.endsWith("\\") && !path.matches("[A-Za-z]:\\\\")) {
                // "D:\" matches the drive-root pattern and is allowed, while "C:\out\" ends with a
                // backslash and is rejected.
                return ValidationResult.error("✗ Path cannot end with backslash");
            }
            
            return ValidationResult.success();
        };
    }
    
    static ValidationRule all(ValidationRule... rules) {
        return () -> {
            // With no rules given, the combination succeeds; otherwise the first non-valid result
            // is returned as it is.
            for (ValidationRule rule : rules) {
                ValidationResult result = rule.validate();
                if (!result.isValid()) {
                    return result;
                }
            }
            return ValidationResult.success();
        };
    }
    
    static ValidationRule any(ValidationRule... rules) {
        return () -> {
            for (ValidationRule rule : rules) {
                ValidationResult result = rule.validate();
                if (result.isValid()) {
                    return result;
                }
            }
            // Also reached when no rules are given, so an empty any always fails.
            return ValidationResult.error("None of the conditions were met");
        };
    }
}
