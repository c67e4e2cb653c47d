/*
 * Builds a paged admin panel listing loaded greenhouses, optionally narrowed to one owner name,
 * followed by unloaded ones when no filter is set. open gathers, filters and sorts the
 * greenhouses, and entry turns each one into an item whose click handler runs an admin subcommand
 * by label. The owner filter and deletion both go through dialogs that reopen the panel when they
 * finish. The owner field is the only state that changes: owner() sets it and open reads it, so
 * the filter stays in place each time this instance reopens the panel. Permission for each
 * subcommand is checked twice, once when the panel is drawn and again when a click runs the
 * command.
 */
package world.bentobox.greenhouses.ui.admin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.eclipse.jdt.annotation.Nullable;

import world.bentobox.bentobox.api.commands.CompositeCommand;
import world.bentobox.bentobox.api.dialogs.DialogBuilder;
import world.bentobox.bentobox.api.dialogs.DialogButton;
import world.bentobox.bentobox.api.dialogs.DialogField;
import world.bentobox.bentobox.api.dialogs.Dialogs;
import world.bentobox.bentobox.api.panels.PanelItem;
import world.bentobox.bentobox.api.panels.builders.PagedPanelBuilder;
import world.bentobox.bentobox.api.panels.builders.PanelItemBuilder;
import world.bentobox.bentobox.api.user.User;
import world.bentobox.greenhouses.Greenhouses;
import world.bentobox.greenhouses.data.Greenhouse;
import world.bentobox.greenhouses.greenhouse.BiomeRecipe;
import world.bentobox.greenhouses.managers.GreenhouseManager;
import world.bentobox.greenhouses.ui.panel.Items;

/**
 * Paged admin panel listing greenhouses, loaded and unloaded, with an owner filter.
 *
 * <p>Each entry: a left click teleports, a right click verifies, a shift click shows its info,
 * and dropping it asks for confirmation before deleting. Commands are only offered when the
 * user has permission for them.</p>
 */
public class GreenhouseBrowser
{
    /**
     * tr puts this in front of every key, so tr("none") looks up "greenhouses.browser.none".
     */
    private static final String PREFIX = "greenhouses.browser.";

    /** Control slots for the back button and the owner filter. */
    static final int BACK = 1;
    static final int FILTER = 4;

    private final CompositeCommand admin;
    private final User user;
    private final Greenhouses addon;
    private final Runnable back;
    /** {@code null} shows every greenhouse, unloaded ones included. */
    private @Nullable String owner;

    public GreenhouseBrowser(CompositeCommand admin, User user, Runnable back)
    {
        this.admin = admin;
        this.user = user;
        // The cast throws ClassCastException if the command's addon is of any other type.
        this.addon = (Greenhouses) admin.getAddon();
        this.back = back;
    }


    private String tr(String key, String... vars)
    {
        return this.user.getTranslation(PREFIX + key, vars);
    }


    /**
     * True only when a subcommand with this label exists and the user holds its permission. Each
     * entry uses it to decide which actions and click hints to offer.
     */
    private boolean may(String label)
    {
        return this.admin.getSubCommand(label).filter(c -> this.user.hasPermission(c.getPermission())).isPresent();
    }


    /**
     * Repeats the permission check when the click happens, so a permission lost after the panel
     * was drawn turns the click into a no-op. The greenhouse id is passed as the only argument.
     */
    private void call(String label, String id)
    {
        this.admin.getSubCommand(label)
            .filter(c -> this.user.hasPermission(c.getPermission()))
            .ifPresent(c -> c.call(this.user, c.getLabel(), List.of(id)));
    }


    /** Sets the owner filter; a blank name clears it. */
    GreenhouseBrowser owner(@Nullable String owner)
    {
        // For example, "  Steve " becomes "Steve", while "   " becomes null and clears the filter.
        this.owner = owner == null || owner.isBlank() ? null : owner.strip();
        return this;
    }


