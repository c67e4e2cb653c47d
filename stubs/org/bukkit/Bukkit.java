/*
 * Stand-in for the game server itself: its worlds, its players and the listeners of its events,
 * kept for the console host (host.ConsoleHost).
 */
package org.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class Bukkit {

    private static final Map<String, World> WORLDS = new LinkedHashMap<>();
    private static final Map<String, Player> PLAYERS = new LinkedHashMap<>();
    private static final List<Listener> LISTENERS = new ArrayList<>();

    private Bukkit() {}

    /** Forgets every world, player and listener: a new server. */
    public static void reset() {
        WORLDS.clear();
        PLAYERS.clear();
        LISTENERS.clear();
    }

    public static World getWorld(String name) {
        return WORLDS.get(name);
    }

    public static World createWorld(String name) {
        return WORLDS.computeIfAbsent(name, World::new);
    }

    /** The player of this name, who joins (not op) the first time. */
    public static Player getPlayer(String name) {
        return PLAYERS.computeIfAbsent(name, Player::new);
    }

    /** The name of a player who has joined, or null. */
    public static String getName(UUID uuid) {
        return PLAYERS.values().stream().filter(p -> p.getUniqueId().equals(uuid)).map(Player::getName)
                .findFirst().orElse(null);
    }

    public static void registerEvents(Listener listener) {
        LISTENERS.add(listener);
    }

    /** Hands the event to each listener method marked {@link EventHandler} that takes it. */
    public static void callEvent(Object event) {
        for (Listener listener : LISTENERS) {
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
