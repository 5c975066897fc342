// Stand-in for a CraftBukkit server: enables the plug-in of plugin.yml in the folder given, then runs console lines
// and sync tasks on one main thread until `stop` or the end of input.
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.EntityPlayer;
import net.minecraft.server.ItemInWorldManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerConfigurationManager;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class CraftServer {
    public static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private final MinecraftServer console = new MinecraftServer();
    private final ServerConfigurationManager handle = new ServerConfigurationManager(console);
    private final CraftWorld world = new CraftWorld("world");
    private final Map<String, CraftPlayer> players = new ConcurrentHashMap<String, CraftPlayer>();
    private final List<String> ops = new ArrayList<String>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private Map<String, Map<String, Object>> commands;
    private JavaPlugin plugin;
    private boolean running = true;

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        // Enables only the one plug-in named by plugin.yml on the class path, while CraftBukkit
        // loads each plug-in jar in its plugins folder.
        File folder = new File(args.length > 0 ? args[0] : ".");
        CraftServer server = new CraftServer();
        Bukkit.setServer(server);
        if (new File(folder, "ops.txt").exists()) {
            server.ops.addAll(Files.readAllLines(new File(folder, "ops.txt").toPath()));
        }
        Map<String, Object> description = new Yaml().load(CraftServer.class.getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        server.commands = (Map<String, Map<String, Object>>) description.get("commands");
        server.plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        server.plugin.init(server, name, new File(folder, "plugins/" + name));
        out.println("Enabling " + name + " v" + description.get("version"));
        server.plugin.onEnable();
        new Thread(server::readConsole).start();
        out.println("Done: type /<command> [args...], <player>: <text> or stop");
        while (server.running) {
            try {
                server.scheduler.mainThreadTasks.take().run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        out.println("Disabling " + name);
        server.plugin.onDisable();
        System.exit(0);
    }

    private void readConsole() {
        Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
        while (in.hasNextLine()) {
            String line = in.nextLine();
            scheduler.scheduleSyncDelayedTask(plugin, () -> runLine(line));
        }
        scheduler.scheduleSyncDelayedTask(plugin, () -> running = false);
    }

    private void runLine(String line) {
        Matcher player = Pattern.compile("(\\w+): (.*)").matcher(line);
        if (line.trim().equals("stop")) {
            running = false;
        } else if (line.startsWith("/")) {
            dispatchCommand(out::println, line);
        } else if (player.matches()) {
            CraftPlayer p = players.computeIfAbsent(player.group(1).toLowerCase(), key -> new CraftPlayer(this,
                new EntityPlayer(console, world.getHandle(), player.group(1), new ItemInWorldManager(world.getHandle()))));
            if (player.group(2).startsWith("/")) {
                dispatchCommand(p, player.group(2));
            } else {
                chat(p, player.group(2));
            }
        }
    }

    private void dispatchCommand(CommandSender sender, String line) {
        // Permissions declared in plugin.yml are not checked here, unlike Bukkit, which tests them
        // before calling onCommand.
        String[] words = line.substring(1).trim().split(" +");
        for (Map.Entry<String, Map<String, Object>> command : commands.entrySet()) {
            if (command.getKey().equalsIgnoreCase(words[0])) {
                if (!plugin.onCommand(sender, new Command(command.getKey()), words[0], Arrays.copyOfRange(words, 1, words.length))) {
                    sender.sendMessage(String.valueOf(command.getValue().get("usage")).replace("<command>", words[0]));
                }
                return;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }

    private void chat(Player player, String message) {
        // The event is marked asynchronous but fired on the main thread here, where CraftBukkit
        // fires player chat off the main thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, new HashSet<Player>(players.values()));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            out.println(String.format(event.getFormat(), player.getDisplayName(), event.getMessage()));
        }
    }

    public boolean isOp(String name) {
        return ops.stream().anyMatch(name::equalsIgnoreCase);
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    public ServerConfigurationManager getHandle() {
        return handle;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<World> getWorlds() {
        return Arrays.asList(world);
    }

    /**
     * Only prints to the console and returns nothing; Bukkit's broadcastMessage also reaches
     * online players and returns how many received it.
     */
    public void broadcastMessage(String message) {
        out.println(message);
    }
}
