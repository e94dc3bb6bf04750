/*
 * Every player event is first checked against the login state from the auth manager. While a
 * player is not authenticated, commands other than /register and /login, chat, moves into another
 * block, breaks, places and entity clicks are all cancelled, and the player is prompted to log in.
 * Once logged in, breaks go first to the OneBlock manager and then to the SkyBlock build check.
 * Places go only to the build check, and entity clicks go to the NPC manager.
 */
package com.talmezo.listener;

import com.talmezo.TalmeZoPlugin;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Where the managers' player checks meet the server's events: the login gate, island protection,
 * OneBlock breaking and NPC clicks.
 */
public final class PlayerListener implements Listener {
  private final TalmeZoPlugin plugin;
  public PlayerListener(TalmeZoPlugin plugin) { this.plugin = plugin; }
  @EventHandler public void onJoin(PlayerJoinEvent event) {
    // The economy account is ensured before the prompt, so a player gets one even before logging
    // in.
    plugin.economy().ensure(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    prompt(event.getPlayer());
  }
  @EventHandler public void onQuit(PlayerQuitEvent event) { plugin.auth().logout(event.getPlayer()); }
  /** Until login only /register and /login get through. */
  @EventHandler public void onCommand(PlayerCommandPreprocessEvent event) {
    // The label is the text after the slash up to the first space, lower-cased, so /LOGIN secret
    // gives login.
    String label = event.getMessage().substring(1).split(" ")[0].toLowerCase(Locale.ROOT);
    if (!locked(event.getPlayer()) || label.equals("register") || label.equals("login")) return;
    event.setCancelled(true); prompt(event.getPlayer());
  }
  @EventHandler public void onChat(AsyncPlayerChatEvent event) { if (locked(event.getPlayer())) { event.setCancelled(true); prompt(event.getPlayer()); } }
  /** Turning the head and moving within the block stay allowed. */
  @EventHandler public void onMove(PlayerMoveEvent event) {
    Location from = event.getFrom(), to = event.getTo();
    if (locked(event.getPlayer()) && (from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ())) event.setCancelled(true);
  }
  /** OneBlockManager handles every break in the OneBlock world; on SkyBlock islands only builders may break. */
  @EventHandler public void onBreak(BlockBreakEvent event) {
    Player player = event.getPlayer();
    // && binds tighter than ||, so the break is cancelled when the player is locked, or when the
    // OneBlock manager did not take it and the build check refuses; a locked player never reaches
    // handleBreak.
    if (locked(player) || !plugin.oneblock().handleBreak(player, event) && !mayBuild(player, event.getBlock())) event.setCancelled(true);
  }
  @EventHandler public void onPlace(BlockPlaceEvent event) { if (locked(event.getPlayer()) || !mayBuild(event.getPlayer(), event.getBlock())) event.setCancelled(true); }
  @EventHandler public void onInteractEntity(PlayerInteractEntityEvent event) {
    // Any click by a locked player is cancelled without calling handleClick, so no NPC action runs
    // for them; a click an NPC handled is cancelled too.
    if (locked(event.getPlayer()) || plugin.npcs().handleClick(event.getPlayer(), event.getRightClicked())) event.setCancelled(true);
  }
  /**
   * Outside SkyBlock worlds building is always allowed; inside one, the SkyBlock manager decides
   * for the block's location.
   */
  private boolean mayBuild(Player player, Block block) { return !plugin.skyblock().isSkyblockWorld(block.getWorld()) || plugin.skyblock().canBuild(player, block.getLocation()); }
  private boolean locked(Player player) { return !plugin.auth().authenticated(player); }
  /**
   * Registered players are asked to log in and unregistered ones to register; nothing is sent once
   * logged in.
   */
  private void prompt(Player player) { if (locked(player)) plugin.messages().send(player, plugin.auth().registered(player) ? "login-prompt" : "register-prompt"); }
}
