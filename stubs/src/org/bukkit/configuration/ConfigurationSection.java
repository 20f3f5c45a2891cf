package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Paper's API (not the real one): a section of a configuration, holding values and
 * nested sections by key. Paths are keys joined with dots. A value missing here is answered from
 * the root's defaults, if any.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final String name;
    private final ConfigurationSection parent;
    /** Only the root uses it. */
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this("", null);
    }

    private ConfigurationSection(String name, ConfigurationSection parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public ConfigurationSection getParent() {
        return parent;
    }

    /** The keys directly in this section. */
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored and only direct keys come back, while Bukkit with true also
        // lists every nested path below.
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        // An empty path finds nothing here, while Bukkit answers it with the section itself.
        Object value = find(path);
        if (value == null) {
            ConfigurationSection root = this;
            String fullPath = path;
            for (; root.parent != null; root = root.parent) {
                fullPath = root.name + "." + fullPath;
            }
            value = root.defaults != null ? root.defaults.find(fullPath) : null;
        }
        return value;
    }

    private Object find(String path) {
        int dot = path.indexOf('.');
        Object value = values.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) {
            return value;
        }
        return value instanceof ConfigurationSection section ? section.find(path.substring(dot + 1)) : null;
    }

    /** Sets a value, creating the sections on its path; null removes it. */
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection section = dot < 0 ? this : getConfigurationSection(path.substring(0, dot));
        if (section == null && value != null) {
            section = createSection(path.substring(0, dot));
        }
        if (section != null) {
            String key = path.substring(dot + 1);
            if (value == null) {
                section.values.remove(key);
            } else {
                section.values.put(key, value);
            }
        }
    }

    /** Creates an empty section at the path, and the sections on the way to it. */
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        String key = dot < 0 ? path : path.substring(0, dot);
        ConfigurationSection child = dot >= 0 && values.get(key) instanceof ConfigurationSection existing ? existing : null;
        if (child == null) {
            child = new ConfigurationSection(key, this);
            values.put(key, child);
        }
        return dot < 0 ? child : child.createSection(path.substring(dot + 1));
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return find(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * On a nested section this fills that section's own defaults, which get never reads; Bukkit
     * forwards it to the root under the full path.
     */
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new ConfigurationSection();
        }
        defaults.set(path, value);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value != null ? value.toString() : fallback;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number number ? number.intValue() : fallback;
    }

    public long getLong(String path, long fallback) {
        return get(path) instanceof Number number ? number.longValue() : fallback;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean flag ? flag : fallback;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> items) {
            // Any non-null item becomes text here, while Bukkit keeps only strings and primitive
            // wrappers.
            items.stream().filter(item -> item != null).forEach(item -> list.add(item.toString()));
        }
        return list;
    }

    /** Fills this section from a map read from YAML, nested maps becoming sections. */
    protected void load(Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                createSection(String.valueOf(key)).load(nested);
            } else {
                values.put(String.valueOf(key), value);
            }
        });
    }

    /** This section as nested maps, with what the other section holds and this one lacks added. */
    protected Map<String, Object> toMap(ConfigurationSection missing) {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section
                ? section.toMap(missing != null ? missing.getConfigurationSection(key) : null) : value));
        if (missing != null) {
            missing.values.forEach((key, value) -> map.putIfAbsent(key,
                    value instanceof ConfigurationSection section ? section.toMap(null) : value));
        }
        return map;
    }
}
