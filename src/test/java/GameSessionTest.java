import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game screen as GameScene drives it: loading steps, frames of update and keys. */
public class GameSessionTest {

    private static ShadowFont font;

    @BeforeClass
    public static void setUpDevice() throws Exception {
        HeadlessHost.install();
        font = new ShadowFont(Font.getFont(0, 0, 8), 0xFFFFFF, 0);
        // these games are played with help off (Trial-Flags without flag 2), so no hint steps in
        Engine.getMenu().flags = 0;
    }

    /** A session loaded as GameScene.initResources(2, step) does, after command mode. */
    private static GameSession load(int mode) {
        GameSession session = new GameSession(font, font, font, font);
        session.setStartMode(mode);
        // The loading steps run in index order, one selectItem call each.
        for (int step = 0; step < session.getItemCount(); step++) {
            session.selectItem(step);
        }
        return session;
    }

    private static void run(GameSession session, int ms) {
        // Every 200 ms update must return 0, so a request for the pause menu (1) fails the test.
        // ms is rounded up to whole steps: 300 gives two updates.
        for (; ms > 0; ms -= 200) {
            assertEquals(0, session.update(200));
        }
    }

    private static void keys(GameSession session, int... codes) {
        for (int code : codes) {
            // Each key is a press (0) then a release (1), then three updates of 200 ms before the
            // next key.
            session.handleKey(0, code);
            session.handleKey(1, code);
            run(session, 600);
        }
    }

    /** New game with default settings: the intro walk, then stage 1's goal over the map. */
    private static GameSession newGame() {
        GameSession session = load(2);
        // 2000 ms is ten updates, long enough for the intro walk to reach state 10.
        run(session, 2000);
        assertEquals(10, session.getCurrentStateID());
        keys(session, 53);
        assertEquals(2, session.getCurrentStateID());
        return session;
    }

    @Test(timeout = 20000)
    public void newGameMoveEndOfTurnAndSaveLoad() {
        GameSession session = newGame();
        // flagship holds the same array as the game, so the moves below show in it without a fresh
        // read.
        byte[] flagship = Game.pieces[0][0];
        assertEquals(17, flagship[1]);
        // fire takes the flagship, up sails it one cell; 1 takes the step back once only
        keys(session, 53, 50, 50);
        // Each step costs one of the turn's 3 moves: two ups give 17 to 15 and a budget of 3 - 2 =
        // 1.
        assertEquals(15, flagship[1]);
        assertEquals(1, Game.moveBudget);
        keys(session, 49, 49);
        assertEquals(16, flagship[1]);
        assertEquals(2, Game.moveBudget);
        Game.revertCursor();
        assertEquals("Game undoes a step once only", 2, Game.moveBudget);
        // 0 ends the turn: the other side moves, then the turn comes back with the home port's 200
        keys(session, 48);
        assertEquals(2, session.getCurrentStateID());
        assertEquals(0, Game.currentSide);
        // 1000 at the start, as the fitting-out test shows, plus 200 from the home port.
        assertEquals(1200, Board.gold);
        assertEquals(3, Game.moveBudget);

        // the host resumed the MIDlet during play (GameScene clears gameOpen): the pause menu opens
        GameSession.gameOpen = false;
        session.update(40);
        // The first frame's result is not checked; the second must return 1, the pause menu.
        assertEquals(1, session.update(40));
        // the pause menu stores the game; Continue in a new session reads it back
        session.saveAndExit();
        // the empty session rebuilt for the menus (options store on entry) keeps the stored game
        new GameSession(font, font, font, font).saveAndExit();
        // Resets the game and gold, so the values checked below can only come from the stored
        // record.
        Game.startGame();
        Board.updateGold();
        // Mode -1 starts from the stored game, where newGame used 2.
        GameSession restored = load(-1);
        assertTrue(restored.isRestoring);
        run(restored, 200);
        assertEquals(2, restored.getCurrentStateID());
        assertEquals(16, Game.pieces[0][0][1]);
        assertEquals(1200, Board.gold);
        assertEquals(3, Game.turnState);
        assertEquals(3, Game.moveBudget);
    }

