/*
 * Drives the running game through its camp menu and checks what each command shows or changes: the
 * unit pages, the item lists, the shop and the sortie into battle. The tests run in name order and
 * share one game, so job12 must run first because it starts the game. Each later test expects the
 * camp scene -117 that the one before it left. The helper command() moves the cursor with repeated
 * down presses, so it depends on the menu wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12-15 and 17: the camp's commands, unit pages, items, shop and sortie. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampTest {
    /**
     * Set once by job12 and read by every later test, since all of them drive the same running
     * game.
     */
    static GameCanvas game;

    @Test
    public void job12_commandMenuWrapsAndEachCommandOpens() {
        Phone.startToCamp();
        game = Phone.game;
        // The cursor starts on command 0, and key -1 from there wraps to the last command, 4.
        assertEquals(0, GameScreen.targetTab);
        Phone.key(-1);
        assertEquals(4, GameScreen.targetTab);
        Phone.key(-2);
        // Expected scenes for commands 0 to 2 in turn. Command 3 is not opened here, and command 4
        // is checked on its own below.
        int[] scenes = {-111, -116, -115};
        for (int command = 0; command < scenes.length; command++) {
            command(command);
            assertTrue(Phone.on(game.mapScene, scenes[command]));
            // Key -7 must always lead back to the camp scene, or the next command() would press
            // keys in the wrong screen.
            Phone.key(-7);
            assertTrue(Phone.on(game.mapScene, -117));
        }
        command(4);
        assertTrue(Phone.on(game.mapScene, -114));
        Phone.key(-7);
        assertTrue(Phone.on(game.mapScene, -117));
    }

    @Test
    public void job13_unitPagesShowTheUnitsFigures() {
        command(0);
        // The page opens on the first roster entry, so its stat block must match that unit's
        // settings.
        Settings hero = (Settings) ArmyScreen.units3.elementAt(0);
        assertEquals(hero.hp, ArmyScreen.unitStats.hpMax);
        assertEquals(hero.mana, ArmyScreen.unitStats.manaMax);
        assertEquals(hero.speed, ArmyScreen.unitStats.speed);
        // Key -6 steps from scene -111 to -110 and then to -46, and key -4 switches the page to
        // the second roster unit.
        Phone.key(-6);
        assertEquals(-110, GameScreen.scene);
        Phone.key(-6);
        assertEquals(-46, GameScreen.scene);
        Phone.key(-4);
        Settings second = (Settings) ArmyScreen.units3.elementAt(1);
        assertEquals(second.type, ArmyScreen.unitStats.type);
        assertEquals(second.hp, ArmyScreen.unitStats.hpMax);
        Phone.key(-6);
        assertEquals(-111, GameScreen.scene);
        Phone.key(-7);
        assertTrue(Phone.on(game.mapScene, -117));
    }

    @Test
    public void job14_itemsListTheInventoryByCategory() {
        command(1);
        // Captured while the first category is empty, so that coming back to it later can be
        // compared pixel by pixel.
        int[] empty = Phone.screen();
        assertEquals(0, ArmyScreen.visibleItems.size());
        Phone.key(-3);
        assertEquals(4, ArmyScreen.visibleItems.size());
        // The order follows the listing, not item id: 41, 43, 45, 42.
        int[] ids = {41, 43, 45, 42};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], ((SlotRecord) ArmyScreen.visibleItems.elementAt(i)).itemId);
        }
        Phone.key(-2);
        assertEquals(43, ArmyScreen.selectedItem.itemId);
        // Going back to the empty category must redraw it to exactly the earlier capture, with no
        // leftover text from item 43.
        Phone.key(-4);
        assertArrayEquals("no old description over the empty category", empty, Phone.screen());
        Phone.key(-7);
    }

    @Test
    public void job15_shopSellsAtTheComputedPriceOnlyForEnoughGold() {
        command(2);
        Phone.key(-3);
        assertEquals(41, ArmyScreen.selectedItem.itemId);
        Officer potion = GameData.equipment[41];
        // The same price formula as the shop. For example, agilityBonus 10, age 2 and gender 0
        // would give (10 + 2 * 1) * 5 + 1 * 100 = 160.
        int price = (potion.agilityBonus + potion.age * (potion.gender + 1)) * 5 + (potion.gender + 1) * 100;
        assertEquals(price, ArmyScreen.itemPrice);
        // Kept by reference, so the asserts below see the stack's count after each purchase
        // attempt.
        SlotRecord owned = (SlotRecord) ArmyScreen.inventory.elementAt(0);
        Phone.key(-6);
        int[] bought = Phone.screen();
        // The army starts with 500 gold, and the purchase takes exactly the price from it.
        assertEquals(500 - price, BattleUnit.armyGold);
        assertEquals(4, owned.count);
        Phone.key(-7);
        command(2);
        Phone.key(-3);
        // The shop reopened after a purchase must look the same as the screen captured right after
        // buying.
        assertArrayEquals("the purchase redraws the whole screen", bought, Phone.screen());
        // One gold short of the price: the purchase must be refused, leaving both the gold and the
        // stack's count unchanged.
        BattleUnit.armyGold = price - 1;
        Phone.key(-6);
        assertEquals(price - 1, BattleUnit.armyGold);
        assertEquals(4, owned.count);
        Phone.key(-7);
    }

    @Test
    public void job17_sortieStartsBattleWithTheChosenUnits() {
        command(4);
        // This key sequence picks two units, after which slot 15 of selectedUnits holds 2.
        Phone.key(-2);
        Phone.key(-6);
        Phone.key(-1);
        Phone.key(-6);
        assertEquals(2, ArmyScreen.selectedUnits[15]);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-6);
        // Battle scene 0 on the battle screen marks the start of the fight.
        Phone.waitFor(() -> Phone.on(game.battleScreen, 0));
        int players = 0;
        for (int i = 0; i < game.battleScreen.units2.size(); i++) {
            BattleUnit unit = (BattleUnit) game.battleScreen.units2.elementAt(i);
            if (unit.team == 0) {
                // The first player unit found is type 1 on column 2, and the second is type 0 on
                // column 3.
                assertEquals(players == 0 ? 1 : 0, unit.type);
                assertEquals(2 + players, unit.tileX);
                players++;
            }
        }
        assertEquals(2, players);
        // Two player units plus two others. Once the battle has begun, the selection array is
        // cleared to null.
        assertEquals(4, game.battleScreen.units2.size());
        assertSame(null, ArmyScreen.selectedUnits);
    }

    @Test
    public void job17_sortieStartsEveryBattle2To16WithTheMonstersItsWinConditionNames() {
        // Lets the BattleTest.unit lookups read this battle's unit list.
        BattleTest.battle = game.battleScreen;
        for (byte battle = 2; battle <= 16; battle++) {
            // Each pass first returns through the loading screen to the camp, so that every sortie
            // starts from the same scene.
            game.loadingScreen.enter(game.battleScreen, (byte) 2, (byte) 0, (byte) -117);
            Phone.waitFor(() -> Phone.on(game.mapScene, -117));
            // GameScreen.unitType carries the battle number into the sortie.
            GameScreen.unitType = battle;
            Phone.sortie(2);
            assertEquals(10, BattleTest.unit(0, 0).tileY);
            assertEquals(10, BattleTest.unit(0, 1).tileY);
            byte[] named = GameData.winConditions[battle];
            // The first win-condition entry names the monster type to look for. An empty or
            // negative entry means type 0, so {3} expects a team-1 unit of type 3, while {} or
            // {-1} expects type 0.
            int type = named.length > 0 && named[0] >= 0 ? named[0] : 0;
            assertTrue("battle " + battle, BattleTest.unit(1, type) != null);
        }
    }

    /** Moves the camp's command cursor to a command and opens it. */
    static void command(int command) {
        // Steps down with wrapping until the cursor reaches the wanted command. A command number
        // the menu does not have would keep this loop running.
        while (GameScreen.targetTab != command) {
            Phone.key(-2);
        }
        Phone.key(-6);
    }
}
