// Stand-in for Minecraft's server world.
package net.minecraft.server;

public class World {
}
