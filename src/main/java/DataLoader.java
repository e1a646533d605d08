/*
 * Reads packed resources from the jar into shared tables: equipment into GameData.equipment, skill
 * records into GameData.tiles, an element grid into BattleCalc.damageTable and unit records
 * appended to ArmyScreen.units3. UTF string tables are returned to the caller instead. Each reader
 * wraps the resource in a DataInputStream, so numbers are big-endian; the unit, equipment and
 * skill files start with a short record count followed by a second short. loadEquipment has to run
 * before loadUnits, because each unit adds the bonuses of up to three equipment records by index.
 * Read errors are printed, or ignored for the element table, and leave whatever was filled so far.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/*** DataLoader.java ***/
public final class DataLoader {
    /**
     * Raw bytes of the requested unit records, held only during loadUnits and cleared at its end.
     */
    private byte[] data;   //文件转化数据
    /**
     * Number of unit records loadUnits parses, after clamping.
     */
    private int count;     //实际读入量
    
    /**
     * Reads records start..end from general.bin into ArmyScreen.units3; the count is clamped to
     * 1..the records from start on.
     */
    public final void loadUnits(int start, int end) {
        // Inclusive range size: start 2 and end 4 give 3 records.
        int n = end - start + 1;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/general.bin"));
        try {
            short s = dis.readShort();
            // A non-positive range still reads one record; a range past the last record is capped
            // there.
            this.count = n <= 0 ? 1 : n > (int) s - start ? (int) s - start : n;    //判断输入量，至少输出一个
            // The second header short is the fixed record size, so the first wanted record starts
            // start*s2 bytes into the data. Example: with 10 records, start 8 and end 12, n is 5
            // but count becomes 2, and 2*s2 bytes are read.
            if (s > start) {               //超过起始，先跳到起始，再把从起始后所有读入
                short s2 = dis.readShort();
                dis.skipBytes(start * (int) s2);
                this.data = new byte[s2 * this.count];
                dis.readFully(this.data, 0, this.data.length);
            }
            dis.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        //产生个通道，读入二进制数据
        DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(this.data));
        // Created on first use and only appended to, so repeated calls add to the same list.
        if(ArmyScreen.units3 == null)
        	ArmyScreen.units3 = new Vector();
        try {
            for (int i = start; i < start + this.count; i++) {
            
                Settings s = new Settings();
                // The type field holds the record index here.
                s.type = (byte)i;//这里用作序号  
                // Each record is parsed as 43 bytes in this fixed order, so records after the
                // first line up only when the file's record size is 43.
                s.spriteId = dis2.readByte();
                s.headId = dis2.readByte();
                s.moveType = dis2.readByte();
                s.level = dis2.readByte();
                s.rank = dis2.readByte();
                s.expValue = dis2.readShort();
                s.hp = dis2.readShort();
                s.defense = dis2.readShort();
                s.mana = dis2.readShort();
                s.energy = dis2.readShort();
                s.speed = dis2.readShort();
                s.gold = dis2.readShort();
                s.armor = dis2.readByte();
                s.agility = dis2.readShort();
                s.luck = dis2.readByte();
                s.cost = dis2.readShort();
                s.range = dis2.readByte();
                s.skill1 = dis2.readByte();
                s.skill2 = dis2.readByte();
                s.skill3 = dis2.readByte();
                s.bonus1 = dis2.readShort();
                s.bonus2 = dis2.readShort();
                s.bonus3 = dis2.readShort();
                s.learnSkill1 = dis2.readByte();
                s.learnRank1 = dis2.readByte();								
                s.learnSkill2 = dis2.readByte();
                s.learnRank2 = dis2.readByte();
                s.learnSkill3 = dis2.readByte();
                s.learnRank3 = dis2.readByte();
                s.tierSkill1 = dis2.readByte();
                s.tierSkill2 = dis2.readByte();
                // Each of the three shorts may index an equipment record; negative values are
                // skipped. Equipment must already be loaded.
                applyEquipmentBonus(s, s.bonus1);
                applyEquipmentBonus(s, s.bonus2);
                applyEquipmentBonus(s, s.bonus3);
                ArmyScreen.units3.addElement(s);
            }
            
            dis2.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }        
        // Dropping the buffer lets it be collected once parsing is done.
        this.data = null;
    }
    
    /**
     * Adds each positive bonus of an equipment record onto the unit record; zero and negative
     * bonuses add nothing.
     */
    private static void applyEquipmentBonus(Settings settings, int equipIndex) {
        if (equipIndex < 0) {
            return;
        }
        if (GameData.equipment[equipIndex].hpBonus > 0)             {
            settings.hp  += GameData.equipment[equipIndex].hpBonus;
        }
        if (GameData.equipment[equipIndex].energyBonus  > 0) {
            settings.energy       += GameData.equipment[equipIndex].energyBonus;
        }
        if (GameData.equipment[equipIndex].speedBonus > 0) {
            settings.speed       += GameData.equipment[equipIndex].speedBonus;
        }
        if (GameData.equipment[equipIndex].goldBonus     > 0) {
            settings.gold     += GameData.equipment[equipIndex].goldBonus;
        }
        if (GameData.equipment[equipIndex].armorBonus      > 0) {
            settings.armor     += GameData.equipment[equipIndex].armorBonus;
        }
        if (GameData.equipment[equipIndex].agilityBonus      > 0) {
            settings.agility     += GameData.equipment[equipIndex].agilityBonus;
        }
        if (GameData.equipment[equipIndex].luckBonus    > 0) {
            settings.luck      += GameData.equipment[equipIndex].luckBonus;
        }
        if (GameData.equipment[equipIndex].costBonus     > 0) {
            settings.cost  += GameData.equipment[equipIndex].costBonus;
        }
        if (GameData.equipment[equipIndex].rangeBonus     > 0) {
            settings.range    += GameData.equipment[equipIndex].rangeBonus;
        }
    }
    
