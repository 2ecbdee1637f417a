/*
 * Runs one battle against a group. A shot aimed past the target's box costs 10 energy and does no
 * harm. A shot with only 5 energy neither hits nor costs anything. A full-energy aimed shot lowers
 * health, and a won fight adds score and returns through screen 14 to maze screen 7. The test ends
 * by calling updateWalker directly while every unit id is taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class BattleIT {

	@Test
	public void shotsHitOnlyInTheSightAndWithEnoughEnergyAndAWonFightReturnsToTheMaze() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		phone.newGame(1);
		int[] state = phone.state();
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(7, state[0]);
		// Bit 11 of state[19] owns the second weapon, so the next right soft key reaches screen
		// 19, and the switch there sets state[14] to 1.
		state[19] |= 1 << 11;
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitScreen(19);
		phone.press(Phone.RIGHT_SOFT);
		while (state[17] != 0) {
			Thread.sleep(20);
		}
		assertEquals(1, state[14]);
		phone.press(Phone.FIRE);
		phone.awaitScreen(7);
		phone.encounter();
		int unit;
		while ((unit = phone.target()) < 0) {
			Thread.sleep(20);
		}
		int[] health = (int[]) phone.get("health");
		int hp = health[unit];
		int[] box = ((int[][]) phone.get("hitBoxes"))[unit];
		phone.awaitSight();
		state[12] = 100;
		// The sight's x lies 100 beyond the box's right edge, box[0] + box[2], so the shot misses
		// yet still spends 10 of the 100 energy.
		state[34] = box[0] + box[2] + 100;
		phone.press(Phone.FIRE);
		assertEquals(hp, health[unit]);
		assertEquals(90, state[12]);
		phone.awaitSight();
		state[12] = 5;
		phone.aim(unit);
		phone.press(Phone.FIRE);
		assertEquals(hp, health[unit]);
		assertEquals(5, state[12]);
		int score = state[13];
		// A dinosaur on the move may step out of the sight before the shot: aim again until one hits.
		for (int hits = state[42]; state[42] == hits;) {
			phone.awaitSight();
			state[12] = 100;
			unit = phone.target();
			hp = health[unit];
			phone.aim(unit);
			phone.press(Phone.FIRE);
		}
		assertTrue(health[unit] < hp);
		phone.fight();
		assertTrue(state[13] > score);
		phone.awaitScreen(14);
		phone.press(Phone.FIRE);
		phone.awaitScreen(7);
		// A walker's spawn that finds all ten ids in use places nothing and adds no unit to beat.
		int[] slots = (int[]) phone.get("unitOrder");
		for (int i = 0; i < slots.length; i++) {
			slots[i] = i;
		}
		((int[]) phone.get("aiStates"))[0] = 3;
		((int[]) phone.get("stateTicks"))[0] = 4;
		state[36] = 1;
		Method walker = phone.game.getClass().getDeclaredMethod("updateWalker", int.class);
		walker.setAccessible(true);
		walker.invoke(phone.game, 0);
		assertEquals(1, state[36]);
	}
}
