// Stand-in for the Paper server: keyed values stored on a world, an entity or a player.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) { return type.type().isInstance(values.get(key)); }
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) { return has(key, type) ? type.type().cast(values.get(key)) : null; }
    public <T> T getOrDefault(NamespacedKey key, PersistentDataType<T> type, T fallback) { return has(key, type) ? get(key, type) : fallback; }
    /**
     * Stores a null value too, where Paper rejects a null value with an exception.
     */
    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) { values.put(key, value); }
    public void remove(NamespacedKey key) { values.remove(key); }
}
