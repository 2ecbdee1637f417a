/*
 * Takes the stage's key and changes health, energy, score and weapon, then saves from the pause
 * menu and quits to the title. After restarting the MIDlet it continues, and compares cells, the
 * visited mask and the stats with the snapshot taken before saving.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueIT {

	@Test
	public void aGameSavedFromThePauseMenuContinuesInTheSameMazeWithItsStatsAndTakenItems() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		phone.newGame(2);
		int[] state = phone.state();
		phone.walkBeside(phone.find(0));
		phone.step();
		state[11] = 61;
		state[12] = 42;
		state[13] = 4321;
		// The second weapon, owned and held.
		state[19] |= 1 << 11;
		state[14] = 1;
		int[] cells = phone.cells().clone();
		byte[] visited = ((byte[]) phone.get("cellMask")).clone();
		// Snapshot of health, energy, score, held weapon, the flag bits in state[19] and
		// state[40], compared after the reload.
		int[] stats = { state[11], state[12], state[13], state[14], state[19], state[40] };
		phone.press(Phone.LEFT_SOFT);
		phone.awaitScreen(10);
		// Save, then Quit and Yes.
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		phone.awaitScreen(35);
		phone.restart();
		phone.pickLanguage(0);
		state = phone.state();
		// With a save present, Right on the title moves the cursor to Continue.
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.awaitScreen(6);
		// The taken key, value 0, is still absent after the reload.
		assertEquals(-1, phone.find(0));
		assertArrayEquals(cells, phone.cells());
		assertArrayEquals(visited, (byte[]) phone.get("cellMask"));
		assertArrayEquals(stats, new int[] { state[11], state[12], state[13], state[14], state[19], state[40] });
	}
}
