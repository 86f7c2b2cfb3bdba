/*
 * Drives the main menu, options, help, about and pause screens of the running MIDlet with key
 * presses, and calls drawText and RecordBuffer directly. The navigating tests share one MIDlet and
 * each ends in the main menu, state 2, so open can find Play again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest {
	static GameScreen game;

	@BeforeClass
	public static void start() {
		game = Phone.menu();
	}

	static String label() {
		return game.mainMenu.current.label;
	}

	/**
	 * Climbs with 2 to Play, then moves down downs entries and enters with 5: 0 is Play, 1
	 * options, 2 help and 3 about.
	 */
	static void open(int downs) {
		while (!label().equals("Play")) Phone.press(50);
		for (int i = 0; i < downs; i++) Phone.press(56);
		Phone.press(53);
	}

	static void until(final int state, final int scrollY, final boolean above) {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.state == state && (above ? game.scrollY > scrollY : game.scrollY < scrollY);
			}
		});
	}

	@Test
	public void mainMenuWrapsEntersSubMenusAndGoesBack() {
		while (!label().equals("Play")) Phone.press(56);
		Phone.press(50);
		assertEquals("Exit", label());
		Phone.press(56);
		open(0);
		assertEquals("Continue", label());
		// Play's submenu opens on Continue, greyed with kind -2, and 5 on it does nothing.
		assertEquals(-2, game.mainMenu.current.kind);
		Phone.press(53);
		assertEquals("Continue", label());
		Phone.press(56);
		assertEquals("New game", label());
		Phone.press(56);
		Phone.press(53);
		assertEquals("Play", label());
	}

	@Test
	public void optionsAreSavedAtOnceAndReadBackOnANewStart() {
		RecordBuffer store = new RecordBuffer("Riddick");
		assertEquals(1, store.openForRead());
		// Bytes 0 and 1 of the record are sound and difficulty, both 1 at first.
		assertEquals(1, store.readByte());
		assertEquals(1, store.readByte());
		store.flush();

		open(1);
		assertEquals("Sound on", label());
		Phone.press(53);
		assertEquals("Sound off", label());
		Phone.press(56);
		assertEquals("Normal", label());
		Phone.press(53);
		// Each press adds 1 to difficulty modulo 3: Normal 1, Hard 2, Easy 0, then Normal 1 and
		// Hard 2, and the value is saved at once.
		Phone.press(53);
		assertEquals("Easy", label());
		Phone.press(53);
		Phone.press(53);
		assertEquals("Hard", label());
		store.openForRead();
		assertEquals(0, store.readByte());
		assertEquals(2, store.readByte());
		store.flush();

		GameScreen restarted = new GameScreen(Phone.midlet);
		assertEquals(0, restarted.soundMode);
		assertEquals(2, restarted.difficulty);
		MenuNode options = (MenuNode) restarted.mainMenu.root.children.elementAt(1);
		assertEquals("Sound off", ((MenuNode) options.children.elementAt(0)).label);
		assertEquals("Hard", ((MenuNode) options.children.elementAt(1)).label);
		Phone.press(56);
		Phone.press(53);
	}

	@Test
	public void helpShowsTheKeysAndScrollsWhileHeld() {
		open(2);
		assertEquals(4, game.state);
		assertTrue(game.helpText.indexOf("1: jump") >= 0 && game.helpText.indexOf("*: rest") >= 0
				&& game.helpText.indexOf("3: next") >= 0 && game.helpText.indexOf('$') < 0);
		game.keyPressed(56);
		until(4, -20, false);
		// Help scrolls only while a key is held: scrollY stays put for 300 ms after release.
		game.keyReleased(56);
		int stopped = game.scrollY;
		Phone.sleep(300);
		assertEquals(stopped, game.scrollY);
		game.keyPressed(50);
		until(4, 2, true);
		game.keyReleased(50);
		game.keyPressed(56);
		// With 8 still held past -30, scrollY later rises above 0 again.
		until(4, -30, false);
		until(4, 0, true);
		game.keyReleased(56);
		Phone.press(53);
		assertEquals(2, game.state);
	}

	@Test
	public void aboutScrollsTheCreditsByThemselvesAndStartsOver() {
		open(3);
		assertEquals(5, game.state);
		assertEquals("1.0.0", Phone.midlet.getAppProperty("MIDlet-Version"));
		// About scrolls by itself, with scrollY falling. Put at -60, it later rises above 138,
		// which starts the credits over.
		until(5, 130, false);
		game.scrollY = -60;
		until(5, 138, true);
		Phone.press(53);
		assertEquals(2, game.state);
	}

	@Test
	public void pauseFreezesTheGameThenResumesOrLeavesForTheMenu() {
		open(0);
		Phone.press(56);
		Phone.press(53);
		assertEquals(0, game.state);
		Phone.press(-1);
		assertEquals(1, game.state);
		long frame = game.gameWorld.frameCounter;
		Phone.sleep(300);
		assertEquals(frame, game.gameWorld.frameCounter);
		Phone.press(53);
		assertEquals(0, game.state);
		assertFalse(game.gameWorld.leftPressed || game.gameWorld.rightPressed);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.gameWorld.frameCounter > 300;
			}
		});

		// Losing the screen pauses like key -1. From there 8 and 5 leave for the menu, with
		// storedState at -1.
		game.hideNotify();
		assertEquals(1, game.state);
		Phone.press(56);
		Phone.press(53);
		assertEquals(2, game.state);
		assertEquals(-1, game.gameWorld.storedState);
		assertEquals("Play", label());
	}

	@Test
	public void drawTextBreaksLinesCentresAndReportsWhatIsOutsideTheClip() {
		Graphics g = Image.createImage(132, 176).getGraphics();
		g.setFont(game.font);
		assertFalse(game.drawText(g, "", 66, 10, 17, false));
		assertTrue(game.drawText(g, "a^bb^ccc", 66, 10, 17, true));
		assertEquals(3, game.textLines[0]);
		// textLines holds the line count, then a start and an exclusive end per line: a is 0 to 1,
		// bb 2 to 4 and ccc 5 to 8, with each '^' skipped.
		assertEquals("0 1 2 4 5 8", game.textLines[1] + " " + game.textLines[2] + " " + game.textLines[3]
				+ " " + game.textLines[4] + " " + game.textLines[5] + " " + game.textLines[6]);
		int h = game.font.getHeight();
		g.setClip(0, 50, 132, 1);
		// Anchors are MIDP Graphics flags: 17 is HCENTER|TOP, 2 is VCENTER and 32 is BOTTOM. With
		// three lines of height h, a top at 52 + 1.5h misses clip row 50, while a centre at 50 +
		// 1.5h or a bottom at 50 + 3h puts the top on it.
		assertFalse(game.drawText(g, "a^bb^ccc", 66, 52 + 3 * h / 2, 17, false));
		assertTrue(game.drawText(g, "a^bb^ccc", 66, 50 + 3 * h / 2, 1 | 2, false));
		assertTrue(game.drawText(g, "a^bb^ccc", 66, 50 + 3 * h, 1 | 32, false));
		assertFalse(game.drawText(g, "a^bb^ccc", 66, 52 + 3 * h, 1 | 32, false));
	}

	@Test
	public void recordBufferRoundTripsAndStaysInsideItsBuffer() {
		RecordBuffer buffer = new RecordBuffer("rules");
		assertEquals(0, buffer.openForWrite());
		for (int i = 0; i < 130; i++) buffer.writeByte((byte) i);
		assertTrue(buffer.flush());
		buffer = new RecordBuffer("rules");
		assertEquals(1, buffer.openForRead());
		// 130 bytes are written, but only the first 128 read back, and the next read gives 0.
		for (int i = 0; i < 128; i++) assertEquals((byte) i, buffer.readByte());
		assertEquals(0, buffer.readByte());
		buffer.flush();
	}
}
