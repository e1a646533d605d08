/**
 * Holds static tables: direction offsets, two range lookups, text arrays, item and skill records,
 * per-battle rules and conditions, and lists of item ids. Other code reads them by index; for
 * example, BattleCalc uses tiles[BattleUnit.skillId] and equipment[itemId]. Two static blocks fill
 * the range tables and the win and loss conditions when the class loads. The text arrays,
 * equipment and tiles are declared here but not filled in this class.
 */
public final class GameData {
    /**
     * Read at the same index, dxTable and dyTable give a one-tile step: index 0 is (0, -1), 1 is
     * (1, 0), 2 is (0, 1) and 3 is (-1, 0).
     */
    static final byte[] dxTable = {
        0, 1, 0, -1
    };
    static final byte[] dyTable = {
        -1, 0, 1, 0
    };
    public static byte[] rangeTable1;
    public static byte[] rangeTable2;
    public static String[] names;
    public static String[] descriptions;
    public static String[] titles;
    public static String[] hints;
    public static String[] tips;
    public static String[] messages;
    public static String[] labels;
    public static String[] captions;
    public static String[] commands;
    /**
     * Indexed by item id; BattleCalc prices the selected item from its entry.
     */
    public static Officer[] equipment;
    /**
     * Indexed by skill id; power and manaPower drive the skill formulas.
     */
    public static TileInfo[] tiles;
    public static byte[][] winConditions;
    public static byte[][] lossConditions;
    
    public static String[] loreTexts;
    /**
     * Nine texts, indexed 0 to 8.
     */
    public static String[] conditionTexts = new String[]{
        "曹操死亡", "我方任意一人死亡", "我方全滅", "殺死所有敵人", "殺死孫策", "殺死張飛", "堅持7回合", "殺死織田信長", "殺死妲己"
    };
    
    /**
     * Eighteen rows of three values, the same count as winConditions and lossConditions.
     */
    public static final byte[][] battleRules = new byte[][] {
    	{6, 3, 0},
    	{9, 3, 0},
    	{8, 3, 0},
    	{7, 3, 0},
    	{12, 3, 0},
    	{0xf, 4, 0},
    	{0xf, 3, 1},
    	{0x8, 5, 1},
    	{0x10, 3, 0},
    	{0xf, 3, 1},
    	{12, 3, 0},
    	{10, 3, 0},
    	{100, 6, 1},
    	{0xf, 7, 0},
    	{0xf, 3, 2},
    	{0x10, 3, 1},
    	{0xf, 3, 0},
    	{0xf, 8, 0}
    };
    /**
     * Three groups of four id lists. Each group's lists hold the previous group's ids plus more,
     * and the third list is empty in every group.
     */
    public static final short[][][] itemCategories = {
    	{
    		{0, 1, 4, 6, 7, 9, 11, 14},
    		{17, 18, 22},
    		{},
    		{41, 42, 45}
    	},
    	{
    		{0, 1, 4, 6, 7, 9, 11, 12, 14, 15},
    		{17, 18, 19, 20, 22, 23},
    		{},
    		{41, 42, 43, 44, 45, 46}
    	},
    	{
    		{0, 1, 4, 6, 7, 9, 11, 12, 14, 15},
    		{17, 18, 19, 20, 21, 22, 23, 24},
    		{},
			{41, 42, 43, 44, 45, 46, 47, 48}
    	}
    };
    
