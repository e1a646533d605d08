/**
 * Draws one map unit. draw skips the unit when it is off screen and picks the frame and part of
 * its SpriteRegistry sprite from mode, stateFlags and the game frame count. It then draws a 20x9
 * bar image and the sprite at the unit's screen spot, pushed offset*4 pixels toward facing. Each
 * translate of the shared GameScreen.graphics is undone after the paint, so the origin is
 * unchanged on return. draw uses only pixelX and pixelY, so updatePosition has to run after
 * tileIndex changes.
 */
public final class Actor extends BaseEntity
{
   
    public static boolean[] visible;
    public static short[] offsets;
    public static byte[] tiles;
    public short spriteIndex;
    public byte frameSpriteSlot;
    /**
     * The low byte is the frame index used in mode 2. A positive value with a high byte of 2 makes
     * drawSprite use the swapped transform. The whole value is cleared when a mode-2 run ends.
     */
    public short stateFlags;
    /**
     * Number of full part cycles a mode-2 run lasts before draw resets it.
     */
    public short frameLimit;
    public short tileIndex;
    public short pixelX;
    public short pixelY;
    public boolean hidden;
    public boolean paused;
    public byte facing; // 0=up, 1=right, 2=down, 3=left
    public byte[] data = new byte[4];
    /**
     * Slide distance in steps of 4 pixels, applied along facing in draw.
     */
    public byte offset;
    public byte slot;
    /**
     * Counts draws while mode is 2; divided by the frame's part count it gives the finished
     * cycles.
     */
    private byte frameCounter;


    public final void draw(GameCanvas gameCanvas) 
    {
            // The unit is drawn only if its 32-wide, 24-tall box overlaps the screen rectangle
            // that starts at the camera position.
            if (pixelX + 32 >= Camera.cameraX && pixelX <= Camera.cameraX + GameScreen.screenWidth
                        && pixelY + 24 >= Camera.cameraY && pixelY <= Camera.cameraY + GameScreen.screenHeight) 
            {
                // Cycle length for both modulo steps and the end-of-run check below; it must be
                // above zero or the modulo throws.
                int initialFrameIndex = SpriteRegistry.sprites[this.frameSpriteSlot].getPartCount(); //当前帧的part数
                if (this.mode == 1)
                {
                    SpriteRegistry.sprites[this.frameSpriteSlot].setFrame(1);
                } 
                else if (this.mode == 2) 
                {
                    ++frameCounter;
                    SpriteRegistry.sprites[this.frameSpriteSlot].setFrame(this.stateFlags & 0xFF);
                    SpriteRegistry.sprites[this.frameSpriteSlot].setPart(this.frameCounter % initialFrameIndex);
                } 
                else 
                {
                    SpriteRegistry.sprites[this.frameSpriteSlot].setFrame(0);
                }
                // The game-wide frame count picks the part, e.g. frameCount 10 with 4 parts shows
                // part 2.
                SpriteRegistry.sprites[this.frameSpriteSlot].setPart(GameScreen.game.frameCount % initialFrameIndex);
                //绘制当前sprite
                switch (this.facing)
                {
                    case 0:
                        // Up: everything moves offset*4 pixels higher. The clip and bar sit 2
                        // right and 6 down from the unit's corner, and anchor 20 is TOP|LEFT.
                        GameScreen.graphics.setClip(this.pixelX - Camera.cameraX + 2, this.pixelY
                                                    - Camera.cameraY - (offset << 2) + 6, 20, 9);
                        GameScreen.graphics.drawImage(GameScreen.bars[0], this.pixelX - Camera.cameraX + 2, this.pixelY
                                                    - Camera.cameraY - (offset << 2) + 6, 20);
                        // The origin moves 24 pixels below the unit's top before painting, and the
                        // following translate removes exactly this shift.
                        GameScreen.graphics.translate(this.pixelX
                                                    - Camera.cameraX, this.pixelY - Camera.cameraY - (offset << 2) + 24);
                        drawSprite();
                        GameScreen.graphics.translate(-this.pixelX
                                                    + Camera.cameraX, -this.pixelY + Camera.cameraY + (offset << 2) - 24);
                        break;
                    case 1:
                        GameScreen.graphics.setClip(this.pixelX - Camera.cameraX + (offset << 2) + 2, this.pixelY
                                                    - Camera.cameraY + 6, 20, 9);
                        GameScreen.graphics.drawImage(GameScreen.bars[0], this.pixelX - Camera.cameraX + (offset << 2) + 2, this.pixelY
                                                    - Camera.cameraY + 6, 20);
                        GameScreen.graphics.translate(this.pixelX - Camera.cameraX + (offset << 2), this.pixelY
                                                    - Camera.cameraY + 24);
                        drawSprite();
                        GameScreen.graphics.translate(-this.pixelX + Camera.cameraX - (offset << 2), -this.pixelY
                                                                    + Camera.cameraY - 24);
                        break;
                    case 2:
                        GameScreen.graphics.setClip(this.pixelX - Camera.cameraX + 2, this.pixelY
                                                    - Camera.cameraY + (offset << 2) + 6, 20, 9);
                        GameScreen.graphics.drawImage(GameScreen.bars[0], this.pixelX - Camera.cameraX + 2, this.pixelY
                                                    - Camera.cameraY + (offset << 2) + 6, 20);
                        GameScreen.graphics.translate(this.pixelX - Camera.cameraX, this.pixelY
                                                    - Camera.cameraY + (offset << 2) + 24);
                        drawSprite();
                        GameScreen.graphics.translate(-this.pixelX + Camera.cameraX, -this.pixelY
                                                    + Camera.cameraY - (offset << 2) - 24);
                        break;
                    case 3:
                        GameScreen.graphics.setClip(this.pixelX - Camera.cameraX - (offset << 2) + 2, this.pixelY
                                                    - Camera.cameraY + 6, 20, 9);
                        GameScreen.graphics.drawImage(GameScreen.bars[0], this.pixelX - Camera.cameraX - (offset << 2) + 2, this.pixelY
                                                    - Camera.cameraY + 6, 20);
                        GameScreen.graphics.translate(this.pixelX - Camera.cameraX - (offset << 2), this.pixelY
                                                    - Camera.cameraY + 24);
                        drawSprite();
                        GameScreen.graphics.translate(-this.pixelX + Camera.cameraX + (offset << 2), -this.pixelY
                                                    + Camera.cameraY - 24);
                        break;
                    default:
                        break;
                }

                // A run ends after frameLimit full cycles: with 4 parts and frameLimit 2, the
                // reset happens when frameCounter reaches 8.
                if ((this.mode == 2) && (this.frameCounter / initialFrameIndex == this.frameLimit))
                {
                        this.frameCounter = 0;
                        this.stateFlags = 0;
                }
            }
    }

