public final class Settings {
    /**
     * Plain settings holder; all fields start at zero except the three enabled flags below.
     */
    byte flagA;
    byte flagB;
    byte flagC;
    byte flagD;
    byte flagE;
    byte flagF;
    byte flagG;
    byte flagH;
    byte soundVolume;
    byte musicVolume;
    byte difficulty;
    byte textSpeed;
    byte language;
    byte vibration;
    short score;
    short highScore;
    short turn;
    short stage;
    short gold;
    short food;
    short troops;
    byte moraleLevel;
    short population;
    byte season;
    short timer;
    byte weather;
    byte mode;
    byte cursorX;
    byte cursorY;
    short deaths;
    short wins;
    short losses;
    /**
     * These three default to 1, so they start on unless cleared.
     */
    byte enabledA = 1;
    byte enabledB = 1;
    byte enabledC = 1;
}
