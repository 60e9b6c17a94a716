package com.teldatec.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.AbstractBorder;
import javax.swing.table.JTableHeader;

/**
 * Shared colours, fonts and small component factories for panels, dialogs and activation windows.
 * <p>
 * The theme colours are not final: {@link #setDarkMode(boolean)} swaps them, and components that
 * re-read them in {@code updateUI} pick up the new values after a look-and-feel refresh. Accent
 * and badge colours are the same in both themes. Fonts come from {@link FontManager}.
 */
public final class UIConstants {

    private UIConstants() {}

    // ================================================================
    // Theme colours (changed by setDarkMode)
    // ================================================================

    public static Color CONTENT_BG;
    public static Color CARD_BG;
    public static Color CARD_BORDER;
    public static Color HEADER_BG;
    public static Color SIDEBAR_DIV;
    public static Color SIDEBAR_MUTED;
    public static Color TEXT_PRIMARY;
    public static Color TEXT_SECONDARY;
    public static Color TEXT_MUTED;
    public static Color PROGRESS_TRACK;
    public static Color TABLE_SELECT_BG;
    public static Color CLR_SOURCE_BG;
    public static Color CLR_DEST_BG;

    static {
        // Runs at class load, before the accent and font fields below are set, so setDarkMode must
        // assign theme fields only and read none of the others.
        setDarkMode(false);
    }

    // ================================================================
    // Accent colours
    // ================================================================

    public static final Color CLR_BLUE   = new Color(26, 115, 232);
    public static final Color CLR_RED    = new Color(217, 48, 37);
    public static final Color CLR_GREEN  = new Color(30, 142, 62);
    public static final Color CLR_AMBER  = new Color(234, 134, 0);
    public static final Color CLR_TEAL   = new Color(0, 137, 123);
    public static final Color CLR_PURPLE = new Color(123, 31, 162);

    // ================================================================
    // Status badge colours (background / foreground pairs)
    // ================================================================

    public static final Color BADGE_OK_BG   = new Color(230, 244, 234);
    public static final Color BADGE_OK_FG   = new Color(19, 115, 51);
    public static final Color BADGE_WARN_BG = new Color(254, 247, 224);
    public static final Color BADGE_WARN_FG = new Color(176, 96, 0);
    public static final Color BADGE_ERR_BG  = new Color(252, 232, 230);
    public static final Color BADGE_ERR_FG  = new Color(197, 34, 31);
    public static final Color BADGE_INFO_BG = new Color(232, 240, 254);
    public static final Color BADGE_INFO_FG = new Color(25, 103, 210);
    public static final Color BADGE_GREY_BG = new Color(241, 243, 244);
    public static final Color BADGE_GREY_FG = new Color(95, 99, 104);

    // ================================================================
    // Fonts
    // ================================================================

    private static final FontManager FM = FontManager.getInstance();

    /**
     * These fonts are read once when the class loads and kept as the same Font objects, while
     * metricCard asks FontManager on every call.
     */
    public static final Font FONT_HEADING      = FM.heading();
    public static final Font FONT_SUBHEADING   = FM.subheading();
    public static final Font FONT_BODY         = FM.body();
    public static final Font FONT_BODY_BOLD    = FM.bodyBold();
    public static final Font FONT_SMALL        = FM.small();
    public static final Font FONT_SMALL_BOLD   = FM.smallBold();
    public static final Font FONT_MONO         = FM.mono();
    public static final Font FONT_NAV_SECT     = FM.navSection();
    public static final Font FONT_METRIC_LABEL = FM.metricLabel();
    public static final Font FONT_METRIC_SM    = FM.metricSmall();

