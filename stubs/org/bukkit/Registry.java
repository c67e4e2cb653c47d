/*
 * Stand-in for the game server's Registry: the biomes, in order.
 */
package org.bukkit;

import java.util.Arrays;

import org.bukkit.block.Biome;

public interface Registry<T> extends Iterable<T> {

    Registry<Biome> BIOME = () -> Arrays.asList(Biome.values()).iterator();
}
