import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game from its JAD in the headless emulator and presses its keys, as a player does. */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final Object game;

	Phone() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "relaxed", "target/game.jad" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		for (long end = System.currentTimeMillis() + 20000; !midlet.getClass().getName().equals("CMain"); midlet = MIDletBridge
				.getCurrentMIDlet()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game did not start");
			}
			Thread.sleep(20);
		}
		game = midlet.getClass().getField("game").get(midlet);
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

	void press(int key) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(200);
		display.keyReleased(key);
		Thread.sleep(100);
	}

	void awaitScreen(int screen) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; state()[0] != screen;) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + state()[0] + " instead of " + screen);
			}
			Thread.sleep(20);
		}
	}
}
