/*
 * Loads a sprite image and a binary layout, then animates it. parse reads big-endian shorts
 * through the shared readOffset cursor: modules as image rectangles, then frames made of placed
 * modules, then animations as lists of frame indices. Each draw paints the current frame and then
 * picks the frame for the next draw. It advances every frameDelay unpaused draws and calls
 * checkAnimationEnd, which subclasses may override. Type 1 loads through loadImage and loadBytes;
 * other types use loadImageSafe and loadResource.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	int x;
	int y;
	int speedX;
	int speedY;
	int width;
	int height;
	byte[] data;
	Rect[] modules;
	Frame[] frames;
	Animation[] animations;
	int readOffset;
	Image image;
	int frame;
	int animation;
	int frameIndex;
	int animationLength;
	int loopFrame;
	boolean endReported;
	boolean reachedEnd;
	byte frameDelay;
	/**
	 * Starting at 2 means that with frameDelay 3 the first unpaused draw makes it 3 and advances
	 * at once.
	 */
	byte tickCounter = 2;

	public Sprite() {
		readOffset = 0;
	}

	public Sprite(String filename, String resfilename, int type) {
		readOffset = 0;
		load(filename, resfilename, type);
	}

	public final void load(String filename, String resfilename, int type) {
		this.readOffset = 0;
		String file = "/sprite" + filename;
		String resFile = "/sprite" + resfilename;
		try {
			if (type == 1) {
				this.image = AppState.loadImage(file);
				this.data = AppState.loadBytes(resFile);
			} else {
				this.image = AppState.loadImageSafe(file);
				this.data = AppState.loadResource(resFile);
			}
			if (this.data != null) parse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs even when loading fails; a delay of 1 advances on every draw.
		setFrameDelay(1);
	}

	public final void setFrameDelay(int delay) {
		this.frameDelay = (byte) delay;
	}

	public final void setSequence(int value) {
		if (this.animations == null) return;
		if ((value < 0) || (value >= this.animations.length)) value = 0;
		this.animation = value;
		// frameIndex carries over into the new animation when it fits, otherwise it restarts at 0.
		if (this.frameIndex >= this.animations[this.animation].frames.length) this.frameIndex = 0;
		this.frame = this.animations[this.animation].frames[this.frameIndex];
		this.animationLength = this.animations[this.animation].frames.length;
	}

	public final void parse() {
		// The read order must match the file layout exactly, because the cursor only moves
		// forward.
		short moduleCount = readShort();
		this.modules = new Rect[moduleCount];
		for (int i = 0; i < moduleCount; i++) {
			this.modules[i] = new Rect();
			this.modules[i].x = readShort();
			this.modules[i].y = readShort();
			this.modules[i].width = readShort();
			this.modules[i].height = readShort();
		}
		short frameCount = readShort();
		this.frames = new Frame[frameCount];
		for (int i = 0; i < frameCount; i++) {
			short partCount = readShort();
			this.frames[i] = new Frame();
			this.frames[i].bounds.x = readShort();
			this.frames[i].bounds.y = readShort();
			this.frames[i].bounds.width = readShort();
			this.frames[i].bounds.height = readShort();
			this.frames[i].collision.x = readShort();
			this.frames[i].collision.y = readShort();
			this.frames[i].collision.width = readShort();
			this.frames[i].collision.height = readShort();
			this.frames[i].parts = new int[partCount][];
			for (int j = 0; j < partCount; j++) {
				this.frames[i].parts[j] = new int[4];
				this.frames[i].parts[j][0] = readShort();
				this.frames[i].parts[j][1] = readShort();
				this.frames[i].parts[j][2] = readShort();
				this.frames[i].parts[j][3] = readShort();
			}
		}
		short animationCount = readShort();
		this.animations = new Animation[animationCount];
		for (int i = 0; i < animationCount; i++) {
			this.animations[i] = new Animation();
			this.animations[i].frames = new int[readShort()];
			for (int j = 0; j < this.animations[i].frames.length; j++)
				this.animations[i].frames[j] = readShort();
		}
	}

	public final void draw(Graphics g, int x, int y) {
		try {
			// If the frame or image is missing, the animation doesn't advance either.
			if ((this.frame < 0) || (this.frame >= this.frames.length) || (this.image == null)) return;
			int partCount = this.frames[this.frame].parts.length;
			for (int part = 0; part < partCount; part++) {
				int module = this.frames[this.frame].parts[part][0];
				int offsetX = this.frames[this.frame].parts[part][1];
				int offsetY = this.frames[this.frame].parts[part][2];
				int transform = this.frames[this.frame].parts[part][3];
				AppState.drawRegion(g, this.image, this.modules[module].x, this.modules[module].y, this.modules[module].width, this.modules[module].height, x + offsetX, y + offsetY, transform);
			}
			// The frame set here is drawn on the next call, so a change of sequence shows one draw
			// later.
			this.animationLength = this.animations[this.animation].frames.length;
			if (this.frameIndex >= this.animationLength) this.frameIndex = 0;
			this.frame = this.animations[this.animation].frames[this.frameIndex];
			if (!AppState.paused) {
				this.tickCounter++;
				// Example: frameDelay 3 resets the counter to 0, and counts 1, 2, 3 advance on
				// every third draw.
				if (this.tickCounter % this.frameDelay == 0) {
					this.frameIndex += 1;
					this.tickCounter = 0;
				}
			}
			// the end flag stays visible for one extra draw before it is cleared
			if (this.reachedEnd) {
				if (this.endReported) this.reachedEnd = false;
				this.endReported = false;
				if (this.reachedEnd) this.endReported = true;
			}
			checkAnimationEnd();
			g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkAnimationEnd() {
		// Past the end, playback jumps to loopFrame, clamped to the last frame. Its default 0
		// loops the whole animation, and reachedEnd is raised.
		if (this.frameIndex >= this.animations[this.animation].frames.length) {
			if (this.loopFrame >= this.animations[this.animation].frames.length) this.loopFrame = (this.animations[this.animation].frames.length - 1);
			this.frameIndex = this.loopFrame;
			this.reachedEnd = true;
		}
	}

	public final short readShort() {
		// The result is signed, so values above 32767 come back negative.
		int value = ((this.data[this.readOffset] & 0xff) << 8) | (this.data[(this.readOffset + 1)] & 0xff);
		this.readOffset += 2;
		return (short) value;
	}

	public final Rect getCollisionRect() {
		if ((this.frames != null) && (this.frame >= 0) && (this.frame < this.frames.length)) {
			// A frame whose four collision values sum to zero gives null.
			int sum = this.frames[this.frame].collision.x + this.frames[this.frame].collision.y + this.frames[this.frame].collision.width + this.frames[this.frame].collision.height;
			if (sum != 0) return this.frames[this.frame].collision;
		}
		return null;
	}
}
