/* Stand-in for Paper's API: how a scoreboard shows score numbers; the blank format shows none. */
package io.papermc.paper.scoreboard.numbers;

public final class NumberFormat {

    private static final NumberFormat BLANK = new NumberFormat();

    private NumberFormat() {
    }

    /** Shows no number at all. */
    public static NumberFormat blank() {
        return BLANK;
    }
}
