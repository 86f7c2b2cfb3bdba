/**
 * Moves a point toward a target OR animates a sprite - used for the player,
 * enemies, projectiles and pickups.
 */
public final class Mover {
	// Movement fields (when used as a moving actor)
	Vec2 actPos;
	Vec2 startPos;
	Vec2 targetPos;
	Vec2 delta;
	int distance;
	int maxStep;
	int speed;
	int maxSpeed;
	int minDistance;
	int insertTime;
	byte flags;

	// Animation fields (when used as sprite animator)
	byte startFrame;
	byte frameCount;
	int progress;
	int frameIndex;
	byte midFrame;
	int newDirection;
	int turnAxis;
	byte newState;
	int stepX;
	int stepY;

	// State
	boolean isIdle;
	boolean useOrigin;
	boolean isVisible;
	boolean finished;

	static byte FLAG_NONE = 0;
	static byte FLAG_LOOP = 1;
	static byte FLAG_BACKWARD = 2;
	static byte FLAG_PINGPONG = 4;

	int wanderDist;
	Mover parent;
	byte lifePower;
	int wanderToleranceX;
	int newMoveType;

	public Mover(int x, int y) {
		targetPos = new Vec2();
		delta = new Vec2();
		speed = 65536; // 1.0 in 16.16 fixed point
		isVisible = true;
		actPos = new Vec2(x, y);
		startPos = new Vec2(x, y);
	}

	public Mover(Vec2 src, Vec2 dest) {
		delta = new Vec2();
		speed = 65536; // 1.0 in 16.16 fixed point
		isVisible = true;
		actPos = new Vec2(src);
		startPos = new Vec2(src);
		targetPos = new Vec2(dest);
	}

	/**
	 * Sets up sprite animation frames and playback mode
	 * @param start - Starting frame index in spriteset
	 * @param count - Number of frames to animate through
	 * @param frameSpeed - Speed multiplier (higher = faster)
	 * @param mode - Animation mode flags (LOOP, BACKWARD, PINGPONG)
	 */
	public final void configure(int start, int count, int frameSpeed, int mode) {
		startFrame = (byte) start;
		frameCount = (byte) count;
		speed = frameSpeed;
		flags = (byte) mode;
		progress = 0; // stored as 16.16 fixed point to prevent jerky animation

		// Ping-pong needs extra frame space for double-pass animation
		if ((flags & FLAG_PINGPONG) == FLAG_PINGPONG) {
			// Ping-pong plays forward then back without repeating either end: count 4 gives 6
			// steps, offsets 0,1,2,3,2,1. Counts above 64 overflow the byte.
			frameCount = (byte) ((count * 2) - 2);
			midFrame = (byte) count;
		}
		
		// Backward animations start from end of range
		if ((flags & FLAG_BACKWARD) == FLAG_BACKWARD) {
			frameIndex = ((startFrame + frameCount) - 1);
		} else {
			frameIndex = startFrame;
		}
		finished = false;
	}

	/**
	 * Updates movement and/or sprite animation
	 * @param deltaTime - Time since last update in fixed-point
	 */
	public final void update(int deltaTime) {
		// Handle movement - move toward target
		if (useOrigin) {
			delta.posX = targetPos.posX - startPos.posX;
			delta.posY = targetPos.posY - startPos.posY;
		} else {
			delta.posX = targetPos.posX - actPos.posX;
			delta.posY = targetPos.posY - actPos.posY;
		}

		if (delta.posX == 0 && delta.posY == 0) {
			// There is nowhere left to move, so we should set the position
			// to the target and stop calculating.
			actPos.posX = targetPos.posX;
			actPos.posY = targetPos.posY;
			isIdle = true;
		} else {
			// If the distance left to travel is greater than the total distance moved in
			// the current frame, update the position based on the movement vector.
			// Otherwise, directly set the position to the target coords.
			distance = Vec2.length(delta);
			maxStep = FixedMath.mul(maxSpeed, deltaTime);
			// A minDistance of 0 turns this check off; inside it the mover stops where it is
			// without snapping to the target.
			if (minDistance != 0 && distance < minDistance) {
				isIdle = true;
				delta.posX = 0;
				delta.posY = 0;
			} else if (distance > maxStep) {
				Vec2.normalize(delta, delta);
				stepX = FixedMath.mul(delta.posX, maxStep);
				stepY = FixedMath.mul(delta.posY, maxStep);
				actPos.posX += stepX;
				actPos.posY += stepY;

				// Direction follows the larger step axis: 1 negative x, 2 positive x, 3 negative
				// y, 4 positive y. Ties go to y, and a zero step keeps the previous direction.
				if (Math.abs(stepX) > Math.abs(stepY)) {
					if (stepX < 0) {
						newDirection = 1;
					} else if (stepX > 0) {
						newDirection = 2;
					}
				} else if (stepY < 0) {
					newDirection = 3;
				} else if (stepY > 0) {
					newDirection = 4;
				}
				isIdle = false;
			} else {
				actPos.posX = targetPos.posX;
				actPos.posY = targetPos.posY;
				isIdle = true;
			}
		}

		// Handle sprite animation
		if (frameCount == 0) {
			frameIndex = startFrame;
			finished = true;
			return;
		}

		// Got to end of animation and frame is not looping?
		// Stay on last frame.
		if (!finished) {
			progress += FixedMath.mul(speed, deltaTime);
			if (progress >= FixedMath.toFixed(frameCount)) {
				if ((flags & FLAG_LOOP) == FLAG_LOOP) {
					// Looping keeps the fractional remainder so frame timing stays even across the
					// wrap.
					progress %= FixedMath.toFixed(frameCount);
				} else {
					// A non-looping animation holds its last frame and stops advancing.
					progress = FixedMath.toFixed(frameCount - 1);
					finished = true;
				}
			}
		}
		int frameOffset = FixedMath.toInt(progress);
		/**
		 * Starts at zero and plays through to the end of the animation (frameCount),
		 * then plays through the animation in reverse, back to (frameCount - 1). The
		 * first (frameCount - 1) frames are identical to the regular animation, and the
		 * last (frameCount - 1) frames are the reversed animation.
		 */
		if (((flags & FLAG_PINGPONG) == FLAG_PINGPONG) && (frameOffset >= midFrame)) {
			// With count 4 (frameCount 6, midFrame 4), offsets 4 and 5 map back to 2 and 1.
			frameOffset = frameCount - frameOffset;
		}
		/**
		 * This places the frame counter on the last frame of the range. It then counts
		 * back towards the start frame, so the frames play in reverse order.
		 */
		if ((flags & FLAG_BACKWARD) == FLAG_BACKWARD) {
			frameIndex = (startFrame + frameCount) - 1;
			frameIndex -= frameOffset;
		} else {
			frameIndex = startFrame + frameOffset;
		}
	}
}
