// Stand-in of the Bukkit API: a YAML configuration, backed by snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
	private final Map<String, Object> map;

	public YamlConfiguration() {
		this(new LinkedHashMap<>());
	}

	private YamlConfiguration(Map<String, Object> map) {
		this.map = map;
	}

	@SuppressWarnings("unchecked")
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration conf = new YamlConfiguration();
		// Unlike Bukkit, a missing file is reported on stderr, and malformed YAML throws out of
		// this method instead of being logged with an empty result.
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			Object root = new Yaml().load(in);
			// Keys stay as snakeyaml typed them, so a numeric key is not found by a string path,
			// whereas Bukkit turns every key into a string.
			if (root instanceof Map) conf.map.putAll((Map<String, Object>) root);
		} catch (IOException e) {
			System.err.println("Cannot load " + file + ": " + e);
		}
		return conf;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> parent(String path, boolean create) {
		Map<String, Object> now = map;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			Object next = now.get(keys[i]);
			if (!(next instanceof Map)) {
				if (!create) return null;
				next = new LinkedHashMap<String, Object>();
				now.put(keys[i], next);
			}
			now = (Map<String, Object>) next;
		}
		return now;
	}

	private Object get(String path) {
		Map<String, Object> parent = parent(path, false);
		return parent == null ? null : parent.get(path.substring(path.lastIndexOf('.') + 1));
	}

	@Override
	public boolean isString(String path) {
		return get(path) instanceof String;
	}

	@Override
	public String getString(String path) {
		return getString(path, null);
	}

	@Override
	public String getString(String path, String def) {
		Object o = get(path);
		return o == null || o instanceof Map || o instanceof List ? def : o.toString();
	}

	@Override
	public boolean isList(String path) {
		return get(path) instanceof List;
	}

	@Override
	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		Object value = get(path);
		if (value instanceof List) for (Object o : (List<?>) value) if (o != null) list.add(o.toString());
		return list;
	}

	@Override
	public boolean getBoolean(String path, boolean def) {
		Object o = get(path);
		return o instanceof Boolean ? (Boolean) o : def;
	}

	@Override
	public int getInt(String path, int def) {
		Object o = get(path);
		return o instanceof Number ? ((Number) o).intValue() : def;
	}

	@Override
	public void set(String path, Object value) {
		String key = path.substring(path.lastIndexOf('.') + 1);
		if (value == null) {
			Map<String, Object> parent = parent(path, false);
			if (parent != null) parent.remove(key);
		} else {
			parent(path, true).put(key, value);
		}
	}

	@Override
	public boolean isConfigurationSection(String path) {
		return get(path) instanceof Map;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path) {
		return isConfigurationSection(path) ? new YamlConfiguration((Map<String, Object>) get(path)) : null;
	}
}
