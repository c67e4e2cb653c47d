/*
 * Stand-in for the game server's wolf and its variants.
 */
package org.bukkit.entity;

public interface Wolf extends Entity {

    enum Variant {
        ASHEN, BLACK, CHESTNUT, PALE, RUSTY, SNOWY, SPOTTED, STRIPED, WOODS
    }

    void setVariant(Variant variant);
}
