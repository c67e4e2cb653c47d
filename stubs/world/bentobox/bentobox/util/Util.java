/*
 * Stand-in for the addon framework's text helpers, over adventure's MiniMessage and legacy
 * serializers.
 */
package world.bentobox.bentobox.util;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class Util {

    private static final Pattern LEGACY = Pattern.compile("[§&][0-9a-fk-orA-FK-OR]");

    private Util() {}

    /** "OAK_SAPLING" or "oak_sapling" becomes "Oak Sapling". */
    public static String prettifyText(String text) {
        return Arrays.stream(text.split("[_ ]+")).filter(w -> !w.isEmpty())
                .map(w -> w.substring(0, 1).toUpperCase(Locale.ENGLISH) + w.substring(1).toLowerCase(Locale.ENGLISH))
                .collect(Collectors.joining(" "));
    }

    /** Whether the text carries legacy colour codes, with {@code &} or {@code §}. */
    public static boolean isLegacyFormat(String text) {
        return LEGACY.matcher(text).find();
    }

    public static String legacyToMiniMessage(String text) {
        return MiniMessage.miniMessage().serialize(legacy(text));
    }

    public static Component parseMiniMessageOrLegacy(String text) {
        return isLegacyFormat(text) ? legacy(text) : MiniMessage.miniMessage().deserialize(text);
    }

    private static Component legacy(String text) {
        return (text.indexOf('§') >= 0 ? LegacyComponentSerializer.legacySection()
                : LegacyComponentSerializer.legacyAmpersand()).deserialize(text);
    }
}
