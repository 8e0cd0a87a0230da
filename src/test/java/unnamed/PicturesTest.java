/*
 * Drives the game to the picture viewer and checks that the slide index steps forward with
 * SOFT_RIGHT and LEFT, wrapping between 1 and 2 when sSlideLevel is 3. It also checks that
 * SOFT_LEFT returns to the screen the viewer was opened from.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PicturesTest {

    @Test
    public void thePicturesOfTheLevelsReachedNextBeforeAndBackToTheMenu() throws Exception {
        Phone.start();
        Phone.toLanguages();
        // Set before the menu is entered; with 3, the viewer below steps only between slides 1 and
        // 2, so SOFT_RIGHT goes 1, 2, 1.
        GameMidlet.sSlideLevel = 3;
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(3, 2);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Screen pictures = Phone.waitForScreen(6, 0);
        assertEquals(1, pictures.slideIndex);
        // Picture loading is waited on rather than asserted, and only layer 0 is expected to be
        // filled; the first image is kept so the test can see it replaced after SOFT_RIGHT.
        Phone.waitFor("picture 1 shown", () -> pictures.layers[0] != null && pictures.layers[1] == null);
        ImageBank first = pictures.layers[0];
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, pictures.slideIndex);
        Phone.waitFor("picture 2 shown", () -> pictures.layers[0] != first);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(1, pictures.slideIndex);
        Phone.key(Phone.LEFT);
        assertEquals(2, pictures.slideIndex);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForScreen(3, 2);
    }
}
