/*
 * Types one line a character per paint: each paint draws the characters revealed so far, then
 * reveals one more, setting done at the end; finish reveals all at once.
 */
import javax.microedition.lcdui.Graphics;

final class TextLine {
	int shownChars;
	boolean done;
	String text;
	char[] chars;

	public TextLine(TextBubble textBubble, String content) {
		this.text = content;
		this.chars = text.toCharArray();
	}

	public final void paint(Graphics g, int x, int y) {
		g.setColor(16776960);
		int k = 0;
		while (k < shownChars) {
			g.drawChar(chars[k], x + k * BaseCanvas.charSpacing, y, Graphics.TOP | Graphics.LEFT);
			k++;
		}
		shownChars++;
		if (shownChars >= chars.length) {
			shownChars = chars.length;
			done = true;
		}
	}

	public final void finish() {
		shownChars = chars.length;
		done = true;
	}
}
