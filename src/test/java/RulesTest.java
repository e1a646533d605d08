/*
 * Plays a new game into battle 0, then sets fields on its units and calls the battle rules
 * directly to check each result. Private BattleScreen methods and fields are reached through the
 * call, set and get helpers. Tests that move units or change the unit list call restore()
 * afterwards, and those that need exact frames call pause() so that only render() advances the
 * battle. The run order is not fixed, so each test first sets the fields it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the units of a running battle 0. */
public class RulesTest {
    static BattleScreen battle;
    /**
     * Player unit of type 0. The monster is team 1 type 0, the joiner is team 0 type 1, and other
     * is team 1 type 1.
     */
    static BattleUnit hero;
    static BattleUnit monster;
    static BattleUnit joiner;
    static BattleUnit other;
    /**
     * A copy of the full unit list, taken before any test removes units, which restore() clones
     * back.
     */
    static Vector all;

    @BeforeClass
    public static void startBattle() {
        Phone.startToCamp();
        Phone.sortie(2);
        battle = Phone.game.battleScreen;
        BattleTest.battle = battle;
        hero = BattleTest.unit(0, 0);
        monster = BattleTest.unit(1, 0);
        joiner = BattleTest.unit(0, 1);
        other = BattleTest.unit(1, 1);
        all = (Vector) battle.units2.clone();
    }

    @Test
    public void previewDamageFollowsHpArmourAndSpeedAndRisesFromBehind() {
        hero.direction = 4;
        monster.direction = 4;
        hero.tileX = 3;
        monster.tileX = 2;
        // Effect -3 previews the hero's damage on the monster. Both face direction 4, and with the
        // hero on column 3 and the monster on column 2 it is not an attack from behind.
        BattleCalc.applyEffect(-3, hero, monster);
        // The shift binds after the additions, so the whole speed term is doubled. For example, hp
        // 100, equal armour and a table value of 20 give 60 + 100 * 200 * 20 / 2000 / 10 = 80, and
        // speed 10 against gold 10 adds 200, making 280.
        int base = 60 + hero.hp * (200 + hero.armor - monster.armor) * BattleCalc.damageTable[monster.level][hero.level] / 2000 / 10
                + (100 + hero.speed - monster.gold << 1);
        assertEquals(base, hero.damage);
        // Moving the hero to column 1 puts it behind the monster, which raises 280 to 280 * 15 /
        // 10 = 420.
        hero.tileX = 1;
        BattleCalc.applyEffect(-3, hero, monster);
        assertEquals("from behind: one and a half times", base * 15 / 10, hero.damage);
    }

    @Test
    public void hitChanceFollowsTheCostRatio() {
        // Attacker cost, target cost and expected chance. The chance rises with the ratio: 58 at
        // 8:20, 75 at 15:20, 95 at 30:20 and 100 at twice the target's cost.
        int[][] cases = {{40, 20, 100}, {30, 20, 95}, {15, 20, 75}, {8, 20, 58}};
        for (int[] c : cases) {
            hero.cost = (short) c[0];
            monster.cost = (short) c[1];
            BattleCalc.applyEffect(9, hero, monster);
            assertEquals(c[0] + " against " + c[1], c[2], BattleUnit.hitChance);
        }
    }

    @Test
    public void experienceRewardsStrongerTargetsAndKillsAndHalvesMisses() {
        // Rank 1 against rank 5 with a hit gains 18. A kill (target hp 0) doubles that to 36, and
        // a miss (damage 0) halves it to 9. The reverse ranks give 6, and rank 20 against rank 1
        // gives nothing.
        int[][] cases = {
            // attacker rank, target rank, target hp, damage, gain
            {1, 5, 10, 30, 18}, {5, 1, 10, 30, 6}, {1, 5, 0, 30, 36}, {1, 5, 10, 0, 9}, {20, 1, 10, 30, 0}};
        for (int[] c : cases) {
            hero.rank = (byte) c[0];
            monster.rank = (byte) c[1];
            monster.hp = (short) c[2];
            monster.damage = c[3];
            hero.expValue = 0;
            BattleCalc.applyEffect(12, hero, monster);
            assertEquals(c[4], BattleUnit.expGain);
            assertEquals(c[4], hero.expValue);
        }
    }