    private void drawSprite()
    {
        // Paused, which facing left sets, or a high state byte of 2 draws the frame with its
        // transform swapped and 24 pixels further right. applyTransform is called a second time
        // afterwards because it changes the shared frame data in place.
        if (paused || (this.stateFlags > 0 && ((this.stateFlags >> 8) & 0xFF) == 2))
        {
            //变换后右移24像素绘制，再恢复原变换
SpriteRegistry.sprites[this.frameSpriteSlot].applyTransform();
            GameScreen.graphics.translate(24,0);
                            SpriteRegistry.sprites[this.frameSpriteSlot].paint(GameScreen.graphics);
GameScreen.graphics.translate(-24,0);
SpriteRegistry.sprites[this.frameSpriteSlot].applyTransform();

        } 
        else
        {
            SpriteRegistry.sprites[this.frameSpriteSlot].paint(GameScreen.graphics);
        }
    }

    /**
     * Facing 3 sets paused and facing 1 clears it; facing up or down keeps the previous value, so
     * the unit keeps its last horizontal direction.
     */
    public final void setFacing(byte key) 
    {
        this.facing = key;
        if (this.facing == 3)
        {
            this.paused = true;
        } 
        else if (this.facing == 1)
        {
            this.paused = false;
        }
    }
    
    public final void updatePosition() 
    {
        // Tiles are 24 pixels square in row-major order: with 20 columns, tile 45 is column 5, row
        // 2, so pixel (120, 48).
        this.pixelX = (short)((this.tileIndex%ArmyScreen.mapState.mapLoader.columns)*24);
        this.pixelY = (short)((this.tileIndex/ArmyScreen.mapState.mapLoader.columns)*24);
    }
}
