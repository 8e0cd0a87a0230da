/*
 * Unit checks of BubbleGame's board rules on an emptied board: bursting clusters and dropping
 * cut-off bubbles, contact with the grid, wall bounces, pushing in a new top line, the game-over
 * line and the colour queue. The grid is indexed [cell][line] and 80 marks an empty cell.
 * colorCounts must match the grid, so bubbles are placed only through put().
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BubbleGameRulesTest {

    BubbleGame game;

    @BeforeClass
    public static void startTheGame() throws Exception {
        Phone.start();
        Phone.toLanguages();
    }

    /**
     * Each test gets a fresh game with every cell set to 80, all colour counts at zero and no
     * animations, so only the bubbles a test places are on the board.
     */
    @Before
    public void emptyBoard() {
        game = new BubbleGame();
        for (byte[] cells : game.grid) {
            Arrays.fill(cells, (byte) 80);
        }
        Arrays.fill(game.colorCounts, 0);
        Animation.clear();
    }

    /**
     * Raises the colour's count with each placed bubble, because the assertions compare
     * colorCounts with what is on the grid.
     */
    void put(int cell, int line, int color) {
        game.grid[cell][line] = (byte) color;
        game.colorCounts[color]++;
    }

    @Test
    public void threeOfAColourBurstTwoDontAndBubblesCutOffFromTheTopFall() {
        put(3, 0, 2);
        put(4, 0, 2);
        put(3, 2, 0);
        put(8, 0, 3);
        // Two touching bubbles of colour 2 are too few to burst, so both stay on the board and
        // stay counted.
        assertFalse(game.popCluster(3, 0));
        assertEquals(2, game.colorCounts[2]);
        put(3, 1, 2);
        assertTrue(game.popCluster(3, 1));
        assertEquals(80, game.grid[3][0]);
        assertEquals(80, game.grid[3][1]);
        assertEquals(80, game.grid[3][2]);
        assertEquals(3, game.grid[8][0]);
        assertArrayEquals(new int[] {0, 0, 0, 1}, game.colorCounts);
    }

    @Test
    public void contactIsWithTheNearestBubbleAndTheBallLandsInTheNearestFreeCell() {
        put(5, 0, 1);
        // Ball positions are fixed point with 20 fraction bits, so 88 << 20 is pixel 88.
        game.fixedX = 88 << 20;
        game.fixedY = 40 << 20;
        // At y 40 the ball is clear of the bubble at cell 5 of the top line; at y 20 it touches
        // it. hitRow then holds the cell and hitColumn the line.
        assertFalse(game.collideWithGrid(false));
        game.fixedY = 20 << 20;
        assertTrue(game.collideWithGrid(false));
        assertEquals(5, game.hitRow);
        assertEquals(0, game.hitColumn);
        assertTrue(game.collideWithGrid(true));
        assertEquals(4, game.hitRow);
        assertEquals(1, game.hitColumn);
    }

    @Test
    public void theBallBouncesOffBothWallsAndStopsAtTheCeiling() {
        // The step 104857 is a tenth of 1 << 20. advanceBall returns false while the ball is still
        // flying, and a bounce shows as velocityX changing sign.
        game.fixedX = 10L << 20;
        game.fixedY = 100L << 20;
        game.velocityX = -(40L << 20);
        game.velocityY = 0;
        assertFalse(game.advanceBall(104857));
        assertTrue(game.velocityX > 0);
        assertTrue(game.ballX >= 8 && game.ballX < 30);
        game.fixedX = (BubbleGame.screenWidth - 10L) << 20;
        assertFalse(game.advanceBall(104857));
        assertTrue(game.velocityX < 0);
        assertTrue(game.ballX + 8 < BubbleGame.screenWidth && game.ballX > BubbleGame.screenWidth - 30);
        // Moving up from y 12, the step reaches the ceiling, and advanceBall returns true to show
        // the ball has stopped.
        game.velocityY = -(40L << 20);
        game.fixedY = 12L << 20;
        assertTrue(game.advanceBall(104857));
        assertTrue(game.ballY < 8);
    }

    @Test
    public void aNewTopLinePushesTheBoardDownKeepingTheStagger() {
        // Fills the top line's 11 cells with colours 0 to 3 and copies them to compare after the
        // shift.
        for (int cell = 0; cell < 11; cell++) {
            put(cell, 0, cell % 4);
        }
        byte[] top = new byte[11];
        for (int cell = 0; cell < 11; cell++) {
            top[cell] = game.grid[cell][0];
        }
        game.shiftRows();
        assertEquals(10, game.rowLength[0]);
        assertEquals(8, game.pixelX[0][0]);
        assertEquals(11, game.rowLength[1]);
        assertEquals(0, game.pixelX[0][1]);
        for (int cell = 0; cell < 11; cell++) {
            assertEquals(top[cell], game.grid[cell][1]);
        }
        assertEquals(21, Arrays.stream(game.colorCounts).sum());
        game.shiftRows();
        assertEquals(11, game.rowLength[0]);
        assertEquals(10, game.rowLength[1]);
        assertEquals(8, game.pixelX[0][1]);
    }

    @Test
    public void onlyABubbleInTheBottomLineEndsTheGame() {
        // A bubble in the second-to-last line doesn't count, while one in the last cell of the
        // last line does.
        put(0, BubbleGame.columns - 2, 1);
        assertFalse(game.lastColumnHasBubble());
        put(game.rowLength[BubbleGame.columns - 1] - 1, BubbleGame.columns - 1, 1);
        assertTrue(game.lastColumnHasBubble());
    }

    @Test
    public void theQueuedColourMovesUpAndAnEmptyBoardIsReported() {
        // advanceColors moves nextColor up to currentColor and returns true on an empty board.
        // With one colour-3 bubble it returns false, and the new next colour is 3, the only colour
        // on the board.
        game.nextColor = 2;
        assertTrue(game.advanceColors());
        assertEquals(2, game.currentColor);
        put(0, 0, 3);
        assertFalse(game.advanceColors());
        assertEquals(3, game.nextColor);
    }
}
