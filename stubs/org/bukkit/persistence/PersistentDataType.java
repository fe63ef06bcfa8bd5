/* Stand-in for Paper's API: the kinds of value a PersistentDataContainer can hold. */
package org.bukkit.persistence;

/**
 * A value type for persistent data. Only the built-in constants exist, and each stores its value
 * as is, so the primitive and complex types are the same.
 */
public final class PersistentDataType<P, C> {

    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>("STRING");
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>("BYTE");
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>("INTEGER");

    private final String name;

    private PersistentDataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
