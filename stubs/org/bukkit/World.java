/*
 * Stand-in for Paper's API: a world that keeps the blocks set in it (everything else is air), its
 * entities and the plugin chunk tickets. Chunks load at once. Entities spawn through spawn, whose
 * consumer runs before the entity is added; living ones fire a CreatureSpawnEvent first. Ray
 * traces walk the stored blocks, air and light passing. tick advances every entity one tick.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {

    private final Server server;
    private final String name;
    private final int minHeight;
    private final int maxHeight;
    private final Location spawn;
    private final Map<Long, Material> blocks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();

    public World(Server server, String name, int minHeight, int maxHeight, double spawnX, double spawnY, double spawnZ) {
        this.server = server;
        this.name = name;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.spawn = new Location(this, spawnX, spawnY, spawnZ);
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return minHeight;
    }

    /** Exclusive: the highest block sits at getMaxHeight() - 1. */
    public int getMaxHeight() {
        return maxHeight;
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public Server getServer() {
        return server;
    }

    // --- blocks ---

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        if (y < minHeight || y >= maxHeight) {
            return;
        }
        if (type == Material.AIR) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), type);
        }
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /**
     * The first solid block along the ray within maxDistance, or null. Walks the ray in steps of
     * 0.05 blocks; air and light never stop it, and the world holds no fluids.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassable) {
        Vector step = direction.clone().normalize().multiply(0.05);
        double x = start.getX();
        double y = start.getY();
        double z = start.getZ();
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.05) {
            int bx = (int) Math.floor(x);
            int by = (int) Math.floor(y);
            int bz = (int) Math.floor(z);
            if (typeAt(bx, by, bz).isSolid()) {
                return new RayTraceResult(new Vector(x, y, z), getBlockAt(bx, by, bz));
            }
            x += step.getX();
            y += step.getY();
            z += step.getZ();
        }
        return null;
    }

    // --- chunks ---

    public CompletableFuture<Chunk> getChunkAtAsync(int cx, int cz, boolean generate) {
        return CompletableFuture.completedFuture(new Chunk(this, cx, cz));
    }

    public boolean addPluginChunkTicket(int cx, int cz, Plugin plugin) {
        return tickets.computeIfAbsent(chunkKey(cx, cz), key -> new HashSet<>()).add(plugin);
    }

    public boolean removePluginChunkTicket(int cx, int cz, Plugin plugin) {
        Set<Plugin> holders = tickets.get(chunkKey(cx, cz));
        if (holders == null || !holders.remove(plugin)) {
            return false;
        }
        if (holders.isEmpty()) {
            tickets.remove(chunkKey(cx, cz));
        }
        return true;
    }

    /** The chunks each plugin holds a ticket for. */
    public Map<Plugin, Collection<Chunk>> getPluginChunkTickets() {
        Map<Plugin, Collection<Chunk>> byPlugin = new HashMap<>();
        for (Map.Entry<Long, Set<Plugin>> entry : tickets.entrySet()) {
            int cx = (int) (entry.getKey() >> 32);
            int cz = (int) (long) entry.getKey();
            for (Plugin plugin : entry.getValue()) {
                byPlugin.computeIfAbsent(plugin, p -> new ArrayList<>()).add(new Chunk(this, cx, cz));
            }
        }
        return byPlugin;
    }

    private static long chunkKey(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    // --- entities ---

    /** Spawns a plugin's entity: the consumer configures it before it is added to the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> function) {
        return spawn(at, type, function, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    /**
     * Spawns an entity for the given reason; a living one is added only when its CreatureSpawnEvent
     * isn't cancelled.
     */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> function,
                                      CreatureSpawnEvent.SpawnReason reason) {
        T entity;
        try {
            entity = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't spawn a " + type.getSimpleName(), e);
        }
        entity.place(server.nextEntityId(), this, at);
        if (function != null) {
            function.accept(entity);
        }
        if (entity instanceof LivingEntity living && !(entity instanceof Player)) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return entity;
            }
        }
        add(entity);
        return entity;
    }

    /** Adds an entity that is already placed in this world. */
    public void add(Entity entity) {
        entities.put(entity.getEntityId(), entity);
        entity.setAdded(true);
    }

    /** Takes an entity out of this world. */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getEntityId());
        entity.setAdded(false);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    /** The entity with this id, or null. */
    public Entity entity(int id) {
        return entities.get(id);
    }

    /** One game tick for every entity in this world. */
    public void tick() {
        for (Entity entity : getEntities()) {
            if (entity.isValid()) {
                entity.tick();
            }
        }
    }

    // --- effects, printed for the console ---

    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ) {
        spawnParticle(particle, at, count, offsetX, offsetY, offsetZ, 0);
    }

    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ,
                              double extra) {
        server.print(String.format(Locale.ROOT, "[%s] %d %s particles at %.1f %.1f %.1f", name, count,
                particle.name().toLowerCase(Locale.ROOT), at.getX(), at.getY(), at.getZ()));
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.print(String.format(Locale.ROOT, "[%s] sound %s at %.1f %.1f %.1f", name, sound.key(),
                at.getX(), at.getY(), at.getZ()));
    }
}
