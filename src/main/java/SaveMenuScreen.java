/*
 * Runs the title menu with its sub-pages and reads the three save slots from the record store.
 * handleInput moves between scenes: 3 is the six-entry main menu, 5 the slot picker, 4 the paged
 * help, 6 the option lines, 7 and 9 the sound prompt, and starting or loading a game hands control
 * to the loading screen through enter. render draws the matching scene, redrawing the shared
 * background in full only while layoutDirty is set. Slot data sits in static arrays that
 * loadRecords fills at construction and again whenever the load entry is chosen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveMenuScreen extends GameScreen {

	 /**
	  * Int built from bytes 1-4 of each slot record minus one, which is the high half of the
	  * stored long.
	  */
	 private static int[] recordValues = new int[3];
	public String[] pages;
	public String[] options;

	/**
	 * First byte of each slot record; -1 marks an empty slot, and only slots at zero or above can
	 * be loaded.
	 */
	static byte[] slotFlags = new byte[3];
	
	/**
	 * Long read from bytes 1-8 of a slot record; left unchanged for one-byte records.
	 */
	static long[] slotTimes = new long[3];
	
	/**
	 * Byte 9 of a slot record, or -1 when the record holds only its flag.
	 */
	static byte[] slotLevels = new byte[3];
	
	public SaveMenuScreen() {
		scene = -1;
		loadRecords();
	}

	public final void handleInput(int key) {
		switch (scene) {
		case 3:
			layoutDirty = true;
			switch (key) {
			case -1:
				stage = moveCursor(0, 6, 3, stage);
				return;
			case -2:
				stage = moveCursor(1, 6, 3, stage);
				return;
			case -6:
			case -5:
				switch (stage) {
				case 0:
					// new game: reset the party and load the army screen
					playerHead = 0;
					ArmyScreen.inventory = null;
					ArmyScreen.player = new Camera();
					ArmyScreen.player.tileIndex = (short) 114;
					unitType = 0;
					flag = 0;
					ArmyScreen.eventId = 18;
					if (ArmyScreen.inventory ==  null) {
						ArmyScreen.inventory = new Vector();
					} else {
						ArmyScreen.inventory.removeAllElements();
						ArmyScreen.inventory = new Vector();
					}
					ArmyScreen.addItem((short) 41, 3, 1);
					ArmyScreen.addItem((short) 43, 3, 1);
					ArmyScreen.addItem((short) 45, 3, 1);
					BattleUnit.armyGold = 500;
					// Target 2 with mode 1 makes the loading screen run the map set, after it
					// frees this screen's images through update.
					game.loadingScreen.enter(this, (byte) 2, (byte) 0, (byte) 1);
					
					return;
				case 1:
					// Rereads the slots so the picker shows the store's current state; playerHead
					// is reused as the slot cursor.
					loadRecords();
					playerHead = 0;
					tabImage = null;
					scene = (byte) 5;
					return;
				case 2:
					playerHead = 0;
					scene = (byte) 7;
					return;
				case 3:
					// stage doubles as the help page index, starting at the first page.
					stage = 0;
					scene = (byte) 4;
					return;
				case 4:
					scene = (byte) 6;
					return;
				case 5:
					game.exitRequested = true;
			}
			return;
			}
			return;
		case 5:
			switch (key) {
			case -1:
				// Adding 2 before the modulo wraps slot 0 back to slot 2.
				playerHead = (playerHead + 3 - 1) % 3;
				return;
			case -2:
				playerHead = (playerHead + 1) % 3;
				return;
			case -6:
				// Empty slots ignore the key.
				if (slotFlags[playerHead] >= 0) {
					loadRecord(playerHead);
					
					targetTab = 0;
					playerHead = 0;
					// When actionState is 1 after the slot loads, the battle set (target 3)
					// reloads with sound 4; otherwise the map set reloads in mode -117 with sound
					// 3, the lastSound values those loading branches set.
					if (ArmyScreen.actionState == 1) {
						game.loadingScreen.enter(this, (byte) 3, (byte) 0, (byte) 3);
						unitFlag = 4;
					} else {
						game.loadingScreen.enter(this, (byte) 2, (byte) 0, (byte) -117);
						unitFlag = 3;
					}
					playSound(unitFlag);
				}
				layoutDirty = true;
				return;
			case -7:
				playerHead = 1;
				setScene((byte) 3);
			
				layoutDirty = true;
				return;
			default:
				return;
			}
		case 4:
			switch (key) {
			case -6:
			case -5:
			case -7:
				scene = (byte) 3;
				
				// Leaving help puts the menu cursor back on the help entry, index 3.
				stage = 3;
				layoutDirty = true;
				return;
			case -3:
				// Six help pages, wrapping at both ends.
				stage = (stage + 6 - 1) % 6;
				return;
			case -4:
				stage = (stage + 1) % 6;
				return;
			default:
				return;
			}
		case 6:
			switch (key) {
			case -6:
			case -5:
			case -7:
				scene = (byte) 3;
				layoutDirty = true;
				return;
			}
			return;
		case 7:
			handleSoundKey(key);
			return;
		case 9:
			handleSoundKey(key);
			return;
		case 10:
			scene = (byte) 3;
			tick = 0;
			return;
		}
	}
	public final void render() {
		switch (scene) {
		case 3:
			drawBackground();
			drawWindow(frames[0], stage);
			drawTab(1, 0);
			return;
		case 5:
			if (layoutDirty) {
				drawBackground();
				layoutDirty = false;
			}
			drawSlotMenu(playerHead);
			return;
		case 6:
			drawOptions();
			return;
		case 4:
			layoutDirty = true;
			drawBackground();
			drawTiles();
			int c = fontHeight;
			for (int i = 0 ; i < 9 ; i ++) {
				drawOutlinedString(pages[i  + stage * 9], 0x147FB8, 0xffffff, screenWidth / 2, 
						(screenHeight - 11 * fontHeight) / 2 + i *c , 17, graphics);
			}
			repaint = false;
			drawOutlinedString(" " + (stage + 1) + " / 6" , 0x147FB8, 0xffffff, screenWidth  / 2, 
					screenHeight / 2 + 4 *c ,  17, graphics);
			// The arrows shift by one pixel, toggling every three frames.
			drawOutlinedString("<", 0x147FB8, 0xffffff, screenWidth  / 2 -2 * charWidth + game.frameCount/3  %  2, 
					screenHeight / 2 + 4 * c,  17, graphics);
			drawOutlinedString(">", 0x147FB8, 0xffffff, screenWidth  / 2 +7* charWidth / 3 - game.frameCount/3  %  2, 
					screenHeight / 2 + 4 * c,  17, graphics);
		
			drawTab(0, 0);
			return;
		case 7:
			drawBackground();
			drawWindow(frames[1], playerHead);
			drawTab(2, 0);
			return;
		case 10:
			return;
		case 9:
			fillOrDrawRect(true, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			drawWindow(frames[0], playerHead);
			drawTab(2, 0);
			return;
		case 11:
			return;
		}
		
	}
	public final void update() {
		// Called by the loading screen before it loads; frees the menu images and help text, while
		// options and slot data stay.
		icons = DataLoader.releaseImages(icons);
		frames = DataLoader.releaseImages(frames);
		panels = DataLoader.releaseImages(panels);
		pages = null;
	}

	
	private void handleSoundKey(int key) {
		switch (key) {
		case -2:
		case -1:
			// Two choices, so both arrow keys toggle between 0 (sound on) and 1 (sound off).
			playerHead = (playerHead + 1)  %  2;
			return;
		case -6:
			if(playerHead == 0) {
				soundEnabled = true;
				playSound(0);
			} else {
				soundEnabled = false;
				stopSounds();
			}
			// continues with the -7 handling
		case -7:
			// From scene 9 the choice puts the menu cursor on entry 1 and has the loading screen
			// load the full menu set (target 1, mode 3) instead of returning straight to scene 3.
			if (scene == 9) {
				stage = 1;
				game.loadingScreen.enter(this, (byte) 1, (byte) 0, (byte) 3);
				return;
			}
			setScene((byte) 3);
			return;
		}
	}
	/**
	 * Marks every slot empty, then opens or creates the store. An empty store gets three one-byte
	 * records holding -1 plus a fourth holding the int 1, and nothing is read; an open failure
	 * leaves all slots empty.
	 */
	private static void loadRecords() {
		for (int i = 0; i < slotFlags.length; i++) {
			slotFlags[i] = -1;
			slotLevels[i] = -1;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true);
			if (rs.getNumRecords() == 0) {
				for (int i = 0; i < 3; i++) {
					byte[] b = new byte[1];
					b[0] = -1;
					rs.addRecord(b, 0, b.length);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(1);
				byte[] b = baos.toByteArray();
				baos.close();
				dos.close();
				rs.addRecord(b, 0, b.length);
				rs.closeRecordStore();
				return;
		

			}
		} catch (Exception e) {
			return;
		}
		try {
			ByteArrayInputStream bais = null;
			for (int i = 0; i < 3; i++) {
				// Record ids start at 1, so slot i is record i+1; a one-byte record carries only
				// its flag.
				byte[] b = rs.getRecord(i + 1);
				slotFlags[i] = b[0];
				if (b.length == 1) {
					continue;
				}
				bais = new ByteArrayInputStream(b);
				DataInputStream dis = new DataInputStream(bais);
				// Byte 0 is the flag already copied, so time and level start at byte 1.
				dis.skipBytes(1);
				slotTimes[i] = dis.readLong();
				slotLevels[i] = dis.readByte();
				dis.close();
				recordValues[i] = ((b[1] << 24 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 8 | (b[4] & 0xff)) - 1);
			}
			rs.getRecord(4);
			rs.closeRecordStore();
		} catch(Exception e) {
	
			e.printStackTrace();
		}
	
	}


	public static void drawBackground() {
		for (int i = 0; i < 4; i++) {
			if (layoutDirty) {
				// The four images fill the screen's quadrants; i = 3 lands at half width and half
				// height.
				drawImageClipped(icons[i],(i % 2) * screenWidth / 2,  ((i/ 2) * screenHeight / 2), screenWidth / 2, screenHeight / 2, 0, 0);
			}
		}
		if (game.currentScreen ==  game.saveMenuScreen) {
			drawImageClipped(icons[6], 7, 19, 234, 111, 0, 0);
			// The source x steps through three 64-pixel frames, one every 6 frames: frameCount 30
			// gives 30/6 = 5, 5 % 3 = 2, so x = 128.
			drawImageClipped(icons[7], 166, -17, 64, 59,
					64 *  (game.frameCount / 6 % 3), 0);
		}
	}
	private void drawOptions() {
			// Background, tiles and the six option lines are drawn only while layoutDirty is set;
			// the tab is drawn every frame.
			if (layoutDirty) {
			drawBackground();
			drawTiles();
		

			
			for (int i = 0; i < 6; i++) {
				drawOutlinedString(options[i], 0x147FB8, 0xffffff, screenWidth / 2, 
						(screenHeight - 6 * fontHeight) / 2 + i *fontHeight , 17, graphics);
			}
		}
		drawTab(0, 0);
	}

	private static void drawTiles() {
		// One extra column and row cover a partial tile: a 240-wide screen gets 11 columns.
		int w = screenWidth / 24 + 1;
		int h = screenHeight / 24 + 1;
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				drawImageClipped(icons[5], x * 24, y * 24, 24, 24, 0, 0);
			}
		}
	}

	
}
