/*
 * Calls the game's rule methods directly while the loop is parked, so no frame can change the
 * state under a test. Before each test, the level images are loaded and the board is emptied. Each
 * check then traces a fixed input to its expected board, velocity, score table or sprite state.
 * The sprite tests use AnimatedSprite on its own, outside the loop.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that play rests on, called directly while the loop is parked. */
public class RulesTest extends GameHarness {

	@Before
	public void loadLevelAssets() throws Exception {
		// loadGameAssets creates the images that the drawing tests read, such as gameBuffer and
		// levelBackground.
		park();
		call("loadGameAssets");
		for (int[] column : bricks()) {
			Arrays.fill(column, 0);
		}
	}

	private boolean hit(int value, int power) throws Exception {
		// The result of hitBrick is false, per the asserts, where the ball passes through and does
		// not bounce.
		bricks()[4][4] = value;
		set("ballPower", power);
		return (Boolean) call("hitBrick", 4, 4);
	}

	@Test
	public void hitBrickFollowsEachKind() throws Exception {
		// At power 1, 111 becomes 211 and 311 becomes 0, so each hit steps the hundreds digit
		// until the brick breaks.
		assertTrue(hit(111, 1));
		assertEquals("kind 1 takes damage", 211, bricks()[4][4]);
		assertTrue(hit(311, 1));
		assertEquals("kind 1 breaks on its last hit", 0, bricks()[4][4]);
		assertFalse("a super ball passes through", hit(111, 30));
		assertEquals(0, bricks()[4][4]);
		assertTrue(hit(312, 1));
		assertEquals("a hidden brick shows itself", 311, bricks()[4][4]);
		assertTrue(hit(395, 30));
		assertEquals("unbreakable", 395, bricks()[4][4]);
		assertFalse(hit(217, 1));
		// At power -1 the hundreds digit steps back, 211 to 111, and stops there, and a hidden 312
		// still shows as 311.
		assertTrue(hit(211, -1));
		assertEquals("the negative ball heals", 111, bricks()[4][4]);
		assertTrue(hit(111, -1));
		assertEquals(111, bricks()[4][4]);
		assertTrue(hit(312, -1));
		assertEquals(311, bricks()[4][4]);
	}

