/* Stand-in for Paper's API: what a mob wears on its head and holds in its main hand. */
package org.bukkit.inventory;

import org.bukkit.Material;

public class EntityEquipment {

    private ItemStack helmet;
    private ItemStack mainHand;

    /** Removes every item. */
    public void clear() {
        helmet = null;
        mainHand = null;
    }

    /** The helmet, an empty AIR stack when there is none. */
    public ItemStack getHelmet() {
        return helmet == null ? new ItemStack(Material.AIR) : helmet;
    }

    public void setHelmet(ItemStack item) {
        helmet = item == null ? null : item.clone();
    }

    public ItemStack getItemInMainHand() {
        return mainHand == null ? new ItemStack(Material.AIR) : mainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        mainHand = item == null ? null : item.clone();
    }
}
