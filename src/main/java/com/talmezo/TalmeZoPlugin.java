/*
 * Bootstraps the plugin. On enable it writes the bundled config and language files, merges in any
 * bundled keys missing locally, opens the database, then builds each manager in dependency order
 * and registers commands and listeners. The instance is the shared hub that other classes reach
 * through its accessors. reloadAll reruns the key merge and reloads the components that read
 * configuration, and onDisable closes the database if one was created.
 */
package com.talmezo;

import com.talmezo.auth.AuthManager;
import com.talmezo.command.CommandManager;
import com.talmezo.data.Database;
import com.talmezo.economy.EconomyManager;
import com.talmezo.gui.AdminGui;
import com.talmezo.gui.SkyblockGui;
import com.talmezo.listener.PlayerListener;
import com.talmezo.moderation.ModerationManager;
import com.talmezo.npc.NpcManager;
import com.talmezo.oneblock.OneBlockManager;
import com.talmezo.skyblock.SkyblockManager;
import com.talmezo.tab.TabManager;
import com.talmezo.teleport.TeleportManager;
import com.talmezo.towny.TownyHook;
import com.talmezo.world.WorldManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TalmeZoPlugin extends JavaPlugin {
  private Database database;
  private MessageService messages;
  private AuthManager auth;
  private WorldManager worlds;
  private EconomyManager economy;
  private SkyblockManager skyblock;
  private OneBlockManager oneblock;
  private TeleportManager teleports;
  private ModerationManager moderation;
  private TabManager tab;
  private SkyblockGui skyblockGui;
  private NpcManager npcs;
  private CommandManager commands;

  @Override
  public void onEnable() {
    // saveDefaultConfig writes config.yml only when it is absent, so the merge below always has a
    // local file to fill.
    saveDefaultConfig();
    migrateBundledYaml("config.yml");
    // Each language file is copied from the jar only when no local copy exists, so edited files
    // are left as they are.
    ensureResource("lang/en.yml"); ensureResource("lang/tr.yml");
    // Add bundled keys missing from the local language files while preserving local values.
    migrateBundledYaml("lang/en.yml"); migrateBundledYaml("lang/tr.yml");
    // Created after the merges, so whatever it reads from the language files already includes the
    // added keys.
    messages = new MessageService(this);
    // On failure the plugin disables itself and returns before any manager is built, so every
    // accessor below would return null.
    try { database = new Database(this); database.start(); }
    catch (Exception ex) { getLogger().severe("Database initialization failed: " + ex.getMessage()); Bukkit.getPluginManager().disablePlugin(this); return; }
    auth = new AuthManager(this, database);
    worlds = new WorldManager(this); worlds.createConfiguredWorlds();
    economy = new EconomyManager(this, database);
    skyblock = new SkyblockManager(this, database);
    oneblock = new OneBlockManager(this, database);
    teleports = new TeleportManager(this);
    moderation = new ModerationManager(this, database);
    tab = new TabManager(this);
    // The reloads run only after all managers are constructed, and SkyBlock and OneBlock reload
    // before NpcManager, which receives both of them.
    skyblock.reload();
    oneblock.reload();
    skyblockGui = new SkyblockGui(this, skyblock);
    npcs = new NpcManager(this, database, skyblock, oneblock);
    npcs.reload();
    tab.reload();
    commands = new CommandManager(this); commands.register();
    // CommandManager is both the command registrar and an event listener, so it is registered
    // twice in different roles.
    Bukkit.getPluginManager().registerEvents(commands, this);
    Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
    Bukkit.getPluginManager().registerEvents(new AdminGui(this), this);
    Bukkit.getPluginManager().registerEvents(skyblockGui, this);
    Bukkit.getPluginManager().registerEvents(moderation, this);
    Bukkit.getPluginManager().registerEvents(tab, this);
    new TownyHook(this).enableIfPresent();
    getLogger().info("TalmeZo enabled with " + commands.count() + " commands.");
  }
  /**
   * database stays null only if its constructor threw; if start failed, close still runs on that
   * instance.
   */
  @Override public void onDisable() { if (database != null) database.close(); }
  /**
   * reloadConfig rereads config.yml from disk, so the merge must run again afterwards to restore
   * missing keys, and it runs before messages.reload so the messages see them. Worlds, economy,
   * teleports and moderation are not reloaded here.
   */
  public void reloadAll() {
    reloadConfig();
    migrateBundledYaml("config.yml"); migrateBundledYaml("lang/en.yml"); migrateBundledYaml("lang/tr.yml");
    messages.reload();
    skyblock.reload();
    oneblock.reload();
    npcs.reload();
    tab.reload();
  }
  public Database database() { return database; } public MessageService messages() { return messages; }
  public AuthManager auth() { return auth; } public WorldManager worlds() { return worlds; }
  public EconomyManager economy() { return economy; } public SkyblockManager skyblock() { return skyblock; }
  public OneBlockManager oneblock() { return oneblock; }
  public TeleportManager teleports() { return teleports; } public ModerationManager moderation() { return moderation; }
  public TabManager tab() { return tab; } public SkyblockGui skyblockGui() { return skyblockGui; }
  public NpcManager npcs() { return npcs; }
  /**
   * The path is resolved inside the plugin's data folder, and saveResource is called with false,
   * so it never replaces an existing file.
   */
  private void ensureResource(String path) { if (!getDataFolder().toPath().resolve(path).toFile().exists()) saveResource(path, false); }

  /** Adds bundled message/configuration keys that are missing locally without overwriting existing values. */
  private void migrateBundledYaml(String path) {
    // Returns early when the jar bundles no such resource, leaving the local file untouched.
    InputStream bundled = getResource(path);
    if (bundled == null) return;
    boolean configFile = "config.yml".equals(path);
    // config.yml merges into the live getConfig() so the running plugin sees the new keys at once;
    // other files are loaded from disk, and a missing file loads as empty, so every bundled key is
    // added and the save creates it.
    ConfigurationSection target = configFile ? getConfig()
        : YamlConfiguration.loadConfiguration(getDataFolder().toPath().resolve(path).toFile());
    YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
        new InputStreamReader(bundled, StandardCharsets.UTF_8));
    boolean changed = mergeMissing(target, defaults);
    // Nothing is written when no key was added, so unchanged files are never rewritten.
    if (!changed) return;
    if (configFile) saveConfig();
    else try { ((YamlConfiguration) target).save(getDataFolder().toPath().resolve(path).toFile()); }
    catch (Exception ex) { getLogger().warning("Failed to save migrated " + path + ": " + ex.getMessage()); }
  }

  /** Fills only absent values/sections, keeping existing ones. */
  private boolean mergeMissing(ConfigurationSection target, ConfigurationSection defaults) {
    boolean changed = false;
    // getKeys(false) gives only direct children; nested keys are reached by recursing into each
    // section.
    for (String key : defaults.getKeys(false)) {
      Object value = defaults.get(key);
      if (value instanceof ConfigurationSection section) {
        // Example: the bundled file has messages.prefix and messages.join, and the local file has
        // only messages.prefix; the section exists, so the recursion adds only messages.join and
        // returns true.
        if (!target.isSet(key)) { target.createSection(key); changed = true; }
        changed |= mergeMissing(target.getConfigurationSection(key), section);
      } else if (!target.isSet(key)) {
        target.set(key, value);
        changed = true;
      }
    }
    // True when any key or section was added at any depth, which tells the caller to save.
    return changed;
  }
}
