/* Stand-in for Paper's API: the slots in which an attribute modifier is active. */
package org.bukkit.inventory;

public final class EquipmentSlotGroup {

    /** Active whatever slot the item is in. */
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any");

    private final String name;

    private EquipmentSlotGroup(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
