// Stand-in for the Paper server: a section of YAML settings addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * deep is ignored, so only this section's own keys come back, unlike Bukkit, where true also
     * lists every nested path.
     */
    public Set<String> getKeys(boolean deep) { return values.keySet(); }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
    }

    /** Sets a value, creating the sections on the way; a map becomes a section and null removes the key. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(values.get(head) instanceof ConfigurationSection)) values.put(head, new ConfigurationSection());
            ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection();
            map.forEach((k, v) -> child.set(String.valueOf(k), v));
            values.put(path, child);
        } else {
            values.put(path, value);
        }
    }

    public boolean isSet(String path) { return get(path) != null; }

    public ConfigurationSection createSection(String path) {
        set(path, new ConfigurationSection());
        return getConfigurationSection(path);
    }

    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String fallback) { Object v = get(path); return v == null || v instanceof ConfigurationSection ? fallback : String.valueOf(v); }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int fallback) { return get(path) instanceof Number n ? n.intValue() : fallback; }
    public long getLong(String path, long fallback) { return get(path) instanceof Number n ? n.longValue() : fallback; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double fallback) { return get(path) instanceof Number n ? n.doubleValue() : fallback; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean b ? b : fallback; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        // Every non-null element becomes text here, maps and lists too, while Bukkit keeps only
        // strings and primitive wrappers.
        if (get(path) instanceof List<?> list) for (Object o : list) if (o != null) result.add(String.valueOf(o));
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object o : list) if (o instanceof Map<?, ?> map) result.add(map);
        return result;
    }

    /** Plain maps and lists, for writing back as YAML. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return map;
    }
}
