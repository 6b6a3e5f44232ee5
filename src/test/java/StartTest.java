/*
 * Boots with no JAD properties and walks the menus in one test: main menu order and wraparound,
 * the practice level list, back navigation and Exit ending the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, menus and exit, without demo mode.
 */
public class StartTest extends GameTest {
   @BeforeClass
   public static void start() throws Exception {
      boot();
   }

   @Test
   public void opensOnTheMainMenuAndMovesThroughTheMenus() throws Exception {
      waitFor("the main menu", () -> GameCore.currentScreen == GameCore.mainMenuScreen);
      assertEquals(GameCore.STATE_MENU, GameCore.state);
      assertEquals("Program", GameCore.mainMenuScreen.label);
      assertEquals("Play", item().label);
      press(DOWN);
      assertEquals("Name: Player", item().label);
      // item() counts only enabled entries, so the hidden Buy takes no cursor step. Two presses
      // from the name reach Exit, and one more wraps to Play.
      press(DOWN, DOWN);
      assertEquals("Buy is hidden without demo mode", "Exit", item().label);
      press(DOWN);
      assertEquals("Play", item().label);

      press(FIRE);
      assertSame(GameCore.gameScreen, GameCore.currentScreen);
      choose("Practice");
      assertSame(GameCore.levelScreen, GameCore.currentScreen);
      int count = 0;
      // Walks the level list through next: 16 levels, each with three values, none of them Colour
      // Memory II or Kakuro.
      for (MenuEntry level = GameCore.levelScreen.next; level != null; level = level.next) {
         assertNotEquals("Colour Memory II", level.label);
         assertNotEquals("Kakuro", level.label);
         assertEquals(3, level.count());
         count++;
      }
      assertEquals(16, count);
      press(SOFT_RIGHT);
      assertSame(GameCore.gameScreen, GameCore.currentScreen);
      assertEquals("the cursor is kept on the way back", "Practice", item().label);
      choose("Adventure");
      assertSame(GameCore.adventureScreen, GameCore.currentScreen);
      // Two backs from Adventure reach the main menu, and a third back stays there.
      press(SOFT_RIGHT, SOFT_RIGHT);
      assertSame(GameCore.mainMenuScreen, GameCore.currentScreen);
      press(SOFT_RIGHT);
      assertSame("the main menu has nowhere to go back to", GameCore.mainMenuScreen, GameCore.currentScreen);

      choose("Exit");
      waitFor("the MIDlet to end", () -> !GameCore.running);
   }
}
