// Stand-in for the Paper server: a plain in-memory server holding worlds, players, plugins, commands and ticks.
package org.bukkit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Path root;
    private final Consumer<String> out;
    private final List<World> worlds = new ArrayList<>();
    /** Every player seen in this run, so a rejoin keeps position and inventory. */
    private final Map<UUID, Player> players = new HashMap<>();
    private final List<Player> online = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private int nextEntityId = 1;

    public Server(Path root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        worlds.add(new World(this, "world", null));
    }

    public Path root() { return root; }
    public void print(String line) { out.accept(line); }
    public int nextEntityId() { return nextEntityId++; }

    /** Plain text of a component on one line, colour codes dropped and line breaks shown as " / ". */
    public static String plain(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component).replaceAll("§.", "").replace("\n", " / ");
    }

    /** A JUL logger that prints its records as [LEVEL] TEXT, with the trace of a thrown exception. */
    public Logger logger(String name) {
        Logger logger = Logger.getLogger(name + "@" + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) logger.removeHandler(handler);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                print("[" + record.getLevel().getName() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    print(trace.toString().stripTrailing());
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Always 20 here, while Paper reads the limit from its server configuration.
     */
    public int getMaxPlayers() { return 20; }
    public List<World> getWorlds() { return List.copyOf(worlds); }

    public World getWorld(String name) {
        for (World world : worlds) if (world.getName().equals(name)) return world;
        return null;
    }

    public World createWorld(WorldCreator creator) {
        World world = getWorld(creator.name());
        if (world != null) return world;
        world = new World(this, creator.name(), creator.generator());
        worlds.add(world);
        return world;
    }

    /** The first world can't be unloaded; players in an unloaded world go to the first world's spawn. */
    public boolean unloadWorld(World world, boolean save) {
        // Players in the world are sent to the first world's spawn and the unload goes ahead.
        // Paper instead refuses to unload a world that still has players.
        if (world == null || world == worlds.getFirst() || !worlds.remove(world)) return false;
        for (Player player : online) if (player.getWorld() == world) player.teleport(worlds.getFirst().getSpawnLocation());
        return true;
    }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    /** The exact name first, else the first online name it is a prefix of, both ignoring case. */
    public Player getPlayer(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (getPlayerExact(name) != null) return getPlayerExact(name);
        for (Player player : online) if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)) return player;
        return null;
    }

    public Player getPlayerExact(String name) {
        for (Player player : online) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public Entity entity(int id) {
        for (World world : worlds) for (Entity entity : world.getEntities()) if (entity.getEntityId() == id) return entity;
        return null;
    }

    /**
     * Sends to every online player with no permission check, unlike Paper, which limits this
     * broadcast to users holding the broadcast permission.
     */
    public int broadcast(Component message) {
        for (Player player : online) player.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    /**
     * The holder is ignored, whereas a Paper inventory keeps the holder it was created with.
     */
    public Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(size, title); }

    /** Offline-mode login: the UUID comes from the name; the pre-login event may refuse it. */
    public Player join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), id);
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " kicked: " + plain(login.kickMessage()));
            return null;
        }
        Player player = players.computeIfAbsent(id, key -> new Player(this, name, key, worlds.getFirst().getSpawnLocation()));
        if (op) player.setOp(true);
        if (!online.contains(player)) online.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player, Component.text(name + " joined the game")));
        return player;
    }

    public void quit(Player player) {
        if (!online.remove(player)) return;
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game")));
    }

    public void kick(Player player, Component reason) {
        print(player.getName() + " kicked: " + plain(reason));
        quit(player);
    }

    /** Runs a command line (without its slash); an exception from the executor is reported as Paper does. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = pluginManager.command(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable ex) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            pluginManager.logger().log(java.util.logging.Level.SEVERE, "Could not pass command " + words[0] + " to its plugin", ex);
            return false;
        }
    }

    /** The completions for the last word of a command line (a trailing space starts an empty word). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = pluginManager.command(words[0]);
        if (command == null || words.length < 2) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) scheduler.tick(); }

    /** Disables every plugin, as stopping a server does. */
    public void stop() {
        for (Player player : List.copyOf(online)) quit(player);
        pluginManager.disablePlugins();
    }
}
