/*
 * Reads config.yml once into an immutable tree of records holding the game, stamina, monster,
 * pickup and maze options. Settings.from falls back to a default for every missing key and clamps
 * many values into ranges. Others, such as sight range, millis-per-tick and loops, pass through as
 * read. PickupSettings holds one price-and-weight Offer for each ShopItem.
 */
package me.quavotec.blockedrooms;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Logger;

import me.quavotec.blockedrooms.game.ShopItem;
import me.quavotec.blockedrooms.game.SpawnPlan;
import me.quavotec.blockedrooms.maze.MazeTheme;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public record Settings(
        int countdownSeconds,
        boolean pvp,
        int rounds,
        int roundSeconds,
        int rebuildAfterSeconds,
        double health,
        StaminaSettings stamina,
        int mazeCooldownSeconds,
        double millisPerTick,
        double loops,
        double deadEnds,
        MazeTheme theme,
        MonsterSettings monsters,
        PickupSettings pickups,
        boolean sidebarOutsideGames) {

    public record StaminaSettings(double sprintSeconds, double refillSeconds, double restSeconds, double unlockAt) {
    }

    public record MonsterSettings(double sightRange, double fieldOfView, double spawnDistance, double turnChance,
            SpawnPlan.Rules spawning, double wanderSpeed, double chaseSpeed, double armorStandWanderFactor,
            double armorStandChaseFactor) {
    }

    public record PickupSettings(int puffPoints, int bigPuffPoints, double bigPuffChance, String puffSound,
            float puffPitch, int barrels, Map<ShopItem, Offer> offers, int crystalLevel, int crystalSeconds,
            int energySeconds, int backshroomSeconds, int backshroomDarknessSeconds) {

        /**
         * Never null for a non-null item, because offers() puts an entry for every ShopItem.
         */
        public Offer offer(ShopItem item) {
            return offers.get(item);
        }
    }

    public record Offer(int price, int weight) {
    }

    private static Map<ShopItem, Offer> offers(FileConfiguration config) {
        // One entry per ShopItem constant; each item supplies its own default price and weight.
        Map<ShopItem, Offer> offers = new EnumMap<>(ShopItem.class);
        for (ShopItem item : ShopItem.values()) {
            String path = "barrels.items." + item.id() + '.';
            offers.put(item, new Offer(
                    Math.max(0, config.getInt(path + "price", item.defaultPrice())),
                    Math.max(0, config.getInt(path + "weight", item.defaultWeight()))));
        }
        return offers;
    }

    public static Settings from(FileConfiguration config, Logger logger) {
        ConfigurationSection maze = config.getConfigurationSection("maze");
        // A missing maze section is created empty in memory, so the maze reads below fall back to
        // their defaults instead of hitting null.
        if (maze == null) {
            maze = config.createSection("maze");
        }
        StaminaSettings stamina = new StaminaSettings(
                config.getDouble("stamina.sprint-seconds", 5.0D),
                config.getDouble("stamina.refill-seconds", 6.0D),
                config.getDouble("stamina.rest-seconds", 1.0D),
                config.getDouble("stamina.unlock-at", 0.2D));
        SpawnPlan.Rules spawning = new SpawnPlan.Rules(
                config.getDouble("monsters.spawning.square-blocks-per-monster", 800.0D),
                config.getDouble("monsters.spawning.growth", 1.0D),
                config.getDouble("monsters.spawning.mimic-share-start", 0.15D),
                config.getDouble("monsters.spawning.mimic-share-end", 0.5D),
                config.getDouble("monsters.spawning.armor-stand-share", 0.2D));
        MonsterSettings monsters = new MonsterSettings(
                config.getDouble("monsters.sight-range", 24.0D),
                Math.max(1.0D, Math.min(360.0D, config.getDouble("monsters.field-of-view", 180.0D))),
                config.getDouble("monsters.spawn-distance", 12.0D),
                config.getDouble("monsters.turn-chance", 0.1D),
                spawning,
                config.getDouble("monsters.skeletons.wander-speed", 0.9D),
                config.getDouble("monsters.skeletons.chase-speed", 1.25D),
                Math.max(0.05D, config.getDouble("monsters.armor-stands.wander-speed", 0.5D)),
                Math.max(0.05D, config.getDouble("monsters.armor-stands.chase-speed", 2.0D)));
        PickupSettings pickups = new PickupSettings(
                Math.max(0, config.getInt("millet-puffs.points", 1)),
                Math.max(0, config.getInt("millet-puffs.big-points", 5)),
                Math.max(0.0D, Math.min(1.0D, config.getDouble("millet-puffs.big-chance", 0.02D))),
                config.getString("millet-puffs.sound", "entity.generic.eat"),
                (float) config.getDouble("millet-puffs.pitch", 1.6D),
                Math.max(0, config.getInt("barrels.per-round", 9)),
                offers(config),
                Math.max(1, config.getInt("barrels.items.crystal.level", 2)),
                Math.max(1, config.getInt("barrels.items.crystal.seconds", 10)),
                Math.max(1, config.getInt("barrels.items.energy-shot.seconds", 15)),
                Math.max(1, config.getInt("barrels.items.backshroom.seconds", 5)),
                Math.max(0, config.getInt("barrels.items.backshroom.darkness-seconds", 6)));
        return new Settings(
                Math.max(1, config.getInt("lobby.countdown-seconds", 30)),
                config.getBoolean("game.pvp", false),
                Math.max(1, config.getInt("game.rounds", 9)),
                Math.max(5, config.getInt("game.round-seconds", 60)),
                Math.max(0, config.getInt("game.rebuild-after-seconds", 30)),
                Math.max(1.0D, Math.min(20.0D, config.getDouble("game.health", 1.0D))),
                stamina,
                Math.max(0, maze.getInt("cooldown-seconds", 15)),
                maze.getDouble("millis-per-tick", 4.0D),
                maze.getDouble("loops", 0.1D),
                Math.max(0.0D, Math.min(1.0D, maze.getDouble("dead-ends", 0.1D))),
                MazeTheme.from(maze, logger),
                monsters,
                pickups,
                config.getBoolean("sidebar.show-outside-games", true));
    }
}
