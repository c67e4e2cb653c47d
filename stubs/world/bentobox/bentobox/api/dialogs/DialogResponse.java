/*
 * Stand-in for the addon framework's dialog response: what each field held when a button was
 * pressed.
 */
package world.bentobox.bentobox.api.dialogs;

import java.util.Map;
import java.util.Optional;

public class DialogResponse {

    private final Map<String, String> values;

    public DialogResponse(Map<String, String> values) {
        this.values = values;
    }

    public Optional<String> getText(String id) {
        return Optional.ofNullable(values.get(id));
    }

    public Optional<String> getChoice(String id) {
        return Optional.ofNullable(values.get(id));
    }

    public Optional<Integer> getInt(String id) {
        try {
            return getText(id).map(Integer::valueOf);
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
