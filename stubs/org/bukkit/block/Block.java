/*
 * Stand-in for one block of a stand-in world: its material and its data.
 */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Block {

    private BlockData data;

    public Block(Material type) {
        setType(type);
    }

    public Material getType() {
        return data.getMaterial();
    }

    public void setType(Material type) {
        data = new BlockData(type);
    }

    /** A copy: changes take effect through {@link #setBlockData}. */
    public BlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(BlockData data) {
        this.data = data;
    }
}
