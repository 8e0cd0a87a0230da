/*
 * FIRE on the menu shows an ad and sends SHOWAD_START, and UP leaves the ad open. A tap in its
 * lower half closes it and hands the display to the game panel.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WrapperAdTest {

    @Test
    public void theAdTakesKeysAndTouchesAndClosingItStartsTheGame() throws Exception {
        Phone.start(Phone.eventListener());
        Phone.key(Phone.FIRE);
        Phone.waitForEvent("SHOWAD_START");
        assertTrue(WrapperMIDlet.isViewOpen());
        Phone.key(Phone.UP);
        assertTrue(WrapperMIDlet.isViewOpen());
        // A tap 20 below the bottom edge lies in the lower half, which the ad engine treats as a
        // close rather than a click.
        Phone.tap(80, WrapperMIDlet.getAdCanvas().getHeight() - 20);
        Phone.waitFor("the game", () -> GameMidlet.sPanel != null && Phone.current() == GameMidlet.sPanel);
    }
}
