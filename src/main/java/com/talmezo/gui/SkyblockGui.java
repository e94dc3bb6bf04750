/*
 * Opens a 27-slot island menu and handles its clicks by raw slot, delegating to SkyblockManager
 * and charging upgrades through the plugin's economy. Every click in the menu is cancelled, so its
 * icons cannot be taken. Upgrades check the balance, then that an island exists, then withdraw,
 * and only a successful withdrawal leads to an upgrade and a message.
 */
package com.talmezo.gui;

import com.talmezo.TalmeZoPlugin;
import com.talmezo.data.Database;
import com.talmezo.skyblock.SkyblockManager;

import java.util.Locale;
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

/** Self-service management GUI. Actions are chosen by slot, never by item text. */
public final class SkyblockGui implements Listener {
  /**
   * The menu is recognised by this title alone in click.
   */
  private static final Component TITLE = Component.text("SkyBlock Island");
  private final TalmeZoPlugin plugin; private final SkyblockManager manager;
  public SkyblockGui(TalmeZoPlugin plugin, SkyblockManager manager) { this.plugin=plugin; this.manager=manager; }

  public void open(Player player) {
    Inventory inventory = plugin.getServer().createInventory(null,27,TITLE);
    inventory.setItem(11,item(Material.EMERALD_BLOCK,"Upgrade island")); inventory.setItem(13,item(Material.GRASS_BLOCK,"Teleport home"));
    inventory.setItem(15,item(Material.OAK_DOOR,"Toggle public visit")); inventory.setItem(22,item(Material.SUNFLOWER,"Show island status"));
    player.openInventory(inventory);
  }

  @EventHandler public void click(InventoryClickEvent event) {
    if (!event.getView().title().equals(TITLE)) return; event.setCancelled(true);
    if (!(event.getWhoClicked() instanceof Player player)) return;
    // Arrow cases do not fall through; slots other than 11, 13, 15 and 22 do nothing.
    switch (event.getRawSlot()) {
      // Example: with the default cost of 2500.0 and a balance of 2000, the player gets the
      // insufficient-funds message with cost "2500.00" and nothing is withdrawn.
      case 11 -> {double cost=plugin.getConfig().getDouble("worlds.skyblock.upgrade-cost",2500.0);
        if (plugin.economy().balance(player.getUniqueId(), player.getName()) < cost) {
          plugin.messages().send(player, "skyblock-insufficient-funds", Map.of("cost", String.format(Locale.ROOT, "%.2f", cost))); return;
        }
        // Without an island (SkyBlock disabled) nothing can be upgraded, so no money is taken.
        if (manager.island(player) == null) return;
        // If the withdrawal fails anyway, no upgrade happens and no message is sent.
        if (plugin.economy().withdraw(player.getUniqueId(), player.getName(), cost)) {
          // The island is read again after the upgrade so the message shows the new level, or 0 if
          // none is found.
          manager.upgrade(player); Database.SkyblockIsland island=manager.island(player);
          plugin.messages().send(player,"skyblock-upgraded",Map.of("level",String.valueOf(island==null?0:island.level())));
        }}
      case 13 -> manager.teleportHome(player);
      // The confirmation is sent whatever the toggle did.
      case 15 -> {manager.togglePublicVisit(player); plugin.messages().send(player,"skyblock-public-toggled");}
      // A player without an island gets no reply.
      case 22 -> {Database.SkyblockIsland island=manager.island(player); if (island!=null) player.sendMessage(Component.text("Island level "+island.level()+", radius "+island.radius()+", public="+island.publicVisit()));}
    }
  }
  private ItemStack item(Material type,String name){ItemStack item=new ItemStack(type);ItemMeta meta=item.getItemMeta();meta.displayName(Component.text(name));item.setItemMeta(meta);return item;}
}
