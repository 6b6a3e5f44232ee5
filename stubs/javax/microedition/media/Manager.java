/*
 * Stand-in for the JSR-135 Manager of a phone with a camera, which these machines lack.
 * createPlayer("capture://video") opens the stand-in camera (CameraPlayer); a stream is handed
 * on to MicroEmulator's own players, as MicroEmulator's Manager does. Not part of the MIDlet jar.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            throw new MediaException("no player for " + locator);
        }
        Player camera = new CameraPlayer();
        MIDletBridge.addMediaPlayer(camera);
        return camera;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!"audio/midi".equals(type)) {
            // Gives null here; JSR-135 throws MediaException instead.
            return null;
        }
        MidiAudioPlayer player = new MidiAudioPlayer();
        player.open(stream, type);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
