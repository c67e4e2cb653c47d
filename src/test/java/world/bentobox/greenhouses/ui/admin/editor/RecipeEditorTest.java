/*
 * Drives the recipe editor as an admin would (/ghadmin recipes, clicks, dialog fields and buttons,
 * picker picks) and checks what is shown, the session's draft and what biomes.yml holds: the list,
 * each part of a recipe, save, discard, duplicate, delete, a new recipe, the guard when switching
 * to another recipe with unsaved changes and a save conflict between two admins.
 */
package world.bentobox.greenhouses.ui.admin.editor;

import static org.bukkit.Material.CLAY;
import static org.bukkit.Material.DIRT;
import static org.bukkit.Material.FERN;
import static org.bukkit.Material.LAVA;
import static org.bukkit.Material.PODZOL;
import static org.bukkit.Material.RED_SAND;
import static org.bukkit.Material.SAND;
import static org.bukkit.Material.SHORT_GRASS;
import static org.bukkit.Material.SNOW_BLOCK;
import static org.bukkit.Material.STONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import world.bentobox.greenhouses.HostTest;
import world.bentobox.greenhouses.greenhouse.RecipeDraft;
import world.bentobox.greenhouses.greenhouse.RecipeDraft.ConversionSpec;
import world.bentobox.greenhouses.greenhouse.RecipeDraft.MobSpec;
import world.bentobox.greenhouses.greenhouse.RecipeDraft.PlantSpec;
import world.bentobox.greenhouses.managers.GreenhouseManager.Reason;

class RecipeEditorTest extends HostTest {

    /** Opens the recipe at that slot of the list, then does the actions; returns all that was shown. */
    private String edit(int slot, String... then) {
        // Joining both outputs lets tests check messages shown while the recipe opens as well as
        // those shown after.
        return run("/ghadmin recipes", "click " + slot) + run(then);
    }

    private EditSession session(String name) {
        return EditSession.get(user(name).getUniqueId()).orElseThrow();
    }

    private RecipeDraft draft() {
        return session("Admin").getDraft();
    }

    /**
     * Reads the manager's copy, which changes only when a recipe is saved or deleted.
     */
    private RecipeDraft stored(String key) {
        return addon().getRecipes().getDraft(key).orElseThrow();
    }

    private String yml() throws IOException {
        return Files.readString(folder.resolve("Greenhouses/biomes.yml"));
    }

    @Test
    void listShowsTheRecipesInFileOrderWithTheirUse() {
        // Building a nether greenhouse first gives that recipe a use count of 1.
        String out = run("/ghadmin build nether", "/ghadmin recipes");
        List<String> names = List.of("Plains", "Forest", "Snowy Taiga", "Swamp", "Desert", "Nether");
        for (int i = 0; i < names.size(); i++) {
            assertTrue(slot(out, 9 + i).startsWith((9 + i) + ": " + names.get(i) + " ["), out);
        }
        assertTrue(slot(out, 9).contains("Key: plains Biome: Plains Priority: 0 Used by 0 greenhouses"), out);
        assertTrue(slot(out, 14).contains("Key: nether Biome: Nether Wastes Priority: 5 Used by 1 greenhouses"));
        assertTrue(slot(out, 4).startsWith("4: New recipe"));
    }

    @Test
    void iconAndBiomeArePickedAndACancelledPickChangesNothing() {
        // Slot 1 opens the icon picker, and cancelling it leaves the title without " *".
        assertEquals("Recipe: Plains", title(edit(9, "click 1", "cancel")));
        // The search narrows the picker before the pick. Picking desert in the biome picker at
        // slot 4 sets both the biome and that button's SAND icon.
        String out = run("click 1", "search snow", "pick Snow Block", "click 4", "pick desert");
        assertEquals("Recipe: Plains *", title(out));
        assertTrue(slot(out, 1).startsWith("1: Icon [SNOW_BLOCK]"));
        assertTrue(slot(out, 4).startsWith("4: Biome [SAND] Biome: Desert"));
        assertEquals(Biome.DESERT, draft().getBiome());
    }

    @Test
    void generalFormSetsNameDescriptionPriorityAndPermission() {
        String out = edit(9, "click 3", "set name Grassy Plains", "set description Tall grass", "set priority 7",
                "set permission greenhouses.plains", "press 1");
        assertEquals("Recipe: Grassy Plains *", title(out));
        assertTrue(slot(out, 3).contains(
                "Name: Grassy Plains Priority: 7 Permission: greenhouses.plains Has a description"), out);
        assertEquals("Tall grass", draft().getDescription());
    }

