/*
 * Stand-in for the addon framework's Database, over Gson: one JSON file an object, under
 * database/<type>/ in the addon's data folder.
 */
package world.bentobox.bentobox.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import world.bentobox.bentobox.api.addons.Addon;
import world.bentobox.bentobox.database.objects.DataObject;

public class Database<T extends DataObject> {

    private final Addon addon;
    private final Class<T> type;
    private final Path folder;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public Database(Addon addon, Class<T> type) {
        this.addon = addon;
        this.type = type;
        this.folder = addon.getDataFolder().toPath().resolve("database").resolve(type.getSimpleName());
    }

    /** Every stored object; one that can't be read is left out with a warning. */
    public List<T> loadObjects() {
        List<T> objects = new ArrayList<>();
        if (!Files.isDirectory(folder)) {
            return objects;
        }
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                try {
                    objects.add(gson.fromJson(Files.readString(file), type));
                } catch (IOException | JsonParseException e) {
                    addon.logWarning("Could not load " + file.getFileName() + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            addon.logWarning("Could not list " + folder + ": " + e.getMessage());
        }
        return objects;
    }

    /**
     * This stub writes the JSON file at once on the calling thread and returns a future that is
     * already complete, true on success and false after a failed write. BentoBox's own
     * saveObjectAsync instead finishes the save in the background, so a caller there cannot count
     * on the file being written when the method returns.
     */
    public CompletableFuture<Boolean> saveObjectAsync(T object) {
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(object.getUniqueId() + ".json"), gson.toJson(object));
            return CompletableFuture.completedFuture(true);
        } catch (IOException e) {
            addon.logWarning("Could not save " + object.getUniqueId() + ": " + e.getMessage());
            return CompletableFuture.completedFuture(false);
        }
    }

    public void deleteID(String uniqueId) {
        try {
            Files.deleteIfExists(folder.resolve(uniqueId + ".json"));
        } catch (IOException e) {
            addon.logWarning("Could not delete " + uniqueId + ": " + e.getMessage());
        }
    }
}
