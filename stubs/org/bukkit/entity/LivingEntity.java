/*
 * Stand-in for Paper's API: an entity with health, attributes, potion effects and equipment.
 * Effects run out as ticks pass; sight is checked by a ray trace between the eyes.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public abstract class LivingEntity extends Entity {

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment = new EntityEquipment();
    private double health = 20;
    private boolean invisible;
    private boolean collidable = true;
    private boolean canPickupItems = true;
    private boolean removeWhenFarAway = true;
    private float bodyYaw;

    protected LivingEntity() {
        for (Attribute attribute : Attribute.values()) {
            // Every living entity gets every attribute at its default value here, unlike Paper,
            // where getAttribute gives null for one its type lacks.
            attributes.put(attribute, new AttributeInstance(attribute, attribute.defaultValue()));
        }
    }

    @Override
    public void tick() {
        Iterator<Map.Entry<PotionEffectType, PotionEffect>> it = effects.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PotionEffectType, PotionEffect> entry = it.next();
            PotionEffect effect = entry.getValue();
            // A duration of -1 is dropped on the next tick here, unlike Paper, where it means an
            // effect that never runs out.
            if (effect.getDuration() <= 1) {
                it.remove();
            } else {
                entry.setValue(new PotionEffect(effect.getType(), effect.getDuration() - 1, effect.getAmplifier(),
                        effect.isAmbient(), effect.hasParticles(), effect.hasIcon()));
            }
        }
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getHealth() {
        return health;
    }

    /** Health is kept between 0 and the max health. */
    public void setHealth(double health) {
        // Out-of-range health is clamped here; Paper throws for values below 0 or above max
        // health.
        this.health = Math.max(0, Math.min(health, getAttribute(Attribute.MAX_HEALTH).getValue()));
    }

    public boolean isDead() {
        return health <= 0;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && !isDead();
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // Always replaces and returns true; Paper merges with an existing effect of the type.
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isCollidable() {
        return collidable;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public boolean getCanPickupItems() {
        return canPickupItems;
    }

    public void setCanPickupItems(boolean canPickupItems) {
        this.canPickupItems = canPickupItems;
    }

    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }

    public void setRemoveWhenFarAway(boolean removeWhenFarAway) {
        this.removeWhenFarAway = removeWhenFarAway;
    }

    public float getBodyYaw() {
        return bodyYaw;
    }

    public void setBodyYaw(float bodyYaw) {
        this.bodyYaw = bodyYaw;
    }

    public double getEyeHeight() {
        return height() * 0.85;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    /** Whether no solid block stands between this entity's eyes and the other's. */
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) {
            return false;
        }
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity living ? living.getEyeLocation()
                : other.getLocation().add(0, other.height() / 2, 0);
        Vector direction = to.toVector().subtract(from.toVector());
        double distance = direction.length();
        return distance < 1.0E-4 || getWorld().rayTraceBlocks(from, direction, distance,
                FluidCollisionMode.NEVER, true) == null;
    }
}
