/*
 * Defines the dialog forms used by the recipe editor, all built on a shared submit-and-retry loop
 * in Form. show builds a dialog from title() and fields(); submitting calls apply(), and an empty
 * result runs onDone. A non-empty result shows the dialog again with each problem listed above
 * freshly built fields. Subclasses write either straight into a RecipeDraft or through a Consumer.
 * General, Coverage, Chance, Mob and NewKey refuse bad input and write nothing; MobLimits and
 * Count clamp values and always accept. The static helpers chance and intOf read values out of a
 * DialogResponse.
 */
package world.bentobox.greenhouses.ui.admin.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.EntityType;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import world.bentobox.bentobox.api.dialogs.DialogBuilder;
import world.bentobox.bentobox.api.dialogs.DialogButton;
import world.bentobox.bentobox.api.dialogs.DialogField;
import world.bentobox.bentobox.api.dialogs.DialogField.Choice.Option;
import world.bentobox.bentobox.api.dialogs.DialogResponse;
import world.bentobox.bentobox.api.user.User;
import world.bentobox.bentobox.util.Util;
import world.bentobox.greenhouses.greenhouse.MobHabitat;
import world.bentobox.greenhouses.greenhouse.RecipeDraft;
import world.bentobox.greenhouses.managers.RecipeCodec;

/**
 * Form dialogs used by the recipe editor.
 */
public final class Forms
{
    /**
     * Prefix shared by every editor translation key; FORM_KEY narrows it for Form.tr.
     */
    static final String KEY = "greenhouses.editor.";
    private static final String FORM_KEY = KEY + "form.";

    /**
     * These are the ids of the coverage-mode options, and they also serve as switch case labels in
     * coverage, so they must stay compile-time constants. NONE is also the id of the "no variant"
     * option in Mob.
     */
    static final String UNCHECKED = "unchecked";
    static final String NONE = "none";
    static final String AT_LEAST = "atleast";


    private Forms()
    {
    }


    /**
     * Base for a form dialog: shows its fields and, when {@link #apply} reports problems, shows
     * itself again with those problems listed above the fields.
     */
    public abstract static class Form
    {
        protected final User user;

        protected Form(User user)
        {
            this.user = user;
        }


        /** Translation key of the dialog title. */
        protected abstract String title();

        protected abstract List<DialogField> fields();

        /**
         * Writes the submission. A non-empty return lists why it was refused.
         */
        public abstract List<String> apply(DialogResponse r);

        public void show(Runnable onDone, Runnable onCancel)
        {
            show(List.of(), onDone, onCancel);
        }


        /**
         * Rebuilding calls fields() again, so the fields show the draft's current values rather
         * than what was typed. The only exception is input that apply has already stored, as
         * NewKey does.
         */
        private void show(List<String> problems, Runnable onDone, Runnable onCancel)
        {
            DialogBuilder b = new DialogBuilder().title(this.user, title());
            // Each problem is wrapped in the form.problem translation and parsed as MiniMessage or
            // legacy text, producing one body line per problem.
            problems.forEach(p -> b.body(Util.parseMiniMessageOrLegacy(
                this.user.getTranslation(KEY + "form.problem", "[problem]", p))));
            fields().forEach(b::input);
            b.button(DialogButton.submit(this.user, KEY + "form.ok", (u, r) ->
            {
                List<String> wrong = apply(r);
                if (wrong.isEmpty())
                {
                    onDone.run();
                }
                else
                {
                    // Each refusal opens a new dialog with the same callbacks; the number of
                    // retries has no limit.
                    show(wrong, onDone, onCancel);
                }
            }));
            // Cancelling runs onCancel without calling apply, so nothing is written.
            b.button(DialogButton.of(this.user, KEY + "form.cancel", u -> onCancel.run()));
            b.build().show(this.user);
        }


        protected String tr(String key, String... vars)
        {
            return this.user.getTranslation(FORM_KEY + key, vars);
        }
    }


