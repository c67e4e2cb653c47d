/*
 * Stand-in for the addon framework's picker: a searchable list of entries, one of which the user
 * picks, or an item of the user's inventory turned into an entry.
 */
package world.bentobox.bentobox.api.panels;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

import world.bentobox.bentobox.api.user.User;
import world.bentobox.bentobox.util.Util;

public class PickerPanel<T> {

    private static final Map<Biome, Material> BIOME_ICONS = Map.ofEntries(Map.entry(Biome.FOREST, Material.OAK_SAPLING),
            Map.entry(Biome.BIRCH_FOREST, Material.BIRCH_SAPLING), Map.entry(Biome.TAIGA, Material.SPRUCE_SAPLING),
            Map.entry(Biome.JUNGLE, Material.JUNGLE_SAPLING), Map.entry(Biome.SAVANNA, Material.ACACIA_SAPLING),
            Map.entry(Biome.DESERT, Material.SAND), Map.entry(Biome.BEACH, Material.SAND),
            Map.entry(Biome.SNOWY_PLAINS, Material.SNOW_BLOCK), Map.entry(Biome.SNOWY_TAIGA, Material.SNOW_BLOCK),
            Map.entry(Biome.ICE_SPIKES, Material.PACKED_ICE), Map.entry(Biome.SWAMP, Material.LILY_PAD),
            Map.entry(Biome.OCEAN, Material.WATER_BUCKET), Map.entry(Biome.RIVER, Material.WATER_BUCKET),
            Map.entry(Biome.MUSHROOM_FIELDS, Material.MYCELIUM), Map.entry(Biome.NETHER_WASTES, Material.NETHERRACK),
            Map.entry(Biome.CRIMSON_FOREST, Material.CRIMSON_NYLIUM), Map.entry(Biome.THE_END, Material.END_STONE));

    private final User user;
    private final List<T> entries;
    private final Function<T, String> name;
    private String title = "";
    private String search = "";
    private Consumer<T> onPick = t -> {};
    private Runnable onCancel = () -> {};
    private Function<ItemStack, Optional<T>> fromInventory = i -> Optional.empty();

    private PickerPanel(User user, List<T> entries, Function<T, String> name) {
        this.user = user;
        this.entries = entries;
        this.name = name;
    }

    /** Entries shown with the icons and names the functions give. */
    public static <T> PickerPanel<T> of(User user, List<T> entries, Function<T, ItemStack> icon,
            Function<T, String> name) {
        return new PickerPanel<>(user, entries, name);
    }

    public static PickerPanel<Material> materials(User user) {
        return of(user, Arrays.stream(Material.values()).filter(Material::isItem).toList(), ItemStack::new,
                m -> Util.prettifyText(m.name()));
    }

    public static PickerPanel<Biome> biomes(User user) {
        return of(user, List.of(Biome.values()), b -> new ItemStack(biomeIcon(b)),
                b -> Util.prettifyText(b.getKey().getKey()));
    }

    public static PickerPanel<EntityType> entities(User user) {
        return of(user, List.of(EntityType.values()), t -> new ItemStack(Material.NAME_TAG),
                t -> Util.prettifyText(t.name()));
    }

    public static Material biomeIcon(Biome biome) {
        return BIOME_ICONS.getOrDefault(biome, Material.GRASS_BLOCK);
    }

    public PickerPanel<T> title(String title) {
        this.title = title;
        return this;
    }

    public PickerPanel<T> onPick(Consumer<T> onPick) {
        this.onPick = onPick;
        return this;
    }

    public PickerPanel<T> onCancel(Runnable onCancel) {
        this.onCancel = onCancel;
        return this;
    }

    public PickerPanel<T> fromInventory(Function<ItemStack, Optional<T>> fromInventory) {
        this.fromInventory = fromInventory;
        return this;
    }

    public void open() {
        user.setView(this);
    }

    public String getTitle() {
        return title;
    }

    public String getSearch() {
        return search;
    }

    public void search(String text) {
        search = text.strip().toLowerCase(Locale.ENGLISH);
    }

    /** The names of the entries that hold the search text. */
    public List<String> matches() {
        return entries.stream().map(name).filter(n -> n.toLowerCase(Locale.ENGLISH).contains(search)).toList();
    }

    /**
     * Picks the entry of that name; else, where the name is a material, the user clicks that item
     * in their inventory. Closes the picker and hands the entry on.
     *
     * @return whether anything was picked
     */
    public boolean pick(String entry) {
        Optional<T> picked = entries.stream()
                .filter(t -> name.apply(t).equalsIgnoreCase(entry) || t.toString().equalsIgnoreCase(entry))
                .findFirst();
        Material item = Material.matchMaterial(entry);
        if (picked.isEmpty() && item != null && item.isItem()) {
            picked = fromInventory.apply(new ItemStack(item));
        }
        picked.ifPresent(t -> {
            user.setView(null);
            onPick.accept(t);
        });
        return picked.isPresent();
    }

    public void cancel() {
        user.setView(null);
        onCancel.run();
    }
}
