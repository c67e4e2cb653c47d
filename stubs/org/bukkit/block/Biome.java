/*
 * Stand-in for the game server's Biome: a few of the game's biomes, looked up by name.
 */
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum Biome {
    PLAINS, SUNFLOWER_PLAINS, MEADOW, FOREST, FLOWER_FOREST, BIRCH_FOREST, DARK_FOREST, CHERRY_GROVE, TAIGA,
    SNOWY_TAIGA, SNOWY_PLAINS, ICE_SPIKES, FROZEN_OCEAN, DESERT, BADLANDS, SAVANNA, JUNGLE, BAMBOO_JUNGLE, SWAMP,
    MANGROVE_SWAMP, BEACH, RIVER, OCEAN, WARM_OCEAN, MUSHROOM_FIELDS, NETHER_WASTES, CRIMSON_FOREST, WARPED_FOREST,
    SOUL_SAND_VALLEY, BASALT_DELTAS, THE_END;

    public NamespacedKey getKey() {
        return new NamespacedKey(name().toLowerCase(Locale.ENGLISH));
    }
}
