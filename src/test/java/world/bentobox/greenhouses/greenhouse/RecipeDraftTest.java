/*
 * Tests RecipeDraft: validate reports one message per broken rule and lets values on the edge of
 * each rule pass, and copyAs gives a draft whose collections are its own.
 */
package world.bentobox.greenhouses.greenhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

class RecipeDraftTest {

    /**
     * Starts from a draft keyed plains with only its biome set, so each case adds one change to an
     * otherwise plain draft.
     */
    private static RecipeDraft draft(Consumer<RecipeDraft> change) {
        RecipeDraft d = new RecipeDraft("plains");
        d.setBiome(Biome.PLAINS);
        change.accept(d);
        return d;
    }

    private static RecipeDraft.PlantSpec plant(double chance) {
        return new RecipeDraft.PlantSpec(Material.FERN, chance, Material.GRASS_BLOCK);
    }

    private static RecipeDraft.MobSpec mob(double chance) {
        return new RecipeDraft.MobSpec(EntityType.COW, null, chance, Material.GRASS_BLOCK);
    }

    private static RecipeDraft.ConversionSpec conversion(double chance) {
        return new RecipeDraft.ConversionSpec(Material.DIRT, chance, Material.GRASS_BLOCK, null);
    }

    @Test
    void eachBrokenRuleIsReported() {
        // Insertion order keeps the cases in the order written; each message is matched as a
        // prefix of some reported problem, not as the whole text.
        Map<String, Consumer<RecipeDraft>> cases = new LinkedHashMap<>();
        cases.put("No biome", d -> d.setBiome(null));
        cases.put("The icon must be an item", d -> d.setIcon(Material.WATER));
        // -2 fails where -1 passes below, as -1 marks an unset coverage.
        cases.put("Water coverage must be", d -> d.setWaterCoverage(-2));
        cases.put("Lava coverage must be", d -> d.setLavaCoverage(101));
        // 60 + 41 = 101 breaks the total of 100, while 60 + 40 passes.
        cases.put("Water, lava and ice together", d -> {
            d.setWaterCoverage(60);
            d.setIceCoverage(41);
        });
        // Limits on the edge: mob limit 0 fails and 1 passes, max mobs -2 fails and -1 passes, a
        // required count of 0 fails and 1 passes.
        cases.put("Blocks per mob must be at least 1", d -> d.setMobLimit(0));
        cases.put("moblimit-air cannot be negative", d -> d.setHabitatLimit(MobHabitat.AIR, -1));
        cases.put("Max mobs must be", d -> d.setMaxMobs(-2));
        cases.put("Required STONE must be at least 1", d -> d.getRequired().put(Material.STONE, 0));
        cases.put("Plant chances must be above 0", d -> d.getPlants().add(plant(0)));
        // Plants and mobs share one rule; just over the 1e-6 tolerance fails.
        cases.put("Mob chances add up to", d -> d.getMobs().addAll(List.of(mob(50), mob(50.00001))));
        // A chance of 0 and one of 100.5 each break the per-conversion bound; both messages begin
        // the same way.
        cases.put("Conversion of DIRT", d -> d.getConversions().add(conversion(0)));
        cases.put("Conversion of DIRT must", d -> d.getConversions().add(conversion(100.5)));
        cases.forEach((message, change) -> {
            List<String> problems = draft(change).validate();
            assertTrue(problems.stream().anyMatch(p -> p.startsWith(message)), message + ": " + problems);
        });
    }

    @Test
    void valuesOnTheEdgePass() {
        List<Consumer<RecipeDraft>> cases = List.of(d -> {
            d.setWaterCoverage(-1);
            d.setLavaCoverage(0);
            d.setIceCoverage(100);
        }, d -> {
            // An unset coverage counts as 0 in the total.
            d.setWaterCoverage(60);
            d.setLavaCoverage(-1);
            d.setIceCoverage(40);
        }, d -> {
            d.setMobLimit(1);
            d.setMaxMobs(-1);
            d.getRequired().put(Material.STONE, 1);
        }, d -> {
            // Totals meant to be 100 pass within the 1e-6 tolerance.
            d.getPlants().addAll(List.of(plant(33.3), plant(33.3), plant(33.4)));
            // 50 + 50.0000001 is 1e-7 over, inside the tolerance, where 50.00001 is 1e-5 over and
            // fails; the plant chances above need the tolerance too, as their sum in doubles need
            // not be exactly 100.
            d.getMobs().addAll(List.of(mob(50), mob(50.0000001)));
            // Conversions are capped one by one, not in total.
            d.getConversions().addAll(List.of(conversion(100), conversion(100)));
        });
        for (Consumer<RecipeDraft> change : cases) {
            // An empty list means the draft passed every rule.
            assertEquals(List.of(), draft(change).validate());
        }
    }

    @Test
    void copyAsIsIndependent() {
        RecipeDraft source = draft(d -> {
            d.setWaterCoverage(30);
            d.setHabitatLimit(MobHabitat.WATER, 4);
            d.getRequired().put(Material.STONE, 2);
            d.getPlants().add(plant(10));
            d.getMobs().add(mob(10));
            d.getConversions().add(conversion(10));
        });
        // Copying back under the old key gives a draft equal to the source, so copyAs keeps every
        // field but the key.
        RecipeDraft copy = RecipeDraft.copyAs(source, "meadow");
        assertEquals(RecipeDraft.copyAs(copy, "plains"), source);
        // Each change to the copy below would show in the source if a collection were shared.
        copy.setHabitatLimit(MobHabitat.WATER, 7);
        copy.getRequired().put(Material.DIRT, 1);
        copy.getPlants().clear();
        copy.getMobs().clear();
        copy.getConversions().clear();
        assertEquals(4, source.getHabitatLimit(MobHabitat.WATER));
        assertEquals(Map.of(Material.STONE, 2), source.getRequired());
        assertEquals(List.of(plant(10)), source.getPlants());
        assertEquals(List.of(mob(10)), source.getMobs());
        assertEquals(List.of(conversion(10)), source.getConversions());
    }
}
