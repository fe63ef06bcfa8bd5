/*
 * Saves what joining a game changes about a player, and gives it back when they leave. capture
 * writes one YAML file per player into the plugin's snapshots folder before PlayerRules.prepare
 * wipes them; restore applies that file and deletes it. Because the file outlives a crash or a
 * restart, restore also runs on every join and on enable, and without a file it changes nothing.
 */
package me.quavotec.blockedrooms.game;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import me.quavotec.blockedrooms.BlockedRooms;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A player's own state from before they joined, kept on disk until they get it back. */
public final class PlayerSnapshots {

    private final BlockedRooms plugin;
    private final File folder;

    public PlayerSnapshots(BlockedRooms plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "snapshots");
    }

    /** Saves the player's location, game mode, inventory, health, food, XP, effects and flight. */
    public void capture(Player player) {
        YamlConfiguration yaml = new YamlConfiguration();
        Location at = player.getLocation();
        yaml.set("location.world", at.getWorld().getName());
        yaml.set("location.x", at.getX());
        yaml.set("location.y", at.getY());
        yaml.set("location.z", at.getZ());
        yaml.set("location.yaw", (double) at.getYaw());
        yaml.set("location.pitch", (double) at.getPitch());
        yaml.set("game-mode", player.getGameMode().name());
        // The whole inventory, armour and off hand included, as one Base64 string.
        yaml.set("inventory", Base64.getEncoder().encodeToString(
                ItemStack.serializeItemsAsBytes(player.getInventory().getContents())));
        yaml.set("health", player.getHealth());
        yaml.set("food", player.getFoodLevel());
        yaml.set("saturation", (double) player.getSaturation());
        yaml.set("exhaustion", (double) player.getExhaustion());
        yaml.set("fire-ticks", player.getFireTicks());
        yaml.set("level", player.getLevel());
        yaml.set("exp", (double) player.getExp());
        List<Map<String, Object>> effects = new ArrayList<>();
        for (PotionEffect effect : player.getActivePotionEffects()) {
            effects.add(Map.of("type", effect.getType().getKey().toString(), "duration", effect.getDuration(),
                    "amplifier", effect.getAmplifier(), "ambient", effect.isAmbient(),
                    "particles", effect.hasParticles(), "icon", effect.hasIcon()));
        }
        yaml.set("effects", effects);
        yaml.set("allow-flight", player.getAllowFlight());
        yaml.set("flying", player.isFlying());
        try {
            yaml.save(file(player));
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Couldn't save the state of " + player.getName(), e);
        }
    }

    /** Gives the player their saved state back and deletes the snapshot; no snapshot, no change. */
    public void restore(Player player) {
        File file = file(player);
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // A world that is no longer loaded leaves the player where they are.
        World world = Bukkit.getWorld(yaml.getString("location.world", ""));
        if (world != null) {
            player.teleport(new Location(world, yaml.getDouble("location.x"), yaml.getDouble("location.y"),
                    yaml.getDouble("location.z"), (float) yaml.getDouble("location.yaw"),
                    (float) yaml.getDouble("location.pitch")));
        }
        player.setGameMode(GameMode.valueOf(yaml.getString("game-mode", GameMode.SURVIVAL.name())));
        player.getInventory().setContents(ItemStack.deserializeItemsFromBytes(
                Base64.getDecoder().decode(yaml.getString("inventory", ""))));
        // The saved health may exceed the current max, so it is capped.
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        double cap = maxHealth == null ? 20.0 : maxHealth.getValue();
        player.setHealth(Math.min(cap, yaml.getDouble("health", cap)));
        player.setFoodLevel(yaml.getInt("food", 20));
        player.setSaturation((float) yaml.getDouble("saturation", 5.0));
        player.setExhaustion((float) yaml.getDouble("exhaustion", 0.0));
        player.setFireTicks(yaml.getInt("fire-ticks", 0));
        player.setLevel(yaml.getInt("level", 0));
        player.setExp((float) yaml.getDouble("exp", 0.0));
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        List<?> effects = yaml.getList("effects");
        for (Object entry : effects == null ? List.of() : effects) {
            if (entry instanceof Map<?, ?> effect) {
                PotionEffectType type = Registry.EFFECT.get(NamespacedKey.fromString(String.valueOf(effect.get("type"))));
                if (type != null) {
                    player.addPotionEffect(new PotionEffect(type, ((Number) effect.get("duration")).intValue(),
                            ((Number) effect.get("amplifier")).intValue(), Boolean.TRUE.equals(effect.get("ambient")),
                            Boolean.TRUE.equals(effect.get("particles")), Boolean.TRUE.equals(effect.get("icon"))));
                }
            }
        }
        player.setAllowFlight(yaml.getBoolean("allow-flight", false));
        player.setFlying(yaml.getBoolean("flying", false));
        if (!file.delete()) {
            plugin.getLogger().warning("Couldn't delete " + file);
        }
    }

    private File file(Player player) {
        return new File(folder, player.getUniqueId() + ".yml");
    }
}
