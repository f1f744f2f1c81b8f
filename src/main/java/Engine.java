import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Static platform layer: frame loop, screen, resources, text, records and sound.
 */
public final class Engine {

    /**
     * The soft-key commands the game uses: pressing a soft key sends GameMidlet.onEvent(3, id).
     * The label of COMMAND_IDS[i] is text line 240 + i; COMMAND_SIDES[i] is its soft key, 0 the
     * left one (a confirming command, getCommandSide 0) and 1 the right one. 1 is the popup's OK and
     * the offer's Buy (Countdown), 9 opens the pause menu and 13 leaves the game, 12 and 14 skip
     * a slideshow page or all of it, 34 and 259 are select and back on the menu screens (Player)
     * and the links pages (showCommands); 259 is also a links or offer page's Back (LevelSelect).
     * Ids outside this table are not shown; lines 247 to 249 are free for three more.
     */
    private static final int[] COMMAND_IDS = {1, 9, 12, 13, 14, 34, 259};

    /**
     * Each entry is the soft key of the command at the same index of COMMAND_IDS.
     */
    private static final int[] COMMAND_SIDES = {0, 0, 0, 1, 1, 0, 1};

    /** Command id on the left and on the right soft key, -1 for none. */
    static int leftCommand = -1;
    static int rightCommand = -1;

    private static GameMidlet midlet;

    /** 0 paused, 1 resumed, 2 running: no frame is painted while paused. */
    private static int status;

    /** Whether the game holds the display; false while the platform opens a link. */
    private static boolean locked;

    /** When the last frame started, for prepareFrame. */
    private static long lastFrame;

    private static Countdown countdown;

    /** {name, code} of each language, from text/languages.txt. */
    private static String[][] languages;

    private static int currentLanguage;

    /** Lines of the current language's text, loaded on first use. */
    private static String[] text;

    /** 3 sound on, 0 off, kept in record "sound"; -1 until read. */
    private static int soundMode = -1;

    private static javax.microedition.media.Player music;

    private static javax.microedition.media.Player sound;

    public static void setMidlet(GameMidlet midlet) {
        Engine.midlet = midlet;
    }

