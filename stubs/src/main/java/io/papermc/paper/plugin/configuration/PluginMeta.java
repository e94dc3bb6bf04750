// Stand-in for the Paper server: what plugin.yml says of a plugin.
package io.papermc.paper.plugin.configuration;

public class PluginMeta {
    private final String name, version;

    public PluginMeta(String name, String version) { this.name = name; this.version = version; }

    public String getName() { return name; }
    public String getVersion() { return version; }
}
