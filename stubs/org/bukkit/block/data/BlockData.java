/*
 * Stand-in for the game server's block data: the material, and the facing and half that
 * directional and two-part blocks use.
 */
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

/**
 * Any material's data has a facing and a half here, north and bottom at first; on the server, only
 * the data of directional or two-part blocks has them.
 */
public class BlockData implements Directional, Bisected, Cloneable {

    private final Material material;
    private BlockFace facing = BlockFace.NORTH;
    private Half half = Half.BOTTOM;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public BlockFace getFacing() {
        return facing;
    }

    @Override
    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }

    @Override
    public Half getHalf() {
        return half;
    }

    @Override
    public void setHalf(Half half) {
        this.half = half;
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
