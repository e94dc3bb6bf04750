// Stand-in for the Paper server: a command that plugin.yml declares, with the executor and completer the plugin sets.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin plugin) { super(name); this.plugin = plugin; }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // False on no executor or a disabled plugin; Paper uses the plugin as executor and throws
        // when it is disabled.
        if (executor == null || !plugin.isEnabled()) return false;
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (completer == null || !plugin.isEnabled()) return List.of();
        List<String> offered = completer.onTabComplete(sender, this, label, args);
        return offered == null ? List.of() : offered;
    }
}
