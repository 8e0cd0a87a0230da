/*
 * Sets the saved level to 3 and checks New game's confirmation screen. The right soft key returns
 * to the menu and keeps level 3. The left soft key starts level 1, and LoadParameters then reads 1
 * back, so the reset was stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void areYouSureNoReturnsToTheMenuYesStartsAgainAtLevelOne() throws Exception {
        Phone.start();
        Phone.toLanguages();
        GameMidlet.sLevel = 3;
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(3, 2);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(9, 0);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(3, 2);
        assertEquals(3, GameMidlet.sLevel);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(9, 0);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("level one", () -> Phone.level() != null);
        assertEquals(1, Phone.level().level);
        assertEquals(1, GameMidlet.sLevel);
        GameMidlet.sLevel = 3;
        GameMidlet.LoadParameters();
        assertEquals(1, GameMidlet.sLevel);
    }
}
