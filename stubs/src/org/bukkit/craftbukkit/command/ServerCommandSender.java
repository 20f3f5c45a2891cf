package org.bukkit.craftbukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the server's side of a command sender (not Paper's code): what it is sent is
 * printed as plain text and kept, so a test can read it back.
 */
public abstract class ServerCommandSender implements CommandSender {

    private final String name;
    private final String printPrefix;
    /**
     * Bukkit keeps no sent messages; this list only grows.
     */
    private final List<String> received = new ArrayList<>();

    protected ServerCommandSender(String name, String printPrefix) {
        this.name = name;
        this.printPrefix = printPrefix;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(@NotNull Component message) {
        receive(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Prints a line for this sender and keeps it. */
    public void receive(String line) {
        synchronized (received) {
            received.add(line);
        }
        System.out.println(printPrefix + line);
    }

    /** Every line this sender has been sent, oldest first. */
    public List<String> getMessages() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }
}
