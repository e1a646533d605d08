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
    short flagG;
    short flagH;
    short soundVolume;
    short musicVolume;
    short difficulty;
    short textSpeed;
    short language;
    byte vibration;
    short score;
    byte highScore;
    short turn;
    byte stage;
    byte gold;
    byte food;
    byte troops;
    short moraleLevel;
    short population;
    short season;
    byte timer;
    byte weather;
    byte mode;
    byte cursorX;
    byte cursorY;
    byte deaths;
    byte wins;
    byte losses;
    /**
     * These three default to 1, so they start on unless cleared.
     */
    byte enabledA = 1;
    byte enabledB = 1;
    byte enabledC = 1;
}
