/*
 * Stand-in for the game server's zombie.
 */
package org.bukkit.entity;

public interface Zombie extends Entity {

    void setBaby();
}
