/*
 * The start: enabling the addon loads the recipes and the greenhouses and registers /ghadmin; a
 * player who quits, and every player when the addon is disabled, loses their edit session.
 */
package world.bentobox.greenhouses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import world.bentobox.bentobox.api.commands.CompositeCommand;
import world.bentobox.greenhouses.ui.admin.editor.EditSession;

/**
 * Runs on HostTest, so each test starts from an empty temporary folder; the files and the empty
 * greenhouse map asserted below come from enabling the addon there.
 */
class GreenhousesTest extends HostTest {

    @Test
    void enablingLoadsTheRecipesAndRegistersTheCommand() {
        assertTrue(Files.exists(folder.resolve("Greenhouses/biomes.yml")));
        assertTrue(Files.exists(folder.resolve("Greenhouses/locales/en-US.yml")));
        assertEquals("plains", addon().getRecipes().getBiomeRecipes().getFirst().getName());
        assertEquals(6, addon().getRecipes().getBiomeRecipes().size());
        assertTrue(addon().getManager().getMap().getGreenhouses().isEmpty());
        assertEquals("greenhouses.admin", CompositeCommand.getCommand("ghadmin").getPermission());
        // The recipes panel puts the first recipe, plains, in slot 9 with its icon in brackets.
        assertTrue(run("/ghadmin recipes").contains("9: Plains [GRASS_BLOCK]"));
        assertTrue(run("/ghadmin browse").contains("No greenhouses"));
    }

    @Test
    void quittingOrDisablingEndsTheEditSession() {
        // Admin clicks slot 9 and the opped Bob clicks slot 10, so each holds an edit session;
        // Bob's is on forest, the recipe after plains.
        run("op Bob", "/ghadmin recipes", "click 9", "@Bob /ghadmin recipes", "@Bob click 10");
        assertTrue(EditSession.get(user("Admin").getUniqueId()).isPresent());
        // Quitting ends only the quitter's session; disabling the addon then ends Bob's too.
        run("quit Admin");
        assertTrue(EditSession.get(user("Admin").getUniqueId()).isEmpty());
        assertEquals("forest", EditSession.get(user("Bob").getUniqueId()).orElseThrow().getKey());
        addon().onDisable();
        assertTrue(EditSession.get(user("Bob").getUniqueId()).isEmpty());
    }
}
