/**
 * 16.16 fixed-point arithmetic: 65536 stands for 1.0.
 */
public final class FixedMath {

	public static final int mul(int a, int b) {
		// The product is taken in long so it cannot overflow before the shift: (2<<16)*(3<<16)>>16
		// is 6<<16.
		return (int) (((long) a * b) >> 16);
	}

	public static final int div(int a, int b) {
		// A b of 0 throws ArithmeticException.
		return (int) (((long) a << 16) / b);
	}

	public static final int toFixed(int value) {
		return value << 16;
	}

	public static final int toInt(int value) {
		return value >> 16;
	}

	public static final int sqrt(int value) {
		return (int) (Math.sqrt(value / 65536.0) * 65536.0);
	}

	/**
	 * Sine of an angle in steps of a half turn: 512 steps are 180 degrees.
	 */
	public static final int sin(int step) {
		return (int) (Math.sin(step * Math.PI / 512) * 65536.0);
	}
}
