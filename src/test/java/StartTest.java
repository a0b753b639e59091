import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Job 1: the MIDlet starts, shows the logo splash, the sound prompt, the title, and a key brings
 * up the main menu with its six entries.
 */
public class StartTest {
	@Test
	public void startReachesTheMainMenu() throws Exception {
		Game.start();
		assertEquals(0, Game.state());
		Game.frames(21);
		assertEquals(-1, Game.state());
		Game.press(Game.SOFT_LEFT);
		assertEquals(1, Game.state());
		assertEquals(Boolean.TRUE, Game.get("soundOn"));
		Game.press(Game.FIRE);
		Menu menu = (Menu) Game.get("mainMenu");
		assertNotNull(menu);
		assertEquals(6, menu.items.length);
		assertEquals("开始游戏", menu.items[0]);
		assertEquals("退出游戏", menu.items[5]);
	}
}
