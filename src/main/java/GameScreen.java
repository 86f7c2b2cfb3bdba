/*
 * Runs the whole game on one canvas with a loop of about 100 ms per frame: run calls update,
 * repaints and waits until paint sets frameReady, then sleeps for the rest of the frame. The byte
 * state picks what update, paint and the key handlers do. State 0 hands work to GameLogic, 1 is
 * the pause menu, 2 the main menu, 4 help, 5 credits, 6 and 7 the sliding title and 10 the splash
 * sequence. While loadScreen runs, loadState is nonzero, which blocks keys and update and makes
 * paint draw a loading view. Settings and progress persist through RecordBuffer, read by loadGame
 * and written by saveGame in the same fixed byte order.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Canvas implements Runnable {
	long lastTime;
	long currentTime;
	/**
	 * Default rows that are copied into gameWorld.weaponDamageTable when no save exists and on a
	 * new game; the copy needs that table to have at least as many rows, each at least this long.
	 */
	final byte[][] configTable = {
			{1, 5, -1, -1, 0},
			{0, 10, -1, -1, 0},
			{0, 15, 16, 16, 4},
			{0, 20, 5, 5, 6},
			{0, 25, 5, 5, 8}};
	/**
	 * Holds the screen id while loadScreen is running, and 0 otherwise.
	 */
	byte loadState;
	/**
	 * Cleared by run before each repaint and set by paint; run spins until it is set again.
	 */
	byte frameReady;
	public Font font;
	Menu mainMenu;
	Menu optionsMenu;
	SoundPlayer sound;
	Image[] enemyImages;
	Image[] tilesetImages;
	int[] textLines;
	String[] strings;
	public boolean scrollDown;
	public boolean scrollUp;
	boolean running;
	byte difficulty;
	byte stage;
	byte continueLevel;
	byte state;
	byte soundMode;
	RecordBuffer recordStore;
	GameLogic gameWorld;
	int selection;
	/**
	 * Horizontal centre of the title image; it starts at the screen centre, 66, and slides left to
	 * 24 in state 7.
	 */
	int offsetX;
	int textColor;
	int scrollY;
	/**
	 * Splash countdown in milliseconds, reduced by 100 on each tick, so 1500 lasts 15 ticks.
	 */
	int timer;
	Image finishImage;
	Image currentImage;
	Image overlayImage;
	Image backImage;
	MenuNode continueItem;
	long tickCounter;
	int textWidth;
	String cachedText;
	String helpText;
	String creditsText;
	private GameMIDlet midlet;
	public Random random;

	GameScreen(GameMIDlet midlet) {
		super();
		loadState = 0;
		frameReady = 1;
		scrollUp = false;
		scrollDown = false;
		difficulty = 1;
		textColor = 0x00F7D9A5;
		offsetX = 66;
		enemyImages = new Image[3];
		tilesetImages = new Image[3];
		tickCounter = 0L;
		timer = 1500;
		// Slot 0 holds the line count and the following slots hold start and end pairs, so 255
		// ints fit 127 lines.
		textLines = new int[255];
		scrollY = 0;
		textWidth = 132;
		strings = new String[0];
		continueItem = new MenuNode();
		selection = 0;
		soundMode = 1;
		continueLevel = 0;
		// State 10 with stage 2 begins the splash sequence on the first splash image.
		state = 10;
		stage = 2;

		setFullScreenMode(true);

		this.midlet = midlet;
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		gameWorld = new GameLogic(this);
		recordStore = new RecordBuffer("Riddick");
		// Runs before the strings are read, and needs gameWorld to exist because it writes lives
		// and the weapon table.
		loadGame();
		
		readStrings(new DataInputStream(getClass().getResourceAsStream("/str")));

		// Parts that contain '^' are split into lines by drawText.
		creditsText = strings[27] + strings[28] + strings[29] + strings[30];
		helpText = strings[31] + strings[32] + strings[33] + strings[34];
		// replace the key placeholders in the help text
		int index = helpText.indexOf("$JMP$");
		// Each replacement swaps a 5-character marker for one key character; the marker has to be
		// present, because a result of -1 from indexOf makes substring throw.
		helpText = helpText.substring(0, index) + '1' + helpText.substring(index + 5);
		index = helpText.indexOf("$CRO$");
		helpText = helpText.substring(0, index) + '*' + helpText.substring(index + 5);
		index = helpText.indexOf("$AC2$");
		helpText = helpText.substring(0, index) + '3' + helpText.substring(index + 5);
		// The number given with each child is the value that navigate(2) returns on selection,
		// matched in keyPressed: 10 help, 11 credits, 50 new game, 51 continue, 100 sound, 120
		// difficulty, 2 quit.
		mainMenu = new Menu(this);
		MenuNode item = mainMenu.root;
		item.label = "";
		item.addChild(1, strings[14]);
		item.addChild(1, strings[17]);
		item.addChild(10, strings[18]);
		item.addChild(11, strings[19]);
		item.addChild(1, strings[20]);
		mainMenu.current = (MenuNode) item.children.elementAt(0);

		item = (MenuNode) item.children.elementAt(1);
		// Labels come from strings 21 or 22 according to soundMode, and from strings 0 to 2
		// according to difficulty; keyPressed rewrites them the same way.
		item.addChild(100, strings[21 + soundMode]);
		item.addChild(120, strings[difficulty]);
		item.addChild(-1, strings[13]);
		item = (MenuNode) mainMenu.root.children.elementAt(0);
		item.addChild(-2, strings[16]);
		// Kept so that saveGame can switch it between 51, which continues a game, and -2,
		// depending on continueLevel.
		continueItem = (MenuNode) item.children.elementAt(0);

		if (continueLevel != 0) continueItem.kind = 51;
		item.addChild(50, strings[15]);
		item.addChild(-1, strings[13]);
		item = (MenuNode) mainMenu.root.children.elementAt(4);
		item.addChild(2, strings[24]);
		item.addChild(-1, strings[25]);

		optionsMenu = new Menu(this);
		item = optionsMenu.root;
		item.label = strings[26];
		item.addChild(20, strings[43]);
		item.addChild(21, strings[13]);
		optionsMenu.current = (MenuNode) item.children.elementAt(0);

		font = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);

		loadScreen(stage);

		running = true;
	}

	/**
	 * Sets loadState first so that the requested repaint shows the loading view and run skips
	 * update until loadState goes back to 0.
	 */
	public final void loadScreen(int screen) {
		loadState = (byte) screen;
		repaint();
		try {
			switch (screen) {

			case 2:
				currentImage = Image.createImage("/uv");
				break;

			case 3:
				currentImage = Image.createImage("/sc");
				break;

			case 5:
				try {
					backImage = Image.createImage("/m1");
					overlayImage = Image.createImage("/m2");
					gameWorld.playerImg = Image.createImage("/rid");
					gameWorld.playerGlowImg = Image.createImage("/rid_glow");
					gameWorld.hudImg = Image.createImage("/hud");
					gameWorld.statusIconsImg = Image.createImage("/h_icons");
					gameWorld.invincibleIconImg = Image.createImage("/h_rid");
					gameWorld.weaponIconsImg = Image.createImage("/h_wp");
					gameWorld.keyIconsImg = Image.createImage("/kc");
					gameWorld.weaponSpritesImg = Image.createImage("/wp");
					gameWorld.hazardImg = Image.createImage("/traps");
					finishImage = Image.createImage("/fin");
					enemyImages[0] = Image.createImage("/es1");
					enemyImages[1] = Image.createImage("/es2");
					enemyImages[2] = Image.createImage("/es3");
					tilesetImages[0] = Image.createImage("/ts1");
					tilesetImages[1] = Image.createImage("/ts2");
					tilesetImages[2] = Image.createImage("/ts3");
				} catch (Exception e) {
				}

				// Track 0 is "music" and track 1 is "hit"; playTrack and stopTrack depend on this
				// order, and need this case to have run before them.
				sound = new SoundPlayer(true);

				sound.addTrack("music", "audio/midi");
				sound.addTrack("hit", "audio/midi");
				break;

			case 4:
				currentImage = Image.createImage("/pb");
				break;
			case 0:
				// Reuses backImage, so case 5 must have loaded it already.
				currentImage = backImage;
				break;
			default:
				break;
			}
		} catch (Exception exception) {
		}
		loadState = 0;
	}

	/**
	 * The record layout is soundMode, difficulty, continueLevel, lives, weaponLevel, then every
	 * weaponDamageTable entry row by row; saveGame writes the same order, so the two must change
	 * together.
	 */
	public final void loadGame() {
		if (recordStore.openForRead() > 0) {
			soundMode = recordStore.readByte();
			difficulty = recordStore.readByte();
			continueLevel = recordStore.readByte();
			gameWorld.lives = recordStore.readByte();
			gameWorld.weaponLevel = recordStore.readByte();
			for (int levelIndex = 0; levelIndex < gameWorld.weaponDamageTable.length; levelIndex++)
				for (int statIndex = 0; statIndex < gameWorld.weaponDamageTable[levelIndex].length; statIndex++)
					gameWorld.weaponDamageTable[levelIndex][statIndex] =
						recordStore.readByte();
			recordStore.flush();
		} else {
			recordStore.flush();
			soundMode = 1;
			difficulty = 1;
			continueLevel = 0;
			gameWorld.lives = 3;
			gameWorld.weaponLevel = 0;
			for (byte levelIndex = 0; levelIndex < configTable.length; levelIndex++)
				System.arraycopy(configTable[levelIndex], 0,
						gameWorld.weaponDamageTable[levelIndex], 0,
						configTable[levelIndex].length);

			// Writes the defaults at once, so the next launch reads a record.
			saveGame();
		}
	}

	/**
	 * Called once per frame by run, and only while nothing is loading.
	 */
	public final void update() {
		if (state == 0) gameWorld.run();

		// The else binds to the inner if: from 66, 14 steps of 3 reach 24, and the next tick
		// switches to the main menu.
		if (state == 7) if (offsetX > 24) offsetX -= 3;
		else state = 2;

		// The else again binds to the inner if. Example: stage 2 expires, loads the gameplay
		// assets (screen 5), then screen 3; stage 3 loads 4; stage 4 loads the back image and
		// moves to state 6, whose expiry starts the slide in state 7.
		if (state == 10 || state == 6) if (timer > 0) timer -= 100;
		else {
			if (stage == 2) loadScreen(5);

			timer = 1500;
			if (state == 10) {
				if (stage == 4) {
					loadScreen(0);
					state = 6;
					playTrack(11);
				} else loadScreen(++stage);
			} else if (state == 6) state = 7;
		}

		// Help scrolls 9 pixels per tick and is clamped at the top here; paint resets it when the
		// text has scrolled fully out of view.
		if (state == 4) {
			if (scrollDown) scrollY -= 9;
			if (scrollUp) scrollY += 9;

			if (scrollY > 3) scrollY = 3;
		}

		tickCounter += 100L;
	}

	public final void saveGame() {
		recordStore.openForWrite();
		recordStore.writeByte(soundMode);
		recordStore.writeByte(difficulty);
		recordStore.writeByte(continueLevel);
		recordStore.writeByte(gameWorld.lives);
		recordStore.writeByte(gameWorld.weaponLevel);
		for (int levelIndex = 0; levelIndex < gameWorld.weaponDamageTable.length; levelIndex++)
			for (int statIndex = 0; statIndex < gameWorld.weaponDamageTable[levelIndex].length; statIndex++)
				recordStore.writeByte(gameWorld.weaponDamageTable[levelIndex][statIndex]);

		recordStore.flush();

		if (continueLevel != 0) continueItem.kind = 51;
		else continueItem.kind = -2;
	}

	public final void resetProgress() {
		continueLevel = 0;
		saveGame();
	}

	/**
	 * Line bounds are cached against the identity of the string, so drawing the same String each
	 * frame skips splitting and measuring it again.
	 */
	public final boolean drawText(Graphics graphics, String text, int x, int y,
			int flags, boolean drawBackground) {
		boolean drawn = false;
		if (text == null || text == "") return false;
		if (cachedText != text) {
			textWidth = 0;
			textLines[0] = 1;
			int start = 0;

			int end;
			// Example with "ab^c": the pairs (0,2) and (3,4) are stored and the counter goes from
			// 1 to 5, giving (5-1)>>1 = 2 lines. A trailing '^' adds an empty last line.
			if ((end = text.indexOf('^', 0)) < 0) end = text.length();

			while (start <= end) {
				textLines[textLines[0]++] = start;
				textLines[textLines[0]++] = end;
				textWidth = Math.max(textWidth, graphics.getFont().stringWidth(text
						.substring(start, end)));
				start = end + 1;
				if ((end = text.indexOf('^', start)) < 0) end = text
						.length();
			}

			textLines[0] = textLines[0] - 1 >> 1;

			cachedText = text;
		}
		// Each line is drawn anchored at TOP, so bottom and centre anchors become an upward shift
		// of y; MIDP text drawing also does not accept VCENTER.
		if ((flags & Graphics.BOTTOM) == Graphics.BOTTOM) {
			y -= textLines[0] * font.getHeight();
			flags &= ~Graphics.BOTTOM;
		} else if ((flags & Graphics.VCENTER) == Graphics.VCENTER) {
			y -= (textLines[0] * font.getHeight()) >> 1;
			flags &= ~Graphics.VCENTER;
		}
		flags |= Graphics.TOP;
		if (drawBackground) {
			int saveColor = graphics.getColor();
			// Draw background
			int bgLeft = x;
			if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
				bgLeft = x - (textWidth >> 1);
			}
			graphics.setColor(0);
			graphics.fillRect(bgLeft - 3, y - 3, textWidth + 4, textLines[0]
					* font.getHeight() + 4);
			graphics.setColor(0x89A5AA);
			graphics.drawRect(bgLeft - 3, y - 3, textWidth + 4, textLines[0]
					* font.getHeight() + 4);
			graphics.setColor(saveColor);
		}
		// Lines outside the clip are skipped; the method returns true only if some line fell
		// inside it, which paint uses to tell that scrolled text has left the view.
		for (int line = 0; line < textLines[0]; line++) {
			if (y < graphics.getClipY() - font.getHeight() || y > graphics.getClipY()
					+ graphics.getClipHeight()) {
			} else {
				graphics.drawString(cachedText.substring(
						textLines[(line << 1) + 1], textLines[(line << 1) + 2]),
						x, y, flags);
				drawn = true;
			}
			y += font.getHeight();
		}
		return drawn;
	}

	/**
	 * When the canvas is hidden during play, the game switches to the pause menu with its first
	 * item selected.
	 */
	public final void hideNotify() {
		if (state == 0) {
			state = 1;
			gameWorld.storedState = 1;
			optionsMenu.current = (MenuNode) optionsMenu.root.children
					.elementAt(0);
		}
	}

	public final void keyPressed(int keyCode) {
		if (loadState != 0) {
			return;
		}
		// Setting the timer to zero makes the next update move on to the next splash step.
		if (state == 10) {
			timer = 0;
			return;
		}
		if (state == 6) {
			state = 7;
			return;
		}
		if (state == 0) {
			gameWorld.keyPressed(keyCode);
			return;
		}
		switch (keyCode) {
		case -62:
		case Canvas.KEY_NUM6:
			return;
		case -61:
		case Canvas.KEY_NUM4:
			return;
		case -60:
		case Canvas.KEY_NUM8:
			if (state == 1) {
				optionsMenu.navigate(0);
				break;
			}
			if (state == 2) {
				mainMenu.navigate(0);
				break;
			}
			if (state == 4) {
				scrollDown = true;
				break;
			}
			break;
		case -59:
		case Canvas.KEY_NUM2:
			if (state == 1) {
				optionsMenu.navigate(1);
				break;
			}
			if (state == 2) {
				mainMenu.navigate(1);
				break;
			}
			if (state == 4) {
				scrollUp = true;
				break;
			}
			break;
		case -26:
		case -4:
		case -1:
		case Canvas.KEY_NUM5:
			// On the text screens, stage 42 returns to the menu, stage 11 moves on to 12, and any
			// other stage jumps to 42.
			if (state == 8 || state == 9) {
				if (stage == 42) {
					state = 2;
					playTrack(11);
					break;
				}
				if (stage == 11) stage++;
				else stage = 42;
				break;
			}
			if (state == 4 || state == 5) {
				state = 2;
				break;
			}
			// Reset so that states other than 1 and 2 fall through to the default case.
			selection = 0;
			if (state == 2) selection = mainMenu.navigate(2);
			if (state == 1) selection = optionsMenu.navigate(2);
			switch (selection) {
			case 2:
				stopTrack(11);
				midlet.quit();
				break;
			case 50:
			case 51:
				stopTrack(11);
				state = 0;
				// A new game starts at level 0 with 3 lives at difficulty 0 or 1 and 1 life at 2,
				// using default weapons; continue reloads the saved record and resumes at
				// continueLevel.
				if (selection != 51) {
					gameWorld.startGame((byte) 0);
					if (difficulty < 2) gameWorld.lives = 3;
					else gameWorld.lives = 1;
					gameWorld.weaponLevel = 0;
					for (byte j = 0; j < configTable.length; j++) System
					.arraycopy(configTable[j], 0,
							gameWorld.weaponDamageTable[j], 0, configTable[j].length);
				} else {
					loadGame();
					gameWorld.startGame(continueLevel);
				}
				// Computed after either branch, so it uses the weapon level and table that were
				// just set.
				gameWorld.weaponAmmoScale = FixedMath.div(27,
						gameWorld.weaponDamageTable[gameWorld.weaponLevel][2]);
				mainMenu.current = mainMenu.current.parent;
				break;

			case 20:
				// Clears held directions so keys pressed before the pause do not stay active.
				gameWorld.rightPressed = gameWorld.leftPressed = gameWorld.downPressed = gameWorld.upPressed = false;
				gameWorld.storedState = 0;
				state = 0;
				break;
			case 21:
				gameWorld.resetGame();
				state = 2;
				playTrack(11);
				break;
			case 10:
				state = 4;
				scrollY = 3;
				break;
			case 11:
				state = 5;
				scrollY = 138;
				break;
			case 100:
				// Toggles between 0 and 1, and music starts or stops to match.
				soundMode++;
				if (soundMode > 1) soundMode = 0;
				mainMenu.current.label = strings[21 + soundMode];
				saveGame();
				if (soundMode > 0) playTrack(11);
				else stopTrack(11);
				break;
			case 120:
				difficulty++;
				if (difficulty > 2) {
					difficulty = 0;
				}
				mainMenu.current.label = strings[difficulty];
				saveGame();
				break;

			default:
				break;
			}
			break;
		// Any other key leaves help, but not credits.
		default:
			if (state == 4) {
				state = 2;
			}
			break;
		}
	}

	public final void keyReleased(int keyCode) {
		if (state == 0) {
			gameWorld.keyReleased(keyCode);
			return;
		}
		switch (keyCode) {
		case -60:
		case Canvas.KEY_NUM8:
			scrollDown = false;
			break;
		case -59:
		case Canvas.KEY_NUM2:
			scrollUp = false;
			break;
		}
	}

	/**
	 * The format is a count, the highest id (used only to grow the array to id+1), then that many
	 * pairs of an int id and a UTF string. On an error the strings read so far are kept.
	 */
	public final void readStrings(DataInputStream stream) {
		try {
			int stringId;
			int stringCount = stream.readInt();
			if ((stringId = stream.readInt()) > strings.length - 1) {
				String[] tempStrings = strings;
				strings = new String[stringId + 1];
				System.arraycopy(tempStrings, 0, strings, 0, tempStrings.length);
			}
			for (int i = 0; i < stringCount; i++) {
				stringId = stream.readInt();
				strings[stringId] = stream.readUTF();
			}

			stream.close();
		} catch (Exception exception) {
		}
	}

	public final void paint(Graphics graphic) {
		graphic.setFont(font);
		graphic.setColor(0);
		// The layout assumes a 132×176 screen, which paint clears to black on each frame.
		graphic.fillRect(0, 0, 132, 176);
		if (loadState == 0) {

			if (state > 1 && state < 10)
				graphic.drawImage(overlayImage, 66, 175, Graphics.BOTTOM | Graphics.HCENTER);
			switch (state) {
			case 10:
				if (currentImage != null)
					graphic.drawImage(currentImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 6:
			case 7:
				graphic.drawImage(currentImage, offsetX, 27, Graphics.TOP | Graphics.HCENTER);
				break;
			case 9:
				graphic.drawImage(finishImage, 66, 12, Graphics.TOP | Graphics.HCENTER);

				graphic.setColor(textColor);
				drawText(graphic, strings[stage], 66, 88, Graphics.TOP | Graphics.HCENTER, false);
				break;
			case 8:
				graphic.setColor(textColor);
				drawText(graphic, strings[stage], 66, 88, Graphics.HCENTER | Graphics.VCENTER, false);

				break;
			case 0:
				gameWorld.paint(graphic);
				break;
			case 1:
				gameWorld.paint(graphic);
				graphic.setClip(0, 0, 132, 176);
				graphic.setColor(0);
				graphic.fillRect(63, 26, 69, 47);
				graphic.setColor(0x89A5AA);
				graphic.drawRect(63, 26, 69, 47);
				optionsMenu.paint(graphic);
				break;
			case 2:
				graphic.drawImage(currentImage, offsetX, 27, Graphics.TOP | Graphics.HCENTER);
				mainMenu.paint(graphic);
				break;
			case 4:
				graphic.setClip(0, 3, 132, 138);
				graphic.setColor(textColor);
				// When none of the help text is visible, scrolling restarts at the top.
				if (!drawText(graphic, helpText, 66, scrollY, Graphics.TOP | Graphics.HCENTER, false))
					scrollY = 3;
				break;
			case 5:
				graphic.setColor(0x89A5AA);
				graphic.drawString("v" + midlet.getAppProperty("MIDlet-Version"), 130, 2,
				Graphics.TOP | Graphics.RIGHT);
				graphic.setColor(textColor);
				graphic.setClip(0, 16, 132, 125);
				// Credits move up one pixel per frame, and once they are fully above the clip they
				// start again from the bottom at 141.
				if (!drawText(graphic, creditsText, 66, scrollY, Graphics.TOP | Graphics.HCENTER, false))
					scrollY = 141;
				else scrollY--;
				break;

			default:
				break;
			}
		} else {
			graphic.setColor(textColor);
			if (gameWorld.loading)
				drawText(graphic, strings[gameWorld.stage + 36], 66, 88, Graphics.HCENTER | Graphics.VCENTER, false);
			if (loadState == 5) {
				if (currentImage != null)
					graphic.drawImage(currentImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
				graphic.drawString("loading...", 2, 175, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		// Releases the wait in run.
		frameReady = 1;
	}

	/**
	 * Track 11 maps to the music track, 0; any other value plays the hit track, 1.
	 */
	final void playTrack(int track) {
		if (soundMode == 0) return;

		if (track == 11) {
			sound.play(0, 1);
		} else {
			sound.play(1, 1);
		}
	}

	public final void run() {
		while (running) {
			lastTime = currentTime;
			currentTime = System.currentTimeMillis();
			frameReady = 0;
			if (loadState == 0) update();
			repaint();
			serviceRepaints();
			// frame synchronization
			while (frameReady == 0) Thread.yield();
			try {
				// Sleeps for the rest of the 100 ms frame; a frame that runs longer, or a clock
				// that goes back, skips the sleep.
				lastTime = System.currentTimeMillis() - currentTime;
				if (lastTime >= 0 && lastTime < 100) {
					Thread.sleep(100 - lastTime);
				}
			} catch (Exception exception) {
			}
		}
		midlet.quit();
	}

	final void stopTrack(int track) {
		switch (track) {
		default:
			break;
		case 11:
			sound.closeTrack(0);
			break;
		}
	}

}
