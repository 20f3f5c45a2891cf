package com.torvario;

import com.torvario.command.TorvaRioCommand;
import com.torvario.config.ConfigManager;
import com.torvario.core.ArenaManager;
import com.torvario.core.AutoRestoreManager;
import com.torvario.core.RestoreManager;
import com.torvario.core.SnapshotManager;
import com.torvario.integration.WorldEditIntegration;
import com.torvario.util.DependencyContainer;
import com.torvario.util.MessageManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * TorvaRio: A WorldEdit block snapshot and restoration plugin.
 * 
 * Wires together configuration, WorldEdit integration, arena, snapshot,
 * restore and auto-restore managers, and registers the /torvario command.
 * WorldEdit is required.
 */
public final class TorvaRioPlugin extends JavaPlugin {
    
    /**
     * Populated during onEnable and looked up by type by other components; null until then and
     * after any failure before its creation, which onDisable tolerates.
     */
    private DependencyContainer container;
    private ConfigManager configManager;
    private MessageManager messageManager;
    private WorldEditIntegration worldEditIntegration;
    private ArenaManager arenaManager;
    private SnapshotManager snapshotManager;
    private RestoreManager restoreManager;
    /**
     * Any of the manager fields may still be null in onDisable if startup threw partway, so each
     * is null-checked there before shutdown.
     */
    private AutoRestoreManager autoRestoreManager;
    
    @Override
    public void onEnable() {
        // Wall-clock start used only to report the enable duration in the startup message.
        long startTime = System.currentTimeMillis();
        
        try {
            // Initialize dependency injection container
            container = new DependencyContainer(this);
            
            // Initialize core systems in proper order
            initializeCore();
            // Configuration must load before the message manager is built, and both must exist
            // before the WorldEdit step, because the managers created there take them as
            // constructor arguments.
            initializeConfiguration();
            // Throws when WorldEdit is absent; the catch below then disables the plugin, so no
            // command is registered.
            initializeWorldEdit();
            // Runs after the managers exist, since the command receives every manager and
            // reloadSchedules needs the auto-restore manager.
            initializeCommands();
            setupLogging();
            
            // Report successful startup
            long enableTime = System.currentTimeMillis() - startTime;
            final var enableMessage = Component.text("TorvaRio ")
                    .color(NamedTextColor.GREEN)
                    .append(Component.text("v" + getPluginMeta().getVersion()))
                    .append(Component.text(" enabled successfully in "))
                    .append(Component.text(enableTime + "ms", NamedTextColor.YELLOW))
                    .append(Component.text("!"));
            
            getServer().getConsoleSender().sendMessage(enableMessage);
            
        } catch (Exception e) {
            // Any exception from an initialisation step ends up here; the plugin disables itself
            // rather than run with some managers missing.
            getLogger().severe("Failed to enable TorvaRio: " + e.getMessage());
            e.printStackTrace();
            // Disabling triggers onDisable, which must cope with the fields that were never
            // assigned.
            getServer().getPluginManager().disablePlugin(this);
        }
    }
    