    @Test
    void coverageFormSetsEachMode() {
        // Swamp's coverage form sets one mode per liquid, and the summary states each one.
        String out = edit(12, "click 5", "set water_mode unchecked", "set lava_mode none", "set ice_mode atleast",
                "set ice 40", "press 1");
        assertTrue(slot(out, 5).contains("Water: not checked Lava: none allowed Ice: at least 40%"), out);
    }

    @Test
    void mobLimitsFormSetsEachLimit() {
        // Slot 14 is Nether, where a lava limit of 0 is shown as shared.
        String out = edit(14, "click 7", "set ground 5", "set water 3", "set lava 0", "set max 20", "press 1");
        assertTrue(slot(out, 7).contains(
                "Blocks per mob: 5 Water limit: 3 Lava limit: shared Air limit: shared Max mobs: 20"), out);
    }

    @Test
    void requiredBlocksCountUpAndDownButNotBelowOneAndDropOut() {
        // Slot 19 opens the required blocks. Left click adds one and right click removes one, so
        // one up and two down ends one below the starting count, at 9.
        String out = edit(9, "click 19", "click 9", "click 9 RIGHT", "click 9 RIGHT");
        assertTrue(slot(out, 9).startsWith("9: Grass Block x9 [GRASS_BLOCK x9]"), out);
        // Right click at a count of 1 stays at 1, and the icon no longer shows an amount.
        out = run("click 9 SHIFT_LEFT", "set count 1", "press 1", "click 9 RIGHT");
        assertTrue(slot(out, 9).startsWith("9: Grass Block x1 [GRASS_BLOCK]"), out);
        // Picking snow block twice adds it and then raises it to 2, and DROP on slot 9 removes the
        // grass, leaving SNOW_BLOCK 2 alone.
        out = run("click 4", "pick Snow Block", "click 4", "pick snow_block", "click 9 DROP");
        assertEquals(Map.of(SNOW_BLOCK, 2), draft().getRequired());
        assertTrue(slot(out, 9).startsWith("9: Snow Block x2"), out);
    }

    @Test
    void plantsAreAddedChangedAndDropped() {
        // The fern is added at the end. The first plant's chance becomes 20 and right click
        // changes its ground to sand. DROP on slot 10 removes Poppy, so the fern moves up to slot
        // 10.
        String out = edit(9, "click 21", "click 4", "pick Fern", "pick Podzol", "set chance 12.5", "press 1",
                "click 9", "set chance 20", "press 1", "click 9 RIGHT", "pick Sand", "click 10 DROP");
        assertEquals(List.of(new PlantSpec(SHORT_GRASS, 20, SAND), new PlantSpec(FERN, 12.5, PODZOL)),
                draft().getPlants());
        assertTrue(slot(out, 10).contains("Fern [FERN] Chance: 12.5% Grows on: Podzol"), out);
        // The total is 20 plus 12.5, which is 32.5.
        assertTrue(slot(out, 7).contains("Total chance: 32.5%"), out);
    }

    @Test
    void mobsGetAVariantAChanceAndASpawnBlock() {
        // Slot 11 is Snowy Taiga, whose first mob is a wolf; right click changes its spawn block.
        String out = edit(11, "click 23", "click 9", "set variant SPOTTED", "set chance 7.5", "press 1",
                "click 9 RIGHT", "pick Dirt");
        assertTrue(slot(out, 9).contains("Wolf [WOLF_SPAWN_EGG] Chance: 7.5% Spawns on: Dirt Variant: Spotted"), out);
        // Adding a mob picks the type and then the block, and the form keeps the default chance of
        // 10; the creeper's variant is set in a second form.
        run("click 4", "pick Creeper", "pick Stone", "press 1", "click 10", "set variant CHARGED", "press 1");
        assertEquals(List.of(new MobSpec(EntityType.WOLF, "SPOTTED", 7.5, DIRT),
                new MobSpec(EntityType.CREEPER, "CHARGED", 10, STONE)), draft().getMobs());
    }

