// Stand-in for the Paper server: the settings a world is created with.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private ChunkGenerator generator;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    /**
     * Ignores the environment, which Paper creates the world with.
     */
    public WorldCreator environment(World.Environment environment) { return this; }
    public World createWorld() { return Bukkit.getServer().createWorld(this); }
}
