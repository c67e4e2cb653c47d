/*
 * Tests GreenhousePlan: sizes and modes parsed, the default size, where floor, tree, standing
 * items, flood, door and hopper go, CLEAR failing where KEEP trims or leaves occupied cells, and
 * BiomeStyle's blocks. Plans are 9x9x5 at (0, 64, 0): interior -4..4, floor 63, roof 69.
 */
package world.bentobox.greenhouses.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.Test;

import world.bentobox.greenhouses.build.GreenhousePlan.Mode;
import world.bentobox.greenhouses.build.GreenhousePlan.Occupancy;
import world.bentobox.greenhouses.build.GreenhousePlan.Placement;
import world.bentobox.greenhouses.build.GreenhousePlan.Size;
import world.bentobox.greenhouses.build.GreenhousePlan.TooSmallException;
import world.bentobox.greenhouses.greenhouse.BiomeRecipe;

/**
 * Drives GreenhousePlan.create directly, with no server, so each plan is a plain list of
 * placements checked by position and material.
 */
class GreenhousePlanTest {

    /**
     * The same size that defaultSize gives a recipe with no requirements.
     */
    private static final Size SIZE = new Size(9, 9, 5);

    /** A recipe of the biome requiring the given material and count pairs. */
    private static BiomeRecipe recipe(Biome biome, Object... required) {
        // Arguments come in material and count pairs; an odd number of them runs off the end of
        // the array, and a wrong type fails the cast.
        BiomeRecipe r = new BiomeRecipe(null, biome, 0);
        for (int i = 0; i < required.length; i += 2) {
            r.addReqBlocks((Material) required[i], (Integer) required[i + 1]);
        }
        return r;
    }

    /**
     * Every plan sits at (0, 64, 0) with its door on the north wall; the Occupancy stands for what
     * the world already holds.
     */
    private static List<Placement> plan(BiomeRecipe r, Mode mode, Occupancy world) throws TooSmallException {
        return GreenhousePlan.create(r, 0, 64, 0, SIZE, BlockFace.NORTH, mode, world).getPlacements();
    }

    /**
     * CLEAR over an empty world, the case most tests use.
     */
    private static List<Placement> plan(BiomeRecipe r) throws TooSmallException {
        return plan(r, Mode.CLEAR, Occupancy.EMPTY);
    }

    private static List<Placement> of(List<Placement> plan, Material m) {
        return plan.stream().filter(p -> p.material() == m).toList();
    }

    private static long count(List<Placement> plan, Material m, int y) {
        return of(plan, m).stream().filter(p -> p.y() == y).count();
    }

    /** The last block set at floor level for each interior column. */
    private static Map<List<Integer>, Material> floor(List<Placement> plan) {
        // Later placements overwrite earlier ones in the map, so for each of the 81 interior
        // columns the value is the last material the plan sets there.
        Map<List<Integer>, Material> floor = new HashMap<>();
        plan.stream().filter(p -> p.y() == 63 && Math.abs(p.x()) <= 4 && Math.abs(p.z()) <= 4)
                .forEach(p -> floor.put(List.of(p.x(), p.z()), p.material()));
        return floor;
    }

    @Test
    void parsesSizesAndModes() {
        // A single number gives a square with height 5, a second number sets the depth and a third
        // the height; the x is matched in either case.
        assertEquals(Optional.of(new Size(9, 9, 5)), Size.parse("9"));
        assertEquals(Optional.of(new Size(9, 11, 5)), Size.parse("9x11"));
        assertEquals(Optional.of(new Size(9, 11, 6)), Size.parse("9x11x6"));
        assertEquals(Optional.of(new Size(9, 11, 5)), Size.parse("9X11"));
        // Bounds seen here: 2 and 32 fail as a side, 2 as a depth, 1 and 16 as a height; empty,
        // non-numeric, dangling and four-part forms fail too.
        for (String bad : new String[] { "2", "32", "9x2", "9x11x1", "9x11x16", "", "nine", "9x", "9x11x6x2" }) {
            assertEquals(Optional.empty(), Size.parse(bad), bad);
        }
        // Mode names ignore case, and null gives empty rather than an exception.
        assertEquals(Optional.of(Mode.KEEP), Mode.parse("keep"));
        assertEquals(Optional.of(Mode.CLEAR), Mode.parse("Clear"));
        assertEquals(Optional.empty(), Mode.parse("wipe"));
        assertEquals(Optional.empty(), Mode.parse(null));
    }

    @Test
    void defaultSizeGrowsToFitTheRecipe() {
        // With nothing required the plan keeps the 9x9x5 size.
        assertEquals(new Size(9, 9, 5), GreenhousePlan.defaultSize(recipe(Biome.PLAINS)));
        // 9x9 leaves 79 free floor cells besides the centre and the door's, 11x11 leaves 119.
        assertEquals(new Size(11, 11, 5), GreenhousePlan.defaultSize(recipe(Biome.PLAINS, Material.STONE, 100)));
        // A trunk of six logs needs a column of seven and one more for the roof.
        assertEquals(new Size(9, 9, 8), GreenhousePlan.defaultSize(recipe(Biome.PLAINS, Material.OAK_LOG, 6)));
    }

