package io.papermc.paper.plugin.configuration;

/**
 * Stand-in for Paper's API (not the real one): a plug-in's name and version from its plugin.yml.
 */
public final class PluginMeta {

    private final String name;
    private final String version;

    public PluginMeta(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
