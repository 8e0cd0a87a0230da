/*
 * Runs the game in the emulator and checks its hidden cheat. Either tapping the play area's
 * corners in the order top-left, bottom-right, top-right, bottom-left, or typing *6969* in the
 * menu sets Screen.cheatUnlocked. From then on, * or a tap during play clears the level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CheatTest {

    @Test
    public void cornerTapsOrStar6969StarFlashAndThenStarOrATapClearsALevel() throws Exception {
        Phone.start();
        Phone.toLanguages();
        GameCanvas panel = GameMidlet.sPanel;
        // Corners are in play-area coordinates, and the panel's offsets are added because the play
        // area is centred on the canvas.
        int[][] corners = {{5, 5}, {171, 203}, {171, 5}, {5, 203}};
        for (int[] corner : corners) {
            Phone.tap(panel.offsetX + corner[0], panel.offsetY + corner[1]);
            Phone.sleep(100);
        }
        assertTrue(Screen.cheatUnlocked);
        // Reset, so that the key sequence below is shown to unlock the cheat by itself.
        Screen.cheatUnlocked = false;

        Phone.key(Phone.FIRE);
        Screen menu = Phone.waitForScreen(3, 2);
        for (int key : new int[] {Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_STAR}) {
            Phone.key(key);
        }
        assertTrue(Screen.cheatUnlocked);
        // The unlock flash shows as the menu's completed flag going false.
        Phone.waitFor("the flash", () -> !menu.completed);

        BubbleGame game = Phone.toLevel();
        // With the cheat on, * ends the level as cleared (screenState 4), and the saved level
        // rises to 2.
        Phone.key(Canvas.KEY_STAR);
        Phone.waitFor("the level cleared", () -> game.screenState == 4);
        assertEquals(2, GameMidlet.sLevel);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor("level 2", () -> game.screenState == 0 && game.level == 2);
        Phone.key(Phone.FIRE);
        // A tap at the top-left corner during play clears level 2 the same way.
        Phone.tap(panel.offsetX + 5, panel.offsetY + 5);
        Phone.waitFor("level 2 cleared", () -> game.screenState == 4);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor("level 3", () -> game.screenState == 0 && game.level == 3);
        // After the extra wait, level 3 is still on its start screen, so the cheat does not clear
        // a level without a key or tap.
        Phone.sleep(300);
        assertEquals(0, game.screenState);
        assertEquals(3, GameMidlet.sLevel);
    }
}
