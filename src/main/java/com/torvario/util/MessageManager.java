package com.torvario.util;

import com.torvario.config.ConfigManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Message manager with localization support and component messaging
 */
public final class MessageManager {
    
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final Logger logger;
    private final Map<String, FileConfiguration> languageConfigs;
    private final LegacyComponentSerializer legacySerializer;
    
    // Message keys for easy access
    public static final String PREFIX = "prefix";
    public static final String NO_PERMISSION = "no-permission";
    public static final String COMMAND_USAGE = "command-usage";
    public static final String PLAYER_ONLY = "player-only";
    public static final String INVALID_ARGS = "invalid-args";
    public static final String OPERATION_SUCCESS = "operation-success";
    public static final String OPERATION_FAILED = "operation-failed";
    
    // Arena-specific messages
    public static final String ARENA_CREATED = "arena.created";
    public static final String ARENA_DELETED = "arena.deleted";
    public static final String ARENA_NOT_FOUND = "arena.not-found";
    public static final String ARENA_ALREADY_EXISTS = "arena.already-exists";
    public static final String ARENA_LIST_HEADER = "arena.list-header";
    public static final String ARENA_LIST_ENTRY = "arena.list-entry";
    public static final String ARENA_INFO = "arena.info";
    
    // Snapshot-specific messages
    public static final String SNAPSHOT_CREATED = "snapshot.created";
    public static final String SNAPSHOT_DELETED = "snapshot.deleted";
    public static final String SNAPSHOT_NOT_FOUND = "snapshot.not-found";
    public static final String SNAPSHOT_RESTORED = "snapshot.restored";
    public static final String SNAPSHOT_LIST_HEADER = "snapshot.list-header";
    public static final String SNAPSHOT_LIST_ENTRY = "snapshot.list-entry";
    
    // Error messages
    public static final String ERROR_WORLDEDIT_REQUIRED = "error.worldedit-required";
    public static final String ERROR_NO_SELECTION = "error.no-selection";
    public static final String ERROR_INVALID_SELECTION = "error.invalid-selection";
    public static final String ERROR_ARENA_TOO_LARGE = "error.arena-too-large";
    public static final String ERROR_OPERATION_IN_PROGRESS = "error.operation-in-progress";
    
    /**
     * Creates a new message manager
     * @param plugin The plugin instance
     * @param configManager The configuration manager
     */
    public MessageManager(@NotNull JavaPlugin plugin, @NotNull ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.logger = plugin.getLogger();
        this.languageConfigs = new HashMap<>();
        this.legacySerializer = LegacyComponentSerializer.legacySection();
        
        loadLanguages();
    }
    
    /**
     * Loads the English language file and the configured default language
     */
    private void loadLanguages() {
        // Load default English language
        loadLanguage("en");
        
        // Load configured default language
        String defaultLang = configManager.getDefaultLanguage();
        // English is always loaded first and serves as the fallback, so it is not loaded twice
        // when it is also the configured language.
        if (!"en".equals(defaultLang)) {
            loadLanguage(defaultLang);
        }
    }
    
    /**
     * Loads a specific language file
     * @param language The language code
     */
    private void loadLanguage(@NotNull String language) {
        try {
            String resourcePath = "lang/" + language + ".yml";
            // Language files are read from inside the plugin jar, not from the data folder, so
            // edits on disk are not seen here.
            InputStream inputStream = plugin.getResource(resourcePath);
            
            if (inputStream != null) {
                FileConfiguration langConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                // A resource that loads replaces any earlier entry for the same language code.
                languageConfigs.put(language, langConfig);
            } else {
                logger.warning("Language file not found: " + resourcePath);
                
                // Create default messages if English is missing
                if ("en".equals(language)) {
                    // Only English gets built-in messages when its file is missing; any other
                    // missing language is just skipped, and lookups fall back to English.
                    createDefaultMessages();
                }
            }
        } catch (Exception e) {
            // A load failure is logged and leaves that language out of the map, so lookups fall
            // back to English or to the raw key.
            logger.severe("Failed to load language " + language + ": " + e.getMessage());
        }
    }
    
