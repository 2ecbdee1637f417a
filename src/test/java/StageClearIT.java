/*
 * Walking out without the key leads to screen 9. After taking the key, bit 0 of state[19], and
 * walking out again, screens 21, 40 and 6 follow. State[39] is then 1 and byte 0 of the normal
 * save is 2.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StageClearIT {

	@Test
	public void theExitRefusesWithoutTheKeyAndAClearedStageAdvancesTheSave() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		phone.newGame(1);
		int[] state = phone.state();
		phone.walkOut();
		phone.awaitScreen(9);
		phone.press(Phone.FIRE);
		phone.awaitScreen(7);
		phone.walkBeside(phone.find(0));
		phone.step();
		assertEquals(1, state[19] & 1);
		phone.walkOut();
		phone.awaitScreen(21);
		phone.press(Phone.FIRE);
		phone.awaitScreen(40);
		phone.press(Phone.FIRE);
		phone.awaitScreen(6);
		assertEquals(1, state[39]);
		RecordStore store = RecordStore.openRecordStore("normal", false);
		assertEquals(2, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
