/*
 * One mob of a biome recipe: its type, its chance in percent, the block it spawns on and what is
 * done to it once spawned.
 */
package world.bentobox.greenhouses.greenhouse;

import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A mob a greenhouse spawns.
 *
 * @param mobType The type of mob
 * @param mobProbability The chance, in percent
 * @param mobSpawnOn The block it spawns on
 * @param customizer What is done to each one spawned, or {@code null} for a plain spawn
 */
public record GreenhouseMob(EntityType mobType, double mobProbability, Material mobSpawnOn,
        @Nullable Consumer<Entity> customizer) {
}
