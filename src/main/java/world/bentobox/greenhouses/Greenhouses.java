/*
 * The addon the host loads. onEnable saves the default recipe file and locale, loads the recipes
 * and then the greenhouses (which need the recipes to sort themselves), ends a player's recipe
 * editing session when they quit, and registers the admin command. onDisable ends every editing
 * session.
 */
package world.bentobox.greenhouses;

import world.bentobox.bentobox.api.addons.Addon;
import world.bentobox.greenhouses.commands.AdminCommand;
import world.bentobox.greenhouses.managers.GreenhouseManager;
import world.bentobox.greenhouses.managers.RecipeManager;
import world.bentobox.greenhouses.ui.admin.editor.EditSession;

/**
 * Greenhouses with biome recipes, an admin recipe editor and an admin greenhouse browser.
 */
public class Greenhouses extends Addon {

    private static Greenhouses instance;

    private RecipeManager recipes;
    private GreenhouseManager manager;

    @Override
    public void onLoad() {
        instance = this;
    }

    @Override
    public void onEnable() {
        saveResource("biomes.yml", false);
        saveResource("locales/en-US.yml", false);
        recipes = new RecipeManager(this);
        manager = new GreenhouseManager(this);
        registerListener(new EditSession.QuitListener());
        new AdminCommand(this);
    }

    @Override
    public void onDisable() {
        EditSession.endAll();
    }

    /**
     * @return The addon that was loaded last
     */
    public static Greenhouses getInstance() {
        return instance;
    }

    public RecipeManager getRecipes() {
        return recipes;
    }

    public GreenhouseManager getManager() {
        return manager;
    }
}
