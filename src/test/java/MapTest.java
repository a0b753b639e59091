import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2 and 8 to 11 played in one game from the main menu: new game, walking and the event cell,
 * the shopkeeper's script, the chests and the shop. Each test goes on from where the one before
 * left the party; walks run along map row 7 (y 112), just below the event cell (9,6).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	static final int HUB = 112;

	static Unit lead() throws Exception {
		return ((Unit[]) Game.get("actors"))[0];
	}

	static Vector vector(String name) throws Exception {
		return (Vector) Game.get(name);
	}

	static int at(boolean across) throws Exception {
		return across ? lead().x : lead().y;
	}

	/**
	 * Steps with a key (pressed until the leader moves, one step a tick) until its x (left, right)
	 * or y reaches target, a wall stops it or a script starts.
	 */
	static void walk(int key, int target) throws Exception {
		boolean across = key == Game.LEFT || key == Game.RIGHT || key == '4' || key == '6';
		for (int i = 0; i < 90 && at(across) != target && vector("dialogLines").size() == 0; i++) {
			int v = at(across);
			Game.app.keyPressed(key);
			for (int t = 0; t < 80 && at(across) == v; t++)
				Thread.sleep(5);
			Game.app.keyReleased(key);
			paint(1);
			if (at(across) == v) break;
		}
	}

	/** Lets the game run until it reaches state s. */
	static void await(int s) throws Exception {
		for (int i = 0; i < 30 && Game.state() != s; i++)
			Game.frames(1);
		assertEquals(s, Game.state());
	}

	/** Down or up to row 7, along it to x, then to y. */
	static void go(int x, int y) throws Exception {
		walk(lead().y < HUB ? Game.DOWN : Game.UP, HUB);
		walk(lead().x < x ? Game.RIGHT : Game.LEFT, x);
		walk(y > HUB ? Game.DOWN : Game.UP, y);
		assertEquals(x, lead().x);
		assertEquals(y, lead().y);
	}

	static boolean blocked(int col, int row) throws Exception {
		return (Boolean) Game.call("isBlocked", new Class[] {int.class, int.class}, new Object[] {new Integer(col * 16), new Integer(row * 16)});
	}

	/** Paints without waiting (popups, typing and scrolling text advance per frame). */
	static void paint(int n) throws Exception {
		for (int i = 0; i < n; i++)
			Game.app.paint(Game.screen.getGraphics());
	}

	/** Selects what is beside the leader and returns the popups it queued, which then close. */
	static String select() throws Exception {
		Game.press(Game.FIRE);
		String s = "";
		for (int i = 0; i < MessagePopup.queue.size(); i++)
			s += ((MessagePopup) MessagePopup.queue.elementAt(i)).message + ";";
		for (int i = 0; i < 300 && MessagePopup.queue.size() > 0; i++)
			paint(1);
		Game.frames(1);
		return s;
	}

	static TextBubble bubble() throws Exception {
		Vector effects = vector("effects");
		return effects.size() > 0 ? (TextBubble) effects.elementAt(0) : null;
	}

	/** Waits for the script's first dialog bubble. */
	static TextBubble awaitBubble() throws Exception {
		for (int i = 0; i < 10 && bubble() == null; i++)
			Game.frames(1);
		return bubble();
	}

	static int count(int item) throws Exception {
		Vector bag = vector("inventory");
		for (int i = 0; i < bag.size(); i++)
			if (((ItemData) bag.elementAt(i)).id == item) return ((ItemData) bag.elementAt(i)).count;
		return 0;
	}

	static int gold() throws Exception {
		return ((Integer) Game.get("gold")).intValue();
	}

	/** Talks to the shopkeeper beside the leader and picks a choice of npc.ms to the script's end. */
	static void choose(int choice) throws Exception {
		Game.press(Game.FIRE);
		awaitBubble();
		paint(20);
		Game.press(Game.FIRE);
		await(26);
		for (int i = 0; i < choice; i++)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		finish();
	}

	/** Lets the game loop run the script to its end. */
	static void finish() throws Exception {
		for (int i = 0; i < 30 && vector("dialogLines").size() > 0; i++)
			Game.frames(1);
		assertEquals(0, vector("dialogLines").size());
	}

	@Test
	public void a_newGameLoadsTheMapWithItsBanner() throws Exception {
		Game.start();
		Game.frames(21);
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.FIRE);
		Game.app.keyPressed(Game.FIRE);
		Game.app.keyReleased(Game.FIRE);
		// b.ms runs, then 1.ms: the loading bar (state 5) fills with loadB.png
		for (int i = 0; i < 300 && Game.state() == 1; i++)
			Thread.sleep(10);
		assertEquals(5, Game.state());
		paint(1);
		int[] bar = new int[1], fill = new int[1];
		int barW = ((Image) Game.get("loadBarBack")).getWidth() + 1;
		Game.screen.getRGB(bar, 0, 1, (BaseCanvas.screenWidth - barW) / 2 + 1, BaseCanvas.screenHeight - 49, 1, 1);
		((Image) Game.get("loadBarFill")).getRGB(fill, 0, 1, 1, 1, 1, 1);
		assertEquals(fill[0], bar[0]);
		await(2);
		assertEquals("青石村", Game.get("bannerText"));
		assertTrue((Integer) Game.get("bannerTimer") > 0);
		// 013 3,3 puts the leader on tile (3,3), the followers with it
		Unit[] party = (Unit[]) Game.get("actors");
		assertEquals(48, party[0].x);
		assertEquals(48, party[0].y);
		assertEquals(48, party[2].y);
		assertEquals(0, vector("dialogLines").size());
		Game.frames(6);
		paint(1);
		// the leader is drawn standing on its foot box (frames are anchored at the feet centre)
		int[] shown = new int[1], body = new int[1];
		Game.screen.getRGB(shown, 0, 1, party[0].drawX + 8, party[0].drawY + 12, 1, 1);
		party[0].image.getRGB(body, 0, 1, 8, 20, 1, 1);
		assertEquals(body[0], shown[0]);
	}

	@Test
	public void b_walkingScrollsAndStepsOnTheEventCell() throws Exception {
		Unit lead = lead();
		Unit[] party = (Unit[]) Game.get("actors");
		walk(Game.UP, 0);
		assertEquals(16, lead.y); // the wall row 0 stops it, the camera stays at the top edge
		assertEquals(0, Game.get("offsetY"));
		// a bandit (16x20) stepping right is stopped by a wall at its feet, below its top row
		Unit bandit = new Unit(3);
		for (int c = 2; c < 30 && bandit.x == 0; c++)
			for (int r = 1; r < 30 && bandit.x == 0; r++)
				if (blocked(c, r) && !blocked(c, r - 1) && !blocked(c - 1, r - 1) && !blocked(c - 1, r)) {
					bandit.x = c * 16 - 16;
					bandit.y = r * 16 - 16;
				}
		assertTrue(bandit.x > 0);
		assertFalse((Boolean) Game.call("canMoveSprite", new Class[] {Unit.class, int.class}, new Object[] {bandit, new Integer(2)}));
		walk('8', HUB);
		walk('6', 120);
		assertTrue((Integer) Game.get("offsetX") < 0); // past the middle the camera scrolls
		assertEquals(lead.drawX - lead.x, Game.get("offsetX"));
		assertTrue(party[1].x < lead.x && party[2].x < party[1].x);
		Game.app.pointerPressed(lead.drawX + 20, lead.drawY + 1); // a tap right of the leader
		for (int i = 0; i < 20 && lead.x < 136; i++)
			Game.frames(1);
		Game.app.pointerReleased(0, 0);
		assertTrue(lead.x >= 136);
		walk(lead.x < 144 ? Game.RIGHT : Game.LEFT, 144);
		// the event cell runs 2.ms once, and again only after the leader has left its surroundings
		for (int pass = 0; pass < 2; pass++) {
			walk(Game.UP, 96);
			assertEquals("前面好像有人！", String.join("", awaitBubble().lines));
			// ends the script as its battle would
			vector("effects").removeAllElements();
			vector("dialogLines").removeAllElements();
			Game.set("dialogIndex", new Integer(0));
			Game.set("scriptLock", new Integer(0));
			Game.frames(4);
			assertEquals(0, vector("dialogLines").size());
			walk(Game.DOWN, pass == 0 ? 128 : HUB);
		}
		assertNull(bubble());
	}

	@Test
	public void c_shopkeeperTalksOffersAChoiceAndTellsAStory() throws Exception {
		go(224, HUB);
		Game.press(Game.FIRE);
		TextBubble b = awaitBubble();
		assertEquals("掌柜", b.speaker);
		assertEquals("客官好！要点什么？", String.join("", b.lines)); // however the font wraps it
		assertFalse(b.textLines[0].done); // still typing
		Game.press(Game.FIRE);
		assertTrue(b.textLines[0].done);
		assertTrue(bubble() == b);
		Game.press(Game.FIRE);
		await(26);
		assertEquals(6, ((Menu) Game.get("choiceMenu")).items.length);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // 听掌故: is = 2, its block scrolls the story
		await(25);
		assertEquals(2, Game.call("getVariable", new Class[] {String.class}, new Object[] {"is"}));
		for (int i = 0; i < 400 && Game.state() == 25; i++)
			paint(1);
		assertEquals(2, Game.state());
		finish();
	}

	@Test
	public void d_chestsOpenOnceAndTheLockedOneTakesTheKey() throws Exception {
		lead().moveDist = lead().baseMoveDist = 8; // twice the pace: the walking is test b's
		go(208, 64);
		assertEquals("缺少铜钥匙;", select());
		go(32, 224);
		int gold = gold();
		assertEquals("获得金钱200;获得金创药;获得铜钥匙;", select());
		assertEquals(gold + 200, gold());
		assertEquals(1, count(18));
		assertEquals("箱子已空;", select());
		go(208, 64);
		assertEquals("使用铜钥匙;获得青锋剑;获得金钱500;", select());
		assertEquals(0, count(18));
		assertEquals(1, count(9));
		// the popups stalled no script: the shopkeeper still talks
		go(224, HUB);
		choose(5);
		assertEquals(2, Game.state());
	}

	@Test
	public void e_shopBuysAndSells() throws Exception {
		choose(0);
		assertEquals(18, Game.state());
		int gold = gold(), held = count(0);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE); // 购买 止血草 $20
		assertEquals(gold - 20, gold());
		assertEquals(held + 1, count(0));
		Game.set("gold", new Integer(10));
		Game.press(Game.FIRE);
		assertEquals("金钱不足!", ((MessagePopup) MessagePopup.queue.elementAt(0)).message);
		assertEquals(10, gold());
		paint(40);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, Game.state());

		choose(1);
		assertEquals(19, Game.state());
		held = count(0);
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // 取消 sells nothing
		assertEquals(19, Game.state());
		assertEquals(10, gold());
		assertEquals(held, count(0));
		Game.press(Game.FIRE);
		Game.press(Game.FIRE); // 出售 止血草 at half price
		assertEquals(20, gold());
		assertEquals(held - 1, count(0));
		int entries = vector("inventory").size();
		for (int i = 0; i < held - 1; i++)
			Game.press(Game.FIRE);
		assertEquals(entries - 1, vector("inventory").size());
		for (int i = 0; i < 20 && vector("inventory").size() > 0; i++)
			Game.press(Game.FIRE);
		assertEquals("已无任何物品!", ((MessagePopup) MessagePopup.queue.elementAt(0)).message);
		assertEquals(2, Game.state());
	}
}
