/*
 * Stand-in for Paper's API: a connected player. Everything the plug-in sends the player (chat,
 * titles, sounds, plugin messages, a kick) is printed after the player's name. It keeps its own
 * state (inventory, game mode, health, food, XP, flight, effects, scoreboard) and, each tick,
 * follows its spectator target, spends food while sprinting and takes damage in the void.
 */
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.EntityEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends HumanEntity implements CommandSender {

    /** Food at or below which a player can't sprint. */
    public static final int SPRINT_FOOD = 6;

    private final String name;
    private final Set<String> channels = new HashSet<>();
    private final Spigot spigot = new Spigot();
    private boolean op;
    private boolean online;
    private int foodLevel = 20;
    private float saturation = 5;
    private float exhaustion;
    private int level;
    private float exp;
    private boolean allowFlight;
    private boolean flying;
    private boolean sprinting;
    private Entity spectatorTarget;
    private Scoreboard scoreboard;

    public Player(String name, UUID id) {
        this.name = name;
        setUniqueId(id);
    }

    /** Restores what the server kept of this player from their last session. */
    public void copyFrom(Player old) {
        moveTo(old.getLocation());
        setGameMode(old.getGameMode());
        getInventory().setContents(old.getInventory().getContents());
        getInventory().setHeldItemSlot(old.getInventory().getHeldItemSlot());
        for (PotionEffect effect : old.getActivePotionEffects()) {
            addPotionEffect(effect);
        }
        setHealth(old.getHealth());
        foodLevel = old.foodLevel;
        saturation = old.saturation;
        exhaustion = old.exhaustion;
        level = old.level;
        exp = old.exp;
        allowFlight = old.allowFlight;
        flying = old.flying;
        setFireTicks(old.getFireTicks());
        op = old.op;
    }

    private void print(String text) {
        getServer().print("[" + name + "] " + text);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // --- what the player is sent ---

    @Override
    public void sendMessage(Component message) {
        print(plain(message));
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    public void showTitle(Title title) {
        print("title: " + plain(title.title()) + " | " + plain(title.subtitle()));
    }

    public void playSound(Entity entity, Sound sound, float volume, float pitch) {
        print("sound " + sound.key());
    }

    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        print("sound " + sound);
    }

    @Override
    public void playEffect(EntityEffect effect) {
        print("effect " + effect.name().toLowerCase(Locale.ROOT));
    }

    public void broadcastSlotBreak(EquipmentSlot slot) {
        print("item in " + slot.name().toLowerCase(Locale.ROOT) + " breaks");
    }

    public void kick(Component reason) {
        print("kicked: " + plain(reason));
        getServer().disconnect(this);
    }

    public Set<String> getListeningPluginChannels() {
        return Set.copyOf(channels);
    }

    /** The client registers a plugin channel, as a proxy or client does with minecraft:register. */
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    /** Sends a plugin message; the channel must be registered as outgoing by the plug-in. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!getServer().getMessenger().isOutgoingChannelRegistered(source, channel)) {
            // Paper throws ChannelNotRegisteredException here, while this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Plugin " + source.getName() + " has not registered channel " + channel);
        }
        List<String> parts = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 0) {
                parts.add(in.readUTF());
            }
        } catch (IOException e) {
            parts.add("(" + message.length + " bytes)");
        }
        // Paper sends only on channels the client has registered and drops the message otherwise.
        // This stub prints every message, reading the bytes as a run of writeUTF strings and
        // adding a byte count if they fail to read.
        print("plugin message on " + channel + ": " + String.join(" ", parts));
    }

    // --- who the player is ---

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return getServer().getPluginManager().permissionDefault(permission, op);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public PlayerProfile getPlayerProfile() {
        // Paper returns the account's real profile. Here the textures property is a made-up text
        // with no signature, built anew on each call.
        return new PlayerProfile(getUniqueId(), name,
                Set.of(new ProfileProperty("textures", "skin of " + name, null)));
    }

    public Spigot spigot() {
        return spigot;
    }

    /** The older part of the player API. */
    public class Spigot {

        /** Brings a dead player back at the respawn point. */
        public void respawn() {
            getServer().respawn(Player.this);
        }
    }

    // --- state ---

    @Override
    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** Teleports after a PlayerTeleportEvent that isn't cancelled. */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        moveTo(event.getTo());
        return true;
    }

    @Override
    public void setGameMode(GameMode gameMode) {
        if (gameMode != GameMode.SPECTATOR) {
            spectatorTarget = null;
        }
        super.setGameMode(gameMode);
    }

    public Entity getSpectatorTarget() {
        return spectatorTarget;
    }

    /** Only a spectator can watch through another entity's eyes; null stops watching. */
    public void setSpectatorTarget(Entity target) {
        // Paper throws IllegalArgumentException when a player who isn't a spectator is given a
        // target, while this stub returns without any change.
        if (target != null && getGameMode() != GameMode.SPECTATOR) {
            return;
        }
        spectatorTarget = target;
        if (target != null) {
            moveTo(target.getLocation());
        }
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = Math.max(0, Math.min(20, foodLevel));
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getExhaustion() {
        return exhaustion;
    }

    public void setExhaustion(float exhaustion) {
        this.exhaustion = exhaustion;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = Math.max(0f, Math.min(1f, exp));
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        if (!allowFlight) {
            flying = false;
        }
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        // Paper throws IllegalArgumentException when asked to fly while flight isn't allowed,
        // while this stub quietly leaves flying false.
        this.flying = flying && allowFlight;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public Scoreboard getScoreboard() {
        return scoreboard == null ? getServer().getScoreboardManager().getMainScoreboard() : scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    @Override
    public double getEyeHeight() {
        // Fixed at the standing value, whereas Paper lowers eye height while sneaking, swimming or
        // sleeping.
        return 1.62;
    }

    // --- one tick of the player's own world ---

    @Override
    public void tick() {
        super.tick();
        if (!online || isDead()) {
            return;
        }
        if (spectatorTarget != null) {
            if (spectatorTarget.isValid()) {
                moveTo(spectatorTarget.getLocation());
            } else {
                spectatorTarget = null;
            }
        }
        if (sprinting && foodLevel <= SPRINT_FOOD) {
            sprinting = false;
        }
        if (sprinting) {
            // Paper adds 0.1 exhaustion per block sprinted, while this stub adds it every tick
            // whether the player moves or not.
            exhaustion += 0.1f;
            if (exhaustion >= 4f) {
                exhaustion -= 4f;
                if (saturation > 0) {
                    saturation = Math.max(0, saturation - 1);
                } else {
                    FoodLevelChangeEvent event = new FoodLevelChangeEvent(this, foodLevel - 1);
                    getServer().getPluginManager().callEvent(event);
                    if (!event.isCancelled()) {
                        setFoodLevel(event.getFoodLevel());
                    }
                }
            }
        }
        if (getY() < getWorld().getMinHeight() - 64) {
            getServer().damage(this, EntityDamageEvent.DamageCause.VOID, 4, null);
        }
    }

    /** The max health the player's attribute gives. */
    public double maxHealth() {
        return getAttribute(Attribute.MAX_HEALTH).getValue();
    }
}
