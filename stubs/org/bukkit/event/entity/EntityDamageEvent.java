/* Stand-in for Paper's API: an entity is about to take damage; the final damage is what is left after Resistance. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EntityDamageEvent extends EntityEvent implements Cancellable {

    /** What causes the damage. */
    public enum DamageCause {
        CUSTOM, ENTITY_ATTACK, FALL, PROJECTILE, VOID
    }

    private final DamageCause cause;
    private double damage;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        super(entity);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    /** The damage less 20% for each Resistance level; the void ignores Resistance. */
    public double getFinalDamage() {
        if (cause != DamageCause.VOID && entity instanceof LivingEntity living) {
            PotionEffect resistance = living.getPotionEffect(PotionEffectType.RESISTANCE);
            if (resistance != null) {
                return damage * Math.max(0, 1 - 0.2 * (resistance.getAmplifier() + 1));
            }
        }
        return damage;
    }
}