    /** Creates the full-screen canvas and makes it current. */
    public static void initialize() {
        GameCanvas canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        GameCanvas.instance = canvas;
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    /** On resume (1) the canvas is made current again, since the platform may have shown another screen. */
    public static void setStatus(int status) {
        Engine.status = status;
        if (status == 1) {
            Display.getDisplay(midlet).setCurrent(GameCanvas.instance);
        }
    }

    /**
     * Called before each update. Holds the frame loop to one frame every 40 ms, the step the game's
     * timing is made for: the host runs callSerially at once, and GameMidlet's whole-millisecond
     * frame average would lose most of the time at thousands of frames a second.
     */
    public static void prepareFrame() {
        // Example: the last frame started at 1000 and it is now 1015, so the loop sleeps 25 ms.
        long wait = lastFrame + 40 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // the frame starts early
            }
        }
        lastFrame = System.currentTimeMillis();
    }

    /** Paints the frame now. */
    public static void endFrame() {
        // Nothing paints while paused or while the platform holds the display.
        if (status != 0 && locked) {
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();
        }
    }

    /** The one Countdown: the trial timer and the offer. */
    public static Countdown getCountdown() {
        if (countdown == null) {
            countdown = new Countdown();
        }
        return countdown;
    }

    public static Countdown getMenu() {
        return getCountdown();
    }

    /** The game takes the display (true) or leaves it to the platform (false); taking it shows the canvas again. */
    public static void setLocked(boolean locked) {
        Engine.locked = locked;
        if (locked && GameCanvas.instance != null) {
            Display.getDisplay(midlet).setCurrent(GameCanvas.instance);
        }
    }

    /** Stops the tune and the sound on pause. */
    public static void suspend() {
        stop(music);
        stop(sound);
    }

    /** Frees the players. */
    public static void release() {
        close(music);
        close(sound);
        music = null;
        sound = null;
    }

    /** The MIDlet is ending: no frame is painted any more. */
    public static void shutdown() {
        status = 0;
    }

    /** Finishes a pending paint, so nothing draws the views that are being dropped. */
    public static void sync() {
        GameCanvas.instance.serviceRepaints();
    }

    /** Switches the text to language number `language` of getLanguages(). */
    public static void setLanguage(int language) {
        currentLanguage = language;
        text = null;
    }

    /** Resource id (pack << 16) | entry is classpath file /pack/entry; null when absent. */
    public static byte[] readResource(int id) {
        return readFile(path(id));
    }

    public static byte[] readBytes(int id) {
        return readResource(id);
    }

    public static DataInputStream openResource(int id) {
        InputStream in = Engine.class.getResourceAsStream(path(id));
        return in == null ? null : new DataInputStream(in);
    }

    public static byte[] getResource(int id) {
        return readResource(id);
    }

    /** A resource that is a ready PNG. */
    public static Image readImage(int id) {
        byte[] data = readResource(id);
        return Image.createImage(data, 0, data.length);
    }

    /** An image through ImageBank: the resource names its scale, the file holding it and its palette. -1 gives null. */
    public static Image loadImage(int id) {
        return ImageBank.loadImage(id, 0, 0);
    }

    public static Image getImage(int id) {
        return loadImage(id);
    }

    /** An entry of the entry list (7/20): nothing in the game reads the entries back, so none is kept. */
    public static void addEntry(byte type, int index, Image image, byte palette) {
    }

    /** The first record of record store `name`, or null when there is none. */
    public static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Record ids in a record store start at 1, so record 1 is the first one added.
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // A missing store or any read failure gives null, the same as no record.
            return null;
        }
    }

    /** Stores data as the one record of store `name`; null deletes the store. */
    public static void writeRecord(String name, byte[] data) {
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // The first write adds record 1; later writes overwrite it, so the store keeps one
                // record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // a store that is missing or cannot be written leaves the data unsaved
        }
    }

    /** Line id of the current language's text (text/<code>.txt, UTF-8). */
    public static String getString(int id) {
        if (text == null) {
            // The text is loaded on first use after setLanguage clears it.
            text = readLines("/text/" + getLanguages()[currentLanguage][1] + ".txt");
        }
        return text[id];
    }

    /** The languages as {name, code}, from the "<code> <name>" lines of text/languages.txt. */
    public static String[][] getLanguages() {
        if (languages == null) {
            String[] lines = readLines("/text/languages.txt");
            int count = 0;
            // The language list ends at the first empty line, which also stops at an empty line
            // left by a trailing newline.
            while (count < lines.length && lines[count].length() > 0) {
                count++;
            }
            languages = new String[count][];
            for (int i = 0; i < count; i++) {
                int space = lines[i].indexOf(' ');
                // The code comes before the first space and the name after it. Example: "en
                // English" gives {"English", "en"}.
                languages[i] = new String[] {lines[i].substring(space + 1), lines[i].substring(0, space)};
            }
        }
        return languages;
    }

    public static int getCurrentLanguage() {
        return currentLanguage;
    }

    /** Switches the text to the language with the given code. */
    public static void selectLanguage(String code) {
        String[][] all = getLanguages();
        for (int i = 0; i < all.length; i++) {
            // With no break the last match is taken; a code that matches nothing leaves the
            // language as it was.
            if (all[i][1].equals(code)) {
                setLanguage(i);
            }
        }
    }

    /**
     * The digit code of a key: digit keys give their own code, the arrows and fire give 50 up,
     * 52 left, 53 fire, 54 right and 56 down; any other key stays as it is.
     */
    public static int mapKey(int key) {
        // KEY_NUM0 to KEY_NUM9 are the character codes 48 to 57, so KEY_NUM2 is 50.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            return key;
        }
        switch (GameCanvas.instance.getGameAction(key)) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
        }
        return key;
    }

    /** The soft key of command id: 0 the left one (a confirming command), 1 the right one, -1 none. */
    public static int getCommandSide(int id) {
        int i = commandIndex(id);
        return i < 0 ? -1 : COMMAND_SIDES[i];
    }

    /** Puts command id on its soft key. */
    public static void putCommand(int id, int arg) {
        int side = getCommandSide(id);
        // An id outside the table gets -1 and takes neither soft key.
        if (side == 0) {
            leftCommand = id;
        } else if (side == 1) {
            rightCommand = id;
        }
    }

    /** Takes the soft-key commands down. */
    public static void clearCommands() {
        leftCommand = -1;
        rightCommand = -1;
    }

    /** Takes down the soft keys of a screen the menus do not run (the slideshow's end, the links pages). */
    public static void resetSession() {
        clearCommands();
    }

    /**
     * Puts up the soft keys of a screen the menus do not run: command select (getCommandSide 0) and
     * command back. The game passes no title (null) and 0.
     */
    public static void showCommands(int select, int back, Object title, int arg) {
        clearCommands();
        putCommand(select, arg);
        putCommand(back, arg);
    }

    /** Plays tune resource id, looping when loops is -1 or loops times, in place of the current one. */
    public static void playMusic(int id, int loops) {
        stopMusic();
        music = play(id, loops);
    }

    /** Stops the tune. */
    public static void clearScreen() {
        stopMusic();
    }

    public static void stopMusic() {
        close(music);
        music = null;
    }

    /** Plays sound resource id count times. */
    public static void playSound(int id, int count) {
        close(sound);
        sound = play(id, count);
    }

    /** 3 sound on, 0 off; the setting is kept. Turning it off stops what plays. */
    public static void setSoundMode(int mode) {
        soundMode = mode;
        writeRecord("sound", new byte[] {(byte) mode});
        if (mode == 0) {
            stopMusic();
            close(sound);
            sound = null;
        }
    }

    public static int getSoundMode() {
        if (soundMode == -1) {
            byte[] data = readRecord("sound");
            // With no record kept, sound starts on (3).
            soundMode = data == null ? 3 : data[0];
        }
        return soundMode;
    }

    /** How much of the 204-pixel screen the canvas lacks. */
    public static int getScrollOffset() {
        // Example: a canvas 180 pixels high lacks 24.
        return Math.max(0, 204 - GameCanvas.instance.getHeight());
    }

    /** A started player for WAV resource id, or null when sound is off or the player fails. */
    private static javax.microedition.media.Player play(int id, int loops) {
        if (getSoundMode() == 0) {
            return null;
        }
        try {
            // A missing resource makes the player fail, and play gives null.
            javax.microedition.media.Player player = Manager.createPlayer(openResource(id), "audio/x-wav");
            player.realize();
            // A loop count of -1 makes the player loop until it is stopped.
            player.setLoopCount(loops);
            player.start();
            return player;
        } catch (Exception e) {
            // a machine without a sound device plays nothing
            return null;
        }
    }

    private static void stop(javax.microedition.media.Player player) {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            // a player that cannot stop is closed later
        }
    }

    private static void close(javax.microedition.media.Player player) {
        if (player != null) {
            player.close();
        }
    }

    private static String path(int id) {
        // Example: id (7 << 16) | 20 is 458772, which reads /7/20.
        return "/" + (id >> 16) + "/" + (id & 0xFFFF);
    }

    private static byte[] readFile(String path) {
        InputStream in = Engine.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The copy ends when read reports no more bytes (-1).
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The lines of a UTF-8 text file, split at each '\n'. */
    private static String[] readLines(String path) {
        String all;
        try {
            // A missing or unreadable file gives null, not an empty list.
            all = new String(readFile(path), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        Vector lines = new Vector();
        int start = 0;
        int end;
        while ((end = all.indexOf('\n', start)) >= 0) {
            lines.addElement(all.substring(start, end));
            start = end + 1;
        }
        // Text after the last '\n' becomes the last line, so a file ending in '\n' ends with an
        // empty line.
        lines.addElement(all.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The label of command id: text line 240 + its place in the command table. */
    static String getLabel(int id) {
        int i = commandIndex(id);
        return i < 0 ? null : getString(240 + i);
    }

    /** The place of command id in COMMAND_IDS, -1 when it is not there. */
    private static int commandIndex(int id) {
        for (int i = 0; i < COMMAND_IDS.length; i++) {
            if (COMMAND_IDS[i] == id) {
                return i;
            }
        }
        return -1;
    }
}
