/**
 * Runs the menu screens from the screen data and calls GameScene for everything game-specific.
 *
 * The screen data (resource 6/0) is signed bytes: the number of screens, then each screen in id
 * order:
 * <pre>
 *   kind       0 none, 1 a menu (a MenuView built from its items), 2 a custom screen (the scene
 *              draws it; its items are the ways on for onKeyAction's -2, -3 and 10, in order)
 *   groups     bit g set: the screen needs resource group g
 *   feature    the screen shows only if GameScene.hasFeature(feature) (-1 no test)
 *   option     and GameScene.canUseOption(option) (-1 no test);
 *   otherwise  if not, this screen is taken instead
 *   style      MenuView style bits replacing the ones layoutItem gives, 0 to keep those
 *   title      string id of the view's title, -1 none
 *   line       string id of a line under the title, -1 none
 *   back       the screen the back soft key leads to, -1 no back soft key
 *   count      then count items, each:
 *     label    string id, -1 a slot left empty
 *     target   the screen it leads to, -1 none
 *     n        then n command ids for GameScene.onCommand
 *     m        then m string ids, a choice's options
 * </pre>
 * An item with no target, command or options is a line of text. The language screens 8 and 9
 * have one empty item standing for every language that layoutItem lists.
 */
public final class Player {

    private static final int KIND = 0;
    private static final int GROUPS = 1;
    private static final int FEATURE = 2;
    private static final int OPTION = 3;
    private static final int OTHERWISE = 4;
    private static final int STYLE = 5;
    private static final int TITLE = 6;
    private static final int LINE = 7;
    private static final int BACK = 8;
    private static final int COUNT = 9;

    private static final int MENU = 1;

    /** The resource group of the game session. */
    private static final int SESSION = 2;

    /** The soft keys of a view: select (a confirming one) and back. */
    private static final int SELECT_KEY = 34;
    private static final int BACK_KEY = 259;

    /**
     * How the next screen is reached: an item chosen, back (the back key or a custom screen's way
     * on) or asked for by the scene. GameScene.matchesDirection tells which start afresh.
     */
    private static final int CHOSEN = 0;
    private static final int BACKED = 1;
    private static final int ON = 2;

    /** True while resource groups load behind the progress bar. */
    boolean active;
    GameScene scene;
    int currentIndex = -1;
    /** The screen to enter on the next update, -1 none. */
    int nextIndex = -1;
    MenuView currentView;
    /** The number of screens, and of the views kept, one a screen. */
    int screenCount;

    private final byte[] data;
    /** Where each screen starts in data. */
    private final int[] screens;
    /** The last view of each screen, so the back key returns to the item left from. */
    private final MenuView[] widgets;
    private int how = ON;
    private boolean entering;
    /** Resource groups that are in, and those still to load for nextIndex. */
    private int loaded;
    private int pending;
    private int group;
    private int step;
    private int steps;
    private int done;
    private int total;
    /** Time in ms before loading starts (GameScene.getPauseTime), so the bar shows first. */
    private int pause;

    public Player(int resourceId, GameScene scene) {
        this.scene = scene;
        this.data = Engine.readResource(resourceId);
        // The count is a signed byte, so there are at most 127 screens.
        this.screenCount = this.data[0];
        this.screens = new int[this.screenCount];
        this.widgets = new MenuView[this.screenCount];
        int at = 1;
        for (int s = 0; s < this.screenCount; ++s) {
            // screens[s] has to be set before item(s, ...) reads it. The end of screen s is then
            // where screen s + 1 starts.
            this.screens[s] = at;
            at = item(s, this.data[at + COUNT]);
        }
    }

