/*
 * Translates greenhouse biome recipes between a YML ConfigurationSection and a RecipeDraft, and
 * turns a draft into a BiomeRecipe for the greenhouse engine. The read path runs read, then
 * readBiome, then the readContents, readPlants, readMobs and readConversions helpers, which fill
 * the draft and report bad entries through the warn sink without failing the recipe. The write
 * path first re-reads the stored section with a silent codec and only rewrites keys whose parsed
 * value differs, so untouched values keep their original text. The sentinels -1 and 0 used as read
 * defaults are the same values that write treats as "unset" and removes.
 */
package world.bentobox.greenhouses.managers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import world.bentobox.bentobox.util.Util;
import world.bentobox.greenhouses.Greenhouses;
import world.bentobox.greenhouses.greenhouse.BiomeRecipe;
import world.bentobox.greenhouses.greenhouse.MobHabitat;
import world.bentobox.greenhouses.greenhouse.RecipeDraft;

/**
 * Reads and writes greenhouse recipes from/to their YML representation.
 * <p>
 * Both directions work purely on Bukkit {@link ConfigurationSection}s; this
 * class only translates. When writing, a quiet instance (swallowing all
 * warnings) is used internally to diff the written copy against the stored
 * section.
 */
public class RecipeCodec {

    // Property names
    static final String FRIENDLY_NAME = "friendlyname", DESCRIPTION = "description", BIOME = "biome", ICON = "icon",
            PRIORITY = "priority", PERMISSION = "permission", //
            WATER = "watercoverage", LAVA = "lavacoverage", ICE = "icecoverage", MAX_MOBS = "maxmobs", //
            CONTENTS = "contents", PLANTS = "plants", MOBS = "mobs", CONVERSIONS = "conversions",
            CONVERSION_LIST = "conversion-list";

    private static final String COULD_NOT_PARSE = "Could not parse ";
    private static final String UNKNOWN_MOB_DATA = "Unknown mob data: %s.";

    /**
     * Handed unchanged to every BiomeRecipe built by toRecipe; the silent codec created inside
     * write holds null here.
     */
    private final @Nullable Greenhouses addon;
    /**
     * Receives every non-fatal problem found while parsing or building mob customizers; the silent
     * codec passes a no-op.
     */
    private final Consumer<String> warn;

    /**
     * @param addon the addon passed on to built {@link BiomeRecipe}s;
     *            <tt>null</tt> for the quiet write-side codec
     * @param warn sink for non-fatal recipe problems
     */
    public RecipeCodec(@Nullable Greenhouses addon, @NonNull Consumer<String> warn) {
        this.addon = addon;
        this.warn = warn;
    }

    /**
     * Parse one recipe. {@code key} is the section name (for log messages).
     * Returns <tt>null</tt> when the recipe is unusable (missing/invalid
     * biome).
     */
    public @Nullable RecipeDraft read(@NonNull String key, @NonNull ConfigurationSection s) {
        // A missing or unparsable biome aborts the whole recipe, and read then returns null; every
        // other bad value only drops or defaults that one entry.
        Biome biome = readBiome(key, s);
        if (biome == null) {
            return null;
        }
        RecipeDraft d = new RecipeDraft(key);
        d.setBiome(biome);
        // A missing friendly name falls back to the prettified section key, and legacy colour
        // codes are converted so both forms compare equal when write diffs them.
        d.setFriendlyName(toMiniMessage(s.getString(FRIENDLY_NAME, Util.prettifyText(key))));
        d.setDescription(toMiniMessage(s.getString(DESCRIPTION, "")));
        String icon = s.getString(ICON, "");
        // matchMaterial accepts any case, so "oak_sapling" and "OAK_SAPLING" both resolve; blocks
        // that have no item form are rejected as icons as well.
        Material m = Material.matchMaterial(icon);
        if (m == null || !m.isItem()) {
            warn.accept("Unknown icon '" + icon + "' in biome recipe " + key + " - using an oak sapling");
            m = Material.OAK_SAPLING;
        }
        d.setIcon(m);
        d.setPriority(s.getInt(PRIORITY, 0));
        d.setPermission(s.getString(PERMISSION, ""));
        // -1 means "no coverage requirement"; write uses the same -1 to delete the key rather than
        // store it.
        d.setWaterCoverage(s.getInt(WATER, RecipeDraft.UNSET));
        d.setLavaCoverage(s.getInt(LAVA, RecipeDraft.UNSET));
        d.setIceCoverage(s.getInt(ICE, RecipeDraft.UNSET));
        // The ground habitat's key feeds the general mob limit with a default of 9, while every
        // other habitat defaults to 0.
        d.setMobLimit(s.getInt(MobHabitat.GROUND.getConfigKey(), RecipeDraft.DEFAULT_MOB_LIMIT));
        for (MobHabitat habitat : MobHabitat.values()) {
            if (habitat != MobHabitat.GROUND) {
                d.setHabitatLimit(habitat, s.getInt(habitat.getConfigKey(), 0));
            }
        }
        d.setMaxMobs(s.getInt(MAX_MOBS, -1));
        // Sub-sections are parsed last and independently, so a bad plant line does not stop mobs
        // or conversions from loading.
        readContents(key, s, d);
        readPlants(key, s, d);
        readMobs(key, s, d);
        readConversions(key, s, d);
        return d;
    }

