/*
 * On the wrapper menu, DOWN, DOWN, UP lands on the second entry, Premium. FIRE then sends PREMIUM
 * and the app ends without sending GETMORE, with a load still pending.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WrapperMenuTest {

    @Test
    public void premiumSendsItsEventOpensTheLinkAndQuitsBeforeTheGame() throws Exception {
        Phone.start(Phone.eventListener());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitForEvent("PREMIUM");
        Phone.waitFor("the end", Phone::ended);
        assertFalse(Phone.events.stream().anyMatch(query -> query.startsWith("state=GETMORE")));
        assertTrue(WrapperMIDlet.isPendingLoad());
    }
}
