import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Static platform layer: frame loop, screen, resources, text, records and sound.
 */
public final class Engine {

    public static void setMidlet(GameMidlet midlet) { }
    public static void initialize() { }
    public static void setStatus(int status) { }
    public static void prepareFrame() { }
    public static void endFrame() { }
    public static Countdown getCountdown() { return null; }
    public static Countdown getMenu() { return null; }
    public static void setLocked(boolean locked) { }
    public static void suspend() { }
    public static void release() { }
    public static void shutdown() { }
    public static void sync() { }
    public static void setScreen(int screen) { }
    public static byte[] readResource(int id) { return null; }
    public static byte[] readBytes(int id) { return null; }
    public static DataInputStream openResource(int id) { return null; }
    public static byte[] getResource(int id) { return null; }
    public static Image readImage(int id) { return null; }
    public static Image loadImage(int id) { return null; }
    public static Image getImage(int id) { return null; }
    public static void addEntry(byte type, int index, Image image, byte palette) { }
    public static byte[] readRecord(String name) { return null; }
    public static void writeRecord(String name, byte[] data) { }
    public static String getString(int id) { return null; }
    public static String[][] getLevels() { return null; }
    public static int getCurrentLevel() { return 0; }
    public static void startLevel(String code) { }
    public static int mapKey(int key) { return 0; }
    public static int getStatus(int id) { return 0; }
    public static void prepare(int id, int arg) { }
    public static void refreshScreen() { }
    public static void resetSession() { }
    public static void showMenu(int a, int b, Object c, int d) { }
    public static void setScreenFlags(int flags, int arg) { }
    public static void clearScreen() { }
    public static void stopMusic() { }
    public static void playSound(int id, int count) { }
    public static void setMode(int mode) { }
    public static int getSoundMode() { return 0; }
    public static int getScrollOffset() { return 0; }
}
