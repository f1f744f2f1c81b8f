/*
 * Runs the screens around the game for a MIDP midlet: each host call carries a screen or mode id,
 * and the switch inside the matching method picks the behaviour. onKeyAction is the timed update
 * that runs the title and stage-name slideshow, the menu countdown, the links pages and the game
 * session, and returns a code to the host. paintScene and paintWithOverlay draw the same modes,
 * onInputEvent routes keys and onCommand acts on menu commands. Shared state lives in the session
 * and menu objects, in the static fields of LevelSelect, in GameSession.stateValues, and in the
 * settings record that saveSettings writes and the constructor reads back. initResources must fill
 * the images, stage names and stage view before the modes that draw them run, and releaseResources
 * drops them again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen controller for a 176x204 display: one object owns the game session, the links pages, the
 * intro stage slideshow and the settings record, and dispatches update, paint, input and command
 * calls by a numeric screen or mode id.
 */
public final class GameScene {
    /**
     * Ten mapped key codes that the last ten presses on screen 0 must equal, oldest first, to turn
     * on the cheat.
     */
    private static final int[] cheatSequence = {55, 56, 54, 51, 50, 50, 52, 51, 50, 56};
    private Image background;
    private Image barFrame;
    private Image barImage;
    /**
     * Set to 200 on entry to screen 20 and on each slide change, and decreased by elapsed on every
     * slideshow tick.
     */
    private int countdown;
    private boolean cheatActivated;
    private DCSkull skull;
    /**
     * True when the menu state is 4, either at construction or when a menu mode's handleKey
     * returns 4; getLabel then swaps item 0 of screen 3 to string 18.
     */
    private boolean hasBonus = false;
    /**
     * Ring buffer of the latest mapped presses, allocated on first use with cheatSequence's
     * length; keyIndex counts presses, so the next slot written is keyIndex modulo that length.
     */
    private int[] keyHistory;
    private int keyIndex;
    /**
     * Set only when the links pages end with result 1 (a URL opened), and cleared when they end
     * with any other non-zero result; while set, enterScene leaves the tune alone on moves into or
     * out of screen 22.
     */
    private boolean inTransition;
    private GameSession session;
    private ShadowFont whiteFont;
    /**
     * -1 means no tune is playing from this class, so the next screen with a tune always starts
     * it.
     */
    private int lastTune = -1;
    private MenuView currentView;
    private boolean needsSave;
    private int previousScreen;
    /**
     * -1 until a language is chosen or read from the settings record; while -1, hasFeature(32) is
     * true and canUseOption(8) allows the option.
     */
    private int selectedLanguage = -1;
    private Countdown menu;
    /**
     * Index of the current stage slide, starting at 1; from 10 upward paintScene draws the
     * background image instead of the slide, and onKeyAction also runs timeLeft down.
     */
    private int stage;
    private MenuView stageView;
    private boolean stageCleared;
    private MenuView popup;
    /**
     * Milliseconds left before the cheat popup is dismissed; it is only counted down while
     * positive.
     */
    private int popupTimer;
    /**
     * Milliseconds left on the current slide, reset to 10000 on entry and on each slide change.
     */
    private int stageTimer;
    /**
     * Milliseconds left on the title screen (mode 19) or on the slideshow's final part; once it
     * drops below zero onKeyAction returns -2. It starts at 3000, and enterScene(20) sets it to
     * 5000.
     */
    private int timeLeft = 3000;
    private Image titleImage;
    /**
     * Set by restartGame; the next onKeyAction call clears it and returns 0 without running any
     * mode.
     */
    private boolean skipNextUpdate;
    /**
     * Set by the first initResources call for step group 0 and cleared by releaseResources(0);
     * getOptionValue(0) returns 1 until it is set and 0 after.
     */
    private boolean started;
    /**
     * True while screen 26 is current: entering 26 sets it and entering 0, 4 or 10 clears it.
     * While false, every onKeyAction call sets GameMidlet.skipUpdate.
     */
    private boolean paused;
    /**
     * Menu flag 2 captured at initResources(3, 0); reported by hasFeature(33) and decides whether
     * step 1 resets the menu.
     */
    private boolean helpShown;
    private String[] stageNames;
    private ShadowFont largeBoldFont;
    private ShadowFont smallBoldFont;
    /**
     * Whether engine resource 5 exists; main menu items 1 and 8 are offered only when it does.
     */
    private boolean hasSave;
    private ShadowFont regularFont;
    private ShadowFont blackFont;
    /**
     * Set by requestReset and consumed by the next onKeyAction call that is not skipped.
     */
    private boolean pendingReset;
    /**
     * Persisted as byte 3 of the settings record. With a save present, main menu item 1 shows
     * while this is false and item 8 while it is true.
     */
    private boolean muted;

    /**
     * Builds the fonts, clears the stored game when the menu state is 4, creates the first session
     * and restores language and mute from the settings record. Both font blocks catch any
     * exception, so blackFont can stay null as well, and the views then receive null.
     */
    public GameScene(DCSkull skull, ShadowFont largeBoldFont, ShadowFont regularFont, ShadowFont smallBoldFont) {
        this.skull = skull;
        try {
            // The same font values are used for blackFont below; only the colours differ. If an
            // exception occurs, whiteFont stays null and is still handed to GameSession.
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Engine.loadImage(-1);
            this.whiteFont = new ShadowFont(font, 0xFFFFFF, 0);
        }
        catch (Exception exception) {
            // continue without the font
        }
        // Menu state 4 deletes both game records by writing null, and the same state sets hasBonus
        // below.
        if (Engine.getMenu().getState() == 4) {
            Engine.writeRecord("GAME_SAVE", null);
            Engine.writeRecord("GAME_SETS", null);
        }
        // Built from the parameters before the font fields are set; rebuildSession later uses the
        // fields, which hold the same objects.
        this.session = new GameSession(largeBoldFont, this.whiteFont, smallBoldFont, regularFont);
        this.smallBoldFont = smallBoldFont;
        this.largeBoldFont = largeBoldFont;
        this.regularFont = regularFont;
        this.hasSave = Engine.getResource(5) != null;
        this.menu = Engine.getMenu();
        this.hasBonus = this.menu.getState() == 4;
        try {
            this.blackFont = new ShadowFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        }
        catch (Exception exception) {
            // continue without the font
        }
        // Slides start at 1 because stageNames[1] is the first name the stage view shows.
        this.stage = 1;
        this.lastTune = -1;
        // Order of precedence for selectedLanguage: the engine's current language, else 0 when only
        // one language exists, and then a stored "settings" record overrides both.
        if (Engine.getResource(7) != null) {
            this.selectedLanguage = Engine.getCurrentLanguage();
        } else if (Engine.getLanguages().length == 1) {
            this.selectedLanguage = 0;
        }
        // Record layout written by saveSettings: byte 0 is the language index and byte 3 is 1 when
        // muted. The byte is signed, so a stored -1 reads back as -1.
        byte[] recordData = Engine.readRecord("settings");
        if (recordData != null) {
            this.selectedLanguage = recordData[0];
            this.skull.setLanguage(this.selectedLanguage);
            this.muted = recordData[3] == 1;
        }
    }

