/*
 * Shared base for the game's screens: subclasses implement update, handleInput and render, while
 * the static state and helpers here hold the screen size, font, current Graphics, scene and
 * repaint flags, loaded images, sound players and save-slot loading. Every drawing helper draws
 * through the static graphics field and sets its own clip first, so graphics must be assigned
 * before any draw call and no caller can rely on the clip left behind. Screens switch through
 * setScene or enterScene, which raise repaint and layoutDirty; the draw methods that test repaint
 * redraw their static parts only while it is set. loadRecord rebuilds roster, inventory, map and
 * battle state from one saved record, and playSound keeps one lazily created MIDI player per sound
 * index.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// 游戏屏幕基类
abstract class GameScreen {
   /**
    * Owning canvas; loadRecord, drawCharacterCard, drawStatusBar and drawWindow reach the map
    * scene, battle screen and frame counter through it, so it must be set before those run.
    */
   static GameCanvas game;
   /**
    * Target of every drawing helper here; it must be set before any helper runs, and each helper
    * sets color and clip on it before drawing.
    */
   static Graphics graphics;
   /**
    * Current scene id, written by setScene and enterScene; drawCharacterCard adds its damage line
    * only while this is 22.
    */
   static byte scene;
   static byte mode;
   /**
    * Marquee offset shared by every drawText call that scrolls; each such call adds 3, so two
    * scrolling texts drawn in one frame advance it twice.
    */
   static int tick;
   static long seed;
   static int screenWidth; // 屏幕宽度
   static int screenHeight; // 屏幕高度
   static Font font;
   /**
    * Width of one sample character, used as the per-character width in the layout of drawText,
    * drawCharacterCard, drawStatusBar and drawSlotMenu.
    */
   static byte charWidth;
   static byte fontHeight;
   static boolean layoutDirty;
   /**
    * While false, drawBattleRow, drawTitle, drawStatusBar and drawSlotMenu skip their static
    * parts; drawSlotMenu clears it after a full draw and setScene and enterScene set it again.
    */
   static boolean repaint;
   public static byte unitType;
   public static byte flag;
   /**
    * Head image index that drawStatusBar shows while the map scene is current; set by enterScene.
    */
   public static int playerHead;
   public static int count;
   static int stage;
   /**
    * moveCursor keeps this as the first visible row of a list, between 0 and maxRow -
    * windowHeight.
    */
   static int scrollIndex; // 滚动索引
   static int counter;
   /**
    * Portrait cache indexed by head id; loadRecord replaces it with a fresh 32-slot array, so head
    * ids in a record must be below 32.
    */
   static Image[] heads;
   /**
    * panels[0] holds the four corner cells that drawPanel cuts out side by side, and panels[1] the
    * two 13-pixel soft-key rows that drawFooter uses.
    */
   static Image[] panels;
   /**
    * icons[4] holds the up and down arrow cells, 7 pixels tall each, drawn by drawWindow.
    */
   static Image[] icons;
   static Image[] frames;
   static Image[] bars;
   static Image[] digits;
   /**
    * Save-slot icon strip read by drawSlotMenu in 17 by 22 cells; enterScene drops it.
    */
   static Image menuItems;
   /**
    * Lazily loaded helper image; drawStatusBar and drawSlotMenu each load a different file into it
    * when it is null, and enterScene clears it so the next screen loads its own.
    */
   static Image tabImage;
   static Image image;
   static String message;
   /**
    * Effect sprites created by loadSprites and dropped by unloadSprites.
    */
   static Sprite beAttackSprite;
   static Sprite deathSprite;
   /**
    * When false, playSound returns at once without touching any player.
    */
   public static boolean soundEnabled;
   static byte lastSound;
   static byte unitFlag;
   static int frameCount;
   public static byte selectedIndex;
   public static byte selectedTab;
   public static Battle[] decorations;
   /**
    * Active event script; openMenu replaces it with a new one.
    */
   public static EventScript menu;
   static int idleTicks;
   static byte targetTab;
   static int visibleRows;
   static int lastMenuIndex;
   /**
    * Number of player slots, which bounds the sound indexes playSound accepts.
    */
   private static int maxChannels;
   /**
    * One cached player per sound index, created on first use by playSound.
    */
   private static Player[] players;
   /**
    * Index of the sound started by the last playSound call, or -1 when none; only that player is
    * closed on the next call.
    */
   private static int currentChannel;

   static {
       // Every layout computation here reads these two values, so the helpers lay out for a 240 by
       // 320 screen.
       screenWidth = 240;
       screenHeight = 320;
       // Font.getFont(0, 0, 8) asks for the system face, plain style, small size; every text
       // helper sets this font before drawing.
       GameScreen.font = Font.getFont(0, 0, 8);
       // Measured once from a single sample character; text widths are then estimated as character
       // count times this value.
       GameScreen.charWidth = (byte)GameScreen.font.charWidth('\u6b63');
       GameScreen.fontHeight = (byte)GameScreen.font.getHeight();
       GameScreen.layoutDirty = true;
       GameScreen.repaint = true;
       GameScreen.unitType = 0;
       GameScreen.flag = 0;
       GameScreen.message = null;
       GameScreen.lastSound = -1;
       GameScreen.menu = null;
       maxChannels = 14;
       // Sized from maxChannels, so maxChannels must be assigned before this line, as it is just
       // above.
       GameScreen.players = new Player[GameScreen.maxChannels];
       GameScreen.currentChannel = -1;
   }

   public GameScreen() {
   }

   // 更新游戏状态
   public abstract void update();

   // 加载精灵资源
   public static void loadSprites() {
       // Each effect sprite is built from a layout file and an image; unloadSprites releases both.
       beAttackSprite = new Sprite("/eventSpx/beAttack.sprite", "/eventSpx/beAttack.png");
       deathSprite = new Sprite("/eventSpx/death.sprite", "/eventSpx/death.png");
   }

   // 卸载精灵资源
   public static void unloadSprites() {
       // Clearing the references lets them be collected; loadSprites must run again before either
       // is drawn.
       beAttackSprite = null;
       deathSprite = null;
   }

   // 处理输入
   public abstract void handleInput(int key);

   // 渲染屏幕
   public abstract void render();

   // 设置场景
   public static void setScene(byte newScene) {
       // Raising both flags makes the next draw rebuild layout and redraw the static parts of the
       // new scene.
       GameScreen.scene = newScene;
       GameScreen.repaint = true;
       GameScreen.layoutDirty = true;
   }

   // 设置场景和参数
   public static void enterScene(byte newScene, int head, int stageId) {
       GameScreen.scene = newScene;
       GameScreen.playerHead = head;
       GameScreen.stage = stageId;
       // Unlike setScene, this also resets scrolling and drops menuItems and tabImage, so images
       // lazily loaded by the old scene are not reused by the new one.
       GameScreen.scrollIndex = 0;
       GameScreen.menuItems = null;
       GameScreen.tabImage = null;
       GameScreen.repaint = true;
       GameScreen.layoutDirty = true;
   }

   // 打开菜单
   public static void openMenu(int menuId) {
       // Any previous script is replaced without being closed.
       GameScreen.menu = new EventScript(menuId);
   }

   // 加载记录
   public static boolean loadRecord(int index) {
       // Reads save slot index from the record store and rebuilds game state from it; returns
       // false when the store is missing or empty, or when parsing throws. Fields are read
       // strictly in the order of the record's byte layout, so every read here must match how the
       // record was written.
       try {
           RecordStore store;
           // Opening with create set to false makes a missing store throw a RecordStoreException,
           // which the outer catch turns into false; an empty store is closed and also gives
           // false.
           if ((store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", false)).getNumRecords() == 0) {
               store.closeRecordStore();
               return false;
           }
           // Record ids start at 1, so slot 0 is record 1; the store is closed before parsing
           // since everything needed is now in data.
           final byte[] data = store.getRecord(index + 1);
           store.closeRecordStore();

           final ByteArrayInputStream input = new ByteArrayInputStream(data);
           final DataInputStream dataStream = new DataInputStream(input);
           boolean result = true;
           // Global state is replaced before parsing starts; if parsing later throws, whatever was
           // already assigned stays in place and only the return value reports the failure.
           ArmyScreen.player = new Camera();
           // Old portraits are released and a fresh 32-slot cache is made, filled below only for
           // battle units that need a head.
           GameScreen.heads = DataLoader.releaseImages(GameScreen.heads);
           GameScreen.heads = new Image[32];
           try {
               // Header order: unit type, seed, slot level, flag, last map, action state, player
               // stage, tile, scale, map id and gold.
               GameScreen.unitType = dataStream.readByte();
               GameScreen.seed = dataStream.readLong();
               SaveMenuScreen.slotLevels[index] = dataStream.readByte();
               GameScreen.flag = dataStream.readByte();
               MapLoader.lastMapId = dataStream.readShort();
               ArmyScreen.actionState = dataStream.readByte();
               ArmyScreen.player.stage = dataStream.readByte();
               ArmyScreen.player.tileIndex = dataStream.readShort();
               ArmyScreen.player.scale = dataStream.readByte();
               ArmyScreen.mapState.mapId = dataStream.readByte();
               BattleUnit.armyGold = dataStream.readInt();
               ArmyScreen.units3 = new Vector<Settings>();
               // The roster count is a signed byte, so at most 127 entries are read and a negative
               // count reads none; each entry is a fixed run of bytes and shorts.
               byte settingsCount = dataStream.readByte();

               for (int k = 0; k < settingsCount; ++k) {
                   final Settings mapObject = new Settings();
                   mapObject.type = dataStream.readByte();
                   mapObject.spriteId = dataStream.readByte();
                   mapObject.headId = dataStream.readByte();
                   mapObject.moveType = dataStream.readByte();
                   mapObject.level = dataStream.readByte();
                   mapObject.rank = dataStream.readByte();
                   mapObject.expValue = dataStream.readShort();
                   mapObject.hp = dataStream.readShort();
                   mapObject.defense = dataStream.readShort();
                   mapObject.mana = dataStream.readShort();
                   mapObject.energy = dataStream.readShort();
                   mapObject.speed = dataStream.readShort();
                   mapObject.gold = dataStream.readShort();
                   mapObject.armor = dataStream.readByte();
                   mapObject.agility = dataStream.readShort();
                   mapObject.luck = dataStream.readByte();
                   mapObject.cost = dataStream.readShort();
                   mapObject.range = dataStream.readByte();
                   mapObject.skill1 = dataStream.readByte();
                   mapObject.skill2 = dataStream.readByte();
                   mapObject.skill3 = dataStream.readByte();
                   mapObject.bonus1 = dataStream.readShort();
                   mapObject.bonus2 = dataStream.readShort();
                   mapObject.bonus3 = dataStream.readShort();
                   mapObject.learnSkill1 = dataStream.readByte();
                   mapObject.learnRank1 = dataStream.readByte();
                   mapObject.learnSkill2 = dataStream.readByte();
                   mapObject.learnRank2 = dataStream.readByte();
                   mapObject.learnSkill3 = dataStream.readByte();
                   mapObject.learnRank3 = dataStream.readByte();
                   mapObject.tierSkill1 = dataStream.readByte();
                   mapObject.tierSkill2 = dataStream.readByte();
                   mapObject.drop1 = dataStream.readByte();
                   mapObject.drop2 = dataStream.readByte();
                   mapObject.drop3 = dataStream.readByte();
                   ArmyScreen.units3.addElement(mapObject);
               }

               // An existing inventory Vector is emptied and refilled, so the same object is kept.
               if (ArmyScreen.inventory == null) {
                   ArmyScreen.inventory = new Vector<SlotRecord>();
               } else {
                   ArmyScreen.inventory.removeAllElements();
               }
               // The slot count is a signed short; a negative value reads nothing.
               final short slotCount = dataStream.readShort();

               for (int l = 0; l < slotCount; ++l) {
                   final SlotRecord slotObj = new SlotRecord();
                   slotObj.itemId = dataStream.readShort();
                   slotObj.count = dataStream.readByte();
                   slotObj.slot = dataStream.readByte();
                   ArmyScreen.inventory.addElement(slotObj);
               }
               // loadMap runs between reading the position and the actor tables; the saved tile
               // index is kept aside and written back afterwards, so whatever loadMap sets there
               // is replaced by the saved value.
               final short tileIndex = ArmyScreen.player.tileIndex;
               game.mapScene.loadMap(ArmyScreen.mapState.mapId);

               ArmyScreen.player.tileIndex = tileIndex;

               // Actor tables are read with their current lengths, so the record layout depends on
               // those array sizes; a size change shifts every later read.
               for (int k = 0; k < Actor.visible.length; ++k) {
                   Actor.visible[k] = dataStream.readBoolean();
               }

               for (int k = 0; k < Actor.offsets.length; ++k) {
                   Actor.offsets[k] = dataStream.readShort();
               }

               for (int k = 0; k < Actor.tiles.length; ++k) {
                   Actor.tiles[k] = dataStream.readByte();
               }
               ArmyScreen.eventId = dataStream.readByte();
               // actionState from the header decides whether a battle section follows; when it is
               // 0 the record ends after the event id.
               if (ArmyScreen.actionState != 0) {
                   // A restored battle always resumes on the player's turn.
                   BattleScreen.ownTurn = true;
                   game.battleScreen.playerTurn = true;
                   game.battleScreen.round = dataStream.readInt();
                   game.battleScreen.cursorCol = dataStream.readInt();
                   game.battleScreen.cursorRow = dataStream.readInt();
                   final int unitCount = dataStream.readInt();
                   // Restored units are appended to any units already in the battle list.
                   if (game.battleScreen.units2 == null) {
                       game.battleScreen.units2 = new Vector();
                   }

                   for (int k = 0; k < unitCount; ++k) {
                       final byte x = dataStream.readByte();
                       final byte y = dataStream.readByte();
                       final int type = dataStream.readInt();
                       final byte direction = dataStream.readByte();
                       final byte team = dataStream.readByte();
                       final BattleUnit unit = new BattleUnit(x, y, type, direction, team);
                       unit.state = dataStream.readInt();
                       // Monsters store only hp, energy and mana, in that order; every other team
                       // stores the full stat block below.
                       if (team != BattleUnit.teamMonster) {
                           unit.spriteId = dataStream.readByte();
                           unit.headId = dataStream.readByte();
                           unit.moveType = dataStream.readByte();
                           unit.level = dataStream.readByte();
                           unit.rank = dataStream.readByte();
                           unit.hp = dataStream.readShort();
                           unit.hpMax = dataStream.readShort();
                           unit.defense = dataStream.readShort();
                           unit.mana = dataStream.readShort();
                           unit.manaMax = dataStream.readShort();
                           unit.energy = dataStream.readShort();
                           unit.energyMax = dataStream.readShort();
                           unit.speed = dataStream.readShort();
                           unit.power = dataStream.readByte();
                           unit.gold = dataStream.readShort();
                           unit.flag = dataStream.readByte();
                           unit.armor = dataStream.readShort();
                           unit.agility = dataStream.readShort();
                           unit.luck = dataStream.readShort();
                           unit.cost = dataStream.readShort();
                           unit.range = dataStream.readByte();
                           unit.skill1 = dataStream.readByte();
                           unit.skill2 = dataStream.readByte();
                           unit.skill3 = dataStream.readByte();
                           unit.bonus1 = dataStream.readShort();
                           unit.bonus2 = dataStream.readShort();
                           unit.bonus3 = dataStream.readShort();
                           unit.drop1 = dataStream.readByte();
                           unit.drop2 = dataStream.readByte();
                           unit.drop3 = dataStream.readByte();
                           unit.expValue = dataStream.readInt();
                           // The experience for the next level grows 5 per rank; for example,
                           // rank 3 needs 65 + 15 = 80.
                           unit.expToLevel = 65 + 5 * unit.rank;
                           // Four skill slots are always allocated and read, followed by the count
                           // in use.
                           unit.skills = new byte[4];

                           for (int skillIndex = 0; skillIndex < unit.skills.length; ++skillIndex) {
                               unit.skills[skillIndex] = dataStream.readByte();
                           }
                           unit.skillCount = dataStream.readByte();
                           // The sprite is built only when its registry slot is empty. The layout
                           // file name joins spriteId and level / 6 with no separator: spriteId 3
                           // at level 13 gives /npcSpx/32.sprite with image /npcSpx/3.png.
                           if (SpriteRegistry.sprites[unit.spriteId] == null) {
                               SpriteRegistry.sprites[unit.spriteId] = new Sprite(new StringBuffer().append("/npcSpx/").append(unit.spriteId).append(unit.level / 6).append(".sprite").toString(), new StringBuffer().append("/npcSpx/").append(unit.spriteId).append(".png").toString());
                           }
                           // Each portrait is loaded once per head id; an id of 32 or more throws
                           // and the load reports false.
                           if (GameScreen.heads[unit.headId] == null) {
                               GameScreen.heads[unit.headId] = loadImage(new StringBuffer().append("/head/").append(unit.headId).append(".png").toString());
                           }
                       } else {
                           unit.hp = dataStream.readShort();
                           unit.energy = dataStream.readShort();
                           unit.mana = dataStream.readShort();
                       }
                       game.battleScreen.units2.addElement(unit);
                   }
                   result = true;
               } else {
                   result = true;
               }
           } catch (Exception e) {
               // Any exception while parsing, such as running past the end of data or an
               // out-of-range index, is printed and reported as false.
               e.printStackTrace();
               result = false;
           }
           return result;
       } catch (RecordStoreException recordStoreException) {
           return false;
       }
   }

   // 移动光标
   public static int moveCursor(int direction, int maxRow, int windowHeight, int cursorY) {
       // Moves a list cursor one row with wrap-around and keeps scrollIndex, the first visible
       // row, so the cursor stays inside a window of windowHeight rows; returns the new cursor and
       // changes scrollIndex as a side effect. Each case group's three codes select up or down;
       // any other direction, or maxRow of 0, returns cursorY unchanged.
       switch(direction) {
         case 0, -3, -1:
           if (maxRow > 0) {
               // Adding maxRow before subtracting keeps the result non-negative: with maxRow 5,
               // cursor 0 wraps to 4.
               cursorY = (cursorY + maxRow - 1) % maxRow;
               if (cursorY == 0) {
                   GameScreen.scrollIndex = 0;
               } else if (cursorY == maxRow - 1) {
                   // Reaching the last row jumps the window to the bottom: maxRow 8 and
                   // windowHeight 3 give scrollIndex 5, and a list shorter than the window keeps
                   // 0. The byte cast limits this to differences that fit in a byte.
                   GameScreen.scrollIndex = (byte)(maxRow - windowHeight);
                   if (maxRow < windowHeight) {
                       GameScreen.scrollIndex = 0;
                   }
               } else if (cursorY == ((windowHeight < 3) ? (GameScreen.scrollIndex - 1) : GameScreen.scrollIndex) && GameScreen.scrollIndex > 0) {
                   --GameScreen.scrollIndex;
               }
           }
           break;

         case -4, -2, 1:
           if (maxRow > 0) {
               cursorY = (cursorY + 1) % maxRow;
               if (cursorY == maxRow - 1) {
                   GameScreen.scrollIndex = (byte)(maxRow - windowHeight);
                   if (maxRow < windowHeight) {
                       GameScreen.scrollIndex = 0;
                   }
               } else if (cursorY == 0) {
                   GameScreen.scrollIndex = 0;
               } else if (cursorY > windowHeight - 2 && GameScreen.scrollIndex < maxRow - windowHeight) {
                   ++GameScreen.scrollIndex;
               }
           }
           break;

         default:
       }
       return cursorY;
   }

   /**
    * Draws scale entries cut from a vertical strip in headImage, each on its own panel, with the
    * entry at index highlighted; it runs only while repaint is set.
    */
   public final void drawBattleRow(Image backgroundImage, Image headImage, int index, int x, int y, int mode, int anchor, int scale) {
       if (GameScreen.repaint) {
           int width = headImage.getWidth();
           int totalHeight = headImage.getHeight();
           // The two divisions turn the image height into the row step used below: a 260-pixel
           // strip gives 260 / 13 = 20 and then 260 / 20 = 13.
           int frameHeight = totalHeight / 13;
           frameHeight = totalHeight / frameHeight;
           for (int i = 0; i < scale; ++i) {
               // factor is 0 for the entry at index and 1 for every other: distance 0 gives 0 / -1
               // = 0, distance 1 gives 10 / 9 = 1, distance 2 gives 20 / 19 = 1. It picks the
               // panel fill and, when bit 16 of mode is set, lifts only the highlighted entry 12
               // pixels.
               int factor = Math.abs(i - index) * 10 / (10 * Math.abs(i - index) - 1);
               // The low 16 bits of mode choose the layout: 0 lays entries in a row stepping width
               // + 14 pixels, 1 stacks them stepping 26 pixels down.
               drawPanel(backgroundImage, 940957 * factor + 15055435 * (1 - factor), x + i * (width + 14) * (1 - (mode & 0xFFFF)), y + i * 26 * (mode & 0xFFFF) - 12 * ((mode & 0x10000) >> 16) * (1 - factor), width, frameHeight);
               // Entry i shows strip row i, cut at srcY i * frameHeight and placed 7 and 6 pixels
               // inside its panel.
               drawImageClipped(headImage, x + 7 + i * (width + 14) * (1 - (mode & 0xFFFF)), y + 6 + i * 26 * (mode & 0xFFFF) - 12 * ((mode & 0x10000) >> 16) * (1 - factor), 240, frameHeight, 0, (0 + i) * frameHeight);
           }
       }
   }

   /**
    * Draws a framed box whose outer footprint is width + 14 by height + 11 at x, y: an optional
    * inset fill, three nested one-pixel outlines, then the four corner cells of panelImage. A
    * negative fillColor skips the fill; width 20 and height 10 give a 34 by 21 frame.
    */
   public final void drawPanel(Image panelImage, int fillColor, int x, int y, int width, int height) {
       if (fillColor >= 0) {
           fillOrDrawRect(true, fillColor, x + 3, y + 3, width + 8, height + 5);
       }
       fillOrDrawRect(false, 3688235, x + 2, y, width + 10, height + 11);
       fillOrDrawRect(false, 16777215, x + 1, y + 1, width + 12, height + 9);
       fillOrDrawRect(false, 3688235, x, y + 2, width + 14, height + 7);
       // panelImage is split into four equal cells side by side, placed below as top-left,
       // top-right, bottom-left and bottom-right by srcX offsets of 0 to 3 cells.
       final int cornerWidth = panelImage.getWidth() / 4;
       final int cornerHeight = panelImage.getHeight();

       drawImageClipped(panelImage, x, y, cornerWidth, cornerHeight, 0, 0);
       drawImageClipped(panelImage, x + width + 14 - cornerWidth, y, cornerWidth, cornerHeight, cornerWidth, 0);
       drawImageClipped(panelImage, x, y + height + 11 - cornerHeight, cornerWidth, cornerHeight, cornerWidth * 2, 0);
       drawImageClipped(panelImage, x + width + 14 - cornerWidth, y + height + 11 - cornerHeight, cornerWidth, cornerHeight, cornerWidth * 3, 0);
   }

   public final void drawBox(int y, int width, int height) {
       // Rounded box flush with the left edge: filled first, then outlined in a second color so
       // the outline sits on top.
       fillOrDrawRoundRect(true, 8768404, 0, y, width, height);
       fillOrDrawRoundRect(false, 1457473, 0, y, width, height);
   }

   /**
    * Centers a one-line panel and its text on screen: the panel top at (screenHeight - fontHeight
    * - 10) / 2 with footprint fontHeight + 11 puts the text at (screenHeight - fontHeight) / 2
    * inside it; anchor 17 is HCENTER | TOP.
    */
   public final void drawTitle(String title) {
       if (GameScreen.repaint) {
           drawPanel(GameScreen.panels[0], 940957, 0, (GameScreen.screenHeight - GameScreen.fontHeight - 10) / 2, GameScreen.screenWidth - 14, GameScreen.fontHeight);
           drawString(title, 16777215, GameScreen.screenWidth / 2, (GameScreen.screenHeight - GameScreen.fontHeight) / 2, 17);
       }
   }

   public final void drawCharacterCard(BattleUnit combatant) { // 战斗角色信息框
       // Expects team 0 or 1: team 0 puts the card at the bottom with the portrait on the left,
       // team 1 at the top with the portrait on the right. A null combatant draws nothing.
       if (combatant != null) {
           int statLines = 3;
           // With three stat lines and fontHeight 16 the card is 15 + 3 * 26 = 93 tall, so team 0
           // sits at y 320 - 93 = 227; team 1's panel is drawn 10 pixels shorter.
           final int panelHeight = 15 + statLines * (GameScreen.fontHeight + 10);
           drawPanel(GameScreen.panels[0], 38834, 0, (GameScreen.screenHeight - panelHeight) * (1 - combatant.team), GameScreen.screenWidth - 14, panelHeight - 10 * combatant.team - 11);
           final int yOffset = (GameScreen.screenHeight - panelHeight) * (1 - combatant.team);
           drawHead(combatant.headId, 6 + combatant.team * (GameScreen.screenWidth - 86), yOffset + 10);
           // Descriptions are indexed by type plus 11 per team, so each team reads its own block
           // of 11 entries.
           drawString(GameData.descriptions[combatant.type + combatant.team * 11], 16777215, 41 + combatant.team * (GameScreen.screenWidth - 90), yOffset + 60, 17);
           // Labels start at x 84 for team 0 and 6 for team 1; the level text sits 6 pixels
           // further right.
           final int statLabelX = (combatant.team == 0) ? 84 : (84 - combatant.team * 78);
           // The strip behind the level line is ten characters wide, capped at screenWidth - 90.
           fillOrDrawRoundRect(true, 940957, statLabelX, yOffset + 5, (10 * GameScreen.charWidth < GameScreen.screenWidth - 90) ? (10 * GameScreen.charWidth) : (GameScreen.screenWidth - 90), GameScreen.fontHeight);
           drawString(new StringBuffer().append(GameData.titles[combatant.level]).append("    Lv.").append(combatant.rank).toString(), 16777215, 90 - combatant.team * 78, yOffset + 5, 0);
           final int barGap = GameScreen.screenWidth - 92;
           drawString(GameData.hints[0], 734012, statLabelX, yOffset + GameScreen.fontHeight + 5 + 7, 0);
           drawString(GameData.hints[1], 734012, statLabelX, yOffset + (GameScreen.fontHeight << 1) + 5 + 7, 0);
           drawString(GameData.hints[2], 734012, statLabelX + barGap / 2, yOffset + (GameScreen.fontHeight << 1) + 5 + 7, 0);
           // Only in scene 22 is a fourth line drawn with the unit's damage, with a different
           // label for each team.
           if (GameScreen.scene == 22) {
               if (combatant.team == 0) {
                   drawOutlinedString(new StringBuffer().append("\u653b\u64ca\u50b7\u5bb3: ").append(combatant.damage).toString(), 1343416, 16777215, statLabelX, yOffset + GameScreen.fontHeight * 3 + 5 + 7, 0, GameScreen.graphics);
               } else {
                   drawOutlinedString(new StringBuffer().append("\u53cd\u64ca\u50b7\u5bb3: ").append(combatant.damage).toString(), 1343416, 16777215, statLabelX, yOffset + GameScreen.fontHeight * 3 + 5 + 7, 0, GameScreen.graphics);
               }
           }
           // Bars start two characters right of the labels; HP spans half of barGap (74 pixels at
           // width 240), while mana and energy share the next row, each shortened by 10 plus two
           // characters.
           final int barX = (combatant.team == 0) ? (88 + 2 * GameScreen.charWidth) : (10 + 2 * GameScreen.charWidth);
           game.mapScene.drawBar(barX, yOffset + (GameScreen.fontHeight << 1) + 3, barGap / 2, combatant.hp, combatant.hpMax, 14044433);// HP
           game.mapScene.drawBar(barX, yOffset + GameScreen.fontHeight * 3 + 3, barGap / 2 - 10 - 2 * GameScreen.charWidth, combatant.mana, combatant.manaMax, 5953818);
           game.mapScene.drawBar(barX + 4 + barGap / 2, yOffset + GameScreen.fontHeight * 3 + 3, barGap / 2 - 10 - 2 * GameScreen.charWidth, combatant.energy, combatant.energyMax, 8591037);
       }
   }

   /**
    * A 56 by 37 panel has a 70 by 48 footprint, exactly the area the portrait is clipped to, so
    * the portrait covers the panel.
    */
   final void drawHead(int headId, int x, int y) {
       drawPanel(GameScreen.panels[0], 940957, x, y, 56, 37);
       drawImageClipped(GameScreen.heads[headId], x, y, 70, 48, 0, 0);
   }

   /**
    * Redraws the background, two panels, portrait, name and level only while repaint is set; the
    * two small arrows beside the name are drawn on every call so they keep animating. combatant is
    * read for name and level even on the map scene, so it must not be null.
    */
   public final void drawStatusBar(BattleUnit combatant) {
       if (GameScreen.repaint) {
           game.mapScene.drawBackground();
           drawPanel(GameScreen.panels[0], 15055435, 8, 31, GameScreen.screenWidth - 14 - 16, 57);
           drawPanel(GameScreen.panels[0], 6665924, 8, 101, GameScreen.screenWidth - 14 - 16, GameScreen.screenHeight - 133);
           // On the map scene the player's head from enterScene is shown instead of the
           // combatant's.
           if (GameScreen.game.currentScreen == GameScreen.game.mapScene) {
               drawHead(GameScreen.playerHead, 13, 45);
           } else {
               drawHead(combatant.headId, 13, 45);
           }
           drawString(GameData.descriptions[combatant.type], 734012, 144, 93 - 2 * GameScreen.fontHeight - 2, 17);
           // With charWidth above 18 the level strip is seven characters minus 7 wide, otherwise
           // eight characters; in both cases the title is placed four characters before the
           // strip's end.
           if (GameScreen.charWidth > 18) {
               fillOrDrawRect(true, 16777215, 94, 93 - GameScreen.fontHeight, 7 * GameScreen.charWidth - 7, GameScreen.fontHeight);
               drawString(new StringBuffer().append("Lv. ").append(combatant.rank).toString(), 734012, 96, 93 - GameScreen.fontHeight, 0);
               drawString(GameData.titles[combatant.level], 734012, 94 + 7 * GameScreen.charWidth - 7 - 4 * GameScreen.charWidth, 93 - GameScreen.fontHeight, 0);
           } else {
               fillOrDrawRect(true, 16777215, 94, 93 - GameScreen.fontHeight, 8 * GameScreen.charWidth, GameScreen.fontHeight);
               drawString(new StringBuffer().append("Lv. ").append(combatant.rank).toString(), 734012, 96, 93 - GameScreen.fontHeight, 0);
               drawString(GameData.titles[combatant.level], 734012, 94 + 8 * GameScreen.charWidth - 4 * GameScreen.charWidth, 93 - GameScreen.fontHeight, 0);
           }
           // Loaded only when no image is held here; enterScene clears it.
           if (GameScreen.tabImage == null) {
               GameScreen.tabImage = loadImage("/sct/sr.png");
           }
       }
       // Vertically centers the 9-pixel arrows on the name line.
       final int ty = 93 - 2 * GameScreen.fontHeight - 2 + (GameScreen.fontHeight - 9) / 2;
       fillOrDrawRect(true, 15055435, 144 - 3 * GameScreen.charWidth - 2, ty, 10, 9);
       fillOrDrawRect(true, 15055435, 144 + 3 * GameScreen.charWidth - 8, ty, 10, 9);
       // frameCount / 3 % 2 toggles between 0 and 1 every three frames, shifting each arrow one
       // pixel outward; the rectangles above erase the previous position first.
       drawImageClipped(GameScreen.tabImage, 144 - 3 * GameScreen.charWidth - game.frameCount / 3 % 2, ty, 6, 9, 0, 0);
       drawImageClipped(GameScreen.tabImage, 144 + 3 * GameScreen.charWidth - 6 + game.frameCount / 3 % 2, ty, 6, 9, 6, 0);
   }

   /**
    * Draws soft-key labels from panels[1]: the left one from the top 13-pixel row when frame is
    * true, and the right one from the second row unless frame is true and alignment is positive.
    * Frame false gives right only, frame with alignment 1 left only, frame with 0 both.
    */
   public static void drawFooter(int alignment, boolean frame) {
       if (frame) {
           drawImageClipped(GameScreen.panels[1], 6, GameScreen.screenHeight - 20, 50, 13, 0, 0);
           if (alignment > 0) {
               return;
           }
       }
       drawImageClipped(GameScreen.panels[1], GameScreen.screenWidth - 31, GameScreen.screenHeight - 20, 50, 13, 0, 13);
   }

   /**
    * Maps type 0, 1 and 2 to right only, left only and both labels; any other type draws nothing.
    */
   public final void drawTab(int type, int flag) {
       if (type == 0) {
           drawFooter(0, false);
       } else if (type == 1) {
           drawFooter(1, true);
       } else if (type == 2) {
           drawFooter(0, true);
       }
   }

   /**
    * Draws a selector bar 100 pixels above the bottom with bobbing arrows above and below it, and
    * the frameIndex-th 13-pixel label from windowImage centered in it.
    */
   public final void drawWindow(Image windowImage, int frameIndex) {
       final int arrowY = GameScreen.screenHeight - 100;
       // The arrows move one pixel away from the bar on alternate three-frame spans, using the top
       // and bottom 7-pixel halves of icons[4].
       drawImageClipped(GameScreen.icons[4], (GameScreen.screenWidth - 10) / 2, GameScreen.screenHeight - 110 - 7 - game.frameCount / 3 % 2, 10, 7, 0, 0);
       drawImageClipped(GameScreen.icons[4], (GameScreen.screenWidth - 10) / 2, GameScreen.screenHeight - 64 + game.frameCount / 3 % 2, 10, 7, 0, 7);
       drawPanel(GameScreen.panels[0], 940957, 0, arrowY, GameScreen.screenWidth - 14, 13);
       final int labelWidth = windowImage.getWidth();
       drawImageClipped(windowImage, (GameScreen.screenWidth - labelWidth) / 2, arrowY + 5, labelWidth, 13, 0, frameIndex * 13);
   }

   final void drawText(String text, int color, int x, int y, int width) {
       GameScreen.graphics.setColor(color);
       // Text fits when its length times charWidth is within width; it is then centered, otherwise
       // it scrolls right to left inside a clip one line tall.
       if (text.length() <= width / GameScreen.charWidth) {
           drawString(text, color, x + width / 2, y, 17);
       } else {
           GameScreen.graphics.setClip(x, y, width, GameScreen.fontHeight);
           // Each call advances tick by 3, and x wraps with a period of width plus text width:
           // width 100 and ten 12-pixel characters give a 220-pixel cycle that starts at the right
           // edge and ends with the text just past the left edge.
           GameScreen.tick += 3;
           GameScreen.graphics.drawString(text, x + width - GameScreen.tick % (width + text.length() * GameScreen.charWidth), y, 0);
       }
   }

   /**
    * Draws three save slots. A negative slotFlags entry marks an empty slot. menuItems must
    * already hold the 17x22 slot icons, since only tabImage is loaded here.
    */
   public final void drawSlotMenu(int selectedIndex) {
       if (GameScreen.repaint) {
           ArmyScreen.prepareMenu(2);
           if (GameScreen.tabImage == null) {
               // layoutDirty is cleared only when the image is first loaded here.
               GameScreen.tabImage = loadImage("/sct/t.png");
               GameScreen.layoutDirty = false;
           }
           final int panelWidth = 115;
           // panelWidth serves as the height of the outer box, centered vertically; the three slot
           // rows follow 6 pixels below its top, 37 pixels apart.
           int panelY = (GameScreen.screenHeight - panelWidth) / 2;
           drawPanel(GameScreen.panels[0], 38834, 0, panelY, GameScreen.screenWidth - 14, panelWidth);
           panelY += 6;
           for (int i = 0; i < 3; ++i) {
               // Centers a text line within the 35-pixel slot footprint.
               final int textOffset = (35 - GameScreen.fontHeight) / 2;
               final int fillColor = (i == selectedIndex) ? 15055435 : 940957;
               drawPanel(GameScreen.panels[0], fillColor, 10, panelY, GameScreen.screenWidth - 34, 24);
               if (SaveMenuScreen.slotFlags[i] < 0) {
                   drawString("\u7121", 16777215, GameScreen.screenWidth / 2, panelY + textOffset, 17);
               } else {
                   drawImageClipped(GameScreen.menuItems, 24, panelY + 5, 17, 22, i * 17, 0);
                   drawString(GameData.loreTexts[SaveMenuScreen.slotFlags[i]], 0, 47, panelY + textOffset, 0);
                   // Times are counted in ticks of 25 per second: 90000 ticks is 3600 seconds and
                   // shows as 01:00:00. Each part is taken modulo 60 and padded to two digits
                   // below.
                   final int hours = (int)SaveMenuScreen.slotTimes[i] / 25 / 60 / 60 % 60;
                   final int minutes = (int)SaveMenuScreen.slotTimes[i] / 25 / 60 % 60;
                   final int seconds = (int)SaveMenuScreen.slotTimes[i] / 25 % 60;
                   String timeText = new StringBuffer().append((hours > 9) ? new StringBuffer().append(hours).toString() : new StringBuffer().append("0").append(hours).toString()).append(":").append((minutes > 9) ? new StringBuffer().append(minutes).toString() : new StringBuffer().append("0").append(minutes).toString()).append(":").append((seconds > 9) ? new StringBuffer().append(seconds).toString() : new StringBuffer().append("0").append(seconds).toString()).toString();
                   drawString(timeText, 0, GameScreen.screenWidth - 20 - 4 * GameScreen.charWidth, panelY + textOffset, 0);
                   drawImageClipped(GameScreen.tabImage, GameScreen.screenWidth - 23 - 4 * GameScreen.charWidth - 9, panelY + 11, 9, 11, 0, 0);
               }
               panelY += 37;
           }
           drawTab(2, 0);
           // With repaint cleared the menu is drawn once and not again until a scene change or
           // another writer sets repaint.
           GameScreen.repaint = false;
       }
   }

   /**
    * Counts decimal digits by repeated division: 1234 gives 4. Zero and negative values give 1.
    */
   private static int countDigits(int value) {
       int digits = 0;
       while (value > 0) {
           value /= 10;
           ++digits;
       }
       if (digits == 0) {
           ++digits;
       }
       return digits;
   }

   /**
    * Draws number with glyphs from digitSheet, ten equal cells for 0 to 9 side by side. fontWidth
    * / 2 picks one of eleven steps, 0 to 10, each giving every digit its own height above y; any
    * other step draws nothing.
    */
   public static void drawNumber(int number, int x, int y, Image digitSheet, Graphics graphics, int fontWidth) {
       int digitWidthFactor = 2;
       int i = fontWidth / digitWidthFactor;
       if (countDigits(number) == 1) {
           if (i == 0) {
               // The clip at x - w/20, w/10 wide, with the image at x - (2d + 1) * w/20 puts glyph
               // d centered on x: with a 100-pixel sheet, digit 7 draws the image at x - 75 so
               // cell 70..80 shows at x - 5.
               graphics.setClip(x - digitSheet.getWidth() / 20, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20, y - 26, 0);
           } else if (i == 1) {
               graphics.setClip(x - digitSheet.getWidth() / 20, y - 32, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20, y - 32, 0);
           } else if (i == 2) {
               graphics.setClip(x - digitSheet.getWidth() / 20, y - 38, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20, y - 38, 0);
           } else if (i == 3) {
               graphics.setClip(x - digitSheet.getWidth() / 20, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20, y - 26, 0);
           } else if (i == 4) {
               graphics.setClip(x - digitSheet.getWidth() / 20, y - 22, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20, y - 22, 0);
           } else if (i == 5) {
               graphics.setClip(x - digitSheet.getWidth() / 20, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20, y - 26, 0);
           } else if (i == 6) {
               graphics.setClip(x - digitSheet.getWidth() / 20, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20, y - 26, 0);
           } else if (i == 7 || i == 8 || i == 9 || i == 10) {
               graphics.setClip(x - digitSheet.getWidth() / 20, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20, y - 26, 0);
           }
       } else if (countDigits(number) == 2) {
           // Two digits shift half a cell right so the pair centers on x: the ones digit fills x
           // to x + w/10 and the tens the cell to its left; step 0 draws only the ones digit.
           int num = digitSheet.getWidth() / 20;
           if (i == 0) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 26, 0);
           } else if (i == 1) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 32, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 32, 0);
               // The tens digit uses number / 10 % 10 with the clip three half cells left, one
               // cell left of the ones digit.
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 20, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 20, 0);
           } else if (i == 2) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 38, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 38, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 30, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 30, 0);
           } else if (i == 3) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 26, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 36, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 36, 0);
           } else if (i == 4) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 22, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 22, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 30, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 30, 0);
           } else if (i == 5) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 26, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 20, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 20, 0);
           } else if (i == 6) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 26, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 32, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 32, 0);
           } else if (i == 7 || i == 8 || i == 9 || i == 10) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 26, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 26, 0);
           }
       } else if (countDigits(number) >= 3) {
           // Three digits shift one cell right and four digits two, so the ones digit starts at x
           // + w/20 or x + 3w/20 and each higher digit sits one cell further left. Step 0 shows
           // the ones digit, step 1 two digits, steps 2 and 3 three, and the thousands digit
           // appears only at steps 4 to 10.
           int num = digitSheet.getWidth() / 10;
           if (countDigits(number) == 4) {
               num *= 2;
           }
           if (i == 0) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 26, 0);
           } else if (i == 1) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 32, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 32, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 20, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 20, 0);
           } else if (i == 2) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 38, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 38, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 30, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 30, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 5 + num, y - 22, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 100 % 10) + 5) * digitSheet.getWidth() / 20 + num, y - 22, 0);
           } else if (i == 3) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 26, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 36, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 36, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 5 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 100 % 10) + 5) * digitSheet.getWidth() / 20 + num, y - 26, 0);
           } else if (i == 4) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 22, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 22, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 30, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 30, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 5 + num, y - 36, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 100 % 10) + 5) * digitSheet.getWidth() / 20 + num, y - 36, 0);
               if (countDigits(number) == 4) {
                   graphics.setClip(x - digitSheet.getWidth() / 20 * 7 + num, y - 30, digitSheet.getWidth() / 10, digitSheet.getHeight());
                   graphics.drawImage(digitSheet, x - (2 * (number / 1000 % 10) + 7) * digitSheet.getWidth() / 20 + num, y - 30, 0);
               }
           } else if (i == 5) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 26, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 20, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 20, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 5 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 100 % 10) + 5) * digitSheet.getWidth() / 20 + num, y - 26, 0);
               if (countDigits(number) == 4) {
                   graphics.setClip(x - digitSheet.getWidth() / 20 * 7 + num, y - 22, digitSheet.getWidth() / 10, digitSheet.getHeight());
                   graphics.drawImage(digitSheet, x - (2 * (number / 1000 % 10) + 7) * digitSheet.getWidth() / 20 + num, y - 22, 0);
               }
           } else if (i == 6) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 26, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 32, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 32, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 5 + num, y - 20, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 100 % 10) + 5) * digitSheet.getWidth() / 20 + num, y - 20, 0);
               if (countDigits(number) == 4) {
                   graphics.setClip(x - digitSheet.getWidth() / 20 * 7 + num, y - 24, digitSheet.getWidth() / 10, digitSheet.getHeight());
                   graphics.drawImage(digitSheet, x - (2 * (number / 1000 % 10) + 7) * digitSheet.getWidth() / 20 + num, y - 24, 0);
               }
           } else if (i == 7 || i == 8 || i == 9 || i == 10) {
               graphics.setClip(x - digitSheet.getWidth() / 20 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number % 10) + 1) * digitSheet.getWidth() / 20 + num, y - 26, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 3 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 10 % 10) + 3) * digitSheet.getWidth() / 20 + num, y - 26, 0);
               graphics.setClip(x - digitSheet.getWidth() / 20 * 5 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
               graphics.drawImage(digitSheet, x - (2 * (number / 100 % 10) + 5) * digitSheet.getWidth() / 20 + num, y - 26, 0);
               if (countDigits(number) == 4) {
                   graphics.setClip(x - digitSheet.getWidth() / 20 * 7 + num, y - 26, digitSheet.getWidth() / 10, digitSheet.getHeight());
                   graphics.drawImage(digitSheet, x - (2 * (number / 1000 % 10) + 7) * digitSheet.getWidth() / 20 + num, y - 26, 0);
               }
           }
       }
   }

   /**
    * Draws the whole digits image at x - 8, clipped to 32 pixels wide, at a height chosen by
    * fontWidth / 2: step 1 lifts it 32, step 2 by 38, step 4 by 22, and steps 0, 3 and 5 to 10 by
    * 26. A step below 0 or above 10 draws nothing.
    */
   public static void drawSmallNumber(int x, int y, Image digits, Graphics graphics, int fontWidth) {
       int n = fontWidth / 2;
       if (n != 0) {
           if (n == 1) {
               graphics.setClip(x - 8, y - 32, 32, digits.getHeight());
               graphics.drawImage(digits, x - 8, y - 32, 0);
               return;
           }
           if (n == 2) {
               graphics.setClip(x - 8, y - 38, 32, digits.getHeight());
               graphics.drawImage(digits, x - 8, y - 38, 0);
               return;
           }
           if (n != 3) {
               if (n == 4) {
                   graphics.setClip(x - 8, y - 22, 32, digits.getHeight());
                   graphics.drawImage(digits, x - 8, y - 22, 0);
                   return;
               }
               if (n != 5 && n != 6 && n != 7 && n != 8 && n != 9 && n != 10) {
                   return;
               }
           }
       }
       graphics.setClip(x - 8, y - 26, 32, digits.getHeight());
       graphics.drawImage(digits, x - 8, y - 26, 0);
   }

   /**
    * Resets the clip to the whole screen before drawing, undoing the small clips the other helpers
    * leave; align takes Graphics anchor bits, such as 17 for HCENTER | TOP or 0 for the default
    * top-left.
    */
   public static void drawString(String str, int clr, int x, int y, int align) {
       GameScreen.graphics.setFont(GameScreen.font);
       GameScreen.graphics.setColor(clr);
       GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
       GameScreen.graphics.drawString(str, x, y, align);
   }

   /**
    * Draws the text offset one pixel left, right, up and down in outlineColor, then once in
    * innerColor on top, leaving a one-pixel outline. It draws on the passed Graphics but clips to
    * the shared screen size.
    */
   public static void drawOutlinedString(String str, int outlineColor, int innerColor, int x, int y, int anchor, Graphics g) {
       g.setFont(GameScreen.font);
       g.setColor(outlineColor);
       g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
       g.drawString(str, x - 1, y, anchor);
       g.drawString(str, x + 1, y, anchor);
       g.drawString(str, x, y - 1, anchor);
       g.drawString(str, x, y + 1, anchor);
       g.setColor(innerColor);
       g.drawString(str, x, y, anchor);
   }

   /**
    * Stops every cached player that is running and keeps them for reuse; closing is left to
    * playSound.
    */
   public static void stopSounds() {
       try {
           for (int i = 0; i < GameScreen.maxChannels; ++i) {
               // Only players that are currently running are stopped.
               // Errors are ignored so one broken player does not block the rest.
               if (GameScreen.players[i] != null && GameScreen.players[i].getState() == Player.STARTED) {
                   GameScreen.players[i].stop();
               }
           }
       } catch (Exception e) {}
   }

   /**
    * Starts the MIDI file /sound/<index>.mid on its own cached player after stopping all others.
    * Index 9 plays once; every other index loops until stopped.
    */
   public final void playSound(int index) {
       if (!soundEnabled) {
           return;
       }
       stopSounds();
       // The player from the previous call is closed and its slot emptied, so it is rebuilt next
       // time; if index equals that channel, its player is closed here and recreated just below.
       if (GameScreen.currentChannel >= 0) {
           if (GameScreen.players[GameScreen.currentChannel] != null) {
               GameScreen.players[GameScreen.currentChannel].close();
           }
           GameScreen.players[GameScreen.currentChannel] = null;
           GameScreen.currentChannel = -1;
       }
       try {
           if (GameScreen.players[index] == null) {
               // Players are created lazily; index must be below maxChannels, and an out-of-range
               // index or any thrown error is swallowed by the catch.
               GameScreen.players[index] = createPlayer(new StringBuffer().append("/sound/").append(index).append(".mid").toString(), "audio/midi");
           }
           // currentChannel is set even when creation returned null, so the next call clears that
           // empty slot.
           GameScreen.currentChannel = index;
           if (GameScreen.players[index] != null) {
               if (index == 9) {
                   // setLoopCount(1) plays once and -1 loops without end.
                   GameScreen.players[index].setLoopCount(1);
               } else {
                   GameScreen.players[index].setLoopCount(-1);
               }
               GameScreen.players[index].start();
           }
       } catch (Exception ex) {}
   }

   /**
    * Opens the resource relative to the runtime class and prefetches the player so start has less
    * to do later; after printing an I/O or media error it returns null.
    */
   private Player createPlayer(String resourcePath, String mimeType) {
       InputStream stream = this.getClass().getResourceAsStream(resourcePath);
       try {
           Player player = Manager.createPlayer(stream, mimeType);
           player.prefetch();
           return player;
       } catch (IOException ioEx) {

           ioEx.printStackTrace();
       } catch (MediaException mediaEx) {
           mediaEx.printStackTrace();
       }
       return null;
   }

   /**
    * Reads a resource that starts with its length as four big-endian bytes followed by the encoded
    * image; a header of 00 00 01 00 means 256 bytes follow. Returns null if reading throws.
    */
   public static Image loadImageResource(String resourcePath, long skipBytes) {
       byte[] imageData = null;
       try {
           Class clazz = GameScreen.class;
           final InputStream input = clazz.getClass().getResourceAsStream(resourcePath);
           input.skip(0L);
           // 前4字节为大端序的数据长度
           final int length = (input.read() & 0xFF) << 24 | (input.read() & 0xFF) << 16 | (input.read() & 0xFF) << 8 | (input.read() & 0xFF) << 0;
           imageData = new byte[length];
           // readFully throws if the stream ends before length bytes, which the catch turns into
           // null.
           new DataInputStream(input).readFully(imageData, 0, imageData.length);
           input.close();
           System.gc();
       } catch (Exception ex) {

           ex.printStackTrace();
           System.gc();
           return null;
       }
       return Image.createImage(imageData, 0, imageData.length);
   }

   /**
    * Loads an image resource by path; on IOException it prints the error and returns null, so
    * callers must handle a null image.
    */
   public static Image loadImage(String resourcePath) {
       Image image = null;
       try {
           image = Image.createImage(resourcePath);
       } catch (IOException ioEx) {

           ioEx.printStackTrace();
       }
       return image;
   }

   /**
    * Clips to the rectangle, then fills or outlines it. The outline uses w - 1 and h - 1 because
    * drawRect covers one pixel more than its size, so the frame fits exactly inside the w by h
    * clip.
    */
   static void fillOrDrawRect(boolean fill, int color, int x, int y, int w, int h) {
       GameScreen.graphics.setColor(color);
       GameScreen.graphics.setClip(x, y, w, h);
       if (fill) {
           GameScreen.graphics.fillRect(x, y, w, h);
       } else {
           GameScreen.graphics.drawRect(x, y, w - 1, h - 1);
       }
   }

   /**
    * Same as fillOrDrawRect with 5-pixel rounded corners; drawBox and drawCharacterCard use it.
    */
   private static void fillOrDrawRoundRect(boolean fill, int color, int x, int y, int w, int h) {
       GameScreen.graphics.setColor(color);
       GameScreen.graphics.setClip(x, y, w, h);
       if (fill) {
           GameScreen.graphics.fillRoundRect(x, y, w, h, 5, 5);
       } else {
           GameScreen.graphics.drawRoundRect(x, y, w - 1, h - 1, 5, 5);
       }
   }

   /**
    * Draws the w by h cell at srcX, srcY of a sheet at x, y by shifting the whole image up and
    * left and clipping to the target; the clip stays set afterwards, which is why every helper
    * sets its own. Cell 17, 0 drawn at 24, 5 places the image at 7, 5.
    */
   static void drawImageClipped(Image img, int x, int y, int w, int h, int srcX, int srcY) {
       GameScreen.graphics.setClip(x, y, w, h);
       GameScreen.graphics.drawImage(img, x - srcX, y - srcY, 0);
   }
}
