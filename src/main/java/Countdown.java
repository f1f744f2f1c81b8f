/**
 * The timed trial that GameMidlet counts down, and the offer shown on screens 23 to 28.
 *
 * The trial's length in seconds (1 to 600: no setting turns the trial off or lengthens it) and its
 * flags (a bit mask that hasFlag reads) are the MIDlet's application properties Trial-Length and
 * Trial-Flags, 600 and 4 (flag 2: help shows) when the JAD has none. state is 0 while the trial
 * runs, 1 once GameMidlet finds it ran out, 4 once the full game is bought through the billing
 * service (stubs/Billing).
 * The state and the time played are kept across runs in record "trial" (save).
 */
public final class Countdown {

    /** Command of the offer's Buy item and left soft key (the Back item's is LevelSelect's BACK). */
    private static final int BUY = 1;

    /** The record that keeps the state (byte 0) and the time played (an int from byte 1). */
    private static final String RECORD = "trial";

    /** Whether GameMidlet counts the trial's time. */
    boolean running;
    /** The trial's length and the time played, in ms. */
    int duration;
    int elapsed;
    int state;
    /** The offer is up (handleKey puts it up, and takes it down when its screen ends). */
    boolean visible;
    /** A purchase was asked for: the offer waits for the billing service's answer. */
    boolean locked;
    /** The offer, then the billing service's answer. */
    MenuView panel;

    int flags;

    public Countdown() {
        // The length is clamped to 1 to 600 s, then turned into ms: 900 becomes 600000, and 0
        // becomes 1000.
        this.duration = Math.max(1, Math.min(600, appProperty("Trial-Length", 600))) * 1000;
        this.flags = appProperty("Trial-Flags", 4);
        byte[] kept = Engine.readRecord(RECORD);
        if (kept != null) {
            this.state = kept[0];
            // save writes this int high byte first, in bytes 1 to 4.
            this.elapsed = Player.readInt(kept, 1);
        }
        // Once the trial ran out (1) or the game was bought (4), no time is counted.
        this.running = this.state == 0;
    }

    /** Keeps the state and the time played for the next run. */
    public void save() {
        int time = this.elapsed;
        // Five bytes: the state, then the time played, high byte first.
        Engine.writeRecord(RECORD, new byte[] {(byte) this.state,
                (byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time});
    }

    /** The MIDlet's application property name as a number, or otherwise when it has none. */
    private static int appProperty(String name, int otherwise) {
        // Without GameMidlet.instance every property takes its default.
        String value = GameMidlet.instance == null ? null : GameMidlet.instance.getAppProperty(name);
        return value == null ? otherwise : Integer.parseInt(value);
    }

    public int getState() {
        return this.state;
    }

    public boolean hasFlag(int flag) {
        // Flag n is bit n: the default 4 has bit 2 set, so hasFlag(2) is true.
        return (this.flags & 1 << flag) != 0;
    }

    /** The offer is put up afresh, in the language then chosen, on an offer screen's next frame. */
    public void reset() {
        this.visible = false;
        this.locked = false;
    }

    /** Shows a page of the offer with its soft keys: a title (or none), text id text and an item. */
    private void show(String title, int text, String caption) {
        this.panel = LevelSelect.makePage(title, Engine.getString(text), caption, BUY, 176);
        this.panel.reset();
    }

    /**
     * One frame of an offer screen: 0 while it stays, else the screen ends with 4 when the full
     * game was bought, 1 when not. Buy locks the offer for one frame, then the billing service's
     * answer shows with a Back item; an unpaid answer leaves state as it was.
     */
    public int handleKey(int elapsed) {
        if (!this.visible) {
            // its text: the trial's or, once it ran out, the end's; Buy and Back
            show(Engine.getString(100), this.state == 1 ? 102 : 101, Engine.getString(103));
            this.visible = true;
        }
        if (this.locked) {
            // The purchase runs on the frame after Buy, not on the frame that read the key.
            if (Billing.purchase()) {
                this.state = 4;
                this.running = false;
                save();
            }
            // The answer page has no title and no item: 106 when bought, 105 when not.
            show(null, this.state == 4 ? 106 : 105, null);
            this.locked = false;
            return 0;
        }
        int[] item = this.panel.update(elapsed);
        if (item == null) {
            return 0;
        }
        if (item[1] == BUY) {
            this.locked = true;
            return 0;
        }
        // Clearing visible makes the next offer screen build its page afresh.
        this.visible = false;
        return this.state == 4 ? 4 : 1;
    }

    /** The offer item's label on the main menu; null once the full game is bought. */
    public String getTitle() {
        return this.state == 4 ? null : Engine.getString(100);
    }
}
