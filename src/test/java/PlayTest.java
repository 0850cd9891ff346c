/*
 * Plays whole games through the running loop, starting from the menus and moving the paddle by
 * holding keys. Where a test needs a set board or set flags, it parks the loop on a screen that
 * draws nothing and changes statics directly. It then resumes screen 4, the play screen, and waits
 * for the effect. A level's bricks are checked against its file through the level order.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest extends GameHarness {

	private int paddleX() throws Exception {
		// screenX is the paddle sprite's position in whole pixels.
		return value(get("paddle"), "screenX");
	}

	/** The board without the bonuses that loadLevel rolls. */
	private int[][] layout() throws Exception {
		// Bonuses are added in thousands to a brick value, so % 1000 leaves the brick as the level
		// file gives it. Only rows 0 to 6 come from the file.
		int[][] layout = new int[10][10];
		for (int col = 0; col < 10; col++) {
			for (int row = 0; row < 7; row++) {
				layout[col][row] = bricks()[col][row] % 1000;
			}
		}
		return layout;
	}

	private int[][] levelFileFor(int level) throws Exception {
		// Reads entry level % 10 + 1 of levelOrder, so level 1 reads entry 2 and level 10 reads
		// entry 1.
		return levelFile(((int[]) get("levelOrder"))[level % 10 + 1]);
	}

	private void pressZero() throws Exception {
		// 48 is the MIDP key code of the 0 key. The key is released only after the pause menu has
		// opened, so the press is not lost.
		call(canvas, "keyPressed", 48);
		await(() -> flag("pauseMenuActive"));
		call(canvas, "keyReleased", 48);
	}

	/** Sends the ball out at the bottom, moving down, as a missed ball leaves. */
	private void dropBall() throws Exception {
		// Parking first means the loop does not run a frame while the ball state is half changed.
		park();
		set("ballOnPaddle", false);
		set("paddleGlued", false);
		set("ballDy", 2000);
		// Puts the ball near the bottom, and the positive ballDy carries it further down on the
		// next frames.
		call(get("ball"), "setPosition", 48, 70);
		resume(4);
	}

	@Test
	public void onePlayerGameLoadsALevelShowsTheIntroAndSlidesThePaddleIn() throws Exception {
		// The first FIRE opens the mode menu, and the second takes its default, the one-player
		// game.
		tap(Canvas.FIRE);
		assertTrue(flag("modeMenuActive"));
		tap(Canvas.FIRE);
		assertEquals(4, screen());
		assertFalse(flag("twoPlayerMode"));
		await(() -> number("messageTimer") > 0);
		assertEquals(0, number("messageBase"));
		assertEquals(4, number("messageSecond"));
		assertArrayEquals(levelFileFor(1), layout());
		int start = paddleX();
		// The paddle begins left of the screen and slides in while the intro runs.
		assertTrue(start < 0);
		await(() -> !flag("levelIntroActive"));
		// 96 / 2 - 18 / 2 = 39, so the paddle must end right of x = 39.
		assertTrue(paddleX() > 96 / 2 - 18 / 2);
	}

	@Test
	public void paddleMovesAndTheBallBreaksABrickAndScores() throws Exception {
		startGame(false);
		int start = paddleX();
		hold(Canvas.RIGHT, () -> paddleX() > start + 5);
		hold(Canvas.LEFT, () -> paddleX() < start - 5);
		park();
		int[][] bricks = bricks();
		for (int col = 0; col < 10; col++) {
			for (int row = 0; row < 10; row++) {
				// Fills only row 6, the lowest row a level file gives, with 311, a brick that
				// breaks on its next hit at power 1.
				bricks[col][row] = row == 6 ? 311 : 0;
			}
		}
		resume(4);
		// FIRE launches the ball, and the key is held until the ball has left the paddle.
		hold(Canvas.FIRE, () -> !flag("ballOnPaddle"));
		await(() -> {
			for (int col = 0; col < 10; col++) {
				// bricks is the live board array, so a brick that the loop clears shows up here.
				if (bricks[col][6] == 0) {
					return true;
				}
			}
			return false;
		});
		// One broken brick of this kind must score 15.
		assertEquals(15, number("currentScore"));
	}

	@Test
	public void caughtBonusTakesEffectAndShowsItsMessage() throws Exception {
		startGame(false);
		park();
		// The paddle's column on the 9-pixel brick grid: for example, paddleX 40 gives (40 + 5) /
		// 9 = 5.
		int cell = (paddleX() + 9 - 4) / 9;
		// 1000 + 311 carries bonus 1 on a brick that breaks on this hit, so hitBrick lets the
		// bonus fall.
		bricks()[cell][6] = 1000 + 311;
		call("hitBrick", cell, 6);
		resume(4);
		// Lives rise from 3 to 4 once the falling bonus reaches the paddle, which shows that bonus
		// 1 gives a life.
		await(() -> number("livesLeft") == 4);
		assertEquals(1, number("bonusTypeIndex"));
		assertTrue(number("bonusMessageTimer") > 0);
	}

	@Test
	public void clearedLevelOpensTheDoorAndLeavingLoadsTheNextLevel() throws Exception {
		startGame(false);
		park();
		int score = number("currentScore");
		// An empty board makes the loop mark the level as cleared on its next frame.
		for (int[] column : bricks()) {
			java.util.Arrays.fill(column, 0);
		}
		resume(4);
		await(() -> flag("levelCleared"));
		await(() -> value(get("rightDoor"), "column") > 0);
		// With the right door open, holding RIGHT moves the paddle out through it, and that loads
		// level 2 and adds 100 points.
		hold(Canvas.RIGHT, () -> number("levelNumber") == 2);
		assertEquals(score + 100, number("currentScore"));
		assertArrayEquals(levelFileFor(2), layout());
	}

	@Test
	public void losingTheLastBallEndsTheGameInNameEntry() throws Exception {
		startGame(false);
		set("livesLeft", 1);
		set("currentScore", 500);
		dropBall();
		// Losing the last ball copies the current score into player1Score.
		await(() -> number("livesLeft") == 0);
		assertEquals(500, number("player1Score"));
		// The play screen stays up for a while before name entry takes over.
		assertEquals(4, screen());
		await(() -> screen() == 6);
	}

	@Test
	public void pauseMenuResumesAndQuitsToTheMainMenu() throws Exception {
		startGame(false);
		pressZero();
		// FIRE on the pause menu's first item resumes play, and DOWN then FIRE quits to the main
		// menu.
		tap(Canvas.FIRE);
		await(() -> !flag("pauseMenuActive"));
		assertEquals(4, screen());
		pressZero();
		tap(Canvas.DOWN);
		tap(Canvas.FIRE);
		await(() -> screen() == 2);
		assertFalse(flag("pauseMenuActive"));
	}

	@Test
	public void pauseMenuExits() throws Exception {
		startGame(false);
		pressZero();
		// UP from the first pause item selects Exit, which destroys the MIDlet.
		tap(Canvas.UP);
		tap(Canvas.FIRE);
		await(() -> MIDletBridge.getCurrentMIDlet().getClass() != game);
	}

	@Test
	public void twoPlayersTakeTurnsKeepingBoardScoreAndLivesThenSeeResults() throws Exception {
		startGame(true);
		assertTrue(flag("twoPlayerMode"));
		// loseBall is called directly on the parked loop, so each turn change can be checked at
		// once.
		park();
		set("currentScore", 300);
		bricks()[0][6] = 0;
		int[][] boardOfPlayer2 = (int[][]) get("savedBricksP2");
		int cornerOfPlayer2 = boardOfPlayer2[0][6];
		// Player 1's score 300 and lives 3 - 1 = 2 are saved. Player 2 then starts with score 0, 3
		// lives and its own saved board.
		call("loseBall");
		assertEquals(2, number("currentPlayer"));
		assertEquals(300, number("player1Score"));
		assertEquals(2, number("player1Lives"));
		assertEquals(0, number("currentScore"));
		assertEquals(3, number("livesLeft"));
		assertEquals(cornerOfPlayer2, bricks()[0][6]);
		set("currentScore", 200);
		set("livesLeft", 1);
		// Player 2 loses its last ball, so play goes back to player 1 with the saved score, lives
		// and board, and the cleared corner is restored.
		call("loseBall");
		assertEquals(1, number("currentPlayer"));
		assertEquals(300, number("currentScore"));
		assertEquals(2, number("livesLeft"));
		assertEquals(0, bricks()[0][6]);
		set("livesLeft", 1);
		// Player 1's last ball ends the game and sets a delay of 40 before the results screen.
		call("loseBall");
		assertEquals(40, number("gameOverDelay"));
		resume(4);
		await(() -> screen() == 7);
		assertEquals(300, number("player1Score"));
		assertEquals(200, number("player2Score"));
		// FIRE on results screen 7 goes on to name entry.
		tap(Canvas.FIRE);
		assertEquals(6, screen());
	}
}
