/*
 * Enters level 1 and checks its start screen, its 21 bubbles and the starting aim. Holding LEFT
 * raises aimAngle, releasing keeps it, and RIGHT lowers it. A shot either sticks or bursts
 * bubbles. bubbles() counts the cells within each line's rowLength that aren't 80, the empty mark,
 * and other tests use it too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelPlayTest {

    static int bubbles(BubbleGame game) {
        int count = 0;
        for (int line = 0; line < BubbleGame.columns; line++) {
            for (int cell = 0; cell < game.rowLength[line]; cell++) {
                count += game.grid[cell][line] == 80 ? 0 : 1;
            }
        }
        return count;
    }

    @Test
    public void levelStartsOnFireAimsWithLeftAndRightAndAShotSticksOrBursts() throws Exception {
        Phone.start();
        Phone.toMenu();
        BubbleGame game = Phone.enterLevel();
        assertEquals("Level", game.levelLabel);
        assertEquals(0, game.screenState);
        assertEquals(21, bubbles(game));
        Phone.key(Phone.FIRE);
        Phone.waitFor("play", () -> game.screenState == 2 && game.phase == 2);
        Phone.sleep(200);
        // 0x200000 is aimAngle at the start of play, and it holds there while no key is down.
        assertEquals(0x200000L, game.aimAngle);

        // Keys go to the panel directly, so LEFT stays held until keyReleased; Phone.key would
        // release it at once.
        GameMidlet.sPanel.keyPressed(Phone.LEFT);
        Phone.waitFor("the aim turning left", () -> game.aimAngle > 0x200000L + 100000);
        GameMidlet.sPanel.keyReleased(Phone.LEFT);
        long aim = game.aimAngle;
        Phone.sleep(200);
        assertEquals(aim, game.aimAngle);
        GameMidlet.sPanel.keyPressed(Phone.RIGHT);
        Phone.waitFor("the aim turning right", () -> game.aimAngle < 0x200000L);
        GameMidlet.sPanel.keyReleased(Phone.RIGHT);

        int before = bubbles(game);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the ball flying", () -> game.phase == 3);
        Phone.waitFor("the ball stuck", () -> game.phase != 3);
        assertNotEquals(before, bubbles(game));
        // Either the shot burst bubbles, leaving fewer on the board, or shotsUntilRow reads 8.
        assertTrue(game.shotsUntilRow == 8 || bubbles(game) < before);
    }
}
