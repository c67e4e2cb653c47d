/*
 * Lets a user browse the biome recipes and edit one at a time through chest panels, dialogs and
 * pickers. Every edit works on the RecipeDraft held by the user's EditSession, and each sub-screen
 * reopens the overview or its list when it finishes, so the user always returns to a fresh
 * rendering of the current draft. Saving hands the draft and its loaded revision to the
 * RecipeManager, and the result decides between reloading, showing problems, resolving a conflict
 * or reporting failure. Sessions are looked up by the user's unique id, so one user resumes the
 * same draft across screens.
 */
package world.bentobox.greenhouses.ui.admin.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.DoubleStream;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.ClickType;
import org.eclipse.jdt.annotation.Nullable;

import world.bentobox.bentobox.api.dialogs.DialogBuilder;
import world.bentobox.bentobox.api.dialogs.DialogButton;
import world.bentobox.bentobox.api.panels.PickerPanel;
import world.bentobox.bentobox.api.panels.builders.PagedPanelBuilder;
import world.bentobox.bentobox.api.panels.builders.PanelBuilder;
import world.bentobox.bentobox.api.panels.builders.PanelItemBuilder;
import world.bentobox.bentobox.api.user.User;
import world.bentobox.bentobox.util.Util;
import world.bentobox.greenhouses.Greenhouses;
import world.bentobox.greenhouses.greenhouse.BiomeRecipe;
import world.bentobox.greenhouses.greenhouse.MobHabitat;
import world.bentobox.greenhouses.greenhouse.RecipeDraft;
import world.bentobox.greenhouses.managers.RecipeCodec;
import world.bentobox.greenhouses.managers.RecipeManager;
import world.bentobox.greenhouses.ui.panel.Items;

/**
 * The BentoBox recipe editor: a paged list of the biome recipes and a
 * point-and-click form for each of them.
 * <p>
 * Each editing user has one {@link EditSession}; sub-screens (settings form,
 * block list, plant list, ...) edit the session directly and come back to the
 * overview. Saving checks the revision the draft was loaded from, so a change
 * made by someone else in the meantime is caught and the user can overwrite it,
 * take the other version or cancel.
 */
public class RecipeEditor {

    /**
     * Prefix for every translation and message key. t() adds it for panel text and sendMessage
     * calls add it by hand, so t("list.title") and a message both resolve under
     * "greenhouses.editor.".
     */
    private static final String KEY = "greenhouses.editor.";
    /**
     * Placeholder shared by every translation that takes a count, priority or limit, for example
     * "list.priority" and "save.description".
     */
    private static final String NUMBER = "[number]";

    // Overview slots.
    static final int ICON = 1;
    /**
     * Slots of the 54-slot overview, nine per row. 1 to 7 sit in the top row and 19 to 25 in the
     * third row. 45 to 53 fill the bottom row, with SAVE at 49 in its middle.
     */
    static final int GENERAL = 3;
    static final int BIOME = 4;
    static final int COVERAGE = 5;
    static final int MOB_LIMITS = 7;
    static final int BLOCKS = 19;
    static final int PLANTS = 21;
    static final int MOBS = 23;
    static final int CONVERSIONS = 25;

    static final int BACK = 45;
    static final int DISCARD = 47;
    static final int SAVE = 49;
    static final int DUPLICATE = 51;
    static final int DELETE = 53;

    // List-screen controls (toolbar row).
    static final int LIST_BACK = 1;
    /**
     * Positions handed to PagedPanelBuilder.control for the toolbar shared by the recipe list and
     * every list screen.
     */
    static final int LIST_ADD = 4;
    static final int LIST_INFO = 7;

    private final Greenhouses addon;
    /**
     * Every panel, dialog and translation is built for this one user, and the session lookups use
     * their unique id.
     */
    private final User user;
    /** Where "back" from the recipe list goes; {@code null} when the list has no back control. */
    private @Nullable Runnable back;

    public RecipeEditor(Greenhouses addon, User user) {
        this.addon = addon;
        this.user = user;
    }

    /** Sets where the recipe list's "back" control leads. */
    public RecipeEditor backTo(Runnable back) {
        this.back = back;
        return this;
    }

    private RecipeManager recipes() {
        return addon.getRecipes();
    }

    /**
     * Looks up a translation under the editor prefix, passing placeholder and value pairs straight
     * through as vars.
     */
    private String t(String key, String... vars) {
        return user.getTranslation(KEY + key, vars);
    }

