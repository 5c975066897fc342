/*
 * Main plugin class, holding the on/off state and reading all settings from config.yml. onEnable
 * sets the static instance first, because Events, Receiver and Sender read it in their field
 * initializers. setRunning(true) starts one Receiver per listen port as an async task, and
 * setRunning(false) closes their server sockets. getHosts and getPrefixes reread the config on
 * each call. They key their maps by resolved IP text so Receiver can match a connection's remote
 * address, and both return null while stopped.
 */
package com.prideria.multiserverchat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.mcstats.Metrics;

public class MultiServerChat extends JavaPlugin{

    public Logger log;
    /**
     * Shared instance read by the other classes; valid only after onEnable has run.
     */
    public static MultiServerChat plugin;
    /**
     * Read by the chat listener, Sender's caller and each receiver loop, which exits once this
     * turns false.
     */
    private boolean running = false;
    /**
     * Copied from use-local-format on each start. It decides whether ReceiverThread rebuilds text
     * through a local chat event or applies the remote format.
     */
    boolean local = false;
    /**
     * Receivers started by setRunning(true); entries are removed only when their socket closes
     * without error.
     */
    final Set<Receiver> receivers = new HashSet<Receiver>();
    final Set<String> worldnames = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onEnable()
    {
        plugin = this;
        log = getLogger();
        //Config
        if (!getDataFolder().exists())
        {
            getDataFolder().mkdirs();
        }
        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists())
        {
            createConfig(configFile);
        }
        // A missing StartOnStartup key counts as false, so receivers wait for /MultiServerChat
        // start.
        if (getConfig().getBoolean("StartOnStartup", false))
        {
            setRunning(true);
        }
        //Events
        getServer().getPluginManager().registerEvents(new Events(), this);

        for (World w : getServer().getWorlds())
        {
            worldnames.add(w.getName());
        }
        worldnames.add(null);

        //Metrics
        try {
            Metrics metrics = new Metrics(this);
            metrics.start();
        } catch (IOException e) {
            // Failed to submit the stats :-(
        }

    }

    @Override
    public void onDisable()
    {
        setRunning(false);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) 
    {
        if (cmd.getName().equalsIgnoreCase("MultiServerChat"))
        {
            // Console and other non-player senders skip the permission check.
            if (sender instanceof Player)
            {
                if (!((Player)sender).hasPermission("MultiServerChat.admin"))
                {
                    sender.sendMessage(ChatColor.RED+"Sorry, you do not have permission for that command.");
                    return true;
                }
            }
            if (args.length == 0)
            {
                sender.sendMessage(ChatColor.RED+"Use /MultiServerChat start or /MultiServerChat stop");
                return true;
            }
            if (args[0].equalsIgnoreCase("start"))
            {
                if (running)
                {
                    sender.sendMessage(ChatColor.RED+"MultiServerChat is already running.");
                }
                else
                {
                    this.setRunning(true);
                    sender.sendMessage(ChatColor.AQUA+"[MSC] Receivers started");
                }
                return true;
            }
            if (args[0].equalsIgnoreCase("stop"))
            {
                if (!running)
                {
                    sender.sendMessage(ChatColor.RED+"MultiServerChat is already stopped.");
                }
                else
                {
                    this.setRunning(false);
                    sender.sendMessage(ChatColor.AQUA+"[MSC] Receivers stopped");
                }
                return true;
            }

        }
        // Reached for an unknown subcommand or another command name; false makes Bukkit show the
        // command's usage.
        return false;
    }

    public Map<String, Integer> getHosts()
    {
        if (!running)
        {
            return null;
        }
        reloadConfig();
        Map<String, Integer> m = new HashMap<String, Integer>();
        for (String host : getConfig().getConfigurationSection("hosts").getKeys(false))
        {
            try
            {
                m.put(InetAddress.getByName(getConfig().getString("hosts."+host+".ip")).getHostAddress(), getConfig().getInt("hosts."+host+".port"));
            }
            catch (UnknownHostException ex)
            {
                continue;
            }
        }
        return m;
    }

    public synchronized void broadcastMessage(String message)
    {
        getServer().broadcastMessage(message);
    }

    /**
     * Same keying as getHosts but maps to the host's prefix text, which ReceiverThread colours and
     * puts before the message.
     */
    public synchronized Map<String, String> getPrefixes()
    {
        if (!running)
        {
            return null;
        }
        Map<String, String> m = new HashMap<String, String>();
        reloadConfig();
        for (String host : getConfig().getConfigurationSection("hosts").getKeys(false))
        {
            try
            {
                m.put(InetAddress.getByName(getConfig().getString("hosts."+host+".ip")).getHostAddress(), getConfig().getString("hosts."+host+".prefix"));
            }
            catch (UnknownHostException ex)
            {
                continue;
            }
        }
        return m;
    }
    public boolean isRunning()
    {
        return running;
    }

    /**
     * The start branch runs whenever the flag ends up true, rereading listenports, hostname and
     * use-local-format.
     */
    public void setRunning(boolean to)
    {
        //Set the new state to to.
        if (running != to) 
        {
            running = to;
        }

        //if isRunning
        if (running) 
        {
            reloadConfig();
            //Initiate receivers 
            List<?> l = getConfig().getList("listenports");
            String listenhost = getConfig().getString("hostname");
            this.local = getConfig().getBoolean("use-local-format");
            // A listenports entry that is not an Integer fails the cast and is skipped.
            for (Object o : l) 
            {
                try {
                    Integer port = (Integer)o; 
                    Receiver r = new Receiver(listenhost, port);
                    // Each Receiver blocks in accept, so each needs its own async task.
                    Bukkit.getScheduler().scheduleAsyncDelayedTask(this, r);
                    receivers.add(r);
                } catch (Exception e) {
                    continue;
                }
            }
            return;
        }
        //not running: close the receivers
        Iterator<Receiver> it = receivers.iterator();
        while (it.hasNext())
        {
            Receiver r = it.next();
            try {
                // ss is null if the task has not bound yet. Closing it makes a blocked accept
                // throw, and Receiver stays quiet because running is already false.
                if (r.ss != null) r.ss.close();
                it.remove();
            }
            catch (IOException ex)
            {
                continue;
            }
        }
        return;
    }

    /**
     * Copies the bundled config.yml byte for byte, up to 1 << 24 = 16,777,216 bytes. On any error
     * it falls back to Bukkit's copyDefaults and saveConfig.
     */
    public void createConfig(File f)
    {
        InputStream cfgStream = getResource("config.yml");
        if (!getDataFolder().exists())
        {
            getDataFolder().mkdirs();
        }
        try (cfgStream; FileOutputStream fos = new FileOutputStream(f))
        {
            ReadableByteChannel rbc = Channels.newChannel(cfgStream);
            fos.getChannel().transferFrom(rbc, 0, 1 << 24);
        }
        catch (Exception ex)
        {
            log.info("There was an error in creating the config. Using bukkit methods to do so.");
            getConfig().options().copyDefaults(true);
            saveConfig();
        }
    }

}
