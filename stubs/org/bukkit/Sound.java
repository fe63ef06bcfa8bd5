/* Stand-in for Paper's API: the sounds the plug-in plays, each with its resource key. */
package org.bukkit;

import java.util.Locale;

public enum Sound {
    BLOCK_AMETHYST_BLOCK_CHIME, BLOCK_BARREL_OPEN, BLOCK_BEACON_POWER_SELECT, BLOCK_NOTE_BLOCK_BASEDRUM,
    BLOCK_NOTE_BLOCK_HAT, ENTITY_ENDERMAN_TELEPORT, ENTITY_GENERIC_DRINK, ENTITY_GENERIC_EAT, ENTITY_PLAYER_BURP,
    ENTITY_SKELETON_AMBIENT, ENTITY_SKELETON_DEATH, ENTITY_VILLAGER_NO, ITEM_TOTEM_USE, UI_TOAST_CHALLENGE_COMPLETE;

    /** The sound's key as a resource pack names it, e.g. entity.skeleton.death. */
    public String key() {
        return name().toLowerCase(Locale.ROOT).replace('_', '.');
    }
}
