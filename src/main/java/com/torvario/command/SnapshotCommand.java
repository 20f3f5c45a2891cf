/*
 * Handles the /snapshot command and its tab completion, sending the first argument to a handler
 * for create, delete, list, info or status. onCommand checks the base use permission, and each
 * handler then checks its own permission before it reads arena and snapshot names from args[1] and
 * args[2]. Snapshot data comes from SnapshotManager, while ArenaManager looks up arenas and is
 * given the remaining snapshot names after a delete. Creation is asynchronous: the handler returns
 * at once and reports the outcome when the CompletableFuture from SnapshotManager completes.
 */
package com.torvario.command;

import com.torvario.core.ArenaManager;
import com.torvario.core.SnapshotManager;
import com.torvario.model.Arena;
import com.torvario.model.Snapshot;
import com.torvario.util.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Main command handler for the /snapshot command.
 * Provides subcommands for managing snapshot creation, listing, and deletion.
 */
public final class SnapshotCommand implements CommandExecutor, TabCompleter {

    private final SnapshotManager snapshotManager;
    private final ArenaManager arenaManager;
    private final MessageManager messageManager;
    /**
     * Used only to record failed snapshot creations, alongside the error sent to the player.
     */
    private final Logger logger;

    /**
     * Creates a new SnapshotCommand.
     *
     * @param plugin the plugin instance
     * @param snapshotManager the snapshot manager
     * @param arenaManager the arena manager
     * @param messageManager the message manager
     */
    public SnapshotCommand(@NotNull JavaPlugin plugin, @NotNull SnapshotManager snapshotManager,
                          @NotNull ArenaManager arenaManager, @NotNull MessageManager messageManager) {
        this.snapshotManager = snapshotManager;
        this.arenaManager = arenaManager;
        this.messageManager = messageManager;
        // The plugin is used only for its logger and is not kept as a field.
        this.logger = plugin.getLogger();
    }

    /**
     * Every path returns true, so Bukkit never falls back to sending the command's usage text;
     * every usage and error message is sent by the handlers.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                           @NotNull String label, @NotNull String[] args) {

        // The base permission gates every subcommand, including help, before any
        // subcommand-specific permission is checked.
        if (!sender.hasPermission("torvario.snapshot.use")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }

        if (args.length == 0) {
            showSnapshotHelp(sender);
            return true;
        }

        // Lower-casing makes "CREATE" and "Create" match the same case below; "take" and "remove"
        // are aliases that share handlers with create and delete.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "help":
                showSnapshotHelp(sender);
                return true;
            case "create":
            case "take":
                return handleCreate(sender, args);
            case "delete":
            case "remove":
                return handleDelete(sender, args);
            case "list":
                return handleList(sender, args);
            case "info":
                return handleInfo(sender, args);
            case "status":
                return handleStatus(sender, args);
            case "restore":
                // Restores run through /torvario restore; this subcommand only sends a notice.
                messageManager.sendInfo(sender, "Snapshot restoration will be implemented in Phase 4");
                return true;
            default:
                // An unknown subcommand gets both the error and the full help, so the sender sees
                // which names are valid.
                messageManager.sendError(sender, "Unknown snapshot subcommand: " + subCommand);
                showSnapshotHelp(sender);
                return true;
        }
    }

    /**
     * Shows the snapshot command help.
     *
     * @param sender the command sender
     */
    private void showSnapshotHelp(@NotNull CommandSender sender) {
        // Each usage line below is shown only if the sender holds the permission its handler
        // checks, so the help lists only subcommands the sender may run.
        var header = Component.text("Snapshot Commands", NamedTextColor.GOLD);
        sender.sendMessage(messageManager.getPrefixedComponent().append(header));

        if (sender.hasPermission("torvario.snapshot.create")) {
            sender.sendMessage(Component.text("  /snapshot create <arena> <name> [description]", NamedTextColor.YELLOW)
                    .append(Component.text(" - Create arena snapshot", NamedTextColor.GRAY)));
        }
        if (sender.hasPermission("torvario.snapshot.delete")) {
            sender.sendMessage(Component.text("  /snapshot delete <arena> <name>", NamedTextColor.YELLOW)
                    .append(Component.text(" - Delete a snapshot", NamedTextColor.GRAY)));
        }
        if (sender.hasPermission("torvario.snapshot.list")) {
            sender.sendMessage(Component.text("  /snapshot list [arena]", NamedTextColor.YELLOW)
                    .append(Component.text(" - List snapshots", NamedTextColor.GRAY)));
        }
        if (sender.hasPermission("torvario.snapshot.info")) {
            sender.sendMessage(Component.text("  /snapshot info <arena> <name>", NamedTextColor.YELLOW)
                    .append(Component.text(" - Show snapshot information", NamedTextColor.GRAY)));
        }
        // Status is listed under the list permission because handleStatus checks
        // torvario.snapshot.list.
        if (sender.hasPermission("torvario.snapshot.list")) {
            sender.sendMessage(Component.text("  /snapshot status", NamedTextColor.YELLOW)
                    .append(Component.text(" - Show active operations", NamedTextColor.GRAY)));
        }

        // Listed in grey, as the restore subcommand here only sends a notice.
        sender.sendMessage(Component.text("  /snapshot restore <arena> <name>", NamedTextColor.DARK_GRAY)
                .append(Component.text(" - Restore snapshot (Phase 4)", NamedTextColor.GRAY)));
    }

