/*
 * Opens BentoBox material pickers for the greenhouse editor and converts between materials and
 * their icons. icon and fromItem are paired, so water and lava show as buckets and map back to the
 * liquids.
 */
package world.bentobox.greenhouses.ui.admin.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import world.bentobox.bentobox.api.panels.PickerPanel;
import world.bentobox.bentobox.api.user.User;
import world.bentobox.bentobox.util.Util;

/**
 * Searchable material pickers built on BentoBox's {@link PickerPanel}.
 */
final class Pick {

    private Pick() {}

    /** An icon for a material, substituting a bucket for the water/lava "blocks". */
    static Material icon(Material m) {
        // Water and lava have no item form, so their buckets stand in; any other non-item material
        // gets a barrier icon.
        return switch (m) {
            case WATER -> Material.WATER_BUCKET;
            case LAVA -> Material.LAVA_BUCKET;
            default -> m.isItem() ? m : Material.BARRIER;
        };
    }

    static String name(Material m) {
        return Util.prettifyText(m.name());
    }

    /** Pick any material, in a searchable dialog. */
    static void item(User user, String title, Consumer<Material> onPick, Runnable back) {
        PickerPanel.materials(user).title(title).onPick(onPick).onCancel(back).open();
    }

    /**
     * Pick a placeable block or a liquid; water and lava are listed first and shown as buckets.
     */
    static void blockOrLiquid(User user, String title, Consumer<Material> onPick, Runnable back) {
        // Seeded with the two liquids so they come before every block in the picker.
        List<Material> blocks = new ArrayList<>(List.of(Material.WATER, Material.LAVA));
        // Adds blocks that also exist as items, in enum order, skipping LEGACY_ constants and
        // every air variant.
        Arrays.stream(Material.values())
                .filter(m -> !m.name().startsWith("LEGACY_") && m.isBlock() && m.isItem() && !m.isAir())
                .forEach(blocks::add);

        // Labels come from name and icons from icon; fromItem turns an ItemStack back into one of
        // the listed materials.
        PickerPanel.of(user, blocks, m -> new ItemStack(icon(m)), Pick::name).title(title)
                .fromInventory(Pick::fromItem)
                .onPick(onPick).onCancel(back).open();
    }

    /** Inverse of {@link #icon}: back to the placeable material. */
    static Optional<Material> fromItem(ItemStack item) {
        return switch (item.getType()) {
            case WATER_BUCKET -> Optional.of(Material.WATER);
            case LAVA_BUCKET -> Optional.of(Material.LAVA);
            // Other block items map to themselves; non-block items such as tools give empty.
            default -> item.getType().isBlock() ? Optional.of(item.getType()) : Optional.empty();
        };
    }
}
