package com.teldatec.activation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enum representing different license types with their restrictions
 * 
 * Batch conversion worker limits per license type:
 * - SINGLE: 1 worker
 * - ADMIN: 4 workers
 * - TECHNICAL: 8 workers
 * - ENTERPRISE: UNLIMITED workers
 * - UNLICENSED: UNLIMITED workers (demo full access)
 */
public enum LicenseType {
    // SINGLE: 1 worker
    SINGLE("1", "Single License", 1, true, false, false, 1),
    
    // ADMIN: 4 workers
    ADMIN("2", "Admin License", 10, true, true, false, 4),
    
    // TECHNICAL: 8 workers
    TECHNICAL("3", "Technical License", 50, true, true, true, 8),
    
    // ENTERPRISE: unlimited
    ENTERPRISE("4", "Enterprise License", -1, true, true, true, -1),
    
    // DEMO: Full access, no cap, unlimited workers
    UNLICENSED("0", "Demo Version", -1, true, true, true, -1);

    private static final Logger log = LoggerFactory.getLogger(LicenseType.class);

    /**
     * Codes "1" to "4" match both the offline file's last character and the numbers in
     * fromResponseCode. "0" is UNLICENSED.
     */
    private final String code;
    private final String displayName;
    /**
     * -1 means unlimited, here and in maxThreads. Callers must test for it before using the value
     * as a count.
     */
    private final int maxSimultaneousConversions;
    private final boolean supportBatchConversion;
    private final boolean supportQueueManagement;
    private final boolean supportAdvancedLogging;
    private final int maxThreads;  // -1 = unlimited

    LicenseType(String code,
                String displayName,
                int maxSimultaneousConversions,
                boolean supportBatchConversion,
                boolean supportQueueManagement,
                boolean supportAdvancedLogging,
                int maxThreads) {
        this.code = code;
        this.displayName = displayName;
        this.maxSimultaneousConversions = maxSimultaneousConversions;
        this.supportBatchConversion = supportBatchConversion;
        this.supportQueueManagement = supportQueueManagement;
        this.supportAdvancedLogging = supportAdvancedLogging;
        this.maxThreads = maxThreads;
    }

    /**
     * Get license type from code string
     */
    public static LicenseType fromCode(String code) {
        log.debug("[License] Looking up license type for code: {}", code);

        // Null or blank input falls back to UNLICENSED without logging a warning.
        if (code == null || code.isBlank()) {
            return UNLICENSED;
        }

        // Check numeric codes first
        for (LicenseType type : values()) {
            // Numeric codes are tried first, then the constant name, then the display name.
            // Example: "2" gives ADMIN. "technical" becomes "TECHNICAL" and matches by name.
            // "Admin License" becomes "ADMIN_LICENSE", fails valueOf and matches by display name.
            if (type.code.equals(code)) {
                log.debug("[License] [OK] Found: {}", type.displayName);
                return type;
            }
        }

        // Try enum name
        String normalized = code.toUpperCase().replace(" ", "_");
        try {
            return LicenseType.valueOf(normalized);
        } catch (IllegalArgumentException e) {
            // Try display name
            for (LicenseType type : values()) {
                if (type.displayName.equalsIgnoreCase(code)) {
                    log.debug("[License] [OK] Found by display name: {}", type.displayName);
                    return type;
                }
            }
            log.warn("[License] [ERROR] Unknown license code: {}", code);
            // An unknown code resolves to UNLICENSED, which FormatRestriction grants every format.
            return UNLICENSED;
        }
    }