    private @Nullable Biome readBiome(String key, ConfigurationSection s) {
        if (!s.contains(BIOME)) {
            warn.accept("No biome defined in the biome recipe " + key + ". Skipping...");
            return null;
        }
        // Upper-casing with Locale.ENGLISH keeps the enum lookup independent of the server's
        // default locale.
        String name = Objects.requireNonNull(s.getString(BIOME)).toUpperCase(Locale.ENGLISH);
        // "NETHER" is accepted as an alias and mapped to NETHER_WASTES before the enum lookup.
        if (name.equals("NETHER")) {
            return Biome.NETHER_WASTES;
        }
        try {
            return Biome.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            // On failure the warning lists every registered biome key, separated by spaces, to
            // help correct the file.
            StringBuilder valid = new StringBuilder();
            Registry.BIOME.forEach(b -> valid.append(' ').append(b.getKey().getKey()));
            warn.accept("Biome " + name + " in recipe " + key + " is invalid! Valid biomes are" + valid);
            return null;
        }
    }

    private void readContents(String key, ConfigurationSection s, RecipeDraft d) {
        ConfigurationSection c = s.getConfigurationSection(CONTENTS);
        if (c == null) {
            return;
        }
        for (String block : c.getKeys(false)) {
            Material m = Material.matchMaterial(block);
            if (m == null) {
                warn.accept("Could not parse required block " + block + " in recipe " + key);
                continue;
            }
            // Keys that resolve to the same material are summed; for example "stone: 2" and
            // "STONE: 3" give STONE = 5.
            d.getRequired().merge(m, c.getInt(block), Integer::sum);
        }
    }

    private void readPlants(String key, ConfigurationSection s, RecipeDraft d) {
        ConfigurationSection c = s.getConfigurationSection(PLANTS);
        if (c == null) {
            return;
        }
        for (String plant : c.getKeys(false)) {
            try {
                // The value has the form "<chance>:<growOn>", e.g. "plants: {FERN:
                // 10:GRASS_BLOCK}" gives FERN, chance 10.0, grows on GRASS_BLOCK; a short value
                // throws and is reported by the catch below.
                String[] split = Objects.requireNonNull(c.getString(plant)).split(":");
                d.getPlants().add(new RecipeDraft.PlantSpec(material(plant), Double.parseDouble(split[0]),
                        material(split[1])));
            } catch (Exception e) {
                warn.accept(COULD_NOT_PARSE + "plant " + plant + " in recipe " + key);
            }
        }
    }

