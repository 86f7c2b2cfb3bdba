/*
 * Follows one saved run through tests that must run in name order, each starting from the record
 * store and screen the previous one left. Leaving level 1 saves, and Continue resumes at level 2,
 * also on a freshly built GameScreen. Losing the last life clears the save, and leaving level 6
 * shows the ending.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
	static GameScreen game;
	static GameLogic world;

	@BeforeClass
	public static void start() {
		game = Phone.menu();
		world = game.gameWorld;
	}

	/**
	 * Reads the first five bytes of the game's record. Bytes 3 and 4 match the lives and weapon
	 * level that Continue restores, and byte 2 is 0 once a run ends.
	 */
	static byte[] saved() {
		RecordBuffer store = new RecordBuffer("Riddick");
		store.openForRead();
		byte[] bytes = new byte[5];
		for (int i = 0; i < bytes.length; i++) bytes[i] = store.readByte();
		store.flush();
		return bytes;
	}

	static void waitForLevel(final int level) {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// A level counts as ready only once its stage is set and both storedState and
				// loadState are back to 0.
				return world.stage == level && world.storedState == 0 && game.loadState == 0;
			}
		});
	}

	/** From the last text of a run, 5 shows string 42, then the menu with Continue greyed out. */
	static void backToTheMenuWithTheRunCleared() {
		Phone.press(53);
		assertEquals(42, game.stage);
		Phone.press(53);
		assertEquals(2, game.state);
		assertEquals(-2, game.continueItem.kind);
		assertEquals(0, saved()[2]);
	}

	static byte[] exit() {
		return world.gameMap.tileData[world.gameMap.exitTile];
	}

	/** Takes the level's key cards, opens its exit if locked and walks in, from below or from the left. */
	static void finishLevel() {
		// Takes each pickup by stepping right onto it from the tile to its left.
		for (int i = 0; i < world.pickups.length; i++) {
			Phone.place((world.pickups[i].actPos.posX >> 16) - 1, world.pickups[i].actPos.posY >> 16, 2);
			Phone.step(54);
		}
		// The exit is entered from the tile above when that tile is on the map and its byte 5 is
		// 0; otherwise it is entered from the left.
		boolean below = world.gameMap.tileAt(exit()[0], exit()[1] - 1) >= 0 && world.gameMap.tileData[world.gameMap.tileAt(exit()[0], exit()[1] - 1)][5] == 0;
		Phone.place(exit()[0] - (below ? 0 : 1), exit()[1] - (below ? 1 : 0), below ? 4 : 2);
		world.blinkTimer = 127;
		// High nibble 0x70 marks a locked exit that 5 opens first. Level 1's exit loads as 114
		// (0x72) and reads 0x60 once opened.
		if ((exit()[5] & 0xf0) == 0x70) Phone.press(53);
		Phone.press(below ? 56 : 54);
	}

	@Test
	public void aLockedExitNeedsItsKeyAndLeavingSavesAndLoadsTheNextLevel() {
		Phone.newGame();
		Phone.place(5, 4, 2);
		Phone.step(54);
		Phone.place(14, 11, 4);
		world.blinkTimer = 127;
		Phone.press(53);
		assertEquals("You need the green key card", world.message);
		assertEquals(13, exit()[4]);
		Phone.place(2, 9, 4);
		Phone.step(56);
		Phone.place(14, 11, 4);
		world.blinkTimer = 127;
		Phone.press(53);
		assertEquals(12, exit()[4]);
		assertEquals(0x60, exit()[5]);
		Phone.press(56);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return world.loading;
			}
		});
		assertEquals("Level 2^Corridor", game.strings[world.stage + 36]);
		waitForLevel(2);
		assertEquals(2, TileMap.tilesetId);
		assertEquals(1, world.enemies.length);
		// Byte 2 holds 1, the same value the last test writes to continueLevel so that Continue
		// resumes at level 2.
		assertArrayEquals(new byte[] {1, 1, 1, 3, 1}, saved());
		Phone.leave();
	}

	@Test
	public void bContinueResumesTheSavedRunAtTheNextLevelAlsoAfterARestart() {
		assertEquals(51, new GameScreen(Phone.midlet).continueItem.kind);
		// The live values are spoiled before Continue, so the asserts show they come back from the
		// save.
		world.lives = 0;
		world.weaponLevel = 0;
		world.weaponDamageTable[1][0] = 0;
		Phone.press(53);
		assertEquals("Continue", game.mainMenu.current.label);
		Phone.press(53);
		waitForLevel(2);
		assertEquals(3, world.lives);
		assertEquals(1, world.weaponLevel);
		assertEquals(1, world.weaponDamageTable[1][0]);
		Phone.leave();
	}

	@Test
	public void cLosingTheLastLifeEndsTheGameAndClearsTheSavedRun() {
		Phone.press(53);
		Phone.press(53);
		waitForLevel(2);
		world.lives = 1;
		world.playerMover.lifePower = 0;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.state == 8;
			}
		});
		assertEquals("Game over", game.strings[game.stage]);
		backToTheMenuWithTheRunCleared();
	}

	@Test
	public void dLeavingTheLastLevelShowsTheFinishAndClearsTheRun() {
		// Writes a save that resumes at level 2, then plays levels 2 to 6 through to the finish
		// screen.
		game.continueLevel = 1;
		world.lives = 3;
		game.saveGame();
		Phone.press(53);
		Phone.press(53);
		for (int level = 2; level <= 6; level++) {
			waitForLevel(level);
			finishLevel();
		}
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.state == 9;
			}
		});
		assertEquals(11, game.stage);
		Phone.press(53);
		assertEquals(12, game.stage);
		backToTheMenuWithTheRunCleared();
		for (int i = 0; i < game.configTable.length; i++) assertArrayEquals(game.configTable[i], world.weaponDamageTable[i]);
	}
}
