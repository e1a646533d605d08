/*
 * Models one unit on a tactical battle grid: its stats, position, facing and animation state, and
 * how it moves, targets and resolves combat. Monster units read their stats from a fixed-size
 * record in /bin/monster.bin, and army units copy theirs from a Settings record. Each frame render
 * steps the unit along a path set by setPath, scrolls the battle camera and draws the sprite and
 * effect for the current state. The numeric combat work is done by BattleCalc.applyEffect, which
 * passes results back through the static fields criticalChance, hitChance, skillActive and the
 * target's damage fields before attack, useSkill and finishTurn act on them. computeMoveRange
 * fills the shared moveTiles list that findFreeTile reads, and the three tile getters share one
 * static scratchList that each call clears.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit
{

    byte type;

    byte spriteId;

    byte headId;

    byte moveType;

    byte level;

    byte rank;

    /**
     * Current hit points. hpMax records the starting value so that heals can be clipped against
     * it.
     */
    short hp;

    short defense;

    short mana;

    short energy;

    short speed;

    byte power;

    short gold;

    byte flag;

    short armor;

    short agility;

    short luck;

    short cost;

    byte range;

    byte sight;

    /**
     * Threshold for rollHit; a roll strictly below it hits. It is static, so one value is shared
     * by every unit and applies to the attack in progress.
     */
    static byte hitChance;

    /**
     * Written by effect 8 inside rollCritical just before the roll, so it reflects the current
     * attacker and target pair.
     */
    static byte criticalChance;

    /**
     * Set to 15 on a critical and 10 otherwise before the damage effects run.
     */
    static byte criticalFactor;

    /**
     * Set to 15 when attacker and target face the same way and 10 otherwise, before any effect is
     * applied.
     */
    static byte directionFactor;

    byte skill1;

    byte skill2;

    byte skill3;

    short bonus1;

    short bonus2;

    short bonus3;

    byte drop1;

    byte drop2;

    byte drop3;

    /**
     * Four drop values read from a monster record, alternating short and byte widths in the file.
     */
    short[] drops;

    byte[] skills;

    /**
     * Index into GameData.tiles of the skill currently in use. inSkillRange, useSkill and the
     * state-9 drawing all read it, so it must be set before any of them run.
     */
    static byte skillId;

    static byte bonusPoints;

    byte skillCount;

    short hpMax;

    short energyMax;

    short manaMax;

    int expValue;

    /**
     * Set by render when a player unit reaches the end of its path, and cleared again by setPath.
     */
    boolean finished = false;

    /**
     * Animation and action state read by render: 1 and 2 act, 3 holds a still pose, 4 walks a
     * path, 5 idles, 6 is a plain hit, 7 dies, 8 receives a support effect and 9 is a skill hit.
     */
    int state;

    int previousState;

    int tileX;

    int tileY;

    /**
     * Pixel offset from the tile's origin while walking; it grows by 4 each frame until it reaches
     * a full tile.
     */
    private byte offsetX;

    private byte offsetY;

    /**
     * Raw bytes of this unit's monster record, filled by loadData and parsed in the constructor.
     */
    private byte[] rawData;

    /**
     * Counted down by one per rendered frame until it reaches zero.
     */
    int turnDelay;

    /**
     * Tile steps copied in by setPath; entry [i][0] is the x and entry [i][1] is the y of step i.
     */
    private int[][] path;

    private int pathIndex;

    static {
        new Random();
    }

    static byte teamPlayer = (byte)0;

    static byte teamMonster = (byte)1;

    /**
     * Reachable tiles from the last computeMoveRange call, each stored as {x, y, moves left}. The
     * list is static, so each call replaces the previous unit's result.
     */
    static Vector moveTiles = new Vector();

    static {
        new Vector();
    }

    /**
     * Shared result list returned by the three range getters. Each getter clears it, so a caller
     * must finish with one result before requesting another.
     */
    private static Vector scratchList = new Vector();

    /**
     * Last {x, y, value} array created by a tile-gathering method; findBestTarget reuses it as
     * scratch space for scores.
     */
    private int[] scratchPoint;

    /**
     * Frames since the current state began. Attack and skill code reset it to zero so effects
     * start at their first part.
     */
    int frameCounter;

    /**
     * Holds the unit found by the latest moveCost call.
     */
    private static BattleUnit tempTarget;

    byte team;

    /**
     * Facing; render sets 4 when stepping to a larger x and 3 when stepping to a smaller x, and
     * drawSprite mirrors the sprite for 3.
     */
    byte direction;

    /**
     * Facing restored by finishTurn and useSkill when the direction was temporarily 1 or 2.
     */
    byte savedDirection;

    /**
     * FIFO work queue for the breadth-first flood in computeMoveRange. It is empty whenever that
     * method returns.
     */
    private Vector pathQueue = new Vector();

    private PathNode currentNode;

    /**
     * Hit points removed by the current action, or hit points restored by an item; render also
     * shows it as the floating number.
     */
    public int damage;

    /**
     * Mana removed by an action or restored by an item. applyDamage only subtracts it when it is
     * positive.
     */
    public byte secondaryDamage;

    /**
     * Energy restored by an item, kept only for the state-8 floating number.
     */
    private short bonusDamage;

    static short expGain;

    static boolean skillActive = false;

    static boolean itemUsed = false;

    /**
     * Chosen before attack runs; when set, effect 1 replaces effect 0 as the damage step.
     */
    static boolean isCounter = false;
    static boolean isPositionRateEnabled;

    static int armyGold;

    static int goldGain;

    /**
     * Places the unit at a tile in idle state 5. Only monster-team units go on to load stats:
     * loadData fetches the record for unitType, fields are read in the file's fixed order, effect
     * 16 may adjust them, and then the maxima are recopied. Sprite and head images are loaded once
     * per id into shared caches. Any exception is printed, and the unit keeps whatever fields were
     * read before the failure.
     */
    BattleUnit(byte x, byte y, int unitType, byte dir, byte team)
    {
        this.tileX = x;
        this.tileY = y;
        this.type = (byte)unitType;
        this.direction = dir;
        this.team = team;
        this.state = 5;
        // Units of any other team leave here with only position, type, facing and state set; their
        // stats must come from elsewhere.
        if (team != teamMonster) {
            return;
        }
        byte type1 = this.type;
        BattleUnit unit = this;
        loadData(type1);
        DataInputStream reader = new DataInputStream(new ByteArrayInputStream(unit.rawData));
        try
        {
            unit.type = type1;
            unit.spriteId = reader.readByte();
            unit.headId = reader.readByte();
            unit.moveType = reader.readByte();
            unit.level = reader.readByte();
            unit.rank = reader.readByte();
            // The chained assignment sets the current value and its maximum from one read; the
            // same pattern applies to mana and energy.
            unit.hpMax = unit.hp = reader.readShort();
            unit.defense = reader.readShort();
            unit.manaMax = unit.mana = reader.readShort();
            unit.energyMax = unit.energy = reader.readShort();
            unit.speed = reader.readShort();
            unit.power = reader.readByte();
            unit.gold = reader.readShort();
            unit.flag = reader.readByte();
            unit.armor = reader.readShort();
            unit.agility = reader.readShort();
            unit.luck = reader.readShort();
            unit.cost = reader.readShort();
            unit.range = reader.readByte();
            unit.sight = reader.readByte();
            unit.drops = new short[4];
            unit.drops[0] = reader.readShort();
            unit.drops[1] = reader.readByte();
            unit.drops[2] = reader.readShort();
            unit.drops[3] = reader.readByte();
            unit.skills = new byte[8];
            unit.skills[0] = reader.readByte();
            unit.skills[1] = reader.readByte();
            unit.skills[2] = reader.readByte();
            unit.skills[3] = reader.readByte();
            unit.skills[4] = reader.readByte();
            unit.skills[5] = reader.readByte();
            unit.skills[6] = reader.readByte();
            unit.skills[7] = reader.readByte();
            // Effect 16 runs with no target and may change hp, mana or energy, so the maxima are
            // recopied afterwards to match the adjusted values.
            BattleCalc.applyEffect(16, unit, null);
            unit.hpMax = unit.hp;
            unit.manaMax = unit.mana;
            unit.energyMax = unit.energy;
            // The sprite file name joins spriteId and level / 6 with nothing between them. For
            // example, spriteId 3 at level 13 loads /npcSpx/32.sprite with /npcSpx/3.png.
            if (SpriteRegistry.sprites[unit.spriteId] == null) {
                SpriteRegistry.sprites[unit.spriteId] = new Sprite(new StringBuffer().append("/npcSpx/").append(unit.spriteId).append(unit.level / 6)
                        .append(".sprite").toString(), new StringBuffer().append("/npcSpx/").append(unit.spriteId).append(".png").toString());
            }
            if (GameScreen.heads[unit.headId] == null) {
                GameScreen.heads[unit.headId] = GameScreen.loadImage(new StringBuffer().append("/head/").append(unit.headId).append(".png")
                        .toString());
            }
            reader.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only type; every other field keeps its Java default.
     */
    BattleUnit(BattleUnit other)
    {
        this.type = other.type;
    }

    /**
     * Builds a unit from a Settings record: expToLevel grows 5 per rank from 65, and up to 4
     * skills are added, three unlocked by rank thresholds and one chosen by level when level
     * exceeds 5.
     */
    BattleUnit(Settings instanceData)
    {
        this.type = instanceData.type;
        this.spriteId = instanceData.spriteId;
        this.headId = instanceData.headId;
        this.moveType = instanceData.moveType;
        this.level = instanceData.level;
        this.rank = instanceData.rank;
        this.hpMax = this.hp = instanceData.hp;
        this.defense = instanceData.defense;
        this.manaMax = this.mana = instanceData.mana;
        this.energyMax = this.energy = instanceData.energy;
        this.speed = instanceData.speed;
        this.gold = instanceData.gold;
        this.armor = instanceData.armor;
        this.agility = instanceData.agility;
        this.luck = instanceData.luck;
        this.cost = instanceData.cost;
        this.range = instanceData.range;
        this.skill1 = instanceData.skill1;
        this.skill2 = instanceData.skill2;
        this.skill3 = instanceData.skill3;
        this.bonus1 = instanceData.bonus1;
        this.bonus2 = instanceData.bonus2;
        this.bonus3 = instanceData.bonus3;
        this.expValue = instanceData.expValue;
        this.expToLevel = 65 + 5 * this.rank;
        // Four slots cover the most that can be added below: three rank-gated skills and one
        // level-gated skill.
        this.skills = new byte[4];
        this.skillCount = 0;
        if ((this.rank >= instanceData.learnRank1) && (instanceData.learnSkill1 >= 0)) {
            this.skills[this.skillCount++] = instanceData.learnSkill1;
        }
        if ((this.rank >= instanceData.learnRank2) && (instanceData.learnSkill2 >= 0)) {
            this.skills[this.skillCount++] = instanceData.learnSkill2;
        }
        if ((this.rank >= instanceData.learnRank3) && (instanceData.learnSkill3 >= 0)) {
            this.skills[this.skillCount++] = instanceData.learnSkill3;
        }
        if (this.level > 5) {
            // Levels 6 to 11 get tierSkill1 and level 12 or higher gets tierSkill2; for example,
            // level 12 picks tierSkill2.
            this.skills[this.skillCount++] = this.level < 12 ? instanceData.tierSkill1 : instanceData.tierSkill2;
        }
        this.drop1 = instanceData.drop1;
        this.drop2 = instanceData.drop2;
        this.drop3 = instanceData.drop3;
    }

    /**
     * Reads the record for unitType from /bin/monster.bin. The file starts with a short that is
     * skipped and a short record size, followed by fixed-size records indexed by type. For
     * example, with a record size of 60, type 3 skips 180 bytes. Any exception is swallowed, which
     * leaves rawData unchanged.
     */
    private void loadData(int unitType)
    {
        DataInputStream reader = new DataInputStream(getClass().getResourceAsStream("/bin/monster.bin"));
        try
        {
            reader.readShort();
            short recordSize = reader.readShort();
            reader.skipBytes(unitType * recordSize);
            this.rawData = new byte[recordSize];
            reader.readFully(this.rawData, 0, this.rawData.length);
            reader.close();
        }
        catch (Exception e) {}
    }

    /**
     * Experience needed to level, set only by the Settings constructor as 65 + 5 * rank; for
     * example, rank 2 gives 75.
     */
    int expToLevel;

    /**
     * Runs once per frame. It ticks turnDelay, advances a walking unit and scrolls the camera,
     * draws the bar and then the pose and effect for the current state, and finally increments
     * frameCounter. Each walking frame moves 4 pixels, so a 24-pixel tile takes six frames.
     */
    final void render(Graphics g)
    {
        if (this.turnDelay > 0) {
            this.turnDelay--;
        }
        if (this.state == 4) {
            if (this.pathIndex < this.path.length) {
                if (this.path[this.pathIndex][0] > this.tileX) {
                    this.direction = (byte)4;
                    this.offsetX += 4;
                    // Once the unit is at the centre column of the screen, the camera moves at the
                    // unit's own 4 pixels per frame to keep it centred. Past the centre it moves 6
                    // pixels per frame to catch up.
                    if (this.tileX - BattleScreen.cameraCol == GameScreen.screenWidth / BattleScreen.tileWidth / 2) {
                        BattleScreen.cameraX += 4;
                    } else if (this.tileX - BattleScreen.cameraCol > GameScreen.screenWidth / BattleScreen.tileWidth / 2) {
                        BattleScreen.cameraX += 6;
                    }
                    // Clamps the camera so it never scrolls past the right edge of the map; the
                    // leftward branch clamps at 0 in the same way.
                    if (BattleScreen.cameraX > BattleScreen.mapCols * BattleScreen.tileWidth - GameScreen.screenWidth) {
                        BattleScreen.cameraX = BattleScreen.mapCols * BattleScreen.tileWidth - GameScreen.screenWidth;
                    }
                } else if (this.path[this.pathIndex][0] < this.tileX) {
                    this.direction = (byte)3;
                    this.offsetX -= 4;
                    if (this.tileX - BattleScreen.cameraCol == GameScreen.screenWidth / BattleScreen.tileWidth / 2) {
                        BattleScreen.cameraX -= 4;
                    } else if (this.tileX - BattleScreen.cameraCol < GameScreen.screenWidth / BattleScreen.tileWidth / 2) {
                        BattleScreen.cameraX -= 6;
                    }
                    if (BattleScreen.cameraX < 0) {
                        BattleScreen.cameraX = 0;
                    }
                }
                if (this.path[this.pathIndex][1] > this.tileY) {
                    this.offsetY += 4;
                    if (this.tileY - BattleScreen.cameraRow == GameScreen.screenHeight / BattleScreen.tileHeight / 2) {
                        BattleScreen.cameraY += 4;
                    } else if (this.tileY - BattleScreen.cameraRow > GameScreen.screenHeight / BattleScreen.tileHeight / 2) {
                        BattleScreen.cameraY += 6;
                    }
                    if (BattleScreen.cameraY > BattleScreen.mapRows * BattleScreen.tileHeight - GameScreen.screenHeight) {
                        BattleScreen.cameraY = BattleScreen.mapRows * BattleScreen.tileHeight - GameScreen.screenHeight;
                    }
                } else if (this.path[this.pathIndex][1] < this.tileY) {
                    this.offsetY -= 4;
                    if (this.tileY - BattleScreen.cameraRow == GameScreen.screenHeight / BattleScreen.tileHeight / 2) {
                        BattleScreen.cameraY -= 4;
                    } else if (this.tileY - BattleScreen.cameraRow < GameScreen.screenHeight / BattleScreen.tileHeight / 2) {
                        BattleScreen.cameraY -= 6;
                    }
                    if (BattleScreen.cameraY < 0) {
                        BattleScreen.cameraY = 0;
                    }
                }
                // When an offset reaches a full tile, the step is committed to the tile
                // coordinates, both offsets reset and the next path entry becomes the target.
                if ((this.offsetX == -BattleScreen.tileWidth) || (this.offsetX == BattleScreen.tileWidth) || (this.offsetY == -BattleScreen.tileHeight) || (this.offsetY == BattleScreen.tileWidth)) {
                    this.offsetX = 0;
                    this.offsetY = 0;
                    this.tileX = this.path[this.pathIndex][0];
                    this.tileY = this.path[this.pathIndex][1];
                    this.pathIndex++;
                }
            } else if (this.team == 0) {
                this.state = 5;
                this.finished = true;
            } else {
                int[] target = findBestTarget(BattleScreen.instance.units2);
                if (target[2] > 0) {
                    BattleScreen.instance.endTurnAction(target[0], target[1]);
                } else {
                    this.state = 3;
                }
            }
        } else {
            // Outside walking the offsets are forced to zero, so a step left unfinished cannot
            // shift later drawing.
            this.offsetX = 0;
            this.offsetY = 0;
        }
        // Draws bars[0] clipped to a 20 by 9 box near the top of the tile for every state except
        // dying.
        if (this.state != 7) {
            g.setClip(this.tileX * BattleScreen.tileWidth + 2 + this.offsetX, this.tileY * BattleScreen.tileHeight + 6 + this.offsetY, 20, 9);
            g.drawImage(GameScreen.bars[0], this.tileX * BattleScreen.tileWidth + 2 + this.offsetX, this.tileY * BattleScreen.tileHeight + 6 + this.offsetY, 20);
        }
        if (this.state == 1) {
            SpriteRegistry.sprites[this.spriteId].setFrame(2);
            SpriteRegistry.sprites[this.spriteId].setPart(this.frameCounter % SpriteRegistry.sprites[this.spriteId].getPartCount());
            drawSprite(g);
        } else if (this.state == 2) {
            // The frame index grows with level; for example, level 13 uses frame 2 + 2 = 4.
            SpriteRegistry.sprites[this.spriteId].setFrame(2 + this.level / 6);
            SpriteRegistry.sprites[this.spriteId].setPart(this.frameCounter % SpriteRegistry.sprites[this.spriteId].getPartCount());
            drawSprite(g);
        } else if (this.state == 3) {
            SpriteRegistry.sprites[this.spriteId].reset(0);
            SpriteRegistry.sprites[this.spriteId].setPart(0);
            drawSprite(g);
        } else if (this.state == 4) {
            SpriteRegistry.sprites[this.spriteId].setFrame(1);
            SpriteRegistry.sprites[this.spriteId].setPart(this.frameCounter % SpriteRegistry.sprites[this.spriteId].getPartCount());
            drawSprite(g);
        } else if (this.state == 5) {
            SpriteRegistry.sprites[this.spriteId].setFrame(0);
            SpriteRegistry.sprites[this.spriteId].setPart(this.frameCounter % SpriteRegistry.sprites[this.spriteId].getPartCount());
            drawSprite(g);
        } else if (this.state == 6) {
            SpriteRegistry.sprites[this.spriteId].reset(0);
            SpriteRegistry.sprites[this.spriteId].setPart(this.frameCounter % SpriteRegistry.sprites[this.spriteId].getPartCount());
            drawSprite(g);
            // While frameCounter is under BoardConfig.hitDuration the hit effect plays; afterwards
            // the damage number (or small marker when there is none) is drawn, with its animation
            // index derived from the frames elapsed since the effect ended.
            if (this.frameCounter < BoardConfig.hitDuration) {
                // Each translate is undone right after the paint so that later drawing in this
                // frame keeps the untranslated origin.
                g.translate(this.tileX * BattleScreen.tileWidth + this.offsetX + 2, this.tileY * BattleScreen.tileHeight + 19 + this.offsetY);
                GameScreen.beAttackSprite.setPart(this.frameCounter);
                GameScreen.beAttackSprite.paint(g);
                g.translate(-this.tileX * BattleScreen.tileWidth - this.offsetX - 2, -this.tileY * BattleScreen.tileHeight - 19 - this.offsetY);
            } else if (this.damage > 0) {
                // The number's animation index advances every second frame after the hit effect
                // ends; for example, with hitDuration 8 and frameCounter 12 it is (12 - 8) / 2 =
                // 2.
                GameScreen.drawNumber(this.damage, this.tileX * BattleScreen.tileWidth + this.offsetX + 12, this.tileY * BattleScreen.tileHeight - 5 + this.offsetY, GameScreen.bars[7], g, (this.frameCounter - BoardConfig.hitDuration) / 2);
            } else {
                GameScreen.drawSmallNumber(this.tileX * BattleScreen.tileWidth + this.offsetX + 5, this.tileY * BattleScreen.tileHeight - 5 + this.offsetY, GameScreen.bars[9], g, (this.frameCounter - BoardConfig.hitDuration) / 2);
            }
        } else if (this.state == 7) {
            // The death animation plays each part once and then draws nothing, and the bar is
            // already skipped for this state.
            if (this.frameCounter < GameScreen.deathSprite.getPartCount()) {
                g.translate(this.tileX * BattleScreen.tileWidth + this.offsetX, this.tileY * BattleScreen.tileHeight + 19 + this.offsetY);
                GameScreen.deathSprite.setPart(this.frameCounter);
                GameScreen.deathSprite.paint(g);
                g.translate(-this.tileX * BattleScreen.tileWidth - this.offsetX, -this.tileY * BattleScreen.tileHeight - 19 - this.offsetY);
            }
        } else if (this.state == 8) {
            SpriteRegistry.sprites[this.spriteId].setFrame(0);
            SpriteRegistry.sprites[this.spriteId].setPart(this.frameCounter % SpriteRegistry.sprites[this.spriteId].getPartCount());
            drawSprite(g);
            // The shared effect sprite plays for spriteCount frames. After that an item use shows
            // the hp amount or else the energy amount, and any other effect shows only positive hp
            // damage.
            if (this.frameCounter < SpriteRegistry.spriteCount) {
                g.translate(this.tileX * BattleScreen.tileWidth + this.offsetX, this.tileY * BattleScreen.tileHeight + 24 + this.offsetY);
                SpriteRegistry.currentSprite.setPart(this.frameCounter);
                SpriteRegistry.currentSprite.paint(g);
                g.translate(-this.tileX * BattleScreen.tileWidth - this.offsetX, -this.tileY * BattleScreen.tileHeight - 24 - this.offsetY);
            } else if (itemUsed) {
                if (this.damage > 0) {
                    GameScreen.drawNumber(this.damage, this.tileX * BattleScreen.tileWidth + this.offsetX + 12, this.tileY * BattleScreen.tileHeight - 5 + this.offsetY, GameScreen.bars[8], g, (this.frameCounter - SpriteRegistry.spriteCount) / 2);
                } else if (this.bonusDamage > 0) {
                    GameScreen.drawNumber(this.bonusDamage, this.tileX * BattleScreen.tileWidth + this.offsetX + 12, this.tileY * BattleScreen.tileHeight - 5 + this.offsetY, GameScreen.bars[8], g, (this.frameCounter - SpriteRegistry.spriteCount) / 2);
                } else if ((this.secondaryDamage > 0) && (this.damage > 0)) {
                    GameScreen.drawNumber(this.damage, this.tileX * BattleScreen.tileWidth + this.offsetX + 12, this.tileY * BattleScreen.tileHeight - 5 + this.offsetY - 12, GameScreen.bars[8], g, (this.frameCounter - SpriteRegistry.spriteCount) / 2);
                    GameScreen.drawNumber(this.secondaryDamage, this.tileX * BattleScreen.tileWidth + this.offsetX + 12, this.tileY * BattleScreen.tileHeight - 5 + this.offsetY, GameScreen.bars[8], g, (this.frameCounter - SpriteRegistry.spriteCount) / 2);
                }
            } else if (this.damage > 0) {
                GameScreen.drawNumber(this.damage, this.tileX * BattleScreen.tileWidth + this.offsetX + 12, this.tileY * BattleScreen.tileHeight - 5 + this.offsetY, GameScreen.bars[8], g, (this.frameCounter - SpriteRegistry.spriteCount) / 2);
            }
        } else if (this.state == 9) {
            SpriteRegistry.sprites[this.spriteId].reset(0);
            SpriteRegistry.sprites[this.spriteId].setPart(this.frameCounter % SpriteRegistry.sprites[this.spriteId].getPartCount());
            drawSprite(g);
            if (this.frameCounter < SpriteRegistry.spriteCount) {
                SpriteRegistry.currentSprite.setPart(this.frameCounter);
                // The effect is shifted 24 pixels right and its paint is bracketed by
                // applyTransform calls only when effectId is 0 or 4 and TileInfo.effectMirrored is
                // 1, the same pattern drawSprite uses for left-facing units.
                if (((GameData.tiles[skillId].effectId != 0) && (GameData.tiles[skillId].effectId != 4)) || (TileInfo.effectMirrored != 1)) {
                    g.translate(this.tileX * BattleScreen.tileWidth + this.offsetX, this.tileY * BattleScreen.tileHeight + 24 + this.offsetY);
                    SpriteRegistry.currentSprite.paint(g);
                    g.translate(-this.tileX * BattleScreen.tileWidth - this.offsetX, -this.tileY * BattleScreen.tileHeight - 24 - this.offsetY);
                } else {
                    g.translate(this.tileX * BattleScreen.tileWidth + this.offsetX + 24, this.tileY * BattleScreen.tileHeight + 24 + this.offsetY);
                    SpriteRegistry.currentSprite.applyTransform();
                    SpriteRegistry.currentSprite.paint(g);
                    SpriteRegistry.currentSprite.applyTransform();
                    g.translate(-this.tileX * BattleScreen.tileWidth - this.offsetX - 24, -this.tileY * BattleScreen.tileHeight - 24 - this.offsetY);
                }
            } else if ((this.damage <= 0) && (this.secondaryDamage <= 0)) {
                GameScreen.drawSmallNumber(this.tileX * BattleScreen.tileWidth + this.offsetX + 5, this.tileY * BattleScreen.tileHeight - 5 + this.offsetY, GameScreen.bars[9], g, (this.frameCounter - SpriteRegistry.spriteCount) / 2);
            } else {
                GameScreen.drawNumber(this.damage > 0 ? this.damage : (int)this.secondaryDamage, this.tileX * BattleScreen.tileWidth + this.offsetX + 12, this.tileY * BattleScreen.tileHeight - 5 + this.offsetY, GameScreen.bars[7], g, (this.frameCounter - SpriteRegistry.spriteCount) / 2);
            }
        }
        this.frameCounter++;
        // Wraps before overflow, so the modulo part lookups never see a negative counter.
        if (this.frameCounter == Integer.MAX_VALUE) {
            this.frameCounter = 0;
        }
    }

    /**
     * Draws the unit's sprite at its tile plus walking offset, anchored one tile below the tile's
     * top. Facing 3, or saved facing 3 while acting in states 1 or 2 with facing 1 or 2, draws it
     * shifted one tile right with the paint bracketed by applyTransform calls. The x position uses
     * a literal 24 as the tile width.
     */
    private void drawSprite(Graphics g)
    {
        if ((this.direction == 3) || ((this.savedDirection == 3) && ((this.direction == 1) || (this.direction == 2)) && ((this.state == 1) || (this.state == 2)))) {
            g.translate(this.tileX * 24 + 24 + this.offsetX, this.tileY * 24 + 24 + this.offsetY);
            SpriteRegistry.sprites[this.spriteId].applyTransform();
            SpriteRegistry.sprites[this.spriteId].paint(g);
            SpriteRegistry.sprites[this.spriteId].applyTransform();
            g.translate(-this.tileX * 24 - 24 - this.offsetX, -this.tileY * 24 - 24 - this.offsetY);
        } else {
            g.translate(this.tileX * 24 + this.offsetX, this.tileY * BattleScreen.tileHeight + BattleScreen.tileHeight + this.offsetY);
            SpriteRegistry.sprites[this.spriteId].paint(g);
            g.translate(-this.tileX * 24 - this.offsetX, -this.tileY * BattleScreen.tileHeight - BattleScreen.tileHeight - this.offsetY);
        }
    }

    /**
     * Scores every team-0 unit this unit can reach and returns {x, y, score} of the best one, with
     * the first unit kept on ties. Score = 10000 + 100*(100-|dx|) + 100*(100-|dy|); for example,
     * dx 1 and dy 0 give 29900. With no valid candidate the score stays at -5000, which render
     * treats as no target. scratchPoint must already exist from a tile-gathering call.
     */
    public final int[] findBestTarget(Vector candidates)
    {
        int[] best = new int[3];
        best[2] = -5000;
        Enumeration elements = candidates.elements();
        while (elements.hasMoreElements()) {
            BattleUnit unit = (BattleUnit)elements.nextElement();
            if (unit.team == 0 && this.canAttack(unit)) {
                int[] point = this.scratchPoint;
                point[2] = 10000 +
                        100 * (100 - Math.abs(this.tileX - unit.tileX)) + 100 * (100 - Math.abs(this.tileY - unit.tileY));
                if (this.scratchPoint[2] > best[2]) {
                    best[0] = unit.tileX;
                    best[1] = unit.tileY;
                    best[2] = this.scratchPoint[2];
                }
            }
        }
        return best;
    }

    /**
     * Starts a walk. The outer array is copied but its rows are shared with the caller. pathIndex
     * starts at 1, so entry 0 is taken as the unit's current tile, and state 4 makes render
     * consume the path.
     */
    final void setPath(int[][] path)
    {
        this.finished = false;
        this.path = new int[path.length][3];
        System.arraycopy(path, 0, this.path, 0, path.length);
        this.offsetX = 0;
        this.offsetY = 0;
        this.pathIndex = 1;
        this.state = 4;
    }

    /**
     * Breadth-first flood from the unit's tile. Cell [dy + range][dx + range] of the grid holds
     * the most moves left on reaching that tile, or -1 if it was never reached. A neighbour is
     * queued only when moveCost returns 1 and the new value beats the stored one. Because moves
     * fall by one per step from range, indexes stay inside the (2*range+1) square. For example,
     * with range 2 the tile two to the left ends with 0.
     */
    public final void computeMoveRange()
    {
        moveTiles.removeAllElements();
        int myX = this.tileX;
        int myY = this.tileY;
        int myRange = this.range;

        byte[][] tempData = new byte[(this.range << 1) + 1][(this.range << 1) + 1];

        for (int i = 0; i < tempData.length; i++)
            for (int j = 0; j < tempData[i].length; j++)
                tempData[i][j] = -1;

        this.currentNode = new PathNode(myX, myY, myRange);
        this.pathQueue.addElement(this.currentNode);
        tempData[myRange][myRange]= this.range;
        while (!this.pathQueue.isEmpty()) {
            this.currentNode = (PathNode) this.pathQueue.elementAt(0);
            // Nodes with no moves left are dequeued without being expanded, which bounds the
            // search.
            if (this.currentNode.moves > 0) {

//Search for displaying map-move range 手动查找地图移动范围
                if ((moveCost((this.currentNode.x - 1), this.currentNode.y) == 1) &&
                        ((this.currentNode.moves - 1) >
                                tempData[(this.currentNode.y - myY + myRange)]
                                [(this.currentNode.x - myX + myRange - 1)])) {
                    tempData[(this.currentNode.y - myY + myRange)]
                            [(this.currentNode.x - myX + myRange - 1)] = (byte) (this.currentNode.moves - 1);
                    this.pathQueue.addElement(new PathNode(this.currentNode.x - 1, this.currentNode.y,
                            this.currentNode.moves - 1));
                }


                if ((moveCost(this.currentNode.x + 1, this.currentNode.y) == 1) &&
                        ((this.currentNode.moves - 1) >
                                tempData[(this.currentNode.y - myY + myRange)]
                                [(this.currentNode.x - myX + myRange + 1)])) {
                    tempData[(this.currentNode.y - myY + myRange)]
                            [(this.currentNode.x - myX + myRange + 1)] = (byte) (this.currentNode.moves - 1);
                    this.pathQueue.addElement(new PathNode(this.currentNode.x + 1, this.currentNode.y,
                            this.currentNode.moves - 1));
                }


                if ((moveCost(this.currentNode.x, this.currentNode.y - 1) == 1) &&
                        ((this.currentNode.moves - 1) >
                                tempData[(this.currentNode.y - myY + myRange - 1)]
                                [(this.currentNode.x - myX + myRange)])) {
                    tempData[(this.currentNode.y - myY + myRange - 1)]
                            [(this.currentNode.x - myX + myRange)] = (byte) (this.currentNode.moves - 1);
                    this.pathQueue.addElement(new PathNode(this.currentNode.x, this.currentNode.y - 1,
                            this.currentNode.moves - 1));
                }


                if ((moveCost(this.currentNode.x, this.currentNode.y + 1) == 1) &&
                        ((this.currentNode.moves - 1) >
                                tempData[(this.currentNode.y - myY + myRange + 1)]
                                [(this.currentNode.x - myX + myRange)])) {
                    tempData[(this.currentNode.y - myY + myRange + 1)]
                            [(this.currentNode.x - myX + myRange)] = (byte) (this.currentNode.moves - 1);
                    this.pathQueue.addElement(new PathNode(this.currentNode.x, this.currentNode.y + 1,
                            this.currentNode.moves - 1));
                }
            }
            // The head is removed only after its neighbours are queued, so the queue runs in FIFO
            // order.
            this.pathQueue.removeElementAt(0);
        }
        //Create coordinate points on map for walkable terrain requires walking.
        //创建在地图上的可行走层坐标点
        for (int row = 0; row < tempData.length; ++row) {
            for (int col = 0; col < tempData[row].length; ++col) {
                if (tempData[row][col] >= 0) {
                    this.scratchPoint = new int[3];
                    this.scratchPoint[0] = this.tileX - this.range + col;
                    this.scratchPoint[1] = this.tileY - this.range + row;
                    this.scratchPoint[2] = tempData[row][col]; //moves
                    moveTiles.addElement(this.scratchPoint);
                }
            }
        }
    }

    /**
     * Returns 1000 for an unwalkable tile, or for a tile held by the team opposing the active unit
     * (not this unit), and 1 otherwise, so allies can be passed through. computeMoveRange treats
     * only 1 as passable.
     */
    public static int moveCost(int x, int y)
    {
        if (!BattleScreen.instance.isWalkable(x, y)) {
            return 1000;
        }
        else if ((tempTarget = BattleScreen.instance.findUnitAt(x, y)) != null) {
            if (BattleScreen.instance.activeUnit.team == teamMonster) {
                if (tempTarget.team == 0) {
                    return 1000;
                }
            }
            else if ((BattleScreen.instance.activeUnit.team == 0) && (tempTarget.team == teamMonster)) {
                return 1000;
            }
        }
        return 1;
    }

    /**
     * A dying unit (state 7) and a unit on the same team are never valid; otherwise reach is
     * decided by the moveType shape in canMoveTo.
     */
    public final boolean canAttack(BattleUnit target)
    {
        if (this.state == 7 || this.team == target.team) {
            return false;
        }
        else {
            return this.canMoveTo(target.tileX, target.tileY);
        }
    }


    /**
     * Collects walkable tiles within canMoveTo's reach from a 10 by 10 window, x from tileX-5 to
     * tileX+4. That covers the largest shape, which reaches 3 tiles. The returned list is the
     * shared scratchList.
     */
    public final Vector getAttackRangeTiles()
    {
        scratchList.removeAllElements();
        for (int x = this.tileX - 5; x < this.tileX + 5; x++) {
            for (int y = this.tileY - 5; y < this.tileY + 5; y++) {
                if (this.canMoveTo(x, y)) {
                    this.scratchPoint = new int[3];
                    this.scratchPoint[0] = x;
                    this.scratchPoint[1] = y;
                    scratchList.addElement(this.scratchPoint);
                }
            }
        }
        return scratchList;
    }


    /**
     * Same window as getAttackRangeTiles but filtered by inSkillRange; the largest skill reach of
     * 4 still fits inside it.
     */
    public final Vector getSkillRangeTiles()
    {
        scratchList.removeAllElements();
        for (int x = this.tileX - 5; x < this.tileX + 5; x++) {
            for (int y = this.tileY - 5; y < this.tileY + 5; y++) {
                if (this.inSkillRange(x, y)) {
                    this.scratchPoint = new int[3];
                    this.scratchPoint[0] = x;
                    this.scratchPoint[1] = y;
                    scratchList.addElement(this.scratchPoint);
                }
            }
        }
        return scratchList;
    }

    /**
     * Scans the surrounding 3 by 3 block and keeps the unit's own tile plus the four orthogonal
     * neighbours that are walkable.
     */
    public final Vector getAdjacentTiles()
    {
        scratchList.removeAllElements();
        for (int x = this.tileX - 1; x < this.tileX + 2; x++) {
            for (int y = this.tileY - 1; y < this.tileY + 2; y++) {
                if (this.isAdjacent(x, y)) {
                    this.scratchPoint = new int[3];
                    this.scratchPoint[0] = x;
                    this.scratchPoint[1] = y;
                    scratchList.addElement(this.scratchPoint);
                }
            }
        }
        return scratchList;
    }

    public final boolean canMoveTo(int x, int y)
    {
        if (!BattleScreen.instance.isWalkable(x, y)) {
            return false;
        }


        // moveType maps to one of four reach shapes; unknown types keep shape 0. Types 12 to 14
        // fall into the default branch with shape 3 still set.
        int moveMethod = 0;
        switch (this.moveType) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 7:
                moveMethod = 0;
                break;
            case 1:
                moveMethod = 3;
                break;
            case 3:
            case 5:
                moveMethod = 1;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                moveMethod = 2;
                break;
            case 12:
            case 13:
            case 14:
                moveMethod = 3;


            default:
                break;
        }


        // Shape 0 is the 8 surrounding tiles plus the unit's own. Shape 1 is straight lines up to
        // 2 tiles; for example, (0,2) passes but (1,1) fails because the product is 1. Shape 2 is
        // a diamond of Manhattan distance 3, and shape 3 is the orthogonal neighbours only.
        if (moveMethod == 0) {
            if (((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) <= 1) || (Math.abs(this.tileX - x) * Math.abs(
                    this.tileY - y) == 1)) {
                return true;
            }
        } else if (moveMethod == 1) {
            if (((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) <= 2) &&
                    (Math.abs(this.tileX - x) * Math.abs(this.tileY - y) == 0)) {
                return true;
            }
        } else if (moveMethod == 2) {
            if ((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) <= 3) {
                return true;
            }
        } else if (moveMethod == 3) {
            if ((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) <= 1) {
                return true;
            }
        }
        return false;

    }

    /**
     * The reach shape depends on the area of the currently selected skill. For example area
     * 3 or 4 gives the orthogonal neighbours plus the four diagonals; area above 11 matches
     * nothing.
     */
    public final boolean inSkillRange(int x, int y)
    {
        if (!BattleScreen.instance.isWalkable(x, y)) {
            return false;
        }
        else {
            // Area 0 is the unit's own tile, 1 and 2 add the orthogonal neighbours, 5 and 6 are
            // straight lines of 2, 7 is straight lines of 3, 8 and 9 form a diamond of 3, and 10
            // and 11 form a diamond of 4.
            if (GameData.tiles[skillId].area == 0) {
                if ((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) == 0) {
                    return true;
                }
            }
            else if (GameData.tiles[skillId].area <= 2) {
                if ((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) <= 1) {
                    return true;
                }
            }
            else {
                if (GameData.tiles[skillId].area <= 4) {
                    if ((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) <= 1) {
                        return true;
                    }
                    if (((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) == 2) &&
                            (Math.abs(this.tileX - x) * Math.abs(this.tileY - y) != 0)) {
                        return true;
                    }
                }
                else {
                    if (GameData.tiles[skillId].area <= 6) {
                        if (((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) <= 2) &&
                                (Math.abs(this.tileX - x) * Math.abs(this.tileY - y) == 0)) {
                            return true;
                        }
                    }
                    else {
                        if (GameData.tiles[skillId].area <= 7) {
                            if (((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) <= 3) &&
                                    (Math.abs(this.tileX - x) * Math.abs(this.tileY - y) == 0)) {
                                return true;
                            }
                        }
                        else {
                            if (GameData.tiles[skillId].area <= 9) {
                                if ((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) <= 3) {
                                    return true;
                                }
                            }
                            else {
                                if (GameData.tiles[skillId].area <= 11) {
                                    if ((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) <= 4) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * True for the unit's own tile and its four orthogonal neighbours, provided the tile is
     * walkable.
     */
    public final boolean isAdjacent(int x, int y)
    {
        if (!BattleScreen.instance.isWalkable(x, y)) {
            return false;
        }
        else {
            if ((Math.abs(this.tileX - x) + Math.abs(this.tileY - y)) <= 1) {
                return true;
            }
            return false;
        }
    }

    /**
     * Scans moveTiles from the last computeMoveRange and copies each unoccupied entry into the
     * result, so the last free tile in row-major order wins. When every tile is occupied, or the
     * list is empty, result[0] stays -1.
     */
    public static int[] findFreeTile()
    {
        int[] result;
        (result = new int[3])[0] = -1;
        Enumeration elements;
        if ((elements = moveTiles.elements()).hasMoreElements()) {
            do {
                Object element = elements.nextElement();
                int[] point;
                if (BattleScreen.instance.findUnitAt((point = (int[])element)[0], point[1]) == null) {
                    System.arraycopy(point, 0, result, 0, 3);
                }
            } while (elements.hasMoreElements());
        }

        return result;
    }

    /**
     * Resolution order matters. criticalChance is recomputed from effect 8 before the roll, and
     * without a critical a second hitChance roll still decides whether damage goes through. Only a failed
     * second roll zeroes damage and ends the turn with no stat loss.
     */
    public final void attack(BattleUnit target)
    {
        // Cleared so that finishTurn chooses the plain state-6 hit unless an effect sets it during
        // this attack.
        skillActive = false;
        // directionFactor is 15 when attacker and target face the same way, otherwise 10.
        directionFactor = (byte)(this.direction == target.direction ? 15 : 10);
        // A critical applies effect 3 with factor 15 and skips the hit roll. Otherwise effect 9
        // runs with factor 10 before rollHit, which is where the hit threshold is prepared.
        if (this.rollCritical(target)) {
            criticalFactor = (byte)15;
            BattleCalc.applyEffect(3, this, target);
        }
        else {
            criticalFactor = 10;
            BattleCalc.applyEffect(9, this, target);
            if (!rollHit()) {
                target.damage = 0;
                this.finishTurn(target);
                return;
            }
        }

        // Effect 4 always runs next, then either the counter variant (effect 1) or the normal
        // damage effect (effect 0), and only then is the damage subtracted.
        BattleCalc.applyEffect(4, this, target);
        if (isCounter) {
            BattleCalc.applyEffect(1, this, target);
        }
        else {
            BattleCalc.applyEffect(0, this, target);
        }
        applyDamage(target);
        this.finishTurn(target);
    }

    /**
     * On targetType 2 the skill applies effects 6 and 7 without any hit roll and puts the target in
     * state 8. Other target types roll like a normal attack and then add a type-specific effect.
     */
    public final void useSkill(BattleUnit target)
    {
        // The target-type-2 branch neither calls applyDamage nor finishTurn. Any stat change comes
        // from effects 6 and 7, and the states and facing are set here directly.
        if (GameData.tiles[skillId].targetType == 2) {
            BattleCalc.applyEffect(6, this, target);
            BattleCalc.applyEffect(7, this, target);
            target.state = 8;
            this.state = 5;
            target.frameCounter = 0;
            if ((this.direction == 1) || (this.direction == 2)) {
                this.direction = this.savedDirection;
            }
        }
        else {
            directionFactor = (byte)(this.direction == target.direction ? 15 : 10);
            if (this.rollCritical(target)) {
                criticalFactor = (byte)15;
                BattleCalc.applyEffect(3, this, target);
            }
            else {
                criticalFactor = 10;
                BattleCalc.applyEffect(9, this, target);
                if (!rollHit()) {
                    target.damage = 0;
                    this.finishTurn(target);
                    return;
                }
            }

            BattleCalc.applyEffect(4, this, target);
            BattleCalc.applyEffect(5, this, target);
            this.state = 5;
            // Target type 1 adds effect 2 and type 0 adds effect 19; any other type adds nothing
            // before the damage is applied.
            if (GameData.tiles[skillId].targetType == 1) {
                BattleCalc.applyEffect(2, this, target);
            }
            else if (GameData.tiles[skillId].targetType == 0) {
                BattleCalc.applyEffect(19, this, target);
            }
            applyDamage(target);
            this.finishTurn(target);
        }
    }

    /**
     * Applies the selected item to the unit, increasing hp, energy or mana depending on the
     * item record. The shown amount is clipped to what was actually restored; for example
     * hp 90/100 with amount 30 shows 10.
     */
    public static void applyItemEffect(BattleUnit unit)
    {
        // The item is the entry of ArmyScreen.visibleItems at index GameScreen.stage.
        SlotRecord item = (SlotRecord)ArmyScreen.visibleItems.elementAt(GameScreen.stage);
        unit.damage = 0;
        unit.secondaryDamage = 0;
        unit.bonusDamage = 0;
        // nameIndex up to 43 restores hp; 46 and 47 restore energy; 44, 45 and 48 restore mana; 49
        // and above change nothing. The three display fields are zeroed first so render shows only
        // this item's amount.
        if (GameData.equipment[item.itemId].nameIndex <= 43) {
            unit.damage = GameData.equipment[item.itemId].hpBonus;
            unit.hp += unit.damage;
            if (unit.hp > unit.hpMax) {
                unit.damage -= unit.hp - unit.hpMax;
                unit.hp = unit.hpMax;
            }
        }
        else if (GameData.equipment[item.itemId].nameIndex > 45 &&
                GameData.equipment[item.itemId].nameIndex != 48) {
            if (GameData.equipment[item.itemId].nameIndex <= 47) {
                unit.bonusDamage = GameData.equipment[item.itemId].energyBonus;
                unit.energy += unit.bonusDamage;
                if (unit.energy > unit.energyMax) {
                    unit.bonusDamage -= unit.energy - unit.energyMax;
                    unit.energy = unit.energyMax;
                }
            }
        }
        else {
            unit.secondaryDamage = GameData.equipment[item.itemId].manaBonus;
            unit.mana += unit.secondaryDamage;
            if (unit.mana > unit.manaMax) {
                unit.secondaryDamage -= unit.mana - unit.manaMax;
                unit.mana = unit.manaMax;
            }
        }
    }

    /**
     * Every hit removes at least 20 hp, and hp is clamped at 0. For example, damage 5 on 30 hp
     * leaves 10, and damage 40 on 30 hp leaves 0. Mana loses secondaryDamage only when it is
     * positive, and mana is also clamped at 0.
     */
    private static void applyDamage(BattleUnit unit)
    {
        unit.hp -= unit.damage < 20 ? 20 : unit.damage;
        unit.hp = unit.hp < 0 ? 0 : unit.hp;
        unit.mana -= unit.secondaryDamage <= 0 ? 0 : unit.secondaryDamage;
        unit.mana = unit.mana < 0 ? 0 : unit.mana;
    }


    private void finishTurn(BattleUnit target)
    {
        // The attacker returns to idle; a facing of 1 or 2, used during the action, is restored
        // from savedDirection.
        this.state = 5;
        // skillActive, set during effect resolution, picks the state-9 hit animation over the plain
        // state-6 one; frameCounter restarts so the effect plays from its first part.
        target.state = skillActive ? 9 : 6;
        target.frameCounter = 0;
        if ((this.direction == 1) || (this.direction == 2)) {
            this.direction = this.savedDirection;
        }
    }

    /**
     * Effect 8 sets criticalChance for this pairing before the roll; a roll at or below it is a
     * critical.
     */
    private boolean rollCritical(BattleUnit target)
    {
        BattleCalc.applyEffect(8, this, target);
        if (GameCanvas.randomInt(0, 100) <= criticalChance) {
            return true;
        }
        return false;
    }

    /**
     * Draws a value from GameCanvas.randomInt(0, 100); a strictly smaller value than hitChance is
     * a hit. For example, with hitChance 80 a roll of 79 hits and a roll of 80 misses.
     */
    private static boolean rollHit()
    {
        int roll = GameCanvas.randomInt(0, 100);
        if (roll < hitChance) {
            return true;
        }
        return false;
    }


}
