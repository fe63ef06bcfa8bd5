/*
 * Builds shop items and chooses which ones are offered, reading prices, durations and weights from
 * plugin.settings().pickups(). create gives each stack its configured name and lore, a maximum
 * stack size of 1, and the id tag that ShopItem.of reads back. pick draws offers at random using
 * the configured weights. giveToHotbar puts a built stack into the player's first free hotbar
 * slot.
 */
package me.quavotec.blockedrooms.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.quavotec.blockedrooms.BlockedRooms;
import me.quavotec.blockedrooms.Messages;
import me.quavotec.blockedrooms.Settings;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;

/** Builds shop items and rolls which ones are offered. */
public final class ShopItems {

    private final BlockedRooms plugin;
    private final Random random = new Random();

    public ShopItems(BlockedRooms plugin) {
        this.plugin = plugin;
    }

    /** Builds a fresh, tagged single stack of the item with its name and lore. */
    public ItemStack create(ShopItem item) {
        Settings.PickupSettings pickups = plugin.settings().pickups();
        // Only CRYSTAL and BACKSHROOM have their own durations; every other item uses
        // energySeconds.
        int time = switch (item) {
            case CRYSTAL -> pickups.crystalSeconds();
            case BACKSHROOM -> pickups.backshroomSeconds();
            default -> pickups.energySeconds();
        };
        // The same three placeholders are passed for every item, and each message uses only the
        // ones it needs.
        TagResolver[] placeholders = new TagResolver[] {
                Messages.ph("seconds", time),
                Messages.ph("level", roman(pickups.crystalLevel())),
                Messages.ph("darkness", pickups.backshroomDarknessSeconds())
        };
        ItemStack stack = new ItemStack(item.material());
        stack.editMeta(meta -> {
            meta.itemName(name(item));
            List<Component> lore = new ArrayList<>();
            // lore is not italic unless the message sets it
            for (Component line : plugin.messages().lines("items." + item.id() + ".lore", placeholders)) {
                lore.add(line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            }
            meta.lore(lore);
            // A maximum stack size of 1 keeps two copies from merging into one slot.
            meta.setMaxStackSize(1);
            meta.getPersistentDataContainer().set(ShopItem.TAG, PersistentDataType.STRING, item.id());
        });
        return stack;
    }

    public Component name(ShopItem item) {
        int level = plugin.settings().pickups().crystalLevel();
        return plugin.messages().get("items." + item.id() + ".name",
                Messages.ph("level", roman(level)));
    }

    /** Puts the stack into the first empty hotbar slot; false if there is none. */
    public static boolean giveToHotbar(Player player, ItemStack stack) {
        PlayerInventory inventory = player.getInventory();
        // Slots 0 to 8 are the hotbar. The given stack itself is placed, and the rest of the
        // inventory is not searched.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack there = inventory.getItem(slot);
            if (there == null || there.isEmpty()) {
                inventory.setItem(slot, stack);
                return true;
            }
        }
        return false;
    }

    /** Draws with repetition, weighted by the configured offer weights. */
    List<ShopItem> pick(int count) {
        Settings.PickupSettings pickups = plugin.settings().pickups();
        int total = 0;
        for (ShopItem item : ShopItem.values()) {
            total += pickups.offer(item).weight();
        }
        List<ShopItem> picked = new ArrayList<>();
        // When the total weight is 0 the loop never runs, so the result is empty.
        for (int i = 0; i < count && total > 0; i++) {
            // Example: with weights 3,3,2,2,1,1,1 the total is 13. A roll of 7 becomes 4 after
            // CRYSTAL, 1 after ENERGY_SHOT and -1 after TELEPORTER, so TELEPORTER is picked.
            int roll = random.nextInt(total);
            for (ShopItem item : ShopItem.values()) {
                roll -= pickups.offer(item).weight();
                if (roll < 0) {
                    picked.add(item);
                    break;
                }
            }
        }
        return picked;
    }

    static String roman(int level) {
        String[] numerals = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Levels 1 to 10 become numerals; any other value, such as 0 or 12, is shown as a plain
        // number.
        return level >= 1 && level <= numerals.length ? numerals[level - 1] : String.valueOf(level);
    }
}
