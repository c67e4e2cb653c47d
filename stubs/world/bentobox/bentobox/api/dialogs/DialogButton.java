/*
 * Stand-in for the addon framework's dialog button: a label and what pressing it does.
 */
package world.bentobox.bentobox.api.dialogs;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import world.bentobox.bentobox.api.user.User;
import world.bentobox.bentobox.util.Util;

public class DialogButton {

    private final Component label;
    private final BiConsumer<User, DialogResponse> action;

    private DialogButton(User user, String key, BiConsumer<User, DialogResponse> action) {
        this.label = Util.parseMiniMessageOrLegacy(user.getTranslation(key));
        this.action = action;
    }

    public static DialogButton of(User user, String key, Consumer<User> action) {
        return new DialogButton(user, key, (u, r) -> action.accept(u));
    }

    /** A button that hands on what the fields hold. */
    public static DialogButton submit(User user, String key, BiConsumer<User, DialogResponse> action) {
        return new DialogButton(user, key, action);
    }

    public Component getLabel() {
        return label;
    }

    void run(User user, DialogResponse response) {
        action.accept(user, response);
    }
}
