/*
 * With a one-second timeout, graceful no-network handling off and both links set to none, the
 * failed ad load shows one error alert, and dismissing it ends the app.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class WrapperNoNetworkTest {

    @Test
    public void aFailedLoadWithoutGraceShowsTheErrorAlertWhoseCommandQuits() throws Exception {
        Phone.start("AdWrap-Timeout: 1", "AdWrap-NoNetGraceful: false", "AdWrap-PremiumLink: none", "AdWrap-MoreLink: none");
        Phone.waitFor("the error alert", () -> Phone.current() instanceof Alert);
        Alert alert = (Alert) Phone.current();
        assertEquals("No network", alert.getTitle());
        assertEquals("The ad could not be loaded. Please check the connection.", alert.getString());
        // Half a second later the same alert must still be current, so the single failed load did
        // not put up a second alert.
        Phone.sleep(500);
        assertSame("one failed load, one alert", alert, Phone.current());
        // DISMISS_COMMAND is the command whose action is expected to quit.
        Phone.display().commandAction(Alert.DISMISS_COMMAND, alert);
        Phone.waitFor("the end", Phone::ended);
    }
}
