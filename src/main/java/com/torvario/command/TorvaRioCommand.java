/*
 * Routes every /torvario sub-command: onCommand checks torvario.use, lowercases the first argument
 * and passes the remaining arguments to a handler that checks its own permission, validates input
 * and calls the managers given to the constructor. Arena commands and the snapshot list, info,
 * status and delete views are forwarded to ArenaCommand and SnapshotCommand, built once with the
 * same managers. Snapshot creation and restoration return CompletableFutures, so their result
 * messages can arrive after the command has returned. onTabComplete follows the same routing to
 * suggest sub-commands, arena names, snapshot names and intervals, filtered by permission and
 * typed prefix.
 */
package com.torvario.command;

import com.torvario.config.ConfigManager;
import com.torvario.core.ArenaManager;
import com.torvario.core.AutoRestoreManager;
import com.torvario.core.RestoreManager;
import com.torvario.core.SnapshotManager;
import com.torvario.model.Arena;
import com.torvario.model.Snapshot;
import com.torvario.util.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
 * Main command handler for all TorvaRio commands
 */
public final class TorvaRioCommand implements CommandExecutor, TabCompleter {
    
    private final JavaPlugin plugin;
    private final ArenaManager arenaManager;
    private final SnapshotManager snapshotManager;
    private final RestoreManager restoreManager;
    private final MessageManager messageManager;
    private final ConfigManager configManager;
    /**
     * Taken from the plugin in the constructor, so warnings and errors go to the plugin's own log.
     */
    private final Logger logger;
    /**
     * Built once in the constructor and reused for every arena command and every arena tab
     * completion.
     */
    private final ArenaCommand arenaCommand;
    /**
     * Receives the list, info, status and delete routes, each as a rebuilt argument array whose
     * first element names the action.
     */
    private final SnapshotCommand snapshotCommand;
    private final AutoRestoreManager autoRestoreManager;
    
    // ==================== CONSTRUCTOR ====================
    
    public TorvaRioCommand(final @NotNull JavaPlugin plugin,
                          final @NotNull ArenaManager arenaManager,
                          final @NotNull SnapshotManager snapshotManager,
                          final @NotNull RestoreManager restoreManager,
                          final @NotNull MessageManager messageManager,
                          final @NotNull ConfigManager configManager,
                          final @NotNull AutoRestoreManager autoRestoreManager) {
        // Only stores references; the sub-command handlers below receive the same manager
        // instances, so every route works on one shared state.
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.snapshotManager = snapshotManager;
        this.restoreManager = restoreManager;
        this.messageManager = messageManager;
        this.configManager = configManager;
        this.autoRestoreManager = autoRestoreManager;
        this.logger = plugin.getLogger();
        
        // Initialize sub-command handlers
        this.arenaCommand = new ArenaCommand(plugin, arenaManager, messageManager);
        // Takes the arena manager as well as the snapshot manager, unlike ArenaCommand, which gets
        // neither the snapshot manager nor the restore manager.
        this.snapshotCommand = new SnapshotCommand(plugin, snapshotManager, arenaManager, messageManager);
    }
    
    // ==================== COMMAND EXECUTION ====================
    
    @Override
    public boolean onCommand(final @NotNull CommandSender sender, final @NotNull Command command, 
                           final @NotNull String label, final @NotNull String[] args) {
        
        // Check main permission
        if (!sender.hasPermission("torvario.use")) {
            // Every branch returns true, including failures, so Bukkit never prints the plugin.yml
            // usage text; all feedback comes from the messages sent here.
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        // A bare /torvario shows help instead of an error; the torvario.use check above still runs
        // first, so senders without it get no help either.
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }
        
        // Lowercasing makes the match case-insensitive, so "/torvario HELP" and "/torvario Help"
        // both reach the help case.
        final String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "help":
                showHelp(sender);
                return true;
                
            case "version":
            case "ver":
                showVersion(sender);
                return true;
                
            case "reload":
                return handleReload(sender);
                
            case "debug":
                return handleDebug(sender);
                
            case "arena":
                // copyOfRange drops the sub-command word; for "/torvario arena list" the delegate
                // receives ["list"], and for a bare "/torvario arena" it receives an empty array
                // rather than an error.
                return delegateToArenaCommand(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
                
            case "snapshot":
                // The top-level "snapshot" word only creates snapshots; listing, info and deletion
                // are separate top-level words further down.
                return handleSnapshotCreate(sender, Arrays.copyOfRange(args, 1, args.length));
                
            case "restore":
                return handleSnapshotRestore(sender, Arrays.copyOfRange(args, 1, args.length));
                
            case "list":
                return handleSnapshotList(sender, Arrays.copyOfRange(args, 1, args.length));
                
            case "info":
                return handleSnapshotInfo(sender, Arrays.copyOfRange(args, 1, args.length));
                
            case "status":
                return handleSnapshotStatus(sender);
                
            case "delete":
            // "delete" and "remove" are aliases and reach the same handler.
            case "remove":
                return handleSnapshotDelete(sender, Arrays.copyOfRange(args, 1, args.length));

            case "autorestore":
                return handleAutoRestore(sender, Arrays.copyOfRange(args, 1, args.length));
                
            default:
                // The lowercased word is echoed back, so "/torvario Foo" reports "foo".
                messageManager.sendError(sender, "Unknown subcommand: " + subCommand);
                showHelp(sender);
                return true;
        }
    }
    
