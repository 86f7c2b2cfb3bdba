/*
 * Unit checks of the fixed-point math, vectors, movement, animation, map loading and clipped
 * drawing, calling the classes directly. The map and drawing tests call Phone.start first, because
 * they use the running MIDlet and its resources.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest {

	/**
	 * Records the current frame, then one more after each update of 1.0, giving count digits.
	 */
	static String frames(Mover mover, int count) {
		StringBuffer seen = new StringBuffer().append(mover.frameIndex);
		for (int i = 1; i < count; i++) {
			mover.update(1 << 16);
			seen.append(mover.frameIndex);
		}
		return seen.toString();
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void fixedMathMultipliesDividesAndTakesRootsAndSines() {
		assertEquals(6 << 16, FixedMath.mul(2 << 16, 3 << 16));
		// -1 times 1.5 is -1.5; the product is taken in long and shifted arithmetically, so the
		// sign is kept.
		assertEquals(-3 << 15, FixedMath.mul(-1 << 16, 3 << 15));
		assertEquals(3 << 15, FixedMath.div(3 << 16, 2 << 16));
		assertEquals(27 * 65536 / 16, FixedMath.div(27, 16));
		// toInt floors: -0.5 shifted right by 16 is -1, not 0.
		assertEquals(-1, FixedMath.toInt(-1 << 15));
		assertEquals(5, FixedMath.toInt(FixedMath.toFixed(5)));
		assertEquals(3 << 16, FixedMath.sqrt(9 << 16));
		// The double result is truncated: the square root of 2 times 65536 is about 92681.9, so
		// 92681.
		assertEquals(92681, FixedMath.sqrt(2 << 16), 1);
		assertEquals(0, FixedMath.sin(0));
		// 128 steps are 45 degrees, and 0.7071 times 65536 is about 46340.9. 256 steps are 90
		// degrees, exactly 1.0.
		assertEquals(46340, FixedMath.sin(128), 1);
		assertEquals(1 << 16, FixedMath.sin(256));
		assertEquals(0, FixedMath.sin(512), 1);
	}

	@Test
	public void vec2LengthAndNormalize() {
		Vec2 v = new Vec2(3 << 16, -4 << 16);
		assertEquals(5 << 16, Vec2.length(v));
		Vec2.normalize(v, v);
		// Normalizing in place gives 3/5 and -4/5, which are 39321.6 and -52428.8 in fixed point.
		assertEquals(39321, v.posX, 1);
		assertEquals(-52428, v.posY, 1);
	}

	@Test
	public void moverMovesTowardItsTargetByItsSpeedAndArrivesExactly() {
		Mover mover = new Mover(0, 0);
		mover.targetPos = new Vec2(2 << 16, 0);
		mover.maxSpeed = 1 << 16;
		// Half a time unit at speed 1.0 moves half a tile, and moving toward +x sets direction 2.
		mover.update(1 << 15);
		assertEquals(1 << 15, mover.actPos.posX);
		assertFalse(mover.isIdle);
		assertEquals(2, mover.newDirection);
		mover.update(1 << 16);
		mover.update(1 << 16);
		// Two more full steps stop exactly on the target, not half a tile past it, and the mover
		// is idle.
		assertEquals(2 << 16, mover.actPos.posX);
		assertTrue(mover.isIdle);
		int[][] directions = {{-1, 0, 1}, {0, -1, 3}, {0, 1, 4}};
		for (int i = 0; i < directions.length; i++) {
			mover.targetPos = new Vec2(mover.actPos.posX + (directions[i][0] << 16), mover.actPos.posY + (directions[i][1] << 16));
			mover.update(1 << 14);
			assertEquals(directions[i][2], mover.newDirection);
		}

		Mover shot = new Mover(new Vec2(0, 0), new Vec2(1 << 16, 1 << 16));
		shot.useOrigin = true;
		shot.maxSpeed = 1 << 16;
		// With useOrigin the shot keeps heading from origin to target and passes it. 3 units along
		// (1,1) is about 2.12 on each axis, and it is still not idle.
		for (int i = 0; i < 3; i++) shot.update(1 << 16);
		assertEquals(shot.actPos.posX, shot.actPos.posY);
		assertTrue(shot.actPos.posX > 2 << 16);
		assertFalse(shot.isIdle);
	}

	@Test
	public void moverAnimatesOnceLoopingBackwardAndPingPong() {
		Mover mover = new Mover(0, 0);
		mover.configure(4, 3, 1 << 16, Mover.FLAG_NONE);
		// Frames run 4 to 6, one per unit. With no flags they stop on 6 and are finished; looping
		// wraps to 4, backward runs from 6 down to 4 and stays, and ping-pong turns at each end.
		assertEquals("45666", frames(mover, 5));
		assertTrue(mover.finished);
		mover.configure(4, 3, 1 << 16, Mover.FLAG_LOOP);
		assertEquals("45645", frames(mover, 5));
		mover.configure(4, 3, 1 << 16, Mover.FLAG_BACKWARD);
		assertEquals("65444", frames(mover, 5));
		mover.configure(4, 3, 1 << 16, Mover.FLAG_LOOP | Mover.FLAG_PINGPONG);
		assertEquals("4565456", frames(mover, 7));
	}

	@Test
	public void tileMapLoadRegistersEachTypeAndFillsTheCellsOfBigTiles() {
		GameScreen game = Phone.start();
		GameLogic logic = new GameLogic(game);
		TileMap map = new TileMap(game);
		map.load("l1", logic);
		assertEquals(1, TileMap.tilesetId);
		assertEquals("4,4,64", map.tileData[map.startTile][0] + "," + map.tileData[map.startTile][1] + "," + map.tileData[map.startTile][5]);
		assertEquals("14,12,114", map.tileData[map.exitTile][0] + "," + map.tileData[map.exitTile][1] + "," + map.tileData[map.exitTile][5]);
		assertEquals(6, logic.enemies.length);
		assertEquals(4, logic.pickups.length);
		assertEquals(1, logic.markers.size());
		assertEquals(9 << 16, ((Vec2) logic.markers.elementAt(0)).posX);
		assertEquals(-1, map.tileAt(-1, 0));
		assertEquals(-1, map.tileAt(32, 0));
		assertEquals(-1, map.tileAt(20, 20));

		map.load("l4", new GameLogic(game));
		// A big tile on l4 fills the 2 by 2 cells from 5,1 to 6,2 with one index.
		int big = map.tileAt(5, 1);
		assertEquals(18, map.tileData[big][4]);
		assertEquals(big, map.tileAt(6, 1));
		assertEquals(big, map.tileAt(5, 2));
		assertEquals(big, map.tileAt(6, 2));
		assertEquals(2, map.tileData[big][2]);
	}

	@Test
	public void spriteSetAndImageTilerDrawOnlyWhatIsInsideTheirClip() throws Exception {
		Phone.start();
		Image screen = Image.createImage(132, 176);
		Graphics g = screen.getGraphics();
		Image sheet = Image.createImage("/ts1");
		SpriteSet tiles = new SpriteSet(sheet, "/td1");
		tiles.setClip(0, 16, 132, 176);
		// Frame 7 comes from sheet pixel 16,16. With true the 16-square frame is centred, so 20,48
		// draws at 12,40.
		assertTrue(tiles.drawFrame(g, (byte) 7, 10, 20, false));
		assertEquals(pixel(sheet, 16, 16), pixel(screen, 10, 20));
		assertTrue(tiles.drawFrame(g, (byte) 7, 20, 48, true));
		assertEquals("12,40,16,16", g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight());
		// At -8,10 the frame spans x -8 to 8 and y 10 to 26. The clip cuts it to x 0 to 8 and y 16
		// to 26, giving 0,16,8,10.
		assertTrue(tiles.drawFrame(g, (byte) 7, -8, 10, false));
		assertEquals("0,16,8,10", g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight());
		// Frames wholly outside the clip, right of x 132 or above y 16, are not drawn and return
		// false.
		assertFalse(tiles.drawFrame(g, (byte) 7, 140, 20, false));
		assertFalse(tiles.drawFrame(g, (byte) 7, 10, 0, false));

		Image cards = Image.createImage("/kc");
		ImageTiler tiler = new ImageTiler(cards, 4, 1);
		tiler.setClip(0, 0, 132, 176);
		tiler.frame = 2;
		tiler.x = 30;
		tiler.y = 30;
		assertEquals(1, tiler.paint(g));
		assertEquals(pixel(cards, 24, 0), pixel(screen, 30, 30));
		tiler.x = -6;
		assertEquals(1, tiler.paint(g));
		// Frame 2 of the four-frame card sheet starts at x 24, so each frame is 12 wide. At x -6
		// only 6 columns show, and at x -12 none do, so paint returns 0.
		assertEquals("0,30,6,12", g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight());
		tiler.x = -12;
		assertEquals(0, tiler.paint(g));
	}
}
