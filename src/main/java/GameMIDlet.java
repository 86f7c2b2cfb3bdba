/*
 * Entry point for the application: on its first start it creates the game canvas, shows it and
 * runs its loop on a new thread; destroying it clears the canvas's running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	GameScreen game = null;

	protected final void destroyApp(boolean unconditional) {
		if (game != null) game.running = false;
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	protected final void pauseApp() {
	}

	protected final void startApp() {
		try {
			// Only creates the game when nothing is on screen yet, so resuming after a pause keeps
			// the running canvas.
			if (Display.getDisplay(this).getCurrent() == null) {
				game = new GameScreen(this);
				Display.getDisplay(this).setCurrent(game);
				(new Thread(game)).start();
			}

		} catch (Exception exception) {
			quit();
		}
	}
}
