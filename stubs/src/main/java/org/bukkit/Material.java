// Stand-in for the Paper server: the materials the plugin names, each knowing whether it is a block, an item or neither.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(true, false, 0),
    STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_PLANKS, OAK_LOG, OAK_SAPLING, OAK_DOOR, CHEST, ICE, OBSIDIAN, BARRIER,
    COAL_ORE, IRON_ORE, COPPER_ORE, GOLD_ORE, REDSTONE_ORE, DIAMOND_ORE, EMERALD_ORE, ANCIENT_DEBRIS, EMERALD_BLOCK, SUNFLOWER,
    LAVA_BUCKET(false, true, 0), WATER_BUCKET(false, true, 0), BONE_MEAL(false, true, 0), MELON_SEEDS(false, true, 0),
    PUMPKIN_SEEDS(false, true, 0), APPLE(false, true, 0), GOLDEN_APPLE(false, true, 0), COOKED_BEEF(false, true, 0),
    FEATHER(false, true, 0), ENDER_EYE(false, true, 0), IRON_INGOT(false, true, 0), COAL(false, true, 0),
    DIAMOND(false, true, 0), EMERALD(false, true, 0), DIAMOND_SWORD(false, true, 1561);

    private final boolean block, item;
    private final int maxDurability;

    Material() { this(true, true, 0); }

    Material(boolean block, boolean item, int maxDurability) {
        this.block = block; this.item = item; this.maxDurability = maxDurability;
    }

    public boolean isBlock() { return block; }
    public boolean isItem() { return item; }
    public boolean isAir() { return this == AIR; }
    public short getMaxDurability() { return (short) maxDurability; }
    public BlockData createBlockData() { return new BlockData(this); }

    /** The material for a name in any case, with or without the minecraft: prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        try { return valueOf(key); } catch (IllegalArgumentException ex) { return null; }
    }
}
