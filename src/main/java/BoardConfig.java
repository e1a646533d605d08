public final class BoardConfig {
    /**
     * Attack timing in frames: the attacker frame that lands the hit, and how long the hit effect
     * then plays; shared statics, so a change affects every user.
     */
    static int hitFrame = 16;
    static int hitDuration = 12;
}
