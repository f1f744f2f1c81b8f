import javax.microedition.lcdui.Graphics;

/**
 * The boards: the sea map's tile kinds with the gold shown on screen, and a battle between two
 * fleets on a grid: each side places its units on its own grid, then the sides take turns firing
 * moves at the other side's grid until one side has nothing left. Side 0 is the player
 * (handleKey), side 1 the computer (Solver).
 */
public final class Board {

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
                // '#' becomes 13 and '.' becomes 0; a letter becomes its place after 'a' plus 5,
                // so 'a' is 5 and 'h' is 12 ('h' - 'a' + 5).
                tileMap[y][x] = (byte) (c == '#' ? 13 : c == '.' ? 0 : c - 'a' + 5);
            }
        }
    }

    /** Takes the gold to show from Game; Game calls it whenever the gold or the spending changes. */
    static void updateGold() {
        gold = Game.getNetGold();
    }

    /** The size of both sides' grids in this battle. */
    static int rows;
    static int columns;

    /**
     * The shape each side holds, set by setShape: [0] the unit index or move code, [1] the
     * rotation, [2] the cell count, [3] the fit rule fits is given (0 a unit: every cell on the
     * side's own grid and free; 1 a move: the aimed cell on the other grid and not yet played),
     * [4] and [5] the cell last given to placeAt, [6] and [7] unused, then the cells as x, y
     * offset pairs from [8].
     */
    static byte[][] shapeData;

    /** The two fleets' unit counts, armies[side][type] for types 1 to 4 ([0] stays 0). */
    static int[][] armies;

    /** Per unit type: {length in cells, value}. Game.computePieceScore weighs fleets by [1]. */
    static int[][] unitValues = { { 0, 0 }, { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 5 } };

    /** True from begin until the battle is settled, here or by Game.simulateOpponentMoves. */
    static boolean ready;

    /** True while the battle screen runs; GameScene clears it when the game is left. */
    static boolean active;

    /** Each side's grid, [side][y][x]: 1 played, 4 a unit stands there, 2 that unit is sunk. */
    static byte[][][] cells;

    /** The unit on each cell, [side][y][x]: its index + 1, 0 for none. */
    private static byte[][][] owners;

    /** Each side's units, longest first: their types, hits taken and whether they are placed. */
    private static byte[][] unitTypes;
    private static byte[][] unitHits;
    private static boolean[][] unitPlaced;

    /** Salvos (move 24) each side has left: one for each type-4 unit it brought. */
    private static int[] salvos;

    /** Move cells as x, y pairs: move 0 is one cell, move 24 (salvo) a 3x2 block. */
    private static final byte[] SHOT = { 0, 0 };
    private static final byte[] SALVO = { -1, 0, 0, 0, 1, 0, -1, 1, 0, 1, 1, 1 };

    /** 0 placing units, 1 taking turns, 2 over. */
    private static int phase;
    private static int side;
    private static int winner;
    private static int timer;

    /** The player's cursor, rotation and chosen move (an index into GameCanvas.moveCodes). */
    private static int cursorX;
    private static int cursorY;
    private static int rotation;
    private static int moveIndex;

    /**
     * Sets up a battle between the two fleets on Game.cursorPos's cell. With no side-1 fleet
     * there, a kind-4 wall's garrison (Game.rewards) fights instead, as Game.resolveTurn reads it.
     * The computer places its units at once; the player places next.
     */
    static void begin() {
        int x = Game.cursorPos[0];
        int y = Game.cursorPos[1];
        armies = new int[2][5];
        unitTypes = new byte[2][];
        int most = 0;
        for (int s = 0; s < 2; s++) {
            int slot = Game.findPieceIndex(s, x, y);
            int count = 0;
            int size = 0;
            for (int t = 1; t <= 4; t++) {
                // A fleet piece keeps its count of type t at index t + 1. The garrison fallback
                // applies only to side 1, and only when the wall's low four bits are 4.
                armies[s][t] = slot != -1 ? Game.pieces[s][slot][t + 1]
                        : s == 1 && (Game.findWallIndex(x, y, 32) & 0xF) == 4 ? Game.rewards[t - 1] : 0;
                count += armies[s][t];
                size += armies[s][t] * unitValues[t][0];
            }
            most = MathUtil.max(most, size);
            unitTypes[s] = new byte[count];
            // Types are filled from 4 down to 1, so unit 0 is the longest and units are placed
            // longest first.
            for (int t = 4, u = 0; t >= 1; t--) {
                for (int k = 0; k < armies[s][t]; k++) {
                    unitTypes[s][u++] = (byte) t;
                }
            }
        }
        // The grids leave room for four times the larger fleet's cells, so random placing ends.
        rows = 6;
        // The grid grows until its area is at least four times the larger fleet's cells. Example:
        // 12 cells need 48, and 6x6 = 36 is short, so the grids are 7x7 (49).
        while (rows * rows < most * 4) {
            rows++;
        }
        columns = rows;
        cells = new byte[2][rows][columns];
        owners = new byte[2][rows][columns];
        unitHits = new byte[][] { new byte[unitTypes[0].length], new byte[unitTypes[1].length] };
        unitPlaced = new boolean[][] { new boolean[unitTypes[0].length], new boolean[unitTypes[1].length] };
        salvos = new int[] { armies[0][4], armies[1][4] };
        shapeData = new byte[2][20];
        // winner is set only in start and applyMove, so a battle settled elsewhere reads as won by
        // side 1.
        winner = 1;
        timer = 0;
        cursorX = 0;
        cursorY = 0;
        rotation = 0;
        ready = true;
        active = true;
        // side must be 1 while Solver.generate runs: setShape, placeAt and firstUnplaced all act
        // on shapeData[side] and the side's units.
        Solver.allocate();
        phase = 0;
        side = 1;
        Solver.generate();
        side = 0;
        // With nothing on one side (a port taken unopposed), the battle is over at once.
        if (allPlaced() || unitTypes[1].length == 0) {
            start();
            timer = 2500;
        }
        // The loop below stops at the first code isAvailable accepts. Move 0 always is, once it is
        // in GameCanvas.moveCodes.
        firstMove();
    }

    /** Starts the turns once both sides are placed: the side that moved onto the cell goes first. */
    private static void start() {
        phase = 1;
        timer = 0;
        // With Game.alertKind 2 the computer takes the first turn.
        side = Game.alertKind == 2 ? 1 : 0;
        if (pieceCount(1) == 0 || pieceCount(0) == 0) {
            // With both sides empty, pieceCount(1) is 0 and the player is the winner.
            winner = pieceCount(1) == 0 ? 0 : 1;
            phase = 2;
        }
    }

    /** Advances the battle; true once it is over and Solver released. */
    static boolean update(int elapsed) {
        timer += elapsed;
        if (phase < 2 && side == 0) {
            // This keeps the player's shape on the cursor every frame, so paint and fits see the
            // current unit, move and rotation. It runs only on side 0, because setShape writes the
            // shape of the side to move.
            hold();
        }
        // The computer's moves are paced so the player can follow them.
        if (ready && phase == 1 && side == 1 && timer >= 700) {
            Solver.solve();
        }
        // When ready is cleared elsewhere the battle ends at once. A finished battle stays on
        // screen 2500 ms first.
        if (!ready || phase == 2 && timer >= 2500) {
            Solver.release();
            ready = false;
            active = false;
            return true;
        }
        return false;
    }

    /** The player's keys: arrows move the cursor, fire places a unit or plays the move. */
    static void handleKey(int type, int key) {
        // The cursor moves on event types 0 and 2, but fire acts on type 0 only.
        if (type != 0 && type != 2) {
            return;
        }
        int code = Engine.mapKey(key);
        if (phase == 2) {
            // Fire leaves the result at once.
            if (code == 53) {
                timer = 2500;
            }
            return;
        }
        if (side != 0) {
            return;
        }
        if (code == 50) {
            cursorY = MathUtil.max(0, cursorY - 1);
        } else if (code == 56) {
            cursorY = MathUtil.min(rows - 1, cursorY + 1);
        } else if (code == 52) {
            cursorX = MathUtil.max(0, cursorX - 1);
        } else if (code == 54) {
            cursorX = MathUtil.min(columns - 1, cursorX + 1);
        } else if (code == 49) {
            // rotation only flips between 0 and 1; setShape uses it as an offset into the pairs of
            // the move.
            rotation ^= 1;
        } else if (code == 51 && phase == 1) {
            // Key 3 steps to the next move available to the player.
            do {
                moveIndex = (moveIndex + 1) % GameCanvas.moveCodes.length;
            } while (!isAvailable(0, GameCanvas.moveCodes[moveIndex]));
        } else if (code == 53 && type == 0) {
            hold();
            if (phase == 0) {
                placeAt(cursorX, cursorY);
            } else {
                int move = GameCanvas.moveCodes[moveIndex];
                // Only the cursor cell is checked (rule 1 in phase 1). applyMove skips any salvo
                // cells that are off the grid or already played.
                if (fits(cursorX, cursorY, shapeData[0][3])) {
                    applyMove(cursorX, cursorY, move);
                    // Firing the last salvo makes move 24 unavailable, so the choice goes back to
                    // the first available move.
                    if (!isAvailable(0, move)) {
                        firstMove();
                    }
                }
            }
        }
    }

    /** Takes the first move in GameCanvas.moveCodes available to the player. */
    private static void firstMove() {
        moveIndex = 0;
        while (!isAvailable(0, GameCanvas.moveCodes[moveIndex])) {
            moveIndex++;
        }
    }

    /** Gives the player's shape the unit or move in hand, at the cursor. */
    private static void hold() {
        setShape(phase == 0 ? firstUnplaced() : GameCanvas.moveCodes[moveIndex], rotation);
        shapeData[0][4] = (byte) cursorX;
        shapeData[0][5] = (byte) cursorY;
    }

    /** Draws the battle full screen: both grids, the shapes aimed, whose turn and the result. */
    static void paint(Graphics g) {
        int w = Painter.screenWidth;
        int line = Painter.bodyFontHeight;
        Painter.fillRectColor(0, 0, w, Painter.screenHeight, 0x002040);
        // Cells are at most 10 px across. Example: w 176 and 7 columns gives (88 - 4) / 7 = 12, so
        // 10; 12 columns gives 7.
        int cell = MathUtil.min(10, (w / 2 - 4) / columns);
        int top = line + 4;
        for (int s = 0; s < 2; s++) {
            // This centres the grid in its half of the screen.
            int left = s * w / 2 + (w / 2 - cell * columns) / 2;
            String title = Engine.getString(215 + s);
            Painter.drawText(title, s * w / 2 + (w / 2 - Painter.getStringWidth(title)) / 2, 2, 0);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    int f = cells[s][y][x];
                    // Sea, a sunk unit, a hit, or a unit not yet hit (the enemy's once it is over).
                    Painter.fillRectColor(left + x * cell, top + y * cell, cell - 1, cell - 1, (f & 2) != 0 ? 0x602020
                            : (f & 5) == 5 ? 0xE03020 : (f & 4) != 0 && (s == 0 || phase == 2) ? 0x909090 : 0x1060A0);
                    // A played cell with no unit (a miss) gets a white dot.
                    if ((f & 5) == 1) {
                        Painter.fillRectColor(left + x * cell + cell / 2 - 1, top + y * cell + cell / 2 - 1, 2, 2, 0xFFFFFF);
                    }
                }
            }
            // The player's unit on its own grid or move on the other, the computer's last aim.
            int holder = phase == 0 ? 0 : 1 - s;
            byte[] shape = shapeData[holder];
            // The computer's shape is drawn only once it holds a move (shape[3] 1), not a unit
            // left from placing.
            if (phase < 2 && (phase == 1 || s == 0) && (holder == 0 ? side == 0 : shape[3] == 1)) {
                g.setColor(holder == 0 ? 0xFFFF00 : 0xFF8000);
                for (int k = 0, i = 8; k < shape[2]; k++) {
                    int x = shape[4] + shape[i++];
                    int y = shape[5] + shape[i++];
                    // Salvo cells aimed near an edge can fall off the grid and are not drawn.
                    if (inBounds(x, y)) {
                        g.drawRect(left + x * cell, top + y * cell, cell - 2, cell - 2);
                    }
                }
            }
        }
        int y = top + rows * cell + 4;
        String[] text = new String[3];
        text[0] = Engine.getString(phase == 2 ? (winner == 0 ? 213 : 214) : phase == 0 ? 210 : side == 0 ? 211 : 212);
        if (phase < 2 && side == 0) {
            int move = GameCanvas.moveCodes[moveIndex];
            text[1] = phase == 0 ? Engine.getString(217) : Engine.getString(move == 24 ? 219 : 218);
            text[2] = phase == 1 && isAvailable(0, 24) ? Engine.getString(220) : null;
        }
        for (int i = 0; i < 3; i++) {
            if (text[i] != null) {
                Painter.drawText(text[i], (w - Painter.getStringWidth(text[i])) / 2, y, 0);
                y += line;
            }
        }
    }

    /** The first unit of the side to move not yet placed, or -1. */
    static int firstUnplaced() {
        for (int u = 0; u < unitTypes[side].length; u++) {
            if (!unitPlaced[side][u]) {
                return u;
            }
        }
        return -1;
    }

    /** Gives the side to move a shape: a unit while placing, else a move code; rotation 0 or 1. */
    static void setShape(int unit, int turn) {
        byte[] s = shapeData[side];
        s[0] = (byte) unit;
        s[1] = (byte) turn;
        if (phase == 0) {
            // A unit lies along x at rotation 0 and along y at rotation 1. Example: length 3 at
            // rotation 1 gives (0,0), (0,1), (0,2). Four cells at most use bytes 8 to 15.
            int length = unitValues[unitTypes[side][unit]][0];
            for (int k = 0; k < length; k++) {
                s[8 + 2 * k] = (byte) (turn == 0 ? k : 0);
                s[9 + 2 * k] = (byte) (turn == 0 ? 0 : k);
            }
            s[2] = (byte) length;
            s[3] = 0;
        } else {
            byte[] pairs = unit == 24 ? SALVO : SHOT;
            for (int i = 0; i < pairs.length; i += 2) {
                // Rotation 1 swaps each pair's x and y, so the 3x2 salvo becomes 2x3. Its six
                // pairs fill bytes 8 to 19, all of the 20.
                s[8 + i] = pairs[i + turn];
                s[9 + i] = pairs[i + 1 - turn];
            }
            s[2] = (byte) (pairs.length / 2);
            s[3] = 1;
        }
    }

    /** Aims the side's shape at a cell; while placing, the unit is placed there if it fits. */
    static void placeAt(int x, int y) {
        byte[] s = shapeData[side];
        s[4] = (byte) x;
        s[5] = (byte) y;
        // Outside phase 0 only the aim is kept; paint draws it as the last aim.
        if (phase == 0 && fits(x, y, 0)) {
            for (int k = 0, i = 8; k < s[2]; k++) {
                int nx = x + s[i++];
                int ny = y + s[i++];
                // The stored value is the unit index plus 1, because 0 means an empty cell; fits
                // refuses such cells, so units never overlap.
                owners[side][ny][nx] = (byte) (s[0] + 1);
                cells[side][ny][nx] = 4;
            }
            unitPlaced[side][s[0]] = true;
            // The player places last; the turns start with the last unit.
            if (side == 0 && allPlaced()) {
                start();
            }
        }
    }

    /** Whether the side's shape fits at a cell under the fit rule (see shapeData [3]). */
    static boolean fits(int x, int y, int rule) {
        byte[] s = shapeData[side];
        if (rule == 1) {
            // A move checks only the aimed cell; it must be on the grid and not yet played.
            return inBounds(x, y) && (cells[1 - side][y][x] & 1) == 0;
        }
        for (int k = 0, i = 8; k < s[2]; k++) {
            int nx = x + s[i++];
            int ny = y + s[i++];
            if (!inBounds(nx, ny) || owners[side][ny][nx] != 0) {
                return false;
            }
        }
        return true;
    }

    static boolean allPlaced() {
        return firstUnplaced() == -1;
    }

    /** The side to move. */
    static int getSide() {
        return side;
    }

    /** The side whose grid the moves land on: the other one. */
    static int getTargetSide() {
        return 1 - side;
    }

    /** What a side has left: its unit cells not yet hit. */
    static int pieceCount(int who) {
        int count = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                // A unit cell (4) not yet played (bit 1 clear) still counts.
                if ((cells[who][y][x] & 5) == 4) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * A cell of the grid the side to move fires at: 1 played, 5 a hit, 7 a sunk unit. Bit 4 alone
     * (a unit not yet found) is read by Solver only when it eases off at low skill.
     */
    static int cellFlags(int x, int y) {
        return cells[1 - side][y][x];
    }

    /** Whether a unit n cells long could still stand on this cell of the grid fired at. */
    static boolean canPlace(int x, int y, int n) {
        return hasRoom(1 - side, x, y, n);
    }

    /** Whether no unit of that side still afloat could stand on this cell of its grid. */
    static boolean isBlocked(int x, int y, int who) {
        // With no unit afloat, shortest stays 99, and the cell counts as blocked unless a run is
        // that long.
        int shortest = 99;
        for (int u = 0; u < unitTypes[who].length; u++) {
            int length = unitValues[unitTypes[who][u]][0];
            if (unitHits[who][u] < length) {
                shortest = MathUtil.min(shortest, length);
            }
        }
        return !hasRoom(who, x, y, shortest);
    }

    /** Whether a row or column run through the cell, of cells not played or hit but afloat, is n long. */
    private static boolean hasRoom(int who, int x, int y, int n) {
        if (!isOpen(who, x, y)) {
            return false;
        }
        for (int d = 0; d < 2; d++) {
            int run = 1;
            // At d 0 the run is counted along x, at d 1 along y, in both directions from the cell.
            for (int k = 1; isOpen(who, x - k * (1 - d), y - k * d); k++) {
                run++;
            }
            for (int k = 1; isOpen(who, x + k * (1 - d), y + k * d); k++) {
                run++;
            }
            if (run >= n) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOpen(int who, int x, int y) {
        // A cell is open when it is unplayed, or hit but not sunk: 5 & 6 is 4, so it is open; 7 &
        // 6 is 6, so it is not. A hit unit may still run on through it.
        return inBounds(x, y) && ((cells[who][y][x] & 1) == 0 || (cells[who][y][x] & 6) == 4);
    }

    /** Move 0 is always there; move 24 while the side has salvos left. */
    static boolean isAvailable(int who, int code) {
        return code == 0 || code == 24 && salvos[who] > 0;
    }

    static boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < columns && y < rows;
    }

    /**
     * Plays the side's shape at a cell of the other grid: cells are marked played, units hit and
     * sunk. The battle ends when the other side has nothing left, else the turn passes.
     */
    static void applyMove(int x, int y, int move) {
        int target = 1 - side;
        byte[] s = shapeData[side];
        for (int k = 0, i = 8; k < s[2]; k++) {
            int nx = x + s[i++];
            int ny = y + s[i++];
            // Off-grid and already played cells are skipped, so no cell is hit twice.
            if (inBounds(nx, ny) && (cells[target][ny][nx] & 1) == 0) {
                cells[target][ny][nx] |= 1;
                int u = owners[target][ny][nx] - 1;
                // The count is raised first, so the unit sinks on exactly its length-th hit.
                if (u >= 0 && ++unitHits[target][u] == unitValues[unitTypes[target][u]][0]) {
                    // Sunk: every cell of the unit is marked.
                    for (int cy = 0; cy < rows; cy++) {
                        for (int cx = 0; cx < columns; cx++) {
                            if (owners[target][cy][cx] == u + 1) {
                                cells[target][cy][cx] |= 2;
                            }
                        }
                    }
                }
            }
        }
        if (move == 24) {
            salvos[side]--;
        }
        // Resetting timer paces the next computer move (700 ms) and the result's display (2500
        // ms).
        timer = 0;
        // pieceCount counts only unit cells not yet played, so the last hit ends the battle.
        if (pieceCount(target) == 0) {
            winner = side;
            phase = 2;
        } else {
            side = target;
        }
    }

    static int getWinner() {
        return winner;
    }

    /** 1 for a battle fought to its end. */
    static int getOutcome() {
        return phase == 2 ? 1 : 0;
    }

    /** The units of a type a side has afloat. */
    static int getSurvivors(int who, int type) {
        int count = 0;
        for (int u = 0; u < unitTypes[who].length; u++) {
            if (unitTypes[who][u] == type && unitHits[who][u] < unitValues[type][0]) {
                count++;
            }
        }
        return count;
    }

    /** While a battle is on screen, GameScene's reset asks the session for a full redraw. */
    static boolean isRefreshRequired() {
        return active;
    }
}