    public void open(int page)
    {
        String title = this.owner == null ? tr("title") : tr("title-owner", "[owner]", this.owner);
        PagedPanelBuilder b = new PagedPanelBuilder().user(this.user).name(title).page(page);

        // Copied into a new list so that removeIf and sort never change the manager's own
        // collection.
        List<Greenhouse> loaded = new ArrayList<>(this.addon.getManager().getMap().getGreenhouses());
        // Owner names are compared ignoring case, so a filter of "steve" keeps greenhouses owned
        // by "Steve". With no filter the predicate is always false and nothing is removed.
        loaded.removeIf(gh -> this.owner != null &&
            !AdminUtil.ownerName(this.addon, gh).equalsIgnoreCase(this.owner));
        // Sorts by lower-cased owner name, then by recipe name. String.valueOf turns a null recipe
        // name into "null", so the comparator never receives null.
        loaded.sort(Comparator
            .comparing((Greenhouse gh) -> AdminUtil.ownerName(this.addon, gh).toLowerCase())
            .thenComparing(gh -> String.valueOf(gh.getBiomeRecipeName())));
        // Passing null as the unloaded record marks these entries as live greenhouses.
        loaded.forEach(gh -> b.item(entry(gh, null)));

        // Unloaded greenhouses are only listed when no owner filter is set.
        if (this.owner == null)
        {
            // Unloaded entries come after all the sorted loaded ones, in the order the manager
            // returns them.
            this.addon.getManager().getUnloaded().forEach(u -> b.item(entry(u.greenhouse(), u)));
        }

        // A barrier item with no action keeps an empty result from showing a blank panel.
        if (b.getItems().isEmpty())
        {
            b.item(Items.item(Material.BARRIER, tr("none"), List.of(), null));
        }

        // The back button runs the Runnable the caller supplied; this class does not decide where
        // "back" leads.
        b.control(BACK, Items.item(Material.OAK_DOOR, tr("back"), List.of(), Items.run(this.back)));

        // The owner name is asked in a dialog, so the filter is only offered where dialogs are supported.
        if (Dialogs.isSupported())
        {
            List<String> lore = new ArrayList<>();
            lore.add(this.owner == null ? tr("filter.all") : tr("filter.only", "[owner]", this.owner));
            lore.add(tr("filter.click"));
            b.control(FILTER, Items.item(Material.PLAYER_HEAD, tr("filter.name"), lore, Items.run(this::askOwner)));
        }

        b.build();
    }


