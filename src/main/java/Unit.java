import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * One party member, enemy, NPC, chest or map sprite, built from its row of sprite.dat. Facings
 * are 0 down, 1 up, 2 right, 3 left. x and y are map pixels; drawX and drawY are screen pixels
 * for the party (the camera moves them) and map pixels for every other unit.
 */
public class Unit extends Sprite {
	static DataTable table;
	static final int[] DX = { 0, 0, 1, -1 };
	static final int[] DY = { 1, -1, 0, 0 };
	/** sprite.dat row, or 9999 for script-made sprites. */
	int typeId;
	/** Script id of a script-made sprite. */
	int instanceId;
	String name;
	/** 0 hero, 1 roaming enemy, 2 decoration, 3 NPC with event, 4 chest. */
	int kind;
	/** Script run when an NPC is selected, "-" for none. */
	String event;
	int layer;
	int level;
	int exp;
	int hp;
	int maxHp;
	int mp;
	int maxMp;
	int attack;
	int defense;
	int gaugeSpeed;
	int skillCount;
	String imagePath;
	String actPath;
	/** Portrait sprite, or null. */
	Sprite portrait;
	/** Extra sprite drawn over the unit, or null. */
	Sprite overlay;
	/** Party: in the party. */
	boolean inParty;
	/** Party: item ids worn per slot. */
	int[] equipment;
	/** Party: NpcData skills. */
	Vector skills = new Vector();
	/** Chest: flag that is set while it still holds its items, the item that opens it, contents. */
	int flagId;
	int itemId;
	String itemArgs;
	int drawX;
	int drawY;
	int facing;
	/** 0 standing, 1 moved this tick; 2 and above are kept (4: no player control). */
	int mode;
	byte moveDist = 4;
	byte baseMoveDist = 4;
	boolean fixedRange;
	/** Queued timed moves, {facing, ticks} each. */
	Vector effects = new Vector();
	int effectTicks;
	int nextFacing;
	/** Recent positions {drawX, drawY, x, y, facing, offsetX, offsetY}, oldest first. */
	Vector pathNodes = new Vector();
	/** Wander area in tiles, ticks per wander move, and whether wandering is off. */
	int areaX;
	int areaY;
	int areaWidth;
	int areaHeight;
	byte stepCount;
	boolean stopped = true;
	boolean active = true;
	int respawnTimer;
	/** Flying sword: no collision, animation 12, drawn walkY higher (restY at rest). */
	boolean walking;
	byte walkY;
	byte restY;
	/** Holds the current frame. */
	boolean frozen;
	int homeX;
	int homeY;
	int battleX;
	int battleY;
	int shakeX;
	int gauge;
	int gaugeMax = 100;
	int shadowRadius;
	int shadowHeight;
	boolean defending;
	/** Map animation kept over a battle. */
	byte idleFrame;
	/** Battle frames that hold the first frame. */
	int idleDelay;

	/** Script-made sprite; the caller sets it up. */
	public Unit() {
	}

	public Unit(int row) {
		typeId = row;
		name = table.getString(0, row);
		level = table.getInt(row, 0);
		kind = table.getInt(row, 1);
		hp = maxHp = table.getInt(row, 2);
		mp = maxMp = table.getInt(row, 3);
		attack = table.getInt(row, 4);
		defense = table.getInt(row, 5);
		exp = table.getInt(row, 8);
		gaugeSpeed = table.getInt(row, 9);
		skillCount = table.getInt(row, 10);
		layer = table.getInt(row, 11);
		width = table.getInt(row, 12);
		height = table.getInt(row, 13);
		shadowRadius = table.getInt(row, 14);
		shadowHeight = table.getInt(row, 15);
		imagePath = "/" + table.getString(1, row) + ".png";
		actPath = "/" + table.getString(1, row) + ".act";
		event = table.getString(2, row);
		String portraitName = table.getString(3, row);
		if (!portraitName.equals("-")) portrait = new Sprite("/" + portraitName + ".png", "/" + portraitName + ".act", 1);
		load(imagePath, actPath, 0);
	}

