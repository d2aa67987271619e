// Stand-in of the Bukkit API: the base class of a plugin's main class; the stand-in backend server calls init.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private String name;
	private Server server;
	private File file;
	private File dataFolder;
	private Logger logger;
	private FileConfiguration config;

	/** The host's part: what a real server's plugin loader hands the plugin before onEnable. */
	public final void init(String name, Server server, File file, File dataFolder, Logger logger) {
		this.name = name;
		this.server = server;
		this.file = file;
		this.dataFolder = dataFolder;
		this.logger = logger;
	}

	public void onEnable() {}

	@Override
	public final String getName() {
		return name;
	}

	public final Server getServer() {
		return server;
	}

	public final File getDataFolder() {
		return dataFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	public FileConfiguration getConfig() {
		// Unlike Bukkit, the jar's embedded config.yml is not set as defaults, so keys missing
		// from the data folder's file read as absent.
		if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		return config;
	}

	public void saveDefaultConfig() {
		if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
	}

	public void saveResource(String resourcePath, boolean replace) {
		File out = new File(dataFolder, resourcePath);
		// Bukkit logs a warning when the file exists and replace is false, but this stub returns
		// silently.
		if (out.exists() && !replace) return;
		try (InputStream in = getResource(resourcePath)) {
			if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
			out.getParentFile().mkdirs();
			Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.severe("Could not save " + out + ": " + e);
		}
	}

	public InputStream getResource(String filename) {
		try {
			URLConnection c = new URL("jar:" + file.toURI() + "!/" + filename).openConnection();
			c.setUseCaches(false);
			return c.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}
}
