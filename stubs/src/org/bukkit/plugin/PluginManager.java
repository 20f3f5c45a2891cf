package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Paper's API (not the real one): the loaded plug-ins by name.
 */
public final class PluginManager {

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Stand-in: registers a plug-in under its name and enables it. */
    public void enablePlugin(JavaPlugin plugin) {
        // A later plug-in with the same name replaces this one; Paper refuses duplicate names.
        plugins.put(plugin.getPluginMeta().getName(), plugin);
        plugin.getLogger().info("Enabling " + plugin.getPluginMeta().getName() + " v" + plugin.getPluginMeta().getVersion());
        plugin.setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    /** Disables every plug-in, the last loaded first, as the server does when it stops. */
    public void disablePlugins() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            disablePlugin(loaded.get(i));
        }
    }
}