    /** Parses a chance in (0, 100], accepting a percent sign and a decimal comma; adds a problem otherwise. */
    static Optional<Double> chance(DialogResponse r, String key, List<String> probs,
        String what, User user)
    {
        // For example, " 12,5% " becomes "12.5", which parses to 12.5 and is accepted. "0" and
        // "150" parse but fail the range check, and "abc" throws and is caught. The problem
        // message quotes this cleaned text.
        String text = r.getText(key).orElse("").trim().replace("%", "").replace(',', '.');
        try
        {
            double d = Double.parseDouble(text);

            if (d > 0 && d <= 100) return Optional.of(d);
        }
        catch (NumberFormatException ignored)
        {
        }

        probs.add(user.getTranslation(KEY + "form.bad-chance", "[what]", what, "[value]", text));
        return Optional.empty();
    }


    /**
     * Falls back to the given value when the response has no integer for the key.
     */
    static int intOf(DialogResponse r, String key, int fallback)
    {
        return r.getInt(key).orElse(fallback);
    }


    /**
     * The recipe's name, description, priority and permission.
     */
    public static class General extends Form
    {
        private final RecipeDraft draft;

        public General(User user, RecipeDraft draft)
        {
            super(user);
            this.draft = draft;
        }


        @Override
        protected String title()
        {
            return KEY + "form.general.title";
        }


        @Override
        protected List<DialogField> fields()
        {
            // Field limits: name up to 128 characters, description up to 512 over five lines,
            // priority 0 to 100 in steps of 1, and permission up to 64 characters.
            return List.of(
                DialogField.text(this.user, "name", KEY + "form.general.name",
                    this.draft.getFriendlyName()).maxLength(128).width(300),
                DialogField.text(this.user, "description", KEY + "form.general.description",
                    this.draft.getDescription()).maxLength(512).multiline(5).width(300),
                DialogField.number(this.user, "priority", KEY + "form.general.priority",
                    0, 100, this.draft.getPriority()).step(1),
                DialogField.text(this.user, "permission", KEY + "form.general.permission",
                    this.draft.getPermission()).maxLength(64).width(300));
        }


        @Override
        public List<String> apply(DialogResponse r)
        {
            List<String> wrong = new ArrayList<>();
            String name = r.getText("name").orElse("").strip();
            String permission = r.getText("permission").orElse("").strip();

            // Both checks run before returning, so every problem is shown at once. An empty
            // permission is allowed; only an inner space, such as "a b", is refused, because
            // leading and trailing spaces were already stripped.
            if (name.isEmpty()) wrong.add(tr("general.no-name"));
            if (permission.contains(" ")) wrong.add(tr("general.bad-permission"));

            // All four values are written together, and only when nothing was refused; a refusal
            // leaves the draft unchanged.
            if (wrong.isEmpty())
            {
                this.draft.setFriendlyName(name);
                this.draft.setDescription(r.getText("description").orElse("").strip());
                this.draft.setPriority(intOf(r, "priority", this.draft.getPriority()));
                this.draft.setPermission(permission);
            }

            return wrong;
        }
    }


    /**
     * Water, lava and ice coverage: each unchecked, none, or at least a percentage. Together the
     * percentages may not exceed 100.
     */
    public static class Coverage extends Form
    {
        private final RecipeDraft draft;

        public Coverage(User user, RecipeDraft draft)
        {
            super(user);
            this.draft = draft;
        }


        @Override
        protected String title()
        {
            return KEY + "form.coverage.title";
        }


        @Override
        protected List<DialogField> fields()
        {
            List<DialogField> fields = new ArrayList<>();
            addCoverage(fields, "water", this.draft.getWaterCoverage());
            addCoverage(fields, "lava", this.draft.getLavaCoverage());
            addCoverage(fields, "ice", this.draft.getIceCoverage());
            return fields;
        }


