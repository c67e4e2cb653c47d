/*
 * Stand-in for the addon framework's panel item builder.
 */
package world.bentobox.bentobox.api.panels.builders;

import java.util.List;

import org.bukkit.Material;

import world.bentobox.bentobox.api.panels.PanelItem;

public class PanelItemBuilder {

    private Material icon = Material.PAPER;
    private int amount = 1;
    private String name = "";
    private List<String> description = List.of();
    private PanelItem.ClickHandler clickHandler;

    public PanelItemBuilder icon(Material icon) {
        this.icon = icon;
        return this;
    }

    public PanelItemBuilder amount(int amount) {
        this.amount = amount;
        return this;
    }

    public PanelItemBuilder name(String name) {
        this.name = name;
        return this;
    }

    public PanelItemBuilder description(List<String> description) {
        this.description = description;
        return this;
    }

    public PanelItemBuilder clickHandler(PanelItem.ClickHandler clickHandler) {
        this.clickHandler = clickHandler;
        return this;
    }

    public PanelItem build() {
        return new PanelItem(icon, amount, name, description, clickHandler);
    }
}