    // ==================== MAIN COMMANDS ====================
    
    /**
     * Shows help for all commands
     */
    private void showHelp(final @NotNull CommandSender sender) {
        // The header is always sent; each block below appears only when the sender holds that
        // block's permission, so a sender with torvario.use alone sees just this line.
        final Component header = Component.text("TorvaRio Commands", NamedTextColor.GOLD)
            .append(Component.text(" - Arena Snapshot & Restoration", NamedTextColor.GRAY));
        sender.sendMessage(messageManager.getPrefixedComponent().append(header));
        
        // Main commands
        if (sender.hasPermission("torvario.admin")) {
            sender.sendMessage(Component.text("  /torvario help", NamedTextColor.YELLOW)
                .append(Component.text(" - Show this help message", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario version", NamedTextColor.YELLOW)
                .append(Component.text(" - Show plugin version", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario reload", NamedTextColor.YELLOW)
                .append(Component.text(" - Reload plugin configuration", NamedTextColor.GRAY)));
        }
        
        // Arena commands
        if (sender.hasPermission("torvario.arena.use")) {
            sender.sendMessage(Component.text("Arena Management:", NamedTextColor.AQUA));
            sender.sendMessage(Component.text("  /torvario arena create <name>", NamedTextColor.YELLOW)
                .append(Component.text(" - Create new arena", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario arena delete <name>", NamedTextColor.YELLOW)
                .append(Component.text(" - Delete arena", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario arena list", NamedTextColor.YELLOW)
                .append(Component.text(" - List all arenas", NamedTextColor.GRAY)));
        }
        
        // Snapshot commands  
        if (sender.hasPermission("torvario.snapshot.use")) {
            sender.sendMessage(Component.text("Snapshot Management:", NamedTextColor.AQUA));
            sender.sendMessage(Component.text("  /torvario snapshot <arena> <name> [description]", NamedTextColor.YELLOW)
                .append(Component.text(" - Create snapshot", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario restore <arena> <name>", NamedTextColor.YELLOW)
                .append(Component.text(" - Restore snapshot", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario list [arena]", NamedTextColor.YELLOW)
                .append(Component.text(" - List snapshots", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario info <arena> <name>", NamedTextColor.YELLOW)
                .append(Component.text(" - Show snapshot info", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario delete <arena> <name>", NamedTextColor.YELLOW)
                .append(Component.text(" - Delete snapshot", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario status", NamedTextColor.YELLOW)
                .append(Component.text(" - Show active operations", NamedTextColor.GRAY)));
        }

        // Because canViewAutoRestore also returns true for managers, this section header is always
        // sent whenever the manage lines below are sent.
        if (canViewAutoRestore(sender)) {
            sender.sendMessage(Component.text("Automatic Restore:", NamedTextColor.AQUA));
            sender.sendMessage(Component.text("  /torvario autorestore list", NamedTextColor.YELLOW)
                    .append(Component.text(" - Show configured schedules", NamedTextColor.GRAY)));
        }

        if (canManageAutoRestore(sender)) {
            sender.sendMessage(Component.text("  /torvario autorestore set <arena> <snapshot> <intervalSeconds>", NamedTextColor.YELLOW)
                    .append(Component.text(" - Schedule recurring restores", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario autorestore remove <arena>", NamedTextColor.YELLOW)
                    .append(Component.text(" - Remove an arena schedule", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario autorestore enable|disable", NamedTextColor.YELLOW)
                    .append(Component.text(" - Toggle all schedules", NamedTextColor.GRAY)));
        }
    }
    
    // ==================== DELEGATE TO SUB-COMMANDS ====================
    
    /**
     * Delegates arena commands to ArenaCommand
     */
    private boolean delegateToArenaCommand(final @NotNull CommandSender sender, final @NotNull Command command,
                                         final @NotNull String label, final @NotNull String[] args) {
        // The label and Command object pass through unchanged; only the arguments lose their first
        // element.
        return arenaCommand.onCommand(sender, command, label, args);
    }
    
    /**
     * Handles snapshot creation
     */
    private boolean handleSnapshotCreate(final @NotNull CommandSender sender, final @NotNull String[] args) {
        // This check comes before the player check, so console senders without the permission get
        // no-permission rather than player-only.
        if (!sender.hasPermission("torvario.snapshot.create")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        // Only a Player can create a snapshot, because the player is passed to createSnapshot; the
        // pattern variable is also used in the failure log.
        if (!(sender instanceof Player player)) {
            messageManager.sendMessage(sender, "player-only");
            return true;
        }
        
        // Example: "/torvario snapshot arena1 base" arrives as ["arena1", "base"], which passes
        // this check with no description.
        if (args.length < 2) {
            messageManager.sendError(sender, "Usage: /torvario snapshot <arena> <name> [description]");
            return true;
        }
        
        final String arenaName = args[0];
        final String snapshotName = args[1];
        // Every word after the second is joined with single spaces: ["arena1", "base", "first",
        // "wave"] gives the description "first wave"; with only two arguments the description is
        // null.
        final String description = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
        
        final Arena arena = arenaManager.getArena(arenaName);
        // The arena must exist before the name is checked, so an unknown arena is reported even
        // when the snapshot name is blank.
        if (arena == null) {
            messageManager.sendMessage(sender, "arena.not-found", arenaName);
            return true;
        }
        
        if (snapshotName.trim().isEmpty()) {
            messageManager.sendError(sender, "Snapshot name cannot be empty!");
            return true;
        }
        
        // Duplicates are refused here rather than overwritten; this test uses the typed arena
        // name, not arena.getName().
        if (snapshotManager.hasSnapshot(arenaName, snapshotName)) {
            messageManager.sendError(sender, "Snapshot '" + snapshotName + "' already exists in arena '" + arenaName + "'");
            return true;
        }
        
        // Sent before the work starts, since the result message only comes when the future
        // completes.
        messageManager.sendInfo(sender, "Creating snapshot '" + snapshotName + "' for arena '" + arenaName + "'...");
        
        final CompletableFuture<Snapshot> future = snapshotManager.createSnapshot(arena, snapshotName, player, description);
        
        // Runs when the future finishes, possibly well after this method has returned true; the
        // sender and player captured here are used then.
        future.whenComplete((snapshot, throwable) -> {
            if (throwable != null) {
                // Any exception from the future, including one from createSnapshot's own work, is
                // reported to the sender and logged with the player's name.
                messageManager.sendError(sender, "Failed to create snapshot: " + throwable.getMessage());
                logger.warning("Snapshot creation failed for " + player.getName() + ": " + throwable.getMessage());
            } else {
                messageManager.sendSuccess(sender, "Snapshot '" + snapshotName + "' created successfully!");
                messageManager.sendInfo(sender, "Size: " + snapshot.getFormattedFileSize() + " (" + snapshot.getFormattedBlockCount() + " blocks)");
                // Pushes the complete current set of snapshot names for the arena, not just the
                // new one, so the arena's record matches the snapshot manager after every
                // successful creation.
                arenaManager.updateArenaSnapshots(arena.getName(), snapshotManager.getSnapshots(arena.getName()).stream()
                    .map(Snapshot::getName).collect(Collectors.toSet()));
            }
        });
        
        return true;
    }
    
    /**
     * Handles snapshot restoration
     */
    private boolean handleSnapshotRestore(final @NotNull CommandSender sender, final @NotNull String[] args) {
        // Unlike creation, restoration needs no Player, so the console can restore arenas.
        if (!sender.hasPermission("torvario.snapshot.restore")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        if (args.length < 2) {
            messageManager.sendError(sender, "Usage: /torvario restore <arena> <snapshot>");
            return true;
        }
        
        final String arenaName = args[0];
        final String snapshotName = args[1];
        
        final Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            messageManager.sendMessage(sender, "arena.not-found", arenaName);
            return true;
        }
        
        // The lookup uses the typed arena name; a missing snapshot stops the command before any
        // restore check or work.
        final Snapshot snapshot = snapshotManager.getSnapshot(arenaName, snapshotName);
        if (snapshot == null) {
            messageManager.sendError(sender, "Snapshot '" + snapshotName + "' not found in arena '" + arenaName + "'");
            return true;
        }
        
        // Refuses a second restore while one is running on the same arena, so two restores never
        // run on one arena from this command.
        if (restoreManager.isArenaBeingRestored(arena)) {
            messageManager.sendError(sender, "Arena '" + arenaName + "' is already being restored!");
            return true;
        }
        
        messageManager.sendInfo(sender, "Starting restoration of arena '" + arenaName + "' to snapshot '" + snapshotName + "'...");
        
        // The sender is passed on to the restore manager; this callback only reports failures and
        // sends nothing when the restore succeeds.
        restoreManager.restoreArena(arena, snapshot, sender)
            .whenComplete((result, throwable) -> {
                if (throwable != null) {
                    messageManager.sendError(sender, "Failed to restore arena: " + throwable.getMessage());
                    logger.warning("Restoration failed for arena '" + arenaName + "': " + throwable.getMessage());
                }
            });
        
        return true;
    }
    
    /**
     * Handles snapshot listing
     */
    private boolean handleSnapshotList(final @NotNull CommandSender sender, final @NotNull String[] args) {
        if (!sender.hasPermission("torvario.snapshot.list")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        // Delegate to snapshot command for display
        final String[] snapshotArgs = new String[args.length + 1];
        snapshotArgs[0] = "list";
        System.arraycopy(args, 0, snapshotArgs, 1, args.length);
        
        // The Command argument is passed as null and the label as "snapshot"; only the action word
        // in snapshotArgs selects SnapshotCommand's behaviour.
        return snapshotCommand.onCommand(sender, null, "snapshot", snapshotArgs);
    }
    
    /**
     * Handles snapshot info
     */
    private boolean handleSnapshotInfo(final @NotNull CommandSender sender, final @NotNull String[] args) {
        // Info has its own permission, separate from list, though tab completion offers "info" to
        // every torvario.use holder.
        if (!sender.hasPermission("torvario.snapshot.info")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        // Delegate to snapshot command for display
        final String[] snapshotArgs = new String[args.length + 1];
        snapshotArgs[0] = "info";
        System.arraycopy(args, 0, snapshotArgs, 1, args.length);
        
        return snapshotCommand.onCommand(sender, null, "snapshot", snapshotArgs);
    }
    
    /**
     * Handles snapshot status
     */
    private boolean handleSnapshotStatus(final @NotNull CommandSender sender) {
        // Status is gated by the list permission, not a permission of its own.
        if (!sender.hasPermission("torvario.snapshot.list")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        // Delegate to snapshot command for display
        return snapshotCommand.onCommand(sender, null, "snapshot", new String[]{"status"});
    }
    
    /**
     * Handles snapshot deletion
     */
    private boolean handleSnapshotDelete(final @NotNull CommandSender sender, final @NotNull String[] args) {
        // The delete permission is checked here before delegation; whatever checks SnapshotCommand
        // runs on the rebuilt array come after this one.
        if (!sender.hasPermission("torvario.snapshot.delete")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        // Delegate to snapshot command for deletion
        final String[] snapshotArgs = new String[args.length + 1];
        snapshotArgs[0] = "delete";
        System.arraycopy(args, 0, snapshotArgs, 1, args.length);
        
        return snapshotCommand.onCommand(sender, null, "snapshot", snapshotArgs);
    }

    /**
     * Handles automatic restore schedule management
     */
    private boolean handleAutoRestore(final @NotNull CommandSender sender, final @NotNull String[] args) {
        // There is no permission check before this point, so anyone with torvario.use can open
        // this help; showAutoRestoreHelp itself filters the lines it shows.
        if (args.length == 0 || "help".equalsIgnoreCase(args[0])) {
            showAutoRestoreHelp(sender);
            return true;
        }

        // Each action below checks view or manage permission itself, so the sub-action word, not
        // the autorestore word, decides what is allowed.
        final String action = args[0].toLowerCase();

        switch (action) {
            case "list":
                if (!canViewAutoRestore(sender)) {
                    messageManager.sendMessage(sender, "no-permission");
                    return true;
                }

                // Configured entries come from the config, while the active count and per-line
                // status come from the scheduler, so the two can differ.
                final Map<String, ConfigManager.AutoRestoreEntry> entries = configManager.getAutoRestoreEntries();
                final String enabledState = configManager.isAutoRestoreEnabled() ? "enabled" : "disabled";
                messageManager.sendInfo(sender, "Auto-restore is currently " + enabledState + ". Active schedules: " + autoRestoreManager.getScheduledCount());

                // The enabled state and active count are sent before this check, so they are shown
                // even when no schedules exist.
                if (entries.isEmpty()) {
                    messageManager.sendWarning(sender, "No auto-restore schedules configured.");
                    return true;
                }

                sender.sendMessage(Component.text("Configured Schedules:", NamedTextColor.AQUA));
                // Sorted case-insensitively by arena name, so "alpha", "Beta" and "gamma" list in
                // that order whatever their case.
                entries.values().stream()
                        .sorted((left, right) -> left.getArenaName().compareToIgnoreCase(right.getArenaName()))
                        .forEach(entry -> {
                            // Asks the scheduler whether it currently holds this arena, so a
                            // configured entry is marked [inactive] when it is not scheduled.
                            final boolean active = autoRestoreManager.isArenaScheduled(entry.getArenaName());
                            final Component line = Component.text("  " + entry.getArenaName(), NamedTextColor.YELLOW)
                                    .append(Component.text(" -> " + entry.getSnapshotName() + " every " + entry.getIntervalSeconds() + "s", NamedTextColor.GRAY))
                                    .append(Component.text(active ? " [active]" : " [inactive]", active ? NamedTextColor.GREEN : NamedTextColor.RED));
                            sender.sendMessage(line);
                        });
                return true;

            case "set":
                if (!canManageAutoRestore(sender)) {
                    messageManager.sendMessage(sender, "no-permission");
                    return true;
                }

                // args still includes the action word: "/torvario autorestore set arena1 base 300"
                // arrives as ["set", "arena1", "base", "300"], exactly four elements.
                if (args.length < 4) {
                    messageManager.sendError(sender, "Usage: /torvario autorestore set <arena> <snapshot> <intervalSeconds>");
                    return true;
                }

                final String arenaName = args[1];
                final String snapshotName = args[2];
                final int intervalSeconds;

                try {
                    // parseInt rejects decimals such as "1.5", suffixes such as "5m" and values
                    // beyond int range, all of which land in the catch below.
                    intervalSeconds = Integer.parseInt(args[3]);
                } catch (final NumberFormatException ex) {
                    messageManager.sendError(sender, "Interval must be a whole number of seconds.");
                    return true;
                }

                // Bounds are inclusive: 30 and 86400 (one day in seconds) are accepted, while 29
                // and 86401 are refused.
                if (intervalSeconds < 30 || intervalSeconds > 86400) {
                    messageManager.sendError(sender, "Interval must be between 30 and 86400 seconds.");
                    return true;
                }

                final Arena arena = arenaManager.getArena(arenaName);
                if (arena == null) {
                    messageManager.sendMessage(sender, "arena.not-found", arenaName);
                    return true;
                }

                // Both the arena and the snapshot must exist now; nothing here checks whether they
                // still exist later when the schedule runs.
                final Snapshot snapshot = snapshotManager.getSnapshot(arenaName, snapshotName);
                if (snapshot == null) {
                    messageManager.sendError(sender, "Snapshot '" + snapshotName + "' not found in arena '" + arenaName + "'");
                    return true;
                }

                // Stores the arena's and snapshot's own names rather than the typed arguments; the
                // config is written first and the schedules are reloaded afterwards, and an entry
                // already set for the arena is updated in place, as the help text says.
                configManager.setAutoRestoreEntry(arena.getName(), snapshot.getName(), intervalSeconds);
                autoRestoreManager.reloadSchedules();
                messageManager.sendSuccess(sender, "Auto-restore configured for arena '" + arena.getName() + "' every " + intervalSeconds + " seconds using snapshot '" + snapshot.getName() + "'.");
                return true;

            case "remove":
            case "delete":
                if (!canManageAutoRestore(sender)) {
                    messageManager.sendMessage(sender, "no-permission");
                    return true;
                }

                // Only the arena name is needed; it is not checked against existing arenas, so a
                // schedule left behind for a deleted arena can still be removed.
                if (args.length < 2) {
                    messageManager.sendError(sender, "Usage: /torvario autorestore remove <arena>");
                    return true;
                }

                // A false return means nothing was stored under that name; schedules are reloaded
                // only when something was actually removed.
                if (!configManager.removeAutoRestoreEntry(args[1])) {
                    messageManager.sendError(sender, "No auto-restore schedule exists for arena '" + args[1] + "'.");
                    return true;
                }

                autoRestoreManager.reloadSchedules();
                messageManager.sendSuccess(sender, "Removed auto-restore schedule for arena '" + args[1] + "'.");
                return true;

            case "enable":
                if (!canManageAutoRestore(sender)) {
                    messageManager.sendMessage(sender, "no-permission");
                    return true;
                }

                // Enable and disable take no further arguments; each flips the global flag and
                // reloads the schedules without touching individual entries.
                configManager.setAutoRestoreEnabled(true);
                autoRestoreManager.reloadSchedules();
                messageManager.sendSuccess(sender, "Auto-restore schedules enabled.");
                return true;

            case "disable":
                if (!canManageAutoRestore(sender)) {
                    messageManager.sendMessage(sender, "no-permission");
                    return true;
                }

                configManager.setAutoRestoreEnabled(false);
                autoRestoreManager.reloadSchedules();
                messageManager.sendSuccess(sender, "Auto-restore schedules disabled.");
                return true;

            default:
                // Echoes the lowercased action and then shows the help filtered by the sender's
                // permissions.
                messageManager.sendError(sender, "Unknown autorestore action: " + action);
                showAutoRestoreHelp(sender);
                return true;
        }
    }

    private void showAutoRestoreHelp(final @NotNull CommandSender sender) {
        // The title is always sent; a sender with neither view nor manage permission sees only
        // this line.
        sender.sendMessage(Component.text("Automatic Restore Commands", NamedTextColor.GOLD));
        if (canViewAutoRestore(sender)) {
            sender.sendMessage(Component.text("  /torvario autorestore list", NamedTextColor.YELLOW)
                    .append(Component.text(" - Show configured schedules", NamedTextColor.GRAY)));
        }
        if (canManageAutoRestore(sender)) {
            sender.sendMessage(Component.text("  /torvario autorestore set <arena> <snapshot> <intervalSeconds>", NamedTextColor.YELLOW)
                    .append(Component.text(" - Create or update a schedule", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario autorestore remove <arena>", NamedTextColor.YELLOW)
                    .append(Component.text(" - Remove a schedule", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario autorestore enable", NamedTextColor.YELLOW)
                    .append(Component.text(" - Enable all schedules", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("  /torvario autorestore disable", NamedTextColor.YELLOW)
                    .append(Component.text(" - Disable all schedules", NamedTextColor.GRAY)));
        }
    }
    
    // ==================== ADMIN COMMANDS ====================
    
    /**
     * Shows plugin version
     */
    private void showVersion(final @NotNull CommandSender sender) {
        // Read from the plugin's metadata at call time, so it always matches the loaded plugin;
        // version output needs no permission beyond torvario.use.
        final String version = plugin.getPluginMeta().getVersion();
        
        final Component versionMessage = Component.text("TorvaRio ", NamedTextColor.GREEN)
            .append(Component.text("v" + version, NamedTextColor.YELLOW))
            .append(Component.text(" by ", NamedTextColor.GRAY))
            .append(Component.text("TorvaRio Team", NamedTextColor.AQUA));
        
        sender.sendMessage(messageManager.getPrefixedComponent().append(versionMessage));
        sender.sendMessage(messageManager.getPrefixedComponent().append(Component.text("Efficient arena snapshot and restoration plugin", NamedTextColor.GRAY)));
    }
    
    /**
     * Handles plugin reload
     */
    private boolean handleReload(final @NotNull CommandSender sender) {
        // Reload has its own permission, checked before any reload step runs.
        if (!sender.hasPermission("torvario.reload")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        try {
            // The order is config, then messages, then schedules; if one step throws, the steps
            // after it are skipped and only the error is reported.
            messageManager.sendInfo(sender, "Reloading TorvaRio configuration...");

            configManager.reloadConfig();
            messageManager.reload();
            autoRestoreManager.reloadSchedules();

            messageManager.sendSuccess(sender, "TorvaRio reloaded successfully!");
        } catch (Exception e) {
            messageManager.sendError(sender, "Failed to reload: " + e.getMessage());
            // Logged at severe level with the exception message only; the stack trace is not
            // written.
            logger.severe("Failed to reload configuration: " + e.getMessage());
        }
        
        return true;
    }
    
    /**
     * Handles debug information
     */
    private boolean handleDebug(final @NotNull CommandSender sender) {
        if (!sender.hasPermission("torvario.debug")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        // Every line is built from live values at call time, so repeated calls reflect any change
        // in plugin or auto-restore state.
        sender.sendMessage(Component.text("=== TorvaRio Debug Information ===", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Plugin Version: ", NamedTextColor.YELLOW)
            .append(Component.text(plugin.getPluginMeta().getVersion(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("Server Version: ", NamedTextColor.YELLOW)
            .append(Component.text(plugin.getServer().getVersion(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("Plugin Status: ", NamedTextColor.YELLOW)
            .append(Component.text(plugin.isEnabled() ? "ENABLED" : "DISABLED", plugin.isEnabled() ? NamedTextColor.GREEN : NamedTextColor.RED)));
        sender.sendMessage(Component.text("Auto-Restore Enabled: ", NamedTextColor.YELLOW)
            .append(Component.text(configManager.isAutoRestoreEnabled() ? "YES" : "NO", configManager.isAutoRestoreEnabled() ? NamedTextColor.GREEN : NamedTextColor.RED)));
        
        return true;
    }
    
    // ==================== TAB COMPLETION ====================
    
    @Override
    @Nullable
    public List<String> onTabComplete(final @NotNull CommandSender sender, final @NotNull Command command, final @NotNull String alias, final @NotNull String[] args) {
        // Without the base permission no suggestions are offered at any position, matching
        // onCommand's first check.
        if (!sender.hasPermission("torvario.use")) {
            return List.of();
        }
        
        if (args.length == 1) {
            // These six are offered to anyone with torvario.use. The entries added below depend
            // on extra permissions.
            final List<String> subCommands = new ArrayList<>(Arrays.asList("help", "version", "list", "info", "status", "restore"));
            
            if (sender.hasPermission("torvario.admin")) {
                subCommands.add("reload");
                subCommands.add("debug");
            }
            
            if (sender.hasPermission("torvario.arena.use")) {
                subCommands.add("arena");
            }
            
            if (sender.hasPermission("torvario.snapshot.create")) {
                subCommands.add("snapshot");
            }
            
            if (sender.hasPermission("torvario.snapshot.delete")) {
                subCommands.add("delete");
                subCommands.add("remove");
            }

            if (canViewAutoRestore(sender) || canManageAutoRestore(sender)) {
                subCommands.add("autorestore");
            }
            
            // Matching is by prefix on the lowercased input and the results are sorted: typing
            // "re" with admin and delete permissions gives "reload", "remove", "restore".
            final String input = args[0].toLowerCase();
            return subCommands.stream()
                .filter(sub -> sub.startsWith(input))
                .sorted()
                .toList();
        }
        
        // From here on args[0] is the sub-command and args.length counts it, so args.length == 2
        // means the sender is typing the first argument after it.
        final String subCommand = args[0].toLowerCase();
        
        // Delegate completion based on subcommand
        switch (subCommand) {
            // A sender without torvario.arena.use gets no arena completion and falls through to
            // the empty list below.
            case "arena":
                if (sender.hasPermission("torvario.arena.use")) {
                    // Arguments are sliced the same way as in onCommand, so ArenaCommand completes
                    // as if its own word came first.
                    return arenaCommand.onTabComplete(sender, command, alias, Arrays.copyOfRange(args, 1, args.length));
                }
                break;
                
            // All four share arena-name completion at the second position, but "snapshot" gets no
            // snapshot-name suggestions afterwards, because only delete, remove and info reach the
            // second branch.
            case "snapshot", "delete", "remove", "info":
                if (args.length == 2) {
                    final String input = args[1].toLowerCase();
                    // Names are compared in lower case but returned with their original case, so
                    // typing "ar" suggests "Arena1".
                    return arenaManager.getArenaNames(null).stream()
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .sorted()
                        .toList();
                } else if (args.length == 3 && ("delete".equals(subCommand) || "remove".equals(subCommand) || "info".equals(subCommand))) {
                    final String arenaName = args[1];
                    final String input = args[2].toLowerCase();
                    
                    // Looks up snapshots by the arena name exactly as typed in args[1].
                    return snapshotManager.getSnapshots(arenaName).stream()
                        .map(Snapshot::getName)
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .sorted()
                        .toList();
                }
                break;
                
            case "list":
                // List takes at most one argument, an optional arena name, so nothing is suggested
                // past it.
                if (args.length == 2) {
                    final String input = args[1].toLowerCase();
                    return arenaManager.getArenaNames(null).stream()
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .sorted()
                        .toList();
                }
                break;
                
            case "restore":
                if (args.length == 2) {
                    final String input = args[1].toLowerCase();
                    return arenaManager.getArenaNames(null).stream()
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .sorted()
                        .toList();
                } else if (args.length == 3) {
                    final String arenaName = args[1];
                    final String input = args[2].toLowerCase();
                    
                    // Snapshots are looked up by the arena name typed one position earlier, so
                    // these suggestions depend on the arena already entered.
                    return snapshotManager.getSnapshots(arenaName).stream()
                        .map(Snapshot::getName)
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .sorted()
                        .toList();
                }
                break;

            case "autorestore":
                // Receives the full args array, including the "autorestore" word, so its indexes
                // start one higher than in handleAutoRestore.
                return handleAutoRestoreTabCompletion(sender, args);
        }
        
        return List.of();
    }

    @NotNull
    private List<String> handleAutoRestoreTabCompletion(final @NotNull CommandSender sender, final @NotNull String[] args) {
        // args[1] is the action word: "/torvario autorestore s" arrives as ["autorestore", "s"]
        // and suggests "set" to managers only.
        if (args.length == 2) {
            final List<String> actions = new ArrayList<>();
            if (canViewAutoRestore(sender)) {
                actions.add("list");
            }
            if (canManageAutoRestore(sender)) {
                actions.add("set");
                actions.add("remove");
                actions.add("delete");
                actions.add("enable");
                actions.add("disable");
            }
            // "help" is always offered, since handleAutoRestore shows help without a permission
            // check.
            actions.add("help");
            final String input = args[1].toLowerCase();
            return actions.stream()
                    .filter(action -> action.startsWith(input))
                    .sorted()
                    .toList();
        }

        // The arena position is completed for set, remove and delete regardless of permission; the
        // permission check happens only when the command runs.
        if (args.length == 3 && ("set".equalsIgnoreCase(args[1]) || "remove".equalsIgnoreCase(args[1]) || "delete".equalsIgnoreCase(args[1]))) {
            final String input = args[2].toLowerCase();
            return arenaManager.getArenaNames(null).stream()
                    .filter(name -> name.toLowerCase().startsWith(input))
                    .sorted()
                    .toList();
        }

        // For set, the fourth element is the snapshot name, looked up under the arena typed in
        // args[2].
        if (args.length == 4 && "set".equalsIgnoreCase(args[1])) {
            final String arenaName = args[2];
            final String input = args[3].toLowerCase();
            return snapshotManager.getSnapshots(arenaName).stream()
                    .map(Snapshot::getName)
                    .filter(name -> name.toLowerCase().startsWith(input))
                    .sorted()
                    .toList();
        }

        if (args.length == 5 && "set".equalsIgnoreCase(args[1])) {
            final String input = args[4].toLowerCase();
            // Sample intervals, all inside the 30 to 86400 range that set accepts; they are only
            // filtered, not sorted, so they keep this order, and typing "3" yields only "300".
            return List.of("60", "300", "600", "1800").stream()
                    .filter(value -> value.startsWith(input))
                    .toList();
        }

        return List.of();
    }

    /**
     * Manage implies view, so a sender granted only torvario.autorestore.manage can also list
     * schedules.
     */
    private boolean canViewAutoRestore(final @NotNull CommandSender sender) {
        return sender.hasPermission("torvario.autorestore.view") || canManageAutoRestore(sender);
    }

    private boolean canManageAutoRestore(final @NotNull CommandSender sender) {
        // Manage stands alone and does not depend on torvario.autorestore.view.
        return sender.hasPermission("torvario.autorestore.manage");
    }
}
