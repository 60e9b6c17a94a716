package com.teldatec.activation;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends an Order ID and Activation Key to the activation server and reads its answer.
 *
 * <p>The request is a GET to the activation URL with the query parameters {@code orderId} and
 * {@code activationKey}. The server answers with a number, mapped by
 * {@link LicenseType#fromResponseCode(int)}: 1-4 is a license type, anything else a refusal.
 */
public class ActivationService {

    private static final Logger log = LoggerFactory.getLogger(ActivationService.class);

    private final String activationUrl;
    /**
     * One client serves every request; its 10-second connect timeout is separate from the
     * 30-second limit set per request below.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * @param activationUrl activation server URL; the brand URLs end in {@code ?}, ready for the query
     */
    public ActivationService(String activationUrl) {
        this.activationUrl = activationUrl;
    }

    /**
     * Ask the activation server to activate the given order.
     *
     * @param orderId order ID
     * @param activationKey activation key
     * @return the server's answer; only a license type 1-4 counts as success
     * @throws IOException if the URL is empty, the server cannot be reached or answers with an HTTP error
     */
    public ActivationResponse activate(String orderId, String activationKey) throws IOException {
        // A missing URL is reported as IOException, the same type callers already handle for
        // network failures.
        if (activationUrl == null || activationUrl.isBlank()) {
            throw new IOException("No activation server URL is set");
        }

        // URLEncoder uses form encoding, so a space becomes "+" and an "&" or "=" in either value
        // cannot break the query.
        String query = "orderId=" + URLEncoder.encode(orderId, StandardCharsets.UTF_8)
                + "&activationKey=" + URLEncoder.encode(activationKey, StandardCharsets.UTF_8);
        // A URL ending in "?" or "&" is used as is, one that already contains "?" gets "&", and
        // any other gets "?".
        String separator = activationUrl.endsWith("?") || activationUrl.endsWith("&") ? ""
                : activationUrl.contains("?") ? "&" : "?";
        log.info("[Activation] Contacting activation server: {}", activationUrl);

        HttpResponse<String> httpResponse;
        try {
            // URI.create throws IllegalArgumentException on a malformed URL, which is why the
            // catch below includes that type.
            HttpRequest request = HttpRequest.newBuilder(URI.create(activationUrl + separator + query))
                    .timeout(Duration.ofSeconds(30))
                    .GET()
                    .build();
            httpResponse = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Activation request interrupted", e);
        } catch (IOException | IllegalArgumentException e) {
            // The message is shown to the user and must not be null
            throw new IOException("Activation server unreachable: " + e, e);
        }

        // Any status other than 200, including other 2xx codes, ends in an exception rather than a
        // refusal.
        if (httpResponse.statusCode() != 200) {
            throw new IOException("Activation server returned HTTP " + httpResponse.statusCode());
        }

        // A null body becomes empty, which parseInt rejects, so it ends as an unexpected-answer
        // refusal.
        String body = httpResponse.body() == null ? "" : httpResponse.body().trim();
        int code;
        try {
            // The body is trimmed, so "3\n" parses as 3; numbers beyond int range land in the
            // catch.
            code = Integer.parseInt(body);
        } catch (NumberFormatException e) {
            log.warn("[Activation] Unexpected server answer: {}", body);
            // A non-numeric answer is returned as UNLICENSED, not thrown, so the caller shows it
            // as a refusal.
            return new ActivationResponse(LicenseType.UNLICENSED, "Unexpected server answer: " + body);
        }

        LicenseType type = LicenseType.fromResponseCode(code);
        log.info("[Activation] Server answer {} -> {}", code, type.getDisplayName());
        String message = type.isLicensed()
                ? "Activated: " + type.getDisplayName()
                : "Activation refused by server (answer " + code + ")";
        return new ActivationResponse(type, message);
    }

    /**
     * Result of an online activation request.
     */
    public static class ActivationResponse {
        private final LicenseType licenseType;
        /** Human-readable description of the answer */
        public final String message;

        public ActivationResponse(LicenseType licenseType, String message) {
            this.licenseType = licenseType;
            this.message = message;
        }

        /**
         * @return true if the server granted a license type 1-4
         */
        public boolean isLicenseSuccess() {
            return licenseType.isLicensed();
        }

        /**
         * @return the license type code, as stored by {@link LicenseManager#writeLicense}
         */
        public String getLicenseType() {
            return licenseType.getCode();
        }
    }
}
