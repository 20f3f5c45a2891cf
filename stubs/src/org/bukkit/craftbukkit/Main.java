/*
 * Starts a test server in the current directory, loads each argument as a plug-in jar, ticks the
 * scheduler on the main thread about every 50 ms, and runs typed lines one at a time until "stop";
 * unlike Paper's Main, which reads its arguments as server options and loads plug-ins from the
 * plugins folder.
 */
package org.bukkit.craftbukkit;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for the Paper server's start (not the real one). Runs the server in the current
 * directory with the WorldEdit stand-in and the plug-in jars named as arguments, and reads lines
 * from standard input until "stop" or its end. A line runs as the console, or as a player when it
 * starts with @Name. Each line waits until the work it started is done.
 */
public final class Main {

    private static volatile boolean running = true;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // Above 1, so the plug-ins' background work runs in the common pool, where idleness shows.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
        Server server = new Server(new File("."));
        WorldEditPlugin.install(server);
        for (String jar : args) {
            server.loadPlugin(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Main.class.getClassLoader()));
        }
        Thread input = new Thread(() -> readLines(server), "Console input");
        input.setDaemon(true);
        input.start();
        while (running) {
            server.getScheduler().tick();
            Thread.sleep(50);
        }
        server.shutdown();
        System.exit(0);
    }

    private static void readLines(Server server) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
                String typed = line;
                CompletableFuture<Void> done = new CompletableFuture<>();
                server.getScheduler().runTask(null, () -> {
                    try {
                        run(server, typed);
                    } finally {
                        done.complete(null);
                    }
                });
                done.join();
                for (int quiet = 0; quiet < 3; quiet = server.isIdle() ? quiet + 1 : 0) {
                    Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        running = false;
    }

    private static void run(Server server, String line) {
        CommandSender sender = server.getConsoleSender();
        String command = line.stripLeading();
        if (command.startsWith("@")) {
            int space = command.indexOf(' ');
            sender = server.getPlayer(command.substring(1, space < 0 ? command.length() : space));
            command = space < 0 ? "" : command.substring(space + 1).stripLeading();
        }
        String[] words = command.split("\\s+");
        World world = server.getWorld("world");
        try {
            switch (words[0]) {
                case "" -> { }
                case "complete" -> sender.sendMessage(Component.text("Completions: "
                        + String.join(", ", server.tabComplete(sender, command.substring("complete".length())))));
                case "setblock" -> world.setBlock(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]), words[4]);
                case "getblock" -> sender.sendMessage(Component.text("Block at " + words[1] + " " + words[2] + " " + words[3] + ": "
                        + world.getBlock(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]))));
                case "tp" -> server.getPlayer(words[1]).teleport(new Location(world,
                        Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
                case "deop" -> server.getPlayer(words[1]).setOp(false);
                default -> server.dispatch(sender, command);
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            sender.sendMessage(Component.text("Usage: setblock|getblock <x> <y> <z> [type], tp <player> <x> <y> <z>, deop <player>, complete <line>"));
        }
    }
}
