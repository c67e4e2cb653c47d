/*
 * The engine-facing form of a biome recipe, built from a saved draft by RecipeCodec.toRecipe. It
 * holds what a greenhouse of the recipe needs (blocks, coverage) and what it holds (plants, mobs,
 * conversions); the build planner, the editor's list, the greenhouse browser and the admin
 * commands read it.
 */
package world.bentobox.greenhouses.greenhouse;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.eclipse.jdt.annotation.Nullable;

import world.bentobox.greenhouses.Greenhouses;

/**
 * A greenhouse recipe for one biome.
 */
public class BiomeRecipe {

    private final Biome biome;
    private final int priority;
    private String name = "";
    private String friendlyName = "";
    private String description = "";
    private String permission = "";
    private Material icon = Material.OAK_SAPLING;
    /**
     * UNSET means the coverage is not checked.
     */
    private int waterCoverage = RecipeDraft.UNSET;
    private int lavaCoverage = RecipeDraft.UNSET;
    private int iceCoverage = RecipeDraft.UNSET;
    private int mobLimit = RecipeDraft.DEFAULT_MOB_LIMIT;
    private final Map<MobHabitat, Integer> habitatLimits = new EnumMap<>(MobHabitat.class);
    private int maxMob = -1;
    /**
     * Kept in the order added, which the planner builds in.
     */
    private final Map<Material, Integer> requiredBlocks = new LinkedHashMap<>();
    private final List<RecipeDraft.PlantSpec> plants = new ArrayList<>();
    private final List<GreenhouseMob> mobs = new ArrayList<>();
    private final List<RecipeDraft.ConversionSpec> conversions = new ArrayList<>();

    /**
     * @param addon The addon the recipe belongs to
     * @param biome The biome a greenhouse of this recipe has
     * @param priority Recipes of higher priority are tried first
     */
    public BiomeRecipe(@Nullable Greenhouses addon, Biome biome, int priority) {
        this.biome = biome;
        this.priority = priority;
    }

    public void addReqBlocks(Material material, int count) {
        requiredBlocks.merge(material, count, Integer::sum);
    }

    public void addPlants(Material plant, double chance, Material growOn) {
        plants.add(new RecipeDraft.PlantSpec(plant, chance, growOn));
    }

    public void addMobs(EntityType type, double chance, Material spawnOn, @Nullable Consumer<Entity> customizer) {
        mobs.add(new GreenhouseMob(type, chance, spawnOn, customizer));
    }

    public void addConvBlocks(Material from, Material to, double chance, @Nullable Material adjacent) {
        conversions.add(new RecipeDraft.ConversionSpec(from, chance, to, adjacent));
    }

    /**
     * @return The blocks a greenhouse needs, with how many of each
     */
    public Map<Material, Integer> getRequiredBlocks() {
        return requiredBlocks;
    }

    /**
     * @return The blocks the plants grow on, each once, in the order the plants were added
     */
    public List<Material> getPlantGrowOn() {
        return plants.stream().map(RecipeDraft.PlantSpec::growOn).distinct().toList();
    }

    /**
     * @return The blocks the mobs spawn on, each once, in the order the mobs were added
     */
    public List<Material> getMobSpawnOn() {
        return mobs.stream().map(GreenhouseMob::mobSpawnOn).distinct().toList();
    }

    public Biome getBiome() {
        return biome;
    }

    public int getPriority() {
        return priority;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Material getIcon() {
        return icon;
    }

    public void setIcon(Material icon) {
        this.icon = icon;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public int getWaterCoverage() {
        return waterCoverage;
    }

    public void setWaterCoverage(int waterCoverage) {
        this.waterCoverage = waterCoverage;
    }

    public int getLavaCoverage() {
        return lavaCoverage;
    }

    public void setLavaCoverage(int lavaCoverage) {
        this.lavaCoverage = lavaCoverage;
    }

    public int getIceCoverage() {
        return iceCoverage;
    }

    public void setIceCoverage(int iceCoverage) {
        this.iceCoverage = iceCoverage;
    }

    public void setMobLimit(int mobLimit) {
        this.mobLimit = mobLimit;
    }

    public void setMobLimit(MobHabitat habitat, int limit) {
        habitatLimits.put(habitat, limit);
    }

    public void setMaxMob(int maxMob) {
        this.maxMob = maxMob;
    }
}