    /** How many greenhouses currently use a recipe. */
    long greenhousesUsing(String key) {
        // Counts by scanning every loaded greenhouse and matching its recipe name exactly. It
        // costs one pass per call, and open() can call it twice. key must not be null, since
        // equals is called on it.
        return addon.getManager().getMap().getGreenhouses().stream()
                .filter(g -> key.equals(g.getBiomeRecipeName())).count();
    }

    // ----- Recipe list -----

    public void openList() {
        PagedPanelBuilder b = new PagedPanelBuilder().user(user).name(t("list.title"));
        // Fetched once before the loop so each entry can be flagged as unsaved when it is the key
        // of this user's own dirty session.
        Optional<EditSession> mine = EditSession.get(user.getUniqueId());

        for (BiomeRecipe r : recipes().getBiomeRecipes()) {
            List<String> lore = new ArrayList<>();
            lore.add(t("list.key", "[key]", r.getName()));
            lore.add(t("list.biome", "[biome]", Util.prettifyText(r.getBiome().getKey().getKey())));
            lore.add(t("list.priority", NUMBER, String.valueOf(r.getPriority())));
            lore.add(t("list.used", NUMBER, String.valueOf(greenhousesUsing(r.getName()))));
            // Only a dirty session for this exact recipe adds the unsaved line. A clean session,
            // or one for another key, leaves the lore unchanged.
            if (mine.filter(s -> s.getKey().equals(r.getName()) && s.isDirty()).isPresent()) {
                lore.add(t("list.unsaved"));
            }
            lore.add(t("list.click-edit"));
            // Clicking goes through edit() rather than startFresh(), so pending changes elsewhere
            // are guarded by the switch dialog.
            b.item(Items.item(r.getIcon(), r.getFriendlyName(), lore,
                    Items.run(() -> edit(r.getName()))));
        }

        b.control(LIST_ADD, Items.item(Material.WRITABLE_BOOK, t("list.new.name"),
                List.of(t("list.new.description")), Items.run(this::newRecipe)));
        // The back control is added only when backTo supplied a target. Otherwise that toolbar
        // slot stays empty.
        if (back != null) {
            b.control(LIST_BACK, Items.item(Material.OAK_DOOR, t("list.back"),
                    List.of(), Items.run(back)));
        }
        b.build();
    }

    /** Opens {@code key} for editing, resuming an existing session when there is one. */
    public void edit(String key) {
        // Three outcomes. A dirty session for the same key is resumed with a message. A dirty
        // session for another key raises a dialog whose buttons either start the new key or reopen
        // the old session. A missing or clean session is replaced at once by startFresh.
        Optional<EditSession> current = EditSession.get(user.getUniqueId());
        if (current.isPresent() && current.get().isDirty()) {
            if (current.get().getKey().equals(key)) {
                user.sendMessage(KEY + "resuming", "[name]", current.get().getDraft().getFriendlyName());
                open(current.get());
                return;
            }
            // Editing something else would throw the pending changes away - ask first.
            String other = current.get().getDraft().getFriendlyName();
            new DialogBuilder()
                    .title(user, KEY + "dialog.switch.title")
                    .body(user, KEY + "dialog.switch.body", "[name]", other)
                    .confirmation(
                            DialogButton.of(user, KEY + "dialog.switch.discard", u -> startFresh(key)),
                            DialogButton.of(user, KEY + "dialog.switch.keep", u -> open(current.get())))
                    .build().show(user);
            return;
        }
        startFresh(key);
    }

    /**
     * Loads the stored draft and the revision it came from. Both are kept so save() can detect a
     * change made by someone else after loading.
     */
    private void startFresh(String key) {
        Optional<RecipeDraft> d = recipes().getDraft(key);
        // An unknown key ends any session and sends a message but opens no panel. The caller's
        // screen is the one left showing.
        if (d.isEmpty()) {
            user.sendMessage(KEY + "unknown-recipe", "[key]", key);
            EditSession.end(user.getUniqueId());
            return;
        }
        open(EditSession.start(user.getUniqueId(),
                new EditSession(d.get(), recipes().getRevision(key), false)));
    }

    // ----- Creating and copying -----

