/*
 * Boots in demo mode 2 with a demo URL, and checks that Start on the demo screen makes the
 * emulator show that URL and then ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Demo mode 2: Start sends the player to the URL of ms-demoUrl.
 */
public class DemoUrlTest extends GameTest {
   static String shown = "";

   @BeforeClass
   public static void start() throws Exception {
      // The listener is added before boot, so no message shown during start-up is missed.
      Message.addListener((level, title, text, error) -> shown += text);
      boot("ms-demoMode: 2", "ms-demoUrl: http://localhost/buy");
   }

   @Test
   public void startOpensTheUrlAndEnds() throws Exception {
      waitFor("the demo screen", () -> GameCore.state == GameCore.STATE_DEMO);
      press(SOFT_LEFT);
      waitFor("the URL request", () -> shown.contains("http://localhost/buy"));
      waitFor("the MIDlet to end", () -> !GameCore.running);
   }
}
