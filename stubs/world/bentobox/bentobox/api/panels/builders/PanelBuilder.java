/*
 * Stand-in for the addon framework's panel builder: items at fixed slots.
 */
package world.bentobox.bentobox.api.panels.builders;

import java.util.TreeMap;

import world.bentobox.bentobox.api.panels.Panel;
import world.bentobox.bentobox.api.panels.PanelItem;
import world.bentobox.bentobox.api.user.User;

public class PanelBuilder {

    private User user;
    private String name = "";
    private int size = 54;
    private final TreeMap<Integer, PanelItem> items = new TreeMap<>();

    public PanelBuilder user(User user) {
        this.user = user;
        return this;
    }

    public PanelBuilder name(String name) {
        this.name = name;
        return this;
    }

    public PanelBuilder size(int size) {
        this.size = size;
        return this;
    }

    public PanelBuilder item(int slot, PanelItem item) {
        items.put(slot, item);
        return this;
    }

    /** Opens the panel for the user; items past its size are left out. */
    public Panel build() {
        return new Panel(name, user, new TreeMap<>(items.headMap(size)));
    }
}
