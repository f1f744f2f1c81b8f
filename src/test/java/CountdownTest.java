/*
 * Tests the trial timer in two ways. First, a GameMidlet subclass runs its real frame loop against
 * a 300 ms trial until the trial's state leaves 0. Second, a fresh Countdown is driven through its
 * buy offer, with the billing answer set to unpaid or paid.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** The trial as GameMidlet's frame loop counts it, and a purchase on the offer. */
public class CountdownTest {

    private static final int FIRE = 53;

    /** A MIDlet whose frames do nothing but note the longest time counted while the trial ran. */
    static class Loop extends GameMidlet {
        /**
         * Keeps the last elapsed value seen while the state was 0, so it stays within the duration
         * if counting stops on time.
         */
        int countedWhileRunning;
        boolean outOfTime;
        public void update(int ticks) {
            Countdown trial = Engine.getCountdown();
            if (trial.state == 0) {
                countedWhileRunning = trial.elapsed;
            }
        }
        /**
         * Notes whether the loop was ever moved to state 5 once the trial ran out.
         */
        public void setState(int state) { outOfTime |= state == 5; }
        public void render(Graphics g) { }
        public void onEvent(int type, int key) { }
    }

    @BeforeClass
    public static void host() throws Exception {
        HeadlessHost.install();
    }

    @Test
    public void trialRunsOutAfterItsDurationAndNotBefore() throws InterruptedException {
        Loop loop = new Loop();
        Countdown trial = Engine.getCountdown();
        trial.running = true;
        trial.duration = 300;
        trial.elapsed = 0;
        trial.state = 0;
        loop.run();
        // Polls in 10 ms steps, at most 300 of them (about 3 s), so a trial that never ends fails
        // the assertions instead of hanging.
        for (int i = 0; i < 300 && trial.state == 0; ++i) {
            Thread.sleep(10);
        }
        // Pausing stops the loop before the checks.
        loop.pauseApp();
        assertEquals(1, trial.getState());
        assertTrue(loop.outOfTime);
        assertFalse(trial.running);
        assertTrue(trial.elapsed > 300);
        assertTrue(loop.countedWhileRunning > 0 && loop.countedWhileRunning <= 300);
    }

    /** Chooses Buy on a fresh offer, then Back on the billing service's answer: the last result. */
    private static int buy(Countdown trial) {
        assertEquals(0, trial.handleKey(40));
        trial.panel.onKey(FIRE, 0);
        // The second call after the press leaves the offer locked; the third unlocks it.
        assertEquals(0, trial.handleKey(40));
        assertTrue(trial.locked);
        assertEquals(0, trial.handleKey(40));
        assertFalse(trial.locked);
        trial.panel.onKey(FIRE, 0);
        return trial.handleKey(40);
    }

    @Test
    public void unpaidAnswerLeavesTheStateAsItWas() {
        Countdown trial = new Countdown();
        trial.state = 1;
        assertEquals(1, buy(trial));
        assertEquals(1, trial.getState());
        assertNotNull(trial.getTitle());
    }

    @Test
    public void paidAnswerEndsTheOfferWithTheBonus() {
        Countdown trial = new Countdown();
        // Reset in finally so later tests get the unpaid answer even when buy fails.
        Billing.setPaid(true);
        try {
            assertEquals(4, buy(trial));
        } finally {
            Billing.setPaid(false);
        }
        assertEquals(4, trial.getState());
        assertFalse(trial.running);
        assertNull(trial.getTitle());
    }
}
