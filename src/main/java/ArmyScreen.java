import java.util.Vector;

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
    }

    public final void render() {
    }

    public final void update() {
    }
}
