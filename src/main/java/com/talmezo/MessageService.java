package com.talmezo;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/** Messages from lang/<language>.yml in the data folder; a key the file lacks shows as the key itself. */
public final class MessageService {
  private final TalmeZoPlugin plugin; private YamlConfiguration messages;
  public MessageService(TalmeZoPlugin plugin) { this.plugin = plugin; reload(); }
  /** The language comes from config.yml; en is used when it is unset or its file is missing. */
  public void reload() {
    File file = new File(plugin.getDataFolder(), "lang/" + plugin.getConfig().getString("language", "en") + ".yml");
    messages = YamlConfiguration.loadConfiguration(file.isFile() ? file : new File(plugin.getDataFolder(), "lang/en.yml"));
  }
  /** Placeholders are filled in before & colour codes are parsed, as TabManager does. */
  public Component component(String key, Map<String, String> placeholders) {
    String text = messages.getString(key, key);
    for (Map.Entry<String, String> entry : placeholders.entrySet()) text = text.replace("{" + entry.getKey() + "}", entry.getValue());
    return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
  }
  public void send(CommandSender sender, String key) { send(sender, key, Map.of()); }
  public void send(CommandSender sender, String key, Map<String, String> placeholders) { sender.sendMessage(component(key, placeholders)); }
}
