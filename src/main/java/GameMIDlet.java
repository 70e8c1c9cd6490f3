/*
 * Entry point for the MIDP lifecycle. On the first startApp it creates and shows the game canvas,
 * copies the trial-mode and extra-menu settings from the application properties into GameScreen,
 * and starts the canvas on its own thread. The static fields give the rest of the game access to
 * the MIDlet, canvas and display, and destroyApp clears them.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	public static GameMIDlet instance;
	public static GameCanvas canvas;
	public static Display display;
	
	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		display = null;
		notifyDestroyed();
		
		canvas = null;
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void startApp() {
		// Only the first startApp does setup, so resuming after a pause does not create a second
		// canvas.
		if (canvas == null) {
			instance = this;
			
			if (display == null)
				display = Display.getDisplay(this);
			canvas = new GameCanvas(this);
			display.setCurrent(canvas);
			
			GameScreen.trialMode = false;
			// A missing property yields null, and the compareTo call then throws; a missing
			// DemoMode also skips reading GetMore, leaving both defaults in place.
			try {
				if (this.getAppProperty("DemoMode").compareTo("ON") == 0) {
					GameScreen.trialMode = true;
					GameScreen.trialLevelLimit = Integer.parseInt(instance.getAppProperty("DemoLevel"));
				}
				
				GameScreen.getMoreEnabled = false;
				if (this.getAppProperty("GetMore").compareTo("ON") == 0) {
					GameScreen.getMoreEnabled = true;
					GameScreen.getMoreMenuText = instance.getAppProperty("GetMoreMenuItem");
				}
			} catch (Exception e) {
				// couldn't read the jad, just use the defaults
			}
			
			// The thread starts last, so the GameScreen settings are already set when the canvas
			// begins running.
			new Thread(canvas).start();
		}
	}

}
