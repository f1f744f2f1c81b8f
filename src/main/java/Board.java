/**
 * A battle between two fleets on a grid.
 */
public final class Board {

    static int rows;
    static int columns;
    static byte[][] shapeData;
    static int[][] armies;
    static int[][] unitValues;
    static boolean ready;
    static boolean active;

    static int firstEmpty() { return -1; }
    static void setValue(int unit, int rotation) { }
    static void placeAt(int x, int y) { }
    static boolean placeAt(int x, int y, int shape) { return false; }
    static boolean isFull() { return false; }
    static int getSide() { return 0; }
    static int getMoveLimit() { return 0; }
    static int pieceCount(int side) { return 0; }
    static int cellFlags(int x, int y) { return 0; }
    static boolean canPlace(int x, int y, int n) { return false; }
    static boolean isBlocked(int x, int y, int n) { return false; }
    static boolean isAvailable(int side, int code) { return false; }
    static boolean inBounds(int x, int y) { return false; }
    static void applyMove(int x, int y, int move) { }
    static int getWinner() { return 0; }
    static int getOutcome() { return 0; }
    static int getSurvivors(int side, int type) { return 0; }
    static boolean isRefreshRequired() { return false; }
}
