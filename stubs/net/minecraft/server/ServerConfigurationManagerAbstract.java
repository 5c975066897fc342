// Stand-in for Minecraft's player list, whose field `server` ReceiverThread reads by reflection.
package net.minecraft.server;

public abstract class ServerConfigurationManagerAbstract {
    private final MinecraftServer server;

    public ServerConfigurationManagerAbstract(MinecraftServer server) {
        this.server = server;
    }
}
