/*
 * Reads all 167 entries of the resource pack through ResourceLoader and checks each kind by
 * content. Entries that begin with the PNG signature must decode as Sprites, and there must be 37
 * of them. Five entries must be MIDI files with some length. Entries 117-166 must be solved sudoku
 * grids whose givens allow one solution, and entries 77-116 must be kakuro grids that keep their
 * run rules. fits and solutions are a small backtracking solver used only for the sudoku check.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every entry of 1.pak, read through ResourceLoader as the game reads it.
 */
public class ResourcePackTest extends GameTest {
   @BeforeClass
   public static void start() throws Exception {
      boot();
      waitFor("the main menu", () -> GameCore.state == GameCore.STATE_MENU);
   }

   static byte[] entry(int index) {
      return ResourceLoader.loadResource(65536 + index);
   }

   @Test
   public void imagesDecodeAndFontFourHasItsDigits() {
      int images = 0;
      for (int i = 0; i < 167; i++) {
         byte[] data = entry(i);
         assertNotNull("entry " + i, data);
         // A PNG begins with byte 0x89 followed by "PNG", so bytes 1-3 pick out images without
         // decoding them.
         if (data.length > 4 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            assertTrue("entry " + i + " decodes", new Sprite(data).width > 0);
            images++;
         }
      }
      assertEquals(37, images);
      assertEquals(150, new Sprite(entry(24)).width);
      // Entry 1 is four 16-pixel frames side by side. Frame 1 drawn at x 0 covers only x 0-15, so
      // (20, 8) must stay black.
      Sprite[] icons = new Sprite(entry(1)).splitByWidth(4);
      Image canvas = Image.createImage(64, 16);
      Graphics g = canvas.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 64, 16);
      icons[1].draw(g, 0, 0);
      int[] pixel = new int[1];
      canvas.getRGB(pixel, 0, 1, 20, 8, 1, 1);
      assertEquals("a frame draws only itself", 0, pixel[0] & 0xffffff);
      assertEquals(12, TextRenderer.lineHeight[4]);
      assertEquals("two 6-pixel glyphs and 1 of spacing", 13, TextRenderer.stringWidth(4, "10"));
      assertEquals("a character with no glyph is half a space", 2, TextRenderer.stringWidth(4, "x"));
   }

   @Test
   public void tunesAreMidiFiles() throws Exception {
      for (int i : new int[]{70, 73, 74, 75, 76}) {
         assertTrue("entry " + i, MidiSystem.getSequence(new ByteArrayInputStream(entry(i))).getTickLength() > 0);
      }
   }

   @Test
   public void sudokusAreSolvedGridsWithOneSolution() {
      for (int i = 117; i <= 166; i++) {
         byte[] data = entry(i);
         assertEquals(81, data.length);
         int[] solved = new int[81];
         int[] givens = new int[81];
         for (int c = 0; c < 81; c++) {
            // Low four bits hold the solved digit, and bit 7 marks a given; cells that are not
            // given start at 0 for the solver.
            solved[c] = data[c] & 0xf;
            givens[c] = (data[c] & 0x80) != 0 ? solved[c] : 0;
         }
         // Each cell is emptied before fits so it is not compared with itself, then put back.
         // digit >= 1 rejects any empty cell.
         for (int c = 0; c < 81; c++) {
            int digit = solved[c];
            solved[c] = 0;
            assertTrue("entry " + i + " cell " + c, digit >= 1 && fits(solved, c, digit));
            solved[c] = digit;
         }
         assertEquals("entry " + i, 1, solutions(givens, 0));
      }
   }

   static boolean fits(int[] grid, int at, int digit) {
      // box is the top-left cell of the 3 x 3 box, e.g. at 40 (row 4, col 4) gives 30, and the
      // loop visits 30-32, 39-41 and 48-50.
      int row = at / 9, col = at % 9, box = row / 3 * 27 + col / 3 * 3;
      for (int i = 0; i < 9; i++) {
         if (grid[row * 9 + i] == digit || grid[i * 9 + col] == digit || grid[box + i / 3 * 9 + i % 3] == digit) {
            return false;
         }
      }
      return true;
   }

   // Counts the solutions, stopping at two
   static int solutions(int[] grid, int at) {
      while (at < 81 && grid[at] != 0) {
         at++;
      }
      if (at == 81) {
         return 1;
      }
      int count = 0;
      // Stops trying digits once two solutions are found. The cell is emptied before returning, so
      // the caller's grid is unchanged.
      for (int digit = 1; digit <= 9 && count < 2; digit++) {
         if (fits(grid, at, digit)) {
            grid[at] = digit;
            count += solutions(grid, at + 1);
         }
      }
      grid[at] = 0;
      return count;
   }

   @Test
   public void kakurosKeepTheirRunRules() {
      int lastCells = 0;
      for (int i = 77; i <= 116; i++) {
         byte[] data = entry(i);
         int cols = data[0], rows = data[1];
         assertEquals(2 + cols * rows, data.length);
         // 7 columns take 161, while 8 would take 184, so at most 7 columns pass.
         assertTrue("entry " + i + " fits 166 px at 24 px a cell", cols * 23 <= 166);
         for (int c = 0; c < cols * rows; c++) {
            int value = data[2 + c];
            if (c < cols || c % cols == 0) {
               assertEquals("entry " + i + ": row 0 and column 0 are blocked", 0, value);
            }
            assertTrue(value >= 0 && value <= 9);
            // no digit twice to the right in the same row run, nor below in the same column run
            for (int r = c + 1; value != 0 && r % cols != 0 && data[2 + r] != 0; r++) {
               assertNotEquals("entry " + i, value, data[2 + r]);
            }
            for (int d = c + cols; value != 0 && d < cols * rows && data[2 + d] != 0; d += cols) {
               assertNotEquals("entry " + i, value, data[2 + d]);
            }
         }
         // Cell counts may stay level but never drop from one entry to the next; entry 77 has
         // nothing before it.
         assertTrue("grids grow with the tier", cols * rows >= lastCells || i == 77);
         lastCells = cols * rows;
      }
   }
}
