import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator's headless runner does and plays it: keys go to the canvas
 * it made current, and waits for the frames the emulator paints.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static AppState app;
	static Image screen;

	static synchronized AppState start() throws Exception {
		if (app == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
			while (app == null) {
				Thread.sleep(50);
				app = (AppState) Display.getDisplay(BaseCanvas.gameMidlet).getCurrent();
			}
			screen = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		}
		return app;
	}

	/** Waits n game ticks; the emulator paints a frame on each tick's repaint. */
	static void frames(int n) throws Exception {
		Thread.sleep(85 * n);
	}

	/** Presses and releases a key, waits until the game loop has taken it, then paints. */
	static void press(int key) throws Exception {
		app.keyPressed(key);
		app.keyReleased(key);
		for (int i = 0; i < 200 && AppState.keyHeld; i++) {
			Thread.sleep(10);
		}
		frames(1);
	}

	static int stage() {
		return AppState.stage;
	}

	/** Whether a queued popup says text. */
	static boolean popup(String text) {
		for (int i = 0; i < MessagePopup.queue.size(); i++) {
			if (((MessagePopup) MessagePopup.queue.elementAt(i)).message.equals(text)) return true;
		}
		return false;
	}

	static int state() throws Exception {
		return ((Byte) get("state")).byteValue();
	}

	static Object get(String name) throws Exception {
		Field f = AppState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(app);
	}

	static void set(String name, Object value) throws Exception {
		Field f = AppState.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(app, value);
	}

	static Object call(String name, Class[] types, Object[] args) throws Exception {
		Method m = AppState.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(app, args);
	}
}
