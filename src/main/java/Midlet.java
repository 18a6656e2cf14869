/*
 * Runs the game as a MIDlet: the constructor records the instance and display, and startApp shows
 * the canvas and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	public static Midlet instance;
	public static MainGameCanvas gameScreen;
	public static Display display;

	public Midlet() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public void startApp() {
		// On a resume after pauseApp, the existing canvas and thread are kept.
		if (gameScreen == null) {
			gameScreen = new MainGameCanvas();
			display.setCurrent(gameScreen);
			(new Thread(gameScreen)).start();
		}
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
		gameScreen = null;
	}
}
