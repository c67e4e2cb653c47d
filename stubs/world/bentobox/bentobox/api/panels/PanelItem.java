/*
 * Stand-in for the addon framework's panel item: an icon with a name, lore and a click handler.
 */
package world.bentobox.bentobox.api.panels;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;

import world.bentobox.bentobox.api.user.User;

public class PanelItem {

    @FunctionalInterface
    public interface ClickHandler {
        /** @return whether the click was handled */
        boolean onClick(Panel panel, User user, ClickType clickType, int slot);
    }

    private final Material icon;
    private final int amount;
    private final String name;
    private final List<String> description;
    private final ClickHandler clickHandler;

    public PanelItem(Material icon, int amount, String name, List<String> description, ClickHandler clickHandler) {
        this.icon = icon;
        this.amount = amount;
        this.name = name;
        this.description = description;
        this.clickHandler = clickHandler;
    }

    public Material getIcon() {
        return icon;
    }

    public int getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public List<String> getDescription() {
        return description;
    }

    public ClickHandler getClickHandler() {
        return clickHandler;
    }
}
