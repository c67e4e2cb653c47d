/*
 * Stand-in for a player on the game server: name, offline-mode id, operator status, single
 * permissions, position and facing.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;

/**
 * The id is the server's offline-mode id for the name; teleport only stores the location and
 * returns nothing, where the server's teleport returns whether it worked.
 */
public class Player {

    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private boolean op;
    private Location location;
    private BlockFace facing = BlockFace.NORTH;

    public Player(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** An operator holds every permission. */
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    public void addPermission(String permission, boolean add) {
        if (add) {
            permissions.add(permission);
        } else {
            permissions.remove(permission);
        }
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        this.location = location;
    }

    public BlockFace getFacing() {
        return facing;
    }

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }
}