	public static void loadTable(String path) {
		table = new DataTable(path);
	}

	public final int getCenterX() {
		return drawX + width / 2;
	}

	public final int getCenterY() {
		return drawY + height / 2;
	}

	/**
	 * Standing or walking animation of the facing (kept while flying), at the camera position.
	 * x and y are the top left of the unit's width x height foot box; frames are anchored at the
	 * feet centre, as in battle.
	 */
	public final void drawOnMap(Graphics g) {
		if (!active) return;
		if (!walking) setSequence(mode == 1 ? facing + 4 : facing);
		int held = frameIndex;
		int px = x + width / 2 + AppState.offsetX;
		int py = y + height + AppState.offsetY;
		draw(g, px, py - walkY);
		if (frozen) frameIndex = held;
		drawEffects(g, px, py);
	}

	public final void drawEffects(Graphics g, int px, int py) {
		if (overlay != null) overlay.draw(g, px, py);
	}

	/**
	 * Battle: holds the first frame while idleDelay runs down and draws the hp bar under the feet.
	 */
	public final void drawStatus(Graphics g) {
		if (idleDelay > 0) {
			idleDelay--;
			frameIndex = 0;
		}
		g.setColor(0xff0000);
		g.fillRect(battleX - width / 2, battleY + 2, width * hp / maxHp, 2);
	}

	/**
	 * Each tick: a move records a path node (mode 1, else 0), a wandering unit may queue a move
	 * that stays in its area, and the next queued move starts once the last one ran out.
	 */
	public final void update() {
		int[] last = pathNodes.size() > 0 ? (int[]) pathNodes.lastElement() : null;
		boolean moved = last != null && (last[2] != x || last[3] != y);
		if (moved || last == null) {
			pathNodes.addElement(new int[] { drawX, drawY, x, y, facing, AppState.offsetX, AppState.offsetY });
			if (pathNodes.size() > 5) pathNodes.removeElementAt(0);
		}
		if (mode < 2) mode = moved ? 1 : 0;
		if (effectTicks > 0) return;
		if (!stopped && effects.size() == 0 && AppState.randomRange(0, 20) == 0) {
			int f = AppState.randomRange(0, 4);
			int col = (x + DX[f] * moveDist * stepCount) / AppState.tileWidth;
			int row = (y + DY[f] * moveDist * stepCount) / AppState.tileHeight;
			if (col >= areaX && col < areaX + areaWidth && row >= areaY && row < areaY + areaHeight) effects.addElement(new int[] { f, stepCount });
		}
		if (effects.size() > 0) {
			int[] move = (int[]) effects.elementAt(0);
			effects.removeElementAt(0);
			setMotion(move[0], DX[move[0]] * moveDist, DY[move[0]] * moveDist, move[1]);
		}
	}

	/**
	 * Timed move: the facing taken, the pixels per tick and the number of ticks.
	 */
	public final void setMotion(int newFacing, int dx, int dy, int ticks) {
		nextFacing = newFacing;
		speedX = dx;
		speedY = dy;
		effectTicks = ticks;
	}

	/** One moveDist step in facing f, on the map and on screen. */
	public final void step(int f) {
		facing = f;
		x += DX[f] * moveDist;
		drawX += DX[f] * moveDist;
		y += DY[f] * moveDist;
		drawY += DY[f] * moveDist;
	}

	/** Drops queued and running timed moves and stands. */
	public final void stop() {
		effects.removeAllElements();
		effectTicks = 0;
		if (mode == 1) mode = 0;
	}

	public final void setArea(int col, int row, int cols, int rows) {
		areaX = col;
		areaY = row;
		areaWidth = cols;
		areaHeight = rows;
	}

	public final void healHp(int amount) {
		hp += amount;
		if (hp > maxHp) hp = maxHp;
	}

	public final void healMp(int amount) {
		mp += amount;
		if (mp > maxMp) mp = maxMp;
	}
}
