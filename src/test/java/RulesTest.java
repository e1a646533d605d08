import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the units of a running battle 0. */
public class RulesTest {
    static BattleScreen battle;
    static BattleUnit hero;
    static BattleUnit monster;

    @BeforeClass
    public static void startBattle() {
        Phone.startToCamp();
        Phone.sortie(2);
        battle = Phone.game.battleScreen;
        BattleTest.battle = battle;
        hero = BattleTest.unit(0, 0);
        monster = BattleTest.unit(1, 0);
    }

    @Test
    public void previewDamageFollowsHpArmourAndSpeedAndRisesFromBehind() {
        hero.direction = 4;
        monster.direction = 4;
        hero.tileX = 3;
        monster.tileX = 2;
        BattleCalc.applyEffect(-3, hero, monster);
        int base = 60 + hero.hp * (200 + hero.armor - monster.armor) * BattleCalc.damageTable[monster.level][hero.level] / 2000 / 10
                + (100 + hero.speed - monster.gold << 1);
        assertEquals(base, hero.damage);
        hero.tileX = 1;
        BattleCalc.applyEffect(-3, hero, monster);
        assertEquals("from behind: one and a half times", base * 15 / 10, hero.damage);
    }

    @Test
    public void hitChanceFollowsTheCostRatio() {
        int[][] cases = {{40, 20, 100}, {30, 20, 95}, {15, 20, 75}, {8, 20, 58}};
        for (int[] c : cases) {
            hero.cost = (short) c[0];
            monster.cost = (short) c[1];
            BattleCalc.applyEffect(9, hero, monster);
            assertEquals(c[0] + " against " + c[1], c[2], BattleUnit.dodgeChance);
        }
    }

    @Test
    public void experienceRewardsStrongerTargetsAndKillsAndHalvesMisses() {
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
        hero.heightPx = 70;
        hero.expValue = 75;
        short hpMax = hero.hpMax;
        BattleCalc.applyEffect(15, hero, null);
        assertEquals(2, hero.rank);
        assertEquals(5, hero.expValue);
        assertEquals(75, hero.heightPx);
        assertEquals(hpMax + hero.defense + 50 * 2 * 10 / 20, hero.hpMax);
        hero.expValue = 75;
        BattleCalc.applyEffect(13, hero, null);
        assertEquals("exactly the threshold is kept", 75, hero.expValue);
    }

    @Test
    public void restorativesFillTheirOwnStatUpToTheMaximum() {
        int[][] cases = {
            // item, hp, mana, energy after from hp 10/mana 5/energy 5
            {41, 110, 5, 5}, {44, 10, 5 + 20, 5}, {46, 10, 5, 5 + 30}, {48, 10, 5 + 99, 5}};
        for (int[] c : cases) {
            hero.hpMax = 1000;
            hero.manaMax = 1000;
            hero.energyMax = 1000;
            hero.hp = 10;
            hero.mana = 5;
            hero.energy = 5;
            ArmyScreen.visibleItems.removeAllElements();
            SlotRecord item = new SlotRecord();
            item.durability = (short) c[0];
            ArmyScreen.visibleItems.addElement(item);
            GameScreen.stage = 0;
            BattleUnit.applyItemEffect(hero);
            assertEquals("item " + c[0], c[1], hero.hp);
            assertEquals("item " + c[0], c[2], hero.mana);
            assertEquals("item " + c[0], c[3], hero.energy);
        }
        hero.hpMax = 50;
        hero.hp = 10;
        GameScreen.stage = 0;
        ((SlotRecord) ArmyScreen.visibleItems.elementAt(0)).durability = 41;
        BattleUnit.applyItemEffect(hero);
        assertEquals(50, hero.hp);
        assertEquals("the amount shown is what was restored", 40, hero.damage);
    }

    @Test
    public void reachDependsOnMoveTypeAndSkillShapeAndBlockedCells() {
        hero.tileX = 4;
        hero.tileY = 4;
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
        assertFalse("a blocked cell", hero.canMoveTo(0, 0));
        assertFalse("off the map", hero.isAdjacent(-1, 0));
        assertTrue(hero.isAdjacent(1, 1));
    }

    @Test
    public void moveRangeStopsAtItsPointsAtBlockedCellsAndAtEnemies() {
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
        assertEquals("1,0=1 2,0=0 0,1=1 1,1=2 0,2=0 1,2=1 2,2=0 1,3=0 ", cells.toString());
        battle.activeUnit = null;
    }

    @Test
    public void battleEndsWhenMonstersAreGoneOrRoundsRunOutOrTooFewSurvive() throws Exception {
        Method check = BattleScreen.class.getDeclaredMethod("checkVictory");
        check.setAccessible(true);
        java.util.Vector all = (java.util.Vector) battle.units2.clone();
        assertFalse((Boolean) check.invoke(battle));
        battle.round = GameData.tactics[0][0];
        assertTrue((Boolean) check.invoke(battle));
        assertEquals("the round limit loses", 42, GameScreen.scene);
        battle.round = 0;
        battle.units2.removeElement(BattleTest.unit(0, 0));
        assertTrue((Boolean) check.invoke(battle));
        assertEquals("the hero's death loses", 42, GameScreen.scene);
        battle.units2 = (java.util.Vector) all.clone();
        battle.units2.removeElement(BattleTest.unit(1, 0));
        battle.units2.removeElement(BattleTest.unit(1, 1));
        assertTrue((Boolean) check.invoke(battle));
        assertEquals("no monster left wins", 40, GameScreen.scene);
    }

    @Test
    public void itemsStackByIdAndSlotAndAnEmptiedStackLeaves() {
        int size = ArmyScreen.inventory.size();
        ArmyScreen.addItem(47, 2, 1);
        ArmyScreen.addItem(47, 1, 1);
        ArmyScreen.addItem(47, 1, 2);
        assertEquals(size + 2, ArmyScreen.inventory.size());
        SlotRecord stack = (SlotRecord) ArmyScreen.inventory.elementAt(size);
        assertEquals(3, stack.grade);
        ArmyScreen.consumeItem((short) 47, (byte) 1, 3);
        assertEquals(size + 1, ArmyScreen.inventory.size());
        Phone.game.mapScene.filterItems(3);
        assertEquals(47, ((SlotRecord) ArmyScreen.visibleItems.lastElement()).durability);
        Phone.game.mapScene.filterItems(1);
        assertEquals(0, ArmyScreen.visibleItems.size());
    }

    @Test
    public void menuCursorWrapsAndScrollsItsWindow() {
        GameScreen.scrollIndex = 0;
        assertEquals(9, GameScreen.moveCursor(-1, 10, 3, 0));
        assertEquals("the last row shows at the bottom", 7, GameScreen.scrollIndex);
        assertEquals(0, GameScreen.moveCursor(-2, 10, 3, 9));
        assertEquals(0, GameScreen.scrollIndex);
        assertEquals(2, GameScreen.moveCursor(-2, 10, 3, 1));
        assertEquals(1, GameScreen.scrollIndex);
        assertEquals("a list shorter than the window never scrolls", 1, GameScreen.moveCursor(-1, 2, 3, 0));
        assertEquals(0, GameScreen.scrollIndex);
    }
}
