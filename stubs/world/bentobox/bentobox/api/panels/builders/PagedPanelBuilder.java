/*
 * Stand-in for the addon framework's paged panel builder: the controls in the top row, the items
 * on the rows below it, a page at a time.
 */
package world.bentobox.bentobox.api.panels.builders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import world.bentobox.bentobox.api.panels.PagedPanel;
import world.bentobox.bentobox.api.panels.PanelItem;
import world.bentobox.bentobox.api.user.User;

public class PagedPanelBuilder {

    /** Items on one page: the five rows under the controls. */
    static final int PER_PAGE = 45;

    private User user;
    private String name = "";
    private int page;
    private final List<PanelItem> items = new ArrayList<>();
    private final Map<Integer, PanelItem> controls = new TreeMap<>();

    public PagedPanelBuilder user(User user) {
        this.user = user;
        return this;
    }

    public PagedPanelBuilder name(String name) {
        this.name = name;
        return this;
    }

    public PagedPanelBuilder page(int page) {
        this.page = page;
        return this;
    }

    public PagedPanelBuilder item(PanelItem item) {
        items.add(item);
        return this;
    }

    public PagedPanelBuilder control(int slot, PanelItem item) {
        controls.put(slot, item);
        return this;
    }

    public List<PanelItem> getItems() {
        return items;
    }

    /** Opens the page for the user; a page past the last opens the last. */
    public PagedPanel build() {
        int pages = Math.max(1, (items.size() + PER_PAGE - 1) / PER_PAGE);
        int p = Math.clamp(page, 0, pages - 1);
        Map<Integer, PanelItem> slots = new TreeMap<>(controls);
        for (int i = p * PER_PAGE; i < Math.min(items.size(), (p + 1) * PER_PAGE); i++) {
            slots.put(9 + i - p * PER_PAGE, items.get(i));
        }
        return new PagedPanel(name, user, slots, this, p, pages);
    }
}
