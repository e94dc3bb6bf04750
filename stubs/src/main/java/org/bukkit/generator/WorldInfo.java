// Stand-in for the Paper server: what is known of a world by name.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
