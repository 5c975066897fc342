// Stand-in for Minecraft's ItemInWorldManager, which a player is built with.
package net.minecraft.server;

public class ItemInWorldManager {
    public ItemInWorldManager(World world) {
    }
}
