/*
 * Runs one bubble-shooter board on a MIDP canvas. The grid is made of horizontal lines alternating
 * 11 and 10 slots, and the aimed ball moves in 12.20 fixed point. Clusters of three or more pop,
 * and bubbles no longer linked to the top line drop. paint is the per-frame entry: it dispatches
 * on screenState (intro, play, pause, level-complete screens, loading, game over), and during play
 * drawPlayfield steps a phase machine from aiming through flight and landing to the pop animation.
 * rebuildBoard redraws the static board into the back buffer only when it changes; each frame
 * copies that buffer, often clipped to where the ball or aim marker last was, then draws moving
 * sprites on top. Key and pointer handlers change flags, aim inputs and screenState, and the next
 * frame acts on them, while grid, marks and colorCounts are shared by the fill, collision and
 * colour-choice code and must stay in step.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bubble shooter engine: fixed-point aiming, hex grid, cluster popping and removal of unattached bubbles.
 */
public final class BubbleGame {
    /**
     * Quarter-wave table of 64 entries; sineFixed mirrors and negates it to cover all 256 steps of
     * a cycle, so only indices 0..63 are ever read.
     */
    public static final byte[] sineTable = new byte[64];

    public static final int screenWidth = GameMidlet.GetScreenWidth();
    public static final int screenHeight = GameMidlet.GetScreenHeight();
    public static final int variantCount = GameCanvas.levelPictureCount;
    /**
     * Number of horizontal bubble lines and the second dimension of grid: lines start at y 1 and
     * sit 14 px apart. Example: a 208-px screen gives (208-14)/14 = 13 lines.
     */
    public static final int columns = (screenHeight - 1 - 13) / 14;
    /**
     * Resting centre of the ball, with the shooter sprite's top 7 px lower; on a 208-px screen
     * these are 189 and 196.
     */
    public static final int ballRestY = screenHeight - 8 - 11;
    public static final int shooterRestY = ballRestY + 8 - 1;
    /**
     * Screen width in 12.20 fixed point (1<<20 per pixel), used by advanceBall as the right wall.
     */
    public static final int fixedWidth = screenWidth << 20;

    static {
        // Entries are filled in index order; the 64 assignments leave i at 64, equal to the array
        // length, so adding or removing a line would shift every later entry.
        int i = 0;
        sineTable[i++] = 0;
        sineTable[i++] = 2;
        sineTable[i++] = 4;
        sineTable[i++] = 7;
        sineTable[i++] = 9;
        sineTable[i++] = 12;
        sineTable[i++] = 14;
        sineTable[i++] = 17;
        sineTable[i++] = 19;
        sineTable[i++] = 21;
        sineTable[i++] = 24;
        sineTable[i++] = 26;
        sineTable[i++] = 29;
        sineTable[i++] = 31;
        sineTable[i++] = 33;
        sineTable[i++] = 35;
        sineTable[i++] = 38;
        sineTable[i++] = 40;
        sineTable[i++] = 42;
        sineTable[i++] = 44;
        sineTable[i++] = 47;
        sineTable[i++] = 49;
        sineTable[i++] = 51;
        sineTable[i++] = 53;
        sineTable[i++] = 55;
        sineTable[i++] = 57;
        sineTable[i++] = 59;
        sineTable[i++] = 61;
        sineTable[i++] = 63;
        sineTable[i++] = 65;
        sineTable[i++] = 67;
        sineTable[i++] = 68;
        sineTable[i++] = 70;
        sineTable[i++] = 72;
        sineTable[i++] = 74;
        sineTable[i++] = 75;
        sineTable[i++] = 77;
        sineTable[i++] = 78;
        sineTable[i++] = 80;
        sineTable[i++] = 81;
        sineTable[i++] = 83;
        sineTable[i++] = 84;
        sineTable[i++] = 85;
        sineTable[i++] = 87;
        sineTable[i++] = 88;
        sineTable[i++] = 89;
        sineTable[i++] = 90;
        sineTable[i++] = 91;
        sineTable[i++] = 92;
        sineTable[i++] = 93;
        sineTable[i++] = 94;
        sineTable[i++] = 94;
        sineTable[i++] = 95;
        sineTable[i++] = 96;
        sineTable[i++] = 97;
        sineTable[i++] = 97;
        sineTable[i++] = 98;
        sineTable[i++] = 98;
        sineTable[i++] = 98;
        sineTable[i++] = 99;
        sineTable[i++] = 99;
        sineTable[i++] = 99;
        sineTable[i++] = 99;
        sineTable[i++] = 99;
    }

    // Cell colour, or 80 for an empty cell.
    public byte[][] grid = new byte[11][columns];
    /**
     * Scratch marks for floodFill, indexed like grid: the first index is the slot along a line,
     * the second the line from the top. 0 means not visited, 1 visited but a different colour, 2
     * taken by the current fill.
     */
    public byte[][] marks = new byte[11][columns];

    /**
     * Drives paint and handleKey: 0 level intro, 1 start, 2 play, 3 paused, 4 level done, 5 shows
     * messageSprite, 7 shows the loading text, 6 loads the next level, 8 game over, 9 restart.
     */
    public int screenState;
    /**
     * Play phase inside drawPlayfield: 1 first aiming frame, 2 aiming, 3 ball in flight, 4 pop
     * animation, 5 board cleared, 6 game over pending, 0 idle.
     */
    public int phase;

