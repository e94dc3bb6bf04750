// Stand-in for the Paper server: the console that starts the server, loads and enables the plugin jar, then plays
// one action a line from standard input and prints what players and the console are shown.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Console {
    private final Server server;

    public Console(Path root, Consumer<String> out) { server = new Server(root, out); }

    public Server server() { return server; }

    public JavaPlugin load(File jar) throws Exception { return enable(server.getPluginManager().loadPlugin(jar)); }

    /** Loads the plugin whose plugin.yml is on the class path, as tests do. */
    public JavaPlugin loadFromClassPath() throws Exception { return enable(server.getPluginManager().loadPlugin(Console.class.getClassLoader())); }

    private JavaPlugin enable(JavaPlugin plugin) { server.getPluginManager().enablePlugin(plugin); return plugin; }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) { System.err.println("usage: java -jar <stand-in jar> <plugin jar>"); System.exit(2); }
        Console console = new Console(Path.of("").toAbsolutePath(), System.out::println);
        console.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) console.run(line);
        }
        console.server().stop();
    }

    /** Plays one action; a line that can't be played is answered with a line starting with "!". */
    public void run(String line) {
        String[] w = line.trim().split(" +");
        try {
            switch (w[0]) {
                case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> server.quit(player(w[1]));
                case "console" -> server.dispatchCommand(server.getConsoleSender(), line.trim().substring("console".length()));
                case "tick" -> server.tick(Integer.parseInt(w[1]));
                case "stop" -> server.stop();
                case "player" -> server.print(player(w[1]).describe());
                case "block" -> {
                    Block block = world(w[1]).getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                    var chest = world(w[1]).chestAt(block.getX(), block.getY(), block.getZ());
                    server.print("block " + w[1] + " " + w[2] + " " + w[3] + " " + w[4] + ": " + block.getType() + (chest == null ? "" : " holding " + chest.describe()));
                }
                case "entities" -> {
                    for (Entity e : world(w[1]).getEntities()) {
                        String name = e instanceof Player p ? p.getName() : e.customName() == null ? "" : Server.plain(e.customName());
                        server.print("entity " + e.getEntityId() + " " + e.getType() + " \"" + name + "\" at " + e.getLocation());
                    }
                }
                default -> act(player(w[0]), line.stripLeading().substring(w[0].length() + 1), w);
            }
        } catch (RuntimeException ex) {
            server.print("! " + ex.getMessage());
        }
    }

    private void act(Player p, String rest, String[] w) {
        if (rest.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, rest.trim());
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) server.dispatchCommand(p, event.getMessage().substring(1));
            return;
        }
        if (w[1].equals("tab") && w.length > 2 && w[2].startsWith("/")) {
            server.print(p.getName() + " tab: " + String.join(", ", server.tabComplete(p, rest.substring(rest.indexOf('/') + 1))));
            return;
        }
        switch (w[1]) {
            case "move" -> {
                Location from = p.getLocation();
                Location to = new Location(p.getWorld(), d(w[2]), d(w[3]), d(w[4]), from.getYaw(), from.getPitch());
                PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) p.teleport(to);
            }
            case "break" -> {
                Block block = p.getWorld().getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                BlockBreakEvent event = new BlockBreakEvent(block, p);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) block.setType(Material.AIR);
            }
            case "place" -> {
                Block block = p.getWorld().getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                Material before = block.getType(), placed = Material.matchMaterial(w[5]);
                if (placed == null || !placed.isBlock()) throw new IllegalArgumentException("Not a block: " + w[5]);
                block.setType(placed);
                BlockPlaceEvent event = new BlockPlaceEvent(block, p);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) block.setType(before);
            }
            case "click" -> {
                if (p.getOpenInventory() == null) throw new IllegalArgumentException(p.getName() + " has no inventory open");
                InventoryClickEvent event = new InventoryClickEvent(p.getOpenInventory(), i(w[2]));
                server.getPluginManager().callEvent(event);
                var top = event.getView().getTopInventory();
                // A click that is not cancelled just empties the clicked top slot, while Paper
                // moves items according to the click type.
                if (!event.isCancelled() && event.getRawSlot() < top.getSize()) top.setItem(event.getRawSlot(), null);
            }
            case "interact" -> {
                Entity entity = server.entity(i(w[2]));
                if (entity == null) throw new IllegalArgumentException("No entity " + w[2]);
                server.getPluginManager().callEvent(new PlayerInteractEntityEvent(p, entity));
            }
            default -> {
                // The chat event fires here on the same thread as everything else, while Paper
                // fires it off the main thread for player chat.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, rest, new HashSet<>(server.getOnlinePlayers()));
                server.getPluginManager().callEvent(event);
                // Every online player gets a fixed "<name> message" line, whatever the event's
                // recipients, while Paper uses the event's format and recipients.
                if (!event.isCancelled()) for (Player to : server.getOnlinePlayers()) to.sendMessage(Component.text("<" + p.getName() + "> " + rest));
            }
        }
    }

    private Player player(String name) {
        for (Player p : server.getOnlinePlayers()) if (p.getName().equals(name)) return p;
        throw new IllegalArgumentException("No player " + name + " online");
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("No world " + name);
        return world;
    }

    private static int i(String value) { return Integer.parseInt(value); }
    private static double d(String value) { return Double.parseDouble(value); }
}
