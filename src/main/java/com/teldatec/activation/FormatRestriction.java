/*
 * Builds a fixed table, in a static block, of which input and output formats each license type may
 * use, and answers lookups against it. Every license type shares one input set holding each
 * InputFormat constant. The output sets differ: SINGLE lacks Markdown and the two metadata formats
 * that the other four types include. The check methods and the copying getters read the two maps
 * directly, while the minimum-license finders scan a fixed tier order over them. The message,
 * report and logging methods combine these calls into text, and the maps are only written during
 * class initialisation.
 */
package com.teldatec.activation;

import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages format restrictions based on license type.
 * 
 * FORMAT ACCESS MATRIX:
 * - Single: All inputs, PDF/DOC/DOCX/HTML/Images/EPUB2/EPUB3/TXT outputs (no Markdown/Metadata)
 * - Admin/Technical/Enterprise/Demo: All inputs, PDF/DOC/DOCX/HTML/Markdown/Metadata/Images/EPUB2/EPUB3/TXT outputs
 */
public class FormatRestriction {

    private static final Logger log = LoggerFactory.getLogger(FormatRestriction.class);

    /**
     * Keyed by license type; the getters below hand out copies, so callers never receive these
     * inner sets themselves.
     */
    private static final Map<LicenseType, Set<InputFormat>> ALLOWED_INPUT_FORMATS = new HashMap<>();
    private static final Map<LicenseType, Set<OutputFormat>> ALLOWED_OUTPUT_FORMATS = new HashMap<>();

    static {
        // SINGLE LICENSE - Full input access, limited output
        Set<InputFormat> allInputFormats = new HashSet<>(Arrays.asList(InputFormat.values()));
        allInputFormats.remove(null); // Remove null if it exists
        // The same set object is stored under all five license types, so a change to it would
        // apply to every tier at once.
        ALLOWED_INPUT_FORMATS.put(LicenseType.SINGLE, allInputFormats);
        // Ten output formats; it omits MARKDOWN, CSV_METADATA and JSON_METADATA, which makes
        // getMinimumLicenseForOutput report ADMIN for those three.
        ALLOWED_OUTPUT_FORMATS.put(LicenseType.SINGLE, new HashSet<>(Arrays.asList(
            OutputFormat.PDF,
            OutputFormat.HTML,
            OutputFormat.DOC,
            OutputFormat.DOCX,
            OutputFormat.JPEG,
            OutputFormat.BMP,
            OutputFormat.TIFF,
            OutputFormat.EPUB2,
            OutputFormat.EPUB3,
            OutputFormat.TXT
        )));

        // ADMIN LICENSE - Full inputs and output
        ALLOWED_INPUT_FORMATS.put(LicenseType.ADMIN, allInputFormats);
        // Thirteen formats: the ten SINGLE outputs plus MARKDOWN and the two metadata formats.
        ALLOWED_OUTPUT_FORMATS.put(LicenseType.ADMIN, new HashSet<>(Arrays.asList(
            OutputFormat.PDF,
            OutputFormat.HTML,
            OutputFormat.DOC,
            OutputFormat.DOCX,
            OutputFormat.MARKDOWN,
            OutputFormat.CSV_METADATA,
            OutputFormat.JSON_METADATA,
            OutputFormat.JPEG,
            OutputFormat.BMP,
            OutputFormat.TIFF,
            OutputFormat.EPUB2,
            OutputFormat.EPUB3,
            OutputFormat.TXT
        )));

        // TECHNICAL LICENSE - Full inputs and output
        ALLOWED_INPUT_FORMATS.put(LicenseType.TECHNICAL, allInputFormats);
        // Same thirteen formats as ADMIN, held in a separate set instance.
        ALLOWED_OUTPUT_FORMATS.put(LicenseType.TECHNICAL, new HashSet<>(Arrays.asList(
            OutputFormat.PDF,
            OutputFormat.HTML,
            OutputFormat.DOC,
            OutputFormat.DOCX,
            OutputFormat.MARKDOWN,
            OutputFormat.CSV_METADATA,
            OutputFormat.JSON_METADATA,
            OutputFormat.JPEG,
            OutputFormat.BMP,
            OutputFormat.TIFF,
            OutputFormat.EPUB2,
            OutputFormat.EPUB3,
            OutputFormat.TXT
        )));

        // ENTERPRISE LICENSE - Full inputs and output
        ALLOWED_INPUT_FORMATS.put(LicenseType.ENTERPRISE, allInputFormats);
        // Same thirteen formats as ADMIN and TECHNICAL.
        ALLOWED_OUTPUT_FORMATS.put(LicenseType.ENTERPRISE, new HashSet<>(Arrays.asList(
            OutputFormat.PDF,
            OutputFormat.HTML,
            OutputFormat.DOC,
            OutputFormat.DOCX,
            OutputFormat.MARKDOWN,
            OutputFormat.CSV_METADATA,
            OutputFormat.JSON_METADATA,
            OutputFormat.JPEG,
            OutputFormat.BMP,
            OutputFormat.TIFF,
            OutputFormat.EPUB2,
            OutputFormat.EPUB3,
            OutputFormat.TXT
        )));

        // DEMO VERSION - Full inputs and output
        ALLOWED_INPUT_FORMATS.put(LicenseType.UNLICENSED, allInputFormats);
        // UNLICENSED gets the same thirteen outputs as the paid tiers, though printAllRestrictions
        // leaves it out of its listing.
        ALLOWED_OUTPUT_FORMATS.put(LicenseType.UNLICENSED, new HashSet<>(Arrays.asList(
            OutputFormat.PDF,
            OutputFormat.HTML,
            OutputFormat.DOC,
            OutputFormat.DOCX,
            OutputFormat.MARKDOWN,
            OutputFormat.CSV_METADATA,
            OutputFormat.JSON_METADATA,
            OutputFormat.JPEG,
            OutputFormat.BMP,
            OutputFormat.TIFF,
            OutputFormat.EPUB2,
            OutputFormat.EPUB3,
            OutputFormat.TXT
        )));
    }

