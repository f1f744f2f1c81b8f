import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shared fonts, arrow sprites and text helpers, and the per-state widget of GameBase.items: a
 * message whose text is wrapped into lines when its state comes up.
 */
public class Widget {

    /** The fonts DCSkull makes; MenuView takes them as its title, item and option fonts. */
    static ShadowFont titleFont;
    static ShadowFont bodyFont;
    static ShadowFont labelFont;
    /** The font wrapText measures with (Painter.splitText sets it to its text font). */
    static ShadowFont font;
    /** The arrows beside a selected choice: sequence 0 shown, 1 played once when pressed. */
    static SpriteAnimation leftSprite;
    static SpriteAnimation rightSprite;
    /** The largest frame height of each arrow plus 2: the room it takes beside an option. */
    static int leftSize;
    static int rightSize;

    private static final int PAD = 4;

    private final String text;
    /** The text's lines, and the panel size they need, set by show(). */
    String[] lines;
    int width;
    int height;

    /** A message widget for a state of the game screen. */
    public Widget(String text) {
        this.text = text;
    }

    /**
     * Word-wraps text into lines no wider than width in Widget.font; a '\n' starts a new line and
     * a word wider than width stands on a line of its own. The last two arguments are 0 in every
     * call and are not read.
     */
    public static String[] wrapText(String text, int width, int a, int b) {
        Vector result = new Vector();
        int start = 0;
        // Using <= means a text ending in '\n' gives a last empty line, and an empty text gives
        // one empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int wordStart = start;
            while (wordStart < end) {
                int wordEnd = text.indexOf(' ', wordStart);
                // A space after the line break belongs to the next line.
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = text.substring(wordStart, wordEnd);
                // The first word is always taken, even when it is wider than width.
                if (line.length() == 0) {
                    line = word;
                } else if (font.measureWidth(line + " " + word) <= width) {
                    line = line + " " + word;
                } else {
                    result.addElement(line);
                    line = word;
                }
                // The + 1 steps over the space. Two spaces in a row give an empty word, which adds
                // an extra space.
                wordStart = wordEnd + 1;
            }
            result.addElement(line);
            start = end + 1;
        }
        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    /**
     * Fills the area with bands of two dark sea colours, bands of them from top to bottom, which
     * trade colours every stepTime ms of time.
     */
    public static void drawBackground(Graphics g, int x, int y, int w, int h, int time, int stepTime, int bands) {
        // Rounding up makes the bands cover h: with h 100 and 8 bands each band is 13 high, and
        // the last one runs 4 past the area. stepTime must not be 0.
        int bandHeight = (h + bands - 1) / bands;
        int phase = time / stepTime;
        for (int i = 0; i < bands; ++i) {
            // Each stepTime that passes adds 1 to phase, and that swaps the two colours on every
            // band.
            g.setColor(((i + phase) & 1) == 0 ? 0x102850 : 0x183468);
            g.fillRect(x, y + i * bandHeight, w, bandHeight);
        }
    }

    /**
     * Called by GameBase.paint when the widget's state comes up: wraps the text to the screen
     * less a margin, in Painter's text font, and sets the panel size (width, height) it needs.
     */
    public void show() {
        // 32 pixels are left over, 16 on each side.
        this.lines = Painter.splitText(this.text, Painter.screenWidth - 32, 0);
        int widest = 0;
        for (int i = 0; i < this.lines.length; ++i) {
            widest = Math.max(widest, Painter.getStringWidth(this.lines[i]));
        }
        // PAD on both sides: 8 pixels added to the widest line and to the lines' height.
        this.width = widest + (PAD << 1);
        this.height = this.lines.length * Painter.getFontHeight(1) + (PAD << 1);
    }

    /**
     * Draws the lines, each centred, in Painter's text font, in the panel whose top left is x, y.
     * Painter.drawPanel calls it with Painter's graphics, which Painter.drawText draws on.
     */
    public void paint(Graphics g, int x, int y) {
        y += PAD;
        for (int i = 0; i < this.lines.length; ++i) {
            // (width - line width) >> 1 is the left margin that centres the line.
            Painter.drawText(this.lines[i], x + (this.width - Painter.getStringWidth(this.lines[i]) >> 1), y, 0);
            y += Painter.getFontHeight(1);
        }
    }
}
