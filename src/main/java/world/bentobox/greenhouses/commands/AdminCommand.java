/*
 * The admin command /ghadmin and its subcommands, each behind its own permission
 * greenhouses.admin.<label>. recipes opens the recipe editor's list and browse the greenhouse
 * browser; tp, verify, info and delete act on one greenhouse by its full id, as the browser calls
 * them; build plans a greenhouse for a recipe around the player and sets its blocks in the world.
 */
package world.bentobox.greenhouses.commands;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.util.BoundingBox;

import world.bentobox.bentobox.api.commands.CompositeCommand;
import world.bentobox.bentobox.api.user.User;
import world.bentobox.bentobox.util.Util;
import world.bentobox.greenhouses.Greenhouses;
import world.bentobox.greenhouses.build.GreenhousePlan;
import world.bentobox.greenhouses.data.Greenhouse;
import world.bentobox.greenhouses.greenhouse.BiomeRecipe;
import world.bentobox.greenhouses.managers.GreenhouseManager;
import world.bentobox.greenhouses.ui.admin.AdminUtil;
import world.bentobox.greenhouses.ui.admin.GreenhouseBrowser;
import world.bentobox.greenhouses.ui.admin.editor.RecipeEditor;

/**
 * {@code /ghadmin}: the admin's recipe editor, greenhouse browser and greenhouse tools.
 */
public class AdminCommand extends CompositeCommand {

    private static final String PREFIX = "greenhouses.commands.admin.";
    private static final String UNKNOWN_ID = PREFIX + "errors.unknown-id";
    private static final String ID = "[id]";

    public AdminCommand(Greenhouses addon) {
        super(addon, "ghadmin");
    }

    @Override
    public void setup() {
        setPermission("greenhouses.admin");
        new Sub(this, "recipes", (user, args) -> new RecipeEditor(addon(), user).openList());
        new Sub(this, "browse", (user, args) -> new GreenhouseBrowser(this, user, user::closeInventory).open(0));
        new Sub(this, "tp", this::tp);
        new Sub(this, "verify", this::verify);
        new Sub(this, "info", this::info);
        new Sub(this, "delete", this::delete);
        new Sub(this, "build", this::build);
    }

    /** Without a subcommand: names the subcommands the user may run. */
    @Override
    public boolean execute(User user, String label, List<String> args) {
        user.sendMessage(PREFIX + "help", "[label]", label, "[commands]", String.join(", ", getSubCommands().values()
                .stream().filter(c -> user.hasPermission(c.getPermission())).map(CompositeCommand::getLabel).toList()));
        return true;
    }

    private Greenhouses addon() {
        return (Greenhouses) getAddon();
    }

    /** The greenhouse whose full id is the first argument; a missing or unknown id is answered. */
    private Optional<Greenhouse> find(User user, List<String> args, boolean loadedOnly) {
        String id = args.isEmpty() ? "" : args.getFirst();
        GreenhouseManager manager = addon().getManager();
        Optional<Greenhouse> gh = manager.getById(id)
                .filter(g -> !loadedOnly || manager.getMap().getGreenhouses().contains(g));
        if (gh.isEmpty()) {
            user.sendMessage(UNKNOWN_ID, ID, id);
        }
        return gh;
    }

    private void tp(User user, List<String> args) {
        find(user, args, false).ifPresent(gh -> {
            if (gh.getLocation().getWorld() == null) {
                user.sendMessage(PREFIX + "errors.no-world", "[world]", gh.getWorldName());
                return;
            }
            user.getPlayer().teleport(gh.getLocation());
            user.sendMessage(PREFIX + "tp.success", ID, AdminUtil.shortId(gh), "[xyz]", AdminUtil.xyz(gh));
        });
    }

