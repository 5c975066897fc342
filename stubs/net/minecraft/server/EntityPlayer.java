// Stand-in for Minecraft's player entity, known here by its name.
package net.minecraft.server;

public class EntityPlayer {
    public final String name;

    public EntityPlayer(MinecraftServer server, World world, String name, ItemInWorldManager manager) {
        this.name = name;
    }
}
