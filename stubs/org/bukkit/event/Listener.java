/*
 * Stand-in for the game server's Listener marker.
 */
package org.bukkit.event;

public interface Listener {
}
