// Stand-in for the Paper server: loads plugins from plugin.yml, keeps their commands and permissions, and delivers events.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private record Handler(Listener listener, Method method, Plugin plugin) {}

    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Boolean> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private Logger logger;

    public PluginManager(Server server) { this.server = server; }

    public Logger logger() {
        if (logger == null) logger = server.logger("Server");
        return logger;
    }

    public JavaPlugin loadPlugin(File jar) throws Exception {
        return loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /** Reads plugin.yml through the loader, creates the main class and declares its commands and permissions. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("plugin.yml not found");
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object name : declared.keySet()) {
                PluginCommand command = new PluginCommand(String.valueOf(name), plugin);
                own.put(command.getName(), command);
                commands.put(command.getName().toLowerCase(Locale.ROOT), command);
            }
        }
        if (description.get("permissions") instanceof Map<?, ?> declared) {
            // Only a default of "true" counts as given to every player here, so "not op" ends up
            // an operator's node, unlike Bukkit, which also understands "op", "not op" and
            // "false".
            declared.forEach((node, settings) -> permissionDefaults.put(String.valueOf(node),
                    settings instanceof Map<?, ?> map && "true".equals(String.valueOf(map.get("default")))));
        }
        plugin.init(server, new PluginMeta(String.valueOf(description.get("name")), String.valueOf(description.get("version"))), own);
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        logger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        plugin.setEnabled(true);
        try { plugin.onEnable(); }
        catch (Throwable ex) { logger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex); disablePlugin(plugin); }
    }

    /** Calls onDisable once, then drops the plugin's tasks and listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        logger().info("Disabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(false);
        try { ((JavaPlugin) plugin).onDisable(); }
        catch (Throwable ex) { logger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex); }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void disablePlugins() { for (JavaPlugin plugin : List.copyOf(plugins)) disablePlugin(plugin); }

    public boolean isPluginEnabled(String name) {
        for (JavaPlugin plugin : plugins) if (plugin.getName().equals(name)) return plugin.isEnabled();
        return false;
    }

    public PluginCommand command(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Whether plugin.yml gives the node to every player; any other node is an operator's. */
    public boolean permissionDefault(String node) { return permissionDefaults.getOrDefault(node, false); }

    /**
     * Accepts listeners of a disabled plugin, where Bukkit throws an IllegalPluginAccessException.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, while Bukkit also picks up handlers declared
        // private on the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) handlers.add(new Handler(listener, method, plugin));
        }
    }

    /** Hands the event to every handler that takes its type, in the order they were registered. */
    public void callEvent(Event event) {
        // Handlers run in registration order whatever their priority, and run on cancelled events
        // even when marked ignoreCancelled, unlike Bukkit, which orders by EventPriority and skips
        // such handlers.
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try { handler.method().invoke(handler.listener(), event); }
            catch (InvocationTargetException ex) { logger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin().getName(), ex.getCause()); }
            catch (IllegalAccessException ex) { throw new IllegalStateException(ex); }
        }
    }
}
