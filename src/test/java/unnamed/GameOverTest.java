/*
 * Fills every line but the last with one colour other than the current one, so the next shot
 * cannot burst anything and must end the game. The test then checks the game-over text and that a
 * score of 50 is kept as the hiscore. It also checks that FIRE restarts level 1 with its 21
 * bubbles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void aBubbleInTheBottomLineEndsTheGameSavesABeatenHiscoreAndFireRetries() throws Exception {
        Phone.start();
        Phone.toMenu();
        BubbleGame game = Phone.toLevel();
        byte other = (byte) ((game.currentColor + 1) % 4);
        Arrays.fill(game.colorCounts, 0);
        for (int line = 0; line < BubbleGame.columns - 1; line++) {
            for (int cell = 0; cell < game.rowLength[line]; cell++) {
                game.grid[cell][line] = other;
                game.colorCounts[other]++;
            }
        }
        game.score = 50;
        game.rebuildBoard();
        Phone.key(Phone.FIRE);
        Phone.waitFor("game over", () -> game.screenState == 8);
        assertEquals("Game over", game.gameOverText);
        assertEquals(50, GameMidlet.sHiscore);
        // Clearing the field before LoadParameters shows that the 50 read back came from storage.
        GameMidlet.sHiscore = 0;
        GameMidlet.LoadParameters();
        assertEquals(50, GameMidlet.sHiscore);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the level again", () -> game.screenState == 0);
        assertEquals(1, game.level);
        assertEquals(21, LevelPlayTest.bubbles(game));
    }
}
