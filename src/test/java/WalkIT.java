/*
 * Starts a new game, picks a walled and an open side of the start cell from its wall bits, and
 * checks that stepping into the wall stays put while the open step moves and marks the cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkIT {

	@Test
	public void aStepIntoAWallDoesNotMoveAndAnOpenStepMarksTheCell() throws Exception {
		Phone phone = new Phone();
		phone.pickLanguage(0);
		phone.newGame(1);
		int[] state = phone.state();
		int size = state[33];
		int[] cells = phone.cells();
		// Cells are stored row by row, so x 3 and y 2 on size 8 give index 19.
		int here = state[9] + size * state[10];
		// Bit for side i, which face() is given as i * 90.
		int[] walls = { 0x20, 0x04, 0x10, 0x08 };
		int closed = -1, open = -1;
		for (int side = 0; side < 4; side++) {
			if ((cells[here] & walls[side]) != 0) {
				closed = side * 90;
			} else {
				open = side * 90;
			}
		}
		if (closed == -1) {
			// The start lies inside a room, open on all sides: wall one side in.
			cells[here] |= walls[0];
			closed = 0;
		}
		phone.face(closed);
		phone.step();
		assertEquals(here, state[9] + size * state[10]);
		phone.face(open);
		state[12] = 50;
		phone.step();
		int there = state[9] + size * state[10];
		assertTrue(there != here);
		assertEquals(1, ((byte[]) phone.get("cellMask"))[there]);
		assertEquals(52, state[12]);
		phone.press(Phone.FIRE);
		assertEquals(17, state[0]);
		phone.press(Phone.FIRE);
		assertEquals(7, state[0]);
	}
}
