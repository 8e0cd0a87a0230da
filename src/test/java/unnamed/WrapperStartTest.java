/*
 * Starts with a German locale and two settings, then checks that the app name and timeout come
 * from the settings, that de-DE is cut to the code de, and that the menu labels are German. FIRE
 * must then open an ad view.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class WrapperStartTest {

    @Test
    public void startTakesTheSettingsAndThePhonesLanguageAndAsksForAnAd() throws Exception {
        // Must be set before Phone.start for the locale to be picked up.
        System.setProperty("microedition.locale", "de-DE");
        Phone.start("AdWrap-AppName: Blasen", "AdWrap-Timeout: 7");
        assertFalse(Phone.ended());
        assertEquals("Blasen", WrapperMIDlet.getAppName());
        assertEquals(7, WrapperMIDlet.getTimeoutSeconds());
        assertEquals("de", WrapperMIDlet.getLanguageCode());
        assertArrayEquals(new String[] {"Spielen mit Werbung", "Premium holen", "Mehr Spiele"}, WrapperMIDlet.getMenuLabels());
        Phone.key(Phone.FIRE);
        Phone.waitFor("the ad the SDK was asked for", WrapperMIDlet::isViewOpen);
    }
}
