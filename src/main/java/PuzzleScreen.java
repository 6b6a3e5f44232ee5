/*
 * Runs one level of a timed puzzle mini-game, from an intro countdown to a score screen, in one of
 * three families picked by puzzleType: a memory sequence to repeat (0), a question answered by
 * typing digits (2), or a grid solved with a cursor (3), each with variants picked by difficulty.
 * The constructor loads sprites and starts the first round; update and paint, called from outside,
 * branch on phase and puzzleType into per-family helpers that share instance fields such as
 * values, sequence, board and the cursor. In normal play rounds repeat until one countdown for the
 * whole run reaches zero; in adventure mode the first finished round ends the run and its elapsed
 * time is the result. finishRound then scores hits against misses and writes the static best
 * tables, and leave returns to the menu or moves a session on. Static fields are shared by every
 * screen and keep records between runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Static fields belong to every instance and survive from one run to the next, so the best tables
 * and the photo sprites persist; instance fields describe one run and are filled by the
 * constructor and the per-round init methods.
 */
public final class PuzzleScreen {
   /**
    * Number-entry style for the difficulty 4 and 5 grids: with 1, digit keys 1 to 9 write into the
    * cursor cell at once; with 2, the select key first puts the cursor cell into an edit state
    * (targetValue 1, cellStates 1) and a digit then goes into that cell, as handleKeys shows.
    */
   public static int inputMode = 1;
   /**
    * Indexed by GameCore.level, which also indexes levelLimits, levelCategories, bestScores and
    * bestAnswers, so all of these must keep the same length of 18.
    */
   public static final int[] levelKinds = new int[]{
      0, 0, 2, 2, 3, 3, 2, 2, 2, 2, 0, 2, 0, 3, 2, 2, 3, 3
   };
   /**
    * Indexed [level][tier]; finishRound divides hitCount by this value and missCount by twice it,
    * so with a limit of 10 each miss costs half of what a hit earns.
    */
   public static final int[][] levelLimits = new int[][]{
      {11, 8, 5}, {10, 8, 5}, {11, 10, 8}, {9, 12, 8}, {11, 9, 5}, {15, 7, 6}, {13, 25, 11}, {9, 4, 2}, {10, 6, 5},
      {13, 13, 14},
      {12, 17, 10},
      {9, 9, 9},
      {0, 0, 0},
      {6, 3, 2},
      {11, 12, 11},
      {9, 11, 11},
      {7, 5, 5},
      {0, 0, 0}
   };
   public static final int[] levelDifficulties = new int[]{0, 1, 0, 2, 0, 1, 3, 7, 9, 10, 3, 11, 0, 2, 12, 14, 4, 5};
   public static final int[] bonusIds = new int[]{16, 17};
   /**
    * Indexed by level; picks the category icon drawn by drawHint and the slot of
    * GameCore.roundScores that a session round writes its percentage into.
    */
   public static final int[] levelCategories = new int[]{1, 1, 2, 0, 1, 3, 0, 3, 2, 0, 0, 2, 0, 1, 2, 3, 3, 3};
   public static String[] hintTexts;
   public static final int[][] pegChart = new int[][]{
      {6, 9, 3, 10}, {1, 4, 13, 0}, {2, 14, 11, 8}, {15, 5, 16, 7}
   };
   public static String[] levelNames;
   public static String[] resultNames;
   /**
    * Best resultScore per [level][tier], starting at 0, so any positive score sets the first
    * record; finishRound replaces an entry only on a strictly higher score.
    */
   public static int[][] bestScores = new int[18][3];
   /**
    * Player name stored with each bestScores entry at the moment that entry is set.
    */
   public static String[][] bestAnswers = new String[18][3];
   public static String[] tipTexts;
   /**
    * Starts at Integer.MAX_VALUE so the first finished adventure run always counts as a record.
    * Rows are indexed by GameCore.adventureSet and columns by tier.
    */
   public static int[][] bestTimes = new int[][]{
      {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE},
      {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE}
   };
   /**
    * Player name stored with the matching bestTimes entry.
    */
   public static String[][] bestRecords = new String[2][3];
   /**
    * Used only by leave, to move a session on to its next round.
    */
   private GameCore core;
   public static Sprite previewSprite;
   /**
    * Picture decoded from requested photo bytes for the difficulty 1 sliding puzzle; being static,
    * it is reused by later screens until another photo replaces it.
    */
   public static Sprite photoSprite;
   public Sprite bannerSprite;
   public Sprite[] scoreSprites;
   public Sprite pointerSprite;
   public Sprite[] bonusSprites;
   public Sprite mainSprite;
   public Sprite backgroundSprite;
   public Sprite revealSet;
   public Sprite[] revealSprites;
   public Sprite maskSprite;
   public Sprite[] pieceSprites;
   /**
    * Base countdown in update ticks, indexed by puzzleType; setTimeLimit scales it for particular
    * levels and tiers.
    */
   public static final int[] MAX_TIME = new int[]{300, 300, 500, 500};
   /**
    * Run state machine: 0 presents a round (some variants skip straight on), 1 takes input, 2
    * flashes the round's result, 3 is the score screen, 4 is the intro countdown before the first
    * round and 5 is the banner shown when a non-adventure run ends.
    */
   public int phase;
   /**
    * Selects the puzzle family; difficulty selects the variant within it, and most switch
    * statements branch on that pair.
    */
   public int puzzleType;
   public int difficulty;
   /**
    * Set on every update: 4 by default, 2 on the score screen, 8 during the intro and 0 during the
    * end banner.
    */
   public int frameInterval;
   /**
    * Frame counter local to the current phase or step; it is reset whenever a phase or step
    * changes, and buildAnswer also resets it on each typed digit so updateRound can time the
    * judging of a wrong entry.
    */
   public int phaseTick;
   /**
    * hitCount and missCount grow by one each time a result flash ends; together they alone decide
    * the score in finishRound.
    */
   public int hitCount;
   public int missCount;
   /**
    * Rounds completed this run; the init methods read it to raise difficulty, and its value 0 is
    * what sends the first round into the intro phase.
    */
   public int roundCount;
   /**
    * Outcome of the last evaluated round; chooses the flash sprite, the sound and whether hitCount
    * or missCount grows.
    */
   public boolean lastResult;
   /**
    * Number of digits typed so far, at most inputHistory.length (5); buildAnswer concatenates that
    * many slots.
    */
   public int dragCount;
   /**
    * Counts down once per phase 1 update and the run ends on the update it reaches 0; startRound
    * does not reset it, so it bounds the whole run rather than one round.
    */
   public int ticksLeft;
   public int timeLimit;
   /**
    * Updates since this screen was built; drives the intro countdown, the hand-over to input at 50
    * and the blinking numbers of difficulty 9.
    */
   public int frameCount;
   public String[] inputHistory;
   public String inputString;
   /**
    * Static flag for timed runs: elapsedTime counts up by 50 per input update instead of the
    * countdown running, the first evaluated round ends the run, and the record kept is the lowest
    * elapsed time.
    */
   public static boolean ADVENTURE_MODE;
   /**
    * With needsClip and needsRedraw both true paint repaints the whole frame; drawGrid clears both
    * after drawing, and needsRedraw alone makes drawGrid draw every cell rather than only those
    * near the cursor.
    */
   public boolean needsClip = true;
   public boolean needsRedraw = true;
   /**
    * mainHeight and mainWidth are the size of mainSprite, or 0 when none is loaded; the panel top,
    * the grid centre and the bounds of moving numbers and balls are derived from them.
    */
   private int mainHeight;
   private int mainWidth;
   /**
    * Pixel width of the picture cut into tiles for difficulty 1; each tile is this divided by
    * gridCols.
    */
   private int puzzleImageSize;
   public static int playCenterY;
   public static int playHeight;
   /**
    * Time counter for adventure runs, raised by 50 per input update and formatted by
    * GameCore.formatScore; setTimeLimit resets it.
    */
   public int elapsedTime;
   /**
    * Final score on a 0 to 1000 scale from finishRound; compared with bestScores and added to the
    * session total.
    */
   public int resultScore;
   /**
    * Percentage of a full score that finishRound subtracts; 10 removes 256 * 10 / 100 = 25 of 256.
    */
   public int penaltyPercent;
   /**
    * Grade from 2 down to -1 chosen by finishRound; it indexes scoreSprites and gradeNames, which
    * paint reads only when it is not negative.
    */
   public int accuracy;
   public boolean newRecord;
   /**
    * Fixed-point ratio with 256 as full marks; also sets how far the bar on the score screen
    * fills.
    */
   public int totalScore;
   /**
    * Score as a percentage; below 50 picks the failure sound, and the 20, 50, 80 and 100
    * thresholds pick the grade and the award text.
    */
   public int percentScore;
   /**
    * previousCorrect, streakPoints and streakBonus track runs of correct rounds: a correct round
    * after a correct one adds streakBonus to streakPoints and raises the bonus by one, any other
    * outcome resets the bonus to 10, so two and then three correct rounds in a row add 10 and then
    * 11.
    */
   public boolean previousCorrect;
   public int streakPoints;
   public int streakBonus;
   public static String[] resultStrings;
   /**
    * Grade captions indexed by accuracy 0 to 2 on the score screen.
    */
   public static String[] gradeNames;
   /**
    * Height of the adventure time strip drawn by paint; drawGrid subtracts it when sizing
    * difficulty 4 and 5 cells.
    */
   public int headerHeight;
   /**
    * Four fill colours used by memory difficulty 0, the coloured discs of drawSlotGrid and
    * drawGrid's default cell fill.
    */
   public static final int[] sheetColors;
   /**
    * Per-screen shuffle of sheetColors for memory difficulty 0, so choice index i maps to a
    * different colour each time a screen is built.
    */
   public static int[] sheetRandomMap;
   /**
    * Target order in memory rounds; reused as the three shown terms for difficulty 7 and as the
    * add-or-remove kind of each step for difficulty 12.
    */
   public int[] sequence;
   /**
    * Player's memory entries, -1 where nothing is chosen yet; for difficulty 12 it holds the piece
    * count moved by each step.
    */
   public int[] list;
   /**
    * Sprite frames whose meaning depends on the variant: answer-slot symbols, the polygon corner
    * mark, ball faces or the ladder walker.
    */
   public Sprite[] draw;
   public Sprite[] symbolSprites;
   /**
    * Frames for the memory choice ring, or the arrow frames drawn in the empty slot for difficulty
    * 1.
    */
   public Sprite[] revealCandidates;
   /**
    * Empty and filled score bar frames, loaded only for the score screen.
    */
   public Sprite[] resultBarSprites;
   /**
    * Frames each shown item or animation step lasts; advanceTimer moves on when phaseTick equals
    * it.
    */
   public int stepFrames;
   /**
    * Index of the item being shown, -1 before the first memory item appears; in grid rounds it is
    * the cursor's flat index.
    */
   public int position;
   /**
    * Choice picked this update, left out of the choice ring for one draw as feedback; drawBoard
    * resets it to -1.
    */
   public int pressedDirection = -1;
   /**
    * How many choices the memory ring offers (3 or 4), and the number of distinct symbols in a
    * counting round.
    */
   public int actorCount;
   /**
    * Operator text indexed by targetValue for the arithmetic question; index 3 is the even
    * division case.
    */
   public static final String[] operators;
   /**
    * Pixel height at which balls bounce in difficulty 10; positions are compared with it shifted
    * left by 8.
    */
   public int floorY;
   /**
    * Variant data: two operands, a list of symbols, polygon x,y pairs in 8-bit fixed point, a
    * single next term, or six-int records per moving number or ball.
    */
   public int[] values;
   /**
    * Meaning varies by variant: the operator index, the symbol to count, the ball label that
    * answers, the running piece count, the ladder's answer label, the first turned card's symbol,
    * or the digit-entry state for difficulties 4 and 5.
    */
   public int targetValue;
   /**
    * Answer derived by computeResult once a round is generated; the round is solved when
    * typedAnswer equals it.
    */
   public int expectedAnswer;
   /**
    * Integer value of the typed digits, Integer.MIN_VALUE while nothing is typed so it cannot
    * equal an answer.
    */
   public int typedAnswer;
   /**
    * Colour for polygon edges; set for difficulty 3 and reset to 0 by initPuzzle.
    */
   public int lineColor;
   /**
    * Accumulating rotation for the polygon and the two dials, and the count of cards turned in the
    * current pair for difficulty 2; initBoard resets it.
    */
   public int rotateAngle;
   public int answerLimit;
   /**
    * Comma-separated text of the three shown terms for difficulty 7.
    */
   public String topic;
   public int gridRows;
   /**
    * Last round's corner count (difficulty 3) or parameter sum (difficulty 7), so the next round
    * draws something different; -1 lets the first round take any value.
    */
   public int forceNumber = -1;
   /**
    * 0 asks for the ball with the highest speed cap, 1 for the lowest; only tiers 1 and 2 can draw
    * 1.
    */
   public int speedQuestion;
   /**
    * While true, moveCursor moves without setting the lit bits on board.
    */
   public boolean dryRun;
   /**
    * Static memory of the ladder walker's last move: 2 right, 0 left, 3 down, -1 none yet; it
    * stops the walker turning back along a rung.
    */
   public static int lastStep;
   /**
    * Grid width in cells; with gridRows it defines row-major indexing x + y * gridCols for board,
    * playerGrid and cellStates.
    */
   public int gridCols = 3;
   /**
    * Pixel size of one grid cell; drawGrid recomputes it for several variants before laying out.
    */
   public int cellSize = 20;
   public Sprite photo;
   /**
    * Target or solution per cell, or for the ladder bit flags per cell: 1 vertical line, 2 rung to
    * the right, 4 lit rung, 8 lit line.
    */
   public int[] board;
   /**
    * Cells as the player sees and edits them; isComplete compares it with board for every grid
    * variant except 5.
    */
   public int[] playerGrid;
   /**
    * Per-cell state: 2 for given, blocked or matched cells, 1 for a turned card or a cell in edit
    * state, 0 for plain cells, and values above 3 as a countdown before a mismatched card turns
    * back.
    */
   public int[] cellStates;
   public int cursorCol;
   public int cursorRow;
   /**
    * Cursor index at the last drawGrid call, so a partial redraw also repaints where the pointer
    * was.
    */
   private int v_latest;
   /**
    * Per-cell clue sums for difficulty 5: the sum of the run to the right of a blocked cell.
    * downSums holds the sum of the run below it.
    */
   public static int[] acrossSums;
   public static int[] downSums;
   /**
    * Set from outside to request a photo; when media is supported the constructor reads the
    * picture bytes and clears it, whether the read succeeds or fails.
    */
   public static String pendingPhoto;

   static {
      sheetColors = new int[]{5092863, 5111643, 16731767, 16773437};
      operators = new String[]{"+", "-", "*", "/"};
      // No ladder move made yet.
      lastStep = -1;
   }

