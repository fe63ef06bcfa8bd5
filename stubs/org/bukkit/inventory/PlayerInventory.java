/*
 * Stand-in for Paper's API: a player's 41 slots. 0-35 are storage (0-8 the hotbar), 36-39 the
 * armour from feet to head, and 40 the off hand.
 */
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

public class PlayerInventory {

    private static final int SIZE = 41;
    private static final int OFF_HAND = 40;

    /** Null where a slot is empty. */
    private final ItemStack[] slots = new ItemStack[SIZE];
    private int heldSlot;

    /** The stack in the slot (live, not a copy), or null when the slot is empty. */
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    /** Puts a copy of the stack in the slot; null or an empty stack clears it. */
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.isEmpty() ? null : item.clone();
    }

    /** The stack in the equipment slot, an empty AIR stack when there is none. */
    public ItemStack getItem(EquipmentSlot slot) {
        return orAir(slots[index(slot)]);
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(index(slot), item);
    }

    public ItemStack getItemInMainHand() {
        return orAir(slots[heldSlot]);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    /** The selected hotbar slot, 0 to 8. */
    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Held slot must be 0-8: " + slot);
        }
        heldSlot = slot;
    }

    /** All 41 slots, null where empty. */
    public ItemStack[] getContents() {
        return Arrays.copyOf(slots, SIZE);
    }

    /** Replaces every slot; slots past the end of the array are cleared. */
    public void setContents(ItemStack[] items) {
        for (int i = 0; i < SIZE; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> OFF_HAND;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case BODY -> throw new IllegalArgumentException("A player has no body slot");
        };
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