    /**
     * Switches the theme colours between the light and the dark set. Components built afterwards
     * use the new colours; existing ones change only where they re-read them (e.g. in updateUI).
     */
    public static void setDarkMode(boolean dark) {
        // Every theme field is assigned in both branches. A field left out of one branch would
        // keep the other theme's colour after a switch.
        if (dark) {
            CONTENT_BG      = new Color(32, 33, 36);
            CARD_BG         = new Color(41, 42, 45);
            CARD_BORDER     = new Color(68, 71, 74);
            HEADER_BG       = new Color(41, 42, 45);
            SIDEBAR_DIV     = new Color(60, 64, 67);
            SIDEBAR_MUTED   = new Color(154, 160, 166);
            TEXT_PRIMARY    = new Color(232, 234, 237);
            TEXT_SECONDARY  = new Color(189, 193, 198);
            TEXT_MUTED      = new Color(128, 134, 139);
            PROGRESS_TRACK  = new Color(60, 64, 67);
            TABLE_SELECT_BG = new Color(45, 62, 90);
            CLR_SOURCE_BG   = new Color(30, 40, 58);
            CLR_DEST_BG     = new Color(26, 46, 44);
        } else {
            CONTENT_BG      = new Color(245, 247, 250);
            CARD_BG         = Color.WHITE;
            CARD_BORDER     = new Color(224, 228, 234);
            HEADER_BG       = Color.WHITE;
            SIDEBAR_DIV     = new Color(226, 230, 236);
            SIDEBAR_MUTED   = new Color(128, 134, 139);
            TEXT_PRIMARY    = new Color(32, 33, 36);
            TEXT_SECONDARY  = new Color(95, 99, 104);
            TEXT_MUTED      = new Color(154, 160, 166);
            PROGRESS_TRACK  = new Color(232, 234, 237);
            TABLE_SELECT_BG = new Color(232, 240, 254);
            CLR_SOURCE_BG   = new Color(240, 246, 255);
            CLR_DEST_BG     = new Color(236, 248, 246);
        }
    }

    // ================================================================
    // Component factories
    // ================================================================

