import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Engine and GameCanvas: keys, records, resources and text, without a display. */
public class EngineTest {

    /** A MIDlet that keeps the last event it was sent. */
    static class Recorder extends GameMidlet {
        /**
         * type starts at -1, which no event in these tests carries, so a missing event fails the
         * first assert.
         */
        int type = -1, key;
        public void onEvent(int type, int key) { this.type = type; this.key = key; }
        public void render(Graphics g) { }
        public void update(int ticks) { }
        public void setState(int state) { }
    }

    @BeforeClass
    public static void host() throws Exception {
        HeadlessHost.install();
    }

    @Test
    public void keysReachOnEventWithTheirType() {
        // Events reach this MIDlet only through what its constructor registers; the test passes it
        // nowhere else.
        Recorder midlet = new Recorder();
        // Drops commands an earlier test put, so the soft keys below map only to the two put here.
        Engine.clearCommands();
        GameCanvas.sendKey(2, 53);
        assertEquals(2, midlet.type);
        assertEquals(53, midlet.key);
        // a soft key sends its command once pressed, then its release is dropped
        Engine.putCommand(9, 0);
        Engine.putCommand(13, 0);
        // The right soft key carries side 1's command: the event arrives as type 3 with the
        // command id 13 in place of the key.
        GameCanvas.sendKey(0, GameCanvas.RIGHT_SOFT_KEY);
        assertEquals(3, midlet.type);
        assertEquals(13, midlet.key);
        // Type 1 is a release, so the last event stays as it was.
        GameCanvas.sendKey(1, GameCanvas.LEFT_SOFT_KEY);
        assertEquals(13, midlet.key);
        GameCanvas.sendKey(0, GameCanvas.LEFT_SOFT_KEY);
        assertEquals(9, midlet.key);
        assertEquals(0, Engine.getCommandSide(9));
        assertEquals(1, Engine.getCommandSide(13));
        // with the soft keys taken down the key itself goes through
        Engine.resetSession();
        GameCanvas.sendKey(0, GameCanvas.LEFT_SOFT_KEY);
        assertEquals(0, midlet.type);
        assertEquals(GameCanvas.LEFT_SOFT_KEY, midlet.key);
        assertEquals(55, Engine.mapKey(55));
    }

    @Test
    public void recordIsWrittenReadBackAndDeleted() {
        assertNull(Engine.readRecord("settings"));
        Engine.writeRecord("settings", new byte[] {1, 0, 0, 1});
        // The second write replaces the first record rather than adding to it.
        Engine.writeRecord("settings", new byte[] {0, 0, 0, 1});
        assertArrayEquals(new byte[] {0, 0, 0, 1}, Engine.readRecord("settings"));
        // Writing null deletes the record.
        Engine.writeRecord("settings", null);
        assertNull(Engine.readRecord("settings"));
        // the sound setting is kept in a record of its own
        Engine.setSoundMode(0);
        assertArrayEquals(new byte[] {0}, Engine.readRecord("sound"));
        assertEquals(0, Engine.getSoundMode());
    }

    @Test
    public void resourceIsReadById() {
        // 7/23, the image id table: 17 slots, the last one empty
        int[] ids = GameBase.readIntArray(458775);
        assertEquals(17, ids.length);
        assertEquals(-1, ids[16]);
        assertEquals(6, Engine.readBytes(ids[0]).length);
        assertNotNull(Engine.getResource(5));
        assertNotNull(Engine.getResource(16));
        assertNull(Engine.getResource(7));
        assertEquals(2, ImageBank.loadFrameSets(new int[] {458756, 458759}).length);
    }

    @Test
    public void textByIdInEachLanguage() {
        String[][] levels = Engine.getLanguages();
        assertEquals(2, levels.length);
        assertArrayEquals(new String[] {"Français", "fr"}, levels[1]);
        Engine.setLanguage(0);
        assertEquals("Exit", Engine.getString(243));
        Engine.selectLanguage("fr");
        assertEquals(1, Engine.getCurrentLanguage());
        assertEquals("Quitter", Engine.getString(243));
        assertEquals("Retour", Engine.getLabel(259));
        // Back to language 0, so later tests read English text.
        Engine.setLanguage(0);
    }
}
