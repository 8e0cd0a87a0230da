/*
 * Checks the game's five menu labels and that New game and Pictures start disabled. FIRE on
 * disabled New game leaves the menu in phase 2. A tap on the fourth row opens Instructions.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void fiveEntriesWithNewGameAndPicturesGreyedAtFirstAndTapsSelect() throws Exception {
        Phone.start();
        Phone.toMenu();
        Screen menu = Phone.screen();
        assertArrayEquals(new String[] {"Start", "New game", "Pictures", "Instructions", "Quit"}, (String[]) Phone.field(menu, "labels"));
        assertArrayEquals(new boolean[] {true, false, false, true, true}, (boolean[]) Phone.field(menu, "itemEnabled"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.sleep(300);
        assertEquals(2, menu.phase);
        Phone.key(Phone.UP);
        assertEquals(0, menu.selected);
        GameCanvas panel = GameMidlet.sPanel;
        // The tap's y is the list top plus scrollOffset shifted right by 5 bits, then three rows
        // of 18 and 5 into the fourth row.
        Phone.tap(panel.offsetX + 88, panel.offsetY + menu.listTop + (menu.scrollOffset >> 5) + 3 * 18 + 5);
        Phone.waitForScreen(7, 2);
        assertEquals(3, menu.selected);
    }
}
