/*
 * Stand-in for a dialog of the game's client: a title, body lines, input fields and buttons.
 * Pressing a button closes the dialog and runs the button with what the fields hold.
 */
package world.bentobox.bentobox.api.dialogs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import world.bentobox.bentobox.api.user.User;

public class Dialog {

    private final Component title;
    private final List<Component> body;
    private final List<DialogField> fields;
    private final List<DialogButton> buttons;
    private User user;

    Dialog(Component title, List<Component> body, List<DialogField> fields, List<DialogButton> buttons) {
        this.title = title;
        this.body = body;
        this.fields = fields;
        this.buttons = buttons;
    }

    public void show(User user) {
        this.user = user;
        user.setView(this);
    }

    public Component getTitle() {
        return title;
    }

    public List<Component> getBody() {
        return body;
    }

    public List<DialogField> getFields() {
        return fields;
    }

    public List<DialogButton> getButtons() {
        return buttons;
    }

    /** The user enters a value in a field; returns why it was not taken, or null. */
    public String set(String id, String value) {
        for (DialogField f : fields) {
            if (f.getId().equals(id)) {
                return f.accept(value);
            }
        }
        return "No field " + id;
    }

    /** The user presses the button numbered from 1. */
    public void press(int number) {
        Map<String, String> values = new LinkedHashMap<>();
        fields.forEach(f -> values.put(f.getId(), f.getValue()));
        user.setView(null);
        buttons.get(number - 1).run(user, new DialogResponse(values));
    }
}
