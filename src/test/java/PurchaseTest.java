import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Vector;
import javax.tools.ToolProvider;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 15: every purchase path asks the billing stand-in, which answers unpaid, and grants nothing.
 * The paid case runs a second emulator in a class loader of its own, where an SmsSender compiled
 * here answers paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
	@Test
	public void a_buyListSendsUnpaid() throws Exception {
		toMap();
		int gold = ((Integer) Game.get("gold")).intValue();
		Game.press(Game.SOFT_RIGHT);
		assertEquals(27, Game.state());
		Menu list = (Menu) Game.get("currentMenu");
		for (int i = 0; i < 4; i++) assertEquals(AppState.buyData.getString(0, i), list.items[i]);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertPopup("金钱十万", 27);
		Game.press(Game.FIRE);
		assertEquals("获得失败!", message());
		assertEquals(gold, ((Integer) Game.get("gold")).intValue());
		assertUnpaid();
		settle();
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, Game.state());
	}

	@Test
	public void b_key9NeedsFlyingSword() throws Exception {
		toMap();
		Game.press(57);
		assertEquals("未开始", message());
		assertPopup("飞天神剑", 2);
		assertFalse(AppState.actors[0].walking);
		settle();
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, Game.state());
	}

	@Test
	public void c_activationDialogReturns() throws Exception {
		toMap();
		Game.call("loadScript", new Class[] {String.class}, new Object[] {"/npc.ms"});
		for (int i = 0; i < 30 && Game.state() == 2; i++) Game.press(Game.FIRE);
		for (int i = 0; i < 4; i++) Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(22, Game.state());
		ListMenu dialog = (ListMenu) Game.get("activationDialog");
		assertEquals("正版激活", dialog.title);
		assertEquals(SmsSender.purchaseTip, String.join("", dialog.lines));
		Game.press(Game.FIRE);
		assertEquals(22, Game.state());
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, Game.state());
		assertUnpaid();
	}

	@Test
	public void d_paidBattleCommandGoesOn() throws Exception {
		toBattle();
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertPopup("一键胜利", 9);
		Game.press(Game.FIRE);
		assertEquals("获得失败!", message());
		assertEquals(9, Game.state());
		assertEquals(2, AppState.enemies.size());
		assertUnpaid();
	}

	@Test
	public void e_experienceNotDoubled() throws Exception {
		toBattle();
		settle();
		AppState.fightMenuAnim.setSequence(0);
		// One blow ends the battle; both enemies still count for the rewards: 20 + 45.
		AppState.enemies.setSize(1);
		((Unit) AppState.enemies.elementAt(0)).hp = 1;
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		for (int i = 0; i < 100 && !message().startsWith("获得经验值"); i++) Game.frames(1);
		assertEquals("获得经验值:65", message());
		assertUnpaid();
	}

	@Test
	public void f_paidPurchaseGrants() throws Exception {
		File dir = Files.createTempDirectory("paid").toFile();
		File src = new File(dir, "SmsSender.java");
		FileWriter w = new FileWriter(src);
		w.write("final class SmsSender { static int logoCount = 1; static String aboutText = \"\", purchaseTip = \"\";"
				+ " static void loadConfig() {} static boolean sendCheck(String c) { return true; } }");
		w.close();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length + 1];
		urls[0] = dir.toURI().toURL();
		for (int i = 0; i < path.length; i++) urls[i + 1] = new File(path[i]).toURI().toURL();
		// Child first: the emulator, the game and this class again, with the paid SmsSender.
		ClassLoader paid = new URLClassLoader(urls, getClass().getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class c = findLoadedClass(name);
					if (c == null && !name.startsWith("java.")) {
						try {
							c = findClass(name);
						} catch (ClassNotFoundException e) {
						}
					}
					return c != null ? c : super.loadClass(name, resolve);
				}
			}
		};
		paid.loadClass("PurchaseTest").getMethod("buyPaid").invoke(null);
	}

	/**
	 * Run in the paid class loader: 金钱十万 adds its money and records sms1; 双倍经验 doubles a
	 * battle's experience once (bandits 3 and 4: 20 + 45).
	 */
	public static void buyPaid() throws Exception {
		toMap();
		int gold = ((Integer) Game.get("gold")).intValue();
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(gold + 100000, ((Integer) Game.get("gold")).intValue());
		assertEquals(1, variable("sms1"));
		assertEquals(0, variable("sms2"));
		settle();
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(1, variable("sms0"));
		Game.set("enemyIds", new int[] {3, 4});
		Game.call("awardBattleRewards", new Class[0], new Object[0]);
		assertTrue(Game.popup("获得经验值:130"));
	}

	/** Starts the MIDlet if needed, then a new game, and waits for the map. */
	static void toMap() throws Exception {
		Game.start();
		for (int i = 0; i < 30 && Game.state() == 0; i++) Game.frames(1);
		for (int i = 0; i < 3 && Game.state() > 20; i++) Game.press(Game.SOFT_RIGHT); // a failed test's popup
		if (Game.state() == -1) Game.press(Game.SOFT_LEFT);
		for (int i = 0; i < 10 && Game.state() == 1; i++) Game.press(Game.FIRE);
		for (int i = 0; i < 100 && Game.state() != 2; i++) Game.frames(1);
		Game.frames(10);
		assertEquals(2, Game.state());
	}

	/** Runs the road event's script (bandits 3 and 4) and waits for the leader's turn. */
	static void toBattle() throws Exception {
		Game.start();
		if (Game.state() != 9) {
			toMap();
			Game.call("loadScript", new Class[] {String.class}, new Object[] {"/2.ms"});
			for (int i = 0; i < 30 && Game.state() != 9; i++) Game.press(Game.FIRE);
		}
		for (int i = 0; i < 300 && AppState.stage != 9; i++) Game.frames(1);
		assertEquals(9, AppState.stage);
	}

	static void assertPopup(String title, int back) throws Exception {
		assertEquals(28, Game.state());
		ListMenu popup = (ListMenu) Game.get("currentPopup");
		assertEquals(title, popup.title);
		assertTrue(popup.showButtons);
		assertTrue(String.join("", popup.lines).endsWith(SmsSender.purchaseTip)); // however the font wraps it
		assertEquals(back, popup.type);
	}

	static void assertUnpaid() throws Exception {
		for (int i = 0; i < 5; i++) assertEquals(0, variable("sms" + i));
	}

	/** The message popup on screen, or "" when none is. */
	static String message() {
		Vector q = MessagePopup.queue;
		return q.isEmpty() ? "" : ((MessagePopup) q.elementAt(0)).message;
	}

	/** Waits for the message popups to close by themselves. */
	static void settle() throws Exception {
		for (int i = 0; i < 100 && !MessagePopup.queue.isEmpty(); i++) Game.frames(1);
	}

	static int variable(String name) throws Exception {
		return ((Integer) Game.call("getVariable", new Class[] {String.class}, new Object[] {name})).intValue();
	}
}
