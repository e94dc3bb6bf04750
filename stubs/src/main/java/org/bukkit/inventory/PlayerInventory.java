// Stand-in for the Paper server: a player's 36 slots, the first being the main hand, and a helmet slot.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(37, Component.text("Inventory")); }

    @Override protected int storageSize() { return 36; }

    public ItemStack getItemInMainHand() { return getItem(0) == null ? new ItemStack(Material.AIR) : getItem(0); }
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    public ItemStack getHelmet() { return getItem(36); }
    public void setHelmet(ItemStack item) { setItem(36, item); }
}
