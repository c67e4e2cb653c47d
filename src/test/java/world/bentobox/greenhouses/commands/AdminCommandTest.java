/*
 * /ghadmin build, tp, verify, info and delete, run as Admin in the console host: build places a
 * greenhouse and registers it, refuses bad input and a size too small, and in KEEP leaves what
 * stands inside; the others act on a greenhouse by its full id.
 */
package world.bentobox.greenhouses.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import world.bentobox.greenhouses.HostTest;
import world.bentobox.greenhouses.data.Greenhouse;

/**
 * Commands run as Admin through HostTest, and results are read back from the printed text, the
 * host's world and the greenhouse map.
 */
class AdminCommandTest extends HostTest {

    private Greenhouse built() {
        // The greenhouse added last, which is the one just built.
        return addon().getManager().getMap().getGreenhouses().getLast();
    }

    private Material at(int x, int y, int z) {
        return host.getWorld().getBlockAt(x, y, z).getType();
    }

    @Test
    void buildPlacesTheGreenhouseAndRegistersIt() {
        // Build takes the player's position as the centre and the facing for the door, so the door
        // lands in the east wall at x 5.
        String out = run("move 0 64 0 EAST", "/ghadmin build forest");
        Greenhouse gh = built();
        assertTrue(out.contains("Built a 9x9x5 Forest greenhouse with the ID " + gh.getUniqueId()));
        assertEquals("forest", gh.getBiomeRecipeName());
        assertEquals(user("Admin").getUniqueId(), gh.getOwner());
        assertEquals("0, 64, 0", world.bentobox.greenhouses.ui.admin.AdminUtil.xyz(gh));
        // Walls stand 5 from the centre and the roof at 69, for the default 9x9x5.
        assertEquals(Material.GLASS, at(-5, 66, 0));
        assertEquals(Material.GLASS, at(0, 69, 5));
        assertTrue(run("block 5 64 0").contains("OAK_DOOR facing EAST, BOTTOM half"));
        assertTrue(run("block 5 65 0").contains("OAK_DOOR facing EAST, TOP half"));
        assertTrue(run("block 0 69 0").contains("HOPPER facing DOWN"));
        // The browser lists the forest greenhouse in slot 9 with OAK_SAPLING as its icon.
        assertTrue(run("/ghadmin browse").contains("9: Forest [OAK_SAPLING]"));
    }

    @Test
    void buildRefusesBadInputAndASizeTooSmall() {
        assertTrue(run("/ghadmin build").contains("Use /ghadmin build <recipe>"));
        assertTrue(run("/ghadmin build jungle").contains("There is no recipe with the key jungle."));
        // 99 fails the size parse, while 3 in the next check parses but leaves no room for the
        // forest recipe's tree.
        assertTrue(run("/ghadmin build forest 99").contains("99 is not a size"));
        assertTrue(run("/ghadmin build forest 9 tidy").contains("tidy is not keep or clear."));
        assertTrue(run("/ghadmin build forest 3 clear").contains("The greenhouse is too small: No room for a tree"));
        // A refused build registers nothing and leaves the ground as it was.
        assertTrue(addon().getManager().getMap().getGreenhouses().isEmpty());
        assertEquals(Material.AIR, at(2, 64, 0));
        assertEquals(Material.GRASS_BLOCK, at(2, 63, 0));
    }

    @Test
    void buildInKeepLeavesWhatStandsInside() {
        run("setblock 2 64 2 STONE", "/ghadmin build plains 9 keep");
        assertEquals(Material.STONE, at(2, 64, 2));
        // The second build is moved 40 blocks east so its interior, which holds 42, 64, 2, stays
        // apart from the first.
        run("move 40 64 0", "setblock 42 64 2 STONE", "/ghadmin build plains 9 clear");
        assertEquals(Material.AIR, at(42, 64, 2));
    }

    @Test
    void tpMovesThePlayerToTheGreenhouse() {
        // Built at Admin's starting place, then moved away; tp must bring Admin back to the
        // greenhouse centre.
        run("/ghadmin build plains", "move 30 70 30");
        assertTrue(run("/ghadmin tp " + built().getUniqueId()).contains("Teleported to greenhouse"));
        assertEquals(0, user("Admin").getLocation().getBlockX());
        assertEquals(64, user("Admin").getLocation().getBlockY());
        assertEquals(0, user("Admin").getLocation().getBlockZ());
    }

    @Test
    void verifyPassesABuiltGreenhouseAndFlagsAGapOrAShortfall() throws Exception {
        run("/ghadmin build swamp");
        String id = built().getUniqueId();
        assertTrue(run("/ghadmin verify " + id).contains("is working."));
        assertFalse(built().isBroken());

        // Removing the door's top half and one roof block gives two gaps; the roof block is the
        // one named first.
        String out = run("setblock 5 65 0 AIR", "setblock 0 69 1 AIR", "/ghadmin verify " + id);
        assertTrue(out.contains("is broken:"));
        assertTrue(out.contains("Gaps in the walls or roof: 2, the first at 0, 69, 1"));
        // After a restart the greenhouse still reads as broken, so the status is saved with it.
        restart();
        assertTrue(built().isBroken());

        // The water farthest from the door, the row at z 4, turned to dirt: 16 of 81 cells is under 30%.
        for (int x = -4; x <= 4; x++) {
            // Dirt on the z 4 row leaves 16 water cells: 16 / 81 is about 19.75%, reported as 19.
            run("setblock " + x + " 63 4 DIRT");
        }
        // Putting both blocks back leaves the water shortfall as the only problem.
        out = run("setblock 5 65 0 GLASS", "setblock 0 69 1 GLASS", "/ghadmin verify " + id);
        assertTrue(out.contains("- Water covers 19% of the floor, where the recipe wants at least 30%"));
        assertFalse(out.contains("Gaps"));
    }

    @Test
    void infoTellsOwnerRecipePlaceAndStatus() {
        run("/ghadmin build desert");
        String out = run("/ghadmin info " + built().getUniqueId());
        assertTrue(out.contains("Owner: Admin"));
        assertTrue(out.contains("Recipe: Desert (desert)"));
        assertTrue(out.contains("At: world 0, 64, 0"));
        assertTrue(out.contains("Status: Working"));
    }

    @Test
    void deleteOfAMissingOrUnknownIdIsAnswered() {
        run("/ghadmin build plains");
        assertTrue(run("/ghadmin delete nope").contains("There is no greenhouse with the ID nope."));
        // No ID argument is answered as an empty ID.
        assertTrue(run("/ghadmin verify").contains("There is no greenhouse with the ID ."));
        assertEquals(1, addon().getManager().getMap().getGreenhouses().size());
        String id = built().getUniqueId();
        // The delete reply shows only the first eight characters of the ID.
        assertTrue(run("/ghadmin delete " + id).contains("Deleted greenhouse " + id.substring(0, 8)));
        assertTrue(addon().getManager().getMap().getGreenhouses().isEmpty());
    }
}
