/*
 * Runs the camera capture screen. handleAction 22 builds a form with a live video preview, and the
 * form's command starts a thread that calls back through SoundPlayer.handleCommandText(24) into
 * handleAction 24. That path takes one snapshot, scales it to 150 by 150, and stores it as both
 * PuzzleScreen sprites. It then hands the display back to GameCore in the preview state. Action 23
 * instead stops the preview and returns to the menu. All state is static and shared, and capturing
 * allows one snapshot attempt per instance.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final
class CameraCapture implements CommandListener, Runnable {

    public static VideoControl videoControl;
    public static Player player;
    public static CameraCapture instance;
    /**
     * Set by takeSnapshot before it touches the camera and cleared only by the constructor, so
     * after one attempt, even a failed one, later commands do nothing until a new instance is
     * built.
     */
    public static boolean capturing;
    public static Form form;
    public static Item videoItem;
    public static Command captureCommand;

    public CameraCapture() {
        capturing = false;
        form = new Form(GameCore.messages[214]);
        try {
            instance = this;
            captureCommand = new Command(GameCore.messages[215], Command.SCREEN, 0);
            form.addCommand(captureCommand);
            form.setCommandListener(instance);
            // instance and the form must already exist here, because startPreview appends the
            // video item to form and the listener is instance.
            startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public
    static void handleAction(int action) {
        switch (action) {
        case 22:
            // A second 22 while a capture screen exists does nothing, not even the reset.
            if (instance == null) {
                new CameraCapture();
                GameCore.reset();
            }
            return;
        case 23:
            GameCore.reset();
            GameCore.state = GameCore.STATE_MENU;
            // close clears instance, so a later 22 can build a fresh screen.
            instance.close();
            GameCore.showGameScreen();
            GameCore.refresh();
            return;
        case 24:
            // The snapshot is taken and stored before the reset and the switch of nextState to the
            // menu.
            instance.finishCapture();
            GameCore.reset();
            GameCore.nextState = GameCore.STATE_MENU;
            GameCore.pendingAction = 1;
            return;
        default:
            return;
        }
    }

    private
    static void startPreview() {
        try {
            // Any earlier player is closed before a new one is opened, since stopPreview only
            // stops it.
            if (player != null) {
                videoControl = null;
                player.close();
            }
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            videoItem = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
            form.append(videoItem);
            videoControl.setDisplayLocation(0, 0);
            videoControl.setDisplaySize(100, 100);
            player.start();
            videoControl.setVisible(true);
            try {
                Thread.sleep(300);
                System.gc();
            } catch (Exception e2) {}
        } catch (Exception e) {}
        // Runs even when setup threw, so the form is shown with or without the video item.
        GameCore.display.setCurrent(form);
    }

    private
    static Sprite takeSnapshot() {
        byte[] bytes;
        try {
            if (capturing) {
                return null;
            }
            capturing = true;
            // A null format asks the video control for its default snapshot encoding; a null
            // result returns with capturing still set.
            if ((bytes = videoControl.getSnapshot(null)) == null) {
                return null;
            }
            return new Sprite(bytes, 150, 150);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private
    static void stopPreview() {
        try {
            try {
                player.stop();
            } catch (Exception e) {}
            form.deleteAll();
            form = null;
        } catch (Exception e) {}
    }

    private
    void close() {
        try {
            instance = null;
            stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private
    void finishCapture() {
        PuzzleScreen.previewSprite = takeSnapshot();
        PuzzleScreen.photoSprite = PuzzleScreen.previewSprite;
        GameCore.display.setCurrent(GameCore.instance);
        GameCore.suspended = false;
        GameCore.state = GameCore.STATE_PREVIEW;
    }

    public final
    void commandAction(Command cmd, Displayable disp) {
        // Every command on the form lands here, whichever it is; the capture runs on a new thread
        // so the listener returns at once.
        if (!capturing) {
            new Thread(this).start();
            GameCore.suspended = false;
        }
    }

    public final synchronized
    void run() {
        // Rechecked, one thread at a time, because several threads may have started before
        // capturing was set.
        if (capturing) {
            return;
        }
        try {
            // Routed through the dispatcher as action 24, which ends in finishCapture; any
            // exception is dropped.
            SoundPlayer.handleCommandText(24, null);
        } catch (Exception e) {}
    }
}
