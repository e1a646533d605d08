/*
 * Reads one map resource in sequence into this object's tile grid and NPC list, and into static
 * tables of Battle, GameScreen, ArmyScreen, Actor and SpriteRegistry. The reads must follow the
 * file layout exactly: image ids, a byte stored in GameScreen.selectedTab, dimensions, tiles,
 * skipped layer pairs, decorations, rects, shapes, then NPCs. The static lastMapId lets a reload
 * of the same map keep each sprite's visibility, tile and facing from Actor's tables instead of
 * the file's defaults.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MapLoader {
    /**
     * Shared by all instances; load compares it with mapId to tell a new map from a reload, and
     * sets it only once every read has succeeded.
     */
    public static short lastMapId = -1; // 上次加载的地图ID
    public short pixelWidth; // 地图的像素宽度
    public short pixelHeight; // 地图的像素高度
    public byte columns; // 地图的列数
    private byte rows; // 地图的行数
    public byte npcCount; // 精灵数量
    public short[] tiles; // 地图数据
    public Actor[] npcs; // 精灵数据
    private String resourcePath; // 地图数据名称
    private short mapId; // 地图ID

    public MapLoader() {
    }

    /**
     * load reads from resourcePath, so maps are loaded through this constructor.
     */
    public MapLoader(String resourcePath, short mapId) {
        this.resourcePath = resourcePath;
        this.mapId = mapId;
    }

    public final void load() {
        byte spriteCount, unitCount, x, y;
        short layerCount;
        DataInputStream inputStream = new DataInputStream(
                getClass().getResourceAsStream(resourcePath));

        try {
            // 读取地图图片数量
            spriteCount = inputStream.readByte();
            // 读取图层数量
            GameScreen.selectedTab = inputStream.readByte();
            // 初始化图片数组
            Battle.images = new Image[spriteCount];
            // 读取图片数据
            for (int i = 0; i < spriteCount; i++) {
                // Image ids of 90 or more leave their slot in Battle.images null.
                if ((x = inputStream.readByte()) < 90) {
                    Battle.images[i] = GameScreen.loadImage("/mapImg/" + x + ".png");
                }
            }

            // 读取地图尺寸
            columns = inputStream.readByte();
            rows = inputStream.readByte();

            // Tiles are 24 pixels square, so 20 columns give a width of 480.
            pixelWidth = (short) (columns * 24); // 地图的像素宽度
            pixelHeight = (short) (rows * 24); // 地图的像素高度

            // 读取地图数据
            tiles = new short[rows * columns];
            // Tiles are stored row-major, rows times columns shorts.
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = inputStream.readShort();
            }

            // 读取图层数据（跳过）
            layerCount = inputStream.readShort();

            // Each layer entry is two bytes, read and discarded to reach the next section.
            for (int i = 0; i < layerCount; i++) {
                inputStream.readByte();
                inputStream.readByte();
            }

            GameScreen.decorations = null; // 清空当前单位数组
            System.gc(); // 调用垃圾回收器
            // 读取当前显示的精灵图片
            GameScreen.decorations = new Battle[unitCount = inputStream.readByte()];
            // Each decoration is built from three consecutive bytes, passed in read order as the
            // Battle constructor's arguments.
            for (int i = 0; i < unitCount; i++) {
                GameScreen.decorations[i] = new Battle(inputStream.readByte(),
                        inputStream.readByte(), inputStream.readByte());
            }
            // 读取图块数量
            x = inputStream.readByte();
            // Each rect entry holds five shorts.
            Battle.rects = new short[x][5];

            for (int i = 0; i < x; i++) {

                for (int j = 0; j < 5; j++) {
                    Battle.rects[i][j] = (short) inputStream.readShort();
                }
            }

            // 读取每组三元数据
            x = inputStream.readByte();

            Battle.shapes = new short[x][];
            for (int i = 0; i < x; i++) {
                y = inputStream.readByte();

                // Each shape is y triples of shorts flattened into one array, so y = 2 gives 6
                // values.
                Battle.shapes[i] = new short[y * 3];
                for (short j = 0; j < y; j++) {
                    Battle.shapes[i][j * 3] = (short) inputStream.readShort();
                    Battle.shapes[i][j * 3 + 1] = (short) inputStream.readShort();
                    Battle.shapes[i][j * 3 + 2] = (short) inputStream.readShort();
                }

            }

            npcCount = inputStream.readByte(); // 读取精灵数量
            npcs = new Actor[npcCount]; // 初始化精灵数据
            // 新地图时重置是否显示
            for (int i = 0; i < Actor.visible.length; i++) {
                // Visibility for every sprite slot is cleared only when a different map is loaded;
                // on a reload the loop stops at once.
                if (lastMapId == mapId) {
                    break;
                }
                Actor.visible[i] = false;
            }

            // 初始化绘制顺序数组
            ArmyScreen.drawOrder = new int[npcCount + unitCount];

            // 读取精灵数据
            for (int i = 0; i < npcCount; ++i) {
                npcs[i] = new Actor();
                npcs[i].spriteIndex = (short) inputStream.readShort(); // 读取精灵索引
                x = inputStream.readByte();
                y = inputStream.readByte();
                npcs[i].paused = inputStream.readBoolean();
                // Paused NPCs start with facing 3 and all others with facing 1.
                npcs[i].facing = npcs[i].paused ? (byte) 3 : (byte) 1;

                npcs[i].frameSpriteSlot = GameData.rangeTable1[npcs[i].spriteIndex];
                npcs[i].pixelX = (short) (x * 24); // 设置精灵的像素位置
                npcs[i].pixelY = (short) (y * 24);
                // Sprite graphics are loaded once per slot and then shared by every NPC that maps
                // to that slot, across maps.
                if (SpriteRegistry.sprites[npcs[i].frameSpriteSlot] == null) {
                    SpriteRegistry.sprites[npcs[i].frameSpriteSlot] = new Sprite("/npcSpx/"
                            + GameData.rangeTable1[npcs[i].spriteIndex] + "0.sprite",
                            "/npcSpx/" + GameData.rangeTable1[npcs[i].spriteIndex] + ".png");
                }
                // A new map takes positions from the file and records them: at x 3, y 2 with 20
                // columns, the tile index is 2*20+3 = 43, stored in Actor.offsets, with the facing
                // stored in Actor.tiles.
                if (lastMapId != mapId) {

                    Actor.tiles[npcs[i].spriteIndex] = npcs[i].facing; // 记录精灵的朝向
                    npcs[i].setFacing(Actor.tiles[npcs[i].spriteIndex]);
                    Actor.visible[npcs[i].spriteIndex] = true;
                    Actor.offsets[npcs[i].spriteIndex] = npcs[i].tileIndex = (short) (y * this.columns
                            + x);
                    npcs[i].pixelX = (short) (npcs[i].tileIndex % this.columns * 24); // 设置精灵
                                                                                      // 的像素位置
                    npcs[i].pixelY = (short) (npcs[i].tileIndex / this.columns * 24);
                } else if (Actor.offsets[npcs[i].spriteIndex] != -1) {
                    // On a reload, a stored tile other than -1 overrides the file position,
                    // restoring where events placed the sprite; with -1, the pixels set from the
                    // file's x and y stay.
                    npcs[i].tileIndex = Actor.offsets[npcs[i].spriteIndex];
                    npcs[i].setFacing(Actor.tiles[npcs[i].spriteIndex]); // 恢复精灵的朝向
                    npcs[i].pixelX = (short) (npcs[i].tileIndex % this.columns * 24); // 设置精灵的像素位置
                    npcs[i].pixelY = (short) (npcs[i].tileIndex / this.columns * 24);

                }
            }

            // Reached only when every read succeeded, so a failed load leaves lastMapId unchanged.
            lastMapId = mapId; // 记录最后加载的地图ID
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stream is closed in its own try, so it is closed even after a failed read, and a
        // failure while closing is ignored.
        try {
            inputStream.close();
        } catch (Exception e) {
        }
    }
}
