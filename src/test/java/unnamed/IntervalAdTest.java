/*
 * With AdWrap-IntervalMinutes at 1, plays for up to 80 seconds until the interval brings the
 * wrapper's ad back with a SHOWAD_PAUSE event. After FIRE, the game's own canvas returns with the
 * level paused. Closing the MIDlet through destroyApp(true) then shows the ad canvas again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntervalAdTest {

    @Test
    public void anIntervalIntoPlayPausesTheGameForAnAdAndBringsItBackPausedAndThePhoneClosingTheGameBringsAnAd() throws Exception {
        Phone.start(Phone.eventListener(), "AdWrap-IntervalMinutes: 1");
        Phone.toMenu();
        Phone.toLevel();
        Phone.waitFor("the interval ad", () -> {
            Phone.sleep(500);
            return WrapperMIDlet.isViewOpen();
        }, 80000);
        Phone.waitForEvent("SHOWAD_PAUSE");
        Phone.key(Phone.FIRE);
        Phone.waitFor("the game's screen back", () -> Phone.current() == GameMidlet.sPanel);
        Phone.waitFor("the game paused", () -> Phone.level().screenState == 3);
        assertEquals(2, Phone.field(WrapperMIDlet.class, "intervalCount"));

        WrapperMIDlet.getInstance().destroyApp(true);
        Phone.waitFor("the ad on closing", () -> WrapperMIDlet.isViewOpen() && Phone.current() == WrapperMIDlet.getAdCanvas());
    }
}