    /**
     * Builds the lore first, then works out which actions are allowed. Those allowed actions are
     * fixed when the panel is drawn and captured by the click handler.
     */
    PanelItem entry(Greenhouse gh, GreenhouseManager.@Nullable UnloadedGreenhouse unloaded)
    {
        String id = gh.getUniqueId();
        // Unloaded entries never resolve a recipe, so they always show a barrier and the stored
        // recipe name.
        BiomeRecipe recipe = unloaded == null ? gh.getBiomeRecipe() : null;
        // Without a usable recipe, show a barrier and the stored recipe name.
        Material icon = recipe == null ? Material.BARRIER : recipe.getIcon();
        String name = recipe == null ? String.valueOf(gh.getBiomeRecipeName()) : recipe.getFriendlyName();

        List<String> lore = new ArrayList<>();
        lore.add(tr("id", "[id]", AdminUtil.shortId(gh)));
        lore.add(tr("owner", "[owner]", AdminUtil.ownerName(this.addon, gh)));
        lore.add(tr("where", "[world]", AdminUtil.worldName(gh), "[xyz]", AdminUtil.xyz(gh)));

        if (unloaded != null)
        {
            // Shows the enum constant name of the reason the greenhouse was not loaded.
            lore.add(tr("unloaded", "[reason]", unloaded.reason().name()));
        }
        else if (gh.isBroken())
        {
            lore.add(tr("broken"));
        }
        else
        {
            lore.add(tr("ok"));
        }

        // Teleporting needs the greenhouse's world.
        boolean hasWorld = gh.getLocation() != null && gh.getLocation().getWorld() != null;
        boolean tp = hasWorld && may("tp");
        // Unloaded greenhouses cannot be verified.
        boolean verify = unloaded == null && may("verify");
        boolean info = may("info");
        // Deleting needs dialog support because the confirmation step is a dialog.
        boolean delete = Dialogs.isSupported() && may("delete");

        if (tp) lore.add(tr("click.tp"));
        if (verify) lore.add(tr("click.verify"));
        if (info) lore.add(tr("click.info"));
        if (delete) lore.add(tr("click.delete"));

        return new PanelItemBuilder().
            icon(icon).
            name(name).
            description(Items.wrap(lore)).
            clickHandler((panel, u, click, slot) -> {
                // The checks run in this order: drop, then shift, then right, then everything
                // else. A shift-right click therefore shows info rather than verifying, and any
                // other click falls through to teleport.
                if (click == ClickType.DROP ||
                    click == ClickType.CONTROL_DROP)
                {
                    // Remembers the current page so that both confirming and cancelling reopen the
                    // panel at the same place.
                    if (delete) confirmDelete(gh, Items.page(panel));
                }
                else if (click.isShiftClick())
                {
                    if (info)
                    {
                        // When an action is not allowed, nothing happens and the panel stays open.
                        // The panel is closed only when a command will actually run.
                        this.user.closeInventory();
                        call("info", id);
                    }
                }
                else if (click.isRightClick())
                {
                    if (verify)
                    {
                        this.user.closeInventory();
                        call("verify", id);
                    }
                }
                else if (tp)
                {
                    this.user.closeInventory();
                    call("tp", id);
                }

                return true;
            }).
            build();
    }


    /** Asks for confirmation before deleting, then reopens the panel on the same page. */
    private void confirmDelete(Greenhouse gh, int page)
    {
        // Both buttons reopen the panel. On confirm, the delete runs before reopening, so the
        // rebuilt list no longer contains the removed greenhouse.
        new DialogBuilder().
            title(this.user, "greenhouses.browser.delete.title").
            body(this.user, "greenhouses.browser.delete.body",
                "[id]", AdminUtil.shortId(gh),
                "[owner]", AdminUtil.ownerName(this.addon, gh),
                "[xyz]", AdminUtil.xyz(gh)).
            confirmation(
                DialogButton.of(this.user, "greenhouses.browser.delete.confirm", u -> {
                    delete(gh);
                    open(page);
                }),
                DialogButton.of(this.user, "greenhouses.browser.cancel", u -> open(page))).
            build().
            show(this.user);
    }


    void delete(Greenhouse gh)
    {
        // On failure the message shows the full unique id; on success it shows the short form from
        // AdminUtil.
        if (this.addon.getManager().deleteById(gh.getUniqueId()))
        {
            this.user.sendMessage("greenhouses.commands.admin.delete.success", "[id]", AdminUtil.shortId(gh));
        }
        else
        {
            this.user.sendMessage("greenhouses.commands.admin.errors.unknown-id",
                    "[id]", gh.getUniqueId());
        }
    }


    /**
     * The text field starts with the current filter, or empty when there is none, and accepts at
     * most 16 characters. Applying passes the text through owner(), so a blank entry clears the
     * filter. Both apply and cancel reopen at page 0, because the filtered list can have a
     * different number of pages.
     */
    private void askOwner()
    {
        new DialogBuilder().
            title(this.user, "greenhouses.browser.filter.title").
            input(DialogField.text(this.user, "owner",
                "greenhouses.browser.filter.label",
                Optional.ofNullable(this.owner).orElse("")).
                maxLength(16)).
            button(DialogButton.submit(this.user, "greenhouses.browser.filter.apply",
                (u, r) -> owner(r.getText("owner").orElse(null)).open(0))).
            button(DialogButton.of(this.user, "greenhouses.browser.cancel", u -> open(0))).
            build().
            show(this.user);
    }
}
