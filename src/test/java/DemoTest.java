/*
 * Drives one game booted in demo mode 1 through three tests that run in name order, each starting
 * where the last left off. First, the demo screen's left soft key leads to the play menu. Next,
 * Buy on the main menu opens the buy screen while the state stays demo, and back returns to the
 * main menu. Last, a full-score Arithmetic practice run unlocks nothing and leads through a
 * demo-state reminder to the level list.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Demo mode (ms-demoMode: 1): the demo screen, Buy, the reminder, and no unlocking.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest extends GameTest {
   @BeforeClass
   public static void start() throws Exception {
      boot("ms-demoMode: 1");
   }

   @Test
   public void a_opensOnTheDemoScreenAndStartReachesThePlayMenu() throws Exception {
      waitFor("the demo screen", () -> GameCore.state == GameCore.STATE_DEMO);
      assertSame(GameCore.demoScreen, GameCore.currentScreen);
      press(SOFT_LEFT);
      assertSame(GameCore.gameScreen, GameCore.currentScreen);
      assertEquals(GameCore.STATE_MENU, GameCore.state);
   }

   @Test
   public void b_buyOpensTheBuyScreenAndBackReturns() throws Exception {
      // SOFT_RIGHT is back here, so the play menu left by the first test returns to the main menu,
      // where demo mode lists Buy.
      press(SOFT_RIGHT);
      choose("Buy");
      assertSame(GameCore.buyScreen, GameCore.currentScreen);
      assertEquals(GameCore.STATE_DEMO, GameCore.state);
      press(SOFT_RIGHT);
      assertSame(GameCore.mainMenuScreen, GameCore.currentScreen);
      assertEquals(GameCore.STATE_MENU, GameCore.state);
   }

   @Test
   public void c_topScoreUnlocksNothingAndTheReminderFollows() throws Exception {
      choose("Play");
      choose("Practice");
      GameCore.progress.practiceRuns = 3;
      choose("Arithmetic");
      waitFor("input", () -> puzzle() != null && puzzle().phase == 1);
      // '#' ends the run with every answer right, so the score clears 80 percent, yet unlockNext
      // stays -1 and tier 1 of level 2 stays locked.
      press('#');
      waitFor("the score screen", () -> puzzle().phase == 3);
      assertTrue(puzzle().percentScore >= 80);
      assertEquals(-1, GameCore.unlockNext);
      assertFalse(GameCore.progress.unlocked[2][1]);
      // Leaving the score screen goes to the reminder in demo state, not straight to the level
      // list. SOFT_LEFT then dismisses it, with the cursor still on Arithmetic.
      press(FIRE);
      assertEquals("the reminder", GameCore.STATE_DEMO, GameCore.state);
      press(SOFT_LEFT);
      assertEquals(GameCore.STATE_MENU, GameCore.state);
      assertSame(GameCore.levelScreen, GameCore.currentScreen);
      assertEquals("Arithmetic", item().label);
   }
}
