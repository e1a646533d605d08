import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map and army screen: the story map with its event script, and the camp between battles.
 * Battle hands its unit pages and system menu to this screen.
 */
public final class ArmyScreen extends GameScreen {
    static Camera player;
    static Node mapState;
    static Vector units3;
    static Vector inventory;
    static byte actionState;
    static byte eventId;
    static int[] drawOrder;
    static String[][] dialogText;
    static Vector visibleItems = new Vector();
    static SlotRecord selectedItem;
    static byte[] selectedUnits;
    static BattleUnit unitStats;
    static int itemPrice;
    private static int loadedMenu = -1;
    String[] credits;
    private String[][] shownDialog;
    private int dialogPage;

    public ArmyScreen() {
        mapState = new Node(this);
    }

    /** Adds count of an item, joining the stack of the same item and slot. */
    static void addItem(int id, int count, int slot) {
        for (int i = 0; i < inventory.size(); i++) {
            SlotRecord item = (SlotRecord) inventory.elementAt(i);
            if (item.durability == id && item.slot == slot) {
                item.grade += count;
                return;
            }
        }
        SlotRecord item = new SlotRecord();
        item.durability = (short) id;
        item.grade = (byte) count;
        item.slot = (byte) slot;
        inventory.addElement(item);
    }

    /** Takes count of an item away; an emptied stack leaves the inventory. */
    static void consumeItem(short id, byte slot, int count) {
        for (int i = 0; i < inventory.size(); i++) {
            SlotRecord item = (SlotRecord) inventory.elementAt(i);
            if (item.durability == id && item.slot == slot) {
                item.grade -= count;
                if (item.grade <= 0) {
                    inventory.removeElementAt(i);
                }
                return;
            }
        }
    }

    static void clearItems() {
        inventory = new Vector();
    }

    static void clearUnits() {
        units3 = new Vector();
    }

    /** Loads the /menuStr label strip of the menu being drawn into skillIcons. */
    static void prepareMenu(int id) {
        if (GameScreen.skillIcons == null || loadedMenu != id) {
            GameScreen.skillIcons = loadImage("/menuStr/" + id + ".png");
            loadedMenu = id;
        }
    }

    static void showStats(short id, byte slot) {
    }

    final void loadMap(short id) {
        mapState.mapLoader = new MapLoader("/map/" + id + ".tmx.ff", id);
        mapState.mapId = id;
    }

    final void splitTiles(Image image) {
        BattleScreen.splitTiles(image);
    }

    final void drawBar(int x, int y, int width, int value, int max, int color) {
        fillOrDrawRect(true, 0, x, y, width, 6);
        if (max > 0 && value > 0) {
            fillOrDrawRect(true, color, x, y, width * (value > max ? max : value) / max, 6);
        }
    }

    final void drawBackground() {
        SaveMenuScreen.drawBackground();
    }

    final void filterItems(int category) {
        visibleItems.removeAllElements();
    }

    final void drawUnitDetail(BattleUnit unit) {
    }

    final void drawUnitStatus(BattleUnit unit) {
    }

    final void drawUnitEquipment(BattleUnit unit) {
    }

    public final void handleInput(int key) {
        switch (scene) {
        case 1:
            // OK turns the dialog page; after the last page the dialog closes. On the credits it
            // returns to the title.
            if (key == -6 && dialogText != null && ++dialogPage >= dialogText.length) {
                dialogText = null;
            } else if (key == -6 && credits != null && menu == null) {
                credits = null;
                game.loadingScreen.enter(this, (byte) 1, (byte) 0, (byte) 3);
            }
            return;
        }
    }

    public final void render() {
        switch (scene) {
        case 1:
            if (credits != null && menu == null) {
                drawCredits();
                return;
            }
            drawMap();
            EventScript.runEvents();
            walkNpcs();
            nextEvents();
            drawDialog();
            return;
        }
    }

    /** Releases the map's images when the screen is left. */
    public final void update() {
        BattleScreen.tileImages = DataLoader.releaseImages(BattleScreen.tileImages);
        Battle.images = DataLoader.releaseImages(Battle.images);
        GameScreen.units = null;
    }

