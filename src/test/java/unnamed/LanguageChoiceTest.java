/*
 * Picks Deutsch on the language screen and checks that the game then uses the text file /k46.hex
 * and shows German menu labels.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageChoiceTest {

    @Test
    public void theChosenLanguagesTextFileIsUsedFromThenOn() throws Exception {
        Phone.start();
        Phone.toLanguages();
        assertArrayEquals(new String[] {"English", "Deutsch"}, (String[]) Phone.field(Phone.screen(), "labels"));
        Phone.key(Phone.DOWN);
        // A second DOWN on the last entry doesn't wrap, so after UP and DOWN the second entry is
        // still selected.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.UP);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(3, 2);
        assertEquals("/k46.hex", GameMidlet.sLanguageFile);
        assertArrayEquals(new String[] {"Start", "Neues Spiel", "Bilder", "Anleitung", "Ende"}, (String[]) Phone.field(Phone.screen(), "labels"));
    }
}
