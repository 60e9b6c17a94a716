/*
 * Checks offline activation: the info file requested for an email and order is written in UTF-16
 * under a brand-derived name, with the email first and this machine's serial inside, and a
 * malformed email is refused with an IOException. An activation code that does not match leaves no
 * license file and a check result of 0.
 */
package com.teldatec.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldatec.config.AllData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class OfflineActivationManagerTest {

    private final Path dir = Path.of("target", "activation-test", "offline");
    private final Path licenseFile = dir.resolve("license.dat");

    @Test
    void generateInfoFileWritesRequestAndRejectsBadEmail() throws Exception {
        // The folder is created here because the manager writes both the info file and the license
        // file inside it.
        Files.createDirectories(dir);
        OfflineActivationManager manager = new OfflineActivationManager(licenseFile);

        manager.generateInfoFile("user@example.com", "ORDER-1", dir);
        Path info = dir.resolve(AllData.CURRENT_BRAND.name().toLowerCase() + "_activation.info");
        String content = Files.readString(info, StandardCharsets.UTF_16);
        assertTrue(content.startsWith("user@example.com"));
        // The serial read for the root path "/" must appear in the request text.
        assertTrue(content.contains(HardwareIdGenerator.getSerialNumber("/")));

        assertThrows(IOException.class, () -> manager.generateInfoFile("not-an-email", "ORDER-1", dir));
    }

    @Test
    void codeForAnotherMachineIsRefused() throws Exception {
        Files.deleteIfExists(licenseFile);
        OfflineActivationManager manager = new OfflineActivationManager(licenseFile);

        assertThrows(IOException.class, () -> manager.activateWithCode("ORDER-1", "NOT-A-MATCHING-CODE1"));
        // A refused code must leave no partial license behind, so both the file and the check are
        // verified.
        assertFalse(Files.exists(licenseFile));
        assertEquals(0, manager.checkActivation());
    }
}
