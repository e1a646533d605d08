/*
 * Drives the game through the phone harness to check saving in the camp and mid-battle, continuing
 * from the title, loading from the battle's system menu, and rejecting a cut-short record. The
 * tests run in name order and build on each other. t1 saves the camp and keeps its army text in
 * camp. t2 saves a battle and keeps its unit text in battle, and t3 and t4 load those saves and
 * compare them against the kept strings. army() and units() flatten the game's static state into
 * strings, so a whole state compares in one assertEquals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 16, 28 and 10: saving in the camp and mid-battle, and continuing from a slot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Shared across the ordered tests: the canvas from t1, the army text saved in t1 and checked
     * in t4, and the battle text saved in t2 and checked in t3.
     */
    static GameCanvas game;
    static String camp;
    static String battle;

    @Test
    public void t1_job16_campSavesIntoTheChosenSlot() {
        Phone.startToCamp();
        game = Phone.game;
        camp = army();
        CampTest.command(3);
        assertEquals(-15, GameScreen.scene);
        Phone.key(-2);
        Phone.key(-6);
        assertEquals(-17, GameScreen.scene);
        // The chosen slot 1 now holds the current unitType as its flag and a positive save time.
        assertEquals(GameScreen.unitType, SaveMenuScreen.slotFlags[1]);
        assertTrue(SaveMenuScreen.slotTimes[1] > 0);
        Phone.key(-6);
        assertEquals(-117, GameScreen.scene);
        // A purchase after the save changes the gold and the items.
        CampTest.command(2);
        Phone.key(-3);
        Phone.key(-6);
        Phone.key(-7);
        assertTrue(!camp.equals(army()));
    }

    @Test
    public void t2_job28_systemMenuSavesMidBattleThenLeavesForTheTitle() {
        Phone.sortie(2);
        BattleTest.battle = game.battleScreen;
        Phone.key(-6);
        Phone.key(-6);
        Phone.key(-6);
        Phone.key(-6);
        Phone.key(-1);
        Phone.key(-6);
        Phone.waitFor(() -> GameScreen.scene == 5);
        BattleTest.action(3);
        BattleTest.settle();
        systemMenu();
        // actionState is 1 while the system menu is open and is back to 0 once the save screen
        // returns to the battle.
        assertEquals(1, ArmyScreen.actionState);
        Phone.key(-6);
        assertEquals("entry 0 saves", -15, GameScreen.scene);
        Phone.key(-1);
        Phone.key(-6);
        assertEquals(-17, GameScreen.scene);
        // Taken right after the save and before any further move, so it is the state that t3
        // expects the slot to restore.
        battle = units();
        Phone.key(-6);
        assertEquals("back in the battle", 3, GameScreen.scene);
        assertEquals(0, ArmyScreen.actionState);
        systemMenu();
        // From entry 0, one press of -1 lands on entry 3.
        Phone.key(-1);
        Phone.key(-6);
        assertEquals("entry 3 asks before leaving", -16, GameScreen.scene);
        Phone.key(-6);
        Phone.waitFor(() -> Phone.on(game.saveMenuScreen, 3));
        // The party is back to one unit, so the units compared in t3 can only come from the load.
        assertEquals("the title starts a new army", 1, ArmyScreen.units3.size());
    }

    @Test
    public void t3_job10_continueResumesTheSavedBattleWithItsUnits() {
        ShellTest.select(1);
        assertEquals(5, GameScreen.scene);
        // Slot 0 holds no save (flag -1), and pressing -6 on it leaves the list on scene 5.
        assertEquals(-1, SaveMenuScreen.slotFlags[0]);
        Phone.key(-6);
        assertTrue("an empty slot does not load", Phone.on(game.saveMenuScreen, 5));
        // Key -1 moves to the battle slot saved in t2, and confirming it resumes that battle.
        Phone.key(-1);
        Phone.key(-6);
        Phone.waitFor(() -> Phone.on(game.battleScreen, 3));
        assertEquals(battle, units());
        // The resumed cursor sits on column 3, row 10, where the unit still to act stands.
        assertEquals("the cursor on the unit still to act", 3, game.battleScreen.cursorCol);
        assertEquals(10, game.battleScreen.cursorRow);
        // The unit pages draw in a battle resumed from the title too.
        BattleTest.cursorTo(0, 0);
        Phone.key(-6);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-6);
        Phone.key(-6);
        assertEquals(-110, GameScreen.scene);
        // Three presses of -7 back out of the unit pages to the battle.
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-7);
    }

    @Test
    public void t4_job28_systemMenuLoadsTheCampSlot() {
        systemMenu();
        Phone.key(-2);
        Phone.key(-6);
        assertEquals("entry 1 loads", -14, GameScreen.scene);
        // Key -2 picks the camp slot saved in t1, and loading it ends on camp scene -117 with the
        // army as it was before t1's purchase.
        Phone.key(-2);
        Phone.key(-6);
        Phone.waitFor(() -> Phone.on(game.mapScene, -117));
        assertEquals(camp, army());
    }

    @Test
    public void t5_job10_aRecordCutShortDoesNotCountAsLoaded() throws Exception {
        RecordStore store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", false);
        byte[] saved = store.getRecord(2);
        // Writes only the first 30 bytes of record 2 over record 1, which leaves a shortened
        // record; loadRecord(0) must then report failure.
        store.setRecord(1, saved, 0, 30);
        store.closeRecordStore();
        assertFalse(GameScreen.loadRecord(0));
    }

    /** Opens the battle's system menu from the turn menu. */
    static void systemMenu() {
        BattleTest.cursorTo(0, 0);
        Phone.key(-6);
        // Steps the turn menu until its cursor is on entry 3, and never returns if that entry does
        // not come up.
        while (GameScreen.playerHead != 3) {
            Phone.key(-2);
        }
        Phone.key(-6);
        assertEquals(-112, GameScreen.scene);
    }

    /** The party, the items and the gold, as text to compare. */
    static String army() {
        StringBuilder text = new StringBuilder("gold " + BattleUnit.armyGold);
        for (int i = 0; i < ArmyScreen.units3.size(); i++) {
            Settings unit = (Settings) ArmyScreen.units3.elementAt(i);
            // Each unit adds type, rank, hp and experience in that order, so a change in any of
            // them, in the gold or in an item count changes the string.
            text.append(" unit ").append(unit.type).append(' ').append(unit.rank).append(' ').append(unit.hp).append(' ').append(unit.expValue);
        }
        for (int i = 0; i < ArmyScreen.inventory.size(); i++) {
            SlotRecord item = (SlotRecord) ArmyScreen.inventory.elementAt(i);
            text.append(" item ").append(item.itemId).append('x').append(item.count);
        }
        return text.toString();
    }

    /** Each battle unit's tile, hp and turn state, as text to compare. */
    static String units() {
        StringBuilder text = new StringBuilder("round " + game.battleScreen.round);
        for (int i = 0; i < game.battleScreen.units2.size(); i++) {
            BattleUnit unit = (BattleUnit) game.battleScreen.units2.elementAt(i);
            // Team and type, tile, current and maximum hp, and turn state per unit, after the
            // round number.
            text.append(" unit ").append(unit.team).append('/').append(unit.type).append(" at ").append(unit.tileX).append(',').append(unit.tileY)
                    .append(" hp ").append(unit.hp).append('/').append(unit.hpMax).append(" state ").append(unit.state);
        }
        return text.toString();
    }
}
