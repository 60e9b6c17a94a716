/*
 * Shows the application log in a read-only text area with line numbers, keeping only lines that
 * contain certain outcome keywords, and appends new matching lines as the file grows. startLogTail
 * loads the whole file first and records its byte length in lastFileSize. A background timer then
 * calls tailLog, which reads only the bytes past that offset and hands the matching lines to the
 * Swing event thread. findLogFile is consulted on every load and tick, so the first existing
 * candidate path is the one watched. The toolbar's flush button clears only the displayed text,
 * and its export button saves that displayed text to a file.
 */
package com.teldatec.ui.panel;

import com.teldatec.config.AllData;
import com.teldatec.ui.Lang;
import com.teldatec.ui.MainFrame;
import com.teldatec.ui.UIConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Professional Log Viewer Panel.
 * Provides real-time log console audit monitoring using RSyntaxTextArea.
 */
public class LogViewerPanel extends JPanel {

    private final MainFrame mainFrame;
    /**
     * Holds only the filtered lines. Written by the full load and the Flush button, and appended
     * to by the tail task through invokeLater.
     */
    private RSyntaxTextArea logArea;
    private JComboBox<String> levelFilter;
    private JTextField searchField;
    private JLabel lineCountLabel;

    /**
     * A java.util.Timer runs tailLog on its own thread, not on the Swing event thread.
     */
    private Timer tailTimer;
    /**
     * Byte offset in the log file up to which content has already been read. The full load sets
     * it, each tail tick advances it, and it drops to 0 when the file shrinks.
     */
    private long lastFileSize = 0;

    public LogViewerPanel(MainFrame mainFrame) {
        this.mainFrame = mainFrame;
        setLayout(new BorderLayout());
        setBackground(UIConstants.CONTENT_BG);
        // The UI must exist first, because loading writes into logArea and lineCountLabel.
        buildUI();
        // startLogTail loads the file first and then starts the tail timer, whose first run comes
        // one second later.
        startLogTail();
    }

    private void buildUI() {
        // Panel header
        add(UIConstants.panelHeader(Lang.get("logs.title"), Lang.get("logs.subtitle")), BorderLayout.NORTH);

        // Main content
        JPanel content = new JPanel(new MigLayout("fill, insets 24 24 24 24, gapy 16", "[fill,grow]", "[48!]16[fill,grow]16[30!]"));
        content.setBackground(UIConstants.CONTENT_BG);

        // Toolbar
        content.add(buildToolbar(), "wrap");

        // Log area
        content.add(buildConsoleCard(), "grow, wrap");

        // Status bar
        content.add(buildStatusBar(), "growx");

        add(content, BorderLayout.CENTER);
    }

    private JPanel buildToolbar() {
        JPanel bar = new JPanel(new MigLayout("fillx, insets 0 16 0 16, gap 12", "[][140!]12[][260!]push[][]"));
        bar.setBackground(UIConstants.CARD_BG);
        bar.setBorder(new UIConstants.RoundedLineBorder(UIConstants.CARD_BORDER, 16));
        // The 48 px preferred height matches the fixed 48 px toolbar row in buildUI.
        bar.setPreferredSize(new Dimension(0, 48));

        JLabel lvlLbl = new JLabel(Lang.get("logs.severity"));
        lvlLbl.setFont(UIConstants.FONT_SUBHEADING);
        lvlLbl.setForeground(UIConstants.TEXT_SECONDARY);
        levelFilter = new JComboBox<>(new String[]{
            Lang.get("logs.all"), Lang.get("logs.critical"), Lang.get("logs.warning"), Lang.get("logs.info"), Lang.get("logs.debug")
        });
        levelFilter.setFont(UIConstants.FONT_BODY);
        levelFilter.addActionListener(e -> filterLog());

        JLabel srchLbl = new JLabel(Lang.get("logs.search"));
        srchLbl.setFont(UIConstants.FONT_SUBHEADING);
        srchLbl.setForeground(UIConstants.TEXT_SECONDARY);
        searchField = UIConstants.styledField(Lang.get("logs.search_placeholder"));


        JButton clearBtn = UIConstants.outlineButton(Lang.get("logs.flush"));
        // Clears only the display. The file and lastFileSize stay as they are, so the next tick
        // appends only lines written after this point.
        clearBtn.addActionListener(e -> logArea.setText(""));

        JButton exportBtn = UIConstants.outlineButton(Lang.get("logs.export"));
        // Saves what the area shows, that is the filtered lines, not the raw log file.
        exportBtn.addActionListener(e -> exportLog());

        bar.add(clearBtn);
        bar.add(exportBtn);

        return bar;
    }

