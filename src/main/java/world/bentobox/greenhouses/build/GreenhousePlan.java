/*
 * Turns a biome recipe, a centre point, a size, a door wall and a mode into an ordered list of
 * block placements without touching the world. The constructor fixes the interior corners and the
 * door cells. plan then appends to the shared placements list in a fixed order: base layer,
 * clearing (CLEAR only), the floor with its tree and standing items, the optional flood, walls,
 * roof, door and hopper. planFloor sets treeCell, treeBlocks and standing, which planTree,
 * planOnTop and planFlood read afterwards. Every shortfall goes through failIfStrict, and
 * defaultSize relies on that by trial-planning ever wider squares.
 */
package world.bentobox.greenhouses.build;

import static org.bukkit.Material.AIR;
import static org.bukkit.Material.CRIMSON_STEM;
import static org.bukkit.Material.GLASS;
import static org.bukkit.Material.HOPPER;
import static org.bukkit.Material.ICE;
import static org.bukkit.Material.LAVA;
import static org.bukkit.Material.LILY_PAD;
import static org.bukkit.Material.OAK_LOG;
import static org.bukkit.Material.SNOW;
import static org.bukkit.Material.WARPED_STEM;
import static org.bukkit.Material.WATER;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.util.BoundingBox;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import world.bentobox.greenhouses.greenhouse.BiomeRecipe;

/**
 * A block plan for one greenhouse: given a {@link BiomeRecipe}, an anchor
 * position and a size it works out a list of {@link Placement}s without
 * touching the world.
 * <p>
 * In {@link Mode#CLEAR} a requirement that does not fit throws a
 * {@link TooSmallException}; in {@link Mode#KEEP} it is trimmed to whatever
 * room is left.
 */
public final class GreenhousePlan {

    /**
     * Tells the plan which blocks of the site are already occupied.
     */
    @FunctionalInterface
    public interface Occupancy {

        /** A world with nothing in it - the build is planned blind. */
        Occupancy EMPTY = (x, y, z) -> true;

        /**
         * @param x x
         * @param y y
         * @param z z
         * @return {@code true} if nothing in the world occupies this block
         */
        boolean isEmpty(int x, int y, int z);
    }

    /**
     * How the plan treats blocks already standing on the site.
     * <ul>
     * <li>{@link #CLEAR} clears the interior and sets every block of the greenhouse; a requirement that
     * does not fit makes the plan fail.</li>
     * <li>{@link #KEEP} places interior blocks only into air and treats occupied interior cells as floor
     * already built; a requirement that does not fit is trimmed or skipped.</li>
     * </ul>
     */
    public enum Mode {
        /** Build around what already stands on the site. */
        KEEP,
        /** Clear the interior and rebuild the greenhouse exactly. */
        CLEAR;

        /**
         * @param s Name of a {@code Mode} value
         * @return the {@link Mode} if recognised, empty if not
         */
        public static Optional<Mode> parse(String s) {
            // Compares without regard to case against each constant name, so "keep" and "KEEP"
            // both give KEEP. A null or unknown string matches nothing, and the result is empty.
            for (Mode m : values()) {
                if (m.name().equalsIgnoreCase(s)) {
                    return Optional.of(m);
                }
            }
            return Optional.empty();
        }
    }

    /** A standard-sized greenhouse: nine-by-nine with five blocks of headroom. */
    public static final int DEFAULT_WIDTH = 9;
    public static final int DEFAULT_HEIGHT = 5;
    /**
     * Size enforces these bounds on width and depth. defaultSize steps by two from DEFAULT_WIDTH,
     * so the widths it tries stay odd: 9, 11, up to 31.
     */
    public static final int MIN_WIDTH = 3;
    public static final int MAX_WIDTH = 31;
    public static final int MIN_HEIGHT = 2;
    public static final int MAX_HEIGHT = 15;

    /**
     * How many blocks of each habitat material are added when the floor does not
     * already have it.
     */
    static final int HABITAT_BLOCKS = 4;

    /**
     * Water coverage, in percent, at or above which the whole interior is flooded.
     */
    public static final int FLOOD_COVERAGE = 75;

    /**
     * The smallest square size, starting at the default width, in which every
     * requirement of the recipe fits in {@link Mode#CLEAR}; the height leaves room
     * for the tree.
     *
     * @param recipe The recipe to size the plot for
     * @return the size that holds every requirement, or the largest size if none does
     */
    public static @NonNull Size defaultSize(@NonNull BiomeRecipe recipe) {
        // The tree needs trunk + 1 levels, and this adds one more. Example: a trunk of 6 gives
        // max(5, 8) = 8. A trunk of 20 is clamped to 15, which can never fit, so the loop falls
        // through to the largest size.
        int height = Math.clamp(Math.max(DEFAULT_HEIGHT, trunkHeight(recipe) + 2), MIN_HEIGHT, MAX_HEIGHT);
        // Each trial plans in CLEAR, where the occupancy is ignored. The anchor (0, 64, 0) and the
        // north door only give the plan a position. The plan itself is thrown away; only whether
        // it threw matters.
        for (int w = DEFAULT_WIDTH; w <= MAX_WIDTH; w += 2) {
            Size s = new Size(w, w, height);
            try {
                create(recipe, 0, 64, 0, s, BlockFace.NORTH, Mode.CLEAR);
                return s;
            } catch (TooSmallException ignored) {
                // Not every requirement fit at this width, so grow and try again.
            }
        }
        // No width held everything. A CLEAR plan made at this size will still throw.
        return new Size(MAX_WIDTH, MAX_WIDTH, height);
    }

