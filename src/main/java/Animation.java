/*
 * Plays back and draws one sprite from a SpriteData sheet, where each frame is built from several
 * part images placed at their own offsets. advance() is called once per tick and steps frameIndex
 * using per-frame delays. draw() renders the current frame's parts, mirroring their offsets and
 * combining flip flags. getHitBox() returns the sprite's first hit box, mirrored into a reused
 * buffer when flipped. setFrame() resets the timer so that the next advance reloads the delay.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Animation
{

  private SpriteData sheet;
  public boolean looping = true;
  public boolean finished = false;
  /**
   * Scratch array that getHitBox fills and returns for flipped requests, so each flipped call
   * overwrites what the previous one returned.
   */
  public short[] hitBoxBuf = new short[4];
    
  public int spriteId;
  public int frameIndex;
  private int frameTimer;
  /**
   * False until the first advance after construction or setFrame, which forces the current frame's
   * delay to be loaded before counting.
   */
  private boolean started;
  
  /**
   * Static scratch values reused by every draw call on any instance.
   */
  private static int drawX, drawY, partIndex;
  
  public Animation(SpriteData source, int spriteId)
  {
    this.sheet = source;
    this.spriteId = spriteId;
  }
  
  public void setLooping(boolean loop)
  {
    this.looping = loop;
  }
  
  /**
   * A frame with delay d lasts d+1 advances: with delay 2, the loading call drops the timer to 1,
   * the next call drops it to 0, and the third call moves to the next frame. On the last frame
   * with looping off, finished is set and frameIndex stays put.
   */
  public void advance()
  {
    if ((sheet.partImages[spriteId] == null) ||
        (sheet.partImages[spriteId].length <= 0))
      return;
    if (!started)
    {
      // delays holds the number of extra ticks each frame is shown, read when the frame starts.
      frameTimer = sheet.delays[spriteId][frameIndex];
      started = true;
    }
    if (frameTimer == 0)
    {
      if (frameIndex == (sheet.partImages[spriteId].length - 1))
      {
        if (looping)
        {
          frameIndex = 0;
          frameTimer = sheet.delays[spriteId][frameIndex];
        }
        else
        {
          finished = true;
        }
      }
      else
      {
        frameTimer = sheet.delays[spriteId][++frameIndex];
      }
    }
    else
      frameTimer--;
  }
  
  public void setFrame(int frame)
  {
    finished = false;
    this.frameIndex = frame;
    started = false;
  }
  
  public int frameWidth(int frame, int part)
  {
    return sheet.imageBank.images[sheet.partImages[spriteId][frame][part]].getWidth();
  }
  
  public int frameHeight(int frame, int part)
  {
    return sheet.imageBank.images[sheet.partImages[spriteId][frame][part]].getHeight();
  }
  
  /**
   * Measures only the bottom edges (partY plus image height) of the frame's parts, so parts with
   * bottoms at 10 and 24 give 14, and a single-part frame gives 0.
   */
  public int frameSpan(int frame)
  {
    int low = Integer.MAX_VALUE;
    int high = Integer.MIN_VALUE;
    int count = sheet.partImages[spriteId][frame].length;
    for (int part = 0; part < count; part++)
    {
      int y = sheet.partY[spriteId][frame][part] + sheet.imageBank.images[sheet.partImages[spriteId][frame][part]].getHeight();
      if (y > high)
        high = y;
      if (y < low)
        low = y;
    }
    return high - low;
  }
  
  public void draw(Graphics g, int x, int y, boolean hflip, boolean vflip)
  {
    if ((sheet.partImages[spriteId] == null) ||
        (sheet.partImages[spriteId].length <= 0))
      return;
    
    Image image = null;
    int width = 0;
    int flip = 0;
    
    // Bit 1 means a horizontal flip and bit 2 a vertical one, matching the bits stored in
    // partFlips.
    if(hflip) flip = flip | 1;
    if(vflip) flip = flip | 2;
    
    int count = sheet.partImages[spriteId][frameIndex].length;
    partIndex = 0;
    for(; partIndex < count; partIndex++){
        image = sheet.imageBank.images[sheet.partImages[spriteId][frameIndex][partIndex]];
        width = sheet.imageBank.widths[sheet.partImages[spriteId][frameIndex][partIndex]];
        // Mirrors the part about x, so a part at offset 5 with width 8 spans x-13 to x-5 instead
        // of x+5 to x+13.
        if((flip & 1) != 0) drawX = x - sheet.partX[spriteId][frameIndex][partIndex] - width;
        else
          drawX = x + sheet.partX[spriteId][frameIndex][partIndex];
        if((flip & 2) != 0) {
          drawY = y - sheet.partY[spriteId][frameIndex][partIndex] - image.getHeight();
        }
        else {
          drawY = y + sheet.partY[spriteId][frameIndex][partIndex];
        }
        {
          // XOR lets a part already mirrored in the sheet draw unmirrored when the whole sprite is
          // flipped the same way; any other value draws nothing.
          int drawFlags = flip ^ sheet.partFlips[spriteId][frameIndex][partIndex];
          switch(drawFlags) {
          case 0:
            g.drawImage(image, drawX, drawY, 0);
            break;
          case 1:
            g.drawRegion(image, 0, 0, width, sheet.imageBank.heights[sheet.partImages[spriteId][frameIndex][partIndex]], Sprite.TRANS_MIRROR, drawX, drawY, 0);
            break;
            case 2:
              g.drawRegion(image, 0, 0, width, sheet.imageBank.heights[sheet.partImages[spriteId][frameIndex][partIndex]], Sprite.TRANS_MIRROR_ROT180, drawX, drawY, 0);
            break;
            case 3:
              g.drawRegion(image, 0, 0, width, sheet.imageBank.heights[sheet.partImages[spriteId][frameIndex][partIndex]], Sprite.TRANS_ROT180, drawX, drawY, 0);
            break;
            default:
            break;
          }
        }
      }
  }
  
  /**
   * With no flip, the sheet's own array is returned rather than a copy, so writing into it changes
   * the sheet data.
   */
  public short[] getHitBox(boolean flipX, boolean flipY)
  {
    if ((sheet.hitBoxes == null) || (sheet.hitBoxes[spriteId] == null) ||
        (sheet.hitBoxes[spriteId].length <= 0) || (sheet.hitBoxes[spriteId][0] == null))
      return null;
    if (sheet.hitBoxes[spriteId][0].length <= 0)
      return null;
    if (!flipX && !flipY)
      return sheet.hitBoxes[spriteId][0][0];
    short[] b = sheet.hitBoxes[spriteId][0][0];

    // Mirrors the box about the origin: offset -4 with width 8 covers -4..3 and becomes -3, which
    // covers -3..4.
    if (flipX)
      hitBoxBuf[0] = (short)(-b[0] - b[2] + 1);
    else
      hitBoxBuf[0] = b[0];
    if (flipY)
      hitBoxBuf[1] = (short)(-b[1] - b[3] + 1);
    else
      hitBoxBuf[1] = b[1];
    
    hitBoxBuf[2] = b[2];
    hitBoxBuf[3] = b[3];
    return hitBoxBuf;
  }
}
