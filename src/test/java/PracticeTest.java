/*
 * Plays one game in the order of the method names (a0, a, b0, b1, c, d, e), each test starting on
 * the screen and puzzle the one before left. a0 only builds puzzles directly; the rest press keys
 * through name entry, practice runs, pausing, and locked and unlocked tiers. The top score in e is
 * then read back through a fresh Progress to see what survives reloading.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name entry, practice runs, unlocking, pause and saved progress, played in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeTest extends GameTest {
   @BeforeClass
   public static void start() throws Exception {
      boot();
      waitFor("the main menu", () -> GameCore.state == GameCore.STATE_MENU);
   }

   static void startArithmetic() throws Exception {
      choose("Arithmetic");
      waitFor("the first round's input", () -> puzzle() != null && puzzle().phase == 1);
   }

   @Test
   public void b0_countdownIsDrawn() throws Exception {
      choose("Play");
      choose("Practice");
      choose("Symbol Count");
      waitFor("the countdown", () -> puzzle() != null && puzzle().phase == 4);
      // Paints one frame of the Symbol Count countdown (phase 4) into a 176 x 220 image, and
      // requires pixel (10, 104) to be white.
      Image screen = Image.createImage(176, 220);
      GameCore.instance.paint(screen.getGraphics());
      int[] pixel = new int[1];
      screen.getRGB(pixel, 0, 1, 10, 104, 1, 1);
      assertEquals("the white band behind the count", 0xffffff, pixel[0] & 0xffffff);
      press('*');
      waitFor("the score screen", () -> puzzle().phase == 3);
      press(FIRE);
   }

   @Test
   public void a0_piecesAreTakenAwayUpToTheCount() throws Exception {
      // These puzzles are built without the menus, so the static level and tier are set by hand
      // first.
      GameCore.level = 14;
      GameCore.tier = 2;
      boolean moreThanOne = false;
      // Over 100 built puzzles, at least one must have a step after the first with sequence 0 and
      // list above 1, and every target must be non-negative.
      for (int n = 0; n < 100; n++) {
         PuzzleScreen p = new PuzzleScreen(GameCore.instance, PuzzleScreen.levelKinds[14], PuzzleScreen.levelDifficulties[14]);
         for (int i = 1; i < p.sequence.length; i++) {
            moreThanOne |= p.sequence[i] == 0 && p.list[i] > 1;
         }
         assertTrue(p.targetValue >= 0);
      }
      assertTrue(moreThanOne);
   }

   @Test
   public void a_nameIsTypedByMultiTap() throws Exception {
      // '2' then '3' append "ad", since a different key commits the letter before it. "Playerad"
      // is 8 characters and counts as full, so the next '2' adds nothing and SOFT_RIGHT deletes
      // the 'd'.
      choose("Name: Player");
      assertEquals(GameCore.STATE_NAME, GameCore.state);
      type("23");
      press(SOFT_LEFT);
      assertEquals("Playerad", GameCore.progress.playerName);
      press(FIRE);
      type("2");
      press(SOFT_RIGHT, SOFT_LEFT);
      assertEquals("a key and a backspace on a full name", "Playera", GameCore.progress.playerName);
      press(FIRE);
      // Seven backspaces empty "Playera". The 1.2 s pause commits 'a', and the next two taps on
      // '2' step to 'b', giving "ab".
      for (int i = 0; i < 7; i++) {
         press(SOFT_RIGHT);
      }
      type("2");
      Thread.sleep(1200);
      type("22");
      press(SOFT_LEFT);
      assertSame(GameCore.mainMenuScreen, GameCore.currentScreen);
      assertEquals("ab", GameCore.progress.playerName);
      assertEquals("Name: ab", item().label);

      press(FIRE);
      assertEquals(GameCore.STATE_NAME, GameCore.state);
      // The third backspace lands on an empty field and leaves, and the two deletions before it
      // are not saved.
      for (int i = 0; i < 3; i++) {
         press(SOFT_RIGHT);
      }
      assertSame("back on an empty name leaves", GameCore.mainMenuScreen, GameCore.currentScreen);
      assertEquals("ab", GameCore.progress.playerName);
   }

   @Test
   public void b1_typedAnswersCountHitsAndMisses() throws Exception {
      startArithmetic();
      assertEquals(2, GameCore.level);
      // The first answer is the expected one, a hit. The second is one digit whose first character
      // always differs from the expected answer's, e.g. "9" for 12 and "1" for 95.
      type("" + puzzle().expectedAnswer);
      waitFor("the hit to count", () -> puzzle().hitCount == 1);
      waitFor("the next round's input", () -> puzzle().phase == 1);
      String answer = "" + puzzle().expectedAnswer;
      type(answer.charAt(0) == '9' ? "1" : "9");
      waitFor("the miss to count", () -> puzzle().missCount == 1);
      assertEquals(1, puzzle().hitCount);
   }

   @Test
   public void c_pauseStopsTheClockUntilDismissed() throws Exception {
      waitFor("input", () -> puzzle().phase == 1);
      // SOFT_RIGHT pauses during input, and ticksLeft must stay put for 300 ms until FIRE
      // dismisses the pause.
      press(SOFT_RIGHT);
      int left = puzzle().ticksLeft;
      Thread.sleep(300);
      assertEquals(left, puzzle().ticksLeft);
      press(FIRE);
      waitFor("the clock to run again", () -> puzzle().ticksLeft < left);

      // Hiding and reshowing stands for the phone covering the game. The clock and sound stay
      // stopped until SOFT_LEFT, and the 200 ms sleep lets the game settle before ticksLeft is
      // sampled.
      GameCore.instance.hideNotify();
      GameCore.instance.showNotify();
      Thread.sleep(200);
      int hidden = puzzle().ticksLeft;
      Thread.sleep(300);
      assertEquals("hidden by the phone", hidden, puzzle().ticksLeft);
      assertTrue(GameCore.soundSuspended);
      press(SOFT_LEFT);
      waitFor("the clock to run again", () -> puzzle().ticksLeft < hidden);
      assertFalse(GameCore.soundSuspended);
   }

   @Test
   public void d_lowScoreKeepsTheNextTierLocked() throws Exception {
      // '*' ends the run with no answer right, so nothing unlocks. Back on the level list RIGHT
      // then FIRE picks tier 1, which must not start.
      press('*');
      waitFor("the score screen", () -> puzzle().phase == 3);
      assertEquals(-1, GameCore.unlockNext);
      press(FIRE);
      assertSame(GameCore.levelScreen, GameCore.currentScreen);
      assertNull(puzzle());
      press(RIGHT, FIRE);
      assertEquals("a locked tier does not start", GameCore.STATE_MENU, GameCore.state);
      assertNull(puzzle());
      press(FIRE);
   }

   @Test
   public void e_topScoreUnlocksTheNextTierAndIsSaved() throws Exception {
      // LEFT returns the cursor from tier 1, where the last test left it, to tier 0.
      press(LEFT);
      startArithmetic();
      press('#');
      waitFor("the score screen", () -> puzzle().phase == 3);
      // unlockNext names the tier just opened (1). The best score and the player's name are kept
      // under level 2, tier 0.
      assertEquals(1, GameCore.unlockNext);
      assertTrue(GameCore.progress.unlocked[2][1]);
      int best = puzzle().resultScore;
      assertEquals(best, PuzzleScreen.bestScores[2][0]);
      assertEquals("ab", PuzzleScreen.bestAnswers[2][0]);
      press(SOFT_LEFT);
      assertEquals("Easy ***", item().values[0]);

      // Clearing the static best tables before loading a fresh Progress shows that load refills
      // them. With --rms memory, the saved records last only as long as this JVM.
      PuzzleScreen.bestScores[2][0] = 0;
      PuzzleScreen.bestAnswers[2][0] = null;
      Progress loaded = new Progress("");
      loaded.load();
      assertEquals("ab", loaded.playerName);
      assertTrue(loaded.unlocked[2][1]);
      assertFalse(loaded.unlocked[2][2]);
      assertEquals(2, loaded.stars[2][0]);
      assertEquals(best, PuzzleScreen.bestScores[2][0]);
      assertEquals("ab", PuzzleScreen.bestAnswers[2][0]);

      // Tier 1 is now unlocked, so the same keys that failed before start it.
      press(RIGHT, FIRE);
      waitFor("the unlocked tier to start", () -> puzzle() != null);
      assertEquals(1, GameCore.tier);
   }
}
