/*
 * Reads every player-facing text from messages.yml and turns it into components. The file is
 * written to the plugin's data folder on the first start, so a server owner can edit it, and the
 * copy bundled in the jar serves as the defaults for every key the owner's file lacks. Texts are
 * MiniMessage strings; a list value is a message of several lines (item lore, sidebar templates).
 * ph builds the placeholders callers pass: components are inserted as they are, any other value as
 * unparsed plain text, so a player's name can't inject tags. A key found nowhere is shown as its
 * own name, so a missing text stands out.
 */
package me.quavotec.blockedrooms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/** The plugin's texts, loaded once at enable from messages.yml. */
public final class Messages {

    private static final String FILE = "messages.yml";
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    /** The owner's file, with the bundled texts set as its defaults. */
    private final YamlConfiguration texts;

    public Messages(BlockedRooms plugin) {
        File file = new File(plugin.getDataFolder(), FILE);
        // Written only when missing, so the owner's edits survive restarts.
        if (!file.exists()) {
            plugin.saveResource(FILE, false);
        }
        texts = YamlConfiguration.loadConfiguration(file);
        YamlConfiguration bundled = bundled(plugin);
        if (bundled != null) {
            texts.setDefaults(bundled);
        }
    }

    /** Reads the jar's copy of messages.yml, or returns null when it can't be read. */
    private static YamlConfiguration bundled(BlockedRooms plugin) {
        InputStream in = plugin.getResource(FILE);
        if (in == null) {
            plugin.getLogger().warning("The jar has no " + FILE + "; only the data folder's texts are used.");
            return null;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            // Only closing can fail here, after the file was read.
            plugin.getLogger().log(Level.WARNING, "Couldn't close the bundled " + FILE, e);
            return null;
        }
    }

    /**
     * A placeholder {@code <name>}: a Component value is inserted as it is, anything else as its
     * plain text, which is never parsed as MiniMessage.
     */
    public static TagResolver ph(String name, Object value) {
        return value instanceof Component component
                ? Placeholder.component(name, component)
                : Placeholder.unparsed(name, String.valueOf(value));
    }

    /** Sends the key's message to a player or the console. */
    public void send(CommandSender sender, String key, TagResolver... placeholders) {
        sender.sendMessage(get(key, placeholders));
    }

    /** Sends a MiniMessage string given in the code rather than a key from messages.yml. */
    public void sendRaw(CommandSender sender, String miniMessage, TagResolver... placeholders) {
        sender.sendMessage(MINI_MESSAGE.deserialize(miniMessage, TagResolver.resolver(placeholders)));
    }

    /** One message as a component; a list message has its lines joined by line breaks. */
    public Component get(String key, TagResolver... placeholders) {
        return Component.join(JoinConfiguration.newlines(), lines(key, placeholders));
    }

    /**
     * A message line by line, each line parsed on its own; a single string gives one line and a
     * key found nowhere gives the key itself as plain text.
     */
    public List<Component> lines(String key, TagResolver... placeholders) {
        List<String> raw = raw(key);
        if (raw == null) {
            return List.of(Component.text(key));
        }
        TagResolver resolver = TagResolver.resolver(placeholders);
        List<Component> lines = new ArrayList<>(raw.size());
        for (String line : raw) {
            lines.add(MINI_MESSAGE.deserialize(line, resolver));
        }
        return lines;
    }

    /**
     * The key's text as lines, from the owner's file or else the bundled one; null when neither
     * has the key.
     */
    private List<String> raw(String key) {
        if (texts.isList(key)) {
            return texts.getStringList(key);
        }
        String text = texts.getString(key);
        return text == null ? null : List.of(text);
    }
}
