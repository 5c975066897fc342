// Stand-in for Minecraft's player list, CraftServer's handle.
package net.minecraft.server;

public class ServerConfigurationManager extends ServerConfigurationManagerAbstract {
    public ServerConfigurationManager(MinecraftServer server) {
        super(server);
    }
}