    public int level = GameMidlet.sLevel;
    public int score;
    /**
     * Set by recordTouch at a press; drawPlayfield adds 4096 to panelAngle for each pixel the
     * pointer is dragged left of touchX.
     */
    public int touchX;
    public long panelAngle;
    public boolean touchOnSoftKey;
    /**
     * State and frame delay saved on entering pause and restored by resumeFromPause; written only
     * when not already paused, so a second pause keeps the state from before the first.
     */
    public int savedState;
    public int savedFrameDelay;

    /**
     * Colour of the ball being aimed or flown; nextColor is the preview that rebuildBoard draws.
     */
    public byte currentColor;
    public byte nextColor;
    /**
     * Misses left before shiftRows adds a line; also the frame index of shotCounterSprite.
     */
    public byte shotsUntilRow;

    public int ballX;
    public int ballY;
    public int shooterY;
    public int aimX;
    public int aimY;
    /**
     * Cell picked by the last matching collideWithGrid call: hitRow is grid's first index,
     * hitColumn the line.
     */
    public int hitRow;
    public int hitColumn;

    /**
     * rowLength[line] is 11 or 10, alternating line by line as set by layoutGrid.
     */
    public int[] rowLength;
    /**
     * Top-left pixel of each cell, indexed like grid; the cell centre is 8 px further on both
     * axes.
     */
    public int[][] pixelX;
    public int[][] pixelY;
    /**
     * Bubbles of each of the four colours on the grid. randomColor picks only colours with a
     * non-zero count, and advanceColors treats a zero total as a cleared board, so every grid
     * write or removal must adjust this.
     */
    public int[] colorCounts;

    /**
     * Offset cycle for the guide dots, with 1<<20 per cycle; it grows by twice the frame delta, so
     * it wraps to 0 about every half second.
     */
    public long animPhase;
    /**
     * sineFixed receives aimAngle >> 2, so one full turn is 1<<22 here. The start value 0x200000
     * becomes phase 524288, table step 128: sine 0 and cosine negative, pointing straight up.
     */
    public long aimAngle;
    /**
     * 12.20 fixed-point position and velocity of the flying ball.
     */
    public long fixedX;
    public long fixedY;
    public long velocityX;
    public long velocityY;
    /**
     * Ramp for a held direction key, capped at 1<<20 and zeroed on release, so steering speeds up
     * the longer a key is held.
     */
    public long leftHold;
    public long rightHold;
    public long lastFrameTime;
    /**
     * Time of the previous tap, for the double-tap pause in handlePointer.
     */
    public long lastClickTime;

    public boolean leftPressed;
    public boolean rightPressed;
    public boolean blinkOn;
    /**
     * When true, the next drawPlayfield copies the whole back buffer instead of a clipped patch.
     */
    public boolean dirty = true;

    public String levelLabel;
    public String continueText;
    public String wellDoneText;
    public String gameOverText;
    public String endGameText;
    public String promptText;
    public String extraLabel;
    public String loadingText;
    public int dotColor;
    /**
     * Static and created once by startLevel; holds the static board picture drawn by rebuildBoard.
     */
    public static Image backBufferImage;
    public static Graphics backBuffer;
    /**
     * 32-px-high strip painted from the board image in startLevel and placed at the screen bottom
     * by rebuildBoard.
     */
    public static Image overlayImage;
    public static Graphics overlayGraphics;
    /**
     * Nine bubble image banks built with rising ImageBank.alphaFactor; the last becomes
     * bubbleSprite, and all are passed to the pop animation.
     */
    public ImageBank[] bubbleFrames = new ImageBank[9];
    public ImageBank bubbleSprite;
    public ImageBank shooterSprite;
    public ImageBank statusSprite;
    public ImageBank nextBallSprite;
    public ImageBank shotCounterSprite;
    public ImageBank boardSprite;
    public ImageBank messageSprite;
    /**
     * Set to 3 by resumeGame; getStage clears animations whenever it reports 3.
     */
    public int stage = 0;

    /**
     * Layout arrays must exist before startLevel, which fills them through layoutGrid and then
     * fills grid.
     */
    public BubbleGame() {
        pixelX = new int[11][columns];
        pixelY = new int[11][columns];
        rowLength = new int[columns];
        colorCounts = new int[4];
        startLevel(true);
        resetHitAreas();
    }

    public void layoutGrid(int prevLength) {
        int y = 1;
        for (int i = 0; i < columns; i++) {
            int nextX = 0;
            int offset;
            if (prevLength == 11) {
                // Ten-slot lines are shifted half a cell so their bubbles sit between those of the
                // eleven-slot lines beside them.
                offset = 8;
                prevLength = 10;
            } else {
                offset = 0;
                prevLength = 11;
            }
            rowLength[i] = prevLength;
            for (int j = 0; j < prevLength; j++) {
                pixelX[j][i] = nextX + offset;
                pixelY[j][i] = y;
                nextX += 16;
            }
            y += 14;
        }
    }

