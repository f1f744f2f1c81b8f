import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Battles set up from Game's fleets, with Solver as the computer side. */
public class BoardTest {

    @Before
    public void setUp() {
        // Everything is reset for each test, and the cursor is put on the cell where meet places
        // both fleets.
        Game.initialize();
        Game.cursorPos[0] = 5;
        Game.cursorPos[1] = 5;
        // Solver at full skill: no rolls, no easing off.
        Solver.difficulty = 2;
    }

    /** Both fleets meet on (5, 5); the enemy has types 1 to 3 (6 cells, no salvo). */
    private static void meet(int t1, int t2, int t3, int t4, int alert) {
        Game.addPiece(5, 5, 0, t1, t2, t3, t4, 0, 0, 0);
        Game.addPiece(5, 5, 1, 1, 1, 1, 0, 0, 2, 0);
        Game.alertKind = alert;
        Board.begin();
    }

    private static void play(int x, int y) {
        Board.setShape(0, 0);
        // The move must fit before it is placed and applied.
        assertTrue(Board.fits(x, y, Board.shapeData[Board.getSide()][3]));
        Board.placeAt(x, y);
        Board.applyMove(x, y, 0);
    }

    /**
     * Counts the cells of a side whose bits under mask equal value. count(side, 4, 4) counts cells
     * with bit 4 set.
     */
    private static int count(int side, int mask, int value) {
        int n = 0;
        for (int y = 0; y < Board.rows; y++) {
            for (int x = 0; x < Board.columns; x++) {
                n += (Board.cells[side][y][x] & mask) == value ? 1 : 0;
            }
        }
        return n;
    }

    @Test(timeout = 5000)
    public void generateFillsASide() {
        meet(2, 2, 1, 1, 1);
        // begin has Solver place the enemy: its 3 units, 6 cells, all on the grid.
        assertEquals(6, count(1, 4, 4));
        assertEquals(6, Board.pieceCount(1));
        assertEquals(0, Board.getSide());
        assertTrue(Board.firstUnplaced() != -1);
        // The same for the player's 6 units (13 cells); then the player's turn comes.
        Solver.generate();
        assertEquals(13, count(0, 4, 4));
        assertTrue(Board.allPlaced());
        assertEquals(0, Board.getSide());
        assertEquals(0, Board.getOutcome());
    }

    @Test(timeout = 5000)
    public void solvePlaysALegalMoveNextToAKnownHit() {
        // Units 2 to 4 cells long, so one hit sinks nothing; the enemy moved in, so it starts.
        meet(0, 1, 1, 1, 2);
        Solver.generate();
        assertEquals(1, Board.getSide());
        int hit = 0;
        // The first player cell with bit 4 set, scanning row by row.
        while ((Board.cells[0][hit / Board.columns][hit % Board.columns] & 4) == 0) {
            hit++;
        }
        int hx = hit % Board.columns, hy = hit / Board.columns;
        play(hx, hy);
        // The cell now reads 5, which is bit 4 with bit 1 added by the move.
        assertEquals(5, Board.cells[0][hy][hx]);
        int miss = 0;
        // The first enemy cell that is still 0. Firing there passes the turn back to side 1.
        while (Board.cells[1][miss / Board.columns][miss % Board.columns] != 0) {
            miss++;
        }
        play(miss % Board.columns, miss / Board.columns);
        assertEquals(1, Board.getSide());
        int[][] before = new int[Board.rows][];
        for (int y = 0; y < Board.rows; y++) {
            before[y] = new int[Board.columns];
            for (int x = 0; x < Board.columns; x++) {
                before[y][x] = Board.cells[0][y][x];
            }
        }
        Solver.solve();
        int played = 0;
        for (int y = 0; y < Board.rows; y++) {
            for (int x = 0; x < Board.columns; x++) {
                // The only cell whose bit 1 changed is the one Solver fired at, and it must be
                // next to the hit.
                if ((Board.cells[0][y][x] & 1) != (before[y][x] & 1)) {
                    played++;
                    assertEquals(1, Math.abs(x - hx) + Math.abs(y - hy));
                }
            }
        }
        assertEquals(1, played);
        assertEquals(0, Board.getSide());
    }

    @Test(timeout = 5000)
    public void aSettledBattleTakesTheUnitThatUsesUpTheLostStrength() throws Exception {
        HeadlessHost.install();
        GameCanvas.instance = new GameCanvas();
        // two cutters (strength 4, 2 of it held back) beat one: a win that cost strength cost a cutter
        boolean lostOne = false;
        // The loss depends on the random rolls, so at least one of 50 seeds has to lose a unit.
        for (int seed = 0; seed < 50; seed++) {
            GameBase.random = new java.util.Random(seed);
            // Each seed starts from a reset game.
            setUp();
            Game.addPiece(5, 5, 0, 2, 0, 0, 0, 0, 0, 0);
            Game.addPiece(5, 5, 1, 1, 0, 0, 0, 0, 2, 0);
            Board.begin();
            int[] losses = Game.simulateOpponentMoves();
            lostOne |= losses[0] == 1;
        }
        assertTrue(lostOne);
    }

    @Test(timeout = 5000)
    public void battleFoughtToItsEndGivesResolveTurnTheWinnerAndSurvivors() {
        meet(2, 2, 1, 1, 2);
        int gold = Game.getNetGold();
        // The player lines up units 4, 3, 2, 2, 1, 1 on rows 0 to 5; the enemy sinks a
        // single-cell unit with its first move.
        for (int row = 0; Board.firstUnplaced() != -1; row++) {
            Board.setShape(Board.firstUnplaced(), 0);
            // Each unit goes in column 0 on its own row.
            Board.placeAt(0, row);
        }
        play(0, 5);
        // 7 is the hit value 5 with bit 2 added.
        assertEquals(7, Board.cells[0][5][0]);
        // Then the player fires only at enemy units, and Solver answers, until the battle is over.
        while (!Board.update(1000)) {
            if (Board.getSide() == 0 && Board.getOutcome() == 0) {
                int i = 0;
                // An enemy cell with bit 4 set and bit 1 clear.
                while ((Board.cells[1][i / Board.columns][i % Board.columns] & 5) != 4) {
                    i++;
                }
                play(i % Board.columns, i / Board.columns);
            }
        }
        assertEquals(1, Board.getOutcome());
        assertEquals(0, Board.getWinner());
        assertFalse(Board.active);
        assertTrue(Board.getSurvivors(0, 1) <= 1 && Board.getSurvivors(0, 4) <= 1);
        Game.resolveTurn();
        // The enemy fleet is gone, its loot (150 + 350 + 600) paid, the survivors written back.
        assertEquals(0, Game.pieceCount[1]);
        // 1100 is the loot 150 + 350 + 600.
        assertEquals(gold + 1100, Game.getNetGold());
        for (int k = 1; k <= 4; k++) {
            // Entry k + 1 of the player's fleet must equal the survivors of type k.
            assertEquals(Board.getSurvivors(0, k), Game.pieces[0][0][k + 1]);
        }
    }
}
