/**
 * A player start tile of a battle map and the facing the unit takes there.
 */
final class SpawnPoint {
    /**
     * Tile column and row, held in bytes, so each stays at most 127.
     */
    byte posX;
    byte posY;
    byte facing;

    SpawnPoint(byte posX, byte posY, byte facing) {
        this.posX = posX;
        this.posY = posY;
        this.facing = facing;
    }
}
