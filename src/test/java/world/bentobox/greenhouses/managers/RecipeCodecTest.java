/*
 * Tests RecipeCodec: reading a recipe (biome alias, missing or invalid biome, plant, mob and
 * conversion lines with bad ones skipped, both conversion forms, legacy names), writing a draft
 * back (unchanged text kept, defaults removed, conversion form chosen), mob customizers and their
 * vocabulary, and toRecipe.
 */
package world.bentobox.greenhouses.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Wolf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.bentobox.greenhouses.greenhouse.BiomeRecipe;
import world.bentobox.greenhouses.greenhouse.MobHabitat;
import world.bentobox.greenhouses.greenhouse.RecipeDraft;
import world.bentobox.greenhouses.greenhouse.RecipeDraft.ConversionSpec;
import world.bentobox.greenhouses.greenhouse.RecipeDraft.MobSpec;

/**
 * Tests RecipeCodec on its own, without the host. Each test writes YAML text to a temporary file,
 * loads it as a YamlConfiguration and passes it to read, write, customizer or toRecipe. The codec
 * is built with null and a sink that appends every warning to a shared list, so each test checks
 * the exact warnings it caused. JUnit makes a new instance for each test, so the list starts empty
 * every time. Written configs are compared as saved text, and customizers run against proxy
 * entities that record each call made on them.
 */
class RecipeCodecTest {

    @TempDir
    Path dir;

    private final List<String> warnings = new ArrayList<>();
    /**
     * Warnings go to the list instead of a log, so tests can check their count, their order and
     * their wording.
     */
    private final RecipeCodec codec = new RecipeCodec(null, warnings::add);

