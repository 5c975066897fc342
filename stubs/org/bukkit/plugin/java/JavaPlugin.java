// Stand-in for Bukkit's JavaPlugin, set up by the stand-in CraftServer.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.craftbukkit.CraftServer;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private CraftServer server;
    private File dataFolder;
    private Logger logger;
    private ConfigurationSection config, defaults;

    public void init(CraftServer server, String name, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
        this.defaults = new ConfigurationSection(load(getResource("config.yml")), null);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public CraftServer getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public ConfigurationSection getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        try {
            config = new ConfigurationSection(load(new FileInputStream(new File(dataFolder, "config.yml"))), defaults);
        } catch (FileNotFoundException e) {
            config = new ConfigurationSection(null, defaults);
        }
    }

    private Object load(InputStream in) {
        try (in) {
            return in == null ? null : new Yaml().load(in);
        } catch (Exception e) {
            logger.severe("Could not load config.yml: " + e);
            return null;
        }
    }

    public void saveConfig() {
        // The data folder is not created first, so saving fails and is logged when the folder is
        // missing; Bukkit's save creates parent directories.
        try (FileWriter out = new FileWriter(new File(dataFolder, "config.yml"))) {
            new Yaml().dump(getConfig().map, out);
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }
}
