/*
 * Creates the offline activation request file, checks pasted activation codes against a hash tied
 * to this machine, and records and rechecks the resulting license. The request and both checks
 * build the same string: the value HardwareIdGenerator.getSerialNumber returns for the first
 * character of the user home path, then the constant product id, then AllData's order value. A
 * code is accepted when the hash of that string equals all of the code but its last character, and
 * that last digit is the license type. A successful activation writes the code and today's date as
 * UTF-16 to the license file given at construction, and checkActivation reads it back and hashes
 * again on each call.
 */
package com.teldatec.activation;

import com.teldatec.config.AllData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OfflineActivationManager handles offline activation
 * using Serial Number + Order ID + Hash key
 */
public class OfflineActivationManager {

    private static final Logger log = LoggerFactory.getLogger(OfflineActivationManager.class);
    /**
     * Fixed product id placed between the serial and the order value in every hashed string, e.g.
     * serial S and order O give 'S1O'.
     */
    private static final String PRODUCT_ID = "1";

    /**
     * Written by activateWithCode and read by checkActivation; its parent directory is created
     * during activation.
     */
    private final Path licenseFile;

    public OfflineActivationManager(Path licenseFile) {
        this.licenseFile = licenseFile;
    }

    /**
     * Generate Info File for offline activation request
     * Note: File is saved as UTF-16
     */
    public void generateInfoFile(String email, String orderId, Path outputPath) throws IOException {
        log.info("[Offline] Generating activation request file");

        // A null or blank email fails before trimming; the message of this IOException reaches the
        // frame's status label.
        if (email == null || email.isBlank()) {
            throw new IOException("Email is required");
        }

        // Validate email format
        email = email.trim();
        if (!email.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")) {
            throw new IOException("Invalid email format");
        }

        // Get serial number from current drive
        String serialNumber = HardwareIdGenerator.getSerialNumber(
            System.getProperty("user.home").substring(0, 1));

        // Serial + ProductId + OrderId
        String serialPlusProduct = serialNumber + PRODUCT_ID + AllData.getOrderTfValue();

        // Product name + version
        String  productNameVersion = AllData.getAppName() + " v26.5";

        // Four lines, each ended with the platform line separator: the email, AllData's order
        // value, the serial+product+order string, and the product name with version.
        StringBuilder sb = new StringBuilder();
        sb.append(email).append(System.lineSeparator());
        sb.append(AllData.getOrderTfValue()).append(System.lineSeparator());
        sb.append(serialPlusProduct).append(System.lineSeparator());
        sb.append(productNameVersion).append(System.lineSeparator());

        // Dynamic filename based on brand name (lowercase)
        String brandName = AllData.CURRENT_BRAND.name().toLowerCase();
        String infoFilename = brandName + "_activation.info";
        // Resolved inside the chosen folder; an existing file of that name is overwritten, because
        // FileOutputStream truncates it.
        Path infoFile = outputPath.resolve(infoFilename);

        // StandardCharsets.UTF_16 encodes big-endian with a leading byte-order mark, so any reader
        // of the file must decode it as UTF-16.
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(infoFile.toFile()),
                StandardCharsets.UTF_16)) {
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException e) {
            log.error("[Offline] Error writing info file", e);
            // Wraps the write failure with a readable prefix and keeps the cause; the frame shows
            // this message in its error dialog.
            throw new IOException("Failed to generate activation file: " + e.getMessage(), e);
        }

        log.info("[Offline] Info file generated successfully at: {}", infoFile.toAbsolutePath());
        log.info("[Offline] Content:\n{}", sb.toString());
    }

    /**
     * Validate an activation code against this machine and save the license file
     */
    public int activateWithCode(String orderId, String activationCode) throws IOException {
        log.info("[Offline] Applying offline activation code");

        try {
            if (activationCode == null || activationCode.isBlank()) {
                throw new IOException("Activation code cannot be empty");
            }

            // Parse activation code: last digit = license type, rest = hash key
            String fileKey = activationCode.substring(0, activationCode.length() - 1);
            String keyTypeStr = activationCode.substring(activationCode.length() - 1);

            int licenseType = Integer.parseInt(keyTypeStr);

            // Regenerate serial
            String serialNumber = HardwareIdGenerator.getSerialNumber(
                System.getProperty("user.home").substring(0, 1));
            String serialPlusProduct = serialNumber + PRODUCT_ID + AllData.getOrderTfValue();
            // Recomputed for this machine on every call, so a code made for another serial or
            // another stored order value fails the comparison below.
            String hashKey = HardwareIdGenerator.generateHash(serialPlusProduct);

            log.info("[Offline] License Type: {}", licenseType);
            log.info("[Offline] Serial Number: {}", serialPlusProduct);
            log.info("[Offline] Entered FileKey: {}", fileKey);

            // Validate
            if (!hashKey.equals(fileKey)) {
                log.error("[Offline] Invalid activation code - hash mismatch");
                // The word 'Hardware' in this message is what the frame matches to show its
                // different-computer dialog.
                throw new IOException("Invalid activation code - Hardware ID mismatch");
            }

            // Checked after the hash, so a matching hash with type 0 or 5 to 9 still fails here.
            if (licenseType < 1 || licenseType > 4) {
                log.error("[Offline] Invalid license type: {}", licenseType);
                throw new IOException("Invalid license type");
            }

            // Save to offline license file
            Files.createDirectories(licenseFile.getParent());

            // ISO date that checkActivation reads with LocalDate.parse; another format would send
            // every later check into its catch, which returns 0.
            String today = LocalDate.now().toString(); // Format: yyyy-MM-dd

            // Save as: activationCode + newline + dateOfActivation
            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(licenseFile.toFile()),
                    StandardCharsets.UTF_16)) {
                // The full code goes on line one and the date on line two; checkActivation depends
                // on this two-line layout.
                writer.write(activationCode + System.lineSeparator());
                writer.write(today);
                writer.flush();
            }

            log.info("[Offline] Software successfully activated to license type: {}", licenseType);
            log.info("[Offline] License file saved at: {}", licenseFile.toAbsolutePath());

            return licenseType;

        } catch (IOException e) {
            log.error("[Offline] Activation failed: {}", e.getMessage());
            // IOExceptions, including those thrown above, are rethrown unchanged so their messages
            // reach the frame.
            throw e;
        } catch (NumberFormatException e) {
            log.error("[Offline] Invalid license type format", e);
            // Only a non-digit last character reaches this branch, e.g. a code ending in 'x'.
            throw new IOException("Invalid activation code format");
        } catch (Exception e) {
            log.error("[Offline] Unexpected activation error", e);
            // Any other runtime exception is wrapped in IOException, so callers deal with one
            // exception type.
            throw new IOException("Activation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Check if offline license exists and is valid
     * Returns: 0 if not activated, the license type digit if valid, 6 for expired
     */
    public int checkActivation() throws IOException {
        // Result codes: 0 for a missing or invalid license, 1 to 4 for a valid type, and 6 once
        // more than a year has passed since the stored date; every exception also yields 0.
        try {
            Path offlineFile = licenseFile;
            if (!Files.exists(offlineFile)) {
                log.info("[Offline] No offline license found - demo mode");
                return 0;
            }

            // Read offline license file using UTF-16 encoding
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(offlineFile.toFile()),
                            StandardCharsets.UTF_16))) {

                String fileKey = br.readLine();
                String dateStr = br.readLine();

                // Missing lines become empty strings, so a file with only the key line skips the
                // expiry check.
                fileKey = fileKey == null ? "" : fileKey.trim();
                dateStr = dateStr == null ? "" : dateStr.trim();

                if (fileKey.length() < 1) {
                    log.warn("[Offline] Invalid file key");
                    return 0;
                }

                // Same layout as the activation code: the last character is the type digit and the
                // rest is the hash.
                String keyTypeStr = fileKey.substring(fileKey.length() - 1);
                if (!keyTypeStr.matches("\\d")) {
                    log.warn("[Offline] Invalid license type format");
                    return 0;
                }

                int version = Integer.parseInt(keyTypeStr);

                // Verify the stored key against this machine
                String storedHash = fileKey.substring(0, fileKey.length() - 1);
                String serialNumber = HardwareIdGenerator.getSerialNumber(
                    System.getProperty("user.home").substring(0, 1));
                String serialPlusProduct = serialNumber + PRODUCT_ID + AllData.getOrderTfValue();
                String hashKey = HardwareIdGenerator.generateHash(serialPlusProduct);
                // Because the hash is computed again on each check, the license stops counting
                // once the serial or the stored order value differs from activation time.
                if (hashKey == null || !hashKey.equals(storedHash)) {
                    log.warn("[Offline] License key does not match this machine");
                    return 0;
                }

                if (version < 1 || version > 4) {
                    log.warn("[Offline] Invalid license type: {}", version);
                    return 0;
                }

                if (!dateStr.isEmpty()) {
                    // An unparsable date throws here, and the outer catch turns that into 0, not
                    // 6.
                    LocalDate activationDate = LocalDate.parse(dateStr);
                    // Valid through the anniversary: activation on day D stays valid through D
                    // plus one year, and 6 is returned from the following day on.
                    LocalDate expiryDate = activationDate.plusYears(1);

                    if (LocalDate.now().isAfter(expiryDate)) {
                        log.warn("[Offline] License expired on: {}", expiryDate);
                        return 6;
                    }
                }

                log.info("[Offline] License valid - type: {}", version);
                return version;
            }

        } catch (Exception e) {
            // Any failure, including read errors, is logged and treated as not activated.
            log.error("[Offline] Error checking activation", e);
            return 0;
        }
    }

    /**
     * Generate a Base64-encoded activation code for a given hardware id (for support)
     */
    public String generateActivationCodeForSupport(String hardwareId) {
        // Hashes the given id with the same generator, then Base64-encodes the hash text's bytes
        // in the platform default charset.
        String hash = HardwareIdGenerator.generateHash(hardwareId);
        return Base64.getEncoder().encodeToString(hash.getBytes());
    }
}