    private void readMobs(String key, ConfigurationSection s, RecipeDraft d) {
        ConfigurationSection c = s.getConfigurationSection(MOBS);
        if (c == null) {
            return;
        }
        for (String mob : c.getKeys(false)) {
            try {
                // The key may carry spawn data after '#', e.g. "creeper#charged" gives type
                // CREEPER and data "CHARGED"; the limit of 2 keeps any further '#' inside the data
                // part.
                String[] name = mob.toUpperCase(Locale.ENGLISH).split("#", 2);
                EntityType type = EntityType.valueOf(name[0]);
                String[] split = Objects.requireNonNull(c.getString(mob)).split(":");
                // Without a '#' suffix the data is null, which customizer later treats as a plain
                // spawn.
                d.getMobs().add(new RecipeDraft.MobSpec(type, name.length > 1 ? name[1] : null,
                        Double.parseDouble(split[0]), material(split[1])));
            } catch (Exception e) {
                warn.accept(COULD_NOT_PARSE + "mob " + mob + " in recipe " + key);
            }
        }
    }

    private void readConversions(String key, ConfigurationSection s, RecipeDraft d) {
        // Map form: one key per source block, "<chance>:<result>[:<adjacent>]"
        ConfigurationSection c = s.getConfigurationSection(CONVERSIONS);
        if (c != null) {
            for (String from : c.getKeys(false)) {
                // Empty values are skipped silently instead of being warned about as bad lines.
                String value = c.getString(from, "");
                if (value.isEmpty()) {
                    continue;
                }
                // The map key is prepended so both forms share one parser; "DIRT: 5:GRASS_BLOCK"
                // becomes "DIRT:5:GRASS_BLOCK".
                parseConversion(key, from + ":" + value, d);
            }
        }
        // List form: "<source>:<chance>:<result>[:<adjacent>]"
        for (String line : s.getStringList(CONVERSION_LIST)) {
            // List entries are added after the map entries, so both forms can supply conversions
            // in one recipe.
            parseConversion(key, line, d);
        }
    }

    private void parseConversion(String key, String line, RecipeDraft d) {
        try {
            // Fields are source, chance, result and an optional adjacent block; fewer than three
            // fields, an unknown material or a non-numeric chance all end in the catch and skip
            // only this line.
            String[] split = line.split(":");
            d.getConversions().add(new RecipeDraft.ConversionSpec(material(split[0]), Double.parseDouble(split[1]),
                    material(split[2]), split.length > 3 ? material(split[3]) : null));
        } catch (Exception e) {
            warn.accept(COULD_NOT_PARSE + "conversion " + line + " in recipe " + key);
        }
    }

    private static Material material(String name) {
        // Trimming allows spaces around the colons, e.g. "DIRT: 5: GRASS_BLOCK".
        Material m = Material.matchMaterial(name.trim());
        if (m == null) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        return m;
    }

    /**
     * Convert text with legacy color codes to its MiniMessage form (a no-op
     * for anything else).
     */
    static String toMiniMessage(String text) {
        // Applied on read so drafts always hold MiniMessage text; text that is not in legacy
        // format passes through unchanged.
        return Util.isLegacyFormat(text) ? Util.legacyToMiniMessage(text) : text;
    }

    // ------------------------------------------------------------------
    // WRITE
    // ------------------------------------------------------------------