    private JPanel buildConsoleCard() {
        JPanel card = new JPanel(new BorderLayout());
        card.setBackground(UIConstants.CARD_BG);
        card.setBorder(BorderFactory.createCompoundBorder(
                new UIConstants.RoundedLineBorder(UIConstants.CARD_BORDER, 22),
                BorderFactory.createEmptyBorder(12, 12, 12, 12)));

        logArea = new RSyntaxTextArea();
        // Plain text, with no syntax colouring applied to log lines.
        logArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);
        logArea.setEditable(false);
        logArea.setFont(UIConstants.FONT_MONO);
        // Long log lines stay on one row and scroll sideways.
        logArea.setLineWrap(false);
        logArea.setHighlightCurrentLine(true);
        logArea.setCodeFoldingEnabled(false);

        // Color theme
        logArea.setBackground(UIConstants.CARD_BG);
        logArea.setForeground(UIConstants.TEXT_PRIMARY);
        logArea.setCaretColor(UIConstants.TEXT_PRIMARY);
        logArea.setCurrentLineHighlightColor(UIConstants.TABLE_SELECT_BG);
        logArea.setSelectionColor(UIConstants.TABLE_SELECT_BG);

        // The scroll pane supplies the line-number gutter styled below.
        RTextScrollPane sp = new RTextScrollPane(logArea);
        sp.setLineNumbersEnabled(true);
        sp.getGutter().setBackground(UIConstants.PROGRESS_TRACK);
        sp.getGutter().setLineNumberColor(UIConstants.TEXT_SECONDARY);
        sp.getGutter().setLineNumberFont(UIConstants.FONT_MONO);
        sp.setBorder(null);

