/*
 * Stand-in for the addon framework's dialog fields: text, a whole number in a range, or a choice
 * of options. Each takes only what the game's client would let a player enter.
 */
package world.bentobox.bentobox.api.dialogs;

import java.util.List;

import net.kyori.adventure.text.Component;

import world.bentobox.bentobox.api.user.User;
import world.bentobox.bentobox.util.Util;

public abstract class DialogField {

    private final String id;
    private final Component label;
    protected String value;

    protected DialogField(String id, Component label, String value) {
        this.id = id;
        this.label = label;
        this.value = value;
    }

    private static Component label(User user, String key) {
        return Util.parseMiniMessageOrLegacy(user.getTranslation(key));
    }

    public static Text text(User user, String id, String key, String initial) {
        return text(id, label(user, key), initial);
    }

    public static Text text(String id, Component label, String initial) {
        return new Text(id, label, initial == null ? "" : initial);
    }

    public static Slider number(User user, String id, String key, int min, int max, int initial) {
        return number(id, label(user, key), min, max, initial);
    }

    public static Slider number(String id, Component label, int min, int max, int initial) {
        return new Slider(id, label, min, max, initial);
    }

    public static Choice choice(User user, String id, String key, List<Choice.Option> options, String initial) {
        return new Choice(id, label(user, key), options, initial);
    }

    /** How wide the client draws the field; the console has no width. */
    public DialogField width(int width) {
        return this;
    }

    public String getId() {
        return id;
    }

    public Component getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /** Takes what the player entered; returns why it was not taken, or null. */
    public abstract String accept(String input);

    /** The kind of field, with its range or options. */
    public abstract String describe();

    /** Free text, cut at its maximum length. */
    public static class Text extends DialogField {

        private int maxLength = 256;

        Text(String id, Component label, String value) {
            super(id, label, value);
        }

        public Text maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        /** How many lines the client shows; the console takes one. */
        public Text multiline(int lines) {
            return this;
        }

        @Override
        public String accept(String input) {
            value = input.length() > maxLength ? input.substring(0, maxLength) : input;
            return null;
        }

        @Override
        public String describe() {
            return "text, at most " + maxLength;
        }
    }

    /** A whole number that a slider keeps to its range and steps. */
    public static class Slider extends DialogField {

        private final int min, max;
        private int step = 1;

        Slider(String id, Component label, int min, int max, int initial) {
            super(id, label, String.valueOf(Math.clamp(initial, min, max)));
            this.min = min;
            this.max = max;
        }

        public Slider step(int step) {
            this.step = step;
            return this;
        }

        @Override
        public String accept(String input) {
            try {
                int n = Math.clamp(Math.round(Double.parseDouble(input)), min, max);
                value = String.valueOf(Math.min(max, min + Math.round((n - min) / (float) step) * step));
                return null;
            } catch (NumberFormatException e) {
                return "Not a number: " + input;
            }
        }

        @Override
        public String describe() {
            return "number " + min + " to " + max;
        }
    }

    /** One of a list of options, by id. */
    public static class Choice extends DialogField {

        public record Option(String id, Component label) {

            public static Option of(User user, String id, String key) {
                return new Option(id, DialogField.label(user, key));
            }
        }

        private final List<Option> options;

        Choice(String id, Component label, List<Option> options, String initial) {
            super(id, label, initial);
            this.options = options;
        }

        @Override
        public String accept(String input) {
            if (options.stream().noneMatch(o -> o.id().equals(input))) {
                return "Not an option: " + input;
            }
            value = input;
            return null;
        }

        @Override
        public String describe() {
            return "choice of " + String.join(", ", options.stream().map(Option::id).toList());
        }
    }
}
