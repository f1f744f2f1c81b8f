/*
 * Keeps the state of a turn-based game on a 20 by 20 grid in static fields and applies its rules:
 * two sides of pieces, layout tiles the player can hold for income, walls, walkers and a run of
 * six stages. startGame builds a fresh board through initialize, and loadStage advances the stage;
 * moveCursor, revertCursor and the select methods drive the player's side, while stepTowardTarget
 * steps the opposing side one cell at a time. A battle on the cursor cell is settled either by
 * resolveTurn, which reads the result from Board, or by simulateOpponentMoves, which rolls one
 * itself; both pay loot, run checkStageGoals and then remove or respawn the loser. endPlayerTurn
 * alternates currentSide and refills per-piece moves through recountMoves, and cooldown, set to
 * 8192 after a move, makes canMoveTo refuse steps until updateCooldown drains it. save and load
 * write and read the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Game {
    public static final byte[] unitCaps = { 0, 2, 2, 1, 1 };
    public static final int[] unitPrices = { 0, 200, 500, 900, 1500 };
    // loot value per unit type of a defeated enemy piece
    private static int[] unitLoot = { 0, 150, 350, 600, 1000 };

    public static final byte[][] tileRules = {
        {0, 2, 1, 0, 2},
        {1, 1, 0, 0, 2},
        {2, 2, 0, 0, 2},
        {2, 2, 1, 0, 2},
        {3, 3, 2, 1, 2},
        {1, 1, 1, 1, 2}, {1, 1, 1, 0, 1}, {1, 0, 0, 0, 2}
    };

    /**
     * Loot total of the latest battle; reset to 0 at the start of resolveTurn and
     * simulateOpponentMoves, then paid out through addGold.
     */
    public static int score;
    /**
     * Layout index last paid out by setLayoutResult, or -1 after initialize and at the start of
     * each battle.
     */
    public static int selected;
    /**
     * Set to 8192 after a visible move or an undo; while nonzero canMoveTo refuses every step.
     * updateCooldown drains it by 327 per call, so 8192 reaches 0 on the 26th call (25 calls leave
     * 17).
     */
    public static int cooldown;
    public static int[] pieceCounts;

    public static int penalty;
    public static int spent;
    public static byte phase;
    public static int turnState;
    /**
     * Indexed [y][x] by setCellValue and the readers. [0] is the cell value: 0 open, 1 to 14 the
     * layout tile with that index, 15 set by stage 6, 16 blocked. The lowest bit of [1] marks a
     * revealed cell.
     */
    public static byte[][][] grid;
    /**
     * Five wall slots of [x, y, flags]; a slot counts only while flag bit 0x20 is set, and the low
     * four bits of the flags hold a kind that the battle methods compare with 4.
     */
    private static byte[][] walls;
    /**
     * Number of live slots per side; slots 0 to pieceCount-1 are packed with no gaps, and
     * removePiece keeps it that way by shifting.
     */
    public static byte[] pieceCount;
    /**
     * Per side, up to 20 slots of 15 bytes: [0],[1] position, [2] to [5] counts of unit types 1 to
     * 4, [6],[7] the old-minus-new offset of the latest move, [8] the score from
     * computePieceScore, lowest bit of [9] visibility, [12],[13] a target cell, [14] the type
     * passed to addPiece.
     */
    public static byte[][][] pieces;
    /**
     * Per slot: [0] id, [1] the value given to addPiece, [5] the flag set by setWalkerAt, [6]
     * moves per turn (3 for ids below 8, else 2) and [7] moves still left this turn.
     */
    public static byte[][][] pieceStats;
    /**
     * Changed only through addGold, which also tells Board; getNetGold subtracts spent from it.
     */
    private static int gold;
    private static int totalTurns;
    /**
     * Side whose turn it is: 0 for the player, 1 for the opponent. endPlayerTurn toggles it.
     */
    public static int currentSide;
    /**
     * Sum of pieceStats[..][7] for currentSide; each move, skip, undo and removal adjusts it
     * together with the per-piece count.
     */
    public static int moveBudget;
    /**
     * [0],[1] are the cursor cell; [2],[3] are the cell it left on the last successful moveCursor,
     * which revertCursor moves back to.
     */
    public static byte[] cursorPos;
    /**
     * Cursor cell that endPlayerTurn restores when play returns to the player.
     */
    private static byte[] savedCursor;
    /**
     * Player slot dragged along by the cursor, or -1 when the cursor moves freely.
     */
    public static int focusIndex;
    /**
     * refreshTarget sets targetIndex to the slot of the piece under the cursor and pathStep to
     * that piece's side (0 or 1); both are -1 on an empty cell.
     */
    public static int targetIndex;
    public static int pathStep;
    /**
     * 1 when a player piece steps onto an enemy or onto a layout tile not yet held; 2 when an
     * enemy piece steps onto a player piece or a held tile. Cleared at the start of each battle.
     */
    public static int alertKind;
    private static int passes;
    public static int stage;
    public static boolean stageCleared;
    public static int hintCount;
    public static boolean flagged;
    public static int resets;
    private static int playerWins;
    public static byte difficulty;
    private static boolean canUndo;
    public static boolean pauseRequested;
    public static boolean warned;
    public static int pieceValue;
    /**
     * Next row for stepIntroPiece; it starts at 15, and that method stops once it reaches 18.
     */
    public static int levelLimit;
    public static int speed;
    private static int combo;
    private static byte[] lastPicks;
    /**
     * Rows 1 to 14 only; row 0 stays zero. State 2 marks a tile the player holds, which pays
     * income in sumLayoutScore. State 0 is an open tile, and checkStageGoals writes 1 or 0 when
     * the player loses on one.
     */
    public static byte[][] levelLayouts;
    /**
     * Walker slots: state 1 when setWalkerAt places one, 2 once retired. Stage 4 checks slots 0 to
     * 2 against captured tiles.
     */
    public static byte[][] enemies; // [x, y, flag, state]
    /**
     * Stage 4 counter; that stage clears when it reaches 5.
     */
    public static int progress;
    public static boolean bonusReady;
    public static int idleTicks;
    public static boolean moved;
    public static boolean pendingCheck;
    public static int phaseCount;

    public static int bonusAmount;
    public static int[] lastCursor;
    /**
     * Four unit counts, overwritten with the opposing side's surviving counts when a battle leaves
     * no winner piece on a cell with a kind-4 wall.
     */
    public static byte[] rewards;

    public static int generations;

    /**
     * Resets most fields to their starting values and allocates fresh arrays, so whatever the old
     * arrays held is dropped. load relies on this for fields the save stream does not carry. The
     * loop's switch fills levelLayouts rows 1 to 14 from a fixed table.
     */
    public static final void initialize() {
        cursorPos = new byte[4];
        savedCursor = new byte[2];
        grid = new byte[20][20][2];
        pieceCount = new byte[2];
        walls = new byte[5][6];
        pieces = new byte[2][20][15];
        pieceStats = new byte[2][20][9];
        enemies = new byte[8][4]; // [x, y, flag, state]
        gold = 1000;
        turnState = 0;
        focusIndex = -1;
        targetIndex = -1;
        pathStep = -1;
        alertKind = 0;
        pieceValue = 0;
        passes = 0;
        playerWins = 0;
        resets = 0;
        stage = 0;
        stageCleared = false;
        hintCount = 0;
        flagged = false;
        cooldown = 0;
        score = 0;
        selected = -1;

        pieceCounts = new int[5];
        spent = 0;

        penalty = 0;
        phase = -1;
        difficulty = 1;
        canUndo = true;
        lastPicks = new byte[3];
        bonusReady = false;
        bonusAmount = 0;
        levelLimit = 15;
        speed = 1;
        progress = 0;
        phaseCount = 0;
        idleTicks = 0;
        generations = 0;
        currentSide = 0;

        levelLayouts = new byte[15][4]; // [x, y, tier, state]
        lastCursor = new int[2];

        rewards = new byte[] { 3, 3, 2, 1 };

        // Each case writes one row as x, y, tier and starting state. Row 1 starts in state 2, so
        // the tile at (1,17) counts as held from the beginning.
        for (int i = 1; i <= 14; i++) {
            switch (i) {
                case 1:
                    levelLayouts[1][0] = 1;
                    levelLayouts[1][1] = 17;
                    levelLayouts[1][2] = 2;
                    levelLayouts[1][3] = 2;
                    break;
                case 2:
                    levelLayouts[2][0] = 0;
                    levelLayouts[2][1] = 7;
                    levelLayouts[2][2] = 0;
                    levelLayouts[2][3] = 1;
                    break;
                case 3:
                    levelLayouts[3][0] = 1;
                    levelLayouts[3][1] = 2;
                    levelLayouts[3][2] = 1;
                    levelLayouts[3][3] = 0;
                    break;
                case 4:
                    levelLayouts[4][0] = 4;
                    levelLayouts[4][1] = 0;
                    levelLayouts[4][2] = 1;
                    levelLayouts[4][3] = 0;
                    break;
                case 5:
                    levelLayouts[5][0] = 8;
                    levelLayouts[5][1] = 0;
                    levelLayouts[5][2] = 1;
                    levelLayouts[5][3] = 0;
                    break;
                case 6:
                    levelLayouts[6][0] = 6;
                    levelLayouts[6][1] = 9;
                    levelLayouts[6][2] = 2;
                    levelLayouts[6][3] = 1;
                    break;
                case 7:
                    levelLayouts[7][0] = 11;
                    levelLayouts[7][1] = 6;
                    levelLayouts[7][2] = 1;
                    levelLayouts[7][3] = 0;
                    break;
                case 8:
                    levelLayouts[8][0] = 12;
                    levelLayouts[8][1] = 3;
                    levelLayouts[8][2] = 0;
                    levelLayouts[8][3] = 0;
                    break;
                case 9:
                    levelLayouts[9][0] = 16;
                    levelLayouts[9][1] = 1;
                    levelLayouts[9][2] = 2;
                    levelLayouts[9][3] = 0;
                    break;
                case 10:
                    levelLayouts[10][0] = 17;
                    levelLayouts[10][1] = 6;
                    levelLayouts[10][2] = 0;
                    levelLayouts[10][3] = 0;
                    break;
                case 11:
                    levelLayouts[11][0] = 17;
                    levelLayouts[11][1] = 10;
                    levelLayouts[11][2] = 1;
                    levelLayouts[11][3] = 1;
                    break;
                case 12:
                    levelLayouts[12][0] = 8;
                    levelLayouts[12][1] = 18;
                    levelLayouts[12][2] = 1;
                    levelLayouts[12][3] = 1;
                    break;
                case 13:
                    levelLayouts[13][0] = 12;
                    levelLayouts[13][1] = 19;
                    levelLayouts[13][2] = 0;
                    levelLayouts[13][3] = 1;
                    break;
                case 14:
                    levelLayouts[14][0] = 18;
                    levelLayouts[14][1] = 17;
                    levelLayouts[14][2] = 1;
                    levelLayouts[14][3] = 1;
                    break;
            }
        }
    }

    /**
     * Builds a new game: fresh state, blocked cells, layout tiles, the starting pieces, the
     * revealed start area and stage 1. Pieces are placed before markRadius so that those on
     * revealed cells get their visibility bit. They are also placed before loadStage, because
     * stage 1 looks up the enemy piece at (3,13) through setWalkerAt.
     */
    public static final void startGame() {
        initialize();
        phaseCount = 1;

        // clear grid
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                MathUtil.fill(grid[x][y], (byte) 0);
            }
        }

        // blocked tiles (16)
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                // Cells whose Board.tileMap kind is 13 become blocked (16); tileMap is read as
                // [y][x].
                if (Board.tileMap[y][x] == 13) {
                    setCellValue(x, y, 16);
                }
            }
        }

        // Three more cells are blocked regardless of tileMap.
        setCellValue(8, 8, 16);
        setCellValue(7, 8, 16);
        setCellValue(7, 18, 16);

        // level layout tiles (1-14)
        for (int i = 1; i <= 14; i++) {
            int lx = levelLayouts[i][0];
            int ly = levelLayouts[i][1];
            setCellValue(lx, ly, i);
        }

        // place starting pieces
        addPiece(1, 14, 0, 2, 2, 1, 1, 0, 0, 0);
        addPiece(3, 13, 1, 2, 2, 0, 0, 0, 1, 4);
        addPiece(17, 6, 1, 0, 1, 1, 0, 0, 8, 0);
        addPiece(12, 3, 1, 0, 1, 1, 1, 1, 8, 0);
        addPiece(4, 0, 1, 0, 1, 1, 1, 1, 8, 0);
        addPiece(1, 2, 1, 1, 1, 1, 1, 1, 8, 0);
        addPiece(8, 0, 1, 0, 2, 1, 1, 1, 8, 0);
        addPiece(11, 6, 1, 0, 2, 1, 1, 1, 8, 0);
        addPiece(16, 1, 1, 0, 2, 1, 1, 2, 8, 0);

        // starting cursor position
        cursorPos[0] = 1;
        cursorPos[1] = 14;

        // reveal the area around the start
        markRadius(1, 17, 3);

        refreshTarget();
        // With turnState 1, movePiece neither reveals cells nor calls Simulation.onPlayerMoved,
        // since both need a turnState above 2.
        turnState = 1;
        loadStage();
        recountMoves();
    }

    /**
     * Type 1 flags the enemy piece standing at (x, y) through pieceStats[..][5] and ignores slot,
     * so such a piece must already exist. Type 0 places enemy walker slot at (x, y) in state 1.
     */
    private static final void setWalkerAt(int type, int slot, int x, int y) {
        if (type == 1) {
            pieceStats[1][findPieceIndex(1, x, y)][5] = 1;
        } else if (type == 0) {
            enemies[slot][2] = 1;
            enemies[slot][0] = (byte) x;
            enemies[slot][1] = (byte) y;
            enemies[slot][3] = 1;
        }
    }

    /**
     * Sets walker state 2; its position is kept.
     */
    private static final void retireWalker(int slot) {
        enemies[slot][3] = 2;
    }

    /**
     * Clears the setWalkerAt flag on every live enemy piece; stages 3 and 6 do this before
     * flagging new ones.
     */
    private static final void clearPieceFlags() {
        for (int i = 0; i < pieceCount[1]; i++)
            pieceStats[1][i][5] = 0;
    }

    /**
     * Builds each of 50 candidates as region[0] plus randomInt(region[2]) and region[1] plus
     * randomInt(region[3]), and takes the first one with cell value 0 and no piece of either side.
     * Flag 1 also requires a revealed cell, or else flag 2 an unrevealed one. Flag 8 demands a
     * Manhattan distance of at least 3 from each active wall and flag 4 at least 2; with neither,
     * the cell only has to differ from a wall's cell. On failure it returns false and out keeps
     * its previous contents.
     */
    private static final boolean findSpawnSpot(int[] region, int[] out, int flags) {
        final int RULE_FOG = 1;
        final int RULE_SOLID = 2;
        final int RULE_DISTANCE_NEAR = 4;
        final int RULE_DISTANCE_FAR = 8;

        for (int attempt = 0; attempt < 50; attempt++) {
            int x = region[0] + GameCanvas.randomInt(region[2]);
            int y = region[1] + GameCanvas.randomInt(region[3]);
            int valid = (grid[y][x][0] == 0 && findAnyPieceIndex(x, y) == -1) ? 1 : 0;
            if ((flags & RULE_FOG) != 0) {
                valid &= ((grid[y][x][1] & 1) != 0) ? 1 : 0;
            } else if ((flags & RULE_SOLID) != 0) {
                valid &= ((grid[y][x][1] & 1) == 0) ? 1 : 0;
            }
            int minDist = 1;
            if ((flags & RULE_DISTANCE_FAR) != 0)
                minDist = 3;
            else if ((flags & RULE_DISTANCE_NEAR) != 0) {
                minDist = 2;
            }
            // The wall check runs only while the candidate is still valid. Example: with flag 4
            // and an active wall at (2,17), candidate (3,17) has distance 1 and is rejected, while
            // (3,18) has 2 and passes.
            for (int m = 0; valid != 0 && m < 5; m++) {
                if ((walls[m][2] & 0x20) != 0) {
                    valid &= (MathUtil.abs(x - walls[m][0]) + MathUtil.abs(y - walls[m][1]) >= minDist) ? 1 : 0;
                }
            }
            if (valid != 0) {
                out[0] = x;
                out[1] = y;
                return true;
            }
        }
        return false;
    }

    /**
     * Drains cooldown. When it hits zero, the last-move offsets [6],[7] of all 40 piece slots,
     * used or not, are cleared.
     */
    public static final void updateCooldown(int tick) {
        if (cooldown != 0) {
            cooldown = MathUtil.max(0, cooldown - 327);
            if (cooldown == 0) {
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 20; j++) {
                        pieces[i][j][6] = 0;
                        pieces[i][j][7] = 0;
                    }
                }
            }
        }
    }

    /**
     * Settles a battle on the cursor cell with the outcome Board already decided, read through
     * Board.getWinner, getOutcome and getSurvivors. Loot is summed from the loser's units before
     * removePiece shifts or respawns it. checkStageGoals runs before the removal, so it still sees
     * the defeated piece's id.
     */
    public static final void resolveTurn() {
        alertKind = 0;
        focusIndex = -1;
        targetIndex = -1;
        pathStep = -1;
        score = 0;
        selected = -1;
        canUndo = true;
        int loser = 0;
        int winner = 1;
        // The winner comes from Board. When the player wins, playerWins counts it and the loser
        // becomes side 1.
        if (Board.getWinner() == 0) {
            winner = 0;
            loser = 1;
            playerWins++;
        }
        // Both sides' slots are looked up on the cursor cell, because canMoveTo lets a piece step
        // onto a cell held by the other side.
        byte tx = cursorPos[0], ty = cursorPos[1];
        int loserSlot = findPieceIndex(loser, tx, ty);
        int winnerSlot = findPieceIndex(winner, tx, ty);
        int wallInfo = findWallIndex(tx, ty, 32);
        // loot for a defeated enemy piece
        if (winner == 0 && loserSlot != -1) {
            for (int k = 1; k <= 4; k++) {
                score += unitLoot[k] * pieces[1][loserSlot][k + 1];
            }
        }
        addGold(score);
        checkStageGoals(loser, loserSlot, winnerSlot);
        removePiece(loser, loserSlot);
        // When Board reports outcome 1, the winner keeps only the survivors per unit type and its
        // score is recomputed. On a layout tile the winner is moved onto the cell again so
        // movePiece runs its layout checks, and undo is disabled.
        if (winnerSlot != -1 && Board.getOutcome() == 1) {
            for (int k = 1; k <= 4; k++) {
                pieces[winner][winnerSlot][2 + (k - 1)] = (byte) Board.getSurvivors(winner, k);
            }
            pieces[winner][winnerSlot][8] = computePieceScore(winner, winnerSlot);
            if (findLayoutIndex(tx, ty) != -1) {
                movePiece(winner, winnerSlot, tx, ty);
                canUndo = false;
                return;
            }
        } else if ((wallInfo & 0xF) == 4) {
            for (int k = 1; k <= 4; k++) {
                rewards[k - 1] = (byte) Board.getSurvivors(1, k);
            }
        }
    }

    /**
     * Applies stage rules after a battle at the cursor cell. loser == 1 means the player won. If
     * an enemy piece was beaten, its id is checked against the current stage; if the player won on
     * a cell with no enemy piece, the layout tile is captured. The ids are the ones startGame and
     * loadStage give to addPiece.
     */
    private static void checkStageGoals(int loser, int loserSlot, int winnerSlot) {
        byte tx = cursorPos[0], ty = cursorPos[1];

        if (loser == 1) {
            int st = stage;

            // an enemy piece was defeated
            if (loserSlot != -1) {
                moved = true;
                byte defeatedId;
                // Beating an id-8 piece spawns a replacement on an open layout tile.
                if ((defeatedId = pieceStats[loser][loserSlot][0]) == 8) {
                    spawnRandomPiece();
                }

                // --- stage-specific logic ---
                switch (st) {
                    case 1:
                        // Beating the id-1 piece clears stage 1 and grants the player a one-unit
                        // piece carrying id 1 on a revealed cell in the 5 by 5 region starting at
                        // (0,15).
                        if (defeatedId == 1) {
                            stageCleared = true;
                            int[] region;
                            (region = new int[5])[0] = 0;
                            region[1] = 15;
                            region[2] = 5;
                            region[3] = 5;
                            int[] spot = new int[2];
                            findSpawnSpot(region, spot, 1);
                            addPiece(spot[0], spot[1], 0, 1, 0, 0, 0, 0, defeatedId, 0);
                        }
                        break;
                    case 2:
                        // Ids 2 to 5 are the four pieces stage 2 placed. Each one beaten grants a
                        // piece and raises combo, and the fourth clears the stage.
                        if (defeatedId > 1 && defeatedId < 6) {
                            int[] region;
                            (region = new int[5])[0] = 0;
                            region[1] = 15;
                            region[2] = 5;
                            region[3] = 5;
                            int[] spot = new int[2];
                            findSpawnSpot(region, spot, 1);
                            addPiece(spot[0], spot[1], 0, 1, 0, 0, 0, 0, defeatedId, 0);
                            combo++;
                        }
                        if (combo >= 4) {
                            stageCleared = true;
                        }
                        break;
                    case 3:
                        if (defeatedId == 6) {
                            addPiece(1, 18, 0, 1, 0, 0, 0, 0, defeatedId, 0);
                            stageCleared = true;
                            idleTicks = 0;
                            moved = false;
                        }
                        break;
                    case 5:
                        if (defeatedId == 7) {
                            stageCleared = true;
                            idleTicks = 0;
                        }
                        break;
                }
            } else {
                // the player took a tile without an enemy piece
                setLayoutResult(2);
                // In stage 4, each walker among slots 0 to 2 standing on this cell is retired and
                // adds one to progress.
                if (st == 4) {
                    for (int i = 0; i < 3; i++) {
                        if (enemies[i][0] == tx && enemies[i][1] == ty) {
                            retireWalker(i);
                            if (++progress == 5) {
                                stageCleared = true;
                            }
                        }
                    }
                } else if (st == 6 && tx == 8 && ty == 12) {
                    moved = true;
                    bonusReady = true;
                    idleTicks = 0;
                }
            }
        } else {
            // the player lost
            if (loserSlot == -1) {
                int res = (pieceStats[1][winnerSlot][0] <= 6) ? 1 : 0;
                setLayoutResult(res);
            }
        }
    }

    /**
     * Adds one id-9 enemy piece on the lowest-numbered open layout tile (state 0) that holds no
     * enemy piece. A randomInt(2) coin flip decides whether it carries one unit of type 1 or none,
     * besides one each of types 2 to 4. Nothing happens when no such tile exists.
     */
    public static void spawnRandomPiece() {
        for (int i = 1; i <= 14; i++) {
            if (levelLayouts[i][3] == 0) {
                byte x = levelLayouts[i][0], y = levelLayouts[i][1];
                if (findPieceIndex(1, x, y) == -1) {
                    if (GameCanvas.randomInt(2) == 0)
                        addPiece(x, y, 1, 1, 1, 1, 1, 2, 9, 3);
                    else
                        addPiece(x, y, 1, 0, 1, 1, 1, 2, 9, 3);
                    return;
                }
            }
        }
    }

    /**
     * Writes res into the state of the layout tile at lastCursor, not at cursorPos. With res 2 it
     * also pays a reward: a base of 3000 for tier 2, 2000 for tier 1 and 1000 for tier 0, minus a
     * random amount. The payout is kept in bonusAmount and the tile index in selected.
     */
    private static void setLayoutResult(int res) {
        // level result
        for (int i = 1; i <= 14; i++) {
            if (levelLayouts[i][0] == lastCursor[0] && levelLayouts[i][1] == lastCursor[1]) {
                levelLayouts[i][3] = (byte) res;
                if (res == 2) {
                    // reward amount
                    byte tier;
                    int baseReward = (tier = levelLayouts[i][2]) == 2 ? 3000 : (tier == 0 ? 1000 : 2000);

                    // random deduction in steps of 50
                    int r = GameCanvas.randomInt(20);
                    int reward = baseReward + (r > 10 ? -(r * 50) : ((r - 10) * 50));

                    addGold(bonusAmount = reward);
                    selected = i;
                }
            }
        }
    }

    /**
     * Returns the layout index 1 to 14 at (x, y), or -1. Row 0 is never matched even though it
     * holds (0,0).
     */
    public static int findLayoutIndex(int x, int y) {
        for (int i = 1; i <= 14; i++) {
            if (levelLayouts[i][0] == x && levelLayouts[i][1] == y)
                return i;
        }
        return -1;
    }

    /**
     * turnState 2 ends the intro: it becomes 3 and the player moves first. Otherwise the side
     * flips. Passing to side 1 hands the turn to Simulation.runTurn; coming back to 0 restores the
     * cursor, picks a piece, pays income from held tiles and counts a full turn. In every case the
     * moves of the side now on turn are refilled.
     */
    public static final void endPlayerTurn() {
        if (turnState == 2) {
            turnState = 3;
            currentSide = 0;
        } else {
            if ((currentSide = 1 - currentSide) == 0) {
                focusIndex = -1;
                cursorPos[0] = savedCursor[0];
                cursorPos[1] = savedCursor[1];
                // If the remembered cell no longer holds a player piece, for example after
                // removePiece respawned it, selectNextPiece jumps to the next piece; otherwise the
                // piece there becomes focused.
                if (findPieceIndex(0, cursorPos[0], cursorPos[1]) == -1) {
                    selectNextPiece();
                } else {
                    refreshTarget();
                    focusIndex = targetIndex;
                }

                // income from captured layout tiles
                addGold(sumLayoutScore());
                totalTurns++;
            } else {
                Simulation.runTurn();
            }
        }
        moveBudget = 0;
        recountMoves();
    }

    /**
     * Copies each current-side piece's per-turn allowance [6] into its remaining count [7] and
     * sets moveBudget to their sum. Example: two pieces with ids below 8 and one other give 3 + 3
     * + 2 = 8.
     */
    private static void recountMoves() {
        int total = 0;
        int i = currentSide;
        byte count = pieceCount[i];
        for (int j = 0; j < count; j++) {
            byte moves = pieceStats[i][j][6];
            total += moves;
            pieceStats[i][j][7] = moves;
        }
        moveBudget = total;
    }

    /**
     * Makes at most one opponent step per call. The first enemy piece in slot order that has moves
     * left and a reachable closer cell moves one cell toward its target [12],[13]. Pieces with no
     * target, already at it, or with no improving neighbour lose their remaining moves. If no
     * piece steps, moveBudget ends at 0.
     */
    public static final void stepTowardTarget() {
        int[][] dirs = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };

        for (int attempt = 0; attempt < pieceCount[1]; attempt++) {
            int pi = attempt;
            if (pi == -1 || pieceStats[1][pi][7] <= 0) {
                continue;
            }
            // already at goal, or no target cell (-1, as Simulation.updateAll leaves it)
            if (pieces[1][pi][12] == -1 || pieces[1][pi][12] == pieces[1][pi][0] && pieces[1][pi][13] == pieces[1][pi][1]) {
                moveBudget -= pieceStats[1][pi][7];
                pieceStats[1][pi][7] = 0;
                continue;
            }

            // Distances are squared Euclidean, and a neighbour must be strictly closer; ties keep
            // the earlier direction in the order x-1, x+1, y-1, y+1. Example: from (5,5) to target
            // (8,6) the current value is 10 and the neighbours give 17, 5, 13 and 9, so (6,5) is
            // taken.
            int bestD = (pieces[1][pi][12] - pieces[1][pi][0]) * (pieces[1][pi][12] - pieces[1][pi][0])
                    + (pieces[1][pi][13] - pieces[1][pi][1]) * (pieces[1][pi][13] - pieces[1][pi][1]);
            int bestX = -1, bestY = -1;

            for (int d = 0; d < dirs.length; d++) {
                int nx = pieces[1][pi][0] + dirs[d][0], ny = pieces[1][pi][1] + dirs[d][1];
                if (canMoveTo(1, pi, nx, ny)) {
                    int dist = (pieces[1][pi][12] - nx) * (pieces[1][pi][12] - nx)
                            + (pieces[1][pi][13] - ny) * (pieces[1][pi][13] - ny);
                    if (dist < bestD) {
                        bestD = dist;
                        bestX = nx;
                        bestY = ny;
                    }
                }
            }
            if (bestX != -1) {
                // visibility of the target tile and of the piece
                // Visibility is sampled before the move. A piece entering a revealed cell becomes
                // visible, and one entering an unrevealed cell loses all of field [9].
                int revealable = ((grid[bestY][bestX][1] & 1) != 0) ? 1 : 0;
                int touched = ((pieces[1][pi][9] & 1) != 0) ? 1 : 0;
                movePiece(1, pi, bestX, bestY);
                moveBudget--;
                pieceStats[1][pi][7]--;
                if (revealable != 0) {
                    pieces[1][pi][9] |= 1;
                    touched = 1;
                } else {
                    pieces[1][pi][9] = 0;
                }
                // Only a visible move moves the cursor and starts the cooldown; hidden steps leave
                // both untouched.
                if (touched != 0) {
                    cursorPos[0] = (byte) bestX;
                    cursorPos[1] = (byte) bestY;
                }

                // An enemy arriving on a player piece's cell raises alertKind 2.
                if (findPieceIndex(0, bestX, bestY) != -1) {
                    alertKind = 2;
                }

                if (touched != 0)
                    cooldown = 8192;
                return;
            } else {
                moveBudget -= pieceStats[1][attempt][7];
                pieceStats[1][attempt][7] = 0;
            }
        }
        moveBudget = 0;
    }

    public static final boolean isInBounds(int x, int y) {
        return x >= 0 && x < 20 && y >= 0 && y < 20;
    }

    // set cell value
    private static void setCellValue(int x, int y, int value) {
        grid[y][x][0] = (byte) value;
    }

    /**
     * Sets the revealed bit on the (2r+1) by (2r+1) square around (cx, cy), clipped to the board.
     * It then marks as visible each piece of either side standing on a revealed cell anywhere on
     * the board, not only inside the square.
     */
    private static void markRadius(int cx, int cy, int r) {
        // reveal tiles
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                int x = dx + cx, y = dy + cy;
                if (isInBounds(x, y) && (grid[y][x][1] & 1) == 0) {
                    grid[y][x][1] |= 1;
                }
            }
        }

        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < pieceCount[side]; slot++) {
                byte x = pieces[side][slot][0], y = pieces[side][slot][1];
                if (isInBounds(x, y) && (grid[y][x][1] & 1) != 0) {
                    pieces[side][slot][9] |= 1;
                }
            }
        }
    }

    /**
     * Looks only at active walls (flag 0x20). It returns the slot shifted into bits 8 and up with
     * the flag byte in the low 8 bits, or -1 if none matches. Example: slot 2 with flags 0x24
     * gives 0x224, whose low nibble 4 is the kind the battle methods compare.
     */
    public static final int findWallIndex(int x, int y, int mask) {

        int idx = 0;
        while (true) {
            int slot;
            if (idx < 5) {
                if ((walls[idx][2] & 0x20) == 0) {
                    idx++;
                    continue;
                }
                slot = idx;
            } else {
                slot = -1;
            }
            idx = slot;
            if (slot < 0)
                return -1;
            if (x == walls[idx][0] && y == walls[idx][1])
                return (idx << 8) | (walls[idx][2] & 0xFF);
            idx++;
        }
    }

    /**
     * True only when pieces of both sides share the cell.
     */
    public static final boolean isOccupied(int x, int y) {
        return (findPieceIndex(0, x, y) != -1) && (findPieceIndex(1, x, y) != -1);
    }

    public static final boolean isRevealed(int x, int y) {
        return (grid[y][x][1] & 1) != 0;
    }

    // cursor movement. returns true if the cursor moved
    public static final boolean moveCursor(int dx, int dy) {
        // Targets are clamped to 0..19, so pushing against an edge counts as no move and returns
        // false.
        byte ox = cursorPos[0], oy = cursorPos[1];
        int nx = MathUtil.max(0, MathUtil.min(19, ox + dx)), ny = MathUtil.max(0, MathUtil.min(19, oy + dy));
        // Each call re-enables undo, so revertCursor can take back only the latest step.
        canUndo = true;
        if (nx == ox && ny == oy) {
            refreshTarget();
            updatePieceValue();
            return false;
        }
        int ok = 1;
        int moveTaken = 0;
        // With a focused piece, the cursor drags it. Only a single orthogonal step that canMoveTo
        // allows, with a move left, is accepted; a diagonal or blocked request leaves cursor and
        // piece in place. The piece is looked up at the old cursor cell, so it must stand there.
        if (focusIndex != -1) {
            // selected piece path check
            ok = (MathUtil.abs(dx) + MathUtil.abs(dy) == 1) &&
                    canMoveTo(0, findPieceIndex(0, ox, oy), nx, ny)
                    && pieceStats[0][findPieceIndex(0, ox, oy)][7] > 0 ? 1 : 0;
            if (ok != 0) {
                int slot = findPieceIndex(0, ox, oy);
                pieceStats[0][slot][7]--;
                moveBudget--;
                movePiece(0, slot, nx, ny);
                moveTaken = 1;
            }
        }
        // The old cell goes to cursorPos[2..3] for revertCursor, and savedCursor follows the
        // cursor so endPlayerTurn can return to it.
        if (ok != 0) {
            cursorPos[0] = (byte) nx;
            cursorPos[1] = (byte) ny;
            cursorPos[2] = ox;
            cursorPos[3] = oy;
            savedCursor[0] = (byte) nx;
            savedCursor[1] = (byte) ny;

            // alert when the player moves onto an enemy
            if (moveTaken != 0) {
                if (findPieceIndex(1, nx, ny) != -1) {
                    alertKind = 1;
                }
                cooldown = 8192;
            }
            refreshTarget();
            updatePieceValue();
            return true;
        }
        refreshTarget();
        updatePieceValue();
        return false;
    }

    /**
     * Describes the piece under the cursor through pathStep (its side) and targetIndex (its slot);
     * both become -1 on an empty cell.
     */
    public static final void refreshTarget() {
        if (findAnyPieceIndex(cursorPos[0], cursorPos[1]) == -1) {
            pathStep = -1;
            targetIndex = -1;
            return;
        }
        // priority: player if cursor on both
        pathStep = (findPieceIndex(0, cursorPos[0], cursorPos[1]) != -1) ? 0 : 1;
        targetIndex = findPieceIndex(pathStep, cursorPos[0], cursorPos[1]);
    }

    /**
     * Focuses the slot that refreshTarget last found.
     */
    public static final void commitTarget() {
        focusIndex = targetIndex;
    }

    /**
     * With no piece focused, reports the cursor cell's value when it is 14 or less: 0 on open
     * cells, the layout index on layout tiles. With a focused piece, or on cells 15 and 16, it is
     * 0.
     */
    public static final void updatePieceValue() {
        if (focusIndex == -1) {
            byte x = cursorPos[0], y = cursorPos[1];
            byte kind;
            if ((kind = grid[y][x][0]) <= 14) {
                pieceValue = kind;
                return;
            }
        }
        pieceValue = 0;
    }

    // undo the last step by moving the piece back to its previous position
    public static final void revertCursor() {
        // Moves the piece on the cursor back to cursorPos[2..3] and refunds its move. canUndo
        // stays false until the next moveCursor call, so only one step can be undone. It expects a
        // player piece on the cursor cell.
        if (canUndo) {
            int slot = findPieceIndex(0, cursorPos[0], cursorPos[1]);
            movePiece(0, slot, cursorPos[2], cursorPos[3]);
            moveBudget++;
            pieceStats[0][slot][7]++;
            canUndo = false;
            cursorPos[0] = cursorPos[2];
            cursorPos[1] = cursorPos[3];
            cooldown = 8192;
        }
    }

    // cycle through player pieces
    public static final void selectNextPiece() {
        // Chooses the slot after the player piece on the cursor, wrapping to 0; with no player
        // piece on the cursor, -1 plus 1 gives slot 0. Example with 3 pieces and the cursor on
        // slot 2: (2+1) mod 3 is 0. The chosen piece always becomes the target but is focused only
        // if it has moves left.
        if (pieceCount[0] > 0) {
            int next = MathUtil.positiveMod(findPieceIndex(0, cursorPos[0], cursorPos[1]) + 1, pieceCount[0]);
            cursorPos[0] = pieces[0][next][0];
            cursorPos[1] = pieces[0][next][1];
            focusIndex = (pieceStats[0][next][7] > 0) ? next : -1;
            pathStep = 0;
            targetIndex = next;
            pieceValue = 0;
        }
    }

    // find any piece (encoded: player(0x00XX) or opponent(0x01XX))
    private static int findAnyPieceIndex(int x, int y) {
        // The player side is searched first, so a shared cell reports the player's slot. For
        // player pieces the encoded value equals the slot, and selectNextReadyPiece indexes
        // pieceStats[0] with it.
        for (int i = 0; i < 2; i++) {
            int slot;
            if ((slot = findPieceIndex(i, x, y)) != -1)
                return (i << 8) | slot;
        }
        return -1;
    }

    // find piece slot for given side at given position
    public static final int findPieceIndex(int side, int x, int y) {
        // Linear scan over live slots, returning the first match; addPiece refuses a second piece
        // of the same side on one cell.
        for (int i = 0; i < pieceCount[side]; i++) {
            if (x == pieces[side][i][0] && y == pieces[side][i][1])
                return i;
        }
        return -1;
    }

    // add piece
    public static final int addPiece(int x, int y, int side, int units1, int units2, int units3, int units4, int type,
            int id, int val) {
        // Fails with -1 when the side already has 20 pieces or one on that cell; pieces of the
        // other side may share the cell. The slot is zeroed first, so fields not set here, such as
        // the target cell [12],[13], start at 0.
        if (pieceCount[side] < 20 && findPieceIndex(side, x, y) == -1) {
            byte i = pieceCount[side]++;
            MathUtil.fill(pieces[side][i], (byte) 0);
            pieces[side][i][0] = (byte) x;
            pieces[side][i][1] = (byte) y;
            pieces[side][i][2] = (byte) units1;
            pieces[side][i][3] = (byte) units2;
            pieces[side][i][4] = (byte) units3;
            pieces[side][i][5] = (byte) units4;
            pieces[side][i][14] = (byte) type;
            pieces[side][i][8] = computePieceScore(side, i);
            MathUtil.fill(pieceStats[side][i], (byte) 0);
            pieceStats[side][i][0] = (byte) id;
            pieceStats[side][i][1] = (byte) val;
            pieceStats[side][i][2] = 0;
            pieceStats[side][i][3] = -1;
            pieceStats[side][i][8] = -1;
            // Ids below 8 get 3 moves per turn and others 2. Remaining moves [7] stay 0 until
            // recountMoves runs at the start of that side's turn.
            if (id < 8)
                pieceStats[side][i][6] = 3;
            else
                pieceStats[side][i][6] = 2;
            // Player pieces start visible; enemy pieces stay hidden until markRadius or
            // stepTowardTarget sets their bit.
            if (side == 0)
                pieces[side][i][9] = 1;
            return i;
        }
        return -1;
    }

    /**
     * Ignores slot -1. If the piece belongs to the side on turn, its remaining moves leave
     * moveBudget. A player piece is never deleted: it is reset to one unit of type 1, score 2 and
     * no moves left, and moved to a revealed free cell found by findSpawnSpot in the region
     * starting at (0,15). An enemy piece is deleted by shifting later slots down one, so enemy
     * slot numbers above it change.
     */
    private static void removePiece(int side, int slot) {
        if (slot != -1) {
            if (side == currentSide)
                moveBudget -= pieceStats[side][slot][7];
            if (side == 0) {
                boolean isLevel = findLayoutIndex(pieces[side][slot][0], pieces[side][slot][1]) != -1;
                int[] region;
                (region = new int[5])[0] = 0;
                region[1] = 15;
                region[2] = 5;
                region[3] = 5;
                int[] spot = new int[2];
                findSpawnSpot(region, spot, 1);
                pieces[side][slot][2] = 1;
                pieces[side][slot][3] = 0;
                pieces[side][slot][4] = 0;
                pieces[side][slot][5] = 0;
                pieces[side][slot][0] = (byte) spot[0];
                pieces[side][slot][1] = (byte) spot[1];
                pieces[side][slot][8] = 2;
                pieceStats[side][slot][7] = 0;
                // pendingCheck is set when the lost piece stood off every layout tile; its
                // position is read before the respawn overwrites it.
                pendingCheck = !isLevel;
                return;
            }
            while (slot < pieceCount[side] - 1) {
                System.arraycopy(pieces[side][slot + 1], 0, pieces[side][slot], 0, 15);
                System.arraycopy(pieceStats[side][slot + 1], 0, pieceStats[side][slot], 0, 9);
                slot++;
            }
            pieceCount[side]--;
        }
    }

    /**
     * Says whether the piece at pieces[side][index] may step to (x, y); adjacency is checked by
     * callers, not here. Steps always fail while cooldown runs, outside the board, or onto a
     * blocked cell. Then edges between route tiles and four fixed edges are checked, and finally
     * the destination must not hold a piece of the same side.
     */
    public static final boolean canMoveTo(int side, int index, int x, int y) {
        if (cooldown != 0 || !isInBounds(x, y) || grid[y][x][0] == 16) {
            return false;
        }
        int nx = x, ny = y;
        byte px = pieces[side][index][0], py = pieces[side][index][1];
        byte fromKind = Board.tileMap[py][px], toKind = Board.tileMap[ny][nx];
        int routeOk = 1;

        // edges between route tiles (5-12) that may not be crossed
        if (fromKind >= 5 && toKind >= 5) {
            if (fromKind == 5) {
                routeOk = nx > px ? (toKind != 6 && toKind != 8 && toKind != 10 ? 1 : 0)
                        : ny > py ? (toKind != 7 && toKind != 8 && toKind != 11 ? 1 : 0) : 1;
            } else if (fromKind == 6) {
                routeOk = nx < px ? (toKind != 5 && toKind != 7 && toKind != 12 ? 1 : 0)
                        : ny > py ? (toKind != 7 && toKind != 8 && toKind != 11 ? 1 : 0) : 1;
            } else if (fromKind == 7) {
                routeOk = nx > px ? (toKind != 6 && toKind != 8 && toKind != 10 ? 1 : 0)
                        : ny < py ? (toKind != 5 && toKind != 6 && toKind != 9 ? 1 : 0) : 1;
            } else if (fromKind == 8) {
                routeOk = nx < px ? (toKind != 5 && toKind != 7 && toKind != 12 ? 1 : 0)
                        : ny < py ? (toKind != 5 && toKind != 6 && toKind != 9 ? 1 : 0) : 1;
            } else if (fromKind == 9) {
                routeOk = ny > py ? (toKind != 7 && toKind != 8 && toKind != 11 ? 1 : 0) : 1;
            } else if (fromKind == 10) {
                routeOk = nx < px ? (toKind != 5 && toKind != 7 && toKind != 12 ? 1 : 0) : 1;
            } else if (fromKind == 11) {
                routeOk = ny < py ? (toKind != 5 && toKind != 6 && toKind != 9 ? 1 : 0) : 1;
            } else if (fromKind == 12) {
                routeOk = nx > px ? (toKind != 6 && toKind != 8 && toKind != 10 ? 1 : 0) : 1;
            }
        }

        if (routeOk != 0) {
            int cx = x, cy = y;
            byte startX = pieces[side][index][0], startY = pieces[side][index][1];
            // blocked steps between fixed cells
            int pathClear = !((startX == 7 && startY == 2 && cx == 8 && cy == 2) ||
                    (startX == 8 && startY == 2 && cx == 7 && cy == 2) ||
                    (startX == 8 && startY == 2 && cx == 8 && cy == 3) ||
                    (startX == 8 && startY == 3 && cx == 8 && cy == 2)) ? 1 : 0;

            if (pathClear != 0) {
                if (findPieceIndex(side, x, y) == -1)
                    return true;
            }
        }
        return false;
    }

    /**
     * Stores old minus new position in [6],[7]; a step from (3,4) to (4,4) stores -1, 0, and
     * updateCooldown clears it later. A player move after the intro reveals radius 2 and informs
     * Simulation. On a layout tile with no opposing piece it then raises alerts or sets warned.
     * Slot -1 is ignored.
     */
    private static void movePiece(int side, int slot, int x, int y) {
        if (slot != -1) {
            pieces[side][slot][6] = (byte) (pieces[side][slot][0] - x);
            pieces[side][slot][7] = (byte) (pieces[side][slot][1] - y);
            pieces[side][slot][0] = (byte) x;
            pieces[side][slot][1] = (byte) y;
            if (side == 0 && turnState > 2) {
                markRadius(x, y, 2);
                Simulation.onPlayerMoved(slot);
            }

            // layout tile check
            int layoutIdx;
            if (findPieceIndex(1 - side, x, y) == -1 && (layoutIdx = findLayoutIndex(x, y)) != -1) {
                byte state = levelLayouts[layoutIdx][3];

                // A player piece on a tile not yet held (state other than 2) raises alertKind 1;
                // an enemy piece on a held tile raises alertKind 2.
                if (side == 0 && state != 2) {
                    alertKind = 1;
                    return;
                }

                if (side == 1 && state == 2) {
                    alertKind = 2;
                    return;
                }

                // On a held tile with more than one move left, warned is set. While phaseCount is
                // below 2, it is set only when exactly 2 moves remain.
                if (side == 0 && state == 2 && pieceStats[side][slot][7] > 1) {
                    if (phaseCount < 2) {
                        warned = pieceStats[side][slot][7] < 3;
                    } else {
                        warned = true;
                    }
                }
            }
        }
    }

    // set piece fields
    public static final void setPieceFields(int slot, int units1, int units2, int units3, int units4) {
        // Overwrites a player piece's four unit counts and recomputes its score to match.
        pieces[0][slot][2] = (byte) units1;
        pieces[0][slot][3] = (byte) units2;
        pieces[0][slot][4] = (byte) units3;
        pieces[0][slot][5] = (byte) units4;
        pieces[0][slot][8] = computePieceScore(0, slot);
    }

    // compute piece score
    private static final byte computePieceScore(int side, int slot) {
        // Sums each unit count times column 1 of Board.unitValues rows 1 to 4. The sum is kept in
        // a byte, so totals above 127 wrap around.
        byte result = 0;
        for (int i = 2; i <= 5; i++) {
            result += pieces[side][slot][i] * Board.unitValues[1 + (i - 2)][1];
        }
        return result;
    }

    public static final boolean isLayoutEmpty() {
        // True when the player holds no layout tile, since every held tile adds at least 50.
        return sumLayoutScore() == 0;
    }

    public static final boolean isBonusReady() {
        return bonusReady;
    }

    public static final int sumLayoutScore() {
        // Income from held tiles (state 2): 200 for tier 2, 100 for tier 1 and 50 for tier 0.
        int total = 0;
        for (int i = 1; i <= 14; i++) {
            if (levelLayouts[i][3] == 2) {
                byte tier;
                total += (tier = levelLayouts[i][2]) == 2 ? 200 : (tier == 1 ? 100 : 50);
            }
        }
        return total;
    }

    public static final void addGold(int amt) {
        // Every change to gold passes through here so that Board.updateGold sees it.
        gold += amt;
        Board.updateGold();
    }

    public static final void setSpent(int n) {
        spent = n;
        Board.updateGold();
    }

    public static final int getNetGold() {
        return gold - spent;
    }

    /**
     * Advances stage by one and sets up its goal. Stage 1 flags the id-1 enemy piece, stage 2 adds
     * enemy pieces with ids 2 to 5 and resets combo, stage 3 adds the id-6 piece, and stage 4 puts
     * up to three walkers on open layout tiles. Stage 5 retires them and adds the id-7 piece in
     * the region starting at (15,0), and stage 6 sets up the cell (8,12) with a wall and three
     * id-11 pieces. checkStageGoals tests the same ids. Calls beyond stage 6 only increment stage.
     */
    public static final void loadStage() {
        byte i;
        int wallSlot;
        switch (++stage) {
            case 1:
                setWalkerAt(1, 0, 3, 13);
                break;
            case 2:
                progress++;
                addPiece(10, 13, 1, 2, 1, 1, 0, 1, 2, 4);
                addPiece(13, 18, 1, 2, 2, 1, 0, 1, 3, 4);
                addPiece(7, 16, 1, 1, 1, 1, 1, 2, 4, 4);
                addPiece(16, 12, 1, 1, 2, 0, 1, 2, 5, 4);
                setWalkerAt(1, 0, 10, 13);
                setWalkerAt(1, 0, 13, 18);
                setWalkerAt(1, 0, 7, 16);
                setWalkerAt(1, 0, 16, 12);
                combo = 0;
                break;
            case 3:
                clearPieceFlags();
                addPiece(8, 9, 1, 2, 2, 1, 1, 2, 6, 4);
                setWalkerAt(1, 0, 8, 9);
                break;
            case 4:
                // In stage 4, progress must reach 5 through ++progress in checkStageGoals. Stage 2
                // leaves it at 1 and this line makes it 2, so three walkers bring it to 5. With
                // only two free tiles, the extra increment makes it 3. With one tile it is set to
                // 4, and capturing all placed walkers clears the stage. With none it is set to 5
                // and the stage is cleared at once.
                progress++;
                int n = 0;
                int[][] openTiles = new int[14][2];
                for (int j = 1; j <= 14; j++) {
                    if (levelLayouts[j][3] == 0) {
                        openTiles[n][0] = levelLayouts[j][0];
                        openTiles[n][1] = levelLayouts[j][1];
                        n++;
                    }
                }
                // Up to three distinct open tiles are picked for walker slots 0 to 2; each
                // do-while redraws until its index differs from the earlier picks, and the first
                // unused entry of lastPicks is set to -1.
                if (n > 0) {
                    lastPicks[0] = (byte) GameCanvas.randomInt(n);
                    setWalkerAt(0, 0, openTiles[lastPicks[0]][0], openTiles[lastPicks[0]][1]);
                    if (n > 1) {
                        do {
                            lastPicks[1] = (byte) GameCanvas.randomInt(n);
                        } while (lastPicks[1] == lastPicks[0]);
                        setWalkerAt(0, 1, openTiles[lastPicks[1]][0], openTiles[lastPicks[1]][1]);
                        if (n > 2) {
                            do {
                                lastPicks[2] = (byte) GameCanvas.randomInt(n);
                            } while (lastPicks[2] == lastPicks[0] || lastPicks[2] == lastPicks[1]);
                            setWalkerAt(0, 2, openTiles[lastPicks[2]][0], openTiles[lastPicks[2]][1]);
                        } else {
                            lastPicks[2] = -1;
                            progress++;
                        }
                    } else {
                        lastPicks[1] = -1;
                        progress = 4;
                    }
                } else {
                    lastPicks[0] = -1;
                    progress = 5;
                    stageCleared = true;
                }
                // Simulation.prepareStage runs after the walkers are placed.
                Simulation.prepareStage();
                break;
            case 5:
                // Stage 5 retires the three stage-4 walker slots whether or not they were placed.
                // Its piece is placed with flags 0, so the only wall rule is not sharing a wall's
                // cell.
                for (int slot = 0; slot < 3; slot++)
                    retireWalker(slot);
                int[] region;
                (region = new int[5])[0] = 15;
                region[1] = 0;
                region[2] = 5;
                region[3] = 7;
                int[] spot = new int[2];
                findSpawnSpot(region, spot, 0);
                addPiece(spot[0], spot[1], 1, 2, 2, 1, 1, 2, 7, 0);
                setWalkerAt(1, 0, spot[0], spot[1]);
                break;
            case 6:
                // Stage 6 turns (8,12) into cell value 15, puts walker slot 5 and an active kind-4
                // wall (0x24) there, and pushes any player piece on that cell to (9,12).
                progress++;

                clearPieceFlags();
                setWalkerAt(0, 5, 8, 12);

                setCellValue(8, 12, 15);

                wallSlot = -1;
                // wallSlot ends as the last slot whose flags are 0.
                for (i = 0; i < 5; i++) {
                    if (walls[i][2] == 0)
                        wallSlot = i;
                }
                walls[wallSlot][0] = 8;
                walls[wallSlot][1] = 12;
                walls[wallSlot][2] = 0x24;
                int playerSlot;
                if (findAnyPieceIndex(8, 12) != -1 && (playerSlot = findPieceIndex(0, 8, 12)) != -1) {
                    movePiece(0, playerSlot, 9, 12);
                }
                // Selection is cleared and the cursor is placed on (8,12), the cell
                // checkStageGoals ties to the bonus.
                focusIndex = -1;
                targetIndex = -1;
                pieceValue = 0;
                pathStep = -1;
                addPiece(5, 11, 1, 1, 1, 1, 1, 2, 11, 2);
                addPiece(10, 10, 1, 1, 1, 1, 1, 2, 11, 2);
                addPiece(10, 13, 1, 1, 1, 1, 1, 2, 11, 2);
                cursorPos[0] = 8;
                cursorPos[1] = 12;
                break;
        }
    }

    public static final int getStage() {
        return stage;
    }

    /**
     * Writes turnState first; 0 means nothing else follows. Then come the grid in x-major order,
     * walls, walkers, layout rows 1 to 14, rewards and the scalars, and last only the live slots
     * of pieces and pieceStats, so the record length depends on pieceCount. load must read exactly
     * this order.
     */
    public static final void save(DataOutputStream out) throws IOException {
        out.writeByte(turnState);
        if (turnState == 0)
            return;
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                out.write(grid[x][y]);
            }
        }
        for (int i = 0; i < 5; i++)
            out.write(walls[i]);
        for (int i = 0; i < 8; i++)
            out.write(enemies[i]);
        for (int i = 1; i <= 14; i++)
            out.write(levelLayouts[i]);

        out.write(rewards);
        out.writeInt(gold);
        // Indexes, counters and moveBudget are stored as single bytes; with the at most 3 moves
        // addPiece gives, 20 pieces total at most 60.
        out.writeByte(focusIndex);
        out.writeByte(targetIndex);
        out.writeByte(pathStep);
        out.writeByte(alertKind);
        out.writeByte(stage);
        out.writeByte(hintCount);
        out.writeByte(passes);
        out.writeByte(playerWins);
        out.writeByte(resets);
        out.writeByte(difficulty);
        out.writeByte(currentSide);
        out.writeByte(moveBudget);
        out.writeInt(totalTurns);
        out.writeBoolean(canUndo);
        out.write(cursorPos);
        out.write(pieceCount);
        out.write(savedCursor);
        out.writeByte(progress);
        out.writeByte(speed);
        out.writeInt(phaseCount);
        out.write(lastPicks);
        out.writeInt(combo);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < pieceCount[i]; j++) {
                out.write(pieces[i][j]);
            }
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < pieceCount[i]; j++) {
                out.write(pieceStats[i][j]);
            }
        }
    }

    public static final void load(DataInputStream in) throws IOException {
        // Calls initialize first, so fields outside the stream, such as cooldown, spent,
        // levelLimit and bonusReady, restart from their defaults. A stream with turnState 0 leaves
        // that fresh state with no board built.
        initialize();
        if ((turnState = in.readByte()) == 0)
            return;
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                in.read(grid[x][y]);
            }
        }
        for (int i = 0; i < 5; i++)
            in.read(walls[i]);
        for (int i = 0; i < 8; i++)
            in.read(enemies[i]);
        for (int i = 1; i <= 14; i++)
            in.read(levelLayouts[i]);

        in.read(rewards);
        // gold is zeroed and then raised through addGold so that Board.updateGold runs with the
        // loaded value.
        gold = 0;
        addGold(in.readInt());
        focusIndex = in.readByte();
        targetIndex = in.readByte();
        pathStep = in.readByte();
        alertKind = in.readByte();
        stage = in.readByte();
        hintCount = in.readByte();
        passes = in.readByte();
        playerWins = in.readByte();
        resets = in.readByte();
        difficulty = in.readByte();

        currentSide = in.readByte();
        moveBudget = in.readByte();
        totalTurns = in.readInt();
        canUndo = in.readBoolean();
        in.read(cursorPos);
        // pieceCount is read before the piece loops so they know how many slots follow.
        in.read(pieceCount);
        in.read(savedCursor);
        progress = in.readByte();
        speed = in.readByte();
        phaseCount = in.readInt();
        in.read(lastPicks);
        combo = in.readInt();
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < pieceCount[i]; j++) {
                in.read(pieces[i][j]);
            }
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < pieceCount[i]; j++) {
                in.read(pieceStats[i][j]);
            }
        }
    }

    /**
     * Rolls a battle between Board.armies[0] (player) and Board.armies[1] itself instead of
     * reading Board's result, then settles it on the cursor cell as resolveTurn does. Returns
     * {player units lost, enemy units lost}, with -1 for the losing side. Only the winner's
     * survivors are tracked, because the loser's piece is removed or respawned.
     */
    public static int[] simulateOpponentMoves() {
        int round = 0;
        int playerLosses = -1, enemyLosses = -1;

        int[] playerUnits = new int[5];
        int[] enemyUnits = new int[5];
        int playerStrength = 0;
        int enemyStrength = 0;

        // strength = sum of unit counts weighted by (type + 1)
        for (int i = 0; i < 5; i++) {
            playerUnits[i] = Board.armies[0][i];
            playerStrength += playerUnits[i] * (i + 1);

            enemyUnits[i] = Board.armies[1][i];
            enemyStrength += enemyUnits[i] * (i + 1);
        }

        // Without autoWin, the player enters the exchange 2 points weaker.
        if (!GameCanvas.instance.autoWin) {
            playerStrength -= 2;
        }

        int playerLeft = playerStrength;
        int enemyLeft = enemyStrength;
        int playerShots = 0;
        int enemyShots = 0;

        // exchange simulation: sides fire in turns, stronger sides fire more often
        while (playerLeft > 0 && enemyLeft > 0) {
            if (round % 2 == 0) {
                int shots = (playerLeft >= 13) ? 3 : (playerLeft >= 3 ? 2 : 1);
                for (int i = 0; i < shots; i++) {
                    if (GameCanvas.randomInt(100 - playerShots) <= enemyLeft) {
                        enemyLeft--;
                    }
                    playerShots++;
                }
            } else {
                int shots = (enemyLeft >= 13) ? 3 : (enemyLeft >= 3 ? 2 : 1);
                for (int i = 0; i < shots; i++) {
                    if (GameCanvas.randomInt(100 - enemyShots) <= playerLeft) {
                        playerLeft--;
                    }
                    enemyShots++;
                }
            }
            round++;
        }

        // autoWin overrides the roll: the player wins at full strength, so lostStrength is 0 and
        // no player units are lost.
        if (GameCanvas.instance.autoWin) {
            playerLeft = playerStrength;
            enemyLeft = 0;
        }

        Board.ready = false;

        alertKind = 0;
        focusIndex = -1;
        targetIndex = -1;
        pathStep = -1;
        score = 0;
        // Loot for beating an enemy piece is the sum of unitLoot[k] times that piece's count
        // of unit type k, read from pieces[1][slot][2..5]. For example, 2 units of type 1 and 1
        // unit of type 3 give 2*150 + 600 = 900.
        selected = -1;
        canUndo = true;

        int winner = 1;
        int loser = 0;
        int lostStrength;
        // lostStrength is measured only for the winner; the loser's units go with its piece.
        if (playerLeft > 0) {
            winner = 0;
            loser = 1;
            playerWins++;
            lostStrength = playerStrength - playerLeft;
        } else {
            lostStrength = enemyStrength - enemyLeft;
        }

        byte tx = cursorPos[0], ty = cursorPos[1];
        refreshTarget();

        int loserSlot = findPieceIndex(loser, tx, ty);
        int winnerSlot = findPieceIndex(winner, tx, ty);
        int wallInfo = findWallIndex(tx, ty, 32);

        if (winner == 0) {
            playerLosses = 0;
            if (loserSlot != -1) {
                for (int k = 1; k <= 4; k++) {
                    score += unitLoot[k] * pieces[1][loserSlot][k + 1];
                }
            }

            // remove random units until the lost strength is used up
            while (lostStrength > 0) {
                int type = 1 + GameCanvas.randomInt(4);
                if (playerUnits[type] > 0) {
                    lostStrength -= type + 1;
                    playerUnits[type]--;
                    playerLosses++;
                }
            }
        } else {
            enemyLosses = 0;
            while (lostStrength > 0) {
                int type = 1 + GameCanvas.randomInt(4);
                if (enemyUnits[type] > 0) {
                    lostStrength -= type + 1;
                    enemyUnits[type]--;
                    enemyLosses++;
                }
            }
        }

        addGold(score);
        checkStageGoals(loser, loserSlot, winnerSlot);
        removePiece(loser, loserSlot);

        // The winner's counts of types 1 to 4 become the rolled survivors, and its score is
        // recomputed.
        if (winnerSlot != -1) {
            // write the surviving units back to the winning piece
            for (int k = 1; k <= 4; k++) {
                if (winner == 0) {
                    pieces[winner][winnerSlot][2 + (k - 1)] = (byte) playerUnits[k];
                } else {
                    pieces[winner][winnerSlot][2 + (k - 1)] = (byte) enemyUnits[k];
                }
            }
            pieces[winner][winnerSlot][8] = computePieceScore(winner, winnerSlot);

            if (findLayoutIndex(tx, ty) != -1) {
                movePiece(winner, winnerSlot, tx, ty);
                canUndo = false;
            }
        } else if ((wallInfo & 0xF) == 4) {
            for (int k = 1; k <= 4; k++)
                rewards[k - 1] = (byte) enemyUnits[k];
        }

        // Counts battles settled by this method.
        generations++;
        return new int[] { playerLosses, enemyLosses };
    }

    /**
     * Walks player slot 0 down column 1 by one row per call, to rows 15, 16 and 17, with the
     * cursor following and the cooldown started; once levelLimit reaches 18, calls do nothing.
     * From the start at (1,14) this ends on layout tile 1 at (1,17).
     */
    public static void stepIntroPiece() {
        int row;
        if ((row = levelLimit) < 18) {
            cursorPos[0] = 1;
            cursorPos[1] = (byte) row;
            cooldown = 8192;
            movePiece(0, 0, 1, row);
            levelLimit++;
        }
    }

    public static void skipPiece() {
        // On the player's turn with a player piece under the cursor (pathStep 0), takes that
        // piece's remaining moves away from it and from moveBudget. It then cycles with
        // selectNextPiece until a piece with moves is found or pieceCount[0] tries have passed.
        if (currentSide == 0 && targetIndex != -1 && pathStep == 0) {
            moveBudget -= pieceStats[0][targetIndex][7];
            pieceStats[0][targetIndex][7] = 0;

            int guard = 0;
            do {
                selectNextPiece();
                refreshTarget();
                guard++;
            } while (pieceStats[0][targetIndex][7] <= 0 && guard < pieceCount[0]);
        }
    }

    public static void selectNextReadyPiece() {
        // Same cycling as skipPiece, without giving up any moves. Afterwards it clears
        // pendingCheck and sets the low three bits of GameCanvas.dirtyFlags.
        int guard = 0;
        do {
            selectNextPiece();
            guard++;
        } while (pieceStats[0][findAnyPieceIndex(cursorPos[0], cursorPos[1])][7] <= 0 && guard < pieceCount[0]);

        pendingCheck = false;
        GameCanvas.dirtyFlags |= 7;
    }

    public static boolean hasNearbyKind(int type) {
        // Returns true as soon as any cell in the 5 by 5 square around the cursor matches the code
        // type as the branches below define it; codes 15, 16 and codes without a branch never
        // match. The lookups only compare coordinates, so cells past the board edge match nothing.
        byte px = cursorPos[0], py = cursorPos[1];
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                int x = px + dx, y = py + dy;
                if (type == 14) {
                    // layout tile other than the first
                    if (findLayoutIndex(x, y) > 1)
                        return true;
                } else if (type == 10) {
                    // active wall
                    if (findWallIndex(x, y, 32) != -1)
                        return true;
                } else if (type == 15 || type == 16)
                    continue;
                else if (type == 12) {
                    // enemy piece of kind 9
                    int slot;
                    if ((slot = findPieceIndex(1, x, y)) != -1 && pieceStats[1][slot][0] == 9)
                        return true;
                } else if (type == 11) {
                    // enemy piece of kind 8 or unresolved layout tiles
                    int slot;
                    if ((slot = findPieceIndex(1, x, y)) != -1 && pieceStats[1][slot][0] == 8)
                        return true;
                    int layoutIdx = findLayoutIndex(x, y);
                    if (layoutIdx > 0 && levelLayouts[layoutIdx][3] == 0)
                        return true;
                }
            }
        }
        return false;
    }
}