    /**
     * Interior width, depth and height of a greenhouse.
     */
    public record Size(int width, int depth, int height) {

        /**
         * Each part is one or two digits, and the whole string must match. CASE_INSENSITIVE lets
         * "9X11" count the same as "9x11".
         */
        private static final Pattern PATTERN = Pattern
                .compile("(\\d{1,2})(?:x(\\d{1,2}))?(?:x(\\d{1,2}))?", Pattern.CASE_INSENSITIVE);

        /**
         * Every Size that exists is within range. Both parse and defaultSize rely on this check to
         * reject sizes.
         */
        public Size {
            if (width < MIN_WIDTH || width > MAX_WIDTH || depth < MIN_WIDTH || depth > MAX_WIDTH) {
                throw new IllegalArgumentException("Width and depth must be " + MIN_WIDTH + " to " + MAX_WIDTH);
            }
            if (height < MIN_HEIGHT || height > MAX_HEIGHT) {
                throw new IllegalArgumentException("Height must be " + MIN_HEIGHT + " to " + MAX_HEIGHT);
            }
        }

        /**
         * @param s text like "9", "9x11" or "9x11x6"
         * @return the size parsed from numbers like "9", "9x11" or "9x11x6"
         */
        public static Optional<Size> parse(String s) {
            Matcher m = PATTERN.matcher(s);
            if (!m.matches()) {
                return Optional.empty();
            }
            int w = Integer.parseInt(m.group(1));
            // Missing parts take defaults: depth copies the width, and height becomes
            // DEFAULT_HEIGHT. So "9x11" gives 9x11x5 and "9" gives 9x9x5.
            int d = m.group(2) == null ? w : Integer.parseInt(m.group(2));
            int h = m.group(3) == null ? DEFAULT_HEIGHT : Integer.parseInt(m.group(3));
            // Text that matches but is out of range, such as "2" or "99", makes the constructor
            // throw. That becomes an empty result here instead of an exception.
            try {
                return Optional.of(new Size(w, d, h));
            } catch (IllegalArgumentException e) {
                return Optional.empty();
            }
        }

        /**
         * Counts interior cells only, without the wall ring. The coverage percentages are taken of
         * this number.
         */
        public int area() {
            return width * depth;
        }

        @Override
        public String toString() {
            return width + "x" + depth + "x" + height;
        }
    }

    /**
     * One block to set.
     *
     * @param x          X co-ordinate
     * @param y          Y co-ordinate, absolute
     * @param z          Z co-ordinate
     * @param material   Material to place
     * @param onlyIfAir  Only places a block if nothing is there already
     * @param facing     Direction the block faces, or {@code null} if not needed
     * @param upper      Whether this is the upper half of a door
     */
    public record Placement(int x, int y, int z, @NonNull Material material, boolean onlyIfAir,
            @Nullable BlockFace facing, boolean upper) {

        /**
         * A placement that always replaces what is there, with no facing.
         */
        static Placement set(int x, int y, int z, Material m) {
            return new Placement(x, y, z, m, false, null, false);
        }

        /**
         * A placement that only fills air, used where KEEP must leave existing blocks alone.
         */
        static Placement fillAir(int x, int y, int z, Material m) {
            return new Placement(x, y, z, m, true, null, false);
        }
    }

    /**
     * Thrown when a requirement does not fit in the planned greenhouse.
     */
    public static class TooSmallException extends Exception {

        private static final long serialVersionUID = 1L;

        TooSmallException(String message) {
            super(message);
        }
    }

    /**
     * One column of the plot, identified by its x and z; records give it value equality for the
     * sets and maps.
     */
    private record Cell(int x, int z) {
    }

    @FunctionalInterface
    private interface CellAction {
        /**
         * Declared to throw so the cell loops can pass TooSmallException out of a lambda.
         */
        void accept(int x, int z) throws TooSmallException;
    }

    /**
     * Appended to throughout planning and never cleared. One position can get several entries, for
     * example AIR from clearing and later a log.
     */
    private final List<Placement> placements = new ArrayList<>();