    @Test
    public void levelUpCarriesSurplusExperienceAndRaisesHp() {
        hero.rank = 1;
        hero.expToLevel = 70;
        hero.expValue = 75;
        short hpMax = hero.hpMax;
        // Effect 15 levels up: rank 1 to 2, the surplus 75 - 70 = 5 is kept, and the threshold
        // rises to 75.
        BattleCalc.applyEffect(15, hero, null);
        assertEquals(2, hero.rank);
        assertEquals(5, hero.expValue);
        assertEquals(75, hero.expToLevel);
        // The hp maximum grows by the unit's defense plus 50 * 2 * 10 / 20 = 50.
        assertEquals(hpMax + hero.defense + 50 * 2 * 10 / 20, hero.hpMax);
        hero.expValue = 75;
        // With effect 13, experience exactly equal to the threshold leaves 0 and not a negative
        // remainder.
        BattleCalc.applyEffect(13, hero, null);
        assertEquals("exactly the threshold is taken off", 0, hero.expValue);
    }

    @Test
    public void restorativesFillTheirOwnStatUpToTheMaximum() {
        // Item 41 adds 100 hp, 44 adds 20 mana, 46 adds 30 energy and 48 adds 99 mana. Each leaves
        // the other two stats as they were.
        int[][] cases = {
            // item, hp, mana, energy after from hp 10/mana 5/energy 5
            {41, 110, 5, 5}, {44, 10, 5 + 20, 5}, {46, 10, 5, 5 + 30}, {48, 10, 5 + 99, 5}};
        for (int[] c : cases) {
            // Maxima of 1000 keep every restore below its cap, so the full amount shows.
            hero.hpMax = 1000;
            hero.manaMax = 1000;
            hero.energyMax = 1000;
            hero.hp = 10;
            hero.mana = 5;
            hero.energy = 5;
            ArmyScreen.visibleItems.removeAllElements();
            SlotRecord item = new SlotRecord();
            item.itemId = (short) c[0];
            ArmyScreen.visibleItems.addElement(item);
            GameScreen.stage = 0;
            BattleUnit.applyItemEffect(hero);
            assertEquals("item " + c[0], c[1], hero.hp);
            assertEquals("item " + c[0], c[2], hero.mana);
            assertEquals("item " + c[0], c[3], hero.energy);
        }
        // With a cap of 50, item 41 restores only 40 from hp 10, and that 40 is also what the
        // damage field shows.
        hero.hpMax = 50;
        hero.hp = 10;
        GameScreen.stage = 0;
        ((SlotRecord) ArmyScreen.visibleItems.elementAt(0)).itemId = 41;
        BattleUnit.applyItemEffect(hero);
        assertEquals(50, hero.hp);
        assertEquals("the amount shown is what was restored", 40, hero.damage);
    }

    @Test
    public void reachDependsOnMoveTypeAndSkillShapeAndBlockedCells() {
        hero.tileX = 4;
        hero.tileY = 4;
        // From (4,4): type 0 reaches the diagonal (5,5), type 3 reaches two cells straight down,
        // type 8 reaches all four cells, and type 1 reaches none of them.
        int[][] moves = {
            // move type, reaches (5,5), (4,6), (4,7), (6,5)
            {0, 1, 0, 0, 0}, {1, 0, 0, 0, 0}, {3, 0, 1, 0, 0}, {8, 1, 1, 1, 1}};
        for (int[] m : moves) {
            hero.moveType = (byte) m[0];
            assertEquals("type " + m[0], m[1] == 1, hero.canMoveTo(5, 5));
            assertEquals("type " + m[0], m[2] == 1, hero.canMoveTo(4, 6));
            assertEquals("type " + m[0], m[3] == 1, hero.canMoveTo(4, 7));
            assertEquals("type " + m[0], m[4] == 1, hero.canMoveTo(6, 5));
        }
        // Each shape includes the cells of the shapes before it: the own tile, then the orthogonal
        // neighbour, the diagonal, two straight, three straight, both of those together, and
        // finally (6,6).
        int[][] shapes = {
            // skill (area shape), reaches own tile, (4,5), (5,5), (4,6), (4,7), (6,6)
            {0, 1, 0, 0, 0, 0, 0}, {1, 1, 1, 0, 0, 0, 0}, {3, 1, 1, 1, 0, 0, 0}, {5, 1, 1, 0, 1, 0, 0},
            {7, 1, 1, 0, 1, 1, 0}, {8, 1, 1, 1, 1, 1, 0}, {10, 1, 1, 1, 1, 1, 1}};
        for (int[] s : shapes) {
            BattleUnit.skillId = (byte) s[0];
            int[][] cells = {{4, 4}, {4, 5}, {5, 5}, {4, 6}, {4, 7}, {6, 6}};
            for (int k = 0; k < cells.length; k++) {
                assertEquals("shape " + s[0] + " cell " + k, s[k + 1] == 1, hero.inSkillRange(cells[k][0], cells[k][1]));
            }
        }
        hero.tileX = 1;
        hero.tileY = 0;
        hero.moveType = 0;
        // In battle 0's map, (0,0) cannot be entered from (1,0) with move type 0.
        assertFalse("a blocked cell", hero.canMoveTo(0, 0));
        assertFalse("off the map", hero.isAdjacent(-1, 0));
        assertTrue(hero.isAdjacent(1, 1));
    }

