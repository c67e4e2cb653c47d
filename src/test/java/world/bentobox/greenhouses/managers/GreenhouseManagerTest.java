/*
 * GreenhouseManager: greenhouses outlive a restart; reload sorts a greenhouse whose recipe is gone
 * or whose world is missing among the unloaded with the reason; deleteById of a known and of an
 * unknown id.
 */
package world.bentobox.greenhouses.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.Test;

import world.bentobox.greenhouses.HostTest;
import world.bentobox.greenhouses.data.Greenhouse;

/**
 * Checks GreenhouseManager inside the host. Greenhouses are made with the /ghadmin build command
 * given as text, and the checks read the manager's map, its unloaded list and the database folder.
 * Each test builds first, then changes the stored state and calls restart(), so the checks after
 * it see only what the manager wrote and read back. The helpers look the addon and manager up
 * again on every call rather than holding a reference across restart().
 */
class GreenhouseManagerTest extends HostTest {

    private GreenhouseManager manager() {
        return addon().getManager();
    }

    private Greenhouse built() {
        // The last entry of the map is the greenhouse just built when the test has built only one.
        return manager().getMap().getGreenhouses().getLast();
    }

    @Test
    void greenhousesOutliveARestart() throws Exception {
        run("/ghadmin build plains");
        String id = built().getUniqueId();
        restart();
        // The same id after restart() shows the greenhouse was read back from storage, not built
        // again.
        assertEquals(id, built().getUniqueId());
        assertEquals("Plains", built().getBiomeRecipe().getFriendlyName());
        assertTrue(run("/ghadmin browse").contains("Owner: Admin"));
    }

    @Test
    void reloadSortsOutGreenhousesWithoutRecipeOrWorld() throws Exception {
        run("/ghadmin build plains");
        Greenhouse noRecipe = built();
        // This greenhouse is saved straight to the manager with a world made only for it, and the
        // test expects it to come back as NO_WORLD.
        Greenhouse noWorld = new Greenhouse(UUID.randomUUID(), new Location(Bukkit.createWorld("nether"), 0, 64, 0),
                new BoundingBox(0, 0, 0, 1, 1, 1), "nether");
        manager().save(noWorld);
        addon().getRecipes().delete("plains");
        restart();
        assertTrue(manager().getMap().getGreenhouses().isEmpty());
        // Each entry is compared as an "id REASON" string inside a set, so the order of the
        // unloaded list does not matter.
        assertEquals(Set.of(noRecipe.getUniqueId() + " NO_RECIPE", noWorld.getUniqueId() + " NO_WORLD"),
                manager().getUnloaded().stream().map(u -> u.greenhouse().getUniqueId() + " " + u.reason())
                        .collect(Collectors.toSet()));
    }

    @Test
    void deleteByIdRemovesAKnownGreenhouseOnly() throws Exception {
        run("/ghadmin build plains");
        String id = built().getUniqueId();
        // An unknown id returns false and leaves the built greenhouse in place.
        assertFalse(manager().deleteById("no-such-id"));
        assertTrue(manager().deleteById(id));
        assertTrue(manager().getMap().getGreenhouses().isEmpty());
        assertFalse(manager().deleteById(id));
        // The greenhouse's JSON record must also be gone from the database folder, and the check
        // after restart() confirms it stays deleted.
        assertFalse(Files.exists(folder.resolve("Greenhouses/database/Greenhouse/" + id + ".json")));
        restart();
        assertTrue(manager().getMap().getGreenhouses().isEmpty());
    }
}