    private final Size size;
    private final Mode mode;
    /**
     * x0 and z0 are the lowest interior coordinates; maxX and maxZ are derived from them.
     */
    private final int x0, z0;
    private final int anchorY, anchorX, anchorZ;
    private final BlockFace doorWall;
    /**
     * doorCell lies in the wall ring, outside the interior. doorFront is the interior cell just
     * inside it. Both sit on the anchor's x or z line.
     */
    private final Cell doorCell;
    private final Cell doorFront;
    private final Cell centre;

    /**
     * Stays null when the recipe has no tree or no column fits. planTree, addSpot and planOnTop
     * all compare against it.
     */
    @Nullable
    private Cell treeCell;
    /**
     * Holds trunk and leaf positions as lists, which compare by value, so planFlood can skip them
     * with contains.
     */
    private final Set<List<Integer>> treeBlocks = new HashSet<>();
    /** The cells planOnTop puts standing items on, which planFlood leaves to them. */
    private final Set<Cell> standing = new HashSet<>();

    /**
     * What the world already holds, queried only by {@link Mode#KEEP}: mode
     * {@code CLEAR} builds over nothing, so {@link Occupancy#EMPTY} keeps it blind.
     */
    private final Occupancy world;

    private GreenhousePlan(int ax, int ay, int az, Size size, BlockFace doorWall, Mode mode, Occupancy world) {
        this.size = size;
        this.mode = mode;
        // CLEAR clears the interior, so it plans as if the world were empty.
        this.world = mode == Mode.CLEAR ? Occupancy.EMPTY : world;
        anchorX = ax;
        anchorY = ay;
        anchorZ = az;
        // Centres the interior on the anchor. With width 9, x0 = ax - 4 and maxX = ax + 4. With
        // width 10, (10 - 1) / 2 = 4, so the extra column lands on the high side at ax + 5.
        x0 = ax - (size.width() - 1) / 2;
        z0 = az - (size.depth() - 1) / 2;
        this.doorWall = doorWall;
        centre = new Cell(ax, az);

        // x0 and z0 are assigned above because maxX and maxZ read them here. Any face other than
        // the four walls, such as UP, is rejected.
        switch (doorWall) {
            case NORTH -> {
                doorCell = new Cell(ax, z0 - 1);
                doorFront = new Cell(ax, z0);
            }
            case SOUTH -> {
                doorCell = new Cell(ax, maxZ() + 1);
                doorFront = new Cell(ax, maxZ());
            }
            case WEST -> {
                doorCell = new Cell(x0 - 1, az);
                doorFront = new Cell(x0, az);
            }
            case EAST -> {
                doorCell = new Cell(maxX() + 1, az);
                doorFront = new Cell(maxX(), az);
            }
            default -> throw new IllegalArgumentException("The door must be in a NORTH, SOUTH, EAST or WEST wall");
        }
    }

    /**
     * Plans a greenhouse at (ax, ay, az), with ay the level players stand at
     * inside, on a site treated as empty.
     *
     * @param recipe  The recipe to plan
     * @param ax      The X co-ordinate of the centre
     * @param ay      Level that players would stand inside
     * @param az      The Z co-ordinate of the centre
     * @param size    Footprint of the enclosure
     * @param doorWall Wall that holds the door
     * @param mode     Mode to construct the Greenhouse
     * @return the plan
     * @throws TooSmallException in {@link Mode#CLEAR} if a requirement does not fit
     */
    public static @NonNull GreenhousePlan create(@NonNull BiomeRecipe recipe,
            int ax, int ay, int az,
            @NonNull Size size, @NonNull BlockFace doorWall,
            @NonNull Mode mode) throws TooSmallException {
        // Without an occupancy the site reads as empty, so KEEP behaves like a plan on a bare
        // site.
        return create(recipe, ax, ay, az, size, doorWall, mode, Occupancy.EMPTY);
    }

    /**
     * Plans a greenhouse at (ax, ay, az), with ay the level players stand at
     * inside, reading what the site already holds from {@code world}. Only
     * {@link Mode#KEEP} uses the occupancy.
     *
     * @param recipe  The recipe to plan
     * @param ax      The X co-ordinate of the centre
     * @param ay      Level that players would stand inside
     * @param az      The Z co-ordinate of the centre
     * @param size    Footprint of the enclosure
     * @param doorWall Wall that holds the door
     * @param mode     Mode to construct the Greenhouse
     * @param world    What the site already holds
     * @return the plan
     * @throws TooSmallException in {@link Mode#CLEAR} if a requirement does not fit
     */
    public static @NonNull GreenhousePlan create(@NonNull BiomeRecipe recipe,
            int ax, int ay, int az,
            @NonNull Size size, @NonNull BlockFace doorWall, @NonNull Mode mode,
            @NonNull Occupancy world) throws TooSmallException {
        GreenhousePlan plan = new GreenhousePlan(ax, ay, az, size, doorWall, mode, world);
        // All placements are made here. A TooSmallException escapes before any plan is returned.
        plan.plan(recipe);
        return plan;
    }