    /**
     * Sync {@code d} into the recipe {@code section} in place, with diff
     * semantics: keys this codec manages are left untouched when they already
     * parse to the right value, and keys it doesn't manage are never touched.
     * Changed values are written (numbers as chance:material, conversions as
     * chance:result) and unset limits are removed so they revert to their
     * defaults.
     */
    public void write(@NonNull RecipeDraft d, @NonNull ConfigurationSection s) {
        // What this codec reads from the stored form - diffing against it
        // means an unchanged value makes no textual edit.
        RecipeDraft now = new RecipeCodec(null, m -> {
        }).read(d.getKey(), s);

        // A null re-read means the stored biome was missing or invalid, so every managed key is
        // written back.
        if (now == null || !Objects.equals(now.getBiome(), d.getBiome())) {
            s.set(BIOME, d.getBiome().getKey().getKey().toUpperCase(Locale.ENGLISH));
        }
        if (now == null || !now.getFriendlyName().equals(d.getFriendlyName())) {
            // Blank strings remove the key, so a later read falls back to its defaults (the
            // prettified key for the name, empty for description and permission).
            s.set(FRIENDLY_NAME, blankToNull(d.getFriendlyName()));
        }
        if (now == null || !now.getDescription().equals(d.getDescription())) {
            s.set(DESCRIPTION, blankToNull(d.getDescription()));
        }
        if (now == null || now.getIcon() != d.getIcon()) {
            s.set(ICON, d.getIcon().name());
        }
        if (now == null || now.getPriority() != d.getPriority()) {
            s.set(PRIORITY, d.getPriority());
        }
        if (now == null || !now.getPermission().equals(d.getPermission())) {
            s.set(PERMISSION, blankToNull(d.getPermission()));
        }
        // Coverages and habitat limits go through setUnlessUnset so that writing the default
        // sentinel deletes the key instead of storing it.
        setUnlessUnset(s, WATER, now == null ? null : now.getWaterCoverage(), d.getWaterCoverage(), RecipeDraft.UNSET);
        setUnlessUnset(s, LAVA, now == null ? null : now.getLavaCoverage(), d.getLavaCoverage(), RecipeDraft.UNSET);
        setUnlessUnset(s, ICE, now == null ? null : now.getIceCoverage(), d.getIceCoverage(), RecipeDraft.UNSET);

        // The general mob limit has no unset value and is written explicitly whenever it differs,
        // even when it equals the read default of 9.
        if (now == null || now.getMobLimit() != d.getMobLimit()) {
            s.set(MobHabitat.GROUND.getConfigKey(), d.getMobLimit());
        }
        for (MobHabitat h : MobHabitat.values()) {
            if (h != MobHabitat.GROUND) {
                setUnlessUnset(s, h.getConfigKey(), now == null ? null : now.getHabitatLimit(h),
                        d.getHabitatLimit(h), 0);
            }
        }
        setUnlessUnset(s, MAX_MOBS, now == null ? null : now.getMaxMobs(), d.getMaxMobs(), -1);

        // Sub-sections are replaced wholesale, and only when their parsed
        // content differs.
        if (now == null || !now.getRequired().equals(d.getRequired())) {
            // An empty requirement map removes the contents section entirely instead of leaving an
            // empty one behind.
            replaceSection(s, CONTENTS, d.getRequired().isEmpty() ? null
                    : section -> d.getRequired().forEach((m, n) -> section.set(m.name(), n)));
        }
        // Equality is checked on the parsed lists, so "10.0:grass_block" stored against a draft
        // chance of 10 with GRASS_BLOCK counts as unchanged and is not reformatted.
        if (now == null || !now.getPlants().equals(d.getPlants())) {
            replaceSection(s, PLANTS, d.getPlants().isEmpty() ? null
                    : section -> d.getPlants().forEach(p -> section.set(p.plant().name(),
                            number(p.chance()) + ":" + p.growOn().name())));
        }
        // Mobs are keyed by the spec's key, so the '#' data suffix read in readMobs goes back into
        // the YML key.
        if (now == null || !now.getMobs().equals(d.getMobs())) {
            replaceSection(s, MOBS, d.getMobs().isEmpty() ? null : section -> d.getMobs().forEach(
                    m -> section.set(m.key(), number(m.chance()) + ":" + m.spawnOn().name())));
        }
        if (now == null || !now.getConversions().equals(d.getConversions())) {
            writeConversions(d, s);
        }
    }

    private void writeConversions(RecipeDraft d, ConfigurationSection s) {
        List<RecipeDraft.ConversionSpec> list = d.getConversions();
        Set<Material> from = new HashSet<>();
        // HashSet.add returns false on the first repeated source, and allMatch stops there;
        // repeated sources cannot share one map section because its keys must be unique.
        boolean unique = list.stream().allMatch(c -> from.add(c.from()));
        // An existing list stays a list; the map form is only used when every
        // source block appears once.
        boolean asList = !unique || !s.getStringList(CONVERSION_LIST).isEmpty();
        if (asList) {
            // Clearing the other form prevents readConversions from loading both and doubling
            // every conversion on the next read.
            s.set(CONVERSIONS, null);
            List<String> lines = new ArrayList<>();
            list.forEach(c -> lines.add(c.from().name() + ":" + number(c.chance()) + ":" + c.to().name()
                    + (c.adjacent() == null ? "" : ":" + c.adjacent().name())));
            // An empty list removes the key rather than storing an empty list.
            s.set(CONVERSION_LIST, lines.isEmpty() ? null : lines);
        } else {
            s.set(CONVERSION_LIST, null);
            replaceSection(s, CONVERSIONS, list.isEmpty() ? null : section -> list.forEach(c -> section.set(
                    c.from().name(), number(c.chance()) + ":" + c.to().name()
                            + (c.adjacent() == null ? "" : ":" + c.adjacent().name()))));
        }
    }

