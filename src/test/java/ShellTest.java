/*
 * Checks the start sequence and start menu through the phone harness: the logo and loading into
 * the sound prompt, the sound choice, the six-entry start menu with its help, info and sound
 * pages, and pausing. The tests run in name order on one shared canvas, and each ends on the start
 * menu (scene 3 on saveMenuScreen), where the next one expects to begin. paused() reads the
 * canvas's private paused field by reflection. Other test classes also use select() to pick a
 * start-menu entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-6 and 8: the start, the sound prompt and the start menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {
    static GameCanvas game;

    @Test
    public void job1_startShowsLogoThenLoadingBarThenSoundPrompt() {
        Phone.start();
        game = Phone.game;
        // hideNotify pauses the game during the logo; three frames still paint, and key -6 must
        // clear the pause.
        game.hideNotify();
        Phone.frames(3);
        Phone.key(-6);
        assertFalse("a pause during the logo paints, and OK resumes", paused());
        StringBuilder seen = new StringBuilder();
        // Records each distinct screen and scene seen at a poll and skips repeats of the last
        // step. A frame on neither screen gives an empty step, which endsWith always matches, so
        // nothing is appended.
        Phone.waitFor(() -> {
            String step = game.currentScreen == game.loadingScreen ? "L" + GameScreen.scene + " "
                    : game.currentScreen == game.saveMenuScreen ? "S" + GameScreen.scene + " " : "";
            if (!seen.toString().endsWith(step)) {
                seen.append(step);
            }
            return Phone.on(game.saveMenuScreen, 9);
        });
        // Loading scenes 1 and 3 may pass between two polls, so the pattern lets them be missing,
        // while -101 and 2 must appear before ending on scene 9.
        assertTrue(seen.toString(), seen.toString().matches(".*L-101 (L1 )?L2 (L3 )?S9 "));
    }

    @Test
    public void job2_soundPromptChoosesAndLoadsTheStartMenu() {
        assertEquals(0, GameScreen.playerHead);
        Phone.key(-2);
        assertEquals(1, GameScreen.playerHead);
        Phone.key(-1);
        assertEquals(0, GameScreen.playerHead);
        // Confirming with the cursor on 0 turns sound on and sets lastSound to 0 before the start
        // menu loads.
        Phone.key(-6);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(0, GameScreen.lastSound);
        Phone.waitFor(() -> Phone.on(game.saveMenuScreen, 3));
    }

    @Test
    public void job3_startMenuCursorWrapsOverSixEntries() {
        int first = GameScreen.stage;
        for (int i = 0; i < 6; i++) {
            Phone.key(-2);
            // Each -2 steps forward by one and wraps over six entries; for example, from 4 the
            // cursor goes 5, 0, 1, 2, 3, 4.
            assertEquals((first + i + 1) % 6, GameScreen.stage);
        }
        while (GameScreen.stage != 0) {
            Phone.key(-2);
        }
        // Key -1 from entry 0 wraps back to entry 5.
        Phone.key(-1);
        assertEquals(5, GameScreen.stage);
    }

    @Test
    public void job4_helpTurnsSixPagesAndGoesBack() {
        assertEquals(54, game.saveMenuScreen.pages.length);
        select(3);
        assertEquals(4, GameScreen.scene);
        assertEquals(0, GameScreen.stage);
        // In help, -3 from page 0 wraps to page 5, and each -4 goes forward, 5 to 0 to 1.
        Phone.key(-3);
        assertEquals(5, GameScreen.stage);
        Phone.key(-4);
        Phone.key(-4);
        assertEquals(1, GameScreen.stage);
        // Key -7 leaves help with the menu cursor still on entry 3, the help entry.
        Phone.key(-7);
        assertTrue(Phone.on(game.saveMenuScreen, 3));
        assertEquals(3, GameScreen.stage);
    }

    @Test
    public void job5_infoPageOpensAndGoesBack() {
        select(4);
        assertEquals(6, GameScreen.scene);
        assertEquals(6, game.saveMenuScreen.options.length);
        Phone.key(-6);
        assertTrue(Phone.on(game.saveMenuScreen, 3));
    }

    @Test
    public void job6_soundSettingTogglesAndReturns() {
        assertTrue(GameScreen.soundEnabled);
        select(2);
        assertEquals(7, GameScreen.scene);
        Phone.key(-1);
        Phone.key(-6);
        assertFalse(GameScreen.soundEnabled);
        assertTrue(Phone.on(game.saveMenuScreen, 3));
        select(2);
        Phone.key(-2);
        // After -2 moves the choice, -7 closes the page without applying it.
        Phone.key(-7);
        assertFalse("-7 leaves the setting unchanged", GameScreen.soundEnabled);
        assertTrue(Phone.on(game.saveMenuScreen, 3));
    }

    @Test
    public void job8_pauseShowsTheTextAndOnlyOkResumes() {
        game.hideNotify();
        Phone.frames(3);
        assertTrue(paused());
        int entry = GameScreen.stage;
        Phone.key(-2);
        assertTrue(paused());
        // Keys other than -6 are ignored while paused, so the menu cursor does not move.
        assertEquals("keys wait for OK", entry, GameScreen.stage);
        Phone.key(-6);
        assertFalse(paused());
        assertTrue(Phone.on(game.saveMenuScreen, 3));
    }

    static boolean paused() {
        try {
            // The field is private to GameCanvas, so reflection reads it, and any lookup failure
            // surfaces as a test failure.
            Field paused = GameCanvas.class.getDeclaredField("paused");
            paused.setAccessible(true);
            return (Boolean) paused.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the start-menu cursor to an entry and presses OK. */
    static void select(int entry) {
        // Only ends for an entry in 0..5, since the cursor wraps over six entries.
        while (GameScreen.stage != entry) {
            Phone.key(-2);
        }
        Phone.key(-6);
    }
}