    /**
     * Clearing lastTune makes the next enterScene start its tune again instead of skipping it as
     * unchanged.
     */
    public final void requestReset() {
        // Acted on only if the next unskipped onKeyAction is for mode 26; in any other mode the
        // flag is still cleared.
        this.pendingReset = true;
        this.lastTune = -1;
    }

    /**
     * Timed update for the current mode, where elapsed is the milliseconds since the last call. It
     * returns -1 to stay on the mode, 0 when the call was skipped, and -2, -3, 8 or 10 from the
     * endings traced below.
     */
    public final int onKeyAction(int mode, int elapsed) {
        if (!this.paused) {
            GameMidlet.skipUpdate = true;
        }
        // A call right after restartGame does nothing at all, not even the popup countdown.
        if (this.skipNextUpdate) {
            this.skipNextUpdate = false;
            return 0;
        }
        if (this.pendingReset) {
            this.pendingReset = false;
            // In mode 26, session states 5, 6, 8, 16 and 43 leave straight to screen 10 with code
            // 8 and skip session.update; other states clear one GameSession flag, chosen by
            // Board.isRefreshRequired().
            if (mode == 26) {
                int state = this.session.getCurrentStateID();
                if (state == 5 || state == 6 || state == 8 || state == 16 || state == 43) {
                    this.skull.showScreen(10);
                    return 8;
                }
                if (Board.isRefreshRequired()) {
                    GameSession.refreshed = false;
                } else {
                    GameSession.gameOpen = false;
                }
            }
        }
        switch (mode) {
            // Stage-name slideshow. Example: after enterScene(20) the slide timer is 10000; with
            // 50 ms ticks it reaches 0 on tick 200 and goes negative on tick 201, which moves to
            // the next slide.
            case 20: {
                this.stageView.update(elapsed);
                if (this.stage == 3 || this.stage == 5 || this.stage == 9) {
                    this.stageCleared = true;
                }
                this.stageTimer -= elapsed;
                this.countdown -= elapsed;
                // From stage 10 the session is reset on every tick and timeLeft (5000 from
                // enterScene) runs down. Confirm at this point sets timeLeft to 0, so the next 40
                // ms tick makes it -40 and returns -2.
                if (this.stage >= 10) {
                    Engine.resetSession();
                    this.timeLeft -= elapsed;
                }
                if (this.timeLeft < 0) {
                    return -2;
                }
                // stageCleared is set true just before the test, so every expiry advances the
                // stage; all the branches below set item 0 to the new name and give the view the
                // full 176x204 bounds.
                if (this.stageTimer < 0) {
                    this.countdown = 200;
                    this.stageCleared = true;
                    if (this.stageCleared) {
                        ++this.stage;
                        if (this.stage == 4 || this.stage == 7) {
                            this.stageView.setItem(0, 1, this.stageNames[this.stage], null, 0);
                        } else if (this.stage == 5 || this.stage == 6 || this.stage == 8) {
                            this.stageView.setItem(0, 1, this.stageNames[this.stage], null, 0);
                        } else {
                            this.stageView.setItem(0, 1, this.stageNames[this.stage], null, 0);
                        }
                        if (this.stage == 3 || this.stage == 9) {
                            this.stageView.setBounds(0, 0, 176, 204);
                        } else {
                            this.stageView.setBounds(0, 0, 176, 204);
                        }
                    }
                    this.stageTimer = 10000;
                }
                break;
            }
            case 19: {
                // enterScene does not reset timeLeft for this mode, so the first title screen
                // lasts about 3000 ms from the field's initial value; confirm sets it to 0 and the
                // next tick ends it.
                this.timeLeft -= elapsed;
                if (this.timeLeft < 0) {
                    return -2;
                }
                break;
            }
            case 23: 
            case 24: 
            case 25: 
            case 27: 
            case 28: {
                int result;
                // Any non-zero result from the menu ends the mode; result 4 marks the bonus, and
                // mode 25 ends with -3 while the others end with -2.
                if ((result = this.menu.handleKey(elapsed)) != 0) {
                    this.hasBonus = result == 4;
                    return mode == 25 ? -3 : -2;
                }
                break;
            }
            case 26: {
                int result;
                // Every path returns here, so the popup countdown below never runs in mode 26.
                // Result 1 shows screens 10 and then 11 and returns 8, 2 returns -2, 3 returns 10,
                // and anything else returns -1.
                if ((result = this.session.update(elapsed)) == 1) {
                    this.skull.showScreen(10);
                    this.skull.showScreen(11);
                    return 8;
                }
                if (result == 2) {
                    return -2;
                }
                if (result == 3) {
                    return 10;
                }
                return -1;
            }
            case 21: 
            case 22: {
                int delta = elapsed;
                GameMidlet.skipUpdate = true;
                MenuView widget = null;
                int result = 0;
                LevelSelect.animTime += delta;
                int outcome = 0;
                // With no labels the pages end at once with outcome 2, which clears inTransition
                // and returns -3 without touching the widgets.
                if (LevelSelect.labels.length == 0) {
                    outcome = 2;
                } else {
                    // index selects the widget: 0 or more is a link page, -1 is the back widget
                    // and -2 is the exit widget.
                    if (LevelSelect.index >= 0) {
                        widget = LevelSelect.widgets[LevelSelect.index];
                    } else if (LevelSelect.index == -1) {
                        widget = LevelSelect.backWidget;
                    } else if (LevelSelect.index == -2) {
                        widget = LevelSelect.exitWidget;
                    }
                    // A changed index from onInputEvent's page turns takes effect here: the new
                    // widget is reset and gets no update until the next tick, and target records
                    // which index it belongs to. paintScene and onInputEvent test target, not
                    // index.
                    if (LevelSelect.current == null || LevelSelect.current != widget) {
                        LevelSelect.target = LevelSelect.index;
                        LevelSelect.current = widget;
                        LevelSelect.current.reset();
                    } else {
                        int[] item = LevelSelect.current.update(delta);
                        if (item != null) {
                            // When the back widget (target -1) finishes, the pages end with result
                            // 2; when the exit widget (target -2) finishes, the page saved in
                            // returnIndex comes back.
                            if (LevelSelect.target < 0) {
                                if (LevelSelect.target == -2) {
                                    LevelSelect.index = LevelSelect.returnIndex;
                                } else {
                                    result = 2;
                                }
                            } else if (item[1] == LevelSelect.expectedLink) {
                                LevelSelect.action = LevelSelect.labels[LevelSelect.target];
                                if (LevelSelect.action.equals("nolink")) {
                                    LevelSelect.returnIndex = LevelSelect.target;
                                    LevelSelect.index = -2;
                                } else {
                                    result = GameMidlet.launchUrl(LevelSelect.action) ? 1 : 0;
                                    if (result == 0) {
                                        LevelSelect.index = -1;
                                    }
                                }
                            } else {
                                // Any other finished item ends the pages with result 2.
                                result = 2;
                            }
                        }
                    }
                    // Ending clears every LevelSelect widget and arrow image and resets index and
                    // target to 0, so loadLevelData has to build them again before the pages can
                    // show anything.
                    if (result != 0) {
                        LevelSelect.target = 0;
                        LevelSelect.index = 0;
                        Engine.resetSession();
                        LevelSelect.current = null;
                        LevelSelect.widgets = null;
                        LevelSelect.backWidget = null;
                        LevelSelect.exitWidget = null;
                        LevelSelect.arrowLeft = null;
                        LevelSelect.arrowImage = null;
                    }
                    outcome = result;
                }
                if (outcome != 0) {
                    // Result 1 (URL opened) sets inTransition, which makes enterScene skip its
                    // tune handling for transitions involving screen 22.
                    this.inTransition = outcome == 1;
                    return -3;
                }
                break;
            }
            case 17: {
                // Copies the two values of the current view into stateValues 0 and 1 on every
                // tick; configureScreen phase 2 copies them back into values 1 and 2 when screen
                // 17 is set up, so the pair survives leaving the screen.
                int first = this.currentView.values[1];
                int second = this.currentView.values[2];
                GameSession.stateValues[0] = first;
                GameSession.stateValues[1] = second;
                break;
            }
            case 18: {
                // Same as mode 17, but the values go into stateValues 2 and 3.
                int first = this.currentView.values[1];
                int second = this.currentView.values[2];
                GameSession.stateValues[2] = first;
                GameSession.stateValues[3] = second;
            }
        }
        // Reached only by modes that break out of the switch. The timer is decreased only while
        // positive; starting from 2000 with 40 ms ticks, the popup closes on the 50th tick.
        if (this.popupTimer > 0 && (this.popupTimer -= elapsed) <= 0 && this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
        return -1;
    }

    /**
     * Draws the mode that onKeyAction updates. Modes 21 to 25, 27 and 28 start with
     * paintBackground, and modes without a case draw nothing.
     */
    public final void paintScene(int mode, Graphics graphics) {
        switch (mode) {
            case 21: 
            case 22: {
                this.paintBackground(graphics, mode);
                // While the back or exit widget is active, only that widget is drawn, with no page
                // arrows.
                if (LevelSelect.target < 0) {
                    if (LevelSelect.target == -1) {
                        LevelSelect.backWidget.paintAt(graphics, 0, 0);
                    }
                    if (LevelSelect.target == -2) {
                        LevelSelect.exitWidget.paintAt(graphics, 0, 0);
                    }
                    return;
                }
                if (LevelSelect.current != null) {
                    int offset = 0;
                    // With more than one page, the page is moved right by the right arrow's width
                    // plus 5 px to clear the left arrow.
                    if (LevelSelect.pageCount > 1) {
                        offset = LevelSelect.arrowImage.getWidth() + 5;
                    }
                    LevelSelect.current.paintAt(graphics, offset, 0);
                    if (LevelSelect.target > -1 && LevelSelect.pageCount > 1) {
                        // The arrows slide outward by 0 to 4 px, one step every 120 ms. Example:
                        // animTime 500 gives 500/120 = 4, so the left arrow starts at x 1 and the
                        // right one ends at x 175, both centred at y 102.
                        int shift = LevelSelect.animTime / 120 % 5;
                        graphics.drawImage(LevelSelect.arrowLeft, 5 - shift, 102, Graphics.VCENTER | Graphics.LEFT);
                        graphics.drawImage(LevelSelect.arrowImage, 171 + shift, 102, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }
                break;
            }
            case 23: 
            case 24: 
            case 25: 
            case 27: 
            case 28: {
                this.paintBackground(graphics, mode);
                Countdown countdown = this.menu;
                // The panel is drawn only while the menu is visible and unlocked; otherwise only
                // the background shows.
                if (countdown.visible && !countdown.locked) {
                    if (countdown.panel != null) {
                        countdown.panel.paintAt(graphics, 0, 0);
                    }
                    return;
                }
                break;
            }
            case 19: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 176, 204);
                // The point 88, 102 is the centre of the 176x204 screen.
                graphics.drawImage(this.titleImage, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            case 20: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);
                // Slides 1 to 9 draw the stage view. stageNames[10] is never filled and is never
                // shown, because from stage 10 the background image replaces the view.
                if (this.stage < 10) {
                    this.stageView.paint(graphics);
                    return;
                }
                graphics.drawImage(this.background, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            case 26: {
                // During a restore a half-filled progress bar replaces the game; paintProgress
                // needs the bar images loaded by initResources(3, 1).
                if (this.session.isRestoring) {
                    this.paintProgress(graphics, 50);
                    break;
                }
                this.session.paint(graphics);
                break;
            }
        }
    }

    /**
     * Called when switching screens. The first switch handles per-screen entry work, and the
     * second chooses the tune.
     */
    public final void enterScene(int previous, int screen, MenuView view) {
        switch (screen) {
            case 0: {
                // needsSave is set on entering 4 or 10, so the settings record is written once, on
                // the next return to screen 0.
                if (this.needsSave) {
                    this.saveSettings();
                    this.needsSave = false;
                }
                this.paused = false;
                break;
            }
            // No break: screen 4 shows screen 0 on the skull and then runs the screen 10 work as
            // well.
            case 4: {
                this.skull.showScreen(0);
            }
            case 10: {
                this.session.saveAndExit();
                this.needsSave = true;
                this.paused = false;
                break;
            }
            case 20: {
                // Restarts the slideshow timers but not stage, which keeps its current value.
                this.timeLeft = 5000;
                this.stageCleared = false;
                this.stageTimer = 10000;
                this.countdown = 200;
                this.stageView.reset();
                break;
            }
            case 26: {
                // Last case, so it falls out of the switch without a break.
                this.paused = true;
            }
        }
        // previousScreen is written before the checks, so both checks compare the same value; the
        // second check also skips the tune when the new screen is 22.
        this.previousScreen = previous;
        // During a URL transition, the tune is not changed on the way into or out of screen 22.
        if (!this.inTransition || previous != 22) {
            if (!this.inTransition || screen != 22 && this.previousScreen != 22) {
                int tune = -1;
                // Example: moving from 0 to 1 keeps the same tune, so nothing restarts; moving
                // from 1 to 7 stops the music and stores -1, and moving from 7 back to 0 then
                // starts the tune again because -1 differs.
                switch (screen) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: 
                    case 5: 
                    case 15: 
                    case 16: 
                    case 20: {
                        tune = 131072;
                        break;
                    }
                    // Screen 26 keeps the current tune and lastTune untouched.
                    case 26: {
                        this.currentView = view;
                        return;
                    }
                }
                // Screens with no tune stop the music. A tune is started again only when it
                // differs from the last one started.
                if (tune == -1) {
                    Engine.clearScreen();
                } else if (tune != this.lastTune) {
                    Engine.playMusic(tune, -1);
                }
                this.lastTune = tune;
            }
        }
        this.currentView = view;
    }

    /**
     * Routes one key event to the current screen. Type 0 events are checked by mapped key, while
     * type 3 events are compared by raw key value or through Engine.getCommandSide.
     */
    public final void onInputEvent(int screen, int key, int type) {
        // Mapped once and reused for the confirm test, the cheat buffer and the language keys.
        int mappedKey = Engine.mapKey(key);
        // Confirm is either a press (type 0) mapped to KEY_NUM5, or a type 3 event whose key status
        // is 0.
        boolean confirm = type == 0 && mappedKey == Canvas.KEY_NUM5 || type == 3 && Engine.getCommandSide(key) == 0;
        switch (screen) {
            case 23: 
            case 24: 
            case 25: 
            case 27: 
            case 28: {
                Countdown countdown = this.menu;
                // Keys reach the menu panel only while it is visible and unlocked; otherwise they
                // are dropped.
                if (countdown.visible && !countdown.locked) {
                    if (countdown.panel != null) {
                        countdown.panel.onKey(key, type);
                    }
                    return;
                }
                return;
            }
            case 26: {
                // GameSession.handleKey takes type before key, the reverse of this method's order.
                this.session.handleKey(type, key);
                return;
            }
            case 21: 
            case 22: {
                if (LevelSelect.current != null) {
                    if (LevelSelect.widgets != null) {
                        int direction = 0;
                        if (type == 0) {
                            direction = Engine.mapKey(key);
                        }
                        // Left and right (KEY_NUM4 and KEY_NUM6) move between pages with
                        // wraparound, and only while a page (not back or exit) is showing.
                        if (LevelSelect.target >= 0) {
                            if (direction == Canvas.KEY_NUM4) {
                                --LevelSelect.index;
                                if (LevelSelect.index < 0) {
                                    LevelSelect.index = LevelSelect.widgets.length - 1;
                                }
                            } else if (direction == Canvas.KEY_NUM6) {
                                ++LevelSelect.index;
                                if (LevelSelect.index > LevelSelect.widgets.length - 1) {
                                    LevelSelect.index = 0;
                                }
                            }
                        }
                    }
                    LevelSelect.current.onKey(key, type);
                }
                return;
            }
            case 0: {
                // compare the last keys pressed against the cheat sequence
                if (type == 0 && Engine.getResource(16) != null) {
                    if (this.keyHistory == null) {
                        this.keyHistory = new int[cheatSequence.length];
                    }
                    this.keyHistory[this.keyIndex % cheatSequence.length] = mappedKey;
                    boolean mismatch = false;
                    for (int i = 0; i < cheatSequence.length && !mismatch; ++i) {
                        // Reading starts one slot after the one just written, which holds the
                        // oldest press, so cheatSequence[0] must match the oldest of the last ten.
                        // The buffer starts as zeros, so at least ten presses are needed.
                        if (this.keyHistory[(this.keyIndex + i + 1) % cheatSequence.length] == cheatSequence[i]) continue;
                        mismatch = true;
                    }
                    if (!mismatch) {
                        this.session.setCheatActivated(this.cheatActivated = true);
                        // The popup is 132 px wide at x 22, centred on 176, and its height shrinks
                        // with the scroll offset. Example: offset 0 gives height 153 and top (204
                        // - 153) >> 1 = 25, because the shift applies after the subtraction.
                        int height = 153 - Engine.getScrollOffset();
                        int top = 204 - height >> 1;
                        this.popupTimer = 2000;
                        this.popup = new MenuView();
                        this.popup.init(1, 1, 3);
                        this.popup.setItem(0, 1, Engine.getString(19), null, -1);
                        this.popup.softKeys[0] = 1;
                        this.popup.setStyle(4);
                        this.popup.setBounds(22, top, 132, height);
                    }
                    // Counted after the test, so the next press writes the following slot.
                    ++this.keyIndex;
                }
                break;
            }
            case 8: {
                // KEY_NUM2 or KEY_NUM8 presses switch the engine language at once to column 1 of
                // the highlighted language row; layoutItem shows column 0 of the same row as the
                // label.
                if (type == 0 && (mappedKey == Canvas.KEY_NUM2 || mappedKey == Canvas.KEY_NUM8)) {
                    int languageIndex = this.currentView.selectedIndex;
                    Engine.selectLanguage(Engine.getLanguages()[languageIndex][1]);
                    return;
                }
                break;
            }
            case 19: {
                // The next mode 19 tick subtracts elapsed from 0 and ends the title.
                if (confirm) {
                    this.timeLeft = 0;
                    return;
                }
                break;
            }
            case 20: {
                // The view sees the key first. Confirm or command 12 (the stage view's soft key 0)
                // ends the slide on the next tick, or ends the tail from stage 10 on. Command 14
                // (soft key 1) jumps straight to stage 10 with a fresh slide timer.
                this.stageView.onKey(key, type);
                if (confirm || type == 3 && key == 12) {
                    if (this.stage < 10) {
                        this.stageTimer = 0;
                    } else {
                        this.timeLeft = 0;
                    }
                }
                if (type == 3 && key == 14) {
                    this.stage = 10;
                    this.stageTimer = 10000;
                    Engine.resetSession();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Answers fixed questions by id: 32 is true only while no language is chosen, 33 reports
     * helpShown, 34 is always true, 35 and 36 read menu flags 3 and 5, and any other id is false.
     */
    public final boolean hasFeature(int feature) {
        switch (feature) {
            case 32: {
                if (this.selectedLanguage == -1) {
                    return true;
                }
                return false;
            }
            case 38: {
                return false;
            }
            case 33: {
                return this.helpShown;
            }
            case 34: {
                return true;
            }
            case 35: {
                return this.menu.hasFlag(3);
            }
            case 36: {
                return this.menu.hasFlag(5);
            }
            case 37: {
                return false;
            }
            default: {
                return false;
            }
        }
    }

    public final void paintWithOverlay(int screen, Graphics graphics, MenuView view) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        view.paint(graphics);
        // The cheat popup is only created by screen 0 input, so it is drawn only over screen 0.
        if (screen == 0 && this.popup != null) {
            this.popup.paint(graphics);
        }
    }

    private void paintBackground(Graphics graphics, int screen) {
        // Any screen not in the listed group gets a plain black fill.
        switch (screen) {
            default: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);
                break;
            }
            case 0: 
            case 2: 
            case 4: 
            case 9: 
            case 10: 
            case 17: 
            case 18: {
                Image tile = null;
                int width = tile.getWidth();
                int height = tile.getHeight();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);
                int x = 0;
                // The image row is centred vertically and repeated from x 0 until 176 px are
                // covered; the part of the last copy past 176 falls off the screen edge.
                int y = 204 - height >> 1;
                int remaining = 176;
                while (remaining > 0) {
                    graphics.drawImage(tile, x, y, 0);
                    remaining -= width;
                    x += width;
                }
                if (height < 204) {
                    // Example for a 64 px tall image: y is 70 and topEnd is 74, so 1 px lines in
                    // the current colour are drawn at 70 and 72.
                    int topEnd = (height >> 4) + y;
                    while (y < topEnd) {
                        graphics.fillRect(0, y, 176, 1);
                        y += 2;
                    }
                    int lineY = y + (height - (height >> 3));
                    int bottomEnd = topEnd + lineY;
                    while (lineY < bottomEnd) {
                        graphics.fillRect(0, lineY, 176, 1);
                        lineY += 2;
                    }
                }
            }
        }
    }

    /**
     * Acts on a menu command id. Several ids only change the session start mode or the sound
     * setting, and the group of 13, 14, 16 and 26 to 31 listed below abandons the game and returns
     * to screen 0.
     */
    public final void onCommand(int command) {
        switch (command) {
            case 4: {
                // Only the field changes; the record is written by the next saveSettings call.
                this.muted = true;
                break;
            }
            case 6: {
                this.session.setStartMode(2);
                break;
            }
            case 5: {
                this.session.setStartMode(-1);
                break;
            }
            case 12: 
            case 25: {
                // Command 25 reads value 0 and command 12 reads value 1. A non-zero value turns
                // sound on.
                int value = this.currentView.values[command == 25 ? 0 : 1];
                GameScene.setSoundOn(value != 0);
                // Music then starts with fixed arguments whichever value was chosen, and the
                // method returns without further work.
                Engine.playMusic(196608, 1);
                return;
            }
            case 11: {
                this.session.restartFromMenu();
                break;
            }
            case 13: 
            case 14: 
            case 16: 
            case 26: 
            case 27: 
            case 28: 
            case 31: {
                // Clears the session's save and settings data and marks the board inactive before
                // returning to screen 0.
                GameSession.dropGame();
                this.session.setSettingsData(null);
                this.session.setSaveData(null);
                Board.active = false;
                this.session.enableGlobalStateRefresh();
                this.skull.showScreen(0);
                break;
            }
            case 30: {
                // The language is saved and resources are reloaded only when the choice differs
                // from the engine's current language.
                this.selectedLanguage = this.currentView.selectedIndex;
                if (this.selectedLanguage != Engine.getCurrentLanguage()) {
                    this.skull.setLanguage(this.selectedLanguage);
                    this.saveSettings();
                    GameSession.loadTexts();
                }
                break;
            }
            case 17: {
                this.session.ensureScreenSize();
                break;
            }
            case 29: {
                break;
            }
            case 15: {
                break;
            }
            case 18: {
                // Stores view values 1 and 2 as stateValues 0 and 1, the same copy that mode 17
                // makes each tick, then selects start mode 1; command 21 does the same with slots
                // 2 and 3 and start mode 3.
                int first = this.currentView.values[1];
                int second = this.currentView.values[2];
                GameSession.stateValues[0] = first;
                GameSession.stateValues[1] = second;
                this.session.setStartMode(1);
                break;
            }
            case 21: {
                int first = this.currentView.values[1];
                int second = this.currentView.values[2];
                GameSession.stateValues[2] = first;
                GameSession.stateValues[3] = second;
                this.session.setStartMode(3);
                break;
            }
            case 32: {
                GameScene.setSoundOn(true);
                break;
            }
            case 33: {
                GameScene.setSoundOn(false);
                break;
            }
            case 34: {
                // Unlike command 30, this always applies and saves the choice, and it does not
                // reload the texts.
                this.selectedLanguage = this.currentView.selectedIndex;
                this.skull.setLanguage(this.selectedLanguage);
                this.saveSettings();
                break;
            }
            case 7: {
                // Sets the midlet's quitting flag after the session has exited; it is the last
                // case, so no break follows.
                this.session.onExit();
                this.session.enableGlobalStateRefresh();
                GameMidlet.instance.quitting = true;
            }
        }
    }

    /**
     * Screen 3's first item reads string 18 when the bonus is set, screen 11's first item is
     * always string 37, and screen 0's first item is the menu title, which can be null. Every
     * other label is string stringId.
     */
    public final String getLabel(int screen, int stringId, int item) {
        if (screen == 3) {
            if (item == 0 && this.hasBonus) {
                stringId = 18;
            }
        } else if (screen == 11) {
            if (item == 0) {
                return Engine.getString(37);
            }
        } else if (screen == 0 && item == 0) {
            return this.menu.getTitle();
        }
        return Engine.getString(stringId);
    }

    public final void configureScreen(int screen, MenuView view, int phase) {
        // Phase 0 does nothing, phase 1 sets the black font on screens 7 and 8, and phase 2 loads
        // current values into the views.
        if (phase == 0) {
            return;
        }
        if (phase == 1) {
            switch (screen) {
                case 7: {
                    view.setFonts(null, this.blackFont, this.blackFont);
                    break;
                }
                case 8: {
                    view.setFonts(null, this.blackFont, this.blackFont);
                }
            }
            return;
        }
        if (phase == 2) {
            // Any non-zero sound mode counts as on, matching setSoundOn's 3 and 0. Screen 4 holds
            // it in value 0 and screen 10 in value 1, the slots that onCommand 25 and 12 read
            // back; stateValues[4] goes to value 5 or value 4.
            int soundOn = Engine.getSoundMode() == 0 ? 0 : 1;
            switch (screen) {
                case 10: {
                    view.values[1] = soundOn;
                    view.values[4] = GameSession.stateValues[4];
                    break;
                }
                case 17: {
                    view.values[1] = GameSession.stateValues[0];
                    view.values[2] = GameSession.stateValues[1];
                    break;
                }
                case 18: {
                    view.values[1] = GameSession.stateValues[2];
                    view.values[2] = GameSession.stateValues[3];
                    break;
                }
                case 4: {
                    view.values[0] = soundOn;
                    view.values[5] = GameSession.stateValues[4];
                }
            }
        }
    }

    public final boolean canUseOption(int option) {
        // Language options are hidden when only one language exists. Option 8 is also hidden once
        // a language has been chosen.
        if (option == 8 || option == 9) {
            if (option == 8 && this.selectedLanguage != -1) {
                return false;
            }
            if (Engine.getLanguages().length == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Filters menu items for addChoiceItem and addOptionItem; any screen or item not listed is
     * kept.
     */
    private boolean isActionAvailable(int screen, int item) {
        switch (screen) {
            case 0: {
                if (item == 9) {
                    return false;
                }
                // With a save present, exactly one of items 1 and 8 appears, chosen by muted.
                if (item == 1) {
                    return this.hasSave && !this.muted;
                }
                if (item == 8) {
                    return this.hasSave && this.muted;
                }
                if (item == 0) {
                    return this.menu.getTitle() != null;
                }
                if (item == 12) {
                    return false;
                }
                if (item == 6) {
                    return false;
                }
                if (item == 5) {
                    return true;
                }
                if (item == 2) {
                    return this.session.isGameOpen();
                }
                break;
            }
            case 4: {
                if (item == 0) {
                    return true;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                if (item == 6) {
                    return true;
                }
                if (item == 5) {
                    return false;
                }
                if (item == 4) {
                    return Engine.getLanguages().length > 1;
                }
                break;
            }
            case 10: {
                if (item == 1) {
                    return true;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 5) {
                    // Item 5 of screen 10 needs a session state from 4 to 8, or 15 or 27.
                    return this.session.getCurrentStateID() > 3 && this.session.getCurrentStateID() < 9 || this.session.getCurrentStateID() == 15 || this.session.getCurrentStateID() == 27;
                }
                if (item == 7) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Fixed values per group: 6 for group 3, 20 for group 4, the session's item count for group 2,
     * and 0 for any other group; group 0 returns 1 until initResources has set started.
     */
    public final int getOptionValue(int stepGroup) {
        switch (stepGroup) {
            case 3: {
                return 6;
            }
            case 0: {
                if (this.started) {
                    return 0;
                }
                return 1;
            }
            case 4: {
                return 20;
            }
            case 2: {
                return this.session.getItemCount();
            }
        }
        return 0;
    }

    public static boolean matchesDirection(int way, int kind) {
        // True only for kind 1 with way 0 or 2.
        if (kind == 1) {
            if (way == 0 || way == 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Screens 8 and 9 ignore itemCount and list one item per engine language, labelled from column
     * 0; items on screen 8 fire command 34 and items on screen 9 fire command 30. Title screens
     * are forced to style 3.
     */
    public final void layoutItem(int screen, MenuView view, int first, int itemCount, int style) {
        if (screen != 8 && screen != 9) {
            if (GameScene.isTitleScreen(screen)) {
                style = 3;
            }
            view.init(first, itemCount, style);
        } else {
            String[][] languages = Engine.getLanguages();
            view.init(first, languages.length, style);
            int action = screen == 8 ? 34 : 30;
            for (int i = 0; i < languages.length; ++i) {
                view.setItem(i, 0, languages[i][0], null, action);
            }
        }
    }

    public final void addTextItem(MenuView view, String text, SpriteAnimation animation, int flags) {
        // A sprite replaces the text label. hasTitleSprite stays true once any item has had a
        // sprite, while titleSprite is overwritten on each call, even with null.
        String label = animation == null ? text : null;
        view.addItem(label, null, flags);
        view.hasTitleSprite |= animation != null;
        view.titleSprite = animation;
    }

    public static void addImageItem(MenuView view, String text, Image image, int flags) {
        // An image replaces the text label.
        String label = image == null ? text : null;
        view.addItem(label, image, flags);
    }

    public final void setItemIndex(MenuView view, int command, int slot) {
        view.softKeys[slot] = command;
    }

    public static void applyStyle(MenuView view, int style) {
        view.setStyle(style);
    }

    private static boolean isTitleScreen(int screen) {
        switch (screen) {
            case 0: 
            case 2: 
            case 4: 
            case 9: 
            case 10: 
            case 17: 
            case 18: {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-title screens fill the full 176 px width. Title screens are laid out with unlimited
     * height first and then narrowed to their content: the width is the wider of the title space
     * and minWidth less the gap between widestItem and the widest item bounds, plus 8 for a title
     * bar.
     */
    public final void layoutScreen(int screen, MenuView view) {
        int width = 176;
        if (GameScene.isTitleScreen(screen)) {
            view.layout(176, Integer.MAX_VALUE, true);
            int titleSpace = 0;
            if (!view.fixedWidth) {
                titleSpace = Math.max(0, view.titleWidth + view.titleGap);
            }
            int widest = 0;
            for (int i = 0; i < view.itemCount; ++i) {
                // itemBounds holds four ints per item, with the width at offset 2.
                widest = Math.max(widest, view.itemBounds[(i << 2) + 2]);
            }
            int max = Math.max(titleSpace, view.minWidth - (view.widestItem - widest));
            if (view.hasTitleBar) {
                max += 8;
            }
            width = max;
        }
        // Centred horizontally; a width of 120 gives x (176 - 120) >> 1 = 28.
        view.setBounds(176 - width >> 1, 0, width, 204);
    }

    public final void addChoiceItem(int screen, MenuView view, int index, int value, String text, SpriteAnimation animation, Image[] images, int flags) {
        // Items rejected by isActionAvailable are left unset, and a sprite takes the place of the
        // images.
        if (!this.isActionAvailable(screen, index)) {
            return;
        }
        if (animation != null) {
            view.setItem(index, value, text, null, flags);
            view.itemSprites[index] = animation;
        } else {
            view.setItem(index, value, text, images, flags);
        }
        // Main menu item 1 gets six timings, with the fifth held for 1000 ms; itemTimes is created
        // on first use with one row per item.
        if (screen == 0 && index == 1) {
            int[] frameTimes = new int[]{300, 300, 300, 300, 1000, 300};
            if (view.itemTimes == null) {
                view.itemTimes = new int[view.itemCount][];
            }
            view.itemTimes[index] = frameTimes;
        }
    }

    public static boolean isSelectable(int screen) {
        // False for screens 7, 8, 19 and 20, true for any other screen.
        switch (screen) {
            case 7: 
            case 8: 
            case 19: 
            case 20: {
                return false;
            }
        }
        return true;
    }

    public final void addOptionItem(int screen, MenuView view, int index, String text, SpriteAnimation animation, Image[] images, String[] options, SpriteAnimation optionAnimation, Image[] optionImages, int flags) {
        if (!this.isActionAvailable(screen, index)) {
            return;
        }
        // With either sprite, the images are dropped and the option count is raised to at least
        // the option sprite's sequence count.
        if (animation != null || optionAnimation != null) {
            view.setChoiceItem(index, text, null, options, null, flags);
            view.optionCounts[index] = Math.max(view.optionCounts[index], optionAnimation != null ? optionAnimation.getSequenceCount() : 0);
            view.itemSprites[index] = animation;
            view.optionSprites[index] = optionAnimation;
            return;
        }
        view.setChoiceItem(index, text, images, options, optionImages, flags);
    }

    public final void setSoundActive(boolean active) {
        // Passing true stops the music and forgets lastTune, so the next screen with a tune starts
        // it again; false resets the midlet timing.
        if (active) {
            Engine.clearScreen();
            this.lastTune = -1;
            return;
        }
        GameMidlet.instance.resetTiming();
    }

    public final void loadLevelData(int screen, int phase) {
        // Builds the links pages in phase 1 of screens 21 and 22 and resets the menu in phase 1 of
        // screen 25; other calls do nothing.
        switch (screen) {
            case 21: 
            case 22: {
                if (phase != 1) break;
                byte[] data = Engine.readResource(393220);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                try {
                    // Layout: one signed count byte, so at most 127 entries, then four ints per
                    // entry stored as layoutData[i][entry]. Example: count 2 reads eight ints,
                    // filling entry 0 of all four rows before entry 1. A short read leaves the
                    // rest at 0.
                    byte count = dataStream.readByte();
                    LevelSelect.layoutData = new int[4][count];
                    for (int entry = 0; entry < count; ++entry) {
                        for (int i = 0; i < 4; ++i) {
                            LevelSelect.layoutData[i][entry] = dataStream.readInt();
                        }
                    }
                    dataStream.close();
                    byteStream.close();
                }
                catch (IOException ioException) {
                    // keep whatever layout data was read
                }
                Engine.showCommands(34, 259, null, 0);
                String[] labels = LevelSelect.buildLabels();
                // The four rows are passed in the order 1, 3, 0, 2.
                LevelSelect.layoutItems(LevelSelect.layoutData[1], LevelSelect.layoutData[3], LevelSelect.layoutData[0], LevelSelect.layoutData[2], labels, 34, 5);
                return;
            }
            case 25: {
                if (phase != 1) break;
                this.menu.hasFlag(4);
                this.menu.reset();
            }
        }
    }

    public final void initResources(int stepGroup, int step) {
        // Runs one loading step of a group. Group 0's first call marks the screens started, group
        // 2 selects a session item, group 3 loads the progress bar images, and group 4 loads the
        // title and slideshow assets.
        switch (stepGroup) {
            case 0: {
                if (!this.started) {
                    this.started = true;
                    return;
                }
                break;
            }
            case 2: {
                this.session.selectItem(step);
                break;
            }
            case 3: {
                if (step == 0) {
                    // Step 0 records menu flag 2; step 1 resets the menu when that flag was set
                    // and loads the images that paintProgress draws.
                    this.helpShown = this.menu.hasFlag(2);
                    return;
                }
                if (step == 1) {
                    if (this.helpShown) {
                        this.menu.reset();
                    }
                    this.barImage = Engine.loadImage(327694);
                    this.barFrame = Engine.loadImage(327695);
                    return;
                }
                if (step != 2 && step != 3 && step != 4 && step == 5) {
                    return;
                }
                break;
            }
            case 4: {
                if (step == 0) {
                    this.titleImage = Engine.loadImage(65537);
                    return;
                }
                if (step == 1) {
                    // The background is loaded once and kept until releaseResources(4).
                    if (this.background == null) {
                        this.background = Engine.loadImage(65536);
                    }
                    return;
                }
                // Steps 2 to 16 map to parts 0 to 14: part 0 creates the 11 names, parts 1 to 9
                // read strings 135 to 143 into the matching index, and part 14 builds the stage
                // view from stageNames[1], so it must follow parts 0 and 1.
                int part = step - 2;
                switch (part) {
                    case 0: {
                        this.stageNames = new String[11];
                        return;
                    }
                    case 14: {
                        this.stageView = new MenuView();
                        this.stageView.init(1, 1, 3);
                        // Soft keys 14 and 12 are the command ids that onInputEvent checks on
                        // screen 20 to jump to stage 10 or end a slide.
                        this.stageView.softKeys[1] = 14;
                        this.stageView.softKeys[0] = 12;
                        this.stageView.setFonts(this.smallBoldFont, this.smallBoldFont, this.smallBoldFont);
                        this.stageView.setItem(0, 1, this.stageNames[1], null, 0);
                        this.stageView.setBounds(0, 0, 176, 204);
                        return;
                    }
                    case 8: {
                        this.stageNames[part] = Engine.getString(142);
                        return;
                    }
                    case 5: {
                        this.stageNames[part] = Engine.getString(139);
                        return;
                    }
                    case 3: {
                        this.stageNames[part] = Engine.getString(137);
                        return;
                    }
                    case 6: {
                        this.stageNames[part] = Engine.getString(140);
                        return;
                    }
                    case 9: {
                        this.stageNames[part] = Engine.getString(143);
                        return;
                    }
                    case 1: {
                        this.stageNames[part] = Engine.getString(135);
                        return;
                    }
                    case 7: {
                        this.stageNames[part] = Engine.getString(141);
                        return;
                    }
                    case 10: {
                        return;
                    }
                    case 11: {
                        return;
                    }
                    case 12: {
                        return;
                    }
                    case 2: {
                        this.stageNames[part] = Engine.getString(136);
                        return;
                    }
                    case 4: {
                        this.stageNames[part] = Engine.getString(138);
                        return;
                    }
                    case 13: {
                        return;
                    }
                }
                return;
            }
        }
    }

    public final void releaseResources(int stepGroup) {
        // Group 0 clears started, so getOptionValue(0) returns 1 again; group 4 drops the title
        // and slideshow assets; group 2 replaces the session.
        switch (stepGroup) {
            case 0: {
                this.started = false;
                break;
            }
            case 4: {
                this.titleImage = null;
                this.background = null;
                this.stageNames = null;
                return;
            }
            case 2: {
                this.rebuildSession();
                return;
            }
        }
    }

    public static int getPauseTime(int screen) {
        // 100 for screens 21, 22, 25 and 30, and 0 for the rest.
        switch (screen) {
            case 21: 
            case 22: 
            case 25: 
            case 30: {
                return 100;
            }
        }
        return 0;
    }

    /**
     * Centres the frame and clips the bar, drawn 2 px inside it, to percent of the bar's width.
     * Example: a 100 px bar at 50 percent shows 50 px. The clip stays set after return.
     */
    public final void paintProgress(Graphics graphics, int percent) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        int barWidth = this.barImage.getWidth();
        int barHeight = this.barImage.getHeight();
        int y = 204 - this.barFrame.getHeight() >> 1;
        int x = 176 - this.barFrame.getWidth() >> 1;
        graphics.drawImage(this.barFrame, x, y, Graphics.TOP | Graphics.LEFT);
        x += 2;
        y += 2;
        graphics.setClip(x, y, barWidth * percent / 100, barHeight);
        graphics.drawImage(this.barImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void setSoundOn(boolean on) {
        // On maps to sound mode 3 and off to 0; configureScreen reads any non-zero mode as on.
        Engine.setSoundMode(on ? 3 : 0);
    }

    private void saveSettings() {
        // Bytes 1 and 2 stay 0. The language is cast to a byte, so -1 is stored as -1 and read
        // back the same way by the constructor.
        byte[] data = new byte[4];
        data[0] = (byte)this.selectedLanguage;
        data[3] = this.muted ? (byte)1 : 0;
        Engine.writeRecord("settings", data);
    }

    /**
     * Besides rebuilding the session, this sets skipNextUpdate so the next update is ignored.
     */
    public final void restartGame() {
        this.rebuildSession();
        Engine.stopMusic();
        this.skipNextUpdate = true;
    }

    private void rebuildSession() {
        // Does nothing while no session exists. Otherwise the old session's images are cleared and
        // it is reset before a new one is built from the stored fonts.
        if (this.session != null) {
            this.session.clearImages();
            this.session.reset();
            this.session = new GameSession(this.largeBoldFont, this.whiteFont, this.smallBoldFont, this.regularFont);
        }
    }
}
