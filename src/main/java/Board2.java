/**
 * The sea map's tile kinds and the gold shown on screen.
 */
public final class Board2 {

    static byte[][] tileMap;

    static void updateGold() { }
}
