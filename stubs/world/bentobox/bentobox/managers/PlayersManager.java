/*
 * Stand-in for the addon framework's players manager: the names of players the server has seen.
 */
package world.bentobox.bentobox.managers;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;

public class PlayersManager {

    /** The player's name, or an empty string for a player the server has not seen. */
    public String getName(UUID uuid) {
        return Objects.requireNonNullElse(Bukkit.getName(uuid), "");
    }
}