    /**
     * Set a scalar only when it actually changes; defaults are unset rather
     * than written, keeping the recipe file minimal.
     */
    private static void setUnlessUnset(ConfigurationSection s, String path, @Nullable Integer now, int value,
            int unset) {
        // A null now forces a write; unboxing compares the stored int value, so equal numbers are
        // left as they are.
        if (now != null && now == value) {
            return;
        }
        // For example, a water coverage of -1 with unset -1 deletes the key, while 30 writes 30.
        s.set(path, value == unset ? null : value);
    }

    /**
     * (Re)write a sub-section so it holds exactly what {@code fill} produces,
     * or remove it for {@code null}. Existing children are dropped first.
     */
    private static void replaceSection(ConfigurationSection s, String path,
            @Nullable Consumer<ConfigurationSection> fill) {
        if (fill == null) {
            s.set(path, null);
            return;
        }
        // The existing section object is reused and emptied so that fill writes into the same
        // place in the file.
        ConfigurationSection section = s.isConfigurationSection(path) ? s.getConfigurationSection(path)
                : s.createSection(path);
        // Dropping every old child first ensures that entries removed from the draft do not
        // survive the rewrite.
        for (String k : section.getKeys(false)) {
            section.set(k, null);
        }
        fill.accept(section);
    }

