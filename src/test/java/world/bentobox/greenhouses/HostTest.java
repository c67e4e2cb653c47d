/*
 * Starts the console host with the addon in a fresh folder before each test, as the README's
 * start command does, and stops it after, so a test drives the addon as a player would.
 */
package world.bentobox.greenhouses;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import host.ConsoleHost;
import world.bentobox.bentobox.api.user.User;

public abstract class HostTest {

    @TempDir
    protected Path folder;
    protected ConsoleHost host;

    @BeforeEach
    void start() throws IOException, ReflectiveOperationException {
        host = new ConsoleHost(folder.toFile());
    }

    @AfterEach
    void stop() {
        host.run("stop");
    }

    /** Admin does each action; returns all that was printed. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(host.run(line));
        }
        return out.toString();
    }

    /** Stops the server and starts it again on the same folder. */
    protected void restart() throws IOException, ReflectiveOperationException {
        host.run("stop");
        host = new ConsoleHost(folder.toFile());
    }

    protected Greenhouses addon() {
        return (Greenhouses) host.getAddon();
    }

    protected User user(String name) {
        return User.getInstance(host.player(name));
    }

    /** What Admin has open, as the type expected. */
    protected <T> T view(Class<T> type) {
        return type.cast(user("Admin").getView());
    }

    /** The title of the view shown last. */
    protected static String title(String out) {
        String view = out.substring(out.lastIndexOf("== ") + 3);
        return view.substring(0, view.indexOf(" ==\n"));
    }

    /** Slot n of the panel shown last, its name and lore on one line; "" when the slot is empty. */
    protected static String slot(String out, int n) {
        StringBuilder sb = new StringBuilder();
        boolean in = false;
        for (String line : out.substring(out.lastIndexOf("== ")).split("\n")) {
            in = line.startsWith(String.format("  %2d: ", n)) || in && line.startsWith("        ");
            if (in) {
                sb.append(line.strip()).append(' ');
            }
        }
        return sb.toString().strip();
    }
}
