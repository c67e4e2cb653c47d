/*
 * Stand-in for the game server's console and its player's client (no game server can be had
 * here): it makes the world "world" and the operator "Admin" at 0 64 0 facing north, loads the
 * addon that addon.yml names with its data folder under run/, then takes one action a line from
 * standard input and prints after each what the acting player now sees. The blocks that were set
 * are kept in run/world.txt from one stop to the next start. Actions:
 *   /label args...            the player runs a command
 *   @Name action              the player Name does the action (joins on first use, not op)
 *   click SLOT [CLICK]        in a panel (CLICK: LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, DROP, CONTROL_DROP)
 *   next, prev                in a paged panel
 *   set ID VALUE..., press N  in a dialog
 *   search TEXT, pick NAME, cancel   in a picker
 *   move X Y Z [FACING], setblock X Y Z MATERIAL, block X Y Z
 *   op Name, deop Name, perm Name [-]PERMISSION, quit Name, stop
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.yaml.snakeyaml.Yaml;

import world.bentobox.bentobox.api.addons.Addon;
import world.bentobox.bentobox.api.commands.CompositeCommand;
import world.bentobox.bentobox.api.dialogs.Dialog;
import world.bentobox.bentobox.api.dialogs.DialogField;
import world.bentobox.bentobox.api.panels.PagedPanel;
import world.bentobox.bentobox.api.panels.Panel;
import world.bentobox.bentobox.api.panels.PickerPanel;
import world.bentobox.bentobox.api.user.User;
import world.bentobox.bentobox.util.Util;

public final class ConsoleHost {

    private final World world;
    private final Path worldFile;
    private final Addon addon;
    private boolean stopped;

    /** Starts a server with the addon enabled, its data folder under the given folder. */
    public ConsoleHost(File folder) throws IOException, ReflectiveOperationException {
        Bukkit.reset();
        world = Bukkit.createWorld("world");
        worldFile = folder.toPath().resolve("world.txt");
        world.load(worldFile);
        player("Admin").setOp(true);
        Map<?, ?> description;
        try (InputStream in = ConsoleHost.class.getResourceAsStream("/addon.yml")) {
            description = new Yaml().load(in);
        }
        addon = (Addon) Class.forName(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        addon.setDataFolder(new File(folder, String.valueOf(description.get("name"))));
        addon.onLoad();
        addon.onEnable();
        User.setLocale(new File(addon.getDataFolder(), "locales/en-US.yml"));
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        ConsoleHost host = new ConsoleHost(new File("run"));
        System.out.println("Started. One action a line; 'stop' ends.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !host.stopped; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                try {
                    System.out.print(host.run(line));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!host.stopped) {
            System.out.print(host.run("stop"));
        }
    }

    public Addon getAddon() {
        return addon;
    }

    public World getWorld() {
        return world;
    }

    /** The player of that name, joining at 0 64 0 the first time. */
    public Player player(String name) {
        // Unlike Bukkit, which gives null for a name that is not online, the stub Bukkit.getPlayer
        // turns any name into a joined player. That player's location stays null until its first
        // teleport here.
        Player p = Bukkit.getPlayer(name);
        if (p.getLocation() == null) {
            p.teleport(new Location(world, 0, 64, 0));
        }
        return p;
    }

    /** Admin does the action; returns what Admin then sees. */
    public String run(String line) {
        return run(player("Admin"), line.strip());
    }

    private String run(Player actor, String line) {
        User user = User.getInstance(actor);
        String[] w = line.split(" +");
        String rest = w.length > 1 ? line.substring(line.indexOf(' ') + 1).strip() : "";
        if (line.startsWith("@")) {
            return run(player(w[0].substring(1)), rest);
        }
        String said = switch (w[0].toLowerCase(Locale.ENGLISH)) {
            case "click" -> view(user, Panel.class, p -> p.click(Integer.parseInt(w[1]),
                    w.length > 2 ? ClickType.valueOf(w[2].toUpperCase(Locale.ENGLISH)) : ClickType.LEFT));
            case "next", "prev" -> view(user, PagedPanel.class, p -> p.turn(w[0].equals("next") ? 1 : -1));
            case "set" -> {
                Dialog d = user.getView() instanceof Dialog open ? open : null;
                yield d == null ? "No dialog is open." : d.set(w[1], rest.substring(w[1].length()).strip());
            }
            case "press" -> view(user, Dialog.class, d -> d.press(Integer.parseInt(w[1])));
            case "search" -> view(user, PickerPanel.class, p -> p.search(rest));
            case "pick" -> {
                if (!(user.getView() instanceof PickerPanel<?> p)) {
                    yield "No PickerPanel is open.";
                }
                yield p.pick(rest) ? null : "Nothing is called " + rest;
            }
            case "cancel" -> view(user, PickerPanel.class, PickerPanel::cancel);
            case "move" -> {
                BlockFace facing = w.length > 4 ? BlockFace.valueOf(w[4].toUpperCase(Locale.ENGLISH)) : actor.getFacing();
                if (facing == BlockFace.UP || facing == BlockFace.DOWN) {
                    yield "A player faces NORTH, EAST, SOUTH or WEST.";
                }
                actor.teleport(new Location(world, Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                        Double.parseDouble(w[3])));
                actor.setFacing(facing);
                yield null;
            }
            case "setblock" -> {
                Material m = Material.matchMaterial(w[4]);
                if (m == null || !m.isBlock()) {
                    yield "No block " + w[4];
                }
                block(w).setType(m);
                yield null;
            }
            case "block" -> {
                BlockData data = block(w).getBlockData();
                yield w[1] + " " + w[2] + " " + w[3] + ": " + data.getMaterial() + " facing " + data.getFacing()
                        + ", " + data.getHalf() + " half";
            }
            case "op", "deop" -> {
                player(w[1]).setOp(w[0].equals("op"));
                yield null;
            }
            case "perm" -> {
                player(w[1]).addPermission(w[2].replaceFirst("^-", ""), !w[2].startsWith("-"));
                yield null;
            }
            case "quit" -> {
                // Unlike a real quit, the player stays in the stub's player list, so a later @Name
                // gets the same player object back instead of a new join.
                Bukkit.callEvent(new PlayerQuitEvent(player(w[1])));
                User.getInstance(player(w[1])).setView(null);
                yield w[1] + " left the game.";
            }
            case "stop" -> {
                addon.onDisable();
                stopped = true;
                try {
                    world.save(worldFile);
                } catch (IOException e) {
                    yield "Could not save the world: " + e.getMessage();
                }
                yield "Stopped.";
            }
            default -> command(user, line);
        };
        return (said == null ? "" : said + "\n") + (stopped ? "" : show(user));
    }

    private String command(User user, String line) {
        if (!line.startsWith("/")) {
            return "Unknown action: " + line;
        }
        List<String> words = Arrays.asList(line.substring(1).split(" +"));
        CompositeCommand command = CompositeCommand.getCommand(words.getFirst());
        if (command == null) {
            return "Unknown command: " + words.getFirst();
        }
        command.call(user, words.getFirst(), words.subList(1, words.size()));
        return null;
    }

    private Block block(String[] w) {
        return world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
    }

    private static <T> String view(User user, Class<T> type, Consumer<T> action) {
        if (!type.isInstance(user.getView())) {
            return "No " + type.getSimpleName() + " is open.";
        }
        action.accept(type.cast(user.getView()));
        return null;
    }

    /** The user's new chat messages, then the open panel, dialog or picker. */
    private static String show(User user) {
        StringBuilder sb = new StringBuilder();
        user.takeMessages().forEach(m -> sb.append("[chat] ").append(plain(m)).append('\n'));
        switch (user.getView()) {
            case PagedPanel p -> {
                sb.append("== ").append(plain(p.getName())).append(" (page ").append(p.getPage() + 1).append(" of ")
                        .append(p.getPages()).append(") ==\n");
                items(sb, p);
            }
            case Panel p -> {
                sb.append("== ").append(plain(p.getName())).append(" ==\n");
                items(sb, p);
            }
            case Dialog d -> {
                sb.append("== Dialog: ").append(plain(d.getTitle())).append(" ==\n");
                d.getBody().forEach(c -> sb.append("  ").append(plain(c)).append('\n'));
                for (DialogField f : d.getFields()) {
                    sb.append("  field ").append(f.getId()).append(" - ").append(plain(f.getLabel())).append(" (")
                            .append(f.describe()).append("): ").append(f.getValue()).append('\n');
                }
                for (int i = 0; i < d.getButtons().size(); i++) {
                    sb.append("  [").append(i + 1).append("] ").append(plain(d.getButtons().get(i).getLabel()))
                            .append('\n');
                }
            }
            case PickerPanel<?> p -> sb.append("== Picker: ").append(plain(p.getTitle())).append(" (search: '")
                    .append(p.getSearch()).append("') ==\n  ").append(String.join(", ", p.matches())).append('\n');
            case null, default -> { }
        }
        return sb.toString();
    }

    private static void items(StringBuilder sb, Panel panel) {
        panel.getItems().forEach((slot, item) -> {
            sb.append(String.format("  %2d: %s [%s%s]%n", slot, plain(item.getName()), item.getIcon(),
                    item.getAmount() > 1 ? " x" + item.getAmount() : ""));
            item.getDescription().forEach(l -> sb.append("        ").append(plain(l)).append('\n'));
        });
    }

    private static String plain(String text) {
        return plain(Util.parseMiniMessageOrLegacy(text));
    }

    private static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }
}
