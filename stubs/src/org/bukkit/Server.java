package org.bukkit;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Paper's server (not the real one): one world named "world", the console, players
 * who join on first use, plug-ins loaded from their plugin.yml, their commands and the scheduler.
 */
public final class Server {

    private final File directory;
    private final World world = new World("world");
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();

    /** A server whose plug-ins keep their data under directory/plugins. */
    public Server(File directory) {
        this.directory = directory;
        Bukkit.setServer(this);
    }

    /**
     * Loads the plug-in whose plugin.yml the class loader holds, as a real server does: checks its
     * dependencies, creates its main class, registers its commands and enables it.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        for (Object dependency : (List<?>) description.getOrDefault("depend", List.of())) {
            // A dependency must already be loaded here, while Bukkit orders plug-in loading by
            // dependencies itself.
            if (pluginManager.getPlugin(String.valueOf(dependency)) == null) {
                console.receive("[SEVERE] Could not load '" + name + "': unknown dependency " + dependency);
                return null;
            }
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<?, ?> declared = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        List<String> commandNames = declared.keySet().stream().map(String::valueOf).toList();
        return loadPlugin(plugin, new PluginMeta(name, String.valueOf(description.get("version"))), commandNames);
    }

    /** Gives a plug-in its place on this server, registers its commands and enables it. */
    public JavaPlugin loadPlugin(JavaPlugin plugin, PluginMeta meta, Collection<String> commandNames) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord logRecord) {
                if (isLoggable(logRecord)) {
                    console.receive("[" + logRecord.getLevel() + "] [" + meta.getName() + "] " + logRecord.getMessage()
                            + (logRecord.getThrown() != null ? ": " + logRecord.getThrown() : ""));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, meta, new File(directory, "plugins/" + meta.getName()), logger);
        for (String commandName : commandNames) {
            commands.put(commandName.toLowerCase(), new PluginCommand(commandName, plugin));
        }
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Runs a typed command line for the sender; a leading slash is optional. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = findCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions the command offers for a partly typed line; its last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" +", -1);
        PluginCommand command = findCommand(words[0]);
        if (words.length < 2 || command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        List<String> offered = command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return offered == null ? List.of() : new ArrayList<>(offered);
    }

    private PluginCommand findCommand(String label) {
        PluginCommand command = commands.get((label.startsWith("/") ? label.substring(1) : label).toLowerCase());
        return command != null && command.getPlugin().isEnabled() ? command : null;
    }

    /** Runs ticks on the calling thread, as the main thread, until the server is idle. */
    public void runUntilIdle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; quiet = isIdle() ? quiet + 1 : 0) {
            scheduler.tick();
            Thread.sleep(5);
        }
    }

    /**
     * True when no one-time task waits and the plug-ins' background work (run in the common
     * fork-join pool, which needs a parallelism above 1 for that) has finished.
     */
    public boolean isIdle() {
        return !scheduler.hasPendingTasks() && ForkJoinPool.commonPool().isQuiescent();
    }

    /** Disables every plug-in, as the server does when it stops. */
    public void shutdown() {
        pluginManager.disablePlugins();
    }

    /** The online player of that name; one who is not online joins as an operator at 0 64 0. */
    public Player getPlayer(String name) {
        // Never null here, unlike Bukkit, which gives null for a player not online.
        return players.computeIfAbsent(name, key -> new Player(key, new Location(world, 0, 64, 0)));
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public String getVersion() {
        // A fixed text here, while a real server reports its own build.
        return "stand-in server (Paper API 1.21)";
    }
}
