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
		// Started once per JVM; later calls return the same screen.
		if (game == null) {
			// With the system class loader the MIDlet's classes are the tests' own, so the cast
			// below and shared statics such as TileMap.tilesetId work.
			Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet",
					"--propertiesjad", "target/Riddick.jad"});
			// The screen is created on the emulator's own thread, so this polls until it exists.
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
		// 150 ms between presses lets each splash screen change state before the next 5.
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

	/** From the main menu, Play, New game; returns the title shown while level 1 loads. */
	static String newGame() {
		// Up at most six times to reach Play.
		for (int i = 0; !game.mainMenu.current.label.equals("Play"); i++) {
			if (i > 5) throw new AssertionError("not in the main menu");
			press(50);
		}
		press(53);
		press(56);
		final String[] title = new String[1];
		// The last 5 is pressed on its own thread so this one can read the title while the level
		// loads.
		Thread loading = new Thread() {
			public void run() {
				press(53);
			}
		};
		loading.start();
		waitFor(new Condition() {
			public boolean holds() {
				if (game.gameWorld.loading && game.loadState != 0) title[0] = game.strings[game.gameWorld.stage + 36];
				// Done once no state is stored and more than 200 frames have run.
				return game.gameWorld.storedState == 0 && game.gameWorld.frameCounter > 200;
			}
		});
		return title[0];
	}

	/** Leaves a game for the main menu through the pause menu. */
	static void leave() {
		waitFor(new Condition() {
			public boolean holds() {
				return game.state != 0 || game.gameWorld.playerActive;
			}
		});
		// -1 pauses; 8 then 5 picks the leave entry.
		if (game.state == 0) press(-1);
		if (game.state == 1) {
			press(56);
			press(53);
		}
		waitFor(new Condition() {
			public boolean holds() {
				return game.state == 2;
			}
		});
	}

	/** Puts the player, standing and no longer blinking, on a tile. */
	static Mover place(int x, int y, int direction) {
		GameLogic world = game.gameWorld;
		final Mover player = world.playerMover;
		// Target, start and respawn are all set so the player neither walks back nor respawns
		// elsewhere; repeated until the facing sticks.
		do {
			player.targetPos.posX = player.startPos.posX = world.respawnX = x << 16;
			player.targetPos.posY = player.startPos.posY = world.respawnY = y << 16;
			player.actPos.posX = x << 16;
			player.actPos.posY = y << 16;
			player.newDirection = direction;
			player.newState = 0;
			world.blinkTimer = 0;
			world.onHazard = false;
			sleep(150);
			waitFor(new Condition() {
				public boolean holds() {
					return player.isIdle;
				}
			});
		} while (player.newDirection != direction);
		return player;
	}

	/** Presses a key in a game and waits until the player stands still again. */
	static void step(int key) {
		press(key);
		sleep(150);
		final Mover player = game.gameWorld.playerMover;
		waitFor(new Condition() {
			public boolean holds() {
				return player.isIdle && (player.newState == 0 || player.newState == 2 || player.newState == 8);
			}
		});
	}

	static void press(int key) {
		// Press and release arrive together; holding a key needs keyPressed and keyReleased called
		// directly.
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
		// Fails after 20 s, polling every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			sleep(20);
		}
	}
}
