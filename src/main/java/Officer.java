/**
 * Plain officer record; fields are read by index from GameData.officers.
 */
public final class Officer {
    short nameIndex;
    byte rank;
    byte profession;
    byte gender;
    short experience;
    byte command;
    short strength;
    short intellect;
    byte politics;
    short charm;
    byte loyalty;
    short fame;
    short gold;
    byte age;
    short troops;
    byte equipIndex;
    byte mount;
    short portraitIndex;
}