    /**
     * Check if input format is allowed for the current license
     */
    public static boolean isInputFormatAllowed(LicenseType license, InputFormat format) {
        // A license with no entry falls back to a fresh empty set, giving false; every LicenseType
        // constant has an entry, and license must be non-null because the next line reads its
        // display name.
        boolean allowed = ALLOWED_INPUT_FORMATS.getOrDefault(license, new HashSet<>()).contains(format);
        log.debug("[Format] Input format {} allowed for {}: {}", format, license.getDisplayName(), allowed);
        return allowed;
    }

    /**
     * Check if output format is allowed for the current license
     */
    public static boolean isOutputFormatAllowed(LicenseType license, OutputFormat format) {
        // For example, SINGLE with MARKDOWN finds a ten-element set without it and returns false,
        // while ADMIN returns true.
        boolean allowed = ALLOWED_OUTPUT_FORMATS.getOrDefault(license, new HashSet<>()).contains(format);
        log.debug("[Format] Output format {} allowed for {}: {}", format, license.getDisplayName(), allowed);
        return allowed;
    }

    /**
     * Get all allowed input formats for a license type
     */
    public static Set<InputFormat> getAllowedInputFormats(LicenseType license) {
        Set<InputFormat> formats = ALLOWED_INPUT_FORMATS.getOrDefault(license, new HashSet<>());
        log.info("[Format] {} has {} input formats available", license.getDisplayName(), formats.size());
        // Returns a copy so callers may change it without touching the shared table, where one
        // input set backs every tier.
        return new HashSet<>(formats);
    }

    /**
     * Get all allowed output formats for a license type
     */
    public static Set<OutputFormat> getAllowedOutputFormats(LicenseType license) {
        Set<OutputFormat> formats = ALLOWED_OUTPUT_FORMATS.getOrDefault(license, new HashSet<>());
        log.info("[Format] {} has {} output formats available", license.getDisplayName(), formats.size());
        // Copied for the same reason as the input set; SINGLE yields 10 formats, the other tiers
        // 13.
        return new HashSet<>(formats);
    }

    /**
     * Get minimum license required for an input format
     */
    public static LicenseType getMinimumLicenseForInput(InputFormat format) {
        // Ordered preference: SINGLE < ADMIN < TECHNICAL
        for (LicenseType license : new LicenseType[]{LicenseType.SINGLE, LicenseType.ADMIN, LicenseType.TECHNICAL}) {
            // Scans tiers cheapest first and returns the first that holds the format; since all
            // three share one set of every InputFormat constant, any non-null format stops at
            // SINGLE.
            if (ALLOWED_INPUT_FORMATS.get(license).contains(format)) {
                log.info("[Format] Input format {} requires minimum: {}", format, license.getDisplayName());
                return license;
            }
        }
        log.warn("[Format] Input format {} not available in any license tier", format);
        // Reached only when no scanned tier lists the format, such as a null format; ENTERPRISE is
        // returned without its own set being checked.
        return LicenseType.ENTERPRISE;
    }

