/*
 * Stand-in for the game server's Material (the host can't be had here): the blocks and items the
 * addon and its recipes name, each with the properties the addon asks about. Not the game's list.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR('a'), CAVE_AIR('a'), VOID_AIR('a'),
    WATER('f'), LAVA('f'), BUBBLE_COLUMN('f'),

    STONE, COBBLESTONE, GRASS_BLOCK, DIRT, COARSE_DIRT, PODZOL, MYCELIUM, MUD, CLAY, GRAVEL, SAND, RED_SAND,
    SANDSTONE, RED_SANDSTONE, TERRACOTTA, SNOW, SNOW_BLOCK, ICE, PACKED_ICE, BLUE_ICE, MOSS_BLOCK, MOSS_CARPET,
    WHITE_CARPET, NETHERRACK, SOUL_SAND, SOUL_SOIL, CRIMSON_NYLIUM, WARPED_NYLIUM, GLOWSTONE, MAGMA_BLOCK, OBSIDIAN,
    END_STONE, GLASS, HOPPER, CHEST, SPAWNER, GRINDSTONE, TNT, BARRIER, EMERALD_BLOCK, REDSTONE_BLOCK, PUMPKIN,
    MELON, HAY_BLOCK, CACTUS,
    OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG, CRIMSON_STEM,
    WARPED_STEM, OAK_WOOD,
    OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES, MANGROVE_LEAVES,
    CHERRY_LEAVES, AZALEA_LEAVES, NETHER_WART_BLOCK, WARPED_WART_BLOCK,
    OAK_DOOR, SPRUCE_DOOR, BIRCH_DOOR, JUNGLE_DOOR, ACACIA_DOOR, DARK_OAK_DOOR, CRIMSON_DOOR, WARPED_DOOR,

    SHORT_GRASS('p'), TALL_GRASS('p'), FERN('p'), DEAD_BUSH('p'), DANDELION('p'), POPPY('p'), BLUE_ORCHID('p'),
    CORNFLOWER('p'), SUNFLOWER('p'), SUGAR_CANE('p'), LILY_PAD('p'), SEAGRASS('p'), KELP('p'), OAK_SAPLING('p'),
    SPRUCE_SAPLING('p'), BIRCH_SAPLING('p'), JUNGLE_SAPLING('p'), ACACIA_SAPLING('p'), DARK_OAK_SAPLING('p'),
    CHERRY_SAPLING('p'), BROWN_MUSHROOM('p'), RED_MUSHROOM('p'), CRIMSON_FUNGUS('p'), WARPED_FUNGUS('p'),
    CRIMSON_ROOTS('p'), WARPED_ROOTS('p'), NETHER_WART('p'), TORCH('p'), PLAYER_HEAD('p'), ZOMBIE_HEAD('p'),

    WATER_BUCKET('i'), LAVA_BUCKET('i'), BOOK('i'), WRITABLE_BOOK('i'), PAPER('i'), NAME_TAG('i'), LIME_DYE('i'),
    ALLAY_SPAWN_EGG('i'), BAT_SPAWN_EGG('i'), BEE_SPAWN_EGG('i'), BLAZE_SPAWN_EGG('i'), CAT_SPAWN_EGG('i'),
    CHICKEN_SPAWN_EGG('i'), COD_SPAWN_EGG('i'), COW_SPAWN_EGG('i'), CREEPER_SPAWN_EGG('i'),
    DOLPHIN_SPAWN_EGG('i'), FOX_SPAWN_EGG('i'), GHAST_SPAWN_EGG('i'), GLOW_SQUID_SPAWN_EGG('i'),
    GOAT_SPAWN_EGG('i'), HOGLIN_SPAWN_EGG('i'), HORSE_SPAWN_EGG('i'), MAGMA_CUBE_SPAWN_EGG('i'),
    MOOSHROOM_SPAWN_EGG('i'), PANDA_SPAWN_EGG('i'), PARROT_SPAWN_EGG('i'), PHANTOM_SPAWN_EGG('i'),
    PIG_SPAWN_EGG('i'), POLAR_BEAR_SPAWN_EGG('i'), RABBIT_SPAWN_EGG('i'), SALMON_SPAWN_EGG('i'),
    SHEEP_SPAWN_EGG('i'), SKELETON_SPAWN_EGG('i'), SLIME_SPAWN_EGG('i'), SPIDER_SPAWN_EGG('i'),
    SQUID_SPAWN_EGG('i'), STRIDER_SPAWN_EGG('i'), TURTLE_SPAWN_EGG('i'), VEX_SPAWN_EGG('i'), WITCH_SPAWN_EGG('i'),
    WOLF_SPAWN_EGG('i'), ZOMBIE_SPAWN_EGG('i'), ZOMBIFIED_PIGLIN_SPAWN_EGG('i');

    /** 's' solid block, 'p' block that is not solid, 'f' fluid, 'a' air, 'i' item only. */
    private final char kind;

    Material() {
        this('s');
    }

    Material(char kind) {
        this.kind = kind;
    }

    public boolean isAir() {
        return kind == 'a';
    }

    public boolean isBlock() {
        return kind != 'i';
    }

    public boolean isItem() {
        return kind == 's' || kind == 'p' || kind == 'i';
    }

    public boolean isSolid() {
        return kind == 's';
    }

    /** The material of a name in any case, with or without the "minecraft:" prefix; null if none. */
    public static Material matchMaterial(String name) {
        // Unlike Bukkit, which turns each run of whitespace into one underscore and removes other
        // non-word characters, this stub replaces spaces one by one after stripping the ends. So
        // "oak  log" with two spaces gives null here.
        String n = name.strip().toUpperCase(Locale.ENGLISH).replace(' ', '_');
        try {
            return valueOf(n.startsWith("MINECRAFT:") ? n.substring(10) : n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
