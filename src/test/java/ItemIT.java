/*
 * Places item value 3 in an open neighbour of the player and takes it at full health. Checks the
 * score of 1000, the cleared item bit and five fewer primitives in mesh 2. Then calls wrapText
 * directly to check a break after a newline.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class ItemIT {

	@Test
	public void aMedkitTakenAtFullHealthGivesScoreAndLeavesTheMazeAndItsMesh() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		phone.newGame(1);
		int[] state = phone.state();
		int size = state[33];
		int[] cells = phone.cells();
		int here = state[9] + size * state[10];
		int[] walls = { 0x20, 0x04, 0x10, 0x08 }, steps = { 1, -size, -1, size };
		int side = 0;
		while ((cells[here] & walls[side]) != 0) {
			side++;
		}
		int there = here + steps[side];
		// Keeps the low 14 bits, sets item bit 2 and puts value 3 in the bits from 14 up.
		cells[there] = cells[there] & 0x3FFF | 2 | 3 << 14;
		phone.face((side * 90 + 180) % 360);
		phone.face(side * 90);
		int[] meshes = (int[]) phone.get("meshPrimCounts");
		int markers = meshes[2];
		assertTrue(markers >= 5);
		phone.press(Phone.UP);
		phone.awaitScreen(18);
		phone.press(Phone.FIRE);
		phone.awaitScreen(7);
		assertEquals(100, state[11]);
		assertEquals(1000, state[13]);
		assertEquals(0, cells[there] & 2);
		assertEquals(markers - 5, meshes[2]);
		// A word after a newline that alone reaches the width stands on a line of its own.
		Font font = (Font) phone.get("tinyFont");
		Method wrap = phone.game.getClass().getDeclaredMethod("wrapText", String.class, int.class, Font.class);
		wrap.setAccessible(true);
		// The width fits exactly Restores, so after the newline Restores and health land on
		// separate lines, three lines in all.
		String[] lines = (String[]) wrap.invoke(null, "Medkit\nRestores health", font.stringWidth("Restores"), font);
		assertEquals(3, lines.length);
		assertEquals("Medkit", lines[0]);
		assertEquals("Restores", lines[1]);
	}
}