    @Test
    void coverageIsLaidInTheFloorRoundedUp() throws TooSmallException {
        // The three stone take floor cells too, and grass fills the rest: 81 - 25 - 9 - 1 - 3 =
        // 43.
        BiomeRecipe r = recipe(Biome.PLAINS, Material.STONE, 3);
        r.setWaterCoverage(30);
        r.setIceCoverage(10);
        r.setLavaCoverage(1);
        // Of 81 cells: 30% is 24.3, 10% is 8.1 and 1% is 0.81, each rounded up.
        assertEquals(Map.of(Material.WATER, 25L, Material.ICE, 9L, Material.LAVA, 1L, Material.STONE, 3L,
                Material.GRASS_BLOCK, 43L), floor(plan(r)).values().stream()
                        .collect(Collectors.groupingBy(m -> m, Collectors.counting())));
    }

    @Test
    void logsAndLeavesMakeATree() throws TooSmallException {
        List<Placement> plan = plan(recipe(Biome.FOREST, Material.OAK_LOG, 3, Material.OAK_LEAVES, 30));
        // The first log placed is taken as the trunk base; its column holds the three logs at 64
        // to 66, straight up from the floor at 63.
        Placement base = of(plan, Material.OAK_LOG).getFirst();
        assertEquals(List.of(64, 65, 66), of(plan, Material.OAK_LOG).stream()
                .filter(p -> p.x() == base.x() && p.z() == base.z()).map(Placement::y).toList());
        List<Placement> leaves = of(plan, Material.OAK_LEAVES);
        assertEquals(30, leaves.size());
        for (Placement leaf : leaves) {
            // Distance is the larger of the x and z offsets, so leaves fill at most a 5x5 square
            // around the trunk between y 65 and 67, and only at 67 can a leaf sit over the trunk
            // itself.
            int d = Math.max(Math.abs(leaf.x() - base.x()), Math.abs(leaf.z() - base.z()));
            assertTrue(d <= 2 && leaf.y() >= 65 && leaf.y() <= 67, leaf.toString());
            assertFalse(d == 0 && leaf.y() <= 66, "leaf in the trunk " + leaf);
        }
        // Leaves alone get a trunk of two of their own wood.
        List<Placement> birch = of(plan(recipe(Biome.FOREST, Material.BIRCH_LEAVES, 5)), Material.BIRCH_LOG);
        // Exactly two birch logs in the whole plan, stacked at 64 and 65.
        assertEquals(List.of(64, 65), birch.stream().map(Placement::y).toList());
    }

    @Test
    void itemsStandOnSolidFloorAndLilyPadsOnWater() throws TooSmallException {
        BiomeRecipe r = recipe(Biome.SWAMP, Material.FERN, 3, Material.LILY_PAD, 2);
        r.setWaterCoverage(20);
        List<Placement> plan = plan(r);
        Map<List<Integer>, Material> floor = floor(plan);
        assertEquals(3, of(plan, Material.FERN).size());
        assertEquals(2, of(plan, Material.LILY_PAD).size());
        for (Placement p : plan) {
            // The floor map gives the block each item stands on.
            Material under = floor.get(List.of(p.x(), p.z()));
            if (p.material() == Material.FERN) {
                assertTrue(p.y() == 64 && under.isSolid(), p.toString());
            } else if (p.material() == Material.LILY_PAD) {
                assertTrue(p.y() == 64 && under == Material.WATER, p.toString());
            }
        }
    }

    @Test
    void floodsFromSeventyFivePercentWater() throws TooSmallException {
        BiomeRecipe r = recipe(Biome.OCEAN, Material.LILY_PAD, 2, Material.FERN, 1);
        r.setWaterCoverage(75);
        List<Placement> plan = plan(r);
        // The three standing items keep their cells.
        for (int y = 64; y <= 67; y++) {
            // Water fills four interior levels, 64 to 67, with all 81 cells each, except 81 - 3 =
            // 78 at 64 where the two lily pads and the fern stand.
            assertEquals(y == 64 ? 78 : 81, count(plan, Material.WATER, y), "level " + y);
        }
        // The level under the roof stays dry.
        assertEquals(0, count(plan, Material.WATER, 68));
        // One point less turns flooding off, so 75 is the exact threshold; the recipe is changed
        // in place and planned again.
        r.setWaterCoverage(74);
        assertEquals(0, of(plan(r), Material.WATER).stream().filter(p -> p.y() >= 64).count());
    }

