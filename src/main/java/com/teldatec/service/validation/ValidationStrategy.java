package com.teldatec.service.validation;

import com.teldatec.model.Book;
import com.teldatec.model.ValidationIssue;

import java.util.List;

/**
 * Validates a parsed Book for correctness and best practices.
 */
public interface ValidationStrategy {
    /**
     * Returns the issues found; an implementation may also record them on the book.
     */
    List<ValidationIssue> validate(Book book);
    String getValidatorName();
}