    @Test
    void conversionsChangeResultChanceAndNeighbour() {
        // Slot 25 opens the conversions. Shift-left clears the neighbour, shown as "anything", and
        // shift-right picks a new one.
        assertTrue(slot(edit(12, "click 25", "click 9 SHIFT_LEFT"), 9).contains("Next to: anything"));
        String out = run("click 9 SHIFT_RIGHT", "pick Lava", "click 9 RIGHT", "pick Clay", "click 9",
                "set chance 5", "press 1", "click 4", "pick Sand", "pick Red Sand", "press 1");
        assertTrue(slot(out, 9).contains("Dirt [DIRT] Turns into: Clay Chance: 5% Next to: Lava"), out);
        assertEquals(List.of(new ConversionSpec(DIRT, 5, CLAY, LAVA), new ConversionSpec(SAND, 10, RED_SAND, null)),
                draft().getConversions());
    }

    @Test
    void saveWritesBiomesYmlThatARestartReadsAndASecondSaveFollows() throws Exception {
        // The plains greenhouse built first makes the save message count 1 user. After the save
        // the title loses " *" and the save button reports nothing to save.
        String out = run("/ghadmin build plains") + edit(9, "click 3", "set name Grassy Plains", "press 1", "click 49");
        assertTrue(out.contains("[chat] Saved Grassy Plains. 1 greenhouses use it."), out);
        assertEquals("Recipe: Grassy Plains", title(out));
        assertTrue(slot(out, 49).contains("Nothing to save."));
        // A second save in the same session succeeds, so the session follows the revision its
        // first save produced.
        assertTrue(run("click 3", "set priority 3", "press 1", "click 49").contains("[chat] Saved Grassy Plains."));
        restart();
        assertTrue(yml().contains("friendlyname: Grassy Plains"));
        assertEquals("Grassy Plains", stored("plains").getFriendlyName());
        assertEquals(3, stored("plains").getPriority());
    }

    @Test
    void saveRefusesAnInvalidDraftWithItsProblems() throws Exception {
        String out = edit(9, "click 21", "click 9", "set chance 100", "press 1", "click 1");
        // Raising the grass chance from 30 to 100 with Poppy's 5 makes 105. The save button lists
        // the problem, and clicking it sends the problem to chat and writes nothing.
        assertTrue(slot(out, 49).startsWith("49: Save [REDSTONE_BLOCK] Fix these first: - Plant chances add up"), out);
        assertTrue(run("click 49").contains("[chat] - Plant chances add up to 105.0%, over 100%"));
        assertEquals(30, stored("plains").getPlants().getFirst().chance());
        assertTrue(yml().contains("SHORT_GRASS: 30:GRASS_BLOCK"));
    }

    @Test
    void discardAsksOnlyWhenThereAreChanges() {
        // Discarding a changed draft asks first, and press 2 keeps the edits.
        assertTrue(edit(9, "click 3", "set name Grassy", "press 1", "click 47")
                .contains("Throw away your changes to Grassy?"));
        assertEquals("Recipe: Grassy *", title(run("press 2")));
        // Confirming ends the session and returns to the list.
        String out = run("click 47", "press 1");
        assertTrue(slot(out, 9).startsWith("9: Plains"), out);
        assertTrue(EditSession.get(user("Admin").getUniqueId()).isEmpty());
        // With no changes, discard goes straight back to the list without asking.
        assertEquals("Biome recipes (page 1 of 1)", title(run("click 9", "click 47")));
    }

    @Test
    void duplicateIsANewRecipeUntilSaved() {
        // Duplicate asks for a key and offers desert_copy. The copy is not saved yet, so its title
        // has " *" and slot 53 has no delete button.
        assertTrue(edit(13, "click 51").contains("): desert_copy\n"));
        String out = run("press 1");
        assertEquals("Recipe: Desert *", title(out));
        assertEquals("", slot(out, 53));
        // After saving and going back, desert_copy is in slot 15 after the six others, and its
        // stored draft equals copyAs of desert.
        out = run("click 49", "click 45");
        assertTrue(slot(out, 15).contains("Key: desert_copy"), out);
        assertEquals(RecipeDraft.copyAs(stored("desert"), "desert_copy"), stored("desert_copy"));
    }

