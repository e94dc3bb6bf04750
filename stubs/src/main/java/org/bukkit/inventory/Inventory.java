// Stand-in for the Paper server: numbered slots of item stacks, with the title a view of it shows.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final ItemStack[] items;
    private final Component title;

    public Inventory(int size, Component title) { items = new ItemStack[size]; this.title = title; }

    public int getSize() { return items.length; }
    public Component title() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() ? null : item; }
    public void clear() { java.util.Arrays.fill(items, null); }

    public boolean isEmpty() {
        for (ItemStack item : items) if (item != null) return false;
        return true;
    }

    /** Fills stacks of the same type up to 64, then empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int amount = stacks[i].getAmount();
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                ItemStack there = items[slot];
                if (there == null) { items[slot] = stacks[i].clone(); items[slot].setAmount(Math.min(64, amount)); amount -= 64; }
                else if (there.getType() == stacks[i].getType()) { int moved = Math.min(64 - there.getAmount(), amount); there.setAmount(there.getAmount() + moved); amount -= moved; }
            }
            if (amount > 0) { ItemStack rest = stacks[i].clone(); rest.setAmount(amount); left.put(i, rest); }
        }
        return left;
    }

    protected int storageSize() { return items.length; }

    /** The stacks as MATERIALxAMOUNT words, or empty. */
    public String describe() {
        List<String> words = new ArrayList<>();
        for (ItemStack item : items) if (item != null) words.add(item.getType() + "x" + item.getAmount());
        return words.isEmpty() ? "empty" : String.join(",", words);
    }
}