        private void addCoverage(List<DialogField> fields, String what, int value)
        {
            // Stored values are encoded as: negative means unchecked, 0 means none, and a positive
            // value means at least that percentage. For example, -1 becomes unchecked and 30
            // becomes atleast.
            String mode = value < 0 ? UNCHECKED : value == 0 ? NONE : AT_LEAST;
            List<Option> options = List.of(
                Option.of(this.user, UNCHECKED, KEY + "form.coverage.unchecked"),
                Option.of(this.user, NONE, KEY + "form.coverage.none"),
                Option.of(this.user, AT_LEAST, KEY + "form.coverage.atleast"));
            fields.add(DialogField.choice(this.user, what + "_mode",
                KEY + "form.coverage." + what, options, mode).width(250));
            // The slider's minimum is 1, so Math.max keeps the default within range when the mode
            // is unchecked or none; in those modes the number is ignored when applied.
            fields.add(DialogField.number(this.user, what, KEY + "form.coverage.percent",
                1, 100, Math.max(1, value)).step(1).width(250));
        }


        @Override
        public List<String> apply(DialogResponse r)
        {
            List<String> probs = new ArrayList<>();
            int water = coverage(r, "water", this.draft.getWaterCoverage());
            int lava = coverage(r, "lava", this.draft.getLavaCoverage());
            int ice = coverage(r, "ice", this.draft.getIceCoverage());

            // Unchecked values (-1) count as 0. For example, water 60, lava unchecked and ice 50
            // gives 60 + 0 + 50 = 110, which is refused, and none of the three values is written.
            if (Math.max(0, water) + Math.max(0, lava) + Math.max(0, ice) > 100)
            {
                probs.add(tr("coverage.too-much"));
            }
            else
            {
                this.draft.setWaterCoverage(water);
                this.draft.setLavaCoverage(lava);
                this.draft.setIceCoverage(ice);
            }

            return probs;
        }


        private static int coverage(DialogResponse r, String what, int current)
        {
            return switch (r.getChoice(what + "_mode").orElse(""))
            {
                case UNCHECKED -> RecipeDraft.UNSET;
                case NONE -> 0;
                // A typed 150 becomes 100. A missing number falls back to the current value,
                // raised to at least 1.
                case AT_LEAST -> Math.clamp(intOf(r, what, Math.max(1, current)), 1, 100);
                // When the response carries no mode, the stored value is kept.
                default -> current;
            };
        }
    }


    /**
     * Mob limits per habitat and the overall maximum number of mobs.
     */
    public static class MobLimits extends Form
    {
        private final RecipeDraft draft;

        public MobLimits(User user, RecipeDraft draft)
        {
            super(user);
            this.draft = draft;
        }


        @Override
        protected String title()
        {
            return KEY + "form.mobs.title";
        }


        @Override
        protected List<DialogField> fields()
        {
            // Allowed ranges: ground 1 to 100, each habitat 0 to 200, and the overall maximum -1
            // to 200.
            return List.of(
                DialogField.number(this.user, "ground", KEY + "form.mobs.ground",
                    1, 100, this.draft.getMobLimit()).
                    step(1).width(250),
                DialogField.number(this.user, "water", KEY + "form.mobs.water",
                    0, 200, this.draft.getHabitatLimit(MobHabitat.WATER)).step(1).width(250),
                DialogField.number(this.user, "lava", KEY + "form.mobs.lava",
                    0, 200, this.draft.getHabitatLimit(MobHabitat.LAVA)).step(1).width(250),
                DialogField.number(this.user, "air", KEY + "form.mobs.air",
                    0, 200, this.draft.getHabitatLimit(MobHabitat.AIR)).step(1).width(250),
                DialogField.number(this.user, "max", KEY + "form.mobs.max",
                    -1, 200, this.draft.getMaxMobs()).
                    step(1).width(250));
        }


