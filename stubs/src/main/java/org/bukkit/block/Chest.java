// Stand-in for the Paper server: a chest block and the inventory the world keeps for it.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Chest extends BlockState {
    private final Inventory inventory;

    public Chest(Block block, Inventory inventory) { super(block); this.inventory = inventory; }

    public Inventory getInventory() { return inventory; }
    public Inventory getBlockInventory() { return inventory; }
}
