import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The other side's turn as Game runs it: runTurn, onPlayerMoved and prepareStage. */
public class SimulationTest {

    @Before
    public void setUp() {
        Game.startGame();
        Game.turnState = 2;
        Game.endPlayerTurn(); // intro over: play under way, the player's side to move
    }

    /** Plays the other side's steps as the session does, letting each cooldown run out. */
    private static void playOtherSide() {
        // A step runs only once the cooldown is drained, 40 ms at a time as the session's frames
        // do. The loop relies on every step lowering moveBudget.
        while (Game.moveBudget > 0) {
            while (Game.cooldown != 0) {
                Game.updateCooldown(40);
            }
            Game.stepTowardTarget();
        }
    }

    private static int type(int slot) {
        return Game.pieceStats[1][slot][1];
    }

    @Test
    public void runTurnSendsChasersTowardThePlayer() {
        int chaser = Game.addPiece(1, 12, 1, 1, 1, 1, 1, 2, 9, 3); // as spawnRandomPiece makes
        int guard = Game.findPieceIndex(1, 17, 6);
        Game.endPlayerTurn();
        assertEquals(1, Game.currentSide);
        assertTrue(Game.moveBudget > 0);
        // the chaser heads for the player's fleet at (1,14); the guard holds its cell
        assertEquals(1, Game.pieces[1][chaser][12]);
        assertEquals(14, Game.pieces[1][chaser][13]);
        assertEquals(17, Game.pieces[1][guard][12]);
        assertEquals(6, Game.pieces[1][guard][13]);

        Game.stepTowardTarget();
        // One step moves field 1 of the chaser by one, from 12 to 13.
        assertEquals(13, Game.pieces[1][chaser][1]);
        playOtherSide();
        assertEquals(14, Game.pieces[1][chaser][1]);
        assertEquals(2, Game.alertKind);
        assertEquals(17, Game.pieces[1][guard][0]);

        int gold = Game.getNetGold();
        Game.endPlayerTurn(); // back to the player, with income from the held port (tier 2)
        assertEquals(0, Game.currentSide);
        // 200 is the income of the held tier 2 port.
        assertEquals(gold + 200, Game.getNetGold());
    }

    @Test
    public void playerMoveWakesNearbyFleetsAsApplyRulesSays() {
        int guard = Game.addPiece(4, 16, 1, 0, 1, 1, 0, 0, 8, 0);
        int waiting = Game.addPiece(4, 14, 1, 1, 1, 1, 1, 2, 9, 4);
        Game.selectNextPiece();
        // The fleet is then at (2,14). The guard at (4,16) is 2 cells off in each direction,
        // inside the 5x5. The waiting fleet at (4,14) is 2 off, outside the 3x3.
        assertTrue(Game.moveCursor(1, 0)); // the player's fleet 0 to (2,14)

        // slot 0, the waiting fleet at (3,13), is in the 3x3 around it: it wakes against fleet 0
        assertTrue(type(0) == 1 || type(0) == 2);
        assertEquals(0, Game.pieceStats[1][0][3]);
        assertEquals(0, Game.pieceStats[1][0][2]);
        // a guard anywhere in the 5x5 is alerted; a waiting fleet two cells off keeps waiting
        assertEquals(1, type(guard));
        assertEquals(4, type(waiting));

        // an alerted fleet has no target cell and stays put through the other side's turn
        Game.endPlayerTurn();
        assertEquals(-1, Game.pieces[1][guard][12]);
        playOtherSide();
        assertEquals(4, Game.pieces[1][guard][0]);
        assertEquals(16, Game.pieces[1][guard][1]);
    }

    @Test
    public void alertEndsAfterThreeTurns() {
        int guard = Game.addPiece(3, 15, 1, 0, 1, 1, 0, 0, 8, 0);
        Game.selectNextPiece();
        Game.moveCursor(0, -1);
        assertEquals(1, type(guard));
        // Each round is two calls: the other side's turn, then the player's. After three rounds
        // the guard is still alerted.
        for (int turn = 0; turn < 3; turn++) {
            Game.endPlayerTurn();
            assertEquals(1, type(guard));
            Game.endPlayerTurn();
        }
        Game.endPlayerTurn(); // guards (stat 0 is 8) go back to type 0 and hold their cell
        assertEquals(0, type(guard));
        assertEquals(3, Game.pieces[1][guard][12]);
        assertEquals(15, Game.pieces[1][guard][13]);
    }

    @Test(timeout = 5000)
    public void stageFourRefillsFreePortsAndHoldsGuards() {
        int guard = Game.findPieceIndex(1, 17, 6);
        // The guard now stands at (17,7), which leaves its port (17,6) free.
        Game.pieces[1][guard][1] = 7; // the guard has left its port (17,6)
        // Three loads take the game from stage 1 to stage 4.
        Game.loadStage();
        Game.loadStage();
        Game.loadStage();
        assertEquals(4, Game.stage);
        int fresh = Game.findPieceIndex(1, 17, 6);
        assertTrue(fresh != -1);
        assertEquals(9, Game.pieceStats[1][fresh][0]);
        assertEquals(3, type(fresh));
        assertEquals(2, Game.pieces[1][guard][10]);
        // The held guard's target is the cell it stands on, (17,7).
        assertEquals(17, Game.pieces[1][guard][12]);
        assertEquals(7, Game.pieces[1][guard][13]);
    }

    @Test
    public void stageFourWithNoFreePortIsClearedAtOnce() {
        for (int j = 1; j <= 14; j++) {
            // Sets column 3 of rows 1 to 14 to 2, which leaves stage 4 no free port.
            Game.levelLayouts[j][3] = 2;
        }
        Game.loadStage();
        Game.loadStage();
        Game.loadStage();
        assertEquals(4, Game.stage);
        assertTrue(Game.stageCleared);
    }
}
