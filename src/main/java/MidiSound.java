/*
 * Plays the game's MIDI tracks through one shared MIDP Player. play maps a track index to a slot
 * and skips disabled slots. It records the slot in GameCore.currentMusic only when the slot loops.
 * It then either restarts the existing player for the same looping slot, or closes it and builds a
 * new one from the slot's resource bytes. isReady restarts remembered looping music whenever the
 * player is no longer in the STARTED state.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiSound {
   private static Player[] players;
   private static Player current;
   private static int currentSlot = -1;
   /**
    * Resource ids in the packed PAK and file form that ResourceLoader.loadResource splits; entry i
    * belongs to slot i, as do loops and enabled.
    */
   private static int[] midiIds = new int[]{65612, 65606, 65607, 65608, 65609, 65611, 65610};
   private static boolean[] loops = new boolean[]{true, false, false, false, false, false, false};
   private static boolean[] enabled = new boolean[]{true, true, false, false, true, true, true};
   private static int[] slotMap = new int[]{0, 1, 2, 3, 4, 5, 6};

   public static void init() {
      try {
         players = new Player[midiIds.length];

         for(int i = 0; i < midiIds.length; ++i) {
         }
      } catch (Exception e) {
         System.out.println("DeviceSound.init() :: " + e);
      }

   }

   public static void play(int index) {
      int slot = slotMap[index];
      if(enabled[slot]) {
         // Only a looping track is remembered, so a one-shot sound clears currentMusic and isReady
         // will not bring it back.
         GameCore.currentMusic = loops[slot]?slot:-1;
         if(GameCore.soundEnabled && !GameCore.soundSuspended) {
            try {
               // Replaying the looping slot that is already loaded reuses its player: it is
               // stopped here and started again below instead of being rebuilt.
               if(current != null && currentSlot == slot && loops[slot]) {
                  try {
                     current.stop();
                  } catch (Exception e) {
                  }
               } else {
                  stop();
                  current = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadResource(midiIds[slot])), "audio/midi");
                  currentSlot = slot;
               }

               // A loop count of -1 makes the Player repeat without end; 1 plays the track once.
               int loopCount = loops[slot]?-1:1;
               current.setLoopCount(loopCount);
               current.start();
               VolumeControl control = (VolumeControl)current.getControl("VolumeControl");
               // VolumeControl levels run from 0 to 100.
               control.setLevel(60);
            } catch (Exception e) {
               System.out.println("DeviceSound.play(" + slot + ") :: " + e);
            }

         }
      }
   }

   public static void stop() {
      try {
         if(current != null) {
            current.close();
            current = null;
         }
      } catch (Exception e) {
         System.out.println("DeviceSound.stop() :: " + e);
      }

   }

   // Restarts the looping music if it should be playing but is not
   public static boolean isReady() {
      int music = GameCore.currentMusic;
      if(GameCore.soundEnabled && music != -1 && !isStarted()) {
         play(music);
         return isStarted();
      } else {
         return true;
      }
   }

   private static boolean isStarted() {
      return current != null && current.getState() == Player.STARTED;
   }
}
