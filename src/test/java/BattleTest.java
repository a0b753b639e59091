/*
 * Plays whole battles in the running emulator from one new game, with every nextInt() roll at 0.
 * touchRoamer opens a battle by putting the roaming enemy on the leader, and turnOf hands the
 * command ring to one member through the gauges. stage paints frame by frame until the battle
 * reaches a given stage. The tests share the party and enemies vectors, so each opens its own
 * battle and closes it by winning, losing or endBattle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 12: battles played from a new game. The roaming enemy touches the leader, the command ring
 * drives attack, skills and items, enemies strike back, and victory or defeat returns to the map.
 * Every roll gives its lowest value, so one bandit (流寇, 100 hp, exp 15, gold 20) is fought.
 */
public class BattleTest {
	/**
	 * Read once after the new game; every test works on these same Vector objects.
	 */
	static Vector party;
	static Vector enemies;

	@BeforeClass
	public static void newGame() throws Exception {
		Game.start();
		BaseCanvas.random = new Random() {
			public int nextInt() {
				return 0;
			}
		};
		// After 21 ticks of title, the soft key and two selects start the game, and the loop waits
		// for the map, state 2.
		Game.frames(21);
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		while (Game.state() != 2) Game.frames(1);
		Game.frames(10);
		party = (Vector) Game.get("partyUnits");
		enemies = (Vector) Game.get("enemies");
	}

