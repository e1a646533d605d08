/*
 * Follows a new game from the start menu through its story map to the camp, checks unit loading
 * and sprite drawing along the way, and forces flag 17 to reach the credits. The tests run in name
 * order on one canvas. job09 starts the game whose party, items and map the later job11 tests rely
 * on. The joining test removes the unit it adds, so the story test starts from the party job09
 * made. The sprite test draws into its own image and touches no game state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9, 11 and 18: a new game, its story scene, and the credits after the last battle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    static GameCanvas game;

    @Test
    public void job09_newGameStartsThePartyAndLoadsStoryMap18() {
        Phone.startToMenu();
        game = Phone.game;
        ShellTest.select(0);
        Phone.waitFor(() -> Phone.on(game.mapScene, 1));
        assertEquals(1, ArmyScreen.units3.size());
        assertEquals(3, ArmyScreen.inventory.size());
        // The starting items are ids 41, 43 and 45, three of each.
        for (int i = 0; i < 3; i++) {
            SlotRecord item = (SlotRecord) ArmyScreen.inventory.elementAt(i);
            assertEquals(41 + 2 * i, item.itemId);
            assertEquals(3, item.count);
        }
        assertEquals(500, BattleUnit.armyGold);
        assertEquals(18, ArmyScreen.mapState.mapId);
        // Map 18 is 20 tiles wide, and the tile indices in the story test are built on that width.
        assertEquals(20, ArmyScreen.mapState.mapLoader.columns);
    }

    @Test
    public void job11_joiningUnitsComeOnlyFromTheRecordsTheFileHolds() {
        int size = ArmyScreen.units3.size();
        // Asks for units 1 to 5, but only one joins because the file holds records 0 and 1; one
        // frame runs before the check.
        new DataLoader().loadUnits(1, 5);
        Phone.frames(1);
        assertEquals("general.bin holds records 0 and 1", size + 1, ArmyScreen.units3.size());
        assertEquals(1, ((Settings) ArmyScreen.units3.lastElement()).type);
        // Drops the added unit so the story test sees the party from job09.
        ArmyScreen.units3.removeElementAt(size);
    }

    @Test
    public void job11_spritesDrawTheEntryOfAnExtendedFrameAndTurnedRectanglesWhole() {
        Image canvas = Image.createImage(40, 40);
        Graphics g = canvas.getGraphics();
        // The 30x30 clip is checked after painting, to show the sprite restores the caller's clip.
        g.setClip(0, 0, 30, 30);
        Sprite sprite = new Sprite("/ext.sprite", "/head/0.png");
        sprite.setFrame(0);
        sprite.setPart(1);
        sprite.paint(g);
        int[] pixels = new int[40 * 40];
        canvas.getRGB(pixels, 0, 40, 0, 0, 40, 40);
        // Pixels are indexed y * 40 + x: (0,0) stays white, (11,3) takes the rectangle's colour
        // and (12,0) stays white, which fits a 4x2 rectangle drawn turned as 2x4.
        assertEquals("part 1 is the second entry's, not part 0 at 0,0", 0xFFFFFF, pixels[0] & 0xFFFFFF);
        assertEquals("the 4x2 rectangle turned is 2x4", 0xC8AA8C, pixels[3 * 40 + 11] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[12] & 0xFFFFFF);
        assertEquals("the caller's clip is back", 30, g.getClipWidth());
    }

    @Test
    public void job11_storyScriptRunsThenTheCampLoads() {
        int cameraX = Camera.cameraX;
        Actor walker = ArmyScreen.mapState.mapLoader.npcs[1];
        int pages = 0;
        // Runs frames while the story map is shown and presses -6 on each dialog page so the
        // script can advance.
        while (game.currentScreen == game.mapScene) {
            if (ArmyScreen.dialogText != null) {
                pages++;
                Phone.key(-6);
            } else {
                Phone.frames(1);
            }
        }
        assertEquals("two pages, then one", 3, pages);
        // Tile indices are row * 20 + column on the 20-column map, so 5 * 20 + 12 is column 12 of
        // row 5.
        assertEquals(5 * 20 + 12, ArmyScreen.mapState.mapLoader.npcs[0].tileIndex);
        assertTrue(Actor.visible[1]);
        assertEquals(10 * 20 + 10, walker.tileIndex);
        assertEquals(0, walker.mode);
        assertEquals(cameraX - 40, Camera.cameraX);
        assertEquals(1, ArmyScreen.player.stage);
        // The gift is at index 3, right after the three starting items.
        SlotRecord gift = (SlotRecord) ArmyScreen.inventory.elementAt(3);
        assertEquals(42, gift.itemId);
        assertEquals(2, gift.count);
        assertEquals(2, ArmyScreen.units3.size());
        assertEquals(1, ((Settings) ArmyScreen.units3.elementAt(1)).type);
        Phone.waitFor(() -> Phone.on(game.mapScene, -117));
        assertSame(null, GameScreen.menu);
    }

    @Test
    public void job18_afterTheLastBattleTheCreditsShow() {
        // With flag 17 set, entering map 2 through the loading screen ends on scene 1 showing the
        // credits.
        GameScreen.flag = 17;
        game.loadingScreen.enter(game.mapScene, (byte) 2, (byte) 0, (byte) 1);
        Phone.waitFor(() -> Phone.on(game.mapScene, 1) && GameScreen.menu == null);
        assertEquals("製作群", game.mapScene.credits[0]);
        Phone.frames(3);
        assertTrue(Phone.on(game.mapScene, 1));
        Phone.key(-6);
        Phone.waitFor(() -> Phone.on(game.saveMenuScreen, 3));
        // After the credits the party is back to a single unit.
        assertEquals("a second new game has one hero", 1, ArmyScreen.units3.size());
    }
}
