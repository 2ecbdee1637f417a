/*
 * Sets health, energy and score, then opens pause screen 10 and picks three rows, which stores the
 * normal save. Checks that save's fixed offsets, quits to the title, and after a restart checks
 * that settings[1] is 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseIT {

	@Test
	public void thePauseMenuSavesTheStageQuitsToTheTitleAndKeepsItsSettings() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		phone.newGame(1);
		int[] state = phone.state();
		state[11] = 77;
		state[12] = 55;
		state[13] = 1234;
		phone.press(Phone.LEFT_SOFT);
		phone.awaitScreen(10);
		// Vibration: switch it off.
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertTrue(phone.texts().contains(phone.message(62)));
		RecordStore store = RecordStore.openRecordStore("normal", false);
		byte[] save = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(1, save[0]);
		assertEquals(77, save[415]);
		assertEquals(55, save[416]);
		// ByteBuffer reads big-endian, so score 1234 is the four bytes from offset 417.
		assertEquals(1234, ByteBuffer.wrap(save).getInt(417));
		phone.press(Phone.FIRE);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertTrue(phone.texts().contains(phone.message(63)));
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		phone.awaitScreen(35);
		phone.restart();
		assertEquals(1, ((byte[]) phone.get("settings"))[1]);
	}
}