        card.add(sp, BorderLayout.CENTER);
        return card;
    }

    private JPanel buildStatusBar() {
        JPanel bar = new JPanel(new MigLayout("fillx, insets 0", "[]push[]"));
        bar.setOpaque(false);

        // The "{0}" placeholder in the translated template is filled with the line count.
        lineCountLabel = new JLabel(Lang.get("logs.status").replace("{0}", "0"));
        lineCountLabel.setFont(UIConstants.FONT_SMALL);
        lineCountLabel.setForeground(UIConstants.TEXT_MUTED);
        bar.add(lineCountLabel);

        JLabel sync = new JLabel(Lang.get("logs.live"));
        sync.setFont(UIConstants.FONT_SMALL);
        sync.setForeground(UIConstants.TEXT_MUTED);
        bar.add(sync);

        return bar;
    }


    /**
     * Replaces the whole log area with the lines of the log file that pass matchesFilter, scrolls
     * to the end, and records how many bytes it read so that tailing starts after this content.
     */
    private void loadLogFile() {
        // May be null when no candidate location exists, which shows the init message instead.
        Path log = findLogFile();
        if (log == null || !Files.exists(log)) {
            logArea.setText(Lang.get("logs.init"));
            return;
        }
        try {
            // Reads the whole file into memory in one call.
            byte[] bytes = Files.readAllBytes(log);
            String content = new String(bytes, StandardCharsets.UTF_8);
            String filtered = filterLogContent(content);
            logArea.setText(filtered);
            // Moving the caret to the end scrolls the view to the newest lines.
            logArea.setCaretPosition(logArea.getDocument().getLength());
            updateLineCount();
            // Uses the length of the bytes actually read, so tailing resumes exactly after what
            // was shown, even if the file grew during the read.
            lastFileSize = bytes.length;
        } catch (IOException e) {
            logArea.setText(Lang.get("logs.error") + e.getMessage() + "]");
        }
    }

    /**
     * Runs on the timer thread every 2 s. It reads the bytes between lastFileSize and the current
     * size and passes the matching lines to the event thread.
     */
    private void tailLog() {
        Path log = findLogFile();
        if (log == null || !Files.exists(log)) return;
        try {
            long cur = Files.size(log);
            // A file smaller than the offset was rotated or truncated, so it is read from its
            // start. If it has not grown, nothing is read.
            if (cur < lastFileSize) lastFileSize = 0;
            if (cur <= lastFileSize) return;
            // If the size check or the read throws, the catch leaves lastFileSize unchanged, so
            // the same bytes are tried again on the next tick.
            try (RandomAccessFile raf = new RandomAccessFile(log.toFile(), "r")) {
                // Jumps straight to the first new byte. With lastFileSize 1000 and cur 1300, it
                // seeks to 1000 and reads exactly 300 bytes.
                raf.seek(lastFileSize);
                byte[] added = new byte[(int) (cur - lastFileSize)];
                raf.readFully(added);
                StringBuilder sb = new StringBuilder();
                // The log file is UTF-8, like the full load reads it. Lines that do not pass the
                // same keyword filter as the full load are dropped.
                for (String line : new String(added, StandardCharsets.UTF_8).split("\n")) {
                    if (matchesFilter(line)) sb.append(line).append("\n");
                }
                if (sb.length() > 0) {
                    final String text = sb.toString();
                    // Swing components must be changed on the event thread, and this method runs
                    // on the timer thread.
                    SwingUtilities.invokeLater(() -> {
                        logArea.append(text);
                        logArea.setCaretPosition(logArea.getDocument().getLength());
                        updateLineCount();
                    });
                }
            }
            // Advances to the size measured before reading; bytes written since are read on the
            // next tick.
            lastFileSize = cur;
        } catch (IOException ignored) {}
    }

    private void startLogTail() {
        // The file is loaded before the timer starts, so a tail never runs before the offset is
        // set. A daemon timer, so it does not keep the JVM alive. Tailing starts after 1 s and
        // then runs every 2 s.
        loadLogFile();
        tailTimer = new Timer(true);
        tailTimer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() { tailLog(); }
        }, 1000, 2000);
    }

    /**
     * Splits on "\n" and keeps lines that pass matchesFilter, ending each with "\n". For "A
     * error\nplain\n" it returns "A error\n".
     */
    private String filterLogContent(String content) {
        StringBuilder filtered = new StringBuilder();
        String[] lines = content.split("\n");
        for (String line : lines) {
            if (matchesFilter(line)) {
                filtered.append(line).append("\n");
            }
        }
        return filtered.toString();
    }

    /**
     * Case-insensitive substring test against six keywords, so "Job COMPLETED" passes and
     * "Starting worker" is dropped. The keywords also match inside longer words, such as "errors"
     * or "unsuccessful".
     */
    private boolean matchesFilter(String line) {
        String lower = line.toLowerCase();
        return lower.contains("error") || lower.contains("exception") || lower.contains("failed") ||
               lower.contains("completed") || lower.contains("success") || lower.contains("converted");
    }

    private void filterLog() {
    }

    /**
     * Files.writeString writes the text as UTF-8 and replaces any existing file.
     */
    private void exportLog() {
        JFileChooser ch = new JFileChooser();
        ch.setSelectedFile(new java.io.File("system_diagnosis_archive.log"));
        if (ch.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                Files.writeString(ch.getSelectedFile().toPath(), logArea.getText());
                JOptionPane.showMessageDialog(this, Lang.get("logs.export_success"));
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, Lang.get("logs.export_error").replace("{0}", e.getMessage()));
            }
        }
    }

    /**
     * getLineCount counts the empty line after a trailing newline too, so text "a\nb\n" reports 3.
     */
    private void updateLineCount() {
        lineCountLabel.setText(Lang.get("logs.status_audit").replace("{0}", String.valueOf(logArea.getLineCount())));
    }

    /**
     * Checks locations in a fixed order and returns the first that exists, or null if none exists.
     * Called on every load and every tail tick.
     */
    private Path findLogFile() {
        // Primary: the configured logs directory
        String logsDir = AllData.getLogsPath();
        Path primary = Path.of(logsDir, "successfully.log");
        if (Files.exists(primary)) return primary;

        // Fallback locations
        String home = System.getProperty("user.home");
        String sep  = File.separator;
        // Tried in this order after the configured location. The bare relative paths resolve
        // against the process's working directory, and the last two look for application.log
        // instead.
        String[] candidates = {
            home + sep + "teldatec"            + sep + "logs" + sep + "successfully.log",
            home + sep + ".teldatec"           + sep + "logs" + sep + "successfully.log",
            "logs"                                   + sep +         "successfully.log",
            "successfully.log",
            logsDir + sep + "application.log",
            home + sep + "teldatec" + sep + "logs" + sep + "application.log"
        };
        for (String c : candidates) {
            Path p = Path.of(c);
            if (Files.exists(p)) return p;
        }
        return null;
    }
}