    /** Big-endian int at offset. */
    public static int readInt(byte[] data, int offset) {
        // The first byte is not masked because its sign bits are shifted out. The other three are
        // masked so that a negative byte adds no high bits: bytes 0, 0, 1, -1 give 511.
        return data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    /** Where item i of screen s starts in data; i == count gives the end of the screen. */
    private int item(int s, int i) {
        // The header is COUNT + 1 = 10 bytes, from kind through count, and the items follow it.
        int at = this.screens[s] + COUNT + 1;
        while (--i >= 0) {
            // Skips the label and the target. Then each count byte is skipped together with what
            // it counts: an item with one command and no options takes 2 + 2 + 1 = 5 bytes.
            at += 2;
            at += this.data[at] + 1;
            at += this.data[at] + 1;
        }
        return at;
    }

    public void update(int elapsed) {
        if (this.active) {
            load(elapsed);
            return;
        }
        if (this.nextIndex != -1) {
            begin();
            return;
        }
        if (this.currentIndex == -1) {
            return;
        }
        int s = this.currentIndex;
        // -2, -3 and 10 take the custom screen's ways on; -1 stays, 0 was a skipped frame and 8
        // means the scene has shown another screen itself.
        int result = this.scene.onKeyAction(s, elapsed);
        // -2 takes item 0, -3 takes item 1 and 10 takes item 2.
        if (result == -2 || result == -3 || result == 10) {
            choose(s, result == 10 ? 2 : -2 - result, BACKED);
            return;
        }
        // After 8 the view is not updated, so it takes no selection on that frame.
        if (result != 8 && this.currentView != null) {
            int[] chosen = this.currentView.update(elapsed);
            // A non-negative chosen[0] is an item index. Otherwise chosen[1] tells which soft key
            // was pressed.
            if (chosen != null && chosen[0] >= 0) {
                choose(s, chosen[0], CHOSEN);
            } else if (chosen != null && chosen[1] == BACK_KEY) {
                // A back of -1 does nothing, because go ignores -1.
                go(this.data[this.screens[s] + BACK], BACKED);
            }
        }
    }

    /**
     * Takes item i of screen s: its target is queued before its commands run, so a language change
     * (DCSkull.restart) keeps it. An index past the items takes the last one.
     */
    private void choose(int s, int i, int way) {
        int at = item(s, Math.min(i, this.data[this.screens[s] + COUNT] - 1));
        go(this.data[at + 1], way);
        for (int n = 1; n <= this.data[at + 2]; ++n) {
            this.scene.onCommand(this.data[at + 2 + n]);
        }
    }

    private void go(int screen, int way) {
        // With -1 both nextIndex and how stay as they were, so a screen already queued is kept.
        if (screen != -1) {
            this.nextIndex = screen;
            this.how = way;
        }
    }

    /**
     * Goes to screen s (DCSkull.showScreen): at once when it needs nothing loaded, else behind the
     * bar. A screen asked for while one is entered is not taken: entering the options (4) asks
     * for the main menu (0), where their back key leads anyway.
     */
    void show(int s) {
        if (!this.entering) {
            this.nextIndex = s;
            begin();
        }
    }

    /**
     * Starts the change to nextIndex: screens whose tests fail give way to their otherwise screen,
     * groups no longer needed are released and the missing ones queued.
     */
    private void begin() {
        int s = this.nextIndex;
        // Each otherwise chain has to end at a screen whose tests pass, or this loop does not end.
        while (!shows(s)) {
            s = this.data[this.screens[s] + OTHERWISE];
        }
        this.nextIndex = s;
        if (this.currentView != null) {
            this.currentView.dismiss();
        }
        int need = this.data[this.screens[s] + GROUPS];
        this.pending = 0;
        this.total = 0;
        // Only groups 0 to 7 are checked, one per bit of the groups byte. With loaded 101 and need
        // 110 in binary, group 0 is released, group 1 is queued and group 2 is kept.
        for (int g = 0; g < 8; ++g) {
            if ((this.loaded & ~need & 1 << g) != 0) {
                this.scene.releaseResources(g);
            } else if ((~this.loaded & need & 1 << g) != 0) {
                this.pending |= 1 << g;
                // total adds up every pending group's step count, and getLoadPercent measures done
                // against it.
                this.total += this.scene.getOptionValue(g);
            }
        }
        // Queued groups are added to loaded only in enter, after their steps have run.
        this.loaded &= need;
        this.done = 0;
        this.step = 0;
        this.steps = 0;
        this.pause = GameScene.getPauseTime(s);
        this.scene.loadLevelData(s, 0);
        // With nothing to load and no pause the screen is entered in this same call, so show()
        // changes screens at once.
        if (this.total == 0 && this.pause == 0) {
            enter();
            return;
        }
        // Loading stops the music; the load's time is then not counted as a frame.
        this.active = true;
        this.scene.setSoundActive(true);
    }

    /**
     * Whether screen s passes its feature and option tests. Play (a screen that needs the game
     * session, group 2) is not entered once the trial has run out.
     */
    private boolean shows(int s) {
        int at = this.screens[s];
        return (this.data[at + FEATURE] == -1 || this.scene.hasFeature(this.data[at + FEATURE]))
                && (this.data[at + OPTION] == -1 || this.scene.canUseOption(this.data[at + OPTION]))
                && ((this.data[at + GROUPS] & 1 << SESSION) == 0 || Engine.getMenu().getState() != 1);
    }

    /** One loading step a frame, the lowest pending group first, then the screen is entered. */
    private void load(int elapsed) {
        if (this.pause > 0) {
            // A negative remainder is not carried over. Loading starts on the frame after the
            // pause has run out.
            this.pause -= elapsed;
            return;
        }
        // A group with 0 steps is passed over in this same frame, and the next pending group is
        // taken.
        while (this.step == this.steps && this.pending != 0) {
            this.group = 0;
            while ((this.pending & 1 << this.group) == 0) {
                ++this.group;
            }
            this.pending &= ~(1 << this.group);
            this.step = 0;
            this.steps = this.scene.getOptionValue(this.group);
        }
        // Only one initResources call runs a frame, so the bar can move between steps.
        if (this.step < this.steps) {
            this.scene.initResources(this.group, this.step++);
            ++this.done;
            return;
        }
        this.active = false;
        this.scene.setSoundActive(false);
        enter();
    }

    /** Enters nextIndex. */
    private void enter() {
        int s = this.nextIndex;
        this.loaded |= this.data[this.screens[s] + GROUPS];
        this.scene.loadLevelData(s, 1);
        MenuView view = null;
        if (this.data[this.screens[s] + KIND] == MENU) {
            view = build(s);
        }
        // While enterScene runs, show() ignores screens that the scene asks for.
        this.entering = true;
        this.scene.enterScene(this.currentIndex, s, view);
        this.entering = false;
        this.currentIndex = s;
        this.currentView = view;
        this.nextIndex = -1;
        // how goes back to ON, so a later show() that does not go through go counts as asked for
        // by the scene.
        this.how = ON;
        if (view != null) {
            view.reset();
        }
    }

    /** Builds the view of menu screen s from its data. */
    private MenuView build(int s) {
        int at = this.screens[s];
        int count = this.data[at + COUNT];
        MenuView view = new MenuView();
        this.scene.configureScreen(s, view, 0);
        // layoutItem runs before applyStyle, so non-zero style bits replace the ones it set.
        this.scene.layoutItem(s, view, 1, count, 0);
        if (this.data[at + STYLE] != 0) {
            GameScene.applyStyle(view, this.data[at + STYLE]);
        }
        this.scene.configureScreen(s, view, 1);
        if (this.data[at + TITLE] != -1) {
            this.scene.addTextItem(view, Engine.getString(this.data[at + TITLE]), null, 0);
        }
        if (this.data[at + LINE] != -1) {
            GameScene.addImageItem(view, Engine.getString(this.data[at + LINE]), null, 0);
        }
        for (int i = 0; i < count; ++i) {
            int itemAt = item(s, i);
            // An empty slot still uses up index i, so item indexes stay the same as the data's.
            if (this.data[itemAt] == -1) {
                continue;
            }
            String label = this.scene.getLabel(s, this.data[itemAt], i);
            int commands = this.data[itemAt + 2];
            // The view gets only the first command. choose runs all of them.
            int command = commands > 0 ? this.data[itemAt + 3] : -1;
            int options = itemAt + 3 + commands;
            if (this.data[options] > 0) {
                String[] names = new String[this.data[options]];
                for (int k = 0; k < names.length; ++k) {
                    names[k] = Engine.getString(this.data[options + 1 + k]);
                }
                this.scene.addOptionItem(s, view, i, label, null, null, names, null, null, command);
            } else {
                // An item becomes text only with no target and no command, since there are no
                // options by this point.
                int kind = this.data[itemAt + 1] == -1 && commands == 0 ? MenuView.KIND_TEXT : 0;
                this.scene.addChoiceItem(s, view, i, kind, label, null, null, command);
            }
        }
        if (GameScene.isSelectable(s)) {
            this.scene.setItemIndex(view, SELECT_KEY, 0);
        }
        if (this.data[at + BACK] != -1) {
            this.scene.setItemIndex(view, BACK_KEY, 1);
        }
        this.scene.configureScreen(s, view, 2);
        this.scene.layoutScreen(s, view);
        // The kept view's selection carries over unless the way here starts afresh.
        if (this.widgets[s] != null && !GameScene.matchesDirection(this.how, MENU)) {
            view.selectedIndex = this.widgets[s].selectedIndex;
        }
        this.widgets[s] = view;
        return view;
    }

    /** Percent of the current load, -1 when nothing loads. */
    public int getLoadPercent() {
        if (!this.active) {
            return -1;
        }
        // A load that only pauses has total 0 and shows 0. With done 3 and total 12 this gives 25.
        return this.total == 0 ? 0 : this.done * 100 / this.total;
    }

    /**
     * A key from the host: the view takes it first, then the scene. A choice stepped to another
     * option counts as chosen, so its command keeps the option at once.
     */
    public void onEvent(int type, int key) {
        // Keys that come in while loading are dropped.
        if (this.active || this.currentIndex == -1) {
            return;
        }
        MenuView view = this.currentView;
        if (view != null) {
            // i and the value are read before the key, so a change counts for the item that had
            // the selection.
            int i = view.selectedIndex;
            int value = view.values[i];
            view.onKey(key, type);
            if (view.values[i] != value) {
                choose(this.currentIndex, i, CHOSEN);
            }
        }
        // The scene gets every key, whether or not the view used it.
        this.scene.onInputEvent(this.currentIndex, key, type);
    }

    /** A key the host queued: a press. */
    public void handleKey(int code) {
        onEvent(0, code);
    }

    /** Drops the kept view of screen index. */
    public void clearAt(int index) {
        this.widgets[index] = null;
    }
}
