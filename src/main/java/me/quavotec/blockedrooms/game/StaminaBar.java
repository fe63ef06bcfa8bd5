/*
 * Tracks a 0..1 sprint stamina value that is advanced once per game tick by tick, which reports
 * when the exhausted flag flips so a caller can react only to changes. Rates are per tick, derived
 * from seconds at 20 ticks per second, and boost overrides drain and rest for a countdown of
 * ticks.
 */
package me.quavotec.blockedrooms.game;

/// Sprint stamina. While sprinting it drains steadily; once empty it is exhausted until it has
/// rested for the rest period and stamina has climbed back to the unlock threshold. Boosts pause
/// everything and keep the bar full.
final class StaminaBar {
    private final double drainPerTick;
    private final double refillPerTick;
    private final int restTicks;
    private final double unlockAt;

    private double value = 1.0;
    private int rested;
    private boolean exhausted;
    private int boostTicks;

    StaminaBar(double sprintSeconds, double refillSeconds, double restSeconds, double unlockAt) {
        // Seconds become per-tick fractions: 5 sprint seconds is 100 ticks, so 0.01 drains each
        // tick. The 0.05 floor keeps zero or negative seconds from dividing by zero.
        this.drainPerTick = 1.0 / Math.max(0.05, sprintSeconds * 20.0);
        this.refillPerTick = 1.0 / Math.max(0.05, refillSeconds * 20.0);
        this.restTicks = (int) Math.round(restSeconds * 20.0);
        this.unlockAt = Math.max(0, Math.min(1, unlockAt));
    }

    /// Fills the bar and keeps it full for at least the given number of ticks.
    void boost(int ticks) {
        this.boostTicks = Math.max(this.boostTicks, ticks);
        this.value = 1;
        this.exhausted = false;
    }

    int boostTicks() {
        return boostTicks;
    }

    /// Advances one tick; returns true when the exhausted state flipped.
    boolean tick(boolean sprinting) {
        boolean wasExhausted = exhausted;
        if (boostTicks > 0) {
            boostTicks--;
            value = 1;
            exhausted = false;
            rested = 0;
            // Boost ticks skip drain, rest and refill entirely, and exhaustion is cleared here. A
            // flip is therefore reported exactly when the bar entered this tick exhausted.
            return wasExhausted;
        }
        if (sprinting) {
            // Sprinting restarts the rest countdown, even while exhausted and not draining.
            rested = 0;
            if (!exhausted) {
                value -= drainPerTick;
                if (value <= 0) {
                    value = 0;
                    exhausted = true;
                }
            }
        } else {
            // The first restTicks idle ticks only count. Refill starts after that: refillSeconds 4
            // adds 0.0125 per tick, so unlockAt 0.5 is reached 40 ticks after the rest ends from
            // empty.
            if (rested < restTicks) {
                rested++;
            } else {
                value = Math.min(1, value + refillPerTick);
            }
            if (exhausted && value >= unlockAt) {
                exhausted = false;
            }
        }
        return wasExhausted != exhausted;
    }

    double value() {
        return value;
    }

    boolean exhausted() {
        return exhausted;
    }
}
