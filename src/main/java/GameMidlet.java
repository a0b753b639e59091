import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas and makes it current; quit ends the MIDlet.
 */
public final class GameMidlet extends MIDlet {
	protected void startApp() {
		if (BaseCanvas.gameMidlet == null) {
			BaseCanvas.gameMidlet = this;
			Display.getDisplay(this).setCurrent(new AppState());
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	final void quit() {
		notifyDestroyed();
	}
}
