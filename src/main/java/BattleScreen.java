/*
 * Runs the turn-based battle on a grid map. loadMap reads the map and units from a data stream,
 * handleInput routes keys through a scene state machine kept in GameScreen.scene, and render draws
 * the map, highlights, depth-sorted units and decorations before advancing whichever scene is
 * active. A player action goes from cursor selection to a movement path, the action menu, target
 * choice, an attack, skill or item animation and finally resolveExchange, which settles deaths,
 * counterattacks and the next unit. During the enemy turn render steps through units2 one monster
 * per frame using focusIndex, first scrolling the camera toward it. The fields activeUnit,
 * targetUnit and skillTargets carry one exchange across scenes and are reset when the action ends;
 * checkVictory and finishBattle end the battle, and saveGame writes the army and battle state to a
 * record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleScreen extends GameScreen {

	/**
	 * Cursor cell. The key handlers keep cursorCol within 0..mapCols-1 and cursorRow within
	 * 0..mapRows-1, and render draws the cursor there using a fixed 24-pixel cell.
	 */
	int cursorCol;
	int cursorRow;
	/**
	 * Cell where the current selection or targeting started. Cancelling a targeting scene moves
	 * the cursor back here, and findNextUnit starts its search from the unit standing on it.
	 */
	private int anchorCol;
	private int anchorRow;
	/**
	 * Cell the selected unit stood on before its path was confirmed. The back key in the action
	 * menu (scene 5) puts the unit and the cursor back on it.
	 */
	private int savedCol;
	private int savedRow;
	/**
	 * Cursor visibility flag: render draws the cursor only while this and ownTurn are both true,
	 * so it is cleared when an attack, skill or item animation starts.
	 */
	boolean playerTurn;
	/**
	 * Vector of int[] cells (column at 0, row at 1) highlighted in the targeting scenes 15, 20, 21
	 * and 41 and in the item scene 33. It is filled from the active unit's attack, skill or
	 * adjacent tiles.
	 */
	private Vector reachableCells;
	/**
	 * Frame countdown for timed messages. The render cases for scenes 18, 19, 29, 46 and 51
	 * decrement it and switch scene when it runs out, and scene 37 also counts it down while
	 * showing gold.
	 */
	private int delayTimer;
	/**
	 * Zero-based count of finished enemy turns. The round title shows round + 1, and checkVictory
	 * compares round with the limits in battleRules and winConditions.
	 */
	int round;
	/**
	 * Map size in cells, read as signed bytes by loadMap, so a map has at most 127 columns and
	 * rows. loadMap sets the tile size to 24 pixels.
	 */
	public static byte mapCols;
	public static byte mapRows;
	public static byte tileWidth;
	public static byte tileHeight;
	/**
	 * Tiles cut from the tileset by splitTiles, indexed by the values stored in mapTiles.
	 */
	static Image[] tileImages;
	/**
	 * Cells covered by the selected skill with the cursor at its current cell. computeRange
	 * rebuilds it on each cursor step, it is drawn in scenes 20, 21 and 41, and it is null when no
	 * cell applies.
	 */
	private int[][] rangeCells;
	/**
	 * Tile index per [row][column]; render draws nothing for a cell whose index is negative.
	 */
	private short[][] mapTiles;
	/**
	 * One flag per cell in row-major order, read at row * mapCols + column.
	 */
	private boolean[] walkable;
	/**
	 * Every unit on the field, both teams. Its order sets the enemy-turn processing order, and
	 * each unit's index is the low part of its depth sort key in render.
	 */
	public Vector units2 = new Vector();
	/**
	 * Player units gathered for the unit list (scene 6). It is set to null when that list is left
	 * with the back key, so the next visit rebuilds it.
	 */
	private Vector itemCells = new Vector();
	/**
	 * Unit shown by the level-up title (scene 39) and by the unit detail scenes handled by the map
	 * screen.
	 */
	BattleUnit pendingUnit = null;
	/**
	 * Unit taking the current action, player or monster. It is kept across the scenes of one
	 * action and set to null when the action ends.
	 */
	BattleUnit activeUnit = null;
	/**
	 * Unit receiving the current attack, skill or item.
	 */
	BattleUnit targetUnit = null;
	/**
	 * Unit whose character card is drawn in the map and targeting scenes, normally the one under
	 * the cursor.
	 */
	private BattleUnit hoverUnit = null;
	/**
	 * Units hit by the current skill, filled by applySkillEffect. Every loop over it skips null
	 * slots.
	 */
	private BattleUnit[] skillTargets = new BattleUnit[8];
	/**
	 * Cells (column, row) of the selected unit's movement range, copied from BattleUnit.moveTiles
	 * by selectUnit. Scene 3 draws them and moveCursor checks the cursor against them.
	 */
	private int moveOrigins[][];
	/**
	 * Path being drawn for the selected unit. Each row holds column, row and a direction code
	 * built by moveCursor, and only the first pathLength rows are in use.
	 */
	private int pathSteps[][];
	private int pathLength;
	/**
	 * Movement left along the drawn path. moveCursor resets it to the unit's range and subtracts
	 * BattleUnit.moveCost for each step.
	 */
	private int moveLeft;
	/**
	 * Loop state of render's tile loop, kept in fields rather than locals.
	 */
	private int tileIndex;
	private int tileRowIdx;
	private int tileColIdx;
	/**
	 * Camera offset in pixels. render clamps it to the map and derives cameraCol and cameraRow,
	 * the first visible cell.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int cameraCol;
	public static int cameraRow;
	/**
	 * Enemy-turn progress used by render. Below 5 the turn is starting, a value of 5 + i processes
	 * units2 element i, and a value past the end of units2 ends the turn. endTurn(false) sets it
	 * to 0.
	 */
	private int focusIndex;
	/**
	 * True during the player side's turn. endTurn(false) clears it and render sets it again when
	 * the enemy turn is over.
	 */
	static boolean ownTurn;
	/**
	 * SpawnPoints for player units read by loadMap; spawnUnits pairs them with the chosen army and
	 * then empties the list.
	 */
	private Vector spawnData = new Vector();
	/**
	 * Set while the enemy-turn camera is still scrolling toward a monster; that monster does not
	 * act until it is false.
	 */
	private boolean cameraMoving;
	/**
	 * Enumerations used by findUnitAt (enumA) and findNextUnit (enumB).
	 */
	private Enumeration enumA;
	private Enumeration enumB;
	/**
	 * Scratch references used by findUnitAt, findNextUnit and the start of the enemy turn in
	 * render.
	 */
	private BattleUnit foundUnit;
	private BattleUnit candidate;
	private BattleUnit tempUnit;
	/**
	 * Most recently constructed battle screen, set in the constructor.
	 */
	public static BattleScreen instance;
	private byte cheatStep;
	/**
	 * Choice checked after an item use. Using an item sets it to -1, and scene 47 and
	 * resolveExchange act on the values 0 and 1.
	 */
	private byte lootChoice;
	/**
	 * Frames spent in scene 25 before resolveExchange runs.
	 */
	private byte phaseTicks;
	/**
	 * Step of the death animation in scene 35. render removes dead units from units2 at step 16,
	 * and scene 35 finishes at step 17.
	 */
	private byte animStep;
	/**
	 * Frames spent in scene 38. The experience bar fills during the first ten and the scene ends
	 * at 18.
	 */
	private static byte animTicks;
	/**
	 * Scratch references for render's depth sort.
	 */
	private BattleUnit sortUnit;
	private Battle currentDecoration;
	/**
	 * Frame order 0, 1, 2, 1 for the looping highlight and cursor animations. The index frameCount
	 * / 3 % 4 changes every third frame, so frames 0 to 11 give offsets 0,0,0,1,1,1,2,2,2,1,1,1
	 * and the strip plays forward and back.
	 */
	private byte tileOffsetsX[] = {
		0, 1, 2, 1
	};
	private byte tileOffsetsY[] = {
		0, 1, 2, 1
	};
	/**
	 * Set once gold has been granted during the current death animation, so scene 35 grants it
	 * only once; resolveAnimation clears it.
	 */
	private boolean goldGranted;
	/**
	 * Item ids dropped by the last kill, two slots, with -1 for an empty slot; drawLoot lists the
	 * non-negative ones.
	 */
	private int lootIds[];
	/**
	 * Units killed in the last exchange, counted by resolveExchange. grantGold multiplies the gold
	 * reward by it.
	 */
	private byte killCount;

	/**
	 * Registers this screen as instance, starts on the player's turn and opens the map cursor
	 * scene 3. The map and units are filled in by loadMap.
	 */
	public BattleScreen() {
		new Vector();
		new Vector();
		phaseTicks = 0;
		animStep = 0;
		new Vector();
		instance = this;
		playerTurn = true;
		ownTurn = true;
		GameScreen.setScene((byte) 3);
	}

	/**
	 * Drops the images and tables used by the battle. When ArmyScreen.actionState is -1 it also
	 * releases the portrait images and replaces the sprite cache with an empty 22-slot array.
	 */
	public final void update() {
		if (ArmyScreen.actionState == -1) {
			GameScreen.heads = DataLoader.releaseImages(GameScreen.heads);
			if (SpriteRegistry.sprites != null) {
				for (int index = 0; index < SpriteRegistry.sprites.length; index++) {
					SpriteRegistry.sprites[index] = null;
				}

				SpriteRegistry.sprites = null;
				SpriteRegistry.sprites = new Sprite[22];
			}
		}
		GameScreen.menuItems = null;
		GameScreen.tabImage = null;
		GameScreen.image = null;
		GameScreen.unloadSprites();
		GameScreen.bars = DataLoader.releaseImages(GameScreen.bars);
		tileImages = DataLoader.releaseImages(tileImages);
		Battle.images = DataLoader.releaseImages(Battle.images);
		mapTiles = null;
		walkable = null;
		GameScreen.decorations = null;
		Battle.rects = null;
		Battle.shapes = null;
		BattleCalc.damageTable = null;
	}

	/**
	 * Routes a key code by the current scene. On the map -4 and -3 move the cursor one column
	 * right or left and -2 and -1 one row down or up; in menus those keys move the selection. -6
	 * confirms and -7 backs out wherever they are handled, and 48, 51 and 57 are the character
	 * codes of 0, 3 and 9.
	 */
	public final void handleInput(int key) {
		switch (GameScreen.scene) {
		// Four-entry menu. Up and down move the selection with wraparound, and either soft key
		// copies it into GameScreen.stage and hands the key to the map screen.
		case -112:
			switch (key) {
			case -7:
			case -6:
				GameScreen.stage = GameScreen.playerHead;
				GameScreen.game.mapScene.handleInput(key);
				return;

			case -2:
				// Adding 1 modulo 4 moves down and wraps 3 to 0; adding 3 modulo 4 below moves up
				// and wraps 0 to 3 without going negative.
				GameScreen.playerHead = (GameScreen.playerHead + 1) % 4;
				return;

			case -1:
				GameScreen.playerHead = (GameScreen.playerHead + 3) % 4;
				return;
			}
			return;

		// Scenes owned by the map screen while it is shown over the battle; keys pass through
		// unchanged.
		case -111:
		case -110:
		case -46:
		case -17:
		case -16:
		case -15:
		case -14:
		case -13:
			GameScreen.game.mapScene.handleInput(key);
			return;

		// Battle briefing: confirming restarts the round count and shows the round title.
		case 0:
			switch (key) {
			case -6:
				round = 0;
				GameScreen.setScene((byte) 1);
				return;
			}
			return;

		case 1:
			switch (key) {
			case -6:
				GameScreen.setScene((byte) 2);
				return;
			}
			return;

		case 2:
			switch (key) {
			case -6:
				// endTurn(true) begins the player's turn and endTurn(false) the enemy's, matching
				// ownTurn.
				if (ownTurn) {
					endTurn(true);
				} else {
					endTurn(false);
				}
				// endTurn may have ended the battle through checkVictory, and scene 40 or 42 must
				// not be replaced by the map scene.
				if (GameScreen.scene == 40 || GameScreen.scene == 42) {
					return;
				}
				GameScreen.setScene((byte) 3);
				return;
			}
			return;

		case 3: {
			// Any key other than 3 or 9 restarts the sequence tracked in cheatStep. Alternating 3
			// and 9 raises it by one on each correct key, and on reaching 6 the battle is won
			// immediately.
			if (key != 51 && key != 57) {
				cheatStep = 0;
			}
			// Map keys are accepted only on the player's turn, and not while the selected unit is
			// in state 4.
			if (ownTurn && (activeUnit == null || activeUnit.state != 4)) {
				switch (key) {
				// Back deselects the unit, which clears its range and path.
				case -7:
					if (activeUnit != null && activeUnit.state != 4) {
						selectUnit(null);
					}
					return;

				case -6: {
					// Confirm first refreshes hoverUnit for the cursor cell and stops any camera
					// scroll.
					moveCursor(cursorCol, cursorRow);
					cameraMoving = false;
					hoverUnit = null;
					if (ownTurn && activeUnit != null) {
						if (activeUnit.team == 0) {
							// Facing is saved so that backing out of the action menu can restore
							// it.
							activeUnit.savedDirection = activeUnit.direction;
							// confirm only when the path ends under the cursor
							if (activeUnit != null && activeUnit.state != 4
									&& activeUnit.tileX == anchorCol && activeUnit.tileY == anchorRow
									&& pathSteps[pathLength - 1][0] == cursorCol
									&& pathSteps[pathLength - 1][1] == cursorRow) {
								BattleUnit unit;
								// A path ending on another unit is cut back to its first row, the
								// start cell, and nothing moves.
								if ((unit = findUnitAt(cursorCol, cursorRow)) != null
										&& unit != activeUnit) {
									pathLength = 1;
									return;
								}
								// The range highlight is dropped, the used rows of pathSteps go to
								// setPath, and the start cell is kept in savedCol and savedRow for
								// undo. System.arraycopy copies row references, so the new array
								// shares its rows with pathSteps.
								moveOrigins = null;
								int[][] path = new int[pathLength][3];
								System.arraycopy(pathSteps, 0, path, 0, path.length);
								savedCol = anchorCol;
								savedRow = anchorRow;
								activeUnit.setPath(path);
								pathLength = 0;
							}
						}
						return;
					}
					// With no unit selected, a ready unit (state 5) under the cursor becomes
					// selected from this cell, and an empty cell opens the turn menu (scene 4) on
					// its first entry.
					BattleUnit unit = findUnitAt(cursorCol, cursorRow);
					if (ownTurn && unit != null && unit.state == 5) {
						anchorCol = cursorCol;
						anchorRow = cursorRow;
						selectUnit(unit);
					}
					if (ownTurn && unit == null) {
						GameScreen.playerHead = 0;
						GameScreen.tick = 0;
						GameScreen.enterScene((byte) 4, 0, 0);
					}
					return;
				}

				case -4:
					// Right: the column is capped at the last one and the camera centres it
					// horizontally, limited so the map's right edge meets the screen's. Example
					// with 24-pixel tiles and a 240-pixel screen: column 3 gives 72 - 120 = -48,
					// which render then clamps to 0.
					++cursorCol;
					cursorCol = Math.min(mapCols - 1, cursorCol);
					cameraX = Math.min(cursorCol * tileWidth - GameScreen.screenWidth / 2,
							mapCols * tileWidth - GameScreen.screenWidth);
					moveCursor(cursorCol, cursorRow);
					return;

				// Left stops at column 0, and the camera target is never below 0.
				case -3:
					cursorCol = cursorCol <= 0 ? 0 : cursorCol - 1;
					cameraX = Math.max(cursorCol * tileWidth - GameScreen.screenWidth / 2, 0);
					moveCursor(cursorCol, cursorRow);
					return;

				// Down and up mirror right and left for rows, using tileHeight and the screen
				// height.
				case -2:
					++cursorRow;
					cursorRow = Math.min(mapRows - 1, cursorRow);
					cameraY = Math.min(cursorRow * tileHeight - GameScreen.screenHeight / 2,
							mapRows * tileHeight - GameScreen.screenHeight);
					moveCursor(cursorCol, cursorRow);
					return;

				case -1:
					cursorRow = cursorRow <= 0 ? 0 : cursorRow - 1;
					cameraY = Math.max(cursorRow * tileHeight - GameScreen.screenHeight / 2, 0);
					moveCursor(cursorCol, cursorRow);
					return;

				// The 0 key moves the cursor and camera to the next ready player unit after the
				// one on the anchor cell.
				case 48: {
					BattleUnit unit;
					if ((unit = findNextUnit(true)) != null) {
						cursorCol = unit.tileX;
						cursorRow = unit.tileY;
						centerCamera();
						hoverUnit = unit;
					}
					return;
				}

				case 51:
					if (cheatStep % 2 == 0) {
						++cheatStep;
					}
					return;

				case 57:
					if (cheatStep % 2 == 1) {
						++cheatStep;
					}
					if (cheatStep == 6) {
						playSound(6);
						GameScreen.setScene((byte) 40);
					}
					return;
				}
			}
			return;
		}

		// Turn menu. Entry 0 ends the player's turn, 1 shows scene 7, 2 opens the list of player
		// units, and 3 sets the army state and enters the map screen's menu scene -112.
		case 4: {
			switch (key) {
			case -7:
				GameScreen.enterScene((byte) 3, 0, 0);
				return;

			case -6:
				switch (GameScreen.playerHead) {
				case 0:
					delayTimer = 30;
					endTurn(false);
					return;

				case 1:
					GameScreen.setScene((byte) 7);
					return;

				case 2: {
					// The list is null after scene 6 was left with the back key, and is recreated
					// here before the player units are appended.
					if (itemCells == null) {
						itemCells = new Vector();
					}
					Enumeration enumeration = units2.elements();
					BattleUnit unit;
					while (enumeration.hasMoreElements()) {
						if ((unit = (BattleUnit) enumeration.nextElement()).team == 0) {
							itemCells.addElement(unit);
						}
					}
					GameScreen.enterScene((byte) 6, 0, 0);
					return;
				}

				case 3:
					ArmyScreen.actionState = 1;
					GameScreen.unitFlag = 4;
					GameScreen.lastSound = 4;
					GameScreen.enterScene((byte) -112, 0, 0);
					return;
				}
				return;

			case -2:
				GameScreen.playerHead = (GameScreen.playerHead + 1) % 4;
				return;

			case -1:
				GameScreen.playerHead = (GameScreen.playerHead + 3) % 4;
				return;
			}
			return;
		}

		// Action menu after a move. The highlighted entry is kept in lastMenuIndex before the key
		// is handled.
		case 5: {
			GameScreen.lastMenuIndex = GameScreen.playerHead;
			switch (key) {
			case -7:
				// Back undoes the move: the unit, anchor and cursor return to the cell saved when
				// the path was confirmed, the old facing is restored and the map scene resumes
				// with nothing selected.
				activeUnit.tileX = savedCol;
				activeUnit.tileY = savedRow;
				anchorCol = savedCol;
				anchorRow = savedRow;
				cursorCol = savedCol;
				cursorRow = savedRow;
				centerCamera();
				activeUnit.direction = activeUnit.savedDirection;
				GameScreen.setScene((byte) 3);
				GameScreen.playerHead = 0;
				activeUnit = null;
				targetUnit = null;
				GameScreen.tick = 0;
				return;

			case -6:
				switch (GameScreen.playerHead) {
				// Entry 0 attacks: the unit's attack range is highlighted in scene 15, starting
				// from the unit's cell.
				case 0:
					anchorCol = cursorCol;
					anchorRow = cursorRow;
					reachableCells = null;
					reachableCells = activeUnit.getAttackRangeTiles();
					hoverUnit = findUnitAt(anchorCol, anchorRow);
					GameScreen.setScene((byte) 15);
					return;

				case 1:
					// Entry 1 opens the skill list with the first skill selected; a unit without
					// skills shows a message for 30 frames in scene 51.
					if (activeUnit.skillCount > 0) {
						GameScreen.playerHead = 0;
						GameScreen.scrollIndex = 0;
						BattleUnit.skillId = activeUnit.skills[GameScreen.playerHead];
						hoverUnit = findUnitAt(anchorCol, anchorRow);
						GameScreen.setScene((byte) 16);
						return;
					}
					delayTimer = 30;
					GameScreen.setScene((byte) 51);
					return;

				case 2:
					// Entry 2 filters the inventory with filter 3 into ArmyScreen.visibleItems and
					// opens the item list on its first entry, or scene 31 when nothing passes.
					GameScreen.game.mapScene.filterItems(3);
					if (!ArmyScreen.visibleItems.isEmpty()) {
						GameScreen.stage = 0;
						GameScreen.scrollIndex = 0;
						GameScreen.message = null;
						ArmyScreen.selectedItem = (SlotRecord) ArmyScreen.visibleItems.elementAt(GameScreen.stage);
						GameScreen.setScene((byte) 17);
						return;
					}
					GameScreen.tick = 0;
					GameScreen.setScene((byte) 31);
					return;

				case 3: {
					// Entry 3 waits: the unit is marked done (state 3) and the cursor jumps to the
					// next ready unit; with none left the enemy turn starts.
					activeUnit.state = 3;
					activeUnit.finished = true;
					GameScreen.setScene((byte) 3);
					GameScreen.playerHead = 0;
					BattleUnit unit;
					if ((unit = findNextUnit(true)) != null) {
						cursorCol = unit.tileX;
						cursorRow = unit.tileY;
						centerCamera();
						hoverUnit = findUnitAt(cursorCol, cursorRow);
						playerTurn = true;
					} else {
						GameScreen.tick = 0;
						endTurn(false);
					}
					activeUnit = null;
					targetUnit = null;
					skillTargets = null;
					skillTargets = new BattleUnit[5];
					return;
				}
				}
				return;

			// Left and right cycle the four entries and restart delayTimer and GameScreen.tick,
			// with tick set to 100 or 90 depending on direction.
			case -4:
				GameScreen.playerHead = (byte) ((GameScreen.playerHead + 1) % 4);
				delayTimer = 0;
				GameScreen.tick = 100;
				return;

			case -3:
				GameScreen.playerHead = (byte) ((GameScreen.playerHead + 3) % 4);
				delayTimer = 0;
				GameScreen.tick = 90;
				return;
			}
			return;
		}

		case 6:
			handleUnitMenuKey(key);
			return;

		case 7:
			switch (key) {
			case -7:
			case -6:
				GameScreen.setScene((byte) 4);
				return;
			}
			return;

		// Attack targeting. Confirm needs a cell accepted by activeUnit.canMoveTo that holds a
		// monster. BattleCalc.applyEffect runs with codes -3 and -4 for both units, and scene 22
		// then shows both cards with mode 24 remembered as the action to run.
		case 15:
			switch (key) {
			case -7:
				cursorCol = anchorCol;
				cursorRow = anchorRow;
				centerCamera();
				GameScreen.setScene((byte) 5);
				return;

			case -6:
				if (activeUnit.canMoveTo(cursorCol, cursorRow)) {
					targetUnit = findUnitAt(cursorCol, cursorRow);
					if (targetUnit != null && targetUnit.team == BattleUnit.teamMonster) {
						playerTurn = false;
						hoverUnit = null;
						GameScreen.mode = 24;
						BattleCalc.applyEffect(-3, activeUnit, targetUnit);
						BattleCalc.applyEffect(-4, targetUnit, activeUnit);
						GameScreen.setScene((byte) 22);
					}
				}
				return;

			case -4:
			case -3:
			case -2:
			case -1:
				handleCursorKey(key);
				return;
			}
			return;

		// Skill list: confirm picks the targeting scene through handleSkillKey, back returns to
		// the action menu on its skill entry, and left and right move the selection while
		// BattleUnit.skillId follows it.
		case 16:
			switch (key) {
			case -7:
				GameScreen.playerHead = 1;
				GameScreen.scrollIndex = 0;
				GameScreen.setScene((byte) 5);
				return;

			case -6:
				handleSkillKey(-6);
				return;

			case -4:
				GameScreen.playerHead = GameScreen.moveCursor(1, activeUnit.skillCount, 3,
						GameScreen.playerHead);
				BattleUnit.skillId = activeUnit.skills[GameScreen.playerHead];
				return;

			case -3:
				GameScreen.playerHead = GameScreen.moveCursor(0, activeUnit.skillCount, 3,
						GameScreen.playerHead);
				BattleUnit.skillId = activeUnit.skills[GameScreen.playerHead];
				return;
			}
			return;

		// Item list: up and down move GameScreen.stage through visibleItems and keep
		// ArmyScreen.selectedItem in step; back returns to the action menu on its item entry.
		case 17:
			switch (key) {
			case -7:
				GameScreen.scrollIndex = 0;
				GameScreen.playerHead = 2;
				GameScreen.message = null;
				GameScreen.setScene((byte) 5);
				return;

			case -6:
				if (ArmyScreen.visibleItems.size() > 0) {
					// Confirm switches to choosing an adjacent unit to use the item on (scene 33).
					anchorCol = cursorCol;
					anchorRow = cursorRow;
					reachableCells = null;
					reachableCells = activeUnit.getAdjacentTiles();
					GameScreen.setScene((byte) 33);
				}
				return;

			case -2:
				GameScreen.stage = GameScreen.moveCursor(1, ArmyScreen.visibleItems.size(), 3, GameScreen.stage);
				ArmyScreen.selectedItem = (SlotRecord) ArmyScreen.visibleItems
						.elementAt(GameScreen.stage);
				return;

			case -1:
				GameScreen.stage = GameScreen.moveCursor(0, ArmyScreen.visibleItems.size(), 3, GameScreen.stage);
				ArmyScreen.selectedItem = (SlotRecord) ArmyScreen.visibleItems
						.elementAt(GameScreen.stage);
				return;
			}
			return;

		case 18:
		case 19:
			return;

		// Targeting for a skill with targetType 1. A monster must stand at the cursor inside the
		// skill range, and too little energy shows scene 19 for 30 frames. The energy is only
		// spent when scene 22 is confirmed.
		case 20:
			switch (key) {
			case -7:
				cursorCol = anchorCol;
				cursorRow = anchorRow;
				centerCamera();
				GameScreen.setScene((byte) 16);
				return;

			case -6:
				if (activeUnit.inSkillRange(cursorCol, cursorRow)) {
					targetUnit = findUnitAt(cursorCol, cursorRow);
					if (targetUnit != null && targetUnit.team == BattleUnit.teamMonster) {
						if (activeUnit.energy < GameData.tiles[BattleUnit.skillId].cost) {
							delayTimer = 30;
							GameScreen.setScene((byte) 19);
							return;
						}
						playerTurn = false;
						hoverUnit = null;
						GameScreen.mode = 27;
						BattleCalc.applyEffect(-2, activeUnit, targetUnit);
						BattleCalc.applyEffect(-4, targetUnit, activeUnit);
						GameScreen.setScene((byte) 22);
					}
				}
				return;

			case -4:
			case -3:
			case -2:
			case -1:
				// Each cursor step also rebuilds rangeCells so the affected area follows the
				// cursor.
				handleCursorKey(key);
				computeRange();
				return;
			}
			return;

		// Targeting for a skill with targetType 2, aimed at player units. Unlike the other
		// targeting scenes it spends the energy and starts the effect at once, without the
		// confirmation scene 22.
		case 21:
			switch (key) {
			case -7:
				cursorCol = anchorCol;
				cursorRow = anchorRow;
				centerCamera();
				GameScreen.setScene((byte) 16);
				return;

			case -6:
				if (activeUnit.inSkillRange(cursorCol, cursorRow)) {
					targetUnit = findUnitAt(cursorCol, cursorRow);
					if (targetUnit != null && GameData.tiles[BattleUnit.skillId].targetType == 2
							&& targetUnit.team == 0) {
						if (activeUnit.energy < GameData.tiles[BattleUnit.skillId].cost) {
							delayTimer = 30;
							GameScreen.setScene((byte) 19);
							return;
						}
						activeUnit.energy -= GameData.tiles[BattleUnit.skillId].cost;
						// Loads the effect sprite /effectSpx/<effectId>.sprite with its .png. Its
						// part count becomes spriteCount, which scene 25 uses as the length of the
						// skill animation.
						SpriteRegistry.spriteCount = (SpriteRegistry.currentSprite = new Sprite(
								(new StringBuffer("/effectSpx/"))
										.append(GameData.tiles[BattleUnit.skillId].effectId)
										.append(".sprite").toString(),
								(new StringBuffer("/effectSpx/"))
										.append(GameData.tiles[BattleUnit.skillId].effectId)
										.append(".png").toString())).getPartCount();
						playerTurn = false;
						hoverUnit = null;
						applySkillEffect(activeUnit, targetUnit);
						GameScreen.setScene((byte) 27);
						GameScreen.tick = 0;
					}
				}
				return;

			case -4:
			case -3:
			case -2:
			case -1:
				handleCursorKey(key);
				computeRange();
				return;
			}
			return;

		// Confirmation with both cards shown. GameScreen.mode says which action is pending: 24 for
		// an attack, 27 for a skill.
		case 22:
			switch (key) {
			// Back returns to the targeting scene that led here.
			case -7:
				playerTurn = true;
				hoverUnit = targetUnit;
				if (GameScreen.mode == 24) {
					GameScreen.setScene((byte) 15);
					return;
				}
				if (GameScreen.mode == 27) {
					GameScreen.setScene((byte) 20);
				}
				return;

			case -6:
				if (GameScreen.mode == 24) {
					// faceTarget sets turnDelay when the unit has to turn; scene 23 then waits it
					// out and resumes the action stored in mode.
					faceTarget(activeUnit, targetUnit);
					if (activeUnit.turnDelay != 0) {
						GameScreen.mode = 24;
						GameScreen.setScene((byte) 23);
						return;
					}
					beginAttack(activeUnit, targetUnit);
					GameScreen.setScene((byte) 24);
					return;
				}
				if (GameScreen.mode == 27) {
					// The skill's energy is spent and its effect sprite loaded before any turn
					// wait, so waiting in scene 23 does not skip them.
					activeUnit.energy -= GameData.tiles[BattleUnit.skillId].cost;
					SpriteRegistry.spriteCount = (SpriteRegistry.currentSprite = new Sprite(
							(new StringBuffer("/effectSpx/"))
									.append(GameData.tiles[BattleUnit.skillId].effectId)
									.append(".sprite").toString(),
							(new StringBuffer("/effectSpx/"))
									.append(GameData.tiles[BattleUnit.skillId].effectId)
									.append(".png").toString())).getPartCount();
					faceTarget(activeUnit, targetUnit);
					if (activeUnit.turnDelay != 0) {
						GameScreen.mode = 27;
						GameScreen.setScene((byte) 23);
						return;
					}
					applySkillEffect(activeUnit, targetUnit);
					GameScreen.setScene((byte) 27);
				}
				return;
			}
			return;

		// Animation scenes ignore keys; render advances them.
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			return;

		case 31:
			GameScreen.setScene((byte) 5);
			return;

		case 32:
			GameScreen.setScene((byte) 33);
			return;

		// Choosing who receives an item among the cells next to the unit. Confirm needs a player
		// unit on an adjacent cell.
		case 33:
			switch (key) {
			case -7:
				cursorCol = anchorCol;
				cursorRow = anchorRow;
				centerCamera();
				GameScreen.playerHead = 2;
				GameScreen.setScene((byte) 5);
				return;

			case -6:
				if (activeUnit.isAdjacent(cursorCol, cursorRow)) {
					targetUnit = findUnitAt(cursorCol, cursorRow);
					if (targetUnit != null && targetUnit.team == 0) {
						SlotRecord item = (SlotRecord) ArmyScreen.visibleItems.elementAt(GameScreen.stage);
						lootChoice = -1;
						// Items with ids 41 to 48 are restoratives. Using one on a target
						// whose matching stat is already full is refused (scene 32) before the
						// item is consumed.
						if (item.itemId >= 41 && item.itemId <= 48) {
							if (GameData.equipment[item.itemId].hpBonus > 0 && targetUnit.hp == targetUnit.hpMax) {
								GameScreen.setScene((byte) 32);
								return;
							}
							if (GameData.equipment[item.itemId].manaBonus > 0 && targetUnit.mana == targetUnit.manaMax) {
								GameScreen.setScene((byte) 32);
								return;
							}
							if (GameData.equipment[item.itemId].energyBonus > 0 && targetUnit.energy == targetUnit.energyMax) {
								GameScreen.setScene((byte) 32);
								return;
							}
						}
						// Effect sprite 7 plays for items that restore hp or mana, 8 for items
						// that only restore energy, and 9 for any other item.
						if (GameData.equipment[item.itemId].hpBonus <= 0 && GameData.equipment[item.itemId].manaBonus <= 0) {
							if (GameData.equipment[item.itemId].energyBonus > 0) {
								SpriteRegistry.currentSprite = new Sprite(
										"/effectSpx/8.sprite",
										"/effectSpx/8.png");
							} else {
								SpriteRegistry.currentSprite = new Sprite(
										"/effectSpx/9.sprite",
										"/effectSpx/9.png");
							}
						} else {
							SpriteRegistry.currentSprite = new Sprite(
									"/effectSpx/7.sprite",
									"/effectSpx/7.png");
						}
						// One item is consumed before the animation, and spriteCount from the
						// chosen sprite sets when scene 30 applies the effect.
						ArmyScreen.consumeItem(item.itemId, item.slot, 1);
						SpriteRegistry.spriteCount = SpriteRegistry.currentSprite.getPartCount();
						playerTurn = false;
						hoverUnit = null;
						BattleUnit source = activeUnit;
						BattleUnit target = targetUnit;
						if (target != null && source != null) {
							// The receiver enters state 8 for the animation, and previousState
							// lets resolveExchange put it back, since both units are on the same
							// team.
							target.frameCounter = 0;
							target.previousState = target.state;
							target.state = 8;
							source.frameCounter = 0;
						}
						GameScreen.setScene((byte) 30);
						GameScreen.tick = 0;
					}
				}
				return;

			case -4:
			case -3:
			case -2:
			case -1:
				handleCursorKey(key);
				return;
			}
			return;

		case 35:
			return;

		case 36:
			// Any key ends the loot display and resumes the death animation.
			if (key != 0) {
				lootIds = null;
				GameScreen.setScene((byte) 35);
			}
			return;

		case 37:
			// Any key cuts the gold display short and rolls the item drops of the dead monster,
			// showing them in scene 36 for 60 frames or returning to the death animation when none
			// dropped.
			if (key != 0) {
				BattleUnit unit = null;
				// The dead monster is the attacker when it fell to a counterattack, otherwise the
				// target.
				if (BattleUnit.isCounter && activeUnit.state == 7
						&& activeUnit.team == BattleUnit.teamMonster) {
					unit = activeUnit;
				} else if (targetUnit.team == BattleUnit.teamMonster
						&& targetUnit.state == 7) {
					unit = targetUnit;
				}
				if (rollItemDrop(unit)) {
					delayTimer = 60;
					GameScreen.tick = 0;
					GameScreen.setScene((byte) 36);
				} else {
					GameScreen.setScene((byte) 35);
				}
			}
			return;

		case 38:
			return;

		// Level-up message: confirm ends the action of the unit that leveled up.
		case 39:
			switch (key) {
			case -6:
				pendingUnit = null;
				// For a player unit the battle end is checked first. If it goes on, scene 48
				// follows when bonus points are left and the cursor moves to the next ready unit;
				// with none left the enemy turn starts, which replaces the scene just set.
				if (activeUnit.team == 0) {
					playSound(4);
					if (!checkVictory()) {
						activeUnit.state = 3;
						if (BattleUnit.bonusPoints > 0) {
							GameScreen.setScene((byte) 48);
						} else {
							GameScreen.setScene((byte) 3);
						}
						BattleUnit unit;
						if ((unit = findNextUnit(true)) != null) {
							cursorCol = unit.tileX;
							cursorRow = unit.tileY;
							centerCamera();
							hoverUnit = findUnitAt(cursorCol, cursorRow);
							playerTurn = true;
						} else {
							delayTimer = 30;
							endTurn(false);
						}
						activeUnit = null;
						targetUnit = null;
						skillTargets = null;
						skillTargets = new BattleUnit[5];
					}
					return;
				}
				// For a monster the enemy turn simply continues with the map scene.
				if (activeUnit.team == BattleUnit.teamMonster) {
					playSound(5);
					if (!checkVictory()) {
						activeUnit.state = 3;
						activeUnit = null;
						targetUnit = null;
						skillTargets = null;
						skillTargets = new BattleUnit[5];
						GameScreen.setScene((byte) 3);
					}
				}
				return;
			}
			return;

		// Victory: surviving player stats are copied back to the army and units2 is emptied, then
		// the loading screen opens and the counters flag and unitType advance to the next battle.
		case 40:
			clearTurnState();
			round = 0;
			moveOrigins = null;
			activeUnit = null;
			targetUnit = null;
			skillTargets = null;
			skillTargets = new BattleUnit[5];
			GameScreen.game.loadingScreen.enter(this, (byte) 2, (byte) 0, (byte) 1);
			GameScreen.flag++;
			GameScreen.unitType++;
			return;

		case 41:
			switch (key) {
			case -7:
				cursorCol = anchorCol;
				cursorRow = anchorRow;
				centerCamera();
				GameScreen.setScene((byte) 16);
				return;

			case -6:
				if (activeUnit.inSkillRange(cursorCol, cursorRow)) {
					targetUnit = findUnitAt(cursorCol, cursorRow);
					if (targetUnit != null && GameData.tiles[BattleUnit.skillId].targetType == 0
							&& targetUnit.team == BattleUnit.teamMonster) {
						if (activeUnit.energy < GameData.tiles[BattleUnit.skillId].cost) {
							delayTimer = 30;
							GameScreen.setScene((byte) 19);
							return;
						}
						playerTurn = false;
						hoverUnit = null;
						GameScreen.mode = 27;
						BattleCalc.applyEffect(-1, activeUnit, targetUnit);
						BattleCalc.applyEffect(-4, targetUnit, activeUnit);
						GameScreen.setScene((byte) 22);
					}
				}
				return;

			case -4:
			case -3:
			case -2:
			case -1:
				handleCursorKey(key);
				computeRange();
				return;
			}
			return;

		// Defeat: the battle, the army's items and its units are cleared and unitType is reset to
		// 0 before the loading screen opens.
		case 42:
			activeUnit = null;
			targetUnit = null;
			selectUnit(null);
			round = 0;
			units2.removeAllElements();
			GameScreen.unitType = 0;
			ArmyScreen.clearItems();
			ArmyScreen.clearUnits();
			GameScreen.playerHead = 0;
			GameScreen.stage = 1;
			GameScreen.scrollIndex = 0;
			GameScreen.game.loadingScreen.enter(this, (byte) 1, (byte) 0, (byte) 3);
			return;

		case 44:
			handleSkillKey(key);
			return;

		// After an item, choice 0 runs the level-up path with effect 15 and shows scene 39, and
		// choice 1 returns to the map; either way the choice is reset to -1.
		case 47:
			if (lootChoice == 0) {
				new BattleUnit(activeUnit);
				BattleCalc.applyEffect(15, activeUnit, null);
				pendingUnit = activeUnit;
				GameScreen.setScene((byte) 39);
			} else if (lootChoice == 1) {
				GameScreen.setScene((byte) 3);
			}
			lootChoice = -1;
			return;

		// Confirm marks the bonus points as used by setting them to -1.
		case 48:
			switch (key) {
			case -6:
				BattleUnit.bonusPoints = -1;
				GameScreen.setScene((byte) 3);
				return;
			}
			return;

		// Confirm resets tick, sets mode 1 and moves to scene 99.
		case 50:
			switch (key) {
			case -6:
				GameScreen.tick = 0;
				GameScreen.mode = 1;
				GameScreen.setScene((byte) 99);
				return;
			}
			return;

		case 99:
			return;
		}
	}

	/**
	 * Draws one frame and advances the active scene. While GameScreen.layoutDirty is set it
	 * redraws the map and runs one step of the enemy turn; the scene switch below runs on every
	 * call and drives the timed scenes.
	 */
	public final void render() {
		if (GameScreen.layoutDirty) {
			Graphics graphics = GameScreen.graphics;
			int frameCounter = GameScreen.game.frameCount;
			// Clamps the camera to the map, then to zero again, because on a map narrower than the
			// screen the upper limit is negative. Example: 8 columns make 192 pixels on a
			// 240-pixel screen, so the limit is -48 and the second clamp sets 0.
			cameraX = cameraX < 0 ? 0 : cameraX > mapCols * tileWidth - GameScreen.screenWidth
					? mapCols * tileWidth - GameScreen.screenWidth : cameraX;
			cameraY = cameraY < 0 ? 0 : cameraY > mapRows * tileHeight - GameScreen.screenHeight
					? mapRows * tileHeight - GameScreen.screenHeight : cameraY;
			cameraX = cameraX < 0 ? 0 : cameraX;
			cameraY = cameraY < 0 ? 0 : cameraY;
			// First visible cell, used by the tile loop and the unit culling below.
			cameraCol = cameraX / tileWidth;
			cameraRow = cameraY / tileHeight;
			// Map coordinates are drawn directly from here on; the translation is undone after the
			// cursor is drawn.
			graphics.translate(-cameraX, -cameraY);
			graphics.setClip(0, 0, mapCols * tileWidth, mapRows * tileHeight);
			// Draws screenHeight / tileHeight + 2 rows and the matching number of columns from the
			// first visible cell, so partly visible tiles at both edges are covered. Example: a
			// 320-pixel screen with 24-pixel tiles draws 15 rows.
			for (tileRowIdx = 0; tileRowIdx < GameScreen.screenHeight / tileHeight + 2; tileRowIdx++) {
				for (tileColIdx = cameraCol; tileColIdx < cameraCol + GameScreen.screenWidth / tileWidth + 2; tileColIdx++) {
					if (cameraRow + tileRowIdx < mapRows && tileColIdx < mapCols) {
						tileIndex = mapTiles[cameraRow + tileRowIdx][tileColIdx];
						if (tileIndex >= 0) {
							graphics.drawImage(tileImages[tileIndex], tileColIdx * tileWidth, (cameraRow + tileRowIdx) * tileHeight, 20);
						}
					}
				}
			}

			graphics.setClip(0, 0, mapCols * tileWidth, mapRows * tileHeight);
			// Move range overlay in scene 3. Each cell gets a 16x16 clip 4 pixels inside it, and
			// the strip bars[3] is shifted left 16 pixels per animation step to show one frame.
			// Example: frameCount 7 gives 7 / 3 % 4 = 2, offset 2 and a shift of 32 pixels.
			if (GameScreen.scene == 3 && moveOrigins != null) {
				for (int iterIdx = 0; iterIdx < moveOrigins.length; iterIdx++) {
					graphics.setClip(moveOrigins[iterIdx][0] * tileWidth + 4, moveOrigins[iterIdx][1] * tileHeight + 4, 16, 16);
					graphics.drawImage(GameScreen.bars[3], moveOrigins[iterIdx][0] * tileWidth
							- (tileOffsetsY[frameCounter / 3 % 4] << 4) + 4, moveOrigins[iterIdx][1] * tileHeight + 4, 0);
				}

			}
			// Attack or skill reach in the targeting scenes, drawn from bars[5].
			if (GameScreen.scene == 15 || GameScreen.scene == 20 || GameScreen.scene == 21 || GameScreen.scene == 41) {
				if (reachableCells != null) {
					for (int iterIdx = 0; iterIdx < reachableCells.size(); iterIdx++) {
						graphics.setClip(((int[]) reachableCells.elementAt(iterIdx))[0] * tileWidth + 4, ((int[]) reachableCells.elementAt(iterIdx))[1] * tileHeight + 4, 16, 16);
						graphics.drawImage(GameScreen.bars[5], ((int[]) reachableCells.elementAt(iterIdx))[0] * tileWidth - (tileOffsetsY[frameCounter / 3 % 4] << 4) + 4, ((int[]) reachableCells.elementAt(iterIdx))[1] * tileHeight + 4, 0);

					}
				}
			}
			// Skill area under the cursor, drawn from bars[6] for targetType 1 and 0 and from
			// bars[4] for any other type.
			if (GameScreen.scene == 20 || GameScreen.scene == 21 || GameScreen.scene == 41) {
				if (rangeCells != null) {
					if (GameData.tiles[BattleUnit.skillId].targetType == 1) {
						for (int iterIdx = 0; iterIdx < rangeCells.length; iterIdx++) {
							graphics.setClip(rangeCells[iterIdx][0] * tileWidth + 4, rangeCells[iterIdx][1] * tileHeight + 4, 16, 16);
							graphics.drawImage(GameScreen.bars[6], rangeCells[iterIdx][0] * tileWidth + 4 - (tileOffsetsY[frameCounter / 3 % 4] << 4), rangeCells[iterIdx][1] * tileHeight + 4, 0);

						}
					} else if (GameData.tiles[BattleUnit.skillId].targetType == 0) {
						for (int iterIdx = 0; iterIdx < rangeCells.length; iterIdx++) {
							graphics.setClip(rangeCells[iterIdx][0] * tileWidth + 4, rangeCells[iterIdx][1] * tileHeight + 4, 16, 16);
							graphics.drawImage(GameScreen.bars[6],
									rangeCells[iterIdx][0] * tileWidth + 4 - (tileOffsetsY[frameCounter / 3 % 4] << 4),
									rangeCells[iterIdx][1] * tileHeight + 4, 0);

						}
					} else {
						for (int iterIdx = 0; iterIdx < rangeCells.length; iterIdx++) {
							graphics.setClip(rangeCells[iterIdx][0] * tileWidth + 4, rangeCells[iterIdx][1] * tileHeight + 4, 16, 16);
							graphics.drawImage(GameScreen.bars[4], rangeCells[iterIdx][0] * tileWidth + 4 - (tileOffsetsY[frameCounter / 3 % 4] << 4), rangeCells[iterIdx][1] * tileHeight + 4, 0);

						}
					}
				}
			}
			// Cells where an item can be used, drawn from bars[4].
			if (GameScreen.scene == 33) {
				if (reachableCells != null) {
					for (int iterIdx = 0; iterIdx < reachableCells.size(); iterIdx++) {
						graphics.setClip(((int[]) reachableCells.elementAt(iterIdx))[0] * tileWidth + 4, ((int[]) reachableCells.elementAt(iterIdx))[1] * tileHeight + 4, 16, 16);
						graphics.drawImage(GameScreen.bars[4], ((int[]) reachableCells.elementAt(iterIdx))[0] * tileWidth - (tileOffsetsY[frameCounter / 3 % 4] << 4) + 4, ((int[]) reachableCells.elementAt(iterIdx))[1] * tileHeight + 4, 0);
					}
				}
			}

			// depth sort key: row, then a decoration flag (10000), then column and list index
			int sortedOrder[] = new int[units2.size() + GameScreen.decorations.length];
			for (int iterIdx = 0; iterIdx < units2.size(); iterIdx++) {
				sortUnit = (BattleUnit) units2.elementAt(iterIdx);
				if (sortUnit.state == 7 && animStep == 16) {
					// Removing shifts later units down by one, so the keys start again on the
					// shorter list: no unit is skipped and no slot is left at 0.
					units2.removeElement(sortUnit);
					sortUnit = null;
					sortedOrder = new int[units2.size() + GameScreen.decorations.length];
					iterIdx = -1;
				} else {
					// Example: the unit at index 5 standing on column 3, row 2 gets 2 * 100000 + 3
					// * 100 + 5 = 200305.
					sortedOrder[iterIdx] = sortUnit.tileY * 100000 + sortUnit.tileX * 100 + iterIdx;
				}
			}

			for (int iterIdx = 0; iterIdx < GameScreen.decorations.length; iterIdx++) {
				currentDecoration = GameScreen.decorations[iterIdx];
				// A decoration on that same cell at index 1 gets 200000 + 10000 + 300 + 1 =
				// 210301, so it draws after every unit in its row as long as columns stay below
				// 100. The low two digits hold the list index, so each list must stay below 100
				// entries.
				sortedOrder[iterIdx + units2.size()] = currentDecoration.row * 100000 + 10000 + currentDecoration.col * 100 + iterIdx;
			}

			// Sorts the keys in ascending order by pairwise swaps, so rows are drawn from top to
			// bottom.
			for (int iterIdx = 0; iterIdx < sortedOrder.length; iterIdx++) {
				for (int iterIdx2 = iterIdx + 1; iterIdx2 < sortedOrder.length; iterIdx2++) {
					if (sortedOrder[iterIdx] > sortedOrder[iterIdx2]) {
						int temp = sortedOrder[iterIdx];
						sortedOrder[iterIdx] = sortedOrder[iterIdx2];
						sortedOrder[iterIdx2] = temp;
					}
				}
			}

			for (int iterIdx = 0; iterIdx < sortedOrder.length; iterIdx++) {
				// The 10000 digit marks decorations; % 100 recovers the list index.
				if (sortedOrder[iterIdx] / 10000 % 10 == 1) {
					// Decorations may reach beyond their cell, so the clip is widened before
					// drawDecoration sets its own.
					graphics.setClip(0, 0, 3 * GameScreen.screenWidth, 2 * GameScreen.screenHeight);
					Battle battle = GameScreen.decorations[sortedOrder[iterIdx] % 100];
					drawDecoration(graphics, battle, cameraX, cameraY);
				} else {
					BattleUnit unit;
					// The active unit is always drawn; other units only inside the visible cell
					// window.
					if ((unit = (BattleUnit) units2.elementAt(sortedOrder[iterIdx] % 100)) == activeUnit) {
						unit.render(graphics);
					} else if (unit.tileX >= cameraCol && unit.tileX < cameraCol + GameScreen.screenWidth / tileWidth + 2 && unit.tileY >= cameraRow && unit.tileY < cameraRow + GameScreen.screenHeight / tileWidth + 2) {
						unit.render(graphics);
					}
				}
			}
			graphics.setColor(0x7f0000);
			// The cursor uses fixed 24-pixel cells: a 22-pixel frame from bars[2] around the cell
			// and a 13x20 marker from bars[1] drawn 52 pixels above it, both animated through the
			// offset tables.
			if (playerTurn && ownTurn) {
				graphics.setClip(cursorCol * 24 + 1, cursorRow * 24 + 1, 22, 22);
				graphics.drawImage(GameScreen.bars[2], cursorCol * 24 - tileOffsetsY[frameCounter / 3 % 4] * 22 + 1, cursorRow * 24 + 1, 0);
				graphics.setClip(cursorCol * 24 + 4, cursorRow * 24 - 52, 13, 20);
				graphics.drawImage(GameScreen.bars[1], cursorCol * 24 - tileOffsetsX[frameCounter / 3 % 4] * 13 + 4, cursorRow * 24 - 52, 0);
			}
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.translate(cameraX, cameraY);
			// A unit flagged finished opens the action menu (scene 5), and the flag is cleared so
			// this happens once.
			if (activeUnit != null && activeUnit.finished) {
				GameScreen.tick = 0;
				activeUnit.finished = false;
				GameScreen.setScene((byte) 5);
			}

			// enemy turn: each frame advances one enemy unit
			l1: {
				// Enemy turn, one step per frame, paused while the briefing, round title or gold
				// and loot scenes are shown.
				if (!ownTurn && GameScreen.scene != 1 && GameScreen.scene != 0 && GameScreen.scene != 36 && GameScreen.scene != 37 && GameScreen.scene != 35) {
					// The start stage runs once and jumps focusIndex straight to 5, the first unit
					// in the list.
					if (focusIndex < 5) {
						// A unit standing on cell 0,0 is moved to the front of the list, and
						// processing starts with it.
						tempUnit = findUnitAt(0, 0);
						if (tempUnit != null) {
							units2.removeElement(tempUnit);
							units2.insertElementAt(tempUnit, 0);
							focusIndex = 5;
						} else {
							focusIndex = 5;
						}
						tempUnit = null;
						units2.elements();
					} else if (focusIndex < 5 + units2.size()) {
						// No unit acts while an attack, skill, item, death, level-up, result or
						// turn title scene is running; the same unit is tried again on a later
						// frame.
						if (GameScreen.scene != 23 && GameScreen.scene != 24 && GameScreen.scene != 26 && GameScreen.scene != 27 && GameScreen.scene != 28 && GameScreen.scene != 35 && GameScreen.scene != 38 && GameScreen.scene != 39 && GameScreen.scene != 42 && GameScreen.scene != 40 && GameScreen.scene != 36 && GameScreen.scene != 37 && GameScreen.scene != 25 && GameScreen.scene != 42 && GameScreen.scene != 2 && GameScreen.scene != 99) {
							if (activeUnit != null) {
								activeUnit = null;
							}
							activeUnit = (BattleUnit) units2.elementAt(focusIndex - 5);
							if (activeUnit.state != 7) {
								// Player units and monsters already done (state 3) are passed
								// over.
								if (activeUnit.team != 0 && activeUnit.state != 3) {
									BattleUnit nearestEnemy;
									// A monster whose nearest player unit lies outside its sight
									// on either axis is skipped. Example: with sight 3, a target 4
									// columns away is out of sight even on the same row.
									if ((nearestEnemy = findNearestEnemy(activeUnit)) != null && (Math.abs(activeUnit.tileX - nearestEnemy.tileX) > activeUnit.sight || Math.abs(activeUnit.tileY - nearestEnemy.tileY) > activeUnit.sight)) {
										focusIndex++;
									} else {
										if (activeUnit.state != 4) {
											BattleUnit focusUnit = activeUnit;
											// The camera aims at a cell 4 columns left of and 5
											// rows above the monster, clamped so the screen stays
											// inside the map.
											cameraCol = focusUnit.tileX - 4;
											cameraRow = focusUnit.tileY - 5;
											cameraCol = cameraCol < 0 ? 0 : cameraCol;
											cameraCol = Math.min((mapCols * tileWidth - GameScreen.screenWidth) / tileWidth, cameraCol);
											cameraRow = cameraRow < 0 ? 0 : cameraRow;
											cameraRow = Math.min((mapRows * tileHeight - GameScreen.screenHeight) / tileHeight, cameraRow);
											boolean settled;
											// Within 100 pixels on both axes the camera moves 4
											// pixels per axis per frame and settles once both gaps
											// are under 4; farther away it jumps. Example: from 0
											// to 72 it takes 18 frames.
											if (Math.abs(cameraX - cameraCol * tileWidth) <= 100 && Math.abs(cameraY - cameraRow * tileHeight) <= 100) {
												if (Math.abs(cameraX - cameraCol * tileWidth) < 4 && Math.abs(cameraY - cameraRow * tileHeight) < 4) {
													cameraMoving = false;
													settled = true;
												} else {
													cameraX = cameraX > cameraCol * tileWidth ? cameraX - 4 : cameraX < cameraCol * tileWidth ? cameraX + 4 : cameraX;
													cameraY = cameraY > cameraRow * tileHeight ? cameraY - 4 : cameraY < cameraRow * tileHeight ? cameraY + 4 : cameraY;
													settled = false;
												}
											} else {
												cameraX = cameraCol * tileWidth;
												cameraY = cameraRow * tileHeight;
												cameraMoving = false;
												settled = true;
											}
											if (!settled) {
												cameraMoving = true;
												// Leaves the enemy step until the next frame, so the
												// monster acts only after the camera settles.
												break l1;
											}
										}
										if (activeUnit.state != 4 && !cameraMoving) {
											// findBestTarget returns column, row and a score. A
											// positive score attacks the unit on that cell and
											// moves on; -5000 chases the nearest player unit if it
											// is within sight and otherwise ends the monster's
											// turn; any other score walks toward
											// BattleUnit.findFreeTile.
											activeUnit.computeMoveRange();
											int[] bestTarget;
											if ((bestTarget = activeUnit.findBestTarget(units2))[2] > 0) {
												endTurnAction(bestTarget[0], bestTarget[1]);
												focusIndex++;
											} else if (bestTarget[2] == -5000) {
												BattleUnit unit;
												if ((unit = findNearestEnemy(activeUnit)) == null) {
													// With no player unit left the battle is lost.
													finishBattle((byte) 0);
												} else if (Math.abs(activeUnit.tileX - unit.tileX) <= activeUnit.sight
														&& Math.abs(activeUnit.tileY - unit.tileY) <= activeUnit.sight) {
													moveUnitAlong(activeUnit, unit.tileX, unit.tileY);
												} else {
													activeUnit.state = 3;
													focusIndex++;
												}
											} else {
												int[] freeTile = BattleUnit.findFreeTile();
												moveUnitAlong(activeUnit, freeTile[0], freeTile[1]);
											}
										}
									}
								} else {
									focusIndex++;
								}
							}
						}
					} else {
						// Every unit has been processed. The sides are counted and an empty side
						// ends the battle; otherwise a new round starts on the player's turn with
						// the round title, unless endTurn ended the battle.
						ownTurn = true;
						byte count1 = 0;
						byte count2 = 0;
						Enumeration enumEl = units2.elements();
						while (enumEl.hasMoreElements()) {
							BattleUnit element;
							if ((element = (BattleUnit) enumEl.nextElement()).team == 0) {
								count1++;
								continue;
							}
							if (element.team == BattleUnit.teamMonster) {
								count2++;
							}
						}

						boolean finished;
						// No player units means defeat (team 0), no monsters means victory.
						if (count1 == 0) {
							finishBattle((byte) 0);
							finished = true;
						} else if (count2 == 0) {
							finishBattle(BattleUnit.teamMonster);
							finished = true;
						} else {
							finished = false;
						}
						if (!finished) {
							GameScreen.tick = 0;
							round++;
							endTurn(true);
							if (GameScreen.scene != 42 && GameScreen.scene != 40) {
								GameScreen.setScene((byte) 1);
							}
						}
					}
				}
			}
		}

		// Per-scene drawing and timed transitions. Scenes that clear layoutDirty also stop the map
		// redraw above until it is set again.
		switch (GameScreen.scene) {
		case -112:
			ArmyScreen.prepareMenu(7);
			drawBattleRow(GameScreen.panels[0], GameScreen.menuItems, GameScreen.playerHead, 0,
					GameScreen.screenHeight - 106, 1, 0, 4);
			drawTab(0, 0);
			GameScreen.layoutDirty = false;
			return;

		case -111:
			// Unit detail views of the map screen, each showing pendingUnit.
			GameScreen.game.mapScene.drawUnitDetail(pendingUnit);
			return;

		case -110:
			GameScreen.game.mapScene.drawUnitStatus(pendingUnit);
			return;

		case -46:
			GameScreen.game.mapScene.drawUnitEquipment(pendingUnit);
			return;

		case -17:
		case -16:
			GameScreen.game.mapScene.render();
			return;

		case -15:
		case -14:
			drawSlotMenu(GameScreen.playerHead);
			return;

		case -13:
			ArmyScreen.prepareMenu(1);
			drawBattleRow(GameScreen.panels[0], GameScreen.menuItems, GameScreen.playerHead, 0,
					GameScreen.screenHeight - 54, 1, 0, 2);
			drawTab(0, 0);
			GameScreen.layoutDirty = false;
			return;

		case 0:
			drawBattleStart();
			GameScreen.layoutDirty = false;
			return;

		case 1:
			// Round title, showing round + 1 so the first round reads 1.
			drawTitle((new StringBuffer("第 ")).append(round + 1).append(" 回合")
					.toString());
			GameScreen.layoutDirty = false;
			return;

		case 2: {
			String s;
			// Turn title, with one text for each side chosen by ownTurn.
			if (ownTurn) {
				s = "我方行動";
			} else {
				s = "敵方行動";
			}
			drawTitle(s);
			GameScreen.layoutDirty = false;
			return;
		}

		case 3:
			drawCharacterCard(hoverUnit);
			GameScreen.drawFooter(0, true);
			return;

		case 4:
			ArmyScreen.prepareMenu(8);
			drawBattleRow(GameScreen.panels[0], GameScreen.menuItems, GameScreen.playerHead, 0,
					GameScreen.screenHeight - 106, 1, 0, 4);
			drawTab(0, 0);
			GameScreen.layoutDirty = false;
			return;

		case 5:
			// Action menu: a panel across the middle of the screen with the four entries from
			// frames[0] centred in a 180-pixel row.
			drawPanel(GameScreen.panels[0], 38834, 0, (GameScreen.screenHeight - 32) / 2,
					GameScreen.screenWidth - 14, 21);
			drawBattleRow(GameScreen.panels[0], GameScreen.frames[0], GameScreen.playerHead, (GameScreen.screenWidth - 180) / 2,
					(GameScreen.screenHeight - 24) / 2, 65536, 0, 4);
			GameScreen.drawFooter(0, true);
			return;

		case 6:
			ArmyScreen.prepareMenu(9);
			drawBattleRow(GameScreen.panels[0], GameScreen.menuItems, GameScreen.playerHead, 0,
					GameScreen.screenHeight - 80, 1, 0, 4);
			drawTab(0, 0);
			GameScreen.layoutDirty = false;
			return;

		case 7:
			drawBattleStart();
			return;

		case 15:
			drawCharacterCard(hoverUnit);
			GameScreen.drawFooter(0, true);
			return;

		case 16:
			drawSkillList();
			GameScreen.drawFooter(0, true);
			return;

		case 17:
			drawItemList();
			return;

		case 18: {
			// Shows a message until delayTimer runs out, then returns to the action menu.
			if (--delayTimer <= 0) {
				GameScreen.setScene((byte) 5);
			}
			// The box is two font lines plus 12 pixels high and centred vertically.
			int boxY = (GameScreen.screenHeight - (GameScreen.fontHeight << 1) - 12) / 2;
			int boxHeight = (GameScreen.fontHeight << 1) + 12;
			drawBox(boxY, GameScreen.screenWidth, boxHeight);
			GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			GameScreen.graphics.setColor(16777215);
			GameScreen.graphics.setFont(GameScreen.font);
			GameScreen.graphics.drawString("攻擊無效", GameScreen.screenWidth / 2,
					GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2 - 2, 17);
			return;
		}

		case 19:
		case 29:
			// Scenes 19 and 29 share the countdown. 19 returns to the skill list with the cursor
			// back on the unit, 29 returns to ally skill targeting.
			if (--delayTimer <= 0) {
				if (GameScreen.scene == 19) {
					GameScreen.setScene((byte) 16);
					cursorCol = activeUnit.tileX;
					cursorRow = activeUnit.tileY;
					hoverUnit = null;
				} else {
					GameScreen.setScene((byte) 21);
				}
			}
			if (GameScreen.scene == 19) {
				drawTitle("計略不足");
			}
			if (GameScreen.scene == 29) {
				drawTitle("角色屬性已滿");
			}
			return;

		case 20:
			drawCharacterCard(hoverUnit);
			GameScreen.drawFooter(0, true);
			return;

		case 21:
			drawCharacterCard(hoverUnit);
			GameScreen.drawFooter(0, true);
			return;

		case 22:
			drawCharacterCard(activeUnit);
			drawCharacterCard(targetUnit);
			GameScreen.drawFooter(0, true);
			return;

		case 23:
			// The turning unit's turnDelay (the defender's for a counter, mode 26) counts down one
			// per frame. When it reaches zero, the action stored in mode resumes and mode is also
			// used as the next scene.
			if (--(GameScreen.mode == 26 ? targetUnit : activeUnit).turnDelay <= 0) {
				if (GameScreen.mode == 24) {
					beginAttack(activeUnit, targetUnit);
				} else if (GameScreen.mode == 27) {
					applySkillEffect(activeUnit, targetUnit);
				} else if (GameScreen.mode == 26) {
					beginAttack(targetUnit, activeUnit);
				}
				GameScreen.setScene(GameScreen.mode);
			}
			return;

		case 24:
			// Attack animation: the hit lands on the frame where the attacker's frameCounter
			// equals BoardConfig.hitFrame, and scene 25 follows hitDuration frames later.
			if (activeUnit.frameCounter == BoardConfig.hitFrame) {
				activeUnit.attack(targetUnit);
				return;
			}
			if (activeUnit.frameCounter == BoardConfig.hitFrame + BoardConfig.hitDuration) {
				GameScreen.setScene((byte) 25);
			}
			return;

		case 25:
			// Wait before resolving. phaseTicks counts frames up to spriteCount + 12 for a skill,
			// or hitFrame + hitDuration otherwise; an effect with 20 parts waits 32 frames. The
			// phaseTicks != 0 test makes the first call only start the count.
			if (phaseTicks != 0
					&& phaseTicks >= (BattleUnit.skillActive ? SpriteRegistry.spriteCount + 12
							: BoardConfig.hitFrame + BoardConfig.hitDuration)) {
				phaseTicks = 0;
				resolveExchange();
				return;
			}
			phaseTicks++;
			return;

		case 26:
			// Counterattack animation, with the timing of scene 24 and the roles swapped.
			if (targetUnit.frameCounter == BoardConfig.hitFrame) {
				targetUnit.attack(activeUnit);
				return;
			}
			if (targetUnit.frameCounter == BoardConfig.hitFrame + BoardConfig.hitDuration) {
				GameScreen.setScene((byte) 25);
			}
			return;

		case 27:
			applySkillHits();
			return;

		case 28:
			return;

		case 30:
			// The item's effect is applied when the user's frameCounter reaches the sprite's part
			// count, and itemUsed makes resolveExchange end the action without experience.
			if (activeUnit.frameCounter == SpriteRegistry.spriteCount) {
				BattleUnit.applyItemEffect(targetUnit);
				BattleUnit.itemUsed = true;
				GameScreen.setScene((byte) 25);
			}
			return;

		case 31:
			drawTitle("沒有藥品了");
			GameScreen.drawFooter(0, false);
			return;

		case 32:
			drawTitle("屬性已滿");
			drawTab(0, 0);
			return;

		case 33:
			drawCharacterCard(hoverUnit);
			GameScreen.drawFooter(0, true);
			return;

		case 35: {
			animStep++;
			// At step 15 of the death animation, gold is awarded once for a dead monster.
			// goldGranted guards against awarding it twice.
			if (!goldGranted && animStep == 15) {
				if (GameScreen.lastSound != GameScreen.unitFlag) {
					GameScreen.lastSound = GameScreen.unitFlag;
				}
				if (BattleUnit.isCounter && activeUnit.state == 7
						&& activeUnit.team == BattleUnit.teamMonster) {
					delayTimer = 40;
					GameScreen.tick = 0;
					goldGranted = true;
					grantGold(activeUnit);
					GameScreen.setScene((byte) 37);
					return;
				}
				if (targetUnit.team == BattleUnit.teamMonster && targetUnit.state == 7) {
					delayTimer = 40;
					GameScreen.tick = 0;
					goldGranted = true;
					grantGold(targetUnit);
					GameScreen.setScene((byte) 37);
					return;
				}
			}
			// Step 17 ends the death animation. The cases are: the acting unit died on the
			// player's turn, the target died on the enemy turn, or anything else.
			if (animStep >= 17) {
				animStep = 0;
				// The whole action ends; the cursor moves to the next ready unit or the enemy turn
				// begins.
				if (ownTurn && activeUnit.state == 7) {
					BattleUnit.isCounter = false;
					if (!checkVictory()) {
						GameScreen.setScene((byte) 3);
						BattleUnit unit;
						if ((unit = findNextUnit(true)) != null) {
							playerTurn = true;
							cursorCol = unit.tileX;
							cursorRow = unit.tileY;
							centerCamera();
							hoverUnit = findUnitAt(cursorCol, cursorRow);
						} else {
							delayTimer = 30;
							endTurn(false);
						}
						activeUnit = null;
						targetUnit = null;
						skillTargets = null;
						skillTargets = new BattleUnit[5];
						return;
					}
				} else if (!ownTurn && targetUnit.state == 7) {
					BattleUnit.isCounter = false;
					if (!checkVictory()) {
						activeUnit.state = 3;
						activeUnit = null;
						targetUnit = null;
						skillTargets = null;
						skillTargets = new BattleUnit[5];
						GameScreen.setScene((byte) 3);
						return;
					}
				} else {
					if (!ownTurn && activeUnit.state == 7) {
						// The dead monster was removed from units2 at step 16, shifting later
						// units down one place; stepping focusIndex back keeps the next monster
						// from being skipped.
						focusIndex--;
					}
					// If the counterattack already ran or the target died, experience follows in
					// scene 38; otherwise the target strikes back.
					if (BattleUnit.isCounter || targetUnit.state == 7) {
						BattleUnit.isCounter = false;
						GameScreen.setScene((byte) 38);
						return;
					}
					BattleUnit.isCounter = true;
					faceTarget(targetUnit, activeUnit);
					if (activeUnit.turnDelay != 0) {
						GameScreen.mode = 26;
						GameScreen.setScene((byte) 23);
						return;
					}
					targetUnit.state = 1;
					targetUnit.frameCounter = 0;
					activeUnit.state = 3;
					activeUnit.frameCounter = 0;
					GameScreen.setScene((byte) 26);
				}
			}
			return;
		}

		case 36:
			drawLoot();
			return;

		case 37:
			if (--delayTimer <= -1000) {
				BattleUnit unit = null;
				if (BattleUnit.isCounter && activeUnit.state == 7
						&& activeUnit.team == BattleUnit.teamMonster) {
					unit = activeUnit;
				} else if (targetUnit.team == BattleUnit.teamMonster
						&& targetUnit.state == 7) {
					unit = targetUnit;
				}
				if (!rollItemDrop(unit)) {
					GameScreen.setScene((byte) 35);
					return;
				}
				delayTimer = 60;
				GameScreen.tick = 0;
				GameScreen.setScene((byte) 36);
			} else {
				// Gold display, showing BattleUnit.goldGain as scaled by grantGold.
				drawPanel(GameScreen.panels[0], 940957, 0, (GameScreen.screenHeight - 20) / 2 - 5,
						GameScreen.screenWidth - 14, 20);
				GameScreen.drawString((new StringBuffer("獲得  ")).append(BattleUnit.goldGain)
						.append(" 金錢").toString(), 16777215, GameScreen.screenWidth / 2,
						(GameScreen.screenHeight - GameScreen.fontHeight) / 2, 17);
			}
			return;

		case 38:
			resolveAnimation();
			return;

		case 39: {
			BattleUnit unit = pendingUnit;
			// Level-up title built from the unit type's description and its new rank.
			drawTitle((new StringBuffer(String.valueOf(GameData.descriptions[unit.type])))
					.append("升到了").append(unit.rank).append("級").toString());
			return;
		}

		case 40:
			drawTitle("遊戲勝利");
			return;

		case 41:
			drawCharacterCard(hoverUnit);
			GameScreen.drawFooter(0, true);
			return;

		case 42:
			drawTitle("遊戲失敗");
			return;

		case 43: {
			// Same ending as the wait entry of the action menu.
			activeUnit.state = 3;
			activeUnit.finished = true;
			GameScreen.setScene((byte) 3);
			GameScreen.playerHead = 0;
			BattleUnit unit;
			if ((unit = findNextUnit(true)) != null) {
				cursorCol = unit.tileX;
				cursorRow = unit.tileY;
				centerCamera();
				hoverUnit = findUnitAt(cursorCol, cursorRow);
				playerTurn = true;
			} else {
				delayTimer = 30;
				endTurn(false);
			}
			activeUnit = null;
			targetUnit = null;
			skillTargets = null;
			skillTargets = new BattleUnit[5];
			return;
		}

		case 44:
			GameScreen.drawFooter(0, true);
			return;

		case 46: {
			if (--delayTimer <= 0) {
				GameScreen.setScene((byte) 33);
			}
			int boxY = (GameScreen.screenHeight - (GameScreen.fontHeight << 1) - 12) / 2;
			int boxHeight = (GameScreen.fontHeight << 1) + 12;
			drawBox(boxY, GameScreen.screenWidth, boxHeight);
			GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			GameScreen.graphics.setColor(16777215);
			GameScreen.graphics.setFont(GameScreen.font);
			GameScreen.graphics.drawString("人物職業不對", GameScreen.screenWidth / 2,
					GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2 - 2, 17);
			return;
		}

		case 47:
			switch (lootChoice) {
			case 1:
				drawTitle("屬性獲得提升");
				break;
			}
			GameScreen.drawFooter(0, false);
			return;

		case 48:
			return;

		case 50:
			return;

		case 51:
			// The test uses the value before decrementing, so a delayTimer of 30 keeps the message
			// up for 31 frames.
			if (delayTimer-- <= 0) {
				GameScreen.setScene((byte) 5);
			}
			drawTitle("沒有技能使用");
			return;

		case 99:
			return;
		}
	}

	/**
	 * Keys for the unit list (scene 6). Up and down cycle three views, and confirm opens the
	 * chosen view for the first unit in the list, which also becomes ArmyScreen.unitStats.
	 */
	public final void handleUnitMenuKey(int key) {
		if (GameScreen.scene != 6) {
			switch (key) {
			case -4:
				GameScreen.playerHead = (GameScreen.playerHead + 1) % itemCells.size();
				pendingUnit = (BattleUnit) itemCells.elementAt(GameScreen.playerHead);
				return;

			case -3:
				GameScreen.playerHead = (GameScreen.playerHead + itemCells.size() - 1) % itemCells.size();
				pendingUnit = (BattleUnit) itemCells.elementAt(GameScreen.playerHead);
				return;
			}
		}
		switch (key) {
		case -7:
			// Back drops the list so the next visit rebuilds it, and returns to the turn menu on
			// its third entry.
			pendingUnit = null;
			itemCells = null;
			GameScreen.playerHead = 2;
			GameScreen.enterScene((byte) 4, 2, 0);
			break;

		case -6:
			ArmyScreen.unitStats = pendingUnit = (BattleUnit) itemCells.elementAt(0);
			switch (GameScreen.playerHead) {
			case 0:
				GameScreen.enterScene((byte) -110, 0, 0);
				break;

			case 1:
				GameScreen.enterScene((byte) -46, 0, 0);
				break;

			case 2:
				GameScreen.enterScene((byte) -111, 0, 0);
				break;
			}
			GameScreen.playerHead = 0;
			GameScreen.stage = 0;
			return;

		case -2:
			// Adding 2 modulo 3 steps back, wrapping 0 to 2.
			GameScreen.playerHead = (GameScreen.playerHead + 1) % 3;
			return;

		case -1:
			GameScreen.playerHead = (GameScreen.playerHead + 2) % 3;
			return;
		}
	}

	/**
	 * Confirm fixes the anchor, highlights the skill range and picks the targeting scene from the
	 * skill's targetType: 1 goes to scene 20, 2 to 21 and 0 to 41, while another type stays in the
	 * list. Back returns to the skill list.
	 */
	private void handleSkillKey(int key)
	{
		switch (key) {
		case -7:
			GameScreen.setScene((byte) 16);
			break;

		case -6:
			anchorCol = cursorCol;
			anchorRow = cursorRow;
			reachableCells = null;
			reachableCells = activeUnit.getSkillRangeTiles();
			hoverUnit = activeUnit;
			computeRange();
			if (GameData.tiles[BattleUnit.skillId].targetType == 1) {
				GameScreen.setScene((byte) 20);
				return;
			}
			if (GameData.tiles[BattleUnit.skillId].targetType == 2) {
				GameScreen.setScene((byte) 21);
				return;
			}
			if (GameData.tiles[BattleUnit.skillId].targetType == 0) {
				GameScreen.setScene((byte) 41);
				return;
			}
			break;
		}
	}

	/**
	 * Cursor movement for the targeting scenes, with the same bounds and camera rule as the map
	 * cursor, but hoverUnit follows the cursor and no path is drawn.
	 */
	private void handleCursorKey(int key) {
		switch (key) {
		case -4:
			cursorCol++;
			cursorCol = Math.min(mapCols - 1, cursorCol);
			cameraX = Math.min(cursorCol * tileWidth - GameScreen.screenWidth / 2, mapCols
					* tileWidth - GameScreen.screenWidth);
			hoverUnit = findUnitAt(cursorCol, cursorRow);
			break;

		case -3:
			cursorCol = cursorCol <= 0 ? 0 : cursorCol - 1;
			cameraX = Math.max(cursorCol * tileWidth - GameScreen.screenWidth / 2, 0);
			hoverUnit = findUnitAt(cursorCol, cursorRow);
			break;

		case -2:
			cursorRow++;
			cursorRow = Math.min(mapRows - 1, cursorRow);
			cameraY = Math.min(cursorRow * tileHeight - GameScreen.screenHeight / 2, mapRows
					* tileHeight - GameScreen.screenHeight);
			hoverUnit = findUnitAt(cursorCol, cursorRow);
			break;

		case -1:
			cursorRow = cursorRow <= 0 ? 0 : cursorRow - 1;
			cameraY = Math.max(cursorRow * tileHeight - GameScreen.screenHeight / 2, 0);
			hoverUnit = findUnitAt(cursorCol, cursorRow);
			break;
		}
	}

	/**
	 * Recomputes the camera from the cursor cell; render clamps the result to the map before
	 * drawing.
	 */
	private void centerCamera()
	{
		cameraY = Math.max(cursorRow * tileHeight - GameScreen.screenHeight / 2, 0);
		cameraY = Math.min(cursorRow * tileHeight - GameScreen.screenHeight / 2, mapRows
				* tileHeight - GameScreen.screenHeight);
		cameraX = Math.max(cursorCol * tileWidth - GameScreen.screenWidth / 2, 0);
		cameraX = Math.min(cursorCol * tileWidth - GameScreen.screenWidth / 2, mapCols
				* tileWidth - GameScreen.screenWidth);
	}

	/**
	 * Battle briefing: battle number unitType + 1, the win and loss texts picked from
	 * conditionTexts by battleRules[unitType][1] and [2], and a round limit line only when
	 * battleRules[unitType][0] is below 99.
	 */
	private void drawBattleStart()
	{
		// The panel fits six font lines plus 29 pixels of spacing.
		int panelH = 49 + 6 * GameScreen.fontHeight - 20;
		drawPanel(GameScreen.panels[0], 38834, 0, (GameScreen.screenHeight - panelH) / 2,
				GameScreen.screenWidth - 14, panelH);
		drawPanel(GameScreen.panels[0], 940957, (GameScreen.screenWidth - 4 * GameScreen.charWidth - 28) / 2,
				(GameScreen.screenHeight - panelH) / 2 + 5, 4 * GameScreen.charWidth + 14, GameScreen.fontHeight - 5);
		GameScreen.drawString((new StringBuffer("第 ")).append(GameScreen.unitType + 1).append(" 戰")
				.toString(), 0, GameScreen.screenWidth / 2, (GameScreen.screenHeight - panelH) / 2
				+ 8, 17);
		int y = (GameScreen.screenHeight - panelH) / 2;
		GameScreen.drawString("勝利條件:", 16777215, GameScreen.screenWidth / 2, y + 17 + GameScreen.fontHeight, 17);
		GameScreen.drawString(GameData.conditionTexts[GameData.battleRules[GameScreen.unitType][1]],
				0x1b28, GameScreen.screenWidth / 2, y + 19 + (GameScreen.fontHeight << 1), 17);
		GameScreen.drawString("失敗條件:", 16777215, GameScreen.screenWidth / 2, y + 21 + GameScreen.fontHeight * 3, 17);
		GameScreen.drawString(GameData.conditionTexts[GameData.battleRules[GameScreen.unitType][2]],
				0x1b28, GameScreen.screenWidth / 2, y + 23 + (GameScreen.fontHeight << 2), 17);
		if (GameData.battleRules[GameScreen.unitType][0] < 99) {
			GameScreen.drawString((new StringBuffer("回合數超過 ")).append(GameData.battleRules[GameScreen.unitType][0]).toString(),
					0x1b28, GameScreen.screenWidth / 2, y + 25 + GameScreen.fontHeight * 5, 17);
		}
		GameScreen.drawFooter(0, false);
		GameScreen.layoutDirty = false;
	}

	/**
	 * Skill buttons centred with columnsPerRow per row; entries past the first row are drawn one
	 * row higher. The panel below shows the selected skill's area icon and its text.
	 */
	private void drawSkillList()
	{
		int labelW = GameScreen.charWidth * 3 + 14;
		// Example: with charWidth 12 a label is 50 pixels wide, so a 240-pixel screen fits 4 per
		// row.
		int columnsPerRow = GameScreen.screenWidth / labelW;
		int startX = (GameScreen.screenWidth - labelW * (columnsPerRow > activeUnit.skillCount ? activeUnit.skillCount : columnsPerRow)) / 2;
		int startY = GameScreen.screenHeight - 32 - GameScreen.fontHeight - 11 - 15;

		for (int index = 0; index < activeUnit.skillCount; index++) {
			if (index >= columnsPerRow) {
				startX = (GameScreen.screenWidth - labelW * (index - columnsPerRow + 1)) / 2;
				startY = GameScreen.screenHeight - 32 - (GameScreen.fontHeight + 11 << 1) - 15;
				// 0 for the selected entry, 1 for the others
				int shade = Math.abs(index - GameScreen.playerHead) * 10 / (10
						* Math.abs(index - GameScreen.playerHead) - 1);
				drawPanel(GameScreen.panels[0], 15055435 * (1 - shade) + shade * 940957, startX
						+ (index - columnsPerRow) * labelW, startY, labelW - 14,
						GameScreen.fontHeight);
				GameScreen.drawString(GameData.tips[activeUnit.skills[index]],
						16777215, startX + (index - columnsPerRow) * labelW
								+ labelW / 2, startY + 6, 17);
			}
			// Worked values: distance 0 gives 0 / -1 = 0, distance 1 gives 10 / 9 = 1 and distance
			// 2 gives 20 / 19 = 1. The colour is then 15055435 for the selected entry and 940957
			// for the others.
			int shade = Math.abs(index - GameScreen.playerHead) * 10 / (10
					* Math.abs(index - GameScreen.playerHead) - 1);
			drawPanel(GameScreen.panels[0], 15055435 * (1 - shade) + shade * 940957, startX
					+ index * labelW, startY, labelW - 14, GameScreen.fontHeight);
			GameScreen.drawString(GameData.tips[activeUnit.skills[index]], 16777215, startX
					+ index * labelW + labelW / 2, startY + 6, 17);
		}
		drawPanel(GameScreen.panels[0], 38834, 0, GameScreen.screenHeight - 32 - 15, GameScreen.screenWidth - 14, 36);
		int textY = GameScreen.screenHeight - 16 - GameScreen.fontHeight / 2 - 15;
		GameScreen.drawString("傷害範圍: ", 0, GameScreen.charWidth, textY, 0);
		// The area icon is taken from panels[2], 22 pixels per area value.
		GameScreen.drawImageClipped(GameScreen.panels[2], GameScreen.charWidth * 6, GameScreen.screenHeight - 16 - 11 - 15,
				22, 22, 22 * GameData.tiles[BattleUnit.skillId].area,
				0);
		drawText(GameData.labels[BattleUnit.skillId], 0, 7 * GameScreen.charWidth + 16, textY,
				GameScreen.screenWidth - 7 * GameScreen.charWidth - 28);
		GameScreen.layoutDirty = false;
		GameScreen.repaint = false;
	}

	/**
	 * Item list with up to three visible rows starting at scrollIndex; the highlighted row is
	 * stage - scrollIndex, so stage 4 with scrollIndex 2 highlights the third row. The panel is
	 * redrawn only while GameScreen.repaint is set, the message line on every call.
	 */
	final void drawItemList()
	{
		if (GameScreen.repaint) {
			int panelHeight = 35 + GameScreen.fontHeight * 3;
			int panelY = GameScreen.screenHeight - panelHeight;
			drawPanel(GameScreen.panels[0], 940957, 0, panelY, GameScreen.screenWidth - 14,
					panelHeight);
			if (!ArmyScreen.visibleItems.isEmpty()) {
				int rowH = GameScreen.fontHeight + 2;
				int size = ArmyScreen.visibleItems.size();
				int highlightIndex = GameScreen.stage - GameScreen.scrollIndex;
				GameScreen.visibleRows = 3 < size ? 3 : size;
				for (int row = 0; row < GameScreen.visibleRows; row++) {
					SlotRecord item = (SlotRecord) ArmyScreen.visibleItems.elementAt(row
							+ GameScreen.scrollIndex);
					GameScreen.fillOrDrawRect(true, row != highlightIndex ? 12969447 : 12239981, 24,
							panelY + row * rowH + 4, GameScreen.screenWidth - 48, rowH - 2);
					GameScreen.drawString(GameData.names[item.itemId], 734012,
							43, panelY + row * rowH + 4, 0);
					GameScreen.drawString((new StringBuffer("X ")).append(item.count)
							.toString(), 734012, GameScreen.screenWidth - 24 - GameScreen.charWidth,
							panelY + row * rowH + 4, 24);
					// Item icons come from panels[3], 15 pixels per iconIndex.
					GameScreen.drawImageClipped(GameScreen.panels[3], 26, panelY + row * rowH
							+ 4 + (GameScreen.fontHeight - 15) / 2, 15, 15,
							15 * GameData.equipment[item.itemId].iconIndex, 0);
				}

				GameScreen.drawImageClipped(GameScreen.image, 9,
						panelY + highlightIndex * rowH + 4, 15, 15, 0, 0);
				SlotRecord item;
				ArmyScreen.showStats((item = (SlotRecord) ArmyScreen.visibleItems.elementAt(GameScreen.stage)).itemId, item.slot);
			}
			drawTab(2, 0);
		}
		if (GameScreen.message != null) {
			GameScreen.fillOrDrawRect(true, 940957, 40, GameScreen.screenHeight - 4 - GameScreen.fontHeight,
					GameScreen.screenWidth - 70, GameScreen.fontHeight);
			drawText(GameScreen.message, 16777215, 40, GameScreen.screenHeight - GameScreen.fontHeight - 4,
					GameScreen.screenWidth - 80);
		}
		GameScreen.repaint = false;
		GameScreen.layoutDirty = false;
	}

	/**
	 * Scene 27: on the caster's hit frame the skill lands on each collected target, then scene 25
	 * waits out the animation.
	 */
	private void applySkillHits()
	{
		if (activeUnit.frameCounter == BoardConfig.hitFrame) {
			for (int index = 0; index < skillTargets.length; index++) {
				if (skillTargets[index] != null) {
					BattleUnit.skillActive = true;
					activeUnit.useSkill(skillTargets[index]);
				}
			}
			GameScreen.setScene((byte) 25);
			return;
		}
	}

	/**
	 * Lists the names of up to two dropped items after a fixed prefix.
	 */
	private void drawLoot()
	{
		String s = "獲得物品: ";
		for (int index = 0; index < 2; index++) {
			if (lootIds[index] >= 0) {
				s = (new StringBuffer(String.valueOf(s))).append("  ")
						.append(GameData.names[lootIds[index]]).toString();
			}
		}

		drawPanel(GameScreen.panels[0], 940957, 0, (GameScreen.screenHeight - 20) / 2 - 5,
				GameScreen.screenWidth - 14, 20);
		drawText(s, 16777215, 20, (GameScreen.screenHeight - GameScreen.fontHeight) / 2,
				GameScreen.screenWidth - 48);
	}

	/**
	 * Experience bar for the player unit in scene 38. Effect 12 is applied once, on the first
	 * tick, and the bar counts the gain up in tenths.
	 */
	private void drawExpBar(BattleUnit unit, BattleUnit other)
	{
		if (animTicks == 1) {
			BattleCalc.applyEffect(12, unit, other);
		}
		// experience counts up over ten frames
		int gained = animTicks == 10 ? BattleUnit.expGain : BattleUnit.expGain / 10 * animTicks;
		drawPanel(GameScreen.panels[0], 940957, 0, (GameScreen.screenHeight - 20) / 2 - 5,
				GameScreen.screenWidth - 14, 20);
		GameScreen.fillOrDrawRect(true, 0, (GameScreen.screenWidth - 102) / 2, GameScreen.screenHeight / 2 - 2,
				102, 5);
		// The bar shows expValue minus the part not yet counted, modulo expToLevel. Example:
		// expValue 130, gain 45 and expToLevel 100 at tick 10 give 130 % 100 = 30, a 30-pixel bar.
		GameScreen.fillOrDrawRect(true, 16777215, (GameScreen.screenWidth - 100) / 2, GameScreen.screenHeight / 2 - 1,
				100 * ((unit.expValue - BattleUnit.expGain + gained) % unit.expToLevel) / unit.expToLevel, 3);
		GameScreen.drawString("EXP", 16777215, (GameScreen.screenWidth - 100) / 2 - 2 * GameScreen.charWidth,
				(GameScreen.screenHeight - GameScreen.fontHeight) / 2, 0);
		GameScreen.drawString((new StringBuffer()).append((unit.expValue - BattleUnit.expGain + gained) % unit.expToLevel).toString(), 16777215,
				(GameScreen.screenWidth + 100) / 2 + 3, (GameScreen.screenHeight - GameScreen.fontHeight) / 2, 0);
	}

	/**
	 * Scene 38: shows the experience bar of whichever unit is on the player's side for ten ticks.
	 * At tick 18 it clears the damage figures and ends the action, or shows the level-up scene 39
	 * when that unit's experience reached expToLevel.
	 */
	private void resolveAnimation()
	{
		animTicks++;
		if (activeUnit.team == 0 && animTicks <= 10) {
			drawExpBar(activeUnit, targetUnit);
		} else if (targetUnit.team == 0 && animTicks <= 10) {
			drawExpBar(targetUnit, activeUnit);
		}
		if (animTicks >= 18) {
			animTicks = 0;
			activeUnit.damage = 0;
			targetUnit.damage = 0;
			for (int index = 0; index < skillTargets.length; index++) {
				if (skillTargets[index] != null) {
					skillTargets[index].damage = 0;
				}
			}

			BattleUnit.skillActive = false;
			goldGranted = false;
			if (activeUnit.team == 0) {
				if (activeUnit.expValue < activeUnit.expToLevel) {
					if (checkVictory()) {
						return;
					}
					activeUnit.state = 3;
					GameScreen.setScene((byte) 3);
					BattleUnit unit;
					if ((unit = findNextUnit(true)) != null) {
						cursorCol = unit.tileX;
						cursorRow = unit.tileY;
						centerCamera();
						hoverUnit = findUnitAt(cursorCol, cursorRow);
						playerTurn = true;
					} else {
						delayTimer = 30;
						endTurn(false);
					}
					activeUnit = null;
					targetUnit = null;
					skillTargets = null;
					skillTargets = new BattleUnit[5];
					return;
				}
				// Effect 15 runs for the leveled unit, which becomes pendingUnit for the level-up
				// title, and sound 9 plays.
				new BattleUnit(activeUnit);
				BattleCalc.applyEffect(15, activeUnit, null);
				pendingUnit = activeUnit;
				GameScreen.setScene((byte) 39);
				GameScreen.unitFlag = 9;
				playSound(GameScreen.unitFlag);
				return;
			}

			if (activeUnit.team == BattleUnit.teamMonster) {
				// On the enemy turn the player unit is the target, so its experience decides the
				// level-up.
				if (targetUnit.expValue < targetUnit.expToLevel) {
					if (checkVictory()) {
						return;
					}
					activeUnit.state = 3;
					activeUnit = null;
					targetUnit = null;
					skillTargets = null;
					skillTargets = new BattleUnit[5];
					GameScreen.setScene((byte) 3);
					return;
				}
				new BattleUnit(targetUnit);
				BattleCalc.applyEffect(15, targetUnit, null);
				pendingUnit = targetUnit;
				GameScreen.setScene((byte) 39);
				GameScreen.unitFlag = 9;
				playSound(GameScreen.unitFlag);
			}
			return;
		}
	}

	/**
	 * Starts a monster's action against the unit on the given cell. skills holds four pairs of
	 * skill id and chance in percent; each pair is compared with GameCanvas.randomInt(0, 100) and,
	 * if energy suffices, its cost is taken and its id kept, so the last passing pair wins.
	 * Example: chances 30 and 50 with rolls 10 and 40 spend both costs and use the second skill.
	 */
	public final void endTurnAction(int targetCol, int targetRow)
	{
		targetUnit = findUnitAt(targetCol, targetRow);
		BattleUnit.skillId = -1;
		for (int slot = 0; slot < 4; slot++) {
			if (activeUnit.skills[slot * 2 + 1] > GameCanvas.randomInt(0, 100)
					&& activeUnit.energy >= GameData.tiles[activeUnit.skills[slot * 2]].cost) {
				activeUnit.energy -= GameData.tiles[activeUnit.skills[slot * 2]].cost;
				BattleUnit.skillId = activeUnit.skills[slot * 2];
			}
		}

		// With a skill the effect sprite is loaded and the skill runs through scene 27, after a
		// turn wait in scene 23 if needed; without one a plain attack runs through scene 24.
		if (BattleUnit.skillId >= 0) {
			BattleUnit.skillActive = true;
			SpriteRegistry.spriteCount = (SpriteRegistry.currentSprite = new Sprite((new StringBuffer("/effectSpx/"))
					.append(GameData.tiles[BattleUnit.skillId].effectId)
					.append(".sprite").toString(), (new StringBuffer("/effectSpx/"))
					.append(GameData.tiles[BattleUnit.skillId].effectId).append(".png").toString())).getPartCount();
			hoverUnit = null;
			faceTarget(activeUnit, targetUnit);
			if (activeUnit.turnDelay != 0) {
				GameScreen.mode = 27;
				GameScreen.setScene((byte) 23);
				return;
			}
			applySkillEffect(activeUnit, targetUnit);
			GameScreen.setScene((byte) 27);
			return;
		}

		hoverUnit = null;
		faceTarget(activeUnit, targetUnit);
		if (activeUnit.turnDelay != 0) {
			GameScreen.mode = 24;
			GameScreen.setScene((byte) 23);
			return;
		}
		beginAttack(activeUnit, targetUnit);
		GameScreen.setScene((byte) 24);
	}

	/**
	 * Sends a unit along the route from findPathVector. When the route ends on the destination
	 * cell itself, that cell is dropped so the unit stops next to it, and a missing route ends the
	 * unit's step by advancing focusIndex.
	 */
	private void moveUnitAlong(BattleUnit unit, int col, int row)
	{
		int index = 0;
		Vector vector;
		if ((vector = findPathVector(unit.tileX, unit.tileY, col, row)) == null) {
			focusIndex++;
			return;
		}

		int[] coords;
		if ((coords = (int[]) vector.elementAt(vector.size() - 1))[0] == col
				&& coords[1] == row) {
			vector.removeElementAt(vector.size() - 1);
		}
		int size;
		// Each row gets column and row; its third column stays 0.
		int[][] path = new int[size = vector.size()][3];
		Enumeration enumeration = vector.elements();
		for (; index < size && enumeration.hasMoreElements(); index++) {
			int[] point = (int[]) enumeration.nextElement();
			path[index][0] = point[0];
			path[index][1] = point[1];
		}

		unit.setPath(path);
	}

	/**
	 * Draws one decoration's rects around its tile, on a graphics translated by the camera.
	 */
	static void drawDecoration(Graphics graphics2, Battle battle2, int cameraX, int cameraY) {
		// shapes[kind] holds triples of rect index and x and y offset; each rects row holds image
		// index, source x, source y, width and height.
		for (int iterIdx2 = 0; iterIdx2 < Battle.shapes[battle2.kind].length / 3; iterIdx2++) {
			battle2.set = Battle.shapes[battle2.kind][iterIdx2 * 3];
			battle2.offX = Battle.shapes[battle2.kind][iterIdx2 * 3 + 1];
			battle2.offY = Battle.shapes[battle2.kind][iterIdx2 * 3 + 2];
			battle2.imgIndex = Battle.rects[battle2.set][0];
			battle2.srcX = Battle.rects[battle2.set][1];
			battle2.srcY = Battle.rects[battle2.set][2];
			battle2.w = Battle.rects[battle2.set][3];
			battle2.h = Battle.rects[battle2.set][4];
			// Each part is centred on its cell's centre plus the offset. Example: column 3 with a
			// 40-pixel-wide part and offset 0 gives 72 - 20 + 12 = 64.
			battle2.drawX = battle2.col * 24 - battle2.w / 2 + battle2.offX + 12;
			battle2.drawY = battle2.row * 24 - battle2.h / 2 + battle2.offY + 12;
			// Parts wholly outside the screen rectangle are skipped.
			if (battle2.drawX > cameraX - battle2.w && battle2.drawX < cameraX + GameScreen.screenWidth && battle2.drawY > cameraY - battle2.h && battle2.drawY < cameraY + GameScreen.screenHeight) {
				graphics2.setClip(battle2.drawX, battle2.drawY, battle2.w, battle2.h);
				graphics2.drawImage(Battle.images[battle2.imgIndex], battle2.drawX - battle2.srcX, battle2.drawY - battle2.srcY, 0);
			}
		}
	}

	/**
	 * Reads a map from the stream in this order: image count, tileset index, image ids, size,
	 * tiles, blocked cells, decorations, rects, shapes and, only while units2 is empty, spawn
	 * points and monsters. The tileset image is then cut into tiles and dropped.
	 */
	final void loadMap(DataInputStream data) throws IOException {
		byte imageCount = data.readByte();
		GameScreen.selectedTab = data.readByte();

		Battle.images = new Image[imageCount];
		for (int i = 0; i < imageCount; i++) {
			byte imageId;
			// Image ids of 90 and above leave their slot null.
			if ((imageId = data.readByte()) < 90) {
				Battle.images[i] = GameScreen.loadImage("/mapImg/" + imageId + ".png");
			}
		}

		mapCols = data.readByte();
		mapRows = data.readByte();
		tileWidth = 24;
		tileHeight = 24;
		// Tiles come row by row as shorts.
		mapTiles = new short[mapRows][mapCols];
		for (int i = 0; i < mapTiles.length; i++) {
			for (int k = 0; k < mapTiles[i].length; k++) {
				short tile = data.readShort();
				mapTiles[i][k] = tile;
			}
		}

		// Every cell starts walkable, and the listed x, y byte pairs are blocked.
		walkable = new boolean[mapRows * mapCols];
		for (int i = 0; i < walkable.length; i++) {
			walkable[i] = true;
		}

		short blockCount = data.readShort();
		for (int i = 0; i < blockCount; i++) {
			byte blockX = data.readByte();
			byte blockY = data.readByte();
			walkable[blockY * mapCols + blockX] = false;
		}

		GameScreen.decorations = null;
		System.gc();
		byte unitCount;
		// Each decoration is three bytes passed to the Battle constructor.
		GameScreen.decorations = new Battle[unitCount = data.readByte()];
		for (int i = 0; i < unitCount; i++) {
			GameScreen.decorations[i] = new Battle(data.readByte(), data.readByte(), data.readByte());
		}

		byte rectCount;
		// Each rect is five shorts.
		Battle.rects = new short[rectCount = data.readByte()][5];
		for (int i = 0; i < rectCount; i++) {
			for (int k = 0; k < 5; k++) {
				Battle.rects[i][k] = data.readShort();
			}
		}

		byte groupCount;
		Battle.shapes = new short[groupCount = data.readByte()][];
		for (int i = 0; i < groupCount; i++) {
			byte partCount = data.readByte();
			// Each shape is a part count followed by three shorts per part.
			Battle.shapes[i] = new short[partCount * 3];
			for (int k = 0; k < partCount; k++) {
				Battle.shapes[i][k * 3] = data.readShort();
				Battle.shapes[i][k * 3 + 1] = data.readShort();
				Battle.shapes[i][k * 3 + 2] = data.readShort();
			}
		}

		// Spawn points and monsters are read only when units2 holds no units; otherwise these
		// bytes stay unread. A short before each spawn point is skipped, and a boolean picks
		// direction 3 or 4.
		if (units2.isEmpty()) {
			byte spawnCount = data.readByte();
			for (int i = 0; i < spawnCount; i++) {
				data.readShort();
				spawnData.addElement(new SpawnPoint(data.readByte(),
						data.readByte(), data.readBoolean() ? (byte) 3
								: (byte) 4));
			}

			// Each monster is a type short, then column and row bytes and a facing boolean, on
			// team BattleUnit.teamMonster.
			byte enemyCount = data.readByte();
			for (int i = 0; i < enemyCount; i++) {
				short enemyType = data.readShort();
				units2.addElement(new BattleUnit(data.readByte(),
						data.readByte(), enemyType,
						data.readBoolean() ? (byte) 3 : (byte) 4, BattleUnit.teamMonster));
			}
			spawnUnits();
		}

		// The image at selectedTab is the tileset: it is split into tiles and its slot cleared.
		splitTiles(Battle.images[GameScreen.selectedTab]);
		Battle.images[GameScreen.selectedTab] = null;
		System.gc();
	}

	/**
	 * Cuts an image into 24x24 tiles, row by row. Example: a 96x48 image gives 2 rows of 4, and
	 * the tile at row 1, column 2 lands at index 6.
	 */
	static void splitTiles(Image image) {
		if (image == null) {
			return;
		}

		int rows = image.getHeight() / 24;
		byte cols = (byte) (image.getWidth() / 24);
		tileImages = new Image[rows * cols];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				tileImages[row * cols + col] = Image.createImage(24, 24);
				Graphics graphics;
				(graphics = tileImages[row * cols + col].getGraphics())
						.drawImage(image, col * -24, row * -24, 20);
			}
		}
	}

	/**
	 * Places the chosen army on the spawn points in order. Each point takes the next non-negative
	 * entry of ArmyScreen.selectedUnits, excluding the last entry, and sets it to -1; the unit's
	 * stats come from the units3 record with that type.
	 */
	private void spawnUnits() {
		int start = 0;
		if (GameData.lossConditions[GameScreen.unitType].length > 0
				&& GameData.lossConditions[GameScreen.unitType][0] < 0) {
			// A negative first loss condition is replaced by the negated value of
			// selectedUnits[15]; checkVictory treats a negative value there as a minimum number of
			// surviving player units.
			GameData.lossConditions[GameScreen.unitType][0] = (byte) -ArmyScreen.selectedUnits[15];
		}

		for (int spawnIdx = 0; spawnIdx < spawnData.size(); spawnIdx++) {
			for (int slot = start; slot < ArmyScreen.selectedUnits.length - 1; slot++) {
				if (ArmyScreen.selectedUnits[slot] >= 0) {
					SpawnPoint spawn = (SpawnPoint) spawnData.elementAt(spawnIdx);
					Settings record = null;
					// If several records share the type, the last one is used.
					for (int k = 0; k < ArmyScreen.units3.size(); k++) {
						if (((Settings) ArmyScreen.units3.elementAt(k)).type == ArmyScreen.selectedUnits[slot]) {
							record = (Settings) ArmyScreen.units3.elementAt(k);
						}
					}

					BattleUnit unit;
					(unit = new BattleUnit(record)).tileX = spawn.posX;
					unit.tileY = spawn.posY;
					unit.direction = spawn.facing;
					unit.team = 0;
					unit.state = 5;
					units2.addElement(unit);

					if (SpriteRegistry.sprites[unit.spriteId] == null) {
						// The sprite file name is spriteId followed by level / 6, joined as text.
						// Example: spriteId 3 at level 13 loads /npcSpx/32.sprite with
						// /npcSpx/3.png.
						SpriteRegistry.sprites[unit.spriteId] = new Sprite(
								"/npcSpx/" + unit.spriteId + unit.level / 6 + ".sprite",
								"/npcSpx/" + unit.spriteId + ".png");
					}
					if (GameScreen.heads[unit.headId] == null) {
						GameScreen.heads[unit.headId] = GameScreen.loadImage("/head/" + unit.headId
								+ ".png");
					}

					// The search for the next spawn point resumes at this slot, now -1, so each
					// army entry is placed once.
					start = slot;
					ArmyScreen.selectedUnits[slot] = -1;
					break;
				}
			}
		}
		spawnData.removeAllElements();
		// The points and the selection are used up; selectedUnits is set to null.
		ArmyScreen.selectedUnits = null;
	}

	/**
	 * Copies each player unit's rank, maximum hp, mana and energy, speed and experience back into
	 * the units3 record of the same type, then empties units2.
	 */
	private void clearTurnState() {
		for (int i = 0; i < units2.size(); i++) {
			BattleUnit unit;
			if ((unit = (BattleUnit) units2.elementAt(i)).team == 0) {
				for (int k = 0; k < ArmyScreen.units3.size(); k++) {
					Settings record = (Settings) ArmyScreen.units3.elementAt(k);
					if (unit.type == record.type) {
						record.rank = unit.rank;
						record.hp = unit.hpMax;
						record.mana = unit.manaMax;
						record.energy = unit.energyMax;
						record.speed = unit.speed;
						record.expValue = (short) unit.expValue;
						break;
					}
				}
			}
		}

		units2.removeAllElements();
	}

	/**
	 * Serialises the game into record slotIndex + 1 of the record store: slot summary, army
	 * records, inventory, Actor tables and, when ArmyScreen.actionState is not 0, the round, a
	 * cursor cell and every unit. A reader has to use the same order and field sizes.
	 */
	final void saveGame(int slotIndex) {
		byte[] data = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(byteStream);
		try {
			// Summary kept for the save menu: battle index, seed and the first army record's rank.
			SaveMenuScreen.slotFlags[slotIndex] = GameScreen.unitType;
			SaveMenuScreen.slotTimes[slotIndex] = GameScreen.seed;
			SaveMenuScreen.slotLevels[slotIndex] = ((Settings) ArmyScreen.units3
					.elementAt(0)).rank;
			dataOutput.writeByte(GameScreen.unitType);
			dataOutput.writeLong(GameScreen.seed);
			dataOutput.writeByte(SaveMenuScreen.slotLevels[slotIndex]);
			dataOutput.writeByte(GameScreen.flag);
			dataOutput.writeShort(MapLoader.lastMapId);
			dataOutput.writeByte(ArmyScreen.actionState);
			dataOutput.writeByte(ArmyScreen.player.stage);
			dataOutput.writeShort(ArmyScreen.player.tileIndex);
			dataOutput.writeByte(ArmyScreen.player.scale);
			dataOutput.writeByte(ArmyScreen.mapState.mapId);
			dataOutput.writeInt(BattleUnit.armyGold);
			// The army count is a byte, followed by a fixed set of fields per record.
			dataOutput.writeByte(ArmyScreen.units3.size());
			for (int i = 0; i < ArmyScreen.units3.size(); i++) {
				Settings record = (Settings) ArmyScreen.units3.elementAt(i);
				dataOutput.writeByte(record.type);
				dataOutput.writeByte(record.spriteId);
				dataOutput.writeByte(record.headId);
				dataOutput.writeByte(record.moveType);
				dataOutput.writeByte(record.level);
				dataOutput.writeByte(record.rank);
				dataOutput.writeShort(record.expValue);
				dataOutput.writeShort(record.hp);
				dataOutput.writeShort(record.defense);
				dataOutput.writeShort(record.mana);
				dataOutput.writeShort(record.energy);
				dataOutput.writeShort(record.speed);
				dataOutput.writeShort(record.gold);
				dataOutput.writeByte(record.armor);
				dataOutput.writeShort(record.agility);
				dataOutput.writeByte(record.luck);
				dataOutput.writeShort(record.cost);
				dataOutput.writeByte(record.range);
				dataOutput.writeByte(record.skill1);
				dataOutput.writeByte(record.skill2);
				dataOutput.writeByte(record.skill3);
				dataOutput.writeShort(record.bonus1);
				dataOutput.writeShort(record.bonus2);
				dataOutput.writeShort(record.bonus3);
				dataOutput.writeByte(record.learnSkill1);
				dataOutput.writeByte(record.learnRank1);
				dataOutput.writeByte(record.learnSkill2);
				dataOutput.writeByte(record.learnRank2);
				dataOutput.writeByte(record.learnSkill3);
				dataOutput.writeByte(record.learnRank3);
				dataOutput.writeByte(record.tierSkill1);
				dataOutput.writeByte(record.tierSkill2);
				dataOutput.writeByte(record.drop1);
				dataOutput.writeByte(record.drop2);
				dataOutput.writeByte(record.drop3);
			}

			// The item count and items are written only when an inventory exists.
			if (ArmyScreen.inventory != null) {
				short count = (short) ArmyScreen.inventory.size();
				dataOutput.writeShort(count);
				for (int i = 0; i < count; i++) {
					SlotRecord item = (SlotRecord) ArmyScreen.inventory.elementAt(i);
					dataOutput.writeShort(item.itemId);
					dataOutput.writeByte(item.count);
					dataOutput.writeByte(item.slot);
				}
			}
			for (int i = 0; i < Actor.visible.length; i++) {
				dataOutput.writeBoolean(Actor.visible[i]);
			}
			for (int i = 0; i < Actor.offsets.length; i++) {
				dataOutput.writeShort(Actor.offsets[i]);
			}
			for (int i = 0; i < Actor.tiles.length; i++) {
				dataOutput.writeByte(Actor.tiles[i]);
			}
			dataOutput.writeByte(ArmyScreen.eventId);
			// findNextUnit has to find a ready player unit here, because its cell is written.
			if (ArmyScreen.actionState != 0) {
				dataOutput.writeInt(round);
				BattleUnit unit = findNextUnit(true);
				dataOutput.writeInt(unit.tileX);
				dataOutput.writeInt(unit.tileY);
				dataOutput.writeInt(units2.size());
				for (int i = 0; i < units2.size(); i++) {
					BattleUnit unit1 = (BattleUnit) units2.elementAt(i);
					dataOutput.writeByte(unit1.tileX);
					dataOutput.writeByte(unit1.tileY);
					dataOutput.writeInt(unit1.type);
					dataOutput.writeByte(unit1.direction);
					dataOutput.writeByte(unit1.team);
					dataOutput.writeInt(unit1.state);
					// Player units store their full stats and skills; monsters only hp, energy and
					// mana.
					if (unit1.team != BattleUnit.teamMonster) {
						dataOutput.writeByte(unit1.spriteId);
						dataOutput.writeByte(unit1.headId);
						dataOutput.writeByte(unit1.moveType);
						dataOutput.writeByte(unit1.level);
						dataOutput.writeByte(unit1.rank);
						dataOutput.writeShort(unit1.hp);
						dataOutput.writeShort(unit1.hpMax);
						dataOutput.writeShort(unit1.defense);
						dataOutput.writeShort(unit1.mana);
						dataOutput.writeShort(unit1.manaMax);
						dataOutput.writeShort(unit1.energy);
						dataOutput.writeShort(unit1.energyMax);
						dataOutput.writeShort(unit1.speed);
						dataOutput.writeByte(unit1.power);
						dataOutput.writeShort(unit1.gold);
						dataOutput.writeByte(unit1.flag);
						dataOutput.writeShort(unit1.armor);
						dataOutput.writeShort(unit1.agility);
						dataOutput.writeShort(unit1.luck);
						dataOutput.writeShort(unit1.cost);
						dataOutput.writeByte(unit1.range);
						dataOutput.writeByte(unit1.skill1);
						dataOutput.writeByte(unit1.skill2);
						dataOutput.writeByte(unit1.skill3);
						dataOutput.writeShort(unit1.bonus1);
						dataOutput.writeShort(unit1.bonus2);
						dataOutput.writeShort(unit1.bonus3);
						dataOutput.writeByte(unit1.drop1);
						dataOutput.writeByte(unit1.drop2);
						dataOutput.writeByte(unit1.drop3);
						dataOutput.writeInt(unit1.expValue);
						for (int k = 0; k < 4; k++) {
							dataOutput.writeByte(unit1.skills[k]);
						}

						dataOutput.writeByte(unit1.skillCount);
					} else {
						dataOutput.writeShort(unit1.hp);
						dataOutput.writeShort(unit1.energy);
						dataOutput.writeShort(unit1.mana);
					}
				}

			}
			data = byteStream.toByteArray();
			dataOutput.close();
			byteStream.close();
		} catch (Exception ignored) {}
		// RecordStore record ids start at 1, so slot 0 is record 1. setRecord replaces an existing
		// record, and on any failure the stack trace is printed and the store closed.
		RecordStore recordstore = null;
		try {
			(recordstore = RecordStore.openRecordStore(
					"DR_DEVILDOM_RMS_GR", true)).setRecord(slotIndex + 1, data, 0,
					data.length);
			recordstore.closeRecordStore();
		} catch (Exception exception1) {
			exception1.printStackTrace();
			try {
				recordstore.closeRecordStore();
			} catch (Exception exception2) {}
		}
	}

	/**
	 * Applies effect 10 between the killer and the dead monster, then adds killCount times
	 * goldGain to armyGold and scales goldGain to that total for the display. Example: goldGain 30
	 * with two kills adds 60 and shows 60.
	 */
	private void grantGold(BattleUnit unit)
	{
		if (unit.team == BattleUnit.teamMonster) {
			BattleCalc.applyEffect(10, BattleUnit.isCounter ? targetUnit
					: activeUnit, unit);
			BattleUnit.armyGold += killCount * BattleUnit.goldGain;
			BattleUnit.goldGain *= killCount;
		}
	}

	/**
	 * For a monster, applies effect 11 and rolls its two drop pairs of item id and chance; an item
	 * drops when the roll is below the chance and the id is not negative. Example: a pair 12, 30
	 * drops item 12 on a roll under 30. Returns whether anything dropped.
	 */
	private boolean rollItemDrop(BattleUnit unit)
	{
		boolean found = false;
		lootIds = null;
		if (unit.team == BattleUnit.teamMonster) {
			BattleCalc.applyEffect(11, targetUnit, unit);
			lootIds = new int[2];
			for (int index = 0; index < 2; index++) {
				lootIds[index] = -1;
				if (GameCanvas.randomInt(0, 100) < unit.drops[(index << 1) + 1]
						&& unit.drops[index << 1] >= 0) {
					ArmyScreen.addItem(unit.drops[index << 1], 1, 1);
					lootIds[index] = unit.drops[index << 1];
					found = true;
				}
			}
			return found;
		}
		return found;
	}

	/**
	 * Nearest player unit by Manhattan distance, or null when none remain; a tie keeps the unit
	 * earlier in units2.
	 */
	private BattleUnit findNearestEnemy(BattleUnit unit)
	{
		BattleUnit nearest = null;
		Enumeration enumeration = units2.elements();
		while (enumeration.hasMoreElements()) {
			BattleUnit unit2;
			if ((unit2 = (BattleUnit) enumeration.nextElement()).team == 0) {
				if (nearest == null) {
					nearest = unit2;
				} else if (Math.abs(unit.tileX - unit2.tileX)
						+ Math.abs(unit.tileY - unit2.tileY) < Math.abs(nearest.tileX
						- unit.tileX)
						+ Math.abs(nearest.tileY - unit.tileY)) {
					nearest = unit2;
				}
			}
		}

		return nearest;
	}

	/**
	 * Starts the attacker's swing: state 1 with frameCounter 0, which scenes 24 and 26 then watch.
	 */
	private static void beginAttack(BattleUnit attacker, BattleUnit defender)
	{
		if (defender != null && attacker != null) {
			attacker.frameCounter = 0;
			attacker.state = 1;
		}
	}

	/**
	 * Collects the units hit by the current skill into skillTargets and starts the cast animation.
	 * The damage itself is applied later, in applySkillHits.
	 */
	private void applySkillEffect(BattleUnit caster, BattleUnit target)
	{
		// A fresh eight-slot array, so no earlier target carries over.
		skillTargets = new BattleUnit[8];

		System.gc();
		if (target == null || caster == null) {
			return;
		}

		switch (GameData.tiles[BattleUnit.skillId].area) {
		// Single-target areas hit only the chosen target.
		case 0:
		case 1:
		case 3:
		case 5:
		case 8:
		case 10:
			skillTargets[0] = target;
			break;

		// Area 2: the four cells next to the caster.
		case 2:
			skillTargets[0] = findUnitAt(caster.tileX + 1, caster.tileY);
			skillTargets[1] = findUnitAt(caster.tileX - 1, caster.tileY);
			skillTargets[2] = findUnitAt(caster.tileX, caster.tileY + 1);
			skillTargets[3] = findUnitAt(caster.tileX, caster.tileY - 1);
			break;

		// Area 4: all eight cells around the caster.
		case 4:
			skillTargets[0] = findUnitAt(caster.tileX + 1, caster.tileY);
			skillTargets[1] = findUnitAt(caster.tileX - 1, caster.tileY);
			skillTargets[2] = findUnitAt(caster.tileX, caster.tileY + 1);
			skillTargets[3] = findUnitAt(caster.tileX, caster.tileY - 1);
			skillTargets[4] = findUnitAt(caster.tileX + 1, caster.tileY + 1);
			skillTargets[5] = findUnitAt(caster.tileX - 1, caster.tileY - 1);
			skillTargets[6] = findUnitAt(caster.tileX - 1, caster.tileY + 1);
			skillTargets[7] = findUnitAt(caster.tileX + 1, caster.tileY - 1);
			break;

		// Area 6: two cells in a line from the caster toward the target, only when both share a
		// row or column.
		case 6:
			if (caster.tileX == target.tileX) {
				if (caster.tileY < target.tileY) {
					skillTargets[0] = findUnitAt(caster.tileX, caster.tileY + 1);
					skillTargets[1] = findUnitAt(caster.tileX, caster.tileY + 2);
				} else if (caster.tileY > target.tileY) {
					skillTargets[0] = findUnitAt(caster.tileX, caster.tileY - 1);
					skillTargets[1] = findUnitAt(caster.tileX, caster.tileY - 2);
				}
			} else if (caster.tileY == target.tileY) {
				if (caster.tileX < target.tileX) {
					skillTargets[0] = findUnitAt(caster.tileX + 1, caster.tileY);
					skillTargets[1] = findUnitAt(caster.tileX + 2, caster.tileY);
				} else if (caster.tileX > target.tileX) {
					skillTargets[0] = findUnitAt(caster.tileX - 1, caster.tileY);
					skillTargets[1] = findUnitAt(caster.tileX - 2, caster.tileY);
				}
			}
			break;

		// Area 7: the same line, three cells long.
		case 7:
			if (caster.tileX == target.tileX) {
				if (caster.tileY < target.tileY) {
					skillTargets[0] = findUnitAt(caster.tileX, caster.tileY + 1);
					skillTargets[1] = findUnitAt(caster.tileX, caster.tileY + 2);
					skillTargets[2] = findUnitAt(caster.tileX, caster.tileY + 3);
				} else if (caster.tileY > target.tileY) {
					skillTargets[0] = findUnitAt(caster.tileX, caster.tileY - 1);
					skillTargets[1] = findUnitAt(caster.tileX, caster.tileY - 2);
					skillTargets[2] = findUnitAt(caster.tileX, caster.tileY - 3);
				}
			} else if (caster.tileY == target.tileY) {
				if (caster.tileX < target.tileX) {
					skillTargets[0] = findUnitAt(caster.tileX + 1, caster.tileY);
					skillTargets[1] = findUnitAt(caster.tileX + 2, caster.tileY);
					skillTargets[2] = findUnitAt(caster.tileX + 3, caster.tileY);
				} else if (caster.tileX > target.tileX) {
					skillTargets[0] = findUnitAt(caster.tileX - 1, caster.tileY);
					skillTargets[1] = findUnitAt(caster.tileX - 2, caster.tileY);
					skillTargets[2] = findUnitAt(caster.tileX - 3, caster.tileY);
				}
			}
			break;

		// Areas 9 and 11: the target and its four neighbours. An area value not listed leaves the
		// array empty.
		case 9:
		case 11:
			skillTargets[0] = target;
			skillTargets[1] = findUnitAt(target.tileX + 1, target.tileY);
			skillTargets[2] = findUnitAt(target.tileX - 1, target.tileY);
			skillTargets[3] = findUnitAt(target.tileX, target.tileY + 1);
			skillTargets[4] = findUnitAt(target.tileX, target.tileY - 1);
			break;
		}
		// Filters by targetType: 2 keeps the caster's own team, 1 and 0 keep the other team. Kept
		// units save their state in previousState and restart their frame count.
		for (int index = 0; index < skillTargets.length; index++) {
			if (skillTargets[index] != null) {
				if (GameData.tiles[BattleUnit.skillId].targetType == 2) {
					if (caster.team != skillTargets[index].team) {
						skillTargets[index] = null;
					} else {
						skillTargets[index].previousState = skillTargets[index].state;
						skillTargets[index].frameCounter = 0;
					}
				} else if (GameData.tiles[BattleUnit.skillId].targetType == 1) {
					if (caster.team == skillTargets[index].team) {
						skillTargets[index] = null;
					} else {
						skillTargets[index].previousState = skillTargets[index].state;
						skillTargets[index].frameCounter = 0;
					}
				} else if (GameData.tiles[BattleUnit.skillId].targetType == 0) {
					if (caster.team == skillTargets[index].team) {
						skillTargets[index] = null;
					} else {
						skillTargets[index].previousState = skillTargets[index].state;
						skillTargets[index].frameCounter = 0;
					}
				}
			}
		}

		// The caster enters state 2 with frameCounter 0, and applySkillHits waits for its hit
		// frame.
		caster.frameCounter = 0;
		caster.state = 2;
	}

	/**
	 * Builds rangeCells for display with the same shapes as applySkillEffect, but around the
	 * cursor instead of the target. Cursor-based shapes give no cells while the cursor is on the
	 * caster, and the line shapes also give none when the cursor shares neither row nor column
	 * with the caster.
	 */
	private void computeRange()
    {
        rangeCells = null;
        switch(GameData.tiles[BattleUnit.skillId].area)
        {
        case 0:
        case 1:
        case 3:
        case 5:
        case 8:
        case 10:
			if (activeUnit.tileX == cursorCol
					&& activeUnit.tileY == cursorRow) {
				break;
			}
			rangeCells = new int[1][2];
			rangeCells[0][0] = cursorCol;
			rangeCells[0][1] = cursorRow;
			break;

        case 2:
            rangeCells = new int[4][2];
            rangeCells[0][0] = activeUnit.tileX;
            rangeCells[0][1] = activeUnit.tileY + 1;
            rangeCells[1][0] = activeUnit.tileX;
            rangeCells[1][1] = activeUnit.tileY - 1;
            rangeCells[2][0] = activeUnit.tileX + 1;
            rangeCells[2][1] = activeUnit.tileY;
            rangeCells[3][0] = activeUnit.tileX - 1;
            rangeCells[3][1] = activeUnit.tileY;
            break;

        case 4:
            rangeCells = new int[8][2];
            rangeCells[0][0] = activeUnit.tileX;
            rangeCells[0][1] = activeUnit.tileY + 1;
            rangeCells[1][0] = activeUnit.tileX;
            rangeCells[1][1] = activeUnit.tileY - 1;
            rangeCells[2][0] = activeUnit.tileX + 1;
            rangeCells[2][1] = activeUnit.tileY;
            rangeCells[3][0] = activeUnit.tileX - 1;
            rangeCells[3][1] = activeUnit.tileY;
            rangeCells[4][0] = activeUnit.tileX + 1;
            rangeCells[4][1] = activeUnit.tileY + 1;
            rangeCells[5][0] = activeUnit.tileX + 1;
            rangeCells[5][1] = activeUnit.tileY - 1;
            rangeCells[6][0] = activeUnit.tileX - 1;
            rangeCells[6][1] = activeUnit.tileY + 1;
            rangeCells[7][0] = activeUnit.tileX - 1;
            rangeCells[7][1] = activeUnit.tileY - 1;
            break;

        case 6:
			if (activeUnit.tileX == cursorCol
					&& activeUnit.tileY == cursorRow) {
				break;
			}
			if (cursorCol > activeUnit.tileX
					&& cursorRow == activeUnit.tileY) {
				rangeCells = new int[2][2];
				rangeCells[0][0] = activeUnit.tileX + 1;
				rangeCells[0][1] = activeUnit.tileY;
				rangeCells[1][0] = activeUnit.tileX + 2;
				rangeCells[1][1] = activeUnit.tileY;
				break;
			}
			if (cursorCol < activeUnit.tileX
					&& cursorRow == activeUnit.tileY) {
				rangeCells = new int[2][2];
				rangeCells[0][0] = activeUnit.tileX - 1;
				rangeCells[0][1] = activeUnit.tileY;
				rangeCells[1][0] = activeUnit.tileX - 2;
				rangeCells[1][1] = activeUnit.tileY;
				break;
			}
			if (cursorCol == activeUnit.tileX
					&& cursorRow < activeUnit.tileY) {
				rangeCells = new int[2][2];
				rangeCells[0][0] = activeUnit.tileX;
				rangeCells[0][1] = activeUnit.tileY - 1;
				rangeCells[1][0] = activeUnit.tileX;
				rangeCells[1][1] = activeUnit.tileY - 2;
				break;
			}
			if (cursorCol == activeUnit.tileX
					&& cursorRow > activeUnit.tileY) {
				rangeCells = new int[2][2];
				rangeCells[0][0] = activeUnit.tileX;
				rangeCells[0][1] = activeUnit.tileY + 1;
				rangeCells[1][0] = activeUnit.tileX;
				rangeCells[1][1] = activeUnit.tileY + 2;
			}
			break;

        case 7:
			if (activeUnit.tileX == cursorCol
					&& activeUnit.tileY == cursorRow) {
				break;
			}
			if (cursorCol > activeUnit.tileX
					&& cursorRow == activeUnit.tileY) {
				rangeCells = new int[3][2];
				rangeCells[0][0] = activeUnit.tileX + 1;
				rangeCells[0][1] = activeUnit.tileY;
				rangeCells[1][0] = activeUnit.tileX + 2;
				rangeCells[1][1] = activeUnit.tileY;
				rangeCells[2][0] = activeUnit.tileX + 3;
				rangeCells[2][1] = activeUnit.tileY;
				break;
			}
			if (cursorCol < activeUnit.tileX
					&& cursorRow == activeUnit.tileY) {
				rangeCells = new int[3][2];
				rangeCells[0][0] = activeUnit.tileX - 1;
				rangeCells[0][1] = activeUnit.tileY;
				rangeCells[1][0] = activeUnit.tileX - 2;
				rangeCells[1][1] = activeUnit.tileY;
				rangeCells[2][0] = activeUnit.tileX - 3;
				rangeCells[2][1] = activeUnit.tileY;
				break;
			}
			if (cursorCol == activeUnit.tileX
					&& cursorRow < activeUnit.tileY) {
				rangeCells = new int[3][2];
				rangeCells[0][0] = activeUnit.tileX;
				rangeCells[0][1] = activeUnit.tileY - 1;
				rangeCells[1][0] = activeUnit.tileX;
				rangeCells[1][1] = activeUnit.tileY - 2;
				rangeCells[2][0] = activeUnit.tileX;
				rangeCells[2][1] = activeUnit.tileY - 3;
				break;
			}
			if (cursorCol == activeUnit.tileX
					&& cursorRow > activeUnit.tileY) {
				rangeCells = new int[3][2];
				rangeCells[0][0] = activeUnit.tileX;
				rangeCells[0][1] = activeUnit.tileY + 1;
				rangeCells[1][0] = activeUnit.tileX;
				rangeCells[1][1] = activeUnit.tileY + 2;
				rangeCells[2][0] = activeUnit.tileX;
				rangeCells[2][1] = activeUnit.tileY + 3;
			}
			break;

        case 9:
        case 11:
			if (activeUnit.tileX == cursorCol
					&& activeUnit.tileY == cursorRow) {
				break;
			}
			rangeCells = new int[5][2];
			rangeCells[0][0] = cursorCol;
			rangeCells[0][1] = cursorRow;
			rangeCells[1][0] = cursorCol - 1;
			rangeCells[1][1] = cursorRow;
			rangeCells[2][0] = cursorCol + 1;
			rangeCells[2][1] = cursorRow;
			rangeCells[3][0] = cursorCol;
			rangeCells[3][1] = cursorRow - 1;
			rangeCells[4][0] = cursorCol;
			rangeCells[4][1] = cursorRow + 1;
			break;
        }
    }

	/**
	 * First unit in units2 on the cell, dead units included until they are removed; null for an
	 * empty cell.
	 */
	public final BattleUnit findUnitAt(int col, int row)
	{

		for (enumA = units2.elements(); enumA.hasMoreElements();) {
			foundUnit = (BattleUnit) enumA.nextElement();
			if (foundUnit.tileX == col && foundUnit.tileY == row) {
				return foundUnit;
			}
		}

		return null;
	}

	/**
	 * False for any cell outside the map, otherwise the flag loaded with the map.
	 */
	public final boolean isWalkable(int col, int row)
	{
		if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
			return walkable[row * mapCols + col];
		} else {
			return false;
		}
	}

	/**
	 * Route through BattleUnit.moveTiles, whose entries hold column, row and a step value. If the
	 * destination is among them the route ends there even when occupied; otherwise it ends at the
	 * free reachable cell closest to the destination by Manhattan distance, among cells closer
	 * than 100.
	 */
	private Vector findPathVector(int startCol, int startRow, int col, int row)
	{
		Vector vector = new Vector();
		int[] coords = new int[3];
		int[] best = new int[3];
		int bestDist = 100;
		int found = 0;

		for (int i = 0; i < BattleUnit.moveTiles.size(); i++) {
			if ((coords = (int[]) BattleUnit.moveTiles.elementAt(i))[0] == col
					&& coords[1] == row) {
				found = 1;
				break;
			}
			if ((findUnitAt(coords[0], coords[1]) != null)
					&& findUnitAt(coords[0], coords[1]) != activeUnit
					|| Math.abs(coords[0] - col) + Math.abs(coords[1] - row) >= bestDist) {
				continue;
			}
			bestDist = Math.abs(coords[0] - col) + Math.abs(coords[1] - row);
			best = coords;
		}

		// walk back through neighbours whose step count is one higher until the start is reached
		int[] node;
		if (found != 0) {
			vector.addElement(coords);
			// Example: a destination with step value 1 leads back to a neighbour with 2 and then
			// to the start with 3, giving a three-cell route.
			while (coords[0] != startCol || coords[1] != startRow) {
				for (int i = 0; i < BattleUnit.moveTiles.size(); i++) {
					if ((Math.abs((node = (int[]) BattleUnit.moveTiles.elementAt(i))[0] - coords[0]) == 1
							&& node[1] - coords[1] == 0 || Math
							.abs(node[1] - coords[1]) == 1
							&& node[0] - coords[0] == 0)
							&& node[2] - coords[2] == 1) {
						vector.insertElementAt(node, 0);
						coords = node;
						break;
					}
				}

			}
			return vector;
		}
		vector.addElement(best);
		while (best[0] != startCol || best[1] != startRow) {
			for (int i = 0; i < BattleUnit.moveTiles.size(); i++) {
				if ((Math.abs((node = (int[]) BattleUnit.moveTiles.elementAt(i))[0] - best[0]) == 1
						&& node[1] - best[1] == 0 || Math.abs(node[1] - best[1]) == 1
						&& node[0] - best[0] == 0)
						&& node[2] - best[2] == 1) {
					vector.insertElementAt(node, 0);
					best = node;
					break;
				}
			}

		}

		for (int i = 0; i < vector.size(); i++) {
			vector.elementAt(i);
		}

		return vector;
	}

	private BattleUnit findNextUnit(boolean flag)
	{
		// With a unit on the anchor cell, the search continues after that unit in list order and
		// wraps to the start. Only a ready player unit is returned.
		candidate = findUnitAt(anchorCol, anchorRow);
		if (candidate == null) {
			enumB = units2.elements();
			while (enumB.hasMoreElements()) {
				candidate = (BattleUnit) enumB.nextElement();
				if (candidate.team == 0 && candidate.state == 5) {
					return candidate;
				}
				candidate = null;
			}

			return null;
		}
		// Example: with units A ready, B on the anchor, C done and D ready, D is returned; if D
		// were done as well, the second pass returns A.
		int stop = 0;
		enumB = units2.elements();
		while (enumB.hasMoreElements()) {
			BattleUnit unit = (BattleUnit) enumB.nextElement();
			if (stop != 0) {
				if (unit.team == 0 && unit.state == 5) {
					return unit;
				}
			} else if (unit == candidate) {
				stop = 1;
			}
		}

		enumB = units2.elements();
		while (enumB.hasMoreElements()) {
			candidate = (BattleUnit) enumB.nextElement();
			if (candidate.team == 0 && candidate.state == 5) {
				return candidate;
			}
			candidate = null;
		}

		return null;
	}

	/**
	 * Turns a unit toward a target along the larger gap: a horizontal gap at least as large as the
	 * vertical one faces right (4) or left (3), otherwise up (1) when the target is above or down
	 * (2). Only a horizontal turn sets turnDelay to 10 frames, and no turn gives 0. savedDirection
	 * ends as the direction before the call.
	 */
	private static void faceTarget(BattleUnit unit, BattleUnit target)
	{
		TileInfo.effectMirrored = 0;
		if (Math.abs(target.tileX - unit.tileX) >= Math.abs(target.tileY
				- unit.tileY)) {
			if (target.tileX - unit.tileX > 0) {
				if (unit.direction != 4) {
					unit.savedDirection = unit.direction;
					unit.direction = 4;
					unit.turnDelay = 10;
					return;
				}
			} else {
				// effectMirrored is set to 1 whenever the target is to the left or in the same
				// column, turned or not.
				TileInfo.effectMirrored = 1;
				if (unit.direction != 3) {
					unit.savedDirection = unit.direction;
					unit.direction = 3;
					unit.turnDelay = 10;
					return;
				}
			}
		} else if (target.tileY - unit.tileY < 0) {
			if (unit.direction != 1) {
				unit.savedDirection = unit.direction;
				unit.direction = 1;
				unit.turnDelay = 0;
				return;
			}
		} else if (unit.direction != 2) {
			unit.savedDirection = unit.direction;
			unit.direction = 2;
			unit.turnDelay = 0;
			return;
		}
		unit.savedDirection = unit.direction;
		unit.turnDelay = 0;
	}

	/**
	 * Ends an exchange in scene 25. It drops the effect sprite, restores the target's state (5 for
	 * an enemy, previousState for an ally), marks units with zero hp or mana as dead and counts
	 * kills, then chooses the death scene 35, a counterattack, the end of the action or the
	 * experience scene 38.
	 */
	private void resolveExchange()
	{
		SpriteRegistry.currentSprite = null;
		System.gc();

		GameScreen.playerHead = 0;
		killCount = 0;
		int itemCount = 0;

		if (activeUnit.team != targetUnit.team) {
			targetUnit.state = 5;
		} else {
			targetUnit.state = targetUnit.previousState;
		}
		if (activeUnit.hp == 0 || activeUnit.mana == 0) {
			activeUnit.state = 7;
			activeUnit.frameCounter = 0;
			killCount++;
			itemCount = 1;
		}
		if (targetUnit.hp == 0 || targetUnit.mana == 0) {
			targetUnit.state = 7;
			targetUnit.frameCounter = 0;
			killCount++;
			itemCount = 1;
		}
		// For a skill only skillTargets are counted, so killCount restarts; a death of either main
		// unit still leads to scene 35 through itemCount.
		if (BattleUnit.skillActive) {
			killCount = 0;

			for (int index = 0; index < skillTargets.length; index++) {
				if (skillTargets[index] != null
						&& (skillTargets[index].hp == 0 || skillTargets[index].mana == 0)) {
					skillTargets[index].state = 7;
					skillTargets[index].frameCounter = 0;
					killCount++;
					itemCount = 1;
				}
			}

		}
		if (itemCount != 0) {
			GameScreen.setScene((byte) 35);
			return;
		}
		// A defender still adjacent after the first exchange counterattacks once. isCounter marks
		// that the counterattack is under way.
		if (!BattleUnit.isCounter && targetUnit.canAttack(activeUnit)) {
			BattleUnit.isCounter = true;
			faceTarget(targetUnit, activeUnit);
			if (targetUnit.turnDelay != 0) {
				GameScreen.mode = 26;
				GameScreen.setScene((byte) 23);
				return;
			}
			targetUnit.state = 1;
			targetUnit.frameCounter = 0;
			activeUnit.state = 3;
			activeUnit.frameCounter = 0;
			GameScreen.setScene((byte) 26);
			return;
		}
		BattleUnit.isCounter = false;
		BattleUnit.skillActive = false;
		// On the player's turn a target with no damage, on the enemy turn an acting unit with no
		// damage, or an item use ends the action without experience.
		if (ownTurn && targetUnit.damage == 0 || !ownTurn && activeUnit.damage == 0
				|| BattleUnit.itemUsed) {
			activeUnit.state = 3;
			GameScreen.setScene((byte) 3);
			// After an item, lootChoice 0 or 1 shows scene 47; with 0 the rest of the ending is
			// left to that scene.
			if (BattleUnit.itemUsed) {
				BattleUnit.itemUsed = false;
				if (lootChoice >= 0) {
					GameScreen.setScene((byte) 47);
					if (lootChoice == 0) {
						return;
					}
				}
			}
			BattleUnit unit;
			if ((unit = findNextUnit(true)) != null) {
				playerTurn = true;
				cursorCol = unit.tileX;
				cursorRow = unit.tileY;
				centerCamera();
				hoverUnit = findUnitAt(cursorCol, cursorRow);
			} else {
				delayTimer = 30;
				endTurn(false);
			}
			activeUnit = null;
			targetUnit = null;
			skillTargets = null;
			skillTargets = new BattleUnit[5];
			return;
		}
		GameScreen.setScene((byte) 38);
	}

	/**
	 * Selects a unit, or clears the selection with null. Selecting computes the move range into
	 * BattleUnit.moveTiles, copies its cells into moveOrigins and starts a path holding just the
	 * unit's cell; pathSteps has one row per reachable cell, which bounds the path length.
	 */
	public final void selectUnit(BattleUnit unit)
	{
		activeUnit = unit;
		if (activeUnit != null) {
			moveLeft = unit.range;
			int count = 0;
			activeUnit.computeMoveRange();
			moveOrigins = new int[BattleUnit.moveTiles.size()][2];

			int[] coords;

			for (Enumeration enumeration = BattleUnit.moveTiles.elements(); enumeration
					.hasMoreElements(); count++) {
				coords = (int[]) enumeration.nextElement();
				moveOrigins[count][0] = coords[0];
				moveOrigins[count][1] = coords[1];
			}

			pathLength = 0;
			pathSteps = new int[count][3];
			pathSteps[pathLength][0] = unit.tileX;
			pathSteps[pathLength][1] = unit.tileY;
			pathLength++;
			return;
		}
		BattleUnit.moveTiles.removeAllElements();
		moveOrigins = null;
		pathLength = 0;
	}

	/**
	 * Tracks the cursor while a player unit is selected. Moving onto a monster or outside the
	 * range only charges movement, moving onto a cell already on the path truncates the path
	 * there, and any other cell in range replaces the path with the route from findPathVector.
	 */
	private void moveCursor(int col, int row)
	{
		hoverUnit = findUnitAt(cursorCol, cursorRow);
		if (activeUnit == null || activeUnit.state == 4
				|| activeUnit.team == BattleUnit.teamMonster) {
			return;
		}
		BattleUnit unit;
		if ((unit = findUnitAt(col, row)) != null
				&& unit.team == BattleUnit.teamMonster) {
			moveLeft -= BattleUnit.moveCost(col, row);
			return;
		}
		boolean flag = false;
		for (int i = 0; i < moveOrigins.length; i++) {
			if (moveOrigins[i][0] == col && moveOrigins[i][1] == row) {
				flag = true;
				break;
			}
		}

		if (flag) {
			// Truncating keeps rows 0 to i, and the new last row drops its tens digit. Example: a
			// code of 39 on the new end becomes 3.
			for (int i = 0; i < pathLength; i++) {
				if (pathSteps[i][0] == col && pathSteps[i][1] == row) {
					if (i + 1 < pathLength) {
						pathSteps[i][2] = pathSteps[i][2] / 10;
					}
					pathLength = i;
					pathLength++;
					return;
				}
			}

			// Rebuilding charges moveCost for every cell of the route, starting from the unit's
			// full range.
			moveLeft = activeUnit.range;
			Vector vector = findPathVector(activeUnit.tileX, activeUnit.tileY,
					col, row);
			pathLength = 0;
			for (int i = 0; i < vector.size(); i++) {
				int[] step = (int[]) vector.elementAt(i);
				moveLeft -= BattleUnit.moveCost(step[0], step[1]);
				pathSteps[pathLength][0] = step[0];
				pathSteps[pathLength][1] = step[1];
				if (pathLength != 0) {
					int[] prev = pathSteps[pathLength];
					int stepCol = step[0];
					int stepRow = step[1];
					// step direction: 0 up, 1 down, 2 left, 3 right
					int state;
					if (pathSteps[pathLength - 1][0] > stepCol) {
						state = 2;
					} else if (pathSteps[pathLength - 1][0] < stepCol) {
						state = 3;
					} else if (pathSteps[pathLength - 1][1] > stepRow) {
						state = 0;
					} else {
						state = 1;
					}
					// the previous step also stores its turn shape in the tens digit
					if (pathLength > 1) {
						// The previous step's direction moves to the tens digit and the turn code
						// takes the ones digit. Example: a step right (3) followed by a step up
						// (0) rewrites the right step as 3 * 10 + 9 = 39; two steps right give 34,
						// and two steps up give 0 * 10 + 5 = 5.
						int turn = 0;
						if (pathSteps[pathLength - 1][2] == state) {
							turn = state >= 2 ? 4 : 5;
						}
						if (pathSteps[pathLength - 1][2] == 0) {
							if (state == 2) {
								turn = 7;
							} else if (state == 3) {
								turn = 6;
							}
						} else if (pathSteps[pathLength - 1][2] == 1) {
							if (state == 2) {
								turn = 9;
							} else if (state == 3) {
								turn = 8;
							}
						} else if (pathSteps[pathLength - 1][2] == 2) {
							if (state == 0) {
								turn = 8;
							} else if (state == 1) {
								turn = 6;
							}
						} else if (pathSteps[pathLength - 1][2] == 3) {
							if (state == 0) {
								turn = 9;
							} else if (state == 1) {
								turn = 7;
							}
						}
						if (turn != 0) {
							pathSteps[pathLength - 1][2] = pathSteps[pathLength - 1][2] * 10 + turn;
						}
					}
					// prev is the current row, which receives the direction of the step into it.
					prev[2] = state;
				}
				pathLength++;
			}
			return;
		}
		moveLeft -= BattleUnit.moveCost(col, row);
	}

	/**
	 * Switches sides. true starts the player's turn unless checkVictory ends the battle, with
	 * cursor and camera on the next ready player unit; false starts the enemy turn at focusIndex
	 * 0. Both set every unit back to state 5, show the turn title (scene 2) and play the side's
	 * sound only when it differs from the last one.
	 */
	private void endTurn(boolean flag)
	{
		BattleUnit unit;
		if (flag) {
			if (checkVictory()) {
				return;
			}

			GameScreen.unitFlag = 4;

			if (GameScreen.lastSound != GameScreen.unitFlag) {
				GameScreen.lastSound = GameScreen.unitFlag;
				playSound(GameScreen.unitFlag);
			}

			if ((unit = findNextUnit(true)) != null) {
				cursorCol = unit.tileX;
				cursorRow = unit.tileY;
				hoverUnit = unit;
				// The camera aims 4 columns left of and 5 rows above the unit, clamped to the map,
				// as in the enemy turn.
				cameraCol = unit.tileX - 4;
				cameraRow = unit.tileY - 5;
				cameraCol = cameraCol < 0 ? 0 : cameraCol;
				cameraCol = Math.min((mapCols * tileWidth - GameScreen.screenWidth) / tileWidth, cameraCol);
				cameraRow = cameraRow < 0 ? 0 : cameraRow;
				cameraRow = Math.min((mapRows * tileHeight - GameScreen.screenHeight) / tileHeight, cameraRow);
				cameraX = cameraCol * tileWidth;
				cameraY = cameraRow * tileHeight;
				cameraMoving = false;

				for (Enumeration enumeration = units2.elements(); enumeration
						.hasMoreElements(); activeUnit.state = 5) {
					activeUnit = (BattleUnit) enumeration.nextElement();
				}

				activeUnit = null;
				hoverUnit = null;
				ownTurn = true;
				playerTurn = true;
				GameScreen.tick = 0;
				GameScreen.setScene((byte) 2);
			} else {
				cameraMoving = false;

				for (Enumeration enumeration = units2.elements(); enumeration
						.hasMoreElements(); activeUnit.state = 5) {
					activeUnit = (BattleUnit) enumeration.nextElement();
				}

				activeUnit = null;
				hoverUnit = null;
				ownTurn = true;
				playerTurn = true;
				GameScreen.tick = 0;
				GameScreen.setScene((byte) 2);
			}
			centerCamera();
		} else {
			BattleUnit.isCounter = false;
			GameScreen.unitFlag = 5;

			if (GameScreen.lastSound != GameScreen.unitFlag) {
				GameScreen.lastSound = GameScreen.unitFlag;
				playSound(GameScreen.unitFlag);
			}

			for (Enumeration enumeration = units2.elements(); enumeration
					.hasMoreElements(); activeUnit.state = 5) {
				activeUnit = (BattleUnit) enumeration.nextElement();
			}

			activeUnit = null;
			hoverUnit = null;
			focusIndex = 0;
			ownTurn = false;
			playerTurn = false;
			GameScreen.tick = 0;
			GameScreen.enterScene((byte) 2, 0, 0);
		}
	}

	/**
	 * Checks for the end of the battle. It wins when no monster is left or the winConditions are
	 * met, and loses when the round limit in battleRules is reached or the lossConditions are met;
	 * in those cases it calls finishBattle and returns true.
	 */
	private boolean checkVictory()
	{
		// Monsters are counted downward, so the value is zero only when none remain.
		int enemyCount = 0;
		Enumeration enumeration = units2.elements();
		while (enumeration.hasMoreElements()) {
			BattleUnit unit;
			if ((unit = (BattleUnit) enumeration.nextElement()).team == BattleUnit.teamMonster) {
				enemyCount--;
			}
		}

		if (enemyCount == 0) {
			finishBattle(BattleUnit.teamMonster);
			return true;
		}
		int checkLen = 0;
		int length;
		// Empty win conditions mean defeating every monster.
		if ((length = GameData.winConditions[GameScreen.unitType].length) <= 0) {
			Enumeration enumeration1 = units2.elements();
			while (enumeration1.hasMoreElements()) {
				if (((BattleUnit) enumeration1.nextElement()).team == BattleUnit.teamMonster) {
					checkLen++;
				}
			}

			if (checkLen == 0) {
				finishBattle(BattleUnit.teamMonster);
				return true;
			}
			checkLen = 0;
		} else if (GameData.winConditions[GameScreen.unitType][0] >= 0) {
			for (int iter = 0; iter < length; iter++) {
				Enumeration enumeration1 = units2.elements();
				while (enumeration1.hasMoreElements()) {
					BattleUnit unit;
					if ((unit = (BattleUnit) enumeration1.nextElement()).type == GameData.winConditions[GameScreen.unitType][iter]
							&& unit.team == BattleUnit.teamMonster) {
						checkLen++;
					}
				}
			}

			if (checkLen == 0) {
				finishBattle(BattleUnit.teamMonster);
				return true;
			}
			checkLen = 0;
		} else if (GameData.winConditions[GameScreen.unitType][0] + round >= 0) {
			finishBattle(BattleUnit.teamMonster);
			return true;
		}
		// Reaching the round limit in battleRules loses the battle. Victory conditions are checked
		// before it.
		if (GameData.battleRules[GameScreen.unitType][0] <= round) {
			finishBattle((byte) 0);
			return true;
		}
		int length1;
		// Empty loss conditions mean losing when no player unit remains.
		if ((length1 = GameData.lossConditions[GameScreen.unitType].length) == 0) {
			Enumeration enumeration1 = units2.elements();
			while (enumeration1.hasMoreElements()) {
				if (((BattleUnit) enumeration1.nextElement()).team == 0) {
					checkLen++;
				}
			}
			if (checkLen == 0) {
				finishBattle((byte) 0);
				return true;
			}
			return false;
		}
		// A negative first entry is a minimum team size: -3 loses when two or fewer player units
		// remain.
		if (GameData.lossConditions[GameScreen.unitType][0] < 0) {
			Enumeration enumeration1 = units2.elements();
			while (enumeration1.hasMoreElements()) {
				if (((BattleUnit) enumeration1.nextElement()).team == 0) {
					checkLen++;
				}
			}

			if (GameData.lossConditions[GameScreen.unitType][0] + checkLen < 0) {
				finishBattle((byte) 0);
				return true;
			}
			return false;
		}
		// Otherwise the entries list player unit types, and losing every unit of those types loses
		// the battle.
		int length2 = GameData.lossConditions[GameScreen.unitType].length;
		for (int iter = 0; iter < length2; iter++) {
			Enumeration enumeration1 = units2.elements();
			while (enumeration1.hasMoreElements()) {
				BattleUnit unit;
				if ((unit = (BattleUnit) enumeration1.nextElement()).type == GameData.lossConditions[GameScreen.unitType][iter]
						&& unit.team == 0) {
					checkLen++;
				}
			}
		}

		if (checkLen == 0) {
			finishBattle((byte) 0);
			return true;
		}
		return false;
	}

	/**
	 * The argument is the beaten side: the monster team gives victory, scene 40 with sound 6, and
	 * team 0 gives defeat, scene 42 with sound 8; any other value does nothing.
	 */
	private void finishBattle(byte team) {
		if (team == BattleUnit.teamMonster) {
			playSound(6);
			GameScreen.setScene((byte) 40);
			return;
		}
		if (team == 0) {
			playSound(8);
			GameScreen.setScene((byte) 42);
			return;
		}
	}

}
