import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen Canvas: paints through the MIDlet and hands keys to it.
 */
public final class GameCanvas extends Canvas {

    static GameCanvas instance;

    static int[] itemCodes;

    static int startMode;

    static int dirtyFlags;

    boolean autoWin;

    public static int randomInt(int n) { return 0; }

    protected void paint(Graphics g) { }
}
