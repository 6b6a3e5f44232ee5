/*
 * Runs the whole game on one thread. The constructor makes the canvas current and starts run,
 * which loads texts, saved progress, sprites and menus once, then loops one frame at a time. Each
 * frame latches the keys gathered by keyPressed, calls update to advance the current state (menu,
 * name entry, demo screen, photo preview or puzzle) and repaints. Paint draws that state into an
 * offscreen image and puts any dialog and the soft-key labels over it. Nearly all fields are
 * static and shared with PuzzleScreen, Settings and Progress, so setScreen and startPuzzle, which
 * switch state, also reset the keys and the puzzle.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas and its thread: loads the resources, runs one state per frame (menus, name
 * entry, demo screens, photo preview, puzzle) and draws it, with a dialog and the soft-key labels
 * on top.
 */
public class GameCore extends SoundPlayer implements Runnable {
   public static final int STATE_PREVIEW = 3;
   public static final int STATE_MENU = 10;
   public static final int STATE_NAME = 20;
   public static final int STATE_DEMO = 30;
   public static final int STATE_PUZZLE = 100;
   /**
    * Soft-key labels per showPrompt value, left then right, as indices into messages; -1 draws
    * none. 1 takes the labels from the dialog.
    */
   private static final int[][] PROMPTS = {{15, 22}, {-1, -1}, {-1, -1}, {-1, 17}, {16, 22}, {16, -1}};

   public static GameCore instance;
   public static MIDlet midlet;
   public static Display display;
   public static String[] messages;
   public static Progress progress;
   public static Random random = new Random();

   public static int state;
   /**
    * nextState is where STATE_PREVIEW goes once confirmed; pendingAction 1 makes that step also
    * run command text 23.
    */
   public static int nextState;
   public static int pendingAction;
   public static int keyCode;
   public static boolean keysPending;
   /**
    * Presses collect in newKeys and newKeyCode on the event thread. Run moves them into
    * pressedKeys and keyCode at the start of each frame, so every isKeyPressed call in a frame
    * sees the same presses. heldKeys follows press and release directly and is read by keyDown.
    */
   private static int pressedKeys;
   private static int heldKeys;
   private static int newKeys;
   private static int newKeyCode;

   public static int tier;
   public static int level;
   public static int adventureSet;
   public static int variant;
   public static int tipVariant;
   public static int cursorFocus;
   public static boolean finished;
   public static boolean gameOver;
   public static int unlockNext = -1;
   public static int frameCount;
   /**
    * Frame length in units of 5 ms, so the default 10 gives a 50 ms frame; setScreen puts it back
    * to 10.
    */
   public static int frameDelay = 10;
   public static int currentMusic = -1;
   public static boolean soundEnabled = true;
   public static boolean soundSuspended;
   public static boolean swapSoftKeys;
   public static boolean suspended;
   public static boolean hidden;
   public static boolean sessionMode;
   public static int sessionScore;
   public static int roundIndex;
   /**
    * One score per session round, indexed by roundIndex.
    */
   public static int[] roundScores = new int[4];
   public static int transition;
   /**
    * Index into PROMPTS; update chooses it each frame and paint reads it.
    */
   private static int prompt;

   public static Sprite backdrop;
   public static Sprite[] roundSprites;
   public static Sprite logoSprite;
   public static Sprite headerSprite;

   public static MenuEntry mainMenuScreen;
   public static MenuEntry gameScreen;
   public static MenuEntry levelScreen;
   public static MenuEntry adventureScreen;
   public static MenuEntry nameScreen;
   public static MenuEntry demoScreen;
   public static MenuEntry buyScreen;
   public static MenuEntry menuScreen;
   public static MenuEntry currentScreen;
   private static MenuEntry playItem, nameItem, soundItem, buyItem, exitItem;
   private static MenuEntry practiceItem, sessionItem, adventureItem, photoItem, sudokuItem;
   /**
    * Indexed by level and null for levels that are not practised, so lookups must allow for null
    * entries.
    */
   private static MenuEntry[] levelItems = new MenuEntry[18];
   /**
    * The dialog drawn over the current state, or null. While dialogPause is set, the state
    * underneath does not update until the dialog closes.
    */
   private static MenuEntry dialog;
   private static boolean dialogPause;
   private static MenuEntry pauseDialog;

   public PuzzleScreen puzzle;
   /**
    * Offscreen frame of 176x208, the size all the drawing code assumes.
    */
   private Image screen = Image.createImage(176, 208);

