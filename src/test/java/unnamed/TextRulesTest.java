/*
 * Checks the text helpers of GameMidlet after the class setup has started the game once and
 * reached language selection for all tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        Phone.start();
        Phone.toLanguages();
    }

    @Test
    public void textWrapsAtSpacesCutsLongWordsAndBreaksAtNewlines() {
        // The second argument is a width: at 60, two four-letter words fit on a line; at 30, a
        // 12-letter word is cut into 5, 5 and 2 letters; a newline breaks the line.
        assertArrayEquals(new String[] {"aaaa bbbb", "cccc"}, GameMidlet.ConvertText("aaaa bbbb cccc", 60));
        assertArrayEquals(new String[] {"abcde", "fghij", "kl"}, GameMidlet.ConvertText("abcdefghijkl", 30));
        assertArrayEquals(new String[] {"ab", "cd"}, GameMidlet.ConvertText("ab\ncd", 100));
        // ReduceString keeps only the text before the newline.
        assertEquals("ab", GameMidlet.ReduceString("ab\ncd", 100));
    }

    @Test
    public void entriesAreReadBetweenSemicolonsAndPastTheLastOneEmpty() {
        // Entries are indexed from 0 between semicolons, and an index past the last entry gives an
        // empty string; the two-argument forms read entry 3 and entry 0 of the named resource, the
        // latter as a number.
        assertEquals("Start", GameMidlet.ReadText(0));
        assertEquals("Are you sure?", GameMidlet.ReadText(18));
        assertEquals("Times", GameMidlet.ReadText(22));
        assertEquals("", GameMidlet.ReadText(40));
        assertEquals("Deutsch", GameMidlet.ReadText(3, "/k60.hex"));
        assertEquals(2, GameMidlet.ReadInteger(0, "/k60.hex"));
    }
}
