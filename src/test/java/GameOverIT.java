/*
 * In the raptor fight, gives the hunter a revive and 1 health. Checks that the first bite spends
 * the revive and refills health to 100 while the battle goes on. A second bite then reaches game
 * over screen 15. Fire after 30 ticks continues into a reload of the first stage at full health.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverIT {

	@Test
	public void aReviveRestoresHealthOnceAndThenContinueReloadsTheStage() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		phone.newGame(1);
		int[] state = phone.state();
		// The raptors behind the third area's exit bite soon and often.
		state[39] = 2;
		state[19] |= 1;
		phone.walkOut();
		phone.awaitScreen(13);
		state[19] |= 1 << 8;
		state[11] = 1;
		for (long end = System.currentTimeMillis() + 60000; (state[19] & 1 << 8) != 0;) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no bite");
			}
			Thread.sleep(10);
		}
		assertEquals(100, state[11]);
		assertEquals(13, state[0]);
		state[11] = 1;
		phone.awaitScreen(15);
		while (state[48] < 30) {
			Thread.sleep(20);
		}
		phone.press(Phone.FIRE);
		phone.awaitScreen(16);
		phone.press(Phone.FIRE);
		phone.awaitScreen(6);
		// Continue reloads the stage that was saved: the first.
		assertEquals(0, state[39]);
		assertEquals(100, state[11]);
	}
}
