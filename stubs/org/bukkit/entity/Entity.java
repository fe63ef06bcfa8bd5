/*
 * Stand-in for Paper's API: an entity in a stand-in world. It keeps its position, facing, tags and
 * flags; its bounding box has its kind's width and height. remove takes it out of the world, after
 * which isValid is false.
 */
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public abstract class Entity {

    private int entityId;
    private UUID uniqueId = UUID.randomUUID();
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private boolean added;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private boolean persistent = true;
    private boolean invulnerable;
    private boolean silent;
    private boolean gravity = true;
    private boolean customNameVisible;
    private Component customName;
    private Vector velocity = new Vector();
    private float fallDistance;
    private int fireTicks;

    /** Gives a new entity its id, world and position; the world calls this before adding it. */
    public void place(int entityId, World world, Location at) {
        this.entityId = entityId;
        this.world = world;
        moveTo(at);
    }

    /** Moves the entity, with no event. */
    public void moveTo(Location at) {
        if (at.getWorld() != null && at.getWorld() != world) {
            if (added) {
                world.removeEntity(this);
                at.getWorld().add(this);
            }
            world = at.getWorld();
        }
        x = at.getX();
        y = at.getY();
        z = at.getZ();
        yaw = at.getYaw();
        pitch = at.getPitch();
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    /** One game tick; kinds that move or change over time override this. */
    public void tick() {
    }

    /** How wide the kind's bounding box is. */
    public double width() {
        return 0.6;
    }

    /** How tall the kind's bounding box is. */
    public double height() {
        return 1.8;
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    protected void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Server getServer() {
        return world.getServer();
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public boolean teleport(Location to) {
        moveTo(to);
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) {
        return CompletableFuture.completedFuture(teleport(to));
    }

    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void remove() {
        if (added) {
            world.removeEntity(this);
        }
    }

    public boolean isValid() {
        return added;
    }

    public BoundingBox getBoundingBox() {
        double half = width() / 2;
        return new BoundingBox(x - half, y, z - half, x + half, y + height(), z + half);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean hasGravity() {
        return gravity;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component customName) {
        this.customName = customName;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    /** Plays an animation of this entity; the stand-in world has no one watching it. */
    public void playEffect(EntityEffect effect) {
    }

    /** The custom name as plain text, or the kind's name. */
    public String getName() {
        return customName == null ? getClass().getSimpleName()
                : PlainTextComponentSerializer.plainText().serialize(customName);
    }
}
