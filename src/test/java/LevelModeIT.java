/*
 * Plays level mode from the title: taking the key and leaving clears the first stage, the level
 * label moves from 01 to 02, and the normal save stays all zero. A seeded encounter then ends in
 * game over, which leads through final results 41 and screen 46 back to the title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelModeIT {

	@Test
	public void levelModeAdvancesWithoutASaveAndALostBattleEndsAtItsEndScreen() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		int[] state = phone.state();
		// Without a save, Right steps over Continue to Level Mode.
		phone.press(Phone.RIGHT);
		assertEquals(2, state[28]);
		phone.newGame(1);
		assertTrue(phone.texts().contains(phone.message(20) + " 01"));
		phone.walkBeside(phone.find(0));
		phone.step();
		phone.walkOut();
		phone.awaitScreen(21);
		phone.press(Phone.FIRE);
		phone.awaitScreen(40);
		phone.press(Phone.FIRE);
		phone.awaitScreen(6);
		phone.press(Phone.FIRE);
		phone.awaitScreen(7);
		assertTrue(phone.texts().contains(phone.message(20) + " 02"));
		RecordStore store = RecordStore.openRecordStore("normal", false);
		// Level mode writes nothing into the 448 bytes of the normal save.
		assertArrayEquals(new byte[448], store.getRecord(1));
		store.closeRecordStore();
		// A step into an open cell without an item meets a group: the seed's first draw, the
		// encounter roll, is below 20.
		int size = state[33], here = state[9] + size * state[10], side = 0;
		int[] cells = phone.cells(), next = { here + 1, here - size, here - 1, here + size };
		// The chosen side needs an in-range neighbour with no item whose shortest way is that
		// single heading.
		while (next[side] < 0 || next[side] >= cells.length || (cells[next[side]] & 2) != 0
				|| !Arrays.equals(phone.way(next[side]), new int[] { side * 90 })) {
			side++;
		}
		phone.face(side * 90);
		// No safe steps are left, so this step may roll for a group.
		state[24] = 0;
		((Random) phone.get("random")).setSeed(9);
		phone.step();
		phone.awaitScreen(13);
		// One hit ends it, with no revive held.
		state[11] = 1;
		state[19] &= ~0x100;
		phone.awaitScreen(15);
		// Game over takes Fire after 30 ticks.
		for (long end = System.currentTimeMillis() + 5000; state[48] < 30 && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		phone.press(Phone.FIRE);
		phone.awaitScreen(41);
		// The final results' Level row holds the level reached, and nothing before it.
		List<String> texts = phone.texts();
		assertTrue(texts.contains(phone.message(20) + " :"));
		// The level value is drawn as its own padded text, apart from the label.
		assertTrue(texts.contains("02     "));
		phone.press(Phone.FIRE);
		phone.awaitScreen(46);
		phone.press(Phone.FIRE);
		phone.awaitScreen(35);
	}
}
