/*
 * Stand-in for the addon framework's dialog builder.
 */
package world.bentobox.bentobox.api.dialogs;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import world.bentobox.bentobox.api.user.User;
import world.bentobox.bentobox.util.Util;

/**
 * Gathers a title, body lines, input fields and buttons in call order, parsing translated texts,
 * and hands them to a new Dialog.
 */
public class DialogBuilder {

    private Component title = Component.empty();
    private final List<Component> body = new ArrayList<>();
    private final List<DialogField> fields = new ArrayList<>();
    private final List<DialogButton> buttons = new ArrayList<>();

    public DialogBuilder title(User user, String key) {
        title = Util.parseMiniMessageOrLegacy(user.getTranslation(key));
        return this;
    }

    public DialogBuilder body(User user, String key, String... vars) {
        return body(Util.parseMiniMessageOrLegacy(user.getTranslation(key, vars)));
    }

    public DialogBuilder body(Component line) {
        body.add(line);
        return this;
    }

    public DialogBuilder input(DialogField field) {
        fields.add(field);
        return this;
    }

    public DialogBuilder button(DialogButton button) {
        buttons.add(button);
        return this;
    }

    /** A yes and a no button. */
    public DialogBuilder confirmation(DialogButton yes, DialogButton no) {
        return button(yes).button(no);
    }

    public Dialog build() {
        return new Dialog(title, body, fields, buttons);
    }
}