    private void newRecipe() {
        // The key form gets no suggestion and a predicate that rejects keys which already have a
        // draft. Only a free key reaches the biome picker, and cancelling the picker returns to
        // the list.
        new Forms.NewKey(user, null, k -> recipes().getDraft(k).isPresent(), key -> {
            PickerPanel.biomes(user).title(t("pick.biome"))
                    .onPick(biome -> {
                        // The new draft is filled from the key and the chosen biome, so
                        // "cold_taiga" starts with the name "Cold Taiga" and the biome's icon.
                        RecipeDraft d = new RecipeDraft(key);
                        d.setBiome(biome);
                        d.setFriendlyName(Util.prettifyText(key));
                        d.setIcon(PickerPanel.biomeIcon(biome));
                        // Revision 0 and the new flag mark a recipe that has never been stored.
                        // open() hides Delete for it.
                        open(EditSession.start(user.getUniqueId(), new EditSession(d, 0, true)));
                    })
                    .onCancel(this::openList).open();
        }).show(() -> {}, this::openList);
    }

    // ----- Overview -----

    /** The recipe overview: one large item per part of the recipe, nested forms and lists behind it. */
    public void open(EditSession s) {
        RecipeDraft d = s.getDraft();
        // The unsaved mark is filled only while the session is dirty. Otherwise the placeholder is
        // replaced with an empty string.
        String title = t("title", "[name]", d.getFriendlyName(),
                "[unsaved]", s.isDirty() ? t("unsaved-mark") : "");
        PanelBuilder pb = new PanelBuilder().user(user).name(title).size(54);

        // Each field item edits the draft in place. change() and changed() then record the edit
        // and rebuild the overview, and a cancel callback only reopens it.
        pb.item(ICON, Items.item(d.getIcon(), t("icon.name"), List.of(t("click-change")),
                Items.run(() -> Pick.item(user, t("pick.icon"),
                        m -> change(s, () -> d.setIcon(m)), () -> open(s)))));

        pb.item(GENERAL, Items.item(Material.NAME_TAG, t("general.name"), generalLore(d),
                Items.run(() -> new Forms.General(user, d).show(() -> changed(s), () -> open(s)))));

        pb.item(BIOME, Items.item(PickerPanel.biomeIcon(d.getBiome()), t("biome.name"),
                List.of(t("biome.value", "[biome]", Util.prettifyText(d.getBiome().getKey().getKey())),
                        t("click-change")),
                Items.run(() -> PickerPanel.biomes(user).title(t("pick.biome"))
                        .onPick(b -> change(s, () -> d.setBiome(b))).onCancel(() -> open(s)).open())));

        pb.item(COVERAGE, Items.item(Material.WATER_BUCKET, t("coverage.name"), coverageLore(d),
                Items.run(() -> new Forms.Coverage(user, d).show(() -> changed(s), () -> open(s)))));

        pb.item(MOB_LIMITS, Items.item(Material.SPAWNER, t("mob-limits.name"), mobLimitLore(d),
                Items.run(() -> new Forms.MobLimits(user, d).show(() -> changed(s), () -> open(s)))));

        // List items show counts only. Plants and mobs also show their summed chance, rounded by
        // summary().
        pb.item(BLOCKS, Items.item(Material.CHEST, t("blocks.name"),
                summary(d.getRequired().size()), Items.run(() -> openBlocks(s, 0))));
        pb.item(PLANTS, Items.item(Material.POPPY, t("plants.name"),
                summary(d.getPlants().size(), d.getPlants().stream().mapToDouble(RecipeDraft.PlantSpec::chance).sum()),
                Items.run(() -> openPlants(s, 0))));
        pb.item(MOBS, Items.item(Material.ZOMBIE_HEAD, t("mobs.name"),
                summary(d.getMobs().size(), d.getMobs().stream().mapToDouble(RecipeDraft.MobSpec::chance).sum()),
                Items.run(() -> openMobs(s, 0))));
        pb.item(CONVERSIONS, Items.item(Material.GRINDSTONE, t("conversions.name"),
                summary(d.getConversions().size()),
                Items.run(() -> openConversions(s, 0))));

        pb.item(BACK, Items.item(Material.OAK_DOOR, t("back.name"), List.of(t("back.description")),
                Items.run(this::openList)));
        pb.item(DISCARD, Items.item(Material.BARRIER, t("discard.name"), List.of(t("discard.description")),
                Items.run(() -> discard(s))));
        // Validation runs on every render, so the save button reflects the draft as it is now. The
        // block turns red whenever problems exist, even when nothing has changed.
        List<String> problems = d.validate();
        List<String> saveLore = new ArrayList<>();
        // Lore precedence: a clean session says there is nothing to save, a valid dirty draft
        // shows how many greenhouses use it, and an invalid dirty draft lists each problem.
        if (!s.isDirty()) {
            saveLore.add(t("save.nothing"));
        } else if (problems.isEmpty()) {
            saveLore.add(t("save.description", NUMBER, String.valueOf(greenhousesUsing(d.getKey()))));
        } else {
            saveLore.add(t("save.problems"));
            problems.forEach(p -> saveLore.add(t("save.problem", "[problem]", p)));
        }
        pb.item(SAVE, Items.item(problems.isEmpty() ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK,
                t("save.name"), saveLore, Items.run(() -> save(s))));
        pb.item(DUPLICATE, Items.item(Material.PAPER, t("duplicate.name"), List.of(t("duplicate.description")),
                Items.run(() -> duplicate(s))));
        // Delete is offered only for recipes loaded from storage. New or duplicated drafts have
        // nothing stored to remove.
        if (!s.isNew()) {
            pb.item(DELETE, Items.item(Material.TNT, t("delete.name"),
                    List.of(t("delete.description", NUMBER, String.valueOf(greenhousesUsing(d.getKey())))),
                    Items.run(() -> delete(s))));
        }
        pb.build();
    }