    /**
     * Header strip for the top of a panel: a heading with a smaller subtitle below it.
     */
    public static JPanel panelHeader(String title, String subtitle) {
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        // The colour object is taken when the header is built, so a later theme switch replaces
        // the static field but not this header's background.
        header.setBackground(HEADER_BG);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, SIDEBAR_DIV),
                BorderFactory.createEmptyBorder(16, 24, 16, 24)));

        JLabel titleLbl = new JLabel(title);
        titleLbl.setFont(FONT_HEADING);
        titleLbl.setForeground(TEXT_PRIMARY);
        header.add(titleLbl);

        JLabel subtitleLbl = new JLabel(subtitle);
        subtitleLbl.setFont(FONT_SMALL);
        subtitleLbl.setForeground(TEXT_SECONDARY);
        header.add(Box.createVerticalStrut(4));
        header.add(subtitleLbl);
        return header;
    }

    /**
     * Text field with a rounded outline. The placeholder is only painted as a grey hint while the
     * field is empty; it is never the field's text, so getText() stays empty until the user types.
     */
    public static JTextField styledField(String placeholder) {
        JTextField field = new JTextField() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Painted after super so it lies on top of the background. The hint disappears as
                // soon as the document holds any character, spaces included.
                if (getText().isEmpty() && placeholder != null && !placeholder.isEmpty()) {
                    // Uses a copy of the graphics so the hint's font, colour and hint settings
                    // don't carry into later painting; it is disposed below.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g2.setColor(TEXT_MUTED);
                    g2.setFont(getFont());
                    Insets in = getInsets();
                    // Centres the font's line box in the space inside the insets, then drops to
                    // the baseline. Example: insets 9 top and bottom (3 from the rounded border, 6
                    // empty), height 36, font height 18, ascent 14: y = 9 + (36 - 9 - 9 - 18) / 2
                    // + 14 = 23.
                    int y = in.top + (getHeight() - in.top - in.bottom - g2.getFontMetrics().getHeight()) / 2
                            + g2.getFontMetrics().getAscent();
                    g2.drawString(placeholder, in.left, y);
                    g2.dispose();
                }
            }
        };
        field.setFont(FONT_BODY);
        // Wide enough for the hint, since the hint is painted and is not the field's text.
        field.setColumns(placeholder != null ? placeholder.length() : 0);
        field.setForeground(TEXT_PRIMARY);
        field.setBackground(CARD_BG);
        field.setCaretColor(TEXT_PRIMARY);
        field.setBorder(BorderFactory.createCompoundBorder(
                new RoundedLineBorder(CARD_BORDER, 12),
                BorderFactory.createEmptyBorder(6, 10, 6, 10)));
        // A null placeholder clears the tooltip rather than showing an empty one.
        field.setToolTipText(placeholder);
        return field;
    }

    /** Filled blue button for the main action of a form. */
    public static JButton primaryButton(String text) {
        return flatButton(text, CLR_BLUE, Color.WHITE, CLR_BLUE);
    }

    /** Button with a thin outline on the card background, for secondary actions. */
    public static JButton outlineButton(String text) {
        return flatButton(text, CARD_BG, TEXT_PRIMARY, CARD_BORDER);
    }

    /** Filled red button for destructive actions. */
    public static JButton dangerButton(String text) {
        return flatButton(text, CLR_RED, Color.WHITE, CLR_RED);
    }

    private static JButton flatButton(String text, Color bg, Color fg, Color line) {
        JButton b = new JButton(text);
        b.setFont(FONT_BODY_BOLD);
        b.setBackground(bg);
        b.setForeground(fg);
        // No content-area fill but opaque, so the component paints a flat background in bg;
        // setContentAreaFilled resets opacity, so it comes first.
        b.setContentAreaFilled(false);
        b.setOpaque(true);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
                new RoundedLineBorder(line, 12),
                BorderFactory.createEmptyBorder(6, 14, 6, 14)));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /**
     * Dashboard metric card: a caption and a large value label in the accent colour. The caller
     * keeps the value label and updates its text.
     */
    public static JPanel metricCard(String label, Color accent, JLabel valueLabel) {
        JPanel card = new JPanel(new BorderLayout());
        card.setBackground(CARD_BG);
        // The card is opaque with radius 22, so the border fills its corners with the parent's
        // colour and insets the content by 1 + 22 / 6 = 4 pixels.
        card.setBorder(new RoundedLineBorder(CARD_BORDER, 22));

        JPanel strip = new JPanel();
        strip.setBackground(accent);
        // Width 0 is ignored in NORTH, where BorderLayout stretches the strip across the card;
        // only the 3-pixel height counts.
        strip.setPreferredSize(new Dimension(0, 3));
        card.add(strip, BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        // Transparent so the card's background shows between the labels.
        body.setOpaque(false);
        body.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        JLabel caption = new JLabel(label);
        caption.setFont(FONT_METRIC_LABEL);
        caption.setForeground(TEXT_SECONDARY);
        body.add(caption);
        body.add(Box.createVerticalStrut(4));

        // Overwrites any font and colour the caller set on valueLabel. Adding the same label to a
        // second card would move it there, since a component has one parent.
        valueLabel.setFont(FM.metric());
        valueLabel.setForeground(accent);
        body.add(valueLabel);

        card.add(body, BorderLayout.CENTER);
        return card;
    }

    /**
     * One row of the active-jobs list: title and percent text on top, a progress bar and the
     * status below. State "done" colours the bar green, any other state blue.
     */
    public static JPanel activeJobRow(String title, String percentText, String status,
                                      int progress, String state) {
        JPanel row = new JPanel(new BorderLayout(0, 4));
        row.setOpaque(false);
        row.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));

        JPanel top = new JPanel(new BorderLayout(8, 0));
        top.setOpaque(false);
        JLabel titleLbl = new JLabel(title);
        titleLbl.setFont(FONT_BODY_BOLD);
        titleLbl.setForeground(TEXT_PRIMARY);
        JLabel pctLbl = new JLabel(percentText);
        pctLbl.setFont(FONT_SMALL);
        pctLbl.setForeground(TEXT_SECONDARY);
        top.add(titleLbl, BorderLayout.CENTER);
        top.add(pctLbl, BorderLayout.EAST);
        row.add(top, BorderLayout.NORTH);

        JProgressBar bar = new JProgressBar(0, 100);
        // Clamped to the bar's 0 to 100 range: 130 shows as 100 and -5 as 0. percentText is shown
        // as given and is not checked against it.
        bar.setValue(Math.max(0, Math.min(progress, 100)));
        bar.setBackground(PROGRESS_TRACK);
        // Exact, case-sensitive match. A null state, or any other value including "Done", gives
        // blue.
        bar.setForeground("done".equals(state) ? CLR_GREEN : CLR_BLUE);
        // Removes the look-and-feel border, so the 6-pixel preferred height is the bar itself.
        bar.setBorder(null);
        bar.setPreferredSize(new Dimension(0, 6));
        row.add(bar, BorderLayout.CENTER);

        JLabel statusLbl = new JLabel(status);
        statusLbl.setFont(FONT_SMALL);
        statusLbl.setForeground(TEXT_SECONDARY);
        row.add(statusLbl, BorderLayout.SOUTH);
        return row;
    }

    /**
     * Applies the common table look: fonts, row height, horizontal grid lines only, selection and
     * header colours.
     */
    public static void styleTable(JTable table) {
        table.setFont(FONT_BODY);
        table.setRowHeight(32);
        table.setBackground(CARD_BG);
        table.setForeground(TEXT_PRIMARY);
        table.setGridColor(CARD_BORDER);
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(true);
        table.setSelectionBackground(TABLE_SELECT_BG);
        table.setSelectionForeground(TEXT_PRIMARY);
        // Paints the table background below the last row too, so a short or empty table doesn't
        // show the viewport colour.
        table.setFillsViewportHeight(true);

        JTableHeader header = table.getTableHeader();
        header.setFont(FONT_SMALL_BOLD);
        header.setBackground(HEADER_BG);
        header.setForeground(TEXT_SECONDARY);
        // Users cannot drag columns, so view column order stays as the model gave it unless code
        // moves columns.
        header.setReorderingAllowed(false);
    }

    // ================================================================
    // Borders
    // ================================================================

    /**
     * One-pixel line border with rounded corners. On an opaque component the corners outside the
     * curve are filled with the background of the nearest opaque ancestor, so it looks rounded too.
     */
    public static class RoundedLineBorder extends AbstractBorder {

        private final Color color;
        private final int radius;

        /**
         * @param color  line colour
         * @param radius corner arc diameter in pixels
         */
        public RoundedLineBorder(Color color, int radius) {
            this.color = color;
            this.radius = radius;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Inset by half a pixel and shrunk by one so the 1-pixel stroke, centred on the
            // outline, falls on whole pixels inside the bounds.
            RoundRectangle2D shape = new RoundRectangle2D.Float(
                    x + 0.5f, y + 0.5f, width - 1f, height - 1f, radius, radius);

            // The nearest opaque ancestor is what shows around the component.
            Component parent = c.getParent();
            // Skips transparent Swing ancestors. The walk stops at the first opaque one, or at a
            // non-Swing container such as a window, whose background is used as is.
            while (parent instanceof JComponent jc && !jc.isOpaque()) {
                parent = parent.getParent();
            }
            // Only an opaque component has painted its square corners; a transparent one already
            // shows its parent there and needs no fill.
            if (c.isOpaque() && parent != null && parent.getBackground() != null) {
                Area corners = new Area(new Rectangle2D.Float(x, y, width, height));
                // What remains is the four corner pieces between the square bounds and the curve.
                corners.subtract(new Area(shape));
                g2.setColor(parent.getBackground());
                g2.fill(corners);
            }

            g2.setColor(color);
            g2.setStroke(new BasicStroke(1f));
            g2.draw(shape);
            g2.dispose();
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // Grows with the corner size so content stays clear of the curve: radius 12 gives 3
            // and radius 22 gives 4.
            int pad = 1 + radius / 6;
            return new Insets(pad, pad, pad, pad);
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // Same formula as above, written into the caller's Insets instead of a new object. The
            // two overloads must stay equal.
            int pad = 1 + radius / 6;
            insets.set(pad, pad, pad, pad);
            return insets;
        }
    }
}
