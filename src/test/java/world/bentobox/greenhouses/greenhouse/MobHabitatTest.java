/*
 * Tests MobHabitat.of: the block a mob spawns on decides water and lava first, then a flying type
 * gives the air, and every other mob belongs to the ground.
 */
package world.bentobox.greenhouses.greenhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

class MobHabitatTest {

    private static MobHabitat of(EntityType type, Material on) {
        return MobHabitat.of(new GreenhouseMob(type, 10, on, null));
    }

    @Test
    void waterAndLavaFollowTheSpawnBlock() {
        assertEquals(MobHabitat.WATER, of(EntityType.COD, Material.WATER));
        assertEquals(MobHabitat.WATER, of(EntityType.SQUID, Material.BUBBLE_COLUMN));
        assertEquals(MobHabitat.LAVA, of(EntityType.STRIDER, Material.LAVA));
        // The spawn block is checked before the type, so a flying type on water is a water mob.
        assertEquals(MobHabitat.WATER, of(EntityType.BAT, Material.WATER));
    }

    @Test
    void flyingTypesAreAirAndTheRestGround() {
        for (EntityType flying : List.of(EntityType.ALLAY, EntityType.BAT, EntityType.BEE, EntityType.GHAST,
                EntityType.HAPPY_GHAST, EntityType.PARROT, EntityType.PHANTOM, EntityType.VEX)) {
            assertEquals(MobHabitat.AIR, of(flying, Material.GRASS_BLOCK), flying.name());
        }
        assertEquals(MobHabitat.GROUND, of(EntityType.COW, Material.GRASS_BLOCK));
        assertEquals(MobHabitat.GROUND, of(EntityType.BLAZE, Material.NETHERRACK));
        assertEquals(MobHabitat.GROUND, of(EntityType.CHICKEN, Material.AIR));
    }
}