    @Test(timeout = 20000)
    public void beatingStageFleetsClearsStagesAndTheReportNamesTheLoot() {
        GameSession session = newGame();
        // to (1,14), end the turn, then onto the flagged fleet at (3,13); the battle screen is
        // entered here as startBattle does (reading GameCanvas.instance, which a test lacks)
        keys(session, 53, 50, 50, 50, 48, 54, 50);
        assertTrue(Game.moveCursor(1, 0));
        assertEquals(1, Game.alertKind);
        session.pushState(5);
        // the player's units go down at random, then every shot finds an enemy unit
        Solver.generate();
        // This loop has no bound of its own; the test's timeout ends it if the battle never
        // finishes.
        while (session.getCurrentStateID() == 5) {
            if (Board.getSide() == 0 && Board.getOutcome() == 0) {
                int i = 0;
                // Scans grid 1 in row order for the first cell whose bits under mask 5 are exactly
                // 4. i / columns is the row and i % columns the column. The scan has no bound, so
                // such a cell must exist on each player turn.
                while ((Board.cells[1][i / Board.columns][i % Board.columns] & 5) != 4) {
                    i++;
                }
                Board.setShape(0, 0);
                Board.placeAt(i % Board.columns, i / Board.columns);
                Board.applyMove(i % Board.columns, i / Board.columns, 0);
            }
            run(session, 200);
        }
        assertEquals(4, session.getCurrentStateID()); // the report
        keys(session, 53);
        assertEquals(7, session.getCurrentStateID()); // stage cleared
        assertEquals(2, Game.getStage());
        assertTrue(Game.findPieceIndex(1, 10, 13) != -1);
        keys(session, 53);
        assertEquals(11, session.getCurrentStateID()); // stage 2's goal
        // stage 3's admiral, set beside the flagship when the turn comes back, settled at once
        // with the cheat: the report names the loot paid, though beating him clears Game.moved
        keys(session, 53, 48);
        Game.loadStage();
        byte[] admiral = Game.pieces[1][Game.findPieceIndex(1, 8, 9)];
        admiral[0] = 4;
        admiral[1] = 13;
        // autoWin is read through GameCanvas.instance, so a canvas must be set before these frames
        // run.
        GameCanvas.instance = new GameCanvas();
        GameCanvas.instance.autoWin = true;
        // Gold before the battle: the loot in the report must equal the rise from here.
        int gold = Board.gold;
        run(session, 600);
        assertEquals(12, session.getCurrentStateID()); // stage 3's goal
        keys(session, 53, 54);
        // Cleared on the shared canvas, so later battles are fought out again.
        GameCanvas.instance.autoWin = false;
        assertEquals(4, session.getCurrentStateID());
        // show() builds lines by wrapping, so they are joined with single spaces for the compare.
        session.items[4].show();
        assertEquals("Victory! Loot: " + (Board.gold - gold), String.join(" ", session.items[4].lines));
    }

    @Test(timeout = 20000)
    public void fittingOutSpendsGoldAndChangesTheCounts() {
        GameSession session = newGame();
        // Sets the flagship's counts, so the ends below read 2, 1 and 0 after one cutter and one
        // brig.
        Game.setPieceFields(0, 1, 0, 0, 0);
        // fire on the fleet in the held home port opens the panel; a second cutter, then a brig
        keys(session, 53);
        assertEquals(6, session.getCurrentStateID());
        // the cost is held back while chosen; 0 leaves without buying
        keys(session, 54);
        // The cutter's 200 is held back while it is chosen: 1000 - 200 = 800.
        assertEquals(800, Board.gold);
        keys(session, 48, 53);
        assertEquals(1000, Board.gold);
        assertEquals(1, Game.pieceCounts[1]);
        keys(session, 54, 56, 54);
        // 1000 - 200 - 500 = 300 left.
        assertEquals(1000 - 200 - 500, Board.gold);
        // a second brig costs more than is left
        keys(session, 54);
        assertEquals(1, Game.pieceCounts[2]);
        keys(session, 53);
        assertEquals(2, session.getCurrentStateID());
        assertEquals(300, Game.getNetGold());
        assertEquals(2, Game.pieces[0][0][2]);
        assertEquals(1, Game.pieces[0][0][3]);
        assertEquals(0, Game.pieces[0][0][4]);
    }
}
