/*
 * Fights the raptors behind the third stage's exit, then fights stage 8's tyrant twice, with the
 * title cheat keeping health at 100 throughout. Each tyrant win passes screens 20 and 51 and the
 * ending pages to final results 41. The first round then shows screen 42 and the second shows 43
 * before title 35. The normal save then holds 0 in byte 0 and bit 1 set in byte 444.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class BossIT {

	@Test
	public void theBossExitsLeadToTheRaptorsAndTheTyrantWhoseDefeatEndsTheGameWithOneReward() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		// The title cheat spares the hunter's health through both fights.
		for (int key : new int[] { '8', '7', '3', '9' }) {
			phone.press(key);
		}
		phone.newGame(1);
		int[] state = phone.state();
		int[] types = (int[]) phone.get("enemyTypes");
		state[39] = 2;
		state[19] |= 1;
		phone.walkOut();
		phone.awaitScreen(13);
		assertEquals(7, types[0]);
		phone.awaitBite();
		phone.fight();
		assertEquals(100, state[11]);
		phone.awaitScreen(21);
		phone.press(Phone.FIRE);
		phone.awaitScreen(40);
		for (int round = 0; round < 2; round++) {
			phone.press(Phone.FIRE);
			phone.awaitScreen(6);
			phone.press(Phone.FIRE);
			phone.awaitScreen(7);
			// The first win returned to the maze through screens 6 and 7, so safe steps, stage
			// index 8 and the key bit are set again in each round.
			state[24] = 1000;
			state[39] = 8;
			state[19] |= 1;
			phone.walkOut();
			phone.awaitScreen(13);
			assertEquals(8, types[0]);
			phone.awaitBite();
			phone.fight();
			assertEquals(100, state[11]);
			phone.awaitScreen(20);
			phone.awaitScreen(51);
			// The ending's pages, then the area's results, lead to the final results.
			while (state[0] != 41) {
				phone.press(Phone.FIRE);
			}
			phone.press(Phone.FIRE);
			phone.awaitScreen(round == 0 ? 42 : 43);
			while (state[0] != 23 && state[0] != 35) {
				phone.press(Phone.FIRE);
			}
			phone.awaitScreen(35);
			RecordStore store = RecordStore.openRecordStore("normal", false);
			byte[] save = store.getRecord(1);
			store.closeRecordStore();
			assertEquals(0, save[0]);
			assertEquals(2, save[443 + 1] & 2);
			phone.press(Phone.FIRE);
			phone.awaitScreen(37);
		}
	}
}
