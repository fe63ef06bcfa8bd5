/* Stand-in for Paper's API: the name, lore, stack size and tags of an item. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {

    private Component itemName;
    private List<Component> lore;
    private Integer maxStackSize;
    private PersistentDataContainer data = new PersistentDataContainer();

    /** Sets the item's base name; null removes it. */
    public void itemName(Component name) {
        this.itemName = name;
    }

    /** The item's base name, or null when none is set. */
    public Component itemName() {
        return itemName;
    }

    /** Sets the lore lines; null removes them. */
    public void lore(List<? extends Component> lines) {
        this.lore = lines == null ? null : new ArrayList<>(lines);
    }

    /** A copy of the lore lines, or null when none are set. */
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** Sets the maximum stack size; null goes back to the material's default. */
    public void setMaxStackSize(Integer max) {
        this.maxStackSize = max;
    }

    /** The maximum stack size, or null when the material's default applies. */
    public Integer getMaxStackSize() {
        return maxStackSize;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** A copy that shares nothing mutable with this meta. */
    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.itemName = itemName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.maxStackSize = maxStackSize;
        copy.data = data.copy();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta other && Objects.equals(itemName, other.itemName)
                && Objects.equals(lore, other.lore) && Objects.equals(maxStackSize, other.maxStackSize)
                && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemName, lore, maxStackSize, data);
    }
}
