/*
 * Opens Instructions, the fourth menu entry, and checks the wrapped text: more than 14 lines, each
 * at most 168 pixels wide and scrollable. Holding DOWN scrolls to the end and holding UP scrolls
 * back, then FIRE starts the leaving phase and returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest {

    @Test
    public void theWrappedTextSlidesInScrollsAndSlidesOutToTheMenu() throws Exception {
        Phone.start();
        Phone.toMenu();
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Screen instructions = Phone.waitForScreen(7, 2);
        assertTrue(instructions.lines.length > 14);
        for (String line : instructions.lines) {
            assertTrue(line, GameMidlet.PaintString(null, line, 0, 0) <= 168);
        }
        assertTrue(instructions.maxScroll > 0);
        // Keys go straight to the panel instead of through Phone.key, so DOWN stays held until
        // keyReleased.
        GameMidlet.sPanel.keyPressed(Phone.DOWN);
        Phone.waitFor("scrolled to the end", () -> instructions.targetOffset == -instructions.maxScroll);
        GameMidlet.sPanel.keyReleased(Phone.DOWN);
        GameMidlet.sPanel.keyPressed(Phone.UP);
        Phone.waitFor("scrolled back", () -> instructions.targetOffset == 0);
        GameMidlet.sPanel.keyReleased(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(1, instructions.phase);
        Phone.waitForScreen(3, 2);
    }
}
