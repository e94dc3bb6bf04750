/*
 * Runs a one-block skyblock mode: each player owns a single regenerating block at a fixed x/z in a
 * dedicated world, and breaking it rolls a replacement from the current phase. Records are cached
 * in memory, keyed by owner, and written back to the database on every change. Phases come from
 * config, or from built-in defaults, and `reload` must run before play because both island repair
 * and block choice read them. A break is handled in order: drop the old block, roll a new one,
 * save progress, then maybe roll a phase event that spawns mobs, drops loot or strikes cosmetic
 * lightning at the island.
 */
package com.talmezo.oneblock;

import com.talmezo.TalmeZoPlugin;
import com.talmezo.data.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class OneBlockManager {
    private final TalmeZoPlugin plugin;
    private final Database database;
    /**
     * In-memory copy of every stored island, keyed by owner UUID; each update replaces the whole
     * immutable record here and in the database.
     */
    private final Map<UUID, Database.OneBlockRecord> records = new ConcurrentHashMap<>();
    private final Random random = new Random();
    /**
     * Empty until `reload` runs; `phaseFor` then falls back to `defaultPhase`.
     */
    private List<Phase> phases = List.of();

    public OneBlockManager(TalmeZoPlugin plugin, Database database) {
        this.plugin = plugin;
        this.database = database;
    }

    public void reload() {
        // Clearing first means islands removed from the database also drop out of the cache; if
        // two rows share an owner, the later one wins.
        records.clear();
        database.oneblocks().forEach(record -> records.put(record.owner(), record));
        // Phases must be parsed before island repair, because `ensureIslandState` picks the
        // replacement block from the phase list.
        phases = parsePhases();
        records.values().forEach(this::ensureIslandState);
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("worlds.oneblock.enabled", true);
    }

    public Database.OneBlockRecord ensure(Player player) {
        if (!enabled()) return null;
        Database.OneBlockRecord existing = records.get(player.getUniqueId());
        if (existing != null) {
            // A player who renamed keeps the same island; only the stored name is rewritten.
            if (!existing.name().equals(player.getName())) {
                Database.OneBlockRecord updated = new Database.OneBlockRecord(existing.owner(), player.getName(), existing.world(), existing.x(), existing.z(), existing.phase(), existing.broken());
                database.updateOneBlock(updated);
                records.put(player.getUniqueId(), updated);
                return updated;
            }
            return existing;
        }
        String worldName = plugin.getConfig().getString("worlds.oneblock.name", "oneblock");
        int spacing = plugin.getConfig().getInt("worlds.oneblock.island-spacing", 500);
        // Islands are laid out along the x axis by cache size: with two islands already stored and
        // the default spacing of 500, the new one gets slot 3, so x = 1500 and z = 0.
        int slot = records.size() + 1;
        // The island starts at phase 0 with a broken count of 0.
        Database.OneBlockRecord created = database.createOneBlock(player.getUniqueId(), player.getName(), worldName, slot * spacing, 0, 0, 0);
        records.put(player.getUniqueId(), created);
        ensureIslandState(created);
        return created;
    }

    public Database.OneBlockRecord record(Player player) { return ensure(player); }

    /**
     * Matches on world and block x/z only, ignoring y, by scanning every cached island.
     */
    public Database.OneBlockRecord recordAt(Location location) {
        if (location == null || !isOneBlockWorld(location.getWorld())) return null;
        for (Database.OneBlockRecord record : records.values()) {
            if (location.getWorld().getName().equals(record.world()) && location.getBlockX() == record.x() && location.getBlockZ() == record.z()) {
                return record;
            }
        }
        return null;
    }

    public boolean handleBreak(Player player, BlockBreakEvent event) {
        if (!isOneBlockWorld(event.getBlock().getWorld())) return false;
        Database.OneBlockRecord record = ensure(player);
        if (record == null) return false;
        // In the one-block world, any block other than the player's own center block is protected:
        // the break is cancelled and reported as handled.
        if (event.getBlock().getX() != record.x() || event.getBlock().getZ() != record.z() || event.getBlock().getY() != centerY()) {
            event.setCancelled(true);
            return true;
        }
        // The player's own block is also cancelled, so vanilla drops never happen; the block is
        // replaced in place and the drop is spawned by hand below.
        event.setCancelled(true);
        Material broken = event.getBlock().getType();
        // Creative and spectator players, whose game modes are invulnerable, get no drop, and
        // neither do blocks that have no item form.
        if (!player.getGameMode().isInvulnerable() && broken.isItem()) {
            dropOnBlock(record, new ItemStack(broken));
        }
        // The phase is chosen for the count after this break, so the 50th break already rolls from
        // a phase starting at 50.
        int nextBroken = record.broken() + 1;
        Phase phase = phaseFor(nextBroken);
        Material next = chooseNextBlock(phase, nextBroken);
        // Applying physics is turned off so the new block does not update its neighbours.
        event.getBlock().setType(next, false);
        // The stored phase value is the phase's start count, not its position in the list. For
        // example, "Mining" is stored as 50.
        Database.OneBlockRecord updated = new Database.OneBlockRecord(record.owner(), record.name(), record.world(), record.x(), record.z(), phase.start(), nextBroken);
        database.updateOneBlock(updated);
        records.put(record.owner(), updated);
        maybeTriggerEvent(player, phase);
        // The progress message is sent on every tenth break: 10, 20, 30 and so on.
        if (nextBroken % 10 == 0) {
            player.sendMessage(plugin.messages().component("oneblock-progress", Map.of("count", String.valueOf(nextBroken))));
        }
        return true;
    }

    public void teleportHome(Player player) {
        Database.OneBlockRecord record = ensure(player);
        if (record == null) return;
        Location home = home(record);
        if (home == null) return;
        player.teleport(home);
    }

    /**
     * Returns null when the island's world is not loaded. Otherwise the island is repaired first,
     * so the player never lands over an empty spot.
     */
    public Location home(Database.OneBlockRecord record) {
        World world = Bukkit.getWorld(record.world());
        if (world == null) return null;
        ensureIslandState(record);
        // The half-block offsets center the player on the block, and +1 puts their feet on its top
        // face.
        return new Location(world, record.x() + 0.5, centerY() + 1, record.z() + 0.5);
    }

    public String phaseName(Player player) {
        Database.OneBlockRecord record = ensure(player);
        if (record == null) return "unknown";
        // Uses the current count, not count + 1 as `handleBreak` does, so at exactly 49 breaks
        // this still reports the phase that covers 49.
        Phase phase = phaseFor(record.broken());
        return phase.name();
    }

    public List<Phase> phases() { return phases; }

    public boolean isOneBlockWorld(World world) {
        // The world name is matched without regard to case.
        return world != null && world.getName().equalsIgnoreCase(plugin.getConfig().getString("worlds.oneblock.name", "oneblock"));
    }

    public int centerY() {
        return plugin.getConfig().getInt("worlds.oneblock.surface-y", 65);
    }

    public void generateIsland(Database.OneBlockRecord record) {
        ensureIslandState(record);
    }

    /**
     * Builds a new island, or one whose block is missing: everything in the box becomes air and
     * the center block is rolled at random. An island whose block is in place is left as it is.
     */
    private void ensureIslandState(Database.OneBlockRecord record) {
        World world = Bukkit.getWorld(record.world());
        if (world == null) return;
        // The config radius plus a margin of two: the default radius of 2 clears a 9 by 9 column
        // around the block.
        int cleanupRadius = Math.max(1, plugin.getConfig().getInt("worlds.oneblock.platform-radius", 2) + 2);
        // Shifting by 4 turns block coordinates into chunk coordinates (x 1500 lies in chunk 93).
        // The `true` flag lets the chunk be generated if it does not yet exist, so the air check
        // below reads real terrain.
        world.getChunkAt(record.x() >> 4, record.z() >> 4).load(true);
        if (!world.getBlockAt(record.x(), centerY(), record.z()).getType().isAir()) return;
        // Clears from three blocks below the surface to ten above it, wiping terrain or debris
        // around the island before the block is placed.
        clearBox(world, record.x(), record.z(), cleanupRadius, centerY() - 3, centerY() + 10);
        // The count is raised to at least 1 for the block pick; with an empty block list the
        // fallback index is the same either way.
        Material current = chooseNextBlock(phaseFor(record.broken()), Math.max(1, record.broken()));
        world.getBlockAt(record.x(), centerY(), record.z()).setType(current, false);
    }

    private void clearBox(World world, int x, int z, int radius, int minY, int maxY) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int y = minY; y <= maxY; y++) {
                    world.getBlockAt(x + dx, y, z + dz).setType(Material.AIR, false);
                }
            }
        }
    }

    /**
     * Phases are checked in list order with inclusive bounds. A count past every range maps to the
     * last phase, so with the defaults 120 gives "Mining" and 10,000 gives "Precious".
     */
    private Phase phaseFor(int broken) {
        if (phases.isEmpty()) return defaultPhase();
        for (Phase phase : phases) {
            if (broken >= phase.start() && broken <= phase.end()) return phase;
        }
        return phases.getLast();
    }

    /**
     * An empty block list, for example when every configured name failed to parse, falls back to
     * the fixed ladder in `fallbackMaterial`.
     */
    private Material chooseNextBlock(Phase phase, int broken) {
        List<Material> blocks = phase.blocks();
        if (blocks.isEmpty()) return fallbackMaterial(broken);
        return blocks.get(random.nextInt(blocks.size()));
    }

    private Material fallbackMaterial(int broken) {
        Material[] fallback = {Material.GRASS_BLOCK, Material.DIRT, Material.STONE, Material.COAL_ORE, Material.IRON_ORE, Material.OAK_LOG, Material.COPPER_ORE, Material.GOLD_ORE, Material.REDSTONE_ORE, Material.DIAMOND_ORE, Material.OBSIDIAN};
        // The index is the count divided by blocks-per-level, capped at the last entry: at 50 per
        // level, 120 breaks gives index 2 (stone) and 600 gives 12, capped to 10 (obsidian).
        int index = Math.min(fallback.length - 1, broken / Math.max(1, plugin.getConfig().getInt("worlds.oneblock.blocks-per-level", 50)));
        return fallback[index];
    }

    private void maybeTriggerEvent(Player player, Phase phase) {
        if (phase.events().isEmpty()) return;
        // `eventChance` is a percentage: with 10.0 the event goes ahead when the roll in [0, 100)
        // is at most 10, about one break in ten.
        double roll = random.nextDouble() * 100.0D;
        if (roll > phase.eventChance()) return;
        // Event names are compared in upper case, so "loot" in config works; names not matched
        // below do nothing.
        String event = phase.events().get(random.nextInt(phase.events().size())).toUpperCase(Locale.ROOT);
        switch (event) {
            case "MOB" -> spawnOne(player, phase.mobs(), true);
            case "ANIMAL" -> spawnOne(player, phase.animals(), false);
            // LOOT drops one to three items, since nextInt(3) yields 0 to 2.
            case "LOOT" -> dropRandomLoot(player, phase.loot(), 1 + random.nextInt(3));
            case "BONUS" -> dropRandomLoot(player, phase.loot(), 3);
            // `strikeLightningEffect` is only visual and deals no damage.
            case "LIGHTNING" -> player.getWorld().strikeLightningEffect(player.getLocation());
            case "TREASURE" -> {
                dropRandomLoot(player, phase.loot(), 2);
                player.getWorld().strikeLightningEffect(player.getLocation());
            }
            default -> {}
        }
    }

    private void spawnOne(Player player, List<EntityType> types, boolean hostile) {
        if (types.isEmpty()) return;
        EntityType type = types.get(random.nextInt(types.size()));
        // home() restores a missing island block before returning. The mob spawns up to 1 block off-center in
        // x and z, 1 block above the standing spot.
        Location location = home(record(player));
        if (location == null) return;
        Entity entity = location.getWorld().spawnEntity(location.clone().add(random.nextDouble() * 2.0 - 1.0, 1.0, random.nextDouble() * 2.0 - 1.0), type);
        if (entity instanceof LivingEntity living) {
            // Stops spawned mobs from despawning when no player is nearby.
            living.setRemoveWhenFarAway(false);
        }
    }

    private void dropRandomLoot(Player player, List<ItemStack> loot, int amount) {
        if (loot.isEmpty()) return;
        Database.OneBlockRecord record = record(player);
        if (record == null) return;
        for (int i = 0; i < amount; i++) {
            // Each pick is cloned, so the shared stack stored in the phase is never handed to the
            // world.
            ItemStack stack = loot.get(random.nextInt(loot.size())).clone();
            dropOnBlock(record, stack);
        }
    }

    private void dropOnBlock(Database.OneBlockRecord record, ItemStack stack) {
        Location location = blockCenter(record);
        if (location == null) return;
        Item item = location.getWorld().dropItem(location, stack);
        // Zeroing the velocity and then teleporting to the exact spot cancels the random scatter
        // that dropped items get, so loot sits on the block; a pickup delay of 0 lets it be
        // collected at once.
        item.setVelocity(new Vector(0, 0, 0));
        item.setPickupDelay(0);
        item.teleport(location);
    }

    private Location blockCenter(Database.OneBlockRecord record) {
        World world = Bukkit.getWorld(record.world());
        if (world == null) return null;
        // Sits 0.05 above the top face of the block, so dropped items rest on it rather than
        // inside it.
        return new Location(world, record.x() + 0.5, centerY() + 1.05, record.z() + 0.5);
    }

    private Phase defaultPhase() {
        // Used only when the phase list is empty: one phase covering every count.
        return new Phase("Default", 0, Integer.MAX_VALUE, List.of(Material.GRASS_BLOCK, Material.DIRT, Material.STONE), List.of(), List.of(), List.of("LOOT"), List.of(new ItemStack(Material.OAK_SAPLING)), 10.0, 5.0, 5.0);
    }

    private List<Phase> parsePhases() {
        List<Map<?, ?>> list = plugin.getConfig().getMapList("worlds.oneblock.phases");
        // No phases in config gives three built-in phases with contiguous ranges 0–49, 50–149 and
        // 150 upward.
        if (list.isEmpty()) {
            return List.of(
                    new Phase("Starter", 0, 49, List.of(Material.GRASS_BLOCK, Material.DIRT, Material.STONE, Material.OAK_LOG), List.of(), List.of(EntityType.CHICKEN), List.of("LOOT"), List.of(new ItemStack(Material.OAK_SAPLING), new ItemStack(Material.APPLE)), 10.0, 4.0, 10.0),
                    new Phase("Mining", 50, 149, List.of(Material.COAL_ORE, Material.IRON_ORE, Material.COPPER_ORE, Material.GOLD_ORE, Material.REDSTONE_ORE), List.of(EntityType.ZOMBIE, EntityType.SKELETON), List.of(EntityType.COW, EntityType.SHEEP), List.of("MOB", "ANIMAL", "LOOT"), List.of(new ItemStack(Material.IRON_INGOT), new ItemStack(Material.COAL, 4)), 14.0, 10.0, 12.0),
                    new Phase("Precious", 150, Integer.MAX_VALUE, List.of(Material.DIAMOND_ORE, Material.EMERALD_ORE, Material.ANCIENT_DEBRIS, Material.OBSIDIAN), List.of(EntityType.ENDERMAN, EntityType.WITCH), List.of(EntityType.HORSE, EntityType.PIG), List.of("LOOT", "TREASURE", "LIGHTNING"), List.of(new ItemStack(Material.DIAMOND), new ItemStack(Material.EMERALD, 2)), 18.0, 12.0, 12.0)
            );
        }
        List<Phase> parsed = new ArrayList<>();
        // Each phase starts one past the previous end, so config entries never set their own
        // start; two entries with no `end` cover 0–49 and 50–99.
        int start = 0;
        for (Map<?, ?> raw : list) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Keys are turned into strings so the lookups below work whatever key type the YAML
            // loader produced.
            for (Map.Entry<?, ?> entry : raw.entrySet()) map.put(String.valueOf(entry.getKey()), entry.getValue());
            String name = String.valueOf(map.getOrDefault("name", "Phase " + (parsed.size() + 1)));
            int end = Integer.parseInt(String.valueOf(map.getOrDefault("end", start + 49)));
            List<Material> blocks = parseMaterials(map.get("blocks"));
            List<EntityType> mobs = parseEntityTypes(map.get("mobs"));
            List<EntityType> animals = parseEntityTypes(map.get("animals"));
            List<String> events = parseStrings(map.get("events"));
            List<ItemStack> loot = parseLoot(map.get("loot"));
            double eventChance = parseDouble(map.get("event-chance"), 10.0);
            double mobChance = parseDouble(map.get("mob-chance"), 5.0);
            double animalChance = parseDouble(map.get("animal-chance"), 5.0);
            parsed.add(new Phase(name, start, end, blocks, mobs, animals, events, loot, eventChance, mobChance, animalChance));
            start = end + 1;
        }
        return Collections.unmodifiableList(parsed);
    }

    private List<Material> parseMaterials(Object value) {
        List<String> list = parseStrings(value);
        List<Material> materials = new ArrayList<>();
        for (String entry : list) {
            // Names that do not match a material, or match one that is not a block, are dropped
            // without notice.
            Material material = Material.matchMaterial(entry.toUpperCase(Locale.ROOT));
            if (material != null && material.isBlock()) materials.add(material);
        }
        return materials;
    }

    private List<EntityType> parseEntityTypes(Object value) {
        List<String> list = parseStrings(value);
        List<EntityType> types = new ArrayList<>();
        for (String entry : list) {
            try {
                // Unknown entity names throw and are skipped, so one bad name only removes that
                // entry.
                types.add(EntityType.valueOf(entry.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return types;
    }

    /**
     * Accepts a YAML list or a single scalar (made into a one-item list); null gives an empty
     * list.
     */
    private List<String> parseStrings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object o : list) result.add(String.valueOf(o));
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    private List<ItemStack> parseLoot(Object value) {
        List<ItemStack> loot = new ArrayList<>();
        for (String entry : parseStrings(value)) {
            // Entries are "material" or "material:amount", with '|' also accepted as the
            // separator: "coal:4" gives 4 coal, "coal|0" is raised to 1, and "coal:x" stays at 1.
            String[] parts = entry.split("[:|]");
            Material material = Material.matchMaterial(parts[0].toUpperCase(Locale.ROOT));
            if (material == null || !material.isItem()) continue;
            int amount = 1;
            if (parts.length > 1) {
                try {
                    amount = Math.max(1, Integer.parseInt(parts[1]));
                } catch (NumberFormatException ignored) {
                }
            }
            loot.add(new ItemStack(material, amount));
        }
        return loot;
    }

    /**
     * Non-numeric text falls back as well as a missing value: "abc" with fallback 10.0 yields
     * 10.0.
     */
    private double parseDouble(Object value, double fallback) {
        if (value == null) return fallback;
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }


    /**
     * One range of broken counts, with inclusive `start` and `end`, plus the blocks, mobs,
     * animals, events and loot rolled while a count is inside it; `eventChance` is read as a
     * percentage.
     */
    public record Phase(String name, int start, int end, List<Material> blocks, List<EntityType> mobs, List<EntityType> animals, List<String> events, List<ItemStack> loot, double eventChance, double mobChance, double animalChance) {
    }
}
