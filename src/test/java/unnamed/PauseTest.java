/*
 * Checks the ways into pause during play. The left soft key toggles between pause and play.
 * Showing another screen and coming back leaves the game paused, and so do two quick taps. In
 * pause, the right soft key leaves for the menu.
 */
package unnamed;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

    @Test
    public void softKeysDoubleTapsAndAHiddenCanvasPauseContinueGoesOnEndGameLeaves() throws Exception {
        Phone.start();
        Phone.toMenu();
        BubbleGame game = Phone.toLevel();
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("paused", () -> game.screenState == 3);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("continued", () -> game.screenState == 2);

        Phone.display().setCurrent(new Form("elsewhere"));
        Phone.waitFor("hidden", () -> Phone.current() != GameMidlet.sPanel);
        Phone.display().setCurrent(GameMidlet.sPanel);
        Phone.waitFor("paused after hiding", () -> game.screenState == 3);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("continued", () -> game.screenState == 2);

        Phone.tap(30, 100);
        Phone.tap(30, 100);
        Phone.waitFor("paused by a double tap", () -> game.screenState == 3);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForScreen(3, 2);
    }
}
