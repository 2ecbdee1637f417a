/*
 * Types the four-key sequence on the title and checks that it flips cheatToggled and shows or
 * hides message 177 there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatIT {

	private static final int[] SEQUENCE = { '8', '7', '3', '9' };

	@Test
	public void theSequenceTogglesTheCheatAndAWrongKeyRestartsIt() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		for (int key : SEQUENCE) {
			phone.press(key);
		}
		assertEquals(Boolean.TRUE, phone.get("cheatToggled"));
		assertTrue(phone.texts().contains(phone.message(177)));
		// An 8 followed by a 1 breaks the sequence, so the remaining three keys alone leave the
		// cheat on.
		phone.press('8');
		phone.press('1');
		for (int i = 1; i < SEQUENCE.length; i++) {
			phone.press(SEQUENCE[i]);
		}
		assertEquals(Boolean.TRUE, phone.get("cheatToggled"));
		for (int key : SEQUENCE) {
			phone.press(key);
		}
		assertEquals(Boolean.FALSE, phone.get("cheatToggled"));
		assertFalse(phone.texts().contains(phone.message(177)));
	}
}
