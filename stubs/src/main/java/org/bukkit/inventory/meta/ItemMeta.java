// Stand-in for the Paper server: an item's display name.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

/**
 * A class in this stub, while in Bukkit ItemMeta is an interface.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }

    @Override public ItemMeta clone() {
        try { return (ItemMeta) super.clone(); } catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
    }
}
