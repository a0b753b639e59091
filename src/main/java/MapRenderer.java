import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the visible part of a tile map and follows the camera. Tiles are read as drawMap reads
 * them: the absolute value minus one indexes the tileset and the second grid holds each cell's
 * transform. left, top, right and bottom are the tile columns and rows of the last paint.
 */
public final class MapRenderer {
	int viewWidth;
	int viewHeight;
	int tileSize;
	Image tileset;
	byte[][] tiles;
	byte[][] transforms;
	int scrollX;
	int scrollY;
	int left;
	int top;
	int right;
	int bottom;

	public MapRenderer(int viewWidth, int viewHeight, int tileSize) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.tileSize = tileSize;
	}

	public final void setMap(Image tileset, byte[][] tiles, byte[][] transforms) {
		this.tileset = tileset;
		this.tiles = tiles;
		this.transforms = transforms;
		reset();
	}

	public final void reset() {
		this.scrollX = 0;
		this.scrollY = 0;
	}

	/**
	 * Moves the camera by dx, dy pixels; positive values show more of the right and bottom.
	 */
	public final void scroll(int dx, int dy) {
		this.scrollX += dx;
		this.scrollY += dy;
	}

	public final void paint(Graphics g, int x, int y) {
		if (this.tileset == null || this.tiles == null) return;
		int perRow = this.tileset.getWidth() / this.tileSize;
		this.left = Math.max(0, this.scrollX / this.tileSize);
		this.top = Math.max(0, this.scrollY / this.tileSize);
		this.right = Math.min(this.tiles[0].length, (this.scrollX + this.viewWidth) / this.tileSize + 1);
		this.bottom = Math.min(this.tiles.length, (this.scrollY + this.viewHeight) / this.tileSize + 1);
		for (int row = this.top; row < this.bottom; row++) {
			for (int col = this.left; col < this.right; col++) {
				int tile = Math.abs(this.tiles[row][col]) - 1;
				if (tile < 0) continue;
				AppState.drawRegion(g, this.tileset, tile % perRow * this.tileSize, tile / perRow * this.tileSize, this.tileSize, this.tileSize,
						x + col * this.tileSize - this.scrollX, y + row * this.tileSize - this.scrollY, this.transforms[row][col]);
			}
		}
	}
}
