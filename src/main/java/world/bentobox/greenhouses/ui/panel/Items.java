/*
 * Builds BentoBox panel buttons whose lore is word-wrapped by Lore.wrapLegacy, and adapts plain
 * actions and paged panels for click handling.
 */
package world.bentobox.greenhouses.ui.panel;

import java.util.List;

import org.bukkit.Material;
import org.eclipse.jdt.annotation.Nullable;

import world.bentobox.bentobox.api.panels.PagedPanel;
import world.bentobox.bentobox.api.panels.Panel;
import world.bentobox.bentobox.api.panels.PanelItem;
import world.bentobox.bentobox.api.panels.builders.PanelItemBuilder;

/** Small inventory-button builders shared by the panels. */
public final class Items {

    private Items() {}

    /** Word-wrap every entry of a lore-style list to the panel width, preserving legacy {@code §} codes. */
    public static List<String> wrap(List<String> lore) {
        // Each entry may expand to several lines; a blank entry yields no lines, because
        // wrapLegacy returns an empty list for blank text.
        return lore.stream().flatMap(l -> Lore.wrapLegacy(l).stream()).toList();
    }

    /** A labelled button with multi-line details and an optional click handler. */
    public static PanelItem item(Material icon, String name, List<String> lore,
            PanelItem.@Nullable ClickHandler click) {
        PanelItemBuilder b = new PanelItemBuilder().icon(icon).name(name).description(wrap(lore));
        // With a null handler the button is built without one.
        if (click != null) {
            b.clickHandler(click);
        }
        return b.build();
    }

    /** Wrap a no-arg action as a click handler that returns true. */
    public static PanelItem.ClickHandler run(Runnable r) {
        // Panel, user, click type and slot are ignored, so the action cannot tell where it was
        // clicked.
        return (panel, u, click, slot) -> {
            r.run();
            return true;
        };
    }

    /** Current page of a paged panel, or 0 for any other panel. */
    public static int page(Panel panel) {
        // Lets handlers read a page number without first checking the panel type.
        return panel instanceof PagedPanel p ? p.getPage() : 0;
    }
}
