/* Stand-in for Paper's API: the block and item types the plug-in and its config use. */
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    // Blocks
    AIR(true),
    CAVE_AIR(true),
    LIGHT(true),
    STONE(true),
    GLASS(true),
    GLOWSTONE(true),
    OAK_PLANKS(true),
    STONE_BRICKS(true),
    QUARTZ_BLOCK(true),
    SMOOTH_QUARTZ(true),
    SANDSTONE(true),
    SMOOTH_SANDSTONE(true),
    TERRACOTTA(true),
    YELLOW_TERRACOTTA(true),
    WHITE_CONCRETE(true),
    SEA_LANTERN(true),
    SNOW_BLOCK(true),
    BARREL(true),
    BROWN_MUSHROOM(true),
    SKELETON_SKULL(true),
    // Items that cannot be placed
    SUGAR(false),
    BREAD(false),
    ENDER_PEARL(false),
    GHAST_TEAR(false),
    TOTEM_OF_UNDYING(false),
    WOODEN_SWORD(false),
    SNOWBALL(false),
    DIAMOND(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }

    /** A block that stops movement and sight: every block but the air kinds and LIGHT. */
    public boolean isSolid() {
        return block && !isAir() && this != LIGHT;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /**
     * Finds a material by name, ignoring case, an optional "minecraft:" prefix, and spaces or
     * dashes in place of underscores; null when no material has that name.
     */
    public static Material matchMaterial(String name) {
        String filtered = name.trim().toLowerCase(Locale.ROOT);
        if (filtered.startsWith(NamespacedKey.MINECRAFT + ":")) {
            filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        filtered = filtered.replace(' ', '_').replace('-', '_').toUpperCase(Locale.ROOT);
        for (Material m : values()) {
            if (m.name().equals(filtered)) {
                return m;
            }
        }
        return null;
    }
}
