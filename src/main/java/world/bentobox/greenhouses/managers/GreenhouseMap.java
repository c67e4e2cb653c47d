/*
 * The greenhouses that are loaded: their world is there and so is their recipe.
 */
package world.bentobox.greenhouses.managers;

import java.util.ArrayList;
import java.util.List;

import world.bentobox.greenhouses.data.Greenhouse;

/**
 * The loaded greenhouses.
 */
public class GreenhouseMap {

    private final List<Greenhouse> greenhouses = new ArrayList<>();

    /**
     * @return The live list of loaded greenhouses
     */
    public List<Greenhouse> getGreenhouses() {
        return greenhouses;
    }
}