	static {
		// Both tables get 40 entries. Entries 0 to 15 are the same in both, and the two differ
		// only from entry 16 on.
		GameData.rangeTable1 = new byte[40];
		GameData.rangeTable2 = new byte[40];
		GameData.rangeTable1[0] = 0;
		GameData.rangeTable1[1] = 1;
		GameData.rangeTable1[2] = 3;
		GameData.rangeTable1[3] = 6;
		GameData.rangeTable1[4] = 12;
		GameData.rangeTable1[5] = 13;
		GameData.rangeTable1[6] = 10;
		GameData.rangeTable1[7] = 4;
		GameData.rangeTable1[8] = 5;
		GameData.rangeTable1[9] = 2;
		GameData.rangeTable1[10] = 11;
		GameData.rangeTable1[11] = 14;
		GameData.rangeTable1[12] = 7;
		GameData.rangeTable1[13] = 8;
		GameData.rangeTable1[14] = 9;
		GameData.rangeTable1[15] = 15;
		GameData.rangeTable1[16] = 16;
		GameData.rangeTable1[17] = 16;
		GameData.rangeTable1[18] = 17;
		GameData.rangeTable1[19] = 17;
		GameData.rangeTable1[20] = 18;
		GameData.rangeTable1[21] = 18;
		GameData.rangeTable1[22] = 19;
		GameData.rangeTable1[23] = 19;
		GameData.rangeTable1[24] = 20;
		GameData.rangeTable1[25] = 20;
		GameData.rangeTable1[26] = 21;
		GameData.rangeTable1[27] = 21;
		GameData.rangeTable1[28] = 16;
		GameData.rangeTable1[29] = 16;
		GameData.rangeTable1[30] = 17;
		GameData.rangeTable1[31] = 18;
		GameData.rangeTable1[32] = 19;
		GameData.rangeTable1[33] = 20;
		GameData.rangeTable1[34] = 21;
		GameData.rangeTable1[35] = 17;
		GameData.rangeTable1[36] = 17;
		GameData.rangeTable1[37] = 18;
		GameData.rangeTable1[38] = 18;
		GameData.rangeTable1[39] = 19;
		GameData.rangeTable2[0] = 0;
		GameData.rangeTable2[1] = 1;
		GameData.rangeTable2[2] = 3;
		GameData.rangeTable2[3] = 6;
		GameData.rangeTable2[4] = 12;
		GameData.rangeTable2[5] = 13;
		GameData.rangeTable2[6] = 10;
		GameData.rangeTable2[7] = 4;
		GameData.rangeTable2[8] = 5;
		GameData.rangeTable2[9] = 2;
		GameData.rangeTable2[10] = 11;
		GameData.rangeTable2[11] = 14;
		GameData.rangeTable2[12] = 7;
		GameData.rangeTable2[13] = 8;
		GameData.rangeTable2[14] = 9;
		GameData.rangeTable2[15] = 15;
		GameData.rangeTable2[16] = 18;
		GameData.rangeTable2[17] = 18;
		GameData.rangeTable2[18] = 19;
		GameData.rangeTable2[19] = 19;
		GameData.rangeTable2[20] = 19;
		GameData.rangeTable2[21] = 19;
		GameData.rangeTable2[22] = 20;
		GameData.rangeTable2[23] = 21;
		GameData.rangeTable2[24] = 20;
		GameData.rangeTable2[25] = 22;
		GameData.rangeTable2[26] = 23;
		GameData.rangeTable2[27] = 24;
		GameData.rangeTable2[28] = 16;
		GameData.rangeTable2[29] = 16;
		GameData.rangeTable2[30] = 17;
		GameData.rangeTable2[31] = 17;
		GameData.rangeTable2[32] = 17;
		GameData.rangeTable2[33] = 17;
		GameData.rangeTable2[34] = 17;
		GameData.rangeTable2[35] = 17;
		GameData.rangeTable2[36] = 17;
		GameData.rangeTable2[37] = 17;
		GameData.rangeTable2[38] = 17;
		GameData.rangeTable2[39] = 17;
		
		// built but never stored
		byte[] spareTable = {
			0, 4, 3, 1, 5, 2, 6, 8, 7, 16, 14, 19, 23, 10, 20, 9, 13, 13, 12, 11,
			16, 16, 15, 24, 19, 19, 19, 31, 19, 19, 15, 18, 17, 19, 13, 19, 30, 28, 29
		};
	}
    
    static {
    	// winConditions and lossConditions are indexed in parallel, 18 entries each; most
    	// winConditions rows are empty.
    	winConditions = new byte[][] {
    		{},{},{},{},
    		{},
    		{9},
    		{},
    		{1},
    		
    		{},{},{},{},
    		{-7},
    		{2},
    		{},{},{},
    		{23}
    	};
    	// Every row holds one value except row 14, which is empty.
    	lossConditions = new byte[][] {
    		{0},{0},{0},{0},
    		{0},
    		{0},
    		{-1},
    		{-1},
    		
    		{0},
    		{-1},
    		{0},{0},
    		{-1},
    		{0},{},
    		{-1},
    		{0},{0}
    	};
    }
}
