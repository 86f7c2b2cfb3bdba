import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	// These hold all tile and object data loaded from the map file.
	// tileData stores position, size, and sprite info for each tile.
	// tileIndex stores which tile is at each map cell for fast lookup.
	byte[][] tileData;
	short[][] tileIndex;
	int exitTile;
	int startTile;

	// Type codes and flag masks for the type byte stored in tileData[i][5].
	static byte TILE_LOW_WALL = 6;
	static byte KIND_DOOR = 32;
	static byte FLAG_TALL = 16;
	static byte KIND_KEY = 16;
	static byte MASK_RANGE = 3;
	static byte TILE_HAZARD = 4;
	static byte TILE_PIT = 5;
	static byte TILE_WEAPON_FIRST = 8;
	static byte TILE_WEAPON_SECOND = 9;
	static byte TILE_WEAPON_THIRD = 10;
	static byte TILE_WEAPON_LAST = 11;
	static byte TILE_INVINCIBILITY = 12;
	static byte TILE_HEALTH = 13;
	static byte TILE_BLOCKED = 14;
	static byte TILE_EXIT = 96;
	static byte KIND_LOCKED_EXIT = 112;
	static byte FLAG_ENEMY = -128;
	static byte FLAG_HORIZONTAL = 64;
	static byte MASK_TYPE = 48;
	static byte MASK_WANDER = 12;
	static byte TILE_SOLID = 1;
	static byte MARK_SPAWN = 64;
	boolean[] drawn;

	// The map is a grid of 32x32 cells.
	public static final byte LEVEL_WIDTH = 32;
	public static final byte LEVEL_HEIGHT = 32;

	static int tilesetId;
	static int tileCount;

	// Sprite rendering: shared spriteset with tile sprite sheet and per-tile
	// properties
	short tileX, tileY;
	int offsetX;
	int offsetY;
	SpriteSet spriteset;
	public GameScreen host;
	Image tileImg;
	int currentTile;

	public TileMap(GameScreen parent) {
		host = parent;
	}

	public final void drawMap(Graphics g, int camX, int camY) {
		// Clears the drawn flags for each tile so it knows to redraw it
		for (int i = 0; i < drawn.length; i++) {
			drawn[i] = false;
		}

		// Figure out which tiles are on screen based on the 16x16 tile grid
		tileX = (short) (camX / 16);
		tileY = (short) (camY / 16);

		// Make sure coords don't go out of range
		if (tileX > LEVEL_WIDTH || tileY > LEVEL_HEIGHT)
			return;

		if (tileX < 0)
			tileX = 0;
		if (tileY < 0)
			tileY = 0;

		// Screen is 132x176 pixels = 8x11 tiles visible at once
		// Looping through visible tiles with padding to account for partial tiles at
		// edges
		for (byte x = 0; x < 10; x++) {
			for (byte y = 0; y < 12; y++) {
				// Is this tile part of the map?
				if (tileX + x < LEVEL_WIDTH && tileY + y < LEVEL_HEIGHT) {
					// See what tile is at this cell
					currentTile = tileIndex[tileX + x][tileY + y];

					if (currentTile < 0)
						continue;

					// Calculate where to draw on screen
					// Tile coordinates * 16 = pixel position, then subtract camera offset
					offsetX = tileData[currentTile][0] * 16 - camX;
					offsetY = tileData[currentTile][1] * 16 - camY;

					// Draw if we haven't already this frame (avoids overdraw)
					if (!drawn[currentTile]) {
						spriteset.drawFrame(g, tileData[currentTile][4], offsetX, offsetY, false);
						drawn[currentTile] = true;
					}
				}
			}
		}
	}

	public static final boolean contains(int x, int y, int width, int height, int px, int py) {
		// Half-open test: with x 0 and width 16, px 15 is inside and px 16 is not.
		if (px >= x && px < x + width && py >= y && py < y + height) {
			return true;
		}
		return false;
	}

	/*
	 * Here is the map file format:
	 * 1 byte (skipped)
	 * 4 bytes Number of tiles (little endian)
	 * 4 bytes Tileset id (little endian)
	 * 
	 * [each tile has]
	 * 2 bytes X Position
	 * 1 byte Y Position
	 * 1 byte Frame index
	 * 1 byte Type
	 */
	public final char readChar(DataInputStream stream) {
		// Little-endian: bytes 0x34 then 0x12 give 0x1234. End of stream is not detected; the -1
		// from read folds into the result.
		char chr = 0;
		try {
			chr = (char) stream.read();
			chr |= stream.read() << 8;
		} catch (IOException ioexception) {
			chr = 65535;
		}

		return chr;
	}

	public final int readInt(DataInputStream stream) {
		int i = 0;
		try {
			i = stream.read();
			i |= stream.read() << 8;
			i |= stream.read() << 16;
			i |= stream.read() << 24;
		} catch (IOException ioexception) {
			i = -1;
		}
		return i;
	}

	final public void load(String tileFile, GameLogic logic) {
		// force memory cleanup before loading
		System.gc();
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + tileFile));
		release();

		try {
			stream.read();
			tileCount = readInt(stream);
			tilesetId = readInt(stream);

			// Load the spriteset for this tile set
			tileImg = logic.parent.tilesetImages[tilesetId - 1];
			spriteset = new SpriteSet(tileImg, "/td" + tilesetId);
			spriteset.setClip(0, 16, 132, 176);

			tileData = new byte[tileCount][6];
			drawn = new boolean[tileCount];
			byte x;

			for (int i = 0; i < tileCount; i++) {
				// Read basic data
				x = (byte) readChar(stream);
				byte y = (byte) stream.read();
				byte frame = (byte) stream.read();
				byte type = (byte) stream.read();

				// Calculate how big this tile is in 16x16 tile units
				byte uw = (byte) (spriteset.getFrameWidth(frame) / 16);
				byte uh = (byte) (spriteset.getFrameHeight(frame) / 16);

				// Store tile properties
				tileData[i][0] = x;
				tileData[i][1] = y;
				tileData[i][2] = uw;
				tileData[i][3] = uh;
				tileData[i][4] = frame;
				tileData[i][5] = type;

				// Handle items differently based on type
				if ((tileData[i][5] & FLAG_ENEMY) == FLAG_ENEMY) {
					logic.loadEnemy(tileData[i][0], tileData[i][1], tileData[i][5]);
				} else if (tileData[i][5] == MARK_SPAWN) {
					startTile = i;
				} else {
					// Check if this is the exit, open or locked
					if ((tileData[i][5] & 240) == TILE_EXIT || (tileData[i][5] & 240) == KIND_LOCKED_EXIT) {
						exitTile = i;
					} else if ((tileData[i][5] & 224) == KIND_DOOR && (tileData[i][5] & FLAG_TALL) == FLAG_TALL) {
						logic.addMarker(tileData[i][0], tileData[i][1]);
					} else if ((tileData[i][5] & 240) == KIND_KEY || tileData[i][5] == TILE_WEAPON_FIRST
							|| tileData[i][5] == TILE_WEAPON_SECOND || tileData[i][5] == TILE_WEAPON_THIRD
							|| tileData[i][5] == TILE_WEAPON_LAST) {
						// These types are registered with the game logic
						logic.addPickup(i, tileData[i][0], tileData[i][1], tileData[i][5]);
					}
				}
			}
			stream.close();

			// Build reverse lookup: tileIndex[x][y] = which tile sprite is at that cell
			// This makes drawing and collision way faster than checking a list
			tileIndex = new short[LEVEL_WIDTH][LEVEL_HEIGHT];
			for (int i = 0; i < LEVEL_WIDTH; i++) {
				for (int j = 0; j < LEVEL_HEIGHT; j++) {
					tileIndex[i][j] = -1; // -1 = no tile here
				}
			}

			// Fill in the lookup array - tiles can be bigger than 1x1
			for (int i = 0; i < tileCount; i++) {
				x = tileData[i][0];
				byte y = tileData[i][1];
				byte uw = tileData[i][2]; // tile width in 16x16 units
				byte uh = tileData[i][3]; // tile height in 16x16 units

				// Mark all cells this tile occupies in the lookup array
				for (int ux = 0; ux < uw; ux++) {
					for (int uy = 0; uy < uh; uy++) {
						tileIndex[x + ux][y + uy] = (short) i;
					}
				}
			}
			System.gc();
		} catch (Exception e) {
			return;
		}
		System.gc();
	}

	public final void release() {
		tileData = null;
		tileIndex = null;
		spriteset = null;
		System.gc();
		Thread.yield();
	}

	public final int tileAt(int x, int y) {
		// Off the grid returns -1, the same as an empty cell; load must have run first.
		if (x < 0 || x >= tileIndex.length || y < 0 || y >= tileIndex[0].length) {
			return -1;
		}
		return tileIndex[x][y];
	}
}