    private static @Nullable String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    /**
     * Render a double for a recipe YML line: no {@code .0} (and no
     * scientific notation) for whole numbers, plain decimals otherwise.
     */
    public static String number(double d) {
        // BigDecimal.valueOf uses the shortest decimal string of the double, so 100.0 becomes
        // "100", 0.25 stays "0.25" and 1.0E-7 becomes "0.0000001" rather than scientific notation.
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    // ------------------------------------------------------------------
    // DRAFT -> BiomeRecipe
    // ------------------------------------------------------------------

    /**
     * Projection of a {@link RecipeDraft} onto the engine-facing
     * {@link BiomeRecipe}.
     */
    public @NonNull BiomeRecipe toRecipe(@NonNull RecipeDraft d) {
        // A quiet codec built with a null addon passes that null here as well.
        BiomeRecipe b = new BiomeRecipe(addon, d.getBiome(), d.getPriority());
        b.setName(d.getKey());
        b.setFriendlyName(d.getFriendlyName());
        b.setDescription(d.getDescription());
        b.setIcon(d.getIcon());
        b.setPermission(d.getPermission());
        b.setWaterCoverage(d.getWaterCoverage());
        b.setLavaCoverage(d.getLavaCoverage());
        b.setIceCoverage(d.getIceCoverage());
        b.setMobLimit(d.getMobLimit());
        for (MobHabitat habitat : MobHabitat.values()) {
            if (habitat != MobHabitat.GROUND) {
                b.setMobLimit(habitat, d.getHabitatLimit(habitat));
            }
        }
        b.setMaxMob(d.getMaxMobs());
        // Each required material and count is copied one by one; plants, mobs and conversions
        // follow the same pattern with their spec fields.
        d.getRequired().forEach(b::addReqBlocks);
        d.getPlants().forEach(p -> b.addPlants(p.plant(), p.chance(), p.growOn()));
        // The customizer is resolved once per mob while the recipe is built, so unsupported data
        // is warned about at load time and not at every spawn.
        d.getMobs().forEach(m -> b.addMobs(m.type(), m.chance(), m.spawnOn(), customizer(m)));
        d.getConversions().forEach(c -> b.addConvBlocks(c.from(), c.to(), c.chance(), c.adjacent()));
        return b;
    }

    /**
     * Map the declarative {@link RecipeDraft.MobSpec#data() spawn data} onto
     * a spawn-time entity customizer. <tt>null</tt> = plain spawn.
     */
    @Nullable Consumer<Entity> customizer(RecipeDraft.MobSpec m) {
        // Both null and empty data mean a plain spawn with no customizer.
        if (m.data() == null || m.data().isEmpty()) {
            return null;
        }
        // Data is upper-cased again so matching against the fixed vocabulary below does not depend
        // on the case used in the draft.
        String data = m.data().toUpperCase(Locale.ENGLISH);
        return switch (m.type()) {
        // Each data-bearing type accepts exactly the words listed by mobData; any other word
        // yields a warning and a plain spawn.
        case CREEPER -> requireData("CHARGED", data, entity -> ((Creeper) entity).setPowered(true));
        // This action runs at spawn time and spawns an extra zombie at the chicken's location each
        // time.
        case CHICKEN -> requireData("JOCKEY", data, entity -> {
            // A baby zombie rides the chicken
            Zombie zombie = (Zombie) entity.getWorld().spawnEntity(entity.getLocation(), EntityType.ZOMBIE);
            zombie.setBaby();
            entity.addPassenger(zombie);
        });
        case SHEEP -> requireData("RAINBOW", data, entity -> entity.setCustomName("jeb_"));
        case WOLF -> wolfVariant(data);
        default -> {
            // Any other type that carries data is still spawned, only without customization.
            warn.accept("Custom mob data for " + m.type() + " is not supported.");
            yield null;
        }
        };
    }

    private @Nullable Consumer<Entity> requireData(String expected, String data, Consumer<Entity> action) {
        // An exact match is required, so "CHARGED " with a trailing space would fail.
        if (expected.equals(data)) {
            return action;
        }
        warn.accept(String.format(UNKNOWN_MOB_DATA, data));
        return null;
    }

    private @Nullable Consumer<Entity> wolfVariant(String data) {
        // This case list and wolfVariants must list the same names, or the list shown to users
        // will not match what this switch accepts.
        Wolf.Variant selected = switch (data) {
        case "ASHEN" -> Wolf.Variant.ASHEN;
        case "BLACK" -> Wolf.Variant.BLACK;
        case "CHESTNUT" -> Wolf.Variant.CHESTNUT;
        case "PALE" -> Wolf.Variant.PALE;
        case "RUSTY" -> Wolf.Variant.RUSTY;
        case "SNOWY" -> Wolf.Variant.SNOWY;
        case "SPOTTED" -> Wolf.Variant.SPOTTED;
        case "STRIPED" -> Wolf.Variant.STRIPED;
        case "WOODS" -> Wolf.Variant.WOODS;
        default -> null;
        };
        if (selected == null) {
            warn.accept(String.format(UNKNOWN_MOB_DATA, data));
            return null;
        }
        return entity -> ((Wolf) entity).setVariant(selected);
    }

    /**
     * @return the valid {@link Wolf.Variant} names a wolf spawn can carry.
     */
    public static List<String> wolfVariants() {
        // Feeds the WOLF entry of mobData; the list is immutable.
        return List.of("ASHEN", "BLACK", "CHESTNUT", "PALE", "RUSTY", "SNOWY", "SPOTTED", "STRIPED",
                "WOODS");
    }

    /**
     * The spawn-data vocabulary per {@link EntityType} - one list of
     * selectable suffix values per data-bearing mob, or no key for
     * mobs without variants.
     */
    public static Map<EntityType, List<String>> mobData() {
        // The returned map is immutable and mirrors the cases handled by customizer; a type
        // missing here is reported there as unsupported.
        return Map.of(EntityType.CREEPER, List.of("CHARGED"), //
                EntityType.CHICKEN, List.of("JOCKEY"), //
                EntityType.SHEEP, List.of("RAINBOW"), //
                EntityType.WOLF, wolfVariants());
    }
}
