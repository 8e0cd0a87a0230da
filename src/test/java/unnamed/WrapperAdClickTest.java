/*
 * With the event listener running, FIRE opens the ad, and a tap at y 20 in its upper half counts
 * as a click, so CLICKAD_START is sent and the app ends.
 */
package unnamed;

import org.junit.Test;

public class WrapperAdClickTest {

    @Test
    public void aClickOnTheFirstAdSendsItsEventAndQuits() throws Exception {
        Phone.start(Phone.eventListener());
        Phone.key(Phone.FIRE);
        Phone.waitFor("the ad", WrapperMIDlet::isViewOpen);
        Phone.tap(80, 20);
        Phone.waitForEvent("CLICKAD_START");
        Phone.waitFor("the end", Phone::ended);
    }
}
