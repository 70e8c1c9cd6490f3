/*
 * Keeps per-frame sprite data from a binary resource: for each frame, layers of image parts with
 * positions and flip bytes, a delay per layer, hit and attack boxes, and a bounding box.
 * Construction only reads the frame count and sizes the arrays. createInstance marks a frame as
 * wanted by giving it a bounds entry, loadFrames reads only the wanted frames and queues their
 * images in the ImageBank, and buildAllBounds computes bounds once the bank has loaded them.
 * clearFrames drops all frame data and images, after which frames must be requested again.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class SpriteData {
   private String resourceName;
   public ImageBank imageBank;
   public byte[][] delays;
   /**
    * Indexed [frame][layer][part]; each value is an index into imageBank.images.
    */
   public short[][][] partImages;
   public short[][][] partX;
   public short[][][] partY;
   public byte[][][] partFlips;
   /**
    * Indexed [frame][layer][box], four shorts per box; null for a layer with no boxes.
    */
   public short[][][][] hitBoxes;
   public short[][][][] attackBoxes;
   /**
    * Holds minX, minY, maxX and maxY per frame; a non-null entry also marks the frame as wanted by
    * loadFrames.
    */
   public short[][] frameBounds;

   public SpriteData(String resourceName) {
      this.resourceName = resourceName;
      // This constructor creates its own ImageBank; the other uses the bank the caller passes.
      this.imageBank = new ImageBank("i", "p", "d");
      this.readFrameCount();
   }

   public SpriteData(String resourceName, ImageBank imageBank) {
      this.resourceName = resourceName;
      this.imageBank = imageBank;
      this.readFrameCount();
   }

   public int getFrameCount() {
      return this.frameBounds == null ? 0 : this.frameBounds.length;
   }

   /**
    * Reads a short count, count int offsets, then count - 1 frame records. Each record holds a
    * layer count, then per layer a delay, a part count, parts of short image, short x, short y and
    * byte flip, and signed counts of hit and attack boxes of four shorts each.
    */
   public void loadFrames() {
      try {
         DataInputStream stream = new DataInputStream(
            this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.resourceName).toString())
         );
         short count = stream.readShort();
         int[] offsets = new int[count];

         for (int index = 0; index < count; index++) {
            offsets[index] = stream.readInt();
         }

         int frameTotal = count - 1;
         int lastLoaded = -1;

         for (int frame = 0; frame < frameTotal; frame++) {
            // only frames that have been requested through createInstance are loaded
            if (this.frameBounds[frame] != null) {
               // Skips the records between the last one read and this one, relying on each record
               // ending exactly at the next offset; e.g. with frames 0 and 3 wanted, it skips
               // offsets[3] - offsets[1] bytes, frames 1 and 2.
               if (frame > lastLoaded + 1) {
                  stream.skipBytes(offsets[frame] - offsets[lastLoaded + 1]);
               }

               lastLoaded = frame;
               int layers = stream.readByte() & 255;
               this.partImages[frame] = new short[layers][];
               this.partX[frame] = new short[layers][];
               this.partY[frame] = new short[layers][];
               this.partFlips[frame] = new byte[layers][];
               this.delays[frame] = new byte[layers];
               this.hitBoxes[frame] = new short[layers][][];
               this.attackBoxes[frame] = new short[layers][][];

               for (int layer = 0; layer < layers; layer++) {
                  this.delays[frame][layer] = stream.readByte();
                  int parts = stream.readByte() & 255;
                  this.partImages[frame][layer] = new short[parts];
                  this.partX[frame][layer] = new short[parts];
                  this.partY[frame][layer] = new short[parts];
                  this.partFlips[frame][layer] = new byte[parts];

                  for (int part = 0; part < parts; part++) {
                     this.partImages[frame][layer][part] = stream.readShort();
                     // Queues the image for loadPending, which buildAllBounds needs before image
                     // sizes are known.
                     this.imageBank.markPending(this.partImages[frame][layer][part]);
                     this.partX[frame][layer][part] = stream.readShort();
                     this.partY[frame][layer][part] = stream.readShort();
                     this.partFlips[frame][layer][part] = stream.readByte();
                  }

                  byte hitCount = stream.readByte();
                  // Counts are signed bytes and only positive ones read boxes, leaving the layer's
                  // entry null.
                  if (hitCount > 0) {
                     this.hitBoxes[frame][layer] = new short[hitCount][4];

                     for (int box = 0; box < hitCount; box++) {
                        this.hitBoxes[frame][layer][box][0] = stream.readShort();
                        this.hitBoxes[frame][layer][box][1] = stream.readShort();
                        this.hitBoxes[frame][layer][box][2] = stream.readShort();
                        this.hitBoxes[frame][layer][box][3] = stream.readShort();
                     }
                  }

                  byte attackCount = stream.readByte();
                  if (attackCount > 0) {
                     this.attackBoxes[frame][layer] = new short[attackCount][4];

                     for (int box = 0; box < attackCount; box++) {
                        this.attackBoxes[frame][layer][box][0] = stream.readShort();
                        this.attackBoxes[frame][layer][box][1] = stream.readShort();
                        this.attackBoxes[frame][layer][box][2] = stream.readShort();
                        this.attackBoxes[frame][layer][box][3] = stream.readShort();
                     }
                  }
               }
            }
         }

         stream.close();
         stream = null;
      } catch (IOException e) {
         e.printStackTrace();
      }

      System.gc();
   }

   public void setGroupSize(int groupSize) {
      this.imageBank.setGroupSize(groupSize);
   }

   public boolean buildAllBounds() {
      // Computes nothing and returns false while loadPending returns false.
      if (!this.imageBank.loadPending()) {
         return false;
      } else {
         for (int frame = this.frameBounds.length - 1; frame >= 0; frame--) {
            if (this.frameBounds[frame] != null) {
               this.computeBounds(frame);
            }
         }

         return true;
      }
   }

   /**
    * Allocating the bounds entry is what makes loadFrames read this frame, so instances must be
    * created before loadFrames runs; a non-zero looping turns looping on.
    */
   public Animation createInstance(int frame, int looping) {
      if (this.frameBounds[frame] == null) {
         this.frameBounds[frame] = new short[4];
      }

      Animation animation = new Animation(this, frame);
      animation.setLooping(looping != 0);
      return animation;
   }

   public void clearFrames() {
      if (this.frameBounds == null) {
         return;
      }

      // Also nulls frameBounds, so every frame counts as unrequested again; releaseImages is
      // called on the bank, which the second constructor allows several instances to share.
      for (int frame = this.frameBounds.length - 1; frame >= 0; frame--) {
         this.delays[frame] = null;
         this.partImages[frame] = null;
         this.partX[frame] = null;
         this.partY[frame] = null;
         this.partFlips[frame] = null;
         this.hitBoxes[frame] = null;
         this.attackBoxes[frame] = null;
         this.frameBounds[frame] = null;
      }

      this.imageBank.releaseImages();
   }

   private void readFrameCount() {
      try {
         DataInputStream stream = new DataInputStream(
            this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.resourceName).toString())
         );
         // Only the leading short is read, e.g. a count of 5 sizes arrays for four frames; on
         // IOException the arrays stay null and getFrameCount returns 0.
         int count = stream.readShort() - 1;
         this.delays = new byte[count][];
         this.partImages = new short[count][][];
         this.partX = new short[count][][];
         this.partY = new short[count][][];
         this.partFlips = new byte[count][][];
         this.hitBoxes = new short[count][][][];
         this.attackBoxes = new short[count][][][];
         this.frameBounds = new short[count][];
         stream.close();
         stream = null;
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Takes the union of the frame's part rectangles using image sizes from the bank, so those
    * images must already be loaded. Example: parts at (-4, -10) sized 8x10 and at (2, -6) sized
    * 6x6 give {-4, -10, 8, 0}.
    */
   public void computeBounds(int frame) {
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = -2147483647;
      int maxY = -2147483647;

      for (int layer = this.partImages[frame].length - 1; layer >= 0; layer--) {
         if (this.partImages[frame][layer] != null) {
            for (int part = this.partImages[frame][layer].length - 1; part >= 0; part--) {
               int width = this.imageBank.images[this.partImages[frame][layer][part]].getWidth();
               int height = this.imageBank.images[this.partImages[frame][layer][part]].getHeight();
               if (this.partX[frame][layer][part] < minX) {
                  minX = this.partX[frame][layer][part];
               }

               if (this.partY[frame][layer][part] < minY) {
                  minY = this.partY[frame][layer][part];
               }

               int right = this.partX[frame][layer][part] + width;
               if (right > maxX) {
                  maxX = right;
               }

               int bottom = this.partY[frame][layer][part] + height;
               if (bottom > maxY) {
                  maxY = bottom;
               }
            }
         }
      }

      this.frameBounds[frame][0] = (short)minX;
      this.frameBounds[frame][1] = (short)minY;
      this.frameBounds[frame][2] = (short)maxX;
      this.frameBounds[frame][3] = (short)maxY;
   }
}
