import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Base of the game canvas: the screen and font metrics every class reads as statics, the key
 * mapping and the MIDlet that shows the canvas. The canvas takes the whole screen, as the game
 * draws its own soft-key labels; its size is read once, when it is built.
 */
public abstract class BaseCanvas extends Canvas {
	static GameMidlet gameMidlet;
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static int fontHeight = font.getHeight();
	static int lineHeight = fontHeight + 2;
	/**
	 * Width of one Chinese character, the cell that text boxes are measured in.
	 */
	static int charWidth = font.charWidth('\u4e2d');
	static int charSpacing = charWidth;
	static int margin = 10;
	static int textMargin = 8;
	static Random random = new Random();
	/**
	 * Set on handsets whose left and right soft keys are the other way round.
	 */
	static boolean swapSoftKeys;
	static int screenWidth;
	static int screenHeight;

	protected BaseCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * Raw codes -1 to -7 (up, down, left, right, select, left and right soft key) become the
	 * game's 1 to 7; digits, '#' and '*' keep their codes.
	 */
	static int translateKey(int keyCode) {
		if (keyCode >= -7 && keyCode <= -1) return -keyCode;
		return keyCode;
	}
}
