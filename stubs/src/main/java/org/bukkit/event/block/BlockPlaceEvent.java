// Stand-in for the Paper server: a player places a block; the block is already set, and undone when cancelled.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockPlaceEvent extends BlockEvent {
    public BlockPlaceEvent(Block block, Player player) { super(block, player); }
}
