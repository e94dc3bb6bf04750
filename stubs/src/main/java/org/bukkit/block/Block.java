// Stand-in for the Paper server: a view of one block position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    /**
     * applyPhysics is ignored and no neighbour updates happen either way, unlike Paper, where true
     * runs them.
     */
    public void setType(Material type, boolean applyPhysics) { setType(type); }
    public BlockData getBlockData() { return getType().createBlockData(); }

    /** A chest's state carries its inventory. */
    public BlockState getState() { return getType() == Material.CHEST ? new Chest(this, world.chestAt(x, y, z)) : new BlockState(this); }
}
