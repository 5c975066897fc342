/*
 * Runs as an async task and sends one chat message to every host:port in the map. Over a new
 * socket it serializes the String array, then the event's asynchronous flag, which is the order
 * ReceiverThread reads. A null map, which getHosts returns while stopped, sends nothing. A failure
 * for one host is logged and the loop moves on to the next.
 */
package com.prideria.multiserverchat;

import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;

import org.bukkit.event.player.AsyncPlayerChatEvent;

public class Sender implements Runnable{
    String[] components;
    Map<String, Integer> hosts;
    AsyncPlayerChatEvent e;

    public Sender(String[] components, Map<String, Integer> hosts, AsyncPlayerChatEvent e)
    {
        this.components = components;
        this.hosts = hosts;
        this.e = e;
    }


    @Override
    public void run() {
        MultiServerChat plugin = MultiServerChat.plugin; 

        if (hosts == null) return;
        for (String host : hosts.keySet())
        {
            try (Socket s = new Socket(host, hosts.get(host))) {
                s.setSoTimeout(1000);
                ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
                oos.writeObject(components);
                oos.writeBoolean(e.isAsynchronous());
                // Closing flushes the buffered object data before the socket closes.
                oos.close();
            }
            catch (Exception ex)
            {
                plugin.log.info("Error sending to host \""+host+"\"");
                continue;
            }
        }
        return;
    }

}
