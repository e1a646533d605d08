/*
 * Starts the game to its menu, then moves the cursor to stage 5 and presses the select key. It
 * checks that the canvas flags an exit request and that MicroEmulator then drops the MIDlet's
 * context.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: the start menu's last entry ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        Phone.startToMenu();
        Field field = GameCanvas.class.getDeclaredField("midlet");
        field.setAccessible(true);
        MIDlet midlet = (MIDlet) field.get(Phone.game);
        // The context exists while the MIDlet runs, and the final wait expects it to be cleared.
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        while (GameScreen.stage != 5) {
            Phone.key(-2);
        }
        Phone.game.keyPressed(-6);
        assertTrue(Phone.game.exitRequested);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
