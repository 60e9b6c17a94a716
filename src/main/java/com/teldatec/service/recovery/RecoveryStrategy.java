package com.teldatec.service.recovery;

import com.teldatec.model.Book;

import java.nio.file.Path;

/**
 * Attempts to recover content from corrupted or malformed eBook files.
 */
public interface RecoveryStrategy {
    /**
     * Implementations may update and return the passed partialBook itself.
     */
    Book recover(Path filePath, Book partialBook);
    boolean canRecover(Path filePath);
}
