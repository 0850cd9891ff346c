/*
 * Runs the game's screen loop on a Nokia full-screen canvas and keeps the shared key state. A
 * background thread calls repaint and serviceRepaints about every 200 ms, and each paint draws the
 * screen chosen by screenState through static midlet methods. keyPressed and keyReleased set and
 * clear one bit per key in keyState, which other code reads. The thread starts on the first paint
 * after started is true and runs until stopped is set, then calls owner.exitApp().
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

	public static int screenState = 2;
	/**
	 * Bits: up 0x1, down 0x2, left 0x4, right 0x8, fire 0x10; digits 0 to 9 use 0x200 to 0x40000,
	 * star 0x80000, pound 0x100000, and raw codes -6, -7 and -10 use 0x200000, 0x400000 and
	 * 0x800000.
	 */
	public static int keyState = 0;
	/**
	 * *
	 * Snapshot of pressed keys - these are important for menu click indicators
	 * and other keys that require a single delivery so the action only happens
	 * once.
	 */
	public static int snapshotKeys = 0;
	/**
	 * *
	 * Viewable resolution.
	 */
	public static int viewWidth = 96, viewHeight = 65;
	/**
	 * *
	 * Ends the game loop when set.
	 */
	public static boolean stopped = false;
	public static Thread gameThread;
	public static midlet owner;
	public static int volume = 255;
	public static int frameSkip = 1;
	/**
	 * *
	 * Tracks if the application has started.
	 */
	public static boolean started = false;

	/**
	 * The thread is only created here; paint starts it.
	 */
	public GameCanvas() {
		gameThread = new Thread(this);
	}

	public void paint(Graphics g) {
		// Until started is true, paint still draws the current screen but the loop does not run.
		if (!gameThread.isAlive() && started) {
			gameThread.start();
		}

		// Only screenState values 2 to 7 draw anything; any other value leaves the frame
		// unpainted.
		if (screenState == 2) {
			midlet.drawMainMenu(g);
		}
		if (screenState == 3) {
			midlet.drawHelpScreen(g);
		}
		if (screenState == 4) {
			midlet.runGame(g);
		}
		if (screenState == 5) {
			midlet.drawHighScores(g);
		}
		if (screenState == 6) {
			midlet.drawNameEntry(g);
		}
		if (screenState == 7) {
			midlet.drawResultsScreen(g);
		}
	}

	public void run() {
		stopped = false;
		while (!stopped) {
			long startTime = System.currentTimeMillis();
			// serviceRepaints blocks until paint returns, so the measured time includes drawing.
			repaint();
			serviceRepaints();

			// If a frame takes 50 ms the thread sleeps 150 ms, giving about five frames per
			// second; a frame over 200 ms is followed at once by the next.
			long nInterval = 200;
			long nActual = (System.currentTimeMillis() - startTime);

			if (nActual < nInterval) {
				synchronized (this) {
					try {
						Thread.sleep(nInterval - nActual);
					} catch (Exception e) {
					}
				}
			}
		}

		// Reached only after stopped is set, so exit happens on the game thread.
		owner.exitApp();
	}

	/**
	 * *Reset soft keys and key detect
	 */
	public static void reset() {
		snapshotKeys = 0;
		keyState = 0;
	}

	/**
	 * The game-action checks and the key-code checks are separate, so a digit key that the device
	 * also maps to a game action sets both bits.
	 */
	public void keyPressed(int keyCode) {
		if (getGameAction(keyCode) == Canvas.LEFT) {
			// left
			keyState |= 0x0004;
		}
		if (getGameAction(keyCode) == Canvas.RIGHT) {
			// right
			keyState |= 0x0008;
		}
		if (getGameAction(keyCode) == Canvas.UP) {
			// up
			keyState |= 0x0001;
		}
		if (getGameAction(keyCode) == Canvas.DOWN) {
			// down
			keyState |= 0x0002;
		}
		if (getGameAction(keyCode) == Canvas.FIRE) {
			// fire
			keyState |= 0x0010;
		}

		// Handle numpad and controller.
		if (keyCode == Canvas.KEY_NUM0) {
			// The keys 0 to 9, star and pound each get their own bit from 0x200 upward.
			keyState |= 0x200;
		}
		if (keyCode == Canvas.KEY_NUM1) {
			keyState |= 0x400;
		}
		if (keyCode == Canvas.KEY_NUM2) {
			keyState |= 0x800;
		}
		if (keyCode == Canvas.KEY_NUM3) {
			keyState |= 0x1000;
		}
		if (keyCode == Canvas.KEY_NUM4) {
			keyState |= 0x2000;
		}
		if (keyCode == Canvas.KEY_NUM5) {
			keyState |= 0x4000;
		}
		if (keyCode == Canvas.KEY_NUM6) {
			keyState |= 0x8000;
		}
		if (keyCode == Canvas.KEY_NUM7) {
			keyState |= 0x10000;
		}
		if (keyCode == Canvas.KEY_NUM8) {
			keyState |= 0x20000;
		}
		if (keyCode == Canvas.KEY_NUM9) {
			keyState |= 0x40000;
		}
		if (keyCode == Canvas.KEY_STAR) {
			keyState |= 0x80000;
		}
		if (keyCode == Canvas.KEY_POUND) {
			keyState |= 0x100000;
		}
		if (keyCode == -6) {
			keyState |= 0x200000;
		}
		if (keyCode == -7) {
			keyState |= 0x400000;
		}
		if (keyCode == -10) {
			keyState |= 0x800000;
		}

		// change snapshot keys to current keys
		snapshotKeys = keyState;
	}

	/**
	 * Clears the same bits keyPressed sets for each key.
	 */
	public void keyReleased(int keyCode) {
		if (getGameAction(keyCode) == Canvas.LEFT) {
			keyState &= ~0x0004;
		}
		if (getGameAction(keyCode) == Canvas.RIGHT) {
			keyState &= ~0x0008;
		}
		if (getGameAction(keyCode) == Canvas.UP) {
			keyState &= ~0x0001;
		}
		if (getGameAction(keyCode) == Canvas.DOWN) {
			keyState &= ~0x0002;
		}
		if (getGameAction(keyCode) == Canvas.FIRE) {
			keyState &= ~0x0010;
		}

		// Handle numpad and controller.
		if (keyCode == Canvas.KEY_NUM0) {
			keyState &= ~0x200;
		}
		if (keyCode == Canvas.KEY_NUM1) {
			keyState &= ~0x400;
		}
		if (keyCode == Canvas.KEY_NUM2) {
			keyState &= ~0x800;
		}
		if (keyCode == Canvas.KEY_NUM3) {
			keyState &= ~0x1000;
		}
		if (keyCode == Canvas.KEY_NUM4) {
			keyState &= ~0x2000;
		}
		if (keyCode == Canvas.KEY_NUM5) {
			keyState &= ~0x4000;
		}
		if (keyCode == Canvas.KEY_NUM6) {
			keyState &= ~0x8000;
		}
		if (keyCode == Canvas.KEY_NUM7) {
			keyState &= ~0x10000;
		}
		if (keyCode == Canvas.KEY_NUM8) {
			keyState &= ~0x20000;
		}
		if (keyCode == Canvas.KEY_NUM9) {
			keyState &= ~0x40000;
		}
		if (keyCode == Canvas.KEY_STAR) {
			keyState &= ~0x80000;
		}
		if (keyCode == Canvas.KEY_POUND) {
			keyState &= ~0x100000;
		}
		if (keyCode == -6) {
			keyState &= ~0x200000;
		}
		if (keyCode == -7) {
			keyState &= ~0x400000;
		}
		if (keyCode == -10) {
			keyState &= ~0x800000;
		}

	}
}
