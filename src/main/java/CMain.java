/*
 * MIDlet entry point: the constructor builds the GameCanvas, the first startApp shows it and runs
 * it on a new thread, and quit ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CMain extends MIDlet {

	public CMain() {
		display = Display.getDisplay(this);
		game = new GameCanvas(this);
	}

	public final void startApp() {
		// Only show the canvas and start its thread on the first start
		if(firstStart) {
			display.setCurrent(game);
			new Thread(game).start(); 
			firstStart = false;
		}
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional) {}

	public final void quit() {
		System.out.println("destroy");
		destroyApp(false);
		// Tells the platform the MIDlet has ended.
		notifyDestroyed();
	}
	
	public boolean firstStart = true;
	public GameCanvas game;
	public Display display;
}
