import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverIT {

	@Test
	public void bitesSpareTheCheaterAReviveRestoresHealthOnceAndThenContinueReloadsTheStage() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		for (int key : new int[] { '8', '7', '3', '9' }) {
			phone.press(key);
		}
		phone.newGame(1);
		phone.encounter();
		int[] state = phone.state();
		awaitBite(state);
		assertEquals(100, state[11]);
		phone.set("cheatToggled", false);
		state[19] |= 1 << 8;
		state[11] = 1;
		awaitBite(state);
		Thread.sleep(200);
		assertEquals(100, state[11]);
		assertEquals(0, state[19] & 1 << 8);
		state[11] = 1;
		awaitBite(state);
		phone.awaitScreen(15);
		while (state[48] < 30) {
			Thread.sleep(20);
		}
		phone.press(Phone.FIRE);
		phone.awaitScreen(16);
		phone.press(Phone.FIRE);
		phone.awaitScreen(6);
		assertEquals(0, state[39]);
		assertEquals(100, state[11]);
	}

	/** Waits for a dinosaur to bite the player. */
	private static void awaitBite(int[] state) throws Exception {
		while (state[38] == 0) {
			Thread.sleep(10);
		}
		while (state[38] != 0) {
			Thread.sleep(10);
		}
	}
}
