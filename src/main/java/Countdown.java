/**
 * The timed trial that GameMidlet counts down, and the offer shown on screens 23 to 28.
 */
public final class Countdown {

    boolean running;
    int duration;
    int elapsed;
    int state;
    boolean visible;
    boolean locked;
    MenuView panel;

    public int getState() { return state; }
    public boolean hasFlag(int flag) { return false; }
    public void reset() { }
    public int handleKey(int elapsed) { return 0; }
    public String getTitle() { return null; }
}
