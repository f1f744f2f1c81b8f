import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** DCSkull, Player and GameScene as the program joins them, frame by frame, without a display. */
public class PlayerTest {

    private static final int FIRE = 53, DOWN = 56, LEFT_SOFT = GameCanvas.LEFT_SOFT_KEY, RIGHT_SOFT = GameCanvas.RIGHT_SOFT_KEY;

    private DCSkull skull;
    private Player player;

    /** No records: every test is a first start, with the trial running; the canvas maps the soft keys. */
    @Before
    public void firstStart() throws Exception {
        // Called before each test, so the record stores start empty and every test is a first
        // start.
        HeadlessHost.install();
        GameCanvas.instance = new GameCanvas();
        // State 0 is the running trial; a test that ends it must not leak into the next one.
        Engine.getCountdown().state = 0;
        Engine.setLanguage(0);
    }

    private Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Starts the MIDlet (its frame times as GameMidlet.run sets them up) until the title shows. */
    private void start() throws Exception {
        skull = new DCSkull();
        skull.queueInput(FIRE); // a key before loading is dropped
        // update is called directly here, not through GameMidlet.run, so the array that run would
        // make is set here.
        field(GameMidlet.class, "frameTimes").set(skull, new int[8]);
        frames(8);
        player = (Player) field(DCSkull.class, "player").get(skull);
        assertTrue("the title's groups load behind the bar", player.active);
        assertEquals(0, player.getLoadPercent());
        frames(40);
        // -1 once every group is loaded; 48 frames of 40 ms suffice with the host's loader.
        assertEquals(-1, player.getLoadPercent());
        assertEquals(19, player.currentIndex);
    }

    private void frames(int n) {
        while (--n >= 0) {
            skull.update(40);
        }
    }

    /** A key pressed on the canvas, then time for a pause before loading (GameScene.getPauseTime). */
    private void key(int key) {
        GameCanvas.sendKey(0, key);
        // Eight frames of 40 ms, 320 ms.
        frames(8);
    }

    /** From the title past the slideshow, skipped with its soft key late in a page, to the screen after it. */
    private void skipToMenus() {
        key(FIRE);
        assertEquals(20, player.currentIndex);
        // 200 frames put the soft key 8 s into the slideshow; 130 more frames let the next screen
        // load.
        frames(200);
        key(RIGHT_SOFT);
        frames(130);
    }

    @Test
    public void titleAndSlideshowAreSkippedAndFirstStartAsksSoundAndLanguageOnce() throws Exception {
        start();
        skipToMenus();
        assertEquals(7, player.currentIndex);
        key(FIRE);
        assertEquals(8, player.currentIndex);
        // DOWN then FIRE picks the second language, which the next assert shows to be French.
        key(DOWN);
        key(FIRE);
        assertEquals(0, player.currentIndex);
        assertEquals("Menu principal", Engine.getString(0));
        // a second start keeps the language and asks nothing
        Engine.setLanguage(0);
        start();
        skipToMenus();
        assertEquals(0, player.currentIndex);
        assertEquals(1, Engine.getCurrentLanguage());
    }

    /** Runs to the main menu, answering the first-start screens. */
    private void toMainMenu() throws Exception {
        start();
        skipToMenus();
        key(FIRE);
        key(FIRE);
        assertEquals(0, player.currentIndex);
    }

    /** Moves the main menu's selection to item i and chooses it. */
    private void choose(int i) {
        // i must be an item that can be chosen, or this loop never ends.
        while (player.currentView.selectedIndex != i) {
            key(DOWN);
        }
        key(FIRE);
    }

    @Test
    public void mainMenuItemsLeadToTheirScreensAndTheBackKeyReturnsToTheItem() throws Exception {
        toMainMenu();
        choose(7);
        assertEquals(4, player.currentIndex);
        key(RIGHT_SOFT);
        assertEquals(0, player.currentIndex);
        assertEquals("the selection is kept", 7, player.currentView.selectedIndex);
        choose(3);
        assertEquals(17, player.currentIndex);
        key(RIGHT_SOFT);
        choose(10);
        assertEquals(21, player.currentIndex);
    }

    @Test
    public void aResumeDuringPlayShowsThePauseMenuAndItsItemLeadsBack() throws Exception {
        toMainMenu();
        choose(5);
        frames(200);
        assertEquals(26, player.currentIndex);
        // No game is stored before the pause menu.
        assertNull(Engine.readRecord("GAME_SAVE"));
        // setState(1) stands for the host resuming the MIDlet.
        skull.setState(1);
        frames(3);
        assertEquals(11, player.currentIndex);
        assertNotNull("the pause menu 10 was entered on the way, which saves", Engine.readRecord("GAME_SAVE"));
        key(FIRE);
        assertEquals(26, player.currentIndex);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMainMenu();
        choose(13);
        assertTrue(skull.quitting);
    }

    @Test
    public void theTrialRunningOutShowsTheOfferAndPlayThenGoesToTheOffer() throws Exception {
        toMainMenu();
        Engine.getCountdown().state = 1;
        skull.setState(5);
        frames(8);
        assertEquals(25, player.currentIndex);
        key(RIGHT_SOFT);
        frames(2);
        assertEquals(0, player.currentIndex);
        choose(5);
        assertEquals("quick start goes to the offer", 28, player.currentIndex);
    }

    @Test
    public void aTrialThatRanOutIsStillOutInTheNextRun() throws Exception {
        toMainMenu();
        Engine.getCountdown().state = 1;
        skull.setState(5);
        // Drops the countdown in memory, so the state 1 read after the restart can only come from
        // a stored record.
        field(Engine.class, "countdown").set(null, null);
        start();
        skipToMenus();
        assertEquals(1, Engine.getCountdown().getState());
        choose(5);
        assertEquals("quick start goes to the offer", 28, player.currentIndex);
    }
}
