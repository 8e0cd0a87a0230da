/*
 * Checks that level, hiscore and slide level survive a save and a reload through the single record
 * of the rms_data store, and how loading changes them. The slide level saved as 2 comes back as 3,
 * and a six-byte record gives back 1, 0, 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SavedProgressTest {

    /**
     * Reloads from the store and compares the three static fields, so callers zero or change the
     * fields first for the check to see stored values.
     */
    static void assertProgress(int level, int hiscore, int slideLevel) {
        GameMidlet.LoadParameters();
        assertEquals(level, GameMidlet.sLevel);
        assertEquals(hiscore, GameMidlet.sHiscore);
        assertEquals(slideLevel, GameMidlet.sSlideLevel);
    }

    @Test
    public void levelHiscoreAndPicturesStayInTheRecordStore() throws Exception {
        Phone.start();
        Phone.toGame();
        GameMidlet.sLevel = 3;
        GameMidlet.sHiscore = 70;
        GameMidlet.sSlideLevel = 2;
        GameMidlet.SaveParameters();
        RecordStore store = RecordStore.openRecordStore("rms_data", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Zeroing first proves that the 3, 70, 3 below come from the store and not from memory.
        GameMidlet.sLevel = GameMidlet.sHiscore = GameMidlet.sSlideLevel = 0;
        assertProgress(3, 70, 3);

        GameMidlet.sLevel = 9;
        GameMidlet.SaveParameters();
        // After a save at level 9, the slide level expected back is levelPictureCount + 1, not the
        // value saved before.
        assertProgress(9, 70, GameCanvas.levelPictureCount + 1);

        // Overwrites the store with a short six-byte record; loading it is expected to yield 1, 0,
        // 1.
        GameMidlet.WriteFile("rms_data", new byte[] {0, 0, 0, 5, 0, 0});
        assertProgress(1, 0, 1);
    }
}
