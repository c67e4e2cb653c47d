/*
 * Stand-in for the game server's Bisected block data: the half of a two-block-tall block.
 */
package org.bukkit.block.data;

public interface Bisected {

    enum Half {
        TOP, BOTTOM
    }

    Half getHalf();

    void setHalf(Half half);
}
