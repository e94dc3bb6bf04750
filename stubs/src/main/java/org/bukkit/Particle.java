// Stand-in for the Paper server: the particles the plugin shows.
package org.bukkit;

public enum Particle { SMOKE }
