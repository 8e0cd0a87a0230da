package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the program's JAD in MicroEmulator in-process and sends it keys and taps the way the phone
 * does, through the display's event queue.
 */
class Phone {
    /**
     * Key codes handed straight to the canvases' keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static HttpServer server;

    /** The query strings of the wrapper's events that reached eventListener(). */
    static final List<String> events = new CopyOnWriteArrayList<>();

    /** Opens a local HTTP listener for the wrapper's events; returns the JAD setting that points at it. */
    static String eventListener() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/event", exchange -> {
            events.add(exchange.getRequestURI().getQuery());
            // Status 200 with length -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return "AdWrap-EventURL: http://127.0.0.1:" + server.getAddress().getPort() + "/event";
    }

    static void stopEventListener() {
        server.stop(0);
    }

    static void waitForEvent(String state) {
        // The "&" keeps a state from matching a longer state that starts with it.
        waitFor("the event " + state, () -> events.stream().anyMatch(query -> query.startsWith("state=" + state + "&")));
    }

    /** Starts target/BubbleGame.jad with some settings ("Name: value") replaced or added. */
    static void start(String... settings) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target/BubbleGame.jad"));
        for (String setting : settings) {
            // The name keeps its colon, so only that exact setting is replaced, not others that
            // start with the same word.
            String name = setting.substring(0, setting.indexOf(':') + 1);
            lines.removeIf(line -> line.startsWith(name));
            lines.add(setting);
        }
        File jad = File.createTempFile("BubbleGame", ".jad");
        // Edits go into a temporary copy, so the built JAD stays unchanged.
        jad.deleteOnExit();
        Files.write(jad.toPath(), lines);
        // Records are kept in memory rather than on disk. The system class loader makes the tests
        // read the same static fields as the MIDlet.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.WrapperMIDlet"});
        // Returns only once the wrapper's canvas is the current screen.
        waitFor("the wrapper's canvas", () -> WrapperMIDlet.getAdCanvas() != null && current() == WrapperMIDlet.getAdCanvas());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(WrapperMIDlet.getInstance()).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** A key on the current canvas; the wrapper's worker has taken it when this returns. */
    static void key(int code) {
        Displayable shown = current();
        // The wrapper's canvas only records the key. Once the pending key is back to 0, the worker
        // has handled it.
        if (shown instanceof AdCanvas) {
            ((AdCanvas) shown).keyPressed(code);
            waitFor("the wrapper to take the key", () -> WrapperMIDlet.getPendingKey() == 0);
        } else {
            ((GameCanvas) shown).keyPressed(code);
            ((GameCanvas) shown).keyReleased(code);
        }
    }

    /** A tap held for a tenth of a second, as a finger does. */
    static void tap(int x, int y) {
        Displayable shown = current();
        if (shown instanceof AdCanvas) {
            ((AdCanvas) shown).pointerPressed(x, y);
            ((AdCanvas) shown).pointerReleased(x, y);
            // The worker clears the recorded release once it has handled it.
            waitFor("the wrapper to take the tap", () -> WrapperMIDlet.getReleaseX() == 0 && WrapperMIDlet.getReleaseY() == 0);
        } else {
            ((GameCanvas) shown).pointerPressed(x, y);
            sleep(100);
            ((GameCanvas) shown).pointerReleased(x, y);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    /**
     * Polls every 10 ms. fail throws, which ends the test.
     */
    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so that sleep can be called inside waitFor's lambdas.
            throw new RuntimeException(e);
        }
    }

    /** The MIDlet has ended: notifyDestroyed handed the phone back to the emulator's launcher. */
    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != WrapperMIDlet.getInstance();
    }

    /** From the wrapper's menu through the first ad into the game. */
    static void toGame() {
        key(FIRE);
        waitFor("the ad", WrapperMIDlet::isViewOpen);
        key(FIRE);
        waitFor("the game's canvas", () -> GameMidlet.sPanel != null && current() == GameMidlet.sPanel);
    }

    /** From the wrapper's menu on to the game's language choice, ready for keys. */
    static Screen toLanguages() {
        toGame();
        return waitForScreen(12, 2);
    }

    /** On to the game's main menu, English chosen, ready for keys. */
    static void toMenu() {
        toLanguages();
        key(FIRE);
        waitForScreen(3, 2);
    }

    /** Waits for the game's screen of this mode (1 splash, 2 logo, 3 menu, 6 pictures, 7 instructions,
     * 9 are you sure, 12 language) in this phase, and returns it. */
    static Screen waitForScreen(int mode, int phase) {
        waitFor("screen mode " + mode + " phase " + phase, () -> {
            Screen screen = GameMidlet.sPanel == null ? null : screen();
            return screen != null && screen.mode == mode && screen.phase == phase;
        });
        return screen();
    }

    /** From the main menu through Start to the level's "Level N" screen. */
    static BubbleGame enterLevel() {
        key(FIRE);
        waitFor("the level", () -> level() != null);
        return level();
    }

    /** From the main menu into level play: Start, then FIRE on "Level N". */
    static BubbleGame toLevel() {
        BubbleGame game = enterLevel();
        key(FIRE);
        waitFor("play", () -> game.screenState == 2 && game.phase == 2);
        return game;
    }

    static Screen screen() {
        return (Screen) field(GameMidlet.sPanel, "screen");
    }

    static BubbleGame level() {
        return (BubbleGame) field(GameMidlet.sPanel, "bubbleGame");
    }

    /** A private field of an object, or a static one of a class. */
    static Object field(Object owner, String name) {
        try {
            // For a Class owner the field is static, and get ignores its argument. Only fields
            // declared by that class itself are found. Any failure gives null.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            return null;
        }
    }
}