    /**
     * Get minimum license required for an output format
     */
    public static LicenseType getMinimumLicenseForOutput(OutputFormat format) {
        // Build ordered preference: SINGLE < ADMIN < TECHNICAL
        for (LicenseType license : new LicenseType[]{LicenseType.SINGLE, LicenseType.ADMIN, LicenseType.TECHNICAL}) {
            // For example, MARKDOWN is absent from the SINGLE set and present in ADMIN, so the
            // loop returns ADMIN on its second pass, while PDF returns SINGLE at once.
            if (ALLOWED_OUTPUT_FORMATS.get(license).contains(format)) {
                log.info("[Format] Output format {} requires minimum: {}", format, license.getDisplayName());
                return license;
            }
        }
        log.warn("[Format] Output format {} not available in any license tier", format);
        // Any output format missing from all three scanned sets ends here with ENTERPRISE.
        return LicenseType.ENTERPRISE;
    }

    /**
     * Get detailed restriction message
     */
    public static String getRestrictionMessage(InputFormat input, OutputFormat output, LicenseType current) {
        // Both minimum tiers are looked up before either format is checked against current, so
        // each call logs at info level even when its result goes unused.
        LicenseType requiredInput = getMinimumLicenseForInput(input);
        LicenseType requiredOutput = getMinimumLicenseForOutput(output);

        // An allowed format contributes an empty string, so only blocked formats get a line; each
        // line starts with a newline to sit under the license line.
        String inputStatus = isInputFormatAllowed(current, input) ? "" : 
            String.format("\n✗ Input format '%s' requires %s license or higher", 
                input.getDisplayName(), requiredInput.getDisplayName());

        String outputStatus = isOutputFormatAllowed(current, output) ? "" : 
            String.format("\n✗ Output format '%s' requires %s license or higher", 
                output.getDisplayName(), requiredOutput.getDisplayName());

        // The heading and the upgrade prompt are added whatever the two checks return; only the
        // middle lines vary.
        return String.format(
            "❌ Format Not Available\n\n" +
            "Your current license: %s\n" +
            "%s%s\n\n" +
            "To use these formats, please upgrade your license.",
            current.getDisplayName(), inputStatus, outputStatus
        );
    }

    /**
     * Build a text report of the formats available for a license
     */
    public static String getLicenseFormatReport(LicenseType license) {
        // Both sets are copies from the getters, which also log their sizes at info level.
        Set<InputFormat> inputs = getAllowedInputFormats(license);
        Set<OutputFormat> outputs = getAllowedOutputFormats(license);

        StringBuilder report = new StringBuilder();
        report.append(String.format("License: %s\n", license.getDisplayName()));
        // The count is the set size, for example "Output Formats (10): " for SINGLE and 13 for
        // ADMIN.
        report.append(String.format("Input Formats (%d): ", inputs.size()));

        // Display names are sorted because HashSet iteration order is unspecified, which keeps the
        // report in the same order between runs.
        List<String> inputNames = inputs.stream()
            .map(InputFormat::getDisplayName)
            .sorted()
            .toList();
        report.append(String.join(", ", inputNames)).append("\n");

        report.append(String.format("Output Formats (%d): ", outputs.size()));
        List<String> outputNames = outputs.stream()
            .map(OutputFormat::getDisplayName)
            .sorted()
            .toList();
        // No newline follows the output list, so the report ends on its last format name.
        report.append(String.join(", ", outputNames));

        return report.toString();
    }

    /**
     * Log format restrictions of all licensed types
     */
    public static void printAllRestrictions() {
        log.info("[Format] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        log.info("[Format] FORMAT RESTRICTIONS BY LICENSE TYPE");
        log.info("[Format] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // Walks the tiers in declaration order except UNLICENSED; each getter call below also
        // emits its own info line with the count.
        for (LicenseType license : LicenseType.values()) {
            if (license != LicenseType.UNLICENSED) {
                Set<InputFormat> inputs = getAllowedInputFormats(license);
                Set<OutputFormat> outputs = getAllowedOutputFormats(license);

                log.info("[Format] {} - {} inputs, {} outputs", 
                    license.getDisplayName(),
                    inputs.size(),
                    outputs.size());

                // Empty sets are skipped so no bare list line is logged; the static table gives
                // every listed tier entries, so both lists print.
                if (inputs.size() > 0) {
                    log.info("[Format]   Inputs: {}", inputs.stream()
                        .map(InputFormat::getDisplayName)
                        .sorted()
                        .toList());
                }
                if (outputs.size() > 0) {
                    log.info("[Format]   Outputs: {}", outputs.stream()
                        .map(OutputFormat::getDisplayName)
                        .sorted()
                        .toList());
                }
            }
        }

        // Closes the block opened by the two banner lines before the loop.
        log.info("[Format] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }
}