   /**
    * Builds the screen for one puzzleType and difficulty: loads the shared sprites, then the
    * variant's sprites, derives the play area, sets the run's countdown and starts the first
    * round, which lands in the intro phase because roundCount is 0.
    */
   public PuzzleScreen(GameCore core, int puzzleType, int difficulty) {
      this.core = core;
      SoundPlayer.handleCommand(4, 4);
      GameCore.tipVariant = 4;
      // A fresh generator behind GameCore.nextInt for every screen.
      GameCore.random = new Random();
      this.puzzleType = puzzleType;
      this.difficulty = difficulty;
      this.backgroundSprite = new Sprite(ResourceLoader.loadResource(65594));
      this.pointerSprite = new Sprite(ResourceLoader.loadResource(65541));
      this.bannerSprite = new Sprite(ResourceLoader.loadResource(65595));
      // Two frames: 0 is flashed after a correct round and 1 after a wrong one.
      this.revealSprites = new Sprite(ResourceLoader.loadResource(65540)).splitByWidth(2);
      switch(puzzleType) {
         case 0:
            // Backdrop behind the item shown in the memory presentation; drawBoard prefers it to a
            // plain white square.
            this.revealSet = new Sprite(ResourceLoader.loadResource(65558));
            switch(difficulty) {
               case 0:
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65587));
                  // Copy the colours, then swap each slot with a random slot; choice i then draws
                  // colour sheetRandomMap[i].
                  sheetRandomMap = new int[4];

                  for(int i = 0; i < 4; ++i) {
                     sheetRandomMap[i] = sheetColors[i];
                  }

                  for(int i = 0; i < 4; ++i) {
                     int ix = GameCore.nextInt(4);
                     int tmp = sheetRandomMap[i];
                     sheetRandomMap[i] = sheetRandomMap[ix];
                     sheetRandomMap[ix] = tmp;
                  }
                  break;
               case 1:
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65587));
                  // GameCore.variant modulo 3 picks one of three matched pairs of symbol and slot
                  // sheets.
                  if (GameCore.variant % 3 == 0) {
                     this.symbolSprites = new Sprite(ResourceLoader.loadResource(65562)).splitByWidth(4);
                     this.draw = new Sprite(ResourceLoader.loadResource(65565)).splitByWidth(4);
                  } else if (GameCore.variant % 3 == 1) {
                     this.symbolSprites = new Sprite(ResourceLoader.loadResource(65564)).splitByWidth(4);
                     this.draw = new Sprite(ResourceLoader.loadResource(65567)).splitByWidth(4);
                  } else {
                     this.symbolSprites = new Sprite(ResourceLoader.loadResource(65563)).splitByWidth(4);
                     this.draw = new Sprite(ResourceLoader.loadResource(65566)).splitByWidth(4);
                  }

                  // The same swaps go to both arrays, so symbolSprites[i] and draw[i] still show
                  // the same symbol after shuffling.
                  for(int i = 0; i < 4; ++i) {
                     int ix = GameCore.nextInt(4);
                     Sprite tmp = this.symbolSprites[i];
                     Sprite tmp2 = this.draw[i];
                     this.symbolSprites[i] = this.symbolSprites[ix];
                     this.draw[i] = this.draw[ix];
                     this.symbolSprites[ix] = tmp;
                     this.draw[ix] = tmp2;
                  }

                  // The choice ring draws the same frames as the answer slots.
                  this.revealCandidates = this.draw;
                  break;
               // Frequency-counting variant: one fixed sheet, not shuffled.
               case 3:
                  this.symbolSprites = new Sprite(ResourceLoader.loadResource(65564)).splitByWidth(4);
                  this.draw = new Sprite(ResourceLoader.loadResource(65567)).splitByWidth(4);
                  this.revealCandidates = this.draw;
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65588));
                  break;
               default:
                  break;
            }
            break;
         case 2:
            switch(difficulty) {
               case 0:
               case 7:
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65578));
                  break;
               case 2:
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65580));
                  this.draw = new Sprite(ResourceLoader.loadResource(65566)).splitByWidth(4);
                  this.symbolSprites = new Sprite(ResourceLoader.loadResource(65563)).splitByWidth(4);
                  break;
               case 3:
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65592));
                  // One frame, drawn at every corner of the polygon.
                  this.draw = new Sprite[1];
                  this.draw[0] = new Sprite(ResourceLoader.loadResource(65572));
                  break;
               case 9:
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65586));
                  break;
               case 10:
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65576));
                  // Six ball faces; each ball shows the face of its label modulo 6.
                  this.draw = new Sprite(ResourceLoader.loadResource(65569)).splitByWidth(6);
                  break;
               case 11:
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65579));
                  break;
               case 12:
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65582));
                  // Two piece frames: 0 slides in for an addition step, 1 slides out for a removal
                  // step.
                  this.pieceSprites = new Sprite(ResourceLoader.loadResource(65545)).splitByWidth(2);
                  this.maskSprite = new Sprite(ResourceLoader.loadResource(65542));
                  break;
               case 14:
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65590));
                  // A single frame used as the ladder walker.
                  this.draw = new Sprite(ResourceLoader.loadResource(65571)).splitByWidth(1);
                  break;
               default:
                  break;
            }
            break;
         case 3:
            switch(difficulty) {
               case 0:
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65589));
                  break;
               case 1:
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65583));
                  // A photo request decodes its bytes into a 150 by 150 sprite; if no bytes come
                  // back the run is marked finished and message 254 is shown in a dialog.
                  if (SoundPlayer.mediaSupported && pendingPhoto != null) {
                     previewSprite = null;
                     photoSprite = null;
                     byte[] buf = SoundPlayer.loadBytes();
                     boolean failed = false;
                     if (buf != null) {
                        previewSprite = new Sprite(buf, 150, 150);
                        pendingPhoto = null;
                        photoSprite = previewSprite;
                     } else {
                        photoSprite = null;
                        failed = true;
                     }

                     // transition 100 is the value at which drawHint draws the category icon.
                     GameCore.resetTransition();
                     GameCore.transition = 100;
                     if (failed) {
                        pendingPhoto = null;
                        GameCore.finished = true;
                        GameCore.showDialog(GameCore.createDialog("", GameCore.messages[254], null, null, 3), false);
                     }
                  }

                  // Use a photo loaded by this or an earlier screen, otherwise the packaged
                  // picture.
                  if (photoSprite != null) {
                     this.photo = photoSprite;
                  } else {
                     this.photo = new Sprite(ResourceLoader.loadResource(65560));
                  }

                  if (this.photo == null) {
                     this.puzzleImageSize = 150;
                  } else {
                     this.puzzleImageSize = this.photo.width;
                  }

                  // Four arrow frames drawn inside the empty slot toward each side a tile can
                  // slide in from.
                  this.revealCandidates = new Sprite(ResourceLoader.loadResource(65568)).splitByWidth(4);
                  break;
               case 2: {
                  this.mainSprite = new Sprite(ResourceLoader.loadResource(65587));
                  // Eight card faces, the four frames of each sheet, indexed by the symbols 0 to 7
                  // placed on the board.
                  this.bonusSprites = new Sprite[8];
                  Sprite[] s = new Sprite(ResourceLoader.loadResource(65566)).splitByWidth(4);

                  for(int i = 0; i < s.length; ++i) {
                     this.bonusSprites[i] = s[i];
                  }

                  Sprite[] s2 = new Sprite(ResourceLoader.loadResource(65567)).splitByWidth(4);

                  for(int i = 0; i < s2.length; ++i) {
                     this.bonusSprites[i + 4] = s2[i];
                  }
                  break;
               }
               case 4:
               case 5:
                  // In adventure mode these grids have no main sprite, so layout falls back to the
                  // header-derived play height and drawGrid's adventure centring.
                  if (!ADVENTURE_MODE) {
                     this.mainSprite = new Sprite(ResourceLoader.loadResource(65583));
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }

      // playHeight is the play area height above the 56-pixel bottom panel. With no main sprite it
      // is either derived from a zero height or taken from the header in adventure mode. playCenterY
      // is the vertical centre that drawSlotGrid and the polygon and dial drawings use. For
      // example, a 200-pixel-high sprite gives playHeight 144 and playCenterY 12 + 72 = 84.
      if (this.mainSprite != null) {
         playHeight = this.mainSprite.height - 56;
         this.mainHeight = this.mainSprite.height;
         this.mainWidth = this.mainSprite.width;
      } else {
         this.mainHeight = 0;
         this.mainWidth = 0;
         if (!ADVENTURE_MODE) {
            playHeight = this.mainHeight - 56;
         } else {
            playHeight = 208 - GameCore.headerSprite.height;
         }
      }

      playCenterY = 12 + (playHeight >> 1);
      // The run's countdown is set here and set again by restart when the intro ends.
      this.setTimeLimit();
      this.startRound();
   }

   /**
    * Rebuilds inputString from the first dragCount slots, then takes at most one digit key 0 to 9
    * into the next free slot; the new digit joins inputString only on the next call, so typing 4
    * then 2 shows "4" for one update before "42".
    */
   private void buildAnswer() {
      this.inputString = "";

      for(int i = 0; i < this.dragCount; ++i) {
         this.inputString = new StringBuffer()
            .append(this.inputString)
            .append(this.inputHistory[i])
            .toString();
      }

      if (GameCore.keyCode > 47
         && GameCore.keyCode < 58
         && this.dragCount < this.inputHistory.length) {
         // A new digit restarts phaseTick, which updateRound uses to wait before judging a wrong
         // prefix.
         this.phaseTick = 0;
         int digit = GameCore.keyCode - 48;
         // Clearing keys here keeps one press from being read as several digits.
         GameCore.clearKeys();
         this.inputHistory[Math.min(this.inputHistory.length, this.dragCount)] = new StringBuffer()
            .append("")
            .append(digit)
            .toString();
         if (this.dragCount < this.inputHistory.length) {
            ++this.dragCount;
         }
      }
   }

   /**
    * Empties the typed answer; five empty slots bound an answer to five digits.
    */
   private void resetAnswer() {
      this.dragCount = 0;
      this.inputString = "";
      this.inputHistory = new String[5];

      for(int i = 0; i < this.inputHistory.length; ++i) {
         this.inputHistory[i] = "";
      }
   }

   /**
    * Prepares the next round of the current family and sets the presentation phase; on the very
    * first round it sets the intro phase instead, which restart later turns into phase 0.
    */
   private void startRound() {
      // Keys pressed during the previous result flash are dropped.
      GameCore.clearKeys();
      this.phaseTick = 0;
      switch(this.puzzleType) {
         case 0:
            this.initMemoryRound();
            break;
         case 2:
            this.initPuzzle();
            break;
         case 3:
            this.initBoard();
            break;
         default:
            break;
      }

      this.phase = 0;
      if (this.roundCount == 0) {
         this.phase = 4;
      }

      this.needsClip = true;
      this.needsRedraw = true;
   }

   /**
    * Draws the current level's category icon at the top left, only while the transition value is
    * 100, and the hint text centred on the 176-pixel width.
    */
   public static void drawHint(Graphics g, String s) {
      if (GameCore.backdrop.icons != null) {
         Sprite ico = GameCore.backdrop.icons[levelCategories[GameCore.level]];
         if (GameCore.transition == 100) {
            ico.draw(g, 6, 6);
         }
      }

      TextRenderer.drawText(1, g, s, 88, GameCore.lineY(11), 17);
   }

   /**
    * Starts from the family's base and scales it for certain levels and tiers; a base of 500 on
    * level 13 at tier 2 gives 3000 ticks, and a base of 300 on level 6 at tier 0 gives 150. It
    * also clears elapsedTime.
    */
   private void setTimeLimit() {
      this.elapsedTime = 0;
      this.timeLimit = MAX_TIME[this.puzzleType];
      switch(GameCore.level) {
         case 4:
            if (GameCore.tier == 2) {
               this.timeLimit *= 6;
            } else {
               this.timeLimit *= 2;
            }
            break;
         case 5:
            this.timeLimit *= 2;
            break;
         case 6:
            if (GameCore.tier == 0) {
               this.timeLimit /= 2;
            }
            break;
         case 7:
            if (GameCore.tier == 2) {
               this.timeLimit *= 2;
            }
            break;
         case 13:
            if (GameCore.tier == 2) {
               this.timeLimit *= 6;
            } else {
               this.timeLimit *= 4;
            }
            break;
         case 14:
            this.timeLimit /= 2;
            break;
         case 16:
            if (GameCore.tier == 2) {
               this.timeLimit *= 6;
            } else {
               this.timeLimit *= 2;
            }
            break;
         default:
            break;
      }

      this.ticksLeft = this.timeLimit;
   }

   /**
    * Runs once per update while input is open; only the step to exactly 0 ends the run.
    */
   private void tickCountdown() {
      this.ticksLeft--;
      if (this.ticksLeft == 0) {
         this.finishRound();
      }
   }

   /**
    * Closes a round's input: in adventure mode it ends the whole run, otherwise it records whether
    * the answer was right and starts the result flash, whose end in update counts the hit or miss.
    */
   private void evaluateRound() {
      GameCore.clearKeys();
      this.phaseTick = 0;
      if (ADVENTURE_MODE) {
         this.finishRound();
      } else {
         switch(this.puzzleType) {
            case 0:
               this.lastResult = this.isCorrect();
               this.phase = 2;
               break;
            case 2:
               this.lastResult = this.isSolved();
               this.phase = 2;
               break;
            case 3:
               this.lastResult = this.isComplete();
               this.phase = 2;
               // Grid screens repaint fully for the flash.
               this.needsClip = true;
               this.needsRedraw = true;
               break;
            default:
               this.lastResult = true;
               this.phase = 2;
         }
      }
   }

   /**
    * Ends the run and computes the scores. totalScore is an 8-bit fixed-point ratio where 256 is a
    * full score. resultScore scales it to 0..1000 and percentScore to a 0..100 percentage.
    */
   private void finishRound() {
      GameCore.clearKeys();
      if (!ADVENTURE_MODE) {
         // Hit ratio in fixed point: 8 hits of a limit of 10 give about 204 of 256.
         this.totalScore = GameCore.fixedDiv(this.hitCount << 8, levelLimits[GameCore.level][GameCore.tier] << 8);
         // Each miss costs half a hit: 2 misses of 10 cost about 25, leaving 179, which scales to
         // a resultScore of 699 and a percentScore of 69.
         int missPenalty = GameCore.fixedDiv(
            this.missCount << 8, levelLimits[GameCore.level][GameCore.tier] * 2 << 8
         );
         this.totalScore -= missPenalty;
         int hintPenalty = 256 * this.penaltyPercent / 100;
         this.totalScore -= hintPenalty;
         // Penalties cannot push the score below 0; there is no upper cap, so more hits than the
         // limit raise it past 256.
         this.totalScore = Math.max(0, this.totalScore);
         this.resultScore =
            GameCore.fixedMul(this.totalScore, 256000) >> 8;
         this.percentScore =
            GameCore.fixedMul(this.totalScore, 25600) >> 8;
      }

      // Below 50 percent a different sound plays; adventure runs always take the second.
      if (this.percentScore < 50 && !ADVENTURE_MODE) {
         SoundPlayer.handleCommand(3, 1);
      } else {
         SoundPlayer.handleCommand(3, 6);
      }

      // Records and grades apply only outside session mode; a session instead collects each
      // round's score.
      if (!GameCore.sessionMode) {
         if (ADVENTURE_MODE) {
            // Adventure records keep the fastest time.
            if (this.elapsedTime < bestTimes[GameCore.adventureSet][GameCore.tier]) {
               this.newRecord = true;
               bestTimes[GameCore.adventureSet][GameCore.tier] = this.elapsedTime;
               bestRecords[GameCore.adventureSet][GameCore.tier] =
                  GameCore.progress.playerName;
            }

            this.showScoreScreen();
         } else {
            // 80% or more earns the top grade and unlocks the next tier of this level, unless play
            // is a demo or the tier is already unlocked. The grades are 2, 1, 0 and -1, and -1
            // hides the stars on the score screen.
            if (this.percentScore >= 80) {
               if (GameCore.tier < 2
                  && !Settings.isDemoFlagSet()
                  && !GameCore.progress.unlocked[GameCore.level][GameCore.tier + 1]) {
                  GameCore.unlockNext = GameCore.tier + 1;
                  GameCore.progress.unlocked[GameCore.level][GameCore.tier + 1] = true;
               }

               this.accuracy = 2;
            } else if (this.percentScore >= 50) {
               this.accuracy = 1;
            } else if (this.percentScore >= 20) {
               this.accuracy = 0;
            } else {
               this.accuracy = -1;
            }

            // A tie does not replace the record.
            if (this.resultScore > bestScores[GameCore.level][GameCore.tier]) {
               this.newRecord = true;
               bestScores[GameCore.level][GameCore.tier] = this.resultScore;
               bestAnswers[GameCore.level][GameCore.tier] =
                  GameCore.progress.playerName;
            }

            // The grade is recorded even when it is -1.
            GameCore.progress.recordStars(GameCore.level, this.accuracy);
            this.phase = 5;
         }
      } else if (GameCore.sessionMode) {
         // A session round adds its score to the session total and stores its percentage, capped
         // at 100, in the slot for this level's category.
         GameCore.sessionScore += this.resultScore;
         GameCore.roundScores[levelCategories[GameCore.level]] = Math.min(100, this.percentScore);
         // roundIndex equal to the last roundSprites index marks the final round, after which all
         // slots are written to progress.
         if (GameCore.roundIndex == GameCore.roundSprites.length - 1) {
            GameCore.progress.recordAll(GameCore.roundScores);
         }

         this.phase = 5;
      }

      this.phaseTick = 0;
   }

   /**
    * Starts input after the intro: a fresh countdown for the whole run and a full repaint.
    */
   public final void restart() {
      this.setTimeLimit();
      this.frameInterval = 4;
      this.phase = 0;
      this.needsClip = true;
      this.needsRedraw = true;
   }

   /**
    * Advances one frame: handles the two run-ending keys, then the phase's timing, then the
    * family's per-phase logic; later steps see what earlier ones changed in the same call, so a
    * round that ends here is already in its next phase when the family handler runs.
    */
   public final void update() {
      ++this.frameCount;
      this.frameInterval = 4;
      if (GameCore.keysPending) {
         // Key 4096 ends the run at once with the current counts; key 16384 first sets hitCount to
         // 40, which meets every nonzero limit in levelLimits.
         if (GameCore.isKeyPressed(4096)) {
            GameCore.clearKeys();
            this.finishRound();
         } else if (GameCore.isKeyPressed(16384)) {
            GameCore.clearKeys();
            this.hitCount = 40;
            this.finishRound();
         }
      }

      switch(this.phase) {
         // Input phase: the run countdown in normal play, the elapsed time in adventure mode.
         case 1:
            if (!ADVENTURE_MODE) {
               this.tickCountdown();
            } else {
               this.elapsedTime += 50;
            }
            break;
         case 2:
            this.needsClip = true;
            this.needsRedraw = true;
            // phaseTick is 1 on the second update of the flash, so the result sound plays once.
            if (this.phaseTick == 1) {
               if (this.lastResult) {
                  SoundPlayer.handleCommand(3, 4);
               } else {
                  SoundPlayer.handleCommand(3, 5);
               }
            }

            ++this.phaseTick;
            boolean timeUp = false;
            // On level 15 the flash lasts until the ladder walker, moved each update by
            // updateRound for difficulty 14, reaches the last grid row; other levels flash for 20
            // updates.
            if (GameCore.level == 15) {
               if (this.cursorRow == this.gridRows - 1) {
                  timeUp = true;
               }
            } else if (this.phaseTick > 20) {
               timeUp = true;
            }

            if (timeUp) {
               this.phaseTick = 0;
               GameCore.clearKeys();
               // The streak must read previousCorrect before it is overwritten with this round's
               // result.
               if (this.previousCorrect && this.lastResult) {
                  this.streakPoints += this.streakBonus;
                  ++this.streakBonus;
               } else {
                  this.streakBonus = 10;
               }

               this.previousCorrect = this.lastResult;
               if (this.lastResult) {
                  ++this.hitCount;
               } else {
                  ++this.missCount;
               }

               // startRound reads the new roundCount, so it is raised first.
               this.roundCount++;
               this.startRound();
            }
            break;
         case 3:
            // Score screen: phaseTick drives the bar fill animation in paint.
            this.frameInterval = 2;
            ++this.phaseTick;
            break;
         case 4:
            this.frameInterval = 8;
            // The intro shows 3, 2 and 1 for frameCount 0 to 15, 16 to 31 and 32 on, and at 50
            // hands over to input.
            if (this.frameCount == 50) {
               this.restart();
            }

            // Levels 16 and 17 skip the full repaint during the intro and the end banner.
            if (GameCore.level != 16 && GameCore.level != 17) {
               this.needsClip = true;
               this.needsRedraw = true;
            }

            GameCore.showPrompt(3);
            GameCore.advanceTransition();
            break;
         case 5:
            // The end banner stays for 40 updates before the score screen.
            ++this.phaseTick;
            this.frameInterval = 0;
            if (this.phaseTick >= 40) {
               this.phaseTick = 0;
               GameCore.clearKeys();
               this.showScoreScreen();
            }

            if (GameCore.level != 16 && GameCore.level != 17) {
               this.needsRedraw = true;
               this.needsClip = true;
            }
            break;
         default:
            break;
      }

      // Family logic runs after the phase step in every phase; each handler ignores phases it has
      // no case for.
      switch(this.puzzleType) {
         case 0:
            this.updateSelection();
            break;
         case 2:
            this.updateRound();
            break;
         case 3:
            this.updateInput();
            break;
         default:
            break;
      }
   }

   /**
    * Switches to the score screen, drops the round's sprite references and loads the score frames:
    * three grade frames indexed by accuracy and two bar frames.
    */
   private void showScoreScreen() {
      this.phase = 3;
      GameCore.clearLevel();
      this.mainSprite = null;
      this.pieceSprites = null;
      this.revealCandidates = null;
      this.maskSprite = null;
      this.symbolSprites = null;
      this.revealSprites = null;
      this.scoreSprites = new Sprite(ResourceLoader.loadResource(65546)).splitByWidth(3);
      this.resultBarSprites = new Sprite(ResourceLoader.loadResource(65593)).splitByWidth(2);
   }

   /**
    * Repaints the background strip, then a bar 146 pixels wide at full time that shrinks with
    * ticksLeft; 150 ticks left of 300 draws 73 pixels.
    */
   private void drawTimerBar(Graphics ig) {
      this.backgroundSprite.drawClipped(ig, 0, 0);
      ig.setColor(3234130);
      ig.fillRect(
         20,
         3,
         GameCore.fixedMul(GameCore.fixedDiv(this.ticksLeft << 8, this.timeLimit << 8), 146 << 8) >> 8,
         5
      );
   }

   private void drawPhase(Graphics ig) {
      switch(this.puzzleType) {
         case 0:
            this.drawBoard(ig);
            break;
         case 2:
            this.drawRoundContent(ig);
            break;
         case 3:
            this.drawScreen(ig);
            break;
         default:
            break;
      }
   }

   /**
    * Adventure result: two message lines around the run's formatted time, one large line plus 10
    * pixels apart, centred near y 105.
    */
   private void drawResultText(Graphics ig) {
      int y = 105 - TextRenderer.lineHeight[3] - 10;
      TextRenderer.drawText(0, ig, GameCore.messages[190], 88, y, 3);
      y += TextRenderer.lineHeight[3] + 10;
      TextRenderer.drawText(
         3, ig, GameCore.formatScore(this.elapsedTime, true, true), 88, y, 3
      );
      y += TextRenderer.lineHeight[3] + 10;
      TextRenderer.drawText(0, ig, GameCore.messages[191], 88, y, 3);
   }

   /**
    * Draws the current phase; the background is repainted in full only when needsClip and
    * needsRedraw are both set, so variants that redraw part of the screen keep the rest from
    * earlier frames.
    */
   public final void paint(Graphics g) {
      if (this.needsClip && this.needsRedraw) {
         g.setClip(0, 0, 176, 208);
         GameCore.renderFrame(g);
      }

      // The adventure time strip is cleared by repainting only its clip, then the time is drawn
      // twice in two fonts, one pixel apart, as a shadowed label.
      if (ADVENTURE_MODE && this.phase != 3) {
         this.headerHeight = 4 + TextRenderer.lineHeight[0] + 1;
         g.setClip(0, 0, 176, this.headerHeight);
         GameCore.renderFrame(g);
         String scoreStr = GameCore.formatScore(this.elapsedTime, true, true);
         TextRenderer.drawText(0, g, scoreStr, 88, 5, 17);
         TextRenderer.drawText(2, g, scoreStr, 87, 4, 17);
         g.setClip(0, 0, 176, 208);
      }

      // Outside the score screen: the variant background under the play area and, in normal play,
      // the timer bar.
      if (this.phase != 3) {
         if (this.needsClip && this.needsRedraw) {
            this.drawTile(g, 176 - this.mainWidth >> 1, 12);
         }

         if (!ADVENTURE_MODE) {
            this.drawTimerBar(g);
         }
      }

      if (this.phase == 3 && GameCore.sessionMode) {
         GameCore.formatMessage(212, new String[]{new StringBuffer()
            .append("")
            .append(GameCore.roundIndex + 1)
            .toString()});
      }

      switch(this.phase) {
         case 0:
            this.drawPhase(g);
            return;
         case 1:
         case 2:
         case 5:
            this.drawPhase(g);
            // Result flash: sprite 0 for a right answer and 1 for a wrong one, centred and shown
            // for 3 updates out of every 6.
            if (this.phase == 2) {
               int idx = 0;
               if (!this.lastResult) {
                  idx = 1;
               }

               int x = 176 - this.revealSprites[idx].width >> 1;
               int y = 208 - this.revealSprites[idx].height >> 1;
               // Levels 16 and 17 put a filled circle behind the sprite.
               if (GameCore.level == 16 || GameCore.level == 17) {
                  g.setColor(16777215);
                  g.fillArc(
                     x - 0,
                     y - 0,
                     this.revealSprites[idx].height + 0,
                     this.revealSprites[idx].height + 0,
                     0,
                     360
                  );
               }

               if (this.phaseTick % 6 < 3) {
                  this.revealSprites[idx].draw(g, x, y);
               }

               return;
            }

            // The end banner shakes by a random offset each frame, except on levels 16 and 17.
            if (this.phase == 5) {
               int x = GameCore.randomSigned(3);
               int y = GameCore.randomSigned(3);
               if (GameCore.level == 16 || GameCore.level == 17) {
                  x = 0;
                  y = 0;
               }

               this.bannerSprite
                  .draw(
                     g,
                     (176 - this.bannerSprite.width >> 1) + x,
                     (208 - this.bannerSprite.height >> 1) + y
                  );
               // outlined caption: four offset copies, then the caption on top
               TextRenderer.drawText(0, g, GameCore.messages[223], 88, 114, 3);
               TextRenderer.drawText(
                  0, g, GameCore.messages[223], 88 + 1, 114, 3
               );
               TextRenderer.drawText(
                  0, g, GameCore.messages[223], 88, 114 + 1, 3
               );
               TextRenderer.drawText(
                  0, g, GameCore.messages[223], 88, 114 - 1, 3
               );
               TextRenderer.drawText(
                  0, g, GameCore.messages[223], 88 - 1, 114, 3
               );
               TextRenderer.drawText(
                  2, g, GameCore.messages[223], 88, 114, 3
               );
            }
            break;
         case 3: {
            // Score screen: adventure runs show only the time; otherwise the award line, the
            // animated score bar, the box with hits and misses and, when graded, the grade frame
            // and caption.
            GameCore.drawPanel(g, 3, 5, 170, 201, false);
            if (ADVENTURE_MODE) {
               this.drawResultText(g);
               return;
            }

            // Stars are hidden in session mode and for grade -1; the bar then moves down by half a
            // grade frame.
            boolean showStars = !GameCore.sessionMode && this.accuracy >= 0;
            int lineHeight = TextRenderer.lineHeight[0];
            int y = 5 + lineHeight;
            String awardText;
            // The award line prefers the new-record message, then the 100, 80 and 50 percent
            // thresholds.
            if (this.newRecord && !GameCore.sessionMode) {
               awardText = GameCore.messages[194];
            } else if (this.percentScore >= 100) {
               awardText = GameCore.messages[195];
            } else if (this.percentScore >= 80) {
               awardText = GameCore.messages[196];
            } else if (this.percentScore >= 50) {
               awardText = GameCore.messages[197];
            } else {
               awardText = GameCore.messages[198];
            }

            g.setColor(16777215);
            g.fillRect(7, 9, 10, 10);
            TextRenderer.drawText(0, g, awardText, 88, y, 17);
            int awardBottom = y + lineHeight;
            int barY = awardBottom + (lineHeight >> 1);
            if (!showStars) {
               barY += this.scoreSprites[0].height >> 1;
            }

            TextRenderer.stringWidth(3, new StringBuffer()
               .append("")
               .append(this.resultScore)
               .toString());
            this.resultBarSprites[0].draw(
               g,
               (176 - this.resultBarSprites[0].width >> 1) - 0,
               barY
            );
            // The fill reaches totalScore of the bar height less 20 and grows over 40 ticks, 10240
            // being 40 in fixed point; a full score on a 100-pixel bar fills 80 pixels, 40 of them
            // at phaseTick 20.
            int fullHeight = GameCore.fixedMul(
               this.totalScore, this.resultBarSprites[0].height - 20 << 8
            );
            int fillHeight = GameCore.fixedMul(
               GameCore.fixedDiv(
                  Math.min(40, this.phaseTick) << 8,
                  10240
               ),
               fullHeight
            ) >> 8;
            // Clipping to fillHeight rows ending 10 pixels above the bar's lower edge shows only
            // that part of the filled frame over the empty one.
            g.setClip(
               0,
               barY + this.resultBarSprites[0].height - fillHeight - 10,
               176,
               fillHeight
            );
            this.resultBarSprites[1].draw(
               g,
               (176 - this.resultBarSprites[0].width >> 1) - 0,
               barY
            );
            g.setClip(0, 0, 176, 208);
            TextRenderer.drawText(
               3, g, new StringBuffer().append(this.resultScore).append("").toString(), 88, barY + (this.resultBarSprites[0].height >> 1), 3
            );
            int boxY = barY + (lineHeight + this.resultBarSprites[1].height);
            g.setColor(14737632);
            int boxHeight = lineHeight * 3;
            g.fillRect(8, boxY, 160, boxHeight);
            g.setColor(16777215);
            g.fillRect(8, boxY + 1, 160, 1);
            g.fillRect(8, boxY + boxHeight - 2, 160, 1);
            int textY = boxY + (lineHeight >> 1);
            TextRenderer.drawText(0, g, GameCore.formatMessage(199, new String[]{new StringBuffer()
               .append("")
               .append(this.hitCount)
               .toString()}), 88, textY, 17);
            String[] missArgs = new String[]{new StringBuffer()
               .append("")
               .append(this.missCount)
               .toString()};
            int missY = textY + lineHeight;
            TextRenderer.drawText(0, g, GameCore.formatMessage(200, missArgs), 88, missY, 17);
            int boxBottom = missY + lineHeight;
            int starY = boxBottom + lineHeight;
            if (showStars) {
               this.scoreSprites[this.accuracy].draw(
                  g, 176 - this.scoreSprites[0].width >> 1, starY
               );
               int starTextY = starY + ((lineHeight >> 1) + this.scoreSprites[0].height);
               TextRenderer.drawText(0, g, GameCore.formatMessage(201, new String[]{gradeNames[this.accuracy]}), 88, starTextY, 17);
            }

            return;
         }
         case 4: {
            // Intro: the number counts down 3, 2, 1 every 16 frames and never goes below 1.
            int count = Math.max(1, 3 - this.frameCount / 16);
            GameCore.backdrop.draw(g, 0, 0);
            int roundy = 104 - TextRenderer.lineHeight[3];
            int roundh = TextRenderer.lineHeight[3] * 2;
            g.setColor(0);
            g.fillRect(0, roundy - 1, 176, roundh + 2);
            g.setColor(16777215);
            g.fillRect(0, roundy, 176, roundh);
            TextRenderer.drawText(
               3, g, new StringBuffer().append("").append(count).toString(), 88, 104, 3
            );
            return;
         }
         default:
            break;
      }
   }

   private static void drawWall(Graphics g, int c, int x, int y) {
      g.setColor(c);
      g.fillRect(x, y, 0, 0);
   }

   /**
    * Draws the 56-pixel bottom panel with a one-pixel black line along its top edge. Its top is
    * mainHeight - 56 below the 12-pixel offset.
    */
   private void renderPanel(Graphics g, int c) {
      int y = 12 + this.mainHeight - 56;
      g.setColor(c);
      g.fillRect(0, y, 176, 56);
      g.setColor(0);
      g.fillRect(0, y, 176, 1);
   }

   /**
    * Draws mainSprite at the given point; without one, outside adventure mode, it paints a level's
    * background from filled rectangles and, for some levels, the bottom panel.
    */
   private void drawTile(Graphics g, int x, int y) {
      if (this.mainSprite != null) {
         this.mainSprite.draw(g, x, y);
         return;
      }

      if (!ADVENTURE_MODE) {
         switch(GameCore.level) {
            case 0:
            case 1:
            case 13:
               drawWall(g, 3824762, x, y);
               return;
            case 2:
            case 7:
               drawWall(g, 8639209, x, y);
               g.setColor(13103871);
               g.fillRect(0, 104, 176, 104);
               g.setColor(16777215);
               g.fillRect(5, 68 - (TextRenderer.lineHeight[3] >> 1) - 2, 166, TextRenderer.lineHeight[3] + 4);
               return;
            case 3:
               drawWall(g, 2324811, x, y);
               this.renderPanel(g, 16777215);
               return;
            case 4:
               drawWall(g, 1788029, x, y);
               g.setColor(558);
               g.fillRect(10, 22, 156, 208);
               return;
            case 6:
            case 15:
               drawWall(g, 864867, x, y);
               this.renderPanel(g, 16777215);
               return;
            case 8:
               drawWall(g, 16777215, x, y);
               this.renderPanel(g, 16768460);
               return;
            case 9:
               drawWall(g, 9358077, x, y);
               g.setColor(11968369);
               g.fillRect(0, 131, 176, 208);
               this.renderPanel(g, 16777215);
               return;
            case 10:
               drawWall(g, 2324811, x, y);
               return;
            case 11:
               drawWall(g, 10337716, x, y);
               this.renderPanel(g, 16777215);
               return;
            case 14:
               drawWall(g, 406393, x, y);
               g.setColor(7052899);
               g.fillRect(0, 105 + this.pieceSprites[0].height, 176, 104);
               this.renderPanel(g, 16777215);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Fills the w by h box and outlines it one pixel outside in the stroke colour, so the outer
    * size is w + 2 by h + 2.
    */
   public static void drawFramedRect(
      Graphics g, int x, int y, int w, int h, int fill, int stroke
   ) {
      g.setColor(stroke);
      g.drawRect(x - 1, y - 1, w + 1, h + 1);
      g.setColor(fill);
      g.fillRect(x, y, w, h);
   }

   /**
    * True when any two positions hold equal values; a fresh array of two or more zeros counts as
    * having duplicates, which makes the reroll loop in initMemoryRound run at least once.
    */
   private static boolean hasDuplicate(int[] indices) {
      boolean hasDupe = false;

      for(int i = 0; i < indices.length; ++i) {
         for(int j = 0; j < indices.length; ++j) {
            if (j != i && indices[i] == indices[j]) {
               hasDupe = true;
            }
         }
      }

      return hasDupe;
   }

   /**
    * Sets up one memory round for puzzleType 0. It builds the sequence to be shown, and list holds
    * the player's entries, initially -1. Sequences grow with roundCount and are capped per tier: 4
    * at tier 0, 5 at tier 1 and 6 at tier 2. stepFrames is the number of frames each item is shown.
    */
   private void initMemoryRound() {
      // -1 means no item shown yet, so the first advanceTimer step shows item 0.
      this.position = -1;
      // At round 0, stepFrames is 18 per item. It shrinks by one per round down to 6. Tier 1 keeps
      // at least 14, and tier 2 takes off roundCount again but keeps at least 10.
      this.stepFrames = 20 - Math.min(14, this.roundCount + 2);
      int length = 2;
      this.actorCount = 4;
      switch(GameCore.tier) {
         case 0: {
            // Tier 0 grows one item every three rounds from 2 to at most 4: rounds 0 to 2 give 2,
            // 3 to 5 give 3, 6 on give 4.
            int count = 2 + this.roundCount / 3;
            if (this.roundCount > 2) {
               count = Math.max(count, 3);
            }

            length = Math.min(4, count);
            break;
         }
         case 1:
            this.stepFrames = Math.max(14, this.stepFrames);
            // Tier 1 starts at 3 items and reaches 5 by round 6.
            length = Math.min(5, 3 + this.roundCount / 3);
            break;
         case 2: {
            // Tier 2 starts at 4 items and adds one every two rounds up to 6; at round 4
            // stepFrames is 20 - 6 - 4 = 10.
            int count = 4 + this.roundCount / 2;
            this.stepFrames -= this.roundCount;
            this.stepFrames = Math.max(10, this.stepFrames);
            length = Math.min(6, count);
            break;
         }
         default:
            break;
      }

      this.sequence = new int[length];
      this.phaseTick = 0;
      // Counting variant: a grid of symbols is shown and the player enters the symbols from most
      // to least frequent.
      if (this.difficulty == 3) {
         // position starts at 0, so the grid shows from the first frame and stays for
         // sequence.length * stepFrames frames.
         this.position = 0;
         // Three symbols, or four on tier 2, spread over 8, 16 or 24 cells by tier.
         int symbolCount = 3;
         if (GameCore.tier == 2) {
            symbolCount = 4;
         }

         this.actorCount = symbolCount;
         this.sequence = new int[symbolCount];
         this.values = new int[8 + 8 * GameCore.tier];
         int[] nums = new int[symbolCount];

         // reroll until every symbol occurs a different number of times
         while(hasDuplicate(nums)) {
            nums = new int[symbolCount];

            for(int i = 0; i < this.values.length; ++i) {
               this.values[i] = GameCore.nextInt(symbolCount);
            }

            for(int i = 0; i < this.values.length; ++i) {
               ++nums[this.values[i]];
            }
         }

         for(int i = 0; i < symbolCount; ++i) {
            this.sequence[i] = i;
         }

         // sort the symbols by how often they occur, most frequent first
         boolean done = false;

         // The reroll leaves every count distinct, so this order is unique; counts {2, 5, 1} for
         // symbols 0, 1, 2 end as sequence {1, 0, 2}.
         while(!done) {
            done = true;

            for(int i = 1; i < nums.length; ++i) {
               if (nums[i] > nums[i - 1]) {
                  int num = nums[i - 1];
                  nums[i - 1] = nums[i];
                  nums[i] = num;
                  int symbol = this.sequence[i - 1];
                  this.sequence[i - 1] = this.sequence[i];
                  this.sequence[i] = symbol;
                  done = false;
               }
            }
         }
      } else {
         // Plain sequences offer three choices on tier 0 and four otherwise.
         if (GameCore.tier == 0) {
            this.actorCount = 3;
         }

         for(int i = 0; i < this.sequence.length; ++i) {
            this.sequence[i] = GameCore.nextInt(this.actorCount);
            // Redrawing an item that repeats the one before keeps neighbours different, so each
            // step of the show is visible.
            if (i > 0 && this.sequence[i] == this.sequence[i - 1]) {
               --i;
            }
         }
      }

      // list starts all -1; drawAnswerSlots leaves negative entries blank.
      this.list = new int[this.sequence.length];

      for(int i = 0; i < this.sequence.length; ++i) {
         this.list[i] = -1;
      }
   }

   /**
    * Shows each item for stepFrames frames. After the last item it goes to input with the position
    * reset to 0.
    */
   private void advanceTimer() {
      ++this.phaseTick;
      if (this.phaseTick == this.stepFrames) {
         this.phaseTick = 0;
         ++this.position;
         if (this.position == this.sequence.length) {
            this.position = 0;
            // Keys pressed while the items were shown are discarded.
            GameCore.clearKeys();
            this.phase = 1;
         }
      }
   }

   /**
    * Memory input: a fully correct list, a full list or any mistake so far sends the round to
    * evaluation; otherwise one direction key records the next choice.
    */
   private void updateSelection() {
      switch(this.phase) {
         case 0:
            this.advanceTimer();
            break;
         case 1:
            boolean mistake = false;

            for(int i = 0; i < this.position; ++i) {
               if (this.list[i] != this.sequence[i]) {
                  mistake = true;
               }
            }

            if (this.isCorrect()) {
               this.position = this.list.length;
               this.evaluateRound();
            } else if (this.position != this.list.length
               && !mistake) {
               int idx = -1;
               // Key masks 1, 2, 4 and 8 pick the upper, lower, left and right choices, indices 1,
               // 3, 0 and 2 in drawBoard's ring; the lower one exists only with four choices.
               if (GameCore.isKeyPressed(1)) {
                  idx = 1;
               } else if (GameCore.isKeyPressed(2) && this.actorCount > 3) {
                  idx = 3;
               } else if (GameCore.isKeyPressed(4)) {
                  idx = 0;
               } else if (GameCore.isKeyPressed(8)) {
                  idx = 2;
               }

               if (idx != -1) {
                  this.pressedDirection = idx;
                  if (this.position < this.list.length) {
                     this.list[this.position] = idx;
                  }

                  GameCore.clearKeys();
                  ++this.position;
                  if (this.position == this.list.length) {
                     this.phaseTick = 0;
                  }
               }
            } else {
               // A wrong entry or a full list goes to evaluation on this same update.
               ++this.phaseTick;
               if (this.phaseTick > 0) {
                  this.phaseTick = 0;
                  this.evaluateRound();
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * True only when every entry matches; -1 entries never match, so an unfinished list is never
    * correct.
    */
   private boolean isCorrect() {
      boolean correct = true;

      for(int i = 0; i < this.list.length; ++i) {
         if (this.list[i] != this.sequence[i]) {
            correct = false;
            break;
         }
      }

      return correct;
   }

   /**
    * Memory screen: during presentation the current item and the slots filled so far with the
    * sequence; during input and after, the four-way choice ring around the logo and the player's
    * entries.
    */
   private void drawBoard(Graphics ig) {
      int logoHeight;
      if (GameCore.logoSprite != null) {
         logoHeight = GameCore.logoSprite.height;
      } else {
         logoHeight = 0;
      }

      // pickY is the centre of the choice area, placed half a logo height plus 15 pixels above the
      // bottom of the main sprite.
      int pickY = 12 + this.mainHeight - (logoHeight >> 1) - 15;
      switch(this.phase) {
         case 0:
            ig.setColor(8421504);
            if (this.difficulty != 3) {
               if (this.revealSet != null) {
                  this.revealSet.drawClipped(
                     ig,
                     176 - this.revealSet.width >> 1,
                     pickY - (this.revealSet.height >> 1)
                  );
               } else if (this.symbolSprites != null) {
                  ig.setColor(16777215);
                  int size =
                     this.symbolSprites[0].width
                           + (this.symbolSprites[0].width >> 1);
                  ig.fillRect(
                     176 - size >> 1,
                     pickY - (size >> 1),
                     size,
                     size
                  );
               }
            }

            if (this.position != -1) {
               switch(this.difficulty) {
                  case 0:
                     drawFramedRect(
                        ig,
                        61,
                        pickY - 27,
                        55,
                        55,
                        sheetRandomMap[this.sequence[this.position]],
                        8421504
                     );
                     break;
                  case 1: {
                     int half = this.symbolSprites[this.sequence[this.position]].width >> 1;
                     this.symbolSprites[this.sequence[this.position]].draw(
                        ig,
                        88 - half,
                        pickY - half
                     );
                     break;
                  }
                  case 3:
                     this.drawSlotGrid(ig, 4, this.draw[0].width);
                     break;
                  default:
                     break;
               }
            }

            if (this.difficulty != 3) {
               // Slots show the sequence up to the item on screen, position + 1 entries.
               this.drawAnswerSlots(ig, this.sequence, this.position + 1);
            }
            break;
         case 1:
         case 2:
         case 5:
            GameCore.logoSprite.draw(
               ig,
               176 - GameCore.logoSprite.width >> 1,
               pickY - (GameCore.logoSprite.height >> 1)
            );

            // Ring layout: choice 0 on the left at x 52, 2 on the right at x 124, 1 above and 3
            // below pickY by 36 pixels.
            for(int i = 0; i < this.actorCount; ++i) {
               if (i == 0 || i == 2) {
                  int x = 52;
                  if (i == 2) {
                     x = 124;
                  }

                  if (this.pressedDirection != i) {
                     switch(this.difficulty) {
                        case 0:
                           drawFramedRect(
                              ig,
                              x - 12,
                              pickY - 12,
                              24,
                              24,
                              sheetRandomMap[i],
                              8421504
                           );
                           break;
                        case 1:
                        case 3:
                           this.revealCandidates[i].draw(
                              ig,
                              x - 12,
                              pickY - 12
                           );
                           break;
                        default:
                           break;
                     }
                  }
               }

               if (i == 1 || i == 3) {
                  int y = pickY - 36 - 0;
                  if (i == 3) {
                     y = pickY + 36 + 0;
                  }

                  if (this.pressedDirection != i) {
                     switch(this.difficulty) {
                        case 0:
                           drawFramedRect(
                              ig,
                              75,
                              y - 12,
                              24,
                              24,
                              sheetRandomMap[i],
                              8421504
                           );
                           break;
                        case 1:
                        case 3:
                           this.revealCandidates[i].draw(
                              ig,
                              76,
                              y - 12
                           );
                           break;
                        default:
                           break;
                     }
                  }
               }
            }

            this.pressedDirection = -1;
            // Entries are drawn up to position, the number of choices made.
            this.drawAnswerSlots(ig, this.list, this.position);
            break;
         default:
            break;
      }
   }

   /**
    * One 25-pixel slot per entry every 28 pixels, centred on the screen, so 4 slots start at x 34;
    * only the first length entries that are not negative are filled.
    */
   private void drawAnswerSlots(Graphics ig, int[] answers, int length) {
      int x = (176 - answers.length * 28 >> 1) + 2;

      for(int i = 0; i < answers.length; ++i) {
         drawFramedRect(ig, x - 1, 28, 25, 25, 16777215, 16777215);
         if (i < length && answers[i] >= 0) {
            switch(this.difficulty) {
               case 0:
                  ig.setColor(sheetRandomMap[answers[i]]);
                  ig.fillRect(x - 1, 28, 25, 25);
                  break;
               case 1:
               case 3:
                  this.draw[answers[i]].draw(
                     ig,
                     x + 12 - (this.draw[answers[i]].width >> 1),
                     41 - (this.draw[answers[i]].height >> 1)
                  );
                  break;
               default:
                  break;
            }
         }

         x += 28;
      }
   }

   /**
    * Sets up one answer-typing round for puzzleType 2. expectedAnswer is set at the end, and
    * typedAnswer holds the typed value, MIN_VALUE while nothing has been typed.
    */
   private void initPuzzle() {
      // Clear the typed digits left from the previous round.
      this.resetAnswer();
      this.answerLimit = 100;
      this.lineColor = 0;
      this.values = new int[2];
      this.typedAnswer = Integer.MIN_VALUE;
      // Default operator pick; several variants overwrite targetValue.
      this.targetValue = GameCore.nextInt(4);
      this.position = -1;
      // The presentation step shortens by one frame per round; difficulty 12 sets its own.
      this.stepFrames = 20 - this.roundCount;
      switch(this.difficulty) {
         case 0:
            // Tier 0 leaves out division.
            if (GameCore.tier == 0) {
               this.targetValue = GameCore.nextInt(3);
            }

            switch(this.targetValue) {
               case 0:
                  this.values[0] = GameCore.nextInt(10 * (1 + GameCore.tier));
                  this.values[1] = GameCore.nextInt(10 * (1 + GameCore.tier));
                  break;
               case 1:
                  this.values[0] = GameCore.nextInt(20 * (1 + GameCore.tier));
                  this.values[1] = GameCore.nextInt(this.values[0] - 1);
                  break;
               case 2:
                  this.values[0] = GameCore.nextInt(10 * (1 + GameCore.tier));
                  this.values[1] = GameCore.nextInt(10);
                  // Tier 2 multiplication redraws the second factor while it is 0 or 1.
                  if (GameCore.tier == 2) {
                     while(this.values[1] == 0 || this.values[1] == 1) {
                        this.values[1] = GameCore.nextInt(10);
                     }
                  }
                  break;
               case 3:
                  // a division that comes out even, with a divisor other than 1 and the dividend
                  this.values[0] = 1;
                  this.values[1] = 1;

                  while(this.values[1] == 1 || this.values[1] == this.values[0]) {
                     this.values[0] = GameCore.nextInt(100 * (1 + GameCore.tier));
                     this.values[1] = GameCore.nextInt(100 * (1 + GameCore.tier)) + 1;

                     while(this.values[0] % this.values[1] != 0) {
                        this.values[1] = GameCore.nextInt(100 * (1 + GameCore.tier)) + 1;
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         case 2: {
            int symbolCount = 4;
            if (GameCore.tier == 0) {
               symbolCount = 3;
            }

            this.targetValue = GameCore.nextInt(symbolCount);
            // 16, 20 or 24 symbols by tier; the answer counts those equal to targetValue.
            this.values = new int[16 + GameCore.tier * 4];

            for(int i = 0; i < this.values.length; ++i) {
               this.values[i] = GameCore.nextInt(symbolCount);
            }
            break;
         }
         // Polygon counting: the answer is the corner count, redrawn while it equals last round's.
         case 3: {
            this.expectedAnswer = this.forceNumber;
            this.lineColor = 16770720;

            while(this.expectedAnswer == this.forceNumber) {
               this.expectedAnswer = 3 + GameCore.nextInt(4 * (GameCore.tier + 1));
               if (GameCore.tier == 2) {
                  this.expectedAnswer = 4 + GameCore.nextInt(7);
               }
            }

            int angleStep = 0;
            this.forceNumber = this.expectedAnswer;
            // Tier 2 scatters the corners at random, redrawing any corner within 10 pixels (2560
            // in fixed point) of an earlier one on both axes.
            if (GameCore.tier == 2) {
               this.values = new int[this.expectedAnswer * 2];

               for(int i = 0; i < this.values.length; i += 2) {
                  boolean tooClose = true;

                  while(tooClose) {
                     this.values[i] = GameCore.nextInt(this.mainWidth) << 8;
                     this.values[i + 1] = GameCore.nextInt(playHeight) << 8;
                     tooClose = false;

                     for(int j = 0; j < i; j += 2) {
                        if (i != j
                           && Math.abs(this.values[i] - this.values[j]) < 2560
                           && Math.abs(
                              this.values[i + 1]
                                 - this.values[j + 1]
                           )
                              < 2560) {
                           tooClose = true;
                        }
                     }
                  }
               }
            } else {
               // Other tiers walk a regular polygon: each edge is 100 pixels (25600) long and
               // turns angleStep degrees from the last, starting at the origin, so four corners
               // give (0,0), (0,100), (100,100) and (100,0).
               angleStep = 360 / this.expectedAnswer;
               int angle = 0;
               this.values = new int[this.expectedAnswer * 2];

               for(int i = 2; i < this.values.length; i += 2) {
                  int r_x = GameCore.fixedMul(25600, GameCore.sinFixed(angle));
                  int r_y = GameCore.fixedMul(25600, GameCore.cosFixed(angle));
                  this.values[i] = this.values[i - 2] + r_x;
                  this.values[i + 1] = this.values[i - 1] + r_y;
                  angle += angleStep;
               }
            }

            // Scales the shape into a 75-pixel box centred on the origin, so drawing only has to
            // offset it to the screen position.
            normalizePoints(this.values, 75);
            int angle = -90;
            // even polygons with many corners become stars by pulling every other corner inwards
            if (GameCore.tier < 2
               && this.expectedAnswer > 6
               && this.expectedAnswer % 2 == 0) {
               // Even-numbered corners move 20 pixels (5120) along the direction in angle, which
               // starts at -90 and turns by angleStep per corner.
               for(int i = 0; i < this.values.length; i += 2) {
                  int inset = 0;
                  if (i / 2 % 2 == 0) {
                     inset = -5120;
                  }

                  int m_r_x = GameCore.fixedMul(inset, GameCore.sinFixed(angle));
                  int m_r_y = GameCore.fixedMul(inset, GameCore.cosFixed(angle));
                  this.values[i] += m_r_x;
                  this.values[i + 1] += m_r_y;
                  angle += angleStep;
               }
            }
            break;
         }
         // Next-term question: each term is prev + add + prev * mul; tier 0 uses add only, tiers 1
         // and 2 use mul only, so a term is prev * (1 + mul), and start 2 with mul 3 shows 2,8,32
         // and expects 128.
         case 7: {
            this.values = new int[1];
            int start = 0;
            int add = 0;
            int mul = 0;

            int key;
            // key starts equal to forceNumber, so parameters are drawn at least once and redrawn
            // while start + mul + add matches last round's sum.
            for(key = this.forceNumber; this.forceNumber == key; key = start + mul + add) {
               switch(GameCore.tier) {
                  case 0:
                     start = 1 + GameCore.nextInt(2);
                     add = 1 + GameCore.nextInt(10);
                     break;
                  case 1:
                     start = 1 + GameCore.nextInt(5);
                     mul = 2 + GameCore.nextInt(3);
                     break;
                  case 2:
                     start = 3 + GameCore.nextInt(4);
                     mul = 3 + GameCore.nextInt(4);
                     break;
                  default:
                     break;
               }
            }

            this.forceNumber = key;
            this.sequence = new int[3];
            this.sequence[0] = start;
            this.topic = new StringBuffer()
               .append("")
               .append(start)
               .toString();

            for(int i = 1; i < 3; ++i) {
               this.sequence[i] = this.sequence[i - 1] + add
                  + this.sequence[i - 1] * mul;
               this.topic = new StringBuffer()
                  .append(this.topic)
                  .append(",")
                  .append(this.sequence[i])
                  .toString();
            }

            this.values[0] = this.sequence[2] + add + this.sequence[2] * mul;
            break;
         }
         // Moving numbers: 3 to 6 numbers plus three per tier, each a six-int record of digit, x,
         // y, x speed, y speed and blink period; the answer sums the digits of the ones that move.
         case 9: {
            this.targetValue = 3 + GameCore.nextInt(4) + GameCore.tier * 3;
            this.values = new int[this.targetValue * 6];
            int movingCount = 0;
            int speed = 3 + GameCore.tier;
            switch(GameCore.tier) {
               case 0:
                  movingCount = Math.min(3, this.roundCount + 1) + GameCore.nextInt(2);
                  break;
               case 1:
                  movingCount = Math.min(4, this.roundCount + 1) + GameCore.nextInt(3);
                  break;
               case 2:
                  movingCount = Math.min(5, this.roundCount + 1) + GameCore.nextInt(3);
                  break;
               default:
                  break;
            }

            // The first movingCount records get a speed, redrawn while both components are 0.
            for(int i = 0; i < this.values.length; i += 6) {
               this.values[i] = GameCore.nextInt(10);
               this.values[i + 1] = GameCore.nextInt(this.mainWidth - this.mainWidth / 3);
               this.values[i + 2] = GameCore.nextInt(this.mainHeight - 56 - TextRenderer.lineHeight[3]);
               if (movingCount > 0) {
                  --movingCount;

                  while(Math.abs(this.values[i + 3]) < 1 && Math.abs(this.values[i + 4]) < 1) {
                     this.values[i + 3] = GameCore.randomSigned(speed);
                     this.values[i + 4] = GameCore.randomSigned(speed);
                  }
               } else {
                  this.values[i + 3] = 0;
                  this.values[i + 4] = 0;
                  // On tier 2 about one still number in three blinks, with a period of 12 give or
                  // take 6.
                  if (this.difficulty == 9
                     && GameCore.nextInt(3) == 0
                     && GameCore.tier == 2) {
                     this.values[i + 5] = 12 + GameCore.randomSigned(6);
                  }
               }
            }

            // Where a number shares an x or a y with the next, the earlier one moves 5 pixels
            // right and down so they do not line up exactly.
            for(int i = 6; i < this.values.length; i += 6) {
               if (this.values[i - 6 + 1] == this.values[i + 1]
                  || this.values[i - 6 + 2]
                     == this.values[i + 2]) {
                  this.values[i - 6 + 1] += 5;
                  this.values[i - 6 + 2] += 5;
               }
            }
            break;
         }
         // Ball race: count is 2 at tier 0 round 0 and grows with rounds up to 5, or 9 on tier 2;
         // records hold label, x and y in fixed point, speed cap, vertical speed and sideways
         // drift, and the answer is the label with the highest cap, or the lowest when
         // speedQuestion is 1.
         case 10: {
            int count = Math.min(Math.min(9, (GameCore.tier / 2 + 1) * 5), 2 + Math.max(0, this.roundCount - 1 + GameCore.tier));
            this.values = new int[count * 6];
            this.speedQuestion = 0;
            if (GameCore.tier == 2 || GameCore.tier == 1) {
               this.speedQuestion = GameCore.nextInt(2);
            }

            this.floorY = 100;

            // Redraws the whole set until every pair of caps differs by at least 64, a quarter
            // pixel per step, so the fastest and slowest are clear; the fresh all-zero array fails
            // this, so it runs at least once.
            while(!this.checkCollision(this.values, 64)) {
               this.values = new int[count * 6];
               int max = 0;
               int min = Integer.MAX_VALUE;

               for(int i = 0; i < this.values.length; i += 6) {
                  int ix = i / 6;
                  this.values[i] = i / 6 + 1;
                  int ballWidth = this.draw[0].width;
                  // Balls sit in evenly spaced columns across the width less one ball at each
                  // side; count is at least 2, so count - 1 is never 0.
                  this.values[i + 1] = ix * ((this.mainWidth - (ballWidth << 1)) / (count - 1))
                        - (this.draw[0].width >> 1)
                        + ballWidth << 8;
                  this.values[i + 2] = GameCore.nextInt(this.floorY << 8) / 2;
                  // Caps from 1024 to 2303 mean 4 to about 9 pixels per step.
                  this.values[i + 3] = 1024 + GameCore.nextInt(1280);
                  if (this.speedQuestion == 0) {
                     if (max < this.values[i + 3]) {
                        max = this.values[i + 3];
                        this.targetValue = ix + 1;
                     }
                  } else if (min > this.values[i + 3]) {
                     min = this.values[i + 3];
                     this.targetValue = ix + 1;
                  }

                  // Sideways drift from tier 1 on, or after round 6.
                  if (GameCore.tier > 0 || this.roundCount > 6) {
                     this.values[i + 5] = GameCore.randomSigned(3) << 8;
                  }
               }
            }

            // Fifty steps of motion before the round, so the balls start mid-bounce.
            for(int i = 0; i < 50; ++i) {
               this.moveBalls();
            }
            break;
         }
         // Two clocks: the first shows an hour from 1 to 6 and the second a later hour; the answer
         // is the difference, from 1 up to 3, 8 or 11 by tier.
         case 11: {
            this.values = new int[2];
            this.values[0] = 1 + GameCore.nextInt(6);
            int range = 0;
            switch(GameCore.tier) {
               case 0:
                  range = 3;
                  break;
               case 1:
                  range = 8;
                  break;
               case 2:
                  range = 11;
                  break;
               default:
                  break;
            }

            this.values[1] = this.values[0] + 1 + GameCore.nextInt(range);
            break;
         }
         // Pieces question: step 0 adds 1 to 3 pieces, each later step removes from 1 up to the
         // current count or adds 1 to 3, and targetValue tracks the running count, which is the
         // answer; with fewer than two pieces a step is always an addition.
         case 12: {
            this.position = 0;
            // Step length is 20 less the round (up to 10) plus 3 for each tier below 3, at least
            // 15; tier 2 at round 0 gives 23.
            this.stepFrames = 20 - Math.min(10, this.roundCount) + (3 - GameCore.tier) * 3;
            this.stepFrames = Math.max(this.stepFrames, 15);
            int length = GameCore.tier + Math.min(2, this.roundCount) + GameCore.nextInt((GameCore.tier + 1) * 2);
            if (GameCore.tier == 0 && this.roundCount > 3) {
               ++length;
            }

            // Between 1 and 7 steps.
            this.sequence = new int[Math.max(1, Math.min(7, length))];
            this.list = new int[this.sequence.length];
            this.values = new int[this.sequence.length];
            this.targetValue = 1 + GameCore.nextInt(3);
            this.sequence[0] = 1;
            this.list[0] = this.targetValue;

            for(int i = 1; i < this.sequence.length; ++i) {
               this.sequence[i] = GameCore.nextInt(2);
               if (this.targetValue < 2) {
                  this.sequence[i] = 1;
               }

               switch(this.sequence[i]) {
                  case 0:
                     this.list[i] = 1 + GameCore.nextInt(this.targetValue);
                     this.targetValue -= this.list[i];
                     break;
                  case 1:
                     this.list[i] = 1 + GameCore.nextInt(3);
                     this.targetValue += this.list[i];
                     break;
                  default:
                     break;
               }
            }
            break;
         }
         case 14: {
            int chosen = 0;
            this.targetValue = 1;

            // regenerate while the ladder leads straight down from the chosen start
            while(chosen == this.targetValue - 1) {
               // A 17 by 10 grid with 3 or more vertical lines spaced evenly; 4 lines get spacing
               // 5, at columns 0, 5, 10 and 15.
               this.gridCols = 17;
               this.gridRows = 10;
               int lines = Math.max(3, (1 + GameCore.tier) * 2 + GameCore.nextInt(4));
               this.board = new int[this.gridCols * this.gridRows];
               int v = 0;
               int[] cells = new int[lines];
               int spacing = this.gridCols / (lines - 1);

               for(int i = 0; i < lines; ++i) {
                  for(int j = 0; j < this.gridRows; ++j) {
                     this.board[v + j * this.gridCols] = 1;
                  }

                  cells[i] = v;
                  v += spacing;
               }

               // Extra rungs beyond one per line grow with tier and round.
               int extra = 2 * GameCore.tier;
               switch(GameCore.tier) {
                  case 0:
                     extra += this.roundCount / 5;
                     break;
                  case 1:
                     extra += 5;
                     extra += this.roundCount / 2;
                     break;
                  case 2:
                     extra += 6;
                     extra += this.roundCount;
                     break;
                  default:
                     break;
               }

               int rungCount = lines + GameCore.nextInt(extra);

               for(int j = 0; j < rungCount; ++j) {
                  // A rung starts on any line but the last and spans to the next, on a row between
                  // the first and last; it is retried if a rung already ends at this line on that
                  // row or starts at the next line there, so no two rungs meet at one point.
                  int column = cells[GameCore.nextInt(cells.length - 1)];
                  int row = 1 + GameCore.nextInt(this.gridRows - 2);
                  boolean leftTaken = false;
                  if (column > 0) {
                     leftTaken = (this.board[column - 1 + row * this.gridCols] & 2) != 0;
                  }

                  boolean rightTaken = (this.board[column + spacing + row * this.gridCols] & 2) != 0;
                  if (!leftTaken && !rightTaken) {
                     for(int k = 0; k < spacing; ++k) {
                        this.board[column + k + row * this.gridCols] |= 2;
                     }
                  } else {
                     --j;
                  }
               }

               chosen = GameCore.nextInt(cells.length);
               this.cursorCol = cells[chosen];
               this.cursorRow = 0;
               // dryRun makes moveCursor walk without marking the board. This finds the end line
               // without lighting the path that the result phase reveals later.
               this.dryRun = true;

               while(this.cursorRow < this.gridRows - 1) {
                  this.moveCursor();
               }

               this.dryRun = false;

               // Line positions map to 1-based labels, matching the numbers drawn under the lines.
               for(int i = 0; i < cells.length; ++i) {
                  if (this.cursorCol == cells[i]) {
                     this.targetValue = i + 1;
                  }
               }

               this.cursorRow = 0;
               this.cursorCol = cells[chosen];
               // The visible walk in the result flash starts from the top again with no previous
               // step.
               lastStep = -1;
            }
            break;
         }
         default:
            break;
      }

      // Must come last: it reads the values the variant just generated.
      this.expectedAnswer = this.computeResult();
   }

   /**
    * True when every pair of balls has speed caps at least v apart; the caps are read from values.
    */
   private boolean checkCollision(int[] balls, int v) {
      boolean flag = true;

      for(int i = 0; i < balls.length; i += 6) {
         for(int j = 0; j < balls.length; j += 6) {
            if (i != j
               && Math.abs(this.values[i + 3] - this.values[j + 3])
                  < v) {
               flag = false;
            }
         }
      }

      return flag;
   }

   /**
    * Derives the expected answer from the generated data; variants without a case expect 0.
    */
   private int computeResult() {
      switch(this.difficulty) {
         case 0:
            switch(this.targetValue) {
               case 0:
                  return this.values[0] + this.values[1];
               case 1:
                  return this.values[0] - this.values[1];
               case 2:
                  return this.values[0] * this.values[1];
               case 3:
                  return this.values[0] / this.values[1];
               default:
                  return 0;
            }
         case 2: {
            int r = 0;

            for(int i = 0; i < this.values.length; ++i) {
               if (this.values[i] == this.targetValue) {
                  ++r;
               }
            }

            return r;
         }
         case 3:
            return this.values.length >> 1;
         case 7:
            return this.values[0];
         case 9: {
            int r = 0;

            for(int i = 0; i < this.values.length; i += 6) {
               if (this.values[i + 3] != 0 || this.values[i + 4] != 0) {
                  r += this.values[i];
               }
            }

            return r;
         }
         case 10:
         case 12:
         case 14:
            return this.targetValue;
         case 11:
            return this.values[1] - this.values[0];
         default:
            return 0;
      }
   }

   private boolean isSolved() {
      return this.expectedAnswer == this.typedAnswer;
   }

   /**
    * Per ball: the fall speed grows by 128 each step up to the ball's cap, and reverses at the
    * floor at floorY. Sideways motion bounces between the left edge and the width less one ball.
    */
   private void moveBalls() {
      for(int i = 0; i < this.values.length; i += 6) {
         // Position moves before speed; min caps only downward speed, so after a bounce the ball
         // rises at full speed and slows by 128 per step.
         this.values[i + 2] += this.values[i + 4];
         this.values[i + 4] += 128;
         this.values[i + 4] = Math.min(
            this.values[i + 3], this.values[i + 4]
         );
         if (this.values[i + 2] >= this.floorY << 8) {
            this.values[i + 2] = this.floorY << 8;
            this.values[i + 4] = -this.values[i + 4];
         }

         this.values[i + 1] += this.values[i + 5];
         if (this.values[i + 1]
            >= this.mainWidth
                  - this.draw[0].width
                     << 8) {
            this.values[i + 1] =
               this.mainWidth
                  - this.draw[0].width
                     << 8;
            this.values[i + 5] = -this.values[i + 5];
         } else if (this.values[i + 1] < 0) {
            this.values[i + 1] = 0;
            this.values[i + 5] = -this.values[i + 5];
         }
      }
   }

   /**
    * One step of the ladder walk. It prefers right, then left, then down, and never reverses the
    * last sideways step. When dryRun is off, it marks the cells it passes so the path can be lit.
    */
   private void moveCursor() {
      boolean checkH = false;
      if (this.cursorCol < this.gridCols - 1
         && this.board[this.cursorCol + 1 + this.cursorRow * this.gridCols]
            != 0
         && lastStep != 0) {
         lastStep = 2;
         this.cursorCol++;
         checkH = true;
      }

      if (this.cursorCol > 0
         && !checkH
         && this.board[this.cursorCol - 1 + this.cursorRow * this.gridCols]
            != 0
         && lastStep != 2) {
         lastStep = 0;
         this.cursorCol--;
         checkH = true;
      }

      if (this.cursorRow < this.gridRows - 1
         && !checkH
         && this.board[this.cursorCol
               + (this.cursorRow + 1) * this.gridCols]
            != 0) {
         lastStep = 3;
         this.cursorRow++;
         checkH = true;
      }

      // A down step lights the line cell it enters and a sideways step lights its rung cell; a
      // down step onto a cell where a rung starts lights it too, because that rung's segment is
      // drawn from that cell.
      if (!this.dryRun && checkH) {
         if (lastStep == 3) {
            this.board[this.cursorCol + this.cursorRow * this.gridCols] |= 8;
         }

         if (lastStep != 3
            || (this.board[this.cursorCol + this.cursorRow * this.gridCols] & 2)
               != 0) {
            this.board[this.cursorCol + this.cursorRow * this.gridCols] |= 4;
         }
      }
   }

   /**
    * Typed-answer rounds: difficulty 12 plays its presentation, the others open input at once;
    * input animates the variant and judges the digits on each update.
    */
   private void updateRound() {
      switch(this.phase) {
         case 0:
            switch(this.difficulty) {
               case 12:
                  this.advanceTimer();
                  return;
               default:
                  this.phase = 1;
                  return;
            }
         case 1: {
            ++this.phaseTick;
            if (this.difficulty == 10) {
               this.moveBalls();
            } else if (this.difficulty == 3) {
               // The polygon spin speeds up with rounds, up to 15 degrees per update.
               this.rotateAngle += Math.min(15, this.roundCount);
            } else if (this.difficulty == 11) {
               // Both dials share rotateAngle, so turning them keeps the hour difference.
               ++this.rotateAngle;
            } else if (this.difficulty == 9) {
               // Moving numbers bounce off the play area: the right bound leaves room for one
               // large digit, the bottom bound for one large line and the 56-pixel panel.
               for(int i = 0; i < this.values.length; i += 6) {
                  this.values[i + 1] += this.values[i + 3];
                  this.values[i + 2] += this.values[i + 4];
                  if (this.values[i + 1] < 0) {
                     this.values[i + 1] = 0;
                     this.values[i + 3] = -this.values[i + 3];
                  }

                  int maxX = this.mainWidth
                     - TextRenderer.stringWidth(
                        3, "8"
                     );
                  if (this.values[i + 1] >= maxX) {
                     this.values[i + 1] = maxX;
                     this.values[i + 3] = -this.values[i + 3];
                  }

                  if (this.values[i + 2] < 0) {
                     this.values[i + 2] = 0;
                     this.values[i + 4] = -this.values[i + 4];
                  }

                  int maxY =
                     this.mainHeight
                        - TextRenderer.lineHeight[3]
                        - 56;
                  if (this.values[i + 2] >= maxY) {
                     this.values[i + 2] = maxY;
                     this.values[i + 4] = -this.values[i + 4];
                  }
               }
            }

            // hasChanged is set when any typed digit differs from the answer's digit at the same
            // place.
            String answer =
               new StringBuffer()
                  .append(this.expectedAnswer)
                  .append("")
                  .toString();
            boolean hasChanged = false;
            if (this.inputString.length() > 0) {
               int len = answer.length();
               int minLen = Math.min(len, this.inputString.length());

               for(int i = 0; i < minLen; ++i) {
                  if (this.inputString.charAt(i) != answer.charAt(i)) {
                     hasChanged = true;
                  }
               }
            }

            if (this.isSolved()) {
               this.evaluateRound();
            } else if (hasChanged && this.phaseTick == 2) {
               // A wrong digit is judged two updates after it is typed: buildAnswer zeroes
               // phaseTick, and the digit joins inputString only on the following update.
               this.evaluateRound();
            } else {
               // Parse the digits; five of them always fit in an int.
               this.buildAnswer();
               if (this.inputString.length() > 0) {
                  this.typedAnswer =
                     Integer.parseInt(this.inputString);
               } else {
                  this.typedAnswer = Integer.MIN_VALUE;
               }
            }
            break;
         }
         // During the flash and the end banner the ladder walker advances one step per update,
         // lighting its path.
         case 2:
         case 5:
            if (this.difficulty == 14) {
               this.moveCursor();
            }
            break;
         default:
            break;
      }
   }

   /**
    * Rotates each fixed-point x,y pair in place by angle degrees; (100, 0) turned by 90 becomes
    * (0, -100).
    */
   private static void rotatePoints(int[] pts, int angle) {
      for(int i = 0; i < pts.length; i += 2) {
         int x = GameCore.fixedMul(pts[i], GameCore.cosFixed(angle))
            - GameCore.fixedMul(
               pts[i + 1], -GameCore.sinFixed(angle)
            );
         int y = GameCore.fixedMul(pts[i], -GameCore.sinFixed(angle))
            + GameCore.fixedMul(
               pts[i + 1], GameCore.cosFixed(angle)
            );
         pts[i] = x;
         pts[i + 1] = y;
      }
   }

   /**
    * Maps the points' bounding box onto a size by size square centred on the origin, each axis
    * scaled on its own and kept in fixed point; x from 0 to 100 pixels with size 75 becomes -37.5
    * to 37.5.
    */
   private static void normalizePoints(int[] pts, int size) {
      int minX = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxY = Integer.MIN_VALUE;

      for(int i = 0; i < pts.length; ++i) {
         if (i % 2 == 0) {
            minX = Math.min(minX, pts[i]);
            maxX = Math.max(maxX, pts[i]);
         } else {
            minY = Math.min(minY, pts[i]);
            maxY = Math.max(maxY, pts[i]);
         }
      }

      int width = maxX - minX;
      int height = maxY - minY;
      int scaled = size << 8;
      int normX = GameCore.fixedDiv(scaled, width);
      int normY = GameCore.fixedDiv(scaled, height);

      for(int i = 0; i < pts.length; ++i) {
         if (i % 2 == 0) {
            pts[i] -= minX;
            pts[i] = GameCore.fixedMul(pts[i], normX) - (scaled >> 1);
         } else {
            pts[i] -= minY;
            pts[i] = GameCore.fixedMul(pts[i], normY) - (scaled >> 1);
         }
      }
   }

   /**
    * Draws a closed polygon around (x, y) from a rotated copy, so the stored shape never gathers
    * rounding as rotateAngle grows: corner sprites, edges, a closing edge from the last corner to
    * the first, and a box on the corner whose x index equals highlight; position -1 gives -2,
    * which marks none.
    */
   private void drawPolyline(Graphics ig, int[] pts, int x, int y, int angle, int highlight) {
      int[] r_pts = new int[pts.length];

      for(int i = 0; i < r_pts.length; ++i) {
         r_pts[i] = pts[i];
      }

      if (angle != 0) {
         rotatePoints(r_pts, angle);
      }

      for(int i = 0; i < r_pts.length; ++i) {
         r_pts[i] >>= 8;
      }

      for(int i = 0; i < r_pts.length; i += 2) {
         if (this.draw != null) {
            int half = this.draw[0].width >> 1;
            this.draw[0].draw(
               ig, x + r_pts[i] - half, y + r_pts[i + 1] - half
            );
         }

         if (i > 0) {
            ig.drawLine(x + r_pts[i - 2], y + r_pts[i - 1], x + r_pts[i], y + r_pts[i + 1]);
         }

         if (i == highlight) {
            ig.drawRect(x + r_pts[i] - 2, y + r_pts[i + 1] - 2, 4, 4);
         }
      }

      int last = r_pts.length;
      ig.drawLine(x + r_pts[last - 2], y + r_pts[last - 1], x + r_pts[0], y + r_pts[1]);
   }

   /**
    * Lays values out in rows of columns cells, centred horizontally at 88 and vertically at
    * playCenterY, with 3-pixel gaps.
    */
   private void drawSlotGrid(Graphics ig, int columns, int pieceSize) {
      int half = pieceSize / 2;
      int length = this.values.length;
      int startX = 88 - ((pieceSize + 3) * (columns - 1) >> 1);
      int xPos = startX;
      int step = pieceSize + 3;
      // Rows are length / columns; 16 values in 4 columns make 4 rows of step pixels.
      int rows = length / columns;
      // The counting memory grid centres on the main sprite rather than the play area.
      if (this.difficulty == 3) {
         playCenterY = 12 + (this.mainHeight >> 1);
      }

      int yPos = playCenterY - (rows * step >> 1);

      for(int i = 0; i < length; i++) {
         // Coloured discs for most variants; difficulties 2 and 3 draw symbol frames.
         if (this.difficulty != 2 && this.difficulty != 3) {
            ig.setColor(sheetColors[this.values[i]]);
            ig.fillArc(
               xPos - half,
               yPos - half,
               pieceSize,
               pieceSize,
               0,
               360
            );
         } else {
            this.draw[this.values[i]].draw(
               ig,
               xPos - half,
               yPos
            );
         }

         xPos += pieceSize + 3;
         if ((i + 1) % columns == 0) {
            yPos += step;
            xPos = startX;
         }
      }
   }

   /**
    * Draws a clock: without a main sprite a face with 12 tick marks at radius 45.5 (11648), then a
    * hand straight up of half pointerLength and an hour hand of a third, turned 30 degrees per
    * hour and by rotateAngle; with size 90 they are 34 and 22 pixels.
    */
   private void drawDial(Graphics ig, int centerX, int centerY, int size, int hour) {
      centerX--;
      if (this.mainSprite == null) {
         ig.setColor(16777215);
         ig.fillArc(
            centerX - 46,
            centerY - 46,
            93,
            93,
            0,
            360
         );
         ig.setColor(8421504);
         ig.drawArc(
            centerX - 46,
            centerY - 46,
            93,
            93,
            0,
            360
         );
         ig.setColor(0);

         for(int i = 0; i < 12; ++i) {
            int tickAngle = i * 30;
            ig.fillRect(
               centerX + (GameCore.fixedMul(11648, GameCore.sinFixed(tickAngle)) >> 8) - 1,
               centerY + (GameCore.fixedMul(11648, GameCore.cosFixed(tickAngle)) >> 8) - 1,
               2,
               2
            );
         }
      }

      int angle = 180 - 30 * hour - this.rotateAngle;
      int pointerLength = size - size / 4;
      int handX = GameCore.fixedMul(
         GameCore.sinFixed(angle),
         pointerLength / 3 << 8
      ) >> 8;
      int handY = GameCore.fixedMul(
         GameCore.cosFixed(angle),
         pointerLength / 3 << 8
      ) >> 8;
      // shadow first, then the hands in black
      ig.setColor(12303291);
      ig.drawLine(
         centerX + 1, centerY - pointerLength / 2, centerX
            + 1, centerY
      );
      ig.drawLine(centerX, centerY + 1, centerX + handX, centerY + handY + 1);
      ig.drawLine(centerX + 1, centerY, centerX + handX + 1, centerY + handY);
      ig.setColor(0);
      ig.drawLine(
         centerX,
         centerY - pointerLength / 2,
         centerX,
         centerY
      );
      ig.drawLine(centerX, centerY, centerX + handX, centerY + handY);
   }

   /**
    * Draws maskSprite centred on the row at y 105 where the pieces slide.
    */
   private void drawHeader(Graphics g) {
      this.maskSprite.draw(g, (176 - this.maskSprite.width >> 1) - 1, 105);
   }

   private void drawRoundContent(Graphics ig) {
      switch(this.phase) {
         case 0:
            switch(this.difficulty) {
               // Presentation of one step: list[position] pieces slide across one half of the main
               // sprite.
               case 12: {
                  int startX = 88;
                  int distance = this.mainWidth >> 1;
                  int spriteIndex = 0;
                  switch(this.sequence[this.position]) {
                     // Removal: frame 1 starts just left of centre and slides right through the
                     // right half.
                     case 0:
                        startX = 88 - this.pieceSprites[0].width;
                        distance += this.pieceSprites[0].width;
                        spriteIndex = 1;
                        ig.setClip(
                           88,
                           12,
                           this.mainWidth >> 1,
                           this.mainHeight
                        );
                        break;
                     // Addition: frame 0 starts beyond the sprite's left edge and slides to the
                     // centre through the left half; with a 160-pixel sprite and three 10-pixel
                     // pieces x runs from -22 to 88 and is 33 halfway.
                     case 1: {
                        int left = 88 - distance;
                        int width = this.list[this.position] * this.pieceSprites[0].width;
                        distance += width;
                        startX = left - width;
                        ig.setClip(
                           176 - this.mainWidth >> 1,
                           12,
                           this.mainWidth >> 1,
                           this.mainHeight
                        );
                        break;
                     }
                     default:
                        break;
                  }

                  // Slides the pieces distance px in stepFrames frames: phaseTick / stepFrames of the
                  // way. The clip hides them outside the half of the screen they move through.
                  int x =
                     startX
                        + (GameCore.fixedMul(
                              distance << 8,
                              GameCore.fixedDiv(
                                 this.phaseTick << 8,
                                 this.stepFrames << 8
                              )
                           )
                           >> 8);

                  for(int j = 0; j < this.list[this.position]; ++j) {
                     this.pieceSprites[spriteIndex].draw(ig, x, 105);
                     x += this.pieceSprites[spriteIndex].width;
                  }

                  ig.setClip(0, 0, 176, 208);
                  this.drawHeader(ig);
                  break;
               }
               default:
                  break;
            }
            return;
         case 1:
         case 2:
         case 5:
            switch(this.difficulty) {
               // Equation line: first operand, operator, second operand, then = and the typed
               // digits.
               case 0:
                  TextRenderer.drawText(
                     3, ig, new StringBuffer()
                        .append(this.values[0])
                        .append("")
                        .append(operators[this.targetValue])
                        .append("")
                        .append(this.values[1])
                        .append("=")
                        .append(this.inputString)
                        .toString(), 88, 68, 3
                  );
                  return;
               case 2: {
                  int TILE_W = this.draw[0].width;
                  this.drawSlotGrid(ig, 4 + GameCore.tier, TILE_W);
                  String seg = GameCore.messages[211];
                  int w_seg = TextRenderer.stringWidth(0, seg);
                  int w_item = this.symbolSprites[this.targetValue].width;
                  // s_x centres the whole line: caption, symbol sprite and " = ?".
                  int s_x = 176 - w_item - w_seg - TextRenderer.stringWidth(0, " = ?") >> 1;
                  TextRenderer.drawText(
                     0, ig, seg, s_x, 178, 6
                  );
                  int itemX = s_x + w_seg;
                  this.symbolSprites[this.targetValue].draw(
                     ig, itemX, 178 - (this.symbolSprites[this.targetValue].height >> 1) + 0
                  );
                  int answerX = itemX + w_item;
                  String str = "?";
                  if (this.inputString.length() > 0) {
                     str = this.inputString;
                  }

                  TextRenderer.drawText(
                     0, ig, new StringBuffer().append(" = ").append(str).toString(), answerX, 178, 6
                  );
                  return;
               }
               case 3: {
                  ig.setColor(this.lineColor);
                  this.drawPolyline(ig, this.values, 88, playCenterY, this.rotateAngle, this.position * 2);
                  this.drawPrompt(ig, GameCore.messages[204], this.inputString);
                  return;
               }
               case 7: {
                  String typed = this.inputString;
                  if (this.inputString.length() == 0) {
                     typed = "?";
                  }

                  TextRenderer.drawText(
                     3, ig, new StringBuffer()
                        .append(this.topic)
                        .append(",")
                        .append(typed)
                        .toString(), 88, 68, 3
                  );
                  return;
               }
               case 9:
               case 10: {
                  // Balls are drawn 12 + (119 - floorY) pixels down, 31 for floorY 100, with each
                  // label centred on its ball; still numbers that have a blink period show only in
                  // the upper half of each period.
                  int offsetY = 12;
                  int offsetX = 176 - this.mainWidth >> 1;
                  if (this.difficulty == 10) {
                     offsetY = 12 + (119 - this.floorY);
                  }

                  for(int i = 0; i < this.values.length; i += 6) {
                     int num = this.values[i];
                     int num_x = this.values[i + 1];
                     int num_y = this.values[i + 2];
                     if (this.difficulty == 10) {
                        // The *100/100 and floorY - floorY*100/100 terms leave the values unchanged.
                        // Label positions follow from the fixed-point y and the floor offset.
                        int scaledY = num_y * 100 / 100;
                        int baseY = scaledY >> 8;
                        int drawY = baseY + (this.floorY - this.floorY * 100 / 100);
                        int drawX = num_x >> 8;
                        int ballHeight = this.draw[0].height;
                        int halfBall = ballHeight >> 1;
                        this.draw[num % this.draw.length].draw(
                           ig,
                           offsetX + drawX,
                           offsetY + drawY - ballHeight
                        );
                        TextRenderer.drawText(
                           4, ig, new StringBuffer()
                              .append("")
                              .append(num)
                              .toString(), offsetX
                           + drawX
                           + halfBall, offsetY
                           + drawY
                           - halfBall, 3
                        );
                     } else if (this.values[i + 5] == 0 || this.frameCount
                           % this.values[i + 5]
                           > this.values[i + 5]
                              >> 1) {
                        TextRenderer.drawText(
                           3, ig, new StringBuffer()
                              .append("")
                              .append(num)
                              .toString(), offsetX
                           + num_x, offsetY
                           + num_y, 20
                        );
                     }
                  }

                  if (this.difficulty == 9) {
                     this.drawPrompt(ig, GameCore.messages[206], this.inputString);
                     return;
                  }

                  if (this.difficulty == 10) {
                     if (this.speedQuestion == 0) {
                        this.drawPrompt(
                           ig,
                           GameCore.messages[209],
                           this.inputString
                        );
                        return;
                     }

                     this.drawPrompt(
                        ig,
                        GameCore.messages[210],
                        this.inputString
                     );
                     return;
                  }
                  return;
               }
               case 11: {
                  this.drawDial(ig, 45, playCenterY - 15, 90, this.values[0]);
                  this.drawDial(ig, 131, playCenterY + 11, 90, this.values[1]);
                  this.drawPrompt(
                     ig, GameCore.messages[202], this.inputString
                  );
                  return;
               }
               case 12:
                  this.drawHeader(ig);
                  this.drawPrompt(ig, GameCore.messages[203], this.inputString);
                  return;
               case 14: {
                  // Ladder drawing: cells are (mainWidth - 20) / 17 wide and (mainHeight - 86) /
                  // 10 high, lit bits 8 and 4 show only during the flash and the banner, and each
                  // line is labelled 1, 2 and so on under its last row, left to right.
                  int width = this.mainWidth - 20;
                  int cellWidth = width / this.gridCols;
                  int startX = (176 - cellWidth * this.gridCols >> 1) + 5;
                  int x = startX;
                  int y = 22;
                  int height = this.mainHeight - 66 - 20;
                  int cellHeight = height / this.gridRows;
                  int label = 0;

                  for(int row = 0; row < this.gridRows; ++row) {
                     for(int col = 0; col < this.gridCols; ++col) {
                        if ((this.board[col + row * this.gridCols] & 1) != 0) {
                           ig.setColor(11457741);
                           if ((this.phase == 2 || this.phase == 5) && (this.board[col + row * this.gridCols] & 8) != 0) {
                              ig.setColor(16773632);
                           }

                           ig.drawLine(x, y, x, y + cellHeight);
                           if (row == this.gridRows - 1) {
                              ++label;
                              TextRenderer.drawText(2, ig, new StringBuffer().append("").append(label).toString(), x,
                                 y + cellHeight + 3, 17);
                           }
                        }

                        if ((this.board[col + row * this.gridCols] & 2) != 0) {
                           ig.setColor(11457741);
                           if ((this.phase == 2 || this.phase == 5) && (this.board[col + row * this.gridCols] & 4) != 0) {
                              ig.setColor(16773632);
                           }

                           ig.drawLine(x, y + cellHeight, x + cellWidth, y + cellHeight);
                        }

                        if (col == this.cursorCol && row == this.cursorRow) {
                           this.draw[0].draw(ig, x - (this.draw[0].width >> 1), y);
                        }

                        x += cellWidth;
                     }

                     y += cellHeight;
                     x = startX;
                  }

                  this.drawPrompt(ig, GameCore.messages[205], this.inputString);
                  return;
               }
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Draws the label followed by the typed digits, or by ? when none, centred at y 178.
    */
   private static void drawPrompt(Graphics ig, String label, String typed) {
      String text;
      if (typed.length() == 0) {
         text = new StringBuffer()
            .append(label)
            .append("?")
            .toString();
      } else {
         text = new StringBuffer()
            .append(label)
            .append(typed)
            .toString();
      }

      TextRenderer.drawText(0, ig, text, 88, 178, 3);
   }

   /**
    * True when every entry equals the first.
    */
   private static boolean isEqual(int[] nums) {
      boolean flag = true;
      int first = nums[0];

      for(int i = 0; i < nums.length; ++i) {
         if (nums[i] != first) {
            flag = false;
         }
      }

      return flag;
   }

   /**
    * Sets up one grid round for puzzleType 3. In general, board holds the target or the hidden
    * contents, and playerGrid holds what the player sees and changes. The cursor is at cursorCol,
    * cursorRow.
    */
   private void initBoard() {
      this.phaseTick = 0;
      this.position = 0;
      this.cursorCol = 0;
      this.rotateAngle = 0;
      this.cursorRow = 0;
      // Default grid grows one size every three rounds from 3 by 3; most variants set their own
      // size.
      this.gridCols = 3 + this.roundCount / 3;
      this.gridRows = this.gridCols;
      this.board = new int[this.gridCols * this.gridCols];
      this.playerGrid = new int[this.board.length];
      switch(this.difficulty) {
         // Pattern memory: up to c random cells lit, fewer when draws repeat and never the whole
         // grid; shown in phase 0, then rebuilt by the player.
         case 0: {
            this.gridCols = 3 + GameCore.tier;
            this.gridRows = this.gridCols;
            this.board = new int[this.gridCols * this.gridCols];
            this.playerGrid = new int[this.board.length];
            int c = Math.min(
               this.board.length - 1,
               1 + this.roundCount * (GameCore.tier + 1)
            );

            for(int i = 0; i < c; ++i) {
               this.board[GameCore.nextInt(this.board.length)] = 1;
            }
            break;
         }
         // Sliding picture: tiles 0 to n-2 in order with -1 as the gap in the last cell; the
         // cursor follows the gap.
         case 1: {
            this.gridCols = 3 + GameCore.tier;
            this.gridRows = this.gridCols;
            this.board = new int[this.gridCols * this.gridCols];
            this.playerGrid = new int[this.board.length];
            int finalPlace = this.playerGrid.length - 1;

            // shuffle by random slides from the solved state until it differs from it
            while(this.isComplete()) {
               for(int i = 0; i < this.playerGrid.length; ++i) {
                  this.board[i] = i;
                  this.playerGrid[i] = i;
               }

               this.playerGrid[finalPlace] = -1;
               this.board[finalPlace] = -1;
               int tileMoves = 0;
               switch(GameCore.tier) {
                  case 0:
                     tileMoves = Math.min(13, 4 + this.roundCount);
                     break;
                  case 1:
                     tileMoves = Math.min(25, 6 + this.roundCount * 2);
                     break;
                  case 2:
                     tileMoves = Math.min(30, 8 + this.roundCount * 2);
                     break;
                  default:
                     break;
               }

               GameCore.nextInt(4);
               int lastDirection = -1;
               this.cursorCol = finalPlace % this.gridCols;
               this.cursorRow = finalPlace / this.gridCols;

               // Random gap moves, each redrawn if it would undo the previous one; tier 0 makes 4
               // to 13 moves.
               for(int m = 0; m < tileMoves; ++m) {
                  int direction;
                  for(direction = GameCore.nextInt(4); isOppositeDirection(lastDirection, direction); direction = GameCore.nextInt(4)) {
                  }

                  this.moveTile(direction);
                  lastDirection = direction;
               }
            }
            break;
         }
         // Pairs: 2, 4 or 6 symbols placed twice... on 3, 4 or 5 square grids with 4, 8 or 12
         // symbols placed twice each; symbols are i modulo 8, so on tier 2 faces 0 to 3 appear
         // four times and any two equal faces match.
         case 2: {
            int[] sizes = new int[]{3, 4, 5};
            int[] symbolCounts = new int[]{4, 8, 12};
            int[] symbols = new int[symbolCounts[GameCore.tier]];

            for(int i = 0; i < symbols.length; ++i) {
               symbols[i] = i % 8;
            }

            this.gridCols = sizes[GameCore.tier];
            this.gridRows = this.gridCols;
            this.board = new int[this.gridCols * this.gridCols];
            this.playerGrid = new int[this.board.length];
            this.cellStates = new int[this.board.length];

            for(int i = 0; i < this.board.length; ++i) {
               this.board[i] = -1;
               this.playerGrid[i] = -1;
            }

            // every symbol goes on two free cells; the centre cell of odd grids stays empty
            for(int i = 0; i < symbols.length; ++i) {
               int symbol = symbols[i];
               int remaining = 2;

               while(remaining > 0) {
                  int place = GameCore.nextInt(this.board.length);
                  System.out.println(new StringBuffer().append("placePosition: ").append(place).toString());
                  if (place == 4 && GameCore.tier == 0 || place == 12 && GameCore.tier == 2 || this.board[place] != -1) {
                     continue;
                  }

                  this.board[place] = symbol;
                  remaining--;
               }
            }
            return;
         }
         // Lights grid: the target is all 1; roundCount + 1 random presses scramble playerGrid,
         // repeated while it is uniform, as when two presses on one cell cancel.
         case 3:
            for(int i = 0; i < this.playerGrid.length; ++i) {
               this.playerGrid[i] = 1;
               this.board[i] = 1;
            }

            while(isEqual(this.playerGrid)) {
               for(int i = 0; i < this.roundCount + 1; ++i) {
                  this.toggleNeighbors(
                     this.playerGrid,
                     GameCore.nextInt(this.gridCols),
                     GameCore.nextInt(this.gridCols)
                  );
               }
            }
            break;
         case 4: {
            this.gridCols = 9;
            this.gridRows = this.gridCols;
            this.board = new int[this.gridCols * this.gridCols];
            this.playerGrid = new int[this.board.length];
            this.cellStates = new int[this.board.length];
            // One of 50 stored puzzles.
            int resourceId = 65653 + GameCore.nextInt(50);
            byte[] temp = ResourceLoader.loadResource(resourceId);
            int hidden = 0;

            // low four bits hold the digit, the top bit marks a given cell
            for(int i = 0; i < 81; ++i) {
               int digit = temp[i] & 0xf;
               int given = (temp[i] & 0xff) >> 7;
               this.board[i] = digit;
               if (given == 1) {
                  this.playerGrid[i] = digit;
                  this.cellStates[i] = 2;
               } else {
                  ++hidden;
                  this.playerGrid[i] = -1;
               }
            }

            // Random blank cells are filled in until at most maxHidden remain; tier 0 at round 0
            // leaves 3.
            int maxHidden = 10;
            if (!ADVENTURE_MODE) {
               switch(GameCore.tier) {
                  case 0:
                     maxHidden = 3 + Math.min(4, this.roundCount / 3);
                     break;
                  case 1:
                     maxHidden = 5 + Math.min(5, this.roundCount / 2);
                     break;
                  case 2:
                     maxHidden = 7 + Math.min(7, this.roundCount);
                     break;
                  default:
                     break;
               }
            } else {
               switch(GameCore.tier) {
                  case 0:
                     maxHidden = 15;
                     break;
                  case 1:
                     maxHidden = 30;
                     break;
                  default:
                     break;
               }
            }

            // Adventure tier 2 keeps every stored blank.
            if (GameCore.tier == 2 && ADVENTURE_MODE) {
               break;
            }

            while(hidden > maxHidden) {
               int index = GameCore.nextInt(this.playerGrid.length);
               if (this.playerGrid[index] == -1) {
                  this.cellStates[index] = 2;
                  this.playerGrid[index] = this.board[index];
               }

               hidden = 0;

               for(int i = 0; i < this.playerGrid.length; ++i) {
                  if (this.playerGrid[i] == -1) {
                     ++hidden;
                  }
               }
            }
            break;
         }
         // Sum puzzle: tier 0 picks among the first 15 grids, tier 1 the next 15, tier 2 the last
         // 10; bytes 0 and 1 give width and height, then one byte per cell, 0 for a blocked cell
         // and otherwise the solution digit.
         case 5: {
            int[] counts = new int[]{15, 15, 10};
            int[] offsets = new int[]{0, 15, 30};
            byte[] temp =
               ResourceLoader.loadResource(65613 + (offsets[GameCore.tier] + GameCore.nextInt(counts[GameCore.tier])));
            this.gridCols = temp[0];
            this.gridRows = temp[1];
            this.board = new int[this.gridCols * this.gridRows];
            this.playerGrid = new int[this.board.length];
            this.cellStates = new int[this.board.length];
            acrossSums = new int[this.board.length];
            downSums = new int[this.board.length];

            for(int i = 0; i < this.board.length; ++i) {
               if (temp[i + 2] == 0) {
                  this.cellStates[i] = 2;
               } else {
                  this.board[i] = temp[i + 2];
               }
            }

            // each blocked cell gets the sum of the run to its right and of the run below it
            int curr = 0;

            // Rows are scanned right to left, so in a row 0,3,5,0,2 the last blocked cell gets 2
            // and the first gets 8; each row end resets the sum.
            for(int row = 0; row < this.gridRows; ++row) {
               for(int i = this.gridCols - 1; i > -1; --i) {
                  int index = i + row * this.gridCols;
                  int num;
                  if ((num = this.board[index]) == 0) {
                     if (curr != 0) {
                        acrossSums[index] = curr;
                     }

                     curr = 0;
                  } else {
                     curr += num;
                  }
               }

               curr = 0;
            }

            int columnSum = 0;

            for(int col = 0; col < this.gridCols; ++col) {
               for(int i = this.gridRows - 1; i > -1; --i) {
                  int index = col + i * this.gridCols;
                  int num;
                  if ((num = this.board[index]) == 0) {
                     if (columnSum != 0) {
                        downSums[index] = columnSum;
                     }

                     columnSum = 0;
                  } else {
                     columnSum += num;
                  }
               }

               columnSum = 0;
            }
            return;
         }
         default:
            break;
      }
   }

   /**
    * Directions 0 and 2 oppose each other, as do 1 and 3; -1 opposes none.
    */
   private static boolean isOppositeDirection(int last, int dir) {
      if (last == 0 && dir == 2) {
         return true;
      } else if (last == 2 && dir == 0) {
         return true;
      } else if (last == 1 && dir == 3) {
         return true;
      } else {
         return last == 3 && dir == 1;
      }
   }

   /**
    * Checks every clue: its run to the right or below must have no empty cell, add up to the clue
    * and repeat no digit; the player's digits need not equal the stored solution.
    */
   private boolean isValidGrid() {
      for(int x = 0; x < this.gridCols; ++x) {
         for(int y = 0; y < this.gridRows; ++y) {
            int index = x + y * this.gridCols;
            if (acrossSums[index] > 0) {
               int[] rnums = new int[11];
               int r = acrossSums[index];
               int i = 1;

               while(true) {
                  int cell = x + i + y * this.gridCols;
                  if (x + i == this.gridCols || this.cellStates[cell] == 2) {
                     break;
                  }

                  if (this.playerGrid[cell] == 0) {
                     return false;
                  }

                  int value = this.playerGrid[cell];
                  r -= value;
                  rnums[value]++;
                  ++i;
               }

               if (r != 0) {
                  return false;
               }

               for(int j = 0; j < rnums.length; ++j) {
                  if (rnums[j] > 1) {
                     return false;
                  }
               }
            }

            if (downSums[index] > 0) {
               int[] cnums = new int[11];
               int c = downSums[index];
               int i = 1;

               while(true) {
                  int cell = x + (y + i) * this.gridCols;
                  if (y + i == this.gridRows || this.cellStates[cell] == 2) {
                     break;
                  }

                  if (this.playerGrid[cell] == 0) {
                     return false;
                  }

                  int value = this.playerGrid[cell];
                  c -= value;
                  cnums[value]++;
                  ++i;
               }

               if (c != 0) {
                  return false;
               }

               for(int j = 0; j < cnums.length; ++j) {
                  if (cnums[j] > 1) {
                     return false;
                  }
               }
            }
         }
      }

      return true;
   }

   /**
    * Sum puzzles are judged by their clues; every other grid must equal board cell by cell.
    */
   private boolean isComplete() {
      if (this.difficulty == 5) {
         return this.isValidGrid();
      } else {
         for(int i = 0; i < this.board.length; ++i) {
            if (this.board[i] != this.playerGrid[i]) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Grid input: variants 1 to 5 open input at once, the others show their board for 20 updates
    * first; the sliding puzzle handles its own keys, the rest share handleKeys after a completion
    * check.
    */
   private void updateInput() {
      switch(this.phase) {
         case 0:
            ++this.phaseTick;
            if (this.difficulty != 1 && this.difficulty != 2 && this.difficulty != 3 && this.difficulty != 4 && this.difficulty != 5) {
               if (this.phaseTick > 20) {
                  this.phaseTick = 0;
                  GameCore.clearKeys();
                  this.phase = 1;
                  this.needsClip = true;
                  this.needsRedraw = true;
               }

               return;
            }

            this.phaseTick = 0;
            this.phase = 1;
            this.needsClip = true;
            this.needsRedraw = true;
            break;
         case 1:
            switch(this.difficulty) {
               case 0:
               case 2:
               case 3:
                  this.needsRedraw = true;
                  break;
               case 1:
                  this.needsRedraw = true;
                  // Keys move a tile, not the gap: the up key calls moveTile(1), which moves the
                  // gap down so the tile below slides up.
                  if (GameCore.isKeyPressed(1)) {
                     this.moveTile(1);
                     this.needsClip = true;
                  } else if (GameCore.isKeyPressed(2)) {
                     this.moveTile(3);
                     this.needsClip = true;
                  } else if (GameCore.isKeyPressed(8)) {
                     this.moveTile(2);
                     this.needsClip = true;
                  } else if (GameCore.isKeyPressed(4)) {
                     this.moveTile(0);
                     this.needsClip = true;
                  }

                  if (this.isComplete()) {
                     this.evaluateRound();
                     this.needsClip = true;
                  }

                  return;
               case 4:
               case 5:
                  break;
               default:
                  return;
            }

            if (this.isComplete()) {
               this.evaluateRound();
               this.needsClip = true;
            } else if (this.difficulty == 0) {
               // A pattern round also ends once the player has lit as many cells as the pattern
               // has without matching it, so a wrong cell cannot be corrected later.
               int count = 0;
               int total = 0;

               for(int i = 0; i < this.playerGrid.length; ++i) {
                  if (this.playerGrid[i] == 1) {
                     ++count;
                  }

                  if (this.board[i] == 1) {
                     ++total;
                  }
               }

               if (count == total) {
                  this.lastResult = false;
                  this.evaluateRound();
                  this.needsClip = true;
               }
            }

            this.handleKeys();
            break;
         default:
            break;
      }
   }

   /**
    * Moves the gap one cell, 0 right, 1 down, 2 left, 3 up, pulling the tile from there into the
    * old gap; at an edge nothing changes.
    */
   private void moveTile(int direction) {
      switch(direction) {
         case 0:
            if (this.cursorCol < this.gridCols - 1) {
               int tempV = this.playerGrid[this.cursorCol + 1 + this.cursorRow * this.gridCols];
               this.playerGrid[this.cursorCol + 1 + this.cursorRow * this.gridCols] = -1;
               this.playerGrid[this.cursorCol + this.cursorRow * this.gridCols] = tempV;
               ++this.cursorCol;
            }
            break;
         case 1:
            if (this.cursorRow < this.gridCols - 1) {
               int tempV = this.playerGrid[this.cursorCol + (this.cursorRow + 1) * this.gridCols];
               this.playerGrid[this.cursorCol + (this.cursorRow + 1) * this.gridCols] = -1;
               this.playerGrid[this.cursorCol + this.cursorRow * this.gridCols] = tempV;
               ++this.cursorRow;
            }
            break;
         case 2:
            if (this.cursorCol > 0) {
               int tempV = this.playerGrid[this.cursorCol - 1 + this.cursorRow * this.gridCols];
               this.playerGrid[this.cursorCol - 1 + this.cursorRow * this.gridCols] = -1;
               this.playerGrid[this.cursorCol + this.cursorRow * this.gridCols] = tempV;
               --this.cursorCol;
            }
            break;
         case 3:
            if (this.cursorRow > 0) {
               int tempV = this.playerGrid[this.cursorCol + (this.cursorRow - 1) * this.gridCols];
               this.playerGrid[this.cursorCol + (this.cursorRow - 1) * this.gridCols] = -1;
               this.playerGrid[this.cursorCol + this.cursorRow * this.gridCols] = tempV;
               --this.cursorRow;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Wraps the cursor to the opposite edge when it leaves the grid.
    */
   private void clampCursor() {
      if (this.cursorCol < 0) {
         this.cursorCol = this.gridCols - 1;
      }

      if (this.cursorCol >= this.gridCols) {
         this.cursorCol = 0;
      }

      if (this.cursorRow < 0) {
         this.cursorRow = this.gridRows - 1;
      }

      if (this.cursorRow >= this.gridRows) {
         this.cursorRow = 0;
      }
   }

   /**
    * Shared grid controls: moves the cursor or writes a digit, ages mismatched cards, then acts on
    * the select key (mask 16), and ends by clearing keys.
    */
   private void handleKeys() {
      if (this.difficulty != 4 && this.difficulty != 5
         || this.targetValue != 1 && (inputMode != 1 || GameCore.keyCode <= 48 || GameCore.keyCode >= 58)) {
         if (inputMode != 1 || GameCore.keyCode <= 48 || GameCore.keyCode >= 58
            || this.difficulty != 4 && this.difficulty != 5) {
            if (GameCore.keyDown(1)) {
               this.cursorRow--;
               this.needsClip = true;
            } else if (GameCore.keyDown(2)) {
               this.cursorRow++;
               this.needsClip = true;
            } else if (GameCore.keyDown(8)) {
               this.cursorCol++;
               this.needsClip = true;
            } else if (GameCore.keyDown(4)) {
               this.cursorCol--;
               this.needsClip = true;
            }
         }
      } else if (GameCore.keyCode > 48
         && GameCore.keyCode < 58
         && this.cellStates[this.cursorCol + this.cursorRow * this.gridCols]
            != 2) {
         // Reached for difficulties 4 and 5 when the cell is in edit state or, in inputMode 1, a
         // digit key is down; a digit 1 to 9 goes into a cell that is not fixed and the edit state
         // ends.
         this.playerGrid[this.cursorCol + this.cursorRow * this.gridCols] =
            GameCore.keyCode - 48;
         GameCore.clearKeys();
         this.targetValue = 0;
         this.cellStates[this.cursorCol + this.cursorRow * this.gridCols] = 0;
         this.needsClip = true;
      }

      this.clampCursor();
      // position is the cursor's flat index for drawing and the select actions.
      this.position = this.cursorCol + this.cursorRow * this.gridCols;
      int revealed = 0;
      if (this.difficulty == 2) {
         // mismatched cards count down from 15 and are turned back over at 3
         for(int i = 0; i < this.cellStates.length; ++i) {
            if (this.cellStates[i] > 3) {
               --this.cellStates[i];
               ++revealed;
               this.needsClip = true;
               this.needsRedraw = true;
            }

            if (this.cellStates[i] == 3) {
               this.needsClip = true;
               this.needsRedraw = true;
               --revealed;
               this.cellStates[i] = 0;
               this.playerGrid[i] = -1;
            }
         }

         // When the cursor lands on the empty centre cell, handling runs again before keys are
         // cleared, so the same press moves it on.
         if (this.board[this.position] == -1) {
            this.handleKeys();
         }
      }

      if (GameCore.isKeyPressed(16)) {
         this.needsClip = true;
         switch(this.difficulty) {
            case 0:
               this.playerGrid[this.position] =
                  1 - this.playerGrid[this.position];
               break;
            case 2:
               // A card turns only when face down and no mismatched pair is still showing; the
               // second card of a pair fixes both (state 2) when the symbols match, otherwise
               // starts their 15-step countdown.
               if (this.cellStates[this.position] == 0 && revealed < 2) {
                  this.rotateAngle++;
                  this.cellStates[this.position] = 1;
                  if (this.rotateAngle == 1) {
                     this.targetValue = this.board[this.position];
                  }

                  this.playerGrid[this.position] = this.board[this.position];
                  if (this.rotateAngle == 2) {
                     this.rotateAngle = 0;

                     for(int i = 0; i < this.cellStates.length; ++i) {
                        if (this.cellStates[i] == 1) {
                           if (this.targetValue != this.board[this.position]) {
                              this.cellStates[i] = 15;
                           } else {
                              this.cellStates[i] = 2;
                           }
                        }
                     }
                  }
               }
               break;
            case 3:
               // A press flips the cell and its neighbours.
               this.toggleNeighbors(this.playerGrid, this.cursorCol, this.cursorRow);
               break;
            case 4:
            case 5:
               // In inputMode 2 select toggles the cursor cell between edit state and plain.
               if (inputMode == 2 && this.cellStates[this.cursorCol + this.cursorRow * this.gridCols] != 2) {
                  if (this.targetValue == 0) {
                     this.targetValue = 1;
                     this.cellStates[this.cursorCol + this.cursorRow * this.gridCols] = 1;
                     break;
                  }

                  this.targetValue = 0;
                  this.cellStates[this.cursorCol + this.cursorRow * this.gridCols] = 0;
               }
               break;
            default:
               break;
         }
      }

      GameCore.clearKeys();
      GameCore.cursorFocus = 0;
   }

   private static void setCell(
      int[] cells, int x, int y, int value, int cols
   ) {
      cells[x + y * cols] = value;
   }

   private static int getCell(int[] cells, int x, int y, int cols) {
      return cells[x + y * cols];
   }

   /**
    * Flips 0 and 1 in a plus shape around (x, y), skipping neighbours off the grid; on a 3 by 3
    * grid the centre flips five cells and a corner three.
    */
   private void toggleNeighbors(int[] cells, int x, int y) {
      setCell(
         cells,
         x,
         y,
         1 - getCell(cells, x, y, this.gridCols),
         this.gridCols
      );
      if (x - 1 >= 0) {
         setCell(
            cells,
            x - 1,
            y,
            1 - getCell(cells, x - 1, y, this.gridCols),
            this.gridCols
         );
      }

      if (x + 1 <= this.gridCols - 1) {
         setCell(
            cells,
            x + 1,
            y,
            1 - getCell(cells, x + 1, y, this.gridCols),
            this.gridCols
         );
      }

      if (y - 1 >= 0) {
         setCell(
            cells,
            x,
            y - 1,
            1 - getCell(cells, x, y - 1, this.gridCols),
            this.gridCols
         );
      }

      if (y + 1 <= this.gridCols - 1) {
         setCell(
            cells,
            x,
            y + 1,
            1 - getCell(cells, x, y + 1, this.gridCols),
            this.gridCols
         );
      }
   }

   /**
    * Draws a grid for the current variant at a vertical offset; with needsRedraw it draws every
    * cell, otherwise it clips to the grid and redraws only cells near the current and previous
    * cursor, then clears both redraw flags and remembers the cursor.
    */
   private void drawGrid(Graphics ig, int[] grid, int offsetY) {
      int BLOCK_GAP = 4;
      int tileSize = 0;
      if (this.difficulty == 0) {
         this.cellSize = 15;
      }

      if (this.difficulty == 5 || this.difficulty == 4) {
         if (ADVENTURE_MODE) {
            offsetY += 0;
         }

         BLOCK_GAP = 0;
         int TILE_WIDTH = 24;
         if (this.difficulty == 4) {
            TILE_WIDTH = 20;
         }

         // 9 by 9 digit cells are at most 20 pixels and sum cells 24, and both shrink to fit the
         // height below the header and 166 pixels of width.
         this.cellSize = Math.min(
            TILE_WIDTH, (191 - this.headerHeight) / this.gridRows
         );
         this.cellSize = Math.min(
            this.cellSize, 166 / this.gridCols
         );
      }

      if (this.difficulty == 2) {
         this.cellSize = this.bonusSprites[0].width;
      }

      // Half the grid's pixel width, used to centre it on x 88; 3 columns of 15-pixel cells with
      // 4-pixel gaps give 28.
      int ITEM_WIDTH =
         this.cellSize * this.gridCols
            + (BLOCK_GAP * this.gridCols - 1) >> 1;
      if (this.difficulty == 1) {
         tileSize = this.puzzleImageSize / this.gridCols;
         BLOCK_GAP = 1;
         ITEM_WIDTH = this.puzzleImageSize / 2;
      }

      int start = 88 - ITEM_WIDTH;
      int x = start;
      int y_init;
      if (!ADVENTURE_MODE) {
         // Outside adventure mode the grid is centred on the main sprite, taking its height equal
         // to its width; in adventure it is centred on y 104 by its row count.
         y_init = 12 + (this.mainHeight >> 1) - ITEM_WIDTH + offsetY;
      } else {
         y_init = 104 - (this.gridRows * (this.cellSize + BLOCK_GAP) + 1 >> 1) + offsetY;
      }

      int y = y_init;
      if (this.difficulty == 0) {
         y = 48;
         y_init = 48;
      }

      int rowLine = 0;
      if (!this.needsRedraw) {
         ig.setClip(
            start,
            y_init,
            (ITEM_WIDTH << 1) + 3,
            this.gridRows * (this.cellSize + BLOCK_GAP) + 1
         );
      }

      for(int i = 0; i < grid.length; ++i) {
         int fillColor = sheetColors[0];
         int borderColor = 8421504;
         if (grid[i] == 0) {
            fillColor = 16777215;
         }

         if (this.difficulty == 0) {
            fillColor = 16771179;
            borderColor = 16777215;
            if (grid[i] == 0) {
               fillColor = 269899;
            }
         }

         if (this.difficulty == 1) {
            int cc;
            if ((cc = this.playerGrid[i]) != -1) {
               // Each tile clips to its cell and draws the whole picture offset so only the part
               // for solved index cc shows; on a 3 by 3 grid of 50-pixel tiles cc 5 draws the
               // picture 100 left and 50 up.
               ig.setClip(x, y, tileSize, tileSize);
               int subX = cc % this.gridCols;
               int subY = cc / this.gridCols;
               if (this.photo != null) {
                  this.photo.draw(ig, x - subX * tileSize, y - subY * tileSize);
               } else {
                  ig.setColor(16777215);
                  ig.fillRect(x, y, tileSize, tileSize);
                  TextRenderer.drawText(
                     3, ig, new StringBuffer()
                        .append("")
                        .append(cc + 1)
                        .toString(), x + (tileSize >> 1), y + (tileSize >> 1), 3
                  );
               }

               ig.setClip(0, 0, 176, 208);
            } else {
               // arrows on the empty slot show which sides can slide in
               int half = this.revealCandidates[0].height >> 1;
               if (this.cursorCol > 0) {
                  this.revealCandidates[0].draw(ig, x, y + (tileSize >> 1) - half);
               }

               if (this.cursorRow > 0) {
                  this.revealCandidates[1].draw(ig, x + (tileSize >> 1) - half, y);
               }

               if (this.cursorCol < this.gridCols - 1) {
                  this.revealCandidates[2].draw(ig, x + tileSize - (half << 1), y + (tileSize >> 1) - half);
               }

               if (this.cursorRow < this.gridCols - 1) {
                  this.revealCandidates[3].draw(ig, x + (tileSize >> 1) - half, y + tileSize - (half << 1));
               }
            }

            x += tileSize + BLOCK_GAP;
         } else {
            if (this.difficulty == 2
               || this.difficulty == 4
               || this.difficulty == 5) {
               fillColor = 16777215;
               if (this.difficulty == 4
                  || this.difficulty == 5) {
                  if (this.cellStates[i] == 2) {
                     if (this.difficulty == 5) {
                        fillColor = 13882323;
                     } else {
                        fillColor = 14145495;
                     }
                  }

                  if (this.targetValue == 1 && this.position == i) {
                     fillColor = 11184878;
                  }
               }
            }

            // only cells around the current and previous cursor are redrawn unless a full redraw is due
            if ((this.board[i] != -1 || this.difficulty != 2)
               && (this.position == i
                  || this.position + 1 == i
                  || this.position + this.gridCols == i
                  || this.position + this.gridCols + 1 == i
                  || this.v_latest == i
                  || this.v_latest + 1 == i
                  || this.v_latest + this.gridCols == i
                  || this.v_latest + this.gridCols + 1 == i
                  || this.needsRedraw)) {
               // The 2 by 2 block right and down from each cursor cell is repainted because the
               // pointer, drawn from a cell's centre, overlaps those neighbours.
               if (this.difficulty != 0 && this.difficulty != 2) {
                  ig.setColor(fillColor);
                  ig.fillRect(x + 1, y + 1, this.cellSize, this.cellSize);
               } else {
                  drawFramedRect(
                     ig,
                     x,
                     y,
                     this.cellSize,
                     this.cellSize,
                     fillColor,
                     borderColor
                  );
               }

               if (this.difficulty == 2 && grid[i] >= 0) {
                  this.bonusSprites[grid[i]].draw(ig, x, y);
               } else if ((this.difficulty == 4
                     || this.difficulty == 5)
                  && grid[i] > 0) {
                  TextRenderer.drawText(
                     4, ig, new StringBuffer()
                        .append("")
                        .append(grid[i])
                        .toString(), x + (this.cellSize >> 1), y + (this.cellSize >> 1),
                     3
                  );
               }

               // Clue cells get a diagonal, with the across sum at top right and the down sum at
               // bottom left.
               if (this.difficulty == 5
                  && (acrossSums[i] > 0
                     || downSums[i] > 0)) {
                  ig.setColor(8421504);
                  ig.drawLine(
                     x, y, x + this.cellSize, y + this.cellSize
                  );
                  if (acrossSums[i] > 0) {
                     TextRenderer.drawText(
                        4, ig, new StringBuffer()
                           .append("")
                           .append(acrossSums[i])
                           .toString(), x + this.cellSize - 2, y + 2, 24
                     );
                  }

                  if (downSums[i] > 0) {
                     TextRenderer.drawText(
                        4, ig, new StringBuffer()
                           .append("")
                           .append(downSums[i])
                           .toString(), x + 2, y + this.cellSize - 2, 36
                     );
                  }
               }
            }

            x += this.cellSize + BLOCK_GAP;
            int curr = borderColor;
            // On the last row each column's full-height line is drawn; the 9 by 9 grid draws
            // columns 0, 3 and 6 in black, since i % 3 there equals the column % 3.
            if ((this.difficulty == 5 || this.difficulty == 4)
               && i / this.gridCols == this.gridRows - 1) {
               if (this.difficulty == 4 && i % 3 == 0) {
                  curr = 0;
               }

               ig.setColor(curr);
               ig.drawRect(
                  start + i % this.gridCols * (this.cellSize + BLOCK_GAP),
                  y_init,
                  0,
                  this.gridRows * (this.cellSize + BLOCK_GAP)
               );
            }
         }

         if ((i + 1) % this.gridCols == 0) {
            // At each row end a horizontal line marks that row's top; the 9 by 9 grid draws rows
            // 0, 3 and 6 in black.
            if (this.difficulty == 5
               || this.difficulty == 4) {
               int curr = borderColor;
               if (this.difficulty == 4
                  && i / this.gridCols % 3 == 0) {
                  curr = 0;
               }

               ig.setColor(curr);
               ig.drawRect(
                  start, y_init + rowLine % this.gridCols * (this.cellSize + BLOCK_GAP), (ITEM_WIDTH << 1) + 1, 0
               );
               ++rowLine;
            }

            x = start;
            if (this.difficulty == 1) {
               y += tileSize + BLOCK_GAP;
            } else {
               y += this.cellSize + BLOCK_GAP;
            }
         }
      }

      // Closes the grid with its bottom and right edges.
      if (this.difficulty == 5
         || this.difficulty == 4) {
         int outline = 8421504;
         if (this.difficulty == 4) {
            outline = 0;
         }

         ig.setColor(outline);
         if (this.gridRows > this.gridCols) {
            ig.drawRect(
               start, y_init + (this.gridRows - 1) * (this.cellSize + BLOCK_GAP), (ITEM_WIDTH << 1) + 1, 0
            );
         }

         ig.drawRect(
            start, y_init + this.gridRows
               * (this.cellSize + BLOCK_GAP), (ITEM_WIDTH << 1) + 1, 0
         );
         ig.drawRect(
            start + this.gridCols * (this.cellSize + BLOCK_GAP), y_init, 0, this.gridRows
               * (this.cellSize + BLOCK_GAP)
         );
      }

      int cursorOffsetX = this.cursorCol * (this.cellSize + BLOCK_GAP);
      int cursorOffsetY = this.cursorRow * (this.cellSize + BLOCK_GAP);
      int cursorX = cursorOffsetX + start;
      int cursorY = cursorOffsetY + y_init;
      // The pointer is hidden for the sliding puzzle, during phase 0 and while a cell is in edit
      // state.
      if (this.difficulty != 1 && this.phase != 0 && this.cursorRow < this.gridRows
         && (this.difficulty != 4 && this.difficulty != 5 || this.targetValue != 1)) {
         if (this.difficulty == 4 || this.difficulty == 5) {
            // repaint the background where the pointer hangs over the board edge
            ig.setClip(start + (ITEM_WIDTH << 1) + 3, y_init, this.pointerSprite.width, this.gridRows * (this.cellSize + BLOCK_GAP) + 1);
            GameCore.renderFrame(ig);
            this.drawTile(ig, 176 - this.mainWidth >> 1, 12);
            ig.setClip(start, y_init + (this.gridRows * (this.cellSize + BLOCK_GAP) + 1), 176, this.pointerSprite.height >> 1);
            GameCore.renderFrame(ig);
            this.drawTile(ig, 176 - this.mainWidth >> 1, 12);
         }

         ig.setClip(0, 0, 176, 208);
         this.pointerSprite.draw(ig, cursorX + (this.cellSize >> 1), cursorY + (this.cellSize >> 1));
      }

      ig.setClip(0, 0, 176, 208);
      this.needsClip = false;
      this.needsRedraw = false;
      this.v_latest = this.position;
   }

   /**
    * Grid rounds: phase 0 shows the target for the pattern variant only; later phases draw
    * playerGrid when needsClip asks for it.
    */
   private void drawScreen(Graphics ig) {
      switch(this.phase) {
         case 0:
            switch(this.difficulty) {
               case 0:
                  this.drawGrid(ig, this.board, 15);
                  break;
               default:
                  break;
            }
            return;
         case 1:
         case 2:
         case 5:
            switch(this.difficulty) {
               case 0:
                  if (this.needsClip) {
                     this.drawGrid(ig, this.playerGrid, 15);
                  }
                  return;
               case 1:
               case 2:
               case 4:
               case 5:
                  if (this.needsClip) {
                     this.drawGrid(ig, this.playerGrid, 0);
                     this.drawGrid(ig, this.playerGrid, 0);
                     this.drawGrid(ig, this.playerGrid, 0);
                     this.drawGrid(ig, this.playerGrid, 0);
                     return;
                  }
                  return;
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Leaves after the score screen: outside a session it may first set game over and count a
    * reminder, when message 241 has text, no tier was unlocked and practiceRuns is a multiple of
    * 4, then returns to the menu; in a session it moves to the next round.
    */
   public final void leave() {
      if (!GameCore.sessionMode) {
         if (GameCore.messages[241].length() > 0
            && GameCore.unlockNext == -1
            && GameCore.progress.practiceRuns % 4 == 0) {
            GameCore.gameOver = true;
            GameCore.progress.remindersDue++;
         }

         GameCore.setScreen(GameCore.menuScreen);
         return;
      }

      GameCore.roundIndex++;
      this.core.advanceSession();
   }
}