    private List<String> generalLore(RecipeDraft d) {
        List<String> lore = new ArrayList<>();
        lore.add(t("general.value-name", "[value]", d.getFriendlyName()));
        lore.add(t("general.value-priority", NUMBER, String.valueOf(d.getPriority())));
        // An empty permission shows the "none" text instead of a blank value.
        lore.add(t("general.value-permission", "[value]",
                d.getPermission().isEmpty() ? t("none") : d.getPermission()));
        lore.add(t(d.getDescription().isEmpty() ? "general.no-description" : "general.has-description"));
        lore.add(t("click-change"));
        return lore;
    }

    private List<String> coverageLore(RecipeDraft d) {
        return List.of(coverageLine("water", d.getWaterCoverage()),
                coverageLine("lava", d.getLavaCoverage()),
                coverageLine("ice", d.getIceCoverage()),
                t("click-change"));
    }

    private String coverageLine(String what, int value) {
        // -1 shows as unchecked, 0 as none, and 50 as at least 50. Any negative value means the
        // coverage is not checked.
        String v = value < 0 ? t("coverage.unchecked")
                : value == 0 ? t("coverage.none")
                : t("coverage.at-least", NUMBER, String.valueOf(value));
        return t("coverage." + what, "[value]", v);
    }

    private List<String> mobLimitLore(RecipeDraft d) {
        List<String> lore = new ArrayList<>();
        lore.add(t("mob-limits.ground", NUMBER, String.valueOf(d.getMobLimit())));
        for (MobHabitat h : List.of(MobHabitat.WATER, MobHabitat.LAVA, MobHabitat.AIR)) {
            // A habitat limit of 0 shows as shared. A negative max mob count shows as no maximum.
            int v = d.getHabitatLimit(h);
            lore.add(t("mob-limits." + h.name().toLowerCase(Locale.ENGLISH),
                    "[value]", v == 0 ? t("mob-limits.shared") : String.valueOf(v)));
        }
        lore.add(t("mob-limits.max", "[value]", d.getMaxMobs() < 0 ? t("mob-limits.no-max") : String.valueOf(d.getMaxMobs())));
        lore.add(t("click-change"));
        return lore;
    }

    private List<String> summary(int count) {
        return List.of(t("entries", NUMBER, String.valueOf(count)), t("click-open"));
    }

    private List<String> summary(int count, double totalChance) {
        // The total is rounded to three decimals before formatting. A sum of 33.33333 becomes
        // round(33333.33) = 33333, then 33.333.
        return List.of(t("entries", NUMBER, String.valueOf(count)),
                t("total-chance", "[value]", RecipeCodec.number(Math.round(totalChance * 1000) / 1000.0)),
                t("click-open"));
    }

    /** Applies a change, marks the session as changed and re-opens the overview. */
    private void change(EditSession s, Runnable r) {
        // The edit runs first so that the redraw done by changed() shows the new value.
        r.run();
        changed(s);
    }

    private void changed(EditSession s) {
        s.changed();
        open(s);
    }

    // ----- Save / discard / duplicate / delete -----

