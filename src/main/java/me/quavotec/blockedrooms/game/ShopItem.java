/*
 * Enumerates the shop items, each with a config id, a display material, a default price and a
 * default weight. The id is also written into a stack's persistent data under TAG, which is how
 * of() maps a stack back to its entry. Pricing and offer chances in ShopItems are read from
 * settings, not from these defaults.
 */
package me.quavotec.blockedrooms.game;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** Every item the shop can offer, with its default price and weight. */
public enum ShopItem {

    /**
     * The arguments are id, material, default price and default weight; a higher weight makes the
     * item more likely to be offered.
     */
    CRYSTAL("crystal", Material.SUGAR, 20, 3),
    ENERGY_SHOT("energy-shot", Material.BREAD, 20, 3),
    TELEPORTER("teleporter", Material.ENDER_PEARL, 30, 2),
    REVIVE("revive", Material.GHAST_TEAR, 30, 2),
    TOTEM("totem", Material.TOTEM_OF_UNDYING, 40, 1),
    WOODEN_SWORD("wooden-sword", Material.WOODEN_SWORD, 40, 1),
    BACKSHROOM("backshroom", Material.BROWN_MUSHROOM, 50, 1);

    /**
     * Holds the item id as a string in the item meta's persistent data.
     */
    static final NamespacedKey TAG = new NamespacedKey("brooms", "item");

    private final String id;
    private final Material material;
    private final int defaultPrice;
    private final int defaultWeight;

    ShopItem(String id, Material material, int defaultPrice, int defaultWeight) {
        this.id = id;
        this.material = material;
        this.defaultPrice = defaultPrice;
        this.defaultWeight = defaultWeight;
    }

    public String id() {
        return id;
    }

    public Material material() {
        return material;
    }

    public int defaultPrice() {
        return defaultPrice;
    }

    public int defaultWeight() {
        return defaultWeight;
    }

    /** Identifies which item a stack is, null if it is none. */
    static ShopItem of(ItemStack stack) {
        // A null or empty stack, or one without meta, can never carry the tag.
        if (stack == null || stack.isEmpty() || !stack.hasItemMeta()) {
            return null;
        }
        // A missing tag gives null, which equals no id, so an untagged stack also returns null.
        String id = stack.getItemMeta().getPersistentDataContainer().get(TAG, PersistentDataType.STRING);
        for (ShopItem item : values()) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }
}
