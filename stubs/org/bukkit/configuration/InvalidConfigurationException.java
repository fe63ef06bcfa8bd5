/* Stand-in for Paper's API: thrown when configuration text can't be parsed. */
package org.bukkit.configuration;

/** Thrown by loadFromString when the text is not valid YAML or its top level is not a map. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
