/*
 * Keeps skyblock islands in a map keyed by owner UUID, mirrored from the database, and uses it to
 * create, place, change and delete each player's island, to check visit and build rights, and to
 * build or clear the starter platform in the world. Most player-facing methods go through ensure,
 * which returns the player's island and creates, stores and generates one on first use. Every
 * write updates the database first and then replaces the cached record. Config values are read
 * fresh on each call, so config changes take effect without a reload.
 */
package com.talmezo.skyblock;

import com.talmezo.TalmeZoPlugin;
import com.talmezo.data.Database;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class SkyblockManager {

    private final TalmeZoPlugin plugin;
    private final Database database;
    /**
     * islandAt scans only this map, so an island is invisible to build checks until reload, ensure
     * or island(UUID) has cached it.
     */
    private final Map<UUID, Database.SkyblockIsland> islands = new ConcurrentHashMap<>();

    public SkyblockManager(TalmeZoPlugin plugin, Database database) {
        this.plugin = plugin;
        this.database = database;
    }

    /**
     * The map is cleared first so that islands deleted from the database drop out. If two rows
     * share an owner, the later one wins.
     */
    public void reload() {
        islands.clear();
        for (Database.SkyblockIsland island : database.skyblockIslands()) {
            islands.put(island.owner(), island);
        }
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("worlds.skyblock.enabled", true);
    }

    /**
     * Returns null when skyblock is disabled. If the stored owner name differs from the player's
     * current name, a copy with the new name is saved, so islandByName keeps following renamed
     * players.
     */
    public Database.SkyblockIsland ensure(Player p) {
        if (!enabled()) return null;
        Database.SkyblockIsland existing = islands.get(p.getUniqueId());
        if (existing != null) {
            if (!existing.ownerName().equals(p.getName())) {
                Database.SkyblockIsland renamed = new Database.SkyblockIsland(existing.id(), existing.owner(), p.getName(), existing.world(), existing.x(), existing.z(), existing.radius(), existing.level(), existing.publicVisit());
                database.updateSkyblockIsland(renamed);
                islands.put(p.getUniqueId(), renamed);
                return renamed;
            }
            return existing;
        }
        String world = plugin.getConfig().getString("worlds.skyblock.name", "skyblock");
        int radius = plugin.getConfig().getInt("worlds.skyblock.island-radius", 16);
        // The island is first stored at 0,0 because its real x position depends on the id the
        // database assigns.
        Database.SkyblockIsland created = database.createSkyblockIsland(p.getUniqueId(), p.getName(), world, 0, 0, radius, 1, false);
        int spacing = plugin.getConfig().getInt("worlds.skyblock.island-spacing", 500);
        // Islands are lined up along the x axis. For example, id 3 with spacing 500 gives x 1500
        // and z 0, and ids below 1 are clamped to 1.
        Database.SkyblockIsland placed = new Database.SkyblockIsland(created.id(), created.owner(), created.ownerName(), created.world(), Math.max(1, (int) created.id()) * spacing, 0, radius, 1, false);
        database.updateSkyblockIsland(placed);
        islands.put(p.getUniqueId(), placed);
        // Going by setPermission's argument order, the owner row gets build, visit and manage all
        // true.
        database.upsertSkyblockMember(placed.id(), p.getUniqueId(), p.getName(), "OWNER", true, true, true);
        // Generation runs after placement so that the platform is built at the final coordinates.
        generateIsland(placed);
        return placed;
    }

    /**
     * Unlike island(UUID), this creates the island when it is missing.
     */
    public Database.SkyblockIsland island(Player p) {
        return ensure(p);
    }

    /**
     * Checks the cache and then the database, and caches a database hit. It never creates an
     * island and returns null if none is found.
     */
    public Database.SkyblockIsland island(UUID owner) {
        Database.SkyblockIsland cached = islands.get(owner);
        if (cached != null) return cached;
        return database.skyblockIsland(owner).map(found -> {
            islands.put(owner, found);
            return found;
        }).orElse(null);
    }

    /**
     * Goes straight to the database and does not cache the result.
     */
    public Database.SkyblockIsland islandByName(String owner) {
        return database.skyblockIslandByOwnerName(owner).orElse(null);
    }

    public Location home(Player p) {
        Database.SkyblockIsland island = ensure(p);
        // Two blocks above the surface. Returns null when skyblock is disabled or the island's
        // world is not loaded.
        return island == null ? null : center(island, 2);
    }

    public void teleportHome(Player p) {
        Location home = home(p);
        if (home != null) p.teleport(home);
    }

    public void invite(Player owner, Player target) {
        Database.SkyblockIsland island = ensure(owner);
        if (island == null) throw new IllegalStateException("SkyBlock is disabled.");
        // The earlier invite for this island and target is removed before the new one is written,
        // so the new record carries the current inviter.
        database.deleteSkyblockInvite(island.id(), target.getUniqueId());
        database.inviteSkyblockMember(island.id(), target.getUniqueId(), owner.getUniqueId());
    }

    /**
     * Returns false when the player has no invites. A given name is matched case-insensitively
     * against each inviting island's current owner name.
     */
    public boolean acceptInvite(Player p, String ownerName) {
        List<Database.SkyblockInvite> invites = database.skyblockInvites(p.getUniqueId());
        if (invites.isEmpty()) return false;
        Database.SkyblockInvite invite = null;
        if (ownerName != null && !ownerName.isBlank()) {
            for (Database.SkyblockInvite maybe : invites) {
                Database.SkyblockIsland island = database.skyblockIslandById(maybe.islandId()).orElse(null);
                if (island != null && island.ownerName().equalsIgnoreCase(ownerName)) {
                    invite = maybe;
                    break;
                }
            }
            // A name that matches no inviting owner accepts nothing.
            if (invite == null) return false;
        }
        // Falls back to the first invite when no name is given.
        if (invite == null) invite = invites.getFirst();
        Database.SkyblockIsland island = database.skyblockIslandById(invite.islandId()).orElse(null);
        // If the invite points at an island that no longer exists, the invite is removed and
        // nothing is accepted.
        if (island == null) {
            database.deleteSkyblockInvite(invite.islandId(), p.getUniqueId());
            return false;
        }
        // Members who accept get build and visit but not manage, in setPermission's order.
        database.upsertSkyblockMember(island.id(), p.getUniqueId(), p.getName(), "MEMBER", true, true, false);
        database.deleteSkyblockInvite(island.id(), p.getUniqueId());
        return true;
    }

    /**
     * Failures are thrown as IllegalArgumentException with a message meant for the player.
     */
    public void visit(Player visitor, String ownerName) {
        Database.SkyblockIsland island = islandByName(ownerName);
        if (island == null) throw new IllegalArgumentException("Island not found.");
        if (!canVisit(visitor, island)) throw new IllegalArgumentException("You do not have access to this island.");
        visitor.teleport(center(island, 2));
    }

    public boolean canVisit(Player p, Database.SkyblockIsland island) {
        if (p.getUniqueId().equals(island.owner())) return true;
        if (island.publicVisit()) return true;
        // A pending invite alone grants a visit, so an invited player can look before accepting.
        return database.hasSkyblockInvite(island.id(), p.getUniqueId()) || database.skyblockMemberHasPermission(island.id(), p.getUniqueId(), "visit");
    }

    /**
     * Returns false for any location outside a cached island, so open skyblock space cannot be
     * built on.
     */
    public boolean canBuild(Player p, Location location) {
        Database.SkyblockIsland island = islandAt(location);
        if (island == null) return false;
        if (p.getUniqueId().equals(island.owner())) return true;
        return database.skyblockMemberHasPermission(island.id(), p.getUniqueId(), "build");
    }

    public Database.SkyblockIsland islandAt(Location location) {
        if (location == null || !isSkyblockWorld(location.getWorld())) return null;
        for (Database.SkyblockIsland island : islands.values()) {
            if (!location.getWorld().getName().equals(island.world())) continue;
            int radius = island.radius();
            // The check uses an inclusive square. With radius 16 at x 1500, x from 1484 to 1516
            // matches, which is 33 columns. The first match wins.
            if (Math.abs(location.getBlockX() - island.x()) <= radius && Math.abs(location.getBlockZ() - island.z()) <= radius) {
                return island;
            }
        }
        return null;
    }

    /**
     * Regenerates at the same position and keeps the level, radius and visit flag.
     */
    public void reset(Player p) {
        Database.SkyblockIsland island = ensure(p);
        if (island == null) return;
        clearIsland(island);
        generateIsland(island);
    }

    public void delete(Player p) {
        Database.SkyblockIsland island = ensure(p);
        if (island == null) return;
        // Blocks are cleared using clear-radius, not the island's radius.
        clearIsland(island);
        islands.remove(p.getUniqueId());
        database.deleteSkyblockIsland(island.id());
    }

    public void togglePublicVisit(Player p) {
        Database.SkyblockIsland island = ensure(p);
        if (island == null) return;
        Database.SkyblockIsland updated = new Database.SkyblockIsland(island.id(), island.owner(), island.ownerName(), island.world(), island.x(), island.z(), island.radius(), island.level(), !island.publicVisit());
        database.updateSkyblockIsland(updated);
        islands.put(p.getUniqueId(), updated);
    }

    public void upgrade(Player p) {
        Database.SkyblockIsland island = ensure(p);
        if (island == null) return;
        int nextLevel = island.level() + 1;
        // For example, level 1 with radius 16 and the default step of 2 becomes level 2 with
        // radius 18.
        int nextRadius = island.radius() + plugin.getConfig().getInt("worlds.skyblock.radius-per-upgrade", 2);
        Database.SkyblockIsland updated = new Database.SkyblockIsland(island.id(), island.owner(), island.ownerName(), island.world(), island.x(), island.z(), nextRadius, nextLevel, island.publicVisit());
        database.updateSkyblockIsland(updated);
        islands.put(p.getUniqueId(), updated);
    }

    public void openUpgradeGui(Player player) {
        plugin.skyblockGui().open(player);
    }

    public void setPermission(Player owner, Player target, String permission, boolean value) {
        Database.SkyblockIsland island = ensure(owner);
        if (island == null) return;
        // Each flag that is not named keeps its stored value, so only the named flag changes. A
        // name other than these three rewrites the row with its current values.
        boolean build = permission.equalsIgnoreCase("build") ? value : database.skyblockMemberHasPermission(island.id(), target.getUniqueId(), "build");
        boolean visit = permission.equalsIgnoreCase("visit") ? value : database.skyblockMemberHasPermission(island.id(), target.getUniqueId(), "visit");
        boolean manage = permission.equalsIgnoreCase("manage") ? value : database.skyblockMemberHasPermission(island.id(), target.getUniqueId(), "manage");
        database.upsertSkyblockMember(island.id(), target.getUniqueId(), target.getName(), "MEMBER", build, visit, manage);
    }

    public List<Database.SkyblockMember> members(Player owner) {
        Database.SkyblockIsland island = ensure(owner);
        return island == null ? List.of() : database.skyblockMembers(island.id());
    }

    public List<Database.SkyblockInvite> invites(Player p) {
        return database.skyblockInvites(p.getUniqueId());
    }

    public boolean isSkyblockWorld(World world) {
        // The name is compared case-insensitively against the configured world name.
        return world != null && world.getName().equalsIgnoreCase(plugin.getConfig().getString("worlds.skyblock.name", "skyblock"));
    }

    public Location center(Database.SkyblockIsland island, int yOffset) {
        World world = Bukkit.getWorld(island.world());
        if (world == null) return null;
        int surface = plugin.getConfig().getInt("worlds.skyblock.surface-y", 64);
        // Adding 0.5 centres the location on the block. The y value is surface-y plus the offset.
        return new Location(world, island.x() + 0.5D, surface + yOffset, island.z() + 0.5D);
    }

    public void generateIsland(Database.SkyblockIsland island) {
        World world = Bukkit.getWorld(island.world());
        if (world == null) return;
        int surface = plugin.getConfig().getInt("worlds.skyblock.surface-y", 64);
        int platformY = surface - 3;
        int platformRadius = plugin.getConfig().getInt("worlds.skyblock.platform-radius", 3);
        // The centre chunk is loaded before any blocks are edited.
        world.getChunkAt(island.x() >> 4, island.z() >> 4).load(true);
        // Clears a box 3 blocks wider than the platform, from the stone layer up to 12 above the
        // surface. With the defaults that is radius 6, from y 61 to 76.
        clearBox(world, island.x(), island.z(), platformRadius + 3, platformY, surface + 12);
        for (int dx = -platformRadius; dx <= platformRadius; dx++) {
            for (int dz = -platformRadius; dz <= platformRadius; dz++) {
                // With surface 64 and radius 3, this lays a 7 by 7 platform: stone at y 61, dirt
                // at 62 and 63, grass at 64. Passing false skips physics updates.
                world.getBlockAt(island.x() + dx, platformY, island.z() + dz).setType(Material.STONE, false);
                world.getBlockAt(island.x() + dx, platformY + 1, island.z() + dz).setType(Material.DIRT, false);
                world.getBlockAt(island.x() + dx, platformY + 2, island.z() + dz).setType(Material.DIRT, false);
                world.getBlockAt(island.x() + dx, platformY + 3, island.z() + dz).setType(Material.GRASS_BLOCK, false);
            }
        }
        world.getBlockAt(island.x(), surface + 1, island.z()).setType(Material.OAK_SAPLING, false);
        world.getBlockAt(island.x() + 2, surface + 1, island.z()).setType(Material.CHEST, false);
        // The chest's state is read again after the block is placed, because only a placed chest
        // block yields a Chest state to fill.
        if (world.getBlockAt(island.x() + 2, surface + 1, island.z()).getState() instanceof Chest chest) {
            fillStarterChest(chest);
        }
    }

    public void clearIsland(Database.SkyblockIsland island) {
        World world = Bukkit.getWorld(island.world());
        if (world == null) return;
        int surface = plugin.getConfig().getInt("worlds.skyblock.surface-y", 64);
        // With the default clear-radius of 5 and surface 64, this clears an 11 by 11 area from y
        // 60 to 80.
        clearBox(world, island.x(), island.z(), plugin.getConfig().getInt("worlds.skyblock.clear-radius", 5), surface - 4, surface + 16);
    }

    private void clearBox(World world, int centerX, int centerZ, int radius, int minY, int maxY) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int y = minY; y <= maxY; y++) {
                    world.getBlockAt(centerX + dx, y, centerZ + dz).setType(Material.AIR, false);
                }
            }
        }
    }

    private void fillStarterChest(Chest chest) {
        List<String> items = plugin.getConfig().getStringList("worlds.skyblock.starter-chest");
        // The built-in list is used only when the config list is missing or empty.
        if (items.isEmpty()) items = List.of("LAVA_BUCKET:1", "WATER_BUCKET:1", "OAK_SAPLING:4", "ICE:2", "BONE_MEAL:8");
        int slot = 0;
        for (String entry : items) {
            ItemStack stack = parseItem(entry);
            // Unparseable entries are skipped and do not use up a slot. Filling stops once every
            // slot is taken.
            if (stack == null) continue;
            chest.getBlockInventory().setItem(slot++, stack);
            if (slot >= chest.getBlockInventory().getSize()) break;
        }
    }

    private ItemStack parseItem(String value) {
        // Accepts NAME:COUNT or NAME|COUNT. For example, ICE|2 gives two ice.
        String[] parts = value.split("[:|]");
        if (parts.length == 0) return null;
        // Names are upper-cased first, so bone_meal matches as well.
        Material material = Material.matchMaterial(parts[0].trim().toUpperCase(Locale.ROOT));
        if (material == null || material.isItem() == false) return null;
        int amount = 1;
        if (parts.length > 1) {
            try {
                // A count below 1 becomes 1, and a count that is not a number leaves the amount at
                // 1. For example, BONE_MEAL:0 and BONE_MEAL:x both give one bone meal.
                amount = Math.max(1, Integer.parseInt(parts[1].trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return new ItemStack(material, amount);
    }
}
