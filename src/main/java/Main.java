/*
 * MIDlet entry that creates the GameCore when constructed and relays pause and destroy into its
 * static state.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	private GameCore game = new GameCore(this);

	public void startApp() {
	}

	public void pauseApp() {
		if (game != null) {
			GameCore.paused = true;
		}
	}

	public void destroyApp(boolean unconditional) {
		GameCore.shutdown(0);
		GameCore.running = false;
	}
}
