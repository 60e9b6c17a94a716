package com.teldatec.service.converter;

import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.enums.OutputFormat;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A converter that writes a parsed {@link Book} in one or more output formats.
 */
public interface ConverterStrategy {

    /** @return the output formats this converter writes */
    Set<OutputFormat> getSupportedOutputFormats();

    /** @return a name for logs; the class name unless a converter names itself */
    default String getConverterName() {
        // getClass() is the runtime class, so each implementation reports its own simple name,
        // such as ToHtmlConverter, without overriding this. Override it when logs need a different
        // name from the class.
        return getClass().getSimpleName();
    }

    /**
     * Writes the book to the output file.
     *
     * @param book       the parsed book
     * @param outputPath the file to write
     * @throws ConversionException when the conversion fails
     */
    void convert(Book book, Path outputPath) throws ConversionException;

    /** @param listener receives progress from 0 to 100, or null for none */
    void setProgressListener(Consumer<Integer> listener);

    /** @param pageLimit the most pages to write; zero or less for no limit */
    void setPageLimit(int pageLimit);

    /** @param demoMode true to watermark the output */
    void setDemoMode(boolean demoMode);
}
