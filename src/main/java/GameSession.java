import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: a GameBase whose states run the campaign, the other side's turn and battles.
 *
 * The bottom of the state stack is the start, the intro walk, the player's turn on the map or the
 * other side's turn; a battle, the fitting-out panel or a message goes on top of it and is popped
 * when done, so the stack is never more than two deep.
 */
public final class GameSession extends GameBase {

    /**
     * The new-game options: [0] difficulty (Game.difficulty), [1] speed (Game.speed), [2] battle
     * skill (Solver.difficulty), [3] 1 when battles are settled at once, [4] not used by the game.
     * 1 is Normal; a new game with default settings (start mode 2) puts them back to these.
     */
    static int[] stateValues = { 1, 1, 1, 0, 0 };
    /** Cleared by GameScene when the battle screen must be drawn again in full. */
    static boolean refreshed;
    /**
     * True while a game is open in the session. GameScene clears it when the host resumes the
     * MIDlet during play; the session then opens the pause menu.
     */
    static boolean gameOpen;
    /** True while the session runs a game; GameBase clears it when the last state is left. */
    static boolean active;

    /** True while the saved game waits to be read back (GameScene shows the progress bar). */
    boolean isRestoring;

    // The states. Messages each have their own state, whose widget in items carries the text.
    private static final int START = 0;
    private static final int INTRO = 1;
    private static final int MAP = 2;
    private static final int OTHER_SIDE = 3;
    private static final int REPORT = 4;
    private static final int BATTLE = 5;
    private static final int FITTING = 6;
    private static final int STAGE_CLEARED = 7;
    private static final int CAMPAIGN_WON = 8;
    /** Stage 1 to 6 goals: states 10 to 15. */
    private static final int GOAL = 10;
    /** Hints 0 to 7: states 20 to 27. */
    private static final int HINT = 20;
    private static final int HINT_COUNT = 8;

    // Text lines of the session (144 to 209).
    private static final int FIRST_TEXT = 144;
    private static final int T_GOLD = 144;
    private static final int T_STAGE = 145;
    private static final int T_MOVES = 146;
    private static final int T_OTHER_TURN = 147;
    private static final int T_BATTLE = 148;
    private static final int T_PORT = 149;
    private static final int T_GOALS = 150;
    private static final int T_CLEARED = 156;
    private static final int T_WON = 157;
    private static final int T_HINTS = 158;
    private static final int T_VICTORY = 166;
    private static final int T_DEFEAT = 167;
    private static final int T_LOOT = 168;
    private static final int T_PORT_TAKEN = 169;
    private static final int T_UNITS_LOST = 170;
    private static final int T_FIT_TITLE = 171;
    private static final int T_UNITS = 172;
    private static final int T_COST = 176;
    private static final int T_FIT_KEYS = 177;
    private static final int T_OWNERS = 178;
    private static final int T_FORTRESS = 181;

    // Map colours.
    private static final int CELL = 20;
    private static final int SEA = 0x1050A0;
    private static final int FOG = 0x202838;
    private static final int LAND = 0x5A6E2A;
    private static final int BOOM = 0xC8A050;
    private static final int WALL = 0x909090;
    private static final int[] OWNER_COLORS = { 0xA0A0A0, 0xD02020, 0x20C040 };

    /** Edges of route pieces 5 to 12: 1 top, 2 right, 4 bottom, 8 left. */
    private static final int[] BOOM_EDGES = { 6, 12, 3, 9, 4, 8, 1, 2 };

    /** Steps of 40 ms with no key on the map before the stage goal shows again (help on). */
    private static final int IDLE_STEPS = 375;

    // Sound handles for GameBase.playSound.
    private static final int SOUND_MOVE = 0;
    private static final int SOUND_BATTLE = 1;
    private static final int SOUND_GOLD = 2;
    private static final int SOUND_STAGE = 3;

    /** The session's text lines in the current language. */
    private static String[] texts;

    /** The map's height on screen; the status lines take the rest. */
    private int mapHeight;
    /** Whether hints show (GameScene.hasFeature(33): the menu's flag 2). */
    private boolean help;
    /** Set after the focused fleet took a step, so that key 1 can take it back once. */
    private boolean undoable;
    /** The stage whose goal was last shown. */
    private int shownGoal;
    /** The row (unit type 1 to 4) chosen on the fitting-out panel. */
    private int fitRow;

