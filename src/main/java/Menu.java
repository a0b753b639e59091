import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of labels with a cursor, used by every screen. It shows rowCount rows at a time and
 * scrolls to keep the cursor in view; columns set to 1 lays the items side by side instead, as
 * icon cells of background.
 */
public final class Menu {
	int x;
	int y;
	int width;
	int height;
	int rowHeight = BaseCanvas.lineHeight;
	/** Rows shown at a time. */
	int rowCount;
	/** First row shown. */
	int scroll;
	int selectedIndex;
	/** 1: one row of cells, spacing px apart, cell i being frame i of background. */
	int columns;
	int spacing;
	int cellWidth;
	int cellHeight;
	/** State (or stage) the caller restores when the menu closes. */
	byte returnState;
	String title;
	String[] items;
	Image background;
	boolean visible = true;
	boolean showTitle = true;
	boolean showBorder = true;
	boolean showShadow = true;
	boolean showFrame;
	boolean scrollable;
	boolean bottomAligned;
	/** Filter the caller rebuilds the list with. */
	String key;
	/** Item the caller acts on when this menu reports a choice. */
	ItemData selectedItem;

	/**
	 * rows is the number of visible rows; 0, or more than there are items, shows them all. The
	 * menu is sized to its widest label and centred on the screen, shifted by x and y.
	 */
	public Menu(int x, int y, String title, String[] items, int rows) {
		this.title = title;
		this.items = items;
		this.rowCount = rows;
		int w = AppState.textWidth(title);
		for (int i = 0; i < items.length; i++) {
			w = Math.max(w, AppState.textWidth(items[i]));
		}
		this.width = w + 16;
		layout();
		this.x = x + (BaseCanvas.screenWidth - this.width) / 2;
		this.y = y + (BaseCanvas.screenHeight - this.height) / 2;
	}

	/** Clamps rowCount to the items and sets height: 6 px padding above and below the rows. */
	private void layout() {
		if (this.rowCount <= 0 || this.rowCount > this.items.length) this.rowCount = this.items.length;
		this.height = (this.rowCount + (this.showTitle && this.title != null ? 1 : 0)) * this.rowHeight + 12;
	}

	/**
	 * With bottomAligned, y is the bottom edge. The cursor row is yellow; showFrame also frames
	 * it, and scrollable adds arrows where rows are hidden.
	 */
	public final void paint(Graphics g) {
		if (!this.visible) return;
		layout();
		if (this.selectedIndex >= this.items.length) this.selectedIndex = this.items.length - 1;
		// sx, sy, sw and sh end up as the cursor cell, which showFrame outlines.
		int sx = this.x + this.selectedIndex * this.spacing;
		int sy = this.y;
		int sw = this.cellWidth;
		int sh = this.cellHeight;
		if (this.columns > 0) {
			// Cell i shows frame i of the background strip.
			for (int i = 0; i < this.items.length; i++) {
				AppState.drawImageFrame(g, this.background, this.x + i * this.spacing, this.y, this.cellWidth, this.cellHeight, i, 1);
			}
		} else {
			int top = this.bottomAligned ? this.y - this.height : this.y;
			if (this.showShadow) {
				g.setColor(0);
				g.fillRect(this.x + 3, top + 3, this.width, this.height);
			}
			if (this.showBorder) AppState.drawPatternBox(g, this.x, top, this.width, this.height);
			int rowY = top + 6;
			if (this.showTitle && this.title != null) {
				AppState.drawOutlinedText(g, this.title, this.x + (this.width - AppState.textWidth(this.title)) / 2, rowY + (this.rowHeight - BaseCanvas.fontHeight) / 2, 65280, 16777215);
				rowY += this.rowHeight;
			}
			// The window starts at scroll and moves only as far as the cursor needs.
			this.scroll = Math.max(Math.min(Math.min(this.scroll, this.items.length - this.rowCount), this.selectedIndex), this.selectedIndex - this.rowCount + 1);
			for (int r = 0; r < this.rowCount; r++) {
				int i = this.scroll + r;
				AppState.drawOutlinedText(g, this.items[i], this.x + 8, rowY + r * this.rowHeight + (this.rowHeight - BaseCanvas.fontHeight) / 2, 0, i == this.selectedIndex ? 16776960 : 16777215);
			}
			if (this.scrollable) {
				g.setColor(16776960);
				int ax = this.x + this.width - 8;
				int ay = rowY + this.rowCount * this.rowHeight;
				if (this.scroll > 0) g.fillTriangle(ax, rowY, ax - 4, rowY + 4, ax + 4, rowY + 4);
				if (this.scroll + this.rowCount < this.items.length) g.fillTriangle(ax, ay, ax - 4, ay - 4, ax + 4, ay - 4);
			}
			sx = this.x + 4;
			sy = rowY + (this.selectedIndex - this.scroll) * this.rowHeight;
			sw = this.width - 8;
			sh = this.rowHeight;
		}
		if (this.showFrame) {
			g.setColor(16776960);
			g.drawRect(sx, sy, sw - 1, sh - 1);
		}
	}

	/**
	 * Up and left (1, 3, '2', '4') and down and right (2, 4, '8', '6') move the cursor, wrapping
	 * at the ends. Select (5, 6, '5') reports the cursor to AppState.onMenuAction, the current
	 * screen. 7 returns false: the caller closes the menu.
	 */
	public final boolean handleKey(int keyCode) {
		int n = this.items.length;
		switch (keyCode) {
		case 1:
		case 3:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM4:
			this.selectedIndex = (this.selectedIndex + n - 1) % n;
			break;
		case 2:
		case 4:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM8:
			this.selectedIndex = (this.selectedIndex + 1) % n;
			break;
		case 5:
		case 6:
		case Canvas.KEY_NUM5:
			((AppState) Display.getDisplay(BaseCanvas.gameMidlet).getCurrent()).onMenuAction(this, this.selectedIndex);
			break;
		case 7:
			return false;
		default:
			break;
		}
		return true;
	}

	/** The item named by row i: the label up to its first space, looked up in the item table. */
	public final ItemData getItem(int i) {
		return new ItemData(ItemData.table.indexOf(this.items[i].substring(0, this.items[i].indexOf(' '))));
	}
}
