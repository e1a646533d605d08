public final class BoardConfig {
    /**
     * Board size in tiles; shared statics, so a change affects every user.
     */
    static int gridWidth = 16;
    static int gridHeight = 12;
}
