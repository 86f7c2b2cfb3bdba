/*
 * Plays level 1 of the running MIDlet through its own key handlers. Each test calls Phone.newGame
 * from the main menu, puts the player on tiles with Phone.place, presses keys and waits on the
 * world's fields. The MIDlet starts once per class, and Phone.leave after every test returns to
 * the main menu so the next newGame finds Play. Positions are 16.16 fixed point, so x << 16 is
 * tile x.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
	/**
	 * Set once in start and reused by every test, because the MIDlet is started only once per JVM.
	 */
	static GameScreen game;
	static GameLogic world;

	@BeforeClass
	public static void start() {
		game = Phone.menu();
		world = game.gameWorld;
	}

	@After
	public void leave() {
		Phone.leave();
	}

	static Mover player() {
		return world.playerMover;
	}

	/**
	 * Drops the 16 fraction bits and compares "x,y" strings, so a failure shows both tile
	 * coordinates.
	 */
	static void at(int x, int y) {
		assertEquals(x + "," + y, (player().actPos.posX >> 16) + "," + (player().actPos.posY >> 16));
	}

	/**
	 * Returns the data row of the tile type in that cell; its bytes 4 and 5 change when doors and
	 * stations are used.
	 */
	static byte[] tile(int x, int y) {
		return world.gameMap.tileData[world.gameMap.tileAt(x, y)];
	}

	/**
	 * Matches on the spawn position, not the current one, so a wandering enemy is still found
	 * after it moves.
	 */
	static Mover enemyAt(int x, int y) {
		for (int i = 0; i < world.enemies.length; i++)
			if (world.enemies[i].startPos.posX == x << 16 && world.enemies[i].startPos.posY == y << 16) return world.enemies[i];
		throw new AssertionError("no enemy at " + x + "," + y);
	}

	static boolean shotBy(Mover shooter) {
		for (int i = 0; i < world.projectileList.size(); i++)
			if (((Mover) world.projectileList.elementAt(i)).parent == shooter) return true;
		return false;
	}

	static void waitFor(Phone.Condition condition) {
		Phone.waitFor(condition);
	}

	/**
	 * Paints one frame into a 132 by 176 image and returns one pixel as 0xRRGGBB, with alpha
	 * masked off.
	 */
	static int hud(int x, int y) {
		Image screen = Image.createImage(132, 176);
		world.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void newGameLoadsLevelOneWithThePlayerOnTheSpawnAndTheHud() {
		assertEquals("Level 1^Cell block", Phone.newGame());
		at(world.gameMap.tileData[world.gameMap.startTile][0], world.gameMap.tileData[world.gameMap.startTile][1]);
		at(4, 4);
		assertEquals(1, player().newDirection);
		assertEquals(3, world.lives);
		assertEquals(0, world.weaponLevel);
		for (int i = 0; i < game.configTable.length; i++) assertArrayEquals(game.configTable[i], world.weaponDamageTable[i]);
		// Key -1 pauses, so the HUD is painted from a frozen world; 5 resumes the game before
		// leave.
		Phone.press(-1);
		assertEquals(0xEC0404, hud(10, 16));
		assertEquals(0xEC0404, hud(2, 7));
		assertNotEquals(0xEC0404, hud(2, 10));
		assertEquals(0x0F7D9F, hud(76, 7));
		int[] icon = new int[1];
		world.weaponIconsImg.getRGB(icon, 0, 1, 2, 2, 1, 1);
		assertEquals(icon[0] & 0xffffff, hud(100, 5));
		Phone.press(53);
	}

	@Test
	public void walkingTurnsFirstThenStepsWhileHeldAndStopsAtWallsDoorsAndStations() {
		Phone.newGame();
		// The first press of 8 only turns the player to direction 4, on the same tile 4,4.
		Phone.step(56);
		at(4, 4);
		assertEquals(4, player().newDirection);
		// Holding the key keeps walking, and the loop watches for walk frame 7 until the player is
		// two tiles down.
		game.keyPressed(56);
		boolean animated = false;
		while (player().actPos.posY < 6 << 16) {
			animated |= player().frameIndex == 7;
			Phone.sleep(20);
		}
		game.keyReleased(56);
		Phone.step(0);
		assertTrue(animated);
		// Releasing mid-step still ends on a whole tile: the fraction bits are 0, at row 6 or
		// beyond.
		assertTrue(player().actPos.posY >= 6 << 16 && (player().actPos.posY & 0xffff) == 0);
		// The camera keeps the player at the screen centre, since 66 and 88 are half of 132 and
		// 176.
		assertEquals(world.playerPixelX - 66, world.screenX);
		assertEquals(world.playerPixelY - 88, world.screenY);
		// Each row holds a tile x and y, a facing direction and the key pressed; the player must
		// stay on that tile.
		int[][] blocked = {{1, 1, 1, 52}, {2, 3, 3, 50}, {4, 7, 4, 56}, {13, 12, 2, 54}};
		for (int i = 0; i < blocked.length; i++) {
			Phone.place(blocked[i][0], blocked[i][1], blocked[i][2]);
			Phone.step(blocked[i][3]);
			at(blocked[i][0], blocked[i][1]);
		}
	}

	@Test
	public void jumpingClearsAPitOrALowWallAndLandingOnABlockedTileIsAFall() {
		Phone.newGame();
		Phone.place(3, 10, 2);
		Phone.press(49);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return player().actPos.posZ > 0;
			}
		});
		Phone.step(0);
		// A jump moves two tiles along the facing, first from 3,10 to 5,10 and then on to 7,10,
		// with no life lost.
		at(5, 10);
		Phone.step(49);
		at(7, 10);
		assertEquals(3, world.lives);
		Phone.place(5, 12, 2);
		Phone.step(49);
		// From 5,12 the landing tile is blocked, so the jump ends in state 8 and costs one of the
		// three lives.
		assertEquals(8, player().newState);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return world.lives == 2;
			}
		});
	}

	@Test
	public void fallingCostsALifeAndThePlayerBlinksBackWhereItStoodSafely() {
		Phone.newGame();
		Phone.place(3, 10, 2);
		// Stepping right off 3,10 falls (state 8). The player is inactive while the life is taken,
		// then returns blinking to 3,10.
		Phone.step(54);
		assertEquals(8, player().newState);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return !world.playerActive && world.lives == 2;
			}
		});
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return world.playerActive && world.blinkTimer > 0;
			}
		});
		Phone.sleep(150);
		at(3, 10);
	}

	@Test
	public void keyCardsOpenTheirDoorsAndAnUnlockedDoorOpensAtOnce() {
		Phone.newGame();
		Phone.place(8, 4, 2);
		Phone.press(53);
		assertEquals("You need the green key card", world.message);
		assertTrue(world.messageTimer > 0);
		Phone.place(2, 9, 4);
		Phone.step(56);
		assertEquals(2, world.collectedKeys);
		// The card's pickup is the one whose insertTime holds the index of tile 2,10, and it is
		// hidden once collected.
		for (int i = 0; i < world.pickups.length; i++)
			if (world.pickups[i].insertTime == world.gameMap.tileAt(2, 10)) assertFalse(world.pickups[i].isVisible);
		assertEquals(0x229900, hud(86, 6));
		Phone.place(8, 4, 2);
		Phone.press(53);
		// With the card, 5 opens the door at 9,4: that tile's byte 5 becomes 0, the tile above
		// gets byte 4 of 2, and the player can walk in.
		assertEquals(0, tile(9, 4)[5]);
		assertEquals(2, tile(9, 3)[4]);
		Phone.step(54);
		at(9, 4);
		Phone.place(4, 7, 4);
		Phone.press(53);
		assertEquals(0, tile(4, 8)[5]);
		assertEquals(0, tile(4, 8)[4]);
	}

	@Test
	public void weaponsArePickedUpCycledFiredAndRunOutOfAmmunition() {
		Phone.newGame();
		Phone.place(5, 4, 2);
		Phone.step(54);
		assertEquals(1, world.weaponDamageTable[1][0]);
		// The weapon at 6,4 gives level 1 and sets byte 0 of its row to 1. The one at 12,4 gives
		// level 2 with 16 in byte 3.
		assertEquals(1, world.weaponLevel);
		Phone.place(11, 4, 2);
		Phone.step(54);
		assertEquals(2, world.weaponLevel);
		assertEquals(16, world.weaponDamageTable[2][3]);
		// Key 3 cycles the weapon level and wraps: 2, then 0, then 1.
		Phone.press(51);
		assertEquals(0, world.weaponLevel);
		Phone.press(51);
		assertEquals(1, world.weaponLevel);
		final Mover guard = enemyAt(7, 11);
		Phone.place(6, 11, 2);
		Phone.press(53);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return guard.lifePower == 90;
			}
		});
		Phone.press(51);
		Phone.place(1, 4, 1);
		Phone.press(53);
		assertTrue(shotBy(player()));
		// A level-2 shot spends one from byte 3, from 16 to 15, and stays in projectileList until
		// it ends.
		assertEquals(15, world.weaponDamageTable[2][3]);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return !shotBy(player());
			}
		});
		Phone.place(5, 11, 2);
		Phone.press(53);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				// From two tiles away, a level-2 shot takes 15 from the guard, from 90 to 75,
				// against the 10 left by a level-1 hit.
				return guard.lifePower == 75;
			}
		});
		world.weaponDamageTable[2][3] = 0;
		Phone.place(1, 4, 1);
		Phone.press(53);
		assertFalse(shotBy(player()));
	}

	@Test
	public void enemiesWanderShootFlinchDieAndComeBack() {
		Phone.newGame();
		final Mover wanderer = enemyAt(12, 2);
		final Mover turret = enemyAt(15, 1);
		final Mover guard = enemyAt(7, 11);
		assertEquals(100, turret.lifePower);
		Phone.place(10, 6, 2);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return wanderer.actPos.posX != 12 << 16 && wanderer.newState == 1;
			}
		});
		assertEquals(2 << 16, wanderer.actPos.posY);
		Phone.place(11, 3, 2);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return shotBy(wanderer) && player().lifePower < 100;
			}
		});
		int dx = player().actPos.posX - wanderer.actPos.posX;
		int dy = player().actPos.posY - wanderer.actPos.posY;
		// A shooting enemy faces the player along the larger axis: 1 or 2 for left or right, 3 or
		// 4 for up or down. For example, dx = -1 tile and dy = +1 tile tie, so the vertical branch
		// gives 4.
		assertEquals(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 1 : 2) : (dy < 0 ? 3 : 4), wanderer.newDirection);
		Phone.place(15, 3, 3);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return shotBy(turret);
			}
		});
		Phone.place(6, 11, 2);
		Phone.press(53);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return guard.newState == 6;
			}
		});
		guard.lifePower = 5;
		Phone.place(6, 11, 2);
		Phone.press(53);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return guard.newState == 7;
			}
		});
		// Clearing insertTime moves the guard on to state 8, hidden. Cleared again at difficulty
		// 0, it reappears below state 7 with 50 life, and difficulty is set back to 1 before the
		// check.
		guard.insertTime = 0;
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return guard.newState == 8 && !guard.isVisible;
			}
		});
		game.difficulty = 0;
		guard.insertTime = 0;
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return guard.newState < 7 && guard.isVisible;
			}
		});
		game.difficulty = 1;
		assertEquals(50, guard.lifePower);
	}

	@Test
	public void restingHealsWithPotionsAndIsSeenFromFurther() {
		Phone.newGame();
		Phone.place(1, 5, 1);
		Phone.press(42);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return world.restTimer < 8000;
			}
		});
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return player().newState == 0;
			}
		});
		player().lifePower = 50;
		Phone.press(42);
		// Resting while hurt gives state 2 with healing on. Within 3 seconds life passes 52 while
		// potions[2] falls below 25.
		assertEquals(2, player().newState);
		assertTrue(world.healing);
		long rested = System.currentTimeMillis();
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return player().lifePower > 52 && world.potions[2] < 25;
			}
		});
		assertTrue(System.currentTimeMillis() - rested < 3000);
		assertEquals(0x0F7D9F, hud(57, 10));
		Phone.press(42);
		assertEquals(0, player().newState);
		final Mover guard = enemyAt(7, 11);
		Phone.place(6, 11, 2);
		Phone.sleep(500);
		// Standing beside the guard for half a second leaves it outside states 3 and 13; resting
		// there brings it into one of them.
		assertTrue(guard.newState != 3 && guard.newState != 13);
		Phone.press(42);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return guard.newState == 3 || guard.newState == 13;
			}
		});
	}

	@Test
	public void stationsHealOrMakeThePlayerInvincibleOnce() {
		Phone.newGame();
		Phone.place(2, 3, 3);
		player().lifePower = 40;
		Phone.press(53);
		// The station above 2,3 adds 50 only once, taking life from 40 to 90, and marks its tile
		// with byte 4 of 8.
		assertEquals(90, player().lifePower);
		assertEquals(8, tile(2, 2)[4]);
		player().lifePower = 40;
		Phone.press(53);
		assertEquals(40, player().lifePower);
		Phone.place(5, 3, 3);
		Phone.press(53);
		assertTrue(world.invincible);
		assertEquals(10, tile(5, 2)[4]);
		final Mover wanderer = enemyAt(12, 2);
		Phone.place(11, 3, 2);
		int x = wanderer.actPos.posX;
		Phone.sleep(500);
		// While the player is invincible, the wanderer neither moves nor shoots for half a second.
		assertEquals(x, wanderer.actPos.posX);
		assertFalse(shotBy(wanderer));
		int left = world.invincibilityTimer;
		Phone.place(5, 3, 3);
		Phone.press(53);
		// Using the spent station again does not reset the invincibility timer, which keeps
		// falling.
		assertTrue(world.invincibilityTimer < left);
	}

	@Test
	public void hazardsCost10LifeEvery750MillisecondsUntilALifeIsLost() {
		Phone.newGame();
		Phone.place(4, 6, 2);
		long start = System.currentTimeMillis();
		Phone.step(54);
		at(5, 6);
		// Stepping onto hazard tile 5,6 sets onHazard. 10 life goes after at least 700 ms, with
		// the player left in state 5.
		assertTrue(world.onHazard);
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return player().lifePower == 90;
			}
		});
		assertTrue(System.currentTimeMillis() - start >= 700);
		assertEquals(5, player().newState);
		// With 10 life, the next hazard hit costs a life, and the player returns to 4,6, the tile
		// where it last stood safely.
		player().lifePower = 10;
		waitFor(new Phone.Condition() {
			public boolean holds() {
				return world.lives == 2 && world.playerActive;
			}
		});
		Phone.sleep(150);
		at(4, 6);
	}
}
