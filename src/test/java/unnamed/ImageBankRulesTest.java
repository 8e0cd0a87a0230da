/*
 * Checks ImageBank against resource files: frame sizes, counts and offsets, empty frames, a
 * missing file, palette conversion, vertical row flipping and its CRC-32.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageBankRulesTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        Phone.start();
        Phone.toLanguages();
    }

    @Test
    public void aBankHasItsSizeFramesOffsetsAndEmptyFrames() {
        ImageBank font = new ImageBank(0, "/k13.hex");
        assertEquals(6, font.getWidth2());
        assertEquals(9, font.getHeight2());
        assertEquals(74, font.getImageCount());
        assertEquals(1, font.xOffsets[73]);
        assertEquals(5, font.getImageWidth(73));
        assertEquals(9, font.getImageHeight(73));
        ImageBank border = new ImageBank(0, "/k81.hex");
        assertEquals(2, border.getImageCount());
        // A frame can be empty: its image is null and its width is 0.
        assertNull(border.getImage(1));
        assertEquals(0, border.getImageWidth(1));
        // A resource that can't be read gives a bank with zero frames instead of an exception.
        assertEquals(0, new ImageBank(0, "/missing.hex").getImageCount());
    }

    @Test
    public void palettesTurnGreyTintedOrLifted() {
        byte[] red = {0, 1, 1, 2, (byte) 255, 0, 0, 0, 0, 0};
        // The first argument picks the conversion: 256 gives the grey result and 16 the tinted
        // one. The 4096 case uses the static alphaFactor and alphaBias, so they are set first and
        // stay set for later tests in this class.
        assertArrayEquals(new byte[] {37, 37, 37, 0, 0, 0}, new ImageBank(0, "/k14.hex").convertPalette(256, red));
        assertArrayEquals(new byte[] {(byte) 255, 127, 0, 127, 127, 0}, new ImageBank(0, "/k14.hex").convertPalette(16, red));
        ImageBank.alphaFactor = 128;
        ImageBank.alphaBias = 0;
        assertArrayEquals(new byte[] {(byte) 255, 127, 127, 127, 127, 127}, new ImageBank(0, "/k14.hex").convertPalette(4096, red));
    }

    @Test
    public void aVerticalFlipSwapsWholeRowsAndKeepsTheFilterBytes() {
        // Rows are 3 bytes each, a leading 0 then two pixel bytes. The flip reverses the order of
        // the four rows, and each row keeps its leading byte.
        byte[] rows = {0, 1, 2, 0, 3, 4, 0, 5, 6, 0, 7, 8};
        new ImageBank(0, "/k14.hex").flipVertical(rows, 0, 2, 4);
        assertArrayEquals(new byte[] {0, 7, 8, 0, 5, 6, 0, 3, 4, 0, 1, 2}, rows);
    }

    @Test
    public void crc32IsThePngOne() {
        // 0xCBF43926 is the standard CRC-32 check value for the ASCII string 123456789, and PNG
        // uses this CRC.
        assertEquals(0xCBF43926, ImageBank.crc32(0, 9, "123456789".getBytes()));
    }
}
