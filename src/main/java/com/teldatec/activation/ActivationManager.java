package com.teldatec.activation;

import com.teldatec.config.AllData;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activation Manager
 *
 * <p>Manages license activation, verification, and status checking
 */
public class ActivationManager {

    private static final Logger log = LoggerFactory.getLogger(ActivationManager.class);

    private final String activationUrl;
    private final Path licenseFile;
    private final LicenseManager licenseManager;

    /**
     * Konstruktör
     *
     * @param activationUrl Lisans aktivasyon URL'si
     * @param licenseFile Lisans dosyası yolu
     */
    public ActivationManager(String activationUrl, Path licenseFile) {
        this.activationUrl = activationUrl;
        this.licenseFile = licenseFile;
        this.licenseManager = new LicenseManager(licenseFile);

        log.debug("[Manager] =======================================================");
        log.debug("[Manager] ACTIVATION MANAGER INITIALIZED");
        log.debug("[Manager] Activation URL: {}", activationUrl);
        log.debug("[Manager] License file: {}", licenseFile);
        log.debug("[Manager] =======================================================");
    }

    /**
     * Check if the program is licensed
     *
     * @return true if licensed
     */
    public boolean isLicensed() {
        // A positive answer from the license manager is overridden to false when the stored data
        // can't be read or lacks an order ID or activation key. The license type field is not
        // checked here.
        boolean licensed = licenseManager.isLicensed();
        log.debug("[Manager] License check: {}", licensed ? "LICENSED" : "NOT LICENSED");

        if (licensed) {
            LicenseManager.LicenseData data = licenseManager.readLicense();

            if (data == null || data.orderId == null || data.activationKey == null) {
                log.warn("[Manager] License file exists but is corrupted or unreadable");
                return false;
            }
        }

        return licensed;
    }

    /**
     * Get current license information
     *
     * @return LicenseData or null if not licensed
     */
    public LicenseManager.LicenseData getCurrentLicense() {
        return licenseManager.readLicense();
    }

    /**
     * Show activation dialog
     *
     * @param onSuccess Callback to run on successful activation
     * @param onCancel Callback to run on cancellation
     */
    public void showActivationDialog(Runnable onSuccess, Runnable onCancel) {
        log.debug("[Manager] Showing activation dialog...");

        OnlineActivation frame = new OnlineActivation(activationUrl, licenseFile, onSuccess, onCancel);
        frame.setVisible(true);
    }

    /**
     * Deactivate license
     *
     * <p>Lisansı devre dışı bırakır
     */
    public void deactivateLicense() {
        log.debug("[Manager] Deactivating license...");
        licenseManager.clearLicense();
        log.debug("[Manager] [OK] License deactivated");
    }

    // ========================================================================
    // LICENSE TYPE METHODS
    // ========================================================================

    /**
     * Get current license type
     *
     * @return LicenseType (SINGLE/ADMIN/TECHNICAL/ENTERPRISE/UNLICENSED)
     */
    public LicenseType getLicenseType() {
        LicenseManager.LicenseData license = getCurrentLicense();
        if (license == null) {
            return LicenseType.UNLICENSED;
        }
        // The tier comes from the type code stored with the license, not from the key itself.
        return LicenseType.fromCode(license.licenseType);
    }

    /**
     * Get license type display name
     *
     * @return display name of the current license type
     */
    public String getLicenseTypeName() {
        return getLicenseType().getDisplayName();
    }

    /**
     * Tier checking methods
     */
    public boolean canAccessBatchConversion() {
        return getLicenseType().canAccessBatchConversion();
    }

    public boolean canAccessQueueManager() {
        return getLicenseType().canAccessQueueManager();
    }

    public boolean canAccessJobHistory() {
        return getLicenseType().canAccessJobHistory();
    }

    public boolean canAccessAdvancedLogging() {
        return getLicenseType().canAccessAdvancedLogging();
    }

    public boolean canAccessSettings() {
        return getLicenseType().canAccessSettings();
    }

    public boolean canAccessLogViewer() {
        return getLicenseType().canAccessLogViewer();
    }

    /**
     * Get limits based on license type (-1 means unlimited)
     */
    public int getMaxSimultaneousConversions() {
        int max = getLicenseType().getMaxSimultaneousConversions();
        // -1 becomes Integer.MAX_VALUE so callers can compare counts without a special case for
        // unlimited.
        return max == -1 ? Integer.MAX_VALUE : max;
    }

