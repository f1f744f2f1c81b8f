import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The links pages of the shipped 6/4 as GameScene runs them on screen 21. */
public class LevelSelectTest {

    // Raw digit keys, which Engine.mapKey gives as their own codes.
    private static final int LEFT = 52, FIRE = 53, RIGHT = 54;

    private static GameScene scene;

    /** launchUrl asks the host through GameMidlet.instance; HeadlessHost notes the URL. */
    @BeforeClass
    public static void setUp() throws Exception {
        HeadlessHost.install();
        // Constructed only for what its constructor does; the object is not kept.
        new CountdownTest.Loop();
        scene = new GameScene(null, Widget.titleFont, Widget.titleFont, Widget.titleFont);
    }

    /** Enters the screen as the menus do; the first frame shows page 0. */
    private static void open() {
        scene.loadLevelData(21, 1);
        // One 40 ms frame; -1 means the scene stays on this screen.
        assertEquals(-1, scene.onKeyAction(21, 40));
        assertSame(LevelSelect.widgets[0], LevelSelect.current);
    }

    /** A key, then the frame that acts on it. */
    private static int press(int key) {
        // Event type 0, a press; the scene acts on it only in the next frame.
        scene.onInputEvent(21, key, 0);
        return scene.onKeyAction(21, 40);
    }

    @Test
    public void pagesTurnAndWrapBothWays() {
        open();
        assertEquals(2, LevelSelect.pageCount);
        assertNotNull(LevelSelect.arrowImage);
        // with two pages, left from the first and right from the last both wrap
        press(LEFT);
        assertEquals(1, LevelSelect.index);
        assertSame(LevelSelect.widgets[1], LevelSelect.current);
        press(RIGHT);
        assertEquals(0, LevelSelect.index);
        assertSame(LevelSelect.widgets[0], LevelSelect.current);
    }

    @Test
    public void noLinkShowsTheExitPageAndALinkIsOpened() {
        open();
        press(LEFT);
        assertEquals("nolink", LevelSelect.labels[1]);
        assertEquals(-1, press(FIRE));
        // -2 marks the exit page as pending; the next frame shows it.
        assertEquals(-2, LevelSelect.index);
        scene.onKeyAction(21, 40);
        assertSame(LevelSelect.exitWidget, LevelSelect.current);
        // its Back item goes back to the page
        assertEquals(-1, press(FIRE));
        assertEquals(1, LevelSelect.index);
        scene.onKeyAction(21, 40);
        press(RIGHT);
        // Cleared, so the assert below can only see the URL from this press.
        HeadlessHost.opened = null;
        assertEquals(-3, press(FIRE));
        assertEquals("http://www.example.com/", HeadlessHost.opened);
        // Opening a link clears the pages and sets index to 0, so the next open builds them again.
        assertNull(LevelSelect.widgets);
        assertEquals(0, LevelSelect.index);
    }
}
