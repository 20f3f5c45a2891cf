package com.torvario;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.command.ServerCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts the stand-in server in a folder with WorldEdit and the plug-in loaded from its
 * plugin.yml, and runs command lines as the server's main thread would.
 */
final class ServerHarness {

    final Path folder;
    final Server server;
    final JavaPlugin plugin;

    ServerHarness(Path folder) throws Exception {
        this(folder, true);
    }

    ServerHarness(Path folder, boolean worldEditEnabled) throws Exception {
        this.folder = folder;
        this.server = new Server(folder.toFile());
        // WorldEdit is installed before the plug-in loads so it is found on enable; disabling it
        // instead leaves the plug-in without WorldEdit.
        WorldEditPlugin worldEdit = WorldEditPlugin.install(server);
        if (!worldEditEnabled) {
            server.getPluginManager().disablePlugin(worldEdit);
        }
        // The plug-in is read from plugin.yml on the test class path.
        this.plugin = server.loadPlugin(ServerHarness.class.getClassLoader());
    }

    /** Stops this server and starts a new one on the same folder. */
    ServerHarness restart() throws Exception {
        // Shutting down first leaves the folder to the new server alone.
        server.shutdown();
        return new ServerHarness(folder);
    }

    Player player(String name) {
        return server.getPlayer(name);
    }

    /** Runs the line for the sender, waits until its work is done and returns what it was sent. */
    String run(CommandSender sender, String line) throws InterruptedException {
        // Only messages sent after this count are returned; the sender must be a
        // ServerCommandSender.
        int before = ((ServerCommandSender) sender).getMessages().size();
        server.dispatch(sender, line);
        // Waiting here lets replies sent from later work be included.
        server.runUntilIdle();
        List<String> messages = ((ServerCommandSender) sender).getMessages();
        return String.join("\n", messages.subList(before, messages.size()));
    }

    String console(String line) throws InterruptedException {
        return run(server.getConsoleSender(), line);
    }

    /** Selects the box between two corners for the player, as //pos1 and //pos2 do. */
    void select(Player player, String corner1, String corner2) throws InterruptedException {
        run(player, "//pos1 " + corner1);
        run(player, "//pos2 " + corner2);
    }

    /** Creates the arena Pit over 0,64,0 to 9,68,3 (200 blocks) from the player's selection. */
    String createPit(Player player) throws InterruptedException {
        select(player, "0,64,0", "9,68,3");
        return run(player, "torvario arena create Pit");
    }

    String log() {
        return String.join("\n", server.getConsoleSender().getMessages());
    }
}
