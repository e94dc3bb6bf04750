package com.talmezo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.Console;

/** The stand-in server with the plugin loaded from the class path, played through the console's lines. */
final class Host implements AutoCloseable {
  final List<String> out = new ArrayList<>();
  final Console console;
  final TalmeZoPlugin plugin;

  /** Settings (path, value, ...) are written into the data folder's config.yml before the start. */
  Host(Path root, Object... settings) throws Exception {
    if (settings.length > 0) {
      File file = root.resolve("plugins/TalmeZo/config.yml").toFile();
      YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
      for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
      config.save(file);
    }
    console = new Console(root, out::add);
    plugin = (TalmeZoPlugin) console.loadFromClassPath();
  }

  /** Plays the lines and returns what they printed. */
  List<String> run(String... lines) {
    int from = out.size();
    for (String line : lines) console.run(line);
    return List.copyOf(out.subList(from, out.size()));
  }

  /** Plays the lines and asserts that each expected line was printed. */
  List<String> expect(String lines, String... expected) {
    List<String> printed = run(lines.split("\n"));
    for (String line : expected) assertTrue(printed.contains(line), () -> "missing \"" + line + "\" in " + printed);
    return printed;
  }

  String block(String world, int x, int y, int z) { return run("block " + world + " " + x + " " + y + " " + z).getFirst().replaceFirst("^[^:]*: ", ""); }
  Player player(String name) { return Bukkit.getPlayerExact(name); }

  /** The id of the entity in the world whose name tag is name. */
  String entity(String world, String name) {
    return run("entities " + world).stream().filter(l -> l.contains("\"" + name + "\"")).map(l -> l.split(" ")[1]).findFirst().orElse(null);
  }

  static boolean printed(List<String> out, String text) { return out.stream().anyMatch(l -> l.contains(text)); }

  @Override public void close() { console.run("stop"); }
}