    @Test
    void deleteAfterConfirmingUnloadsTheGreenhousesUsingIt() throws Exception {
        String out = run("/ghadmin build plains") + edit(9, "click 53");
        // Delete asks first and says how many greenhouses use the recipe; press 2 cancels.
        assertTrue(out.contains("Delete Plains? 1 greenhouses use it."), out);
        assertEquals("Recipe: Plains", title(run("press 2")));
        out = run("click 53", "press 1");
        assertTrue(out.contains("[chat] Deleted Plains. 1 greenhouses used it."), out);
        assertTrue(slot(out, 9).startsWith("9: Forest"));
        assertTrue(addon().getRecipes().getDraft("plains").isEmpty());
        assertFalse(yml().contains("\n  plains:"));
        assertTrue(addon().getManager().getMap().getGreenhouses().isEmpty());
        // The greenhouse that used plains becomes unloaded with NO_RECIPE.
        assertEquals(Reason.NO_RECIPE, addon().getManager().getUnloaded().getFirst().reason());
    }

    @Test
    void newRecipeTakesAKeyAndABiome() {
        // Cancelling the biome picker after entering a key abandons the new recipe and returns to
        // the list.
        assertEquals("Biome recipes (page 1 of 1)", title(run("/ghadmin recipes", "click 4", "set key cold_taiga",
                "press 1", "cancel")));
        // The new recipe takes its name from the key, so cold_taiga becomes Cold Taiga, and its
        // icon from the biome.
        String out = run("click 4", "set key cold_taiga", "press 1", "pick Snowy Plains");
        assertEquals("Recipe: Cold Taiga *", title(out));
        assertTrue(slot(out, 1).startsWith("1: Icon [SNOW_BLOCK]"));
        assertEquals("", slot(out, 53));
        assertTrue(run("click 49").contains("[chat] Saved Cold Taiga."));
        assertEquals(Biome.SNOWY_PLAINS, stored("cold_taiga").getBiome());
    }

    @Test
    void newRecipeUnderTheKeyOfADeletedOneSavesWithoutAConflict() {
        // Desert is deleted and a new recipe is made under "desert"; the save succeeds because the
        // deleted key reads as revision 0.
        String out = edit(13, "click 53", "press 1", "click 4", "set key desert", "press 1", "pick Desert", "click 49");
        assertTrue(out.contains("[chat] Saved Desert."), title(out));
    }

    @Test
    void switchingWithUnsavedChangesAsksFirst() {
        // Going back to the list marks only Plains as unsaved, and opening Forest asks first.
        String out = edit(9, "click 3", "set name Grassy", "press 1", "click 45");
        assertTrue(slot(out, 9).contains("Unsaved changes"));
        assertFalse(slot(out, 10).contains("Unsaved changes"));
        assertTrue(run("click 10").contains("You have unsaved changes to Grassy."));
        assertEquals("Recipe: Grassy *", title(run("press 2")));
        out = run("click 45", "click 9");
        // Reopening Plains resumes the same changed draft.
        assertTrue(out.contains("[chat] Resuming your unsaved changes to Grassy."));
        assertEquals("Recipe: Grassy *", title(out));
        // Confirming the switch drops the Plains changes and opens Forest, and the stored Plains
        // is untouched.
        assertEquals("Recipe: Forest", title(run("click 45", "click 10", "press 1")));
        assertEquals("forest", session("Admin").getKey());
        assertEquals("Plains", stored("plains").getFriendlyName());
    }

    /** Admin and the op Bob open Forest; Admin saves priority 7, then Bob saves priority 9. */
    private String conflict() {
        // Bob opens Forest before Admin saves, so both sessions start from the same revision.
        run("op Bob", "@Bob /ghadmin recipes", "@Bob click 10");
        edit(10, "click 3", "set priority 7", "press 1", "click 49");
        return run("@Bob click 3", "@Bob set priority 9", "@Bob press 1", "@Bob click 49");
    }

    @Test
    void conflictOverwriteSavesTheSecondChange() {
        // Bob's save conflicts, and press 1 overwrites with his priority 9.
        assertTrue(conflict().contains("Someone else changed Forest since you opened it."));
        assertTrue(run("@Bob press 1").contains("[chat] Saved Forest."));
        assertEquals(9, stored("forest").getPriority());
    }

    @Test
    void conflictTakeTheirsDropsTheSecondChange() {
        conflict();
        // Press 2 takes the stored version with priority 7 and leaves Bob's session clean.
        assertTrue(slot(run("@Bob press 2"), 3).contains("Priority: 7"));
        assertEquals(7, stored("forest").getPriority());
        assertFalse(session("Bob").isDirty());
    }
}
