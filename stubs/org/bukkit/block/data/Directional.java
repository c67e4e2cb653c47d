/*
 * Stand-in for the game server's Directional block data.
 */
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional {

    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
