/*
 * Loads one battle script's event records and dialog text from packed binary resources, then
 * applies those events to the shared game state. The constructor first resets all static script
 * state. It then reads this script's 14-byte event records and its dialog block, and parseEvents
 * and parseDialogs turn the raw bytes into UnitStats and StringTable arrays before dropping the
 * buffers. runEvents is static and keeps its position in eventIndex and eventStep, so each call
 * resumes where the previous one stopped. On each call it checks events against
 * ArmyScreen.player.stage and changes sprites, the camera, dialog text, items and stage progress.
 * Every field except eventCount is static, so building a new EventScript replaces the script for
 * every reader.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// 战斗脚本
final class EventScript {
    /**
     * Raw event records for the current script; the constructor fills it and parseEvents sets it
     * back to null once consumed.
     */
    private static byte[] eventBytes = null; // 事件数据字节组 战斗脚本
    /**
     * Raw dialog block for the current script; the constructor fills it and parseDialogs sets it
     * back to null after reading.
     */
    private static byte[] dialogBytes = null; // 对话数据字节组
    /**
     * Parsed events in file order, static so runEvents can work without an instance; each entry's
     * ready flag marks it as finished.
     */
    public static UnitStats[] events = null; // 事件数据数组 战斗脚本
    /**
     * Dialog groups that runEvents searches, matching a group's kind against an event's dialogId.
     */
    static StringTable[] dialogs; // 对话数据数组
    /**
     * Index of the first event of the current chain; runEvents only advances it when that event's
     * stage range excludes the player's stage.
     */
    public static short eventIndex; // 事件数据数组的索引
    /**
     * One-based offset inside the chain: the event being run is events[eventIndex + eventStep -
     * 1], which is why the constructor starts it at 1 rather than 0.
     */
    public static byte eventStep; // 事件数据数组的步数
    /**
     * Set by runEvents each time it steps to a chained event; apart from the constructor, nothing
     * here clears it.
     */
    public static boolean eventChanged; // 事件是否改变
    /**
     * Set when eventIndex runs past the last event through the out-of-range branch of runEvents.
     */
    public static boolean eventsDone; // 事件是否已解析完成
    /**
     * Record count read from the script data; parseEvents sizes the events array with it.
     */
    private byte eventCount; // 事件数量

    /**
     * Builds the script for scriptId. Each read attempt is followed by its parse step even when
     * that read threw, since the first catch ignores the error and the second only prints it.
     */
    public EventScript(int scriptId) {
        // Static state is cleared first so that no events, dialogs or chain position from a
        // previously built script survive into this one.
        eventBytes = null; // 清空事件数据字节组
        dialogBytes = null; // 清空对话数据字节组
        events = null; // 清空事件数据数组
        dialogs = null; // 清空对话数据数组
        eventIndex = 0; // 设置事件数据数组的索引为 0
        eventStep = 1; // 设置事件数据数组的步数为 1
        eventChanged = false; // 设置事件是否改变为 false
        eventsDone = false; // 设置事件是否已解析完成为 false

        // 读取事件数据
        DataInputStream stream = new DataInputStream(
                getClass().getResourceAsStream("/bin/event.bin")); // 创建数据输入流

        try {
            // The leading short of the event file is read and ignored; it only moves the stream
            // past the header.
            stream.readShort(); // 读取事件数据的长度

            // 再读取事件数据

            stream.skipBytes(scriptId * 2); // 跳过前面的字节 找到脚本头指针

            // Entry scriptId of the table of short pointers that follows the header; the skip
            // above must happen first because the stream is read strictly in order.
            int tmpScriptOffset = stream.readShort();

            // The skip counts from the current position, just past the pointer entry: for scriptId
            // 2 the stream sits at byte 2 + 2*2 + 2 = 8, and a pointer value of 100 moves it 2 +
            // 100 further bytes.
            stream.skipBytes(scriptId + tmpScriptOffset); // 跳到当前脚本的数据

            // 再读取事件数据 每个事件占 14 字节
            eventBytes = new byte[(eventCount = stream.readByte()) * 14]; // 创建事件数据字节组
            // Each record is 14 bytes: four single bytes (type, chained flag, min and max stage),
            // three type-dependent shorts, then the X and Y shorts. For example, 5 events need 70
            // bytes, and readFully fills the whole buffer.
            stream.readFully(eventBytes, 0, eventBytes.length); // 读取事件数据

            stream.close(); // 关闭数据输入流

        } catch (Exception e) {
        }

        // 解析事件数据
        parseEvents(); // 解析事件数据

        // 读取对话数据
        if (scriptId < 62) {
            // Dialog text is split across three resources by script id, and the unchanged scriptId
            // still indexes each file's own offset table.
            stream = new DataInputStream(getClass().getResourceAsStream("/bin/dialog.bin")); // 创建数据输入流
        } else if (scriptId < 172) {
            stream = new DataInputStream(getClass().getResourceAsStream("/dialog2.bin")); // 创建数据输入流
        } else {
            stream = new DataInputStream(getClass().getResourceAsStream("/dialog3.bin")); // 创建数据输入流
        }

        try {
            // Read the dialog data
            int offset = 0; // 对话数据的偏移量
            int length = 0; // 对话数据的长度
            // The first short, base, is the byte length of the offset table that follows it;
            // dialog blocks start at file byte 2 + base.
            int base = stream.readShort(); // 事件数据起始偏移量

            // 读取当前ID事件数据的位置
            if (scriptId > 0) {
                // Table entry k holds the end offset of block k, so block scriptId runs from entry
                // scriptId-1 to entry scriptId. Example: scriptId 3 skips 8 bytes, reads the
                // entries at bytes 10 and 14, and gets length = end minus start.
                stream.skipBytes(((scriptId - 1) << 2)); // 跳过前面的字节
                offset = stream.readInt(); // 读取对话数据的偏移量
                length = stream.readInt() - offset; // 读取对话数据的长度
            } else {
                // Script 0 has no preceding entry, so its block starts at offset 0 and the first
                // entry is its length.
                offset = 0; // 对话数据的偏移量
                length = stream.readInt(); // 读取对话数据的长度
            }

            dialogBytes = new byte[length]; // 创建对话数据字节组
            // Both branches leave the stream at byte 2 + (scriptId+1)*4, so skipping base minus
            // (scriptId+1)*4 lands on the data start at 2 + base. For scriptId 3 that means
            // position 18 plus a skip of base - 16.
            stream.skipBytes(base - ((scriptId + 1) << 2)); // 跳过剩余的索引表
            stream.skipBytes(offset); // 跳过前面的字节
            stream.readFully(dialogBytes, 0, length); // 读取对话数据
            stream.close(); // 关闭数据输入流

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 解析对话数据
        parseDialogs(); // 解析对话数据
    }

    // Utility to parse event data
    private void parseEvents() {
        // Every handled type reads exactly three shorts between the four header bytes and the
        // trailing X/Y pair, which keeps each record at 14 bytes. Values a type does not use are
        // read and discarded only to stay aligned.
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(eventBytes)); // 创建数据输入流

        // A read failure ends parsing without any report; records parsed before it stay in events,
        // and the remaining slots stay null.
        try {
            events = new UnitStats[eventCount]; // 按事件数量创建数组
            for (int i = 0; i < events.length; ++i) {
                events[i] = new UnitStats(); // 创建事件数据
                events[i].eventType = inputStream.readByte(); // 读取事件类型
                events[i].chained = inputStream.readBoolean(); // 读取是否与上一事件连续执行
                events[i].minStage = inputStream.readByte(); // 读取事件最低进度
                events[i].maxStage = inputStream.readByte(); // 读取事件最高进度

                // The record type decides which of the three shorts carry data and which UnitStats
                // field each goes to; several values are narrowed by byte or short casts.
                switch (events[i].eventType) {
                    case 0: // 对话
                        events[i].dialogId = inputStream.readShort(); // 读取事件对话索引
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 1: // 追加
                    case 12: // 招募
                        // Types 1 and 12 share one layout (facing, mode, sprite index), each
                        // stored as a short and narrowed.
                        events[i].facing = (byte) inputStream.readShort(); // 读取事件目标方向
                        events[i].mode = (byte) inputStream.readShort(); // 读取事件的模式
                        events[i].spriteIndex = (short) (inputStream.readShort()); // 读取事件的精灵索引
                        break;
                    case 2: // 移动
                        events[i].spriteIndex = inputStream.readShort(); // 精灵ID
                        events[i].tile = (short) (inputStream.readShort()); // Destination Tile
                        events[i].facing = (byte) inputStream.readShort(); // Destination Direction
                        break;
                    case 3: // 移除
                        events[i].spriteIndex = inputStream.readShort(); // 读取事件的精灵索引
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 4: // 场景移动
                        inputStream.readShort();
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 5: // 移动相机
                        events[i].scrollDirection = (byte) inputStream.readShort(); // 滚动方向
                        events[i].scrollDistance = (byte) inputStream.readShort(); // 事件 滚动距离
                        events[i].scrollSteps = (short) (inputStream.readShort()); // 事件 滚动时间
                        break;
                    case 6: // 关卡进度
                        events[i].stage = inputStream.readShort(); // 关卡进度值
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 7: // 播放音乐
                        events[i].music = inputStream.readShort(); // 事件音乐
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 8:
                        events[i].eventId = (short) (inputStream.readShort());
                        events[i].facing = (byte) inputStream.readShort();
                        // Type 8 has an effect at parse time: when its second value is 1, the
                        // event id is copied into ArmyScreen.eventId at once, before runEvents
                        // ever reaches the event.
                        if (events[i].facing == 1) {
                            ArmyScreen.eventId = (byte) events[i].eventId; // 记录当前事件ID
                        }

                        events[i].mp = (short) (inputStream.readShort());
                        break;
                    case 9:
                        inputStream.readShort();
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 10: // 对话事件
                        events[i].dialogId = inputStream.readShort(); // 对话索引
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 11:
                        inputStream.readShort();
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 13:
                        inputStream.readShort();
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 14:
                        inputStream.readShort();
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 15:
                        inputStream.readShort();
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 16: // 对话事件
                        events[i].dialogId = inputStream.readShort(); // 对话事件索引
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 17: // 事件单位
                        events[i].itemId = inputStream.readShort(); // 事件单位类别
                        events[i].itemCount = inputStream.readShort(); // 事件单位数量
                        inputStream.readShort();
                        break;
                    case 18:
                        events[i].agility = inputStream.readShort();
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 19:
                        events[i].unitIndex = (byte) (inputStream.readShort());
                        inputStream.readShort();
                        inputStream.readShort();

                        break;
                    case 20:
                        inputStream.readShort();
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 21: // 对话事件
                        events[i].dialogId = inputStream.readShort(); // 对话索引
                        events[i].experience = inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 22:
                        inputStream.readShort();
                        inputStream.readShort();
                        inputStream.readShort();
                        break;
                    case 23:
                        events[i].stance = (byte) inputStream.readShort();
                        inputStream.readShort();
                        inputStream.readShort();

                        break;
                    default:
                        // 事件类型未知
                        break;
                }
                // Every record ends with the X and Y shorts whatever its type; for types 1 and 12,
                // runEvents reuses them as a sprite's stateFlags and frameLimit.
                events[i].posX = inputStream.readShort(); // 事件X坐标
                events[i].posY = inputStream.readShort(); // 事件Y坐标
            }
            inputStream.close(); // 关闭数据输入流
        } catch (Exception e) {

        }

        // The raw buffer is dropped even after a partial parse; from here on only the events array
        // holds the data.
        eventBytes = null; // 清空事件数据字节组
    }

    // Utility to parse dialog data
    private void parseDialogs() {
        // Layout: a byte group count, then for each group a byte kind and a byte row count, and
        // for each row a byte string count followed by that many readUTF strings. The result is a
        // jagged array indexed rows[row][string].
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(dialogBytes)); // 创建数据输入流

        try {
            dialogs = new StringTable[inputStream.readByte()]; // 读取对话组数量

            for (int i = 0; i < dialogs.length; ++i) {
                // Each StringTable receives this script instance through its constructor.
                dialogs[i] = new StringTable(this); // 创建对话数据
                dialogs[i].kind = inputStream.readByte(); // 读取对话索引

                dialogs[i].rows = new String[inputStream.readByte()][]; // 读取对话数量

                for (int j = 0; j < dialogs[i].rows.length; ++j) {
                    dialogs[i].rows[j] = new String[inputStream.readByte()]; // 读取对话文本数量

                    for (int k = 0; k < dialogs[i].rows[j].length; ++k) {
                        dialogs[i].rows[j][k] = inputStream.readUTF(); // 读取对话文本
                    }
                }
            }

            inputStream.close(); // 关闭数据输入流
        } catch (Exception e) {
            e.printStackTrace();
        }

        // As with the events, the buffer is released whether or not parsing completed.
        dialogBytes = null; // 清空对话数据字节组
    }

    // Run game events
    public static void runEvents() {
        // Nothing runs until a script has been parsed into events.
        if (events != null) {
            // Each pass looks at the chain starting at eventIndex. If the player's stage lies
            // outside that first event's [minStage, maxStage], the loop advances eventIndex;
            // otherwise it runs the event at eventStep and continues only while the next event is
            // flagged chained.
            while (eventIndex < events.length) {
                if (ArmyScreen.player.stage < events[eventIndex].minStage
                        || ArmyScreen.player.stage > events[eventIndex].maxStage) {
                    // Reaching the end this way sets eventsDone, and the while condition then
                    // stops the loop.
                    if (++eventIndex == events.length) {
                        EventScript.eventsDone = true;
                    }
                } else {
                    // Example: eventIndex 4 with eventStep 3 selects events[6]. Only
                    // events[eventIndex] was range-checked above, so most cases below check the
                    // selected event's own stage range again.
                    UnitStats event = events[eventIndex + eventStep - 1];

                    // Events already marked ready are not run again, but the chain check below
                    // still steps past them.
                    if (!event.ready) {
                        switch (event.eventType) {
                            case 0: // dialog event 对话
                            case 16: // dialog event 对话
                                // dialogText is cleared before the stage check, so an out-of-range
                                // dialog event still leaves dialogText null.
                                ArmyScreen.dialogText = null;
                                if (ArmyScreen.player.stage < event.minStage
                                        || ArmyScreen.player.stage > event.maxStage) {
                                    event.ready = true;
                                    break;
                                }
                                // * Search for dialog events
                                for (int j = 0; j < EventScript.dialogs.length; ++j) {
                                    // *--Set as current event
                                    if (event.dialogId == EventScript.dialogs[j].kind) {
                                        // The first group whose kind equals dialogId wins; if none
                                        // matches, dialogText stays null and the event is still
                                        // marked ready.
                                        ArmyScreen.dialogText = EventScript.dialogs[j].rows;
                                        break;
                                    }
                                }

                                event.ready = true;
                                break;
                            case 1: // add sprite 追加
                            case 12: // 招募
                                if (ArmyScreen.player.stage < event.minStage
                                        || ArmyScreen.player.stage > event.maxStage) {
                                    event.ready = true;
                                    break;
                                }
                                // * Search for unit sprites
                                for (int j = 0; j < ArmyScreen.mapState.mapLoader.npcs.length; ++j) {
                                    // Only the first NPC on the loaded map with a matching sprite
                                    // index is affected; if none matches, the event stays not
                                    // ready.
                                    if (ArmyScreen.mapState.mapLoader.npcs[j] != null
                                            && ArmyScreen.mapState.mapLoader.npcs[j].spriteIndex == event.spriteIndex) {
                                        // The event stays attached to the sprite unless the mode 0
                                        // show path below clears it.
                                        ArmyScreen.mapState.mapLoader.npcs[j].event = event; // *--Set sprite's event
                                        ArmyScreen.mapState.mapLoader.npcs[j].setFacing(event.facing); // *--Set sprite's facing
                                        if (event.mode == 0) {
                                            // In mode 0, if the low 8 bits of stateFlags are
                                            // nonzero, the sprite switches to mode 2 and the event
                                            // is left attached and not ready.
                                            if ((ArmyScreen.mapState.mapLoader.npcs[j].stateFlags & 255) > 0) {
                                                ArmyScreen.mapState.mapLoader.npcs[j].mode = 2; // *--Set sprite's mode
                                                break;
                                            }

                                            // Otherwise the sprite is shown in mode 0 and its tile
                                            // index and facing are saved in Actor.offsets and
                                            // Actor.tiles under its sprite index. MapLoader
                                            // restores from these when the same map is loaded
                                            // again. The event is then detached and completed.
                                            ArmyScreen.mapState.mapLoader.npcs[j].hidden = false; // *--Show sprite
                                            ArmyScreen.mapState.mapLoader.npcs[j].mode = 0; // *--Set sprite's mode
                                            // *--Remember sprite's tile and facing
                                            Actor.offsets[event.spriteIndex] = ArmyScreen.mapState.mapLoader.npcs[j].tileIndex;
                                            Actor.tiles[event.spriteIndex] = ArmyScreen.mapState.mapLoader.npcs[j].facing;
                                            ArmyScreen.mapState.mapLoader.npcs[j].event = null;
                                            event.ready = true;
                                            break;
                                        }
                                        // Any other mode hides the sprite, switches it to mode 1
                                        // and passes the record's X and Y in stateFlags and
                                        // frameLimit; the event stays attached and not ready.
                                        ArmyScreen.mapState.mapLoader.npcs[j].stateFlags = event.posX;
                                        ArmyScreen.mapState.mapLoader.npcs[j].frameLimit = event.posY;
                                        ArmyScreen.mapState.mapLoader.npcs[j].hidden = true;
                                        ArmyScreen.mapState.mapLoader.npcs[j].mode = 1;
                                        break;
                                    }
                                }
                                break;
                            case 2: // move sprite 移动
                                if (ArmyScreen.player.stage < event.minStage
                                        || ArmyScreen.player.stage > event.maxStage) {
                                    event.ready = true;
                                    break;
                                }
                                // The shared per-sprite tables are updated even when no NPC of the
                                // current map has this sprite index.
                                Actor.visible[event.spriteIndex] = true; // *--Set sprite visible
                                // * 把指定id的精灵放到指定地图块
                                Actor.offsets[event.spriteIndex] = event.tile; // *--Set sprite's New Tile
                                Actor.tiles[event.spriteIndex] = event.facing; // *--Set sprite's Tile Facing

                                for (int j = 0; j < ArmyScreen.mapState.mapLoader.npcs.length; ++j) {
                                    if (ArmyScreen.mapState.mapLoader.npcs[j] != null
                                            && ArmyScreen.mapState.mapLoader.npcs[j].spriteIndex == event.spriteIndex) {
                                        ArmyScreen.mapState.mapLoader.npcs[j].tileIndex = event.tile; // *--Set sprite's Tile
                                        Actor.visible[ArmyScreen.mapState.mapLoader.npcs[j].spriteIndex] = true;
                                        // The pixel position follows the tile in row-major order
                                        // at 24 pixels per tile: with 20 columns, tile 45 is
                                        // column 5, row 2, giving pixel (120, 48).
                                        ArmyScreen.mapState.mapLoader.npcs[j].pixelX = (short) (ArmyScreen.mapState.mapLoader.npcs[j].tileIndex
                                                % ArmyScreen.mapState.mapLoader.columns * 24);
                                        ArmyScreen.mapState.mapLoader.npcs[j].pixelY = (short) (ArmyScreen.mapState.mapLoader.npcs[j].tileIndex
                                                / ArmyScreen.mapState.mapLoader.columns * 24);
                                        ArmyScreen.mapState.mapLoader.npcs[j].setFacing(event.facing); // *--Set sprite's Facing
                                        break;
                                    }
                                }

                                event.ready = true;
                                break;
                            case 3: // remove sprite 移除
                                if (ArmyScreen.player.stage < event.minStage
                                        || ArmyScreen.player.stage > event.maxStage) {
                                    event.ready = true;
                                    break;
                                }
                                // Removing only clears visibility; the NPC stays in the npcs
                                // array.
                                Actor.visible[event.spriteIndex] = false;
                                for (int j = 0; j < ArmyScreen.mapState.mapLoader.npcs.length; ++j) {
                                    if (ArmyScreen.mapState.mapLoader.npcs[j] != null
                                            && ArmyScreen.mapState.mapLoader.npcs[j].spriteIndex == event.spriteIndex) {
                                        // *--Remove sprite
                                        Actor.visible[ArmyScreen.mapState.mapLoader.npcs[j].spriteIndex] = false;
                                        break;
                                    }
                                }

                                event.ready = true;
                                break;
                            case 4: // scrolling events 场景移动
                                // Types 4, 7, 8, 11, 18, 20 and 23 are only marked ready here; the
                                // only effect of type 8 is the one it already had in parseEvents.
                                event.ready = true;
                                break;
                            case 5: // move camera 移动相机
                                if (ArmyScreen.player.stage < event.minStage
                                        || ArmyScreen.player.stage > event.maxStage) {
                                    event.ready = true;
                                    break;
                                }
                                // A target of (0, 0) means no scroll is in progress, so the first
                                // step seeds the target from the current camera, and the final
                                // step resets it to (0, 0).
                                if (Camera.targetX == 0 && Camera.targetY == 0) {
                                    Camera.targetX = Camera.cameraX;
                                    Camera.targetY = Camera.cameraY;
                                }

                                // Directions 0 and 2 scroll vertically using dyTable, while 1 and
                                // 3 scroll horizontally using dxTable; other values change
                                // nothing.
                                switch (event.scrollDirection) {
                                    case 0:
                                    case 2:
                                        // scrollSteps counts the remaining moves and is used up in
                                        // place: starting at 3, this call and the next each move
                                        // and decrement, and the call that sees 1 makes the last
                                        // move, three moves in all. A value of 0 or less gives a
                                        // single move.
                                        if (event.scrollSteps - 1 > 0) { // If hasn't stopped scroll
                                            // The target always moves, but the camera copies it
                                            // only while it lies between 0 and the map height
                                            // minus the screen height, so the camera halts at the
                                            // edge while the target runs on.
                                            if ((Camera.targetY += (event.scrollDistance * GameData.dyTable[event.scrollDirection])) >= 0
                                                    && Camera.targetY <= ArmyScreen.mapState.mapLoader.pixelHeight
                                                            - GameScreen.screenHeight) {
                                                Camera.cameraY = Camera.targetY;
                                            }
                                            --event.scrollSteps;
                                            break;
                                        }

                                        if ((Camera.targetY += (event.scrollDistance * GameData.dyTable[event.scrollDirection])) >= 0
                                                && Camera.targetY <= ArmyScreen.mapState.mapLoader.pixelHeight
                                                        - GameScreen.screenHeight) {
                                            Camera.cameraY = Camera.targetY;
                                        }

                                        Camera.targetX = 0;
                                        Camera.targetY = 0;
                                        event.scrollSteps = 0;
                                        event.ready = true;
                                        break;
                                    case 1:
                                    case 3:
                                        if (event.scrollSteps - 1 > 0) { // If hasn't stopped scroll
                                            // Same stepping as the vertical branch, bounded by the
                                            // map width minus the screen width.
                                            if ((Camera.targetX += event.scrollDistance * GameData.dxTable[event.scrollDirection]) >= 0
                                                    && Camera.targetX <= ArmyScreen.mapState.mapLoader.pixelWidth
                                                            - GameScreen.screenWidth) {
                                                Camera.cameraX = Camera.targetX;
                                            }

                                            --event.scrollSteps;
                                            break;
                                        }

                                        if ((Camera.targetX += event.scrollDistance * GameData.dxTable[event.scrollDirection]) >= 0
                                                && Camera.targetX <= ArmyScreen.mapState.mapLoader.pixelWidth
                                                        - GameScreen.screenWidth) {
                                            Camera.cameraX = Camera.targetX;
                                        }

                                        Camera.targetX = 0;
                                        Camera.targetY = 0;
                                        event.scrollSteps = 0;
                                        event.ready = true;
                                        break;
                                }
                                break;
                            case 6: // 关卡进度 保存当前关卡信息
                                if (ArmyScreen.player.stage < event.minStage
                                        || ArmyScreen.player.stage > event.maxStage) {
                                    event.ready = true;
                                    break;
                                }
                                // Only change if greater than current Stage
                                if (ArmyScreen.player.stage < event.stage) {
                                    // Stage only ever rises here: at stage 3, an event stage of 5
                                    // sets it to 5, while an event stage of 2 leaves it at 3.
                                    ArmyScreen.player.stage = event.stage; // *--Set Stage
                                    event.ready = true;
                                    break;
                                }

                                event.ready = true;
                                break;
                            case 7: // sound event 播放音乐
                                event.ready = true;
                                break;
                            case 8:
                                event.ready = true;
                                break;
                            case 10: // 对话事件
                            case 21: // 对话事件
                                // Same lookup as types 0 and 16, with dialogId read from the
                                // record's first short.
                                ArmyScreen.dialogText = null;

                                if (ArmyScreen.player.stage < event.minStage
                                        || ArmyScreen.player.stage > event.maxStage) {
                                    event.ready = true;
                                    break;
                                }

                                // * Search for dialog events
                                for (int j = 0; j < EventScript.dialogs.length; ++j) {
                                    if (event.dialogId == EventScript.dialogs[j].kind) {
                                        ArmyScreen.dialogText = EventScript.dialogs[j].rows; // *--Set as current event
                                        break;
                                    }
                                }

                                event.ready = true;
                                break;
                            case 11:
                                event.ready = true;
                                break;
                            case 17: // unit events 事件单位 设置单位
                                if (ArmyScreen.player.stage < event.minStage
                                        || ArmyScreen.player.stage > event.maxStage) {
                                    event.ready = true;
                                    break;
                                }
                                // The item is added one call at a time, with itemCount calls of
                                // addItem(itemId, 1, 1); a count of 0 or less adds nothing.
                                for (int j = 0; j < event.itemCount; ++j) {
                                    ArmyScreen.addItem(event.itemId, 1, 1);
                                }
                                event.ready = true;
                                break;
                            case 18:
                                event.ready = true;
                                break;
                            case 19:
                                if (ArmyScreen.player.stage < event.minStage
                                        || ArmyScreen.player.stage > event.maxStage) {
                                    event.ready = true;
                                    break;
                                }
                                // A fresh DataLoader is given unitIndex as both arguments of
                                // loadUnits.
                                DataLoader loader = new DataLoader();
                                loader.loadUnits(event.unitIndex, event.unitIndex);
                                event.ready = true;
                                break;
                            case 20:
                                event.ready = true;
                                break;
                            case 23:
                                event.ready = true;
                                break;
                        }
                    }

                    // * Continue only while the next event is chained to this one
                    if (eventIndex + eventStep == events.length || !events[eventIndex + eventStep].chained) {
                        // Returning here keeps eventIndex and eventStep, so the next call resumes
                        // at the same event; this happens when the chain reaches the array end or
                        // an unchained event.
                        break;
                    }

                    // The step happens whether or not the current event became ready, so an
                    // unfinished event followed by a chained one is left behind; eventChanged
                    // flags each step.
                    ++eventStep;
                    EventScript.eventChanged = true;
                }
            }
        }

    }
}
