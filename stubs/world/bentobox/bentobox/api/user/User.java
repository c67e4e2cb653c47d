/*
 * Stand-in for the addon framework's User: a player with translations read from the addon's
 * locale file, the chat messages it was sent and the panel, dialog or picker it has open, which
 * the console host shows.
 */
package world.bentobox.bentobox.api.user;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import world.bentobox.bentobox.api.panels.Panel;

public class User {

    private static final Map<Player, User> USERS = new HashMap<>();
    private static ConfigurationSection locale = new ConfigurationSection();

    private final Player player;
    private final List<String> messages = new ArrayList<>();
    private Object view;

    private User(Player player) {
        this.player = player;
    }

    public static User getInstance(Player player) {
        return USERS.computeIfAbsent(player, User::new);
    }

    /** Reads the translations; the host calls it once the addon has saved its locale. */
    public static void setLocale(File file) {
        locale = YamlConfiguration.loadConfiguration(file);
    }

    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    public Player getPlayer() {
        return player;
    }

    public Location getLocation() {
        return player.getLocation();
    }

    public boolean hasPermission(String permission) {
        return permission == null || permission.isEmpty() || player.hasPermission(permission);
    }

    /**
     * The text under the key (the key itself when there is none), each placeholder of the pairs in
     * vars replaced by its value, and {@code &} colour codes turned into {@code §} codes.
     */
    public String getTranslation(String key, String... vars) {
        String text = locale.getString(key, key);
        for (int i = 0; i + 1 < vars.length; i += 2) {
            text = text.replace(vars[i], vars[i + 1]);
        }
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }

    public void sendMessage(String key, String... vars) {
        sendRawMessage(getTranslation(key, vars));
    }

    public void sendRawMessage(String message) {
        if (!message.isEmpty()) {
            messages.add(message);
        }
    }

    /** The messages sent since the last call. */
    public List<String> takeMessages() {
        List<String> taken = new ArrayList<>(messages);
        messages.clear();
        return taken;
    }

    public void closeInventory() {
        if (view instanceof Panel) {
            view = null;
        }
    }

    /** The open panel, dialog or picker, or null. */
    public Object getView() {
        return view;
    }

    public void setView(Object view) {
        this.view = view;
    }
}
