/*
 * Loads an animation file and draws it with MIDP Graphics.drawRegion. The file lists source
 * rectangles in one image, parts that place rectangles at offsets with their own transform, and
 * frames that list parts and carry one transform for the whole frame. A caller chooses a frame
 * with setFrame, then a part within it with setPart, then calls paint. Transform numbers follow
 * the MIDP Sprite transform constants. When a frame transform is set, paint mirrors or rotates
 * each rectangle's offset around the part origin and merges the two transforms through a lookup
 * table.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class  Sprite 
{
    /**
     * Merge table read as transforms[partTransform][frameTransform]; row 0 and column 0 are the
     * identity, so a zero on either side keeps the other value.
     */
    private static int transforms[][] = new int[][]
    {
        new int[]{0,1,2,3,4,5,6,7},
        new int[]{1,0,3,2,5,4,7,6},
        new int[]{2,3,0,1,6,7,4,5},
        new int[]{3,2,1,0,7,6,5,4},
        new int[]{4,6,5,7,0,2,1,3},
        new int[]{5,7,4,6,1,3,0,2},
        new int[]{6,4,7,5,2,0,3,1},
        new int[]{7,5,6,4,3,1,2,0}
    };
    /**
     * Only column 2 is read, by applyTransform. It pairs 0 with 2, 1 with 3, 4 with 5 and 6 with
     * 7, so two lookups give back the starting value.
     */
    private static int inverseTransforms[][] = new int[][] 
    {
        new int[]{6,5,2,1},
        new int[]{7,4,3,0},
        new int[]{4,7,0,3},
        new int[]{5,6,1,2},        
        new int[]{1,2,5,6},
        new int[]{0,3,4,7},
        new int[]{3,0,7,4},
        new int[]{2,1,6,5}
    };
    
    /**
     * Per frame: length, part count and frame transform, then the part entries, one int each or
     * two in the extended layout.
     */
    private int frames [][];
    private int frameCount;
    /**
     * Per part: length, rectangle count and slot count, then 4 ints per rectangle (rect index, x,
     * y, transform) and 4 ints per slot.
     */
    private int parts [][];
    private int partCount;
    /**
     * Source rectangles in the image as x, y, width, height.
     */
    private int rects [][];
    private int rectCount;
    
    private int frameIndex;
    private int partIndex;
    
    private Image image;
    /**
     * Set only after both data and image load; paint draws nothing while it is false.
     */
    private boolean loaded;
    private byte flags;
    private boolean hasExtendedFrames;
    

    Sprite(String dataFile, String imageFile)
    {
        InputStream   is = null;
        try
        {
            is = getClass().getResourceAsStream(dataFile);
            DataInputStream dis;
            
            dis = new DataInputStream(is);
            
            int magic = dis.readInt();
            //第一个4字节是文件头验证符
            if(magic != 1397772888)
            {    
                        throw new Exception("invalid SpriteX format\n");
            }    
            //接着一个字节是标记，里头包含标志信息
            flags = dis.readByte();
            // Flag bit 0 selects the extended frame layout.
            if ((flags & 0x01) != 0)
            {
                this.hasExtendedFrames = true;
            }
            //然后是矩形总数
            rectCount = dis.readInt();
            rects = new int[rectCount][4];
            //根据矩形总数读取矩形信息
            for(int i = 0; i < rectCount; i++) 
            {
                // 读x，y，w，h
                rects[i][0] = dis.readInt();
                rects[i][1] = dis.readInt();
                rects[i][2] = dis.readInt();
                rects[i][3] = dis.readInt();
            }

            partCount = dis.readInt();
            this.parts = new int[partCount][];
            //读Parts
            for(int i = 0; i < partCount; i++) 
            {
                int rectCount_ = dis.readInt();
                int slotCount = dis.readInt();
                // Example: 2 rectangles and 1 slot give 8 + 4 + 3 = 15 ints.
                int len = (rectCount_ << 2) + (slotCount << 2) + 3;
                this.parts[i] = new int[len];
                this.parts[i][0] = len;
                this.parts[i][1] = rectCount_;
                this.parts[i][2] = slotCount;
                int k = 3;
                for (int j = 0; j < rectCount_; ++j)
                {    
                    this.parts[i][k+0] = dis.readInt();
                    this.parts[i][k+1] = dis.readInt();
                    this.parts[i][k+2] = dis.readInt();
                    this.parts[i][k+3] = dis.readInt();
                    k += 4;
                }
                
                for (int j = 0; j < slotCount; ++j)
                {    
                    this.parts[i][k+0] = dis.readInt();
                    this.parts[i][k+1] = dis.readInt();
                    this.parts[i][k+2] = dis.readInt();
                    this.parts[i][k+3] = dis.readInt();
                    k += 4;
                }
            }
            
            frameCount = dis.readInt();

            frames = new int[frameCount][];

            if (this.hasExtendedFrames)
            {
                for (int i = 0; i < frameCount; ++i)
                {
                    int partCount_ = dis.readInt();

                    // Each part entry takes two ints here, so a frame with 3 parts holds 9 ints,
                    // against 6 in the plain layout below.
                    int len = (partCount_ << 1) + 3;
                    frames[i] = new int[len];
                    frames[i][0] = len;
                    frames[i][1] = partCount_;
                    frames[i][2] = dis.readInt();
                    int k = 3;
                    for (int j = 0; j < partCount_; ++j) 
                    {
                        frames[i][k] = dis.readInt();
                        frames[i][k + 1] = dis.readInt();

                        k += 2;
                    }
                }
            }
            else
            {
                for (int i = 0; i < frameCount; ++i)
                {
                    int partCount_ = dis.readInt();

                    int len = partCount_ + 3;
                    frames[i] = new int[len];
                    frames[i][0] = len;
                    frames[i][1] = partCount_;
                    frames[i][2] = dis.readInt();
                    int k = 3;
                    for (int j = 0; j < partCount_; ++j) 
                    {
                        frames[i][k] = dis.readInt();
                        ++k;
                    }
                }
            }
            image = Image.createImage(imageFile);
            loaded = true;
            is.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            try
            {
                is.close();
            }
            catch(Exception e2) {}
        }
    }

    /**
     * Throws when no frames were loaded; otherwise returns to frame 0, part 0, whatever the
     * argument.
     */
    final void reset(int frameIndex_)
    {
        if (frameCount <= 0)
        {
            throw new IndexOutOfBoundsException();
        }

        frameIndex = 0;
        partIndex = 0;
    }

    /**
     * No range check here; a bad index fails later in getPartCount or paint. Call it before
     * setPart, which checks against the current frame.
     */
    final void setFrame(int frameIndex_)
    {
        frameIndex = frameIndex_;
    }

    /**
     * Valid range is 0 up to the current frame's part count minus 1.
     */
    final void setPart(int partIndex_)
    {
        if (partIndex_ < 0 || partIndex_ >= getPartCount())
        {
            throw new IndexOutOfBoundsException();
        }

        partIndex = partIndex_;
    }
    
    //将当前帧的变换替换为查表所得的变换
    final void applyTransform()
    {
        // Changes the stored frame in place, so every holder of this Sprite sees the swapped
        // transform until a second call restores it.
        int value = frames[frameIndex][2];
        frames[frameIndex][2] = inverseTransforms[value][2];
    }
   //得到该帧所包含的part总数  
    final int getPartCount()
    {
        return this.frames[this.frameIndex][1];
    }

    final void paint(Graphics g)
    {
        int regionWidth,regionHeight;
        int regionX, regionY;
        int transformation;
        int transformation_;//part自身变换与帧变换合成后的变换
        int offsetX, offsetY;
        int offsetX_, offsetY_;
        int partRectIndex;
        int partRectCount;
        int k;
        //加强容错性
        if (g == null)
        {
            throw new NullPointerException();
        }

        if (loaded)
        {
//          无变换时直接按part中的偏移绘制
            transformation = frames[frameIndex][2];
            if(transformation ==0 )
            {
                // Frame entries start after the three header ints, so part slot n is at n + 3, or
                // at 2n + 3 in the extended layout.
                partRectIndex = frames[frameIndex][(hasExtendedFrames ? partIndex << 1 : partIndex)+3]; //读part索引
                partRectCount = parts[partRectIndex][1];
                k = 3;
                for(int i = 0; i < partRectCount; i++) 
                {
                    int rectIndex = this.parts[partRectIndex][k+0];
                    int offx = this.parts[partRectIndex][k+1];
                    int offy = this.parts[partRectIndex][k+2];
                    int anchor = this.parts[partRectIndex][k+3];
                    int x = this.rects[rectIndex][0];
                    int y = this.rects[rectIndex][1];
                    int width = this.rects[rectIndex][2];
                    int height = this.rects[rectIndex][3];
                    // The rectangle's own transform goes straight to drawRegion at the stored
                    // offset.
                    drawRegion(g, this.image, x, y, width, height, anchor, offx, offy, 0);
                    k += 4;
                }
            }
//          有变换时按变换调整每个矩形的偏移
            else
            {    
                partRectIndex = frames[frameIndex][(hasExtendedFrames ? partIndex << 1 : partIndex)+3];
                partRectCount = parts[partRectIndex][1];
                k = 3;

                for (int i = 0; i < partRectCount; i++) 
                {
                    int rectIndex = this.parts[partRectIndex][k+0];
                    int offx = this.parts[partRectIndex][k+1];
                    int offy = this.parts[partRectIndex][k+2];
                    int anchor = this.parts[partRectIndex][k+3];
                    regionX = this.rects[rectIndex][0];
                    regionY = this.rects[rectIndex][1];
                    regionWidth = this.rects[rectIndex][2];
                    regionHeight = this.rects[rectIndex][3];
                    // Offsets are negated, then remapped per frame transform so the rectangle
                    // flips around the part origin. Example for case 2 with width 16 and x offset
                    // 4: offsetX is -4 and the new x is -(16 + 4) = -20, covering -20..-4, the
                    // mirror of 4..20.
                    offsetX = 0-offx;
                    offsetY = 0-offy;
                    transformation_ = transforms[anchor][transformation];
                    switch (transformation)
                    {
                        // Cases 1 to 3 flip y, x or both. Case 4 swaps x and y, and 5 to 7 swap
                        // and flip, with the height measuring the new x span and the width the new
                        // y span.
                        case 1:
                            offsetX_ =  offx;
                            offsetY_ =  0 - (regionHeight - offsetY) ;
                            break;
                        case 2:
                            offsetX_ =  0 - (regionWidth - offsetX);
                            offsetY_ =  offy;
                            break;
                        case 3:
                            offsetX_ =  0 - (regionWidth - offsetX);
                            offsetY_ =  0 - (regionHeight - offsetY);
                            break;
                        case 4:
                            offsetX_ =  0 - offsetY;
                            offsetY_ =  0 - offsetX;
                            break;
                        case 5:
                            offsetX_ =  0 - (regionHeight - offsetY);
                            offsetY_ =  0 - offsetX;
                            break;
                        case 6:
                            offsetX_ =  0 - offsetY;
                            offsetY_ =  0 - (regionWidth - offsetX);
                            break;
                        case 7:
                            offsetX_ =  0 - (regionHeight - offsetY);
                            offsetY_ =  0 - (regionWidth - offsetX);
                            break;
                        default:
                            offsetX_ = offx;
                            offsetY_ = offy;
                            break;
                    }
                    
                    drawRegion(g, this.image, regionX, regionY, regionWidth, regionHeight, transformation_, offsetX_+0, offsetY_+0, 0);
                    k += 4;
                }         
            }       
        }
        else
        {            
            return;
        }
    }   

    /**
     * The clip is set to exactly the destination rectangle, whose sides swap for the quarter turns
     * 4 to 7, so earlier clips are replaced, not intersected, and put back after the draw; the
     * anchor argument is unused and 0 is passed.
     */
    private static void drawRegion(Graphics g, Image image, int x_src, int y_src, int width, int height, int transformation, int posX, int posY, int anchor) 
    {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.setClip(posX, posY, transformation < 4 ? width : height, transformation < 4 ? height : width);
        g.drawRegion(image, x_src, y_src, width, height,  transformation,    posX, posY, /*LEFT|TOP*/0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
