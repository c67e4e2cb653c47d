/*
 * Stand-in for the game server's NamespacedKey: the key part of a registry name.
 */
package org.bukkit;

public final class NamespacedKey {

    private final String key;

    public NamespacedKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