    public int getMaxThreads() {
        int max = getLicenseType().getMaxThreads();
        // Unlimited becomes the JVM's processor count, e.g. 8 on an eight-core machine, rather
        // than an unbounded thread number.
        return max == -1 ? Runtime.getRuntime().availableProcessors() : max;
    }

    /**
     * Activate license online
     *
     * @param orderNo Order number
     * @param activationKey Activation key
     * @return true if successful
     */
    public boolean activateOnline(String orderNo, String activationKey) {
        // Null or blank input is rejected before anything is written, and it returns false instead
        // of throwing.
        if (orderNo == null || orderNo.trim().isEmpty() ||
            activationKey == null || activationKey.trim().isEmpty()) {
            log.warn("[Manager] Online activation failed: empty orderNo or activationKey");
            return false;
        }

        try {
            String trimmedKey = activationKey.trim();

            // Extract license type from last digit of activation key
            String licenseTypeCode = "1"; // Default license type code
            // The last character of the trimmed key picks the tier. For a key ending in "7", "7"
            // is stored only if fromCode("7") is not UNLICENSED. A non-digit or unknown digit
            // keeps the default "1".
            if (trimmedKey.length() > 0) {
                char lastChar = trimmedKey.charAt(trimmedKey.length() - 1);
                if (Character.isDigit(lastChar)) {
                    String lastDigit = String.valueOf(lastChar);
                    LicenseType type = LicenseType.fromCode(lastDigit);
                    if (type != LicenseType.UNLICENSED) {
                        licenseTypeCode = lastDigit;
                        log.debug("[Manager] License type extracted from key: {}",
                                 type.getDisplayName());
                    }
                }
            }

            // Save license to file with extracted license type
            licenseManager.writeLicense(orderNo.trim(), trimmedKey, licenseTypeCode);

            // Nothing here contacts activationUrl. Success means only that writeLicense did not
            // throw.
            log.debug("[Manager] [OK] Online activation successful for Order No: {}", orderNo);
            return true;
        } catch (Exception e) {
            // Any failure while writing is logged with its stack trace and reported as false,
            // never rethrown.
            log.error("[Manager] Online activation error: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Generate offline activation request file
     *
     * @param orderId Order ID
     * @param savePath Directory to save the request file in (must not be empty)
     * @throws Exception If file generation fails
     */
    public void generateOfflineActivationRequest(String orderId, String savePath) throws Exception {
        // Unlike activateOnline, bad input here throws IllegalArgumentException rather than
        // returning false.
        if (orderId == null || orderId.trim().isEmpty() ||
            savePath == null || savePath.trim().isEmpty()) {
            throw new IllegalArgumentException("Order ID and save path must not be empty");
        }

        // File name is based on the brand name
        String brandName = AllData.CURRENT_BRAND.name().toLowerCase();
        // A brand constant FOO gives "foo_activation_request.info", so each brand writes its own
        // file name.
        String fileName = brandName + "_activation_request.info";
        // Files.writeString creates or overwrites this file as UTF-8 and throws if the directory
        // does not exist.
        Path filePath = Paths.get(savePath, fileName);

        // Create request file content - brand-aware
        String content = "=== " + AllData.getAppName() + " Activation Request ===\n" +
                        "Order ID: " + orderId.trim() + "\n" +
                        "Generated: " + LocalDateTime.now() + "\n" +
                        "Machine ID: " + generateMachineId() + "\n" +
                        "Version: 26.5\n" +
                        "\n" +
                        "Please email this file to: " + AllData.getCompanyEmail() + "\n" +
                        "You will receive your Activation Code by email within 24 hours.\n";

        // Write file
        Files.writeString(filePath, content);

        log.debug("[Manager] [OK] Activation request file generated: {}", filePath);
    }

    /**
     * Generate machine ID (simple implementation)
     */
    private String generateMachineId() {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            return localhost.getHostName();
        } catch (Exception e) {
            // The fallback includes the current time, so two requests from the same machine carry
            // different IDs when the host name is unavailable.
            return "unknown_" + System.currentTimeMillis();
        }
    }

}
