import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map and army screen: the story map with its event script, and the camp between battles.
 * Battle hands its unit pages and system menu to this screen.
 */
public final class ArmyScreen extends GameScreen {
    /**
     * The map screen's static state; the battle screen reads and writes it too, so it outlives
     * this instance.
     */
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
    /**
     * -1 matches no menu id, so the first prepareMenu always loads its strip.
     */
    private static int loadedMenu = -1;
    String[] credits;
    private String[][] shownDialog;
    private int dialogPage;
    private int category;

    public ArmyScreen() {
        mapState = new Node(this);
    }

    /** Adds count of an item, joining the stack of the same item and slot. */
    static void addItem(int id, int count, int slot) {
        // A matching stack takes the whole count. Otherwise a new stack goes at the end, so the
        // inventory keeps the order in which items were first gained.
        for (int i = 0; i < inventory.size(); i++) {
            SlotRecord item = (SlotRecord) inventory.elementAt(i);
            if (item.itemId == id && item.slot == slot) {
                item.count += count;
                return;
            }
        }
        SlotRecord item = new SlotRecord();
        item.itemId = (short) id;
        item.count = (byte) count;
        item.slot = (byte) slot;
        inventory.addElement(item);
    }

    /** Takes count of an item away; an emptied stack leaves the inventory. */
    static void consumeItem(short id, byte slot, int count) {
        // An id and slot pair that is not held changes nothing.
        for (int i = 0; i < inventory.size(); i++) {
            SlotRecord item = (SlotRecord) inventory.elementAt(i);
            if (item.itemId == id && item.slot == slot) {
                item.count -= count;
                // Taking more than the stack holds also removes it; the count never stays at zero
                // or below.
                if (item.count <= 0) {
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

    /** Loads the /menuStr label strip of the menu being drawn into menuItems. */
    static void prepareMenu(int id) {
        // The strip is reloaded only when another menu id is asked for, or when none is loaded.
        if (GameScreen.menuItems == null || loadedMenu != id) {
            GameScreen.menuItems = loadImage("/menuStr/" + id + ".png");
            loadedMenu = id;
        }
    }

    /** Draws an item's description and what it adds, above the item list. */
    static void showStats(short id, byte slot) {
        Officer item = GameData.equipment[id];
        // The panel sits above the three-row list and its tab; with a 320 px screen and a 16 px
        // font, y is 320 - 35 - 48 - 32 - 21 = 184.
        int y = screenHeight - 35 - fontHeight * 3 - fontHeight * 2 - 21;
        game.mapScene.drawPanel(panels[0], 38834, 0, y, screenWidth - 14, fontHeight * 2 + 10);
        game.mapScene.drawText(GameData.captions[id], 16777215, 10, y + 6, screenWidth - 20);
        drawString(GameData.hints[0] + "+" + item.hpBonus + "  " + GameData.hints[1] + "+" + item.manaBonus + "  " + GameData.hints[2] + "+" + item.energyBonus, 16777215, 10, y + 6 + fontHeight, 0);
    }

    final void loadMap(short id) {
        mapState.mapLoader = new MapLoader("/map/" + id + ".tmx.ff", id);
        mapState.mapId = id;
    }

    final void splitTiles(Image image) {
        BattleScreen.splitTiles(image);
    }

    final void drawBar(int x, int y, int width, int value, int max, int color) {
        // The black track is drawn first, so the empty part of the bar shows.
        fillOrDrawRect(true, 0, x, y, width, 6);
        // A zero max or value draws the track alone, which also keeps the division by max away
        // from zero.
        if (max > 0 && value > 0) {
            // The value is clamped to max; width 80, value 30 and max 120 fill 80 * 30 / 120 = 20
            // px.
            fillOrDrawRect(true, color, x, y, width * (value > max ? max : value) / max, 6);
        }
    }

    /** The start menu's background; a battle resumed from the title has none loaded. */
    final void drawBackground() {
        if (icons == null) {
            fillOrDrawRect(true, 0, 0, 0, screenWidth, screenHeight);
        } else {
            SaveMenuScreen.drawBackground();
        }
    }

    /** Fills visibleItems with the inventory's items of a category of GameData.itemCategories. */
    final void filterItems(int category) {
        visibleItems.removeAllElements();
        // This always reads the row of tier 2, whatever tier the shop is on.
        short[] ids = GameData.itemCategories[2][category];
        for (int i = 0; i < inventory.size(); i++) {
            SlotRecord item = (SlotRecord) inventory.elementAt(i);
            for (int k = 0; k < ids.length; k++) {
                if (ids[k] == item.itemId) {
                    visibleItems.addElement(item);
                }
            }
        }
    }

    /** The unit page of figures: hp, mana and energy bars, then the other stats. */
    final void drawUnitDetail(BattleUnit unit) {
        drawStatusBar(unit);
        int[] values = {unit.hp, unit.mana, unit.energy};
        int[] maxima = {unit.hpMax, unit.manaMax, unit.energyMax};
        int[] colors = {14044433, 5953818, 8591037};
        for (int i = 0; i < 3; i++) {
            drawString(GameData.hints[i] + " " + values[i] + "/" + maxima[i], 0, 20, 112 + i * (fontHeight + 4), 0);
            drawBar(130, 116 + i * (fontHeight + 4), 80, values[i], maxima[i], colors[i]);
        }
        // Two per row, 100 px apart, below the three bars; entry 4 (luck) lands at x 20 in stat
        // row 5.
        String[] lines = {"速度 " + unit.speed, "防禦 " + unit.defense, "護甲 " + unit.armor, "敏捷 " + unit.agility,
                "幸運 " + unit.luck, "移動 " + unit.range, "經驗 " + unit.expValue + "/" + unit.expToLevel};
        for (int i = 0; i < lines.length; i++) {
            drawString(lines[i], 0, 20 + i % 2 * 100, 116 + (3 + i / 2) * (fontHeight + 4), 0);
        }
    }

    /** The unit page of skills: each skill's name and description. */
    final void drawUnitStatus(BattleUnit unit) {
        drawStatusBar(unit);
        for (int i = 0; i < unit.skillCount; i++) {
            drawString(GameData.tips[unit.skills[i]], 0, 20, 112 + i * 2 * fontHeight, 0);
            drawText(GameData.labels[unit.skills[i]], 0, 20, 112 + (i * 2 + 1) * fontHeight, screenWidth - 50);
        }
    }

    /** The unit page of equipment: the three equipment records and what each adds. */
    final void drawUnitEquipment(BattleUnit unit) {
        drawStatusBar(unit);
        short[] equipment = {unit.bonus1, unit.bonus2, unit.bonus3};
        for (int i = 0; i < 3; i++) {
            int y = 112 + i * 2 * fontHeight;
            // A negative id marks an empty equipment place, drawn as a single character.
            if (equipment[i] < 0) {
                drawString("\u7121", 0, 20, y, 0);
                continue;
            }
            Officer item = GameData.equipment[equipment[i]];
            drawString(GameData.names[equipment[i]], 0, 20, y, 0);
            drawString(GameData.hints[0] + "+" + item.hpBonus + " " + GameData.hints[2] + "+" + item.energyBonus + " 速度+" + item.speedBonus, 0, 30, y + fontHeight, 0);
        }
    }

    public final void handleInput(int key) {
        switch (scene) {
        case -117:
            // The command menu: units, items, shop, save, sortie.
            if (key == -1 || key == -2) {
                // Adding 4 modulo 5 steps back one entry, so up from entry 0 wraps to 4.
                targetTab = (byte) ((targetTab + (key == -1 ? 4 : 1)) % 5);
            } else if (key == -6) {
                openCommand();
            }
            return;
        case -111:
        case -110:
        case -46:
            // OK turns the page; left and right change the unit, in battle through handleUnitMenuKey.
            if (key == -6) {
                // The three pages cycle -111, -110, -46 and back to -111.
                setScene(scene == -111 ? (byte) -110 : scene == -110 ? (byte) -46 : (byte) -111);
            } else if (key == -7) {
                // Back returns to whichever screen opened the page: battle's unit menu or the camp.
                if (game.currentScreen == game.battleScreen) {
                    enterScene((byte) 6, 0, 0);
                } else {
                    setScene((byte) -117);
                }
            } else if ((key == -3 || key == -4) && game.currentScreen == this) {
                // Adding size - 1 steps back one unit with wrap-around; the page is rebuilt from
                // the roster record each time.
                playerHead = (playerHead + (key == -3 ? units3.size() - 1 : 1)) % units3.size();
                unitStats = new BattleUnit((Settings) units3.elementAt(playerHead));
            } else if (key == -3 || key == -4) {
                game.battleScreen.handleUnitMenuKey(key);
            }
            return;
        case -116:
        case -115:
            // Items and shop: left and right change the category, up and down the item. Each key
            // redraws the whole screen.
            layoutDirty = true;
            if (key == -3 || key == -4) {
                // Four categories; adding 3 modulo 4 steps back one.
                category = (category + (key == -3 ? 3 : 1)) % 4;
                fillList();
            } else if (key == -1 || key == -2) {
                stage = moveCursor(key, visibleItems.size(), 3, stage);
            } else if (key == -6 && scene == -115 && selectedItem != null && BattleUnit.armyGold >= itemPrice) {
                // A purchase the gold does not cover does not happen.
                BattleUnit.armyGold -= itemPrice;
                // A purchase always adds one piece to slot 1, joining any stack already held
                // there.
                addItem(selectedItem.itemId, 1, 1);
            } else if (key == -7) {
                setScene((byte) -117);
            }
            // This runs after every key, so selectedItem, and the shown price, follow the cursor
            // and the category.
            selectItem();
            return;
        case -114:
            chooseUnits(key);
            return;
        case -112:
            // The battle's system menu: save, load, sound, back to the title.
            if (key == -7) {
                // Back returns to battle scene 3 with actionState cleared, as the other exits to
                // the battle do.
                actionState = 0;
                enterScene((byte) 3, 0, 0);
                return;
            }
            // stage is the cursor of the system menu and indexes these four scenes. The sound
            // prompt opens on entry 1 when sound is off.
            byte[] scenes = {-15, -14, -13, -16};
            enterScene(scenes[stage], stage == 2 && !soundEnabled ? 1 : 0, 0);
            return;
        case -15:
        case -14:
            // The three slots: save into one, or load a saved one.
            if (key == -1 || key == -2) {
                // Three slots; adding 2 modulo 3 steps back one.
                playerHead = (playerHead + (key == -1 ? 2 : 1)) % 3;
            } else if (key == -7 && game.currentScreen == this) {
                setScene((byte) -117);
            } else if (key == -7) {
                enterScene((byte) -112, 0, 0);
            } else if (key == -6 && scene == -15) {
                game.battleScreen.saveGame(playerHead);
                setScene((byte) -17);
            } else if (key == -6 && SaveMenuScreen.slotFlags[playerHead] >= 0) {
                // The battle's units are cleared first, so the loaded record does not add to the
                // current ones.
                game.battleScreen.units2.removeAllElements();
                loadRecord(playerHead);
                // With actionState 1 the load returns to battle scene 3; otherwise it goes to mode
                // 2 and the camp scene -117.
                game.loadingScreen.enter(game.battleScreen, actionState == 1 ? (byte) 3 : (byte) 2, (byte) 0, actionState == 1 ? (byte) 3 : (byte) -117);
            }
            return;
        case -13:
            // Sound on or off, the choice of the sound prompt.
            if (key == -1 || key == -2) {
                playerHead = 1 - playerHead;
            } else if (key == -6) {
                // Entry 0 is "on".
                soundEnabled = playerHead == 0;
                if (soundEnabled) {
                    playSound(lastSound);
                } else {
                    stopSounds();
                }
                // Both exits put the system menu's cursor back on the sound entry (2).
                enterScene((byte) -112, 2, 0);
            } else if (key == -7) {
                enterScene((byte) -112, 2, 0);
            }
            return;
        case -16:
            // Leaving the battle for the title, once confirmed.
            if (key == -6) {
                // As after a defeat, the title starts from a new army.
                actionState = 0;
                game.battleScreen.units2.removeAllElements();
                clearItems();
                clearUnits();
                game.loadingScreen.enter(game.battleScreen, (byte) 1, (byte) 0, (byte) 3);
            } else if (key == -7) {
                // Back puts the cursor back on the return-to-title entry (3).
                enterScene((byte) -112, 3, 0);
            }
            return;
        case -17:
            // "Saved": any key goes back.
            if (game.currentScreen == this) {
                setScene((byte) -117);
            } else {
                actionState = 0;
                enterScene((byte) 3, 0, 0);
            }
            return;
        case 1:
            // OK turns the dialog page; after the last page the dialog closes. On the credits it
            // returns to the title, which starts a new army.
            if (key == -6 && dialogText != null && ++dialogPage >= dialogText.length) {
                dialogText = null;
            } else if (key == -6 && credits != null && menu == null) {
                credits = null;
                clearItems();
                clearUnits();
                game.loadingScreen.enter(this, (byte) 1, (byte) 0, (byte) 3);
            }
            return;
        }
    }

    public final void render() {
        switch (scene) {
        case -117:
            drawBackground();
            for (int i = 0; i < units3.size(); i++) {
                // Heads stand three to a row, 76 px apart, with rows 56 px apart.
                drawHead(i, 8 + i % 3 * 76, 30 + i / 3 * 56);
            }
            drawWindow(frames[0], targetTab);
            drawString(GameData.commands[targetTab], 16777215, screenWidth / 2, screenHeight - 50, 17);
            drawTab(1, 0);
            return;
        case -111:
            drawUnitDetail(unitStats);
            return;
        case -110:
            drawUnitStatus(unitStats);
            return;
        case -46:
            drawUnitEquipment(unitStats);
            return;
        case -116:
        case -115:
            drawBackground();
            drawPanel(panels[0], 940957, 0, 8, screenWidth - 14, 13);
            // frames[1] is a strip of 13 px labels, one per category; row category * 13 is shown.
            drawImageClipped(frames[1], (screenWidth - frames[1].getWidth()) / 2, 14, frames[1].getWidth(), 13, 0, category * 13);
            if (scene == -115) {
                drawString("金錢 " + BattleUnit.armyGold + (visibleItems.isEmpty() ? "" : "  價格 " + itemPrice), 16777215, screenWidth / 2, 40, 17);
            }
            game.battleScreen.drawItemList();
            return;
        case -114:
            drawSortie();
            return;
        case -15:
            // The background is drawn only after a change; the slot menu is redrawn over it every
            // frame.
            if (layoutDirty) {
                drawBackground();
                layoutDirty = false;
            }
            drawSlotMenu(playerHead);
            return;
        case -17:
            drawTitle("存檔完成");
            return;
        case -16:
            drawTitle("回到標題?");
            return;
        case 1:
            if (credits != null && menu == null) {
                drawCredits();
                return;
            }
            // Order matters: the events run after the map is drawn, and the dialog is drawn last
            // so it covers the map and the NPCs.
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
        // These are the tiles, decoration images and decorations the map used; the next screen
        // loads its own.
        BattleScreen.tileImages = DataLoader.releaseImages(BattleScreen.tileImages);
        Battle.images = DataLoader.releaseImages(Battle.images);
        GameScreen.decorations = null;
    }

    private void openCommand() {
        switch (targetTab) {
        case 0:
            enterScene((byte) -111, 0, 0);
            // The unit pages always open on the first roster unit.
            unitStats = new BattleUnit((Settings) units3.elementAt(0));
            return;
        case 1:
        case 2:
            enterScene(targetTab == 1 ? (byte) -116 : (byte) -115, 0, 0);
            category = 0;
            fillList();
            return;
        case 3:
            actionState = 0;
            enterScene((byte) -15, 0, 0);
            return;
        case 4:
            enterScene((byte) -114, 0, 0);
            // Entries 0-14 hold the marked roster types (-1 when empty) and entry 15 holds how
            // many are marked. It starts at 0 in the new array.
            selectedUnits = new byte[16];
            for (int i = 0; i < 15; i++) {
                selectedUnits[i] = -1;
            }
            return;
        }
    }

    /**
     * Fills the list of the items screen from the inventory, or the shop's from the stock of the
     * current tier, one tier for every six battles.
     */
    private void fillList() {
        // The cursor and scroll go back to the top, so stage never indexes past a shorter list.
        stage = 0;
        scrollIndex = 0;
        if (scene == -116) {
            filterItems(category);
        } else {
            visibleItems.removeAllElements();
            // tier = flag / 6, capped at 2: flag 7 gives tier 1, and flag 20 gives tier 2.
            short[] ids = GameData.itemCategories[flag / 6 > 2 ? 2 : flag / 6][category];
            for (int i = 0; i < ids.length; i++) {
                // Shop entries are fresh records of count 1 in slot 1, not inventory stacks.
                SlotRecord item = new SlotRecord();
                item.itemId = ids[i];
                item.count = 1;
                item.slot = 1;
                visibleItems.addElement(item);
            }
        }
        selectItem();
    }

    /** Takes the item under the cursor and, in the shop, its price. */
    private void selectItem() {
        // stage must lie inside visibleItems; an empty list leaves nothing selected.
        selectedItem = visibleItems.isEmpty() ? null : (SlotRecord) visibleItems.elementAt(stage);
        if (scene == -115 && selectedItem != null) {
            BattleCalc.applyEffect(18, null, null);
        }
    }

    /**
     * The sortie: up and down pass over the roster and a last "出擊" entry; OK marks a unit to
     * fight or, on the last entry, loads battle unitType with the marked units.
     */
    private void chooseUnits(int key) {
        // The extra entry is the sortie line after the roster.
        int count = units3.size() + 1;
        if (key == -1 || key == -2) {
            playerHead = (playerHead + (key == -1 ? count - 1 : 1)) % count;
        } else if (key == -7) {
            setScene((byte) -117);
        } else if (key == -6 && playerHead < units3.size()) {
            byte id = ((Settings) units3.elementAt(playerHead)).type;
            int at = chosen(id);
            if (at >= 0) {
                // Unmarking shifts the later marks down one place. For at = 2, the 12 entries 3-14
                // move to 2-13 and the freed last place becomes -1.
                System.arraycopy(selectedUnits, at + 1, selectedUnits, at, 14 - at);
                selectedUnits[14] = -1;
                selectedUnits[15]--;
            } else if (selectedUnits[15] < 15) {
                selectedUnits[selectedUnits[15]++] = id;
            }
        } else if (key == -6 && selectedUnits[15] > 0) {
            // The head images are released and a fresh array of 32 is made before the battle
            // loads.
            heads = DataLoader.releaseImages(heads);
            heads = new Image[32];
            game.battleScreen.units2.removeAllElements();
            game.loadingScreen.enter(this, (byte) 3, (byte) 0, (byte) 0);
        }
    }

    /** Returns where a roster id stands in selectedUnits, or -1. */
    private static int chosen(byte id) {
        // Only the first selectedUnits[15] entries count as marked.
        for (int i = 0; i < selectedUnits[15]; i++) {
            if (selectedUnits[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private void drawSortie() {
        drawBackground();
        int rowHeight = fontHeight + 6;
        // The panel's height covers the roster rows plus the sortie row.
        drawPanel(panels[0], 940957, 0, 20, screenWidth - 14, (units3.size() + 1) * rowHeight);
        for (int i = 0; i <= units3.size(); i++) {
            int y = 26 + i * rowHeight;
            fillOrDrawRect(true, i == playerHead ? 12239981 : 12969447, 10, y, screenWidth - 20, rowHeight - 2);
            if (i == units3.size()) {
                drawString("出擊", 734012, screenWidth / 2, y, 17);
            } else {
                Settings unit = (Settings) units3.elementAt(i);
                drawString((chosen(unit.type) >= 0 ? "● " : "○ ") + GameData.descriptions[unit.type] + " Lv." + unit.rank, 734012, 16, y, 0);
            }
        }
        drawTab(2, 0);
    }

    /** Draws the tiles, then the decorations and the visible NPCs in depth order. */
    private void drawMap() {
        Graphics g = graphics;
        MapLoader map = mapState.mapLoader;
        fillOrDrawRect(true, 0, 0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < map.tiles.length; i++) {
            if (map.tiles[i] >= 0) {
                // Tiles are 24 px. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(BattleScreen.tileImages[map.tiles[i]], i % map.columns * 24 - Camera.cameraX, i / map.columns * 24 - Camera.cameraY, 20);
            }
        }
        // Sort keys as in battle: row, then a decoration flag (10000), then column and index.
        int count = 0;
        for (int i = 0; i < map.npcs.length; i++) {
            if (Actor.visible[map.npcs[i].spriteIndex]) {
                // An NPC at pixel (48, 72) with index 3 gets key 3 * 100000 + 2 * 100 + 3 =
                // 300203. Columns and indices must stay below 100 for the key to decode. drawOrder
                // must hold every visible NPC plus every decoration.
                drawOrder[count++] = map.npcs[i].pixelY / 24 * 100000 + map.npcs[i].pixelX / 24 * 100 + i;
            }
        }
        for (int i = 0; i < decorations.length; i++) {
            // The 10000 makes a decoration sort after an NPC on the same row: the decoration with
            // index 5 at row 3, column 2 gets 310205.
            drawOrder[count++] = decorations[i].row * 100000 + 10000 + decorations[i].col * 100 + i;
        }
        // An insertion sort of the keys, ascending, so lower rows are drawn first and later rows
        // cover them.
        for (int i = 1; i < count; i++) {
            for (int k = i; k > 0 && drawOrder[k - 1] > drawOrder[k]; k--) {
                int temp = drawOrder[k];
                drawOrder[k] = drawOrder[k - 1];
                drawOrder[k - 1] = temp;
            }
        }
        for (int i = 0; i < count; i++) {
            // The 10000s digit is 1 only for decorations, since column * 100 stays below 10000.
            if (drawOrder[i] / 10000 % 10 == 1) {
                // The decoration is drawn in map coordinates, so the camera offset is applied
                // around the call and then undone.
                g.translate(-Camera.cameraX, -Camera.cameraY);
                BattleScreen.drawDecoration(g, decorations[drawOrder[i] % 100], Camera.cameraX, Camera.cameraY);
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
            // stateFlags is the target column and frameLimit the target row.
            if (col == npc.stateFlags && row == npc.frameLimit) {
                // On arrival the NPC takes its event's facing, and its standing tile and facing go
                // into the Actor tables. The event is marked ready and its link dropped.
                npc.setFacing(npc.event.facing);
                npc.mode = 0;
                npc.hidden = false;
                Actor.offsets[npc.spriteIndex] = npc.tileIndex;
                Actor.tiles[npc.spriteIndex] = npc.facing;
                npc.event.ready = true;
                npc.event = null;
                continue;
            }
            // The column is closed first (facings 1 and 3), then the row (facings 2 and 0).
            npc.setFacing(col < npc.stateFlags ? (byte) 1 : col > npc.stateFlags ? (byte) 3 : row < npc.frameLimit ? (byte) 2 : (byte) 0);
            // A tile step every 6 frames: 24 px over 6 frames is 4 px a frame.
            if (++npc.offset == 6) {
                npc.offset = 0;
                // One tile's move in the facing's direction, with the row step taken as a whole
                // row of columns.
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
        // Nothing advances while a dialog is open.
        if (dialogText != null) {
            return;
        }
        if (events != null && EventScript.eventIndex < events.length) {
            // The whole chain of eventStep events from eventIndex must be ready; it then advances
            // as one block, and the step goes back to 1.
            for (int i = 0; i < EventScript.eventStep; i++) {
                if (!events[EventScript.eventIndex + i].ready) {
                    return;
                }
            }
            EventScript.eventIndex += EventScript.eventStep;
            EventScript.eventStep = 1;
        }
        // A map without events counts as done at once.
        if (events == null || EventScript.eventIndex >= events.length) {
            EventScript.eventsDone = true;
            menu = null;
            // With credits set, the screen stays on the credits until OK.
            if (credits == null) {
                game.loadingScreen.enter(this, (byte) 2, (byte) 0, (byte) -117);
            }
        }
    }

    /** Shows the current page of dialogText in a panel at the bottom. */
    private void drawDialog() {
        // A new dialog is told apart by its reference and always starts on page 0.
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
            // The block is centred vertically: 10 lines of 16 px on a 320 px screen start at y 80.
            drawString(credits[i], 16777215, screenWidth / 2, (screenHeight - credits.length * fontHeight) / 2 + i * fontHeight, 17);
        }
    }
}