    /** Writes the recipe back, or reports its problems or a conflicting change. */
    void save(EditSession s) {
        // A clean session is never sent to the manager, so its revision check is not triggered
        // without need.
        if (!s.isDirty()) {
            open(s);
            return;
        }
        // The draft is saved together with the revision it was loaded from. A newer stored
        // revision comes back as CONFLICT.
        RecipeManager.SaveResult result = recipes().save(s.getDraft(), s.getRevision());
        switch (result.status()) {
            case SAVED -> {
                user.sendMessage(KEY + "saved", "[name]", s.getDraft().getFriendlyName(),
                        NUMBER, String.valueOf(greenhousesUsing(s.getKey())));
                // The saved recipe is reloaded, which also takes up the revision the manager now
                // reports, so a second save compares against it rather than the stale one.
                startFresh(s.getKey()); // start over from the saved recipe
            }
            case INVALID -> {
                // Each problem is sent as its own chat message, then the overview is redrawn with
                // the draft unchanged.
                result.problems().forEach(p -> user.sendMessage(KEY + "save.problem", "[problem]", p));
                open(s);
            }
            case CONFLICT -> new DialogBuilder()
                    .title(user, KEY + "dialog.conflict.title")
                    .body(user, KEY + "dialog.conflict.body", "[name]", s.getDraft().getFriendlyName())
                    .button(DialogButton.of(user, KEY + "dialog.conflict.overwrite", u -> {
                        // Overwrite adopts the stored revision and saves again. If the draft was
                        // loaded at revision 3 and storage is at 4, the retry carries 4 and can
                        // pass the check. If yet another change lands meanwhile, the same dialog
                        // comes back.
                        s.setRevision(recipes().getRevision(s.getKey()));
                        save(s);
                    }))
                    .button(DialogButton.of(user, KEY + "dialog.conflict.theirs", u -> {
                        // Taking the other version ends this session first, so startFresh loads
                        // the stored draft and drops the local edits.
                        EditSession.end(user.getUniqueId());
                        startFresh(s.getKey());
                    }))
                    .button(DialogButton.of(user, KEY + "dialog.cancel", u -> open(s)))
                    .build().show(user);
            case ERROR -> {
                user.sendMessage(KEY + "save-failed");
                open(s);
            }
            default -> { }
        }
    }

    private void discard(EditSession s) {
        // A clean session ends without asking, because there is nothing to lose.
        if (!s.isDirty()) {
            EditSession.end(user.getUniqueId());
            openList();
            return;
        }
        new DialogBuilder()
                .title(user, KEY + "dialog.discard.title")
                .body(user, KEY + "dialog.discard.body", "[name]", s.getDraft().getFriendlyName())
                .confirmation(
                        DialogButton.of(user, KEY + "dialog.discard.confirm", u -> {
                            EditSession.end(user.getUniqueId());
                            openList();
                        }),
                        DialogButton.of(user, KEY + "dialog.cancel", u -> open(s)))
                .build().show(user);
    }

    private void duplicate(EditSession s) {
        // The key form suggests the current key plus "_copy", for example "desert_copy", and
        // rejects keys that already exist.
        new Forms.NewKey(user, s.getKey() + "_copy", k -> recipes().getDraft(k).isPresent(), key -> {
            RecipeDraft copy = RecipeDraft.copyAs(s.getDraft(), key);
            // The copy starts as a new, never-stored session with revision 0 and replaces the
            // current session for this user.
            open(EditSession.start(user.getUniqueId(), new EditSession(copy, 0, true)));
        }).show(() -> {}, () -> open(s));
    }

    private void delete(EditSession s) {
        // The usage count is taken before the dialog opens, so the confirmation and the later
        // message both report the count as it was before deletion.
        long used = greenhousesUsing(s.getKey());
        new DialogBuilder()
                .title(user, KEY + "dialog.delete.title")
                .body(user, KEY + "dialog.delete.body", "[name]", s.getDraft().getFriendlyName(),
                        NUMBER, String.valueOf(used))
                .confirmation(
                        DialogButton.of(user, KEY + "dialog.delete.confirm", u -> {
                            // The session ends and the manager reloads only after the recipe
                            // manager reports success. On failure the session stays and the
                            // overview reopens.
                            if (recipes().delete(s.getKey())) {
                                EditSession.end(user.getUniqueId());
                                addon.getManager().reload();
                                user.sendMessage(KEY + "deleted", "[name]", s.getDraft().getFriendlyName(),
                                        NUMBER, String.valueOf(used));
                                openList();
                            } else {
                                user.sendMessage(KEY + "save-failed");
                                open(s);
                            }
                        }),
                        DialogButton.of(user, KEY + "dialog.cancel", u -> open(s)))
                .build().show(user);
    }

    // ----- Shared helpers for the list editors -----

