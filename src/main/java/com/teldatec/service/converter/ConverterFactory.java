package com.teldatec.service.converter;

import com.teldatec.model.enums.OutputFormat;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Hands out a fresh converter for an output format. Each call creates a new instance, since converters
 * keep per-job settings such as the page limit and demo mode.
 */
public class ConverterFactory {

    /**
     * Order matters: when two converters write the same format, the earlier one is chosen.
     */
    private final List<Supplier<ConverterStrategy>> converters = List.of(
            AsposePdfConverter::new,
            ToHtmlConverter::new,
            AsposeDocxConverter::new,
            AsposeEpubConverter::new,
            AsposeImageConverter::new,
            AsposeMarkdownConverter::new,
            AsposeOdtConverter::new,
            ToTxtConverter::new,
            ToXmlConverter::new,
            ToCsvMetadataConverter::new,
            ToJsonConverter::new,
            ToJsonContentConverter::new);

    /**
     * @param format the wanted output format
     * @return the first registered converter that writes it, or empty when none does
     */
    public Optional<ConverterStrategy> getConverter(OutputFormat format) {
        // The stream is lazy, so only converters up to the first match are created, and each call
        // makes new ones.
        return converters.stream()
                .map(Supplier::get)
                .filter(c -> c.getSupportedOutputFormats().contains(format))
                .findFirst();
    }
}
