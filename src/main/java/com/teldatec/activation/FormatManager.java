package com.teldatec.activation;

import com.teldatec.config.AllData;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Format Manager
 *
 * <p>High-level manager for format access control and UI integration
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>Check format access permissions</li>
 *   <li>Filter format lists based on license</li>
 *   <li>Provide format availability info to UI</li>
 *   <li>Handle format restriction errors</li>
 *   <li>Show upgrade suggestions</li>
 * </ul>
 *
 * <p>Usage:
 * <pre>
 * FormatManager formatMgr = new FormatManager(activationManager);
 *
 * // Check if conversion is allowed
 * if (!formatMgr.canPerformConversion(InputFormat.PDF, OutputFormat.DOCX)) {
 *     showError(formatMgr.getConversionError(InputFormat.PDF, OutputFormat.DOCX));
 * }
 *
 * // Get available formats for UI
 * Set<InputFormat> availableInputs = formatMgr.getAvailableInputFormats();
 * Set<OutputFormat> availableOutputs = formatMgr.getAvailableOutputFormats();
 * </pre>
 */
public class FormatManager {

    private static final Logger log = LoggerFactory.getLogger(FormatManager.class);

    /**
     * The license type is never cached. Every check asks activationManager again, so activation or
     * deactivation applies on the next call.
     */
    private final ActivationManager activationManager;

    public FormatManager(ActivationManager activationManager) {
        this.activationManager = activationManager;
        // Every new instance calls FormatRestriction.printAllRestrictions, so creating one per
        // check repeats that output.
        log.info("[Manager] Format manager initialized");

        // Print restriction matrix for audit
        FormatRestriction.printAllRestrictions();
    }

    // ==================== CORE CHECKS ====================

    /**
     * Check if conversion is allowed with current license
     *
     * @param input Input format
     * @param output Output format
     * @return true if both formats are allowed
     */
    public boolean canPerformConversion(InputFormat input, OutputFormat output) {
        LicenseType license = activationManager.getLicenseType();

        // Both formats are always evaluated, and the result is logged at info level on every
        // check.
        boolean inputAllowed = FormatRestriction.isInputFormatAllowed(license, input);
        boolean outputAllowed = FormatRestriction.isOutputFormatAllowed(license, output);

        boolean allowed = inputAllowed && outputAllowed;

        log.info("[Manager] Conversion check {} \u2192 {} for {}: {}",
            input, output, license.getDisplayName(),
            allowed ? "ALLOWED" : "DENIED");

        return allowed;
    }

    /**
     * Get all available input formats for current license
     *
     * @return Set of allowed input formats
     */
    public Set<InputFormat> getAvailableInputFormats() {
        LicenseType license = activationManager.getLicenseType();
        Set<InputFormat> formats = FormatRestriction.getAllowedInputFormats(license);

        log.info("[Manager] Available input formats for {}: {}",
            license.getDisplayName(), formats.size());

        return formats;
    }

    /**
     * Get all available output formats for current license
     *
     * @return Set of allowed output formats
     */
    public Set<OutputFormat> getAvailableOutputFormats() {
        LicenseType license = activationManager.getLicenseType();
        Set<OutputFormat> formats = FormatRestriction.getAllowedOutputFormats(license);

        log.info("[Manager] Available output formats for {}: {}",
            license.getDisplayName(), formats.size());

        return formats;
    }

    /**
     * Check if a specific input format is available
     *
     * @param format Input format
     * @return true if allowed
     */
    public boolean isInputFormatAvailable(InputFormat format) {
        LicenseType license = activationManager.getLicenseType();
        boolean available = FormatRestriction.isInputFormatAllowed(license, format);

        log.debug("[Manager] Input format {} available: {}",
            format.getDisplayName(), available);

        return available;
    }

