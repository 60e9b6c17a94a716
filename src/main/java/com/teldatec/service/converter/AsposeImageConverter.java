/*
 * Renders a book's source document to PNG, JPEG, GIF, BMP, TIFF or SVG, chosen by the output
 * file's extension, in a "<name>_images" folder beside the output path. convert picks the format,
 * builds the folder, submits the render to one static single-thread pool and waits up to ten
 * minutes. Non-PDF sources load into Aspose.Words and save one file a page at 300 dpi, or one
 * multi-page TIFF. PDF sources use Aspose.PDF devices per page, a TiffDevice for the whole file,
 * or one single-page document per SVG. An optional listener gets progress percentages from the
 * render thread.
 */
package com.teldatec.service.converter;

import com.aspose.pdf.SvgSaveOptions;
import com.aspose.pdf.devices.BmpDevice;
import com.aspose.pdf.devices.GifDevice;
import com.aspose.pdf.devices.ImageDevice;
import com.aspose.pdf.devices.JpegDevice;
import com.aspose.pdf.devices.PngDevice;
import com.aspose.pdf.devices.Resolution;
import com.aspose.pdf.devices.TiffDevice;
import com.aspose.pdf.devices.TiffSettings;
import com.aspose.words.Document;
import com.aspose.words.ImageSaveOptions;
import com.aspose.words.PageSet;
import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.util.AsposeLicenseManager;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Image Converter using Aspose.Pdf and Aspose.Words.
 *   - PDF  → uses Aspose.Pdf devices for raster formats and TIFF,
 *            SvgSaveOptions per page for SVG
 *   - DOCX/DOC/EPUB/etc → loads Aspose.Words document
 *                            uses ImageSaveOptions for PNG/JPEG/GIF/BMP/TIFF/SVG
 */
public class AsposeImageConverter extends AbstractConverter {

	/**
	 * Optional and may stay null, so every call in the render task checks it first. It is invoked
	 * on the pool thread, not on the caller's thread.
	 */
	private Consumer<Integer> progressListener;
	
