/*
 * Opens screen 77 from the title with Left and Fire, checks that its painted texts include Program
 * and message 179 followed by 1.0.0, then checks that the left soft key returns to title screen
 * 35.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class AboutIT {

	@Test
	public void aboutShowsTheNameAndVersionFromTheJad() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		phone.awaitScreen(77);
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.contains("Program"));
		assertTrue(texts.toString(), texts.contains(phone.message(179) + " 1.0.0"));
		phone.press(Phone.LEFT_SOFT);
		assertEquals(35, phone.state()[0]);
	}
}
