/*
 * RecipeManager: loading biomes.yml keeps the good recipes and warns of the bad ones; save gives
 * SAVED, INVALID, CONFLICT or ERROR; delete removes a recipe from the file and from memory.
 */
package world.bentobox.greenhouses.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import world.bentobox.greenhouses.HostTest;
import world.bentobox.greenhouses.greenhouse.BiomeRecipe;
import world.bentobox.greenhouses.greenhouse.RecipeDraft;
import world.bentobox.greenhouses.managers.RecipeManager.SaveResult.Status;

/**
 * Runs RecipeManager inside the host, with biomes.yml in the host folder. Tests either write that
 * file and restart so the manager loads it, or change recipes through getDraft, save and delete
 * and then check both the manager and the file. save takes the revision the caller started from.
 * The tests rely on a loaded recipe starting at revision 1, a key that does not exist reading as
 * 0, and each successful save raising the revision by one.
 */
class RecipeManagerTest extends HostTest {

    private Path file() {
        return folder.resolve("Greenhouses/biomes.yml");
    }

    private RecipeManager recipes() {
        return addon().getRecipes();
    }

    @Test
    void loadingKeepsTheGoodRecipesAndWarnsOfTheBadOnes() throws Exception {
        Files.writeString(file(), """
                biomes:
                  good:
                    biome: JUNGLE
                    contents:
                      JUNGLE_LOG: 2
                  nobiome:
                    icon: STONE
                  notasection: 3
                """);
        // Load warnings appear on System.err, so it is swapped for a buffer during the restart and
        // put back in finally even if restart throws.
        PrintStream err = System.err;
        ByteArrayOutputStream warnings = new ByteArrayOutputStream();
        System.setErr(new PrintStream(warnings, true));
        try {
            restart();
        } finally {
            System.setErr(err);
        }
        // Only "good" loads; the recipe with no biome and the value that is not a section are both
        // skipped.
        assertEquals(List.of("good"), recipes().getBiomeRecipes().stream().map(BiomeRecipe::getName).toList());
        // Contents become required blocks, so JUNGLE_LOG has a count of 2.
        assertEquals(2, recipes().getBiomeRecipes().getFirst().getRequiredBlocks().get(org.bukkit.Material.JUNGLE_LOG));
        assertTrue(warnings.toString().contains("No biome defined in the biome recipe nobiome"));
        assertTrue(warnings.toString().contains("notasection is not a section"));
    }

    @Test
    void saveWritesTheFileAndMovesTheRevisionOn() throws Exception {
        RecipeDraft draft = recipes().getDraft("plains").orElseThrow();
        draft.setFriendlyName("Meadows");
        // The draft handed out is a copy: changing it changes nothing loaded.
        assertEquals("Plains", recipes().getDraft("plains").orElseThrow().getFriendlyName());

        // Saving against revision 1 succeeds and raises it to 2, and the loaded recipe and the
        // file both show the new name.
        assertEquals(Status.SAVED, recipes().save(draft, 1).status());
        assertEquals(2, recipes().getRevision("plains"));
        assertEquals("Meadows", recipes().getBiomeRecipe("plains").orElseThrow().getFriendlyName());
        assertTrue(Files.readString(file()).contains("friendlyname: Meadows"));
        restart();
        assertEquals("Meadows", recipes().getDraft("plains").orElseThrow().getFriendlyName());
    }

    @Test
    void saveRefusesAStaleRevisionAnInvalidDraftAndAFileItCannotWrite() throws Exception {
        RecipeDraft draft = recipes().getDraft("forest").orElseThrow();
        assertEquals(Status.SAVED, recipes().save(draft, 1).status());
        // Saving the same draft again against the old revision 1 is refused.
        assertEquals(Status.CONFLICT, recipes().save(draft, 1).status());

        // A mob limit of 0 fails validation and the problem is named. Nothing is saved, so
        // revision 2 still matches below.
        draft.setMobLimit(0);
        RecipeManager.SaveResult invalid = recipes().save(draft, 2);
        assertEquals(Status.INVALID, invalid.status());
        assertEquals(List.of("Blocks per mob must be at least 1"), invalid.problems());

        draft.setMobLimit(9);
        draft.setWaterCoverage(20);
        String before = Files.readString(file());
        // Replacing biomes.yml with a directory makes the write fail. ERROR leaves the loaded
        // recipe (water coverage -1) and revision 2 unchanged.
        Files.delete(file());
        Files.createDirectory(file());
        assertEquals(Status.ERROR, recipes().save(draft, 2).status());
        assertEquals(-1, recipes().getDraft("forest").orElseThrow().getWaterCoverage());
        assertEquals(2, recipes().getRevision("forest"));
        // Once the file can be written again, the next save holds only this draft's change.
        Files.delete(file());
        Files.writeString(file(), before);
        // Revision 2 is still accepted because the failed save did not raise it.
        assertEquals(Status.SAVED, recipes().save(draft, 2).status());
        assertTrue(Files.readString(file()).contains("watercoverage: 20"));
    }

    @Test
    void saveOfANewKeyAddsASectionOnce() throws IOException {
        RecipeDraft draft = RecipeDraft.copyAs(recipes().getDraft("desert").orElseThrow(), "dunes");
        // A new key saves against revision 0, and repeating the save conflicts because the key has
        // since moved past 0.
        assertEquals(Status.SAVED, recipes().save(draft, 0).status());
        assertEquals(Status.CONFLICT, recipes().save(draft, 0).status());
        assertEquals("dunes", recipes().getBiomeRecipes().getLast().getName());
        // The new section is written under biomes at the same indent as the others.
        assertTrue(Files.readString(file()).contains("  dunes:\n    biome: DESERT"));
    }

    @Test
    void deleteRemovesTheRecipe() throws Exception {
        // This draft is taken before the delete so it can stand in for an editor that is still
        // holding the recipe.
        RecipeDraft stale = recipes().getDraft("swamp").orElseThrow();
        assertTrue(recipes().delete("swamp"));
        assertTrue(recipes().getDraft("swamp").isEmpty());
        assertFalse(Files.readString(file()).contains("swamp:"));
        assertFalse(recipes().delete("swamp"));
        // An editor still holding the deleted recipe conflicts; a new recipe under its key does not.
        assertEquals(Status.CONFLICT, recipes().save(stale, 1).status());
        // After the delete the key's revision reads 0 again, which lets a new recipe under that
        // key save against 0.
        assertEquals(0, recipes().getRevision("swamp"));
        restart();
        assertTrue(recipes().getBiomeRecipe("swamp").isEmpty());
    }
}
