/*
 * A new game with default settings has a player on song 0. Toggling a pause menu row sets
 * vibrationMillis to 0, and toggling it back sets 300. After another row is turned off and the
 * MIDlet restarts, a newly started game has no player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MusicIT {

	@Test
	public void songsPlayOnlyWithSoundOnAndTheDisplayVibratesOnlyWithVibrationOn() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		phone.newGame(1);
		assertNotNull(phone.get("player"));
		assertEquals(0, phone.get("currentBgm"));
		phone.press(Phone.LEFT_SOFT);
		phone.awaitScreen(10);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertEquals(0, phone.get("vibrationMillis"));
		phone.press(Phone.FIRE);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		assertEquals(300, phone.get("vibrationMillis"));
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.press(Phone.LEFT_SOFT);
		phone.awaitScreen(7);
		// The restart keeps the record stores, so the changed settings are read back at the next
		// start.
		phone.restart();
		phone.pickLanguage(0);
		phone.press(Phone.FIRE);
		phone.awaitScreen(36);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.awaitScreen(37);
		phone.press(Phone.FIRE);
		phone.awaitScreen(6);
		assertNull(phone.get("player"));
	}
}
