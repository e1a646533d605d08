/**
 * Shared table of 32 sprite slots that Actor indexes by frameSpriteSlot, with current-sprite and
 * count fields.
 */
final class SpriteRegistry
{
    public static Sprite sprites[] = new Sprite[32];
    public static Sprite currentSprite = null;
    public static int spriteCount  =  0;
}