    /** Checks a loaded greenhouse in the world, stores the result as its broken flag and reports it. */
    private void verify(User user, List<String> args) {
        find(user, args, true).ifPresent(gh -> {
            List<String> problems = problems(gh);
            gh.setBroken(!problems.isEmpty());
            addon().getManager().save(gh);
            user.sendMessage(PREFIX + (problems.isEmpty() ? "verify.ok" : "verify.broken"), ID, AdminUtil.shortId(gh));
            problems.forEach(p -> user.sendMessage(PREFIX + "verify.problem", "[problem]", p));
        });
    }

    /**
     * What is wrong with a loaded greenhouse in its world: each gap in its walls and roof, each
     * required block it holds too few of, and each floor coverage its recipe wants and the floor
     * lacks.
     */
    private static List<String> problems(Greenhouse gh) {
        BiomeRecipe recipe = gh.getBiomeRecipe();
        World world = gh.getLocation().getWorld();
        // The bounds take in the wall ring, the base layer under the floor and the roof, each
        // maximum one past the last block.
        BoundingBox b = gh.getBounds();
        int minX = (int) b.getMinX(), maxX = (int) b.getMaxX() - 1;
        int minZ = (int) b.getMinZ(), maxZ = (int) b.getMaxZ() - 1;
        int floorY = (int) b.getMinY() + 1, roofY = (int) b.getMaxY() - 1;
        List<String> gaps = new ArrayList<>();
        Map<Material, Integer> inside = new EnumMap<>(Material.class);
        Map<Material, Integer> floor = new EnumMap<>(Material.class);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                boolean wall = x == minX || x == maxX || z == minZ || z == maxZ;
                for (int y = floorY; y <= roofY; y++) {
                    Material m = world.getBlockAt(x, y, z).getType();
                    if (wall || y == roofY) {
                        // The ring at floor level is the base, not the wall.
                        if (y > floorY && m.isAir()) {
                            gaps.add(x + ", " + y + ", " + z);
                        }
                    } else {
                        inside.merge(m, 1, Integer::sum);
                        if (y == floorY) {
                            floor.merge(m, 1, Integer::sum);
                        }
                    }
                }
            }
        }
        List<String> problems = new ArrayList<>();
        if (!gaps.isEmpty()) {
            problems.add("Gaps in the walls or roof: " + gaps.size() + ", the first at " + gaps.getFirst());
        }
        recipe.getRequiredBlocks().forEach((m, n) -> {
            if (inside.getOrDefault(m, 0) < n) {
                problems.add("Needs " + n + " " + Util.prettifyText(m.name()) + " but has " + inside.getOrDefault(m, 0));
            }
        });
        int area = (maxX - minX - 1) * (maxZ - minZ - 1);
        coverage(problems, "Water", floor.getOrDefault(Material.WATER, 0), recipe.getWaterCoverage(), area);
        coverage(problems, "Lava", floor.getOrDefault(Material.LAVA, 0), recipe.getLavaCoverage(), area);
        coverage(problems, "Ice", floor.getOrDefault(Material.ICE, 0), recipe.getIceCoverage(), area);
        return problems;
    }

    /** A coverage below 0 is not checked, 0 wants none of it, more wants at least that percentage. */
    private static void coverage(List<String> problems, String what, int blocks, int coverage, int area) {
        if (coverage == 0 && blocks > 0) {
            problems.add(what + " covers part of the floor, where the recipe wants none");
        } else if (coverage > 0 && blocks * 100 < coverage * area) {
            problems.add(what + " covers " + blocks * 100 / area + "% of the floor, where the recipe wants at least "
                    + coverage + "%");
        }
    }

    private void info(User user, List<String> args) {
        find(user, args, false).ifPresent(gh -> {
            BiomeRecipe recipe = gh.getBiomeRecipe();
            String status = addon().getManager().getUnloaded().stream().filter(u -> u.greenhouse() == gh).findFirst()
                    .map(u -> user.getTranslation("greenhouses.browser.unloaded", "[reason]", u.reason().name()))
                    .orElseGet(() -> user.getTranslation(gh.isBroken() ? "greenhouses.browser.broken"
                            : "greenhouses.browser.ok"));
            user.sendMessage(PREFIX + "info", ID, gh.getUniqueId(), "[owner]", AdminUtil.ownerName(addon(), gh),
                    "[name]", recipe == null ? gh.getBiomeRecipeName() : recipe.getFriendlyName(),
                    "[key]", gh.getBiomeRecipeName(), "[world]", AdminUtil.worldName(gh), "[xyz]", AdminUtil.xyz(gh),
                    "[status]", status);
        });
    }

    private void delete(User user, List<String> args) {
        find(user, args, false).ifPresent(gh -> {
            addon().getManager().deleteById(gh.getUniqueId());
            user.sendMessage(PREFIX + "delete.success", ID, AdminUtil.shortId(gh));
        });
    }

    /**
     * {@code build <recipe> [size] [keep|clear]}: plans the greenhouse around the player's block,
     * with the door in the wall the player faces, sets its blocks and stores it as the player's.
     */
    private void build(User user, List<String> args) {
        if (args.isEmpty() || args.size() > 3) {
            user.sendMessage(PREFIX + "build.usage");
            return;
        }
        Optional<BiomeRecipe> recipe = addon().getRecipes().getBiomeRecipe(args.getFirst());
        if (recipe.isEmpty()) {
            user.sendMessage("greenhouses.editor.unknown-recipe", "[key]", args.getFirst());
            return;
        }
        Optional<GreenhousePlan.Size> size = args.size() > 1 ? GreenhousePlan.Size.parse(args.get(1))
                : Optional.of(GreenhousePlan.defaultSize(recipe.get()));
        if (size.isEmpty()) {
            user.sendMessage(PREFIX + "build.bad-size", "[size]", args.get(1));
            return;
        }
        Optional<GreenhousePlan.Mode> mode = args.size() > 2 ? GreenhousePlan.Mode.parse(args.get(2))
                : Optional.of(GreenhousePlan.Mode.KEEP);
        if (mode.isEmpty()) {
            user.sendMessage(PREFIX + "build.bad-mode", "[mode]", args.get(2));
            return;
        }
        Location at = user.getLocation();
        World world = at.getWorld();
        GreenhousePlan plan;
        try {
            plan = GreenhousePlan.create(recipe.get(), at.getBlockX(), at.getBlockY(), at.getBlockZ(), size.get(),
                    user.getPlayer().getFacing(), mode.get(), (x, y, z) -> world.getBlockAt(x, y, z).getType().isAir());
        } catch (GreenhousePlan.TooSmallException e) {
            user.sendMessage(PREFIX + "build.too-small", "[message]", e.getMessage());
            return;
        }
        for (GreenhousePlan.Placement p : plan.getPlacements()) {
            Block block = world.getBlockAt(p.x(), p.y(), p.z());
            if (p.onlyIfAir() && !block.getType().isAir()) {
                continue;
            }
            block.setType(p.material());
            if (p.facing() != null || p.upper()) {
                BlockData data = block.getBlockData();
                if (p.facing() != null) {
                    ((Directional) data).setFacing(p.facing());
                }
                if (p.upper()) {
                    ((Bisected) data).setHalf(Bisected.Half.TOP);
                }
                block.setBlockData(data);
            }
        }
        Greenhouse gh = new Greenhouse(user.getUniqueId(), at, plan.getBounds(), recipe.get().getName());
        addon().getManager().save(gh);
        user.sendMessage(PREFIX + "build.success", "[name]", recipe.get().getFriendlyName(), "[size]",
                size.get().toString(), ID, gh.getUniqueId());
    }

    /** A subcommand behind the permission greenhouses.admin.&lt;label&gt; that runs an action. */
    private static final class Sub extends CompositeCommand {

        private final BiConsumer<User, List<String>> action;

        Sub(CompositeCommand parent, String label, BiConsumer<User, List<String>> action) {
            super(parent, label);
            this.action = action;
        }

        @Override
        public void setup() {
            setPermission("greenhouses.admin." + getLabel());
        }

        @Override
        public boolean execute(User user, String label, List<String> args) {
            action.accept(user, args);
            return true;
        }
    }
}
