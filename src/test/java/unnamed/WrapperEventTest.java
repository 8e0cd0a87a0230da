/*
 * Checks that each wrapper event is sent as a query carrying state, app, version and language, and
 * that once a send fails the wrapper sets httpDisabled and the event is not recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class WrapperEventTest {

    @Test
    public void eventsCarryStateAppVersionAndLanguageAndStopWhenTheyCantBeSent() throws Exception {
        Phone.start(Phone.eventListener());
        Phone.key(Phone.FIRE);
        Phone.waitForEvent("SHOWAD_START");
        assertEquals("state=SHOWAD_START&app=bubblegame&version=1.0.0&lang=en", Phone.events.get(0));
        assertEquals(false, Phone.field(WrapperMIDlet.class, "httpDisabled"));
        // With the listener stopped, the GETMORE send cannot succeed, so it must never show up in
        // Phone.events.
        Phone.stopEventListener();
        WrapperMIDlet.httpEvent("GETMORE", 0);
        Phone.waitFor("events turned off", () -> (Boolean) Phone.field(WrapperMIDlet.class, "httpDisabled"));
        assertFalse(Phone.events.stream().anyMatch(query -> query.startsWith("state=GETMORE")));
    }
}
