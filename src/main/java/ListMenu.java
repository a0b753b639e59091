/*
 * Draws a scrollable text panel, with an optional centred title, an optional corner icon and a
 * scroll bar. The constructor wraps the text into lines once. Each paint recomputes the content
 * area, the number of lines that fit and the clamped scroll, then draws only that window of lines.
 * handleKey only changes scroll, so an out-of-range value it leaves is corrected on the next
 * paint. The arrow image is static and loaded by the first instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {
	int x;
	int y;
	int width;
	int height;
	int contentWidth;
	int scroll = 0;
	int contentX;
	int contentY;
	int contentHeight;
	byte type;
	static Image arrowImage;
	Image icon;
	String title;
	String[] lines;
	boolean enabled = true;
	boolean showIcon = true;
	boolean showPanel = true;
	boolean showButtons;
	String okLabel;
	String backLabel;

	public ListMenu(String title, String text, int x, int y, int width, int height, int shadowed) {
		this.title = title;
		// Newlines become '|' so that one separator marks both explicit breaks and wraps; the
		// width leaves 60 px for margins and the scroll bar.
		this.lines = AppState.splitTextByWidth(AppState.replaceChars(text, '\n', '|'), width - 60, '|');
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		if (arrowImage == null) arrowImage = AppState.loadGameImage("/barS1.png");
	}

	public final void paint(Graphics g) {
		int visibleCount = 0;
		if (this.title != null) {
			this.contentX = (this.x + 3);
			this.contentY = (this.y + 20);
			this.contentWidth = (this.width - 6);
			this.contentHeight = (this.height - 36);
		} else {
			this.contentX = (this.x + 3);
			this.contentY = this.y;
			this.contentWidth = (this.width - 6);
			this.contentHeight = (this.height - BaseCanvas.fontHeight * 2);
		}
		int textX = this.contentX + 20;
		int textY = this.contentY + BaseCanvas.fontHeight + 2;
		if (this.showPanel) AppState.drawPatternBox(g, this.x, this.y, this.width, this.height);
		if ((this.icon != null) && (this.showIcon)) {
			int m = this.contentX + this.contentWidth - this.icon.getWidth() - 12;
			int n = this.contentY + this.contentHeight - this.icon.getHeight() - 4;
			g.setClip(m, n, this.icon.getWidth(), this.icon.getHeight());
			g.drawImage(this.icon, m, n, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		}
		if (this.title != null) {
			AppState.drawOutlinedText(g, this.title, this.x + (this.width - AppState.textWidth(this.title)) / 2, this.y + 2, 65280, 16777215);
		}
		// visibleCount is the smallest n with n*lineHeight at least contentHeight minus two lines.
		// Example: contentHeight 100 and lineHeight 15 give a limit of 70, so n stops at 5.
		while ((BaseCanvas.lineHeight * visibleCount < this.contentHeight - BaseCanvas.lineHeight * 2)) {
			visibleCount++;
		}
		// The upper clamp runs first, so with fewer lines than fit, scroll goes negative and the
		// lower clamp then sets it to 0.
		if (this.scroll >= this.lines.length - visibleCount) {
			this.scroll = (this.lines.length - visibleCount);
		}
		if (this.scroll <= 0) {
			this.scroll = 0;
		}
		int total = this.lines.length;
		int trackLength = this.contentHeight - arrowImage.getHeight() * 2 - 35;
		int barX = this.x + this.width - 20;
		int barY = this.contentY + arrowImage.getHeight() + 5;
		// The guard avoids dividing by zero when the lines fit exactly. Example: 10 lines, 5
		// visible, track 50 and scroll 5 put the thumb 50 px down.
		int thumbY = barY + this.scroll * trackLength / (total - visibleCount == 0 ? 1 : total - visibleCount);
		if (total > visibleCount) {
			drawScrollBar(g, barX, barY, trackLength, 25, thumbY);
		}
		for (int index = this.scroll; index < this.scroll + visibleCount; index++) {
			if (index >= this.lines.length) continue;
			g.setColor(16776960);
			if (index < this.lines.length) {
				// Subtracting scroll*lineHeight puts the first visible line at textY.
				AppState.drawWrappedText(g, this.lines[index], textX, textY + index * BaseCanvas.lineHeight - this.scroll * BaseCanvas.lineHeight, 9999);
			}
		}
		if (this.showButtons) {
			// The default labels are set lazily, on the first paint that shows buttons.
			if (this.okLabel == null) this.okLabel = "\u786e\u5b9a";
			if (this.backLabel == null) this.backLabel = "\u8fd4\u56de";
			g.setColor(16776960);
			g.drawString(this.okLabel, this.contentX + 5, this.contentY + this.contentHeight - 5, Graphics.TOP | Graphics.LEFT);
			g.drawString(this.backLabel, this.contentX + this.contentWidth - AppState.textWidth(this.backLabel) - 5, this.contentY + this.contentHeight - 5, Graphics.TOP | Graphics.LEFT);
		} else {
			// Without labels, frames 0 and 1 of the button image go in the two bottom screen
			// corners.
			AppState.drawImageFrame(g, AppState.buttonImage, 2, BaseCanvas.screenHeight - 16, 16, 16, 0, 1);
			AppState.drawImageFrame(g, AppState.buttonImage, BaseCanvas.screenWidth - 16 - 2, BaseCanvas.screenHeight - 16, 16, 16, 1, 1);
		}

	}

	/**
	 * The track spans width+height and the thumb spans width, with one arrow just above the track
	 * and one below its end.
	 */
	private static void drawScrollBar(Graphics g, int x, int y, int height, int width, int thumbY) {
		AppState.drawBar(g, x, y, width + height, 3);
		AppState.drawBar(g, x + 1, thumbY, width, 2);
		AppState.drawImageAt(g, arrowImage, x - 2, y - arrowImage.getHeight() - 1, 0);
		AppState.drawImageAt(g, arrowImage, x - 2, y + width + height + 1, 1);
	}

	public final boolean handleKey(int keyCode) {
		switch (keyCode) {
		case 1:
		case Canvas.KEY_NUM2:
			// No bounds check here; paint clamps scroll.
			this.scroll -= 1;
			break;
		case 2:
		case Canvas.KEY_NUM8:
			this.scroll += 1;
			break;
		case 7:
			// Only key 7 reports false; every other key returns true.
			return false;
		default:
			break;
		}
		return true;
	}
}
