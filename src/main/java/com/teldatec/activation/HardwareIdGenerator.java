package com.teldatec.activation;

import com.teldatec.util.OsDetector;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hardware ID for offline activation: a stable id of this machine and the hash an activation
 * code is checked against.
 *
 * <ul>
 *   <li>Windows: volume serial number of the given drive ({@code vol})</li>
 *   <li>Mac: platform UUID ({@code ioreg})</li>
 *   <li>Linux: systemd/D-Bus machine id</li>
 * </ul>
 * If none can be read, the host name is used.
 */
public final class HardwareIdGenerator {

    private static final Logger log = LoggerFactory.getLogger(HardwareIdGenerator.class);

    /**
     * Takes the first XXXX-XXXX hex group in the vol output.
     */
    private static final Pattern WINDOWS_SERIAL = Pattern.compile("([0-9A-Fa-f]{4}-[0-9A-Fa-f]{4})");
    /**
     * Captures the quoted value after "IOPlatformUUID" =.
     */
    private static final Pattern MAC_UUID = Pattern.compile("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"");

    private HardwareIdGenerator() {}

    /**
     * Get a stable id of this machine's disk (Windows) or system (Mac, Linux).
     *
     * @param driveLetter drive letter of the user's home on Windows, e.g. "C"; ignored elsewhere
     * @return upper-case id, never null
     */
    public static String getSerialNumber(String driveLetter) {
        String id = null;
        try {
            if (OsDetector.isWindows()) {
                // A failure in any branch, including a missing command, is caught below and falls
                // back to the host name.
                id = find(WINDOWS_SERIAL, run("cmd", "/c", "vol", driveLetter + ":"));
            } else if (OsDetector.isMac()) {
                id = find(MAC_UUID, run("ioreg", "-rd1", "-c", "IOPlatformExpertDevice"));
            } else if (OsDetector.isLinux()) {
                // The first file with non-blank content wins; an empty or unreadable file moves on
                // to the next.
                for (String file : new String[] {"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
                    Path path = Path.of(file);
                    if (Files.isReadable(path)) {
                        id = Files.readString(path).trim();
                        if (!id.isEmpty()) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[HardwareId] Could not read hardware id: {}", e.getMessage());
        }

        // Blank covers an empty machine-id file as well as a pattern with no match.
        if (id == null || id.isBlank()) {
            try {
                id = InetAddress.getLocalHost().getHostName();
                log.warn("[HardwareId] No hardware id found, using host name");
            } catch (IOException e) {
                // Fixed fallback, so every machine without an id or host name gets the same value.
                id = "UNKNOWN";
                log.warn("[HardwareId] No hardware id or host name found");
            }
        }
        // Locale.ROOT keeps upper-casing the same under every system locale, so the id does not
        // change with the user's language.
        return id.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * SHA-256 of the UTF-8 text as upper-case hex.
     *
     * @param input text to hash (serial + product id + order prefix)
     * @return 64 hex characters
     */
    public static String generateHash(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Encoding as UTF-8 keeps the hash independent of the platform's default charset.
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (InputStream in = process.getInputStream()) {
            // All output is read before waiting, so the process cannot stall on a full pipe;
            // stderr is merged into it.
            String output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor(10, TimeUnit.SECONDS);
            return output;
        } finally {
            // Runs even when reading fails, so no child process is left behind.
            process.destroy();
        }
    }

    private static String find(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
