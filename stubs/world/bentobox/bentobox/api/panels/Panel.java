/*
 * Stand-in for the addon framework's chest panel: a title and items by slot, open for one user.
 */
package world.bentobox.bentobox.api.panels;

import java.util.Map;

import org.bukkit.event.inventory.ClickType;

import world.bentobox.bentobox.api.user.User;

public class Panel {

    private final String name;
    private final User user;
    private final Map<Integer, PanelItem> items;

    /** Opens the panel for the user. */
    public Panel(String name, User user, Map<Integer, PanelItem> items) {
        this.name = name;
        this.user = user;
        this.items = items;
        user.setView(this);
    }

    public String getName() {
        return name;
    }

    public Map<Integer, PanelItem> getItems() {
        return items;
    }

    /** The user clicks a slot: its item's handler, if any, runs. */
    public void click(int slot, ClickType clickType) {
        PanelItem item = items.get(slot);
        if (item != null && item.getClickHandler() != null) {
            item.getClickHandler().onClick(this, user, clickType, slot);
        }
    }
}
