/*
 * Makes a difficulty 0 save and restarts. Declining the question on screen 36 returns to the title
 * with the cursor on Continue. Accepting it and moving Down to difficulty 2 writes a save starting
 * with 1 and 2, and loads a stage whose key is reachable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameIT {

	@Test
	public void aNewGameAsksBeforeErasingTheSaveAndLoadsAStageWithAReachableKey() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		phone.newGame(0);
		phone.restart();
		phone.pickLanguage(0);
		int[] state = phone.state();
		phone.press(Phone.FIRE);
		phone.awaitScreen(36);
		phone.press(Phone.FIRE);
		phone.awaitScreen(35);
		// Back on the title the cursor stands on Continue.
		assertEquals(1, state[28]);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		phone.awaitScreen(36);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.awaitScreen(37);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.awaitScreen(6);
		assertTrue(phone.texts().toString().contains(phone.message(123)));
		RecordStore store = RecordStore.openRecordStore("normal", false);
		byte[] save = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(1, save[0]);
		assertEquals(2, save[1]);
		phone.press(Phone.FIRE);
		phone.awaitScreen(7);
		int size = state[33];
		// The player's own cell holds value 30 in the bits from 14 up.
		assertEquals(30, phone.cells()[state[9] + size * state[10]] >>> 14);
		assertNotNull(phone.way(phone.find(0)));
	}
}