    @Override
    public void onDisable() {
        try {
            // Graceful shutdown in reverse order
            if (autoRestoreManager != null) {
                // Auto-restore stops first so no scheduled restore can start while the restore
                // manager is shutting down.
                autoRestoreManager.shutdown();
            }
            
            if (restoreManager != null) {
                restoreManager.shutdown();
            }
            
            if (configManager != null) {
                // Saves configuration on every disable, including one that follows a failed enable
                // after config loaded.
                configManager.saveConfig();
            }
            
            if (container != null) {
                // The container is cleaned up last because the managers above were reached through
                // their own fields, not through it.
                container.cleanup();
            }
            
            final var disableMessage = Component.text("TorvaRio disabled successfully!")
                    .color(NamedTextColor.YELLOW);
            
            getServer().getConsoleSender().sendMessage(disableMessage);
            
        } catch (Exception e) {
            // Errors here are logged and swallowed so a failing shutdown step does not propagate
            // out of the disable call.
            getLogger().severe("Error during plugin disable: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Initialize the core framework components.
     */
    private void initializeCore() {
        getLogger().info("Initializing core framework...");
        
        // Register this main plugin instance
        container.register(TorvaRioPlugin.class, this);
        // Registered under both types so lookups by the concrete class and by JavaPlugin resolve
        // to this instance.
        container.register(JavaPlugin.class, this);
        
        getLogger().info("Core framework initialized");
    }
    
    /**
     * Initialize configuration management system.
     */
    private void initializeConfiguration() {
        getLogger().info("Initializing configuration system...");
        
        configManager = new ConfigManager(this);
        container.register(ConfigManager.class, configManager);
        
        // Loading happens after registration but before MessageManager is built, so messages see
        // loaded configuration.
        configManager.loadConfig();
        messageManager = new MessageManager(this, configManager);
        container.register(MessageManager.class, messageManager);
        
        getLogger().info("Configuration system initialized");
    }
    
    /**
     * Initialize WorldEdit integration.
     */
    private void initializeWorldEdit() {
        getLogger().info("Initializing WorldEdit integration...");
        
        worldEditIntegration = new WorldEditIntegration(this);
        container.register(WorldEditIntegration.class, worldEditIntegration);
        
        if (!worldEditIntegration.isAvailable()) {
            // Thrown before any manager is constructed, leaving them null for onDisable to skip.
            throw new RuntimeException("WorldEdit is required but not available!");
        }
        
        // Initialize core managers that depend on WorldEdit
        arenaManager = new ArenaManager(this, worldEditIntegration, configManager);
        snapshotManager = new SnapshotManager(this, worldEditIntegration, configManager);
        // The restore manager shares the snapshot manager's storage, so the snapshot manager must
        // be built first.
        restoreManager = new RestoreManager(this, worldEditIntegration, configManager, messageManager, snapshotManager.getSnapshotStorage());
        // Built last because it depends on the arena, snapshot and restore managers.
        autoRestoreManager = new AutoRestoreManager(this, configManager, arenaManager, snapshotManager, restoreManager);
        
        // Register all managers in container
        container.register(ArenaManager.class, arenaManager);
        container.register(SnapshotManager.class, snapshotManager);
        container.register(RestoreManager.class, restoreManager);
        container.register(AutoRestoreManager.class, autoRestoreManager);
        
        getLogger().info("WorldEdit integration initialized");
    }
    
    /**
     * Initialize command system.
     */
    private void initializeCommands() {
        getLogger().info("Initializing command system...");
        
        // Initialize unified command with all managers
        var mainCommand = new TorvaRioCommand(this, arenaManager, snapshotManager, 
                                             restoreManager, messageManager, configManager, autoRestoreManager);
        // getCommand returns null if "torvario" is not declared in the plugin descriptor; the
        // resulting exception would be caught by onEnable and disable the plugin.
        getCommand("torvario").setExecutor(mainCommand);
        getCommand("torvario").setTabCompleter(mainCommand);
        container.register(TorvaRioCommand.class, mainCommand);
        
        getLogger().info("Command system initialized with unified /torvario command");
        
        // Initialize auto-restore schedules after everything is loaded
        autoRestoreManager.reloadSchedules();
        getLogger().info("Auto-restore schedules initialized");
    }
    
    /**
     * Setup logging infrastructure.
     */
    private void setupLogging() {
        getLogger().info("Setting up logging infrastructure...");
        
        // Only reports the mode; no logger level is changed here.
        if (configManager.isDebugMode()) {
            getLogger().info("Debug mode enabled - verbose logging active");
        }
        
        getLogger().info("Logging infrastructure ready");
    }
    
    /**
     * Get the dependency injection container.
     * @return The DI container
     */
    @NotNull
    public DependencyContainer getContainer() {
        // Marked NotNull, but returns null if called before onEnable has run or after it failed
        // early; the same holds for the other getters.
        return container;
    }
    
    /**
     * Get the configuration manager.
     * @return The config manager
     */
    @NotNull
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    /**
     * Get the message manager.
     * @return The message manager
     */
    @NotNull
    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    /**
     * Get the WorldEdit integration.
     * @return The WorldEdit integration
     */
    @NotNull
    public WorldEditIntegration getWorldEditIntegration() {
        return worldEditIntegration;
    }
    
    /**
     * Get the arena manager.
     * @return The arena manager
     */
    @NotNull
    public ArenaManager getArenaManager() {
        return arenaManager;
    }
    
    /**
     * Get the snapshot manager.
     * @return The snapshot manager
     */
    @NotNull
    public SnapshotManager getSnapshotManager() {
        return snapshotManager;
    }
    
    /**
     * Get the restore manager.
     * @return The restore manager
     */
    @NotNull
    public RestoreManager getRestoreManager() {
        return restoreManager;
    }
}
