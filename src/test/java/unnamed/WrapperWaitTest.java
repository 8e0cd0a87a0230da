/*
 * With a one-second timeout, a tap on the first menu entry starts a load that the engine answers
 * only after two seconds. The game then appears anyway, with no ad view, as after a failed load.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class WrapperWaitTest {

    @Test
    public void anAnswerThatDoesNotComeInTimeIsAFailedLoad() throws Exception {
        Phone.start("AdWrap-Timeout: 1");
        // The first slot of menuTop is nonzero once the menu has been painted, so the tap waits
        // for it and lands one below that top.
        int[] menuTop = (int[]) Phone.field(WrapperMIDlet.class, "menuTop");
        Phone.waitFor("the menu painted", () -> menuTop[0] != 0);
        Phone.tap(60, menuTop[0] + 1);
        // Right after the tap, nothing is pending and the game is not yet shown; it comes only
        // when the one-second wait runs out.
        assertFalse(WrapperMIDlet.isPendingLoad());
        assertFalse(Phone.current() == GameMidlet.sPanel);
        Phone.waitFor("the game, the failed load taken as no ad", () -> GameMidlet.sPanel != null && Phone.current() == GameMidlet.sPanel);
        assertFalse(WrapperMIDlet.isViewOpen());
    }
}
