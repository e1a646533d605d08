/*
 * Plays a battle through simulated key presses on Phone and checks scenes, tile positions, hit
 * points, gold and experience against the game's formulas. The tests share the static game, battle
 * and unit fields set in t1, and each test starts in the scene where the one before it stopped.
 * The name-ascending order, t1 through t9 and then u1, is therefore required. Helpers move the
 * cursor, pick action-menu entries, press OK through scenes that wait for a key, and compute
 * expected damage bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 19-27: battle 0 played from the sortie to the win, then battle 1 lost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Set only in t1 and read by every later test, so a later test run on its own has none of
     * them.
     */
    static GameCanvas game;
    static BattleScreen battle;
    /**
     * Looked up by team and type: team 0 types 0 and 1 are the two player units, team 1 type 0 is
     * the first monster.
     */
    static BattleUnit hero;
    static BattleUnit joiner;
    static BattleUnit monster;

    @Test
    public void t1_job19_startShowsConditionsRoundAndPhase() {
        Phone.startToCamp();
        game = Phone.game;
        battle = game.battleScreen;
        Phone.sortie(2);
        hero = unit(0, 0);
        joiner = unit(0, 1);
        monster = unit(1, 0);
        // Four units are expected: the two player units and two monsters, the second of which t6
        // fetches as unit(1, 1).
        assertEquals(4, battle.units2.size());
        // Each OK passes one banner: scene 0, then the round banner (scene 1, round 0), then the
        // phase banner (scene 2), and finally scene 3 with the cursor on the hero.
        Phone.key(-6);
        assertEquals(1, GameScreen.scene);
        assertEquals(0, battle.round);
        Phone.key(-6);
        assertEquals(2, GameScreen.scene);
        assertTrue(BattleScreen.ownTurn);
        Phone.key(-6);
        assertEquals(3, GameScreen.scene);
        assertEquals(hero.tileX, battle.cursorCol);
        assertEquals(hero.tileY, battle.cursorRow);
    }

    @Test
    public void t2_job20_unitMovesAlongItsPathAndCancelPutsItBack() {
        Phone.key(-6);
        assertTrue(battle.activeUnit == hero);
        // Two presses of up take the hero from row 10 to row 8. Cancel puts it back, and the same
        // move is made again so the attack test starts from row 8.
        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-6);
        Phone.waitFor(() -> GameScreen.scene == 5);
        assertEquals(2, hero.tileX);
        assertEquals(8, hero.tileY);
        Phone.key(-7);
        assertEquals(3, GameScreen.scene);
        assertEquals(10, hero.tileY);
        Phone.key(-6);
        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-6);
        Phone.waitFor(() -> GameScreen.scene == 5);
        assertEquals(8, hero.tileY);
    }

    @Test
    public void t3_job21_attackDamagesByTheFormulaAndTheMonsterCounters() {
        int heroHp = hero.hp;
        int monsterHp = monster.hp;
        // Entry 0 is attack. Up then OK picks the monster in scene 15 and shows the preview in
        // scene 22.
        action(0);
        assertEquals(15, GameScreen.scene);
        Phone.key(-1);
        Phone.key(-6);
        assertEquals(22, GameScreen.scene);
        // Here damage holds the counter preview. applyEffect(-3) overwrites it with the monster's
        // full counter, so a full counter of 100 must have previewed 70.
        int counter = monster.damage;
        BattleCalc.applyEffect(-3, monster, hero);
        assertEquals("the counter preview is 70% of the defender's own", monster.damage * 7 / 10, counter);
        Phone.key(-6);
        Phone.waitFor(() -> GameScreen.scene == 25);
        int dealt = monsterHp - monster.hp;
        // The dealt amount has a floor of 20, and its range uses the hero's hp before the fight
        // and full tenths.
        assertEquals(Math.max(monster.damage, 20), dealt);
        assertInRange(dealt, hitRange(hero, monster, heroHp, 10));
        // The counter is read only after scene 26 has begun and ended.
        Phone.waitFor(() -> GameScreen.scene == 26);
        Phone.waitFor(() -> GameScreen.scene != 26);
        int taken = heroHp - hero.hp;
        if (hero.damage == 0) {
            assertEquals("a missed counter takes nothing", 0, taken);
        } else {
            assertEquals(Math.max(hero.damage, 20), taken);
            // The counter range uses the monster's hp after the hit and 7 tenths.
            assertInRange(taken, hitRange(monster, hero, monster.hp, 7));
        }
        settle();
        assertEquals(3, hero.state);
        assertEquals(48, hero.expValue);
    }

    @Test
    public void t4_job22_skillCostsItsEnergyAndStrikes() {
        assertEquals(joiner.tileX, battle.cursorCol);
        Phone.key(-6);
        // Three presses of up move the joiner next to the monster before it acts.
        for (int i = 0; i < 3; i++) {
            Phone.key(-1);
        }
        Phone.key(-6);
        Phone.waitFor(() -> GameScreen.scene == 5);
        action(1);
        assertEquals(16, GameScreen.scene);
        assertEquals(1, BattleUnit.skillId);
        TileInfo skill = GameData.tiles[1];
        Phone.key(-6);
        assertEquals("an enemy-target skill", 41, GameScreen.scene);
        Phone.key(-3);
        Phone.key(-6);
        assertEquals(22, GameScreen.scene);
        int energy = joiner.energy;
        int monsterHp = monster.hp;
        Phone.key(-6);
        assertEquals(energy - skill.cost, joiner.energy);
        Phone.waitFor(() -> GameScreen.scene == 25 || GameScreen.scene == 35);
        assertEquals(Math.max(0, monsterHp - Math.max(monster.damage, 20)), monster.hp);
        // For example, skill power 100 with a ratio sum of 200 gives 200 + 100 = 300. The rolls
        // then bound damage between 300*100*90/10000 = 270 and 300*225*110/10000 = 742.
        int power = 200 + skill.power * (200 + joiner.agility + joiner.speed - monster.agility - monster.gold) / 200;
        assertInRange(monster.damage, new int[] {power * 10 * 10 * 90 / 10000, power * 15 * 15 * 110 / 10000});
    }

    @Test
    public void t5_job26_killGivesGoldExperienceLevelAndDrop() {
        int gold = BattleUnit.armyGold;
        SlotRecord potion = (SlotRecord) ArmyScreen.inventory.elementAt(0);
        int potions = potion.count;
        int hpMax = joiner.hpMax;
        // Scene 37 follows the kill, and the gold is already credited by then.
        Phone.waitFor(() -> GameScreen.scene == 37);
        assertEquals(0, monster.hp);
        int gain = BattleUnit.goldGain;
        // For example, luck 30 against a rank 2 monster gives 360, so a gain of 108 to 132.
        assertInRange(gain, new int[] {joiner.luck * (10 + monster.rank) * 90 / 300, joiner.luck * (10 + monster.rank) * 110 / 300});
        assertEquals(gold + gain, BattleUnit.armyGold);
        // The first OK passes the gold scene and the drop joins the first inventory stack. The
        // second OK leads on to level-up scene 39.
        Phone.key(-6);
        assertEquals("the monster's drop", potions + 1, potion.count);
        Phone.key(-6);
        Phone.waitFor(() -> GameScreen.scene == 39);
        assertEquals("exp 2 x (10 + 2 x (20 - 1)) = 96 passes 70", 2, joiner.rank);
        assertEquals(96 - 70, joiner.expValue);
        assertEquals(75, joiner.expToLevel);
        // The hp growth is defense plus 50*2*10/20 = 50.
        assertEquals(hpMax + joiner.defense + 50 * 2 * 10 / 20, joiner.hpMax);
        assertTrue(battle.units2.indexOf(monster) < 0);
        settle();
    }

    @Test
    public void t6_job25_enemyTurnMonsterMovesToAPlayerAndAttacks() {
        // The previous test's settle stopped at this banner.
        assertEquals("the enemy phase", 2, GameScreen.scene);
        assertTrue(!BattleScreen.ownTurn);
        BattleUnit second = unit(1, 1);
        int col = second.tileX;
        int row = second.tileY;
        Phone.key(-6);
        // Waits until the second monster has moved and reached scene 24 with its target chosen.
        Phone.waitFor(() -> GameScreen.scene == 24 && battle.activeUnit == second);
        BattleUnit target = battle.targetUnit;
        int targetHp = target.hp;
        assertTrue(second.tileX != col || second.tileY != row);
        assertEquals(0, target.team);
        assertTrue(second.canAttack(target));
        Phone.waitFor(() -> GameScreen.scene == 25);
        assertEquals(target.damage == 0 ? 0 : Math.max(target.damage, 20), targetHp - target.hp);
        settle();
        // The player unit's counter has left the second monster below 600 hp.
        assertTrue(second.hp < 600);
        assertEquals("the round banner", 1, GameScreen.scene);
        assertEquals(1, battle.round);
        Phone.key(-6);
        Phone.key(-6);
        assertTrue(BattleScreen.ownTurn);
        assertEquals(3, GameScreen.scene);
    }

    @Test
    public void t7_job23_restorativeHealsAndIsConsumed() {
        cursorTo(joiner.tileX, joiner.tileY);
        // OK twice selects the joiner and keeps it on its tile, which reaches the action menu
        // without moving.
        Phone.key(-6);
        Phone.key(-6);
        Phone.waitFor(() -> GameScreen.scene == 5);
        SlotRecord potion = (SlotRecord) ArmyScreen.inventory.elementAt(0);
        int potions = potion.count;
        int hp = joiner.hp;
        assertTrue(hp < joiner.hpMax);
        action(2);
        assertEquals(17, GameScreen.scene);
        assertEquals(41, ArmyScreen.selectedItem.itemId);
        Phone.key(-2);
        // Row 320 - 35 - 2*fontHeight + 7 of a 240-pixel-wide screen; with fontHeight 16 that is
        // row 260, so pixel index 260*240 + 150 = 62550.
        int row = 320 - 35 - 2 * GameScreen.fontHeight + 2 + 5;
        assertEquals("the second row is highlighted", 0xBAC46D, Phone.screen()[row * 240 + 150] & 0xFFFFFF);
        Phone.key(-1);
        Phone.key(-6);
        assertEquals(33, GameScreen.scene);
        Phone.key(-6);
        assertEquals(potions - 1, potion.count);
        Phone.waitFor(() -> GameScreen.scene == 25);
        // The heal is capped at hpMax.
        assertEquals(Math.min(hp + GameData.equipment[41].hpBonus, joiner.hpMax), joiner.hp);
        settle();
        assertEquals(3, joiner.state);
    }

    @Test
    public void t8_job24_turnMenuThenWaitEndsTheTurn() {
        cursorTo(0, 0);
        // OK on tile (0, 0) opens the turn menu. Its second entry shows the conditions, and the
        // third shows the unit list.
        Phone.key(-6);
        assertEquals("the turn menu", 4, GameScreen.scene);
        Phone.key(-2);
        Phone.key(-6);
        assertEquals("the conditions", 7, GameScreen.scene);
        Phone.key(-6);
        assertEquals(4, GameScreen.scene);
        Phone.key(-2);
        Phone.key(-6);
        assertEquals("the unit list", 6, GameScreen.scene);
        Phone.key(-6);
        assertEquals(-110, GameScreen.scene);
        assertTrue(battle.pendingUnit.team == 0);
        BattleUnit first = battle.pendingUnit;
        // In scene -110 with the battle screen current, ArmyScreen hands Right to
        // handleUnitMenuKey. Back then returns to the unit list (scene 6) rather than the camp.
        Phone.key(-4);
        assertTrue("Right shows the other unit", battle.pendingUnit != first && battle.pendingUnit.team == 0);
        Phone.key(-7);
        assertEquals(6, GameScreen.scene);
        Phone.key(-7);
        assertEquals(4, GameScreen.scene);
        Phone.key(-7);
        assertEquals(3, GameScreen.scene);
        cursorTo(hero.tileX, hero.tileY);
        Phone.key(-6);
        Phone.key(-6);
        Phone.waitFor(() -> GameScreen.scene == 5);
        // Entry 3 is wait. It marks the hero finished, and since every player unit has acted, the
        // enemy phase starts.
        action(3);
        assertTrue(hero.finished);
        assertEquals("every unit has acted, so the enemy phase shows", 2, GameScreen.scene);
        assertTrue(!BattleScreen.ownTurn);
    }

    @Test
    public void t9_job27_clearingTheMonstersWinsAndTheNextStoryLoads() {
        // Scene 40 ends the won battle. OK then advances flag and unitType to 1 and loads story
        // map 19.
        play(40);
        Phone.key(-6);
        assertEquals(1, GameScreen.flag);
        assertEquals(1, GameScreen.unitType);
        Phone.waitFor(() -> Phone.on(game.mapScene, 1));
        assertEquals(19, ArmyScreen.mapState.mapId);
        // Roster record 1 keeps the joiner's rank, experience, and hpMax as its hp.
        Settings record = (Settings) ArmyScreen.units3.elementAt(1);
        assertEquals("progress kept", joiner.rank, record.rank);
        assertEquals(joiner.hpMax, record.hp);
        assertEquals(joiner.expValue, record.expValue);
    }

    @Test
    public void u1_job27_losingTheHeroReturnsToTheTitle() {
        Phone.storyToCamp();
        CampTest.command(4);
        // Down, OK, down, OK mark the second roster unit and then press the last entry, so the
        // sortie leaves the hero behind.
        Phone.key(-2);
        Phone.key(-6);
        Phone.key(-2);
        Phone.key(-6);
        Phone.waitFor(() -> Phone.on(game.battleScreen, 0));
        assertEquals("battle 1 is lost when the hero is gone, so a sortie without him loses", null, unit(0, 0));
        // Scene 42 is the defeat. OK then loads the title (scene 3 of the save menu screen) with a
        // new army: unitType 0, no items and one unit.
        play(42);
        Phone.key(-6);
        Phone.waitFor(() -> Phone.on(game.saveMenuScreen, 3));
        assertEquals(0, GameScreen.unitType);
        assertEquals(0, ArmyScreen.inventory.size());
        assertEquals("the new army's hero", 1, ArmyScreen.units3.size());
    }

    /**
     * Plays on until the battle ends in the given scene: each player unit attacks a monster it can
     * reach from where it stands, or else waits; banners are passed with OK.
     */
    static void play(int end) {
        // A two-minute wall-clock limit keeps a battle that never ends from hanging the run.
        long stop = System.currentTimeMillis() + 120000;
        while (GameScreen.scene != end) {
            assertTrue("still playing in scene " + GameScreen.scene, System.currentTimeMillis() < stop);
            if (GameScreen.scene == 0 || GameScreen.scene == 1 || GameScreen.scene == 2) {
                Phone.key(-6);
            } else if (GameScreen.scene == 3 && BattleScreen.ownTurn && battle.playerTurn && battle.activeUnit == null) {
                BattleUnit unit = battle.findUnitAt(battle.cursorCol, battle.cursorRow);
                Phone.key(-6);
                Phone.key(-6);
                Phone.waitFor(() -> GameScreen.scene == 5);
                BattleUnit prey = null;
                // If several monsters are in reach, the last one in units2 is chosen.
                for (int i = 0; i < battle.units2.size(); i++) {
                    BattleUnit other = (BattleUnit) battle.units2.elementAt(i);
                    if (other.team == 1 && unit.canAttack(other)) {
                        prey = other;
                    }
                }
                if (prey == null) {
                    action(3);
                } else {
                    action(0);
                    cursorTo(prey.tileX, prey.tileY);
                    Phone.key(-6);
                    Phone.key(-6);
                }
            }
            settle();
            // Once settle returns, any scene other than the end or the phase scenes means play has
            // stopped.
            if (GameScreen.scene != end && GameScreen.scene != 1 && GameScreen.scene != 2 && GameScreen.scene != 3) {
                fail("stopped in scene " + GameScreen.scene);
            }
        }
    }

    static void cursorTo(int col, int row) {
        while (battle.cursorCol != col) {
            Phone.key(battle.cursorCol < col ? -4 : -3);
        }
        while (battle.cursorRow != row) {
            Phone.key(battle.cursorRow < row ? -2 : -1);
        }
    }

    /** Presses OK on the scenes that wait for a key until the player can act again or a banner shows. */
    static void settle() {
        Phone.waitFor(() -> {
            int scene = GameScreen.scene;
            // Returns true when the player can act again, on a round or phase banner, or on the
            // win or loss scenes. OK is pressed only through 36, 37 and 39.
            if (scene == 3 && BattleScreen.ownTurn && battle.playerTurn || scene == 1 || scene == 2 || scene == 40 || scene == 42) {
                return true;
            }
            if (scene == 36 || scene == 37 || scene == 39) {
                Phone.key(-6);
            }
            return false;
        });
    }

    /** Chooses an entry of the action menu. */
    static void action(int entry) {
        // playerHead is the action menu's cursor, and each press of right moves it one entry.
        while (GameScreen.playerHead != entry) {
            Phone.key(-4);
        }
        Phone.key(-6);
    }

    static BattleUnit unit(int team, int type) {
        for (int i = 0; i < battle.units2.size(); i++) {
            BattleUnit unit = (BattleUnit) battle.units2.elementAt(i);
            if (unit.team == team && unit.type == type) {
                return unit;
            }
        }
        return null;
    }

    /**
     * The least and most a hit of effect 0 can take: the base of attacker hp, armour and speed
     * against the defender's, times hit and guard rolls of 10 or 15 and a 90-110 percent roll,
     * scaled by tenths (7 for a counter).
     */
    static int[] hitRange(BattleUnit attacker, BattleUnit defender, int attackerHp, int tenths) {
        // For example, with table 10, equal armour and attacker hp 500, base = 60 +
        // 500*200*10/2000/10 = 110.
        int table = BattleCalc.damageTable[defender.level][attacker.level];
        int base = 60 + attackerHp * (200 + attacker.armor - defender.armor) * table / 2000 / 10;
        // The shift binds after the sum, so the whole sum is doubled: speed 20 against gold 20
        // gives 200.
        int speed = 100 + attacker.speed - defender.gold << 1;
        int low = (base + speed * 10 / 10) * 10 * 90 / 1000 * tenths / 10;
        // Continuing the example, low = 310*10*90/1000 = 279 and high = 410*15*110/1000 = 676 at
        // 10 tenths.
        int high = (base + speed * 15 / 10) * 15 * 110 / 1000 * tenths / 10;
        return new int[] {Math.max(low, 20), high};
    }

    static void assertInRange(int value, int[] range) {
        assertTrue(value + " in " + range[0] + ".." + range[1], value >= range[0] && value <= range[1]);
    }
}