	/** The roaming enemy steps onto the leader; the battle opens with both sides placed. */
	static void touchRoamer() throws Exception {
		Vector units = (Vector) Game.get("activeUnits");
		Unit leader = ((Unit[]) Game.get("actors"))[0];
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			// Kind 1 is the roaming enemy; once it stands on the leader's position it opens the
			// battle, state 9, which the loop waits for.
			if (u.kind == 1) {
				u.active = true;
				u.x = leader.x;
				u.y = leader.y;
			}
		}
		while (Game.state() != 9) Game.frames(1);
		assertEquals(3, party.size());
		assertEquals(1, enemies.size());
		assertTrue(((Unit) enemies.elementAt(0)).battleX < ((Unit) party.elementAt(0)).battleX);
	}

	/** Fills the member's gauge alone and paints until its command ring shows. */
	static Unit turnOf(int slot) throws Exception {
		// Only this member's gauge is full, so the step from stage 19 gives it the command ring,
		// stage 9.
		for (int i = 0; i < party.size(); i++) ((Unit) party.elementAt(i)).gauge = 0;
		((Unit) enemies.elementAt(0)).gauge = 0;
		((Unit) party.elementAt(slot)).gauge = 100;
		Game.set("stage", new Integer(19));
		stage(9);
		assertEquals(slot, ((Integer) Game.get("activeSlot")).intValue());
		return (Unit) party.elementAt(slot);
	}

	static void stage(int s) throws Exception {
		// Each paint advances the battle one frame, and 400 paints without reaching the stage fail
		// the test.
		for (int i = 0; Game.stage() != s; i++) {
			assertTrue("stage " + s, i < 400);
			Game.app.paint(Game.screen.getGraphics());
		}
	}

	static void endBattle() throws Exception {
		MessagePopup.queue.removeAllElements();
		Game.call("endBattle", new Class[] {int.class}, new Object[] {new Integer(0)});
	}

	@Test
	public void attackWinsTheBattle() throws Exception {
		touchRoamer();
		int gold = ((Integer) Game.get("gold")).intValue();
		Unit enemy = (Unit) enemies.elementAt(0);
		Unit member = turnOf(1);
		// Select opens target choice, stage 14; with one enemy, right keeps the target at 0.
		Game.press(Game.FIRE);
		assertEquals(14, Game.stage());
		Game.press(Game.RIGHT);
		assertEquals(0, ((Integer) Game.get("enemyTargetIndex")).intValue());
		Game.press(Game.FIRE);
		stage(19);
		// The attack takes 60 of the bandit's 100 hp and drains the acting member's gauge.
		assertEquals(100 - 2 * 30, enemy.hp);
		assertTrue(member.gauge < 10);
		// a shake that ends on an even frame leaves the background in place
		AppState.frameCounter = 0;
		Game.set("battleShaking", Boolean.TRUE);
		Game.set("battleShakeTicks", new Integer(1));
		Game.app.paint(Game.screen.getGraphics());
		assertEquals(0, Game.get("shakeOffset"));
		Unit leader = turnOf(0);
		leader.hp = 100;
		leader.mp = 0;
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		stage(6);
		assertEquals(0, enemies.size());
		assertTrue(Game.popup("战斗胜利!"));
		assertTrue(Game.popup("获得经验值:15"));
		assertTrue(Game.popup("获得金创药"));
		assertTrue(Game.popup("得到金钱:20文"));
		while (Game.state() != 2) Game.frames(1);
		// Victory pays 20 gold and 15 exp to the member, and back on the map the leader's hp and
		// mp read 140 and 6.
		assertEquals(gold + 20, ((Integer) Game.get("gold")).intValue());
		assertEquals(15, member.exp);
		assertEquals(100 + 40, leader.hp);
		assertEquals(6, leader.mp);
	}

	@Test
	public void skillsStrikeAndHeal() throws Exception {
		touchRoamer();
		Unit enemy = (Unit) enemies.elementAt(0);
		Unit leader = turnOf(0);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		assertEquals(16, Game.stage());
		assertEquals("剑气斩", ((Menu) Game.get("battleSkillMenu")).items[0]);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		stage(19);
		// The first skill costs 5 mp and takes 69 hp.
		assertEquals(leader.maxMp - 5, leader.mp);
		assertEquals(100 - 69, enemy.hp);
		turnOf(0);
		leader.hp = 10;
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(15, Game.stage());
		Game.set("allyTargetIndex", new Integer(0));
		Game.press(Game.FIRE);
		stage(19);
		// The third skill, aimed at an ally in stage 15, lifts the leader from 10 to 130 hp; after
		// both casts, mp is 13 below full.
		assertEquals(130, leader.hp);
		assertEquals(leader.maxMp - 13, leader.mp);
		turnOf(0).mp = 4;
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertTrue(Game.popup("真气不足!"));
		// 4 mp is below the first skill's cost of 5, so the skill menu stays open.
		assertEquals(16, Game.stage());
		// an enemy with skills casts the first of rows 10 on (火球术) with its own attack
		MessagePopup.queue.removeAllElements();
		enemy.skillCount = 1;
		leader.hp = leader.maxHp;
		turnOf(0).gauge = 0;
		enemy.gauge = 100;
		Game.set("stage", new Integer(19));
		stage(12);
		stage(19);
		// damage rolls through the same generator newGame set, so the expected loss matches the
		// enemy's hit.
		assertEquals(leader.maxHp - BattleRulesTest.damage(enemy.attack + new NpcData(10).effectPower, leader.defense), leader.hp);
		endBattle();
	}

	@Test
	public void itemHealsAMember() throws Exception {
		touchRoamer();
		Unit member = turnOf(2);
		member.hp = 10;
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(17, Game.stage());
		assertEquals("止血草 x 2", ((Menu) Game.get("itemMenu")).items[0]);
		Game.press(Game.FIRE);
		Game.set("allyTargetIndex", new Integer(2));
		Game.press(Game.FIRE);
		stage(19);
		// Using one item from the stack of 2 on slot 2 heals 60 hp.
		assertEquals(70, member.hp);
		assertEquals(1, ((ItemData) ((Vector) Game.get("inventory")).elementAt(0)).count);
		turnOf(2);
		((Vector) Game.get("inventory")).removeAllElements();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertTrue(Game.popup("没有任何物品"));
		assertEquals(9, Game.stage());
		endBattle();
	}

	@Test
	public void defeatReturnsToTheMap() throws Exception {
		touchRoamer();
		Unit[] actors = (Unit[]) Game.get("actors");
		actors[0].hp = 1;
		actors[1].hp = 0;
		actors[2].hp = 0;
		for (int i = 0; i < 3; i++) actors[i].gauge = 0;
		((Unit) enemies.elementAt(0)).gauge = 100;
		// Only the enemy's gauge is full, so its strike takes the last member from 1 hp to 0 and
		// brings defeat, stage 7.
		stage(7);
		assertEquals(0, actors[0].hp);
		// Confirming defeat returns to the map with every member at 1 hp.
		Game.press(Game.FIRE);
		assertEquals(2, Game.state());
		for (int i = 0; i < 3; i++) assertEquals(1, actors[i].hp);
	}
}
