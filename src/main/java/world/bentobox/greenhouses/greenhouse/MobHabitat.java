/*
 * Sorts a greenhouse mob into one of four spawning areas, each of which carries the configuration
 * key its quota is stored under. The block the mob spawns on is checked first: water or a bubble
 * column gives water, and lava gives lava. Because of this order, a flying type that spawns in
 * water still counts as water. Only after that is the type name looked up in a fixed set of flying
 * names, and every mob left over goes to the ground.
 */
package world.bentobox.greenhouses.greenhouse;

import java.util.Set;

import org.bukkit.Material;

/**
 * Greenhouse mob spawning areas. Water and lava are read off from what a mob
 * spawns on, air from whether the mob is of a flying type, and the ground
 * covers everything else. Each area has its own configuration key.
 */
public enum MobHabitat {

    /** Spawns on ground, and everything that is neither air, water nor lava. */
    GROUND("moblimit"),
    /** Spawns in water or a bubble column. */
    WATER("moblimit-water"),
    /** Spawns in lava. */
    LAVA("moblimit-lava"),
    /** Mobs of a flying type. */
    AIR("moblimit-air");

    /**
     * Names of the mob types that count as flying.
     */
    private static final Set<String> FLYING = Set.of("ALLAY", "BAT", "BEE", "GHAST", "HAPPY_GHAST", "PARROT",
            "PHANTOM", "VEX");

    private final String configKey;

    MobHabitat(String configKey) {
        this.configKey = configKey;
    }

    /**
     * @return The key holding this area's quota in the configuration
     */
    public String getConfigKey() {
        return configKey;
    }

    /**
     * Find the spawning area a mob belongs to.
     *
     * <p>Water and lava are read off the block the mob spawns on. Any other mob
     * belongs to the air when its type is a flying one, and to the ground otherwise.
     *
     * @param mob The mob
     * @return The area the mob belongs to
     */
    public static MobHabitat of(GreenhouseMob mob) {
        // The spawn block is read once. A null here matches neither block test, so the mob moves
        // on to the type check.
        Material on = mob.mobSpawnOn();
        if (on == Material.WATER || on == Material.BUBBLE_COLUMN) {
            return WATER;
        }
        if (on == Material.LAVA) {
            return LAVA;
        }
        // Only flying types count as air; a mob without a type falls back to the ground.
        if (mob.mobType() != null && FLYING.contains(mob.mobType().name())) {
            return AIR;
        }
        return GROUND;
    }
}