    /**
     * Handles snapshot creation.
     */
    private boolean handleCreate(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("torvario.snapshot.create")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }

        // The pattern binding is needed because createSnapshot takes the Player as the snapshot's
        // creator, so the console and command blocks are turned away here.
        if (!(sender instanceof Player player)) {
            messageManager.sendMessage(sender, "player-only");
            return true;
        }

        if (args.length < 3) {
            messageManager.sendError(sender, "Usage: /snapshot create <arena> <name> [description]");
            return true;
        }

        String arenaName = args[1];
        String snapshotName = args[2];
        // Every word after the name is joined with single spaces; for args ["create", "arena1",
        // "snap", "my", "desc"] the description is "my desc", and with exactly three args it stays
        // null.
        String description = args.length > 3 ? String.join(" ",
                Arrays.copyOfRange(args, 3, args.length)) : null;

        // Validate inputs
        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            messageManager.sendMessage(sender, "arena.not-found", arenaName);
            return true;
        }

        // Rejects names that are only whitespace, which would otherwise pass the length check
        // above.
        if (snapshotName.trim().isEmpty()) {
            messageManager.sendError(sender, "Snapshot name cannot be empty!");
            return true;
        }

        // Looks the name up under the arena name exactly as typed in args[1], not under any name
        // taken from the resolved Arena object.
        if (snapshotManager.hasSnapshot(arenaName, snapshotName)) {
            messageManager.sendError(sender, "Snapshot '" + snapshotName + "' already exists in arena '" + arenaName + "'");
            return true;
        }

        // Start snapshot creation
        messageManager.sendInfo(sender, "Creating snapshot '" + snapshotName + "' for arena '" + arenaName + "'...");

        // Only the start of creation happens on this call; the handler returns true before the
        // snapshot exists.
        CompletableFuture<Snapshot> future = snapshotManager.createSnapshot(arena, snapshotName, player, description);

        // The callback runs when the future completes, and the sender and player it captures are
        // used then to report the result; on success the Snapshot's size and block count are
        // shown.
        future.whenComplete((snapshot, throwable) -> {
            if (throwable != null) {
                messageManager.sendError(sender, "Failed to create snapshot: " + throwable.getMessage());
                logger.warning("Snapshot creation failed for " + player.getName() + ": " + throwable.getMessage());
            } else {
                messageManager.sendSuccess(sender, "Snapshot '" + snapshotName + "' created successfully!");
                messageManager.sendInfo(sender, "Size: " + snapshot.getFormattedFileSize() +
                        " (" + snapshot.getFormattedBlockCount() + " blocks)");
            }
        });

        return true;
    }

    /**
     * Handles snapshot deletion.
     */
    private boolean handleDelete(@NotNull CommandSender sender, @NotNull String[] args) {
        // Unlike create, delete accepts any sender, including the console.
        if (!sender.hasPermission("torvario.snapshot.delete")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }

        if (args.length < 3) {
            messageManager.sendError(sender, "Usage: /snapshot delete <arena> <name>");
            return true;
        }

        String arenaName = args[1];
        String snapshotName = args[2];

        // Validate snapshot exists
        if (!snapshotManager.hasSnapshot(arenaName, snapshotName)) {
            messageManager.sendError(sender, "Snapshot '" + snapshotName + "' not found in arena '" + arenaName + "'");
            return true;
        }

        // Delete snapshot
        boolean deleted = snapshotManager.deleteSnapshot(arenaName, snapshotName);
        if (deleted) {
            messageManager.sendSuccess(sender, "Snapshot '" + snapshotName + "' deleted successfully!");
            // After a delete, the arena is given the set of snapshot names SnapshotManager still
            // holds for that arena name, replacing them in one call rather than removing the
            // single name.
            arenaManager.updateArenaSnapshots(arenaName, snapshotManager.getSnapshots(arenaName).stream()
                    .map(Snapshot::getName).collect(Collectors.toSet()));
        } else {
            messageManager.sendError(sender, "Failed to delete snapshot '" + snapshotName + "'");
        }

        return true;
    }

    /**
     * Handles snapshot listing.
     */
    private boolean handleList(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("torvario.snapshot.list")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }

        // One extra argument switches from listing every snapshot to listing one arena's; any
        // further arguments are ignored.
        if (args.length > 1) {
            // List snapshots for specific arena
            String arenaName = args[1];

            // The arena must exist even to report that it has no snapshots, so a misspelled arena
            // gets "not found" rather than "no snapshots".
            if (!arenaManager.arenaExists(arenaName)) {
                messageManager.sendMessage(sender, "arena.not-found", arenaName);
                return true;
            }

            var snapshots = snapshotManager.getSnapshots(arenaName);
            if (snapshots.isEmpty()) {
                messageManager.sendInfo(sender, "No snapshots found for arena '" + arenaName + "'");
                return true;
            }

            var header = Component.text("Snapshots for arena ", NamedTextColor.GOLD)
                    .append(Component.text(arenaName, NamedTextColor.YELLOW))
                    .append(Component.text(" (" + snapshots.size() + " total)", NamedTextColor.GRAY));
            sender.sendMessage(messageManager.getPrefixedComponent().append(header));

            for (Snapshot snapshot : snapshots) {
                showSnapshotListEntry(sender, snapshot);
            }
        } else {
            // List all snapshots
            var allSnapshots = snapshotManager.getAllSnapshots();
            if (allSnapshots.isEmpty()) {
                messageManager.sendInfo(sender, "No snapshots found. Create one with /snapshot create <arena> <name>");
                return true;
            }

            var header = Component.text("All Snapshots ", NamedTextColor.GOLD)
                    .append(Component.text("(" + allSnapshots.size() + " total)", NamedTextColor.GRAY));
            sender.sendMessage(messageManager.getPrefixedComponent().append(header));

            // Group by arena
            allSnapshots.stream()
                    .collect(Collectors.groupingBy(Snapshot::getArenaName))
                    .forEach((arenaName, snapshots) -> {
                        sender.sendMessage(Component.text("  Arena: ", NamedTextColor.AQUA)
                                .append(Component.text(arenaName, NamedTextColor.WHITE)));

                        snapshots.forEach(snapshot -> showSnapshotListEntry(sender, snapshot));
                    });
        }

        return true;
    }

    /**
     * Shows a snapshot entry in the list.
     */
    private void showSnapshotListEntry(@NotNull CommandSender sender, @NotNull Snapshot snapshot) {
        // The name becomes clickable: clicking runs the info command for this snapshot, with the
        // given hover text.
        var snapshotInfo = messageManager.createClickableComponent(snapshot.getName(),
                "/torvario info " + snapshot.getArenaName() + " " + snapshot.getName(),
                "Click to view snapshot info");

        // The coloured dot encodes status; RESTORING has no case here and falls to the grey
        // default, unlike getStatusColor, which shows it yellow.
        var info = Component.text("    \u2022 ", NamedTextColor.DARK_GRAY)
                .append(switch (snapshot.getStatus()) {
                    case READY -> Component.text("\u25cf", NamedTextColor.GREEN);
                    case CREATING -> Component.text("\u25cf", NamedTextColor.YELLOW);
                    case ERROR, CORRUPTED -> Component.text("\u25cf", NamedTextColor.RED);
                    default -> Component.text("\u25cf", NamedTextColor.GRAY);
                })
                .append(Component.text(" ", NamedTextColor.WHITE))
                .append(snapshotInfo)
                .append(Component.text(" (", NamedTextColor.GRAY))
                .append(Component.text(snapshot.getFormattedFileSize(), NamedTextColor.WHITE))
                .append(Component.text(", ", NamedTextColor.GRAY))
                .append(Component.text(snapshot.getFormattedBlockCount() + " blocks", NamedTextColor.WHITE))
                .append(Component.text(")", NamedTextColor.GRAY));

        sender.sendMessage(info);
    }

    /**
     * Handles snapshot information display.
     */
    private boolean handleInfo(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("torvario.snapshot.info")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }

        if (args.length < 3) {
            messageManager.sendError(sender, "Usage: /snapshot info <arena> <name>");
            return true;
        }

        String arenaName = args[1];
        String snapshotName = args[2];

        // A null result covers both an unknown arena and an unknown snapshot, so both get the same
        // not-found message.
        Snapshot snapshot = snapshotManager.getSnapshot(arenaName, snapshotName);
        if (snapshot == null) {
            messageManager.sendError(sender, "Snapshot '" + snapshotName + "' not found in arena '" + arenaName + "'");
            return true;
        }

        // Show detailed snapshot information
        var header = Component.text("Snapshot Information: ", NamedTextColor.GOLD)
                .append(Component.text(snapshot.getFullName(), NamedTextColor.YELLOW));
        sender.sendMessage(messageManager.getPrefixedComponent().append(header));

        sender.sendMessage(Component.text("  Arena: ", NamedTextColor.GRAY)
                .append(Component.text(snapshot.getArenaName(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("  World: ", NamedTextColor.GRAY)
                .append(Component.text(snapshot.getWorldName(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("  Status: ", NamedTextColor.GRAY)
                .append(Component.text(snapshot.getStatus().getDisplayName(), getStatusColor(snapshot.getStatus()))));
        sender.sendMessage(Component.text("  Blocks: ", NamedTextColor.GRAY)
                .append(Component.text(snapshot.getFormattedBlockCount(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("  File Size: ", NamedTextColor.GRAY)
                .append(Component.text(snapshot.getFormattedFileSize(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("  Created: ", NamedTextColor.GRAY)
                .append(Component.text(messageManager.formatTimestamp(snapshot.getCreatedAt()), NamedTextColor.WHITE))
                .append(Component.text(" by ", NamedTextColor.GRAY))
                .append(Component.text(snapshot.getCreatedBy(), NamedTextColor.WHITE)));

        // Snapshots created with no words after the name have a null description, so this line is
        // left out for them.
        if (snapshot.getDescription() != null) {
            sender.sendMessage(Component.text("  Description: ", NamedTextColor.GRAY)
                    .append(Component.text(snapshot.getDescription(), NamedTextColor.WHITE)));
        }

        return true;
    }

    /**
     * Handles snapshot status display.
     */
    private boolean handleStatus(@NotNull CommandSender sender, @NotNull String[] args) {
        // Status reuses the list permission; there is no separate status permission.
        if (!sender.hasPermission("torvario.snapshot.list")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }

        var activeOperations = snapshotManager.getActiveOperations();
        if (activeOperations.isEmpty()) {
            messageManager.sendInfo(sender, "No active snapshot operations");
            return true;
        }

        var header = Component.text("Active Snapshot Operations ", NamedTextColor.GOLD)
                .append(Component.text("(" + activeOperations.size() + " total)", NamedTextColor.GRAY));
        sender.sendMessage(messageManager.getPrefixedComponent().append(header));

        // The operation id key is not shown; each active operation appears only as its snapshot's
        // full name and current status.
        activeOperations.forEach((operationId, snapshot) -> {
            var operation = Component.text("  \u2022 ", NamedTextColor.DARK_GRAY)
                    .append(Component.text(snapshot.getFullName(), NamedTextColor.YELLOW))
                    .append(Component.text(" - ", NamedTextColor.GRAY))
                    .append(Component.text(snapshot.getStatus().getDisplayName(), getStatusColor(snapshot.getStatus())));

            sender.sendMessage(operation);
        });

        return true;
    }

    /**
     * Gets the color for a snapshot status.
     */
    private NamedTextColor getStatusColor(Snapshot.SnapshotStatus status) {
        // A switch expression over an enum must cover every constant when it has no default, so
        // adding a SnapshotStatus constant requires a case here too.
        return switch (status) {
            case READY -> NamedTextColor.GREEN;
            case CREATING, RESTORING -> NamedTextColor.YELLOW;
            case ERROR, CORRUPTED -> NamedTextColor.RED;
        };
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                               @NotNull String alias, @NotNull String[] args) {
        // Senders without the base permission get an empty list, so none of their arguments are
        // completed.
        if (!sender.hasPermission("torvario.snapshot.use")) {
            return List.of();
        }

        if (args.length == 1) {
            // The aliases "take" and "remove" are never suggested; only the primary names are
            // offered.
            List<String> subCommands = List.of("help", "list", "info", "status", "restore");

            if (sender.hasPermission("torvario.snapshot.create")) {
                // List.of returns an immutable list, so it is copied into an ArrayList before
                // adding; calling add on the original would throw UnsupportedOperationException.
                subCommands = new ArrayList<>(subCommands);
                subCommands.add("create");
            }
            if (sender.hasPermission("torvario.snapshot.delete")) {
                subCommands = new ArrayList<>(subCommands);
                subCommands.add("delete");
            }

            // Matching is a prefix test on the lower-cased input; for "de" only "delete" is
            // returned, and only if the sender holds the delete permission.
            String input = args[0].toLowerCase();
            return subCommands.stream()
                    .filter(sub -> sub.startsWith(input))
                    .sorted()
                    .toList();
        }

        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();

            // The second argument of these four subcommands is an arena name, so arena names are
            // suggested; create is matched only by its primary name, not "take".
            if ("create".equals(subCommand) || "delete".equals(subCommand) || "info".equals(subCommand)
                    || "list".equals(subCommand)) {
                // Any one of the four permissions is enough to see arena names, whichever
                // subcommand was typed.
                if (sender.hasPermission("torvario.snapshot.create") ||
                    sender.hasPermission("torvario.snapshot.delete") ||
                    sender.hasPermission("torvario.snapshot.info") ||
                    sender.hasPermission("torvario.snapshot.list")) {
                    String input = args[1].toLowerCase();
                    // The typed prefix is compared case-insensitively, but the names are returned
                    // with their original case and sorted.
                    return arenaManager.getArenaNames(null).stream()
                            .filter(name -> name.toLowerCase().startsWith(input))
                            .sorted()
                            .toList();
                }
            }
        }

        if (args.length == 3) {
            String subCommand = args[0].toLowerCase();
            // The arena name is used exactly as typed to fetch snapshots, so a partial or
            // misspelled arena yields no suggestions.
            String arenaName = args[1];

            // Only delete and info take a snapshot name as their third argument; create's third
            // argument is a new name, so nothing is suggested for it.
            if ("delete".equals(subCommand) || "info".equals(subCommand)) {
                if (sender.hasPermission("torvario.snapshot.delete") ||
                    sender.hasPermission("torvario.snapshot.info")) {
                    String input = args[2].toLowerCase();
                    return snapshotManager.getSnapshots(arenaName).stream()
                            .map(Snapshot::getName)
                            .filter(name -> name.toLowerCase().startsWith(input))
                            .sorted()
                            .toList();
                }
            }
        }

        // Any argument position or subcommand not handled above gets no suggestions, rather than
        // null, which would make Bukkit fall back to suggesting player names.
        return List.of();
    }
}