    private void plan(BiomeRecipe recipe) throws TooSmallException {
        BiomeStyle style = BiomeStyle.of(recipe.getBiome());
        // Floor blocks sit one below standing level, and the base layer one below that, at anchorY
        // - 2.
        int floorY = anchorY - 1;
        int roofY = getRoofY();

        // A base layer under the whole footprint, placed only into air.
        forFootprint((x, z) -> placements.add(Placement.fillAir(x, floorY - 1, z, style.getBase())));

        // Under CLEAR the interior is cleared first; under KEEP the blocks already
        // there stay.
        if (mode == Mode.CLEAR) {
            // Clears every interior level from standing height up to just under the roof. The wall
            // ring is not cleared.
            for (int y = anchorY; y < roofY; y++) {
                for (int x = x0; x <= maxX(); x++) {
                    for (int z = z0; z <= maxZ(); z++) {
                        placements.add(Placement.set(x, y, z, AIR));
                    }
                }
            }
        }

        // Must come before planFlood, because the flood skips the treeBlocks and standing items
        // filled in here.
        planFloor(recipe, style, floorY);
        // Example: a coverage of 75 or more floods the interior; 74 leaves the water to the floor
        // cells alone.
        if (recipe.getWaterCoverage() >= FLOOD_COVERAGE) {
            planFlood();
        }

        // A ring of base blocks at floor level, glass walls and a glass roof.
        forRing((x, z) -> placements
                .add(mode == Mode.CLEAR
                        ? Placement.set(x, floorY, z, style.getBase())
                        : Placement.fillAir(x, floorY, z, style.getBase())));
        // Wall glass is always set, never fill-only, even in KEEP. Only the floor-level ring
        // respects existing blocks.
        for (int y = anchorY; y < roofY; y++) {
            // An effectively final copy of the loop variable, so the lambda can capture it.
            int yy = y;
            forRing((x, z) -> placements.add(Placement.set(x, yy, z, GLASS)));
        }
        // The roof spans the whole footprint, wall ring included, at roofY.
        forFootprint((x, z) -> placements.add(Placement.set(x, roofY, z, GLASS)));

        // The two halves of the door.
        placements.add(new Placement(doorCell.x(), anchorY, doorCell.z(), style.getDoor(), false, doorWall, false));
        // The upper half goes one block above the lower half and is flagged upper. Both face the
        // door wall. These entries come after the wall glass at the same cell.
        placements.add(new Placement(doorCell.x(), anchorY + 1, doorCell.z(), style.getDoor(), false, doorWall, true));

        // A hopper in the centre of the roof, facing down.
        placements.add(new Placement(anchorX, roofY, anchorZ, HOPPER, false, BlockFace.DOWN, false));
    }

