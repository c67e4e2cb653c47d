/*
 * Stand-in for the addon framework's Addon: what the host hands an addon (its data folder, its
 * listeners, the players) and the resources it copies out of its jar.
 */
package world.bentobox.bentobox.api.addons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;

import world.bentobox.bentobox.managers.PlayersManager;

public abstract class Addon {

    private File dataFolder;

    public void onLoad() {
    }

    public abstract void onEnable();

    public abstract void onDisable();

    public File getDataFolder() {
        return dataFolder;
    }

    /** Set by the host before {@link #onLoad()}. */
    public void setDataFolder(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** Copies a resource of the addon's jar into its data folder, keeping a copy already there unless told. */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        if (out.exists() && !replace) {
            return;
        }
        try (InputStream in = getClass().getResourceAsStream("/" + path)) {
            if (in == null) {
                throw new IllegalArgumentException("The addon holds no resource " + path);
            }
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logWarning("Could not save " + path + ": " + e.getMessage());
        }
    }

    public void logWarning(String message) {
        System.err.println("[" + getClass().getSimpleName() + "] WARNING " + message);
    }

    public void registerListener(Listener listener) {
        Bukkit.registerEvents(listener);
    }

    public PlayersManager getPlayers() {
        return new PlayersManager();
    }
}
