/**
 * The game screen: a GameBase whose states run the campaign, the other side's turn and battles.
 */
public final class GameSession extends GameBase {

    static int[] stateValues = new int[5];
    static boolean refreshed;
    static boolean menuOpen;
    static boolean active;

    boolean isRestoring;

    public GameSession(ShadowFont fontBody, ShadowFont fontError, ShadowFont fontFeedback, ShadowFont fontSubscript) {
        super(fontBody, fontError, fontFeedback, fontSubscript);
    }

    static void initResources() { }

    public void saveAndExit() { }
    public void setCheatActivated(boolean activated) { }
    public void restartFromMenu() { }
    public void ensureScreenSize() { }
    public boolean isMenuOpen() { return false; }
    static void applyCurrent() { }

    protected void drawState(int stateID) { }
    public void setShouldProcessItem(boolean isUserIntro, int levelId) { }
    public int countItems(boolean first) { return 0; }
    protected void onExit() { }
    protected void loadState(int stateID, boolean backward) { }
    protected void handleAction(int state, int what, int objectID) { }
    protected void layoutScreen() { }
    protected void updateState(int stateID, int elapsed) { }
}
