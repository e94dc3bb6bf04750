package com.talmezo.world;

import org.bukkit.generator.ChunkGenerator;

/** Generates nothing, so a world made with it holds only the blocks the plugin places. */
public final class VoidGenerator extends ChunkGenerator {
}
