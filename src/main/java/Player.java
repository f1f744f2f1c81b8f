/**
 * Runs the menu screens from the screen data and calls GameScene for everything game-specific.
 */
public final class Player {

    boolean active;
    GameScene simulation;
    int currentIndex;
    int nextIndex;
    MenuView currentWidget;
    int widgetCount;

    public Player(int resourceId, GameScene scene) { this.simulation = scene; }

    public static int readInt(byte[] data, int offset) { return 0; }

    public void update(int elapsed) { }
    public int getTime() { return 0; }
    public void onEvent(int type, int key) { }
    public void handleKey(int code) { }
    public void clearAt(int index) { }
}
