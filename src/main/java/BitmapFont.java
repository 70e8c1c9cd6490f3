/*
 * Measures, wraps and draws upper-cased text with the platform system font in a fixed colour. For
 * two known resource names, loadFont sets the colour, the font height and a 128-entry character
 * grid laid over the given image. wrapText splits text into lines that fit a width, breaking at
 * spaces and forcing a break at '^'. drawWrappedText passes each line to drawText, which aligns it
 * by anchor bits, clips each glyph and skips lines past a bottom edge. Until loadFont runs,
 * lineHeight is 0, so wrapped lines would all land on the same y.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
   public int textColor = 0;
   /**
    * Set on the Graphics before drawing; the width calls in this class query the small system font
    * directly instead of this field.
    */
   public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private int fontHeight;
   private short[] charX;
   private short[] charY;
   private int spaceWidth;
   private byte[] charWidths;
   private Image fontImage;
   private int letterSpacing;
   private int lineHeight;

   /**
    * Only the two names matched below set widths, height and colour; any other path leaves every
    * width 0. Exceptions, such as from a null image, are caught and only print a message, leaving
    * the font partly set up.
    */
   public void loadFont(String path, Image image) {
      try {
         int x = 0;
         int row = 0;
         this.charWidths = new byte[128];

         for (int ch = 0; ch < this.charWidths.length; ch++) {
            // == compares references, so only a path that is the same String object as this
            // literal matches, such as the literal itself.
            if (path == "/font_s.chw") {
               this.charWidths[ch] = (byte)Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(path.charAt(0));
               this.fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
               this.textColor = 0xFF9900;
            } else if (path == "/font_b.chw") {
               this.charWidths[ch] = (byte)Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).charWidth(path.charAt(0));
               this.fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
               this.textColor = 0x330033;
            }
         }

         this.fontImage = image;
         this.charX = new short[128];
         this.charY = new short[128];
         int imageWidth = this.fontImage.getWidth();

         // Packs characters left to right and starts a new row when the next one would pass the
         // image width; e.g. with 6-pixel widths on a 100-pixel image, characters 0 to 15 fill row
         // 0 and character 16 starts row 1 at x 0.
         for (int ch = 0; ch < 128; ch++) {
            if (x + this.charWidths[ch] > imageWidth) {
               x = 0;
               row++;
            }

            this.charX[ch] = (short)x;
            this.charY[ch] = (short)row;
            x += this.charWidths[ch];
         }

         for (int ch = 0; ch < 128; ch++) {
            this.charY[ch] *= this.fontHeight;
         }

         this.lineHeight = this.fontHeight;
         this.spaceWidth = 3;
         this.letterSpacing = 0;
      } catch (Exception e) {
         System.out.println("setFont");
      }
   }

   public int getTextHeight(String text, int maxWidth) {
      return this.wrapText(text, maxWidth).length * this.lineHeight;
   }

   public int getLineHeight() {
      return this.lineHeight;
   }

   public int getTextWidth(String text) {
      return this.measureWidth(text);
   }

   /**
    * Spacing is added to fontHeight, not to the current lineHeight, so repeated calls do not
    * accumulate.
    */
   public void setLineSpacing(int spacing) {
      this.lineHeight = this.fontHeight + spacing;
   }

   public void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
      String[] lines = this.wrapText(text, width);

      for (int line = 0; line < lines.length; line++) {
         // Passes y + height as the bottom edge, so lines that would cross it are skipped in
         // drawText.
         this.drawText(g, lines[line], x, this.lineHeight * line + y, width, y + height, anchor);
      }
   }

   // '^' forces a line break, spaces are soft break points
   public String[] wrapText(String text, int maxWidth) {
      try {
         Vector lines = new Vector();
         int start = 0;
         int end = 0;

         // Each pass emits one line, from the first non-space character up to the break
         // findWrapBreak returns, then steps past a '^' found at that break so it does not begin
         // the next line.
         while (end < text.length()) {
            start = end;

            // Skips leading spaces, plus a '^' straight after a space. Spaces that end the
            // string add no line.
            while (start < text.length() && text.charAt(start) == ' ') {
               start++;
               if (start < text.length() && text.charAt(start) == '^') {
                  start++;
               }
            }
            if (start >= text.length()) {
               break;
            }

            end = this.findWrapBreak(text, start, maxWidth);
            lines.addElement(text.substring(start, end));
            if (end < text.length() && text.charAt(end) == '^') {
               end++;
            }
         }

         String[] result = new String[lines.size()];

         for (int line = 0; line < result.length; line++) {
            result[line] = (String)lines.elementAt(line);
         }

         return result;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns where the line starting at start ends. That is the first '^' if it comes before any
    * space, otherwise the last space or '^' before which the text still measures under maxWidth,
    * or the text length if no space follows. Example: for "AB CD^EF" from 0 with room for "AB CD",
    * the break moves from the space at 2 to the caret at 5, so the line is "AB CD" and "EF"
    * follows.
    */
   private int findWrapBreak(String text, int start, int maxWidth) {
      try {
         int breakPos = start;
         int caretPos = text.indexOf('^', start);
         int spacePos = text.indexOf(' ', start);
         if (caretPos != -1 && (caretPos < spacePos || spacePos == -1)) {
            breakPos = caretPos;
         } else {
            if (spacePos == -1) {
               return text.length();
            }

            // If the very first word is already too wide, it gets a line of its own.
            while (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text.substring(start, spacePos)) < maxWidth) {
               breakPos = spacePos;
               if (spacePos == caretPos || spacePos == text.length()) {
                  break;
               }

               spacePos = text.indexOf(' ', spacePos + 1);
               // A '^' before the next space becomes the next candidate, and the loop then stops
               // there because a line cannot run past it.
               if (caretPos != -1 && (caretPos < spacePos || spacePos == -1)) {
                  spacePos = caretPos;
                  continue;
               }

               if (spacePos == -1) {
                  spacePos = text.length();
               }
            }
            if (breakPos == start) {
               breakPos = spacePos;
            }
         }

         return breakPos;
      } catch (Exception e) {
         return 0;
      }
   }

   public int measureWidth(String text) {
      // Upper-cased because drawText draws upper case, which keeps the width in line with what
      // is drawn.
      text = text.toUpperCase();
      int width = 0;

      for (int index = 0; index < text.length(); index++) {
         int charWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(text.charAt(index));
         if (charWidth == 0) {
            width += this.spaceWidth;
         } else {
            width += charWidth + this.letterSpacing;
         }
      }

      return width - this.letterSpacing;
   }

   public void drawText(Graphics g, String text, int x, int y, int width, int bottom, int anchor) {
      g.setFont(this.font);
      text = text.toUpperCase();
      int length = text.length();
      if ((anchor & 2) != 0) {
         // Shift binds looser than minus, so this adds half of width minus the text width; e.g.
         // width 100 and a text 40 wide move x by 30.
         x += width - this.measureWidth(text) >> 1;
      } else if ((anchor & 4) != 0) {
         // Right-aligns the text on the right edge of width.
         x += width - this.measureWidth(text);
      }

      for (int index = 0; index < length; index++) {
         int charWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(text.charAt(index));
         // A line whose bottom would reach bottom draws nothing; the loop still runs but skips
         // every character.
         if (y + this.lineHeight >= bottom) {
            continue;
         }

         g.setClip(x, y, charWidth, this.fontHeight + 1);
         int previousColor = g.getColor();
         g.setColor(this.textColor);
         g.drawChar(text.charAt(index), x, y, Graphics.TOP | Graphics.LEFT);
         g.setColor(previousColor);
         x += charWidth + this.letterSpacing;
      }

      g.setClip(0, 0, 240, 320);
   }
}
