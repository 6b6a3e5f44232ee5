/*
 * Runs on one game in name order after opening Play. a solves an adventure sudoku and checks that
 * its time is stored, survives a reload and is not replaced by a slower run. b shows a kakuro with
 * one wrong digit is not complete until that digit is corrected. c plays a four-round session and
 * checks its per-category percentages and a fresh restart. Puzzles are solved by reading the
 * answers from PuzzleScreen's fields and steering the cursor with arrow keys.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A four-round session, and timed sudoku and kakuro runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionAdventureTest extends GameTest {
   @BeforeClass
   public static void start() throws Exception {
      boot();
      waitFor("the main menu", () -> GameCore.state == GameCore.STATE_MENU);
      choose("Play");
   }

   @Test
   public void c_sessionRecordsOnePercentagePerCategory() throws Exception {
      press(SOFT_RIGHT);
      choose("Session");
      for (int round = 0; round < 4; round++) {
         waitFor("round " + round, () -> puzzle() != null && puzzle().phase == 1);
         assertTrue(GameCore.sessionMode);
         assertEquals(round, PuzzleScreen.levelCategories[GameCore.level]);
         // even rounds end with every answer right, odd ones with none
         press(round % 2 == 0 ? '#' : '*');
         waitFor("the score screen", () -> puzzle().phase == 3);
         press(FIRE);
      }
      waitFor("the summary", () -> GameCore.currentScreen == GameCore.gameScreen);
      assertFalse(GameCore.sessionMode);
      // Round n plays category n, so rounds 0 and 2 give 100 and rounds 1 and 3 give 0.
      assertArrayEquals(new int[]{100, 0, 100, 0}, GameCore.progress.lastSession);
      assertTrue(GameCore.sessionScore > 0);
      press(FIRE);

      // A new session starts with index, score and round scores at zero. One finished round moves
      // roundIndex to 1, the second round.
      choose("Session");
      waitFor("a new session", () -> puzzle() != null);
      assertEquals(0, GameCore.roundIndex);
      assertEquals(0, GameCore.sessionScore);
      assertArrayEquals(new int[4], GameCore.roundScores);
      press('*');
      waitFor("the score screen", () -> puzzle().phase == 3);
      press(FIRE);
      waitFor("round 2", () -> GameCore.roundIndex == 1 && puzzle() != null);
   }

   /**
    * Moves the cursor to each cell and types its digit.
    */
   static void fill(int[] cells, int[] digits) throws Exception {
      PuzzleScreen p = puzzle();
      for (int n = 0; n < cells.length; n++) {
         // Cell index to column and row, e.g. 40 with gridCols 9 is (4, 4). Each press moves one
         // step, columns before rows, and the cursor is read again after every press.
         int x = cells[n] % p.gridCols, y = cells[n] / p.gridCols;
         while (p.cursorCol != x || p.cursorRow != y) {
            press(p.cursorCol < x ? RIGHT : p.cursorCol > x ? LEFT : p.cursorRow < y ? DOWN : UP);
         }
         // '0' + digit is the key code of that digit's character.
         press('0' + digits[n]);
      }
   }

   static void startAdventure(String kind) throws Exception {
      choose(kind);
      waitFor(kind, () -> puzzle() != null && puzzle().phase == 1);
      assertTrue(PuzzleScreen.ADVENTURE_MODE);
   }

   @Test
   public void a_solvedSudokuKeepsTheBestTime() throws Exception {
      choose("Adventure");
      startAdventure("Sudoku");
      PuzzleScreen p = puzzle();
      // Level 16 is the adventure sudoku. Cells showing -1 in playerGrid are the ones to fill, and
      // board holds their answers.
      assertEquals(16, GameCore.level);
      int hidden = 0;
      for (int i = 0; i < 81; i++) {
         hidden += p.playerGrid[i] == -1 ? 1 : 0;
      }
      int[] cells = new int[hidden], digits = new int[hidden];
      for (int i = 0, n = 0; i < 81; i++) {
         if (p.playerGrid[i] == -1) {
            cells[n] = i;
            digits[n++] = p.board[i];
         }
      }
      fill(cells, digits);
      waitFor("the result screen", () -> p.phase == 3);
      int time = p.elapsedTime;
      assertTrue(time > 0);
      assertEquals(time, PuzzleScreen.bestTimes[0][0]);
      assertEquals("Player", PuzzleScreen.bestRecords[0][0]);
      press(FIRE);
      assertSame(GameCore.adventureScreen, GameCore.currentScreen);
      assertFalse("adventure mode is for that run only", PuzzleScreen.ADVENTURE_MODE);

      // Spoiling the in-memory best time and reloading must bring back the saved time.
      PuzzleScreen.bestTimes[0][0] = Integer.MAX_VALUE;
      new Progress("").load();
      assertEquals("kept across a restart", time, PuzzleScreen.bestTimes[0][0]);

      // With the best set to 500, the run waits past 500 and gives up with '*', so it sets no
      // record and 500 stays.
      PuzzleScreen.bestTimes[0][0] = 500;
      choose("Sudoku");
      waitFor("the second run to be slower", () -> puzzle() != null && puzzle().elapsedTime > 500);
      press('*');
      waitFor("the result screen", () -> puzzle().phase == 3);
      assertFalse(puzzle().newRecord);
      assertEquals(500, PuzzleScreen.bestTimes[0][0]);
      press(FIRE);
   }

   @Test
   public void b_kakuroWithAWrongSumIsNotComplete() throws Exception {
      startAdventure("Kakuro");
      PuzzleScreen p = puzzle();
      assertEquals(1, GameCore.adventureSet);
      int open = 0;
      // Cells whose state is 2 are skipped, and every other cell gets its board digit.
      for (int i = 0; i < p.board.length; i++) {
         open += p.cellStates[i] == 2 ? 0 : 1;
      }
      int[] cells = new int[open], digits = new int[open];
      for (int i = 0, n = 0; i < p.board.length; i++) {
         if (p.cellStates[i] != 2) {
            cells[n] = i;
            digits[n++] = p.board[i];
         }
      }
      // right % 9 + 1 always differs from right and stays 1-9, e.g. 9 gives 1 and 4 gives 5. After
      // 300 ms the phase must still be input, and retyping the right digit finishes the puzzle.
      int last = open - 1, right = digits[last];
      digits[last] = right % 9 + 1;
      fill(cells, digits);
      Thread.sleep(300);
      assertEquals("a broken sum is not complete", 1, p.phase);
      fill(new int[]{cells[last]}, new int[]{right});
      waitFor("the result screen", () -> p.phase == 3);
      // Kakuro times are kept in row 1, sudoku times in row 0.
      assertEquals(p.elapsedTime, PuzzleScreen.bestTimes[1][0]);
      press(FIRE);
   }
}
