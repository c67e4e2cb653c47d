/*
 * Stand-in for the game server's creeper.
 */
package org.bukkit.entity;

public interface Creeper extends Entity {

    void setPowered(boolean powered);
}
