package com.teldatec.service.parser;

import com.teldatec.model.Book;
import com.teldatec.model.enums.InputFormat;

import java.nio.file.Path;
import java.util.Set;

/**
 * A parser that reads one kind of input file into a {@link Book}.
 */
public interface ParserStrategy {

    /** @return the input formats this parser reads */
    Set<InputFormat> getSupportedFormats();

    /**
     * @param filePath the file to check
     * @return true when this parser can read the file
     */
    boolean canParse(Path filePath);

    /**
     * Reads the file into a book.
     *
     * @param filePath the file to read
     * @return the parsed book
     */
    Book parse(Path filePath);
}
