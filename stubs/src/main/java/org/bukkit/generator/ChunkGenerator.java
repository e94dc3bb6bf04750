// Stand-in for the Paper server: a plugin's world generator; a world created with one holds only what is placed in it.
package org.bukkit.generator;

public abstract class ChunkGenerator {}
