/**
 * Stand-in for the operator's billing service that sells the full game (not part of this game).
 * Countdown asks it when the player chooses to buy on an offer screen. It answers unpaid; only a
 * test's own call to setPaid changes that answer.
 */
public final class Billing {

    private static boolean paid;

    /** Asks for the purchase of the full game; true when it was paid. */
    static boolean purchase() {
        return paid;
    }

    /** Sets the answer that purchase gives; for tests only. */
    static void setPaid(boolean answer) {
        paid = answer;
    }
}
