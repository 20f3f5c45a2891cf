package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

/**
 * Stand-in for Paper's API (not the real one): a loaded plug-in.
 */
public interface Plugin {

    PluginMeta getPluginMeta();

    boolean isEnabled();
}
