/*
 * Runs ActivationService against a local HTTP server that answers with a refusal, then checks that
 * the refusal maps to the unlicensed type, that no license was stored, and that the same URL
 * raises an IOException once the server has stopped. An empty service URL must also fail with an
 * IOException whose message is not blank.
 */
package com.teldatec.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import activationstub.RefusingActivationServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class OnlineActivationServiceTest {

    private final Path licenseFile = Path.of("target", "activation-test", "online", "license.dat");

    @Test
    void standInRefusesAndNoLicenseIsStored() throws Exception {
        Files.deleteIfExists(licenseFile);
        // Port 0 lets the system pick a free port, which is read back from the bound address to
        // build the URL.
        HttpServer server = RefusingActivationServer.start(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/activate?";
        try {
            ActivationService.ActivationResponse response =
                    new ActivationService(url).activate("ORDER-123", "KEY 456&x=1");
            assertFalse(response.isLicenseSuccess());
            assertEquals(LicenseType.UNLICENSED, LicenseType.fromCode(response.getLicenseType()));
        } finally {
            server.stop(0);
        }
        LicenseManager licenseManager = new LicenseManager(licenseFile);
        assertFalse(licenseManager.isLicensed());
        assertNull(licenseManager.readLicense());
        // With the server gone the request fails instead of answering
        assertThrows(IOException.class, () -> new ActivationService(url).activate("ORDER-123", "KEY"));
    }

    @Test
    void emptyUrlThrows() {
        IOException e = assertThrows(IOException.class, () -> new ActivationService("").activate("O", "K"));
        assertFalse(e.getMessage().isBlank());
    }
}
