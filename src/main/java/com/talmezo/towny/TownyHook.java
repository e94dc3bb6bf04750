/*
 * Logs whether the Towny plugin is enabled, and stays silent when towny.integration is set to
 * false; it only reports presence and changes no state.
 */
package com.talmezo.towny;

import com.talmezo.TalmeZoPlugin;

import org.bukkit.Bukkit;

public final class TownyHook {
    private final TalmeZoPlugin plugin;

    public TownyHook(TalmeZoPlugin plugin) { this.plugin = plugin; }

    public void enableIfPresent() {
        if (!plugin.getConfig().getBoolean("towny.integration", true)) return;
        if (Bukkit.getPluginManager().isPluginEnabled("Towny")) plugin.getLogger().info("Towny detected; TalmeZo worlds are available to Towny.");
        else plugin.getLogger().info("Towny not installed; integration skipped.");
    }
}
