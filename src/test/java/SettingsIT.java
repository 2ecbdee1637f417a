/*
 * Toggles the first two rows of settings screen 53, reached by two Rights and Fire on the title.
 * Checks that store general holds 1, 1, 0, 0, and that settings reads back the same after a
 * restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsIT {

	@Test
	public void toggledSettingsAreStoredAndReadBackAtTheNextStart() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.awaitScreen(53);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.press(Phone.LEFT_SOFT);
		phone.awaitScreen(35);
		RecordStore store = RecordStore.openRecordStore("general", false);
		assertArrayEquals(new byte[] { 1, 1, 0, 0 }, store.getRecord(1));
		store.closeRecordStore();
		phone.restart();
		assertArrayEquals(new byte[] { 1, 1, 0, 0 }, (byte[]) phone.get("settings"));
	}
}
