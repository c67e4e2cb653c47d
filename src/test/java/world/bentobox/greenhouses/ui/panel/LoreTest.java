/*
 * Tests Lore's word wrap: MiniMessage text measured without its tags, with open tags closed at
 * each line end and reopened on the next, paragraphs on <newline>; legacy text measured without
 * its codes, with colours resetting and formats adding up across lines; blank text gives nothing.
 */
package world.bentobox.greenhouses.ui.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LoreTest {

    @Test
    void wrapsWordsToTheWidth() {
        // The space counts: 4 + 1 + 4 does not fit in 8.
        assertEquals(List.of("aaaa", "bbbb", "cccc"), Lore.wrap("aaaa bbbb cccc", 8));
        // A word longer than the width sits alone on its line rather than being cut.
        assertEquals(List.of("abcdefghijk", "x"), Lore.wrap("abcdefghijk x", 5));
        assertEquals(List.of("one", "two", "three"), Lore.wrap("one<newline>two\nthree", 32));
        assertEquals(32, Lore.wrap("x".repeat(20) + " " + "y".repeat(11) + " z").getFirst().length());
    }

    @Test
    void tagsAreNotCountedAndSurviveLineBreaks() {
        // "<red>aaa bbb" shows 7 characters, so it fits a width of 7.
        assertEquals(List.of("<red>aaa bbb</red>", "<red>ccc</red>"), Lore.wrap("<red>aaa bbb ccc</red>", 7));
        assertEquals(List.of("<color:red><bold>a</bold></color>", "<color:red><bold>b</bold></color>",
                "<color:red>c</color>", "d"), Lore.wrap("<color:red><bold>a b</bold> c</color> d", 1));
        // Styling carries over a paragraph break as well.
        assertEquals(List.of("<italic>one</italic>", "<italic>two</italic>"), Lore.wrap("<italic>one<newline>two"));
    }

    @Test
    void wrapsLegacyText() {
        // Codes take no width; a format code adds to the colour, a new colour replaces both.
        assertEquals(List.of("§cRed §lbold", "§c§ltext", "§c§l§aGreen", "§awords"),
                Lore.wrapLegacy("§cRed §lbold text §aGreen words", 9));
        assertEquals(List.of("§lA", "§l§oB", "§l§o§rC", "D"), Lore.wrapLegacy("§lA §oB §rC D", 1));
        assertEquals(List.of("§cone", "§ctwo"), Lore.wrapLegacy("§cone\ntwo"));
    }

    @Test
    void blankTextGivesNoLines() {
        for (String text : new String[] { null, "", "   ", "\n" }) {
            assertEquals(List.of(), Lore.wrap(text));
            assertEquals(List.of(), Lore.wrapLegacy(text));
        }
    }
}
