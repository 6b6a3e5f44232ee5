/*
 * Keeps the player's name, unlocked tiers, best grades, last session scores and two counters. It
 * stores them, together with PuzzleScreen's best scores, answers, times and records, as a single
 * record in an RMS store. save writes every field with DataOutputStream in a fixed order and load
 * reads them back in exactly that order, so a field added to one must be added to the other at the
 * same place. Both catch and print any failure instead of throwing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * What the player has won: unlocked tiers, best grades, the last session, and the counters that
 * PuzzleScreen.leave reads. Saved with PuzzleScreen's records in one RMS record store.
 */
public final class Progress {
   private static final String STORE = "Program";
   public String playerName;
   public boolean[][] unlocked = new boolean[18][3];
   /**
    * Best grade per level and tier: 2, 1, 0, or -1 for none yet.
    */
   public int[][] stars = new int[18][3];
   public int[] lastSession = new int[4];
   public int practiceRuns;
   public int remindersDue;

   /**
    * Defaults used when nothing is saved yet: tier 0 of each level unlocked, and every grade -1.
    */
   public Progress(String name) {
      playerName = name;
      for(int i = 0; i < 18; ++i) {
         unlocked[i][0] = true;
         for(int t = 0; t < 3; ++t) {
            stars[i][t] = -1;
         }
      }
   }

   public void recordStars(int level, int grade) {
      // Keeps the best grade for the current GameCore.tier; a lower or equal grade changes
      // nothing.
      if(grade > stars[level][GameCore.tier]) {
         stars[level][GameCore.tier] = grade;
      }
   }

   public void recordAll(int[] scores) {
      // Copies the first four scores, so scores must hold at least four.
      for(int i = 0; i < lastSession.length; ++i) {
         lastSession[i] = scores[i];
      }
   }

   public void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeUTF(playerName);
         out.writeBoolean(GameCore.soundEnabled);
         out.writeInt(practiceRuns);
         out.writeInt(remindersDue);
         for(int i = 0; i < 4; ++i) {
            out.writeInt(lastSession[i]);
         }
         for(int i = 0; i < 18; ++i) {
            for(int t = 0; t < 3; ++t) {
               out.writeBoolean(unlocked[i][t]);
               out.writeInt(stars[i][t]);
               out.writeInt(PuzzleScreen.bestScores[i][t]);
               writeName(out, PuzzleScreen.bestAnswers[i][t]);
            }
         }
         for(int c = 0; c < 2; ++c) {
            for(int t = 0; t < 3; ++t) {
               out.writeInt(PuzzleScreen.bestTimes[c][t]);
               writeName(out, PuzzleScreen.bestRecords[c][t]);
            }
         }
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(STORE, true);
         // The store keeps a single record. The first save adds it, RMS gives the first record of
         // a new store the ID 1, and later saves overwrite that record, which load reads.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Progress.save() :: " + e);
      }
   }

   public void load() {
      try {
         RecordStore store = RecordStore.openRecordStore(STORE, true);
         if(store.getNumRecords() == 0) {
            store.closeRecordStore();
            return;
         }
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         // The store can close before parsing because getRecord has already returned the bytes.
         store.closeRecordStore();
         playerName = in.readUTF();
         GameCore.soundEnabled = in.readBoolean();
         practiceRuns = in.readInt();
         remindersDue = in.readInt();
         for(int i = 0; i < 4; ++i) {
            lastSession[i] = in.readInt();
         }
         for(int i = 0; i < 18; ++i) {
            for(int t = 0; t < 3; ++t) {
               unlocked[i][t] = in.readBoolean();
               stars[i][t] = in.readInt();
               PuzzleScreen.bestScores[i][t] = in.readInt();
               PuzzleScreen.bestAnswers[i][t] = readName(in);
            }
         }
         for(int c = 0; c < 2; ++c) {
            for(int t = 0; t < 3; ++t) {
               PuzzleScreen.bestTimes[c][t] = in.readInt();
               PuzzleScreen.bestRecords[c][t] = readName(in);
            }
         }
      } catch (Exception e) {
         // A record cut short leaves the fields read so far loaded and the rest at their previous
         // values.
         System.out.println("Progress.load() :: " + e);
      }
   }

   // A record with no name yet is kept as an empty string
   private static void writeName(DataOutputStream out, String name) throws Exception {
      out.writeUTF(name == null ? "" : name);
   }

   private static String readName(DataInputStream in) throws Exception {
      String name = in.readUTF();
      // Turns the empty string back into null, so a name that was really empty also reads back as
      // null.
      return name.length() == 0 ? null : name;
   }
}
