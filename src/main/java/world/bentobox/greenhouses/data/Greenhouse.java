/*
 * One greenhouse as it is stored: its id, owner, world and centre, its bounds, the key of its
 * recipe and whether a check found it broken. The recipe itself is looked up by that key each
 * time it is asked for, so a saved change to the recipe shows at once.
 */
package world.bentobox.greenhouses.data;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.util.BoundingBox;
import org.eclipse.jdt.annotation.Nullable;

import world.bentobox.bentobox.database.objects.DataObject;
import world.bentobox.greenhouses.Greenhouses;
import world.bentobox.greenhouses.greenhouse.BiomeRecipe;

/**
 * A greenhouse, stored in the framework's database.
 */
public class Greenhouse implements DataObject {

    private final String uniqueId;
    private final UUID owner;
    /**
     * The world is kept by name, so a greenhouse whose world is gone still says where it was.
     */
    private final String world;
    private final int x, y, z;
    private final BoundingBox bounds;
    private final String biomeRecipeName;
    private boolean broken;

    /**
     * A new greenhouse with a new id.
     *
     * @param owner The owner
     * @param location Its centre, at the level players stand at inside
     * @param bounds The blocks it takes up, walls, floor and roof included
     * @param biomeRecipeName The key of its recipe
     */
    public Greenhouse(UUID owner, Location location, BoundingBox bounds, String biomeRecipeName) {
        this.uniqueId = UUID.randomUUID().toString();
        this.owner = owner;
        this.world = location.getWorld().getName();
        this.x = location.getBlockX();
        this.y = location.getBlockY();
        this.z = location.getBlockZ();
        this.bounds = bounds;
        this.biomeRecipeName = biomeRecipeName;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    public UUID getOwner() {
        return owner;
    }

    public String getWorldName() {
        return world;
    }

    /**
     * @return Its centre; the world is null while no world of its name is loaded
     */
    public Location getLocation() {
        return new Location(Bukkit.getWorld(world), x, y, z);
    }

    public BoundingBox getBounds() {
        return bounds;
    }

    public String getBiomeRecipeName() {
        return biomeRecipeName;
    }

    /**
     * @return The recipe loaded under its key now, or null when there is none
     */
    public @Nullable BiomeRecipe getBiomeRecipe() {
        return Greenhouses.getInstance().getRecipes().getBiomeRecipe(biomeRecipeName).orElse(null);
    }

    public boolean isBroken() {
        return broken;
    }

    public void setBroken(boolean broken) {
        this.broken = broken;
    }
}
