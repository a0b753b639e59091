/*
 * Shows queued messages one at a time in a full-width box that grows from the screen's centre
 * line, stays and then shrinks. The queue is static and shared, and only its head is painted. Each
 * paint advances tick. A duration of -1 opens over 40 ticks and never closes here.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessagePopup {
	int left;
	int centerY;
	int width;
	int height;
	int openHeight;
	int step;
	int textWidth;
	int duration;
	int tick;
	String message;
	String[] lines;
	static Vector queue = new Vector();

	public final void paint(Graphics g) {
		if (queue.size() <= 0) return;
		int defaultTime = 40;
		int openTime = duration;
		if (duration == -1) openTime = defaultTime;
		// The clamp that follows always reduces this to the screen width, so left becomes 0.
		width = (BaseCanvas.screenWidth + BaseCanvas.charWidth * 3);
		height = ((lines.length + 1) * BaseCanvas.lineHeight);
		if (width > BaseCanvas.screenWidth) width = BaseCanvas.screenWidth;
		if (height > BaseCanvas.screenHeight) height = BaseCanvas.screenHeight;
		left = ((BaseCanvas.screenWidth - width) / 2);
		centerY = (BaseCanvas.screenHeight / 2);
		// step doubles each paint up to 32, so each growth step is smaller than the one before; at
		// openTime step resets to 2 so closing starts fast.
		if (tick < openTime) openHeight += height / step;
		else if (duration != -1) {
			if (tick == openTime) step = 2;
			openHeight -= height / step;
			if (tick > openTime && openHeight <= 0) {
				dismiss();
				return;
			}
		}
		step *= 2;
		if (step >= 32) step = 32;
		if (openHeight >= height) openHeight = height;
		// This clamp comes after the dismiss check, so it doesn't stop the box from closing.
		if (openHeight <= 1) openHeight = 1;
		// openHeight/2*2 keeps the box height even and centred on centerY.
		g.setClip(left, centerY - openHeight / 2, width, openHeight / 2 * 2);
		AppState.drawPatternBox(g, left, centerY - openHeight / 2, width, openHeight / 2 * 2);
		int w = AppState.textWidth(lines[0]);
		int h = lines.length * BaseCanvas.lineHeight;
		int textX = (width - w) / 2 + left;
		int textY = (openHeight / 2 * 2 - h) / 2 - BaseCanvas.fontHeight / 4 + (centerY - openHeight / 2);
		g.setColor(16777113);
		g.setClip(left, centerY - openHeight / 2 + 7, width, openHeight / 2 * 2 - 14);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], textX, textY + 5 + i * BaseCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
		tick++;
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}

	/**
	 * Drops the head message; an empty queue then resets scriptLock and gameState.
	 */
	public final void dismiss() {
		tick = 0;
		step = 2;
		openHeight = 0;
		lines = null;
		message = null;
		queue.removeElementAt(0);
		if (queue.size() == 0) {
			AppState.scriptLock = 0;
			AppState.gameState = 3;
		}
	}
}