    public GameSession(ShadowFont fontBody, ShadowFont fontError, ShadowFont fontFeedback, ShadowFont fontSubscript) {
        super(fontBody, fontError, fontFeedback, fontSubscript);
        // the sound resources 3/1 to 3/4, by the handles above
        soundIds = new int[] { 196609, 196610, 196611, 196612 };
        // Every state shows the pause-menu and leave soft keys; GameBase.paint puts them up.
        leftCommand = 9;
        rightCommand = 13;
    }

    /** Reads the session's text lines in the current language (again after a language change). */
    static void loadTexts() {
        // 66 lines, ids 144 to 209. text() indexes by id - 144, so an id outside that range runs
        // off the array.
        texts = new String[66];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = Engine.getString(FIRST_TEXT + i);
        }
    }

    private static String text(int id) {
        // Loaded on first use as well, in case a text is asked for before loading has run.
        if (texts == null) {
            loadTexts();
        }
        return texts[id - FIRST_TEXT];
    }

    /**
     * The game is dropped (GameScene then clears the save data): the session no longer counts as
     * holding a game, so nothing saves it and the main menu offers no way back to it.
     */
    static void dropGame() {
        active = false;
        gameOpen = false;
    }

    /**
     * Stores the game as it stands, on the way to the pause menu or the options. From then on
     * entering the game screen goes back to it: the state stack is kept if the session's
     * resources are loaded again, and a rebuilt session continues the saved game.
     */
    public void saveAndExit() {
        // a session rebuilt for the menus holds no game: the stored one stays
        if (!active || getStateStackPointer() == 0) {
            return;
        }
        storeGame();
        // Start mode -1 makes the START state read the stored game back instead of beginning a new
        // one.
        paused = true;
        GameCanvas.startMode = -1;
    }

    /** The main-menu cheat: battles are won. */
    public void setCheatActivated(boolean activated) {
        GameCanvas.instance.autoWin = activated;
    }

    /** Starts the campaign again with the current options. */
    public void restartFromMenu() {
        if (!active) {
            return;
        }
        // The stack is at most two deep, so this pops the battle, panel or message on top and
        // START replaces the bottom state.
        if (getStateStackPointer() > 1) {
            popState();
        }
        paused = false;
        GameCanvas.startMode = 1;
        setStateID(START);
    }

    /** Lays the screen out again on the next paint. */
    public void ensureScreenSize() {
        screenWidth = 0;
        enableGlobalStateRefresh();
    }

    /** Whether a game is open in the session. */
    public boolean isGameOpen() {
        return gameOpen;
    }

    /**
     * Writes the state stack and the game into the save data and the options into the settings,
     * and stores both.
     */
    private void storeGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The state stack goes first and the game second; restore reads them back in this same
            // order.
            writeState(out);
            Game.save(out);
            setSaveData(bytes.toByteArray());
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            // Five ints, read back one by one in restore, so the settings hold exactly
            // stateValues.length values.
            for (int i = 0; i < stateValues.length; i++) {
                out.writeInt(stateValues[i]);
            }
            setSettingsData(bytes.toByteArray());
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        // Runs only after both the save data and the settings have been set.
        saveGame();
    }

    /** Starts a new campaign with the options of stateValues. */
    private void newGame() {
        // Start mode 2 puts the options back to Normal; modes 1 and 3 keep stateValues as they
        // stand.
        if (GameCanvas.startMode == 2) {
            stateValues[0] = 1;
            stateValues[1] = 1;
            stateValues[2] = 1;
            stateValues[3] = 0;
        }
        Game.startGame();
        Game.difficulty = (byte) stateValues[0];
        Game.speed = stateValues[1];
        Solver.difficulty = stateValues[2];
        Board.updateGold();
        isRestoring = false;
        open();
        setStateID(INTRO);
    }

    /** The game is open in the session, with no battle on screen and the stage goal to show. */
    private void open() {
        Board.active = false;
        shownGoal = 0;
        undoable = false;
        active = true;
        gameOpen = true;
    }

    /** Reads the saved game back: the state stack, the game and the options, then its top state. */
    private void restore() {
        isRestoring = false;
        try {
            DataInputStream in = openSaveStream();
            readState(in, true);
            Game.load(in);
            DataInputStream settings = openSettingsStream();
            if (settings != null) {
                for (int i = 0; i < stateValues.length; i++) {
                    stateValues[i] = settings.readInt();
                }
            }
        } catch (IOException e) {
            // A save that cannot be read starts a new game in its place; stateValues may already
            // hold values read before the failure.
            newGame();
            return;
        }
        // Only the battle skill is set from the options here; Game.difficulty and Game.speed are
        // not set from stateValues on this path.
        Solver.difficulty = stateValues[2];
        open();
        // A message whose text is not at hand (a battle report, a hint with help now off) is left
        // at once.
        int top = getCurrentStateID();
        // BATTLE and FITTING build their screen in loadState, not from items, so they stay on the
        // stack even with no widget.
        if (getStateStackPointer() > 1 && items[top] == null && top != BATTLE && top != FITTING) {
            popState();
        } else {
            invalidate();
        }
    }

    protected void onExit() {
        if (active) {
            storeGame();
        }
    }

    protected void layoutScreen() {
        // Two body-font lines plus 4 pixels are kept for the status. For example, a 204-pixel
        // screen with 12-pixel lines gives a 176-pixel map.
        mapHeight = screenHeight - (Painter.bodyFontHeight << 1) - 4;
    }

    /**
     * Loading: the first part builds the stage messages (goals, stage cleared, campaign won), the
     * second the hints, which are only built when help shows.
     */
    public int countItems(boolean first) {
        // First part: six goals, stage cleared and campaign won (8). Second part: one item per
        // hint.
        return first ? 8 : HINT_COUNT;
    }

    public void setShouldProcessItem(boolean firstPart, int index) {
        if (firstPart) {
            // Texts are read with the first item, so a language change shows up when the session's
            // items are built again.
            if (index == 0) {
                loadTexts();
            }
            // Index 0 to 5 gives goal states 10 to 15 with texts 150 to 155; 6 gives state 7 with
            // text 156; 7 gives state 8 with text 157.
            int state = index < 6 ? GOAL + index : index == 6 ? STAGE_CLEARED : CAMPAIGN_WON;
            items[state] = new Widget(text(index < 6 ? T_GOALS + index : index == 6 ? T_CLEARED : T_WON));
        } else {
            // With help off, hint widgets stay null. restore relies on that to leave a stored
            // hint, and drawState to show nothing.
            help = Engine.getMenu().hasFlag(2);
            if (help) {
                items[HINT + index] = new Widget(text(T_HINTS + index));
            }
        }
    }

    protected void loadState(int stateID, boolean backward) {
        enableGlobalStateRefresh();
        switch (stateID) {
            case START:
                // Without save data a new game starts even in start mode -1.
                if (GameCanvas.startMode == -1 && hasSaveData()) {
                    // read on the next step, with the progress bar up meanwhile
                    isRestoring = true;
                } else {
                    newGame();
                }
                break;
            case BATTLE:
                // A restored battle starts again on the saved cell.
                if (!Board.active) {
                    Board.begin();
                }
                break;
            case FITTING:
                fitRow = 1;
                for (int k = 1; k <= 4; k++) {
                    Game.pieceCounts[k] = Game.pieces[0][Game.targetIndex][k + 1];
                }
                Game.setSpent(0);
                break;
        }
    }

    protected void updateState(int stateID, int elapsed) {
        // Command 9 is the pause-menu soft key set in the constructor.
        if (active && !gameOpen) {
            // the host resumed the MIDlet during play: open the pause menu
            gameOpen = true;
            handleKey(3, 9);
            return;
        }
        switch (stateID) {
            case START:
                if (isRestoring) {
                    restore();
                }
                break;
            case INTRO:
                tickCooldown();
                if (Game.cooldown == 0) {
                    if (Game.levelLimit < 18) {
                        Game.stepIntroPiece();
                    } else {
                        // the flagship is in port: play begins with the player's turn
                        Game.turnState = 2;
                        Game.endPlayerTurn();
                        setStateID(MAP);
                    }
                }
                break;
            case MAP:
                tickCooldown();
                updateMap();
                break;
            case OTHER_SIDE:
                tickCooldown();
                if (Game.cooldown == 0) {
                    // A due battle comes before further moves; the turn passes back only when the
                    // move budget is spent.
                    if (Game.alertKind != 0) {
                        startBattle();
                    } else if (Game.moveBudget > 0) {
                        Game.stepTowardTarget();
                    } else {
                        // back to the player, with the income of the held ports
                        Game.endPlayerTurn();
                        setStateID(MAP);
                    }
                }
                break;
            case BATTLE:
                if (Board.update(elapsed)) {
                    // Game applies the battle first, so endBattle reads the score, port taken and
                    // gold of this battle.
                    Game.resolveTurn();
                    // Winner 0 counts as won. The -1 leaves out the units-lost line for a battle
                    // played on screen.
                    endBattle(Board.getWinner() == 0, -1);
                }
                break;
            case FITTING:
                if (Widget.leftSprite != null) {
                    Widget.leftSprite.advance(elapsed);
                    Widget.rightSprite.advance(elapsed);
                }
                break;
        }
    }

    /** Moves run out Game.cooldown: faster speeds take more of it each step. */
    private static void tickCooldown() {
        // speed + 2 calls of updateCooldown(40) per step; for example, speed 1 makes 3 calls.
        for (int i = 0; i < Game.speed + 2; i++) {
            Game.updateCooldown(40);
        }
    }

    /**
     * The player's turn, once the last move has played out: a battle that is due, the stage flow,
     * the goal of a new stage, then hints.
     */
    private void updateMap() {
        // Nothing on the map happens while a move is still playing out.
        if (Game.cooldown != 0) {
            return;
        }
        if (Game.alertKind != 0) {
            startBattle();
            return;
        }
        if (Game.pendingCheck) {
            // the fleet under the cursor was lost: go to one that can still move
            Game.selectNextReadyPiece();
        }
        if (Game.stageCleared) {
            Game.stageCleared = false;
            Game.loadStage();
            Game.phaseCount++;
            playSound(SOUND_STAGE);
            // Returning here lets the new stage's goal show on a later step, once this message is
            // popped.
            pushState(STAGE_CLEARED);
            return;
        }
        if (Game.isBonusReady()) {
            pushState(CAMPAIGN_WON);
            return;
        }
        // open() sets shownGoal to 0, so the current goal shows on the first map step after a new
        // game or a restore.
        if (shownGoal != Game.getStage()) {
            shownGoal = Game.getStage();
            showGoal();
            return;
        }
        if (!help) {
            return;
        }
        // Bit h of Game.hintCount marks hint h as shown. At most one hint is pushed per step,
        // lowest number first.
        for (int h = 0; h < HINT_COUNT; h++) {
            if ((Game.hintCount & (1 << h)) == 0 && isHintDue(h)) {
                Game.hintCount |= 1 << h;
                pushState(HINT + h);
                return;
            }
        }
        // Every key resets idleTicks (handleAction); 375 steps of 40 ms is 15 seconds.
        if (++Game.idleTicks >= IDLE_STEPS) {
            Game.idleTicks = 0;
            showGoal();
        }
    }

    private void showGoal() {
        int stage = Game.getStage();
        // Stages outside 1 to 6 have no goal message.
        if (stage >= 1 && stage <= 6) {
            pushState(GOAL + stage - 1);
        }
    }

    /** Each hint is shown once a game, the first time what it names comes up. */
    private static boolean isHintDue(int hint) {
        switch (hint) {
            case 0:
                // a fleet put into a held port with moves to spare
                if (Game.warned) {
                    // The flag is used up here, so a single warning brings the hint once.
                    Game.warned = false;
                    return true;
                }
                return false;
            case 1:
                return Game.hasNearbyKind(14);
            case 2:
                return Game.hasNearbyKind(11);
            case 3:
                return Game.hasNearbyKind(12);
            case 4:
                return Game.hasNearbyKind(10);
            case 5:
                return Game.isLayoutEmpty();
            case 6:
                return canFitOut();
            default:
                return Game.moveBudget == 0;
        }
    }

    /**
     * Whether the cursor is on a fleet of the player's in a port the player holds, with room for
     * more units (fewer of some type than Game.unitCaps allows).
     */
    private static boolean canFitOut() {
        int port = Game.findLayoutIndex(Game.cursorPos[0], Game.cursorPos[1]);
        int slot = Game.findPieceIndex(0, Game.cursorPos[0], Game.cursorPos[1]);
        // Owner 2 in levelLayouts[port][3] is the player's side, as in OWNER_COLORS and the
        // fitting check.
        if (port == -1 || Game.levelLayouts[port][3] != 2 || slot == -1) {
            return false;
        }
        for (int k = 1; k <= 4; k++) {
            // Piece fields 2 to 5 hold the counts of unit types 1 to 4.
            if (Game.pieces[0][slot][k + 1] < Game.unitCaps[k]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A battle on the cursor's cell: played on the battle screen, or settled at once through
     * Game.simulateOpponentMoves when the option says so or the cheat is on.
     */
    private void startBattle() {
        Game.lastCursor[0] = Game.cursorPos[0];
        Game.lastCursor[1] = Game.cursorPos[1];
        undoable = false;
        playSound(SOUND_BATTLE);
        Board.begin();
        // stateValues[3] is the option to settle battles at once.
        if (stateValues[3] == 1 || GameCanvas.instance.autoWin) {
            // losses: -1 marks the side that lost, the other entry counts the units the winner lost
            int[] losses = Game.simulateOpponentMoves();
            // The battle set up by Board.begin is not played, so its solver and board are wound
            // down before the report.
            Solver.release();
            Board.active = false;
            // If the player lost, losses[0] is -1 and no units-lost line is added; if the player
            // won, it is the count of units lost.
            endBattle(losses[0] != -1, losses[0]);
        } else {
            pushState(BATTLE);
        }
    }

    /** After Game has applied a battle: back to the turn, with the report of what it brought. */
    private void endBattle(boolean won, int unitsLost) {
        String report = text(won ? T_VICTORY : T_DEFEAT);
        if (Game.score > 0) {
            // the beaten enemy fleet's loot, which Game sets afresh for every battle
            report += "\n" + text(T_LOOT) + " " + Game.score;
        }
        if (Game.selected != -1) {
            report += "\n" + text(T_PORT_TAKEN) + " " + Game.bonusAmount;
            playSound(SOUND_GOLD);
        }
        if (unitsLost > 0) {
            report += "\n" + text(T_UNITS_LOST) + " " + unitsLost;
        }
        // A battle settled at once never pushed BATTLE, so the pop happens only for one played on
        // screen.
        if (getCurrentStateID() == BATTLE) {
            popState();
        }
        // The report widget is built afresh for every battle.
        items[REPORT] = new Widget(report);
        pushState(REPORT);
    }

    protected void handleAction(int state, int what, int key) {
        if (what == 3) {
            // leaving the game screen keeps the game for Continue
            if (key == 13) {
                // Command 13 is the leave soft key set in the constructor.
                onExit();
            }
            return;
        }
        // Key releases are ignored everywhere on this screen.
        if (what == 1) {
            return;
        }
        Game.idleTicks = 0;
        if (state == BATTLE) {
            Board.handleKey(what, key);
            return;
        }
        int code = Engine.mapKey(key);
        if (state == MAP) {
            mapKey(code, what);
        } else if (state == FITTING) {
            // On the panel, fire acts only when pressed. Other keys also act on repeats, so
            // holding right keeps adding units.
            if (what == 0 || code != Canvas.KEY_NUM5) {
                fittingKey(code);
            }
        } else if (what == 0 && code == Canvas.KEY_NUM5 && items[state] != null) {
            // a message is read
            if (state == CAMPAIGN_WON) {
                endCampaign();
            } else {
                popState();
            }
        }
    }

    /**
     * Keys on the map during the player's turn: the arrows move the cursor and the focused fleet,
     * fire opens the fitting-out panel for a fleet in a held port, else lets the focused fleet go
     * or focuses the one under the cursor; 1 takes the last step back, 3 skips the fleet, 7 goes to the next
     * fleet, 9 to the next one with moves left, 0 ends the turn.
     */
    private void mapKey(int code, int what) {
        // Map keys do nothing during the other side's turn or while a battle is due.
        if (Game.currentSide != 0 || Game.alertKind != 0) {
            return;
        }
        int dx = horizontalDirection(code);
        int dy = verticalDirection(code);
        if (dx != 0 || dy != 0) {
            boolean fleet = Game.focusIndex != -1;
            // Undo is allowed only when the cursor moved with a fleet in focus.
            if (Game.moveCursor(dx, dy) && fleet) {
                undoable = true;
                playSound(SOUND_MOVE);
                // a fleet sailing into the fortress's wall fights its garrison (Board takes
                // Game.rewards when no fleet of the other side is there)
                if (Game.findWallIndex(Game.cursorPos[0], Game.cursorPos[1], 32) != -1) {
                    Game.alertKind = 1;
                }
            }
            return;
        }
        if (what != 0) {
            return;
        }
        switch (code) {
            case Canvas.KEY_NUM5:
                Game.refreshTarget();
                if (canFitOut()) {
                    Game.commitTarget();
                    pushState(FITTING);
                } else if (Game.focusIndex != -1) {
                    Game.focusIndex = -1;
                    Game.updatePieceValue();
                } else if (Game.targetIndex != -1 && Game.pathStep == 0) {
                    Game.commitTarget();
                }
                return;
            case Canvas.KEY_NUM1:
                // Only once the step has finished playing out.
                if (undoable && Game.cooldown == 0) {
                    Game.revertCursor();
                }
                break;
            case Canvas.KEY_NUM3:
                Game.skipPiece();
                break;
            case Canvas.KEY_NUM7:
                Game.selectNextPiece();
                break;
            case Canvas.KEY_NUM9:
                Game.selectNextReadyPiece();
                break;
            case Canvas.KEY_NUM0:
                Game.endPlayerTurn();
                setStateID(OTHER_SIDE);
                break;
            default:
                return;
        }
        // Any other action clears undo, so key 1 only takes back the step just made.
        undoable = false;
    }

    /**
     * The fitting-out panel: up and down choose a unit type, right adds one of it (up to
     * Game.unitCaps, while the gold lasts), left takes back one added, fire pays and fits the
     * fleet out, 0 leaves without buying. What the added units cost (Game.unitPrices each) is
     * held back from the gold shown while they are chosen.
     */
    private void fittingKey(int code) {
        int slot = Game.targetIndex;
        int[] counts = Game.pieceCounts;
        int dy = verticalDirection(code);
        if (dy != 0) {
            // Wraps around: from row 1 up, positiveMod(-1, 4) is 3, giving row 4; from row 4 down
            // it gives row 1.
            fitRow = 1 + MathUtil.positiveMod(fitRow - 1 + dy, 4);
        } else if (code == Canvas.KEY_NUM6) {
            // The gold check is against what is left after the units already chosen.
            if (counts[fitRow] < Game.unitCaps[fitRow] && Game.getNetGold() >= Game.unitPrices[fitRow]) {
                counts[fitRow]++;
            }
        } else if (code == Canvas.KEY_NUM4) {
            // Units the fleet already had cannot be taken off here.
            if (counts[fitRow] > Game.pieces[0][slot][fitRow + 1]) {
                counts[fitRow]--;
            }
        } else if (code == Canvas.KEY_NUM5) {
            // Gold and units change only if something was chosen; then the panel closes either
            // way.
            if (Game.spent > 0) {
                Game.setPieceFields(slot, counts[1], counts[2], counts[3], counts[4]);
                Game.addGold(-Game.spent);
                playSound(SOUND_GOLD);
            }
            Game.setSpent(0);
            popState();
            return;
        } else if (code == Canvas.KEY_NUM0) {
            Game.setSpent(0);
            popState();
            return;
        }
        // The cost is worked out afresh after every key. For example, two added units priced 50
        // make 100.
        int cost = 0;
        for (int k = 1; k <= 4; k++) {
            cost += (counts[k] - Game.pieces[0][slot][k + 1]) * Game.unitPrices[k];
        }
        Game.setSpent(cost);
    }

    /** The campaign is won: the game is over, its save dropped, and the game screen left. */
    private void endCampaign() {
        dropGame();
        // With the save gone, Continue cannot bring back a won campaign.
        setSaveData(null);
        jumpToState(0);
    }

    protected void drawState(int stateID) {
        Graphics g = Painter.graphics;
        // A full redraw is asked for once each time GameScene clears the flag.
        if (!refreshed) {
            refreshed = true;
            enableGlobalStateRefresh();
        }
        if (stateID == BATTLE) {
            Board.paint(g);
            return;
        }
        if (stateID == START) {
            Painter.fillClip(0);
            return;
        }
        drawMap(g);
        drawStatus();
        if (stateID == FITTING) {
            drawFitting(g);
        } else if (items[stateID] != null) {
            Widget message = items[stateID];
            Painter.layoutRect(Painter.rect, 0, 0, message.width, message.height, Graphics.VCENTER | Graphics.HCENTER);
            Painter.drawPanel(message, Painter.rect, 0, 1);
        }
    }

    /** The part of the 20x20 map around the cursor, with ports, walls, fleets and markers. */
    private void drawMap(Graphics g) {
        int width = screenWidth;
        // The camera centres the cursor, clamped to 0..400 - width. For example, at width 176,
        // cursor x 19 gives 390 - 88 = 302, clamped to 224.
        int camX = MathUtil.max(0, MathUtil.min(20 * CELL - width, Game.cursorPos[0] * CELL + CELL / 2 - width / 2));
        int camY = MathUtil.max(0, MathUtil.min(20 * CELL - mapHeight, Game.cursorPos[1] * CELL + CELL / 2 - mapHeight / 2));
        Painter.setClipRect(0, width, mapHeight);
        // Both loops stop at the screen's edge or the map's edge, whichever comes first.
        for (int y = camY / CELL; y * CELL - camY < mapHeight && Game.isInBounds(0, y); y++) {
            for (int x = camX / CELL; x * CELL - camX < width && Game.isInBounds(x, y); x++) {
                drawCell(x, y, x * CELL - camX, y * CELL - camY);
            }
        }
        // walkers: the places a stage's goal names
        for (int i = 0; i < Game.enemies.length; i++) {
            if (Game.enemies[i][3] == 1 && Game.isRevealed(Game.enemies[i][0], Game.enemies[i][1])) {
                drawFlag(Game.enemies[i][0] * CELL - camX, Game.enemies[i][1] * CELL - camY);
            }
        }
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < Game.pieceCount[side]; i++) {
                byte[] piece = Game.pieces[side][i];
                // the other side's fleets only where the player can see them
                if (side == 1 && (piece[9] & 1) == 0) {
                    // Bit 0 of piece[9] marks a fleet of the other side that the player can see.
                    continue;
                }
                // a fleet still moving slides from its last cell while the cooldown runs out
                int px = piece[0] * CELL - camX + piece[6] * CELL * Game.cooldown / 8192;
                // The offset is cooldown/8192 of a cell along the last step, so a cooldown of 4096
                // draws the fleet 10 pixels back.
                int py = piece[1] * CELL - camY + piece[7] * CELL * Game.cooldown / 8192;
                // A fleet that has not stepped faces by side: 0 for the player's, 2 for the other
                // side's.
                int direction = piece[6] < 0 ? 1 : piece[6] > 0 ? 3 : piece[7] > 0 ? 0 : piece[7] < 0 ? 2 : side << 1;
                int color = side == 1 ? 0xE02020 : i == Game.focusIndex ? 0xFFFF00 : 0xFFFFFF;
                Painter.drawRotatedBars(px + CELL / 2, py + CELL / 2, 8, direction, color);
                if (side == 1 && Game.pieceStats[1][i][5] == 1) {
                    drawFlag(px, py);
                }
            }
        }
        int cx = Game.cursorPos[0] * CELL - camX;
        int cy = Game.cursorPos[1] * CELL - camY;
        drawFrame(g, cx + 2, cy + 2, CELL - 4, CELL - 4);
        if (Game.alertKind != 0 || Game.isOccupied(Game.cursorPos[0], Game.cursorPos[1])) {
            String alert = text(T_BATTLE);
            Painter.drawText(alert, (width - Painter.getStringWidth(alert)) / 2, 2, 0);
        }
        Painter.resetClip();
    }

    private static void drawCell(int x, int y, int px, int py) {
        if (!Game.isRevealed(x, y)) {
            Painter.fillSquare(px, py, FOG);
            return;
        }
        // 16 is land; values 1 to 14 are port numbers into levelLayouts.
        int value = Game.grid[y][x][0];
        if (value == 16) {
            Painter.fillSquare(px, py, LAND);
            return;
        }
        // levelLayouts[value][3] is the owner, 0 to 2, indexing OWNER_COLORS.
        if (value >= 1 && value <= 14) {
            // a port: a quay in the owner's colour in its lower left corner
            Painter.drawButton(px, py, SEA, px, py + CELL, 0, OWNER_COLORS[Game.levelLayouts[value][3]]);
        } else if (Game.findWallIndex(x, y, 32) != -1) {
            Painter.drawDoubleCorners(px, py, SEA, px + CELL, py, px, py + CELL, WALL);
        } else {
            Painter.fillSquare(px, py, SEA);
        }
        // the grid's lines
        Painter.fillRectColor(px + CELL - 1, py, 1, CELL, FOG);
        Painter.fillRectColor(px, py + CELL - 1, CELL, 1, FOG);
        int kind = Board.tileMap[y][x];
        if (kind >= 5 && kind <= 12) {
            // For example, kind 5 gives edges 6: right and bottom.
            int edges = BOOM_EDGES[kind - 5];
            if ((edges & 1) != 0) {
                Painter.fillRectColor(px, py, CELL, 2, BOOM);
            }
            if ((edges & 2) != 0) {
                Painter.fillRectColor(px + CELL - 2, py, 2, CELL, BOOM);
            }
            if ((edges & 4) != 0) {
                Painter.fillRectColor(px, py + CELL - 2, CELL, 2, BOOM);
            }
            if ((edges & 8) != 0) {
                Painter.fillRectColor(px, py, 2, CELL, BOOM);
            }
        }
    }

    private static void drawFlag(int px, int py) {
        Painter.fillRectColor(px + CELL - 6, py + 2, 1, 10, 0xFFFFFF);
        Painter.fillRectColor(px + CELL - 5, py + 2, 4, 4, 0xFF8000);
    }

    /**
     * Two status lines under the map: gold with the income a turn and the stage; then the moves left (or the other
     * side's turn) and what the cursor is on.
     */
    private void drawStatus() {
        int line = Painter.bodyFontHeight;
        int y = mapHeight + 2;
        // The status area is cleared first, since it is not part of the map's clip.
        Painter.fillRectColor(0, mapHeight, screenWidth, screenHeight - mapHeight, 0);
        Painter.drawText(text(T_GOLD) + " " + Board.gold + " +" + Game.sumLayoutScore() + "  "
                + text(T_STAGE) + " " + Game.getStage(), 2, y, 0);
        String info;
        if (Game.currentSide == 1) {
            info = text(T_OTHER_TURN);
        } else {
            info = text(T_MOVES) + " " + Game.moveBudget + "  " + cellInfo();
        }
        Painter.drawText(info, 2, y + line, 0);
    }

    /** The fleet, port or fortress under the cursor. */
    private static String cellInfo() {
        int x = Game.cursorPos[0];
        int y = Game.cursorPos[1];
        // pathStep picks the side in pieces. A fleet of the other side is described only while it
        // can be seen.
        if (Game.targetIndex != -1 && (Game.pathStep == 0 || (Game.pieces[1][Game.targetIndex][9] & 1) != 0)) {
            // Unit counts are piece fields 2 to 5.
            return units(Game.pieces[Game.pathStep][Game.targetIndex], 2);
        }
        if (Game.pieceValue >= 1 && Game.pieceValue <= 14) {
            return text(T_PORT) + " " + Game.pieceValue + ": "
                    + text(T_OWNERS + Game.levelLayouts[Game.pieceValue][3]);
        }
        if (Game.isRevealed(x, y) && Game.findWallIndex(x, y, 32) != -1) {
            return text(T_FORTRESS) + " " + units(Game.rewards, 0);
        }
        return "";
    }

    /** Four unit counts from index first, as "2/2/1/1". */
    private static String units(byte[] counts, int first) {
        return counts[first] + "/" + counts[first + 1] + "/" + counts[first + 2] + "/" + counts[first + 3];
    }

    /** The fitting-out panel over the map: the port's picture, the four unit types and the cost. */
    private void drawFitting(Graphics g) {
        int line = Painter.bodyFontHeight;
        int[] r = Painter.rect;
        Painter.layoutRect(r, 0, 0, 160, line * 8 + 8, Graphics.VCENTER | Graphics.HCENTER);
        Painter.fillRect(r, 0);
        Painter.drawBorder(r, BOOM, 1, 0);
        int x = r[0];
        int y = r[1] + 4;
        // findLayoutIndex gives -1 off a port, which makes picture 0.
        int picture = Game.findLayoutIndex(Game.cursorPos[0], Game.cursorPos[1]) + 1;
        // Only layouts from index 1 on have their picture drawn, and only if the image is loaded.
        if (picture > 1 && Painter.images[picture] != null) {
            Painter.drawImage(picture, x, r[1]);
        }
        Painter.drawText(text(T_FIT_TITLE), x + 4, y, 0);
        for (int k = 1; k <= 4; k++) {
            int ty = y + k * line;
            if (k == fitRow) {
                Painter.drawRotatedBars(x + 6, ty + line / 2, 4, 1, 0xFFFF00);
                if (Widget.leftSprite != null) {
                    Widget.leftSprite.draw(g, x + 100, ty + line / 2);
                    Widget.rightSprite.draw(g, x + 124, ty + line / 2);
                }
            }
            Painter.drawText(text(T_UNITS + k - 1), x + 12, ty, 0);
            Painter.drawText(String.valueOf(Game.pieceCounts[k]), x + 106, ty, 0);
            Painter.drawText(String.valueOf(Game.unitPrices[k]), x + 130, ty, 0);
        }
        Painter.drawText(text(T_COST) + " " + Game.spent + "  " + text(T_GOLD) + " " + Board.gold,
                x + 4, y + 5 * line + 2, 0);
        Painter.drawText(text(T_FIT_KEYS), x + 4, y + 6 * line + 4, 0);
    }
}
