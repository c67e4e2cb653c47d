/*
 * Stand-in for the addon framework's CompositeCommand: a command with a permission and
 * subcommands. A top command registers itself with the host by its label, a subcommand with its
 * parent; each runs its setup on creation.
 */
package world.bentobox.bentobox.api.commands;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import world.bentobox.bentobox.api.addons.Addon;
import world.bentobox.bentobox.api.user.User;

public abstract class CompositeCommand {

    private static final Map<String, CompositeCommand> COMMANDS = new HashMap<>();

    private final Addon addon;
    private final String label;
    private final Map<String, CompositeCommand> subCommands = new LinkedHashMap<>();
    private String permission = "";

    protected CompositeCommand(Addon addon, String label) {
        this.addon = addon;
        this.label = label;
        COMMANDS.put(label, this);
        setup();
    }

    protected CompositeCommand(CompositeCommand parent, String label) {
        this.addon = parent.addon;
        this.label = label;
        parent.subCommands.put(label, this);
        setup();
    }

    /** The top command registered under a label, or null. */
    public static CompositeCommand getCommand(String label) {
        return COMMANDS.get(label.toLowerCase(Locale.ENGLISH));
    }

    public abstract void setup();

    public abstract boolean execute(User user, String label, List<String> args);

    /**
     * Runs the command for the user: refused without its permission, handed on to the subcommand
     * that the first argument names, else executed.
     */
    public boolean call(User user, String label, List<String> args) {
        if (!user.hasPermission(permission)) {
            user.sendRawMessage("You do not have the permission " + permission);
            return false;
        }
        Optional<CompositeCommand> sub = args.isEmpty() ? Optional.empty() : getSubCommand(args.getFirst());
        if (sub.isPresent()) {
            return sub.get().call(user, sub.get().getLabel(), args.subList(1, args.size()));
        }
        return execute(user, label, args);
    }

    public Addon getAddon() {
        return addon;
    }

    public String getLabel() {
        return label;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public Optional<CompositeCommand> getSubCommand(String label) {
        return Optional.ofNullable(subCommands.get(label.toLowerCase(Locale.ENGLISH)));
    }

    public Map<String, CompositeCommand> getSubCommands() {
        return subCommands;
    }
}
