/*
 * Leaves only two bubbles of the current colour, at cells 5 and 6 of the top line, so one shot can
 * burst them and empty the board. The test then expects the cleared screen, level 2 in the record
 * store and the level's picture. Level 2 then starts with 32 bubbles.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class LevelClearedTest {

    @Test
    public void anEmptiedBoardSavesTheNextLevelShowsItsPictureAndGoesOn() throws Exception {
        Phone.start();
        Phone.toMenu();
        BubbleGame game = Phone.enterLevel();
        for (byte[] cells : game.grid) {
            Arrays.fill(cells, (byte) 80);
        }
        Arrays.fill(game.colorCounts, 0);
        // With the shot of the same colour these make three, enough to burst and empty the board.
        game.grid[5][0] = game.grid[6][0] = game.currentColor;
        game.colorCounts[game.currentColor] = 2;
        game.rebuildBoard();
        Phone.key(Phone.FIRE);
        Phone.waitFor("play", () -> game.screenState == 2 && game.phase == 2);
        Phone.key(Phone.FIRE);
        Phone.waitFor("well done", () -> game.screenState == 4);
        assertEquals(2, GameMidlet.sLevel);
        assertArrayEquals(new byte[] {0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 2}, GameMidlet.ReadFile("rms_data"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("the level's picture", () -> game.screenState == 5);
        assertEquals(GameMidlet.GetGraphicsObject("/k01.hex", 64), game.messageSprite);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the next level", () -> game.screenState == 0 && game.level == 2);
        assertEquals(32, LevelPlayTest.bubbles(game));
    }
}
