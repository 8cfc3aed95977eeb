/*
 * Holds a group of sprite layers, each a SpriteLibrary resource id with packed x and y offsets,
 * read from a DataReader and drawn relative to a given position. loadEntries marks every id as
 * requested in the shared library and release hands the ids back, so the two calls go in pairs.
 * Each offset packs two flag bits (13 and 14) next to the coordinate. The flags from x and y
 * together form a four-bit value that is passed to SpriteFrame.drawFrame and that getExtent uses
 * to measure the group's bounds.
 */
package unnamed;

public final class SpriteLayer {

   private short[] layerIds;
   private short[] offsetsX;
   private short[] offsetsY;


   /**
    * A count of zero or less reads nothing more and leaves the existing arrays as they were.
    */
   public final void loadEntries(DataReader reader) {
      SpriteLibrary library = SpriteLibrary.getInstance();
      short count;
      if((count = reader.readShort()) > 0) {
         this.layerIds = new short[count];
         this.offsetsX = new short[count];
         this.offsetsY = new short[count];
      }

      for(int i = 0; i < count; ++i) {
         this.layerIds[i] = reader.readShort();
         this.offsetsX[i] = reader.readShort();
         this.offsetsY[i] = reader.readShort();
         library.markRequested(this.layerIds[i]);
      }

   }

   /**
    * Nulling the arrays makes a second call do nothing.
    */
   public final void release() {
      if(this.layerIds != null) {
         SpriteLibrary library = SpriteLibrary.getInstance();

         for(int i = 0; i < this.layerIds.length; ++i) {
            library.releaseResource(this.layerIds[i]);
         }

         this.layerIds = null;
         this.offsetsX = null;
         this.offsetsY = null;
      }

   }

   // modes 0 and 1 give the smallest x / y offset, modes 2 and 3 the width / height of all layers
   public final int getExtent(int mode) {
      if(this.layerIds != null && this.layerIds.length != 0) {
         SpriteLibrary library = SpriteLibrary.getInstance();
         int result = -1;
         int maxEnd;
         SpriteLayer target;
         int otherMode;
         switch(mode) {
         case 0:
            result = decodeCoord(this.offsetsX[0]);

            for(int i = 1; i < this.offsetsX.length; ++i) {
               if(decodeCoord(this.offsetsX[i]) < result) {
                  result = decodeCoord(this.offsetsX[i]);
               }
            }
            return result;
         case 1:
            result = decodeCoord(this.offsetsY[0]);

            for(int i = 1; i < this.offsetsY.length; ++i) {
               if(decodeCoord(this.offsetsY[i]) < result) {
                  result = decodeCoord(this.offsetsY[i]);
               }
            }
            return result;
         case 2:
            maxEnd = 0;

            for(int i = 0; i < this.layerIds.length; ++i) {
               byte flags;
               // flags holds x bits 13-14 in its bits 2-3 and y bits 13-14 in its bits 0-1. For
               // values 4 to 7 (x bit 13 set, bit 14 clear), the frame's height counts as its
               // horizontal size instead of its width.
               int end = (flags = (byte)((this.offsetsX[i] & 24576) >>> 11 | (this.offsetsY[i] & 24576) >>> 13)) >= 4 && flags <= 7?((SpriteFrame)library.getResource(this.layerIds[i])).getHeight():((SpriteFrame)library.getResource(this.layerIds[i])).getWidth();
               end += decodeCoord(this.offsetsX[i]);
               // The i == 0 test makes the first layer's end the starting maximum, so negative
               // ends are handled.
               if(i == 0 || end > maxEnd) {
                  maxEnd = end;
               }
            }

            target = this;
            otherMode = 0;
            break;
         case 3:
            maxEnd = 0;

            for(int i = 0; i < this.layerIds.length; ++i) {
               byte flags;
               int end = (flags = (byte)((this.offsetsX[i] & 24576) >>> 11 | (this.offsetsY[i] & 24576) >>> 13)) >= 4 && flags <= 7?((SpriteFrame)library.getResource(this.layerIds[i])).getWidth():((SpriteFrame)library.getResource(this.layerIds[i])).getHeight();
               end += decodeCoord(this.offsetsY[i]);
               if(i == 0 || end > maxEnd) {
                  maxEnd = end;
               }
            }

            target = this;
            otherMode = 1;
            break;
         // Modes other than 0 to 3 return -1.
         default:
            return result;
         }

         // Subtracting the smallest offset from the largest far edge gives the span; x offsets 2
         // and 10 with widths 8 and 5 give ends 10 and 15, so the width is 15 - 2 = 13.
         maxEnd -= target.getExtent(otherMode);
         result = maxEnd;
         return result;
      } else {
         // With no layers, every mode reports an extent of 0.
         return 0;
      }
   }

   /**
    * Each layer is drawn at the given position plus its decoded offsets, and its four flag bits
    * are passed on to the frame.
    */
   public final void draw(Painter painter, int x, int y) {
      if(this.layerIds != null && this.layerIds.length != 0) {
         SpriteLibrary library = SpriteLibrary.getInstance();

         for(int i = 0; i < this.layerIds.length; ++i) {
            byte flags = (byte)((this.offsetsX[i] & 24576) >>> 11 | (this.offsetsY[i] & 24576) >>> 13);
            short offsetX = decodeCoord(this.offsetsX[i]);
            short offsetY = decodeCoord(this.offsetsY[i]);
            ((SpriteFrame)library.getResource(this.layerIds[i])).drawFrame(painter, x + offsetX, y + offsetY, flags);
         }
      }

   }

   // strips the flag bits 13-14 from a packed offset, keeping the sign
   private static short decodeCoord(short packed) {
      short decoded;
      // Non-negative values keep bits 0-12; negative ones get bits 13-14 set so the short stays
      // sign-extended, so 0x2005 gives 5 and 0x9FFD gives -3.
      if(packed >= 0) {
         decoded = (short)(packed & 8191);
      } else {
         decoded = (short)(packed | 24576);
      }

      return decoded;
   }
}
