/*
 * Stand-in for an entity of the game server: what a spawn customizer does to it.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    World getWorld();

    Location getLocation();

    boolean addPassenger(Entity passenger);

    void setCustomName(String name);
}
