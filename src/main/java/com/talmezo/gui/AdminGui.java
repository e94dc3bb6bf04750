/*
 * Builds a 27-slot admin inventory and, as a listener, turns clicks in it into commands that the
 * clicker runs as themselves. open places five icons, and click looks up the raw slot in a fixed
 * slot-to-command map.
 */
package com.talmezo.gui;

import com.talmezo.TalmeZoPlugin;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Admin GUI that runs a fixed command for each slot; "@s" is replaced with the clicking player's name. */
public final class AdminGui implements Listener {
  private static final Component TITLE = Component.text("TalmeZo Admin");
  private final TalmeZoPlugin plugin;
  /**
   * The keys must match the slots filled in open; a click on a slot with no entry does nothing.
   */
  private final Map<Integer, String> commands = Map.of(10,"heal", 12,"feed", 14,"fly", 16,"vanish @s", 22,"worldlist");
  public AdminGui(TalmeZoPlugin plugin) { this.plugin = plugin; }
  public void open(Player player) { Inventory gui = plugin.getServer().createInventory(null, 27, TITLE);
    gui.setItem(10, item(Material.GOLDEN_APPLE,"Heal")); gui.setItem(12, item(Material.COOKED_BEEF,"Feed"));
    gui.setItem(14, item(Material.FEATHER,"Toggle flight")); gui.setItem(16, item(Material.ENDER_EYE,"Toggle vanish"));
    gui.setItem(22, item(Material.GRASS_BLOCK,"List worlds")); player.openInventory(gui); }
  @EventHandler public void click(InventoryClickEvent event) { if (!event.getView().title().equals(TITLE)) return; event.setCancelled(true); String command=commands.get(event.getRawSlot()); if (command != null && event.getWhoClicked() instanceof Player player) player.performCommand(command.replace("@s", player.getName())); }
  /**
   * Each icon is a single item carrying only a display name.
   */
  private ItemStack item(Material type, String name) { ItemStack item=new ItemStack(type); ItemMeta meta=item.getItemMeta(); meta.displayName(Component.text(name)); item.setItemMeta(meta); return item; }
}
