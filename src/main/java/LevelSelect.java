import javax.microedition.lcdui.Image;

/**
 * The links pages of screens 21 and 22.
 */
public final class LevelSelect {

    static int index;
    static int target;
    static MenuView current;
    static MenuView[] widgets;
    static MenuView backWidget;
    static MenuView exitWidget;
    static int returnIndex;
    static int pageCount;
    static String[] labels;
    static String action;
    static int expectedLink;
    static int animTime;
    static Image arrowImage;
    static Image arrowLeft;
    static int[][] layoutData;

    static String[] buildLabels() { return null; }

    static void layoutItems(int[] a, int[] b, int[] c, int[] d, String[] labels, int e, int f) { }
}
