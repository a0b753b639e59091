import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under saving and the pause panel's item tabs: the save record's round trip, the
 * settings record, the item filters and useItem's caps and equipment swap. The game waits on
 * its first screens, where nothing else moves; the party is built as resetGame builds it.
 */
public class SaveRulesTest {
	static AppState app;

	@BeforeClass
	public static void titleAndParty() throws Exception {
		app = Game.start();
		for (int i = 0; i < 3; i++) {
			AppState.actors[i] = new Unit(i);
			AppState.actors[i].equipment = new int[5];
		}
		AppState.packedFlags = new int[5];
	}

	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("hcm_NAME", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	static void addItem(int id) throws Exception {
		Game.call("addItem", new Class[] {int.class}, new Object[] {Integer.valueOf(id)});
	}

	/** Gives every saved field a value of its own, different for each k. */
	static void fill(int k) throws Exception {
		int v = k * 100;
		AppState.bgmFile = "/" + k + ".ms";
		for (int i = 0; i < AppState.variables.size(); i++) {
			PlayerEntry e = (PlayerEntry) AppState.variables.elementAt(i);
			e.value = v++;
			e.rank = v++;
		}
		AppState.offsetX = v++;
		AppState.offsetY = v++;
		app.mapLeft = v++;
		app.mapTop = v++;
		app.mapRight = v++;
		app.mapBottom = v++;
		for (int i = 0; i < 3; i++) {
			Unit u = AppState.actors[i];
			u.drawX = v++;
			u.drawY = v++;
			u.x = v++;
			u.y = v++;
			u.facing = k + i;
			u.inParty = k == 1;
			u.hp = v++;
			u.maxHp = v++;
			u.mp = v++;
			u.maxMp = v++;
			u.attack = v++;
			u.defense = v++;
			u.level = v++;
			u.exp = v++;
			u.walking = k != 1;
			u.equipment[i] = k + 7;
			u.skills.removeAllElements();
			for (int s = 0; s < k + i; s++) u.skills.addElement(new NpcData(s + k));
		}
		AppState.inventory.removeAllElements();
		addItem(k);
		addItem(k + 8);
		addItem(k + 8);
		app.gold = v++;
		for (int i = 0; i < 5; i++) AppState.packedFlags[i] = v++;
		AppState.flagList.removeAllElements();
		for (int i = 0; i < k; i++) AppState.flagList.addElement(new int[] {v++});
	}

	/** Every field the save writes is read back into the same field, replacing what was held. */
	@Test
	public void saveRoundTrip() throws Exception {
		fill(1);
		Game.call("saveGameData", new Class[0], new Object[0]);
		byte[] saved = record();
		fill(2);
		assertEquals(Boolean.TRUE, Game.call("loadGameData", new Class[0], new Object[0]));
		Game.call("saveGameData", new Class[0], new Object[0]);
		assertArrayEquals(saved, record());
	}

	/** An empty store keeps the values held; a later save replaces the one record. */
	@Test
	public void settingsRecord() throws Exception {
		AppState.saveValueA = 5; // the start opened the store, empty

		AppState.saveValueB = 6;
		Game.call("loadSettings2", new Class[0], new Object[0]);
		assertEquals(5, AppState.saveValueA);
		assertEquals(6, AppState.saveValueB);
		AppState.saveSettings();
		AppState.saveValueA = 3;
		AppState.saveValueB = 7;
		AppState.saveSettings();
		AppState.saveValueA = 0;
		AppState.saveValueB = 0;
		Game.call("loadSettings2", new Class[0], new Object[0]);
		assertEquals(3, AppState.saveValueA);
		assertEquals(7, AppState.saveValueB);
		RecordStore store = RecordStore.openRecordStore("hcm_SET", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	static String matching(String key) throws Exception {
		Class[] types = {String.class};
		ItemData[] items = (ItemData[]) Game.call("getMatchingItems", types, new Object[] {key});
		StringBuffer b = new StringBuffer().append(Game.call("countMatchingItems", types, new Object[] {key}));
		for (int i = 0; i < items.length; i++) b.append(' ').append(items[i].id);
		return b.toString();
	}

	/** Each '+'-separated type code selects items of that type, in bag order. */
	@Test
	public void itemFilters() throws Exception {
		AppState.inventory.removeAllElements();
		int[] ids = {0, 8, 12, 18, 3, 10}; // types 0, 1, 3, 6, 0, 2
		for (int i = 0; i < ids.length; i++) addItem(ids[i]);
		assertEquals("2 0 3", matching("0"));
		assertEquals("3 8 12 10", matching("1+2+3+4+5"));
		assertEquals("1 18", matching("6"));
	}

	static void use(int id) throws Exception {
		Game.call("useItem", new Class[] {int.class, ItemData.class}, new Object[] {Integer.valueOf(0), new ItemData(id)});
	}

	/** Consumables stop at maxHp and maxMp; a new piece sends the one in its slot back to the bag. */
	@Test
	public void useItemCapsAndSwaps() throws Exception {
		Unit u = AppState.actors[0];
		u.maxHp = 300;
		u.maxMp = 100;
		u.hp = 290;
		u.mp = 1;
		AppState.inventory.removeAllElements();
		int[] ids = {1, 4, 2, 8, 9}; // 金创药 +200 hp, 凝神丹 +150 mp, 大还丹 +50% hp, 铁剑, 青锋剑
		for (int i = 0; i < ids.length; i++) addItem(ids[i]);
		use(1);
		use(4);
		assertEquals(300, u.hp);
		assertEquals(100, u.mp);
		u.hp = 10;
		use(2);
		assertEquals(160, u.hp);
		u.equipment[0] = 0;
		u.attack = 40;
		use(8);
		assertEquals(55, u.attack);
		use(9);
		assertEquals(85, u.attack);
		assertEquals(9, u.equipment[0]);
		assertEquals(1, AppState.inventory.size());
		assertEquals(8, ((ItemData) AppState.inventory.elementAt(0)).id);
	}
}
