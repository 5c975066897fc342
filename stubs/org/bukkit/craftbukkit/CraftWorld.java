// Stand-in for CraftBukkit's world.
package org.bukkit.craftbukkit;

import org.bukkit.World;

public class CraftWorld implements World {
    private final String name;
    /**
     * A new empty world, unlike CraftBukkit's loaded server world.
     */
    private final net.minecraft.server.World handle = new net.minecraft.server.World();

    public CraftWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public net.minecraft.server.World getHandle() {
        return handle;
    }
}
