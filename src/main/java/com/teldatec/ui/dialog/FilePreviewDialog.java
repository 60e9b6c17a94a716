/*
 * Shows a modal dialog that previews one file: a header with an extension badge, the file name and
 * its size, a left sidebar of metadata, and a right area that switches between a loading card and
 * an HTML view. The constructor builds the widgets, fixes the size, binds Escape to close and then
 * starts a SwingWorker. The worker first asks the preview service for ready-made HTML, then picks
 * a parser to build a Book; each step fails on its own without stopping the other. When the worker
 * finishes, done() runs on the event thread, fills the sidebar from the book's metadata and shows
 * the service HTML, HTML built from parsed chapters, or a fixed "Preview Unavailable" page.
 */
package com.teldatec.ui.dialog;

import com.teldatec.model.Book;
import com.teldatec.model.BookMetadata;
import com.teldatec.model.Chapter;
import com.teldatec.service.parser.ParserFactory;
import com.teldatec.service.parser.ParserStrategy;
import com.teldatec.service.preview.AsposePreviewService;
import com.teldatec.service.recovery.EpubRecoveryService;
import com.teldatec.ui.FontManager;
import com.teldatec.ui.UIConstants;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance previews exactly one file path, and its background load starts from the
 * constructor.
 */
public class FilePreviewDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(FilePreviewDialog.class);

    /**
     * W and H are applied after pack(), so the dialog always opens at 1100 by 820 whatever the
     * content prefers.
     */
    private static final int W          = 1100;
    private static final int H          = 820;
    /**
     * Used both as the sidebar scroll pane's preferred width and as the split divider location, so
     * the two stay aligned.
     */
    private static final int SIDEBAR_W  = 280;

    private final Path filePath;

    /**
     * These are created in buildUI() and later written by the worker callbacks on the event
     * thread, so buildUI() must run before startParsing().
     */
    private JPanel      metaPanel;
    private JEditorPane contentPane;
    private JLabel      statusLabel;
    private JProgressBar loadingBar;
    private JPanel      loadingOverlay;
    private JPanel      contentHolder;

    public FilePreviewDialog(Window owner, Path filePath) {
        // APPLICATION_MODAL blocks input to the application's other windows, and setVisible(true)
        // returns only once the dialog is disposed.
        super(owner, "Asset Inspection — " + filePath.getFileName(), Dialog.ModalityType.APPLICATION_MODAL);
        this.filePath = filePath;

        buildUI();

        // pack() lays out the components first, and the setSize call after it then replaces the
        // packed size with the fixed one.
        pack();
        setSize(W, H);
        setLocationRelativeTo(owner);

        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child currently has
        // focus.
        getRootPane().registerKeyboardAction(
            e -> dispose(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        );

        // Started last because the worker's callbacks touch statusLabel, loadingBar, contentPane
        // and metaPanel, which must already exist.
        startParsing();
    }

    // -------------------------------------------------------------------------
    // UI Construction
    // -------------------------------------------------------------------------

    private void buildUI() {
        setLayout(new BorderLayout());
        getContentPane().setBackground(UIConstants.CONTENT_BG);

        add(buildTitleHeader(), BorderLayout.NORTH);
        add(buildMainSpectrum(), BorderLayout.CENTER);
        add(buildActionFooter(), BorderLayout.SOUTH);
    }

    private JPanel buildTitleHeader() {
        // Columns "[][]push[]" put the badge and file name at the left and push the size label to
        // the right edge.
        JPanel bar = new JPanel(new MigLayout("fill, insets 0 32 0 32", "[][]push[]"));
        bar.setBackground(UIConstants.HEADER_BG);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIConstants.SIDEBAR_DIV));
        // Width 0 does not matter under BorderLayout NORTH, which stretches the bar across the
        // dialog; only the 72 px height is used.
        bar.setPreferredSize(new Dimension(0, 72));

        // Extension status badge
        String ext = extension(filePath).toUpperCase();
        // Gets the text after the last dot, e.g. "notes.epub" gives "EPUB", while a name with no
        // dot gives "FILE".
        JLabel badge = new JLabel(ext);
        badge.setFont(UIConstants.FONT_SMALL_BOLD);
        badge.setOpaque(true);
        badge.setBackground(UIConstants.BADGE_INFO_BG);
        badge.setForeground(UIConstants.CLR_BLUE);
        badge.setBorder(new EmptyBorder(4, 12, 4, 12));
        bar.add(badge);

        // Filename
        JLabel fname = new JLabel(filePath.getFileName().toString());
        fname.setFont(UIConstants.FONT_SUBHEADING);
        fname.setForeground(UIConstants.TEXT_PRIMARY);
        bar.add(fname);

        // File size
        try {
            // If the size cannot be read, the exception is swallowed and the header simply has no
            // size label.
            long size = Files.size(filePath);
            JLabel sz = new JLabel("TELEMETRY: " + formatSize(size));
            sz.setFont(UIConstants.FONT_NAV_SECT);
            sz.setForeground(UIConstants.SIDEBAR_MUTED);
            bar.add(sz);
        } catch (Exception ignored) {}

        return bar;
    }

    private JPanel buildMainSpectrum() {
        JPanel area = new JPanel(new BorderLayout());
        area.setBackground(UIConstants.CONTENT_BG);

        // ── Left Sidebar: Metadata ────────────────────────────────────────────
        // No preferred width of its own, so the viewport gives it the sidebar's width (less a
        // vertical scroll bar); the height follows the rows, so a tall sidebar scrolls.
        metaPanel = new JPanel(new MigLayout("fillx, insets 24, gapy 12", "[fill,grow]")) {
            @Override public Dimension getPreferredSize() {
                return new Dimension(0, super.getPreferredSize().height);
            }
        };
        metaPanel.setBackground(UIConstants.CARD_BG);

        // Sidebar Header
        JLabel metaTitle = new JLabel("ASSET METADATA");
        metaTitle.setFont(UIConstants.FONT_METRIC_LABEL);
        metaTitle.setForeground(UIConstants.TEXT_MUTED);
        // The title takes the first row, and populateSidebar() appends its rows below it later.
        metaPanel.add(metaTitle, "wrap, gapbottom 16");

        JScrollPane metaScroll = new JScrollPane(metaPanel);
        metaScroll.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UIConstants.CARD_BORDER));
        metaScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // This preferred width is what the split pane uses for the left side; the panel inside
        // adapts to it through its overridden size.
        metaScroll.setPreferredSize(new Dimension(SIDEBAR_W, 0));

        // ── Right Area: Content Viewer / Loader ──────────────────────────────
        contentHolder = new JPanel(new CardLayout());
        contentHolder.setBackground(UIConstants.CONTENT_BG);

        loadingOverlay = buildLoadingState();
        contentHolder.add(loadingOverlay, "loading");

        contentPane = new JEditorPane("text/html", "");
        contentPane.setEditable(false);
        contentPane.setBackground(UIConstants.CARD_BG);
        contentPane.setForeground(UIConstants.TEXT_PRIMARY);
        contentPane.setBorder(new EmptyBorder(40, 60, 40, 60));
        // With this property set, the pane draws text in its own font and foreground where the
        // HTML does not set them.
        contentPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        contentPane.setFont(FontManager.getInstance().georgia());

        JScrollPane contentScroll = new JScrollPane(contentPane);
        contentScroll.setBorder(null);
        contentScroll.getViewport().setBackground(UIConstants.CARD_BG);
        contentHolder.add(contentScroll, "content");

        // The divider sits at SIDEBAR_W, is 1 px wide and is disabled, so the user cannot drag it.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, metaScroll, contentHolder);
        split.setDividerLocation(SIDEBAR_W);
        split.setDividerSize(1);
        split.setBorder(null);
        split.setEnabled(false);

        area.add(split, BorderLayout.CENTER);
        return area;
    }

    private JPanel buildLoadingState() {
        // The outer panel fills the card, and the inner panel is centered in it as one block.
        JPanel p = new JPanel(new MigLayout("fill, insets 0", "[fill,grow]", "[fill,grow]"));
        p.setBackground(UIConstants.CONTENT_BG);

        // Row constraints put a 16 px gap under the icon and a 12 px gap under the status text.
        JPanel inner = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[]16[]12[]"));
        inner.setOpaque(false);

        JLabel statusIcon = new JLabel("⏳");
        statusIcon.setFont(FontManager.getInstance().emojiLarge());
        statusIcon.setHorizontalAlignment(SwingConstants.CENTER);
        inner.add(statusIcon, "wrap");

        // Its text is later replaced by the worker's progress messages, or by the error text if
        // done() fails.
        statusLabel = new JLabel("Parsing operational data stream...");
        statusLabel.setFont(UIConstants.FONT_SUBHEADING);
        statusLabel.setForeground(UIConstants.TEXT_SECONDARY);
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        inner.add(statusLabel, "wrap");

        loadingBar = new JProgressBar();
        // Stays indeterminate while loading; done() stops it and turns it red only when displaying
        // the result fails.
        loadingBar.setIndeterminate(true);
        loadingBar.setPreferredSize(new Dimension(300, 4));
        loadingBar.setForeground(UIConstants.CLR_BLUE);
        loadingBar.setBorderPainted(false);
        inner.add(loadingBar, "width 300!, align center");

        p.add(inner, "center");
        return p;
    }

    private JPanel buildActionFooter() {
        JPanel bar = new JPanel(new MigLayout("fillx, insets 16 24 16 24", "push[]"));
        bar.setBackground(UIConstants.HEADER_BG);
        bar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIConstants.SIDEBAR_DIV));

        JButton closeBtn = UIConstants.primaryButton("Close Preview");
        // The Close button and the Escape key both end the dialog the same way, by disposing it.
        closeBtn.addActionListener(e -> dispose());
        bar.add(closeBtn);

        return bar;
    }

    // -------------------------------------------------------------------------
    // Background Pipeline
    // -------------------------------------------------------------------------

    private void startParsing() {
        // The loading card shows until done() switches to the content card, and stays if done()
        // fails.
        showCard("loading");

        // The second type parameter is the progress message type, which publish() sends and
        // process() receives on the event thread.
        new SwingWorker<PreviewResult, String>() {
            @Override
            protected PreviewResult doInBackground() throws Exception {
                PreviewResult result = new PreviewResult();

                // 1. Try high-fidelity Aspose Preview first
                try {
                    // Catching Throwable means any failure here, even an Error, only leaves
                    // asposeHtml null so metadata extraction still runs.
                    publish("Generating high-fidelity visualization...");
                    AsposePreviewService aspose = new AsposePreviewService();
                    result.asposeHtml = aspose.generatePreviewHtml(filePath);
                } catch (Throwable e) {
                    logger.warn("High-fidelity preview failed: {}", e.getMessage());
                }

                // 2. Extract structured metadata (Book model)
                try {
                    publish("Extracting asset telemetry...");
                    // A new factory and recovery service are made on each load; nothing is shared
                    // between dialogs.
                    ParserFactory factory = new ParserFactory(new EpubRecoveryService());
                    // An empty Optional, meaning no parser for this file, becomes null and is
                    // handled by the branch below.
                    ParserStrategy parser = factory.getParser(filePath).orElse(null);
                    logger.info("Parser for {}: {}", filePath.getFileName(), parser != null ? parser.getClass().getSimpleName() : "NONE");
                    if (parser != null) {
                        result.book = parser.parse(filePath);
                        logger.info("Parsed book: title={}, chapters={}, corrupt={}", 
                            result.book.getMetadata().getTitle(), 
                            result.book.getChapters().size(),
                            result.book.isCorrupt());
                    } else {
                        logger.warn("No parser found for file: {}", filePath.getFileName());
                    }
                } catch (Throwable e) {
                    // A failed parse is logged and swallowed, so the fallback book below can still
                    // take over.
                    logger.error("Metadata extraction failed for {}: {}", filePath.getFileName(), e.getMessage());
                    e.printStackTrace();
                }

                // When no parser matched or parsing threw, a minimal book titled with the file
                // name is made, so done() still has metadata to show.
                if (result.book == null) {
                    result.book = new Book();
                    result.book.setMetadata(new com.teldatec.model.BookMetadata());
                    result.book.getMetadata().setTitle(filePath.getFileName().toString());
                }

                return result;
            }

            @Override
            protected void process(java.util.List<String> chunks) {
                // Messages can arrive in batches, so only the newest one is shown; if both
                // publish() calls are merged, the label reads "Extracting asset telemetry...".
                if (!chunks.isEmpty()) {
                    statusLabel.setText(chunks.get(chunks.size() - 1));
                }
            }

            @Override
            protected void done() {
                try {
                    // done() runs only after the background work ends, so get() returns at once,
                    // and an exception thrown by doInBackground comes out wrapped and goes to the
                    // catch below.
                    PreviewResult res = get();
                    logger.info("Preview result: aspose={}, book={}, chapters={}", 
                        res.asposeHtml != null ? "yes" : "no",
                        res.book != null ? "yes" : "no",
                        res.book != null ? res.book.getChapters().size() : 0);
                    
                    populateSidebar(res.book.getMetadata(), 
                        res.book != null ? res.book.getChapters().size() : 0);
                    
                    // Priority: High-Fidelity (Aspose) > Parsed Content (Custom Parser) > Error
                    if (res.asposeHtml != null && !res.asposeHtml.isBlank()) {
                        logger.debug("Using high-fidelity preview");
                        contentPane.setText(res.asposeHtml);
                    } else if (res.book != null && !res.book.getChapters().isEmpty()) {
                        logger.info("Using parsed content ({} chapters)", res.book.getChapters().size());
                        contentPane.setText(buildHtml(res.book));
                    } else {
                        logger.debug("No preview available - visualization failed");
                        contentPane.setText("<!DOCTYPE html><html><body>" +
                            "<div style='padding:40px;color:#64748b;text-align:center;'>" +
                            "<h2>Preview Unavailable</h2>" +
                            "<p>High-fidelity visualization failed and no readable text content could be extracted.</p>" +
                            "</div></body></html>");
                    }
                    
                    // Moves the caret to the start so the view opens scrolled to the top after the
                    // new text is set.
                    contentPane.setCaretPosition(0);
                    showCard("content");
                    
                } catch (Exception ex) {
                    // On failure the dialog stays on the loading card, showing the innermost cause
                    // and a stopped red bar instead of content.
                    logger.error("Preview display error: {}", rootCause(ex));
                    statusLabel.setText("Forensic fault: " + rootCause(ex));
                    loadingBar.setIndeterminate(false);
                    loadingBar.setForeground(UIConstants.CLR_RED);
                }
            }
        }.execute();
    }

    /**
     * Written on the worker thread and read in done() after get(), which makes the worker's writes
     * visible to the event thread.
     */
    private static class PreviewResult {
        Book book;
        String asposeHtml;
    }

    /**
     * Depends on contentHolder keeping its CardLayout, and on the card names used in
     * buildMainSpectrum().
     */
    private void showCard(String name) {
        ((CardLayout) contentHolder.getLayout()).show(contentHolder, name);
    }

    // -------------------------------------------------------------------------
    // Sidebar Population
    // -------------------------------------------------------------------------

    private void populateSidebar(com.teldatec.model.BookMetadata meta, int chapterCount) {
        // Rows are only appended, never removed, so this runs once per dialog, after the sidebar
        // title row.
        addMeta("Source Title", meta.getDisplayTitle());
        if (!meta.getAuthors().isEmpty())
            addMeta("Entity / Author", meta.getDisplayAuthors());
        if (notBlank(meta.getPublisher()))
            addMeta("Publisher Hub", meta.getPublisher());
        if (notBlank(meta.getLanguage()))
            addMeta("Language Protocol", meta.getLanguage().toUpperCase());
        // Falls back to the uppercased file extension when the metadata has no MIME type.
        addMeta("Object Format", meta.getMimeType() != null ? meta.getMimeType() : extension(filePath).toUpperCase());
        addMeta("Segment Count", String.valueOf(chapterCount));
        
        // A page count of zero or less is treated as unknown and gets no row.
        if (meta.getPageCount() > 0)
            addMeta("Raster Pages", String.valueOf(meta.getPageCount()));
            
        if (meta.getPublicationDate() != null)
            addMeta("Release Timestamp", meta.getPublicationDate().toString());
        if (notBlank(meta.getIdentifier()))
            addMeta("Global UID", meta.getIdentifier());
            
        if (!meta.getSubjects().isEmpty()) {
            addLabel("TAXONOMY TAGS");
            // No wrap constraint is given to the tags, so MigLayout places all of them in a single
            // row.
            JPanel tags = new JPanel(new MigLayout("insets 0, gap 5", "[]"));
            tags.setOpaque(false);
            for (String s : meta.getSubjects()) {
                // Each subject is trimmed and padded with one space on each side before the empty
                // border is added.
                JLabel t = new JLabel(" " + s.trim() + " ");
                t.setFont(UIConstants.FONT_SMALL);
                t.setOpaque(true);
                t.setBackground(UIConstants.BADGE_INFO_BG);
                t.setForeground(UIConstants.BADGE_INFO_FG);
                t.setBorder(new EmptyBorder(2, 6, 2, 6));
                tags.add(t);
            }
            metaPanel.add(tags, "wrap, gaptop 4");
        }
        
        if (notBlank(meta.getDescription())) {
            addLabel("DESCRIPTION SUMMARY");
            // Word wrap lets a long description fold to the sidebar's width instead of widening
            // it.
            JTextArea ta = new JTextArea(meta.getDescription());
            ta.setFont(UIConstants.FONT_SMALL);
            ta.setForeground(UIConstants.TEXT_SECONDARY);
            ta.setBackground(UIConstants.CARD_BG);
            ta.setEditable(false);
            ta.setLineWrap(true);
            ta.setWrapStyleWord(true);
            metaPanel.add(ta, "growx, wrap, gaptop 4");
        }
        
        // The rows are added after the dialog is visible, so the layout must be revalidated for
        // them to appear.
        metaPanel.revalidate();
    }

    /**
     * Adds a small muted caption on its own row, 12 px below the row before it.
     */
    private void addLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(UIConstants.FONT_METRIC_SM);
        l.setForeground(UIConstants.TEXT_MUTED);
        metaPanel.add(l, "wrap, gaptop 12");
    }

    private void addMeta(String label, String value) {
        addLabel(label.toUpperCase());
        // The 220 px body width makes the label wrap long values inside the sidebar; values are
        // escaped first, so a null value shows as empty and newlines become line breaks.
        JLabel v = new JLabel("<html><body style='width:220px'>" + escapeHtml(value) + "</body></html>");
        v.setFont(UIConstants.FONT_BODY_BOLD);
        v.setForeground(UIConstants.TEXT_PRIMARY);
        metaPanel.add(v, "wrap, gaptop 2");
    }

    // -------------------------------------------------------------------------
    // Content Rendering
    // -------------------------------------------------------------------------

    private String buildHtml(Book book) {
        // Chapters flagged as navigation documents are skipped and not counted, so untitled
        // chapters are numbered only among real ones, e.g. [navigation, untitled, "Intro",
        // untitled] gives "Segment 1", "Intro", "Segment 3".
        BookMetadata meta = book.getMetadata();
        StringBuilder sb = new StringBuilder();
        sb.append(htmlHead()).append("<body>");

        // Title Block
        sb.append("<div class='book-title'>").append(esc(meta.getDisplayTitle())).append("</div>");
        if (!meta.getAuthors().isEmpty())
            sb.append("<div class='book-author'>").append(esc(meta.getDisplayAuthors())).append("</div>");
        sb.append("<hr class='title-rule'/>");

        // Chapters
        int chNum = 0;
        for (Chapter ch : book.getChapters()) {
            if (ch.isNavigationDocument()) continue;
            chNum++;
            sb.append("<div class='chapter'>");
            String cTitle = notBlank(ch.getTitle()) ? ch.getTitle() : "Segment " + chNum;
            sb.append("<h1>").append(esc(cTitle)).append("</h1>");

            for (Chapter.ContentBlock b : ch.getContentBlocks())
                appendBlock(sb, b);
            
            sb.append("</div>");
        }

        // chNum is zero when the book has no chapters or only navigation documents, and then a
        // placeholder line stands in for them.
        if (chNum == 0)
            sb.append("<p class='empty-msg'>No accessible segments detected.</p>");
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Supplies the stylesheet for the classes and tags that buildHtml() and appendBlock() emit.
     */
    private String htmlHead() {
        return "<!DOCTYPE html><html><head><style>" +
               "body{font-family:'Segoe UI',Roboto,Helvetica,Arial,sans-serif;font-size:15px;color:#334155;margin:0;padding:0;background:#fff;line-height:1.7;}" +
               ".book-title{font-size:28px;font-weight:bold;color:#0f172a;margin-bottom:8px;}" +
               ".book-author{font-size:16px;color:#64748b;margin-bottom:12px;}" +
               "hr.title-rule{border:none;border-top:3px solid #3b82f6;margin:16px 0 32px 0;}" +
               "h1{font-size:22px;color:#1e293b;margin:40px 0 16px 0;padding-bottom:12px;border-bottom:1px solid #e2e8f0;}" +
               "p{margin:0 0 16px 0;}" +
               "blockquote{border-left:4px solid #3b82f6;margin:16px 0;padding:8px 24px;color:#475569;background:#f8fafc;font-style:italic;}" +
               "pre{background:#f1f5f9;padding:16px;font-family:Consolas,monospace;font-size:13px;border-radius:6px;overflow-x:auto;}" +
               "table{border-collapse:collapse;width:100%;margin:20px 0;border:1px solid #e2e8f0;}" +
               "th{background:#f8fafc;padding:12px;text-align:left;border-bottom:2px solid #e2e8f0;font-weight:bold;}" +
               "td{padding:10px 12px;border-bottom:1px solid #f1f5f9;}" +
               "</style></head>";
    }

    private void appendBlock(StringBuilder sb, Chapter.ContentBlock blk) {
        String c = blk.getContent();
        // Blank paragraphs and blank unknown block types are dropped, while headings, quotes and
        // code blocks are emitted even when empty.
        switch (blk.getType()) {
            case HEADING_1          -> sb.append("<h1>").append(esc(c)).append("</h1>");
            case HEADING_2          -> sb.append("<h2>").append(esc(c)).append("</h2>");
            case HEADING_3          -> sb.append("<h3>").append(esc(c)).append("</h3>");
            case PARAGRAPH          -> { if(notBlank(c)) sb.append("<p>").append(esc(c)).append("</p>"); }
            case BLOCKQUOTE         -> sb.append("<blockquote>").append(esc(c)).append("</blockquote>");
            case CODE_BLOCK         -> sb.append("<pre>").append(esc(c)).append("</pre>");
            case HORIZONTAL_RULE    -> sb.append("<hr/>");
            case UNORDERED_LIST -> {
                // A list or table block whose items or rows are null produces no markup at all.
                if (blk.getListItems() != null) {
                    sb.append("<ul>");
                    for (String item : blk.getListItems()) sb.append("<li>").append(esc(item)).append("</li>");
                    sb.append("</ul>");
                }
            }
            case TABLE -> {
                if (blk.getTableRows() != null) {
                    sb.append("<table>");
                    // Only the first row is rendered with th cells; every later row uses td.
                    boolean headerRow = true;
                    for (List<String> r : blk.getTableRows()) {
                        sb.append("<tr>");
                        for (String cl : r) sb.append(headerRow ? "<th>" : "<td>").append(esc(cl)).append(headerRow ? "</th>" : "</td>");
                        sb.append("</tr>"); headerRow = false;
                    }
                    sb.append("</table>");
                }
            }
            default -> { if(notBlank(c)) sb.append("<p>").append(esc(c)).append("</p>"); }
        }
    }

    /**
     * Short alias so the HTML-building code stays compact; it behaves exactly like escapeHtml().
     */
    private String esc (String s) { return escapeHtml(s); }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private String escapeHtml(String s) {
        // Null becomes an empty string, so callers can pass optional metadata directly.
        if (s == null) return "";
        // The ampersand is replaced first so entities added later are not escaped again, e.g. "a<b
        // & c" becomes "a&lt;b &amp; c"; newlines become br tags after escaping, so the tag itself
        // survives.
        return s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "<br/>");
    }

    private String extension(Path p) {
        String n = p.getFileName().toString();
        // Uses the last dot, so "backup.tar.gz" yields "gz".
        int d = n.lastIndexOf('.');
        return d >= 0 ? n.substring(d + 1) : "FILE";
    }

    private String formatSize(long b) {
        // 512 gives "512 B", 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB"; String.format uses
        // the default locale for the decimal separator.
        if (b < 1024) return b + " B";
        if (b < 1_048_576) return String.format("%.1f KB", b / 1024.0);
        return String.format("%.1f MB", b / 1_048_576.0);
    }

    private boolean notBlank(String s) { return s != null && !s.isBlank(); }

    /**
     * Follows the cause chain to the innermost throwable and reports its message, or its simple
     * class name when there is no message.
     */
    private String rootCause(Throwable t) {
        Throwable c = t; while (c.getCause() != null) c = c.getCause();
        return c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName();
    }

    // -------------------------------------------------------------------------
    // Static Entry Point
    // -------------------------------------------------------------------------

    public static void show(Component parent, Path filePath) {
        // When the parent is not a window, its window ancestor is used; if that is null, the
        // dialog has no owner and setLocationRelativeTo centers it on the screen.
        Window owner = parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        // Deferred to the event thread, so show() can be called from any thread; the modal
        // setVisible call then blocks that event-thread task until the dialog closes.
        SwingUtilities.invokeLater(() -> {
            try {
                new FilePreviewDialog(owner, filePath).setVisible(true);
            } catch (Exception e) {
                logger.error("Failed to open preview dialog: {}", e.getMessage());
                e.printStackTrace();
                JOptionPane.showMessageDialog(owner, 
                    "Preview failed: " + e.getMessage(), 
                    "Preview Error", 
                    JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