    /**
     * Check if a specific output format is available
     *
     * @param format Output format
     * @return true if allowed
     */
    public boolean isOutputFormatAvailable(OutputFormat format) {
        LicenseType license = activationManager.getLicenseType();
        boolean available = FormatRestriction.isOutputFormatAllowed(license, format);

        log.debug("[Manager] Output format {} available: {}",
            format.getDisplayName(), available);

        return available;
    }

    // ==================== ERROR HANDLING ====================

    /**
     * Get user-friendly error message for blocked conversion
     *
     * @param input Input format
     * @param output Output format
     * @return Error message with upgrade suggestion
     */
    public String getConversionError(InputFormat input, OutputFormat output) {
        LicenseType license = activationManager.getLicenseType();
        String message = FormatRestriction.getRestrictionMessage(input, output, license);

        log.warn("[Manager] Format restriction error: {} \u2192 {}", input, output);
        return message;
    }

    /**
     * Get formatted license restriction report
     *
     * @return Complete format availability report
     */
    public String getLicenseReport() {
        LicenseType license = activationManager.getLicenseType();
        return FormatRestriction.getLicenseFormatReport(license);
    }

    /**
     * Get suggested upgrade license for a conversion
     *
     * @param input Input format
     * @param output Output format
     * @return Minimum license required
     */
    public String getRequiredLicense(InputFormat input, OutputFormat output) {
        // The higher minimum is picked by ordinal, which relies on LicenseType constants being
        // declared in ascending tier order. On a tie the output requirement is returned.
        // FormatRestrictedDialog repeats this rule, so the two must stay in step.
        LicenseType requiredInput = FormatRestriction.getMinimumLicenseForInput(input);
        LicenseType requiredOutput = FormatRestriction.getMinimumLicenseForOutput(output);

        // Get the higher requirement
        LicenseType required = requiredInput.ordinal() > requiredOutput.ordinal()
            ? requiredInput : requiredOutput;

        log.info("[Manager] {} \u2192 {} requires {} or higher",
            input.getDisplayName(), output.getDisplayName(), required.getDisplayName());

        return required.getDisplayName();
    }

    // ==================== UI INTEGRATION ====================

    /**
     * Check if user can upgrade to access restricted format
     *
     * @return true if upgrade is possible
     */
    public boolean canUpgradeLicense() {
        LicenseType current = activationManager.getLicenseType();
        // Unlicensed users get false as well as Enterprise ones, so only an existing lower-tier
        // license counts as upgradable.
        return current != LicenseType.ENTERPRISE && current != LicenseType.UNLICENSED;
    }

    /**
     * Log format conversion attempt for audit
     *
     * @param input Input format
     * @param output Output format
     * @param allowed Whether conversion was allowed
     */
    public void logFormatAccess(InputFormat input, OutputFormat output, boolean allowed) {
        LicenseType license = activationManager.getLicenseType();

        log.info("[Audit] Format access: {} \u2192 {} [{}] License: {}",
            input.getDisplayName(), output.getDisplayName(),
            allowed ? "ALLOWED" : "DENIED",
            license.getDisplayName());
    }

    // ==================== TRIAL MODE API ====================

    /**
     * Returns true when no license is active AND trial mode is allowed
     * for this build.
     */
    public boolean isTrialMode() {
        // Both conditions are required. A build that disallows trial never reports trial mode,
        // even with no license.
        return AllData.isTrialModeAllowed()
                && activationManager.getLicenseType() == LicenseType.UNLICENSED;
    }

    /**
     * First N pages from source are converted when trial mode is on.
     * N comes from AllData.getTrialPageLimit().
     */
    public int getTrialPageLimit() {
        // The limit is read at call time and passed through unchanged, with no range check.
        return AllData.getTrialPageLimit();
    }

    /**
     * Warning message shown to the user before trial-mode conversion.
     */
    public String getTrialModeWarning() {
        // With a limit of 3 this reads "only the first 3 page(s) of the source will be converted."
        return "Demo Version: only the first " + getTrialPageLimit()
             + " page(s) of the source will be converted.\n\n"
             + "Activate a license to remove this limit.";
    }

}