   /**
    * The statics are set before the thread starts because run reads instance and display. running
    * is set first so the loop does not exit at once. Loading happens on the new thread, not here.
    */
   public GameCore(MIDlet owner) {
      instance = this;
      midlet = owner;
      display = Display.getDisplay(owner);
      display.setCurrent(this);
      running = true;
      new Thread(this).start();
   }

   public void run() {
      load();
      while(running) {
         long start = System.currentTimeMillis();
         // Latch this frame's input and empty the queue, so a press arriving mid-frame shows up in
         // the next frame.
         pressedKeys = newKeys;
         newKeys = 0;
         keyCode = newKeyCode;
         newKeyCode = 0;
         keysPending = pressedKeys != 0 || keyCode != 0;
         // paused and hidden are one-shot flags cleared here. They hold sound back, and a puzzle
         // still in play gets the pausing dialog unless it is in phase 3 or a dialog is already
         // up.
         if(paused || hidden) {
            paused = false;
            hidden = false;
            soundSuspended = true;
            command(1);
            if(state == STATE_PUZZLE && puzzle != null && puzzle.phase != 3 && dialog == null) {
               showDialog(pauseDialog, true);
            }
         }
         // soundSuspended lifts only when neither suspended nor a pausing dialog holds it, so
         // closing the pause dialog lets it clear on the next frame.
         if(soundSuspended && !suspended && !dialogPause) {
            soundSuspended = false;
         }
         // While suspended, nothing updates or paints, but command(2) and the sleep still run, so
         // the loop keeps ticking.
         if(!suspended) {
            update();
            ++frameCount;
            repaint();
            serviceRepaints();
         }
         command(2);
         // Sleeps out the rest of the frame. With frameDelay 10 and 30 ms of work it sleeps 20 ms;
         // a frame that overran still sleeps 1 ms.
         long wait = frameDelay * 5 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(Math.max(1, wait));
         } catch (InterruptedException e) {
         }
      }
   }

   private void load() {
      byte[] text = ResourceLoader.loadResource("messages.txt");
      String all;
      try {
         // Falls back to the platform's default encoding if UTF-8 decoding throws.
         all = new String(text, "UTF-8");
      } catch (Exception e) {
         all = new String(text);
      }
      // Splits on '\n' and drops a trailing '\r', so CRLF and LF files give the same lines. For
      // example "a\r\nb\n" gives a and b, with no empty line after the last newline, because the
      // loop stops once from reaches the end.
      Vector lines = new Vector();
      for(int from = 0; from < all.length(); ) {
         int end = all.indexOf('\n', from);
         if(end < 0) {
            end = all.length();
         }
         String line = all.substring(from, end);
         lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
         from = end + 1;
      }
      messages = new String[lines.size()];
      lines.copyInto(messages);
      // Lines at fixed positions feed PuzzleScreen and the menus; messages[263] is the highest
      // index read, so the file needs at least 264 lines.
      PuzzleScreen.levelNames = slice(46, 18);
      PuzzleScreen.hintTexts = slice(64, 18);
      PuzzleScreen.gradeNames = slice(82, 3);
      for(int i = 0; i < 8; ++i) {
         TextRenderer.load(i);
      }
      // Progress must load before buildMenus, which reads soundEnabled and puts the player name
      // into a menu label.
      progress = new Progress(messages[32]);
      progress.load();
      backdrop = new Sprite(ResourceLoader.loadResource(65536));
      // roundSprites shares the icon array with the backdrop; advanceSession counts session rounds
      // by its length.
      backdrop.icons = new Sprite(ResourceLoader.loadResource(65537)).splitByWidth(4);
      roundSprites = backdrop.icons;
      buildMenus();
      Settings.setup(1);
      // The buy item shows only when the demo flag is set. Disabled items are left out by items,
      // so cursor positions count only shown entries.
      buyItem.enabled = Settings.isDemoFlagSet();
      command(0);
      // back=false, so the first screen starts on its first item.
      setScreen(Settings.isDemoFlagSet() ? demoScreen : mainMenuScreen, false);
   }

   /**
    * Copies count consecutive lines starting at from; it throws if messages is too short.
    */
   private static String[] slice(int from, int count) {
      String[] result = new String[count];
      for(int i = 0; i < count; ++i) {
         result[i] = messages[from + i];
      }
      return result;
   }

   /**
    * Each screen is a MenuEntry whose next chain holds its items. A screen's parent is where mask
    * 128 goes back to; it is null for the root and demo screens.
    */
   private static void buildMenus() {
      String[] tiers = slice(19, 3);
      mainMenuScreen = new MenuEntry(messages[1], null, 0);
      playItem = addItem(mainMenuScreen, messages[2], null, 0);
      nameItem = addItem(mainMenuScreen, getFormattedText(3), null, 0);
      // Type-1 item with two values. Selected 0 means sound on, matching setSound(selected == 0).
      soundItem = addItem(mainMenuScreen, messages[4], slice(5, 2), 1);
      soundItem.selected = soundEnabled ? 0 : 1;
      buyItem = addItem(mainMenuScreen, messages[7], null, 4);
      exitItem = addItem(mainMenuScreen, messages[8], null, 0);
      gameScreen = addScreen(messages[2], mainMenuScreen);
      practiceItem = addItem(gameScreen, messages[9], null, 0);
      sessionItem = addItem(gameScreen, messages[10], null, 0);
      adventureItem = addItem(gameScreen, messages[11], null, 0);
      photoItem = addItem(gameScreen, messages[14], null, 0);
      levelScreen = addScreen(messages[9], gameScreen);
      for(int i = 0; i < 18; ++i) {
         // Levels 12 and 17 have no limits to score against, so they are not practised.
         if(PuzzleScreen.levelLimits[i][0] != 0) {
            // These values slots stay empty until updateValues fills them each time a menu screen
            // is entered.
            levelItems[i] = addItem(levelScreen, PuzzleScreen.levelNames[i], new String[3], 2);
         }
      }
      adventureScreen = addScreen(messages[11], gameScreen);
      // The second adventure item must directly follow sudokuItem, because updateValues reaches it
      // as sudokuItem.next.
      sudokuItem = addItem(adventureScreen, messages[12], new String[3], 5);
      addItem(adventureScreen, messages[13], new String[3], 5);
      nameScreen = addScreen(messages[33], mainMenuScreen);
      demoScreen = addScreen(messages[263], null);
      buyScreen = addScreen(messages[7], mainMenuScreen);
      pauseDialog = createDialog(messages[18], messages[24], messages[260], null, 3);
   }

   private static MenuEntry addScreen(String title, MenuEntry parent) {
      MenuEntry screen = new MenuEntry(title, null, 0);
      screen.parent = parent;
      return screen;
   }

   /**
    * Appends by walking to the end of the screen's chain, so items show in the order they were
    * added.
    */
   private static MenuEntry addItem(MenuEntry screen, String label, String[] values, int type) {
      MenuEntry item = new MenuEntry(label, values, type);
      item.parent = screen;
      MenuEntry last = screen;
      while(last.next != null) {
         last = last.next;
      }
      last.next = item;
      return item;
   }

   // The items of a screen that are shown: enabled ones, in order
   private static Vector items(MenuEntry screen) {
      Vector result = new Vector();
      for(MenuEntry item = screen.next; item != null; item = item.next) {
         if(item.enabled) {
            result.addElement(item);
         }
      }
      return result;
   }

   // Tier values show the best grade won as stars, and a best time for adventure runs
   private static void updateValues() {
      // A grade g shows g+1 stars: -1 gives only the tier label, 0 gives "*", and 2 gives "***".
      for(int i = 0; i < 18; ++i) {
         if(levelItems[i] != null) {
            for(int t = 0; t < 3; ++t) {
               levelItems[i].values[t] = messages[19 + t] + " " + "***".substring(0, progress.stars[i][t] + 1);
            }
         }
      }
      // Covers sudokuItem and the item after it. A best time of Integer.MAX_VALUE means none is
      // recorded, so only the tier label shows; otherwise, for example, 125400 appends 2:05.4.
      MenuEntry item = sudokuItem;
      for(int c = 0; c < 2; ++c, item = item.next) {
         for(int t = 0; t < 3; ++t) {
            int best = PuzzleScreen.bestTimes[c][t];
            item.values[t] = messages[19 + t] + (best == Integer.MAX_VALUE ? "" : " " + formatScore(best, true, true));
         }
      }
   }

   public static void setScreen(MenuEntry screen) {
      setScreen(screen, true);
   }

   /**
    * back=false starts the screen at its first item; back=true, used when returning, keeps the
    * cursor. Any puzzle is dropped along with adventure mode and the level sprites. The new state
    * follows from the screen: name entry edits the player name, demo and buy hand over to
    * Settings, and all other screens are menus with freshly built value labels.
    */
   public static void setScreen(MenuEntry screen, boolean back) {
      if(!back) {
         screen.selected = 0;
      }
      currentScreen = screen;
      clearKeys();
      frameDelay = 10;
      if(instance.puzzle != null) {
         instance.puzzle = null;
         PuzzleScreen.ADVENTURE_MODE = false;
         clearLevel();
      }
      if(screen == nameScreen) {
         state = STATE_NAME;
         TextEntry.beginEdit(progress.playerName, 4);
      } else if(screen == demoScreen || screen == buyScreen) {
         state = STATE_DEMO;
         Settings.setup(screen == demoScreen ? 3 : 4);
      } else {
         state = STATE_MENU;
         updateValues();
      }
      if(currentMusic != 0) {
         handleCommand(3, 0);
      }
   }

   private void update() {
      // While a dialog is up it takes every key: masks 16, 64 and 128 close it, and clearKeys
      // stops the same press reaching the state below. A pausing dialog, and the frame in which
      // any dialog closes, skip the state update; a non-pausing dialog lets the state keep running
      // without input.
      if(dialog != null) {
         showPrompt(1);
         boolean closed = isKeyPressed(16 | 64 | 128);
         clearKeys();
         if(closed) {
            dialog = null;
            dialogPause = false;
         }
         if(closed || dialogPause) {
            return;
         }
      }
      switch(state) {
         case STATE_MENU:
            showPrompt(0);
            updateMenu();
            break;
         case STATE_NAME:
            showPrompt(4);
            String name = TextEntry.updateInput();
            // null means the player is still editing. An empty result keeps the old name but still
            // returns to the main menu.
            if(name != null) {
               if(name.length() > 0) {
                  progress.playerName = name;
                  nameItem.label = getFormattedText(3);
                  progress.save();
               }
               setScreen(mainMenuScreen);
            }
            break;
         case STATE_DEMO:
            showPrompt(2);
            Settings.handleInput();
            break;
         case STATE_PREVIEW:
            showPrompt(5);
            if(isKeyPressed(16 | 64 | 128)) {
               clearKeys();
               // pendingAction 1 is one-shot and is cleared before the call; exceptions from the
               // call are ignored so the frame loop continues.
               state = nextState;
               if(pendingAction == 1) {
                  pendingAction = 0;
                  try {
                     handleCommandText(23, null);
                  } catch (Exception e) {
                  }
               }
            }
            break;
         case STATE_PUZZLE:
            updatePuzzle();
            break;
      }
   }

   private void updateMenu() {
      Vector list = items(currentScreen);
      int count = list.size();
      int cursor = currentScreen.selected;
      // Masks 1 and 2 move the cursor up and down with wrap-around; with 5 items, up from 0 gives
      // (0+4)%5 = 4.
      if(isKeyPressed(1)) {
         cursor = (cursor + count - 1) % count;
      } else if(isKeyPressed(2)) {
         cursor = (cursor + 1) % count;
      }
      currentScreen.selected = cursor;
      MenuEntry item = (MenuEntry) list.elementAt(cursor);
      // On an item with values, masks 4 and 8 cycle the value backward and forward and take
      // priority over selecting. For example, with 3 values and selected 0, mask 4 gives (0+2)%3 =
      // 2. The sound item applies its change at once.
      if(item.values != null && isKeyPressed(4 | 8)) {
         item.selected = (item.selected + (isKeyPressed(4) ? item.count() - 1 : 1)) % item.count();
         if(item == soundItem) {
            setSound(item.selected == 0);
         }
      } else if(isKeyPressed(16 | 64)) {
         clearKeys();
         select(item);
      } else if(isKeyPressed(128) && currentScreen.parent != null) {
         setScreen(currentScreen.parent);
      }
   }

   /**
    * Dispatches on the item itself first, then on its type for adventure (5) and practice (2)
    * items.
    */
   private void select(MenuEntry item) {
      if(item == playItem) {
         setScreen(gameScreen, false);
      } else if(item == nameItem) {
         setScreen(nameScreen, false);
      } else if(item == soundItem) {
         // Selecting the sound item flips it just as a left or right press would.
         item.selected = 1 - item.selected;
         setSound(item.selected == 0);
      } else if(item == buyItem) {
         setScreen(buyScreen, false);
      } else if(item == exitItem) {
         exitApp();
      } else if(item == practiceItem) {
         setScreen(levelScreen, false);
      } else if(item == adventureItem) {
         setScreen(adventureScreen, false);
      } else if(item == sessionItem) {
         // A session starts from zeroed scores at round 0. menuScreen is set for each kind of
         // start: the game screen here, the adventure or level screen below.
         sessionScore = 0;
         roundIndex = 0;
         roundScores = new int[4];
         menuScreen = gameScreen;
         advanceSession();
      } else if(item == photoItem) {
         try {
            handleCommandText(22, null);
         } catch (Exception e) {
         }
      } else if(item.type == 5) {
         menuScreen = adventureScreen;
         // sudokuItem maps to level 16 and the other adventure item to level 17, with the tier
         // taken from the item's current value.
         startPuzzle(item == sudokuItem ? 16 : 17, item.selected, false, true);
      } else if(item.type == 2) {
         // Finds the level by scanning levelItems for this item. Type-2 items are only ever
         // created into that array, so the scan stops on a match.
         int chosen = 0;
         while(levelItems[chosen] != item) {
            ++chosen;
         }
         // A locked tier shows a non-pausing message instead of starting the puzzle.
         if(!progress.unlocked[chosen][item.selected]) {
            showMessage(messages[23], false);
         } else {
            menuScreen = levelScreen;
            ++progress.practiceRuns;
            startPuzzle(chosen, item.selected, false, false);
         }
      }
   }

   /**
    * Saves at once because Progress.save stores soundEnabled.
    */
   private static void setSound(boolean on) {
      soundEnabled = on;
      if(on) {
         handleCommand(3, 0);
      } else {
         command(1);
      }
      progress.save();
   }

   /**
    * Resets the per-level globals before the PuzzleScreen is built. Level 17 sets adventureSet to
    * 1, and variant counts puzzle starts. The logo sprite loads only for kind-0 levels and the
    * header only for adventure runs. Keys are cleared last so no press carries into the puzzle.
    */
   private void startPuzzle(int newLevel, int newTier, boolean session, boolean adventure) {
      level = newLevel;
      tier = newTier;
      sessionMode = session;
      PuzzleScreen.ADVENTURE_MODE = adventure;
      adventureSet = newLevel == 17 ? 1 : 0;
      unlockNext = -1;
      ++variant;
      clearLevel();
      if(PuzzleScreen.levelKinds[newLevel] == 0) {
         logoSprite = new Sprite(ResourceLoader.loadResource(65538));
      }
      if(adventure) {
         headerSprite = new Sprite(ResourceLoader.loadResource(65539));
      }
      resetTransition();
      currentMusic = -1;
      command(1);
      state = STATE_PUZZLE;
      puzzle = new PuzzleScreen(this, PuzzleScreen.levelKinds[newLevel], PuzzleScreen.levelDifficulties[newLevel]);
      clearKeys();
   }

   private void updatePuzzle() {
      // Outside phase 3, mask 128 opens the pausing dialog and the puzzle is not updated that
      // frame. In phase 3 the puzzle still updates, and a select press calls leave and saves
      // progress. After a game over with the demo flag set, the game moves to the demo state.
      if(puzzle.phase != 3) {
         showPrompt(3);
         if(isKeyPressed(128)) {
            clearKeys();
            showDialog(pauseDialog, true);
            return;
         }
         puzzle.update();
         return;
      }
      showPrompt(5);
      puzzle.update();
      if(isKeyPressed(16 | 64)) {
         clearKeys();
         puzzle.leave();
         progress.save();
         if(gameOver) {
            gameOver = false;
            if(Settings.isDemoFlagSet()) {
               state = STATE_DEMO;
               Settings.setup(2);
            }
         }
      }
   }

   /**
    * Starts the session round roundIndex with a scored level of that category, or after the last
    * round shows what the four categories scored.
    */
   public void advanceSession() {
      // Plays one round per roundSprites entry. After the last round it ends session mode, returns
      // to the game screen and shows a non-pausing summary: one line per round from message 25 (%1
      // the category name, %2 its score), then the total from message 30.
      if(roundIndex >= roundSprites.length) {
         sessionMode = false;
         StringBuffer text = new StringBuffer();
         for(int i = 0; i < roundScores.length; ++i) {
            text.append(formatMessage(25, new String[]{messages[26 + i], "" + roundScores[i]})).append('\n');
         }
         text.append(formatMessage(30, new String[]{"" + sessionScore}));
         setScreen(gameScreen);
         showDialog(createDialog(messages[10], text.toString(), messages[16], null, 3), false);
         return;
      }
      // Candidates are the levels in this round's category that have limits. One is picked at
      // random and always started at tier 0 as a session run.
      Vector levels = new Vector();
      for(int i = 0; i < 18; ++i) {
         if(PuzzleScreen.levelCategories[i] == roundIndex && PuzzleScreen.levelLimits[i][0] != 0) {
            levels.addElement(new Integer(i));
         }
      }
      startPuzzle(((Integer) levels.elementAt(nextInt(levels.size()))).intValue(), 0, true, false);
   }

   /**
    * Re-enters the current screen keeping its cursor, which also drops any puzzle; the argument is
    * not read.
    */
   public static void resumeGame(boolean unused) {
      setScreen(currentScreen);
   }

   /**
    * Draws the state into the offscreen image, then blacks out the whole canvas and copies the
    * image to its top-left, so a canvas larger than 176x208 gets black margins. The dialog and
    * soft keys are drawn on the canvas itself after the copy, so they sit on top and the labels
    * align to the real canvas bottom.
    */
   public void paint(Graphics g) {
      Graphics b = screen.getGraphics();
      switch(state) {
         case STATE_MENU:
            drawMenu(b);
            break;
         case STATE_NAME:
            renderFrame(b);
            TextRenderer.drawText(5, b, currentScreen.label, 88, 8, 17);
            TextEntry.draw(b, 88, 90);
            break;
         case STATE_DEMO:
            Settings.render(b);
            break;
         case STATE_PREVIEW:
            fillBackground(b, 0);
            TextRenderer.drawText(1, b, messages[31], 88, 4, 17);
            if(PuzzleScreen.previewSprite != null) {
               PuzzleScreen.previewSprite.draw(b, 13, 26);
            }
            break;
         case STATE_PUZZLE:
            puzzle.paint(b);
            if(puzzle.phase == 4) {
               PuzzleScreen.drawHint(b, PuzzleScreen.hintTexts[level]);
            }
            break;
      }
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
      String left = null;
      String right = null;
      if(dialog != null) {
         drawDialog(g);
         // A dialog with no left label still shows messages[16]; if its right label is null, none
         // is drawn.
         left = dialog.values[1] != null ? dialog.values[1] : messages[16];
         right = dialog.values[2];
      } else if(prompt != 1 && currentScreen != null) {
         left = PROMPTS[prompt][0] < 0 ? null : messages[PROMPTS[prompt][0]];
         // The right label is left off on the root menu, where back does nothing.
         right = PROMPTS[prompt][1] < 0 || state == STATE_MENU && currentScreen.parent == null ? null : messages[PROMPTS[prompt][1]];
      }
      if(left != null) {
         // 36 and 40 are the Graphics BOTTOM|LEFT and BOTTOM|RIGHT anchor values.
         TextRenderer.drawText(7, g, left, 2, getHeight(), 36);
      }
      if(right != null) {
         TextRenderer.drawText(7, g, right, 174, getHeight(), 40);
      }
   }

   private static void drawMenu(Graphics g) {
      renderFrame(g);
      TextRenderer.drawText(5, g, currentScreen.label, 88, 8, 17);
      Vector list = items(currentScreen);
      int rows = 7;
      // Shows at most 7 rows and scrolls only far enough to keep the cursor on the last row. With
      // selected 9, first is 3, and rows 3 to 9 are drawn at y 36 to 156, 20 px apart.
      int first = Math.max(0, currentScreen.selected - rows + 1);
      for(int i = first; i < list.size() && i < first + rows; ++i) {
         MenuEntry item = (MenuEntry) list.elementAt(i);
         int y = 36 + (i - first) * 20;
         if(i == currentScreen.selected) {
            drawPanel(g, 4, y - 2, 168, 19, true);
         }
         TextRenderer.drawText(1, g, item.label, 10, y, 20);
         if(item.values != null) {
            TextRenderer.drawText(1, g, item.values[item.selected], 166, y, 24);
         }
      }
   }

   private static void drawDialog(Graphics g) {
      String[] lines = wrapText(dialog.values[0], 150, 0);
      int step = TextRenderer.lineHeight[0];
      // The panel holds a title row plus the wrapped lines, with 16 px of padding, centred on y
      // 104, the middle of the 208 px frame. With 3 lines and a line height of 12, the height is
      // 64 and the top is 72.
      int height = (lines.length + 1) * step + 16;
      int y = 104 - (height >> 1);
      drawPanel(g, 8, y, 160, height, false);
      TextRenderer.drawText(0, g, dialog.label, 88, y + 6, 17);
      for(int i = 0; i < lines.length; ++i) {
         TextRenderer.drawText(0, g, lines[i], 88, y + 10 + (i + 1) * step, 17);
      }
   }

   /**
    * values holds the body text, then the left and right soft-key labels, in the order paint and
    * drawDialog read them.
    */
   public static MenuEntry createDialog(String title, String text, String left, String right, int type) {
      return new MenuEntry(title, new String[]{text, left, right}, type);
   }

   /**
    * Replaces any dialog already shown. A pausing dialog sets soundSuspended, which run keeps set
    * until the dialog closes.
    */
   public static void showDialog(MenuEntry entry, boolean pause) {
      dialog = entry;
      dialogPause = pause;
      if(pause) {
         soundSuspended = true;
         command(1);
      }
   }

   public static void showMessage(String text, boolean pause) {
      showDialog(createDialog("", text, null, null, 3), pause);
   }

   public static void showPrompt(int which) {
      prompt = which;
   }

   /**
    * Runs on the event thread and only adds to the queued masks, which run latches at the next
    * frame. Only the latest key code is kept.
    */
   public void keyPressed(int code) {
      int mask = mapKey(code);
      newKeyCode = code;
      newKeys |= mask;
      heldKeys |= mask;
   }

   /**
    * A release only affects held keys; a press already queued still counts.
    */
   public void keyReleased(int code) {
      heldKeys &= ~mapKey(code);
   }

   public static boolean isKeyPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   public static boolean keyDown(int mask) {
      return (heldKeys & mask) != 0;
   }

   /**
    * Clears the latched and held keys, but not presses queued since the frame began, which still
    * arrive next frame.
    */
   public static void clearKeys() {
      pressedKeys = 0;
      heldKeys = 0;
      keyCode = 0;
      keysPending = false;
   }

   public static void reset() {
      clearKeys();
      frameCount = 0;
   }

   /**
    * Saves progress whenever it has been loaded. A nonzero exit also stops the loop after its
    * current frame and ends the MIDlet.
    */
   public static void shutdown(int exit) {
      command(1);
      if(progress != null) {
         progress.save();
      }
      if(exit != 0) {
         running = false;
         midlet.notifyDestroyed();
      }
   }

   public static void exitApp() {
      shutdown(1);
   }

   public static void refresh() {
      instance.repaint();
      instance.serviceRepaints();
   }

   /**
    * Makes the canvas current unless it is: the host would hide it again after showing it.
    */
   public static void showGameScreen() {
      if(display.getCurrent() != instance) {
         display.setCurrent(instance);
      }
   }

   public static String getAppProperty(String key) {
      return midlet.getAppProperty(key);
   }

   /**
    * Replaces every %1 with args[0], every %2 with args[1], and so on, in that order; "%1 has %2"
    * with {"X", "3"} gives "X has 3". With null args the text comes back unchanged.
    */
   public static String formatMessage(int id, String[] args) {
      String text = messages[id];
      for(int i = 0; args != null && i < args.length; ++i) {
         String key = "%" + (i + 1);
         int at;
         while((at = text.indexOf(key)) >= 0) {
            text = text.substring(0, at) + args[i] + text.substring(at + key.length());
         }
      }
      return text;
   }

   /**
    * Fills %1 of message id with the player's current name.
    */
   public static String getFormattedText(int id) {
      return formatMessage(id, new String[]{progress.playerName});
   }

   /**
    * Cuts text into lines at each newline and at the spaces where a line would grow wider than
    * width pixels in the given font.
    */
   public static String[] wrapText(String text, int width, int font) {
      // Each newline-separated paragraph gives at least one line, and a word wider than width
      // stays whole on its own line. Because the loop runs while from <= length, an empty text
      // gives one empty line and a text ending in '\n' ends with an empty line.
      Vector lines = new Vector();
      for(int from = 0; from <= text.length(); ) {
         int end = text.indexOf('\n', from);
         if(end < 0) {
            end = text.length();
         }
         String line = "";
         for(int at = from; at < end; ) {
            int space = text.indexOf(' ', at);
            // A space found past the newline belongs to a later paragraph, so the word stops at
            // the newline.
            if(space < 0 || space > end) {
               space = end;
            }
            String word = text.substring(at, space);
            String longer = line.length() == 0 ? word : line + " " + word;
            if(line.length() > 0 && TextRenderer.stringWidth(font, longer) > width) {
               lines.addElement(line);
               line = word;
            } else {
               line = longer;
            }
            at = space + 1;
         }
         lines.addElement(line);
         from = end + 1;
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * A time in milliseconds as seconds, with minutes before them and tenths after them when asked,
    * e.g. 65300 gives 1:05.3.
    */
   public static String formatScore(int ms, boolean minutes, boolean tenths) {
      // Truncates rather than rounds: 9999 ms with tenths and no minutes gives 9.9.
      int seconds = ms / 1000;
      StringBuffer text = new StringBuffer();
      if(minutes) {
         text.append(seconds / 60).append(':');
         if(seconds % 60 < 10) {
            text.append('0');
         }
         seconds %= 60;
      }
      text.append(seconds);
      if(tenths) {
         text.append('.').append(ms / 100 % 10);
      }
      return text.toString();
   }

   public static int nextInt(int n) {
      // Returns 0 for n <= 0 instead of throwing as Random.nextInt would.
      return n <= 0 ? 0 : random.nextInt(n);
   }

   public static int randomSigned(int n) {
      // Uniform over -n to n inclusive: n = 3 draws 0 to 6 and gives -3 to 3.
      return nextInt(2 * n + 1) - n;
   }

   public static int fixedMul(int a, int b) {
      // Numbers with 8 fraction bits, where 256 stands for 1. 1.5 * 2.0 is 384 * 512 = 196608,
      // which shifts down to 768, or 3.0. The long product keeps large values from overflowing
      // before the shift.
      return (int) ((long) a * b >> 8);
   }

   public static int fixedDiv(int a, int b) {
      // Inverse of fixedMul: (768 << 8) / 512 gives 384, or 3.0 / 2.0 = 1.5. b = 0 throws
      // ArithmeticException.
      return (int) (((long) a << 8) / b);
   }

   public static int sinFixed(int degrees) {
      // Rounded to the nearest 1/256: 30 degrees gives 0.5 * 256 = 128, and 90 degrees gives 256.
      return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
   }

   public static int cosFixed(int degrees) {
      return sinFixed(degrees + 90);
   }

   public static void fillBackground(Graphics g, int colour) {
      g.setColor(colour);
      g.fillRect(0, 0, 176, 208);
   }

   public static void renderFrame(Graphics g) {
      backdrop.draw(g, 0, 0);
   }

   public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean selected) {
      // The outline is drawn w-1 by h-1 so it lies on the filled area's edge pixels.
      g.setColor(selected ? 0x2050a0 : 0xffffff);
      g.fillRect(x, y, w, h);
      g.setColor(selected ? 0xffffff : 0x404040);
      g.drawRect(x, y, w - 1, h - 1);
   }

   public static int getTopOffset(int font) {
      return TextRenderer.lineHeight[font];
   }

   public static int lineY(int row) {
      return row * 16;
   }

   public static void resetTransition() {
      transition = 0;
   }

   public static void advanceTransition() {
      // Steps by 10 per call up to 100, so ten calls complete it.
      transition = Math.min(100, transition + 10);
   }

   public static void clearLevel() {
      logoSprite = null;
      headerSprite = null;
   }

   /**
    * The PNG with the data of its PLTE chunk replaced by palette, and that chunk's CRC computed
    * again.
    */
   public static byte[] applyPalette(byte[] png, byte[] palette) {
      // Walks the chunks after the 8-byte signature. Each chunk has 4 length bytes, 4 type bytes,
      // its data and a 4-byte CRC, so the next chunk starts 12 + length further on. If no PLTE
      // chunk is found, the input array itself is returned.
      int at = 8;
      while(at + 8 <= png.length && !(png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E')) {
         at += 12 + readInt(png, at);
      }
      if(at + 8 > png.length) {
         return png;
      }
      int oldLength = readInt(png, at);
      // Keeps everything before and after the chunk and swaps only its data, so the result grows
      // or shrinks by the difference between the old and new palette lengths.
      byte[] result = new byte[png.length - oldLength + palette.length];
      System.arraycopy(png, 0, result, 0, at + 8);
      System.arraycopy(palette, 0, result, at + 8, palette.length);
      System.arraycopy(png, at + 12 + oldLength, result, at + 12 + palette.length, png.length - at - 12 - oldLength);
      writeInt(result, at, palette.length);
      // CRC-32 as PNG defines it: computed over the chunk type and new data with the reflected
      // polynomial 0xedb88320, starting from all ones and inverted at the end.
      int crc = 0xffffffff;
      for(int i = at + 4; i < at + 8 + palette.length; ++i) {
         crc ^= result[i] & 0xff;
         for(int bit = 0; bit < 8; ++bit) {
            crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xedb88320 : 0);
         }
      }
      writeInt(result, at + 8 + palette.length, ~crc);
      return result;
   }

   private static int readInt(byte[] data, int at) {
      // Big-endian, as PNG stores its integers.
      return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
   }

   private static void writeInt(byte[] data, int at, int value) {
      data[at] = (byte) (value >> 24);
      data[at + 1] = (byte) (value >> 16);
      data[at + 2] = (byte) (value >> 8);
      data[at + 3] = (byte) value;
   }
}