    private void planFloor(BiomeRecipe recipe, BiomeStyle style, int floorY) throws TooSmallException {
        Map<Material, Integer> required = recipe.getRequiredBlocks();
        int area = size.area();

        // The centre and the cell inside the door are kept out of the pool. They get the filler
        // rather than water, lava or requirements.
        Set<Cell> reserved = new HashSet<>(List.of(centre, doorFront));
        // Interior cells already occupied at standing level count as floor already built.
        Set<Cell> kept = new HashSet<>();
        // In CLEAR the occupancy is EMPTY, so nothing counts as kept and every cell is planned.
        forInterior((x, z) -> {
            if (!world.isEmpty(x, anchorY, z)) {
                kept.add(new Cell(x, z));
            }
        });
        // A reserved cell that is already occupied is treated like any other kept cell. It gets
        // fill-only filler, not a set block.
        reserved.removeAll(kept);

        // The logs and leaves the recipe asks for make the tree.
        List<Material> logs = required.keySet().stream().filter(GreenhousePlan::isLog).toList();
        // The log and leaf lists follow the iteration order of the recipe's map. planTree stacks
        // the trunk and canopy in that order.
        List<Material> leaves = required.keySet().stream().filter(GreenhousePlan::isLeaves).toList();

        // The tree needs a free column one block taller than its trunk; without one,
        // CLEAR fails and KEEP plans no tree.
        int trunk = trunkHeight(recipe);
        if (trunk > 0) {
            // Example: height 5 with a trunk of 5 needs 6 levels, which is more than 5, so there
            // is no tree.
            treeCell = trunk + 1 > size.height() ? null
                    : pickTreeCell(trunk, kept);
            if (treeCell == null) {
                // In KEEP this returns normally and treeCell stays null. The logs and leaves are
                // then never placed, because the requirement loop skips them too.
                failIfStrict("No room for a tree " + (trunk + 1) + " blocks tall");
            } else {
                reserved.add(treeCell);
            }
        }

        // Free floor cells, farthest from the door first.
        List<Cell> pool = new ArrayList<>();
        forInterior((x, z) -> {
            Cell c = new Cell(x, z);
            if (!reserved.contains(c) && !kept.contains(c)) {
                pool.add(c);
            }
        });
        // Sorts by Chebyshev distance from doorFront, farthest first, then by x and z so the order
        // is fixed. Cells taken early, such as coverage water, end up far from the door.
        pool.sort(Comparator.comparingInt((Cell c) -> -distance(c, doorFront))
                .thenComparingInt(Cell::x).thenComparingInt(Cell::z));

        // Keeps insertion order. planOnTop scans it in this order, so reserved cells come first,
        // then coverage, then requirements, then filler.
        Map<Cell, Material> floor = new LinkedHashMap<>();

        // Reserved cells get the filler; occupied cells get it only where there is air.
        Material filler = pickFiller(recipe, style);
        // Reserved cells are added first. The habitat check below then sees the filler as already
        // in the floor.
        reserved.forEach(c -> floor.put(c, filler));
        kept.forEach(c -> placements.add(Placement.fillAir(c.x(), floorY, c.z(), filler)));

        // Example: 30 percent water on a 9x9 interior is ceil(24.3) = 25 cells. The cells come out
        // of the pool in the order water, ice, lava.
        take(pool, floor, WATER, coverageBlocks(recipe.getWaterCoverage(), area));
        take(pool, floor, ICE, coverageBlocks(recipe.getIceCoverage(), area));
        take(pool, floor, LAVA, coverageBlocks(recipe.getLavaCoverage(), area));

        // Required floor blocks are laid in the floor, the other requirements stand
        // on top of it; habitat materials the floor lacks are added the same way.
        Map<Material, Integer> onTop = new LinkedHashMap<>();
        for (Map.Entry<Material, Integer> e : required.entrySet()) {
            Material m = e.getKey();
            if (isLog(m) || isLeaves(m)) {
                continue; // placed as the tree instead
            }
            if (isFloorBlock(m)) {
                take(pool, floor, m, e.getValue());
            } else {
                // Non-floor requirements wait in onTop until the floor is known. planOnTop then
                // places them on solid cells or water.
                onTop.merge(m, e.getValue(), Integer::sum);
            }
        }
        Set<Material> habitat = EnumSet.noneOf(Material.class);
        habitat.addAll(recipe.getPlantGrowOn());
        habitat.addAll(recipe.getMobSpawnOn());
        for (Material m : habitat) {
            // Skip fluids, air, tree blocks, the filler and materials already in the floor.
            if (m == WATER || m == LAVA || m.isAir() || floor.containsValue(m)
                    || isLog(m) || isLeaves(m) || m == filler) {
                continue;
            }
            if (isFloorBlock(m)) {
                // Takes up to four cells but always leaves at least one in the pool, so this take
                // never falls short. With 3 pool cells it takes 2; with an empty pool it takes 0.
                take(pool, floor, m, Math.min(HABITAT_BLOCKS, Math.max(0, pool.size() - 1)));
            } else {
                // putIfAbsent lets a count set by the recipe's requirements win over the habitat
                // default.
                onTop.putIfAbsent(m, HABITAT_BLOCKS);
            }
        }
        // Whatever the pool still holds becomes filler, so every interior cell except kept ones
        // gets a floor block.
        pool.forEach(c -> floor.put(c, filler));

        // Floor cells are always set here, even in KEEP. Kept cells got their fill-only filler
        // earlier.
        floor.forEach((c, m) -> placements.add(Placement.set(c.x(), floorY, c.z(), m)));

        if (treeCell != null) {
            // trunk > 0 whenever treeCell is set, so the trunk height used here is the one the
            // cell was chosen for.
            planTree(logs, leaves, required, trunk);
        }
        // Runs after the tree so the tree column is known when solid cells are picked.
        planOnTop(onTop, floor);
    }

