import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in MicroEmulator in this JVM, as the phone does,
 * and presses its keys. Each test class runs in a JVM of its own.
 */
final class Phone {
	static GameMIDlet midlet;
	static GameScreen game;

	interface Condition {
		boolean holds();
	}

	static GameScreen start() {
		if (game == null) {
			Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet",
					"--propertiesjad", "target/Riddick.jad"});
			waitFor(new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
							&& ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).game != null;
				}
			});
			midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
			game = midlet.game;
		}
		return game;
	}

	/** Starts the MIDlet and skips the splash screens to the main menu. */
	static GameScreen menu() {
		start();
		while (game.state == 10 || game.state == 6) {
			press(53);
			sleep(150);
		}
		waitFor(new Condition() {
			public boolean holds() {
				return game.state == 2;
			}
		});
		return game;
	}

	static void press(int key) {
		game.keyPressed(key);
		game.keyReleased(key);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			sleep(20);
		}
	}
}