    /**
     * Loading from a real file runs the input through the same YAML loader a recipe file would
     * use.
     */
    private YamlConfiguration yaml(String text) throws IOException {
        File file = dir.resolve("in.yml").toFile();
        Files.writeString(file.toPath(), text);
        return YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Saving and reading back gives the exact text a file would hold, so whole-text comparisons
     * are possible.
     */
    private String text(YamlConfiguration config) throws IOException {
        File file = dir.resolve("out.yml").toFile();
        config.save(file);
        return Files.readString(file.toPath());
    }

    /** An entity of the type that records each call as "name[args]". */
    private static <T extends Entity> T entity(Class<T> type, List<String> calls) {
        // The proxy implements only the given interface and records each call by name and
        // arguments; for example, setPowered(true) is recorded as "setPowered[true]".
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
            calls.add(m.getName() + Arrays.toString(args));
            // Boolean methods get false because a null could not be unboxed to a primitive
            // boolean; every other method gets null.
            return m.getReturnType() == boolean.class ? false : null;
        }));
    }

    @Test
    void readsTheBiome() throws IOException {
        // The lowercase alias "nether" reads as NETHER_WASTES and raises no warning.
        assertEquals(Biome.NETHER_WASTES, codec.read("hell", yaml("biome: nether\nicon: FERN\n")).getBiome());
        assertEquals(List.of(), warnings);

        // A recipe with no biome, or with an unknown one, reads as null and warns once. The second
        // warning names the uppercased value MARS and also contains " plains".
        assertNull(codec.read("nowhere", yaml("icon: FERN\n")));
        assertNull(codec.read("mars", yaml("biome: mars\nicon: FERN\n")));
        assertEquals(2, warnings.size());
        assertTrue(warnings.get(0).contains("No biome"), warnings.get(0));
        assertTrue(warnings.get(1).contains("MARS") && warnings.get(1).contains(" plains"), warnings.get(1));
    }

    @Test
    void readsLinesSkippingBadOnes() throws IOException {
        RecipeDraft d = codec.read("plains", yaml("""
                biome: PLAINS
                icon: FERN
                friendlyname: '&aGreen House'
                plants:
                  FERN: 10:GRASS_BLOCK
                  NOT_A_PLANT: 5:DIRT
                mobs:
                  creeper#charged: 5:GRASS_BLOCK
                  UNICORN: 5:GRASS_BLOCK
                  COW: 10:GRASS_BLOCK
                conversions:
                  DIRT: 5:GRASS_BLOCK
                  STONE: lots:COBBLESTONE
                conversion-list:
                - SAND:10:GRAVEL:WATER
                - GRAVEL:20
                """));
        // Only valid lines survive. NOT_A_PLANT, UNICORN, the chance "lots" and the two-field list
        // entry "GRAVEL:20" are each dropped with one warning, four warnings in all.
        assertEquals(List.of(new RecipeDraft.PlantSpec(Material.FERN, 10, Material.GRASS_BLOCK)), d.getPlants());
        // The key "creeper#charged" splits at # into the type CREEPER and the data "CHARGED"; the
        // key COW, which has no #, gets null data.
        assertEquals(List.of(new MobSpec(EntityType.CREEPER, "CHARGED", 5, Material.GRASS_BLOCK),
                new MobSpec(EntityType.COW, null, 10, Material.GRASS_BLOCK)), d.getMobs());
        // The map form "DIRT: 5:GRASS_BLOCK" and the list form "SAND:10:GRAVEL:WATER" go into one
        // list in that order. The neighbour is null when the entry does not give one.
        assertEquals(List.of(new ConversionSpec(Material.DIRT, 5, Material.GRASS_BLOCK, null),
                new ConversionSpec(Material.SAND, 10, Material.GRAVEL, Material.WATER)), d.getConversions());
        assertEquals(4, warnings.size(), warnings.toString());
        for (String bad : List.of("plant NOT_A_PLANT", "mob UNICORN", "STONE:lots:COBBLESTONE", "GRAVEL:20")) {
            assertTrue(warnings.stream().anyMatch(w -> w.contains(bad)), bad);
        }
        // The & colour code becomes a tag, so "&a" is read as "<green>".
        assertEquals("<green>Green House", d.getFriendlyName());
    }

    @Test
    void writeLeavesUnchangedTextAlone() throws IOException {
        YamlConfiguration s = yaml("""
                biome: plains
                icon: fern
                friendlyname: '&aGreen'
                watercoverage: 20
                plants:
                  FERN: 10.0:grass_block
                mobs:
                  creeper#charged: 5:GRASS_BLOCK
                conversions:
                  DIRT: 5:GRASS_BLOCK
                """);
        // The expected text is taken after one save, so both sides of the comparison have gone
        // through the same serializer.
        String before = text(s);
        RecipeDraft d = codec.read("plains", s);
        codec.write(d, s);
        // Writing back a draft with no changes must leave lowercase values such as "fern" and
        // "10.0:grass_block" exactly as they were.
        assertEquals(before, text(s));

        d.setPriority(3);
        codec.write(d, s);
        // Changing one field adds only that key, appended at the end.
        assertEquals(before + "priority: 3\n", text(s));
    }

    @Test
    void writeRemovesDefaults() throws IOException {
        YamlConfiguration s = yaml("""
                biome: PLAINS
                icon: FERN
                description: Wet
                watercoverage: 30
                moblimit-water: 4
                maxmobs: 5
                """);
        RecipeDraft d = codec.read("plains", s);
        // A blank description, -1 coverage, a water limit of 0 and -1 max mobs all count as
        // defaults, so write removes those keys and only biome and icon remain.
        d.setDescription(" ");
        d.setWaterCoverage(-1);
        d.setHabitatLimit(MobHabitat.WATER, 0);
        d.setMaxMobs(-1);
        codec.write(d, s);
        assertEquals("biome: PLAINS\nicon: FERN\n", text(s));
    }

    @Test
    void writeChoosesTheConversionForm() throws IOException {
        ConversionSpec dirt7 = new ConversionSpec(Material.DIRT, 7, Material.GRASS_BLOCK, null);
        // An existing list stays a list.
        YamlConfiguration s = yaml("biome: PLAINS\nicon: FERN\nconversion-list:\n- DIRT:5:GRASS_BLOCK\n");
        RecipeDraft d = codec.read("plains", s);
        // The changed first entry is written back in list form, and no map key is added.
        d.getConversions().set(0, dirt7);
        codec.write(d, s);
        assertEquals(List.of("DIRT:7:GRASS_BLOCK"), s.getStringList("conversion-list"));
        assertFalse(s.contains("conversions"));

        // A map stays a map while each source appears once.
        s = yaml("biome: PLAINS\nicon: FERN\nconversions:\n  DIRT: 5:GRASS_BLOCK\n");
        d = codec.read("plains", s);
        d.getConversions().set(0, dirt7);
        codec.write(d, s);
        // The map form stores "chance:result" under the source block's key.
        assertEquals("7:GRASS_BLOCK", s.getString("conversions.DIRT"));
        assertFalse(s.contains("conversion-list"));

        // A repeated source forces the list.
        d.getConversions().add(new ConversionSpec(Material.DIRT, 2.5, Material.PODZOL, Material.SPRUCE_LOG));
        codec.write(d, s);
        // The chance 2.5 is written as it is, and the neighbour adds a fourth field.
        assertEquals(List.of("DIRT:7:GRASS_BLOCK", "DIRT:2.5:PODZOL:SPRUCE_LOG"), s.getStringList("conversion-list"));
        assertFalse(s.contains("conversions"));
        // Reading the written list again yields the same specs, which proves the round trip.
        assertEquals(d.getConversions(), codec.read("plains", s).getConversions());
    }

    @Test
    void customizerActsOnTheSpawnedMob() {
        List<String> calls = new ArrayList<>();
        codec.customizer(new MobSpec(EntityType.CREEPER, "CHARGED", 5, Material.GRASS_BLOCK))
                .accept(entity(Creeper.class, calls));
        // Wolf data matches without regard to case, so "snowy" sets the variant SNOWY.
        codec.customizer(new MobSpec(EntityType.WOLF, "snowy", 5, Material.GRASS_BLOCK))
                .accept(entity(Wolf.class, calls));
        assertEquals(List.of("setPowered[true]", "setVariant[SNOWY]"), calls);
        // No data means no customizer and no warning.
        assertNull(codec.customizer(new MobSpec(EntityType.CREEPER, null, 5, Material.GRASS_BLOCK)));
        assertEquals(List.of(), warnings);

        // An unknown word for a supported type, and any data for an unsupported type, each give
        // null and one warning; the exact texts are checked below.
        assertNull(codec.customizer(new MobSpec(EntityType.WOLF, "PURPLE", 5, Material.GRASS_BLOCK)));
        assertNull(codec.customizer(new MobSpec(EntityType.CREEPER, "BABY", 5, Material.GRASS_BLOCK)));
        assertNull(codec.customizer(new MobSpec(EntityType.COW, "BROWN", 5, Material.GRASS_BLOCK)));
        assertEquals(List.of("Unknown mob data: PURPLE.", "Unknown mob data: BABY.",
                "Custom mob data for COW is not supported."), warnings);
    }

    @Test
    void mobDataListsWhatTheCustomizerAccepts() {
        assertEquals(RecipeCodec.wolfVariants(), RecipeCodec.mobData().get(EntityType.WOLF));
        assertEquals(Arrays.stream(Wolf.Variant.values()).map(Enum::name).toList(), RecipeCodec.wolfVariants());
        // Every word that mobData offers must produce a customizer without warnings, and for
        // wolves that customizer must set exactly the variant named.
        RecipeCodec.mobData().forEach((type, words) -> words.forEach(word -> {
            Consumer<Entity> c = codec.customizer(new MobSpec(type, word, 5, Material.GRASS_BLOCK));
            assertNotNull(c, type + "#" + word);
            if (type == EntityType.WOLF) {
                List<String> calls = new ArrayList<>();
                c.accept(entity(Wolf.class, calls));
                assertEquals(List.of("setVariant[" + word + "]"), calls);
            }
        }));
        assertEquals(List.of(), warnings);
    }

    @Test
    void toRecipeCarriesRequirementsAndCoverage() throws IOException {
        // The contents keys differ only in case, so STONE 2 and stone 3 merge into STONE 5.
        RecipeDraft d = codec.read("plains", yaml("""
                biome: PLAINS
                icon: FERN
                watercoverage: 30
                lavacoverage: 5
                contents:
                  STONE: 2
                  stone: 3
                  OAK_LOG: 1
                """));
        BiomeRecipe r = codec.toRecipe(d);
        assertEquals(Map.of(Material.STONE, 5, Material.OAK_LOG, 1), r.getRequiredBlocks());
        // Coverage that the recipe does not give reads as -1, as ice does here.
        assertEquals(List.of(30, 5, -1), List.of(r.getWaterCoverage(), r.getLavaCoverage(), r.getIceCoverage()));
    }
}
