import javax.microedition.lcdui.Image;

/**
 * A map decoration placed on a tile; its shape lists the sprite rects drawn around the tile.
 */
final class Battle {
    /**
     * Shared by every decoration; the map screen releases the images when it is left.
     */
    static Image[] images;
    static short[][] rects;
    static short[][] shapes;
    byte kind;
    byte col;
    byte row;
    int set;
    int offX;
    int offY;
    int imgIndex;
    int srcX;
    int srcY;
    int w;
    int h;
    int drawX;
    int drawY;

    Battle(byte kind, byte col, byte row) {
        this.kind = kind;
        this.col = col;
        this.row = row;
    }
}
