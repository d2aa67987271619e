// Stand-in of the Bukkit API: a section of a configuration, read by dotted paths.
package org.bukkit.configuration;

import java.util.List;

public interface ConfigurationSection {
	boolean isString(String path);

	String getString(String path);

	String getString(String path, String def);

	boolean isList(String path);

	List<String> getStringList(String path);

	boolean getBoolean(String path, boolean def);

	int getInt(String path, int def);

	void set(String path, Object value);

	boolean isConfigurationSection(String path);

	ConfigurationSection getConfigurationSection(String path);
}
