/*
 * Checks that Quit, the fifth menu entry, makes the wrapper send a SHOWAD_END event and show a
 * last ad; FIRE then sends STOPAPP and ends the MIDlet.
 */
package unnamed;

import org.junit.Test;

public class EndTest {

    @Test
    public void quitInTheGamesMenuShowsALastAdThenStopsTheApp() throws Exception {
        Phone.start(Phone.eventListener());
        Phone.toMenu();
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitForEvent("SHOWAD_END");
        Phone.key(Phone.FIRE);
        Phone.waitForEvent("STOPAPP");
        Phone.waitFor("the end", Phone::ended);
    }
}
