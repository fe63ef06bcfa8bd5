/* Stand-in for Paper's API: a command executor that also completes. */
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