    /**
     * The shared skeleton of a list screen: back, add, and a help item in the
     * toolbar row.
     */
    private PagedPanelBuilder listPage(EditSession s, String what, int page, List<String> info, Runnable add) {
        // The page is passed in so each list reopens on the page the user was viewing. The help
        // item has no click handler and only shows the info lines.
        return new PagedPanelBuilder().user(user).page(page)
                .name(t("list-title", "[what]", t(what + ".name"), "[name]", s.getDraft().getFriendlyName()))
                .control(LIST_BACK, Items.item(Material.OAK_DOOR, t("back-to-recipe"),
                        List.of(), Items.run(() -> open(s))))
                .control(LIST_ADD, Items.item(Material.LIME_DYE, t(what + ".add"),
                        List.of(), Items.run(add)))
                .control(LIST_INFO, Items.item(Material.BOOK, t("help"), info, null));
    }

    // ----- Blocks -----

    void openBlocks(EditSession s, int page) {
        // Works on the draft's own map, so merges and removes here change the draft directly.
        Map<Material, Integer> req = s.getDraft().getRequired();
        PagedPanelBuilder b = listPage(s, "blocks", page, List.of(t("blocks.help")),
                () -> Pick.blockOrLiquid(user, t("pick.block"), m -> {
                    // Adding a block that is already required raises its count by one instead of
                    // adding a second entry.
                    req.merge(m, 1, Integer::sum);
                    s.changed();
                    openBlocks(s, page);
                }, () -> openBlocks(s, page)));

        // The stack size is clamped to 1..64 because an item stack cannot show more, while the
        // name still shows the real count. A count of 100 displays 64 items labelled 100.
        req.forEach((m, n) -> b.item(new PanelItemBuilder()
                .icon(Pick.icon(m)).amount(Math.clamp(n, 1, 64))
                .name(t("blocks.entry", "[block]", Pick.name(m), NUMBER, String.valueOf(n)))
                .description(Items.wrap(List.of(t("blocks.entry-help"))))
                .clickHandler((panel, u, click, slot) -> {
                    blockClick(s, m, click, Items.page(panel));
                    return true;
                }).build()));
        b.build();
    }

