/* Stand-in for Paper's API: a configuration that is read from and written to text files. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/** A root configuration with a text form; files are read and written as UTF-8. */
public abstract class FileConfiguration extends MemoryConfiguration {

    /** @return this configuration as file text. */
    public abstract String saveToString();

    /** Replaces this configuration's values with those parsed from the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Writes the file, creating its parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /** Reads the whole reader and closes it. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (Reader in = reader) {
            char[] buffer = new char[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
        }
        loadFromString(text.toString());
    }
}
