/*
 * Calls AppState's private battle rules through Game.call on the one headless game that Game.start
 * launches. Each test first sets BaseCanvas.random, either seeded or always zero, so rolls repeat.
 * It also fills the shared fields it reads, such as enemyIds and partyUnits, and matches queued
 * popups by their text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle rules the played battles rest on: damage, experience and levels, rewards, and the
 * end of a battle.
 */
public class BattleRulesTest {
	/**
	 * Only the no-argument nextInt() is overridden, so only rolls made through that method give 0.
	 */
	static final Random LOWEST = new Random() {
		public int nextInt() {
			return 0;
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		// Game.start launches the emulator only while Game.app is null, so every test class shares
		// one running game.
		Game.start();
	}

	static int call(String name, Class[] types, Object[] args) throws Exception {
		Object r = Game.call(name, types, args);
		// A void method gives null, which is read as 0.
		return r instanceof Integer ? ((Integer) r).intValue() : 0;
	}

	static int damage(int attack, int defense) throws Exception {
		return call("computeDamage", new Class[] {int.class, int.class}, new Object[] {new Integer(attack), new Integer(defense)});
	}

	static int expToNext(Unit u) throws Exception {
		return call("expToNext", new Class[] {Unit.class}, new Object[] {u});
	}

	static void checkLevelUp(Unit u) throws Exception {
		call("checkLevelUp", new Class[] {Unit.class, boolean.class}, new Object[] {u, Boolean.TRUE});
	}

	/** Defense takes a share that never reaches all; the roll adds under a tenth. */
	@Test
	public void computeDamageBounds() throws Exception {
		// The fixed seed makes the 200 rolls the same on every run.
		BaseCanvas.random = new Random(7);
		for (int i = 0; i < 200; i++) {
			int d = damage(100, 100);
			assertTrue(d >= 75 && d <= 81);
			d = damage(100, 0);
			assertTrue(d >= 100 && d <= 109);
		}
		// A huge defense still leaves some damage: 5 against 300 does 3, and 10 against 30000 does
		// 1. Only a zero attack does 0.
		assertEquals(3, damage(5, 300));
		assertEquals(1, damage(10, 30000));
		assertEquals(0, damage(0, 50));
	}

	@Test
	public void levelsCarryExpUpToMaxLevel() throws Exception {
		MessagePopup.queue.removeAllElements();
		Unit u = new Unit(0);
		assertEquals(58, expToNext(u));
		u.level = 10;
		assertEquals(1345, expToNext(u));
		u.level = 1;
		// 160 exp at level 1: 58 pays for level 2, 97 for level 3, and 5 carries over. Each level
		// adds 95 hp, 55 mp, 20 attack and 45 defense, and hp is refilled to the new maximum.
		u.exp = 58 + 97 + 5;
		checkLevelUp(u);
		assertEquals(3, u.level);
		assertEquals(5, u.exp);
		assertEquals(200 + 2 * 95, u.maxHp);
		assertEquals(u.maxHp, u.hp);
		assertEquals(60 + 2 * 55, u.mp);
		assertEquals(40 + 2 * 20, u.attack);
		assertEquals(20 + 2 * 45, u.defense);
		assertEquals(1, MessagePopup.queue.size());
		assertTrue(Game.popup("林风升至3级"));
		u.exp = 57;
		u.level = 1;
		checkLevelUp(u);
		assertEquals(1, u.level);
		assertEquals(57, u.exp);
		// Level 99 is the cap, and the surplus exp is dropped there.
		u.level = 98;
		u.exp = 1000000;
		checkLevelUp(u);
		assertEquals(99, u.level);
		assertEquals(0, u.exp);
	}

	/** Bandit 3 and its chief 4: exp 20 + 45, gold 30 + 80; the lowest rolls give drop and gold. */
	@Test
	public void rewardsWithDoubleExpUnpaid() throws Exception {
		BaseCanvas.random = LOWEST;
		MessagePopup.queue.removeAllElements();
		Game.set("enemyIds", new int[] {3, 4});
		Vector party = (Vector) Game.get("partyUnits");
		party.removeAllElements();
		for (int i = 0; i < 3; i++) party.addElement(new Unit(i));
		((Unit) party.elementAt(2)).hp = 0;
		// Each living member gets the full 65 exp, so member 0 reaches level 2 with 7 left; the
		// member at 0 hp gets none.
		int gold = ((Integer) Game.get("gold")).intValue();
		call("awardBattleRewards", new Class[0], new Object[0]);
		assertTrue(Game.popup("战斗胜利!"));
		assertTrue(Game.popup("获得经验值:65"));
		assertTrue(Game.popup("获得止血草"));
		assertTrue(Game.popup("得到金钱:110文"));
		assertEquals(gold + 110, ((Integer) Game.get("gold")).intValue());
		assertEquals(0, ((ItemData) ((Vector) Game.get("inventory")).lastElement()).id);
		assertEquals(2, ((Unit) party.elementAt(0)).level);
		assertEquals(65 - 58, ((Unit) party.elementAt(0)).exp);
		assertEquals(0, ((Unit) party.elementAt(2)).exp);
	}

	@Test
	public void updateBattleStateEndsInVictoryOrDefeat() throws Exception {
		BaseCanvas.random = LOWEST;
		Game.set("enemyIds", new int[] {5});
		Vector party = (Vector) Game.get("partyUnits");
		Vector enemies = (Vector) Game.get("enemies");
		party.removeAllElements();
		party.addElement(new Unit(0));
		party.addElement(new Unit(1));
		Game.set("activeSlot", new Integer(1));
		((Unit) party.elementAt(1)).gauge = 100;
		enemies.addElement(new Unit(5));
		// Slot 1's full gauge moves the battle to stage 19 and is emptied.
		call("updateBattleState", new Class[0], new Object[0]);
		assertEquals(19, Game.stage());
		assertEquals(0, ((Unit) party.elementAt(1)).gauge);
		enemies.removeAllElements();
		// With no enemies left, the result is stage 6 with battleEnded set.
		call("updateBattleState", new Class[0], new Object[0]);
		assertEquals(6, Game.stage());
		assertEquals(Boolean.TRUE, Game.get("battleEnded"));
		((Unit) party.elementAt(0)).hp = 0;
		((Unit) party.elementAt(1)).hp = 0;
		// A dead party gives stage 7 and clears battleEnded even with no enemies, and a returning
		// enemy leaves stage 7 in place.
		call("updateBattleState", new Class[0], new Object[0]);
		assertEquals(7, Game.stage());
		assertEquals(Boolean.FALSE, Game.get("battleEnded"));
		enemies.addElement(new Unit(5));
		call("updateBattleState", new Class[0], new Object[0]);
		assertEquals(7, Game.stage());
	}
}
