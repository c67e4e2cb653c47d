/*
 * Stand-in for the addon framework's dialog support check: the console host shows dialogs.
 */
package world.bentobox.bentobox.api.dialogs;

public final class Dialogs {

    private Dialogs() {}

    public static boolean isSupported() {
        return true;
    }
}
