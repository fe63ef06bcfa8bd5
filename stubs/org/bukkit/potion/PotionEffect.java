/* Stand-in for Paper's API: an effect type with its duration, level and display flags. */
package org.bukkit.potion;

import java.util.Objects;

public class PotionEffect {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    /** An effect that is not ambient and shows particles and an icon. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
                        boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() {
        return type;
    }

    /** The length in ticks. */
    public int getDuration() {
        return duration;
    }

    /** The level minus one, so 0 is level I. */
    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean hasParticles() {
        return particles;
    }

    public boolean hasIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionEffect other && type.equals(other.type) && duration == other.duration
                && amplifier == other.amplifier && ambient == other.ambient && particles == other.particles
                && icon == other.icon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() {
        return type + ":" + duration + "t-x" + amplifier + (ambient ? " ambient" : "")
                + (particles ? "" : " no-particles") + (icon ? "" : " no-icon");
    }
}
