import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen Canvas: paints through the MIDlet and hands keys to it.
 */
public final class GameCanvas extends Canvas {

    /** Key codes of the left and right soft keys (MicroEmulator, like Nokia and Sony Ericsson phones). */
    static final int LEFT_SOFT_KEY = -6;
    static final int RIGHT_SOFT_KEY = -7;

    static GameCanvas instance;

    /**
     * The battle move codes, in the order Solver and Board walk them: 0 the plain move, 24 the
     * area move Solver scores apart, and 22, 57, 10, 128 and 23, moves Solver leaves to the player.
     */
    static int[] moveCodes = {0, 24, 22, 57, 10, 128, 23};

    /** How the game session starts: -1 the saved game, 1 to 3 a new game (GameBase.setStartMode). */
    static int startMode;

    /** Parts of the game screen to draw again, one bit a part; Game sets all three (7) when the focus moves on. */
    static int dirtyFlags;

    /** Battles are won at once (the main-menu cheat). */
    boolean autoWin;

    public static int randomInt(int n) {
        return GameBase.random.nextInt(n);
    }

    /** The game draws 176x204; the soft-key labels go below it. */
    protected void paint(Graphics g) {
        GameMidlet.instance.render(g);
        // render may leave a narrower clip, so it is widened to the full screen before the strip
        // and labels are drawn.
        g.setClip(0, 0, getWidth(), getHeight());
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // y is the top of the soft-key label line. The strip below the 176x204 picture is blanked
        // only when that whole line fits below row 204. Otherwise the labels are drawn over the
        // game picture.
        int y = getHeight() - font.getHeight();
        if (y >= 204) {
            g.setColor(0);
            g.fillRect(0, 204, getWidth(), getHeight() - 204);
        }
        g.setFont(font);
        g.setColor(0xFFFFFF);
        if (Engine.leftCommand != -1) {
            g.drawString(Engine.getLabel(Engine.leftCommand), 2, y, Graphics.TOP | Graphics.LEFT);
        }
        if (Engine.rightCommand != -1) {
            g.drawString(Engine.getLabel(Engine.rightCommand), getWidth() - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    protected void keyPressed(int key) {
        sendKey(0, key);
    }

    protected void keyReleased(int key) {
        sendKey(1, key);
    }

    protected void keyRepeated(int key) {
        sendKey(2, key);
    }

    /**
     * Hands a key to the MIDlet: type 0 pressed, 1 released, 2 repeated. Pressing a soft key that
     * holds a command sends type 3 with the command id instead; its release and repeats are dropped.
     */
    static void sendKey(int type, int key) {
        // Only a soft key that holds a command (not -1) is taken over; any other key goes through
        // with its own type.
        int command = key == LEFT_SOFT_KEY ? Engine.leftCommand : key == RIGHT_SOFT_KEY ? Engine.rightCommand : -1;
        if (command == -1) {
            GameMidlet.instance.onEvent(type, key);
        } else if (type == 0) {
            // Only the press fires the command, so holding a soft key runs it once and not on
            // every repeat.
            GameMidlet.instance.onEvent(3, command);
        }
    }
}
