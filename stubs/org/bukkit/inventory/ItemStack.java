/* Stand-in for Paper's API: a stack of items of one material, with optional meta. */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemStack implements Cloneable {

    // Tags for the value types in serialized persistent data.
    private static final byte TAG_STRING = 0;
    private static final byte TAG_BYTE = 1;
    private static final byte TAG_INTEGER = 2;

    private Material type;
    private int amount;
    /** Null while the stack has no meta beyond the defaults. */
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** True for air or a stack with no items left. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta (fresh default meta when none is set); null for air, which has none. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new ItemMeta() : meta.clone();
    }

    /** Stores a copy of the meta; null or default meta leaves the stack without meta. */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null || meta.equals(new ItemMeta()) ? null : meta.clone();
        // This always returns true, even when meta is set on air; Paper returns false when the
        // meta does not suit the material.
        return true;
    }

    /** Edits the meta in place; false for air, which has no meta. */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        ItemMeta edited = getItemMeta();
        if (edited == null) {
            return false;
        }
        consumer.accept(edited);
        return setItemMeta(edited);
    }

    /** Removes one item; a stack of one becomes empty. */
    public ItemStack subtract() {
        amount--;
        return this;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /** Same material and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return amount + " x " + type + (meta == null ? "" : " (with meta)");
    }

    // === [ Serialization ] ===

    /** Writes the stacks (null entries allowed) to bytes that deserializeItemsFromBytes reads back. */
    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        // The bytes follow a layout of this stub's own, not Paper's, which stores each stack as
        // the game's item data. Only the material, amount, item name, lore, maximum stack size and
        // STRING, BYTE or INTEGER tags are kept, so bytes from either side cannot be read by the
        // other.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack item : items) {
                out.writeBoolean(item != null);
                if (item != null) {
                    writeString(out, item.type.name());
                    out.writeInt(item.amount);
                    out.writeBoolean(item.meta != null);
                    if (item.meta != null) {
                        writeMeta(out, item.meta);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads stacks written by serializeItemsAsBytes. */
    public static ItemStack[] deserializeItemsFromBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                if (in.readBoolean()) {
                    ItemStack item = new ItemStack(Material.valueOf(readString(in)), in.readInt());
                    if (in.readBoolean()) {
                        item.meta = readMeta(in);
                    }
                    items[i] = item;
                }
            }
            return items;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeMeta(DataOutputStream out, ItemMeta meta) throws IOException {
        // Components are written as MiniMessage text; strings use writeInt + UTF-8 bytes because
        // writeUTF caps a string at 64 KB.
        writeComponent(out, meta.itemName());
        List<Component> lore = meta.lore();
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) {
            for (Component line : lore) {
                writeComponent(out, line);
            }
        }
        out.writeBoolean(meta.getMaxStackSize() != null);
        if (meta.getMaxStackSize() != null) {
            out.writeInt(meta.getMaxStackSize());
        }
        PersistentDataContainer data = meta.getPersistentDataContainer();
        out.writeInt(data.getKeys().size());
        for (NamespacedKey key : data.getKeys()) {
            writeString(out, key.toString());
            String text = data.get(key, PersistentDataType.STRING);
            Byte b = data.get(key, PersistentDataType.BYTE);
            if (text != null) {
                out.writeByte(TAG_STRING);
                writeString(out, text);
            } else if (b != null) {
                out.writeByte(TAG_BYTE);
                out.writeByte(b);
            } else {
                out.writeByte(TAG_INTEGER);
                out.writeInt(data.get(key, PersistentDataType.INTEGER));
            }
        }
    }

    private static ItemMeta readMeta(DataInputStream in) throws IOException {
        ItemMeta meta = new ItemMeta();
        meta.itemName(readComponent(in));
        int loreSize = in.readInt();
        if (loreSize >= 0) {
            List<Component> lore = new ArrayList<>();
            for (int i = 0; i < loreSize; i++) {
                lore.add(readComponent(in));
            }
            meta.lore(lore);
        }
        if (in.readBoolean()) {
            meta.setMaxStackSize(in.readInt());
        }
        PersistentDataContainer data = meta.getPersistentDataContainer();
        int entries = in.readInt();
        for (int i = 0; i < entries; i++) {
            NamespacedKey key = NamespacedKey.fromString(readString(in));
            switch (in.readByte()) {
                case TAG_STRING -> data.set(key, PersistentDataType.STRING, readString(in));
                case TAG_BYTE -> data.set(key, PersistentDataType.BYTE, in.readByte());
                default -> data.set(key, PersistentDataType.INTEGER, in.readInt());
            }
        }
        return meta;
    }

    private static void writeComponent(DataOutputStream out, Component component) throws IOException {
        out.writeBoolean(component != null);
        if (component != null) {
            writeString(out, MiniMessage.miniMessage().serialize(component));
        }
    }

    private static Component readComponent(DataInputStream in) throws IOException {
        return in.readBoolean() ? MiniMessage.miniMessage().deserialize(readString(in)) : null;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }
}
