/*
 * Measures and draws text for eight font ids, using either bitmap glyph fonts loaded from
 * resources or MIDP system fonts. An id is drawn from bitmaps when its levelTable entry is 0 and
 * it has glyphs (only id 4 by default) or debug mode is on. For such an id, load reads a metrics
 * resource and an image sheet, cuts one Sprite per glyph and builds char-to-glyph maps. Other ids
 * resolve through SoundPlayer.palette to a system font and colour, with heights taken from the
 * per-font values the static block computes. stringWidth and drawText branch the same way; a
 * levelTable entry of -1 measures with the default font and draws nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
   private static Sprite[][] glyphs = new Sprite[8][];
   private static char[][] charSets = new char[8][];
   public static Hashtable[] wideCharMap;
   public static int[][] narrowCharMap;
   private static int[] spacing = new int[8];
   public static int[] spaceWidth = new int[8];
   public static int[] glyphHeight = new int[8];
   public static int[] lineHeight = new int[8];
   /**
    * Indexed by system font; filled in the static block and copied into glyphHeight and lineHeight
    * by load for system-font ids.
    */
   private static int[] baselines = new int[SoundPlayer.fonts.length];
   private static int[] descents = new int[SoundPlayer.fonts.length];
   public static boolean[] hasGlyphs;

   public static void load(int fontId) {
      // The bitmap path needs levelTable 0 plus glyphs or debug mode; a font that is already
      // loaded returns at once.
      if(SoundPlayer.levelTable[fontId] == 0 && (SoundPlayer.debugMode || hasGlyphs[fontId])) {
         if(glyphs[fontId] != null) {
            return;
         }

         try {
            // tilePairs holds two ints per font id: a tile index and a palette resource id.
            // tileIds holds two resource ids per tile: the image sheet, then the metrics.
            int tileIndex = SoundPlayer.tilePairs[(fontId << 1) + 0];
            byte[] data = ResourceLoader.loadResource(SoundPlayer.tileIds[(tileIndex << 1) + 1]);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // Metrics layout: signed bytes for spacing, space width, glyph height, line gap and
            // glyph count, then a UTF string of the characters, one width byte per glyph, and
            // finally an x,y short pair per glyph on the sheet.
            spacing[fontId] = stream.readByte();
            spaceWidth[fontId] = stream.readByte();
            glyphHeight[fontId] = stream.readByte();
            byte lineGap = stream.readByte();
            lineHeight[fontId] = glyphHeight[fontId] + lineGap;
            // Read as a signed byte, so a font holds at most 127 glyphs.
            byte glyphCount = stream.readByte();
            String chars = stream.readUTF();
            charSets[fontId] = chars.toCharArray();
            byte[] glyphWidths = new byte[glyphCount];
            short[] glyphOffsets = new short[glyphCount * 2];

            int i;
            for(i = 0; i < glyphCount; ++i) {
               glyphWidths[i] = stream.readByte();
            }

            for(i = 0; i < glyphCount * 2; ++i) {
               glyphOffsets[i] = stream.readShort();
            }

            byte[] imageData = ResourceLoader.loadResource(SoundPlayer.tileIds[tileIndex << 1]);
            Sprite sheet;
            int paletteId;
            // Palette id -1 uses the image as stored; otherwise the palette resource is applied to
            // the image bytes before the Sprite is built.
            if((paletteId = SoundPlayer.tilePairs[(fontId << 1) + 1]) == -1) {
               sheet = new Sprite(imageData);
            } else {
               byte[] paletteData = ResourceLoader.loadResource(paletteId);
               sheet = new Sprite(GameCore.applyPalette(imageData, paletteData));
            }

            Sprite[] fontGlyphs = new Sprite[glyphCount];

            for(int j = 0; j < fontGlyphs.length; ++j) {
               byte w = glyphWidths[j];
               short sx = glyphOffsets[j << 1];
               short sy = glyphOffsets[(j << 1) + 1];
               // Each glyph is a glyphHeight-tall region of the shared sheet, at its stored x,y
               // and with its stored width.
               fontGlyphs[j] = new Sprite(sheet, sx, sy, w, glyphHeight[fontId]);
            }

            glyphs[fontId] = fontGlyphs;
            buildCharMap(fontId);
            stream.close();
         } catch (Exception e) {
            e.printStackTrace();
            GameCore.showMessage("exception loading font " + fontId + ": " + e.toString(), false);
         }

      } else {
         // For a system-font id, palette[2 * id] is the index into SoundPlayer.fonts, and the
         // space width is taken as the width of 'W'.
         int fontIndex = SoundPlayer.palette[(fontId << 1) + 0];
         glyphHeight[fontId] = baselines[fontIndex];
         lineHeight[fontId] = descents[fontIndex];
         spaceWidth[fontId] = SoundPlayer.fonts[fontIndex].charWidth('W');
      }
   }

   private static void buildCharMap(int fontId) {
      wideCharMap[fontId] = new Hashtable();
      narrowCharMap[fontId] = new int['\u00ff'];
      // -1 marks a character with no glyph.
      for(int i = 0; i < narrowCharMap[fontId].length; ++i) {
         narrowCharMap[fontId][i] = -1;
      }

      for(int i = 0; i < charSets[fontId].length; ++i) {
         char ch = charSets[fontId][i];
         // indexOf returns the first match, so a character listed twice in the set maps to its
         // first glyph.
         int index = indexOf(fontId, ch);
         if(ch < 255) {
            narrowCharMap[fontId][ch] = index;
         } else {
            wideCharMap[fontId].put(new Integer(ch), new Integer(index));
         }
      }

   }

   private static int indexOf(int fontId, char ch) {
      // Without glyphs or debug mode, every char reports -1.
      if((SoundPlayer.debugMode || hasGlyphs[fontId])) {
         for(int i = 0; i < charSets[fontId].length; ++i) {
            if(ch == charSets[fontId][i]) {
               return i;
            }
         }
      }

      return -1;
   }

   private static int lookup(int fontId, char ch) {
      // Example: 'A' (65) reads narrowCharMap[fontId][65]; chars from 255 up are looked up by
      // Integer key.
      return ch < 255?narrowCharMap[fontId][ch]:((Integer)wideCharMap[fontId].get(new Integer(ch))).intValue();
   }

   public static int stringWidth(int fontId, String str) {
      if(SoundPlayer.levelTable[fontId] == -1) {
         return Font.getDefaultFont().stringWidth(str);
      } else if((SoundPlayer.debugMode || hasGlyphs[fontId]) && SoundPlayer.levelTable[fontId] == 0) {
         char[] chars = str.toCharArray();
         int value = 0;
         int n = 0;

         for(int i = 0; i < chars.length; ++i) {
            char ch;
            int index;
            // Spaces, and characters with no glyph even after the upper-case fallback, each count
            // half a space width.
            if((ch = chars[i]) == 32 || (index = resolveChar(fontId, ch, lookup(fontId, ch))) == -1) {
               value += spaceWidth[fontId] >> 1;
            } else {
               value += glyphs[fontId][index].width + spacing[fontId];
            }
         }

         // One trailing spacing is taken off, since spacing only separates glyphs. Example: glyph
         // widths 5 and 2 with spacing 1 give (5 + 1) + (2 + 1) - 1 = 8.
         return value - spacing[fontId];
      } else {
         return SoundPlayer.fonts[SoundPlayer.palette[(fontId << 1) + 0]].stringWidth(str);
      }
   }

   public static int substringWidth(int fontId, String str, int from, int to) {
      return stringWidth(fontId, str.substring(from, to));
   }

   // Falls back to the upper-case glyph when a character is missing or the font is upper-case only
   private static int resolveChar(int fontId, char ch, int index) {
      // flags[fontId] forces the upper-case lookup for every char; otherwise it is tried only when
      // the char itself has no glyph. An upper-case result of 248 leaves the char unchanged.
      if(index == -1 || SoundPlayer.flags[fontId]) {
         char upper;
         if((upper = Character.toUpperCase(ch)) != 248) {
            ch = upper;
         }

         index = lookup(fontId, ch);
      }

      return index;
   }

   public static void drawText(int fontId, Graphics g, String str, int x, int y, int flags) {
      if(SoundPlayer.levelTable[fontId] == -1) {
         return;
      }

      if(str == null) {
         str = "null";
      }

      if(!SoundPlayer.debugMode && !hasGlyphs[fontId] || SoundPlayer.levelTable[fontId] != 0) {
         int color = SoundPlayer.palette[(fontId << 1) + 1];
         int fontIndex = SoundPlayer.palette[(fontId << 1) + 0];
         Font font = SoundPlayer.fonts[fontIndex];
         // These follow the Graphics anchor bits. 1 centres on x and 8 right-aligns. 64 lifts the
         // text by the glyph height and 32 by that height plus 2. 2 lifts it by a further half the
         // glyph height.
         if((flags & 1) > 0) {
            x -= font.stringWidth(str) >> 1;
         } else if((flags & 8) > 0) {
            x = x - font.stringWidth(str) + 1;
         }

         if((flags & 64) > 0) {
            y -= glyphHeight[fontId];
         } else if((flags & 32) > 0) {
            y -= glyphHeight[fontId] + 2;
         }

         if((flags & 2) > 0) {
            y -= glyphHeight[fontId] >> 1;
         }

         if(color != -1) {
            g.setColor(color);
         }

         g.setFont(font);
         // Drawn top-left anchored, shifted up by the fourth spriteData value of this system font.
         g.drawString(str, x, y - SoundPlayer.spriteData[fontIndex * 4 + 3], 20);
      } else if(glyphs[fontId] == null) {
         // A bitmap font that has not been loaded is drawn as red placeholder text.
         g.setColor(16711680);
         g.drawString("UNrealised (" + str + ")", x, y, 17);
      } else {
         int length = str.length();
         char[] chars = str.toCharArray();
         if((flags & 1) > 0) {
            x -= stringWidth(fontId, str) >> 1;
         } else if((flags & 8) > 0) {
            x = x - stringWidth(fontId, str) + 1;
         }

         // 96 is 32 | 64, so either the bottom or the baseline bit raises y by glyphHeight - 1.
         if((flags & 96) > 0) {
            y = y - glyphHeight[fontId] + 1;
         } else if((flags & 2) > 0) {
            y -= glyphHeight[fontId] >> 1;
         }

         for(int i = 0; i < length; ++i) {
            char ch;
            if((ch = chars[i]) == ' ') {
               x += spaceWidth[fontId] >> 1;
            } else {
               int index;
               if ((index = resolveChar(fontId, ch, lookup(fontId, ch))) == -1) {
                  // A missing glyph is drawn as a black box one pixel inside a half-space cell,
                  // and x advances by that half space.
                  g.setColor(0);
                  g.fillRect(x + 1, y + 1, (spaceWidth[fontId] >> 1) - 1, glyphHeight[fontId] - 1);
                  x += spaceWidth[fontId] >> 1;
               } else {
                  Sprite glyph = glyphs[fontId][index];
                  int clipX = g.getClipX();
                  int clipY = g.getClipY();
                  int clipWidth = g.getClipWidth();
                  int clipHeight = g.getClipHeight();
                  // Clips to the glyph cell for the draw, then restores the caller's clip
                  // rectangle so later drawing is unaffected.
                  g.clipRect(x, y, glyph.width, glyphHeight[fontId]);
                  glyph.draw(g, x, y);
                  g.setClip(clipX, clipY, clipWidth, clipHeight);
                  x += glyph.width + spacing[fontId];
               }
            }
         }
      }

   }

   static {
      // Four spriteData ints per system font: entries 0, 1 and 2 feed the values derived here, and
      // entry 3 gives the vertical shift used in drawText.
      for(int i = 0; i < SoundPlayer.fonts.length; ++i) {
         int base = i * 4;
         int height = SoundPlayer.spriteData[base + 0];
         int ascent = SoundPlayer.spriteData[base + 1];
         // Example: values 14, 11 and 3 give baselines 14 - 11 = 3, offset 8 and descents 14 - 8 +
         // 1 = 7.
         int offset = ascent - SoundPlayer.spriteData[base + 2];
         baselines[i] = height - ascent;
         descents[i] = height - offset + 1;
      }

      // Only font id 4 has bitmap glyphs unless debug mode is on.
      hasGlyphs = new boolean[]{false, false, false, false, true, false, false, false};
      wideCharMap = new Hashtable[8];
      narrowCharMap = new int[8][];
   }
}
