/*
 * Stand-in for the addon framework's paged panel: one page of the items, with the controls.
 */
package world.bentobox.bentobox.api.panels;

import java.util.Map;

import world.bentobox.bentobox.api.panels.builders.PagedPanelBuilder;
import world.bentobox.bentobox.api.user.User;

public class PagedPanel extends Panel {

    private final PagedPanelBuilder builder;
    private final int page;
    private final int pages;

    public PagedPanel(String name, User user, Map<Integer, PanelItem> items, PagedPanelBuilder builder, int page,
            int pages) {
        super(name, user, items);
        this.builder = builder;
        this.page = page;
        this.pages = pages;
    }

    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }

    /** Opens the page so many pages on, when there is one. */
    public void turn(int by) {
        if (page + by >= 0 && page + by < pages) {
            builder.page(page + by).build();
        }
    }
}
