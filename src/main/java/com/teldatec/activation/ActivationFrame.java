package com.teldatec.activation;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * [DEPRECATED] Old offline activation frame - no longer in use
 *
 * Replaced by OnlineActivation.java (online-only activation)
 */
public class ActivationFrame {

    /**
     * The constructor ignores all four arguments and builds no window; callers get an inert object
     * whose only effect is one info log line.
     */
    private static final Logger log = LoggerFactory.getLogger(ActivationFrame.class);

    /**
     * [DEPRECATED] Old offline activation constructor
     * Use OnlineActivation instead
     */
    public ActivationFrame(String activationUrl, Path licenseFile,
                          Runnable onSuccess, Runnable onCancel) {
        // Deprecated - only logs a notice
        log.info("[Activation] ActivationFrame deprecated - use OnlineActivation instead");
    }

}
