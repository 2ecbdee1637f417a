/*
 * Checks that a new Phone reports initialized and that state slot 0 starts at -2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartIT {

	@Test
	public void gameThreadLoadsAndStandsOnTheLanguageScreen() throws Exception {
		Phone phone = new Phone();
		assertEquals(Boolean.TRUE, phone.get("initialized"));
		assertEquals(-2, phone.state()[0]);
	}
}
