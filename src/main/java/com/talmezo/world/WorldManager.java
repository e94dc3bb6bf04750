/*
 * Creates or loads the configured SMP, skyblock and one-block worlds, and seeds the two void
 * worlds with a starting layout at the origin. Byte flags in each world's persistent data
 * container stop seeding from running twice. An integer in each player's container counts
 * one-block progress, which oneBlockMaterial maps to a block.
 */
package com.talmezo.world;

import com.talmezo.TalmeZoPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class WorldManager {
    private final TalmeZoPlugin plugin;
    private final NamespacedKey skyblockInitialized;
    private final NamespacedKey oneBlockInitialized;
    private final NamespacedKey oneBlockProgress;

    public WorldManager(TalmeZoPlugin plugin) {
        this.plugin = plugin;
        this.skyblockInitialized = new NamespacedKey(plugin, "skyblock_initialized");
        this.oneBlockInitialized = new NamespacedKey(plugin, "oneblock_initialized");
        this.oneBlockProgress = new NamespacedKey(plugin, "oneblock_progress");
    }

    public void createConfiguredWorlds() {
        // Enabled flags default to false, so only worlds turned on in config are built; names fall
        // back to smp, skyblock and oneblock.
        if (plugin.getConfig().getBoolean("worlds.smp.enabled")) createNormal(plugin.getConfig().getString("worlds.smp.name", "smp"));
        if (plugin.getConfig().getBoolean("worlds.skyblock.enabled")) createVoid(plugin.getConfig().getString("worlds.skyblock.name", "skyblock"), true);
        if (plugin.getConfig().getBoolean("worlds.oneblock.enabled")) createVoid(plugin.getConfig().getString("worlds.oneblock.name", "oneblock"), false);
    }

    public World createNormal(String name) {
        World world = Bukkit.getWorld(name);
        return world != null ? world : new WorldCreator(name).environment(World.Environment.NORMAL).createWorld();
    }

    public World createVoid(String name, boolean island) {
        World world = Bukkit.getWorld(name);
        // The void generator applies only when the world is created here; an already loaded world
        // keeps its own generator.
        if (world == null) world = new WorldCreator(name).generator(new VoidGenerator()).createWorld();
        if (world != null) {
            // Loads the origin chunk, generating it if needed, before seeding reads or places
            // blocks there.
            world.getChunkAt(0, 0).load(true);
            if (island) initializeSkyblock(world); else initializeOneBlock(world);
            world.setSpawnLocation(0, 65, 0);
        }
        return world;
    }

    private void initializeSkyblock(World world) {
        if (world.getPersistentDataContainer().has(skyblockInitialized, PersistentDataType.BYTE)) return;
        // If a chest already stands at the marker spot, the platform is not rebuilt, even though
        // the flag is absent.
        if (world.getBlockAt(-1, 65, -1).getType() != Material.CHEST) {
            // Builds a 5 by 5 platform from -2 to 2: stone at y 63 under dirt at y 64, with the
            // centre then turned to grass.
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                world.getBlockAt(x, 63, z).setType(Material.STONE);
                world.getBlockAt(x, 64, z).setType(Material.DIRT);
            }
            world.getBlockAt(0, 64, 0).setType(Material.GRASS_BLOCK);
            world.getBlockAt(1, 65, 1).setType(Material.OAK_SAPLING);
            world.getBlockAt(-1, 65, -1).setType(Material.CHEST);
        }
        // Only an empty chest is stocked, so items players have left in it are not overwritten.
        if (world.getBlockAt(-1, 65, -1).getState() instanceof Chest chest && chest.getInventory().isEmpty()) {
            chest.getBlockInventory().setItem(0, new ItemStack(Material.LAVA_BUCKET));
            chest.getBlockInventory().setItem(1, new ItemStack(Material.ICE, 2));
            chest.getBlockInventory().setItem(2, new ItemStack(Material.OAK_SAPLING, 2));
            chest.getBlockInventory().setItem(3, new ItemStack(Material.BONE_MEAL, 8));
            chest.getBlockInventory().setItem(4, new ItemStack(Material.MELON_SEEDS));
            chest.getBlockInventory().setItem(5, new ItemStack(Material.PUMPKIN_SEEDS));
        }
        world.getPersistentDataContainer().set(skyblockInitialized, PersistentDataType.BYTE, (byte) 1);
    }

    private void initializeOneBlock(World world) {
        if (world.getPersistentDataContainer().has(oneBlockInitialized, PersistentDataType.BYTE)) return;
        Block center = world.getBlockAt(0, 64, 0);
        // Only air is replaced, so an existing centre block is kept.
        if (center.getType().isAir()) center.setType(Material.GRASS_BLOCK);
        world.getPersistentDataContainer().set(oneBlockInitialized, PersistentDataType.BYTE, (byte) 1);
    }

    public boolean isOneBlock(World world) {
        return world.getName().equals(plugin.getConfig().getString("worlds.oneblock.name", "oneblock"));
    }

    public int advanceOneBlock(Player player) {
        // Missing progress counts as 0, so a player's first call stores and returns 1.
        int next = player.getPersistentDataContainer().getOrDefault(oneBlockProgress, PersistentDataType.INTEGER, 0) + 1;
        player.getPersistentDataContainer().set(oneBlockProgress, PersistentDataType.INTEGER, next);
        return next;
    }

    public Material oneBlockMaterial(int progress) {
        Material[] cycle = {Material.GRASS_BLOCK, Material.DIRT, Material.STONE, Material.COAL_ORE, Material.IRON_ORE,
                Material.OAK_LOG, Material.COPPER_ORE, Material.GOLD_ORE, Material.REDSTONE_ORE, Material.DIAMOND_ORE, Material.OBSIDIAN};
        // The level is progress divided by blocks-per-level (default 50, floored at 1), capped at
        // the last entry: with 50, progress 120 gives index 2, stone, and 600 gives 12, capped to
        // 10, obsidian.
        return cycle[Math.min(cycle.length - 1, progress / Math.max(1, plugin.getConfig().getInt("worlds.oneblock.blocks-per-level", 50)))];
    }
}
