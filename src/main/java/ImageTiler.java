import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one cell of an image that is split into a grid of equally sized cells,
 * clipped to a rectangular area.
 */
public final class ImageTiler {
	// The source image holding the grid of cells.
	Image image;

	// How many cells the source image has horizontally and vertically.
	int columns;
	int rows;
	byte repeatCount = 1;

	// Size of each cell.
	int cellWidth;
	int cellHeight;

	// Position on screen.
	int x;
	int y;

	// Which cell to draw. This controls which row/column to take from the image.
	int frame;

	// Clip area - everything outside this gets cut off.
	int clipLeft;
	int clipTop;
	int clipRight;
	int clipBottom;

	/**
	 * Set up the tiler. columns and rows define the grid the image is split into.
	 */
	public ImageTiler(Image sourceImage, int columns, int rows) {
		this.columns = columns;
		this.rows = rows;
		image = sourceImage;
		// Integer division drops leftover pixels: a 100 px wide image in 3 columns gives 33 px
		// cells, and the last pixel column is never shown. Zero columns or rows throws
		// ArithmeticException.
		cellWidth = image.getWidth() / columns;
		cellHeight = image.getHeight() / rows;
	}

	/**
	 * Draws the selected cell. For each repeat, it figures out what part of the source
	 * image to grab (using frame), then draws it at the right position offset
	 * by that many pixels in reverse so the correct cell shows through.
	 * Returns how many times something was drawn.
	 */
	public final int paint(Graphics g) {
		int drawnCount = 0;
		// Start at the column/row specified by frame.
		int column = frame % columns;
		int row = frame / columns;
		int srcX = column * cellWidth;
		int srcY = row * cellHeight;

		int tileWidth;

		// Draw each repeat
		for (int i = 0; i < repeatCount; i++) {
			int destX = x;
			int destY = y;
			tileWidth = cellWidth;
			int tileHeight = cellHeight;

			// Cuts off the tile part thats outside the drawable area
			if (destX < clipLeft) {
				tileWidth -= clipLeft - destX;
				destX = clipLeft;
			}
			if (y < clipTop) {
				tileHeight -= clipTop - destY;
				destY = clipTop;
			}
			// clipRight and clipBottom are exclusive edges, so the tile is cut to end exactly on
			// them.
			if (destX > clipRight - tileWidth) {
				tileWidth = clipRight - destX;
			}
			if (destY > clipBottom - tileHeight) {
				tileHeight = clipBottom - destY;
			}

			if (tileWidth > 0 && tileHeight > 0) {
				// Clip to the safe area, then draw.
				g.setClip(destX, destY, tileWidth, tileHeight);
				// The whole image is placed from the unclipped x and y, shifted by the cell's
				// offset, so trimming the left or top edge never moves the picture.
				g.drawImage(image, x - srcX, y - srcY, 0);
				drawnCount++;
			}
		}
		return drawnCount;
	}

	public final void setClip(int left, int top, int right, int bottom) {
		clipLeft = left;
		clipTop = top;
		clipRight = right;
		clipBottom = bottom;
	}
}