    /**
     * Static with one thread, so all instances share a single render thread and their jobs run one
     * at a time in submit order. The thread is a daemon, so a render still running does not keep
     * the JVM alive at exit.
     */
    private static final ExecutorService renderingPool = 
    		Executors.newFixedThreadPool(1, r -> {
        Thread t = new Thread(r, "aspose-image-render-shared");
        t.setDaemon(true);
        return t;
    });

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        return Set.of(
            OutputFormat.PNG, OutputFormat.JPEG, OutputFormat.TIFF,
            OutputFormat.GIF, OutputFormat.BMP,  OutputFormat.SVG
        );
    }
    
    @Override
    public void setProgressListener(Consumer<Integer> listener) {
        this.progressListener = listener;
    }

    @Override
    public String getConverterName() {
        return "AsposeImageConverter (Multi-Format/Organized)";
    }

    @Override
    public void convert(Book book, Path outputPath) {
        // ── detect target format ─────────────────────────────────────────
        String filename = outputPath.getFileName().toString().toLowerCase();
        OutputFormat format;

        // Matching runs on the lower-cased name, so "scan.TIF" maps to TIFF. Any other extension,
        // including ".jpg", ".jpeg" or none at all, falls to JPEG.
        if      (filename.endsWith(".png"))                         format = OutputFormat.PNG;
        else if (filename.endsWith(".tiff") || filename.endsWith(".tif")) format = OutputFormat.TIFF;
        else if (filename.endsWith(".gif"))                         format = OutputFormat.GIF;
        else if (filename.endsWith(".bmp"))                         format = OutputFormat.BMP;
        else if (filename.endsWith(".svg"))                         format = OutputFormat.SVG;
        else                                                        format = OutputFormat.JPEG;

        log.info("[Aspose] Initializing seamless conversion to {}: {}",
                 format, outputPath);
        AsposeLicenseManager.applyAll();

        ensureOutputDirectory(outputPath);

        // ── ORGANIZED OUTPUT: <name>_images/ subfolder ───────────────────
        String baseFileName = outputPath.getFileName().toString();
        // Strips only the last extension, so "report.final.png" gives "report.final". For a name
        // like ".png", dotIndex is 0, so the whole name is kept.
        int dotIndex = baseFileName.lastIndexOf('.');
        String name = (dotIndex > 0) ? baseFileName.substring(0, dotIndex) : baseFileName;

        Path rootDir = outputPath.getParent();
        Path docImagesDir = rootDir.resolve(name + "_images");
        
        try {
            Files.createDirectories(docImagesDir);
        } catch (Exception e) {
            log.warn("Could not create images subfolder: {}. Using fallback folder.", e.getMessage());
            // The files then land directly beside the output path instead of in the subfolder.
            docImagesDir = rootDir;
        }

        Runnable heartbeat = null;
        try {
            Path sourcePath = book.getSourceFile();

            if (sourcePath == null || !Files.isReadable(sourcePath)) {
                throw new ConversionException("Source file unreadable");
            }

            heartbeat = startHeartbeat(0, 100, 1500);
            
            // These are effectively-final copies for the lambda, because docImagesDir is
            // reassigned above and so cannot be captured itself.
            final Path finalDocImagesDir = docImagesDir;
            final String finalName = name;

            // Submit rendering to the shared single-thread pool so the wait can time out
            Future<?> future = null;
            // Submit and wait share one try so that an interrupt, a timeout and a task failure
            // each map to their own ConversionException. The ten-minute wait starts after submit,
            // so time the job spends queued behind another instance's render counts toward it.
            try {
                // Checked exceptions in the task are wrapped in RuntimeException, whose message is
                // the original exception's toString. The message reported below therefore carries
                // the original class name and text.
                future = renderingPool.submit(() -> {
                    try {
                        // ── HIGH FIDELITY PATH FOR DOCUMENTS (DOCX, RTF, EPUB) ──────────
                        if (book.getSourceFormat() != InputFormat.PDF &&
                            book.getSourceFormat() != InputFormat.PDF_SCANNED) {

                            log.info("[Aspose] Rendering via Aspose.Words (High-Fidelity Document Path)");
                            Document doc = loadAsposeWordsDocument(sourcePath, book.getSourceFormat());
                            try {
                                // Maps the chosen format to the Words save format, with JPEG as
                                // the default branch, matching the detection above.
                                int saveFmt = switch (format) {
                                    case PNG  -> com.aspose.words.SaveFormat.PNG;
                                    case GIF  -> com.aspose.words.SaveFormat.GIF;
                                    case BMP  -> com.aspose.words.SaveFormat.BMP;
                                    case TIFF -> com.aspose.words.SaveFormat.TIFF;
                                    case SVG  -> com.aspose.words.SaveFormat.SVG;
                                    default   -> com.aspose.words.SaveFormat.JPEG;
                                };

                                String ext = format.getExtension();
                                // JPEG files always get "jpg" here, whatever getExtension returns
                                // for JPEG.
                                if (format == OutputFormat.JPEG) ext = "jpg";

                                // TIFF is written to one multi-page file named "<name>.tiff", so
                                // the page loop and the page limit do not apply to it. SVG, like
                                // the raster formats, holds one page a file.
                                if (format == OutputFormat.TIFF) {
                                    // TIFF is saved in a single pass
                                    ImageSaveOptions opts = new ImageSaveOptions(saveFmt);
                                    opts.setResolution(300f);
                                    Path wordsPath = finalDocImagesDir.resolve(finalName + ".tiff");
                                    doc.save(wordsPath.toString(), opts);
                                    if (progressListener != null) progressListener.accept(100);
                                } else {
                                    // The page limit is applied by capping the loop, not by
                                    // editing the document. With pageLimit 3 and a 10-page
                                    // document, only pages 0 to 2 are saved.
                                    int total = doc.getPageCount();
                                    if (hasPageLimit() && total > pageLimit) {
                                        log.info("[Trial] Image render capped {} -> {} pages", total, pageLimit);
                                        total = pageLimit;
                                    }
                                    log.info("[Aspose] Rendering {} pages to {}", total, format);
                                    for (int i = 0; i < total; i++) {
                                        ImageSaveOptions opts = new ImageSaveOptions(saveFmt);
                                        opts.setResolution(300f);
                                        // PageSet takes a zero-based page index, so each save
                                        // writes exactly one page.
                                        opts.setPageSet(new PageSet(i));
                                        // Files are numbered from 1 only when there are several
                                        // pages. Three pages of "book" as PNG give book1.png,
                                        // book2.png and book3.png, while a single page gives
                                        // book.png.
                                        String suffix = total > 1 ? String.valueOf(i + 1) : "";
                                        Path target = finalDocImagesDir.resolve(finalName + suffix + "." + ext);
                                        doc.save(target.toString(), opts);
                                        // Integer percent after each page. With 3 pages the
                                        // listener receives 33, 66 and 100.
                                        if (progressListener != null) progressListener.accept(((i + 1) * 100) / total);
                                    }
                                }
                            } finally {
                                try { doc.cleanup(); } catch (Exception e) {}
                            }
                        } 
                        // ── PATH FOR PDF ────
                        else {
                            log.info("[Aspose] Loading PDF into memory: {}", sourcePath.getFileName());
                            com.aspose.pdf.Document pdfDoc = new com.aspose.pdf.Document(sourcePath.toString());
                            try {
                                // The page counts below are read from the document only after
                                // applyPageLimit has been given it.
                                applyPageLimit(pdfDoc);
                                // Unlike the Words path, this extension includes the dot. Only the
                                // raster branch below uses it, because the TIFF and SVG branches
                                // build their own file names.
                                String ext = format == OutputFormat.PNG ? ".png" :
                                             format == OutputFormat.JPEG ? ".jpg" :
                                             format == OutputFormat.GIF ? ".gif" :
                                             format == OutputFormat.BMP ? ".bmp" :
                                             format == OutputFormat.SVG ? ".svg" : ".tiff";

                                if (format == OutputFormat.TIFF) {
                                    // Use native Aspose.PDF TiffDevice
                                    Resolution res = new Resolution(300);
                                    TiffSettings tiffSettings = new TiffSettings();
                                    // TiffDevice.process on the whole document writes every page
                                    // into one TIFF stream, so progress jumps straight to 100.
                                    TiffDevice device = new TiffDevice(res, tiffSettings);
                                    Path tiffPath = finalDocImagesDir.resolve(finalName + ".tiff");
                                    try (OutputStream os = Files.newOutputStream(tiffPath)) {
                                        device.process(pdfDoc, os);
                                    }
                                    if (progressListener != null) progressListener.accept(100);
                                } else if (format == OutputFormat.SVG) {
                                    SvgSaveOptions saveOptions = new SvgSaveOptions();
                                    int total = pdfDoc.getPages().size();
                                    // Aspose.PDF page collections are one-based, hence the loop
                                    // runs from 1 to total and reads pages with get_Item(i).
                                    for (int i = 1; i <= total; i++) {
                                        // Each page is copied into its own document so that
                                        // SvgSaveOptions yields one SVG per source page. The
                                        // temporary document is disposed even when its save fails.
                                        com.aspose.pdf.Document pageDoc = new com.aspose.pdf.Document();
                                        try {
                                            pageDoc.getPages().add(pdfDoc.getPages().get_Item(i));
                                            // The first page keeps no suffix, so "book" gives
                                            // book.svg, book_page2.svg and book_page3.svg. The
                                            // Words path instead numbers every page once there are
                                            // several.
                                            Path target = finalDocImagesDir.resolve(finalName + (i == 1 ? "" : "_page" + i) + ".svg");
                                            pageDoc.save(target.toString(), saveOptions);
                                        } finally {
                                            pageDoc.dispose();
                                        }
                                        if (progressListener != null) progressListener.accept((i * 100) / total);
                                    }
                                } else {
                                    Resolution res = new Resolution(300);
                                    // TIFF and SVG are handled above, so the default branch is
                                    // reached only for JPEG.
                                    ImageDevice device = switch (format) {
                                        case PNG -> new PngDevice(res);
                                        case GIF -> new GifDevice(res);
                                        case BMP -> new BmpDevice(res);
                                        default -> new JpegDevice(res);
                                    };
                                    int total = pdfDoc.getPages().size();
                                    log.info("[Aspose] Rendering {} pages to {}", total, format);
                                    for (int i = 1; i <= total; i++) {
                                        Path target = finalDocImagesDir.resolve(finalName + (i == 1 ? "" : "_page" + i) + ext);
                                        try (OutputStream os = Files.newOutputStream(target)) {
                                            device.process(pdfDoc.getPages().get_Item(i), os);
                                        }
                                        if (progressListener != null) progressListener.accept((i * 100) / total);
                                    }
                                }
                            } finally {
                                // Disposed in the finally block so that a failed page save still
                                // frees the loaded PDF.
                                pdfDoc.dispose();
                            }
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                
                // Wait for rendering to finish with a generous 10-minute timeout
                future.get(10, TimeUnit.MINUTES);
                log.info("[Aspose] Image conversion successful: {}", finalDocImagesDir);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears, so
                // callers can still see it. The render is cancelled so it frees the shared thread
                // and writes no files after the failure is reported.
                Thread.currentThread().interrupt();
                future.cancel(true);
                throw new ConversionException("Image conversion was interrupted.");
            } catch (TimeoutException e) {
                // cancel(true) interrupts the pool thread, but the next queued render can start
                // only once this one actually returns.
                log.error("[Aspose] Conversion timed out for {}", sourcePath.getFileName());
                future.cancel(true);
                throw new ConversionException("Image conversion timed out after 10 minutes.");
            } catch (ExecutionException e) {
                // Unwraps one level, so the message and cause come from the task's exception
                // rather than from the ExecutionException wrapper.
                Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                throw new ConversionException("Image conversion failed: " + cause.getMessage(), cause);
            }

        } catch (ConversionException e) {
            // Thrown above with its own message, so it is passed on as it is.
            throw e;
        } catch (Exception e) {
            throw new ConversionException("Image conversion failed: " + e.getMessage(), e);
        } finally {
            // Runs after success and after every failure path, including the rethrown
            // ConversionException.
            if (heartbeat != null) heartbeat.run();
        }
    }
}
