import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the map jobs rest on: script conditions and 004/005 blocks, argument parsing and text
 * splitting, flag bits, DataTable reading and inventory counts.
 */
public class ScriptRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		lines(); // a.ms declares the script variables
	}

	/** Calls the AppState method of that name and argument count. */
	static Object call(String name, Object... args) throws Exception {
		for (Method m : AppState.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(Game.app, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** Queues script lines and lets the game loop run them. */
	static void lines(String... script) throws Exception {
		Vector queue = (Vector) Game.get("dialogLines");
		queue.addAll(Arrays.asList(script));
		for (int i = 0; i < 40 && queue.size() > 0; i++)
			Thread.sleep(50);
	}

	static boolean holds(String condition) throws Exception {
		return (Boolean) call("evaluateCondition", condition);
	}

	@Test
	public void conditionsAndBlocks() throws Exception {
		call("setVariable", "gs", 3);
		assertTrue(holds("gs<4"));
		assertFalse(holds("gs<3"));
		assertTrue(holds("gs=3"));
		assertFalse(holds("gs=4"));
		assertTrue(holds("gs>2"));
		assertFalse(holds("gs>3"));
		assertTrue(holds("gs!4"));
		assertFalse(holds("gs!3"));
		assertTrue(holds("unknown=0"));
		assertFalse(holds("gs"));
		assertFalse(holds(""));
		// a false 004 skips its lines up to the next 005
		lines("004gs=1", "006is,7", "", "005", "004gs=3", "006rnd,5", "005", "006box,1");
		assertEquals(0, call("getVariable", "is"));
		assertEquals(5, call("getVariable", "rnd"));
		assertEquals(1, call("getVariable", "box"));
	}

	@Test
	public void argumentsAndSplitting() throws Exception {
		assertEquals("前面好像有人！", call("getArgument", "0010,前面好像有人！,0,0", 2));
		assertNull(call("getArgument", "0010,a", 3));
		assertEquals(12, call("parseArgInt", "0263+4,12", 2));
		assertEquals(-1, call("parseArgInt", "006gs,x", 2)); // not a number
		assertEquals(0, call("parseArgInt", "006gs,x", 3)); // missing
		assertArrayEquals(new String[] {"0", "1", "", "16"}, (String[]) call("splitTextByWidth", "0+1++16", -1, '+'));
		// wrapping keeps every character and every line narrower than the width
		String text = "一二三四五六七八九十甲乙";
		int width = BaseCanvas.charWidth * 5;
		String joined = "";
		for (String line : (String[]) call("splitTextByWidth", text, width, '\n')) {
			assertTrue(line, AppState.textWidth(line) < width);
			joined += line;
		}
		assertEquals(text, joined);
	}

	/**
	 * 040 queues moves on the units of a sprite.dat row (third argument 0) or of a script id; 012
	 * moves no unit when none has the id.
	 */
	@Test
	public void effectsByTypeOrScriptId() throws Exception {
		Vector units = (Vector) Game.get("activeUnits");
		Unit u = new Unit(5);
		u.instanceId = 7;
		units.addElement(u);
		lines("0405,1+2,0", "0407,3+4,1", "0405,5+6,1");
		// 012 with no unit of that id moves none
		u.areaX = 0;
		lines("012999,1,2,3,4,0,1");
		assertEquals(0, u.areaX);
		units.removeElement(u);
		assertEquals(2, u.effects.size());
		assertArrayEquals(new int[] {1, 2}, (int[]) u.effects.elementAt(0));
		assertArrayEquals(new int[] {3, 4}, (int[]) u.effects.elementAt(1));
	}

	@Test
	public void flagBits() throws Exception {
		Game.set("packedFlags", new int[5]);
		call("setFlag", 35, 1);
		assertEquals(1 << 5, call("getFlag", 35)); // slot 1, bit 5
		assertEquals(0, call("getFlag", 5));
		call("setFlag", 35, 0);
		call("setFlag", 35, 0); // clearing a clear flag keeps it clear
		assertEquals(0, call("getFlag", 35));
		call("setFlag", 150, 1);
		assertEquals(-1, call("getFlag", 150)); // past the five slots of 30
	}

	@Test
	public void dataTables() throws Exception {
		assertEquals(3, Unit.table.getInt(7, 1)); // one-byte column
		assertEquals(-1, Unit.table.getInt(6, 11)); // signed
		assertEquals(800, ItemData.table.getInt(9, 6)); // two-byte column
		assertEquals("掌柜", Unit.table.getString(0, 7));
		assertEquals("npc", Unit.table.getString(2, 7));
		assertNull(Unit.table.getString(4, 7));
		assertEquals(18, ItemData.table.indexOf("铜钥匙"));
		assertEquals(-1, ItemData.table.indexOf("无"));
	}

	@Test
	public void inventoryCounts() throws Exception {
		Vector bag = (Vector) Game.get("inventory");
		bag.removeAllElements();
		call("addItem", 3);
		call("addItem", 3);
		call("addItem", 99); // no such item
		assertEquals(1, bag.size());
		assertEquals(2, ((ItemData) bag.elementAt(0)).count);
		call("removeItem", new ItemData(3));
		assertEquals(1, ((ItemData) bag.elementAt(0)).count);
		call("removeItem", new ItemData(3));
		assertEquals(0, bag.size());
	}
}
