/* Stand-in for Paper's API: how a scoreboard shows score numbers. */
package io.papermc.paper.scoreboard.numbers;

public final class NumberFormat {

    private static final NumberFormat BLANK = new NumberFormat(false);
    private static final NumberFormat NO_STYLE = new NumberFormat(true);

    private final boolean shown;

    private NumberFormat(boolean shown) {
        this.shown = shown;
    }

    /** Shows no number at all. */
    public static NumberFormat blank() {
        return BLANK;
    }

    /** Shows the plain number without colour. */
    public static NumberFormat noStyle() {
        return NO_STYLE;
    }

    /** The text shown for a score: empty for blank, the number otherwise. */
    public String format(int score) {
        return shown ? Integer.toString(score) : "";
    }
}
