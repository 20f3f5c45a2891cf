/*
 * Turns /arena subcommands into calls on ArenaManager and reports each outcome as chat components
 * through MessageManager. onCommand first requires torvario.arena.use, then lowercases the first
 * argument and hands off to one handler per subcommand. Each handler checks its own narrower
 * permission, validates its arguments in a fixed order and returns true on every path, so Bukkit
 * never prints the command's usage text. The create, validate and near handlers need a Player
 * because they read that player's WorldEdit selection or location. onTabComplete applies the same
 * permission gates, suggesting subcommands for the first argument and stored arena names for the
 * second.
 */
package com.torvario.command;

import com.torvario.core.ArenaManager;
import com.torvario.util.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * Handles the arena command for creating and managing arenas.
 * 
 * Supported subcommands:
 * - create <name> - Create arena from WorldEdit selection
 * - delete <name> - Delete arena
 * - list [pattern] - List arenas
 * - info <name> - Show detailed arena information
 * - validate <name> - Validate arena creation inputs
 * - near [radius] - Find nearby arenas
 * - stats - Show arena statistics
 */
public final class ArenaCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Handles the arena subcommands; each handler checks its own permission on top of
     * torvario.arena.use.
     */
    private final ArenaManager arenaManager;
    private final MessageManager messageManager;
    
    public ArenaCommand(@NotNull JavaPlugin plugin, 
                       @NotNull ArenaManager arenaManager,
                       @NotNull MessageManager messageManager) {
        this.arenaManager = arenaManager;
        this.messageManager = messageManager;
    }
    
    /**
     * Every branch returns true, including help and unknown subcommands, so feedback always comes
     * from MessageManager. The use permission is checked before anything else, so even the bare
     * help needs it.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, 
                           @NotNull Command command, 
                           @NotNull String label, 
                           @NotNull String[] args) {
        
        // Check primary permission
        if (!sender.hasPermission("torvario.arena.use")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        // With no arguments the sender gets the help listing instead of an error.
        if (args.length == 0) {
            showArenaHelp(sender);
            return true;
        }
        
        // Only the subcommand is lowercased, so "CREATE" and "create" behave the same. Arena names
        // in args[1] are passed on exactly as typed.
        final String subCommand = args[0].toLowerCase();
        
        return switch (subCommand) {
            case "help" -> {
                showArenaHelp(sender);
                yield true;
            }
            
            case "create" -> handleCreate(sender, args);
            // "remove" is accepted as an alias for delete, but tab completion only ever offers
            // "delete".
            case "delete", "remove" -> handleDelete(sender, args);
            case "list" -> handleList(sender, args);
            case "info" -> handleInfo(sender, args);
            case "validate" -> handleValidate(sender, args);
            case "near" -> handleNear(sender, args);
            case "stats" -> handleStats(sender, args);
            // An unknown subcommand gets an error naming it, followed by the help listing that is
            // filtered by permission.
            default -> {
                messageManager.sendError(sender, "Unknown arena subcommand: " + subCommand);
                showArenaHelp(sender);
                yield true;
            }
        };
    }
    
    /**
     * Shows arena command help.
     */
    private void showArenaHelp(@NotNull CommandSender sender) {
        final Component header = Component.text("Arena Commands")
                .color(NamedTextColor.GOLD);
        
        sender.sendMessage(messageManager.getPrefixedComponent().append(header));
        
        // Each help line appears only when the sender holds the permission its handler checks, so
        // the listing matches what the sender can actually run. Validate is shown under the create
        // permission, and near and stats are shown under the list permission.
        if (sender.hasPermission("torvario.arena.create")) {
            sender.sendMessage(Component.text("  /arena create <name>")
                    .color(NamedTextColor.YELLOW) 
                    .append(Component.text(" - Create arena from WorldEdit selection")
                            .color(NamedTextColor.GRAY)));
        }
        
        if (sender.hasPermission("torvario.arena.delete")) {
            sender.sendMessage(Component.text("  /arena delete <name>")
                    .color(NamedTextColor.YELLOW)
                    .append(Component.text(" - Delete an arena")
                            .color(NamedTextColor.GRAY)));
        }
        
        if (sender.hasPermission("torvario.arena.list")) {
            sender.sendMessage(Component.text("  /arena list [pattern]")
                    .color(NamedTextColor.YELLOW)
                    .append(Component.text(" - List all arenas")
                            .color(NamedTextColor.GRAY)));
        }
        
        if (sender.hasPermission("torvario.arena.info")) {
            sender.sendMessage(Component.text("  /arena info <name>")
                    .color(NamedTextColor.YELLOW)
                    .append(Component.text(" - Show arena information")
                            .color(NamedTextColor.GRAY)));
        }
        
        if (sender.hasPermission("torvario.arena.create")) {
            sender.sendMessage(Component.text("  /arena validate <name>")
                    .color(NamedTextColor.YELLOW)
                    .append(Component.text(" - Validate arena creation")
                            .color(NamedTextColor.GRAY)));
        }
        
        if (sender.hasPermission("torvario.arena.list")) {
            sender.sendMessage(Component.text("  /arena near [radius]")
                    .color(NamedTextColor.YELLOW)
                    .append(Component.text(" - Find nearby arenas")
                            .color(NamedTextColor.GRAY)));
                            
            sender.sendMessage(Component.text("  /arena stats")
                    .color(NamedTextColor.YELLOW)
                    .append(Component.text(" - Show arena statistics")
                            .color(NamedTextColor.GRAY)));
        }
    }
    
    /**
     * Handles arena creation from WorldEdit selection.
     */
    private boolean handleCreate(@NotNull CommandSender sender, @NotNull String[] args) {
        // Checks run in this order: permission, player, argument count, blank name, then duplicate
        // name. The first failing check sends its message and stops, so a console sender without
        // the create permission sees no-permission rather than player-only.
        if (!sender.hasPermission("torvario.arena.create")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        if (!(sender instanceof Player player)) {
            messageManager.sendMessage(sender, "player-only");
            return true;
        }
        
        if (args.length < 2) {
            messageManager.sendError(sender, "Usage: /arena create <name>");
            return true;
        }
        
        final String arenaName = args[1];
        
        // Validate name
        if (arenaName.trim().isEmpty()) {
            messageManager.sendError(sender, "Arena name cannot be empty!");
            return true;
        }
        
        // Check if arena already exists
        if (arenaManager.arenaExists(arenaName)) {
            messageManager.sendMessage(sender, "arena.already-exists", arenaName);
            return true;
        }
        
        // Create arena from WorldEdit selection
        final var arena = arenaManager.createArena(arenaName, player);
        
        // A null arena from createArena is the only failure signal available here, and the message
        // names the WorldEdit selection as the likely cause.
        if (arena != null) {
            // The configured success text is fetched raw with the arena name filled in and then
            // sent through sendSuccess. Deletion instead sends its message key directly.
            final String successMessage = messageManager.getRawMessage("arena.created", arenaName);
            messageManager.sendSuccess(sender, successMessage);
        } else {
            messageManager.sendError(sender, "Failed to create arena. Check your WorldEdit selection!");
        }
        
        return true;
    }
    
    /**
     * Handles arena deletion.
     */
    private boolean handleDelete(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("torvario.arena.delete")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        if (args.length < 2) {
            messageManager.sendError(sender, "Usage: /arena delete <name>");
            return true;
        }
        
        final String arenaName = args[1];
        
        // Check if arena exists
        if (!arenaManager.arenaExists(arenaName)) {
            messageManager.sendMessage(sender, "arena.not-found", arenaName);
            return true;
        }
        
        final boolean deleted = arenaManager.deleteArena(arenaName);
        
        if (deleted) {
            messageManager.sendMessage(sender, "arena.deleted", arenaName);
        } else {
            messageManager.sendError(sender, "Failed to delete arena '" + arenaName + "'");
        }
        
        return true;
    }
    
    /**
     * Handles arena listing.
     */
    private boolean handleList(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("torvario.arena.list")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        final var arenas = arenaManager.getAllArenas();
        
        // When no arenas exist at all, the sender gets a hint to create one, before any pattern is
        // applied. The "no match" error below therefore only appears when at least one arena
        // exists.
        if (arenas.isEmpty()) {
            messageManager.sendInfo(sender, "No arenas found. Create one with /arena create <name>");
            return true;
        }
        
        // Apply pattern filter if provided
        final String pattern = args.length > 1 ? args[1] : null;
        // Without a second argument the pattern is null. That is the same call tab completion uses
        // to collect every arena name.
        final var arenaNames = arenaManager.getArenaNames(pattern);
        
        if (arenaNames.isEmpty()) {
            messageManager.sendError(sender, "No arenas match pattern: " + pattern);
            return true;
        }
        
        // Send header
        messageManager.sendMessage(sender, "arena.list-header", arenaNames.size());
        
        // Send arena list
        for (final String arenaName : arenaNames) {
            // Each name is looked up again and skipped if the lookup returns null. The header
            // count already sent still includes any skipped names.
            final var arena = arenaManager.getArena(arenaName);
            if (arena != null) {
                // Clicking runs /torvario arena info, so that command's permission still applies to
                // the click.
                final Component arenaInfo = messageManager.createClickableComponent(
                        arena.getName(),
                        "/torvario arena info " + arena.getName(),
                        "Click to view arena info"
                );
                
                // Each line reads, for example, "  • spawn (1200 blocks, 3 snapshots)", where the
                // name is the clickable part.
                final var message = Component.text("  • ")
                        .color(NamedTextColor.DARK_GRAY)
                        .append(arenaInfo)
                        .append(Component.text(" (")
                                .color(NamedTextColor.GRAY))
                        .append(Component.text(arena.getBlockCount() + " blocks")
                                .color(NamedTextColor.WHITE))
                        .append(Component.text(", ")
                                .color(NamedTextColor.GRAY))
                        .append(Component.text(arena.getSnapshotCount() + " snapshots")
                                .color(NamedTextColor.WHITE))
                        .append(Component.text(")")
                                .color(NamedTextColor.GRAY));
                
                sender.sendMessage(message);
            }
        }
        
        return true;
    }
    
    /**
     * Handles arena information display.
     */
    private boolean handleInfo(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("torvario.arena.info")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        if (args.length < 2) {
            messageManager.sendError(sender, "Usage: /arena info <name>");
            return true;
        }
        
        final String arenaName = args[1];
        final var arena = arenaManager.getArena(arenaName);
        
        // A null lookup result means no arena has that name, and the sender gets arena.not-found.
        if (arena == null) {
            messageManager.sendMessage(sender, "arena.not-found", arenaName);
            return true;
        }
        
        // Display arena information with modern formatting
        final Component header = Component.text("Arena Information: ")
                .color(NamedTextColor.GOLD)
                .append(Component.text(arena.getName())
                        .color(NamedTextColor.YELLOW));
        
        sender.sendMessage(messageManager.getPrefixedComponent().append(header));
        
        sender.sendMessage(Component.text("  World: ")
                .color(NamedTextColor.GRAY)
                .append(Component.text(arena.getWorldName())
                        .color(NamedTextColor.WHITE)));
        
        // The size string from the region is followed by the block count in brackets, for example
        // "Size: 10x5x10 (500 blocks)" if getSizeString returns that form.
        sender.sendMessage(Component.text("  Size: ")
                .color(NamedTextColor.GRAY)
                .append(Component.text(arena.getRegion().getSizeString())
                        .color(NamedTextColor.WHITE))
                .append(Component.text(" (")
                        .color(NamedTextColor.GRAY))
                .append(Component.text(arena.getBlockCount() + " blocks")
                        .color(NamedTextColor.WHITE))
                .append(Component.text(")")
                        .color(NamedTextColor.GRAY)));
        
        sender.sendMessage(Component.text("  Center: ")
                .color(NamedTextColor.GRAY)
                .append(Component.text(arena.getRegion().getCenterString())
                        .color(NamedTextColor.WHITE)));
        
        // The creation time goes through MessageManager's timestamp formatter and is followed by
        // the stored creator name.
        sender.sendMessage(Component.text("  Created: ")
                .color(NamedTextColor.GRAY)
                .append(Component.text(messageManager.formatTimestamp(arena.getCreatedAt()))
                        .color(NamedTextColor.WHITE))
                .append(Component.text(" by ")
                        .color(NamedTextColor.GRAY))
                .append(Component.text(arena.getCreatedBy())
                        .color(NamedTextColor.WHITE)));
        
        // Appending "" turns the numeric count into the String that Component.text needs.
        sender.sendMessage(Component.text("  Snapshots: ")
                .color(NamedTextColor.GRAY)
                .append(Component.text(arena.getSnapshotCount() + "")
                        .color(NamedTextColor.WHITE)));
        
        return true;
    }
    
    /**
     * Handles arena validation.
     */
    private boolean handleValidate(@NotNull CommandSender sender, @NotNull String[] args) {
        // Validation uses the create permission and needs a player, because it checks the sender's
        // own WorldEdit selection just as creation would.
        if (!sender.hasPermission("torvario.arena.create")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        if (!(sender instanceof Player player)) {
            messageManager.sendMessage(sender, "player-only");
            return true;
        }
        
        if (args.length < 2) {
            messageManager.sendError(sender, "Usage: /arena validate <name>");
            return true;
        }
        
        // The current selection is checked under the typed name by the same rules as creation
        final var region = arenaManager.getSelectionRegion(player);
        // A missing selection gets exactly the same message as a failed create, so both commands
        // report this case alike.
        if (region == null) {
            messageManager.sendError(sender, "Failed to create arena. Check your WorldEdit selection!");
            return true;
        }
        
        // Validation only produces a result object and never creates anything. On failure its
        // error message is sent as it is.
        final var result = arenaManager.validateArenaCreation(args[1], region);
        if (result.isSuccess()) {
            messageManager.sendSuccess(sender, "Arena '" + args[1] + "' can be created from your selection.");
        } else {
            messageManager.sendError(sender, result.getErrorMessage());
        }
        
        return true;
    }
    
    /**
     * Handles finding arenas near the player.
     */
    private boolean handleNear(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("torvario.arena.list")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        if (!(sender instanceof Player player)) {
            messageManager.sendMessage(sender, "player-only");
            return true;
        }
        
        // Parse radius (default 100 blocks)
        int radius = 100;
        // The radius defaults to 100 when omitted. A given value must parse as an int between 1
        // and 1000 inclusive, so "0" and "1001" get the range message, while "50.5" or "abc" get
        // the invalid-radius message.
        if (args.length > 1) {
            try {
                radius = Integer.parseInt(args[1]);
                if (radius < 1 || radius > 1000) {
                    messageManager.sendError(sender, "Radius must be between 1 and 1000 blocks");
                    return true;
                }
            } catch (NumberFormatException e) {
                messageManager.sendError(sender, "Invalid radius: " + args[1]);
                return true;
            }
        }
        
        // Find nearby arenas
        final var nearbyArenas = arenaManager.getArenasNear(
                player.getWorld().getName(),
                player.getLocation().getBlockX(),
                player.getLocation().getBlockY(),
                player.getLocation().getBlockZ(),
                radius
        );
        
        // An empty result reports the radius that was actually used, including the default of 100.
        if (nearbyArenas.isEmpty()) {
            messageManager.sendInfo(sender, "No arenas found within " + radius + " blocks");
            return true;
        }
        
        // Display results
        final Component header = Component.text("Nearby Arenas ")
                .color(NamedTextColor.GOLD)
                .append(Component.text("(within " + radius + " blocks)")
                        .color(NamedTextColor.GRAY));
        
        sender.sendMessage(messageManager.getPrefixedComponent().append(header));
        
        for (final var arena : nearbyArenas) {
            // The distance is recomputed for each arena from the player's block coordinates, the
            // same integers passed to getArenasNear. It is shown to one decimal place in the
            // default locale, so 12.345 prints as "12.3 blocks away".
            final double distance = arena.getRegion().getDistanceFrom(
                    player.getLocation().getBlockX(),
                    player.getLocation().getBlockY(),
                    player.getLocation().getBlockZ()
            );
            
            final Component arenaInfo = messageManager.createClickableComponent(
                    arena.getName(),
                    "/torvario arena info " + arena.getName(),
                    "Click to view arena info"
            );
            
            final var message = Component.text("  • ")
                    .color(NamedTextColor.DARK_GRAY)
                    .append(arenaInfo)
                    .append(Component.text(" - ")
                            .color(NamedTextColor.GRAY))
                    .append(Component.text(String.format("%.1f blocks away", distance))
                            .color(NamedTextColor.WHITE));
            
            sender.sendMessage(message);
        }
        
        return true;
    }
    
    /**
     * Handles arena statistics display.
     */
    private boolean handleStats(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("torvario.arena.list")) {
            messageManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        // All totals shown below come from this one statistics snapshot taken at the time of the
        // call.
        final var stats = arenaManager.getStatistics();
        
        final Component header = Component.text("Arena Statistics")
                .color(NamedTextColor.GOLD);
        
        sender.sendMessage(messageManager.getPrefixedComponent().append(header));
        
        sender.sendMessage(Component.text("  Total Arenas: ")
                .color(NamedTextColor.GRAY)
                .append(Component.text(stats.getTotalArenas() + "")
                        .color(NamedTextColor.WHITE)));
        
        // %,d groups digits using the default locale's separator, so 1234567 shows as "1,234,567"
        // under an English locale.
        sender.sendMessage(Component.text("  Total Blocks: ")
                .color(NamedTextColor.GRAY)
                .append(Component.text(String.format("%,d", stats.getTotalBlocks()))
                        .color(NamedTextColor.WHITE)));
        
        sender.sendMessage(Component.text("  Total Snapshots: ")
                .color(NamedTextColor.GRAY)
                .append(Component.text(stats.getTotalSnapshots() + "")
                        .color(NamedTextColor.WHITE)));
        
        // The per-world section is printed only when the map has entries, and the lines follow the
        // map's own iteration order.
        if (!stats.getArenasByWorld().isEmpty()) {
            sender.sendMessage(Component.text("  Arenas by World:")
                    .color(NamedTextColor.GRAY));
            
            for (final var worldEntry : stats.getArenasByWorld().entrySet()) {
                sender.sendMessage(Component.text("    " + worldEntry.getKey() + ": ")
                        .color(NamedTextColor.DARK_GRAY)
                        .append(Component.text(worldEntry.getValue() + " arenas")
                                .color(NamedTextColor.WHITE)));
            }
        }
        
        return true;
    }
    
    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, 
                                    @NotNull Command command, 
                                    @NotNull String alias, 
                                    @NotNull String[] args) {
        
        // Without the use permission nothing is suggested, matching the first check in onCommand.
        if (!sender.hasPermission("torvario.arena.use")) {
            return List.of();
        }
        
        if (args.length == 1) {
            // Complete subcommands
            List<String> subCommands = Arrays.asList("help", "list", "info", "validate", "near", "stats");
            
            // Add commands based on permissions
            if (sender.hasPermission("torvario.arena.create")) {
                // Arrays.asList returns a fixed-size list, so add would throw
                // UnsupportedOperationException. The list is therefore copied into an ArrayList
                // before a permitted subcommand is added.
                subCommands = new ArrayList<>(subCommands);
                subCommands.add("create");
            }
            
            if (sender.hasPermission("torvario.arena.delete")) {
                subCommands = new ArrayList<>(subCommands);
                subCommands.add("delete");
            }
            
            // Filter based on user input
            final String input = args[0].toLowerCase();
            // Suggestions are the subcommands that start with the lowercased input, sorted so that
            // create and delete land in alphabetical order. Typing "d" offers only "delete", and
            // only to holders of the delete permission.
            return subCommands.stream()
                    .filter(sub -> sub.startsWith(input))
                    .sorted()
                    .toList();
        }
        
        if (args.length == 2) {
            // Complete arena names for delete/info commands
            final String subCommand = args[0].toLowerCase();
            
            // Names are offered only after delete or info, and only when the sender holds either
            // the delete or the info permission. Validate and the other subcommands get no name
            // suggestions.
            if (("delete".equals(subCommand) || "info".equals(subCommand)) && 
                (sender.hasPermission("torvario.arena.delete") || sender.hasPermission("torvario.arena.info"))) {
                
                final String input = args[1].toLowerCase();
                // Names are matched case-insensitively against the typed prefix but returned in
                // their stored case. For example, "ar" matches "Arena1".
                return arenaManager.getArenaNames(null).stream()
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .sorted()
                        .toList();
            }
        }
        
        // Any other argument position, or a second argument after another subcommand, gets an
        // empty list rather than null. Returning null would let Bukkit fall back to suggesting
        // online player names.
        return List.of();
    }
}
