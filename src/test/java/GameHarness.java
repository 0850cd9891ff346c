import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts a fresh MIDlet in MicroEmulator's headless host for each test. Its classes live in the
 * MIDlet class loader, so their statics are reached by name.
 */
public abstract class GameHarness {

	protected Class<?> game;
	protected Class<?> gameCanvas;
	protected Canvas canvas;

	@Before
	public void startMidlet() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "midlet" });
		game = MIDletBridge.getCurrentMIDlet().getClass();
		gameCanvas = game.getClassLoader().loadClass("GameCanvas");
		canvas = (Canvas) get("gameCanvas");
		await(() -> ((Thread) get(gameCanvas, "gameThread")).isAlive());
	}

	@After
	public void stopMidlet() throws Exception {
		set(gameCanvas, "stopped", true);
		((Thread) get(gameCanvas, "gameThread")).join(5000);
	}

	protected static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	protected static Object get(Class<?> owner, String name) throws Exception {
		return field(owner, name).get(null);
	}

	protected static void set(Class<?> owner, String name, Object value) throws Exception {
		field(owner, name).set(null, value);
	}

	/** An int field of one of the game's objects, such as a sprite. */
	protected static int value(Object target, String name) throws Exception {
		return field(target.getClass(), name).getInt(target);
	}

	protected Object get(String name) throws Exception {
		return get(game, name);
	}

	protected int number(String name) throws Exception {
		return ((Number) get(game, name)).intValue();
	}

	protected boolean flag(String name) throws Exception {
		return (Boolean) get(game, name);
	}

	protected void set(String name, Object value) throws Exception {
		set(game, name, value);
	}

	protected int screen() throws Exception {
		return (Integer) get(gameCanvas, "screenState");
	}

	protected int[][] bricks() throws Exception {
		return (int[][]) get("bricks");
	}

	/** Calls a method of the given object, or a static one of its class when target is a Class. */
	protected static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> owner = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	protected Object call(String name, Object... args) throws Exception {
		return call(game, name, args);
	}

	protected void press(int gameAction) throws Exception {
		call(canvas, "keyPressed", canvas.getKeyCode(gameAction));
	}

	protected void release(int gameAction) throws Exception {
		call(canvas, "keyReleased", canvas.getKeyCode(gameAction));
	}

	/** A press that the next painted frame takes, as menus read it. */
	protected void tap(int gameAction) throws Exception {
		press(gameAction);
		release(gameAction);
		await(() -> (Integer) get(gameCanvas, "snapshotKeys") == 0);
	}

	/** Polls a state that the 200 ms loop brings about, with a generous bound. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("state not reached in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Holds a key until the loop has brought the given state about. */
	protected void hold(int gameAction, Callable<Boolean> condition) throws Exception {
		press(gameAction);
		try {
			await(condition);
		} finally {
			release(gameAction);
		}
	}

	/** Goes from the main menu through the mode menu into a level and waits out its intro. */
	protected void startGame(boolean twoPlayers) throws Exception {
		tap(Canvas.FIRE);
		if (twoPlayers) {
			tap(Canvas.UP);
		}
		tap(Canvas.FIRE);
		await(() -> screen() == 4 && flag("levelLoaded") && !flag("levelIntroActive"));
	}

	/** The bricks that a level file gives, read as loadLevel reads them, rows 0 to 6. */
	protected static int[][] levelFile(int file) throws Exception {
		int[][] cells = new int[10][10];
		java.io.InputStream in = GameHarness.class.getResourceAsStream("/level" + file + ".txt");
		String text = new java.util.Scanner(in, "US-ASCII").useDelimiter("\\A").next();
		String[] parts = text.split("#");
		for (int cell = 0; cell < 70; cell++) {
			cells[cell % 10][cell / 10] = Integer.parseInt(parts[cell + 1].trim());
		}
		return cells;
	}

	/** Parks the loop on a screen that draws nothing, so rule methods can be called directly. */
	protected void park() throws Exception {
		set(gameCanvas, "screenState", 0);
		Thread loop = (Thread) get(gameCanvas, "gameThread");
		// The loop sleeps only once serviceRepaints has seen its frame painted.
		await(() -> loop.getState() == Thread.State.TIMED_WAITING);
	}

	protected void resume(int screenState) throws Exception {
		set(gameCanvas, "screenState", screenState);
	}
}
