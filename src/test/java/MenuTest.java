import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 3 to 7, 13, 14 and 16 played with keys: the title menu's entries, the pause panel on the
 * map, saving and loading, music. One game runs for the whole class, in name order: the title
 * tests first (no save exists yet), then the map, and quitting last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static final int KEY_2 = 50, KEY_8 = 56, POUND = 35;

	/** Paints frames until the game is in state s. */
	static void until(int s) throws Exception {
		for (int i = 0; i < 80 && Game.app.state != s; i++) Game.frames(1);
		assertEquals(s, Game.app.state);
	}

	/** The title menu with keys going to it; sound on at the prompt. */
	static void title() throws Exception {
		Game.start();
		if (Game.app.state <= 0) {
			until(-1);
			Game.press(Game.SOFT_LEFT);
		} else if (Game.app.state == 6 || Game.app.state == 7 || Game.app.state == 17) {
			Game.press(Game.SOFT_RIGHT); // a failed test left help, about or settings open
		} else if (Game.app.state != 1) {
			system(3); // 回主菜单
		}
		until(1);
		if (!Game.app.titleMenuShown) Game.press(Game.FIRE);
	}

	/** Moves the title cursor to entry i and selects it. */
	static void choose(int i) throws Exception {
		while (AppState.mainMenu.selectedIndex != i) {
			Game.press((i - AppState.mainMenu.selectedIndex + 6) % 6 > 3 ? Game.UP : Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	/** On the map, from the title by 开始游戏 if needed. */
	static void map() throws Exception {
		if (Game.app.state != 2) {
			title();
			choose(0);
			until(2);
		}
		Game.frames(6);
	}

	static void popups() throws Exception {
		while (MessagePopup.queue.size() > 0) Game.press(Game.FIRE);
	}

	/** Key 6 opens the pause panel; waits until it has opened and takes keys. */
	static void pause() throws Exception {
		for (int i = 0; i < 5 && Game.app.state != 24; i++) Game.press(Game.SOFT_LEFT); // once the map is idle
		assertEquals(24, Game.app.state);
		for (int i = 0; i < 40 && Game.app.panelOpening != 0; i++) Game.frames(1);
		for (int i = 0; i < 3 && Game.app.menuFocus != -1; i++) Game.press(Game.SOFT_RIGHT); // a failed test's tab
	}

	/** Pause panel, tab 系统, entry i. */
	static void system(int i) throws Exception {
		pause();
		for (int k = 0; k < 6 && Game.app.tabIndex != 5; k++) Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		assertEquals(5, Game.app.menuFocus);
		if (i == 3) Game.press(Game.UP); // the list wraps to its last entry
		else for (int k = 0; k < i; k++) Game.press(Game.DOWN);
		Game.press(Game.FIRE);
	}

	@Test
	public void job03_continueWithoutASave() throws Exception {
		title();
		choose(1);
		assertEquals("没有记录存档!", ((MessagePopup) MessagePopup.queue.elementAt(0)).message);
		popups();
		assertEquals(1, Game.app.state);
		Game.press(Game.DOWN);
		assertEquals(2, AppState.mainMenu.selectedIndex);
	}

	@Test
	public void job04_help() throws Exception {
		title();
		choose(2);
		assertEquals(17, Game.app.state);
		ListMenu help = AppState.helpDialog;
		assertTrue(help.lines[0].startsWith("方向键"));
		// the help has more lines than the screen shows, whatever the font
		Game.press(KEY_8);
		Game.press(KEY_8);
		assertEquals(2, help.scroll);
		Game.press(KEY_2);
		assertEquals(1, help.scroll);
		Game.press(Game.FIRE);
		assertEquals(1, Game.app.state);
		assertNull(AppState.helpDialog);
	}

	@Test
	public void job05_about() throws Exception {
		title();
		choose(3);
		assertEquals(6, Game.app.state);
		assertTrue(SmsSender.aboutText.startsWith(AppState.aboutDialog.lines[0]));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(1, Game.app.state);
	}

	@Test
	public void job06_settingsToggleTheMusic() throws Exception {
		title();
		choose(4);
		assertEquals(7, Game.app.state);
		Player music = AppState.bgMusic.player;
		Game.press(Game.FIRE);
		assertFalse(AppState.soundOn);
		assertTrue(music.getState() != Player.STARTED);
		Game.press(Game.FIRE);
		assertTrue(AppState.soundOn);
		assertEquals(Player.STARTED, music.getState());
		Game.press(Game.SOFT_RIGHT);
		assertEquals(1, Game.app.state);
	}

	@Test
	public void job13_pausePanel() throws Exception {
		map();
		Unit hero = AppState.actors[0];
		hero.hp = 10;
		Game.call("addItem", new Class[] {int.class}, new Object[] {Integer.valueOf(8)}); // 铁剑
		int attack = hero.attack;
		pause();
		// 状态: select shows the equipment popup, back closes it (and a key returns to the tabs)
		Game.press(Game.FIRE);
		assertTrue(Game.app.equipPopup.lines[0].startsWith("手持"));
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(-1, Game.app.menuFocus);
		// 物品: use heals, discard drops one
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals("使用", AppState.confirmMenu.items[0]);
		Game.press(Game.FIRE);
		assertEquals(70, hero.hp);
		assertEquals("止血草 x 1", AppState.useMenu.items[0]);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, AppState.useMenu.items.length);
		// 装备: equips, the bag loses the piece
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals("装备", AppState.confirmMenu.items[0]);
		Game.press(Game.FIRE);
		assertEquals(8, hero.equipment[0]);
		assertEquals(attack + 15, hero.attack);
		popups();
		Game.press(Game.FIRE); // the emptied tab cannot be entered
		assertEquals(-1, Game.app.menuFocus);
		// 技能: select shows the skill's info
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(12, Game.app.state);
		assertEquals(AppState.skillMenu.items[0], AppState.skillInfoPanel.title);
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.SOFT_RIGHT);
		// # lists the next member's skills
		Game.press(POUND);
		assertEquals(((NpcData) AppState.actors[1].skills.elementAt(0)).name, AppState.skillMenu.items[0]);
		// 任务 and 系统
		Game.press(Game.RIGHT);
		assertEquals(12, AppState.missionMenu.items.length);
		assertTrue(AppState.missionMenu.items[11].endsWith(" 未开启"));
		Game.press(Game.RIGHT);
		assertEquals("回主菜单", AppState.systemListMenu.items[3]);
		// back from the 系统 list returns to the tabs
		Game.press(Game.FIRE);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(24, Game.app.state);
		Game.press(Game.RIGHT);
		assertEquals(0, Game.app.tabIndex);
		// # switches member, back closes
		Game.press(POUND);
		assertEquals(2, Game.app.memberIndex);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, Game.app.state);
	}

	@Test
	public void job14_saveLoadAndContinue() throws Exception {
		map();
		system(0);
		assertEquals("保存完毕!", ((MessagePopup) MessagePopup.queue.elementAt(0)).message);
		popups();
		Unit hero = AppState.actors[0];
		String saved = describe();
		Game.app.gold += 500;
		hero.hp = 1;
		hero.x += 32;
		Game.call("addItem", new Class[] {int.class}, new Object[] {Integer.valueOf(3)});
		system(1);
		loaded();
		assertEquals(saved, describe());
		system(3);
		until(1);
		choose(1);
		loaded();
		assertEquals(saved, describe());
	}

	/** Waits until the loaded save's map script has placed the party (enterMapState clears restorePending). */
	static void loaded() throws Exception {
		for (int i = 0; i < 80 && (Game.app.restorePending || Game.app.state != 2); i++) Game.frames(1);
		assertFalse(Game.app.restorePending);
	}

	/** What a save keeps, as one comparable string. */
	static String describe() {
		Unit hero = AppState.actors[0];
		StringBuffer b = new StringBuffer().append(Game.app.gold).append(' ').append(hero.hp).append(' ')
				.append(hero.x).append(',').append(hero.y).append(' ').append(hero.attack).append(' ')
				.append(hero.equipment[0]).append(' ').append(hero.skills.size()).append(' ').append(AppState.flagList.size());
		for (int i = 0; i < AppState.inventory.size(); i++) {
			ItemData item = (ItemData) AppState.inventory.elementAt(i);
			b.append(' ').append(item.name).append('x').append(item.count);
		}
		return b.toString();
	}

	@Test
	public void job16_music() throws Exception {
		map();
		assertEquals("/b3.mid", Game.app.currentTrack);
		Class[] battle = {String.class, String.class, String.class};
		Game.call("startScript", battle, new Object[] {"3", null, "/f1.png"});
		assertEquals("/a1.mid", Game.app.currentTrack);
		Game.call("endBattle", new Class[] {int.class}, new Object[] {Integer.valueOf(1)});
		assertEquals("/b3.mid", Game.app.currentTrack);
		// sound off: the battle starts no music
		AppState.soundOn = false;
		MidiPlayer before = AppState.bgMusic;
		Game.call("startScript", battle, new Object[] {"3", null, "/f1.png"});
		assertEquals(before, AppState.bgMusic);
		Game.call("endBattle", new Class[] {int.class}, new Object[] {Integer.valueOf(1)});
		AppState.soundOn = true;
		// a file that would not load leaves no player; the next track still starts
		AppState.bgMusic.player = null;
		Game.call("playMusic", new Class[] {String.class}, new Object[] {"/a1.mid"});
		assertNotNull(AppState.bgMusic.player);
		Game.frames(3);
		assertEquals(2, Game.app.state);
		title();
		assertEquals("/b1.mid", Game.app.currentTrack);
	}

	/** Runs last (name order): quitting destroys the MIDlet. */
	@Test
	public void job7_exitEndsTheMidlet() throws Exception {
		title();
		choose(5);
		assertNull(MIDletBridge.getMIDletContext(BaseCanvas.gameMidlet));
	}
}
