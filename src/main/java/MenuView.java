import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen's list of items: text, images and choices, laid out, drawn and driven by keys.
 */
public final class MenuView {

    int[] values;
    int[] itemValues;
    int selectedIndex;
    int itemCount;
    int[] itemWidth;
    int[] itemMinWidths;
    SpriteAnimation[] itemHandlers;
    SpriteAnimation[] subItems;
    int[][] itemTimes;
    SpriteAnimation handler;
    boolean hasHandler;
    boolean fixedWidth;
    int titleHeight;
    int titleGap;
    int minHeight;
    int bottomPad;
    boolean hasTitleBar;

    public void init(int first, int count, int style) { }
    public void setItem(int index, int value, String text, Image[] images, int flags) { }
    public void addItem(String text, Image image, int flags) { }
    public void setChoiceItem(int index, String text, Image[] images, String[] options, Image[] optionImages, int flags) { }
    public void setFonts(ShadowFont title, ShadowFont item, ShadowFont choice) { }
    public void setBounds(int x, int y, int w, int h) { }
    public void setStyle(int style) { }
    public void layout(int width, int height, boolean flag) { }
    public void paint(Graphics g) { }
    public void paintAt(Graphics g, int x, int y) { }
    public int[] update(int elapsed) { return null; }
    public void onKey(int key, int type) { }
    public void reset() { }
    public void dismiss() { }
}
