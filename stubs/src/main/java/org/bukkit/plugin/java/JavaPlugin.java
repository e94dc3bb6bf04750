// Stand-in for the Paper server: the base class of a plugin, with its data folder, config.yml, resources and commands.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private YamlConfiguration config;
    private boolean enabled;

    /** Called by the loader before onEnable. */
    public final void init(Server server, PluginMeta meta, Map<String, PluginCommand> commands) {
        this.server = server;
        this.meta = meta;
        this.commands = commands;
        this.dataFolder = server.root().resolve("plugins").resolve(meta.getName()).toFile();
        this.logger = server.logger(meta.getName());
    }

    public void onEnable() {}
    public void onDisable() {}

    public final void setEnabled(boolean enabled) { this.enabled = enabled; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public String getName() { return meta.getName(); }
    public PluginMeta getPluginMeta() { return meta; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    /**
     * Exact, case-sensitive lookup among this plugin's own commands, while Bukkit lowercases the
     * name first.
     */
    public PluginCommand getCommand(String name) { return commands.get(name); }
    public InputStream getResource(String path) { return getClass().getClassLoader().getResourceAsStream(path); }

    /** Copies a bundled file into the data folder; an existing file stays unless replace is set. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        if (target.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void saveDefaultConfig() { saveResource("config.yml", false); }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Loads only the file on disk, without the jar's config.yml as defaults, which Bukkit's
     * reloadConfig also sets.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveConfig() {
        try { getConfig().save(new File(dataFolder, "config.yml")); }
        catch (IOException ex) { logger.severe("Could not save config.yml: " + ex.getMessage()); }
    }
}
