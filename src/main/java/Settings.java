public final class Settings {
    /**
     * A unit record of general.bin or a save: the skills learned at a rank, the two skills of the
     * later tiers, then the stats a BattleUnit is built from; all fields start at zero except the
     * three drop values below.
     */
    byte learnSkill1;
    byte learnRank1;
    byte learnSkill2;
    byte learnRank2;
    byte learnSkill3;
    byte learnRank3;
    byte tierSkill1;
    byte tierSkill2;
    byte type;
    byte spriteId;
    byte headId;
    byte moveType;
    byte level;
    byte rank;
    short expValue;
    short hp;
    short defense;
    short mana;
    short energy;
    short speed;
    short gold;
    byte armor;
    short agility;
    byte luck;
    short cost;
    byte range;
    byte skill1;
    byte skill2;
    byte skill3;
    short bonus1;
    short bonus2;
    short bonus3;
    /**
     * These three default to 1, so they start on unless cleared.
     */
    byte drop1 = 1;
    byte drop2 = 1;
    byte drop3 = 1;
}
