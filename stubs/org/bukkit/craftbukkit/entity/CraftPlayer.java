// Stand-in for CraftBukkit's player; ops in ops.txt have every permission.
package org.bukkit.craftbukkit.entity;

import net.minecraft.server.EntityPlayer;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;

public class CraftPlayer implements Player {
    private final CraftServer server;
    private final EntityPlayer entity;

    public CraftPlayer(CraftServer server, EntityPlayer entity) {
        this.server = server;
        this.entity = entity;
    }

    @Override
    public String getName() {
        return entity.name;
    }

    @Override
    public String getDisplayName() {
        return entity.name;
    }

    @Override
    public boolean hasPermission(String name) {
        // Ignores the node: ops get every permission and others none, unlike Bukkit, which also
        // honours per-node defaults.
        return server.isOp(entity.name);
    }

    @Override
    public void sendMessage(String message) {
        CraftServer.out.println("[" + entity.name + "] " + message);
    }
}
