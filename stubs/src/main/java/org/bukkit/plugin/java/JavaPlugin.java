// Stand-in for the Bukkit server's API: the base of a plugin's main class. The stand-in server
// gives it its data folder, calls onEnable and onDisable, and hands it its commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
	private File configFile;
	private FileConfiguration config;

	public void setDataFolder(File dataFolder) {
		configFile = new File(dataFolder, "config.yml");
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	/** The first call reads config.yml, so the settings of an earlier start are kept. */
	public FileConfiguration getConfig() {
		// Unlike Bukkit, no default config.yml is read from the plugin jar.
		if (config == null) {
			try {
				config = FileConfiguration.load(configFile);
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(configFile);
		} catch (IOException ex) {
			System.err.println("Could not save " + configFile);
			ex.printStackTrace();
		}
	}
}
