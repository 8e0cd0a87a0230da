/*
 * Checks LocalizedStrings.load on wrapText.dat. German is kept when the file has it, and a missing
 * key reads as an empty string. French falls back to English, and an unreadable resource leaves no
 * locale and only empty texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LocalizedStringsTest {

    @Test
    public void aLanguageInTheFileOrEnglishOrNothing() {
        LocalizedStrings strings = new LocalizedStrings("/wrapText.dat");
        strings.load("de");
        assertEquals("de", strings.getLocale());
        assertEquals("Kein Netz", strings.get("e1"));
        assertEquals("", strings.get("zz"));
        strings.load("fr");
        assertEquals("en", strings.getLocale());
        assertEquals("No network", strings.get("e1"));
        LocalizedStrings missing = new LocalizedStrings("/missing.dat");
        missing.load("en");
        assertNull(missing.getLocale());
        assertEquals("", missing.get("a"));
    }
}
