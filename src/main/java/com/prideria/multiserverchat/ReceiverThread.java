/*
 * Reads one relayed chat message from an accepted socket and shows it to this server. The stream
 * holds a String array and a boolean, in the order Sender writes them. If the named player is not
 * online here, broadcast builds the text and prepends the colour-translated prefix. The text comes
 * either from a local chat event fired for a stand-alone CraftPlayer or from the sending server's
 * format. The broadcast itself is scheduled on the main thread, and the finally block closes
 * stream and socket on every path.
 */
package com.prideria.multiserverchat;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.EntityPlayer;
import net.minecraft.server.ItemInWorldManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerConfigurationManager;
import net.minecraft.server.ServerConfigurationManagerAbstract;
import net.minecraft.server.World;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ReceiverThread implements Runnable
{
    Socket s;
    MultiServerChat plugin;
    String prefix;
    int port;

    ObjectInputStream ois;

    public ReceiverThread(MultiServerChat plugin, Socket s, String prefix, int port)
    {
        this.plugin = plugin;
        this.s = s;
        this.prefix = prefix;
        this.port = port;
    }

    @Override
    public void run()
    {
        try
        {
            ois = new ObjectInputStream(s.getInputStream())
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    String name = desc.getName();
                    // Only String and String[] may be deserialized. Any other class named in the
                    // stream throws InvalidClassException before it is loaded, and the catch below
                    // logs it.
                    if (!name.equals(String[].class.getName()) && !name.equals(String.class.getName()))
                    {
                        throw new InvalidClassException(name, "Unexpected class in chat message");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Index order as built by Events: 0 format, 1 player name, 2 message, 3 display name.
            String[] components = (String[]) ois.readObject();
            boolean async = ois.readBoolean();
            //Ignore messages from players who are online on this server
            if (Bukkit.getPlayerExact(components[1]) == null)
            {
                broadcast(components, async);
            }
        }
        catch (Exception ex)
        {
            if (plugin.isRunning())
            {
                plugin.log.warning("Error in chat receiver on port "+port);
                ex.printStackTrace();
            }
        }
        finally
        {
            try
            {
                // ois is still null if the stream header could not be read.
                if (ois != null)
                {
                    ois.close();
                }
                s.close();
            }
            catch (IOException e)
            {
                //Nothing
            }
        }
    }

    /**
     * Builds a CraftPlayer for the name in the first loaded world, without a network connection.
     * The MinecraftServer needed by EntityPlayer is taken from the private "server" field by
     * reflection. Returns null if that fails.
     */
    public CraftPlayer getPlayer(String name)
    {
        CraftPlayer p = null;
        World mcworld = ((CraftWorld) Bukkit.getWorlds().get(0)).getHandle();
        ItemInWorldManager manager = new ItemInWorldManager(mcworld);
        ServerConfigurationManager handle = ((CraftServer) Bukkit.getServer()).getHandle();
        try
        {
            Field field = ServerConfigurationManagerAbstract.class.getDeclaredField("server");
            field.setAccessible(true);
            MinecraftServer mcserver = (MinecraftServer) field.get(handle); 
            p = new CraftPlayer((CraftServer) Bukkit.getServer(), new EntityPlayer(mcserver, mcworld, name, manager));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return p;
    }
    /**
     * Overwrites Event's private name so getEventName gives "MultiServerChat event", which Events
     * skips. If the reflection fails, the event keeps its normal name.
     */
    public AsyncPlayerChatEvent createEvent(boolean async, Player p, String message, Set<Player> recipients)
    {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(async, p, message, recipients);
        //Rename the event so Events.handleServerChat does not send it on again
        try
        {
            Field field = Event.class.getDeclaredField("name");
            field.setAccessible(true);
            field.set(event, "MultiServerChat event");
            field.setAccessible(false);
        }
        catch (Exception e)
        {
        }
        return event; 
    }
    public void broadcast(String[] components, boolean async) throws Exception
    {
        String message = null;
        if (plugin.local)
        {
            Player p = getPlayer(components[1]);
            // Empty set: the event only runs local listeners to get the format and message.
            Set<Player> recipients = new HashSet<Player>();
            AsyncPlayerChatEvent event = createEvent(async, p, components[2], recipients);
            plugin.getServer().getPluginManager().callEvent(event); //Call local event
            // For example, format "<%1$s> %2$s" with display name "Steve" and message "hi" gives
            // "<Steve> hi".
            message = String.format(event.getFormat(), event.getPlayer().getDisplayName(), event.getMessage());
        }
        else {
            // Uses the sending server's format with the plain name (index 1) rather than the
            // display name.
            message = String.format(components[0],components[1], components[2]);
        }
        // Three passes, so '&', '%' or '$' before a colour code character all become colour codes.
        // For example, "&a[Hub] " becomes green "[Hub] ".
        prefix = ChatColor.translateAlternateColorCodes('&', prefix);
        prefix = ChatColor.translateAlternateColorCodes('%', prefix);
        prefix = ChatColor.translateAlternateColorCodes('$', prefix);
        
        final String msg = prefix+message;
        //Broadcast on the main thread on the next server tick
        if (plugin.isRunning())
        {
            Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
              {

                @Override
                public void run()
                {
                    plugin.broadcastMessage(msg);
                }
            });
        }  
    }
}
