/*
 * Entry point and home of global state: it starts the canvas, reads resources and saved progress,
 * and draws text with a bitmap font. _init must run first because it sets sMain, which every
 * resource read and property lookup goes through. Text comes from semicolon-separated entries, and
 * each character is mapped to a font frame through sCharacterLookup. PaintString both draws and
 * measures text; ConvertText and ReduceString use the measurement to wrap text to a pixel width.
 * Level, high score and slide level are kept as three ints in a single record of a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {
    public static final int DEBUG_PHONE_SCREEN_HEIGHT = 208;
    public static final int DEBUG_PHONE_SCREEN_WIDTH = 176;
    public static final String FILE_LEVEL = "rms_data";
    private static final int defaultPadding = 16;
    private static final int defaultSpacing = 16;
    private static final int defaultRowHeight = 19;
    /**
     * Indices of entries in the semicolon-separated text resource read by ReadText.
     */
    public static final int TEXT_ALFABETH = 19;
    public static final int TEXT_ARE_YOU_SURE = 18;
    public static final int TEXT_CONTINUE = 5;
    public static final int TEXT_END_GAME = 15;
    public static final int TEXT_GAME_OVER = 9;
    public static final int TEXT_GOALS = 21;
    public static final int TEXT_HISCORE = 11;
    public static final int TEXT_INSTRUCTION = 3;
    public static final int TEXT_INSTRUCTIONS_TEXT = 20;
    public static final int TEXT_LEVEL = 6;
    public static final int TEXT_LOADING = 10;
    public static final int TEXT_MENU = 13;
    public static final int TEXT_NEW_GAME = 1;
    public static final int TEXT_NEXT = 14;
    public static final int TEXT_NO = 17;
    public static final int TEXT_PRESS_FIRE = 7;
    public static final int TEXT_QUIT = 4;
    public static final int TEXT_SCORE = 12;
    public static final int TEXT_SLIDE_SHOW = 2;
    public static final int TEXT_START = 0;
    public static final int TEXT_TIMES = 22;
    public static final int TEXT_WELLDONE = 8;
    public static final int TEXT_YES = 16;
    /**
     * Passing this value as x to PaintString centres the text on the screen width.
     */
    public static final int cPaintStringCenter = 10000;
    /**
     * Extra pixels added to the soft key hit areas, both sideways and upward, to make larger touch
     * targets.
     */
    public static final int cTouchSoftkeyMargin = 26;
    /**
     * Maps a character byte to its frame in the picture font; _init fills it so that the i-th
     * character of the alphabet text maps to frame i.
     */
    public static byte[] sCharacterLookup;
    /**
     * Set by ReduceString when it cut at a newline and cleared by any further cut; ConvertText
     * reads it to step over that newline.
     */
    public static boolean sSkipNewline;
    /**
     * sName, sImage and sFlags are parallel arrays forming the graphics cache: entry i is found by
     * name and flags together.
     */
    public static int[] sFlags;
    public static int sHiscore;
    public static ImageBank[] sImage;
    public static String sLanguageFile;
    public static int sLanguages;
    public static int sLevel;
    public static GameMidlet sMain;
    public static String[] sName;
    public static GameCanvas sPanel;
    public static boolean sPaused;
    /**
     * The font PaintString draws with; the soft key painters swap in the disabled bank while a key
     * is pressed, then restore the enabled one.
     */
    public static ImageBank sPictureFont;
    public static ImageBank sPictureFontDisabled;
    public static ImageBank sPictureFontEnabled;
    public static Random sRandom = new Random();
    /**
     * A value of 0 means not yet read; the getters fill it once from the application properties.
     */
    public static int sScreenHeight;
    public static int sScreenWidth;
    /**
     * True until the first Start, which builds the canvas; later Start calls only pause.
     */
    public static boolean sSetDisplay;
    /**
     * Saved beside sLevel; SaveParameters keeps it no lower than sLevel.
     */
    public static int sSlideLevel;
    public static final int sSpaceSize = 6;

    static {
        sLanguages = 1;
        sLanguageFile = null;
        sLevel = 1;
        sHiscore = 0;
        sSlideLevel = 1;
        sCharacterLookup = new byte[128];
        sName = new String[0];
        sImage = new ImageBank[0];
        sFlags = new int[0];
        sPaused = false;
        sScreenWidth = 0;
        sScreenHeight = 0;
        sSetDisplay = true;
    }

    /**
     * sMain is assigned first because ImageBank loads and ReadText reach resources through it.
     */
    public void _init() {
        sMain = this;


        GameMidlet.sPictureFont = ImageBank.getCached("/k13.hex");
        GameMidlet.sPictureFontEnabled = GameMidlet.sPictureFont;
        GameMidlet.sPictureFontDisabled = ImageBank.getCached("/k13.hex", 512);
        String text = ReadText(TEXT_ALFABETH);
        for (int i = 0; i < text.length(); i++) {
            byte c = (byte) text.charAt(i);
            sCharacterLookup[c] = (byte) i;
        }
    }

    public static String[] ConvertText(String s, int maxWidth) {
        Vector lines = ConvertText(new Vector(), s, maxWidth);
        String result[] = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }

        return result;
    }



    /**
     * Each pass skips leading spaces and takes a window of at most 30 characters. It shrinks the
     * window to maxWidth and advances by the kept length, so every line holds at most 30
     * characters. It then stores the line trimmed.
     */
    public static Vector ConvertText(Vector vector, String s, int maxWidth) {
        int p = 0;
        do {

            while (p < s.length() && s.charAt(p) == 32)
                p++;
            int pe = Math.min(s.length(), p + 30);
            sSkipNewline = false;
            String text = ReduceString(new String(s.substring(p, pe)), maxWidth);
            // When ReduceString cut the text at a newline, sSkipNewline is still true and the
            // newline itself is skipped as well. Example: "ab\ncd" gives "ab", p moves by 2+1=3
            // and the next line is "cd".
            p += (sSkipNewline ? 1: 0) + text.length();
            vector.addElement(text.trim());
        } while (p < s.length());
        return vector;
    }

    public void destroyApp(boolean unconditional) {
        Exit();
    }

    /**
     * The canvas thread is stopped and the display cleared before
     * WrapperMIDlet.notifyEndApplication is called.
     */
    public void Exit() {
        if (sPanel != null)
            sPanel.stop();
        sPanel = null;
        Display.getDisplay(sMain).setCurrent(sPanel);
        WrapperMIDlet.notifyEndApplication();
    }

    /**
     * Replaces all three cache arrays with empty ones, so every cached bank becomes unreachable
     * before the gc call.
     */
    public static void FlushCache() {
        sName = new String[0];
        sImage = new ImageBank[0];
        sFlags = new int[0];
        System.gc();
    }

    /**
     * An entry matches only when both the name and the flags match; with no match the result is
     * null.
     */
    public static ImageBank GetGraphicsObject(String name, int flags) {
        for (int i = 0; i < sName.length; i++)
            if (flags == sFlags[i] && 0 == name.compareTo(sName[i]))
                return sImage[i];

        return null;
    }

    /**
     * A new bank is built on every call; the graphics cache is not consulted.
     */
    public static Image GetImage(String path, int maxWidth, int index) {
        ImageBank graphicsObject = new ImageBank(maxWidth, path);
        return graphicsObject.getImage(index);
    }

    /**
     * A missing, empty or non-numeric property returns defaultValue.
     */
    public static int GetMidletParameter(String name, int defaultValue) {
        try {
            String value = sMain.getAppProperty(name);
            if (value != null && value.length() > 0)
                defaultValue = Integer.parseInt(value);
        } catch (Exception exception) {
        }
        return defaultValue;
    }

    /**
     * A maxValue of 0 returns 0, which avoids a division by zero in the remainder.
     */
    public static int GetRandom(int maxValue) {
        return maxValue != 0? Math.abs(sRandom.nextInt()) % maxValue: 0;
    }

    public static InputStream GetResourceStream(String path) {
        return sMain.getClass().getResourceAsStream(path);
    }

    /**
     * Read once from the Device-Display-Height property, falling back to 208, then cached.
     */
    public static int GetScreenHeight() {
        if (sScreenHeight == 0)
            sScreenHeight = GetMidletParameter("Device-Display-Height", DEBUG_PHONE_SCREEN_HEIGHT);
        return sScreenHeight;
    }

    public static int GetScreenWidth() {
        if (sScreenWidth == 0)
            sScreenWidth = GetMidletParameter("Device-Display-Width", DEBUG_PHONE_SCREEN_WIDTH);
        return sScreenWidth;
    }

    /**
     * Copies the first newSize entries into arrays one longer, so the caller passes the current
     * length and gets a free slot at index newSize. Example: a length of 3 gives arrays of 4, with
     * slot 3 empty.
     */
    public static void IncreaseGraphicsCach(int newSize) {

            ImageBank[] newImage = new ImageBank[newSize + 1];
            String[] newName = new String[newSize + 1];
            System.arraycopy(sName, 0, newName, 0, newSize);
            System.arraycopy(sImage, 0, newImage, 0, newSize);
            int newFlags[] = new int[newSize + 1];
            System.arraycopy(sFlags, 0, newFlags, 0, newSize);
            sName = newName;
            sImage = newImage;
            sFlags = newFlags;
    }

    /**
     * Reads the three ints in the order SaveParameters writes them. A missing store yields an
     * empty array, the first read fails, and all three fall back to their defaults.
     */
    public static void LoadParameters() {
        try {
            byte buffer[] = ReadFile(FILE_LEVEL);
            DataInputStream i = new DataInputStream(new ByteArrayInputStream(buffer));
            sLevel = i.readInt();
            sHiscore = i.readInt();
            sSlideLevel = i.readInt();
        } catch (Exception exception) {
            sLevel = 1;
            sHiscore = 0;
            sSlideLevel = 1;
        }
    }

    /**
     * While the pointer is held inside this key, the label draws with the disabled font. The hit
     * area is refreshed on each paint, so it follows the label.
     */
    public static void PaintLeftSoftKey(Graphics g, String s, int x, int y) {
        if (sPanel.pointerDown && sPanel.pointerInLeftKey)
            sPictureFont = sPictureFontDisabled;
        int width = PaintString(g, s, x, y) + cTouchSoftkeyMargin;
        int lineHeight = Screen.lineSpacing + cTouchSoftkeyMargin;
        // The hit area reaches 26 pixels above the baseline and is 26 pixels wider than the label,
        // which gives a larger touch target.
        sPanel.setHitArea(x, y - cTouchSoftkeyMargin, width, lineHeight + 1);
        sPictureFont = sPictureFontEnabled;
    }

    /**
     * Unlike the left key, the hit area starts 26 pixels left of x, so it grows toward the screen
     * centre.
     */
    public static void PaintRightSoftKey(Graphics g, String s, int x, int y) {
        if (sPanel.pointerDown && sPanel.pointerInRightKey)
            sPictureFont = sPictureFontDisabled;
        int width = PaintString(g, s, x, y) + cTouchSoftkeyMargin;
        int lineHeight = Screen.lineSpacing + cTouchSoftkeyMargin;
        sPanel.setHitArea2(x - cTouchSoftkeyMargin, y - cTouchSoftkeyMargin, width, lineHeight + 1);
        sPictureFont = sPictureFontEnabled;
    }

    /**
     * Returns the text width in pixels; a null Graphics only measures. Centring example: a screen
     * width of 176 and a text width of 60 give x = (176-60)>>1 = 58. Spaces advance 6 pixels, and
     * each glyph advances by its xOffsets entry plus its image width.
     */
    public static int PaintString(Graphics g, String s, int x, int y) {
        byte buffer[] = s.getBytes();
        int originX;
        int cursorX = originX = x;
        if (x == cPaintStringCenter)
            cursorX = originX = GetScreenWidth() - PaintString(null, s, 0, 0) >> 1;
        for (int c = 0; c < buffer.length; c++)
            if (buffer[c] != 32) {
                byte f = sCharacterLookup[buffer[c]];
                if (g != null)
                    sPictureFont.paintFrame(g, f, cursorX, y);
                cursorX += sPictureFont.xOffsets[f] + sPictureFont.getImageWidth(f);
            } else {
                cursorX += sSpaceSize;
            }

        return cursorX - originX;
    }

    /**
     * Returns block number blockIndex, counted from 0, of blockSize bytes each; any failure
     * returns null.
     */
    public static byte[] ReadByteBlock(String path, int blockSize, int blockIndex) {
        try {
            byte buffer[] = new byte[blockSize];
            InputStream i = GetResourceStream(path);
            // Reads past whole blocks to reach blockIndex, as skip may pass fewer bytes.
            for (; blockIndex-- > 0; ImageBank.readFully(i, buffer));
            ImageBank.readFully(i, buffer);
            i.close();
            return buffer;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * With singleByte set, the first byte times 3 is the length, and 0 means 768. Otherwise the
     * length is a 16-bit little-endian value: bytes 0x10 and 0x02 give 528. Any failure returns
     * null.
     */
    public static byte[] ReadBytes(String path, boolean singleByte) {
        try {
            InputStream i = GetResourceStream(path);
            int length;
            if (singleByte) {
                length = i.read() * 3;
                if (length == 0)
                    length = 768;
            } else {
                length = i.read() & 0xff | i.read() << 8;
            }
            byte buffer[] = new byte[length];
            ImageBank.readFully(i, buffer);
            i.close();
            return buffer;
        } catch (Exception exception) {
            return null;
        }
    }

    public static byte[] ReadBytes(String path) {
        return ReadBytes(path, true);
    }

    /**
     * Returns the first record of the store, or an empty array when the store is missing or
     * unreadable.
     */
    public static byte[] ReadFile(String resource) {
        byte data[] = new byte[0];
        try {
            RecordStore rms = RecordStore.openRecordStore(resource, false);
            RecordEnumeration enumerator = rms.enumerateRecords(null, null, false);
            if (enumerator.hasNextElement()) {
                int id = enumerator.nextRecordId();
                data = rms.getRecord(id);
            }
            rms.closeRecordStore();
        } catch (Exception exception) {
        }
        return data;
    }

    /**
     * A missing entry or non-numeric text gives 0.
     */
    public static int ReadInteger(int i, String path) {
        try {
            return Integer.parseInt(ReadText(i, path));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Expects a big-endian short count followed by that many ints; any failure returns null.
     */
    public static int[] ReadIntegers(String path) {
        try {
            DataInputStream i = new DataInputStream(GetResourceStream(path));
            int k = i.readShort();
            int result[] = new int[k];
            for (int m = 0; m < k; m++)
                result[m] = i.readInt();

            i.close();
            return result;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The first byte gives the length (0 to 255) of the data that follows; any failure returns
     * null.
     */
    public static byte[] ReadParameters() {
        try {
            String name = "/k45.hex";
            InputStream i = GetResourceStream(name);
            byte data[] = new byte[i.read()];
            ImageBank.readFully(i, data);
            i.close();
            return data;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Entries are split by ';' and counted from 0; carriage returns are dropped, and each byte
     * becomes one char. Reading stops at the separator after the wanted entry. Example: "a;bc;d"
     * with index 1 gives "bc". An index past the last entry reads to the end and returns "".
     */
    public static String ReadText(int textIndex, String path) {
        try {
            InputStream i = GetResourceStream(path);
            String text = "";
            for (int c = i.read(); c >= 0; c = i.read())
                if ((char) c != ';') {
                    if (textIndex == 0 && (char) c != '\r')
                        text += (char) c;
                } else if (--textIndex < 0) {
                    break;
                }

            i.close();
            System.gc();
            return text;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Uses the language file when one is set, and the default text resource otherwise.
     */
    public static String ReadText(int textIndex) {
        return ReadText(textIndex, sLanguageFile == null?"/k44.hex": sLanguageFile);
    }

    /**
     * Only the text before the first newline is kept, and sSkipNewline is set so the caller can
     * step over that newline.
     */
    public static String ReduceString(String s, int maxWidth) {
        int p = s.indexOf("\n");
        if (p >= 0) {
            sSkipNewline = true;
            s = s.substring(0, p);
        }
        // Removes characters until the text fits, preferring to stop just after a space so words
        // stay whole. With no space in the text, single characters are cut instead. Any cut clears
        // sSkipNewline, so the newline is no longer skipped by the caller.
        while (PaintString(null, s, 0, 0) > maxWidth) {
            do {
                sSkipNewline = false;
                s = s.substring(0, s.length() - 1);
            } while (!s.endsWith(" ") && s.length() > 1 && s.indexOf(" ") > 0);
        }
        return s;
    }

    public static void SaveParameters() {
        // The slide level never drops below the level reached and is capped at levelPictureCount+1,
        // a value read from the parameters resource.
        sSlideLevel = Math.max(sSlideLevel, sLevel);
        // Example: sLevel 5, sSlideLevel 3 and levelPictureCount 10 give a slide level of 5.
        sSlideLevel = Math.min(sSlideLevel, GameCanvas.levelPictureCount + 1);
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeInt(sLevel);
            out.writeInt(sHiscore);
            out.writeInt(sSlideLevel);
            WriteFile(FILE_LEVEL, bo.toByteArray());
        } catch (Exception exception) {
        }
    }

    /**
     * Setting redrawCount to 3 makes the overlay redraw on the next three paints.
     */
    public static void SetPaused() {
        sPaused = true;
        if (sPanel != null)
            sPanel.redrawCount = 3;
    }

    /**
     * startApp calls this on every start or resume. Saved progress is loaded before the canvas
     * thread starts, so the first screen sees it.
     */
    public static void Start() {
        if (sSetDisplay) {
            sSetDisplay = false;
            sPanel =new GameCanvas(1);
            LoadParameters();
            sPanel.start();
            Display.getDisplay(sMain).setCurrent(sPanel);
        } else {
            SetPaused();
        }
    }

    /**
     * Deleting the store first leaves exactly one record after the write, which is the one
     * ReadFile reads back. Failures are ignored.
     */
    public static void WriteFile(String path, byte data[]) {
        try {
            RecordStore.deleteRecordStore(path);
        } catch (Exception exception) {
        }
        try {
            RecordStore rms = RecordStore.openRecordStore(path, true);
            rms.addRecord(data, 0, data.length);
            rms.closeRecordStore();
        } catch (Exception exception1) {
        }
    }

    public void pauseApp() {
        SetPaused();
    }

    public void startApp() {
        Start();
    }
}
