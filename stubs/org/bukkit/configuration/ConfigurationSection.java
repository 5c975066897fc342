// Stand-in for Bukkit's YAML configuration, loaded and saved by snakeyaml.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    public final Map<String, Object> map;
    private final ConfigurationSection defaults;

    @SuppressWarnings("unchecked")
    public ConfigurationSection(Object map, ConfigurationSection defaults) {
        this.map = map instanceof Map ? (Map<String, Object>) map : new LinkedHashMap<String, Object>();
        this.defaults = defaults;
    }

    public Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    /**
     * Defaults are never consulted here, so a missing value gives false, while Bukkit falls back
     * to the default section.
     */
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection(value, null) : null;
    }

    /**
     * The deep argument is ignored and only top-level keys come back, while Bukkit's getKeys(true)
     * also lists nested paths.
     */
    public Set<String> getKeys(boolean deep) {
        return map.keySet();
    }

    public Options options() {
        return new Options();
    }

    public class Options {
        public void copyDefaults(boolean value) {
            if (value && defaults != null) {
                defaults.map.forEach(map::putIfAbsent);
            }
        }
    }
}