    public boolean popCluster(int row, int col) {
        int added = 0;

        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < 11; j++) {
                marks[j][i] = 0;
            }
        }

        // The count includes the start cell, so > 2 means at least three bubbles.
        if (floodFill(false, grid[row][col], row, col, 0) > 2) {
            for (int i = 0; i < columns; i++) {
                for (int j = 0; j < 11; j++) {
                    if (marks[j][i] == 2) {
                        // Each removal returns added + 104857, so the first bubble spawns with 0,
                        // the second with 104857, and so on; zeroing marks here is required
                        // because the attachment fill below treats any non-zero mark as visited.
                        added = removeBubble(added, j, i);
                    }
                    marks[j][i] = 0;
                }
            }

            for (int i = 0; i < 11; i++) {
                floodFill(true, 0, i, 0, 0);
            }

            for (int i = 0; i < columns; i++) {
                for (int j = 0; j < rowLength[i]; j++) {
                    if (grid[j][i] == 80) {
                        continue;
                    }
                    if (marks[j][i] == 0) {
                        added = removeBubble(added, j, i);
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Depth-first fill over hex neighbours that returns count plus the cells it marks 2: with
     * keepAll every bubble joins, otherwise only cells equal to color. Cells that are out of
     * range, empty or already marked leave count unchanged, so each cell is taken at most once.
     * Recursion can go as deep as the number of cells.
     */
    public int floodFill(boolean keepAll, int color, int row, int col, int count) {
        if (row < 0 || col < 0 || col >= columns || row >= rowLength[col]) {
            return count;
        }

        if (grid[row][col] == 80 || marks[row][col] != 0) {
            return count;
        }

        if (keepAll || grid[row][col] == color) {
            marks[row][col] = 2;
            count++;

            // Neighbours within the same line: slots row-1 and row+1.
            int newCount = floodFill(keepAll, color, row + 1, col, floodFill(keepAll, color, row - 1, col, count));

            // An 11-slot line has a bubble at x = 16*row, and the 10-slot lines above and below
            // have bubbles at 16*(row-1)+8 and 16*row+8, so their slots row-1 and row touch it.
            // From a 10-slot line the touching slots are row and row+1.
            if (rowLength[col] == 11) {
                newCount = floodFill(keepAll, color, row, col + 1, floodFill(keepAll, color, row - 1, col + 1, floodFill(keepAll, color, row, col - 1, floodFill(keepAll, color, row - 1, col - 1, newCount))));
            } else {
                newCount = floodFill(keepAll, color, row + 1, col + 1, floodFill(keepAll, color, row, col + 1, floodFill(keepAll, color, row + 1, col - 1, floodFill(keepAll, color, row, col - 1, newCount))));
            }

            return newCount;
        } else {
            // Marking 1 stops a cell of another colour from being tested again during this fill.
            marks[row][col] = 1;
        }

        return count;
    }

    /**
     * Among cells whose centre is within 16 px of the ball centre (squared distance under 256),
     * picks the nearest: occupied cells when empty is false, empty cells when true. hitRow and
     * hitColumn change only on a match, and the result says whether any cell matched. Only a
     * window of 3 slots by 4 lines near the ball is scanned.
     */
    public boolean collideWithGrid(boolean empty) {
        int x = (int) (fixedX >> 20);
        int y = (int) (fixedY >> 20);

        int colStart = (x - 16 - 8) / 16;
        int rowStart = (y - 8) / 16;

        boolean found = false;
        int bestDistance = 10000;

        for (int i = rowStart; i < rowStart + 4; i++) {
            for (int j = colStart; j < colStart + 3; j++) {
                if (j < 0 || i < 0 || i >= columns || j >= rowLength[i]) {
                    continue;
                }

                int cellX = pixelX[j][i] + 8;
                int cellY = pixelY[j][i] + 8;

                // != binds before ^, so this tests empty XOR occupied: occupied cells pass when
                // empty is false, empty cells when it is true.
                if (empty ^ grid[j][i] != 80) {
                    int dx = cellX - x;
                    int dy = cellY - y;
                    int distSq = dx * dx + dy * dy;

                    if (distSq < 256) {
                        found = true;
                        if (distSq < bestDistance) {
                            bestDistance = distSq;
                            hitRow = j;
                            hitColumn = i;
                        }
                    }
                }
            }
        }

        return found;
    }

    /**
     * A bubble in the bottom line ends the game; drawPlayfield checks this after each miss and
     * after each shift.
     */
    public boolean lastColumnHasBubble() {
        for (int i = 0; i < rowLength[columns - 1]; i++) {
            if (grid[i][columns - 1] != 80) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties a cell, lowers its colour count and spawns its falling animation at the cell's pixel
     * position. The cell must hold a colour, because 80 is outside colorCounts.
     */
    public int removeBubble(int added, int row, int col) {
        byte type = grid[row][col];
        colorCounts[type]--;
        Animation.spawn(added, type, pixelX[row][col], pixelY[row][col]);
        grid[row][col] = 80;
        return added + 104857;
    }

    /**
     * 262144 is a quarter turn in sineFixed's units: 64 table steps of 4096, out of a full cycle
     * of 256 steps (1<<20).
     */
    public static int cosineFixed(long angle) {
        return sineFixed(angle + 262144L);
    }

    public static final Image createBuffer(int width, int height) {
        return Image.createImage(width, height);
    }

    public static final void clipTo(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static final void fillBox(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Saves a beaten high score, then shows game over (state 8); FIRE there leads to state 9 and
     * startLevel.
     */
    public void finishGame() {
        if (score > GameMidlet.sHiscore) {
            GameMidlet.sHiscore = score;
            GameMidlet.SaveParameters();
        }
        screenState = 8;
    }

    /**
     * Draws from 0..3 until the colour has a non-zero count, so only colours still on the board
     * come out; with all counts zero the loop never ends, which advanceColors avoids by checking
     * the total first. reserve counts the pick for bubbles placed straight into the grid, as
     * shiftRows does.
     */
    public byte randomColor(boolean reserve) {
        byte sample;
        do {
            sample = (byte) GameMidlet.GetRandom(4);
        } while (colorCounts[sample] == 0);
        if (reserve) {
            colorCounts[sample]++;
        }
        return sample;
    }

    /**
     * Level 1 fills 2 lines and level 2 fills 3; later levels fill level-6 lines, at least 4 and
     * at most columns-3. Example: level 12 with 13 lines gives min(max(6,4),10) = 6, and level 3
     * gives 4.
     */
    public int initialRowCount() {
        switch (level) {
            case 1:
                return 2;
            case 2:
                return 3;
            default:
                return Math.min(Math.max(level - 6, 4), columns - 3);
        }
    }

    /**
     * Because shiftRows runs only when the counter drops below 0, a new line arrives after
     * shotsPerRow()+1 misses: level 3 starts at 7 and shifts on the eighth miss, and from level 10
     * on every miss shifts.
     */
    public byte shotsPerRow() {
        return (byte) Math.max(10 - level, 0);
    }

    /**
     * Restores the state and frame delay saved on pausing, clears the touch hit areas and forces a
     * full redraw.
     */
    public void resumeFromPause() {
        GameCanvas.setFrameDelay(savedFrameDelay);
        screenState = savedState;
        resetHitAreas();
        markDirty();
    }

    /**
     * Moves the ball by delta (1<<20 per second) in sub-steps of at most 6291, about 6 ms,
     * checking walls and collisions after each, so a long frame cannot carry the ball through a
     * cell. Returns true as soon as the ball's top reaches y 0 or it touches an occupied cell, and
     * the rest of delta is dropped.
     */
    public boolean advanceBall(long delta) {
        while (delta > 0) {
            long step = delta;
            if (step > 6291L) {
                step = 6291L;
            }
            delta -= step;

            // Velocity is the aim offset in 12.20 and steps total 1<<20 per second, so >> 18 moves
            // the ball four times the aim offset, in pixels, per second.
            fixedX += velocityX * step >> 18;
            fixedY += velocityY * step >> 18;

            // Bounce off the side walls; 8388608 is the ball radius (8 px) in 12.20 fixed point.
            if (fixedX < 8388608L) {
                // Reflects about x = 8 px: a centre at 6 px becomes 16 - 6 = 10 px.
                fixedX = 16777216L - fixedX;
                velocityX = -velocityX;
            }

            if (fixedX + 8388608L >= fixedWidth) {
                // Reflects about fixedWidth minus 8 px: the overshoot past that limit is taken
                // back off it.
                fixedX = fixedWidth - (fixedX + 8388608L - fixedWidth) - 8388608L;
                velocityX = -velocityX;
            }

            ballX = (int) (fixedX >> 20);
            ballY = (int) (fixedY >> 20);
            // The shooter sprite sinks by as much as the ball has risen, so it leaves the screen
            // as the ball climbs.
            shooterY = shooterRestY + (ballRestY - ballY);

            if (ballY - 8 < 0 || collideWithGrid(false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * What the back key does while paused: it restores the frame delay and sets stage 3 without
     * changing screenState.
     */
    public void resumeGame() {
        GameCanvas.setFrameDelay(savedFrameDelay);
        idle();
        stage = 3;
    }

    /**
     * Resets play state, loads shared sprites and texts on the first call, lays out and fills the
     * grid, then builds the board images for the level's background variant. Large images are
     * released with null and System.gc between loads, and the frame delay ends at 5.
     */
    public void startLevel(boolean fresh) {
        screenState = 0;
        phase = 1;
        dirty = true;
        lastFrameTime = 0L;
        leftPressed = false;
        aimAngle = 0x00200000L;
        // These first colours come from all four colours, before colorCounts is refilled below;
        // later picks go through randomColor.
        currentColor = (byte) GameMidlet.GetRandom(4);
        nextColor = (byte) GameMidlet.GetRandom(4);
        shotsUntilRow = shotsPerRow();
        messageSprite = null;

        System.gc();

        if (bubbleSprite == null) {
            for (int i = 0; i < bubbleFrames.length; i++) {
                // alphaFactor is static and set before each construction; for i = 0..8 it runs 16,
                // 41, 67 … 220.
                ImageBank.alphaFactor = 16 + 256 * i / 10;
                bubbleFrames[i] = new ImageBank(4096, "/k20.hex");
            }

            statusSprite = ImageBank.getCached("/z01.hex");
            nextBallSprite = ImageBank.getCached("/k21.hex");
            shotCounterSprite = ImageBank.getCached("/k22.hex");

            bubbleSprite = bubbleFrames[bubbleFrames.length - 1];
        }

        layoutGrid(10);
        int rows = initialRowCount();

        for (int i = 0; i < colorCounts.length; i++) {
            colorCounts[i] = 0;
        }

        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rowLength[i]; j++) {
                byte type;
                // Lines above rows get random bubbles counted per colour; the rest are empty (80).
                if (i < rows) {
                    type = (byte) GameMidlet.GetRandom(4);
                    colorCounts[type]++;
                } else {
                    type = 80;
                }
                grid[j][i] = type;
            }
        }

        if (backBuffer == null) {
            backBufferImage = createBuffer(screenWidth, screenHeight);
            backBuffer = backBufferImage.getGraphics();
        }

        boardSprite = null;
        System.gc();

        if (overlayGraphics == null) {
            overlayImage = createBuffer(screenWidth, 32);
            overlayGraphics = overlayImage.getGraphics();
        }

        ImageBank.alphaFactor = 24;
        ImageBank.alphaBias = 48;
        // The variant cycles with the level: level 1 uses 1, and level variantCount+1 uses 1
        // again.
        boardSprite = new ImageBank(5184, 1 + (level - 1) % variantCount);

        if (shooterSprite == null) {
            shooterSprite = ImageBank.getCached("/k23.hex", 4096);
        }

        // The board is first built with factor 24 and bias 48 and painted at y -32 into the 32-px
        // overlay, then dropped and rebuilt with factor 51 and bias 0 as the main background. The
        // static settings make this order matter.
        boardSprite.paintFrame(overlayGraphics, 0, 0, -32);
        boardSprite = null;
        System.gc();
        ImageBank.alphaFactor = 51;
        ImageBank.alphaBias = 0;
        boardSprite = ImageBank.getCached(1 + (level - 1) % variantCount, 4160);

        try {
            dotColor = Integer.parseInt(GameMidlet.ReadText(0, "/k24.hex"));
        } catch (Exception ignore) {
            // Fallback trajectory-dot colour if the text cannot be read or parsed.
            dotColor = 0xC0C0C0;
        }

        // Needs backBuffer, overlayImage, boardSprite, statusSprite, nextBallSprite and
        // shotCounterSprite, all set above.
        rebuildBoard();

        if (promptText == null) {
            loadingText = GameMidlet.ReadText(GameMidlet.TEXT_LOADING);
            continueText = GameMidlet.ReadText(GameMidlet.TEXT_CONTINUE);
            endGameText = GameMidlet.ReadText(GameMidlet.TEXT_END_GAME);
            promptText = GameMidlet.ReadText(GameMidlet.TEXT_PRESS_FIRE);
        }

        if (extraLabel == null) {
            levelLabel = GameMidlet.ReadText(GameMidlet.TEXT_LEVEL);
            wellDoneText = GameMidlet.ReadText(GameMidlet.TEXT_WELLDONE);
            gameOverText = GameMidlet.ReadText(GameMidlet.TEXT_GAME_OVER);
        }

        GameCanvas.setFrameDelay(5);
    }

    public void shiftRows() {
        layoutGrid(rowLength[0]);

        for (int i = columns - 1; i > 0; i--) {
            for (int j = 0; j < 11; j++) {
                grid[j][i] = grid[j][i - 1];
            }
        }

        for (int i = 0; i < rowLength[0]; i++) {
            grid[i][0] = randomColor(true);
        }
    }

    /**
     * OK toggles between pause and resumeFromPause, and back toggles between pause and resumeGame;
     * both are ignored on states 4 and 5. Star skips a level when the cheat is unlocked. FIRE
     * moves through the screen sequence, and during play it shoots.
     */
    public void handleKey(int keyCode, int action) {
        if (isOkKey(keyCode)) {
            if (screenState == 4 || screenState == 5) {
                return;
            }
            if (screenState == 3) {
                resumeFromPause();
            } else {
                pauseGame(true);
            }
            return;
        }

        if (isBackKey(keyCode)) {
            if (screenState == 4 || screenState == 5) {
                return;
            }
            if (screenState == 3) {
                resumeGame();
            } else {
                pauseGame(false);
            }
            return;
        }

        switch (keyCode) {
            case Canvas.KEY_STAR:
                if (Screen.cheatUnlocked) {
                    advanceLevel();
                }
                return;
        }

        switch (action) {
            case Canvas.LEFT:
                leftPressed = true;
                break;
            case Canvas.RIGHT:
                rightPressed = true;
                break;
            case Canvas.FIRE:
                switch (screenState) {
                    case 0:
                        screenState = 1;
                        break;
                    case 2:
                        if (phase == 2) {
                            // Shooting waits for phase 2, because the aiming frame that moves
                            // phase 1 to 2 is the one that sets the ball's velocity.
                            phase = 3;
                            dirty = true;
                        }
                        break;
                    case 4:
                        messageSprite = null;
                        System.gc();
                        GameMidlet.FlushCache();
                        // advanceLevel has already raised level, so level-2 gives the finished
                        // level's variant, 1 + (finished-1) % variantCount.
                        messageSprite = ImageBank.getCached(1 + (level - 2) % variantCount, 64);
                        screenState = 5;
                        break;
                    case 5:
                        screenState = 7;
                        break;
                    case 8:
                        screenState = 9;
                        break;
                }
                break;
        }
    }

    public boolean isOkKey(int keyCode) {
        return keyCode == GameCanvas.actionCodeOk;
    }

    public boolean isBackKey(int keyCode) {
        return keyCode == GameCanvas.actionCodeBack;
    }

    /**
     * Releasing a direction stops steering and resets its ramp, so the next press starts slow
     * again.
     */
    public void releaseKey(int keyCode, int action) {
        if (isOkKey(keyCode) || isBackKey(keyCode)) {
            return;
        }

        switch (action) {
            case Canvas.LEFT:
                leftPressed = false;
                leftHold = 0L;
                break;
            case Canvas.RIGHT:
                rightPressed = false;
                rightHold = 0L;
                break;
        }
    }

    /**
     * Moves the preview into the current ball and draws a new preview from colours still on the
     * board. Returns true when the board is empty; nextColor is then kept, since randomColor could
     * not return.
     */
    public boolean advanceColors() {
        int total = 0;

        for (int i = 0; i < 4; i++) {
            total += colorCounts[i];
        }

        currentColor = nextColor;

        if (total > 0) {
            nextColor = randomColor(false);
        }

        return total == 0;
    }

    public void paint(Graphics g) {
        // A touch released in the top-left 20×20 px skips a level when the cheat is unlocked.
        if (GameMidlet.sPanel.pointerReleasedFlag && Screen.cheatUnlocked && screenState != 4 && GameMidlet.sPanel.pointerX < 20 && GameMidlet.sPanel.pointerY < 20) {
            GameMidlet.sPanel.pointerReleasedFlag = false;
            advanceLevel();
        }

        if (screenState == 7) {
            messageSprite.paintFrame(g, 0, 0, 0);
            GameMidlet.PaintString(g, loadingText, GameMidlet.cPaintStringCenter, (screenHeight - GameMidlet.sPictureFont.getHeight2() >> 1) - (Screen.lineSpacing >> 1));
            // The loading text stays on screen for one frame in state 7; the next paint, in state
            // 6, runs the slow startLevel without drawing.
            screenState = 6;
        } else {
            if (screenState != 6) {
                if (screenState == 5) {
                    messageSprite.paintFrame(g, 0, 0, 0);
                } else {
                    drawPlayfield(g);
                }
            }

            switch (screenState) {
                case 0:
                    GameCanvas.setFrameDelay(200);
                    drawCenteredText(g, levelLabel + " " + level, null, false);
                    blinkOn = !blinkOn;
                    markDirty();
                    break;
                case 1:
                    GameCanvas.setFrameDelay(5);
                    GameMidlet.sPaused = false;
                    screenState = 2;
                    markDirty();
                    break;
                case 2:
                    // sPaused is consumed here to enter pause; held keys are cleared so steering
                    // does not carry on after resuming.
                    if (GameMidlet.sPaused) {
                        GameMidlet.sPaused = false;

                        if (screenState != 3) {
                            savedState = screenState;
                            savedFrameDelay = GameCanvas.getFrameDelay();
                        }

                        screenState = 3;
                        leftPressed = false;
                        leftHold = 0L;
                        rightPressed = false;
                        rightHold = 0L;
                    }
                    break;
                case 3:
                    GameCanvas.setFrameDelay(200);

                    if (GameMidlet.sPaused) {
                        GameMidlet.sPaused = false;
                    }

                    if (blinkOn) {
                        // The soft-key labels blink because blinkOn flips on each 200 ms frame.
                        GameMidlet.PaintLeftSoftKey(g, continueText, 1, screenHeight - Screen.lineSpacing - 1);
                        GameMidlet.PaintRightSoftKey(g, endGameText, screenWidth - GameMidlet.PaintString(null, endGameText, 0, 0) - 1, screenHeight - Screen.lineSpacing - 1);
                    }

                    blinkOn = !blinkOn;
                    markDirty();
                    break;
                case 4:
                    GameCanvas.setFrameDelay(200);
                    drawCenteredText(g, wellDoneText, null, false);
                    blinkOn = !blinkOn;
                    markDirty();
                    break;
                case 5:
                    // No title, so only the blinking prompt shows, at the bottom over
                    // messageSprite.
                    drawCenteredText(g, "", null, true);
                    blinkOn = !blinkOn;
                    break;
                case 6:
                    startLevel(false);
                    break;
                case 8:
                    GameCanvas.setFrameDelay(200);
                    drawCenteredText(g, gameOverText, null, false);
                    blinkOn = !blinkOn;
                    markDirty();
                    break;
                case 9:
                    startLevel(true);
                    break;
            }
        }
    }

    /**
     * Per-frame play update and draw: measures the frame time, restores the background from the
     * back buffer, then runs the current phase (aim, fly, land, animate, end). Landing updates
     * grid and counts and calls rebuildBoard.
     */
    public void drawPlayfield(Graphics out) {
        long now = System.currentTimeMillis();
        long deltaTime = 0L;

        if (screenState != 2) {
            lastFrameTime = 0L;
        } else {
            if (lastFrameTime != 0L) {
                // Frame time in units of 1<<20 per second: 50 ms gives (50<<20)/1000 = 52428. The
                // cap of 104857 (100 ms) keeps a stall from moving the ball or aim far; the timer
                // resets outside state 2, so the first frame after a pause has zero delta.
                deltaTime = (now - lastFrameTime << 20) / 1000;
                if (deltaTime > 104857L) {
                    deltaTime = 104857L;
                }
            }
            lastFrameTime = now;
        }

        if (phase == 2 && !dirty) {
            // aimX and aimY still hold last frame's marker position here, so only the background
            // under the old marker is restored before the new one is drawn.
            clipTo(out, aimX - 2, aimY - 2, 5, 5);
        }

        if (phase == 3 && !dirty) {
            // The same for flight: restores the old ball and, while the shooter is on screen, the
            // column from the old ball down to the bottom where the shooter was.
            clipTo(
                    out,
                    ballX - 8,
                    ballY - 8,
                    16,
                    shooterY < screenHeight ? screenHeight - ballY + 8 : 16
            );
        }

        out.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (phase == 2 || phase == 3) {
            // Clip is widened again so the sprites drawn below are not cut.
            clipTo(out, 0, 0, screenWidth, screenHeight);
        }

        dirty = false;

        if (screenState == 3) {
            // While paused, repaints just the bottom-left HUD corner.
            clipTo(out, 0, screenHeight - 12 - 1, 16, 13);
            drawHud(out);
            clipTo(out, 0, 0, screenWidth, screenHeight);
        }

        switch (phase) {
            case 1:
            case 2: {
                if (leftPressed) {
                    // Hold grows by twice delta per frame up to 1<<20, and the turn is hold ×
                    // delta >> 20. Limits 1258291..2936012 become table steps 76..179 (after >> 2
                    // and >> 12), either side of 128, straight up.
                    leftHold = Math.min(leftHold + (deltaTime << 1), 0x00100000L);
                    aimAngle = Math.min(aimAngle + (leftHold * deltaTime >> 20), 2936012L);
                }

                if (rightPressed) {
                    rightHold = Math.min(rightHold + (deltaTime << 1), 0x00100000L);
                    aimAngle = Math.max(aimAngle - (rightHold * deltaTime >> 20), 1258291L);
                }

                if (GameMidlet.sPanel.pointerDown && screenState == 2) {
                    aimAngle = panelAngle + (touchX - GameMidlet.sPanel.pointerX << 12);
                    aimAngle = Math.min(aimAngle, 2936012L);
                    aimAngle = Math.max(aimAngle, 1258291L);
                }

                // The aim marker sits at the table value scaled by 40/100 from the ball.
                int aimXOffset = sineFixed(aimAngle >> 2) * 40 / 100;
                int aimYOffset = cosineFixed(aimAngle >> 2) * 40 / 100;
                animPhase += deltaTime << 1;
                if (animPhase > 0x00100000L) {
                    animPhase = 0L;
                }

                ballX = screenWidth >> 1;
                ballY = ballRestY;
                shooterY = shooterRestY;
                aimX = ballX + aimXOffset;
                aimY = ballY + aimYOffset;
                // The ball is parked at bottom centre on every aiming frame, and its velocity is
                // the marker offset in 12.20, so a shot leaves along the aim.
                fixedX = ballX << 20;
                fixedY = ballY << 20;
                velocityX = aimX - ballX << 20;
                velocityY = aimY - ballY << 20;

                bubbleSprite.paintFrame(out, 4, aimX - 2, aimY - 2);
                bubbleSprite.paintFrame(out, currentColor, ballX - 8, ballY - 8);
                shooterSprite.paintFrame(out, currentColor, ballX - 8, shooterY);

                if (level < 5) {
                    // Guide dots only on levels 1 to 4, fewer on each level.
                    drawTrajectory(out, 5 - level);
                }

                if (phase == 1) {
                    phase = 2;
                }
                break;
            }

            case 3: {
                boolean collided = advanceBall(deltaTime);
                bubbleSprite.paintFrame(out, currentColor, ballX - 8, ballY - 8);

                if (shooterY < screenHeight) {
                    shooterSprite.paintFrame(out, currentColor, ballX - 8, shooterY);
                }

                if (collided) {
                    // The ball has stopped; the new bubble takes the nearest empty cell within 16
                    // px.
                    collideWithGrid(true);
                    grid[hitRow][hitColumn] = currentColor;
                    colorCounts[currentColor]++;

                    if (popCluster(hitRow, hitColumn)) {
                        phase = 4;
                        rebuildBoard();

                        // An empty board (phase 5) ends the level once the animation finishes;
                        // otherwise phase 4 waits for the animation and then returns to aiming.
                        if (advanceColors()) {
                            phase = 5;
                        }
                    } else {
                        if (lastColumnHasBubble()) {
                            phase = 6;
                            rebuildBoard();
                        } else {
                            phase = 1;
                            // A miss uses up a shot; a shift can fill the bottom line and end the
                            // game, and a new ball is drawn either way.
                            shotsUntilRow--;

                            if (shotsUntilRow < 0) {
                                shotsUntilRow = shotsPerRow();
                                shiftRows();

                                if (lastColumnHasBubble()) {
                                    phase = 6;
                                }
                            }

                            advanceColors();
                            rebuildBoard();
                        }
                    }
                }
                break;
            }

            case 4:
            case 5:
                // Pop and fall animations are drawn through Animation.activeHead until it is null.
                if (Animation.activeHead == null) {
                    if (phase == 5) {
                        phase = 0;
                        advanceLevel();
                    } else {
                        phase = 1;
                        rebuildBoard();
                    }
                } else {
                    Animation.activeHead.render(out, deltaTime, bubbleFrames);
                }
                break;

            case 6:
                phase = 0;
                finishGame();
                break;
        }
    }

    /**
     * Redraws the static picture into the back buffer: background, bottom strip, HUD, every
     * bubble, the next-ball preview at the left and the shot counter at x 10. Call it after any
     * change to grid, preview or counter, since drawPlayfield only copies this buffer.
     */
    public void rebuildBoard() {
        boardSprite.paintFrame(backBuffer, 0, 0, 0);
        backBuffer.drawImage(overlayImage, 0, screenHeight - 32, Graphics.TOP | Graphics.LEFT);
        drawHud(backBuffer);

        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rowLength[i]; j++) {
                int x = pixelX[j][i];
                int y = pixelY[j][i];
                byte type = grid[j][i];
                if (type != 80) {
                    bubbleSprite.paintFrame(backBuffer, type, x, y);
                }
            }
        }

        nextBallSprite.paintFrame(backBuffer, nextColor, 1, screenHeight - nextBallSprite.getHeight2() - 1);
        shotCounterSprite.paintFrame(backBuffer, shotsUntilRow, 10, screenHeight - shotCounterSprite.getHeight2() - 1);
    }

    /**
     * The title sits margin above centre and the subtitle at centre, with the blinking prompt
     * margin below centre or at the bottom when pressAction is set. margin is (lineSpacing +
     * rowHeight), halved when there is no subtitle.
     */
    public void drawCenteredText(Graphics g, String title, String subtitle, boolean pressAction) {
        int margin = (Screen.lineSpacing + Screen.rowHeight) / (subtitle == null ? 2 : 1);
        // - binds before >>, so this is (screenHeight - lineSpacing) / 2.
        int baseY = screenHeight - Screen.lineSpacing >> 1;

        GameMidlet.PaintString(g, title, GameMidlet.cPaintStringCenter, baseY - margin);
        if (subtitle != null) {
            GameMidlet.PaintString(g, subtitle, GameMidlet.cPaintStringCenter, baseY);
        }

        if (blinkOn) {
            int textY = baseY + margin;
            if (pressAction) {
                textY = screenHeight - Screen.lineSpacing - 1;
            }
            GameMidlet.PaintString(g, promptText, GameMidlet.cPaintStringCenter, textY);
        }
    }

    /**
     * Walks out along the aim from 40 px in 8-px steps, steps*5 points, plotting a 2×2 dot at
     * every fifth point (40 px apart). It stops at the top or at the first point over an occupied
     * cell. animPhase adds 0..40 px, one dot gap, so the dots march and wrap without a jump.
     * Example level 1: 20 points, dots at i = 4, 9, 14, 19, distances 72, 112, 152, 192 plus the
     * shift. Sets dirty so the next frame's full copy erases the dots.
     */
    public void drawTrajectory(Graphics out, int steps) {
        int prevX = 0;
        int prevY = 0;
        int segment = 0;
        int startDist = 0;

        int spacing = 8;
        int count = 0;

        for (int i = 0; i < steps * 5; i++) {
            count++;

            int dist = 40 + i * spacing + (int) (animPhase * 40L >> 20);
            int px = ballX + sineFixed(aimAngle >> 2) * dist / 100 - 1;
            int py = ballY + cosineFixed(aimAngle >> 2) * dist / 100 - 1;

            if (py < 1) {
                break;
            }

            int col = (py - 1) / 14;
            int row = (px - (pixelX[0][col] == 0 ? 0 : 8)) / 16;

            if (row >= 0 && row < pixelX.length && grid[row][col] == 80) {
                if (count == 5) {
                    count = 0;
                    out.setColor(dotColor);
                    fillBox(out, px, py, 2, 2);
                    dirty = true;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Status frames 0 and 1 go in the bottom corners, skipped when the bank holds no images.
     */
    public void drawHud(Graphics g) {
        if (statusSprite.getImageCount() > 0) {
            statusSprite.paintFrame(g, 0, 0, screenHeight - statusSprite.getHeight2());
            statusSprite.paintFrame(g, 1, screenWidth - statusSprite.getWidth2(), screenHeight - statusSprite.getHeight2());
        }
    }

    public void markDirty() {
        dirty = true;
    }

    public void idle() {
    }

    /**
     * Enters pause (state 3), saving the state and frame delay only if not already paused, so
     * resuming returns to the state before the first pause. Ignored on state 5.
     */
    public void pauseGame(boolean mainMenuRequested) {
        if (this.screenState == 5) {
            return;
        }
        if (this.screenState != 3) {
            this.savedState = this.screenState;
            this.savedFrameDelay = GameCanvas.getFrameDelay();
        }
        this.screenState = 3;
    }

    public void resetHitAreas() {
        GameMidlet.sPanel.setHitArea(0, 0, 0, 0);
        GameMidlet.sPanel.setHitArea2(0, 0, 0, 0);
    }

    /**
     * Takes a phase where 1<<20 is one cycle; bits 12..19 give a step 0..255 that folds onto the
     * 64-entry table. Steps 0..63 read forward, 64..127 mirrored, 128..191 negated, and 192..255
     * negated and mirrored. Example: step 70 reads entry 57, and step 200 returns minus entry 55.
     */
    public static int sineFixed(long phase) {
        int index = (int) (phase >> 12) & 255;
        if (index < 64) {
            return sineTable[index];
        }
        if (index < 128) {
            return sineTable[127 - index];
        }
        if (index < 192) {
            return -sineTable[index - 128];
        }
        return -sineTable[63 - (index - 192)];
    }

    /**
     * Stores the press position and current aim as the base for drag aiming in drawPlayfield;
     * always returns false.
     */
    public boolean recordTouch(int x, int y, boolean onSoftKey) {
        this.touchX = x;
        this.panelAngle = this.aimAngle;
        this.touchOnSoftKey = onSoftKey;
        return false;
    }

    /**
     * Outside the level-complete screens, a tap within 25 px of the shooter (625 = 25²) acts as
     * FIRE. Two taps within 400 ms pause. Any tap off the soft keys advances non-play screens. On
     * the level-complete screens every tap acts as FIRE.
     */
    public boolean handlePointer(int x, int y, boolean onSoftKey) {
        if (this.screenState != 4 && this.screenState != 5) {
            int dx = this.ballX - x;
            int dy = this.ballY - y;
            if (this.screenState != 3 && dx * dx + dy * dy < 625) {
                this.handleKey(0, Canvas.FIRE);
                return true;
            }
            long now = System.currentTimeMillis();
            // A double tap pauses even during play, and the tap time is then stored. Taps near the
            // ball return earlier, so they never count toward a double tap.
            if (now - this.lastClickTime < 400L) {
                this.pauseGame(true);
            }
            this.lastClickTime = now;
            if (this.screenState != 2 && !onSoftKey) {
                this.handleKey(0, Canvas.FIRE);
                return true;
            }
            return false;
        }
        this.handleKey(0, Canvas.FIRE);
        return true;
    }

    /**
     * Reports stage, clearing all animations first when it is 3.
     */
    public int getStage() {
        if (this.stage == 3) {
            Animation.clear();
        }
        return this.stage;
    }

    /**
     * Raises both the saved and the local level, saves them and shows the well-done screen;
     * drawPlayfield sets phase 0 first so the board stays still.
     */
    public void advanceLevel() {
        GameMidlet.sLevel++;
        level++;
        GameMidlet.SaveParameters();
        this.screenState = 4;
    }
}
