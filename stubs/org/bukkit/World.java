/*
 * Stand-in for a world of the game server: flat (grass at y 63, dirt below, air above), holding
 * the blocks that were set, which the console host saves to a file and reads back. It holds no
 * entities.
 */
package org.bukkit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class World {

    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(generated(y)));
    }

    private static Material generated(int y) {
        return y == 63 ? Material.GRASS_BLOCK : y < 63 ? Material.DIRT : Material.AIR;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        throw new UnsupportedOperationException("The stand-in world holds no entities");
    }

    /** Writes each block that differs from the flat world: "x y z MATERIAL FACING HALF" a line. */
    public void save(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        blocks.forEach((k, b) -> {
            BlockData d = b.getBlockData();
            if (d.getMaterial() != generated(k.get(1)) || d.getFacing() != BlockFace.NORTH
                    || d.getHalf() != Bisected.Half.BOTTOM) {
                lines.add(k.get(0) + " " + k.get(1) + " " + k.get(2) + " " + d.getMaterial() + " " + d.getFacing()
                        + " " + d.getHalf());
            }
        });
        Files.createDirectories(file.getParent());
        Files.write(file, lines);
    }

    /** Reads back what {@link #save} wrote; nothing when there is no file. */
    public void load(Path file) throws IOException {
        if (!Files.exists(file)) {
            return;
        }
        for (String line : Files.readAllLines(file)) {
            String[] w = line.split(" ");
            Block b = getBlockAt(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            BlockData d = new BlockData(Material.valueOf(w[3]));
            d.setFacing(BlockFace.valueOf(w[4]));
            d.setHalf(Bisected.Half.valueOf(w[5]));
            b.setBlockData(d);
        }
    }
}
