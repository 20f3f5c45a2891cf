package com.torvario.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple dependency container for managing plugin dependencies
 * Provides a clean way to register and retrieve services
 * 
 * Includes basic lifecycle management to release resources
 * and ensure proper cleanup
 */
public final class DependencyContainer {
    
    /**
     * Warnings and errors from this container go to the plugin's logger.
     */
    private final Logger logger;
    private final Map<Class<?>, Object> dependencies;
    /**
     * This is set once by cleanup and never reset, so a container cannot be reused after shutdown.
     */
    private boolean isShutdown = false;
    
    /**
     * Creates a new dependency container
     * @param plugin The plugin instance
     */
    public DependencyContainer(@NotNull JavaPlugin plugin) {
        this.logger = plugin.getLogger();
        this.dependencies = new HashMap<>();
    }
    
    /**
     * Registers a dependency with the container
     * @param clazz The class type
     * @param instance The instance to register
     * @param <T> The type of the dependency
     * @throws IllegalArgumentException if clazz or instance is null
     * @throws IllegalStateException if container is shutdown
     */
    public <T> void register(@NotNull Class<T> clazz, @NotNull T instance) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class cannot be null");
        }
        if (instance == null) {
            throw new IllegalArgumentException("Instance cannot be null");
        }
        if (isShutdown) {
            throw new IllegalStateException("Container is shutdown");
        }
        
        // Registering the same class again replaces the earlier instance after logging a warning,
        // so the last registration wins.
        if (dependencies.containsKey(clazz)) {
            logger.warning("Overriding existing dependency: " + clazz.getSimpleName());
        }
        
        // Entries are keyed by the exact Class passed in, so an instance registered under an
        // interface is not found by asking for its concrete class, or the reverse.
        dependencies.put(clazz, instance);
    }
    
    /**
     * Retrieves a dependency from the container
     * @param clazz The class type
     * @param <T> The type of the dependency
     * @return The dependency instance, or null if not found
     * @throws IllegalStateException if container is shutdown
     */
    @Nullable
    public <T> T get(@NotNull Class<T> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class cannot be null");
        }
        if (isShutdown) {
            throw new IllegalStateException("Container is shutdown");
        }
        
        // A stored null is impossible because register rejects null, so a null here always means
        // the class was never registered.
        Object dependency = dependencies.get(clazz);
        if (dependency == null) {
            return null;
        }
        
        try {
            // Should the cast fail, the failure is logged and null is returned, which getRequired
            // then reports as "not found".
            return clazz.cast(dependency);
        } catch (ClassCastException e) {
            logger.severe("Failed to cast dependency " + clazz.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Retrieves a dependency from the container, throwing an exception if not found
     * @param clazz The class type
     * @param <T> The type of the dependency
     * @return The dependency instance
     * @throws IllegalStateException if dependency is not found or container is shutdown
     */
    @NotNull
    public <T> T getRequired(@NotNull Class<T> clazz) {
        // This delegates to get, so a shutdown container throws IllegalStateException here before
        // the missing-dependency check is reached.
        T dependency = get(clazz);
        if (dependency == null) {
            throw new IllegalStateException("Required dependency not found: " + clazz.getSimpleName());
        }
        return dependency;
    }
    
    /**
     * Checks if a dependency is registered
     * @param clazz The class type
     * @return True if the dependency is registered
     */
    public boolean has(@NotNull Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class cannot be null");
        }
        // After cleanup, the query methods report an empty container rather than throwing, unlike
        // register and get.
        if (isShutdown) {
            return false;
        }
        return dependencies.containsKey(clazz);
    }
    
    /**
     * Removes a dependency from the container
     * @param clazz The class type
     * @param <T> The type of the dependency
     * @return The removed dependency instance, or null if not found or container is shutdown
     */
    @Nullable
    public <T> T unregister(@NotNull Class<T> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Class cannot be null");
        }
        if (isShutdown) {
            return null;
        }
        
        Object dependency = dependencies.remove(clazz);
        if (dependency != null) {
            // register only stores an instance of its class, so this cast succeeds for anything it
            // put in the map.
            return clazz.cast(dependency);
        }
        return null;
    }
    
    /**
     * Gets the number of registered dependencies
     * @return The count of dependencies
     */
    public int size() {
        return isShutdown ? 0 : dependencies.size();
    }
    
    /**
     * Checks if the container is empty
     * @return True if no dependencies are registered
     */
    public boolean isEmpty() {
        return isShutdown || dependencies.isEmpty();
    }
    
    /**
     * Gets a set of all registered class types
     * @return A set of registered classes
     */
    @NotNull
    public Set<Class<?>> getRegisteredClasses() {
        // This is a read-only view of the live key set, so it reflects later register and
        // unregister calls and must not be iterated while the map changes.
        return isShutdown ? Collections.emptySet() : Collections.unmodifiableSet(dependencies.keySet());
    }
    
    /**
     * Performs cleanup by closing AutoCloseable dependencies and clearing the container
     * This method should be called during plugin shutdown to prevent resource leaks
     */
    public void cleanup() {
        // Repeated calls do nothing, so no dependency is closed twice.
        if (isShutdown) {
            return;
        }
        
        // Close any AutoCloseable dependencies
        dependencies.values().forEach(dependency -> {
            // Each close failure is logged and skipped, so one failing dependency does not stop
            // the others from closing or the container from clearing.
            if (dependency instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) dependency).close();
                } catch (Exception e) {
                    logger.warning("Failed to close dependency " + dependency.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        });
        
        // Clear the container
        dependencies.clear();
        // The flag is set only after every close has been attempted and the map cleared; from here
        // on register and get throw, and the other queries report empty.
        isShutdown = true;
    }
    
    /**
     * Checks if the container has been shutdown
     * @return True if the container is shutdown
     */
    public boolean isShutdown() {
        return isShutdown;
    }
    
    /**
     * Gets a debug string representation of all dependencies
     * @return A debug string listing all dependencies
     */
    @NotNull
    public String getDebugInfo() {
        if (isShutdown) {
            return "DependencyContainer [SHUTDOWN]";
        }
        
        StringBuilder info = new StringBuilder();
        info.append("DependencyContainer [").append(dependencies.size()).append(" dependencies]:\n");
        
        dependencies.keySet().forEach(clazz -> {
            info.append("  - ").append(clazz.getSimpleName()).append("\n");
        });
        
        return info.toString();
    }
}
