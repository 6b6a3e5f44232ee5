/*
 * Drives a full-screen info page whose behaviour depends on a mode number. setup stores the mode.
 * Mode 1 only reads the demo flag from an application property. The other modes load the demo
 * image once, compose message text and wrap it into lines for render. handleInput and onSoftKey
 * act on key masks or the soft key according to mode and demoFlag: they resume, switch screens,
 * exit or hand a demo URL to SoundPlayer. releaseResources drops the image and lines when modes 2
 * and 4 are left through handleInput.
 */
import javax.microedition.lcdui.Graphics;

public final class Settings {
   private static int mode;
   private static Sprite demoImage;
   private static String[] lines;
   /**
    * 0 means no demo, and any other value counts as set in isDemoFlagSet. A value of 2 makes the
    * start action open the demo URL instead of the game screen.
    */
   public static int demoFlag = 0;
   static final int LABEL_START = 0;

   public static void setup(int newMode) {
      mode = newMode;
      if(mode == 1) {
         String demoMode = GameCore.getAppProperty("ms-demoMode");
         if(demoMode != null) {
            demoFlag = Integer.valueOf(demoMode);
         }
      } else {
         byte[] imageData;
         // The image is loaded at most once and survives later setup calls until releaseResources
         // clears it.
         if(demoImage == null && (imageData = ResourceLoader.loadResource("demo.png")) != null) {
            demoImage = new Sprite(imageData);
         }

         String text = null;
         if(mode == 2) {
            text = GameCore.messages[226] + "\n\n";
            text = text + GameCore.getFormattedText(256);
         } else if(mode == 3 || mode == 4) {
            text = GameCore.messages[263] + "\n";
            text = text + GameCore.messages[257] + "\n\n";
            text = text + GameCore.messages[258];
         }

         lines = GameCore.wrapText(text, 165, 6);
         // This frame delay holds while the page is up; leaving mode 2 through handleInput sets it
         // back to 10.
         GameCore.frameDelay = 30;
      }
   }

   private static void releaseResources(boolean release) {
      if(release) {
         demoImage = null;
         lines = null;
      }

   }

   public static boolean isDemoFlagSet() {
      if(demoFlag == 0) {
         return false;
      } else {
         return true;
      }
   }

   public static Object getLabel(int index) {
      switch(index) {
      case LABEL_START:
         return GameCore.messages[257];
      default:
         return null;
      }
   }

   public static void onSoftKey(int index) {
      switch(index) {
      case LABEL_START:
         if(demoFlag == 2) {
            openDemoUrl();
         } else {
            GameCore.setScreen(GameCore.gameScreen, false);
         }
      default:
      }
   }

   public static void handleInput() {
      // Only key masks 64 and 128 are acted on. With 64, mode 2 resumes and modes 3 and 4 start;
      // with 128, modes 2 and 3 exit and mode 4 returns to the main menu.
      if(GameCore.isKeyPressed(64)) {
         if(mode == 2) {
            releaseResources(true);
            GameCore.frameDelay = 10;
            GameCore.resumeGame(false);
         } else if(mode == 3 || mode == 4) {
            if(demoFlag == 2) {
               openDemoUrl();
            } else {
               GameCore.setScreen(GameCore.gameScreen, false);
            }
         }
      } else if(GameCore.isKeyPressed(128)) {
         if(mode == 2) {
            GameCore.exitApp();
         } else if(mode == 3) {
            GameCore.exitApp();
         } else if(mode == 4) {
            releaseResources(true);
            GameCore.setScreen(GameCore.mainMenuScreen, false);
         }
      }

   }

   public static void render(Graphics graphics) {
      GameCore.fillBackground(graphics, 16711680);
      int top = GameCore.getTopOffset(3);
      // Text starts 3 pixels below the top offset, pushed further down by the image height when an
      // image is loaded, so it sits below the picture.
      int y = 3 + top + (demoImage != null?demoImage.height:0);
      int lineStep = TextRenderer.lineHeight[6];
      graphics.setColor(16777215);
      TextRenderer.drawText(5, graphics, GameCore.messages[1], 88, y, 17);
      y += TextRenderer.lineHeight[5];
      int i;
      if(lines != null) {
         for(i = 0; i < lines.length; ++i) {
            TextRenderer.drawText(6, graphics, lines[i], 88, y, 17);
            y += lineStep;
         }
      }

      if(demoImage != null) {
         // Shift binds looser than subtraction, so this is (176 - width) / 2. A 100-pixel image
         // gets x 38, centring it about x 88, where the text is anchored.
         i = 176 - demoImage.width >> 1;
         demoImage.draw(graphics, i, top);
      }

      // Each mode pairs two message indices for the soft-key labels; modes other than 2 and 3 use
      // 259 and 22.
      if(mode == 2) {
         drawButtons(graphics, 260, 261);
      } else if(mode == 3) {
         drawButtons(graphics, 259, 261);
      } else {
         drawButtons(graphics, 259, 22);
      }
   }

   private static void drawButtons(Graphics graphics, int leftText, int rightText) {
      // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit in the two lower
      // corners; swapSoftKeys exchanges which text goes to each side.
      TextRenderer.drawText(7, graphics, GameCore.messages[!GameCore.swapSoftKeys?leftText:rightText], 2, 206, 36);
      TextRenderer.drawText(7, graphics, GameCore.messages[!GameCore.swapSoftKeys?rightText:leftText], 174, 206, 40);
   }

   private static void openDemoUrl() {
      // Falls back to a second application property when the demo URL property is absent.
      String url = GameCore.getAppProperty("ms-demoUrl");
      if(url == null) {
         url = GameCore.getAppProperty("VF_LINK");
      }

      try {
         // The exit runs only if handing over the URL did not throw; either way the screen is
         // refreshed afterwards.
         GameCore.refresh();
         SoundPlayer.handleCommandText(0, url);
         GameCore.exitApp();
      } catch (Exception e) {
      }

      GameCore.refresh();
   }
}
