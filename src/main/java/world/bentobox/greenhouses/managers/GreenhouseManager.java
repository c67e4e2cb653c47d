/*
 * Keeps the greenhouses: reload reads every stored one and sorts it into the loaded ones, or into
 * the unloaded ones with the reason (its world is not there, or its recipe is gone). It also
 * saves, finds and deletes them in memory and in the database together.
 */
package world.bentobox.greenhouses.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import world.bentobox.bentobox.database.Database;
import world.bentobox.greenhouses.Greenhouses;
import world.bentobox.greenhouses.data.Greenhouse;

/**
 * The greenhouses, loaded and unloaded.
 */
public class GreenhouseManager {

    /** Why a stored greenhouse is not loaded. */
    public enum Reason {
        NO_WORLD, NO_RECIPE
    }

    /** A stored greenhouse that is not loaded, and why. */
    public record UnloadedGreenhouse(Greenhouse greenhouse, Reason reason) {
    }

    private final Database<Greenhouse> handler;
    private final GreenhouseMap map = new GreenhouseMap();
    private final List<UnloadedGreenhouse> unloaded = new ArrayList<>();

    /**
     * Loads the stored greenhouses; the recipes must be loaded first.
     *
     * @param addon The addon
     */
    public GreenhouseManager(Greenhouses addon) {
        handler = new Database<>(addon, Greenhouse.class);
        reload();
    }

    /**
     * Reads every stored greenhouse again and sorts it into the loaded or the unloaded ones.
     */
    public void reload() {
        map.getGreenhouses().clear();
        unloaded.clear();
        for (Greenhouse gh : handler.loadObjects()) {
            if (gh.getLocation().getWorld() == null) {
                unloaded.add(new UnloadedGreenhouse(gh, Reason.NO_WORLD));
            } else if (gh.getBiomeRecipe() == null) {
                unloaded.add(new UnloadedGreenhouse(gh, Reason.NO_RECIPE));
            } else {
                map.getGreenhouses().add(gh);
            }
        }
    }

    public GreenhouseMap getMap() {
        return map;
    }

    public List<UnloadedGreenhouse> getUnloaded() {
        return unloaded;
    }

    /**
     * Stores the greenhouse; a new one joins the loaded ones.
     *
     * @param gh The greenhouse
     */
    public void save(Greenhouse gh) {
        handler.saveObjectAsync(gh);
        if (!map.getGreenhouses().contains(gh)) {
            map.getGreenhouses().add(gh);
        }
    }

    /**
     * @param id The full id
     * @return The greenhouse, loaded or not, with that id
     */
    public Optional<Greenhouse> getById(String id) {
        return Stream.concat(map.getGreenhouses().stream(), unloaded.stream().map(UnloadedGreenhouse::greenhouse))
                .filter(gh -> gh.getUniqueId().equals(id)).findFirst();
    }

    /**
     * Deletes the greenhouse from memory and from the database.
     *
     * @param id The full id
     * @return false for an unknown id
     */
    public boolean deleteById(String id) {
        Optional<Greenhouse> gh = getById(id);
        gh.ifPresent(g -> {
            map.getGreenhouses().remove(g);
            unloaded.removeIf(u -> u.greenhouse() == g);
            handler.deleteID(id);
        });
        return gh.isPresent();
    }
}
