/*
 * Serves as a full-screen canvas that turns device key codes into game bit flags and marks the
 * game suspended when it is hidden. It also dispatches numbered commands: handleCommand drives
 * MidiSound, and handleCommandText opens a platform request, sets debugMode or forwards camera
 * actions 22 to 24 to CameraCapture. mapKey and hideNotify cooperate through skipHide, which lets
 * one hide event pass without suspending the game.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;

public
class SoundPlayer extends GameCanvas {
    public static boolean mediaSupported = true;
    public static boolean paused = false;
    public static boolean running = false;
    public static final int[] stateTable = {1, 10, 1, 0, 0, 0, 0, 0};
    public static boolean debugMode;
    public static int[] levelTable = {0, 0, 0, 0, 0, 1, 1, 1};
    public static boolean[] flags = {false, false, false, false, false, false, false, false};
    public static final Font[] fonts = {
            Font.getFont(0, 0, Font.SIZE_SMALL),
            Font.getFont(0, 0, 0),
            Font.getFont(0, 0, Font.SIZE_SMALL),
            Font.getFont(0, 0, 0),
            Font.getFont(0, 0, Font.SIZE_SMALL),
            Font.getFont(0, 0, 0),
            Font.getFont(0, 0, 0),
            Font.getFont(0, 0, 0)
    };
    public static final int[] spriteData = {
            0x0c, 0, 0, 0, 0x0c, 0, 0, 0, 0x0c, 0, 0, 0,
            0x0c, 0, 0, 0, 0x0c, 0, 0, 0, 0x0c, 0, 0, 0,
            0x0c, 0, 0, 0, 0x0c, 0, 0, 0
    };
    public static final int[] palette = {
            0, 0, 1, 0xffffff, 2, 0xffffff, 3, 0,
            4, 0, 5, 0xffffff, 6, 0xffffff, 7, 0xffffff
    };
    public static final int[] tileIds = {
            0x1003c, 0x1003d, 0x1003e, 0x1003f, 0x10040,
            0x10041, 0x10042, 0x10043, 0x10044, 0x10045
    };
    public static final int[] tilePairs = {0, -1, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1};
    /**
     * Set by mapKey and consumed by the next hideNotify, which then skips suspending the game
     * once.
     */
    public static boolean skipHide;

    public SoundPlayer() {
        super(false);
        setFullScreenMode(true);
        try {
            Manager.createPlayer(null, "audio/midi");
        } catch (Exception e) {}
        String platform;
        // When the platform string contains any of the three listed substrings, mediaSupported is
        // cleared; a null property leaves it true.
        if ((platform = System.getProperty("microedition.platform")) != null &&
            (
                platform.indexOf("6600") != -1 ||
                platform.indexOf("7610") != -1 ||
                platform.indexOf("6681") != -1
            )
        ) {
            mediaSupported = false;
        }
    }

    public static
    int command(int command) {
        return handleCommand(command, 0);
    }

    public static
    int handleCommand(int cmd, int arg) {
        switch (cmd) {
        case 0:
            MidiSound.init();
            break;
        case 1:
            MidiSound.stop();
            break;
        case 2:
            // The only command with a result: 1 when MidiSound reports ready, else 0. Unknown
            // commands do nothing and return 0.
            return MidiSound.isReady() ? 1 : 0;
        case 3:
            MidiSound.play(arg);
            break;
        }
        return 0;
    }

    public static
    int handleCommandText(int cmd, String text) throws Exception {
        switch (cmd) {
        case 0:
            GameCore.midlet.platformRequest(text);
            break;
        case 1:
            // Only the exact text "1" turns debug mode on; any other string turns it off.
            debugMode = text.equals("1");
            break;
        case 22:
            // Actions 22 to 24 pass through with the same number; CameraCapture's command thread
            // uses 24 to finish a capture.
            CameraCapture.handleAction(22);
            break;
        case 23:
            CameraCapture.handleAction(23);
            break;
        case 24:
            CameraCapture.handleAction(24);
            break;
        }
        return 0;
    }

    public
    void hideNotify() {
        if (skipHide) {
            skipHide = false;
        } else {
            GameCore.hidden = true;
            GameCore.suspended = true;
        }
    }

    public
    void showNotify() {
        // Clears only suspended; hidden, set in hideNotify, stays set.
        GameCore.suspended = false;
    }

    public final
    int mapKey(int code) {
        // These two codes always map to 0. They set skipHide unless the game is in the puzzle
        // state with no puzzle or with a puzzle whose phase is not 3.
        if (code == -36 || code == -37) {
            if (GameCore.state != GameCore.STATE_PUZZLE || (GameCore.instance.puzzle != null && GameCore.instance.puzzle.phase == 3)) {
                skipHide = true;
            }
            return 0;
        }
        // Digit keys use their character codes. '5' gives 16, and '2', '8', '4' and '6' give 1, 2,
        // 4 and 8. '1', '3', '7', '9', '*' and '#' each get their own higher bit.
        if (code == 53) {
            return 16;
        }
        // The two soft-key codes give 64 and 128, exchanged when GameCore.swapSoftKeys is set.
        if (code == -6) {
            return GameCore.swapSoftKeys ? 128 : 64;
        }
        if (code == -7) {
            return GameCore.swapSoftKeys ? 64 : 128;
        }
        if (code == 50) {
            return 1;
        }
        if (code == 56) {
            return 2;
        }
        if (code == 52) {
            return 4;
        }
        if (code == 54) {
            return 8;
        }
        if (code == 49) {
            return 256;
        }
        if (code == 51) {
            return 512;
        }
        if (code == 55) {
            return 1024;
        }
        if (code == 57) {
            return 2048;
        }
        if (code == 42) {
            return 4096;
        }
        if (code == 35) {
            return 16384;
        }
        try {
            // Game actions give the same bits as the matching digits: UP 1, LEFT 4, RIGHT 8, DOWN
            // 2, FIRE 16, so FIRE and '5' both yield 16.
            switch (getGameAction(code)) {
            case 1:
                return 1;
            case 2:
                return 4;
            case 5:
                return 8;
            case 6:
                return 2;
            case 8:
                return 16;
            }
        } catch (Exception e) {
            // ignore
        }
        // Any other key, or a code that getGameAction rejects with an exception, ends up as 8192.
        return 8192;
    }

    public static
    byte[] loadBytes() {
        return null;
    }

    public static
    String[] loadNames() {
        return null;
    }

    public
    void paint(Graphics g) {}
}
