/*
 * Drives the greenhouse browser (/ghadmin browse) as an admin would, over greenhouses built with
 * /ghadmin build by Admin and by the op Bob: the list sorted by owner then recipe, the clicks on
 * an entry, the owner filter, the delete confirmation, unloaded greenhouses after the loaded ones
 * with their reason, and a player who may only browse being offered no action.
 */
package world.bentobox.greenhouses.ui.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import world.bentobox.bentobox.api.panels.Panel;
import world.bentobox.greenhouses.HostTest;

class GreenhouseBrowserTest extends HostTest {

    /** Bob builds a desert greenhouse at 40 64 0, then Admin a swamp one at 0 64 0 and a forest one at 0 64 -40. */
    private void build() {
        // Bob is made op before he builds, and each greenhouse is built where its builder stands,
        // so the moves come before the builds.
        run("op Bob", "@Bob move 40 64 0", "@Bob /ghadmin build desert", "/ghadmin build swamp", "move 0 64 -40",
                "/ghadmin build forest");
    }

    @Test
    void listIsSortedByOwnerThenRecipe() {
        build();
        String out = run("/ghadmin browse");
        // Admin's entries come before Bob's, and within Admin's, Forest comes before Swamp by
        // recipe name.
        assertTrue(slot(out, 9).startsWith("9: Forest [OAK_SAPLING]"), out);
        assertTrue(slot(out, 10).startsWith("10: Swamp [LILY_PAD]"), out);
        assertTrue(slot(out, 11).contains("Desert [SAND] ID: "), out);
        // A loaded greenhouse that is working ends its lore with all four actions.
        assertTrue(slot(out, 11).contains("Owner: Bob At: world 40, 64, 0 Working Left-click to teleport "
                + "Right-click to verify Shift-click for info Drop (Q) to delete"), out);
    }

    @Test
    void clicksTeleportVerifyAndShowInfo() {
        build();
        assertTrue(run("/ghadmin browse", "click 11").contains("[chat] Teleported to greenhouse"));
        // Left click teleported Admin to Bob's desert greenhouse at x 40.
        assertEquals(40, host.player("Admin").getLocation().getBlockX());
        assertTrue(run("/ghadmin browse", "click 11 RIGHT").contains(" is working."));
        String out = run("/ghadmin browse", "click 11 SHIFT_RIGHT");
        assertTrue(out.contains("Recipe: Desert (desert)"), out);
    }

    @Test
    void ownerFilterShowsOneOwnerAndABlankNameClearsIt() {
        build();
        // Slot 4 opens the filter dialog. The owner name matches without regard to case, so "bob"
        // shows Bob's one greenhouse and slot 10 stays empty.
        String out = run("/ghadmin browse", "click 4", "set owner bob", "press 1");
        assertTrue(out.contains("== Greenhouses of bob"), out);
        assertTrue(slot(out, 9).contains("Owner: Bob"), out);
        assertEquals("", slot(out, 10));
        assertTrue(slot(out, 4).contains("Showing only bob"));
        // A blank owner clears the filter, and Bob's entry is back at slot 11.
        out = run("click 4", "set owner", "press 1");
        assertTrue(slot(out, 4).contains("Showing all greenhouses"), out);
        assertTrue(slot(out, 11).contains("Owner: Bob"), out);
    }

    @Test
    void deleteAsksFirstAndOnlyConfirmingDeletes() throws Exception {
        run("/ghadmin build plains");
        // Dialogs and chat show only the first 8 characters of the id.
        String id = addon().getManager().getMap().getGreenhouses().getFirst().getUniqueId().substring(0, 8);
        String out = run("/ghadmin browse", "click 9 DROP");
        assertTrue(out.contains("Delete greenhouse " + id + " of Admin at 0, 64, 0?"), out);
        // Pressing 2 cancels the delete, and the entry is still listed.
        assertTrue(slot(run("press 2"), 9).contains("ID: " + id));
        out = run("click 9 DROP", "press 1");
        assertTrue(out.contains("[chat] Deleted greenhouse " + id + "."), out);
        assertTrue(slot(out, 9).startsWith("9: No greenhouses"), out);
        restart();
        assertTrue(addon().getManager().getMap().getGreenhouses().isEmpty());
    }

    @Test
    void unloadedGreenhousesComeAfterTheLoadedOnesWithTheirReason() {
        run("/ghadmin build plains", "op Bob", "@Bob move 40 64 0", "@Bob /ghadmin build desert");
        // Deleting the plains recipe from the recipe editor leaves Admin's greenhouse unloaded
        // with NO_RECIPE.
        run("/ghadmin recipes", "click 9", "click 53", "press 1");
        String out = run("/ghadmin browse");
        assertTrue(slot(out, 9).contains("Desert [SAND]"), out);
        // The unloaded entry shows its recipe key and a barrier icon, follows the loaded desert
        // and offers no verify action.
        assertTrue(slot(out, 10).startsWith("10: plains [BARRIER]"), out);
        assertTrue(slot(out, 10).contains("Owner: Admin At: world 0, 64, 0 Not loaded: NO_RECIPE"), out);
        assertFalse(slot(out, 10).contains("verify"), out);
        // The filtered list leaves out the unloaded entry, so Admin, whose only greenhouse is
        // unloaded, shows none.
        assertTrue(slot(run("click 4", "set owner Admin", "press 1"), 9).startsWith("9: No greenhouses"));
    }

    @Test
    void aPlayerWhoMayOnlyBrowseIsOfferedNoActionAndClicksDoNothing() {
        // Bob gets the admin and browse permissions but is not made op, so he can open the list
        // without being able to act on it.
        run("move 20 64 20", "/ghadmin build plains", "perm Bob greenhouses.admin", "perm Bob greenhouses.admin.browse");
        String out = run("@Bob /ghadmin browse");
        assertTrue(slot(out, 9).endsWith("Working"), out);
        for (String click : new String[] {"LEFT", "RIGHT", "SHIFT_LEFT", "DROP"}) {
            // No click type sends a chat message or closes the panel, and afterwards Bob has not
            // moved and the greenhouse still exists.
            out = run("@Bob click 9 " + click);
            assertFalse(out.contains("[chat]"), out);
            assertTrue(user("Bob").getView() instanceof Panel, click);
        }
        assertEquals(0, host.player("Bob").getLocation().getBlockX());
        assertEquals(1, addon().getManager().getMap().getGreenhouses().size());
    }
}
