/* Stand-in for Paper's API: a configuration stored as YAML, with comments kept. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Reads and writes YAML through SnakeYAML's node trees so that the block comments above each key
 * survive a load and save. A comment block at the top of the file followed by a blank line is the
 * header; it is kept and written back at the top.
 */
public class YamlConfiguration extends FileConfiguration {

    private final List<String> header = new ArrayList<>();

    public YamlConfiguration() {
    }

    /** @return the file's configuration; empty when the file is missing, unreadable or invalid. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException e) {
            // A missing file is simply an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    /** @return the reader's configuration; empty when it can't be read or parsed. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load configuration from stream: " + e);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions options = new LoaderOptions();
        options.setProcessComments(true);
        Node root;
        try {
            root = new Yaml(options).compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof MappingNode)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        header.clear();
        if (root != null) {
            try {
                read(this, (MappingNode) root, new NodeConstructor(options), true);
            } catch (YAMLException e) {
                throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
            }
        }
    }

    /** Copies a mapping node's entries into the section; nested mappings become sections. */
    private void read(ConfigurationSection section, MappingNode mapping, NodeConstructor constructor, boolean top) {
        for (NodeTuple tuple : mapping.getValue()) {
            String key = String.valueOf(constructor.value(tuple.getKeyNode()));
            Node value = tuple.getValueNode();
            if (value instanceof MappingNode nested) {
                read(section.createSection(key), nested, constructor, false);
            } else {
                section.set(key, constructor.value(value));
            }
            List<CommentLine> lines = tuple.getKeyNode().getBlockComments();
            if (lines == null) {
                lines = List.of();
            }
            if (top) {
                // The first key's comments start with the header when a top comment block is
                // followed by a blank line.
                top = false;
                int blank = -1;
                for (int i = 0; i < lines.size() && blank == -1; i++) {
                    if (lines.get(i).getCommentType() == CommentType.BLANK_LINE) {
                        blank = i;
                    }
                }
                if (blank > 0) {
                    header.addAll(text(lines.subList(0, blank)));
                    lines = lines.subList(blank, lines.size());
                }
            }
            section.setComments(key, text(lines));
        }
    }

    /** Comment lines as text without "# "; blank lines inside the block become empty strings. */
    private static List<String> text(List<CommentLine> lines) {
        List<String> text = new ArrayList<>();
        int first = 0;
        int last = lines.size();
        while (first < last && lines.get(first).getCommentType() != CommentType.BLOCK) {
            first++;
        }
        while (last > first && lines.get(last - 1).getCommentType() != CommentType.BLOCK) {
            last--;
        }
        for (CommentLine line : lines.subList(first, last)) {
            if (line.getCommentType() == CommentType.BLOCK) {
                String value = line.getValue();
                text.add(value.startsWith(" ") ? value.substring(1) : value);
            } else if (line.getCommentType() == CommentType.BLANK_LINE) {
                text.add("");
            }
        }
        return text;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setProcessComments(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        Representer representer = new Representer(options);
        StringWriter out = new StringWriter();
        for (String line : header) {
            out.write(comment(line) + '\n');
        }
        if (getKeys(false).isEmpty()) {
            return out.toString();
        }
        if (!header.isEmpty()) {
            out.write('\n');
        }
        new Yaml(representer, options).serialize(node(this, representer), out);
        return out.toString();
    }

    /** Builds the mapping node of a section, with each key's comments as block comments. */
    private static MappingNode node(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            Node keyNode = representer.represent(key);
            List<CommentLine> lines = new ArrayList<>();
            for (String line : section.getComments(key)) {
                // The emitter writes "#" followed by the value.
                lines.add(new CommentLine(null, null, comment(line).substring(1), CommentType.BLOCK));
            }
            keyNode.setBlockComments(lines);
            Node valueNode = value instanceof ConfigurationSection nested
                    ? node(nested, representer) : representer.represent(value);
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** @return the line as a comment: "# line", or "#" alone for an empty line. */
    private static String comment(String line) {
        return line == null || line.isEmpty() ? "#" : "# " + line;
    }

    /** Exposes SnakeYAML's node construction for single value nodes. */
    private static final class NodeConstructor extends SafeConstructor {

        NodeConstructor(LoaderOptions options) {
            super(options);
        }

        Object value(Node node) {
            return constructObject(node);
        }
    }
}
