/*
 * Sends online players a tab-list header and footer built from configured lines, filling in the
 * player's name and player counts and parsing ampersand colour codes. reload restarts a repeating
 * sync refresh task, and players who join get the lines at once.
 */
package com.talmezo.tab;

import com.talmezo.TalmeZoPlugin;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class TabManager implements Listener {
    private final TalmeZoPlugin plugin;
    private int taskId = -1;

    public TabManager(TalmeZoPlugin plugin) { this.plugin = plugin; }

    public void reload() {
        // Cancelling first keeps repeated reloads from stacking refresh tasks.
        if (taskId != -1) { Bukkit.getScheduler().cancelTask(taskId); taskId = -1; }
        // When disabled, headers are blanked and taskId stays -1, so nothing refreshes.
        if (!plugin.getConfig().getBoolean("tab.enabled", true)) { clear(); return; }
        // Clamped to at least 20 ticks: a configured 5 becomes 20, and a missing key gives 100.
        long interval = Math.max(20L, plugin.getConfig().getLong("tab.update-interval-ticks", 100L));
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::updateAll, 1L, interval);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) { if (plugin.getConfig().getBoolean("tab.enabled", true)) apply(event.getPlayer()); }

    private void updateAll() { Bukkit.getOnlinePlayers().forEach(this::apply); }

    private void clear() {
        for (Player player : Bukkit.getOnlinePlayers()) player.sendPlayerListHeaderAndFooter(Component.empty(), Component.empty());
    }

    private void apply(Player player) {
        player.sendPlayerListHeaderAndFooter(render(lines("tab.header"), player), render(lines("tab.footer"), player));
    }

    private List<String> lines(String path) {
        List<String> configured = plugin.getConfig().getStringList(path);
        // An empty list becomes one blank line, so the header or footer still renders as an empty
        // component.
        return configured.isEmpty() ? List.of("") : configured;
    }

    private Component render(List<String> lines, Player player) {
        // Placeholders are replaced after joining, so tokens in any line are filled; {online} is
        // the count at render time.
        String joined = String.join("\n", lines)
                .replace("{player}", player.getName())
                .replace("{online}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("{max}", String.valueOf(Bukkit.getMaxPlayers()));
        return LegacyComponentSerializer.legacyAmpersand().deserialize(joined);
    }
}
