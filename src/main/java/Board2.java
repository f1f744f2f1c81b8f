/**
 * The sea map's tile kinds and the gold shown on screen.
 */
public final class Board2 {

    /**
     * Tile kinds of the 20x20 sea map, read [y][x]: 0 open sea, 13 a blocked cell (land), 5 to 12
     * route pieces, sea cells with a boom along some of their edges (Game.canMoveTo refuses a step
     * across an edge that both cells mark): 5 right and bottom, 6 left and bottom, 7 right and top,
     * 8 left and top, 9 bottom, 10 left, 11 top, 12 right.
     */
    static byte[][] tileMap;

    /** The gold the screen shows: Game.getNetGold() as of the last updateGold(). */
    static int gold;

    static {
        // One row a string: '.' sea, '#' blocked, 'a' to 'h' route pieces 5 to 12. The boom around
        // (8, 2) is the one whose steps Game.canMoveTo also refuses by position; (7, 8), (8, 8) and
        // (7, 18) are the cells Game.startGame blocks.
        String[] rows = {
            "....................",
            ".......hf...........",
            ".......hbe..........",
            "........gg..........",
            "....................",
            "...##...............",
            "...##...............",
            ".......##...........",
            ".......##....##.....",
            "..............#.....",
            "....................",
            "....................",
            "....................",
            "....................",
            "..............##....",
            "..............##....",
            "..........##...#....",
            "....................",
            ".......#............",
            "......##............",
        };
        tileMap = new byte[20][20];
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                char c = rows[y].charAt(x);
                tileMap[y][x] = (byte) (c == '#' ? 13 : c == '.' ? 0 : c - 'a' + 5);
            }
        }
    }

    /** Takes the gold to show from Game; Game calls it whenever the gold or the spending changes. */
    static void updateGold() {
        gold = Game.getNetGold();
    }
}
