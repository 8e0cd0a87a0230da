/*
 * Follows startup from the wrapper's menu through the ad into the game, and records each screen
 * mode when it first appears. The expected order is splash 1, logo 2, then language choice 12. It
 * also checks the two language labels and that the 176 by 208 play area is centred on the canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void splashSlidingLogoLanguageChoiceThenMenuInACentredPlayArea() throws Exception {
        Phone.start();
        Phone.key(Phone.FIRE);
        Phone.waitFor("the ad", WrapperMIDlet::isViewOpen);
        Phone.key(Phone.FIRE);
        List<Integer> modes = new ArrayList<>();
        Phone.waitFor("the language choice", () -> {
            Screen screen = GameMidlet.sPanel == null ? null : Phone.screen();
            if (screen != null && !modes.contains(screen.mode)) {
                modes.add(screen.mode);
            }
            return modes.contains(12);
        });
        // The list keeps modes in the order they were first seen, so this checks their order as
        // well as which modes appeared.
        assertEquals("[1, 2, 12]", modes.toString());
        assertEquals(2, ((String[]) Phone.field(Phone.screen(), "labels")).length);
        GameCanvas panel = GameMidlet.sPanel;
        assertEquals((panel.getWidth() - 176) / 2, panel.offsetX);
        assertEquals((panel.getHeight() - 208) / 2, panel.offsetY);
        Phone.waitForScreen(12, 2);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(3, 2);
    }
}
