/*
 * Picks language 0, presses keys through Phone and checks how state slot 28 moves, which value
 * slot 0 takes, and that the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TitleIT {

	@Test
	public void continueIsSkippedWithoutASaveAndTheRightSoftKeyQuits() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		int[] state = phone.state();
		phone.press(Phone.RIGHT);
		// Before saveData[0] is set, RIGHT from 0 passes over 1.
		assertEquals(2, state[28]);
		phone.press(Phone.LEFT);
		assertEquals(0, state[28]);
		((byte[]) phone.get("saveData"))[0] = 1;
		phone.press(Phone.RIGHT);
		assertEquals(1, state[28]);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertEquals(53, state[0]);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(35, state[0]);
		phone.press(Phone.RIGHT_SOFT);
		Thread.sleep(500);
		assertNull(Phone.midlet());
	}
}
