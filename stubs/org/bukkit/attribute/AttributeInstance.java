/* Stand-in for Paper's API: one attribute of an entity, its base value and its modifiers. */
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class AttributeInstance {

    private final Attribute attribute;
    private double baseValue;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    /**
     * The base plus every ADD_NUMBER amount, times (1 + the sum of the ADD_SCALAR amounts), times
     * (1 + amount) for each MULTIPLY_SCALAR_1. Max health never drops below 1, anything else
     * never below 0.
     */
    public double getValue() {
        double added = baseValue;
        double scalar = 1;
        double factor = 1;
        for (AttributeModifier m : modifiers.values()) {
            switch (m.getOperation()) {
                case ADD_NUMBER -> added += m.getAmount();
                case ADD_SCALAR -> scalar += m.getAmount();
                case MULTIPLY_SCALAR_1 -> factor *= 1 + m.getAmount();
            }
        }
        return Math.max(attribute == Attribute.MAX_HEALTH ? 1 : 0, added * scalar * factor);
    }

    /** The modifier with the key, or null when there is none. */
    public AttributeModifier getModifier(NamespacedKey key) {
        return modifiers.get(key);
    }

    public Collection<AttributeModifier> getModifiers() {
        return new ArrayList<>(modifiers.values());
    }

    /** Adds a modifier that is not saved with the entity; only one modifier per key. */
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.getKey())) {
            throw new IllegalArgumentException("Modifier " + modifier.getKey() + " is already applied");
        }
        modifiers.put(modifier.getKey(), modifier);
    }

    public void removeModifier(NamespacedKey key) {
        modifiers.remove(key);
    }
}