    /**
     * The trunk from the required logs, padded up to the trunk height, then the
     * leaves around it.
     */
    private void planTree(List<Material> logs, List<Material> leaves, Map<Material, Integer> required, int trunk)
            throws TooSmallException {
        List<Material> trunkBlocks = new ArrayList<>();
        // Every required log goes into the trunk. Since trunkHeight is at least the log total,
        // padding only happens when the leaves demand two blocks.
        logs.forEach(l -> trunkBlocks.addAll(Collections.nCopies(required.get(l), l)));
        // A tree without logs only exists when there are leaves, so getFirst on leaves cannot be
        // reached empty. Example: one OAK_LOG plus leaves pads the trunk to two OAK_LOGs.
        Material pad = logs.isEmpty() ? logFor(leaves.getFirst()) : logs.getFirst();
        while (trunkBlocks.size() < trunk) {
            trunkBlocks.add(pad);
        }
        for (int i = 0; i < trunkBlocks.size(); i++) {
            // The trunk rises from standing level, one block per level, in the order the list
            // holds.
            placeInside(treeCell.x(), anchorY + i, treeCell.z(), trunkBlocks.get(i));
            treeBlocks.add(List.of(treeCell.x(), anchorY + i, treeCell.z()));
        }

        List<Material> canopy = new ArrayList<>();
        leaves.forEach(l -> canopy.addAll(Collections.nCopies(required.get(l), l)));
        if (canopy.isEmpty()) {
            return;
        }
        // Spots are worked out after the trunk is planned and never include the trunk column.
        List<int[]> spots = canopySpots(trunk);
        if (spots.size() < canopy.size()) {
            // KEEP places as many leaves as there is room for.
            failIfStrict("No room for " + canopy.size() + " leaves");
        }
        // Places leaves in spot order, so the inner ring fills before the outer one. In KEEP the
        // list is cut short at whichever of the two lists is shorter.
        for (int i = 0; i < Math.min(canopy.size(), spots.size()); i++) {
            int[] s = spots.get(i);
            placeInside(s[0], s[1], s[2], canopy.get(i));
            treeBlocks.add(List.of(s[0], s[1], s[2]));
        }
    }

