/*
 * Splits lore into paragraphs and packs space-separated words greedily into lines of visible
 * width, counting MiniMessage tags or legacy § codes as zero width. The MiniMessage path keeps a
 * stack of open tags that track updates after each word; reopen and close wrap every emitted line
 * in that stack. Styling state carries across both line and paragraph breaks.
 */
package world.bentobox.greenhouses.ui.panel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Greedy word-wrap for MiniMessage lore text. Splits on spaces and ignores {@code <tag>}s when
 * measuring width; a word that would push the line past the width moves to the next line,
 * re-emitting the active open tags at each line start (and closing them at each end) so styling
 * survives the break.
 */
public final class Lore {

    /** Visible characters per line. */
    public static final int WIDTH = 32;

    /**
     * Groups: 1 is the optional closing slash, 2 the tag name, 3 any arguments, e.g. "<color:red>"
     * gives "", "color:red", "".
     */
    private static final Pattern TAG = Pattern.compile("<(/?+)([!?#a-zA-Z0-9_:.\\-]++)([^<>]*+)>");

    private Lore() {}

    /**
     * Paragraph breaks: CRLF, LF, or the MiniMessage newline tags.
     */
    private static final Pattern NEWLINE = Pattern.compile("\\r?\\n|<newline>|<br>");

    /**
     * Wrap a block of lore text: paragraphs on newlines / {@code <newline>} / {@code <br>}, each
     * word-wrapped (never breaking mid word) to {@link #WIDTH}.
     */
    public static List<String> wrap(String text) {
        return wrap(text, WIDTH);
    }

    public static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        // Null or all-whitespace text gives an empty list, not one blank line.
        if (text == null || text.isBlank()) {
            return lines;
        }
        // The deque persists across paragraphs, so a tag left open in one paragraph still styles
        // the next.
        Deque<String[]> open = new ArrayDeque<>(); // {name, "<full open tag>"} active, in order
        // Limit -1 keeps empty paragraphs; each becomes an empty line holding only the reopened
        // and closed tags.
        for (String paragraph : NEWLINE.split(text.strip(), -1)) {
            StringBuilder line = new StringBuilder(reopen(open));
            int visible = 0;
            // Surrounding spaces are trimmed and runs of spaces collapse to one.
            for (String word : paragraph.trim().split(" +")) {
                int w = visibleLength(word);
                // Breaks only when the line already has text, so an over-long word sits alone and
                // exceeds width. With width 32 and 30 visible, a 2-character word needs 30+1+2=33,
                // so it starts a new line.
                if (visible > 0 && visible + 1 + w > width) {
                    lines.add(line + close(open));
                    line = new StringBuilder(reopen(open));
                    visible = 0;
                }
                if (visible > 0) {
                    line.append(' ');
                    visible += 1;
                }
                line.append(word);
                visible += w;
                // Tracked after appending, so a tag in this word only affects the lines after it.
                track(open, word);
            }
            lines.add(line + close(open));
        }
        return lines;
    }

    /** Legacy {@code §} color/format codes (including §x§r§g§b hex). */
    private static final Pattern LEGACY = Pattern
            .compile("§x(?:§[0-9a-fA-F]){6}|§[0-9a-fk-orA-FK-OR]");

    /**
     * The same word-wrap for legacy {@code §}-coded text: a color code or {@code §r} resets the
     * active codes, format codes accumulate, and the active codes survive line breaks.
     */
    public static List<String> wrapLegacy(String text) {
        return wrapLegacy(text, WIDTH);
    }

    public static List<String> wrapLegacy(String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        // Active codes are carried between lines and paragraphs, and each new line starts with
        // them.
        StringBuilder active = new StringBuilder();
        for (String paragraph : text.strip().split("\\r?\\n", -1)) {
            StringBuilder line = new StringBuilder(active);
            int visible = 0;
            for (String word : paragraph.trim().split(" +")) {
                // Visible width excludes codes: "§c§lHot" counts 3.
                int w = LEGACY.matcher(word).replaceAll("").length();
                if (visible > 0 && visible + 1 + w > width) {
                    lines.add(line.toString());
                    line = new StringBuilder(active);
                    visible = 0;
                }
                if (visible > 0) {
                    line.append(' ');
                    visible += 1;
                }
                line.append(word);
                visible += w;
                Matcher m = LEGACY.matcher(word);
                while (m.find()) {
                    // The second character selects the kind; e.g. "§c§l" leaves "§c§l" active,
                    // while a later "§r" clears it.
                    char c = Character.toLowerCase(m.group().charAt(1));
                    // k to o are format codes and accumulate; colors, hex runs and §r reset first.
                    if (c >= 'k' && c <= 'o') {
                        active.append(m.group());
                    } else {
                        active.setLength(0);
                        if (c != 'r') {
                            active.append(m.group());
                        }
                    }
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Length with {@code <tag>}s stripped — the length the word occupies on a line. */
    static int visibleLength(String s) {
        return TAG.matcher(s).replaceAll("").length();
    }

    private static void track(Deque<String[]> open, String word) {
        Matcher m = TAG.matcher(word);
        while (m.find()) {
            // Only the part before ':' identifies the tag, so "<color:red>" is closed by
            // "</color>".
            String name = m.group(2).toLowerCase(Locale.ENGLISH).split(":")[0];
            boolean closing = !m.group(1).isEmpty();
            // Self-closing tags ("<foo/>") are neither pushed nor popped.
            boolean selfClosing = m.group(3).endsWith("/");
            if (name.equals("reset")) {
                open.clear();
            } else if (closing) {
                removeLatest(open, name);
            } else if (!selfClosing) {
                open.addLast(new String[]{ name, m.group() });
            }
        }
    }

    /**
     * Removes the most recent matching open tag; a closing tag with no match is ignored.
     */
    private static void removeLatest(Deque<String[]> open, String name) {
        Iterator<String[]> it = open.descendingIterator();
        while (it.hasNext()) {
            if (it.next()[0].equals(name)) {
                it.remove();
                return;
            }
        }
    }

    private static String reopen(Deque<String[]> open) {
        StringBuilder sb = new StringBuilder();
        open.forEach(t -> sb.append(t[1]));
        return sb.toString();
    }

    private static String close(Deque<String[]> open) {
        StringBuilder sb = new StringBuilder();
        // Closes in reverse of opening order so tags nest properly.
        open.descendingIterator().forEachRemaining(t -> sb.append("</").append(t[0]).append('>'));
        return sb.toString();
    }
}