    /**
     * Creates default messages programmatically
     */
    private void createDefaultMessages() {
        FileConfiguration defaultConfig = new YamlConfiguration();
        
        // General messages
        defaultConfig.set(PREFIX, "\u00a78[\u00a7bTorvaRio\u00a78]\u00a7r ");
        defaultConfig.set(NO_PERMISSION, "\u00a7cYou don't have permission to do that!");
        defaultConfig.set(COMMAND_USAGE, "\u00a7cUsage: {0}");
        defaultConfig.set(PLAYER_ONLY, "\u00a7cThis command can only be used by players!");
        defaultConfig.set(INVALID_ARGS, "\u00a7cInvalid arguments. Use \u00a7e{0}\u00a7c for help.");
        defaultConfig.set(OPERATION_SUCCESS, "\u00a7aOperation completed successfully!");
        defaultConfig.set(OPERATION_FAILED, "\u00a7cOperation failed: {0}");
        
        // Arena messages
        defaultConfig.set(ARENA_CREATED, "\u00a7aArena ''\u00a7e{0}\u00a7a'' created successfully!");
        defaultConfig.set(ARENA_DELETED, "\u00a7aArena ''\u00a7e{0}\u00a7a'' deleted successfully!");
        defaultConfig.set(ARENA_NOT_FOUND, "\u00a7cArena ''\u00a7e{0}\u00a7c'' not found!");
        defaultConfig.set(ARENA_ALREADY_EXISTS, "\u00a7cArena ''\u00a7e{0}\u00a7c'' already exists!");
        defaultConfig.set(ARENA_LIST_HEADER, "\u00a76\u00a7lArenas ({0}):");
        defaultConfig.set(ARENA_LIST_ENTRY, "\u00a78- \u00a7e{0} \u00a77({1} blocks, {2} snapshots)");
        defaultConfig.set(ARENA_INFO, "\u00a76Arena Info: \u00a7e{0}\n\u00a77Size: \u00a7f{1} blocks\n\u00a77Snapshots: \u00a7f{2}\n\u00a77Created: \u00a7f{3}");
        
        // Snapshot messages
        defaultConfig.set(SNAPSHOT_CREATED, "\u00a7aSnapshot ''\u00a7e{0}\u00a7a'' created for arena ''\u00a7e{1}\u00a7a''!");
        defaultConfig.set(SNAPSHOT_DELETED, "\u00a7aSnapshot ''\u00a7e{0}\u00a7a'' deleted successfully!");
        defaultConfig.set(SNAPSHOT_NOT_FOUND, "\u00a7cSnapshot ''\u00a7e{0}\u00a7c'' not found!");
        defaultConfig.set(SNAPSHOT_RESTORED, "\u00a7aArena ''\u00a7e{0}\u00a7a'' restored to snapshot ''\u00a7e{1}\u00a7a''!");
        defaultConfig.set(SNAPSHOT_LIST_HEADER, "\u00a76\u00a7lSnapshots for arena ''\u00a7e{0}\u00a76\u00a7l'' ({1}):");
        defaultConfig.set(SNAPSHOT_LIST_ENTRY, "\u00a78- \u00a7e{0} \u00a77(created: {1})");
        
        // Error messages
        defaultConfig.set(ERROR_WORLDEDIT_REQUIRED, "\u00a7cWorldEdit is required but not available!");
        defaultConfig.set(ERROR_NO_SELECTION, "\u00a7cYou need to make a WorldEdit selection first!");
        defaultConfig.set(ERROR_INVALID_SELECTION, "\u00a7cInvalid WorldEdit selection!");
        defaultConfig.set(ERROR_ARENA_TOO_LARGE, "\u00a7cArena is too large! Maximum size: {0} blocks");
        defaultConfig.set(ERROR_OPERATION_IN_PROGRESS, "\u00a7cAnother operation is already in progress for this arena!");
        
        // This in-memory set is stored under "en", so English lookups work even without a bundled
        // lang/en.yml.
        languageConfigs.put("en", defaultConfig);
    }
    
    /**
     * Gets a raw message string from the language configuration
     * @param key The message key
     * @param args Format arguments
     * @return The formatted message string
     */
    @NotNull
    public String getRawMessage(@NotNull String key, @Nullable Object... args) {
        // The language is read on every call, so a configuration change takes effect at once if
        // that language has already been loaded.
        String language = configManager.getDefaultLanguage();
        FileConfiguration langConfig = languageConfigs.get(language);
        
        // Fallback to English if current language is not available
        if (langConfig == null) {
            langConfig = languageConfigs.get("en");
        }
        
        if (langConfig == null) {
            logger.warning("No language configuration available for key: " + key);
            // With no language at all, the key itself is returned so callers still get a non-null
            // string.
            return key;
        }
        
        // A key missing from the chosen language yields the key text itself; it does not fall
        // through to English for that key.
        String message = langConfig.getString(key, key);
        
        // Format arguments if provided
        if (args != null && args.length > 0) {
            // The text is run through MessageFormat only when arguments are given, so a message
            // sent without arguments keeps its braces and single quotes exactly as written.
            try {
                // In MessageFormat a single quote starts quoted text, so an apostrophe like the
                // one in "don't" needs doubling when that message takes arguments; for example
                // "Arena '{0}'" with "a" formats to "Arena {0}".
                message = MessageFormat.format(message, args);
            } catch (Exception e) {
                // On a formatting error the unformatted template is sent rather than failing the
                // command.
                logger.warning("Failed to format message '" + key + "': " + e.getMessage());
            }
        }
        
        return message;
    }
    