        @Override
        public List<String> apply(DialogResponse r)
        {
            // Out-of-range values are clamped rather than refused.
            this.draft.setMobLimit(Math.max(1, intOf(r, "ground", this.draft.getMobLimit())));
            this.draft.setHabitatLimit(MobHabitat.WATER,
                Math.max(0, intOf(r, "water", this.draft.getHabitatLimit(MobHabitat.WATER))));
            this.draft.setHabitatLimit(MobHabitat.LAVA,
                Math.max(0, intOf(r, "lava", this.draft.getHabitatLimit(MobHabitat.LAVA))));
            this.draft.setHabitatLimit(MobHabitat.AIR,
                Math.max(0, intOf(r, "air", this.draft.getHabitatLimit(MobHabitat.AIR))));
            // The floor here is -1, whereas the habitat limits are floored at 0.
            this.draft.setMaxMobs(Math.max(-1, intOf(r, "max", this.draft.getMaxMobs())));
            // Never refuses, so submitting always closes the form and runs onDone.
            return List.of();
        }
    }


    /** Asks for a single chance; {@code what} names what it is for. */
    public static class Chance extends Form
    {
        private final String what;
        private final double initial;
        private final Consumer<Double> set;

        public Chance(User user, String what, double initial, Consumer<Double> set)
        {
            super(user);
            this.what = what;
            this.initial = initial;
            this.set = set;
        }


        @Override
        protected String title()
        {
            return KEY + "form.chance.title";
        }


        @Override
        protected List<DialogField> fields()
        {
            // Uses the plain-component variant of DialogField.text; the label is translated here
            // and parsed directly. The initial value is formatted by RecipeCodec.number, and at
            // most 12 characters can be typed.
            return List.of(DialogField.text("chance",
                Util.parseMiniMessageOrLegacy(tr("chance.field", "[what]", this.what)),
                RecipeCodec.number(this.initial)).maxLength(12));
        }


        @Override
        public List<String> apply(DialogResponse r)
        {
            List<String> probs = new ArrayList<>();
            // set is called only for a valid chance; after a refusal, whatever set writes to is
            // left unchanged.
            chance(r, "chance", probs, this.what, this.user).ifPresent(this.set);
            return probs;
        }
    }


    /** Edits one mob's chance and, where the type has them, its variant. */
    public static class Mob extends Form
    {
        private final RecipeDraft draft;
        private final int index;

        public Mob(User user, RecipeDraft draft, int index)
        {
            super(user);
            this.draft = draft;
            this.index = index;
        }


        @Override
        protected String title()
        {
            return KEY + "form.mob.title";
        }


        @Override
        protected List<DialogField> fields()
        {
            // index must be a valid position in getMobs(), or get throws
            // IndexOutOfBoundsException. apply reads the same position again.
            RecipeDraft.MobSpec spec = this.draft.getMobs().get(this.index);
            List<DialogField> fields = new ArrayList<>();
            fields.add(DialogField.text("chance",
                Util.parseMiniMessageOrLegacy(tr("chance.field",
                    "[what]", Util.prettifyText(spec.type().name()))),
                RecipeCodec.number(spec.chance())).maxLength(12));

            // A variant choice is added only when mobData has an entry for this mob type.
            List<String> variants = RecipeCodec.mobData().get(spec.type());

            if (variants != null)
            {
                List<Option> options = new ArrayList<>();
                options.add(Option.of(this.user, NONE, KEY + "form.mob.no-variant"));
                variants.forEach(v -> options.add(new Option(v,
                    Component.text(Util.prettifyText(v)))));

                // A stored variant missing from the list is still offered, so it is not
                // replaced by the menu's first entry.
                String current = spec.data() == null ? NONE : spec.data().toUpperCase(Locale.ENGLISH);

                // A stored "spotted" becomes "SPOTTED". Matching against option ids is exact, so
                // if no option has that id, it is appended at the end of the list.
                if (options.stream().noneMatch(o -> o.id().equals(current)))
                {
                    options.add(new Option(current, Component.text(current)));
                }

                fields.add(DialogField.choice(this.user, "variant",
                    KEY + "form.mob.variant", options, current).width(250));
            }

            return fields;
        }


