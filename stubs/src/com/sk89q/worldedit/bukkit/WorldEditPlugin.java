package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.math.BlockVector3;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for WorldEdit (not the real one): the plug-in, registered as "WorldEdit", with the
 * selection commands //pos1 x,y,z and //pos2 x,y,z for players.
 */
public final class WorldEditPlugin extends JavaPlugin implements CommandExecutor {

    /** Loads and enables the stand-in on the server, as the server does with WorldEdit's jar. */
    public static WorldEditPlugin install(Server server) {
        WorldEditPlugin plugin = new WorldEditPlugin();
        server.loadPlugin(plugin, new PluginMeta("WorldEdit", "7.3.9"), List.of("/pos1", "/pos2"));
        return plugin;
    }

    @Override
    public void onEnable() {
        getCommand("/pos1").setExecutor(this);
        getCommand("/pos2").setExecutor(this);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command must be used by a player."));
            return true;
        }
        String[] parts = args.length == 1 ? args[0].split(",") : new String[0];
        // Coordinates are required here; in WorldEdit the command without arguments sets the
        // corner to the player's own position.
        if (parts.length != 3) {
            sender.sendMessage(Component.text("Usage: /" + command.getName() + " <x>,<y>,<z>"));
            return true;
        }
        BlockVector3 position;
        try {
            position = BlockVector3.at(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        } catch (NumberFormatException e) {
            sender.sendMessage(Component.text("Invalid coordinates: " + args[0]));
            return true;
        }
        int index = command.getName().endsWith("1") ? 1 : 2;
        WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(player))
                .setPosition(index, BukkitAdapter.adapt(player.getWorld()), position);
        sender.sendMessage(Component.text((index == 1 ? "First" : "Second") + " position set to " + position.x() + ", " + position.y() + ", " + position.z() + "."));
        return true;
    }
}
