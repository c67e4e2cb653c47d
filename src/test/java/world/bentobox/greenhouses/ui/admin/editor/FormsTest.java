/*
 * Fills the recipe editor's forms as an admin would and checks their refusals (a blank name, a
 * permission with a space, coverage over 100%, a bad chance, a bad or taken key): each shows the
 * dialog again with the problem and writes nothing. Then the accepted inputs that matter: a chance
 * with a decimal comma and a percent sign, and counts and mob limits clamped rather than refused.
 */
package world.bentobox.greenhouses.ui.admin.editor;

import static org.bukkit.Material.SNOW_BLOCK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import world.bentobox.bentobox.api.dialogs.Dialog;
import world.bentobox.bentobox.api.dialogs.DialogField;
import world.bentobox.greenhouses.HostTest;
import world.bentobox.greenhouses.greenhouse.RecipeDraft;

/**
 * Drives the recipe editor's dialogs inside the host and checks them through the session's draft,
 * its dirty flag and the fields of the dialog shown last. edit opens a recipe from the list, and
 * shown keeps only the last view in the output, so the checks see the dialog as it is drawn again
 * after a refusal. A refusal is proven twice: the problem text is in the view, and the draft and
 * the dirty flag are unchanged.
 */
class FormsTest extends HostTest {

    /** Opens the recipe at that slot of the list, does the actions and returns the view shown last. */
    private String edit(int slot, String... then) {
        run("/ghadmin recipes", "click " + slot);
        return shown(then);
    }

    private String shown(String... lines) {
        String out = run(lines);
        // Each view starts with "== ", so the last view is the text from the last such mark to the
        // end.
        return out.substring(out.lastIndexOf("== "));
    }

    /**
     * Reads a field's value from the dialog the user has open now, and throws if no field has that
     * id.
     */
    private String field(String id) {
        return view(Dialog.class).getFields().stream().filter(f -> f.getId().equals(id)).findFirst()
                .map(DialogField::getValue).orElseThrow();
    }

    private RecipeDraft draft() {
        return EditSession.get(user("Admin").getUniqueId()).orElseThrow().getDraft();
    }

    private boolean dirty() {
        // A user with no session counts as not dirty.
        return EditSession.get(user("Admin").getUniqueId()).map(EditSession::isDirty).orElse(false);
    }

    @Test
    void generalRefusesABlankNameAndASpacedPermissionAndWritesNoField() {
        String out = edit(9, "click 3", "set name", "set priority 50", "set permission a b", "press 1");
        assertTrue(out.startsWith("== Dialog: Recipe settings"), out);
        assertTrue(out.contains("The name may not be empty."), out);
        assertTrue(out.contains("The permission may not contain spaces."), out);
        // The fields show the stored values again, and priority 50 is not kept either, so one
        // failing field rejects the whole form.
        assertEquals(List.of("Plains", "0", ""), List.of(field("name"), field("priority"), field("permission")));
        assertEquals(0, draft().getPriority());
        assertFalse(dirty());
    }

    @Test
    void coverageRefusesTotalsOverAHundredButTakesExactlyAHundred() {
        // Slot 12 is Swamp, with water at 30; water 60 plus ice 50 makes 110, which is over 100.
        String out = edit(12, "click 5", "set water 60", "set ice_mode atleast", "set ice 50", "press 1");
        assertTrue(out.contains("Water, lava and ice together are over 100%."), out);
        assertEquals(List.of("30", "unchecked"), List.of(field("water"), field("ice_mode")));
        assertFalse(dirty());
        // Water 60 plus ice 40 is exactly 100 and is accepted, and lava stays unchecked at -1.
        shown("set water 60", "set ice_mode atleast", "set ice 40", "press 1");
        assertEquals(List.of(60, -1, 40),
                List.of(draft().getWaterCoverage(), draft().getLavaCoverage(), draft().getIceCoverage()));
    }

    @Test
    void chanceRefusesZeroOverAHundredAndTextButTakesADecimalComma() {
        // Slot 21 opens the plants, and slot 10 opens the second plant, Poppy, which has a chance
        // of 5.
        edit(9, "click 21", "click 10");
        for (String bad : List.of("0", "150", "abc")) {
            String out = shown("set chance " + bad, "press 1");
            // The message quotes each bad value, and the field goes back to 5.
            assertTrue(out.contains("Poppy: '" + bad + "' is not a chance above 0 and up to 100."), out);
            assertEquals("5", field("chance"));
        }
        assertFalse(dirty());
        // "12,5%" reads as 12.5: the comma counts as a decimal point and the percent sign is
        // dropped.
        shown("set chance 12,5%", "press 1");
        assertEquals(12.5, draft().getPlants().get(1).chance());
    }

    @Test
    void mobFormRefusingTheChanceWritesNoVariantEither() {
        // The variant is valid but a chance of 0 is not, so the whole form is refused and the
        // variant stays SNOWY.
        String out = edit(11, "click 23", "click 9", "set variant SPOTTED", "set chance 0", "press 1");
        assertTrue(out.contains("Wolf: '0' is not a chance"), out);
        assertEquals("SNOWY", field("variant"));
        assertEquals(new RecipeDraft.MobSpec(EntityType.WOLF, "SNOWY", 5, SNOW_BLOCK), draft().getMobs().getFirst());
        assertFalse(dirty());
    }

    @Test
    void keyRefusesAMalformedKeyAndATakenOne() {
        // Slot 4 of the list starts a new recipe. A key with a space fails the format check and
        // stays in the field so it can be corrected.
        String out = shown("/ghadmin recipes", "click 4", "set key my key", "press 1");
        assertTrue(out.contains("A key is 1 to 32 letters, digits, _ or -."), out);
        assertEquals("my key", field("key"));
        out = shown("set key plains", "press 1");
        assertTrue(out.contains("The key plains is already used."), out);
        // Refusing a key that is taken starts no session.
        assertTrue(EditSession.get(user("Admin").getUniqueId()).isEmpty());
        assertTrue(shown("set key wet-lands", "press 1").startsWith("== Picker: Pick a biome"));
    }

    @Test
    void countAndMobLimitsClampInsteadOfRefusing() {
        // Shift-left on a required block opens its count. 300 is clamped to 256, and the icon
        // shows a stack of 64.
        String out = edit(9, "click 19", "click 9 SHIFT_LEFT", "set count 300", "press 1");
        assertTrue(slot(out, 9).startsWith("9: Grass Block x256 [GRASS_BLOCK x64]"), out);
        // Blocks per mob 0 is clamped to 1, a water limit of 500 to 200, and max -5 means no
        // maximum.
        out = shown("click 1", "click 7", "set ground 0", "set water 500", "set max -5", "press 1");
        assertTrue(slot(out, 7).contains("Blocks per mob: 1 Water limit: 200 Lava limit: shared Air limit: shared "
                + "Max mobs: no maximum"), out);
    }
}