    /** Draws the tiles, then the decorations and the visible NPCs in depth order. */
    private void drawMap() {
        Graphics g = graphics;
        MapLoader map = mapState.mapLoader;
        fillOrDrawRect(true, 0, 0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < map.tiles.length; i++) {
            if (map.tiles[i] >= 0) {
                g.drawImage(BattleScreen.tileImages[map.tiles[i]], i % map.columns * 24 - Camera.cameraX, i / map.columns * 24 - Camera.cameraY, 20);
            }
        }
        // Sort keys as in battle: row, then a decoration flag (10000), then column and index.
        int count = 0;
        for (int i = 0; i < map.npcs.length; i++) {
            if (Actor.visible[map.npcs[i].spriteIndex]) {
                drawOrder[count++] = map.npcs[i].pixelY / 24 * 100000 + map.npcs[i].pixelX / 24 * 100 + i;
            }
        }
        for (int i = 0; i < units.length; i++) {
            drawOrder[count++] = units[i].row * 100000 + 10000 + units[i].col * 100 + i;
        }
        for (int i = 1; i < count; i++) {
            for (int k = i; k > 0 && drawOrder[k - 1] > drawOrder[k]; k--) {
                int temp = drawOrder[k];
                drawOrder[k] = drawOrder[k - 1];
                drawOrder[k - 1] = temp;
            }
        }
        for (int i = 0; i < count; i++) {
            if (drawOrder[i] / 10000 % 10 == 1) {
                g.translate(-Camera.cameraX, -Camera.cameraY);
                BattleScreen.drawDecoration(g, units[drawOrder[i] % 100], Camera.cameraX, Camera.cameraY);
                g.translate(Camera.cameraX, Camera.cameraY);
            } else {
                map.npcs[drawOrder[i] % 100].draw(game);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Walks each NPC that an event put in mode 1 toward the tile (stateFlags, frameLimit), column
     * first, 4 px a frame. On arrival the NPC stands and its event is ready.
     */
    private static void walkNpcs() {
        MapLoader map = mapState.mapLoader;
        for (int i = 0; i < map.npcs.length; i++) {
            Actor npc = map.npcs[i];
            if (npc.mode != 1) {
                continue;
            }
            int col = npc.tileIndex % map.columns;
            int row = npc.tileIndex / map.columns;
            if (col == npc.stateFlags && row == npc.frameLimit) {
                npc.setFacing(npc.extra.rank);
                npc.mode = 0;
                npc.hidden = false;
                Actor.offsets[npc.spriteIndex] = npc.tileIndex;
                Actor.tiles[npc.spriteIndex] = npc.facing;
                npc.extra.ready = true;
                npc.extra = null;
                continue;
            }
            npc.setFacing(col < npc.stateFlags ? (byte) 1 : col > npc.stateFlags ? (byte) 3 : row < npc.frameLimit ? (byte) 2 : (byte) 0);
            if (++npc.offset == 6) {
                npc.offset = 0;
                npc.tileIndex += GameData.dxTable[npc.facing] + GameData.dyTable[npc.facing] * map.columns;
                npc.updatePosition();
            }
        }
    }

    /**
     * runEvents never steps past an event in the stage range: once the dialog is read and every
     * event of the current chain is ready, this steps on. When the script is done the camp loads,
     * or after the last battle the credits stay.
     */
    private void nextEvents() {
        UnitStats[] events = EventScript.events;
        if (dialogText != null) {
            return;
        }
        if (events != null && EventScript.eventIndex < events.length) {
            for (int i = 0; i < EventScript.eventStep; i++) {
                if (!events[EventScript.eventIndex + i].ready) {
                    return;
                }
            }
            EventScript.eventIndex += EventScript.eventStep;
            EventScript.eventStep = 1;
        }
        if (events == null || EventScript.eventIndex >= events.length) {
            EventScript.eventsDone = true;
            menu = null;
            if (credits == null) {
                game.loadingScreen.enter(this, (byte) 2, (byte) 0, (byte) -117);
            }
        }
    }

    /** Shows the current page of dialogText in a panel at the bottom. */
    private void drawDialog() {
        if (dialogText != shownDialog) {
            shownDialog = dialogText;
            dialogPage = 0;
        }
        if (dialogText == null) {
            return;
        }
        String[] lines = dialogText[dialogPage];
        int height = lines.length * fontHeight + 10;
        drawPanel(panels[0], 940957, 0, screenHeight - height - 11, screenWidth - 14, height);
        for (int i = 0; i < lines.length; i++) {
            drawString(lines[i], 16777215, 12, screenHeight - height - 5 + i * fontHeight, 0);
        }
    }

    private void drawCredits() {
        fillOrDrawRect(true, 0, 0, 0, screenWidth, screenHeight);
        for (int i = 0; i < credits.length; i++) {
            drawString(credits[i], 16777215, screenWidth / 2, (screenHeight - credits.length * fontHeight) / 2 + i * fontHeight, 17);
        }
    }
}
