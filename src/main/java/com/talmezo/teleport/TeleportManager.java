/*
 * Saves a location under a config path as world name, x, y, z, yaw and pitch, and writes
 * config.yml at once. Loading rebuilds the location only while the named world is loaded, and
 * returns null otherwise.
 */
package com.talmezo.teleport;

import com.talmezo.TalmeZoPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Lobby and player spawn, kept in config.yml so they last across restarts. */
public final class TeleportManager {
  private final TalmeZoPlugin plugin;
  public TeleportManager(TalmeZoPlugin plugin) { this.plugin = plugin; }
  /** Null when no lobby is saved or its world isn't loaded. */
  public Location lobby() { return load("lobby"); }
  public void setLobby(Location location) { save("lobby", location); }
  public void setPlayerSpawn(Location location) { save("player-spawn", location); }
  /**
   * When no player spawn is saved, or its world is not loaded, the spawn of the player's current
   * world is used instead.
   */
  public Location spawnFor(Player player) { Location spawn = load("player-spawn"); return spawn != null ? spawn : player.getWorld().getSpawnLocation(); }
  private Location load(String path) {
    World world = Bukkit.getWorld(plugin.getConfig().getString(path + ".world", ""));
    // A path never saved has no world name, so it gives null here as well.
    if (world == null) return null;
    return new Location(world, plugin.getConfig().getDouble(path + ".x"), plugin.getConfig().getDouble(path + ".y"), plugin.getConfig().getDouble(path + ".z"),
        (float) plugin.getConfig().getDouble(path + ".yaw"), (float) plugin.getConfig().getDouble(path + ".pitch"));
  }
  private void save(String path, Location location) {
    plugin.getConfig().set(path + ".world", location.getWorld().getName());
    plugin.getConfig().set(path + ".x", location.getX()); plugin.getConfig().set(path + ".y", location.getY()); plugin.getConfig().set(path + ".z", location.getZ());
    // Location keeps yaw and pitch as floats; they are stored as doubles and cast back to float in
    // load.
    plugin.getConfig().set(path + ".yaw", (double) location.getYaw()); plugin.getConfig().set(path + ".pitch", (double) location.getPitch());
    plugin.saveConfig();
  }
}
