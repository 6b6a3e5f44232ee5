import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Boots the game headless in MicroEmulator, as the phone starts it through Main, and drives it
 * with key presses. Each test class runs in a JVM of its own.
 */
public abstract class GameTest {
   /**
    * Key codes the emulated device sends; digit, '*' and '#' keys are passed as their characters.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   interface Condition {
      boolean holds();
   }

   /**
    * Starts the MIDlet; jadLines, when given, are the JAD properties it gets.
    */
   static void boot(String... jadLines) throws Exception {
      // With --rms memory, record stores live in memory, so each JVM starts with no saved
      // progress.
      String[] args = {"--usesystemclassloader", "--rms", "memory", "Main"};
      if (jadLines.length > 0) {
         File jad = File.createTempFile("game", ".jad");
         jad.deleteOnExit();
         FileWriter out = new FileWriter(jad);
         out.write("MIDlet-1: Program,,Main\nMIDlet-Name: Program\nMIDlet-Vendor: Program\nMIDlet-Version: 1.0\n");
         for (String line : jadLines) {
            out.write(line + "\n");
         }
         out.close();
         // The JAD goes before the MIDlet class; its MIDlet-1 line names Main, the class booted.
         args = new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(), "Main"};
      }
      Headless.main(args);
      waitFor("the first screen", () -> GameCore.currentScreen != null);
   }

   static void waitFor(String what, Condition condition) throws Exception {
      // Gives up after 20 seconds, polling every 10 ms.
      long end = System.currentTimeMillis() + 20000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(10);
      }
   }

   /**
    * Presses a key and releases it once the game has run a whole frame with it.
    */
   static void press(int... codes) throws Exception {
      for (int code : codes) {
         GameCore.instance.keyPressed(code);
         // The press may land midway through a frame, so only the second frame surely runs whole
         // with the key down.
         frames(2);
         GameCore.instance.keyReleased(code);
      }
   }

   // Waits for count frames, or for the game to stop running frames (ended, or hidden)
   static void frames(int count) throws Exception {
      for (int i = 0; i < count; i++) {
         int frame = GameCore.frameCount;
         // Also returns when the game is not running or is suspended, so a pause or exit does not
         // time out here.
         waitFor("a frame", () -> GameCore.frameCount != frame || !GameCore.running || GameCore.suspended);
      }
   }

   static void type(String digits) throws Exception {
      for (int i = 0; i < digits.length(); i++) {
         press(digits.charAt(i));
      }
   }

   static PuzzleScreen puzzle() {
      return GameCore.instance.puzzle;
   }

   static MenuEntry item() {
      // selected counts enabled entries only, so disabled ones are stepped over along the next
      // links.
      MenuEntry item = GameCore.currentScreen.next;
      for (int i = 0; i < GameCore.currentScreen.selected; i++) {
         do {
            item = item.next;
         } while (!item.enabled);
      }
      return item;
   }

   /**
    * Moves the cursor down to the item with that label and selects it.
    */
   static void choose(String label) throws Exception {
      // After 20 presses without a match, FIRE still selects whatever is current.
      for (int i = 0; i < 20 && !item().label.equals(label); i++) {
         press(DOWN);
      }
      press(FIRE);
   }
}
