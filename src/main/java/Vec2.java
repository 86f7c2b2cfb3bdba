/**
 * Defines 2D vector of 32-bit fixed-point integers.
 */
public final class Vec2 {

	public Vec2(Vec2 other) {
		posX = other.posX;
		posY = other.posY;
	}

	public Vec2(int x, int y) {
		posX = x;
		posY = y;
	}

	public Vec2() {
	}

	/**
	 * Square root of the dot product, using FixedMath for both the multiply and the root.
	 */
	public static final int length(Vec2 vec) {
		return FixedMath.sqrt(FixedMath.mul(vec.posX, vec.posX)
				+ FixedMath.mul(vec.posY, vec.posY));
	}

	public static final void copy(Vec2 dest, Vec2 src) {
		dest.posX = src.posX;
		dest.posY = src.posY;
	}

	/**
	 * dest may be the same object as src, because the length is computed first and each component
	 * is read before it is overwritten.
	 */
	public static final void normalize(Vec2 dest, Vec2 src) {
		int len = length(src);
		dest.posX = FixedMath.div(src.posX, len);
		dest.posY = FixedMath.div(src.posY, len);
	}

	public static final void subtract(Vec2 dest, Vec2 left, Vec2 right) {
		dest.posX = left.posX - right.posX;
		dest.posY = left.posY - right.posY;
	}

	int posX;

	int posY;

	int posZ;
}
