/* Stand-in for Paper's API: a command a plug-in declares in its plugin.yml, run by its executor. */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, List<String> aliases, Plugin plugin) {
        super(name, aliases);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** Runs the command; false when no executor handles it. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return plugin.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }

    /** The completions for the last argument, none without a completer. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!plugin.isEnabled() || tabCompleter == null) {
            return List.of();
        }
        List<String> options = tabCompleter.onTabComplete(sender, this, alias, args);
        return options == null ? List.of() : options;
    }
}
