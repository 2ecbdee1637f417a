/*
 * Opens screen 54 with three Rights and Fire on the title. Its first page shows message 145 but
 * not 150, Right shows 150, Left shows 145 again, and the left soft key returns to title 35.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class HelpIT {

	@Test
	public void leftAndRightSwitchThePagesAndTheLeftSoftKeyReturns() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		for (int i = 0; i < 3; i++) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.FIRE);
		phone.awaitScreen(54);
		List<String> page = phone.texts();
		assertTrue(page.contains(phone.message(145)));
		assertFalse(page.contains(phone.message(150)));
		phone.press(Phone.RIGHT);
		assertTrue(phone.texts().contains(phone.message(150)));
		phone.press(Phone.LEFT);
		assertTrue(phone.texts().contains(phone.message(145)));
		phone.press(Phone.LEFT_SOFT);
		assertEquals(35, phone.state()[0]);
	}
}
