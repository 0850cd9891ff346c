import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {

	public int screenX = 0, screenY = 0, fixedX = 0, fixedY = 0;
	public boolean mirrored = false;
	public boolean inFlight = false;

	public int bonusIndex = 0;
	private int tickCount = 0;
	private int lastTick = 0;
	public boolean looping = true;
	/**
	 * *
	 * Plays the animation in reverse.
	 */
	public boolean reverse = false;
	/**
	 * *
	 * Determines whether or not the sprite is visible, regardless of being
	 * active or not.
	 */
	public boolean visible = true;
	public boolean active = true;
	public int moveSpeed = 0;
	public int scale = 0;
	/**
	 * *
	 * The current row.
	 */
	public int row = 0;
	/**
	 * *
	 * Rows
	 */
	public int rows = 4;
	/**
	 * *
	 * The image to be animated.
	 */
	public Image image;
	/**
	 * *
	 * Defines how often the frame will change in ticks.
	 */
	public int frameDelay = 10;
	/**
	 * *
	 * The number of frame changes to play before stopping; -1 plays forever.
	 */
	public int maxLoops = -1;
	/**
	 * *
	 * The current column.
	 */
	public int column = 0;
	/**
	 * *
	 * For timing animations.
	 */
	public int tick = 0;
	/**
	 * *
	 * The number of Columns in the image animation.
	 */
	public int columns = 0;
	/**
	 * *
	 * The width of each frame.
	 */
	public int frameWidth = 0;
	/**
	 * *
	 * The height of each frame.
	 */
	public int frameHeight = 0;
	public int flipFlag;
	public int anchorX, anchorY;	

	public AnimatedSprite() {
	}

	public AnimatedSprite(Image img, int rw, int cl) {
		setFrames(img, rw, cl);
	}

	public AnimatedSprite(Image img, int rw, int cl, int anchorX, int anchorY, int flipFlag) {
		setFramesWithAnchor(img, rw, cl, anchorX, anchorY, flipFlag);
	}

	public void setFrames(Image img, int rows, int cols) {
		image = img;
		this.rows = rows;
		this.columns = cols;
		column = 0;
		tick = 0;
		maxLoops = -1;

		// Integer division drops any remainder: a 100-pixel-wide image with 3 columns gives
		// 33-pixel frames. Zero rows or columns throws ArithmeticException.
		frameWidth = (image.getWidth() / cols);
		frameHeight = (image.getHeight() / rows);

		// The anchor defaults to the frame centre; setFramesWithAnchor overwrites it afterwards.
		anchorX = frameWidth / 2;
		anchorY = frameHeight / 2;
	}

	public void setFramesWithAnchor(Image img, int rows, int cols, int anchorX, int anchorY, int flip) {
		setFrames(img, rows, cols);
		column = 0;
		tick = 0;
		maxLoops = -1;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		flipFlag = flip;
	}

	/**
	 * *Scales the velocity towards the clamp magnitude, then moves by it.
	 * Fixed coordinates are screen coordinates times 1000.
	 */
	public void moveClamped(int velX, int velY, int clamp) {

		// Shrinking stops at the first step at or under the clamp, growing at the first step at or
		// over it, so the final magnitude only approximates the clamp.
		if (velX * velX + velY * velY > clamp * clamp) {

			while (velX * velX + velY * velY > clamp * clamp) { // reduce the vector if it exceeds the magnitude
				velX = velX * 9 / 10;
				velY = velY * 9 / 10;
			}
		} else if (velX != 0 || velY != 0) {
			// Growing rounds away from zero, so components below ten still grow; a zero vector
			// has no direction to grow in.
			while (velX * velX + velY * velY < clamp * clamp) {
				velX = (velX * 11 + (velX > 0 ? 9 : 0) - (velX < 0 ? 9 : 0)) / 10;
				velY = (velY * 11 + (velY > 0 ? 9 : 0) - (velY < 0 ? 9 : 0)) / 10;
			}

		}

		// Locally reckon next position
		fixedX += velX;
		fixedY += velY;
		// Record this so we can draw if we wind up here
		screenX = fixedX / 1000;
		// Both divisions truncate toward zero, so a fixed value of -500 gives a screen value of 0,
		// not -1.
		screenY = fixedY / 1000;

	}

	public void draw(Graphics g) {
		if (visible) {
			// Skips drawing when the frame lies wholly outside the view.
			if (this.screenX > -1 * frameWidth && this.screenX < GameCanvas.viewWidth && this.screenY > -1 * frameHeight && this.screenY < GameCanvas.viewHeight) {
				// The clip stays set after this returns, so later drawing on g is limited to this
				// frame cell until the clip is reset.
				g.setClip(screenX, screenY, frameWidth, frameHeight);
				// Shifts the whole sheet so cell (row, column) lands at the sprite position; with
				// 16-pixel frames, column 2 draws the image at screenX - 32.
				g.drawImage(image, screenX - column * frameWidth, screenY - row * frameHeight, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * *
	 * Sets the x and y position of this sprite.
	 */
	public void setPosition(int x, int y) {
		/**
		 * *
		 * The current x position.
		 */
		screenX = x;
		// Fixed coordinates are kept at 1000 times the screen position.
		fixedX = x * 1000;


		/**
		 * *
		 * The current y position.
		 */
		screenY = y;
		fixedY = y * 1000;
	}

	/**
	 * *
	 * Animates the sprite - call this after draw() every frame to sync
	 * animation.
	 */
	public void animate(Graphics g) {
		// Only a non-looping sprite accumulates tick, since looping resets it on every frame
		// change; with maxLoops 3 and frameDelay 10 it stops at tick 30.
		if (tick >= maxLoops * frameDelay && maxLoops != -1) {
			return;
		}

		tick++;

		// frameDelay must be positive; zero throws ArithmeticException.
		if (tick % frameDelay == 0) {
			if (reverse) {
				column--;
			} else {
				column++;
			}

			if (column == columns) {
				if (looping) {
					column = 0;
				} else {
					// A non-looping sprite holds on its last column.
					column = columns - 1;
				}
			}
			if (column < 0) {
				if (looping) {
					column = columns - 1;
				} else {
					// A non-looping reversed sprite holds on its first column.
					column = 0;
				}
			}

			if (looping) {
				tick = 0;
			}
		}

	}
}
