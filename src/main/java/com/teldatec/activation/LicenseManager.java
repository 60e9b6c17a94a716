package com.teldatec.activation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages storage and retrieval of license data.
 *
 * ONLINE LICENSE FILE FORMAT:
 * - Line 1: Base64-encoded Order ID
 * - Line 2: Base64-encoded Activation Key
 * - Line 3: Base64-encoded license type code
 *
 * OFFLINE LICENSE FILE FORMAT (UTF-16 with BOM):
 * - Line 1: activation code, whose last character (1-4) is the license type
 */
public class LicenseManager {

    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);
    private final Path licenseFile;

    /**
     * Create a LicenseManager with the given license file path
     *
     * @param licenseFile Path to the license file
     */
    public LicenseManager(Path licenseFile) {
        // The path must have a parent component, because writeLicense calls getParent on it. No
        // other check is made here.
        this.licenseFile = licenseFile;
        log.debug("[License] License file location: {}", licenseFile);
    }

    /**
     * Write license data to file (3 lines, Base64 encoded)
     *
     * @param orderId order ID
     * @param activationKey activation key
     * @param licenseType License type code
     */
    public void writeLicense(String orderId, String activationKey, String licenseType) {
        try {
            log.debug("[License] Writing license data to file...");

            // Ensure parent directory exists
            File parentDir = licenseFile.getParent().toFile();
            // The mkdirs result is not checked. If the directory still cannot be created, opening
            // the file below throws and the call fails.
            if (!parentDir.exists()) {
                parentDir.mkdirs();
                log.debug("[License] Created license directory: {}", parentDir.getAbsolutePath());
            }

            // CRITICAL: Clear file before writing (prevent old license data from accumulating)
            PrintWriter clearWriter = new PrintWriter(licenseFile.toFile());
            clearWriter.print("");  // Empty the file
            clearWriter.close();
            log.debug("[License] [OK] File cleared");

            // Append mode only works because the file was truncated just above. Without that step
            // the new lines would follow the old ones, and readOnlineLicense would keep returning
            // the old first three.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(licenseFile.toFile(), true))) {
                // getBytes here and new String in readOnlineLicense both use the platform default
                // charset. Writer and reader must therefore run with the same default for
                // non-ASCII values to round-trip.
                String encodedOrderId = Base64.getEncoder().encodeToString(orderId.getBytes());
                String encodedActivationKey = Base64.getEncoder().encodeToString(activationKey.getBytes());
                String encodedLicenseType = Base64.getEncoder().encodeToString(licenseType.getBytes());

                writer.write(encodedOrderId);
                writer.newLine();
                writer.write(encodedActivationKey);
                writer.newLine();
                // No newline follows the third line. readLine still returns it at end of file.
                writer.write(encodedLicenseType);
                writer.flush();

                log.debug("[License] [OK] License data written successfully");
                log.debug("[License]   Order ID: {} (encoded)", orderId);
                log.info("[License]   License Type: {}", licenseType);
            }

            // Force file system sync
            try {
                // A sync failure does not fail the write. It is logged, a 100 ms pause follows,
                // and the method continues.
                RandomAccessFile raf = new RandomAccessFile(licenseFile.toFile(), "rw");
                raf.getFD().sync();
                raf.close();
            } catch (Exception syncEx) {
                log.warn("[License] FD sync failed, retrying with sleep: {}", syncEx.getMessage());
                Thread.sleep(100);
            }
            log.debug("[License] [OK] License file synced");

        } catch (Exception e) {
            log.error("[License] ✗ Failed to write license: {}", e.getMessage(), e);
            // Any failure, including a null argument, surfaces as an unchecked exception. If it
            // happens after the truncation, the file is left empty and reads as unlicensed.
            throw new RuntimeException("Failed to write license file", e);
        }
    }

    /**
     * Read license data from file
     * Automatically detects offline (UTF-16, 1 line) vs online (Base64, 3 lines) format
     *
     * @return LicenseData object or null if not found
     */
    public LicenseData readLicense() {
        try {
            if (!Files.exists(licenseFile)) {
                log.debug("[License] No license file found");
                return null;
            }

            // Detect charset by reading BOM
            byte[] firstBytes = new byte[2];
            try (FileInputStream fis = new FileInputStream(licenseFile.toFile())) {
                int read = fis.read(firstBytes);
                // Fewer than two bytes means no license, so the empty file left by clearLicense
                // reads as null rather than failing.
                if (read < 2) {
                    log.debug("[License] License file too small");
                    return null;
                }
            }

            // UTF-16 BOM = offline license (single line: activation code)
            boolean isUtf16 = (firstBytes[0] == (byte)0xFF && firstBytes[1] == (byte)0xFE) ||
                              (firstBytes[0] == (byte)0xFE && firstBytes[1] == (byte)0xFF);

            if (isUtf16) {
                return readOfflineLicense();
            } else {
                return readOnlineLicense();
            }

        } catch (Exception e) {
            // Every failure, such as malformed Base64, maps to null, so callers cannot tell a
            // damaged file from a missing one.
            log.error("[License] ✗ Failed to read license: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Read online license (3 Base64 lines: order ID, activation key, license type)
     */
    private LicenseData readOnlineLicense() throws Exception {
        log.debug("[License] Reading online license data (Base64)...");
        try (BufferedReader reader = new BufferedReader(new FileReader(licenseFile.toFile()))) {
            String orderId = reader.readLine();
            String activationKey = reader.readLine();
            String licenseType = reader.readLine();

            // A file with fewer than three lines yields null. Lines after the third are ignored.
            if (orderId == null || activationKey == null || licenseType == null) {
                return null;
            }

            String decodedOrderId = new String(Base64.getDecoder().decode(orderId));
            String decodedActivationKey = new String(Base64.getDecoder().decode(activationKey));
            String decodedLicenseType = new String(Base64.getDecoder().decode(licenseType));

            log.info("[License]   License Type: {}", decodedLicenseType);

            return new LicenseData(decodedOrderId, decodedActivationKey, decodedLicenseType);
        }
    }

    /**
     * Read offline license (UTF-16, first line: activation code)
     * The last character of the activation code is taken as the license type
     */
    private LicenseData readOfflineLicense() throws Exception {
        log.debug("[License] Reading offline license data (UTF-16)...");

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                    new FileInputStream(licenseFile.toFile()),
                    "UTF-16"))) {

            String activationCode = reader.readLine();
            reader.readLine(); // Skip second line

            // The UTF-16 decoder consumes the BOM, so the first line starts at the activation code
            // itself.
            if (activationCode == null || activationCode.isBlank()) {
                return null;
            }

            activationCode = activationCode.trim();
            // Example: a code ending in "3" yields type "3". Only 1 to 4 pass the check below, so
            // an offline file can never produce the "0" code.
            String licenseTypeChar = activationCode.substring(activationCode.length() - 1);

            if (!licenseTypeChar.matches("[1-4]")) {
                return null;
            }

            log.info("[License]   Offline License Type: {}", licenseTypeChar);
            // orderId is the fixed marker "OFFLINE". activationKey keeps the whole code, type
            // character included.
            return new LicenseData("OFFLINE", activationCode, licenseTypeChar);
        }
    }

    /**
     * Delete all license data
     */
    public void clearLicense() {
        try {
            log.debug("[License] Clearing license data...");

            // Just write empty content (keeps file for next activation)
            PrintWriter writer = new PrintWriter(licenseFile.toFile());
            // The file is truncated rather than deleted, so isLicensed becomes false and
            // readLicense returns null. Failures are only logged.
            writer.print("");
            writer.close();

            log.debug("[License] [OK] License cleared");

        } catch (Exception e) {
            log.error("[License] ✗ Failed to clear license: {}", e.getMessage(), e);
        }
    }

    /**
     * Check if a license is currently stored
     *
     * @return true if license file exists and has content
     */
    public boolean isLicensed() {
        try {
            // Only the size is checked, so a non-empty file that readLicense rejects still counts
            // as licensed.
            return Files.exists(licenseFile) && Files.size(licenseFile) > 0;
        } catch (IOException e) {
            log.debug("[License] Error checking license: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Container for license information
     */
    public static class LicenseData {
        public String orderId;
        public String activationKey;
        public String licenseType;

        public LicenseData(String orderId, String activationKey, String licenseType) {
            this.orderId = orderId;
            this.activationKey = activationKey;
            this.licenseType = licenseType;
        }

        @Override
        public String toString() {
            // activationKey is left out of the string.
            return "LicenseData{" +
                    "orderId='" + orderId + '\'' +
                    ", licenseType='" + licenseType + '\'' +
                    '}';
        }
    }
}
