/*
 * Launches the JAD in the headless emulator, and attach waits for the MIDlet's public game field.
 * Every other method reads or writes the game's private fields by reflection. Key presses go
 * through the emulator's display and wait on heldKey. Movement helpers poll gameState slots 0, 6
 * and 8 and plan walks by breadth-first search over cellFlags. Screens are known only by the
 * number in gameState[0], so helpers wait on that number rather than on fixed delays.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the game from its JAD in the headless emulator and presses its keys, as a player does. */
final class Phone {

	/**
	 * Key codes passed to the display's keyPressed and keyReleased; digit keys are pressed by
	 * their character codes instead.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Replaced by attach after each start, so fields read before a restart still refer to the old
	 * game.
	 */
	Object game;

	Phone() throws Exception {
		this("target/game.jad");
	}

	Phone(String jad) throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "relaxed", jad });
		attach();
	}

	/** Ends the game's loop and starts the MIDlet again in the same emulator, which keeps its record stores. */
	void restart() throws Exception {
		set("running", false);
		// Polls every 20 ms for up to 5 s until the current MIDlet is no longer CMain.
		for (long end = System.currentTimeMillis() + 5000; midlet() != null; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game did not end");
			}
		}
		// Common keeps its instance in a private static field, so reflection reaches it to start
		// the MIDlet again.
		Field common = Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		((Common) common.get(null)).initMIDlet(true);
		attach();
	}

	/** The running game's MIDlet, or null once it has quit. */
	static MIDlet midlet() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return midlet != null && midlet.getClass().getName().equals("CMain") ? midlet : null;
	}

	private void attach() throws Exception {
		Object started = null;
		// Loops until a game object exists and differs from the previous one, so attach after a
		// restart never keeps the old game; fails after 20 s.
		for (long end = System.currentTimeMillis() + 20000; started == null || started == game; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game did not start");
			}
			MIDlet midlet = midlet();
			started = midlet == null ? null : midlet.getClass().getField("game").get(midlet);
		}
		game = started;
		awaitScreen(-2);
	}

	Object get(String name) throws Exception {
		return field(name).get(game);
	}

	void set(String name, Object value) throws Exception {
		field(name).set(game, value);
	}

	private Field field(String name) throws Exception {
		Field field = game.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	int[] state() throws Exception {
		return (int[]) get("gameState");
	}

	/** Holds the key until the game has taken it, as long as a player would, then lets it go. */
	void press(int key) throws Exception {
		// Sleeps 60 ms, then waits up to 600 ms more while heldKey still equals the key, so the
		// game's loop sees the press before the release; the last 100 ms lets it act on the
		// release.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(60);
		for (long end = System.currentTimeMillis() + 600; get("heldKey").equals(key)
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		display.keyReleased(key);
		Thread.sleep(100);
	}

	/** Paints the current screen and returns the texts it draws. */
	List<String> texts() throws Exception {
		final List<String> texts = new ArrayList<String>();
		// Records every drawString call in order and drops all shapes and images; the font is kept
		// so that getFont after setFont returns the font that paint chose.
		Graphics graphics = new Graphics() {
			private Font font = Font.getDefaultFont();

			public void drawString(String text, int x, int y, int anchor) {
				texts.add(text);
			}

			public void drawImage(Image image, int x, int y, int anchor) {
			}

			public void drawRegion(Image image, int x, int y, int width, int height, int transform, int toX,
					int toY, int anchor) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void drawRect(int x, int y, int width, int height) {
			}

			public void drawLine(int x, int y, int toX, int toY) {
			}

			public void setColor(int rgb) {
			}

			public void setClip(int x, int y, int width, int height) {
			}

			public Font getFont() {
				return font;
			}

			public void setFont(Font font) {
				this.font = font;
			}
		};
		// Paints on the calling thread while the game loop runs, so the texts reflect whatever the
		// fields hold at that moment.
		game.getClass().getMethod("paint", Graphics.class).invoke(game, graphics);
		return texts;
	}

	/** Picks a language on the first screen and waits for the title. */
	void pickLanguage(int index) throws Exception {
		for (int i = 0; i < index; i++) {
			press(DOWN);
		}
		press(FIRE);
		awaitScreen(35);
	}

	String message(int index) throws Exception {
		return ((String[]) get("messages"))[index];
	}

	/** Starts the game that the title's cursor stands on, without a save, and waits for the maze. */
	void newGame(int difficulty) throws Exception {
		press(FIRE);
		awaitScreen(37);
		// The choice starts at Normal.
		if (difficulty != 1) {
			press(difficulty == 0 ? UP : DOWN);
		}
		press(FIRE);
		awaitScreen(6);
		press(FIRE);
		awaitScreen(7);
		// Many safe steps keep walks from meeting dinosaurs; encounter sets this slot to 0.
		state()[24] = 1000;
	}

	/** Walks to the cell next to the target and turns to face it. */
	void walkBeside(int target) throws Exception {
		// The target must be reachable and differ from the player's cell, since the last heading
		// of a non-empty way is faced but not walked.
		int[] way = way(target);
		for (int i = 0; i < way.length - 1; i++) {
			face(way[i]);
			step();
		}
		face(way[way.length - 1]);
	}

	/** The cell with an exit door and the heading that opens it. */
	int[] exit() throws Exception {
		int[] cells = cells();
		for (int i = 0; i < cells.length; i++) {
			for (int side = 0; side < 4; side++) {
				// Bits 0x400 to 0x2000 mark a door on each side; for example, bit 0x800 (side 1)
				// yields heading 270.
				if ((cells[i] & 0x400 << side) != 0) {
					return new int[] { i, new int[] { 90, 270, 180, 0 }[side] };
				}
			}
		}
		throw new AssertionError("no exit");
	}

	/** Walks to the exit cell and steps through its door. */
	void walkOut() throws Exception {
		int[] exit = exit();
		int[] way = way(exit[0]);
		for (int i = 0; i < way.length; i++) {
			face(way[i]);
			step();
		}
		face(exit[1]);
		press(UP);
	}

	/** Steps back and forth with no safe steps left until a group of dinosaurs turns up, and waits for the battle. */
	void encounter() throws Exception {
		int[] state = state();
		state[24] = 0;
		int[] cells = cells();
		int side = 0;
		while ((cells[state[9] + state[33] * state[10]] & WALLS[side]) != 0) {
			side++;
		}
		while (state[0] == 7) {
			face(side * 90);
			step();
			// side + 2 modulo 4 is the opposite heading, so each step returns to the cell the one
			// before left.
			side = (side + 2) % 4;
		}
		awaitScreen(13);
	}

	/** A dinosaur that can be hit now, or -1. A boss's box is projected only when a shot is fired. */
	int target() throws Exception {
		int[] slots = (int[]) get("unitOrder"), alive = (int[]) get("alive"), types = (int[]) get("enemyTypes");
		int[] landed = (int[]) get("prevHealthStates");
		for (int i = 0; i < slots.length; i++) {
			int unit = slots[i];
			// Scans in unitOrder's slot order and skips negative slots; types 0 and 9 count only
			// while their prevHealthStates entry is not 1.
			if (unit >= 0 && alive[unit] == 1 && (types[unit] != 0 && types[unit] != 9 || landed[unit] != 1)) {
				return unit;
			}
		}
		return -1;
	}

	/** Moves the sight so that the weapon's strike area covers the middle of the dinosaur. */
	void aim(int unit) throws Exception {
		int[] state = state(), box = ((int[][]) get("hitBoxes"))[unit];
		int[] strike = ((int[][]) get("hitRects"))[state[14]];
		// Centres the held weapon's strike rect on the box's centre, plus offsets 20 and 30; for
		// example, box {100, 50, 40, 60} with strike {10, 10, 20, 20} gives x 120 and y 90.
		state[34] = box[0] + box[2] / 2 + 20 - strike[0] - strike[2] / 2;
		state[35] = box[1] + box[3] / 2 + 30 - strike[1] - strike[3] / 2;
	}

	/** Waits until the weapon has cooled down and the player is not reeling from a bite. */
	void awaitSight() throws Exception {
		int[] state = state();
		while (state[0] == 13 && (state[46] != 0 || state[38] != -1)) {
			Thread.sleep(10);
		}
	}

	/** Waits in battle until a dinosaur has bitten the player. */
	void awaitBite() throws Exception {
		int[] state = state();
		for (long end = System.currentTimeMillis() + 60000; state[38] == -1; Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no bite");
			}
		}
	}

	/** Shoots every dinosaur in sight until the battle is over. */
	void fight() throws Exception {
		int[] state = state();
		// Screens 11 to 13 count as the battle; a shot is taken only on 13, with the same
		// readiness test as awaitSight, and energy is refilled first so no shot fails for lack of
		// it.
		while (state[0] >= 11 && state[0] <= 13) {
			int unit = target();
			if (unit >= 0 && state[0] == 13 && state[46] == 0 && state[38] == -1) {
				state[12] = 100;
				aim(unit);
				press(FIRE);
			} else {
				Thread.sleep(20);
			}
		}
	}

	/** The wall bit of each side, by heading 0 (right), 90 (up), 180 (left) and 270 (down). */
	private static final int[] WALLS = { 0x20, 0x04, 0x10, 0x08 };
	private static final int[] DX = { 1, 0, -1, 0 }, DY = { 0, -1, 0, 1 };

	int[] cells() throws Exception {
		return (int[]) get("cellFlags");
	}

	/** The first cell holding the value, as x + size * y, or -1. */
	int find(int value) throws Exception {
		int[] cells = cells();
		for (int i = 0; i < cells.length; i++) {
			// Bit 2 marks a cell that holds something, and the unsigned shift reads its value from
			// bit 14 up, so a cell without bit 2 never matches.
			if ((cells[i] & 2) != 0 && cells[i] >>> 14 == value) {
				return i;
			}
		}
		return -1;
	}

	/** The headings of a shortest way through open walls from the player's cell to the target, or null. */
	int[] way(int target) throws Exception {
		int[] state = state(), cells = cells();
		int size = state[33];
		int[] from = new int[cells.length];
		java.util.Arrays.fill(from, -1);
		int start = state[9] + size * state[10];
		// A cell that is its own parent marks the start as visited and stops the path walk below.
		from[start] = start;
		java.util.LinkedList<Integer> queue = new java.util.LinkedList<Integer>();
		queue.add(start);
		while (!queue.isEmpty()) {
			int cell = queue.removeFirst();
			for (int side = 0; side < 4; side++) {
				int x = cell % size + DX[side], y = cell / size + DY[side], next = x + size * y;
				// Bounds are checked before from[next] is read, so a step off the grid never
				// indexes it; only the wall bit of the cell being left is tested.
				if ((cells[cell] & WALLS[side]) == 0 && x >= 0 && y >= 0 && x < size && y < size && from[next] < 0) {
					from[next] = cell;
					queue.add(next);
				}
			}
		}
		if (from[target] < 0) {
			return null;
		}
		java.util.LinkedList<Integer> headings = new java.util.LinkedList<Integer>();
		for (int cell = target; cell != start; cell = from[cell]) {
			int back = from[cell];
			// The index difference gives the heading; with size 8, a step from 9 to 17 differs by
			// 8 and gives 270, while one from 9 to 1 differs by -8 and falls to 90.
			headings.addFirst(cell - back == 1 ? 0 : cell - back == -1 ? 180 : cell - back == size ? 270 : 90);
		}
		int[] way = new int[headings.size()];
		for (int i = 0; i < way.length; i++) {
			way[i] = headings.get(i);
		}
		return way;
	}

	/** Turns the player to the heading with the arrow keys. */
	void face(int heading) throws Exception {
		// Adding 360 before the modulo keeps the turn non-negative; for example, heading 0 from
		// 270 gives 90, a Left press.
		int turn = (heading - state()[8] + 360) % 360;
		if (turn == 0) {
			return;
		}
		press(turn == 90 ? LEFT : turn == 270 ? RIGHT : turn == 180 ? DOWN : 0);
		awaitStill();
	}

	/** Holds Up for one step and waits until the move or turn has ended. */
	void step() throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(UP);
		// Holds Up until state[6] shows motion or the screen leaves 7, for at most 2 s.
		for (long end = System.currentTimeMillis() + 2000; state()[6] == 0 && state()[0] == 7
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		display.keyReleased(UP);
		awaitStill();
		if (state()[0] == 18) {
			// An item stood in the way: take it and step again.
			press(FIRE);
			awaitScreen(7);
			step();
		}
	}

	void awaitStill() throws Exception {
		// Motion is over once state[6] is 0 and the screen is not 8; fails after 10 s, naming the
		// screen.
		for (long end = System.currentTimeMillis() + 10000; state()[6] != 0 || state()[0] == 8; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("still moving on screen " + state()[0]);
			}
		}
	}

	void awaitScreen(int screen) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; state()[0] != screen;) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + state()[0] + " instead of " + screen);
			}
			Thread.sleep(20);
		}
	}
}
