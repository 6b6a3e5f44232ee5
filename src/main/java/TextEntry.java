/*
 * Edits a short name in a fixed 8-char buffer using phone-keypad input. beginEdit loads the
 * starting text and resets the multi-tap state. Each updateInput call takes 50 from the multi-tap
 * timeout and passes the digit key in GameCore.keyCode to pressKey. It also handles deletion and
 * returns the trimmed text once a confirm key mask is seen. It nulls the buffer at that point, so
 * beginEdit must run before the next edit. draw renders the filled slots centred, with a blinking
 * underline at the cursor.
 */
import javax.microedition.lcdui.Graphics;

public final class TextEntry {
   private static char[] textBuffer;
   private static int cursor;
   private static int timeout;
   private static int lastKey;
   private static int repeatCount;
   /**
    * ASCII codes for '1' to '9' and then '0'. The position found here is the key index passed to
    * pressKey, which uses message 36 + index as that key's letters.
    */
   private static final int[] keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48};
   public static int length = 0;
   /**
    * pressKey cycles letters only in mode 4 and, in mode 8, stores the pressed digit itself.
    */
   public static int mode = 0;

   public static void beginEdit(String text, int editMode) {
      textBuffer = new char[8];
      mode = editMode;
      if(text != null) {
         String trimmed = text.trim();
         if(trimmed.length() >= 8) {
            trimmed = trimmed.substring(0, 8);
         }

         for(int i = 0; i < trimmed.length(); ++i) {
            textBuffer[i] = trimmed.charAt(i);
         }

         // As in pressKey, the length stops at 7.
         length = Math.min(trimmed.length(), 7);
         cursor = Math.min(length, 7);
      } else {
         length = 0;
         cursor = 0;
      }

      lastKey = 0;
      timeout = 0;
      repeatCount = 0;
      GameCore.clearKeys();
   }

   public static String updateInput() {
      // Key mask 16 also confirms unless the current key code is 53, the '5' key. Empty slots hold
      // zero chars, which are control chars, so trim drops them.
      if(GameCore.isKeyPressed(64) || GameCore.isKeyPressed(16) && GameCore.keyCode != 53) {
         String result = (new String(textBuffer)).trim();
         textBuffer = null;
         return result;
      } else {
         timeout -= 50;
         // pressKey sets the timeout to 1000 and each call takes 50, so the pending letter is
         // committed after 21 calls by moving the cursor past it.
         if(timeout < 0) {
            if(cursor < length) {
               ++cursor;
            }

            timeout = 0;
         }

         if(GameCore.keyCode != 0) {
            for(int key = keyCodes.length; key-- != 0; ) {
               if(GameCore.keyCode == keyCodes[key]) {
                  pressKey(key);
                  break;
               }
            }
            // Cleared only after pressKey, which reads keyCode in mode 8, so each key press is
            // handled once.
            GameCore.keyCode = 0;
         }

         if(GameCore.isKeyPressed(128)) {
            SoundPlayer.handleCommand(3, 2);
            // When the field is empty, the delete key leaves to the parent screen instead.
            if(cursor == 0 && textBuffer[cursor] == 0) {
               GameCore.setScreen(GameCore.currentScreen.parent, true);
            } else if(cursor >= 0) {
               // The last character is the one just before the first empty slot, or in the last
               // slot when all are full.
               for(int i = 0; i <= textBuffer.length; ++i) {
                  if(i == textBuffer.length || textBuffer[i] == 0) {
                     // Example: with "AB" the first empty slot is 2, so slot 1 is cleared and
                     // cursor and length become 1; lastKey -1 below makes the next press start a
                     // fresh letter.
                     textBuffer[i - 1] = 0;
                     cursor = Math.max(0, i - 1);
                     length = Math.max(0, i - 1);
                     break;
                  }
               }

               timeout = 0;
               repeatCount = 0;
               lastKey = -1;
            }
         }

         return null;
      }
   }

   // Multi-tap entry: repeated presses of the same key cycle through its characters
   private static void pressKey(int key) {
      SoundPlayer.handleCommand(3, 2);
      // A press starts a new letter when the last one timed out, a different key was used, or the
      // mode is not 4. The cursor then moves onto the next slot and length grows until it reaches
      // 7.
      if(timeout <= 0 || key != lastKey || mode != 4) {
         repeatCount = 0;
         if(cursor < length) {
            ++cursor;
         }

         if(length < 7) {
            ++length;
         }
      } else if(++repeatCount >= GameCore.messages[36 + key].length()) {
         repeatCount = 0;
      }

      char ch = GameCore.messages[36 + key].charAt(repeatCount);
      if(mode == 8 && GameCore.keyCode > 47 && GameCore.keyCode < 58) {
         ch = (char)GameCore.keyCode;
      }

      textBuffer[cursor] = ch;
      lastKey = key;
      timeout = 1000;
   }

   public static void draw(Graphics graphics, int x, int y) {
      String text = "";

      for(int i = 0; i < textBuffer.length; ++i) {
         if(textBuffer[i] != 0) {
            text = text + textBuffer[i];
         }
      }

      int cursorX = TextRenderer.substringWidth(1, text, 0, cursor);
      graphics.setColor(16777215);
      int width = TextRenderer.stringWidth(1, text);
      TextRenderer.drawText(1, graphics, text, x - (width >> 1), y, 20);
      // The underline shows for 5 frames out of every 10, which makes it blink.
      if(GameCore.frameCount % 10 < 5) {
         graphics.setColor(16741234);
         graphics.fillRect(cursorX + x - (width >> 1), y + TextRenderer.lineHeight[1], TextRenderer.spaceWidth[1], 1);
      }

   }
}