    /**
     * Get license type from a numeric response code
     *
     * Maps response codes:
     *   1 = Single
     *   2 = Admin
     *   3 = Technical
     *   4 = Enterprise
     *   default = Unlicensed (demo)
     */
    public static LicenseType fromResponseCode(int responseCode) {
        return switch (responseCode) {
            case 1 -> SINGLE;
            case 2 -> ADMIN;
            case 3 -> TECHNICAL;
            case 4 -> ENTERPRISE;
            // Any other value, including 0 and negatives, gives UNLICENSED.
            default -> UNLICENSED;
        };
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getMaxSimultaneousConversions() {
        return maxSimultaneousConversions;
    }

    public boolean isBatchConversionSupported() {
        return supportBatchConversion;
    }

    public boolean isQueueManagementSupported() {
        return supportQueueManagement;
    }

    public boolean isAdvancedLoggingSupported() {
        return supportAdvancedLogging;
    }

    /**
     * Get maximum number of worker threads for this license type
     *
     * @return thread count (-1 = unlimited)
     */
    public int getMaxThreads() {
        return maxThreads;
    }
    
    public boolean isLicensed() {
        return this != UNLICENSED;
    }

    public boolean isEnterprise() {
        return this == ENTERPRISE;
    }

    public boolean isAdmin() {
        // This is not a tier order: ENTERPRISE counts as admin, but TECHNICAL does not.
        // isTechnical follows the same pattern, and ADMIN does not count there.
        return this == ADMIN || this == ENTERPRISE;
    }

    public boolean isTechnical() {
        return this == TECHNICAL || this == ENTERPRISE;
    }

    /**
     * Check if this license supports batch conversion
     */
    public boolean canAccessBatchConversion() {
        boolean allowed = supportBatchConversion;
        log.debug("[License] Batch conversion access ({}): {}", displayName, allowed);
        return allowed;
    }

    /**
     * Check if this license supports queue management
     */
    public boolean canAccessQueueManager() {
        boolean allowed = supportQueueManagement;
        log.debug("[License] Queue manager access ({}): {}", displayName, allowed);
        return allowed;
    }

    /**
     * Check if this license supports advanced logging
     */
    public boolean canAccessAdvancedLogging() {
        boolean allowed = supportAdvancedLogging;
        log.debug("[License] Advanced logging access ({}): {}", displayName, allowed);
        return allowed;
    }

    /**
     * Check if this license supports job history
     */
    public boolean canAccessJobHistory() {
        // Shares the queue-management flag, so the two checks can never differ.
        boolean allowed = supportQueueManagement; // History is part of queue management
        log.debug("[License] Job history access ({}): {}", displayName, allowed);
        return allowed;
    }

    /**
     * Check if this license allows accessing settings
     */
    public boolean canAccessSettings() {
        // Decided by identity, not by a flag. TECHNICAL and UNLICENSED are refused even though all
        // their flags are true.
        boolean allowed = this == ADMIN || this == ENTERPRISE;
        log.debug("[License] Settings access ({}): {}", displayName, allowed);
        return allowed;
    }

    /**
     * Check if this license allows accessing advanced log viewer
     */
    public boolean canAccessLogViewer() {
        boolean allowed = supportAdvancedLogging;
        log.debug("[License] Log viewer access ({}): {}", displayName, allowed);
        return allowed;
    }

    /**
     * Check if this license can run requested number of conversions simultaneously
     */
    public boolean canRunConcurrentConversions(int numberOfConcurrent) {
        // -1 lifts the cap. Example for ADMIN (cap 10): 10 passes, 11 fails. Zero or negative
        // requests always pass.
        boolean allowed = numberOfConcurrent <= maxSimultaneousConversions ||
                         maxSimultaneousConversions == -1;
        log.debug("[License] Concurrent conversions {} ({}): {}", numberOfConcurrent, displayName, allowed);
        return allowed;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Get feature summary for this license type
     */
    public String getFeatureSummary() {
        // The Job History row shows the queue-management flag, matching canAccessJobHistory.
        return String.format(
            "%s\n" +
            "|-- Max Simultaneous: %s\n" +
            "|-- Batch Conversion: %s\n" +
            "|-- Queue Management: %s\n" +
            "|-- Job History: %s\n" +
            "|-- Advanced Logging: %s\n" +
            "|-- Max Threads: %s",
            displayName,
            maxSimultaneousConversions == -1 ? "Unlimited" : maxSimultaneousConversions,
            supportBatchConversion ? "YES" : "NO",
            supportQueueManagement ? "YES" : "NO",
            supportQueueManagement ? "YES" : "NO",
            supportAdvancedLogging ? "YES" : "NO",
            maxThreads == -1 ? "Unlimited" : maxThreads
        );
    }
}
