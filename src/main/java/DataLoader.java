import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/*** DataLoader.java ***/
public final class DataLoader {
    private byte[] data;   //文件转化数据
    private int count;     //实际读入量
    
    /**
     * Reads records start..end from general.bin into ArmyScreen.units3; the count is clamped to
     * 1..the records from start on.
     */
    public final void loadUnits(int start, int end) {
        int n = end - start + 1;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/general.bin"));
        try {
            short s = dis.readShort();
            // A non-positive range still reads one record; a range past the last record is capped
            // there.
            this.count = n <= 0 ? 1 : n > (int) s - start ? (int) s - start : n;    //判断输入量，至少输出一个
            // Header short is the record count and the next short is the record size in bytes.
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
        if(ArmyScreen.units3 == null)
        	ArmyScreen.units3 = new Vector();
        try {
            for (int i = start; i < start + this.count; i++) {
            
                Settings s = new Settings();
                // The volume field holds the record index here.
                s.soundVolume = (byte)i;//这里用作序号  
                s.musicVolume = dis2.readByte();
                s.difficulty = dis2.readByte();
                s.textSpeed = dis2.readByte();
                s.language = dis2.readByte();
                s.vibration = dis2.readByte();
                s.score = dis2.readShort();
                s.highScore = dis2.readShort();
                s.turn = dis2.readShort();
                s.stage = dis2.readShort();
                s.gold = dis2.readShort();
                s.food = dis2.readShort();
                s.troops = dis2.readShort();
                s.moraleLevel = dis2.readByte();
                s.population = dis2.readShort();
                s.season = dis2.readByte();
                s.timer = dis2.readShort();
                s.weather = dis2.readByte();
                s.mode = dis2.readByte();
                s.cursorX = dis2.readByte();
                s.cursorY = dis2.readByte();
                s.deaths = dis2.readShort();
                s.wins = dis2.readShort();
                s.losses = dis2.readShort();
                s.flagA = dis2.readByte();
                s.flagB = dis2.readByte();								
                s.flagC = dis2.readByte();
                s.flagD = dis2.readByte();
                s.flagE = dis2.readByte();
                s.flagF = dis2.readByte();
                s.flagG = dis2.readByte();
                s.flagH = dis2.readByte();
                // Each of the three shorts may index an officer; negative values are skipped.
                // Officers must already be loaded.
                applyEquipmentBonus(s, s.deaths);
                applyEquipmentBonus(s, s.wins);
                applyEquipmentBonus(s, s.losses);
                ArmyScreen.units3.addElement(s);
            }
            
            dis2.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }        
        this.data = null;
    }
    
    /**
     * Adds each positive officer stat onto a settings field; zero and negative stats add nothing.
     */
    private static void applyEquipmentBonus(Settings settings, int equipIndex) {
        if (equipIndex < 0) {
            return;
        }
        if (GameData.officers[equipIndex].experience > 0)             {
            settings.highScore  += GameData.officers[equipIndex].experience;    // modify high score (XP)
        }
        if (GameData.officers[equipIndex].strength  > 0) {
            settings.gold       += GameData.officers[equipIndex].strength;     // modify treasury (strength)
        }
        if (GameData.officers[equipIndex].intellect > 0) {
            settings.food       += GameData.officers[equipIndex].intellect;    // modify food (intellect)
        }
        if (GameData.officers[equipIndex].charm     > 0) {
            settings.troops     += GameData.officers[equipIndex].charm;        // modify troops (charm)
        }
        if (GameData.officers[equipIndex].fame      > 0) {
            settings.moraleLevel     += GameData.officers[equipIndex].fame;         // modify morale (fame)
        }
        if (GameData.officers[equipIndex].gold      > 0) {
            settings.population     += GameData.officers[equipIndex].gold;         // modify population (gold)
        }
        if (GameData.officers[equipIndex].troops    > 0) {
            settings.season      += GameData.officers[equipIndex].troops;       // modify season (army size)
        }
        if (GameData.officers[equipIndex].equipIndex     > 0) {
            settings.timer  += GameData.officers[equipIndex].equipIndex;  // modify timer (equipIndex)
        }
        if (GameData.officers[equipIndex].mount     > 0) {
            settings.weather    += GameData.officers[equipIndex].mount;        // modify weather (mount)
        }
    }
    
    //文件读入，划分空间，再读对应数据
    public final void loadEquipment() {

        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/bin/equipment.bin"));
        try {
            int equipmentCount = dataInputStream.readShort();

            // Second header short is read and ignored.
            dataInputStream.readShort();
            
            GameData.officers = new Officer[ equipmentCount ];
            for (int i = 0; i < equipmentCount; ++i)
            {
                GameData.officers[i] = new Officer();
                GameData.officers[i].nameIndex = (short) i;
                GameData.officers[i].rank = (dataInputStream.readByte());
                GameData.officers[i].profession = (dataInputStream.readByte());
                GameData.officers[i].gender = (dataInputStream.readByte());
                GameData.officers[i].experience = (dataInputStream.readShort());
                GameData.officers[i].command = (dataInputStream.readByte());
                GameData.officers[i].strength = (dataInputStream.readShort());
                GameData.officers[i].intellect = (dataInputStream.readShort());
                GameData.officers[i].politics = (dataInputStream.readByte());
                GameData.officers[i].charm = (dataInputStream.readShort());
                GameData.officers[i].loyalty = (dataInputStream.readByte());
                GameData.officers[i].fame = (dataInputStream.readShort());
                GameData.officers[i].gold = (dataInputStream.readShort());
                GameData.officers[i].age = (dataInputStream.readByte());
                GameData.officers[i].troops = (dataInputStream.readShort());
                GameData.officers[i].equipIndex = (dataInputStream.readByte());
                GameData.officers[i].mount = (dataInputStream.readByte());
                GameData.officers[i].portraitIndex = (dataInputStream.readShort());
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
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/skill.bin"));
        try {
            short s = dis.readShort();
            dis.readShort();
            GameData.tiles = new TileInfo[s];
            for (int i = 0; i < s; i++) {
                GameData.tiles[i] = new TileInfo();
                GameData.tiles[i].targetType = dis.readByte();
                GameData.tiles[i].cost = dis.readByte();
                // One byte per record is skipped.
                dis.readByte();
                GameData.tiles[i].effectId = dis.readByte();
                GameData.tiles[i].bonus = dis.readByte();
                GameData.tiles[i].moveCost = dis.readShort();
                GameData.tiles[i].owner = dis.readByte();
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
            byte rowCount = dis.readByte();
            byte colCount = dis.readByte();
            
            // Row and column counts are signed bytes, so each is limited to 127.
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
                // A negative first byte returns null.
                if (writeOffset >= 0) 
                {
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
        return sa;
    }

    /**
     * Clears each slot and always returns null, so callers must assign the result.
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
