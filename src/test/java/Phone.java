import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real MIDlet in MicroEmulator's headless phone and drives its canvas as the keypad
 * does. Each test class runs in its own JVM, so each starts a new game.
 */
final class Phone {
    /**
     * Set by start() from GameScreen.game.
     */
    static GameCanvas game;

    /** The first exception the game printed, other than the host's missing sound device. */
    static volatile String failure;

    static void start() {
        PrintStream err = System.err;
        // Every byte still reaches the real stderr; whole lines are also checked. Bytes are taken
        // as single chars, enough for class names.
        System.setErr(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            public void write(int b) {
                err.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                // Example: "java.lang.IllegalStateException: x" is recorded; an indented "at ..."
                // stack line is not, nor any line mentioning midi.
                if (failure == null && line.toString().matches("[\\w.$]+(Exception|Error)\\b.*") && !line.toString().contains("midi")) {
                    failure = line.toString();
                }
                line.setLength(0);
            }
        }, true));
        try {
            // A fixed seed makes the battles' rolls the same on every run.
            Field random = GameCanvas.class.getDeclaredField("random");
            random.setAccessible(true);
            // Set before the MIDlet starts, so the game takes its first roll from this generator.
            random.set(null, new Random(7));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs on its own thread so this one can wait; 240 × 320 is the size screen() reads.
        new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameAppBase"})).start();
        waitFor(() -> DeviceFactory.getDevice() != null && MIDletBridge.getCurrentMIDlet() != null);
        waitFor(() -> GameScreen.game != null);
        game = GameScreen.game;
    }

    /** Starts the game, answers the sound prompt with "off" and waits for the start menu. */
    static void startToMenu() {
        start();
        // Scene 9 is the sound prompt; -2 then -6 picks "off".
        waitFor(() -> on(game.saveMenuScreen, 9));
        key(-2);
        key(-6);
        // Scene 3 is the start menu.
        waitFor(() -> on(game.saveMenuScreen, 3));
    }

    /** Starts a new game and plays its story scene, paging each dialog, until the camp shows. */
    static void startToCamp() {
        startToMenu();
        // Stage 0 is the new-game entry.
        while (GameScreen.stage != 0) {
            key(-2);
        }
        key(-6);
        storyToCamp();
    }

    /** Waits for the story scene, pages each of its dialogs, and waits for the camp. */
    static void storyToCamp() {
        waitFor(() -> on(game.mapScene, 1));
        while (!on(game.mapScene, -117)) {
            // -6 only while a dialog shows on the map scene; otherwise one frame passes and the
            // check repeats.
            if (ArmyScreen.dialogText != null && game.currentScreen == game.mapScene) {
                key(-6);
            } else {
                frames(1);
            }
        }
    }

    /** From the camp, sends the first `units` of the roster into battle and waits for its start. */
    static void sortie(int units) {
        while (GameScreen.targetTab != 4) {
            key(-2);
        }
        key(-6);
        // Each pick is -6 on the current unit and -2 to the next, so exactly the first `units` of
        // the roster go.
        for (int i = 0; i < units; i++) {
            key(-6);
            key(-2);
        }
        // playerHead equal to the roster size is the row after the last unit, which confirms the
        // sortie.
        while (GameScreen.playerHead != ArmyScreen.units3.size()) {
            key(-2);
        }
        key(-6);
        waitFor(() -> on(game.battleScreen, 0));
    }

    /** The screen's pixels as the phone shows them now. */
    static int[] screen() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // ARGB values row by row, 240 per row, 76 800 in all.
        return image.getRGB(0, 0, 240, 320, null, 0, 240);
    }

    static boolean on(GameScreen screen, int scene) {
        // Both must match, as scene is one static shared by all screens.
        return game.currentScreen == screen && GameScreen.scene == scene;
    }

    /** Presses a key, then lets two frames paint. */
    static void key(int key) {
        game.keyPressed(key);
        // Two frames so the key's effect has been painted.
        frames(2);
    }

    /** Waits for n more frames; a paint that throws stops the frame count and fails here. */
    static void frames(int n) {
        // Counts from now; if painting stops, the count never reaches end and the wait times out.
        int end = game.frameCount + n;
        waitFor(() -> game.frameCount >= end);
        // Checked after the wait, so a printed exception fails the test at the next key or frame.
        if (failure != null) {
            fail(failure);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // 20 seconds per wait, polled every 5 ms; the message names the scene it got stuck in.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out in scene " + GameScreen.scene);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