        @Override
        public List<String> apply(DialogResponse r)
        {
            RecipeDraft.MobSpec spec = this.draft.getMobs().get(this.index);
            List<String> probs = new ArrayList<>();
            Optional<Double> chance = chance(r, "chance", probs,
                Util.prettifyText(spec.type().name()), this.user);

            // When the chance is refused, the method returns before the variant is read, so
            // neither value is written.
            if (!probs.isEmpty())
            {
                return probs;
            }

            // Types without variants send no variant field, so the stored data is kept as it is.
            // The NONE id is then turned into null.
            String variant = r.getChoice("variant").orElse(spec.data() == null ? NONE : spec.data());
            // Replaces the entry at index while keeping its type and spawnOn. orElseThrow cannot
            // throw here, because chance leaves probs empty only when it returns a value.
            this.draft.getMobs().set(this.index, new RecipeDraft.MobSpec(spec.type(),
                NONE.equals(variant) ? null : variant, chance.orElseThrow(), spec.spawnOn()));

            return List.of();
        }
    }


    /**
     * Asks for a whole number from 1 to 256 and passes the clamped value to the consumer; it never
     * refuses. For example, 0 becomes 1 and 300 becomes 256.
     */
    public static class Count extends Form
    {
        private final String what;
        private final int initial;
        private final Consumer<Integer> set;

        public Count(User user, String what, int initial, Consumer<Integer> set)
        {
            super(user);
            this.what = what;
            this.initial = initial;
            this.set = set;
        }


        @Override
        protected String title()
        {
            return KEY + "form.count.title";
        }


        @Override
        protected List<DialogField> fields()
        {
            return List.of(DialogField.number("count",
                Util.parseMiniMessageOrLegacy(tr("count.field", "[what]", this.what)), 1, 256, this.initial).
                step(1).width(300));
        }


        @Override
        public List<String> apply(DialogResponse r)
        {
            this.set.accept(Math.clamp(intOf(r, "count", this.initial), 1, 256));
            return List.of();
        }
    }


    /** Allowed recipe keys. */
    static final Pattern KEY_PATTERN = Pattern.compile("[A-Za-z0-9_\\-]{1,32}");


    /**
     * Asks for the key of a new recipe, refusing malformed keys and keys already taken.
     */
    public static class NewKey extends Form
    {
        /**
         * Reports whether a key is already in use; how keys are compared, including case, depends
         * on the caller.
         */
        private final Predicate<String> taken;
        private final Consumer<String> set;
        /**
         * Not final: {@link #apply} keeps what was typed, so a reopened form shows it again.
         */
        private @Nullable String initial;

        public NewKey(User user, @Nullable String initial,
            Predicate<String> taken, Consumer<String> set)
        {
            super(user);
            this.initial = initial;
            this.taken = taken;
            this.set = set;
        }


        @Override
        protected String title()
        {
            return KEY + "form.key.title";
        }


        @Override
        protected List<DialogField> fields()
        {
            return List.of(DialogField.text(this.user, "key", KEY + "form.key.field",
                this.initial).maxLength(32).width(300));
        }


        @Override
        public List<String> apply(DialogResponse r)
        {
            // " my-recipe " is stripped to "my-recipe", which matches the pattern, while "my
            // recipe" does not. The typed text is stored before either check, so a refused key is
            // shown again.
            String key = r.getText("key").orElse("").strip();
            this.initial = key;

            // The pattern is checked first, so the taken predicate only ever sees well-formed
            // keys.
            if (!KEY_PATTERN.matcher(key).matches()) return List.of(tr("key.bad"));
            if (this.taken.test(key)) return List.of(tr("key.taken", "[key]", key));

            this.set.accept(key);
            return List.of();
        }
    }


    /**
     * True when RecipeCodec.mobData has an entry for the type, which is the same map Mob.fields
     * checks before offering a variant choice.
     */
    static boolean hasVariants(@NonNull EntityType type)
    {
        return RecipeCodec.mobData().containsKey(type);
    }
}
