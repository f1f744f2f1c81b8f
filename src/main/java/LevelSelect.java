import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The links pages of screens 21 and 22: one MenuView a page, turned with left and right, each
 * with an item that opens the page's link. GameScene runs them; this builds them from resource
 * 6/4, whose entries are four text ids each: row 0 the label (a URL, or "nolink" for a page
 * without a link yet), row 1 the page's title, row 2 the link item's caption, row 3 its text.
 */
public final class LevelSelect {

    /** Command of the Back item and of the back soft key that GameScene puts up (Engine.showCommands). */
    private static final int BACK = 259;
    /** Text ids: the Back item, the exit page ("nolink") and the back page (a failed launch). */
    private static final int BACK_TEXT = 104;
    private static final int EXIT_TEXT = 117;
    private static final int FAILED_TEXT = 118;

    /** The page asked for: 0 or more a page, -1 the back page, -2 the exit page. */
    static int index;
    /** The page showing (index once current has caught up with it). */
    static int target;
    static MenuView current;
    static MenuView[] widgets;
    static MenuView backWidget;
    static MenuView exitWidget;
    /** The page the exit page goes back to. */
    static int returnIndex;
    static int pageCount;
    /** Each page's label, from buildLabels. */
    static String[] labels;
    /** The label of the link last chosen. */
    static String action;
    /** The command of the link items, which update reports when one is chosen. */
    static int expectedLink;
    /** Time in ms since the pages were first shown; it makes the arrows bob. */
    static int animTime;
    /** The arrows drawn right and left of the pages when there is more than one. */
    static Image arrowImage;
    static Image arrowLeft;
    /** The entries of 6/4 by row, as GameScene.loadLevelData reads them. */
    static int[][] layoutData;

    /** The label of each entry of layoutData: the text line that its row 0 names. */
    static String[] buildLabels() {
        // One label per entry of row 0, so pageCount always matches the entries of 6/4.
        String[] result = new String[layoutData[0].length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = Engine.getString(layoutData[0][i]);
        }
        return result;
    }

    /**
     * Builds a page an entry, with the given text ids (labelIds, row 0, are already read into
     * labels), the back and exit pages, and the arrows when there is more than one page. A link
     * item reports command link; the pages leave gap pixels beside each arrow.
     */
    static void layoutItems(int[] titles, int[] texts, int[] labelIds, int[] captions, String[] labels, int link, int gap) {
        LevelSelect.labels = labels;
        expectedLink = link;
        pageCount = labels.length;
        int width = 176;
        if (pageCount > 1) {
            arrowLeft = makeArrow(true);
            arrowImage = makeArrow(false);
            // Plus binds tighter than the shift, so this takes off twice the arrow width plus gap:
            // with the 6-pixel arrow and a gap of 4, a page is 176 - 20 = 156 pixels wide.
            width -= arrowImage.getWidth() + gap << 1;
        }
        widgets = new MenuView[pageCount];
        for (int i = 0; i < pageCount; ++i) {
            widgets[i] = makePage(Engine.getString(titles[i]), Engine.getString(texts[i]), Engine.getString(captions[i]), link, width);
        }
        // The back and exit pages have no arrows beside them, so they take the full 176 pixels;
        // with no caption their link item stays unfilled, leaving only the text and Back.
        backWidget = makePage(null, Engine.getString(FAILED_TEXT), null, link, 176);
        exitWidget = makePage(null, Engine.getString(EXIT_TEXT), null, link, 176);
    }

    /**
     * A page width pixels wide: a title (or none), a text, an item reporting command (or none)
     * and a Back item reporting BACK, with command on the left soft key and BACK on the right one.
     * The offer screens (Countdown) are such pages too.
     */
    static MenuView makePage(String title, String text, String caption, int command, int width) {
        MenuView page = new MenuView();
        // Two soft-key slots and three item slots: the text, the link item and Back.
        page.init(1, 3, MenuView.STYLE_CENTRED | MenuView.STYLE_TITLE_BAR);
        page.softKeys[0] = command;
        page.softKeys[1] = BACK;
        // A null title adds no line, so such a page has no title bar either.
        page.addItem(title, null, 0);
        page.setItem(0, MenuView.KIND_TEXT, text, null, 0);
        page.setItem(1, 0, caption, null, command);
        page.setItem(2, 0, Engine.getString(BACK_TEXT), null, BACK);
        page.setBounds(0, 0, width, 204);
        return page;
    }

    /** A white triangle on black pointing left or right. */
    private static Image makeArrow(boolean left) {
        Image arrow = Image.createImage(6, 11);
        Graphics g = arrow.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 6, 11);
        g.setColor(0xFFFFFF);
        // The flat side lies on one edge of the 6x11 image and the tip at the other edge, 5 pixels
        // down.
        g.fillTriangle(left ? 5 : 0, 0, left ? 5 : 0, 10, left ? 0 : 5, 5);
        return arrow;
    }
}
