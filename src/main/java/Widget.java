import javax.microedition.lcdui.Graphics;

/**
 * Shared fonts, arrow sprites and text helpers, and the per-state widget of GameBase.items.
 */
public class Widget {

    static ShadowFont titleFont;
    static ShadowFont bodyFont;
    static ShadowFont labelFont;
    static ShadowFont font;
    static SpriteAnimation leftSprite;
    static SpriteAnimation rightSprite;
    static int leftSize;
    static int rightSize;

    public static String[] wrapText(String text, int width, int a, int b) { return null; }
    public static void drawBackground(Graphics g, int x, int y, int w, int h, int a, int b, int c) { }
    public void show() { }
    public void paint(Graphics g, int x, int y) { }
}
