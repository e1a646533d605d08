/*
 * Drives a frame-by-frame loading sequence: enter records which resource set to load and which
 * mode to hand over, then render walks scene 0 (create the loader, or switch to the logo), scene 1
 * (release the previous screen's resources once), scene 2 (one loadStep per frame under a progress
 * bar) and scene 3 (pick game.currentScreen by selectedIndex and reset through update). Each
 * loadStep branch sets total on its first step, and later steps key off progress, so progress must
 * start at zero and rise by one per frame. The DataLoader made in step 0 serves every later step
 * until update drops it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class LoadingScreen extends GameScreen {

	/**
	 * Exclusive upper bound for the targets enter accepts; at its default of zero every call to
	 * enter is ignored until setStateLimit is called.
	 */
	private byte stateLimit;
	
	/**
	 * Resource set that scene 2 passes to loadStep; enter keeps it equal to selectedIndex, which
	 * later picks the screen to show.
	 */
	private byte returnState;
	
	/**
	 * Screen whose update is called once in scene 1, so its resources are freed before new ones
	 * load.
	 */
	private GameScreen previousScreen;
	
	private DataLoader loader;
	
	/**
	 * Scene 1 releases the previous screen only while this is true and then clears it; scene 0 and
	 * update set it again.
	 */
	private boolean busy = false;
	 
	/**
	 * Step counter for scene 2, reset to zero by update; every loadStep branch uses it to pick
	 * what to load.
	 */
	private byte progress;

	/**
	 * Step count the bar fills to; the branch run at step 0 overwrites it, so even the first
	 * frame's bar uses the new value.
	 */
	private byte total;

	private Image logoImage;

	private Image[] loadingImages;

	/**
	 * Keys are ignored during loading.
	 */
	public final void handleInput(int key) {
	}
	/**
	 * Resets the screen after a load so the next enter starts from step zero; step 0 then makes a
	 * new loader.
	 */
	public final void update() {
		busy = true;
		progress = 0;
		loadingImages = DataLoader.releaseImages(loadingImages);
		loader = null;
		previousScreen = null;
	}
	public final void render() {
		switch (scene) {
		case -101:
			// shows the logo until the counter has run down
			if (tick-- <= -80) {
				tick = 0;
				playerHead = 0;
				// Restarts at scene 2 for target 1 with mode 9, which loadStep reads to choose the
				// short menu set; the logo is dropped once it is no longer drawn.
				enter(null, (byte) 1, (byte) 2, (byte) 9);
				logoImage = null;
				busy = false;
				return;
			}
			fillOrDrawRect(true, 0xffffff, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// Centres the logo: a 240-wide screen and a 100-wide logo give x = 70.
			drawImageClipped(logoImage, (GameScreen.screenWidth - logoImage.getWidth()) / 2, (screenHeight - logoImage.getHeight()) / 2, logoImage.getWidth(),logoImage.getHeight(), 0, 0);
			return;
		case 0:
			// loadStep(0) may switch scene to -101 for the logo. It then overrides the scene
			// set on the line before.
			busy = true;
			scene = (byte) 1;
			loadStep(0);
			return;
		case 1:
			if (busy) {
				// The logo path passes a null screen, so nothing is released then.
				if (previousScreen != null) {
					previousScreen.update();
					previousScreen = null;
				}
				busy = false;
				scene = (byte) 2;
				return;
			}
			break;
		case 2:
			// one loading step per frame, then the progress bar
			loadStep(returnState);
			fillOrDrawRect(true, 0, 0, 0, screenWidth, screenHeight);
			// Bar width scales with progress: total 12 and progress 6 on a 240-wide screen give
			// 120 pixels.
			fillOrDrawRect(true, 0x31a7bc, 0, screenHeight / 2, screenWidth * progress / total, 5);
			drawOutlinedString("\u8b80\u53d6\u4e2d...", 0x31a7bc, 0xffffff, screenWidth / 2, screenHeight / 2 - 10 - fontHeight, 17, graphics);
			// The test reads progress before its increment, so steps 0 through total+1 all run:
			// with total 12, step 13 is the frame that moves to scene 3.
			if (total < progress++) {
				setScene((byte) 3);
			}
			return;
		case 3:
			
			// selectedIndex holds the enter target, so targets 0 to 3 map to the loading, save
			// menu, map and battle screens.
			switch (selectedIndex) {
				case 0:
					game.currentScreen = game.loadingScreen;
					break;
				case 1:
					game.currentScreen = game.saveMenuScreen;
					break;
				case 2:
					game.currentScreen = game.mapScene;
					break;
				case 3:
					game.currentScreen = game.battleScreen;
					break;
			}
			// The mode given to enter becomes the scene value, then update clears this screen's
			// load state.
			scene = mode;
			update();
			return;
		
		}
	}
	public final void setStateLimit(byte b) {
		stateLimit = b;
	}
	public final void setTotal(byte b) {
		total = b;
	}
	/**
	 * Does nothing when stateTarget is outside 0 to stateLimit-1; otherwise it stores target,
	 * scene and mode and makes this the current screen.
	 */
	public final void enter(GameScreen screen, byte stateTarget, byte nextScene, byte nextMode) {
		if (stateTarget >= 0 && stateTarget < stateLimit) {
			previousScreen = screen;
			returnState = stateTarget;
			selectedIndex = stateTarget;
			scene = nextScene;
			mode = nextMode;
			game.currentScreen = this;

		}
	}

	/**
	 * Runs one step of the resource set named by target, using mode and progress to pick the
	 * branch; every path returns false.
	 */
	private boolean loadStep(int target) {
		switch (target) {
		case 0:
			// Only mode -101 loads the logo and moves to scene -101; other modes keep the scene 1
			// that render set.
			if (mode == -101) {
				logoImage = loadImage("/logo.png");
				scene = mode;
			}
			loader = new DataLoader();
			break;
		case 1:
		
			lastSound = 0;
			// Mode 9 is the short set: total 12, with steps 0 to 8 loading and steps 9 to 13 doing
			// nothing.
			if (mode ==  9) {
				if (progress == 0) {
					icons = new Image[8];
					frames = new Image[1];
					panels = new Image[2];
					total = (byte) 12;
					panels[0] = loadImage("/normalUI/0.png");
				} else if (progress == 1) {
					frames[0] = loadImage("/menuStr/1.png");
				} else if (progress == 2) {
					GameData.descriptions = loader.loadStrings("/bin/nn.bin", 0, -1);
					GameData.titles = loader.loadStrings("/bin/e.bin", 0, -1);
					GameData.messages = loader.loadStrings("/bin/in.bin", -1, -1);
				} else if (progress == 3) {
					GameData.hints = loader.loadStrings("/bin/p.bin", 0, -1);
					GameData.tips = loader.loadStrings("/bin/s.bin", -1, -1);
					GameData.labels = loader.loadStrings("/bin/sin.bin", -1, -1);
				} else if (progress == 4) {
					GameData.captions = loader.loadStrings("/bin/eqin.bin", -1, -1);
					GameData.loreTexts = loader.loadStrings("/bin/tn.bin", 0, -1);
				} else if (progress <= 6) {
					panels[progress - 5] = loadImage("/normalUI/" + (progress - 5) +  ".png");
				} else if (progress <= 7) {
					initActorArrays();
				} else if (progress <= 8) {
					icons[4] = loadImage("/startUI/4.png");
				}
			} else if (mode != 9) {
				// Full menu set, total 20. Step 0 also falls into the icon load because the next
				// test is a separate if, so steps 0-7 fill icons, 8-10 frames, 11-12 panels, then
				// equipment, skills and units load at 13-15.
				if (progress == 0) {
					icons = new Image[8];
					frames = new Image[3];
					panels = new Image[2];
				
					total = (byte) 20;
					game.saveMenuScreen.pages = loader.loadStrings("/bin/hp.bin", 0, -1);
					game.saveMenuScreen.options = loader.loadStrings("/bin/bp.bin", 0, -1);
				} if (progress < 8) {
					icons[progress] = loadImage("/startUI/" + progress +  ".png");
				} else if (progress < 11) {
					frames[progress - 8] = loadImage("/menuStr/" + (progress - 8) +  ".png");
				} else if (progress < 13) {
					panels[progress - 11] = loadImage("/normalUI/" + (progress - 11) +  ".png");
				} else if (progress < 14) {
					loader.loadEquipment();
				} else if (progress < 15) {
					loader.loadSkills();
				} else if (progress < 16) {
					loader.loadUnits(0, 0);
				}
			}
			break;
	case 2:
		// Modes 1 and 7 load the map, total 14; step 0 picks sound 2 for events 19, 22, 24, 27 and
		// 30 and sound 1 for the rest.
		if (mode == 1 || mode == 7) {
			if (progress == 0) {
				heads = new Image[2];
				digits = new Image[2];
				panels = new Image[1];
				if (menu == null) {
					openMenu(flag);
				}
				total = (byte) 14;
				if (flag >= 17) {
					game.mapScene.credits = loader.loadStrings("/bin/info.bin", 0, -1);
				}
			
				GameData.names = loader.loadStrings("/bin/dn.bin", 0, -1);
				switch (ArmyScreen.eventId) {
					case 22:
					case 30:
					case 19:
					case 24:
					case 27:
						lastSound = 2;
						break;
					default:
						lastSound = 1;
						break;
				}
				playSound(lastSound);
			} else if (progress == 1) {
				game.mapScene.loadMap((short) ArmyScreen.eventId);
			} else if (progress == 2) {
				ArmyScreen.mapState.mapLoader.load();
			
			} else if (progress == 3) { 
				ArmyScreen.player.centerCamera();
			} else if (progress == 4) {
				// Tiles are cut from the selected tab's battle image, and that image is dropped
				// afterwards.
				game.mapScene.splitTiles(Battle.images[selectedTab]);
				Battle.images[selectedTab] = null;
			} else if (progress == 5) {
				bars = new Image[1];
				bars[0] = loadImage("/fightImage/0.png");
			} else if (progress < 6 || progress >= 8) {
				if (progress < 9) {
					panels[0] = loadImage("/normalUI/0.png");
				
				}
			}
			} else {
			// Other modes: total is 18 plus one per unit in units3, so 3 units give 21. Step 0
			// also loads icon 0; icons fill at 0-4, panels at 5-9, menuStr images 3-5 at 10-12 and
			// heads from 13.
			if (progress == 0) {
				icons = new Image[5];
				panels = new Image[5];
				frames = new Image[3];
				heads = new Image[ArmyScreen.units3.size()];
				total = (byte) (14 + heads.length + 4);
				lastSound = 3;
			
			}  if (progress < 5) {
				icons[progress] = loadImage("/startUI/" + progress +  ".png");
			} else if (progress < 10) {
				panels[progress - 5] = loadImage("/normalUI/" + (progress - 5) +  ".png");
			} else if (progress < 13) {
				frames[progress - 10] = loadImage("/menuStr/" + (3 + progress - 10) +  ".png");
			} else if (progress < 13 + heads.length) {
				heads[progress - 13] = loadImage("/head/" + ((Settings) ArmyScreen.units3.elementAt(progress - 13)).headId +  ".png");
			} else if (progress >= 13 + heads.length + 1 || unitType != 0) {
				// the step right after the heads loads nothing while unitType is 0
				if (progress < 13 + heads.length + 2) {
					// With 3 units this runs at step 17, and also at 16 when unitType is non-zero;
					// commands then load at step 18.
					image = loadImage("/sct/hr.png");
				} else if (progress < 13 + heads.length + 3) {
					GameData.commands = loader.loadStrings("/bin/mes.bin", 0, -1);
				}
			}
			}
			break;
	case 3:
		return loadFightResources();
		}
		return false;
	}
	/**
	 * Battle set, total 24: step 0 allocates and plays sound 4, steps 1-10 load fight images 0-9,
	 * 11 the battle map, 12-16 panels 0-4, 17 menu image 10, 18 hr.png, 19 sprites, 20 elements;
	 * later steps load nothing.
	 */
	private boolean loadFightResources() {
		if (progress == 0) {
			bars = new Image[10];
			panels = new Image[5];
			frames = new Image[1];
			total = (byte) 24;
			lastSound = 4;
			playSound(lastSound);
		} else if (progress < 11) {
			bars[progress - 1] = loadImage("/fightImage/" + (progress - 1) +  ".png");
		} else if (progress < 12) {
			// The map file name comes from unitType; a failed load is printed and the stream is
			// still closed below.
			InputStream in = getClass().getResourceAsStream("/map/" + unitType +  ".tmx.ff");
			DataInputStream dis = new DataInputStream(in);
			try {
				game.battleScreen.loadMap(dis);
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				dis.close();
			} catch(Exception e) {}
		} else if (progress < 17) {
			panels[progress - 12] = loadImage("/normalUI/" + (progress - 12) +  ".png");
		} else if (progress < 18) {
			frames[0] = loadImage("/menuStr/10.png");
		} else if (progress < 19) {
			image = loadImage("/sct/hr.png");
		} else if (progress < 20) {
			GameScreen.loadSprites();
		} else if (progress < 21) {
			loader.loadElements();
		}
		return false;
	}

	/**
	 * Sizes the actor tables to 400 entries, marking every entry hidden with offset -1; tiles keep
	 * their zero default.
	 */
	private static void initActorArrays() {
		Actor.visible = new boolean[400];
		Actor.offsets = new short[400];
		Actor.tiles = new byte[400];
		for (int i = 0; i < Actor.visible.length; i++) {
			Actor.visible[i] = false;
			Actor.offsets[i] = -1;
		}
	}

}
