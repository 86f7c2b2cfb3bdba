import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {

	/**
	 * Each value is 0 to 255, taken from one unsigned byte of the resource.
	 */
	char[] frameData; // metadata for frames: x, y, width, height (4 chars per frame)
	Image image = null; // The megasprite spritesheet with all frames
	byte frameCount; // How many frames this spritesheet has
	/**
	 * These statics are shared by every SpriteSet and only hold the values from the latest
	 * drawFrame call.
	 */
	static int frameWidth; // Width of the current frame being drawn
	static int frameHeight; // Height of the current frame being drawn
	static byte centring; // 1 when the current frame is drawn centred, else 0
	static int offsetX; // Cached X offset for centering
	static int offsetY; // Cached Y offset for centering
	static int drawX; // Cached actual draw X position
	static int drawY; // Cached actual draw Y position
	int clipLeft = 0;// Left edge of the allowed drawing area
	int clipRight = 0; // Right edge of the allowed drawing area
	int clipTop = 0;// Top edge of the allowed drawing area
	int clipBottom = 0;// Bottom edge of the allowed drawing area

	/**
	 * Loads spritesheet and frame metadata from resources
	 * 
	 * @param megaSprite - The spritesheet image containing all frames
	 * @param resourcePath - Path to binary file with frame data
	 */
	public SpriteSet(Image megaSprite, String resourcePath) {
		frameCount = 0;
		try {
			System.gc(); // Clean up before loading
			// Any failure here is printed and swallowed, which can leave frameData null.
			DataInputStream reader = new DataInputStream(getClass().getResourceAsStream(resourcePath));
			loadFrames(megaSprite, reader);
			reader.close();
			System.gc(); // Clean up after loading
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws a single frame from the spritesheet to the screen, optionally centred
	 * on the given position
	 * 
	 * @param graphics - The graphics context to draw on
	 * @param frame - Frame index to draw from the spritesheet
	 * @param spriteX - Screen X position of the sprite
	 * @param spriteY - Screen Y position of the sprite
	 * @param centred - Whether to centre the sprite on the given position instead
	 *               of drawing it from its top-left corner
	 * @return true if the sprite was drawn, false if clipped completely off-screen
	 */
	public final boolean drawFrame(Graphics graphics, byte frame, int spriteX, int spriteY, boolean centred) {
		// Get the size of this specific frame from our cached frame data
		// Each frame uses 4 chars in frameData: [x][y][width][height]
		frameWidth = frameData[(frame << 2) + 2];  // Extract width for this frame
		frameHeight = frameData[(frame << 2) + 3]; // Extract height for this frame

		// Calculate center offsets for sprite positioning
		// Offsets are zero unless the sprite is drawn centred
		centring = 0; // Start with no centering
		if (centred)
			centring ^= 1; // Enable centering
		// Odd sizes round the half down: a 15 px frame centred on x 40 starts at 33.
		offsetX = centring * (frameWidth >> 1);  // Offset to center horizontally
		offsetY = centring * (frameHeight >> 1); // Offset to center vertically

		// Calculate where the sprite will actually be drawn
		drawX = spriteX - offsetX; // Position relative to center
		drawY = spriteY - offsetY; // Position relative to center

		// Clip the sprite to the allowed drawing area
		// This prevents sprites from being drawn outside the map area

		// Clip left edge
		if (drawX < clipLeft) {
			frameWidth -= clipLeft - drawX; // Reduce width by amount cut off
			drawX = clipLeft;                // Start drawing at left edge
		}

		// Clip top edge
		if (drawY < clipTop) {
			frameHeight -= clipTop - drawY; // Reduce height by amount cut off
			drawY = clipTop;                 // Start drawing at top edge
		}

		// Clip right edge
		if (drawX + frameWidth > clipRight) {
			frameWidth -= (drawX + frameWidth) - clipRight; // Reduce width to fit
		}

		// Clip bottom edge
		if (drawY + frameHeight > clipBottom) {
			frameHeight -= (drawY + frameHeight) - clipBottom; // Reduce height to fit
		}

		// Only draw if we still have something visible after clipping
		if (frameWidth > 0 && frameHeight > 0) {
			// Set the clipping rectangle - anything drawn outside this area is ignored
			graphics.setClip(drawX, drawY, frameWidth, frameHeight);

			// Draw the whole spritesheet shifted so that the frame's x,y from frameData
			// lands on the draw position
			graphics.drawImage(image, (spriteX - offsetX) - frameData[frame << 2], // Sheet X on screen
					(spriteY - offsetY) - frameData[(frame << 2) + 1], // Sheet Y on screen
					Graphics.TOP | Graphics.LEFT);

			return true; // Sprite was drawn
		} else {
			return false; // Sprite was completely clipped off-screen
		}
	}

	/**
	 * Loads frame data from a binary stream
	 * 
	 * @param image - The spritesheet image
	 * @param reader - Input stream containing frame metadata
	 */
	public final void loadFrames(Image image, DataInputStream reader) {
		this.image = image;
		// Drops the old table before collecting, so its memory can be reused for the new one.
		frameData = null;
		System.gc();
		try {
			// Read the number of frames in this spritesheet
			frameCount = (byte) reader.read();

			// Allocate space for frame data (4 values per frame: x, y, width, height)
			frameData = new char[frameCount << 2];

			// Read all frame data into our cache
			int i = 0;
			while (i < (frameCount << 2)) {
				// Masking turns an end-of-stream -1 into 255, so a short file fills the rest with
				// 255 instead of failing.
				frameData[i] = (char) (reader.read() & 0xff);
				++i;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the drawing area limits - sprites outside this area won't be drawn
	 * 
	 * @param left - Minimum X coordinate allowed for drawing
	 * @param top - Minimum Y coordinate allowed for drawing
	 * @param right - Maximum X coordinate allowed for drawing
	 * @param bottom - Maximum Y coordinate allowed for drawing
	 */
	public final void setClip(int left, int top, int right, int bottom) {
		clipLeft = left;
		clipRight = right;
		clipTop = top;
		clipBottom = bottom;
	}

	/**
	 * Gets the height of a specific frame
	 * 
	 * @param frame - Frame index to get height for
	 * @return Height of the frame in pixels
	 */
	public final byte getFrameHeight(byte frame) {
		// The byte cast turns sizes above 127 negative.
		return (byte) frameData[(frame << 2) + 3];
	}

	/**
	 * Gets the width of a specific frame
	 * 
	 * @param frame - Frame index to get width for
	 * @return Width of the frame in pixels
	 */
	public final byte getFrameWidth(byte frame) {
		return (byte) frameData[(frame << 2) + 2];
	}
}
