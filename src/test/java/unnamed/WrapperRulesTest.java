/*
 * Walks the wrapper through load results and pauses with interval repeat off. A result that
 * arrives while the menu shows is held until FIRE, result 3 then starts the game without an ad,
 * and an interval task pauses the game until a later result resumes it. The interval timer starts
 * only once throughout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WrapperRulesTest {

    /**
     * Reads the private intervalCount; a count that stays at 1 shows that a later startTimer call
     * added no second timer.
     */
    static int intervals() {
        return (Integer) Phone.field(WrapperMIDlet.class, "intervalCount");
    }

    @Test
    public void loadResultsAreHeldBehindTheMenuNoAdGoesOnAFailureWhilePausedResumesAndTheTimerRunsOnce() throws Exception {
        Phone.start("AdWrap-IntervalRepeat: false");
        // The ad engine answers each request with 2 after two seconds; the test waits until that
        // answer is stored.
        Phone.waitFor("the ad's answer held", () -> (Integer) Phone.field(WrapperMIDlet.class, "loadResult") == 2);
        // Result 3 is fed directly and held: the load stays pending and the ad is not finished.
        WrapperMIDlet.onLoadCompleteDo(3);
        assertTrue(WrapperMIDlet.isPendingLoad());
        assertFalse(WrapperMIDlet.isAdFinished());
        // FIRE takes the held result 3 and opens the game with no ad view and without ending the
        // app.
        Phone.key(Phone.FIRE);
        Phone.waitFor("the game, without an ad", () -> Phone.current() == GameMidlet.sPanel);
        assertFalse(WrapperMIDlet.isViewOpen());
        assertFalse(Phone.ended());
        assertEquals(1, intervals());
        WrapperMIDlet.startTimer();
        assertEquals(1, intervals());

        // Running the interval task directly turns the wrapper on, pauses the game and shows the
        // AdCanvas; result 4 then brings the game back unpaused without another timer.
        new IntervalTask().run();
        assertTrue(WrapperMIDlet.isWrapperOn());
        assertTrue(WrapperMIDlet.isPaused());
        Phone.waitFor("the wrapper's canvas", () -> Phone.current() instanceof AdCanvas);
        WrapperMIDlet.onLoadCompleteDo(4);
        Phone.waitFor("the game back", () -> Phone.current() == GameMidlet.sPanel);
        assertFalse(WrapperMIDlet.isPaused());
        assertEquals(1, intervals());

        // Stopping the game panel brings the wrapper back, and result 3 at that point ends the
        // app.
        GameMidlet.sPanel.stop();
        Phone.waitFor("the wrapper after the game", WrapperMIDlet::isWrapperOn);
        WrapperMIDlet.onLoadCompleteDo(3);
        assertTrue(Phone.ended());
    }
}
