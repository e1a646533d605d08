/**
 * Holds the shared static scroll position that Actor.draw culls and offsets against. centerCamera
 * sets it so the tile at tileIndex sits mid-screen while the view stays inside the map's pixel
 * size.
 */
final class  Camera
{
    public static short cameraX;                      // World position of the map     
    public static short cameraY;
    public static short targetX;
    public static short targetY;
    public byte scale;                   // Scale of draw     
    public short tileIndex;                // Tile centered on screen     
    public short stage;

     Camera()
     {
        Camera.cameraX = 0;     
        Camera.cameraY = 0;
        this.scale = 2;
        this.stage = 0;            // Reset the phase

     }
     
     /** 以tileIndex所在格为屏幕中心计算摄像机位置，并限制在地图范围内
     */ 
     public final void centerCamera()                                                       
     {
            int tx = this.tileIndex % ArmyScreen.mapState.mapLoader.columns;
            int ty = this.tileIndex / ArmyScreen.mapState.mapLoader.columns;
            int x = (short)(tx * 24); 
            int y = (short)(ty * 24);

            // The +12 is half a 24-pixel tile, so the tile's centre meets the screen centre:
            // screen width 240 and tile column 10 give 240 - 120 + 12 = 132.
            Camera.cameraX = (short)(x - GameScreen.screenWidth / 2 + 12);     
            if (Camera.cameraX < 0)                                    
            {
                    Camera.cameraX = 0;                                   
            } 
            else if (Camera.cameraX + GameScreen.screenWidth > ArmyScreen.mapState.mapLoader.pixelWidth)
            {         
                    // Right-edge clamp: the view's right side lines up with the map's pixel width.
                    Camera.cameraX = (short)(ArmyScreen.mapState.mapLoader.pixelWidth - GameScreen.screenWidth);     
            }

            // Vertical placement uses the same half-tile offset and clamping, with screen height
            // and map pixel height.
            Camera.cameraY = (short)(y - GameScreen.screenHeight / 2 + 12);     
            if (Camera.cameraY < 0)                                    
            {         
                    Camera.cameraY = 0;      
            } 
            else if (Camera.cameraY + GameScreen.screenHeight > ArmyScreen.mapState.mapLoader.pixelHeight) 
            {         
                    Camera.cameraY = (short)(ArmyScreen.mapState.mapLoader.pixelHeight - GameScreen.screenHeight);     
            }     
     }

}   //end class