    @Test
    public void moveRangeStopsAtItsPointsAtBlockedCellsAndAtEnemies() {
        // The active unit is set before computing the range, and cleared afterwards so that it
        // does not leak into other tests.
        battle.activeUnit = hero;
        hero.range = 2;
        hero.tileX = 1;
        hero.tileY = 1;
        monster.tileX = 2;
        monster.tileY = 1;
        hero.computeMoveRange();
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < BattleUnit.moveTiles.size(); i++) {
            int[] cell = (int[]) BattleUnit.moveTiles.elementAt(i);
            cells.append(cell[0]).append(',').append(cell[1]).append('=').append(cell[2]).append(' ');
        }
        // Each entry is x,y=points left. From (1,1) with 2 points, the enemy on (2,1) is left out,
        // so (3,1) is not reached through it.
        assertEquals("1,0=1 2,0=0 0,1=1 1,1=2 0,2=0 1,2=1 2,2=0 1,3=0 ", cells.toString());
        battle.activeUnit = null;
    }

    @Test
    public void battleEndsWhenMonstersAreGoneOrRoundsRunOutOrTooFewSurvive() throws Exception {
        Method check = BattleScreen.class.getDeclaredMethod("checkVictory");
        check.setAccessible(true);
        java.util.Vector all = (java.util.Vector) battle.units2.clone();
        // The full battle has not ended at round 0.
        assertFalse((Boolean) check.invoke(battle));
        // Reaching the round limit from the battle's rules ends the battle in scene 42, the same
        // scene that losing the hero gives.
        battle.round = GameData.battleRules[0][0];
        assertTrue((Boolean) check.invoke(battle));
        assertEquals("the round limit loses", 42, GameScreen.scene);
        battle.round = 0;
        battle.units2.removeElement(BattleTest.unit(0, 0));
        assertTrue((Boolean) check.invoke(battle));
        assertEquals("the hero's death loses", 42, GameScreen.scene);
        // With the original units back, removing both monsters ends the battle in scene 40.
        battle.units2 = (java.util.Vector) all.clone();
        battle.units2.removeElement(BattleTest.unit(1, 0));
        battle.units2.removeElement(BattleTest.unit(1, 1));
        assertTrue((Boolean) check.invoke(battle));
        assertEquals("no monster left wins", 40, GameScreen.scene);
    }

    @Test
    public void theNextUnitIsAReadyPlayerUnitAfterTheOneOnTheAnchorCell() throws Exception {
        battle.units2 = new Vector();
        battle.units2.addElement(hero);
        battle.units2.addElement(monster);
        battle.units2.addElement(joiner);
        // Cells: hero (1,1), joiner (2,1), monster (3,1), other (4,1). The hero sits on the anchor
        // cell, and state 3 keeps it from being picked.
        place(1, 1, 2, 1, 3, 1, 4, 1);
        hero.state = 3;
        set("anchorCol", 1);
        set("anchorRow", 1);
        assertTrue("a ready monster after it is passed over", call("findNextUnit", true) == joiner);
        restore();
    }

    @Test
    public void theEnemyPhaseStartsWithTheUnitOnCellZero() throws Exception {
        pause();
        // The monster is on cell (0,0). After one frame of the enemy phase it must be first in
        // units2, and focusIndex must have moved to 5.
        place(1, 1, 2, 1, 0, 0, 4, 1);
        BattleScreen.ownTurn = false;
        GameScreen.scene = 3;
        set("focusIndex", 0);
        render();
        assertTrue(battle.units2.elementAt(0) == monster);
        assertEquals("the first unit processed is that unit", 5, get("focusIndex"));
        BattleScreen.ownTurn = true;
        restore();
    }

    @Test
    public void aDyingUnitLeavesTheDrawingWithoutAnotherBeingSkippedOrDrawnTwice() throws Exception {
        pause();
        BattleUnit[] units = {hero, joiner, monster, other};
        battle.units2.removeAllElements();
        place(1, 1, 2, 1, 3, 1, 4, 1);
        int[] frames = new int[4];
        for (int i = 0; i < 4; i++) {
            battle.units2.addElement(units[i]);
            frames[i] = units[i].frameCounter;
        }
        // State 7 with animStep 16 has render drop the joiner from units2. Each remaining unit's
        // frameCounter then rises by exactly one, so none is skipped or drawn twice.
        joiner.state = 7;
        set("animStep", (byte) 16);
        BattleScreen.cameraX = 0;
        BattleScreen.cameraY = 0;
        render();
        assertEquals(3, battle.units2.size());
        assertEquals("drawn once", frames[0] + 1, hero.frameCounter);
        assertEquals("drawn once", frames[2] + 1, monster.frameCounter);
        assertEquals("drawn once", frames[3] + 1, other.frameCounter);
        set("animStep", (byte) 0);
        restore();
    }

    @Test
    public void aDefenderThatMustTurnToCounterPlaysItsTurnFirst() throws Exception {
        pause();
        // The monster at (4,3) is east of the hero at (3,3) and faces direction 4. It must turn to
        // direction 3 before it can counter.
        place(3, 3, 6, 1, 4, 3, 8, 1);
        monster.direction = 4;
        exchange(false);
        call("resolveExchange");
        assertEquals("the defender turns first", 23, GameScreen.scene);
        assertEquals(26, GameScreen.mode);
        int frames = 0;
        // The 30-frame limit keeps a stalled turn from looping forever. The turn must still take
        // more than two frames.
        while (GameScreen.scene == 23 && frames < 30) {
            render();
            frames++;
        }
        assertTrue("the turn takes " + frames + " frames", frames > 2);
        assertEquals(3, monster.direction);
        restore();
    }

    @Test
    public void anAreaSkillAfterAnActionHitsEightNeighboursAndATargetWithNoManaDies() throws Exception {
        pause();
        // Hero (3,3), joiner (6,1), monster (4,4), other (2,2). Area 4 must collect exactly two
        // non-null targets into the five-slot array.
        place(3, 3, 6, 1, 4, 4, 2, 2);
        BattleUnit.skillId = 4;
        assertEquals(4, GameData.tiles[4].area);
        set("skillTargets", new BattleUnit[5]);
        call("applySkillEffect", hero, monster);
        BattleUnit[] targets = (BattleUnit[]) get("skillTargets");
        assertEquals("the two diagonal neighbours", 2, java.util.Arrays.stream(targets).filter(u -> u != null).count());
        exchange(true);
        // With no mana, the other monster ends in state 7 after the exchange, while the monster
        // stays ready in state 5.
        other.mana = 0;
        call("resolveExchange");
        assertEquals(7, other.state);
        assertEquals(5, monster.state);
        restore();
    }

    @Test
    public void itemsStackByIdAndSlotAndAnEmptiedStackLeaves() {
        int size = ArmyScreen.inventory.size();
        // The arguments are item id, count and slot. The two slot-1 adds merge into one stack of
        // 3, and the slot-2 add opens a second stack.
        ArmyScreen.addItem(47, 2, 1);
        ArmyScreen.addItem(47, 1, 1);
        ArmyScreen.addItem(47, 1, 2);
        assertEquals(size + 2, ArmyScreen.inventory.size());
        SlotRecord stack = (SlotRecord) ArmyScreen.inventory.elementAt(size);
        assertEquals(3, stack.count);
        // Taking all 3 removes the emptied stack. The slot-2 stack of 47 then lists under filter 3
        // but not under filter 1.
        ArmyScreen.consumeItem((short) 47, (byte) 1, 3);
        assertEquals(size + 1, ArmyScreen.inventory.size());
        Phone.game.mapScene.filterItems(3);
        assertEquals(47, ((SlotRecord) ArmyScreen.visibleItems.lastElement()).itemId);
        Phone.game.mapScene.filterItems(1);
        assertEquals(0, ArmyScreen.visibleItems.size());
    }

    @Test
    public void menuCursorWrapsAndScrollsItsWindow() {
        GameScreen.scrollIndex = 0;
        // The arguments are key, item count, window rows and cursor. Going up from 0 wraps to 9,
        // and the window scrolls to 10 - 3 = 7.
        assertEquals(9, GameScreen.moveCursor(-1, 10, 3, 0));
        assertEquals("the last row shows at the bottom", 7, GameScreen.scrollIndex);
        assertEquals(0, GameScreen.moveCursor(-2, 10, 3, 9));
        assertEquals(0, GameScreen.scrollIndex);
        // Down from 1 to 2 leaves scrollIndex at 1.
        assertEquals(2, GameScreen.moveCursor(-2, 10, 3, 1));
        assertEquals(1, GameScreen.scrollIndex);
        assertEquals("a list shorter than the window never scrolls", 1, GameScreen.moveCursor(-1, 2, 3, 0));
        assertEquals(0, GameScreen.scrollIndex);
    }

    /** Puts hero, joiner, monster and the other monster on the given cells, all ready. */
    static void place(int... cells) {
        // The cells pair up in this order: hero, joiner, monster, other. State 5 marks each unit
        // ready.
        BattleUnit[] units = {hero, joiner, monster, other};
        for (int i = 0; i < 4; i++) {
            units[i].tileX = cells[2 * i];
            units[i].tileY = cells[2 * i + 1];
            units[i].state = 5;
        }
    }

    /** Hero attacks the monster, or casts a skill on it, both alive with mana, and no counter made yet. */
    static void exchange(boolean skill) {
        BattleUnit.skillActive = skill;
        hero.hp = hero.hpMax;
        hero.mana = 10;
        monster.hp = 100;
        monster.mana = 10;
        battle.activeUnit = hero;
        battle.targetUnit = monster;
        BattleUnit.isCounter = false;
    }

    /** Puts every unit back in the battle, off the cells the other tests use, and resumes it. */
    static void restore() {
        // Row 10 and the far corner cells keep the units clear of the cells the tests place them
        // on. The final key press runs with scene 0.
        battle.units2 = (Vector) all.clone();
        place(0, 10, 1, 10, 8, 8, 9, 9);
        other.mana = 10;
        battle.activeUnit = null;
        battle.targetUnit = null;
        BattleUnit.isCounter = false;
        BattleUnit.skillActive = false;
        GameScreen.scene = 0;
        Phone.game.keyPressed(-6);
    }

    /** Pauses the game, so that its paint no longer runs the battle and the test renders it. */
    static void pause() {
        // Once hidden, the canvas keeps counting frames, so waiting two frames lets any paint in
        // progress finish before the test renders.
        Phone.game.hideNotify();
        Phone.frames(2);
    }

    static void render() {
        // A fresh 240 by 320 image per frame, so each render draws onto its own graphics.
        GameScreen.graphics = Image.createImage(240, 320).getGraphics();
        GameScreen.layoutDirty = true;
        battle.render();
    }

    static Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with the name and ignores overloads, so the arguments
        // must match that one.
        for (Method method : BattleScreen.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(battle, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void set(String name, Object value) throws Exception {
        // Reads and writes private fields of the shared battle by exact name, failing with
        // NoSuchFieldException if the name is missing.
        Field field = BattleScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(battle, value);
    }

    static Object get(String name) throws Exception {
        Field field = BattleScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(battle);
    }
}
