/* Stand-in for Paper's API: lookup of game objects by key. */
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> {

    /** Every potion effect type. */
    Registry<PotionEffectType> EFFECT = of(PotionEffectType.SPEED, PotionEffectType.SLOWNESS,
            PotionEffectType.JUMP_BOOST, PotionEffectType.REGENERATION, PotionEffectType.RESISTANCE,
            PotionEffectType.INVISIBILITY, PotionEffectType.NIGHT_VISION, PotionEffectType.DARKNESS);

    /** The entry with the key, or null when there is none. */
    T get(NamespacedKey key);

    @SafeVarargs
    private static <T extends Keyed> Registry<T> of(T... entries) {
        Map<NamespacedKey, T> byKey = new HashMap<>();
        for (T entry : entries) {
            byKey.put(entry.getKey(), entry);
        }
        return byKey::get;
    }
}
