/* Stand-in for Paper's API: the attributes the plug-in reads or changes. */
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20.0),
    JUMP_STRENGTH(0.42),
    FOLLOW_RANGE(16.0),
    MOVEMENT_SPEED(0.1);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The vanilla base value for a player or mob (a skeleton's follow range of 32 is the caller's to set). */
    public double defaultValue() {
        return defaultValue;
    }
}
