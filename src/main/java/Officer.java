/**
 * An item record of equipment.bin: what the item adds to a unit or restores, its price figures
 * and its icon; fields are read by index from GameData.equipment.
 */
public final class Officer {
    short nameIndex;
    byte rank;
    byte profession;
    byte gender;
    short hpBonus;
    byte manaBonus;
    short energyBonus;
    short speedBonus;
    byte politics;
    short goldBonus;
    byte loyalty;
    short armorBonus;
    short agilityBonus;
    byte age;
    short luckBonus;
    byte costBonus;
    byte rangeBonus;
    short iconIndex;
}