    /**
     * Left adds one, right removes one but never goes below 1, shift opens a count form, and drop
     * removes the entry. Other clicks do nothing and do not mark the session.
     */
    void blockClick(EditSession s, Material m, ClickType click, int page) {
        Map<Material, Integer> req = s.getDraft().getRequired();
        switch (click) {
            case LEFT -> req.merge(m, 1, Integer::sum);
            case RIGHT -> req.computeIfPresent(m, (k, v) -> Math.max(1, v - 1));
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                // The shift path returns early because the form's own callbacks decide whether the
                // change is recorded. Cancelling reopens the list without marking the session.
                new Forms.Count(user, Pick.name(m), req.getOrDefault(m, 1), n -> req.put(m, n))
                        .show(() -> afterListChange(s, () -> openBlocks(s, page)),
                                () -> openBlocks(s, page));
                return;
            }
            case DROP, CONTROL_DROP -> req.remove(m);
            default -> {
                return;
            }
        }
        afterListChange(s, () -> openBlocks(s, page));
    }

    // ----- Plants -----

    void openPlants(EditSession s, int page) {
        // Entries are addressed by index, so every change reopens the list and rebuilds the
        // handlers with fresh indices. After removing entry 2, the old entry 3 is bound as 2.
        List<RecipeDraft.PlantSpec> plants = s.getDraft().getPlants();
        PagedPanelBuilder b = listPage(s, "plants", page,
                List.of(t("plants.help"),
                        t("total-chance", "[value]", total(plants.stream().mapToDouble(RecipeDraft.PlantSpec::chance)))),
                () -> addPlant(s, page));

        for (int i = 0; i < plants.size(); i++) {
            RecipeDraft.PlantSpec p = plants.get(i);
            int index = i;
            b.item(new PanelItemBuilder().icon(Pick.icon(p.plant())).name(Pick.name(p.plant()))
                    .description(Items.wrap(List.of(t("chance", "[value]", RecipeCodec.number(p.chance())),
                            t("plants.grows-on", "[block]", Pick.name(p.growOn())),
                            t("plants.entry-help"))))
                    .clickHandler((panel, u, click, slot) -> {
                        plantClick(s, index, click, Items.page(panel));
                        return true;
                    }).build());
        }
        b.build();
    }

    /**
     * The index comes from the last rendering and p is read before the switch. Replacements build
     * a new PlantSpec that changes one field and copies the rest from p.
     */
    void plantClick(EditSession s, int index, ClickType click, int page) {
        List<RecipeDraft.PlantSpec> plants = s.getDraft().getPlants();
        RecipeDraft.PlantSpec p = plants.get(index);
        Runnable back = () -> openPlants(s, page);
        switch (click) {
            case LEFT -> new Forms.Chance(user, Pick.name(p.plant()), p.chance(),
                    c -> plants.set(index, new RecipeDraft.PlantSpec(p.plant(), c, p.growOn())))
                    .show(() -> afterListChange(s, back), back);
            case RIGHT -> Pick.blockOrLiquid(user, t("pick.grows-on"),
                    m -> {
                        plants.set(index, new RecipeDraft.PlantSpec(p.plant(), p.chance(), m));
                        afterListChange(s, back);
                    }, back);
            case DROP, CONTROL_DROP -> {
                plants.remove(index);
                afterListChange(s, back);
            }
            default -> { }
        }
    }

    private void addPlant(EditSession s, int page) {
        Runnable back = () -> openPlants(s, page);
        // Adding is a three-step chain: plant item, then growing block, then a chance form
        // starting at 10.0. Cancelling any step returns to the list, and only a confirmed chance
        // appends the entry.
        Pick.item(user, t("pick.plant"),
                plant -> Pick.blockOrLiquid(user, t("pick.grows-on"),
                        on -> new Forms.Chance(user, Pick.name(plant), 10.0,
                                c -> s.getDraft().getPlants().add(new RecipeDraft.PlantSpec(plant, c, on)))
                                .show(() -> afterListChange(s, back), back),
                        back), back);
    }

    // ----- Mobs -----

    void openMobs(EditSession s, int page) {
        List<RecipeDraft.MobSpec> mobs = s.getDraft().getMobs();
        PagedPanelBuilder b = listPage(s, "mobs", page,
                List.of(t("mobs.help"),
                        t("total-chance", "[value]", total(mobs.stream().mapToDouble(RecipeDraft.MobSpec::chance)))),
                () -> addMob(s, page));

        for (int i = 0; i < mobs.size(); i++) {
            RecipeDraft.MobSpec m = mobs.get(i);
            int index = i;
            List<String> lore = new ArrayList<>();
            lore.add(t("chance", "[value]", RecipeCodec.number(m.chance())));
            lore.add(t("mobs.spawns-on", "[block]", Pick.name(m.spawnOn())));
            // The variant line appears only when data is set. Mobs added here start with null
            // data.
            if (m.data() != null) {
                lore.add(t("mobs.variant", "[value]", Util.prettifyText(m.data())));
            }
            lore.add(t("mobs.entry-help"));
            b.item(new PanelItemBuilder().icon(egg(m.type())).name(Util.prettifyText(m.type().name()))
                    .description(Items.wrap(lore))
                    .clickHandler((panel, u, click, slot) -> {
                        mobClick(s, index, click, Items.page(panel));
                        return true;
                    }).build());
        }
        b.build();
    }

    void mobClick(EditSession s, int index, ClickType click, int page) {
        List<RecipeDraft.MobSpec> mobs = s.getDraft().getMobs();
        RecipeDraft.MobSpec m = mobs.get(index);
        Runnable back = () -> openMobs(s, page);
        switch (click) {
            // Left click hands the whole draft and the index to the mob form, so the chance and
            // variant are edited there.
            case LEFT -> new Forms.Mob(user, s.getDraft(), index).show(() -> afterListChange(s, back), back);
            case RIGHT -> Pick.blockOrLiquid(user, t("pick.spawns-on"),
                    on -> {
                        mobs.set(index, new RecipeDraft.MobSpec(m.type(), m.data(), m.chance(), on));
                        afterListChange(s, back);
                    }, back);
            case DROP, CONTROL_DROP -> {
                mobs.remove(index);
                afterListChange(s, back);
            }
            default -> { }
        }
    }

    private void addMob(EditSession s, int page) {
        Runnable back = () -> openMobs(s, page);
        // The cancel target is registered before the pick handler. A picked entity still needs a
        // spawn block and a chance before anything is appended.
        PickerPanel.entities(user).title(t("pick.mob")).onCancel(back)
                .onPick(type -> Pick.blockOrLiquid(user, t("pick.spawns-on"),
                        on -> new Forms.Chance(user, Util.prettifyText(type.name()), 10.0,
                                c -> s.getDraft().getMobs().add(new RecipeDraft.MobSpec(type, null, c, on)))
                                .show(() -> afterListChange(s, back), back),
                        back))
                .open();
    }

    /** The spawn egg for an entity, falling back to a name tag when none exists. */
    static Material egg(EntityType type) {
        // Builds the egg's material name from the entity name. ZOMBIE becomes ZOMBIE_SPAWN_EGG,
        // and an entity with no matching material gets a name tag instead.
        Material egg = Material.matchMaterial(type.name() + "_SPAWN_EGG");
        return egg == null ? Material.NAME_TAG : egg;
    }

    // ----- Conversions -----

    void openConversions(EditSession s, int page) {
        List<RecipeDraft.ConversionSpec> list = s.getDraft().getConversions();
        PagedPanelBuilder b = listPage(s, "conversions", page,
                List.of(t("conversions.help")), () -> addConversion(s, page));

        for (int i = 0; i < list.size(); i++) {
            RecipeDraft.ConversionSpec c = list.get(i);
            int index = i;
            List<String> lore = new ArrayList<>();
            lore.add(t("conversions.to", "[block]", Pick.name(c.to())));
            lore.add(t("chance", "[value]", RecipeCodec.number(c.chance())));
            // A null adjacent block means the conversion applies anywhere. Otherwise the lore
            // names the block it must be next to.
            lore.add(c.adjacent() == null
                    ? t("conversions.anywhere")
                    : t("conversions.next-to", "[block]", Pick.name(c.adjacent())));
            lore.add(t("conversions.entry-help"));
            b.item(new PanelItemBuilder().icon(Pick.icon(c.from())).name(Pick.name(c.from()))
                    .description(Items.wrap(lore))
                    .clickHandler((panel, u, click, slot) -> {
                        conversionClick(s, index, click, Items.page(panel));
                        return true;
                    }).build());
        }
        b.build();
    }

    void conversionClick(EditSession s, int index, ClickType click, int page) {
        List<RecipeDraft.ConversionSpec> list = s.getDraft().getConversions();
        RecipeDraft.ConversionSpec c = list.get(index);
        Runnable back = () -> openConversions(s, page);
        // Left edits the chance, right the result block, shift-left clears the neighbour
        // requirement, shift-right picks one, and drop removes the entry. Every path rebuilds the
        // record from c with one field replaced.
        switch (click) {
            case LEFT -> new Forms.Chance(user, Pick.name(c.from()), c.chance(),
                    v -> list.set(index, new RecipeDraft.ConversionSpec(c.from(), v, c.to(), c.adjacent())))
                    .show(() -> afterListChange(s, back), back);
            case RIGHT -> Pick.blockOrLiquid(user, t("pick.convert-to"),
                    m -> {
                        list.set(index, new RecipeDraft.ConversionSpec(c.from(), c.chance(), m, c.adjacent()));
                        afterListChange(s, back);
                    }, back);
            case SHIFT_LEFT -> {
                list.set(index, new RecipeDraft.ConversionSpec(c.from(), c.chance(), c.to(), null));
                afterListChange(s, back);
            }
            case SHIFT_RIGHT -> Pick.blockOrLiquid(user, t("pick.next-to"),
                    m -> {
                        list.set(index, new RecipeDraft.ConversionSpec(c.from(), c.chance(), c.to(), m));
                        afterListChange(s, back);
                    }, back);
            case DROP, CONTROL_DROP -> {
                list.remove(index);
                afterListChange(s, back);
            }
            default -> { }
        }
    }

    private void addConversion(EditSession s, int page) {
        Runnable back = () -> openConversions(s, page);
        // New conversions start at chance 10.0 with no neighbour requirement. A neighbour is set
        // afterwards with shift-right.
        Pick.blockOrLiquid(user, t("pick.convert-from"),
                from -> Pick.blockOrLiquid(user, t("pick.convert-to"),
                        to -> new Forms.Chance(user, Pick.name(from), 10.0,
                                c -> s.getDraft().getConversions()
                                        .add(new RecipeDraft.ConversionSpec(from, c, to, null)))
                                .show(() -> afterListChange(s, back), back),
                        back), back);
    }

    /**
     * Marks the session before reopening, so the reopened screen and a later overview see the edit
     * recorded.
     */
    private void afterListChange(EditSession s, Runnable reopen) {
        s.changed();
        reopen.run();
    }

    private static String total(DoubleStream chances) {
        // Uses the same three-decimal rounding as summary(), so the list help and the overview
        // show the same total.
        return RecipeCodec.number(Math.round(chances.sum() * 1000) / 1000.0);
    }

    @Nullable
    User getUser() {
        return user;
    }
}
