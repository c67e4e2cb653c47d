/*
 * Short texts of a greenhouse that the admin browser and the admin commands show.
 */
package world.bentobox.greenhouses.ui.admin;

import org.bukkit.Location;

import world.bentobox.greenhouses.Greenhouses;
import world.bentobox.greenhouses.data.Greenhouse;

/**
 * Texts of a greenhouse for admins.
 */
public final class AdminUtil {

    private AdminUtil() {}

    /**
     * @return The first eight characters of the greenhouse's id
     */
    public static String shortId(Greenhouse gh) {
        return gh.getUniqueId().substring(0, Math.min(8, gh.getUniqueId().length()));
    }

    /**
     * @return The owner's name, or the owner's id for an owner the server has not seen
     */
    public static String ownerName(Greenhouses addon, Greenhouse gh) {
        String name = addon.getPlayers().getName(gh.getOwner());
        return name.isEmpty() ? gh.getOwner().toString() : name;
    }

    public static String worldName(Greenhouse gh) {
        return gh.getWorldName();
    }

    /**
     * @return The block co-ordinates of the greenhouse's centre, as "x, y, z"
     */
    public static String xyz(Greenhouse gh) {
        Location l = gh.getLocation();
        return l.getBlockX() + ", " + l.getBlockY() + ", " + l.getBlockZ();
    }
}
