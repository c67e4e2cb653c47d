/*
 * Loads the biome recipes from biomes.yml in the addon's data folder, keeping each one as a draft
 * and as the BiomeRecipe built from it, and saves and deletes recipes for the editor through
 * RecipeCodec. Every stored change gives that recipe a new revision, and a deleted recipe has none,
 * so an editor still holding an older revision is told of the conflict instead of overwriting the
 * change, while a recipe never stored is saved at revision 0.
 */
package world.bentobox.greenhouses.managers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import world.bentobox.greenhouses.Greenhouses;
import world.bentobox.greenhouses.greenhouse.BiomeRecipe;
import world.bentobox.greenhouses.greenhouse.RecipeDraft;

/**
 * The biome recipes, loaded from and saved to {@code biomes.yml}.
 */
public class RecipeManager {

    /** The section of the file that holds one section per recipe. */
    private static final String BIOMES = "biomes";

    /**
     * What became of a save: {@link Status#INVALID} comes with the draft's problems.
     */
    public record SaveResult(Status status, List<String> problems) {

        public enum Status {
            /** Written to the file and loaded. */
            SAVED,
            /** The draft breaks a rule; nothing was written. */
            INVALID,
            /** The recipe changed since the draft's revision; nothing was written. */
            CONFLICT,
            /** The file could not be written; what is loaded is as it was. */
            ERROR
        }
    }

    private final Greenhouses addon;
    private final File file;
    private final RecipeCodec codec;
    private YamlConfiguration config;
    private final Map<String, RecipeDraft> drafts = new LinkedHashMap<>();
    private final Map<String, BiomeRecipe> recipes = new LinkedHashMap<>();
    /**
     * The revision of each stored recipe: 1 as loaded, then a number never handed out before at each
     * save. A recipe that is not stored has none.
     */
    private final Map<String, Integer> revisions = new HashMap<>();
    private int lastRevision = 1;

    /**
     * Loads every recipe of the addon's {@code biomes.yml}; a bad one is left out with a warning.
     *
     * @param addon The addon
     */
    public RecipeManager(Greenhouses addon) {
        this.addon = addon;
        this.file = new File(addon.getDataFolder(), "biomes.yml");
        this.codec = new RecipeCodec(addon, addon::logWarning);
        config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection biomes = biomes();
        for (String key : biomes.getKeys(false)) {
            ConfigurationSection section = biomes.getConfigurationSection(key);
            if (section == null) {
                addon.logWarning("Biome recipe " + key + " is not a section. Skipping...");
                continue;
            }
            RecipeDraft draft = codec.read(key, section);
            if (draft != null) {
                put(draft);
                revisions.put(key, 1);
            }
        }
    }

    private ConfigurationSection biomes() {
        return config.isConfigurationSection(BIOMES) ? config.getConfigurationSection(BIOMES)
                : config.createSection(BIOMES);
    }

    private void put(RecipeDraft draft) {
        drafts.put(draft.getKey(), RecipeDraft.copyOf(draft));
        recipes.put(draft.getKey(), codec.toRecipe(draft));
    }

    /**
     * @return The loaded recipes, in the order of the file
     */
    public List<BiomeRecipe> getBiomeRecipes() {
        return List.copyOf(recipes.values());
    }

    /**
     * @param key The recipe key
     * @return The recipe loaded under the key
     */
    public Optional<BiomeRecipe> getBiomeRecipe(String key) {
        return Optional.ofNullable(recipes.get(key));
    }

    /**
     * @param key The recipe key
     * @return A copy of the recipe's draft that the caller may change, empty for an unknown key
     */
    public Optional<RecipeDraft> getDraft(String key) {
        return Optional.ofNullable(drafts.get(key)).map(RecipeDraft::copyOf);
    }

    /**
     * @param key The recipe key
     * @return The revision of the stored recipe; 0 for a recipe that is not stored
     */
    public int getRevision(String key) {
        return revisions.getOrDefault(key, 0);
    }

    /**
     * Writes the draft into its section of the file and loads it.
     *
     * @param draft The draft to save
     * @param revision The revision the draft was loaded at
     * @return What became of it
     */
    public SaveResult save(RecipeDraft draft, int revision) {
        if (revision != getRevision(draft.getKey())) {
            return new SaveResult(SaveResult.Status.CONFLICT, List.of());
        }
        List<String> problems = draft.validate();
        if (!problems.isEmpty()) {
            return new SaveResult(SaveResult.Status.INVALID, problems);
        }
        ConfigurationSection biomes = biomes();
        codec.write(draft, biomes.isConfigurationSection(draft.getKey())
                ? biomes.getConfigurationSection(draft.getKey()) : biomes.createSection(draft.getKey()));
        if (!store()) {
            return new SaveResult(SaveResult.Status.ERROR, List.of());
        }
        put(draft);
        revisions.put(draft.getKey(), ++lastRevision);
        return new SaveResult(SaveResult.Status.SAVED, List.of());
    }

    /**
     * Removes the recipe from the file and from what is loaded.
     *
     * @param key The recipe key
     * @return false for an unknown key or when the file could not be written
     */
    public boolean delete(String key) {
        if (!drafts.containsKey(key)) {
            return false;
        }
        biomes().set(key, null);
        if (!store()) {
            return false;
        }
        drafts.remove(key);
        recipes.remove(key);
        revisions.remove(key);
        return true;
    }

    /**
     * Saves the file. When it can't be written, the file's contents are read back, so what is in
     * memory stays as it was.
     */
    private boolean store() {
        try {
            config.save(file);
            return true;
        } catch (IOException e) {
            addon.logWarning("Could not save " + file.getName() + ": " + e.getMessage());
            config = YamlConfiguration.loadConfiguration(file);
            return false;
        }
    }
}
