/*
 * Tests MenuView's selection, choice stepping, reporting of the chosen item and text layout, then
 * Widget.wrapText and the size a Widget takes when shown. The class setup swaps the host's small
 * plain proportional font for a proxy with fixed metrics and puts it in all of Widget's fonts, so
 * every width and height asserted below can be worked out by hand. Each menu test builds a fresh
 * view through menu().
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.FontManagerImpl;

public class MenuViewTest {

    // Raw digit keys, which Engine.mapKey gives as their own codes.
    private static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

    /** A font of the host's that no game code uses, made even: every character 6 pixels wide, lines 10 high. */
    @BeforeClass
    public static void fonts() throws Exception {
        HeadlessHost.install();
        // stringWidth answers the length times 6, so "Sound" measures 30, and getHeight answers
        // 10.
        Object even = Proxy.newProxyInstance(Font.class.getClassLoader(), new Class[]{org.microemu.device.impl.Font.class},
                (p, m, a) -> m.getName().equals("stringWidth") ? ((String) a[0]).length() * 6 : m.getName().equals("getHeight") ? 10 : 0);
        ((FontManagerImpl) DeviceFactory.getDevice().getFontManager()).setFont("proportional", "plain", "small", (org.microemu.device.impl.Font) even);
        // Font.getFont with these three constants now resolves to the proxy registered just above,
        // through the host's font manager.
        Widget.font = Widget.titleFont = Widget.bodyFont = Widget.labelFont
                = new ShadowFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, -1);
    }

    /** A menu as GameScene builds one: item 1 left out, item 2 a text block. */
    private static MenuView menu() {
        MenuView view = new MenuView();
        // Slot 1 is never set and slot 2 is a text block, so only slots 0 and 3 can be selected in
        // the tests below.
        view.init(1, 4, 3);
        view.setItem(0, 0, "Play", null, 5);
        view.setItem(2, MenuView.KIND_TEXT, "Note", null, 0);
        view.setChoiceItem(3, "Sound", null, new String[]{"Off", "On", "Loud"}, null, 25);
        return view;
    }

    @Test
    public void selectionSkipsWhatCannotBeChosenAndWrapsPastTheEnds() {
        MenuView view = menu();
        view.onKey(DOWN, 0);
        assertEquals(3, view.selectedIndex);
        // Key type 2 moves the selection as a press does; down from slot 3 wraps to slot 0.
        view.onKey(DOWN, 2);
        assertEquals(0, view.selectedIndex);
        view.onKey(UP, 0);
        assertEquals(3, view.selectedIndex);
        view.onKey(UP, 1);
        assertEquals("a release moves nothing", 3, view.selectedIndex);
    }

    @Test
    public void leftAndRightStepTheSelectedChoiceAndWrap() {
        MenuView view = menu();
        view.onKey(RIGHT, 0);
        assertEquals("item 0 is no choice", 0, view.values[3]);
        view.onKey(DOWN, 0);
        // Left from value 0 wraps to 2, the last of the three options.
        view.onKey(LEFT, 0);
        assertEquals(2, view.values[3]);
        // Type 2 steps the choice too: 2 wraps to 0, then the press makes it 1.
        view.onKey(RIGHT, 2);
        view.onKey(RIGHT, 0);
        assertEquals(1, view.values[3]);
        assertNull("stepping a choice chooses nothing", view.update(40));
    }

    @Test
    public void updateReportsTheChosenItemAndCommandOnce() {
        MenuView view = menu();
        view.onKey(FIRE, 2);
        assertNull("a repeated fire chooses nothing", view.update(40));
        view.onKey(DOWN, 0);
        view.onKey(FIRE, 0);
        // The pair is the selected slot and the command given to setChoiceItem; the next update
        // answers null.
        assertArrayEquals(new int[]{3, 25}, view.update(40));
        assertNull(view.update(40));
    }

    @Test
    public void textItemsWrapToTheBoundsAndTheScreenWidthIsMeasured() {
        MenuView view = new MenuView();
        view.init(1, 1, 3);
        view.setItem(0, MenuView.KIND_TEXT, "aaa bbb ccc\ndd", null, 0);
        // The inner width is 50 minus 8, which is 42 pixels.
        view.setBounds(0, 0, 8 + 42, 204);
        // 7 characters fit in 42 pixels: "aaa bbb", "ccc", then the forced break.
        assertEquals(30, view.itemBounds[3]);
        // The text block is centred: (204 - 30) / 2 = 87.
        assertEquals((204 - 30) / 2, view.itemBounds[1]);
        view.layout(176, Integer.MAX_VALUE, true);
        // At 176 wide "aaa bbb ccc" is 66 pixels and fits, so only the forced break remains: 2
        // lines, 20 high.
        assertEquals(20, view.itemBounds[3]);
        assertEquals(11 * 6, view.widestItem);
    }

    @Test
    public void wrapTextKeepsAnOverlongWordOnItsOwnLine() {
        // Width 18 holds three characters; a leading newline gives an empty first line.
        assertArrayEquals(new String[]{"ab", "abcdefgh", "c d"}, Widget.wrapText("ab abcdefgh c d", 18, 0, 0));
        assertArrayEquals(new String[]{"", "x"}, Widget.wrapText("\nx", 18, 0, 0));
    }

    @Test
    public void aStateWidgetWrapsItsTextInPaintersFontWhenShown() {
        Painter.setFonts(null, null, Widget.font, null);
        Painter.screenWidth = 176;
        Widget message = new Widget("Your fleet takes the port of Arvel at dawn");
        message.show();
        // 144 pixels hold 24 characters: two lines, the longer of 21 characters.
        assertArrayEquals(new String[]{"Your fleet takes the", "port of Arvel at dawn"}, message.lines);
        // The width is the longest line plus 8, 126 + 8 = 134; the height is 2 lines of 10 plus 8.
        assertEquals(21 * 6 + 8, message.width);
        assertEquals(2 * 10 + 8, message.height);
    }
}
