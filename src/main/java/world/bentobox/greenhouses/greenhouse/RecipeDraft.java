/*
 * Holds every setting of a greenhouse recipe in plain mutable fields and collections, so an editor
 * can fill it in over several steps and check it only when saving. The setters accept any value,
 * except that null strings become empty. validate walks every field and collects one message per
 * broken rule instead of stopping at the first. copyAs builds a draft with its own fresh maps and
 * lists, while the immutable spec records are shared between the two drafts. The ground mob limit
 * lives in mobLimit, while the other habitats sit in an EnumMap where a missing entry reads as 0.
 */
package world.bentobox.greenhouses.greenhouse;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A mutable greenhouse recipe under construction.
 * <p>
 * A draft may live in a half-finished state. Validation is kept out of the
 * constructor; {@link #validate()} performs every check and returns a list of
 * everything it found wrong.
 * <p>
 * Chances and limits carry sentinels rather than nulls: {@value #UNSET} for a
 * coverage that is not checked at all, and 0 for a limit given nothing to spend.
 */
public class RecipeDraft {

    /** Marker for a coverage that is not checked at all. */
    public static final int UNSET = -1;

    /** The per-mob limit a fresh draft starts with. */
    public static final int DEFAULT_MOB_LIMIT = 9;

    /**
     * chance is a percentage. validate wants each plant chance above 0 and all plant chances
     * together at most 100.
     */
    public record PlantSpec(@NonNull Material plant, double chance, @NonNull Material growOn) {}

    public record MobSpec(@NonNull EntityType type, @Nullable String data, double chance, @NonNull Material spawnOn) {
        /** The single string this mob is written under in the configuration. */
        public String key() {
            // With data the key is the type name, "#", then the data, so a ZOMBIE with data x
            // becomes ZOMBIE#x. Null and empty data both give the bare type name, so two such
            // specs share one key.
            return data == null || data.isEmpty() ? type.name() : type.name() + "#" + data;
        }
    }

    /**
     * Each conversion chance is checked on its own, above 0 and up to 100, with no limit on the
     * total. adjacent may be null.
     */
    public record ConversionSpec(@NonNull Material from, double chance, @NonNull Material to, @Nullable Material adjacent) {}

    private final String key;

    private String friendlyName = "";
    private String description = "";
    /**
     * Starts null, so validate reports "No biome" until one is set.
     */
    private Biome biome;
    private Material icon = Material.OAK_SAPLING;
    private int priority;
    private String permission = "";

    /**
     * UNSET coverages count as 0 when validate adds the three together.
     */
    private int waterCoverage = UNSET;
    private int lavaCoverage = UNSET;
    private int iceCoverage = UNSET;
    private int mobLimit = DEFAULT_MOB_LIMIT;
    /**
     * Holds only the non-ground habitats. setHabitatLimit never stores a 0 here, though it can
     * store a negative, which validate then reports.
     */
    private final Map<MobHabitat, Integer> habitatLimits = new EnumMap<>(MobHabitat.class);
    /**
     * -1 means no maximum. Anything below -1 fails validate.
     */
    private int maxMobs = -1;

    /**
     * A LinkedHashMap keeps required materials in the order they were added.
     */
    private final Map<Material, Integer> required = new LinkedHashMap<>();
    private final List<PlantSpec> plants = new ArrayList<>();
    private final List<MobSpec> mobs = new ArrayList<>();
    private final List<ConversionSpec> conversions = new ArrayList<>();

    /**
     * Start a draft under a key.
     *
     * @param key The recipe key
     */
    public RecipeDraft(@NonNull String key) {
        // Rejecting null lets equals call key.equals without a guard.
        this.key = Objects.requireNonNull(key);
    }

    /**
     * Copy a draft into an independent draft.
     *
     * @param other The draft to copy
     * @return A draft under the same key
     */
    public static RecipeDraft copyOf(RecipeDraft other) {
        return copyAs(other, other.key);
    }

    /**
     * Copy a draft under a new key.
     *
     * @param source The draft to copy
     * @param key The key the copy answers to
     * @return The copy
     */
    public static RecipeDraft copyAs(RecipeDraft source, String key) {
        RecipeDraft copy = new RecipeDraft(key);
        copy.friendlyName = source.friendlyName;
        copy.description = source.description;
        copy.biome = source.biome;
        copy.icon = source.icon;
        copy.priority = source.priority;
        copy.permission = source.permission;
        copy.waterCoverage = source.waterCoverage;
        copy.lavaCoverage = source.lavaCoverage;
        copy.iceCoverage = source.iceCoverage;
        copy.mobLimit = source.mobLimit;
        // The collections are copied entry by entry into the copy's own instances, so editing one
        // draft's lists or maps leaves the other unchanged.
        copy.habitatLimits.putAll(source.habitatLimits);
        copy.maxMobs = source.maxMobs;
        copy.required.putAll(source.required);
        copy.plants.addAll(source.plants);
        copy.mobs.addAll(source.mobs);
        copy.conversions.addAll(source.conversions);
        return copy;
    }

    /**
     * Check the draft against everything the recipe will require.
     *
     * @return A list of problems, empty when the draft is good to save
     */
    public List<String> validate() {
        List<String> problems = new ArrayList<>();
        if (biome == null) {
            problems.add("No biome");
        }
        if (icon == null || !icon.isItem()) {
            problems.add("The icon must be an item");
        }
        checkCoverage(problems, "Water", waterCoverage);
        checkCoverage(problems, "Lava", lavaCoverage);
        checkCoverage(problems, "Ice", iceCoverage);
        // Each coverage can pass alone and still fail together: water 60, lava UNSET and ice 50
        // give 60 + 0 + 50 = 110, which is over 100 and reported.
        if (Math.max(0, waterCoverage) + Math.max(0, lavaCoverage) + Math.max(0, iceCoverage) > 100) {
            problems.add("Water, lava and ice together need more than the whole floor");
        }
        if (mobLimit < 1) {
            problems.add("Blocks per mob must be at least 1");
        }
        // The message names the habitat by its config key, for example "moblimit-water cannot be
        // negative".
        habitatLimits.forEach((habitat, limit) -> {
            if (limit < 0) {
                problems.add(habitat.getConfigKey() + " cannot be negative");
            }
        });
        if (maxMobs < -1) {
            problems.add("Max mobs must be -1 (no maximum) or more");
        }
        required.forEach((material, amount) -> {
            if (amount < 1) {
                problems.add("Required " + material + " must be at least 1");
            }
        });

        // Plant and mob chances share one rule: each must be above 0 and the total must not pass
        // 100.
        checkChances(problems, "Plant", plants.stream().mapToDouble(PlantSpec::chance).toArray());
        checkChances(problems, "Mob", mobs.stream().mapToDouble(MobSpec::chance).toArray());
        for (ConversionSpec c : conversions) {
            if (c.chance() <= 0 || c.chance() > 100) {
                problems.add("Conversion of " + c.from() + " must have a chance above 0 and up to 100%");
            }
        }
        return problems;
    }

    private static void checkCoverage(List<String> problems, String what, int coverage) {
        // -1 passes as the not-checked marker and 0 to 100 pass, so -2 and 101 are both reported.
        if (coverage < UNSET || coverage > 100) {
            problems.add(what + " coverage must be -1 (not checked) or 0 to 100");
        }
    }

    private static void checkChances(List<String> problems, String what, double[] chances) {
        double total = 0;
        for (double chance : chances) {
            // Every non-positive chance adds its own message, so two zero chances give two
            // identical lines. The chance still counts toward the total.
            if (chance <= 0) {
                problems.add(what + " chances must be above 0");
            }
            total += chance;
        }
        // The small tolerance lets totals meant to be exactly 100, such as 33.3 + 33.3 + 33.4,
        // pass even when double arithmetic lands a hair above 100.
        if (total > 100 + 1e-6) {
            problems.add(what + " chances add up to " + total + "%, over 100%");
        }
    }

    // Getters and setters

    public String getKey() {
        return key;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        // Null becomes empty so that equals can call friendlyName.equals safely. description and
        // permission follow the same rule.
        this.friendlyName = friendlyName == null ? "" : friendlyName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public Biome getBiome() {
        return biome;
    }

    public void setBiome(Biome biome) {
        this.biome = biome;
    }

    public Material getIcon() {
        return icon;
    }

    public void setIcon(Material icon) {
        this.icon = icon;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission == null ? "" : permission;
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

    public int getMobLimit() {
        return mobLimit;
    }

    public void setMobLimit(int mobLimit) {
        this.mobLimit = mobLimit;
    }

    /**
     * @param habitat The habitat
     * @return The limit for the habitat, 0 when the recipe gives it nothing to spend
     */
    public int getHabitatLimit(MobHabitat habitat) {
        // Ground reads mobLimit, while every other habitat falls back to 0 when it has no entry.
        return habitat == MobHabitat.GROUND ? mobLimit : habitatLimits.getOrDefault(habitat, 0);
    }

    /**
     * Set the limit for a habitat. Giving anything other than ground nothing removes
     * the limit, where ground is always set.
     *
     * @param habitat The habitat
     * @param limit The new limit
     */
    public void setHabitatLimit(MobHabitat habitat, int limit) {
        // Removing on 0 keeps zero entries out of the map, so equals treats a limit set to 0 the
        // same as one never set.
        if (habitat == MobHabitat.GROUND) {
            mobLimit = limit;
        } else if (limit == 0) {
            habitatLimits.remove(habitat);
        } else {
            habitatLimits.put(habitat, limit);
        }
    }

    public int getMaxMobs() {
        return maxMobs;
    }

    public void setMaxMobs(int maxMobs) {
        this.maxMobs = maxMobs;
    }

    /**
     * The live collection is returned, so callers edit the draft directly through it.
     */
    public Map<Material, Integer> getRequired() {
        return required;
    }

    public List<PlantSpec> getPlants() {
        return plants;
    }

    public List<MobSpec> getMobs() {
        return mobs;
    }

    public List<ConversionSpec> getConversions() {
        return conversions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RecipeDraft d)) {
            return false;
        }
        // Every field takes part, and icon can use == because Material is an enum.
        return key.equals(d.key) && friendlyName.equals(d.friendlyName) && description.equals(d.description)
                && Objects.equals(biome, d.biome) && icon == d.icon && priority == d.priority
                && permission.equals(d.permission) && waterCoverage == d.waterCoverage
                && lavaCoverage == d.lavaCoverage && iceCoverage == d.iceCoverage && mobLimit == d.mobLimit
                && habitatLimits.equals(d.habitatLimits) && maxMobs == d.maxMobs
                && required.equals(d.required) && plants.equals(d.plants) && mobs.equals(d.mobs)
                && conversions.equals(d.conversions);
    }

    @Override
    public int hashCode() {
        // Only a subset of fields is hashed. Drafts that are equal agree on all of them, so equal
        // drafts still share a hash.
        return Objects.hash(key, friendlyName, biome, icon, priority);
    }

    @Override
    public String toString() {
        // Only the key is shown, which keeps log lines short for large drafts.
        return "RecipeDraft[" + key + "]";
    }
}
