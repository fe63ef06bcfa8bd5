/*
 * Works out how many skeletons, mimics and armour stands a round spawns from the maze area, the
 * round's position in the match, and the density rules. Example: area 400, 40 blocks per monster,
 * growth 1 and round 3 of 5 give progress 0.5 and a total of 15. With an armour stand share of
 * 0.2, that gives 2 stands. With a mimic share going from 0.1 to 0.3, that gives 3 mimics, so 10
 * skeletons are left.
 */
package me.quavotec.blockedrooms.game;

/**
 * How many monsters of each kind one round spawns, scaled by maze area and round progress.
 */
public record SpawnPlan(int skeletons, int mimics, int armorStands) {

    /**
     * The density rules of this plan.
     */
    public record Rules(double squareBlocksPerMonster, double growth, double mimicShareStart,
                        double mimicShareEnd, double armorStandShare) {}

    /**
     * @param squareBlocks maze area
     * @param round        1-based round index; the first round spawns only skeletons
     * @param rounds       how many rounds the match has
     */
    public static SpawnPlan forRound(long squareBlocks, int round, int rounds, Rules rules) {
        // progress goes from 0 at round 1 to 1 at the last round and is clamped to that range; a
        // match with one round counts as finished.
        double progress = rounds <= 1 ? 1.0 : Math.max(0, Math.min(1, (round - 1) / (double) (rounds - 1)));
        // The divisor is at least 1, so a zero or negative setting cannot divide by zero.
        double perArea = squareBlocks / Math.max(1.0, rules.squareBlocksPerMonster());
        // A negative growth is treated as 0, and every round spawns at least one monster.
        int total = (int) Math.max(1L, Math.round(perArea * (1.0 + Math.max(0.0, rules.growth()) * progress)));
        // Round 0 or below also gets skeletons only.
        if (round <= 1) {
            return new SpawnPlan(total, 0, 0);
        }
        // at least one monster is never turned into an armour stand, however small the maze is
        int armorStands = (int) Math.round(total * rules.armorStandShare() * progress);
        armorStands = Math.max(0, Math.min(armorStands, total - 1));
        double mimicShare = rules.mimicShareStart() + (rules.mimicShareEnd() - rules.mimicShareStart()) * progress;
        int mimics = (int) Math.max(0, Math.round(total * mimicShare));
        // mimics never outnumber the skeletons
        mimics = Math.min(mimics, (total - armorStands) / 2);
        return new SpawnPlan(total - armorStands - mimics, mimics, armorStands);
    }

    /**
     * Always equals the total computed in forRound, since the three counts are split from it.
     */
    public int total() {
        return skeletons + mimics + armorStands;
    }
}
