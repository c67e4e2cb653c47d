/*
 * The blocks a planned greenhouse is built of, by kind of biome: the base under the floor and in
 * the ring around it, the filler of the floor where nothing else goes, and the door. A biome that
 * is not in the table is built as a grassy one.
 */
package world.bentobox.greenhouses.build;

import static org.bukkit.Material.CRIMSON_DOOR;
import static org.bukkit.Material.DIRT;
import static org.bukkit.Material.GRASS_BLOCK;
import static org.bukkit.Material.JUNGLE_DOOR;
import static org.bukkit.Material.NETHERRACK;
import static org.bukkit.Material.OAK_DOOR;
import static org.bukkit.Material.SAND;
import static org.bukkit.Material.SANDSTONE;
import static org.bukkit.Material.SNOW_BLOCK;
import static org.bukkit.Material.SPRUCE_DOOR;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Biome;

/**
 * Building blocks of a greenhouse for a biome.
 */
public enum BiomeStyle {
    GRASSY(DIRT, GRASS_BLOCK, OAK_DOOR),
    SANDY(SANDSTONE, SAND, JUNGLE_DOOR),
    SNOWY(DIRT, SNOW_BLOCK, SPRUCE_DOOR),
    NETHER(NETHERRACK, NETHERRACK, CRIMSON_DOOR);

    private static final Map<Biome, BiomeStyle> BY_BIOME = Map.ofEntries(Map.entry(Biome.DESERT, SANDY),
            Map.entry(Biome.BADLANDS, SANDY), Map.entry(Biome.BEACH, SANDY), Map.entry(Biome.SNOWY_PLAINS, SNOWY),
            Map.entry(Biome.SNOWY_TAIGA, SNOWY), Map.entry(Biome.ICE_SPIKES, SNOWY),
            Map.entry(Biome.FROZEN_OCEAN, SNOWY), Map.entry(Biome.NETHER_WASTES, NETHER),
            Map.entry(Biome.CRIMSON_FOREST, NETHER), Map.entry(Biome.WARPED_FOREST, NETHER),
            Map.entry(Biome.SOUL_SAND_VALLEY, NETHER), Map.entry(Biome.BASALT_DELTAS, NETHER));

    private final Material base;
    private final Material filler;
    private final Material door;

    BiomeStyle(Material base, Material filler, Material door) {
        this.base = base;
        this.filler = filler;
        this.door = door;
    }

    /**
     * @param biome The recipe's biome
     * @return The style of the biome, grassy where the table has none
     */
    public static BiomeStyle of(Biome biome) {
        return BY_BIOME.getOrDefault(biome, GRASSY);
    }

    /** The layer under the floor and the ring around it at floor level. */
    public Material getBase() {
        return base;
    }

    /** The floor block where nothing else goes; a floor block by {@link GreenhousePlan#isFloorBlock}. */
    public Material getFiller() {
        return filler;
    }

    /** Both halves of the door. */
    public Material getDoor() {
        return door;
    }
}