    /**
     * Spots for leaves: one above the trunk, then the rings at distance one and
     * two around it, from one above the trunk top down to one below it.
     */
    private List<int[]> canopySpots(int trunk) {
        List<int[]> spots = new ArrayList<>();
        // top is the level of the highest trunk block.
        int top = anchorY + trunk - 1;
        int tx = treeCell.x(), tz = treeCell.z();
        addSpot(spots, tx, top + 1, tz);
        for (int r = 1; r <= 2; r++) {
            // Runs from one above the top down to one below it, but never below anchorY + 1. With
            // a trunk of 2 this gives two layers, and with 3 or more it gives three. That means at
            // most 1 + 8 * 3 + 16 * 3 = 73 spots.
            for (int y = top + 1; y >= Math.max(anchorY + 1, top - 1); y--) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Keeps only the square shell at Chebyshev distance r: 8 cells for r = 1
                        // and 16 for r = 2.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == r) {
                            addSpot(spots, tx + dx, y, tz + dz);
                        }
                    }
                }
            }
        }
        return spots;
    }

    private void addSpot(List<int[]> spots, int x, int y, int z) {
        Cell c = new Cell(x, z);
        // A spot must be inside the interior and below the roof. Spots outside are dropped rather
        // than moved.
        boolean inside = x >= x0 && x <= maxX() && z >= z0 && z <= maxZ()
                && y >= anchorY && y < getRoofY();
        // The centre and the cell in front of the door stay free up to head height.
        boolean inTheWay = (c.equals(centre) || c.equals(doorFront)) && y <= anchorY + 1;
        // In KEEP, an occupied block is skipped, which shortens the canopy.
        if (inside && !inTheWay && !c.equals(treeCell) && world.isEmpty(x, y, z)) {
            spots.add(new int[] { x, y, z });
        }
    }

    /**
     * Places the requirements that stand on the floor: lily pads on water, the
     * rest on free solid floor cells.
     */
    private void planOnTop(Map<Material, Integer> onTop, Map<Cell, Material> floor) throws TooSmallException {
        if (onTop.isEmpty()) {
            return;
        }
        List<Cell> solid = new ArrayList<>();
        List<Cell> water = new ArrayList<>();
        // A cell qualifies only if its floor is solid, it is not the centre, the door cell or the
        // tree cell, and the standing block above it is empty. In CLEAR that last test always
        // passes.
        floor.forEach((c, m) -> {
            if (m == WATER) {
                water.add(c);
            } else if (m.isSolid() && !c.equals(centre) && !c.equals(doorFront) && !c.equals(treeCell)
                    && world.isEmpty(c.x(), anchorY, c.z())) {
                solid.add(c);
            }
        });
        for (Map.Entry<Material, Integer> e : onTop.entrySet()) {
            // Lily pads go only on water-floor cells, one level up at standing height. Everything
            // else goes on solid cells.
            List<Cell> where = e.getKey() == LILY_PAD ? water : solid;
            if (where.size() < e.getValue()) {
                failIfStrict("No room for " + e.getValue() + " " + e.getKey());
            }
            for (int n = Math.min(e.getValue(), where.size()); n > 0; n--) {
                // Taking cells from the shared lists means no two items land on the same cell.
                Cell c = where.removeFirst();
                placeInside(c.x(), anchorY, c.z(), e.getKey());
                standing.add(c);
            }
        }
    }

    /**
     * Puts the material on the next {@code count} free floor cells; if too few are
     * left, CLEAR fails and KEEP uses the cells that remain.
     */
    private void take(List<Cell> pool, Map<Cell, Material> floor, Material m, int count) throws TooSmallException {
        // In CLEAR the shortfall throws. In KEEP, failIfStrict returns and the count is cut to the
        // cells that are left.
        if (count > pool.size()) {
            failIfStrict("Needs " + count + " " + m.name().toLowerCase(Locale.ENGLISH)
                    + " but only " + pool.size() + " floor spots are left");
            count = pool.size();
        }
        for (int i = 0; i < count; i++) {
            // removeFirst hands out the cells farthest from the door first.
            floor.put(pool.removeFirst(), m);
        }
    }

    /**
     * The cell for the tree: a free column not next to the centre and not in front
     * of the door, preferring cells away from the walls and far from the door.
     * Returns {@code null} if there is none.
     */
    @Nullable
    private Cell pickTreeCell(int trunk, Set<Cell> kept) {
        Cell best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int x = x0; x <= maxX(); x++) {
            for (int z = z0; z <= maxZ(); z++) {
                Cell c = new Cell(x, z);
                // The whole 3x3 around the centre is excluded. In a 3x3 interior that is every
                // cell, so there is never a tree there.
                if (distance(c, centre) <= 1 || c.equals(doorFront) || kept.contains(c)
                        || !columnEmpty(x, z, trunk + 1)) {
                    continue;
                }
                boolean inFromWalls = x > x0 && x < maxX() && z > z0 && z < maxZ();
                // The bonus of 100 beats any distance term, since 2 * 30 is at most 60, so a cell
                // away from the walls always wins. Example: with a 9x9 interior, centre (0,0) and
                // a north door, doorFront is (0,-4). Cell (-3,3) scores 2 * 7 + 100 - 3 = 111. The
                // strict > keeps the first such cell found in x-then-z order.
                int score = distance(c, doorFront) * 2 + (inFromWalls ? 100 : 0) - distance(c, centre);
                if (score > bestScore) {
                    bestScore = score;
                    best = c;
                }
            }
        }
        return best;
    }

    /**
     * The floor block for cells with nothing else: the first floor block plants
     * grow on, else the first one mobs spawn on, else the biome's own filler.
     */
    private Material pickFiller(BiomeRecipe recipe, BiomeStyle style) {
        // Takes the first floor-capable material in each collection's iteration order. The style's
        // filler is the fallback.
        return recipe.getPlantGrowOn().stream().filter(GreenhousePlan::isFloorBlock).findFirst()
                .or(() -> recipe.getMobSpawnOn().stream().filter(GreenhousePlan::isFloorBlock).findFirst())
                .orElse(style.getFiller());
    }

    /**
     * Fills the interior with water around the tree and the standing items,
     * leaving the layer just under the roof dry.
     */
    private void planFlood() {
        // With height 5, water fills anchorY through anchorY + 3. Only the level just under the
        // roof stays dry.
        for (int y = anchorY; y < getRoofY() - 1; y++) {
            for (int x = x0; x <= maxX(); x++) {
                for (int z = z0; z <= maxZ(); z++) {
                    if (!treeBlocks.contains(List.of(x, y, z))
                            && !(y == anchorY && standing.contains(new Cell(x, z)))) {
                        placeInside(x, y, z, WATER);
                    }
                }
            }
        }
    }

    /**
     * CLEAR sets the block, KEEP only fills air.
     */
    private void placeInside(int x, int y, int z, Material m) {
        // Every interior block other than the floor goes through here, so the CLEAR versus KEEP
        // choice is made in one place.
        placements.add(mode == Mode.CLEAR ? Placement.set(x, y, z, m) : Placement.fillAir(x, y, z, m));
    }

    /**
     * Whether the column from standing level up to {@code height} blocks, below
     * the roof, is empty.
     */
    private boolean columnEmpty(int x, int z, int height) {
        // Also stops at the roof, so a column taller than the interior is checked only up to roofY
        // - 1.
        for (int y = anchorY; y < anchorY + height && y < getRoofY(); y++) {
            if (!world.isEmpty(x, y, z)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws in CLEAR; under KEEP the plan carries on with what fits.
     */
    private void failIfStrict(String message) throws TooSmallException {
        // Returns normally in KEEP. Every caller then has to cut its own count down to what fits.
        if (mode == Mode.CLEAR) {
            throw new TooSmallException(message);
        }
    }

    /**
     * The height the trunk needs: every log the recipe asks for stacked up, at
     * least two blocks when it asks for leaves, or none when it asks for neither.
     */
    static int trunkHeight(BiomeRecipe recipe) {
        Map<Material, Integer> required = recipe.getRequiredBlocks();
        int logs = required.entrySet().stream().filter(e -> isLog(e.getKey())).mapToInt(Map.Entry::getValue).sum();
        boolean hasLeaves = required.keySet().stream().anyMatch(GreenhousePlan::isLeaves);
        // Example: 3 OAK_LOG and 2 BIRCH_LOG give 5. Leaves alone give 2. One log plus leaves
        // gives max(1, 2) = 2.
        return Math.max(logs, hasLeaves ? 2 : 0);
    }

    /** The blocks `coverage`% of an `area` footprint is worth, rounded up. */
    static int coverageBlocks(int coverage, int area) {
        // Rounds up so any positive coverage gives at least one block. Example: 1 percent of 9
        // cells is ceil(0.09) = 1. Zero or negative coverage gives 0.
        return coverage <= 0 ? 0 : (int) Math.ceil(coverage * area / 100.0);
    }

    static boolean isLog(Material m) {
        String n = m.name();
        // Matches on the name's suffix alone, so any material whose name ends this way counts as a
        // log.
        return n.endsWith("_LOG") || n.endsWith("_STEM") || n.endsWith("_WOOD") || n.endsWith("_HYPHAE");
    }

    static boolean isLeaves(Material m) {
        String n = m.name();
        // The _WART_BLOCK suffix makes NETHER_WART_BLOCK and WARPED_WART_BLOCK count as leaves.
        return n.endsWith("_LEAVES") || n.endsWith("_WART_BLOCK");
    }

    /** Whether the material can be laid in the floor: a solid block that is neither snow nor a carpet. */
    static boolean isFloorBlock(Material m) {
        return m.isBlock() && m.isSolid() && m != SNOW && !m.name().endsWith("_CARPET");
    }

    /** The log matching a leaf block, a stem for wart blocks, oak if there is no match. */
    static Material logFor(Material leaves) {
        String n = leaves.name();
        if (n.endsWith("_WART_BLOCK")) {
            // Any wart block whose name does not start with WARPED, such as NETHER_WART_BLOCK,
            // gets CRIMSON_STEM.
            return n.startsWith("WARPED") ? WARPED_STEM : CRIMSON_STEM;
        }
        // OAK_LEAVES becomes OAK_LOG. A name that does not resolve to a material falls back to
        // OAK_LOG.
        Material log = Material.matchMaterial(n.replace("_LEAVES", "_LOG"));
        return log == null ? OAK_LOG : log;
    }

    /**
     * Chebyshev distance between two cells.
     */
    private static int distance(Cell a, Cell b) {
        // Example: (0,0) to (3,-7) is max(3, 7) = 7.
        return Math.max(Math.abs(a.x() - b.x()), Math.abs(a.z() - b.z()));
    }

    private void forInterior(CellAction a) throws TooSmallException {
        for (int x = x0; x <= maxX(); x++) {
            for (int z = z0; z <= maxZ(); z++) {
                a.accept(x, z);
            }
        }
    }

    private void forFootprint(CellAction a) throws TooSmallException {
        // Includes the wall ring. A 9x9 interior gives 11x11 = 121 cells.
        for (int x = x0 - 1; x <= maxX() + 1; x++) {
            for (int z = z0 - 1; z <= maxZ() + 1; z++) {
                a.accept(x, z);
            }
        }
    }

    private void forRing(CellAction a) throws TooSmallException {
        for (int x = x0 - 1; x <= maxX() + 1; x++) {
            for (int z = z0 - 1; z <= maxZ() + 1; z++) {
                // Keeps only cells outside the interior. For a 9x9 interior that is 121 - 81 = 40
                // ring cells.
                if (x < x0 || x > maxX() || z < z0 || z > maxZ()) {
                    a.accept(x, z);
                }
            }
        }
    }

    private int maxX() {
        return x0 + size.width() - 1;
    }

    private int maxZ() {
        return z0 + size.depth() - 1;
    }

    public @NonNull List<Placement> getPlacements() {
        // A read-only view of the live list, which is complete once create returns.
        return Collections.unmodifiableList(placements);
    }

    public @NonNull BoundingBox getBounds() {
        // Block corners are whole numbers, so the maxima get one added to cover the last block.
        // The box runs from the base layer at anchorY - 2 up through the roof block.
        return new BoundingBox(x0 - 1.0, anchorY - 2.0, z0 - 1.0, maxX() + 2.0, getRoofY() + 1.0, maxZ() + 2.0);
    }

    public int getRoofY() {
        // The interior air runs from anchorY to roofY - 1, which is height levels in all.
        return anchorY + size.height();
    }

    public int getFloorY() {
        return anchorY - 1;
    }

    /**
     * The size that this plan was constructed with
     *
     * @return The size of the Greenhouse
     */
    public @NonNull Size getSize() {
        return size;
    }

    /**
     * The mode that this plan was constructed with
     *
     * @return The Mode
     */
    public @NonNull Mode getMode() {
        return mode;
    }

    /**
     * Returns the outermost north-west and south-east blocks of the footprint
     * from the Greenhouse.
     *
     * @return is shaped {@code [minX, minZ, maxX, maxZ]}
     */
    public int[] getCorners() {
        // All four values are inclusive block coordinates of the wall ring, not of the interior.
        return new int[] { x0 - 1, z0 - 1, maxX() + 1, maxZ() + 1 };
    }
}
