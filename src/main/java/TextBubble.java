/*
 * Shows dialogue in a box along the bottom of the screen: a name tab, an optional party portrait
 * and two lines at a time. Each line types itself out one character per paint through TextLine.
 * advance first completes typing and then moves down one line. A blinking pointer appears once the
 * shown lines are complete. The static drawTip draws a separate tooltip, a nine-slice box with an
 * arrow pointing at a given spot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBubble {
	String speaker;
	String[] lines;
	TextLine[] textLines;
	int pose;
	int x;
	int y;
	int width;
	int height;
	int visibleLines = 2;
	int currentLine;
	int padding = 8;
	static Image frameImage;
	static Image arrowImage;
	/**
	 * This is also read by drawSpeaker before the text paints, so the portrait's sequence follows
	 * the previous paint's pointer state.
	 */
	boolean pointerVisible = true;
	static Image pointerImage;

	public TextBubble() {
	}

	/**
	 * Wrap width example: screen 176, char 12 and padding 8 give 176-12-16 = 148, then 148/12 = 12
	 * cells, so text wraps at 148-24 = 124 px.
	 */
	public TextBubble(String speaker, String content, int playerExpression, int pose) {
		this.speaker = speaker;
		int width = BaseCanvas.screenWidth - BaseCanvas.charWidth - padding * 2;
		int cellWidth = width / BaseCanvas.charWidth;
		width -= cellWidth * 2;
		this.lines = AppState.splitLines(content, width);
		textLines = new TextLine[this.lines.length];
		for (int i = 0; i < textLines.length; i++)
			textLines[i] = new TextLine(this, this.lines[i]);
		this.pose = pose;
		this.width = BaseCanvas.screenWidth;
		// The height fits visibleLines lines plus padding above and below, and the box sits flush
		// with the screen bottom.
		this.height = this.visibleLines * BaseCanvas.lineHeight + padding * 2;
		this.x = 0;
		this.y = BaseCanvas.screenHeight - this.height;
	}

	/**
	 * Returns the speaker's row in Unit.table, or -1. Only rows 0 to 2 draw a portrait, and only
	 * when the first party slot is filled.
	 */
	private int drawSpeaker(Graphics g) {
		int playerIndex = Unit.table.indexOf(this.speaker);
		if (playerIndex == -1) return -1;
		// Only slot 0 is checked for null, but the slot at playerIndex is the one used.
		if (playerIndex < 3 && AppState.actors[0] != null) {
			Unit player = AppState.actors[playerIndex];
			if (player.portrait != null) {
				if (pose == 6) {
					if (pointerVisible) player.portrait.setSequence(6); else player.portrait.setSequence(13);
				} else if (pose == 0) {
					if (pointerVisible) player.portrait.setSequence(0); else player.portrait.setSequence(12);
				} else
					player.portrait.setSequence(pose);
				// Poses below 6 anchor the portrait at the box's left x; higher poses anchor it at
				// the right edge.
				if (pose < 6)
					player.portrait.draw(g, this.x, this.y + 4);
				else
					player.portrait.draw(g, this.width, this.y + 4);
			}
		}
		return playerIndex;
	}

	public final void paint(Graphics g) {
		// The portrait is painted first, so the box and the name tab cover it where they overlap.
		int index = drawSpeaker(g);
		AppState.drawPatternBox(g, this.x, this.y, this.width, this.height);
		int width = AppState.textWidth(this.speaker) + BaseCanvas.charWidth * 2;
		int x = this.x;
		int y = this.y - BaseCanvas.fontHeight * 2;
		int height = BaseCanvas.fontHeight * 2;
		// With a pose above 6 and a known speaker, the tab moves to the right edge, matching the
		// portrait side.
		if (pose > 6 && index != -1) {
			x = this.width - width;
			AppState.drawPatternBox(g, x, y, width, height);
			x += this.x;
			y = this.y - BaseCanvas.fontHeight - BaseCanvas.fontHeight / 2;
			AppState.drawOutlinedText(g, this.speaker, x + BaseCanvas.charWidth, y, 0, 13434675);
		} else {
			AppState.drawPatternBox(g, x, y, width, height);
			x += BaseCanvas.charWidth;
			y = this.y - BaseCanvas.fontHeight - BaseCanvas.fontHeight / 2;
			AppState.drawOutlinedText(g, this.speaker, x, y, 0, 13434675);
		}
		// The second line starts typing only once the first is done, and the pointer shows only
		// when both are done. When currentLine reaches the last index of a multi-line text, this
		// branch and the next both fail and no text is painted.
		if (currentLine < textLines.length - 1) {
			x = this.x + padding;
			y = this.y + padding;
			textLines[currentLine].paint(g, x, y);
			if (textLines[currentLine].done) textLines[currentLine + 1].paint(g, x, y + BaseCanvas.fontHeight);
			if (textLines[currentLine].done && textLines[currentLine + 1].done) drawPointer(g);
			else pointerVisible = false;
		} else if (textLines.length == 1) {
			x = this.x + padding;
			y = this.y + padding;
			textLines[currentLine].paint(g, x, y);
			if (textLines[currentLine].done) drawPointer(g);
			else pointerVisible = false;
		}
	}

	private void drawPointer(Graphics g) {
		if (pointerImage == null) {
			// The first call only loads the image, so the pointer and pointerVisible appear from
			// the next call.
			pointerImage = AppState.loadGameImage("/point.png");
			return;
		}
		pointerVisible = true;
		// frameCounter%3 lifts the pointer 0 to 2 px, making it bob.
		g.drawImage(pointerImage, BaseCanvas.screenWidth - pointerImage.getWidth(), BaseCanvas.screenHeight - pointerImage.getHeight() - AppState.frameCounter % 3, 0);
	}

	public final boolean isFinished() {
		// All lines count, including those not yet shown.
		for (int i = 0; i < textLines.length; i++)
			if (!textLines[i].done) return false;
		return true;
	}

	public final void advance() {
		if (currentLine < textLines.length - 1) {
			if (!textLines[currentLine].done) {
				textLines[currentLine].finish();
				return;
			}
			if (!textLines[currentLine + 1].done) {
				textLines[currentLine + 1].finish();
				return;
			}
			currentLine++;
		} else if (textLines.length == 1) {
			textLines[currentLine].finish();
			return;
		}
	}

	public static void drawTip(Graphics g, int x, int y, String text) {
		if (frameImage == null) frameImage = AppState.loadImage("/bk0.png");
		if (arrowImage == null) arrowImage = AppState.loadImage("/bk1.png");
		int space = 5;
		int lineHeight = BaseCanvas.fontHeight + 3;
		int charWidth = BaseCanvas.charWidth;
		int maxLength = 0;
		// Widths are estimated as character count times charWidth, not measured.
		String[] lines = AppState.splitLines(text, 128);
		int boxH = lines.length * lineHeight;
		boolean flipped = false;
		for (int i = 0; i < lines.length; i++)
			if (maxLength < lines[i].length() * charWidth) maxLength = lines[i].length() * charWidth;
		int boxX;
		// If the box fits leftward, its right edge lines up with the arrow's. If it then passes
		// the screen's right edge, it is pulled in with a 5 px margin and the arrow moves to the
		// edge. Otherwise the box is centred, or starts 5 px left of x. Example: x 100, arrow 10
		// and width 60 give boxX 50.
		if (x + arrowImage.getWidth() - maxLength > 0) {
			boxX = x + arrowImage.getWidth() - maxLength;
			if (boxX + maxLength > BaseCanvas.screenWidth) {
				boxX = BaseCanvas.screenWidth - maxLength - 5;
				x = BaseCanvas.screenWidth - arrowImage.getWidth();
			}
		} else if (x + maxLength > BaseCanvas.screenWidth)
			boxX = (BaseCanvas.screenWidth - maxLength) / 2;
		else
			boxX = x - space;
		int boxY = y - (boxH + arrowImage.getHeight());
		// not enough room above the point: place the box below it
		if (boxY < 0) {
			// Below the point, the box overlaps the arrow by 3 px.
			boxY = y + arrowImage.getHeight() - 3;
			flipped = true;
		}
		drawFrame(g, boxX, boxY, maxLength, boxH);
		// transform 3 rotates the arrow by 180 degrees so it points down at the target
		if (!flipped)
			g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, x, y - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		else
			g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		if (lines == null) return;
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], boxX + space, boxY + 3 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawFrame(Graphics g, int x, int y, int width, int height) {
		if (frameImage == null) return;
		// The image is cut into a 3x3 grid of equal tiles: corners, edges and a centre.
		int[] srcWidths = { 0, frameImage.getWidth() / 3, frameImage.getWidth() / 3 * 2 };
		int[] srcHeights = { 0, frameImage.getHeight() / 3, frameImage.getHeight() / 3 * 2 };
		int tileWidth = frameImage.getWidth() / 3;
		int tileHeight = frameImage.getHeight() / 3;
		// Size rounds down to whole tiles and adds one. Example: tile 8 and width 60 give 6 middle
		// tiles, the right corner at x+56, and 64 px drawn.
		int horizontalTiles = width / tileWidth - 1;
		int verticalTiles = height / tileHeight - 1;
		int bottom = tileHeight * verticalTiles + tileHeight;
		int right = tileWidth * horizontalTiles + tileWidth;
		for (int i = 0; i < horizontalTiles; i++) {
			g.drawRegion(frameImage, srcWidths[1], srcHeights[0], tileWidth, tileHeight, 0, x + tileWidth + i * tileWidth, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(frameImage, srcWidths[1], srcHeights[2], tileWidth, tileHeight, 0, x + tileWidth + i * tileWidth, y + bottom, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < verticalTiles; i++) {
			g.drawRegion(frameImage, srcWidths[0], srcHeights[1], tileWidth, tileHeight, 0, x, y + tileHeight + i * tileHeight, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(frameImage, srcWidths[2], srcHeights[1], tileWidth, tileHeight, 0, x + right, y + tileHeight + i * tileHeight, Graphics.TOP | Graphics.LEFT);
		}
		g.drawRegion(frameImage, srcWidths[0], srcHeights[0], tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(frameImage, srcWidths[0], srcHeights[2], tileWidth, tileHeight, 0, x, y + bottom, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(frameImage, srcWidths[2], srcHeights[0], tileWidth, tileHeight, 0, x + right, y, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(frameImage, srcWidths[2], srcHeights[2], tileWidth, tileHeight, 0, x + right, y + bottom, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < verticalTiles; i++)
			for (int j = 0; j < horizontalTiles; j++)
				g.drawRegion(frameImage, srcWidths[1], srcHeights[1], tileWidth, tileHeight, 0, x + tileWidth + j * tileWidth, y + tileHeight + i * tileHeight, Graphics.TOP | Graphics.LEFT);
	}
}