    @Test
    void clearFailsWhereKeepTrims() throws TooSmallException {
        // 100 stone and a tree as tall as the interior fit nowhere in 9x9x5.
        for (BiomeRecipe r : List.of(recipe(Biome.PLAINS, Material.STONE, 100),
                recipe(Biome.PLAINS, Material.OAK_LOG, 5))) {
            assertThrows(TooSmallException.class, () -> plan(r));
        }
        // KEEP lays stone only in the 79 free floor cells and drops the rest.
        List<Placement> keep = plan(recipe(Biome.PLAINS, Material.STONE, 100), Mode.KEEP, Occupancy.EMPTY);
        assertEquals(79, count(keep, Material.STONE, 63));
        // A tree that does not fit is left out whole in KEEP, not cut shorter.
        assertTrue(of(plan(recipe(Biome.PLAINS, Material.OAK_LOG, 5), Mode.KEEP, Occupancy.EMPTY),
                Material.OAK_LOG).isEmpty());
    }

    @Test
    void keepLeavesOccupiedCellsWhereClearClears() throws TooSmallException {
        // The lambda answers false only for (2, 64, 2), so that is the one occupied cell; every
        // other cell reads as free.
        Occupancy world = (x, y, z) -> !(x == 2 && y == 64 && z == 2);
        BiomeRecipe r = recipe(Biome.PLAINS, Material.FERN, 60);
        List<Placement> keep = plan(r, Mode.KEEP, world);
        assertTrue(keep.stream().noneMatch(p -> p.x() == 2 && p.y() == 64 && p.z() == 2));
        // The floor under an occupied cell is only filled where it is air.
        assertTrue(keep.stream().filter(p -> p.x() == 2 && p.y() == 63 && p.z() == 2)
                .allMatch(Placement::onlyIfAir));
        // In KEEP every fern is set only where air is, so none can replace something already
        // standing.
        assertTrue(of(keep, Material.FERN).stream().allMatch(Placement::onlyIfAir));

        List<Placement> clear = plan(r, Mode.CLEAR, world);
        // CLEAR instead empties the occupied cell with an unconditional AIR placement, and sets
        // ferns without the air check.
        assertTrue(clear.contains(new Placement(2, 64, 2, Material.AIR, false, null, false)));
        assertTrue(of(clear, Material.FERN).stream().noneMatch(Placement::onlyIfAir));
    }

    @Test
    void doorHalvesAndHopper() throws TooSmallException {
        // Each door sits in the middle of the wall on its side, one block past the interior's edge
        // at 4.
        Map<BlockFace, List<Integer>> doorCells = Map.of(BlockFace.NORTH, List.of(0, -5), BlockFace.SOUTH,
                List.of(0, 5), BlockFace.WEST, List.of(-5, 0), BlockFace.EAST, List.of(5, 0));
        for (Map.Entry<BlockFace, List<Integer>> e : doorCells.entrySet()) {
            List<Placement> plan = GreenhousePlan.create(recipe(Biome.PLAINS), 0, 64, 0, SIZE, e.getKey(),
                    Mode.CLEAR).getPlacements();
            int x = e.getValue().get(0), z = e.getValue().get(1);
            List<Placement> door = of(plan, Material.OAK_DOOR);
            // The bottom half at 64 and the top half at 65 both face the chosen side; the last
            // flag is true only for the top half.
            assertEquals(List.of(new Placement(x, 64, z, Material.OAK_DOOR, false, e.getKey(), false),
                    new Placement(x, 65, z, Material.OAK_DOOR, false, e.getKey(), true)), door, e.getKey().name());
            // The door comes after the wall glass it replaces.
            assertTrue(plan.indexOf(door.getFirst()) > plan.lastIndexOf(Placement.set(x, 64, z, Material.GLASS)));
        }
        // The hopper sits in the middle of the roof at 69, facing down into the greenhouse.
        assertEquals(List.of(new Placement(0, 69, 0, Material.HOPPER, false, BlockFace.DOWN, false)),
                of(plan(recipe(Biome.PLAINS)), Material.HOPPER));
    }

    @Test
    void biomeStyleChoosesBaseFillerAndDoor() throws TooSmallException {
        Map<Biome, List<Material>> styles = Map.of(
                Biome.DESERT, List.of(Material.SANDSTONE, Material.SAND, Material.JUNGLE_DOOR),
                // A biome the style table lacks is built as a grassy one.
                Biome.JUNGLE, List.of(Material.DIRT, Material.GRASS_BLOCK, Material.OAK_DOOR));
        for (Map.Entry<Biome, List<Material>> e : styles.entrySet()) {
            List<Placement> plan = plan(recipe(e.getKey()));
            List<Material> style = e.getValue();
            // The base layer at 62 covers 11x11 = 121 cells, the interior and the wall ring under
            // it.
            assertEquals(121, count(plan, style.get(0), 62), e.getKey().name());
            // The ring around the floor.
            assertEquals(40, count(plan, style.get(0), 63));
            // The whole floor is a single filler material.
            assertEquals(List.of(style.get(1)), floor(plan).values().stream().distinct().toList());
            // The two door halves use the style's door material.
            assertEquals(2, of(plan, style.get(2)).size());
        }
    }
}
