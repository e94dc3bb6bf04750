/*
 * Keeps NPC records in the database and at most one live entity per NPC, tracked by id in the
 * spawned map. Create, edit and reload write or read the records and then call spawn, which first
 * removes any entity the NPC already has. Each entity carries its NPC id in its persistent data,
 * so a right-click leads back to the record, whose action is then run for the clicking player.
 */
package com.talmezo.npc;

import com.talmezo.TalmeZoPlugin;
import com.talmezo.data.Database;
import com.talmezo.oneblock.OneBlockManager;
import com.talmezo.skyblock.SkyblockManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/** Stored NPCs, spawned as named entities that run their action when a player right-clicks them. */
public final class NpcManager {
  private final TalmeZoPlugin plugin; private final Database database;
  private final SkyblockManager skyblock; private final OneBlockManager oneblock;
  /** Marks a spawned entity with the id of its NPC, so a click finds the NPC. */
  private final NamespacedKey npcId;
  /**
   * NPC id to its current entity; spawn and remove keep at most one entry per id.
   */
  private final Map<Long, Entity> spawned = new HashMap<>();
  public NpcManager(TalmeZoPlugin plugin, Database database, SkyblockManager skyblock, OneBlockManager oneblock) {
    this.plugin = plugin; this.database = database; this.skyblock = skyblock; this.oneblock = oneblock;
    this.npcId = new NamespacedKey(plugin, "npc_id");
  }
  public void reload() {
    // Tracked entities are removed before the NPCs are respawned from the database, so a reload
    // leaves no duplicates of them.
    spawned.values().forEach(Entity::remove); spawned.clear();
    database.npcs().forEach(this::spawn);
  }
  public List<Database.NpcRecord> list() { return database.npcs(); }
  public Database.NpcRecord create(Player player, String name, String actionType, String actionValue) {
    Location l = player.getLocation();
    // The NPC takes the player's exact position and facing and is always a villager; the action
    // type is lower-cased so that run's switch matches it.
    Database.NpcRecord npc = database.createNpc(player.getUniqueId(), player.getName(), name, l.getWorld().getName(), l.getX(), l.getY(), l.getZ(),
        l.getYaw(), l.getPitch(), EntityType.VILLAGER.name(), actionType.toLowerCase(Locale.ROOT), actionValue);
    spawn(npc); return npc;
  }
  /** Replaces the NPC's earlier entity; nothing spawns while its world isn't loaded. */
  public void spawn(Database.NpcRecord npc) {
    // The old entity is removed before the world check, so an NPC whose world is not loaded is
    // left with no entity rather than a stale one.
    Entity old = spawned.remove(npc.id()); if (old != null) old.remove();
    World world = Bukkit.getWorld(npc.world());
    if (world == null) return;
    // EntityType.valueOf throws IllegalArgumentException for a stored type name it does not know.
    Entity entity = world.spawnEntity(new Location(world, npc.x(), npc.y(), npc.z(), npc.yaw(), npc.pitch()), EntityType.valueOf(npc.entityType()));
    entity.customName(Component.text(npc.name())); entity.setCustomNameVisible(true); entity.setInvulnerable(true);
    // With AI off and no removal when far away, a living NPC stays where it was placed.
    if (entity instanceof LivingEntity living) { living.setAI(false); living.setRemoveWhenFarAway(false); }
    entity.getPersistentDataContainer().set(npcId, PersistentDataType.LONG, npc.id());
    spawned.put(npc.id(), entity);
  }
  public void edit(long id, String name, String actionType, String actionValue) {
    Database.NpcRecord n = database.npc(id).orElseThrow(() -> new IllegalArgumentException("NPC not found."));
    // Only the name and action change; owner, world, position, facing and entity type are copied
    // from the stored record.
    Database.NpcRecord updated = new Database.NpcRecord(n.id(), n.owner(), n.ownerName(), name, n.world(), n.x(), n.y(), n.z(), n.yaw(), n.pitch(),
        n.entityType(), actionType.toLowerCase(Locale.ROOT), actionValue);
    database.updateNpc(updated); spawn(updated);
  }
  public void remove(long id) {
    database.deleteNpc(id);
    Entity entity = spawned.remove(id); if (entity != null) entity.remove();
  }
  /** Runs the action of the NPC whose entity was clicked; false when the entity is no NPC's. */
  public boolean handleClick(Player player, Entity entity) {
    Long id = entity.getPersistentDataContainer().get(npcId, PersistentDataType.LONG);
    if (id == null) return false;
    // A marked entity whose record is gone still counts as an NPC: nothing runs, but true is
    // returned so the listener cancels the click.
    database.npc(id).ifPresent(npc -> run(player, npc));
    return true;
  }
  private void run(Player player, Database.NpcRecord npc) {
    String value = npc.actionValue().replace("%player%", player.getName());
    switch (npc.actionType()) {
      case "message" -> player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(value));
      // One leading slash is dropped, so an action value of /balance runs balance as the clicking
      // player.
      case "command" -> player.performCommand(value.replaceFirst("^/", ""));
      // Any other gui value does nothing.
      case "gui" -> { if (value.equalsIgnoreCase("skyblock")) skyblock.openUpgradeGui(player); else if (value.equalsIgnoreCase("oneblock")) oneblock.teleportHome(player); }
      default -> plugin.getLogger().warning("NPC " + npc.id() + " has an unknown action type: " + npc.actionType());
    }
  }
}