	@Test
	public void explosiveBrickClearsItsNeighboursAlsoAtTheEdge() throws Exception {
		int[][] bricks = bricks();
		for (int[] column : bricks) {
			Arrays.fill(column, 0, 7, 111);
		}
		// 393 is placed in a corner and in the middle, to check that the blast is cut off at the
		// board's edges.
		bricks[0][0] = 393;
		bricks[5][3] = 393;
		set("ballPower", 1);
		// The board is drawn into gameBuffer first, so that cleared cells can be seen to be
		// redrawn with the background.
		call("drawBricks", true, 0, 0);
		assertTrue((Boolean) call("hitBrick", 0, 0));
		assertTrue((Boolean) call("hitBrick", 5, 3));
		StringBuilder board = new StringBuilder();
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 8; col++) {
				board.append(bricks[col][row] == 0 ? '.' : '#');
			}
			board.append('/');
		}
		// The corner blast clears columns 0 to 1 in rows 0 to 1, and the middle one clears columns
		// 4 to 6 in rows 2 to 4.
		assertEquals("..######/..######/####...#/####...#/####...#/", board.toString());
		Image buffer = (Image) get("gameBuffer");
		Image background = (Image) get("levelBackground");
		// Cells start at x = col * 9 + 4 and y = row * 5 + 4 in the buffer, and the background is
		// offset by 3 pixels. So buffer (62, 26) is cell (6, 4), cleared, and (71, 26) is cell (7,
		// 4), still standing.
		assertEquals("a cleared neighbour shows the background", pixel(background, 59, 23), pixel(buffer, 62, 26));
		assertTrue("a standing brick does not", pixel(background, 68, 23) != pixel(buffer, 71, 26));
	}

	private static int pixel(Image image, int x, int y) {
		int[] pixel = new int[1];
		// Reads one ARGB pixel at (x, y).
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0];
	}

	@Test
	public void xRayShowsEveryBrickAtOnce() throws Exception {
		int[][] bricks = bricks();
		for (int col = 0; col < 10; col++) {
			bricks[col][2] = 111;
		}
		call("drawBricks", true, 0, 0);
		// The board is not drawn again after applyBonus, so bonus 14 must redraw the bricks itself
		// as glass tiles.
		call("applyBonus", 14);
		assertTrue(flag("xRayActive"));
		int[] glass = new int[1];
		((Image) get("glassTileImage")).getRGB(glass, 0, 1, 4, 2, 1, 1);
		Image buffer = (Image) get("gameBuffer");
		int[] pixel = new int[1];
		for (int col = 0; col < 10; col++) {
			// The pixel at offset (4, 2) within the tile, at column col of row 2, must match that
			// pixel of the glass tile.
			buffer.getRGB(pixel, 0, 1, col * 9 + 8, 2 * 5 + 6, 1, 1);
			assertEquals("glass tile at column " + col, glass[0], pixel[0]);
		}
	}

	@Test
	public void loadLevelParsesTheFileAndRollsBonusesOnNormalBricks() throws Exception {
		int[] order = (int[]) get("levelOrder");
		// loadLevel(3) reads levelOrder[3 % 10 + 1] = levelOrder[4], so this makes it load file 3.
		order[4] = 3;
		set("bonusChance", 0);
		call("loadLevel", 3);
		int[][] file = levelFile(3);
		for (int col = 0; col < 10; col++) {
			assertEquals(Arrays.toString(file[col]), Arrays.toString(Arrays.copyOf(bricks()[col], 10)));
		}
		set("bonusChance", 100);
		set("randomSeed", 777);
		call("loadLevel", 3);
		set("randomSeed", 777);
		int bonuses = 0;
		for (int col = 0; col < 10; col++) {
			for (int row = 0; row < 10; row++) {
				int expected = file[col][row];
				// In column order, each brick ending in 1 takes two draws. The second draw % 100
				// gives pick, and the bonus is (pick + 4) / 5 thousands: pick 0 gives none, 1 to 5
				// give 1, 96 to 99 give 20.
				if (expected % 10 == 1) {
					call("nextRandom");
					int pick = (Integer) call("nextRandom") % 100;
					expected += 1000 * ((pick + 4) / 5);
					bonuses += pick > 0 ? 1 : 0;
				}
				assertEquals(expected, bricks()[col][row]);
			}
		}
		assertTrue(bonuses > 0);
	}

	@Test
	public void shuffleLevelOrderGivesAPermutation() throws Exception {
		for (int round = 0; round < 3; round++) {
			call("shuffleLevelOrder");
			int[] order = ((int[]) get("levelOrder")).clone();
			// Only entries 1 to 10 are sorted. They must be 1 to 10, and entry 0 must be 0.
			Arrays.sort(order, 1, 11);
			assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", Arrays.toString(order));
		}
	}

	@Test
	public void addScoreKeepsRankOrderAndPutsTiesBelowOlderEntries() throws Exception {
		call("loadScores");
		// The tie at 5000 goes below both older 5000 entries. The 20000 entry goes on top, and
		// 1000 and 100 drop out.
		call("addScore", "Tie      ".getBytes(), 5000);
		call("addScore", "Top      ".getBytes(), 20000);
		assertEquals("[20000, 10000, 5000, 5000, 5000]", Arrays.toString((int[]) get("highScoreValues")));
		byte[][] names = (byte[][]) get("highScoreNames");
		assertEquals("Top      ", new String(names[0], 0, 9));
		assertEquals("Tie      ", new String(names[4], 0, 9));
	}

	private String bounce(int zone, int ball, int dx, int dy) throws Exception {
		// Ball 1 uses the fields ballDx and ballDy, and ball 2 uses ball2Dx and ball2Dy.
		String prefix = ball == 1 ? "ball" : "ball2";
		set(prefix + "Dx", dx);
		set(prefix + "Dy", dy);
		call("bounceOffPaddle", zone, ball);
		return get(prefix + "Dx") + "," + get(prefix + "Dy");
	}

	@Test
	public void bounceOffPaddleAnglesByZone() throws Exception {
		set("ballSpeed", 5000);
		// The angled zones rescale to ballSpeed, for example sqrt(4330² + 2500²) = 5000, and zones
		// 0 and 8 mirror each other. Zone 4 only turns dy upward and keeps dx.
		assertEquals("-4825,-1290", bounce(0, 1, 1000, 2000));
		assertEquals("-2110,-4530", bounce(3, 1, 1000, 2000));
		assertEquals("1000,-2000", bounce(4, 1, 1000, 2000));
		assertEquals("4330,-2500", bounce(7, 1, -1000, 2000));
		assertEquals("4825,-1290", bounce(8, 1, 1000, 2000));
		assertEquals("-4330,-2500", bounce(1, 2, -1000, 2000));
		// With dx -4000 and dy 1000, zone 1 only turns dy upward, while a dx of -1000 is turned to
		// -4330.
		assertEquals("the second ball keeps a steeper angle", "-4000,-1000", bounce(1, 2, -4000, 1000));
	}

	@Test(timeout = 20000)
	public void spriteMovesClampedToItsSpeed() throws Exception {
		AnimatedSprite sprite = new AnimatedSprite();
		sprite.setPosition(10, 20);
		// Positions are in thousandths of a pixel. A step of 5000 is clamped to about the speed,
		// 1000, and screenY is fixedY / 1000.
		sprite.moveClamped(0, 5000, 1000);
		assertTrue(sprite.fixedY > 20900 && sprite.fixedY <= 21000);
		assertEquals(sprite.fixedY / 1000, sprite.screenY);
		sprite.moveClamped(100, 0, 1000);
		assertTrue(sprite.fixedX >= 11000 && sprite.fixedX < 11100);
		sprite.setPosition(0, 0);
		sprite.moveClamped(-500, 0, 500);
		assertEquals(-500, sprite.fixedX);
		// -500 / 1000 truncates toward zero, so the sprite still draws at x = 0.
		assertEquals(0, sprite.screenX);
		sprite.moveClamped(5, 0, 1000);
		// From -500, a step of 5 is grown to about the speed, 1000, which leaves fixedX between
		// 500 and 600.
		assertTrue("a slow sprite grows to its speed", sprite.fixedX >= 500 && sprite.fixedX < 600);
		sprite.moveClamped(0, 0, 1000);
		assertEquals("a still sprite stays", 0, sprite.fixedY);
	}

	@Test
	public void spriteAnimatesLoopingHoldingAndStopping() throws Exception {
		AnimatedSprite sprite = new AnimatedSprite();
		sprite.columns = 3;
		sprite.frameDelay = 2;
		StringBuilder columns = new StringBuilder();
		for (int tick = 0; tick < 8; tick++) {
			// With frameDelay 2, a looping sprite of 3 columns runs 0,1,1,2,2,0,0,1 over eight
			// calls.
			sprite.animate(null);
			columns.append(sprite.column);
		}
		assertEquals("looping", "01122001", columns.toString());
		sprite.looping = false;
		sprite.column = 0;
		sprite.tick = 0;
		for (int tick = 0; tick < 10; tick++) {
			sprite.animate(null);
		}
		assertEquals("holds the last column", 2, sprite.column);
		// With maxLoops 4, a 10-column sprite stops at column 4 after 20 calls.
		sprite.columns = 10;
		sprite.column = 0;
		sprite.tick = 0;
		sprite.maxLoops = 4;
		for (int tick = 0; tick < 20; tick++) {
			sprite.animate(null);
		}
		assertEquals("stops after maxLoops changes", 4, sprite.column);
		sprite.columns = 3;
		sprite.column = 0;
		sprite.maxLoops = -1;
		// In reverse, a non-looping sprite holds column 0, and a looping one runs 2,2,1,1,0,0 and
		// wraps.
		sprite.reverse = true;
		for (int tick = 0; tick < 3; tick++) {
			sprite.animate(null);
		}
		assertEquals("holds the first column in reverse", 0, sprite.column);
		sprite.looping = true;
		columns.setLength(0);
		for (int tick = 0; tick < 6; tick++) {
			sprite.animate(null);
			columns.append(sprite.column);
		}
		assertEquals("loops in reverse", "221100", columns.toString());
	}
}
