// Stand-in for the Paper server: a dropped item stack lying in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;
    private int pickupDelay = 10;

    public Item(int id, Location location, ItemStack stack) { super(id, EntityType.ITEM, UUID.randomUUID(), location); this.stack = stack; }

    public ItemStack getItemStack() { return stack; }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int delay) { pickupDelay = delay; }
}