    /**
     * Gets a message as an Adventure Component
     * @param key The message key
     * @param args Format arguments
     * @return The message as a Component
     */
    @NotNull
    public Component getMessage(@NotNull String key, @Nullable Object... args) {
        String rawMessage = getRawMessage(key, args);
        // The section-sign serializer turns the legacy colour codes in the language files into
        // Component styling.
        return legacySerializer.deserialize(rawMessage);
    }
    
    /**
     * Gets a message with the prefix as a Component
     * @param key The message key
     * @param args Format arguments
     * @return The message with prefix as a Component
     */
    @NotNull
    public Component getPrefixedMessage(@NotNull String key, @Nullable Object... args) {
        // The prefix here comes from the configuration manager, not from the "prefix" message key
        // defined above.
        Component prefix = legacySerializer.deserialize(configManager.getMessagePrefix());
        Component message = getMessage(key, args);
        return prefix.append(message);
    }
    
    /**
     * Sends a message to a command sender
     * @param sender The command sender
     * @param key The message key
     * @param args Format arguments
     */
    public void sendMessage(@NotNull CommandSender sender, @NotNull String key, @Nullable Object... args) {
        Component message = getPrefixedMessage(key, args);
        sender.sendMessage(message);
    }
    
    /**
     * Sends a component to a command sender
     * @param sender The command sender
     * @param message The component to send
     */
    public void sendMessage(@NotNull CommandSender sender, @NotNull Component message) {
        sender.sendMessage(message);
    }
    
    /**
     * Sends a success message
     * @param sender The command sender
     * @param message The message (without prefix)
     */
    public void sendSuccess(@NotNull CommandSender sender, @NotNull String message) {
        // The green colour is set on the root component only; legacy colour codes inside the
        // message still override it for their parts.
        Component successMessage = legacySerializer.deserialize(message).color(NamedTextColor.GREEN);
        sendMessage(sender, getPrefixedComponent().append(successMessage));
    }
    
    /**
     * Sends an error message
     * @param sender The command sender
     * @param message The message (without prefix)
     */
    public void sendError(@NotNull CommandSender sender, @NotNull String message) {
        Component errorMessage = legacySerializer.deserialize(message).color(NamedTextColor.RED);
        sendMessage(sender, getPrefixedComponent().append(errorMessage));
    }
    
    /**
     * Sends a warning message
     * @param sender The command sender
     * @param message The message (without prefix)
     */
    public void sendWarning(@NotNull CommandSender sender, @NotNull String message) {
        Component warningMessage = legacySerializer.deserialize(message).color(NamedTextColor.YELLOW);
        sendMessage(sender, getPrefixedComponent().append(warningMessage));
    }
    
    /**
     * Sends an info message
     * @param sender The command sender
     * @param message The message (without prefix)
     */
    public void sendInfo(@NotNull CommandSender sender, @NotNull String message) {
        Component infoMessage = legacySerializer.deserialize(message).color(NamedTextColor.AQUA);
        sendMessage(sender, getPrefixedComponent().append(infoMessage));
    }
    
    /**
     * Gets the prefix as a Component
     * @return The prefix component
     */
    @NotNull
    public Component getPrefixedComponent() {
        return legacySerializer.deserialize(configManager.getMessagePrefix());
    }
    
    /**
     * Formats a timestamp for display
     * @param dateTime The date time to format
     * @return The formatted date string
     */
    @NotNull
    public String formatTimestamp(@NotNull LocalDateTime dateTime) {
        try {
            // The pattern is read from configuration on every call, so an invalid pattern only
            // makes that call fall back to ISO-style toString output.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(configManager.getDateFormat());
            return dateTime.format(formatter);
        } catch (Exception e) {
            logger.warning("Failed to format timestamp: " + e.getMessage());
            return dateTime.toString();
        }
    }
    
    /**
     * Creates a clickable component with hover text
     * @param text The display text
     * @param command The command to run when clicked
     * @param hoverText The hover text
     * @return The clickable component
     */
    @NotNull
    public Component createClickableComponent(@NotNull String text, @NotNull String command, @NotNull String hoverText) {
        // The command is run as if the clicking player had typed it, so it should include the
        // leading slash.
        return Component.text(text)
            .color(NamedTextColor.YELLOW)
            .decorate(TextDecoration.UNDERLINED)
            .clickEvent(ClickEvent.runCommand(command))
            .hoverEvent(HoverEvent.showText(
                Component.text(hoverText).color(NamedTextColor.GRAY)
            ));
    }
    
    /**
     * Reloads all language files
     */
    public void reload() {
        // Everything is cleared before loading again, so a language that no longer loads falls
        // back to English rather than keeping old text.
        languageConfigs.clear();
        loadLanguages();
    }
}
