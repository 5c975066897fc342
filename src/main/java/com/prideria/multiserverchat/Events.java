/*
 * Relays each uncancelled local chat message to every configured remote host. The handler packs
 * format, player name, message and display name into a String array and runs a Sender with it as
 * an async task. Events that ReceiverThread renamed to contain "MultiServerChat" are skipped, so
 * relayed chat is not sent out again.
 */
package com.prideria.multiserverchat;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class Events implements Listener{
    MultiServerChat plugin = MultiServerChat.plugin;

    /**
     * MONITOR runs after the other priorities, so the format and message captured here include
     * their changes.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void handleServerChat(AsyncPlayerChatEvent e)
    {
        if (e.isCancelled())
        {
            return;
        }
        //Skip events fired by MultiServerChat itself
        if (!e.getEventName().contains("MultiServerChat"))
        {
            if (plugin.isRunning())
            {
                //Array to be sent containing important info
                String[] components = {e.getFormat(), e.getPlayer().getName(), e.getMessage(), e.getPlayer().getDisplayName()};
                //send to every configured host
                Bukkit.getScheduler().scheduleAsyncDelayedTask(plugin, new Sender(components, plugin.getHosts(),e));
            }
        }

    }
}
