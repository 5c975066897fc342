/*
 * Listens on one configured host and port for relayed chat. While the plugin runs, it accepts a
 * connection and, if dontreceivefromunknowns is set, drops any sender that is not a configured
 * host. Otherwise it looks up that host's prefix and runs a ReceiverThread inline, so connections
 * are handled one after another. Any exception ends the loop, including the one accept throws when
 * setRunning(false) closes ss; a warning is logged only if still running.
 */
package com.prideria.multiserverchat;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.logging.Logger;

public class Receiver implements Runnable{
    MultiServerChat plugin = MultiServerChat.plugin;
    Logger log = plugin.log;
    String host;
    int port; 
    public ServerSocket ss;
    Socket socket;


    public Receiver(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    @Override
    public void run()
    {
        try {
            ss = new ServerSocket(port, 50, InetAddress.getByName(host));
            log.info("ServerSocket bound to port "+port);
            while (plugin.isRunning())
            {
                socket = ss.accept();
                String prefix = "";
                // The socket may have been closed by setRunning(false) while accept was returning.
                if (ss.isClosed()) break;
                // One-second read timeout bounds how long a silent peer can hold this loop.
                socket.setSoTimeout(1000);
                String socketAddress = socket.getInetAddress().getHostAddress();
                if (!plugin.getHosts().containsKey(socketAddress) && plugin.getConfig().getBoolean("dontreceivefromunknowns")) { socket.close(); continue; }
                Map<String, String> m = plugin.getPrefixes();
                for (String address : m.keySet())
                {
                    if (address.equals(socketAddress))
                    {
                        prefix = m.get(address);
                        break;
                    }
                }
                new ReceiverThread(plugin, socket, prefix, port).run();
            }
            ss.close();
            return;
        } catch (Exception e) {
            if (plugin.isRunning())
            {
                log.warning("Error in chat receiver on port "+port);
                return;
            }
        }
    }
}