    //文件读入，划分空间，再读对应数据
    public final void loadEquipment() {

        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/bin/equipment.bin"));
        try {
            // Header: the record count, then a second short that is read and ignored.
            int equipmentCount = dataInputStream.readShort();

            dataInputStream.readShort();
            
            GameData.equipment = new Officer[ equipmentCount ];
            // Each equipment record is read as 25 bytes in the field order below. nameIndex is not
            // stored in the file but set to the record's position.
            for (int i = 0; i < equipmentCount; ++i)
            {
                GameData.equipment[i] = new Officer();
                GameData.equipment[i].nameIndex = (short) i;
                GameData.equipment[i].rank = (dataInputStream.readByte());
                GameData.equipment[i].profession = (dataInputStream.readByte());
                GameData.equipment[i].gender = (dataInputStream.readByte());
                GameData.equipment[i].hpBonus = (dataInputStream.readShort());
                GameData.equipment[i].manaBonus = (dataInputStream.readByte());
                GameData.equipment[i].energyBonus = (dataInputStream.readShort());
                GameData.equipment[i].speedBonus = (dataInputStream.readShort());
                GameData.equipment[i].politics = (dataInputStream.readByte());
                GameData.equipment[i].goldBonus = (dataInputStream.readShort());
                GameData.equipment[i].loyalty = (dataInputStream.readByte());
                GameData.equipment[i].armorBonus = (dataInputStream.readShort());
                GameData.equipment[i].agilityBonus = (dataInputStream.readShort());
                GameData.equipment[i].age = (dataInputStream.readByte());
                GameData.equipment[i].luckBonus = (dataInputStream.readShort());
                GameData.equipment[i].costBonus = (dataInputStream.readByte());
                GameData.equipment[i].rangeBonus = (dataInputStream.readByte());
                GameData.equipment[i].iconIndex = (dataInputStream.readShort());
            }

            dataInputStream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //读二进制地形 
    public final void loadSkills() 
    {
        // Fills GameData.tiles with TileInfo records from skill.bin: a count, an ignored short,
        // then 9 bytes per record.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/skill.bin"));
        try {
            short s = dis.readShort();
            dis.readShort();
            GameData.tiles = new TileInfo[s];
            for (int i = 0; i < s; i++) {
                GameData.tiles[i] = new TileInfo();
                GameData.tiles[i].targetType = dis.readByte();
                GameData.tiles[i].cost = dis.readByte();
                // The third byte of each record is read and dropped so that the following fields
                // stay aligned.
                dis.readByte();
                GameData.tiles[i].effectId = dis.readByte();
                GameData.tiles[i].area = dis.readByte();
                GameData.tiles[i].power = dis.readShort();
                GameData.tiles[i].manaPower = dis.readByte();
                GameData.tiles[i].flags = dis.readByte();
            }
            dis.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    public final void loadElements() {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/ele.bin"));
        try {
            // Row and column counts are single signed bytes, so the grid is at most 127 by 127 and
            // is read row by row. An IOException is swallowed with no output.
            byte rowCount = dis.readByte();
            byte colCount = dis.readByte();
            
            BattleCalc.damageTable = new byte[rowCount][colCount];
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++) {
                    BattleCalc.damageTable[i][j] = (byte) dis.readByte();
                }
            }
            dis.close();
        } catch (IOException ioe) {
        }
    }
    
    /** 读二进制数据
     */
    public final String[] loadStrings(String intro, int offset, int endian) 
    {
        // Two layouts. With a negative offset the file holds a short count and then that many UTF
        // strings. Otherwise it holds a byte N, a table of N ints and then string data; the int at
        // position offset is a byte distance into the string data, and N strings are read from
        // there.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(intro));
        String[] sa = null;
        try 
        {
            if (offset < 0) 
            {
                int recNum = dis.readShort();
                sa = new String[recNum];
                for (int i = 0; i < recNum; ++i) 
                {
                    sa[i] = dis.readUTF();
                }
            }
            else
            {
                int writeOffset = dis.readByte(); 
                // A negative N leaves the result null.
                if (writeOffset >= 0) 
                {
                    // Example: N 5 and offset 2 skip 8 bytes, read entry 2, skip the last 2
                    // entries (8 bytes), then skip entry 2's value into the string data.
                    dis.skip(offset << 2);
                    int abgnum = dis.readInt();
                    dis.skip((writeOffset - offset - 1) << 2);
                    sa = new String[writeOffset];
                    dis.skip(abgnum);
                    for (int i = 0; i < writeOffset; ++i) 
                    {
                        sa[i] = dis.readUTF();
                    }
                }
            }
            dis.close();
        } 
        catch (IOException ioe) 
        {
               ioe.printStackTrace();
        }
        // Null when an IOException occurs before the array is made or when N is negative.
        return sa;
    }

    /**
     * Clears each slot so the images can be collected, then returns null. The caller's own
     * reference changes only by assigning the result, as in images = releaseImages(images).
     */
    static Image [] releaseImages(Image[] images)
    {
        if (images != null)
        {
            int gx_ImagesLength = images.length;

            for (int imageNum = 0; imageNum < gx_ImagesLength; ++imageNum)
            {
                images[imageNum] = null;
            }
        }
        
        System.gc();
        
        return images = null; 
    }  //end method
}
