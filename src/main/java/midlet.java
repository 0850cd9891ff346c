/*
 * Runs a single-screen brick-breaker game as a MIDlet, with all game and menu state in static
 * fields. The constructor sets the texts, shuffles the level order, opens the score stores and
 * shows the shared GameCanvas. Each draw method renders one screen, reads GameCanvas.snapshotKeys
 * or keyState, and changes screens by writing GameCanvas.screenState. runGame advances play one
 * frame at a time: it moves the balls in sub-steps, resolves brick contacts through
 * checkBallCollision and hitBrick, which decode the packed ints in bricks, and turns caught
 * bonuses into effects through applyBonus. loseBall and nextLevel reset per-life state and swap
 * each player's saved board.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class midlet extends MIDlet {

	public static String tipText = "";
	public static String hintText = "";
	public static String soundOffLabel = "";
	public static String soundOnLabel = "";
	public static String startLabel = "1";
	public static String hiScoresLabel = "";
	public static String resultsLabel = "";
	public static String helpLabel = "";
	public static String exitLabel = "";
	public static String easyLabel = "";
	public static String mediumLabel = "";
	public static String hardLabel = "";
	public static String resumeLabel = "";
	public static String quitLabel = "";
	public static String rightHelpText = "";
	public static String leftHelpText = "";
	public static String actionHelpText = "";
	public static String menuHelpText = "";
	public static String highScoreTitle = "";
	public static String creditsText = "";
	public static String aboutText = "";
	public static String enterNameText = "";
	public static String blankText = "";
	public static String player1Label = "";
	public static String player2Label = "";
	public static String player1WinsText = "";
	public static String player2WinsText = "";
	public static String drawText = "";

	public static String[] menuItems;
	public static String[] modeItems;

	public static Image[] bonusIcons;
	public static Image twoPlayerIcon;

	/**
	 * Percent chance, rolled once per type-1 brick in loadLevel, that the brick carries a bonus.
	 */
	public static int bonusChance = 20;
	/**
	 * Weights indexed like bonusImageNames; loadLevel walks them to map a roll of 0 to 99 onto a
	 * bonus index, and their total of 100 matches that roll's range.
	 */
	public static int[] bonusWeights = new int[] {0,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5};

	/**
	 * Image per bonus index, the same index that is stored in a brick's thousands place and
	 * dispatched by applyBonus; a brick with 0 there carries no bonus, so slot 0 is never
	 * launched.
	 */
	public static String[] bonusImageNames = new String[] { "countdown.png", "extra-life.png", "death.png",
			"bonus-50.png", "bonus-100.png", "bonus-250.png", "widen-ship.png", "narrow-ship.png", "increase-speed.png",
			"decrease-speed.png", "hold-ball.png", "split-ball.png", "super-ball.png", "next-level.png", "x-ray.png",
			"electrowall.png", "fixed-normal.png", "stunn-ship.png", "reverse-ship.png", "negative-ball.png",
			"gunbonus.png" };

	public static String[] penaltyMessages;
	public static String[] bonusMessages;

	/**
	 * runGame indexes this with messageBase and messageSecond. Every value this class gives them
	 * (0, 2, 4, 6, 8 and 10) is the first slot of a pair.
	 */
	public static String[] messageTexts = new String[] { "Player1", "Oyuncu 1", "Player2", "Oyuncu 2", "Are You Ready",
			"Hazir Misin", "Next", "Siradaki", "Lost a Ball", "Top Kaybettin", "You Loose", "Kaybettin",
			"Top Scores", "En iyi kim" };

	/**
	 * 1 marks a bonus index whose banner text comes from bonusMessages and 0 one whose text comes
	 * from penaltyMessages; runGame also sets the banner shadow colour only for the good ones.
	 */
	public static int[] bonusIsGood = new int[] {0,1,0,1,1,1,1,0,0,1,1,1,1,1,1,1,1,0,0,0,1};

	/**
	 * Maps a bonus index to a 1-based position in whichever list bonusIsGood selects. For example
	 * index 2 gives 1, so penaltyMessages[0], and index 11 gives 5, so bonusMessages[4].
	 */
	public static int[] messageIndexes = new int[] {0,1,1,2,3,4,7,2,3,8,9,5,11,14,10,12,13,4,6,5,6};
	
	/**
	 * Animation frame count per bonus index, passed to setFrames when spawnBonus launches a
	 * falling bonus.
	 */
	public static int[] bonusFrameCounts = new int[] {5,9,9,6,6,6,6,6,3,3,4,6,6,6,5,4,6,6,6,6,4};

	public static int[] levelColorsA = new int[] { 0, 2687171, 23747, 44739, 50039, 4834048, 11780864, 12817152,
			12779520, 12779662, 8716483 };

	public static int[] levelColorsB = new int[] { 0, 145, 10897, 31889, 37189, 1544448, 8491264, 9527552, 9502720,
			9502812, 5439633 };

	public static boolean twoPlayerMode = false;
	public static int languageOffset;
	/**
	 * Board geometry in pixels. Cell (x, y) starts at boardLeft + x * brickWidth, boardTop + y *
	 * brickHeight, so cell (2, 3) is at (22, 19). A ball moving right is turned back once its x
	 * passes boardRight.
	 */
	public static int brickWidth = 9;
	public static int brickHeight = 5;
	public static int boardLeft = 4;
	public static int boardTop = 4;
	public static int boardRight = 90;
	public static int paddleY = 50;

	public Display display;
	public static GameCanvas gameCanvas = new GameCanvas();

	public static Sound introSong;
	public static Sound bounceSound;
	public static Sound nextLevelSong;
	public static Sound bonusSound;
	public static Sound xRaySound;
	public static Sound wallSound;

	public static int player1ScoreSpare = 0;
	public static int player1Score = 0;
	public static int player1Lives = 3;
	public static int player1Level = 1;
	public static int player2Score = 0;
	public static int player2Lives = 3;
	public static int player2Level = 1;
	public static int currentPlayer = 1;

	/**
	 * Per-player copies of the 10x10 board. loseBall saves the live board into the current
	 * player's copy and loads the other player's copy when the turn changes.
	 */
	public static int[][] savedBricksP1;
	public static int[][] savedBricksP2;

	/**
	 * Set once every cell is empty or type 5, or by the next-level bonus. While it is set, runGame
	 * opens the right door and lets the paddle leave to the right, which calls nextLevel.
	 */
	public static boolean levelCleared = false;

	/**
	 * Slots 1 to 10 hold a shuffled permutation of the level file numbers 1 to 10, and slot 0 is
	 * unused. loadLevel reads slot (level % 10) + 1.
	 */
	public static int[] levelOrder;
	public static boolean unusedFlagB = false;

	public static Image menuBackground;
	public static Image levelBackground;

	public static Font smallFont;
	public static Font mediumFont;
	public static Font bigFont;

	public static int mainMenuSelection = 0;
	public static int menuSelection = 0;
	public static int messageBase;
	public static int messageSecond;
	public static int messageTimer;
	public static boolean modeMenuActive = false;
	/**
	 * Board cells, indexed [column][row], with decimal digit fields: ones = brick type, tens =
	 * tile column and scoring class, hundreds = hits taken, thousands and up = bonus index. For
	 * example 2351 is a type-1 brick drawn from tile column 4 (tens digit 5), with 3 hits taken
	 * and bonus 2. Only the first 10x10 cells are scanned.
	 */
	public static int[][] bricks;
	public static boolean levelLoaded = false;
	public static int paddleStartX = 270;

	public static Image glassTileImage;
	public static Image topBorder;
	public static Image leftBorder;
	public static Image rightBorder;
	public static Image bottomBorder;
	public static Image tileImage;
	public static Image fireballImage;
	public static Image ballImage;
	public static Image gameBuffer;
	public static Image numberSprites;
	public static Image electroWallImage;
	public static AnimatedSprite paddle;
	public static AnimatedSprite ball;
	public static AnimatedSprite ball2;
	public static AnimatedSprite cannon;
	public static AnimatedSprite cannonShots[];
	public static Graphics bufferGraphics;
	public static AnimatedSprite fallingSprites[];
	public static AnimatedSprite leftDoor;
	public static AnimatedSprite rightDoor;
	/**
	 * While ballOnPaddle is set, both balls ride the paddle. paddleGlued and paddle2Glued hold a
	 * single ball there after a sticky catch. The fire key clears all three flags, and so does the
	 * 10 s wait in runGame.
	 */
	public static boolean ballOnPaddle = true;
	public static boolean paddleGlued = true;
	public static boolean paddle2Glued = true;
	public static boolean ball2OnPaddle = true;
	public static boolean stickyBall = false;
	public static boolean paddleWide = false;
	public static boolean ball2Active = false;

	/**
	 * Start times in milliseconds for the timed effects. runGame compares them with the clock and
	 * shifts them forward when more than 1 s passes between frames.
	 */
	public static long speedUpTimeStart = 0;
	public static long lastFrameTime = 0;
	public static int frameCounter = 0;
	/**
	 * Velocity components on the same scale as ballSpeed. bounceOffPaddle sets their size from
	 * ballSpeed, and the brick and wall code only flips their signs.
	 */
	public static int ballDx = 500;
	public static int ballDy = -1000;
	public static int ball2Dx = 500;
	public static int ball2Dy = 500;
	/**
	 * Per-frame movement budget: runGame makes ballSpeed / 500 movement passes, so the reset value
	 * 5000 gives 10 passes and the floor of 1500 gives 3.
	 */
	public static int ballSpeed = 2000;
	public static int speedCounter = 0;
	public static int deathCounter = 0;
	/**
	 * Cells of four sample points on the ball (top centre, bottom centre, left middle, right
	 * middle), recomputed on each check. The last... arrays keep each point's previous brick-free
	 * cell, which tells a side entry from a top or bottom one.
	 */
	public static int[] ballCellX;
	public static int[] ballCellY;
	public static int[] lastBallCellX;

	public static int[] lastBallCellY;
	public static int[] ball2CellX;
	public static int[] ball2CellY;
	public static int[] lastBall2CellX;
	public static int[] lastBall2CellY;

	public static int wallScroll = 0;
	public static int bonusMessageTimer = 0;
	public static int gameOverDelay = 0;
	public static int bonusTypeIndex = 0;

	private static boolean levelIntroActive = true;
	private static boolean introTextShown = true;
	private static int leftHoldCount = 0;
	private static int rightHoldCount = 0;

	/**
	 * Cannon shots left, or -1 when no cannon is armed. spawnCannon sets it to 20000 and each fire
	 * press uses one.
	 */
	public static int cannonTimer = -1;
	/**
	 * Hits a brick takes per contact. It is 1 normally and 30 for the super ball, which breaks any
	 * brick and passes through. The negative ball uses -1, which undoes damage instead.
	 */
	public static int ballPower = 1;
	public static long powerTimeStart = 0;
	public static long stunTimeStart = 0;
	public static boolean stunActive = false;
	public static long reverseTimeStart = 0;
	public static boolean reverseActive = false;
	public static long xRayTimeStart = 0;
	public static boolean xRayActive = false;
	public static long wallTimeStart = 0;
	public static long levelTimeStart;
	public static boolean wallActive = false;
	public static int levelNumber = 1;
	public static int currentScore = 0;
	public static int highScoreTop = 1000000;
	public static int livesLeft = 3;

	private static RecordStore settingsStore;
	private static RecordStore highScoreStore;
	/**
	 * Names and scores of the stored high-score records, best first, refreshed by loadScores.
	 */
	public static byte[][] highScoreNames;
	public static int[] highScoreValues;
	/**
	 * Alphabet indexes in drawNameEntry for the name being typed, one per position, where 0 means
	 * blank; nine of the ten slots are used.
	 */
	public static int[] nameLetterIndexes = new int[10];
	public static int nameLetterCursor = 0;
	public static int nameLetterPosition = 0;

	public static boolean nameNeedsRefresh = true;
	public static boolean unusedFlag = false;
	public static int pauseMenuSelection = 0;
	public static boolean pauseMenuActive = false;
	/**
	 * State of nextRandom; it stays within 0 to 65425.
	 */
	public static int randomSeed = 14535;

	/**
	 * Sets the interface texts and menu lists. It also loads the two images the HUD and borders
	 * need, which must exist before loadGameAssets runs. languageOffset 0 picks the first variant
	 * of each messageTexts pair.
	 */
	public void initStrings() {
		
		soundOffLabel = "Sound: Off";
		soundOnLabel = "Sound: On";
		startLabel = "Start";
		resultsLabel = "Results";
		hiScoresLabel = "HiScores";
		helpLabel = "Help";
		exitLabel = "Exit";
		easyLabel = "Easy";
		mediumLabel = "Medium";
		hardLabel = "Hard";
		resumeLabel = "Resume";
		quitLabel = "Quit & Menu";
		player1Label = "Player 1";
		player2Label = "Player 2";
		player1WinsText = "Player 1 wins";
		player2WinsText = "Player 2 wins";
		drawText = "It's a draw";
		rightHelpText = "  [4] right";
		leftHelpText = "  [6] left";
		actionHelpText = "  [5] action";
		menuHelpText = "  [0] game menu";
		enterNameText = "Enter Your Name";
		// The menu selection stops at index 4, so index 5 is never shown directly; it parks the
		// sound label that is swapped into index 1 on toggle.
		menuItems = new String[] { startLabel, soundOnLabel, hiScoresLabel, helpLabel, exitLabel, soundOffLabel };
		modeItems = new String[] { "1 Player", "2 Players" };
		bottomBorder = loadImage("mbottom.png");
		// runGame reads these at messageIndexes - 1, so the order here must match the positions
		// stored in messageIndexes.
		bonusMessages = new String[] { "BALL !!", "! 50 !", "!! 100 !!", "!!! 250 !!!", "More Balls", "Shoot it !!",
				"Bigger!!", "Slower!!", "Grab it!!", "Spy glasses", "It's hot", "Safety first!", "That's good",
				"Come inside" };
		penaltyMessages = new String[] { "Die!!", "Smaller!!", "Faster!!", "Heart Attack!", "Not good!!", "Wrong Way!!" };
		twoPlayerIcon = loadImage("dplayer.png");
		languageOffset = 0;
	}
	
	public void initialize() {
		initStrings();
	}
	
	/**
	 * Builds levelOrder by drawing random slots 1 to 10 and numbering each slot when it is first
	 * drawn. For example, draws of 3, 3 and 7 give levelOrder[4] = 1, skip the repeat, then give
	 * levelOrder[8] = 2.
	 */
	public static void shuffleLevelOrder() {
		levelOrder = new int[11];
		for (int index = 1; index < 11; index++) {
			levelOrder[index] = -1;
		}
		int filledCount = 0;
		// Discards between 0 and 374 values, chosen from the clock, so the order differs between
		// runs even though the seed always starts at 14535.
		for (int skip = 0; skip < (System.currentTimeMillis() % 375); skip++) {
			nextRandom();
		}
		while (filledCount < 10) {
			int slot = nextRandom() % 10;
			if (levelOrder[slot + 1] == -1) {
				filledCount++;
				levelOrder[slot + 1] = filledCount;
			}
		}
	}

	/**
	 * The order of these steps matters. The menu texts exist before the canvas becomes current.
	 * GameCanvas.owner is set before any loadLevel call, because loadLevel reads the level files
	 * through the owner's class. The score stores are open before any screen reads high scores.
	 */
	public midlet() {

		initialize();
		shuffleLevelOrder();
		openRecordStores();
		GameCanvas.owner = this;
		display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
		bonusIcons = new Image[21];
		// Each sound is read into a 200-byte buffer. loadSound returns null on failure, and
		// playSound catches the exception a null sound then raises.
		introSong = loadSound("s_intro_song.png", 200);
		bonusSound = loadSound("s_bonus.png", 200);
		nextLevelSong = loadSound("s_level_next.png", 200);
		xRaySound = loadSound("s_x-ray.png", 200);
	}

	/**
	 * Runs a garbage collection before each load because every call creates a new Image. drawBrick
	 * calls this for each bonus brick on every x-ray redraw, and spawnBonus calls it once per
	 * launched bonus.
	 */
	public static Image loadBonusImage(int bonusIndex) {
		collectGarbage();
		return loadImage(bonusImageNames[bonusIndex]);
	}

	/**
	 * Marks the canvas as started and requests a repaint; an exception from either step is caught
	 * here rather than thrown as MIDletStateChangeException.
	 */
	public void startApp() throws MIDletStateChangeException {
		try {
			GameCanvas.started = true;
			gameCanvas.repaint();
		} catch (Exception exc) {
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	/**
	 * Loads the menu image lazily because drawModeMenu drops it and collects garbage when a game
	 * starts; the next menu frame loads it again.
	 */
	public static void drawMenuBackground(Graphics graphics) {
		if (menuBackground == null) {
			menuBackground = loadImage("menu.png");
		}
		graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		graphics.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * The same background as drawMenuBackground with an 88x57 panel filled over it at (3, 3). The
	 * help, name-entry and high-score screens use it.
	 */
	public static void drawMenuBox(Graphics graphics) {
		if (menuBackground == null) {
			menuBackground = loadImage("menu.png");
		}
		graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		graphics.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
		graphics.setColor(0xCBEACE);
		graphics.fillRect(3, 3, 88, 57);
	}

	/**
	 * Shows only the highlighted choice, one or two players. Key bits 1 or 8 move forward and 2 or
	 * 4 move back within 0 to 1, and bit 0x10 starts a game. After any key, clearInput zeroes both
	 * key fields so one press acts once.
	 */
	public static void drawModeMenu(Graphics graphics) {
		drawMenuBackground(graphics);
		graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		graphics.setFont(mediumFont);
		graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		graphics.setColor(255, 255, 255);
		graphics.drawString(modeItems[menuSelection], 48, 50, Graphics.TOP | Graphics.HCENTER);
		if (GameCanvas.snapshotKeys != 0) {
			if (((GameCanvas.snapshotKeys & 1) > 0 || (GameCanvas.snapshotKeys & 8) > 0) && menuSelection != 1) {
				menuSelection++;
			} else if (((GameCanvas.snapshotKeys & 2) > 0 || (GameCanvas.snapshotKeys & 4) > 0) && menuSelection != 0) {
				menuSelection--;
			}
			if ((GameCanvas.snapshotKeys & 0x10) > 0) {
				// Either choice releases the menu image before level assets load and stops the
				// intro tune. startLevel then resets both players. levelLoaded false makes the
				// next runGame call run loadGameAssets.
				switch (menuSelection) {
				case 0:
					menuBackground = null;
					collectGarbage();
					stopSound(introSong);
					modeMenuActive = false;
					startLevel(false);
					levelLoaded = false;
					GameCanvas.screenState = 4;
					break;
				case 1:
					menuBackground = null;
					collectGarbage();
					stopSound(introSong);
					modeMenuActive = false;
					startLevel(true);
					levelLoaded = false;
					GameCanvas.screenState = 4;
					break;
				}
			}
			clearInput();
		}
	}

	/**
	 * Calls playSound on every frame, which starts the intro tune only when it is not already
	 * playing. It also creates the three fonts on first use. The help, results, name-entry,
	 * high-score and game screens draw with these fonts, so this menu must have run first.
	 */
	public static void drawMainMenu(Graphics graphics) {
		playSound(introSong, true);
		if (modeMenuActive) {
			drawModeMenu(graphics);
		} else {
			drawMenuBackground(graphics);
			graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
			if (smallFont == null) {
				smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			}
			if (bigFont == null) {
				bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			}
			if (mediumFont == null) {
				mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			}
			graphics.setFont(mediumFont);
			graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
			graphics.setColor(255, 255, 255);
			graphics.drawString(menuItems[mainMenuSelection], 48, 50, Graphics.TOP | Graphics.HCENTER);
			if (GameCanvas.snapshotKeys != 0) {
				if (((GameCanvas.snapshotKeys & 1) > 0 || (GameCanvas.snapshotKeys & 8) > 0) && mainMenuSelection != 4) {
					mainMenuSelection++;
				} else if (((GameCanvas.snapshotKeys & 2) > 0 || (GameCanvas.snapshotKeys & 4) > 0) && mainMenuSelection != 0) {
					mainMenuSelection--;
				}
				if ((GameCanvas.snapshotKeys & 0x10) > 0) {
					// Choice 0 replaces this menu with the player-count menu on the next frame.
					// Choices 2 and 3 set screenState 5 and 3, and choice 4 sets
					// GameCanvas.stopped.
					switch (mainMenuSelection) {
					case 0:
						modeMenuActive = true;
						break;
					case 1:
						// Sound on/off switches volume between x and 255-x.
						// playSound does nothing below 10. Menu labels 1 and 5 are swapped to
						// match.
						GameCanvas.volume = 255 - GameCanvas.volume;
						if (GameCanvas.volume < 10) {
							stopSound(introSong);
						}
						String tempLabel = menuItems[1];
						menuItems[1] = menuItems[5];
						menuItems[5] = tempLabel;
						break;
					case 2:
						GameCanvas.screenState = 5;
						break;
					case 3:
						GameCanvas.screenState = 3;
						break;
					case 4:
						GameCanvas.stopped = true;
						break;
					}
				}
				clearInput();
			}
		}
	}

	/**
	 * Lists the key help lines on the menu box; bit 0x10 sets screenState 2 and clears input.
	 */
	public static void drawHelpScreen(Graphics graphics) {
		drawMenuBox(graphics);
		graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		graphics.setColor(255, 255, 255);
		graphics.setFont(smallFont);
		graphics.drawString(rightHelpText, 7, 10, Graphics.LEFT | Graphics.TOP);
		graphics.drawString(leftHelpText, 7, 20, Graphics.LEFT | Graphics.TOP);
		graphics.drawString(actionHelpText, 7, 30, Graphics.LEFT | Graphics.TOP);
		graphics.drawString(menuHelpText, 7, 40, Graphics.LEFT | Graphics.TOP);
		graphics.setColor(255, 255, 255);
		graphics.setFont(mediumFont);
		graphics.drawString(menuItems[3], 48, 50, Graphics.TOP | Graphics.HCENTER);
		if ((GameCanvas.snapshotKeys & 0x10) > 0) {
			GameCanvas.screenState = 2;
			clearInput();
		}
	}

	/**
	 * End screen for two players. It shows both totals and the winner, or the draw text when the
	 * totals are equal; bit 0x10 moves to screenState 6.
	 */
	public static void drawResultsScreen(Graphics graphics) {
		drawMenuBackground(graphics);
		graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		graphics.setColor(255, 255, 255);
		graphics.setFont(bigFont);
		graphics.drawString(resultsLabel, 48, 3, Graphics.TOP | Graphics.HCENTER);
		graphics.setFont(smallFont);
		// Adding 100000000 and dropping the first character zero-pads the score to eight digits:
		// 1234 gives "100001234" and then "00001234". This holds for scores from 0 to 99999999.
		graphics.drawString(
				new StringBuffer(player1Label).append(": ").append(String.valueOf(100000000 + player1Score).substring(1, 9))
						.toString(),
				48, 15, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(
				new StringBuffer(player2Label).append(": ").append(String.valueOf(100000000 + player2Score).substring(1, 9))
						.toString(),
				48, 25, Graphics.TOP | Graphics.HCENTER);
		graphics.setFont(bigFont);
		if (player1Score > player2Score) {
			graphics.drawString(player1WinsText, 48, 36, Graphics.TOP | Graphics.HCENTER);
		} else if (player1Score < player2Score) {
			graphics.drawString(player2WinsText, 48, 36, Graphics.TOP | Graphics.HCENTER);
		} else {
			graphics.drawString(drawText, 48, 36, Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setColor(255, 255, 255);
		graphics.setFont(mediumFont);
		graphics.drawString(resultsLabel, 48, 50, Graphics.TOP | Graphics.HCENTER);
		if ((GameCanvas.snapshotKeys & 0x10) > 0) {
			GameCanvas.screenState = 6;
			clearInput();
		}
	}

	/**
	 * Prepares a new game. Sprites and images are created once and reused, while the doors, board,
	 * borders and paddle start position are reset on every call. runGame calls it whenever
	 * levelLoaded is false.
	 */
	public static void loadGameAssets() {
		if (leftDoor == null) {
			leftDoor = new AnimatedSprite(loadImage("doorleft.png"), 1, 5);
		}
		if (rightDoor == null) {
			rightDoor = new AnimatedSprite(loadImage("doorright.png"), 1, 5);
		}
		if (fireballImage == null) {
			fireballImage = loadImage("fireball.png");
		}
		if (ballImage == null) {
			ballImage = loadImage("ball.png");
		}
		leftDoor.column = 0;
		leftDoor.frameDelay = 4;
		leftDoor.looping = false;
		rightDoor.column = 0;
		rightDoor.frameDelay = 4;
		rightDoor.looping = false;
		if (glassTileImage == null) {
			glassTileImage = loadImage("glasstiles.png");
		}
		Image shotImage = loadImage("fire.png");
		// All 20 shot sprites share the one image loaded above. That image is loaded on every call
		// but is only used when the array is first built.
		if (cannonShots == null) {
			cannonShots = new AnimatedSprite[20];
			for (int slot = 0; slot < 20; slot++) {
				cannonShots[slot] = new AnimatedSprite(shotImage, 1, 3);
				cannonShots[slot].inFlight = false;
			}
		}
		// Twenty falling-bonus slots. spawnBonus takes the first slot not in flight, so at most 20
		// bonuses fall at once.
		if (fallingSprites == null) {
			fallingSprites = new AnimatedSprite[20];
			for (int bonusIndex = 0; bonusIndex < 20; bonusIndex++) {
				fallingSprites[bonusIndex] = new AnimatedSprite();
			}
		}
		if (electroWallImage == null) {
			electroWallImage = loadImage("electro-wall.png");
		}
		if (ballCellX == null) {
			ballCellX = new int[4];
			ballCellY = new int[4];
			lastBallCellX = new int[4];
			lastBallCellY = new int[4];
			ball2CellX = new int[4];
			ball2CellY = new int[4];
			lastBall2CellX = new int[4];
			lastBall2CellY = new int[4];
			for (int slot = 0; slot < 4; slot++) {
				ballCellX[slot] = 0;
				ballCellY[slot] = 0;
				lastBallCellX[slot] = 0;
				lastBallCellY[slot] = 0;
				ball2CellX[slot] = 0;
				ball2CellY[slot] = 0;
				lastBall2CellX[slot] = 0;
				lastBall2CellY[slot] = 0;
			}
		}
		if (bricks == null) {
			bricks = new int[20][20];
			savedBricksP1 = new int[20][20];
			savedBricksP2 = new int[20][20];
		}
		if (gameBuffer == null) {
			gameBuffer = Image.createImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
			bufferGraphics = gameBuffer.getGraphics();
		}
		// The level is loaded twice so each player gets the same layout with separately rolled
		// bonuses. Player 2's copy is taken first, which leaves bricks holding player 1's board to
		// match currentPlayer 1.
		loadLevel(levelNumber);
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 10; col++) {
				savedBricksP2[row][col] = bricks[row][col];
			}
		}
		loadLevel(levelNumber);
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 10; col++) {
				savedBricksP1[row][col] = bricks[row][col];
			}
		}
		numberSprites = loadImage("numbers.png");
		topBorder = loadImage("mtop.png");
		leftBorder = loadImage("mleft.png");
		rightBorder = loadImage("mright.png");
		tileImage = loadImage("tile.png");
		levelLoaded = true;
		levelIntroActive = true;
		if (paddle == null) {
			paddle = new AnimatedSprite(loadImage("paddle.png"), 1, 1, 0, 0, 0);
			ball = new AnimatedSprite(loadImage("ball.png"), 1, 1, 0, 0, 0);
			ball2 = new AnimatedSprite(loadImage("ball.png"), 1, 1, 0, 0, 0);
		}
		// Starts the paddle two widths left of the screen so the intro in runGame can slide it in
		// through the left door.
		paddle.setPosition(0 - paddle.frameWidth * 2, 48);
		ballOnPaddle = true;
		paddleGlued = true;
		paddle2Glued = true;
		drawBricks(true, 0, 0);
	}
	
	/**
	 * Drops every falling bonus. runGame calls it when an intro message starts, and nextLevel
	 * calls it before loading the next board.
	 */
	public static void clearFallingBonuses() {
		for (int index = 0; index < 20; index++) {
			fallingSprites[index].inFlight = false;
		}
	}

	/**
	 * Resets all per-game state for a new one- or two-player game and reshuffles the level order.
	 * In one-player mode player 2 gets 0 lives, so loseBall never passes the turn and starts game
	 * over when player 1 runs out. On the first game resetBall runs before the ball sprites exist,
	 * which its try block tolerates.
	 */
	public static void startLevel(boolean twoPlayers) {
		twoPlayerMode = twoPlayers;
		loadScores();
		// The best stored score, which drawHud shows in one-player mode.
		highScoreTop = highScoreValues[0];
		shuffleLevelOrder();
		livesLeft = 3;
		currentScore = 0;
		levelNumber = 1;
		currentPlayer = 1;
		bonusMessageTimer = 0;
		messageTimer = 0;
		player1Lives = 3;
		player1Score = 0;
		player1Level = 1;
		if (twoPlayers) {
			player2Lives = 3;
		} else {
			player2Lives = 0;
		}
		player2Score = 0;
		player2Level = 1;
		levelLoaded = false;
		resetBall();
	}

	/**
	 * Fills bricks from a level file, then post-processes it: type 4 becomes type 1, and each
	 * type-1 cell may gain a random bonus. Level numbers wrap every 10, so level 1 reads
	 * levelOrder[2], level 9 reads levelOrder[10] and level 10 reads levelOrder[1]. The background
	 * for the same file number is loaded last.
	 */
	public static void loadLevel(int level) {
		int levelIndex = (level % 10) + 1;
		InputStream levelStream = GameCanvas.owner.getClass().getResourceAsStream(new StringBuffer("/level").append(levelOrder[levelIndex]).append(".txt").toString());
		try {
			int row = 0;
			int column = 0;
			// The file is scanned one character at a time. Each '#' is followed by five digits
			// forming one cell value, ten values complete a row, and ten rows are read. Only rows
			// 0 to 6 are stored; rows 7 to 9 are read and discarded.
			while (row < 10) {
				char marker = (char) levelStream.read();
				if (marker == '#') {
					// Subtracting 48 turns an ASCII digit into its value, so "#02351" gives the
					// digits 0, 2, 3, 5, 1 and the cell value 2351.
					char digit1 = (char) (levelStream.read() - 48);
					char digit2 = (char) (levelStream.read() - 48);
					char digit3 = (char) (levelStream.read() - 48);
					char digit4 = (char) (levelStream.read() - 48);
					char digit5 = (char) (levelStream.read() - 48);
					if (row < 7) {
						bricks[column][row] = digit1 * 10000 + digit2 * 1000 + digit3 * 100 + digit4 * 10 + digit5;
					}
					column++;
				}
				if (column == 10) {
					column = 0;
					row++;
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		try {
			levelStream.close();
		} catch (Exception ignored) {
		}
		for (int col = 0; col < 10; col++) {
			for (int row = 0; row < 10; row++) {
				// Type 4, which regenerates after breaking, becomes type 1 at load with its other
				// digits kept.
				if (bricks[col][row] % 10 == 4) {
					bricks[col][row] = (bricks[col][row] / 10) * 10 + 1;
				}
				// Only type-1 bricks can receive a bonus. nextRandom is never negative, so both
				// rolls lie in 0 to 99.
				if (bricks[col][row] % 10 == 1 && (nextRandom() % 100) < bonusChance) {
					int pick = nextRandom() % 100;
					int bonusIndex = 0;
					// bonusWeights[0] is 0 and the rest are 5, so bonusIndex works out to
					// ceil(pick / 5). A pick of 7 gives 2 and a pick of 99 gives 20. A pick of 0
					// leaves bonusIndex at 0, and the brick gets no bonus even though the chance
					// roll passed.
					for (int weightSum = 0; weightSum < pick; weightSum += bonusWeights[bonusIndex]) {
						bonusIndex++;
					}
					// Adding to the thousands place keeps the lower digits, so 351 given bonus 7
					// becomes 7351.
					bricks[col][row] += 1000 * bonusIndex;
				}
			}
		}
		// Prints the final board to standard output, one column per line.
		for (int col = 0; col < 10; col++) {
			System.out.println();
			for (int row = 0; row < 10; row++) {
				System.out.print("#".concat(String.valueOf(bricks[col][row])));
			}
		}
		levelBackground = loadImage(new StringBuffer("lvl").append(levelOrder[levelIndex]).append("-bckgrd.png").toString());
		logObject(new StringBuffer("lvl").append(levelOrder[levelIndex]).append("-bckgrd.png").toString());
	}

	/**
	 * Repaints one cell on the target. It clips to the cell, redraws the level background there,
	 * then draws the tile its digits select. Types 2 and 6 to 9 stop after the background, so
	 * those bricks stay invisible. The sheet is shifted so the clip shows one tile: for 321,
	 * tileIndex 1 and rowIndex 2 move it one brick left and two bricks up.
	 */
	public static void drawBrick(int cellX, int cellY, Graphics target) {
		int brickValue = bricks[cellX][cellY];
		int tileIndex = ((brickValue / 10) % 10) - 1;
		int rowIndex = (((brickValue / 10) % 100) / 10) - 1;
		// Levels 10, 20 and so on map to 10 instead of 0; this picks the glass-tile row shown
		// under x-ray.
		int levelIndex = levelNumber % 10;
		if (levelIndex == 0) {
			levelIndex = 10;
		}
		target.setClip(cellX * brickWidth + boardLeft, cellY * brickHeight + boardTop, brickWidth, brickHeight);
		target.drawImage(levelBackground, 3, 3, Graphics.LEFT | Graphics.TOP);
		if (bricks[cellX][cellY] % 10 == 2) {
			return;
		}
		if (bricks[cellX][cellY] % 10 > 5) {
			return;
		}
		target.setClip(cellX * brickWidth + boardLeft + brickWidth / 2, cellY * brickHeight + boardTop + boardTop / 2, brickWidth, brickHeight);
		// Type 5 uses the tile at column 8, row 2 of the sheet whatever its other digits are.
		if (bricks[cellX][cellY] % 10 == 5) {
			target.setClip(cellX * brickWidth + boardLeft, cellY * brickHeight + boardTop, brickWidth, brickHeight);
			target.drawImage(tileImage, cellX * brickWidth + boardLeft - brickWidth * 8, cellY * brickHeight + boardTop - brickHeight * 2, Graphics.LEFT | Graphics.TOP);
		} else if (xRayActive && bricks[cellX][cellY] / 1000 != 0) {
			// With x-ray on, a bonus brick shows the top-left frame of its bonus image instead of
			// a tile.
			target.setClip(cellX * brickWidth + boardLeft, cellY * brickHeight + boardTop, brickWidth, brickHeight);
			target.drawImage(loadBonusImage(bricks[cellX][cellY] / 1000), cellX * brickWidth + boardLeft, cellY * brickHeight + boardTop, Graphics.LEFT | Graphics.TOP);
		} else if (xRayActive) {
			target.setClip(cellX * brickWidth + boardLeft, cellY * brickHeight + boardTop, brickWidth, brickHeight);
			target.drawImage(glassTileImage, cellX * brickWidth + boardLeft, cellY * brickHeight + boardTop - brickHeight * (levelIndex - 1),
					Graphics.LEFT | Graphics.TOP);
		} else {
			target.setClip(cellX * brickWidth + boardLeft, cellY * brickHeight + boardTop, brickWidth, brickHeight);
			target.drawImage(tileImage, cellX * brickWidth + boardLeft - brickWidth * tileIndex, cellY * brickHeight + boardTop - brickHeight * rowIndex,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Updates the off-screen gameBuffer that runGame copies to the screen each frame. With redraw
	 * set, it repaints the background and every nonzero cell and ignores cellX and cellY.
	 * Otherwise it repaints only that one cell.
	 */
	public static void drawBricks(boolean redraw, int cellX, int cellY) {
		bufferGraphics.setClip(3, 3, GameCanvas.viewWidth - 3, GameCanvas.viewHeight - 3);
		if (redraw) {
			bufferGraphics.drawImage(levelBackground, 3, 3, Graphics.LEFT | Graphics.TOP);
			for (int x = 0; x < 10; x++) {
				for (int y = 0; y < 10; y++) {
					if (bricks[x][y] != 0) {
						drawBrick(x, y, bufferGraphics);
					}
				}
			}
		}
		if (!redraw) {
			drawBrick(cellX, cellY, bufferGraphics);
		}
	}

	/**
	 * Applies one contact to a cell and returns true if the ball should bounce or false if it
	 * passes through. Types 1 and 4 have 4 minus the hundreds digit hits left. A ballPower above
	 * that breaks the brick without a bounce, an equal power breaks it with a bounce, and a lower
	 * power adds to the hundreds digit. For example 1211 has 2 hits left: one hit makes it 1311,
	 * and the next clears it and launches bonus 1.
	 */
	public static boolean hitBrick(int cellX, int cellY) {
		// A negative ball never breaks a brick and always bounces. A type-1 brick with two or more
		// hits taken has one hit undone, and a hidden type 2 is revealed as type 1.
		if (ballPower < 0) {
			if (bricks[cellX][cellY] % 10 == 1 && 4 - (bricks[cellX][cellY] / 100) % 10 < 3) {
				bricks[cellX][cellY] = (bricks[cellX][cellY] / 100 - 1) * 100 + bricks[cellX][cellY] % 100;
			}
			if (bricks[cellX][cellY] % 10 == 2) {
				bricks[cellX][cellY] = (bricks[cellX][cellY] / 10) * 10 + 1;
				if (4 - (bricks[cellX][cellY] / 100) % 10 < 3) {
					bricks[cellX][cellY] = (bricks[cellX][cellY] / 10) * 10 + 1;
				}
				return true;
			}
			return true;
		} else if (bricks[cellX][cellY] % 10 == 1) {
			int hitsLeft = 4 - ((bricks[cellX][cellY] / 100) % 10);
			if (ballPower > hitsLeft) {
				spawnBonus(cellX, cellY);
				bricks[cellX][cellY] = 0;
				return false;
			} else if (ballPower == hitsLeft) {
				spawnBonus(cellX, cellY);
				bricks[cellX][cellY] = 0;
				return true;
			} else {
				bricks[cellX][cellY] += 100 * ballPower;
				return true;
			}
		} else if (bricks[cellX][cellY] % 10 == 2) {
			// A hidden type-2 brick is revealed as a visible type 1 on its first hit.
			bricks[cellX][cellY] = (bricks[cellX][cellY] / 10) * 10 + 1;
			return true;
		} else if (bricks[cellX][cellY] % 10 == 3) {
			// explosive brick clears its neighbourhood; only an index of -1 would fall outside the
			// 20x20 array, so the loops start at 0
			for (int x = Math.max(cellX - 1, 0); x <= cellX + 1; x++) {
				for (int y = Math.max(cellY - 1, 0); y <= cellY + 1; y++) {
					bricks[x][y] = 0;
				}
			}
			// The caller redraws only the hit cell, so the cleared neighbours are redrawn here.
			drawBricks(true, 0, 0);
			return true;
		} else if (bricks[cellX][cellY] % 10 == 4) {
			// Breaks like type 1, but the cell is set to type 9 instead of cleared. runGame counts
			// it back down to type 4 with its tile, damage and bonus digits kept, so breaking it
			// again launches the same bonus.
			int hitsLeft = 4 - ((bricks[cellX][cellY] / 100) % 10);
			if (ballPower > hitsLeft) {
				spawnBonus(cellX, cellY);
				bricks[cellX][cellY] = (bricks[cellX][cellY] / 10) * 10 + 9;
				return false;
			} else if (ballPower == hitsLeft) {
				spawnBonus(cellX, cellY);
				bricks[cellX][cellY] = (bricks[cellX][cellY] / 10) * 10 + 9;
				return true;
			} else {
				bricks[cellX][cellY] += 100 * ballPower;
				return true;
			}
		} else {
			// Type 5 cannot be broken and always bounces the ball, while the hidden counting-down
			// types 6 to 9 let the ball through.
			return bricks[cellX][cellY] % 10 == 5;
		}
	}

	/**
	 * Launches the cell's bonus, if it has one, from the cell's top-left corner into the first
	 * free falling slot. If all 20 slots are in flight, the bonus is lost. It must run before the
	 * caller clears the cell, since it reads the bonus from the cell value.
	 */
	public static void spawnBonus(int cellX, int cellY) {
		if (bricks[cellX][cellY] / 1000 != 0) {
			for (int slot = 0; slot < 20; slot++) {
				if (!fallingSprites[slot].inFlight) {
					fallingSprites[slot].inFlight = true;
					fallingSprites[slot].visible = true;
					fallingSprites[slot].frameDelay = 2;
					fallingSprites[slot].bonusIndex = bricks[cellX][cellY] / 1000;
					fallingSprites[slot].setFrames(loadBonusImage(bricks[cellX][cellY] / 1000), 1, bonusFrameCounts[bricks[cellX][cellY] / 1000]);
					fallingSprites[slot].setPosition(cellX * brickWidth + boardLeft, cellY * brickHeight + boardTop);
					return;
				}
			}
			return;
		}
	}

	/**
	 * Tests the main ball against the board and returns true when a brick bounced it, which makes
	 * runGame end the frame's movement. A main ball leaving the bottom first costs a life. If a
	 * second ball is in play, the main ball takes over ball 2's position and velocity instead.
	 */
	public static boolean checkBallCollision() {
		if (!levelIntroActive && ball.screenY > GameCanvas.viewHeight && ballDy > 0) {
			if (ball2Active) {
				mergeBall(true);
			} else {
				loseBall();
			}
		}
		// Sample points: 0 is top centre, 1 bottom centre, 2 left middle and 3 right middle. With
		// a 3-pixel-wide ball at x 20, sample 0 lies in column (20 - 4 + 1) / 9 = 1.
		ballCellX[0] = (ball.screenX - boardLeft + ball.frameWidth / 2) / brickWidth;
		ballCellY[0] = (ball.screenY - boardTop) / brickHeight;
		ballCellX[1] = (ball.screenX - boardLeft + ball.frameWidth / 2) / brickWidth;
		ballCellY[1] = (ball.screenY - boardTop + ball.frameHeight) / brickHeight;
		ballCellX[2] = (ball.screenX - boardLeft) / brickWidth;
		ballCellY[2] = (ball.screenY - boardTop + ball.frameHeight / 2) / brickHeight;
		ballCellX[3] = (ball.screenX - boardLeft + ball.frameWidth) / brickWidth;
		ballCellY[3] = (ball.screenY - boardTop + ball.frameHeight / 2) / brickHeight;
		for (int sample = 0; sample < 4; sample++) {
			// A sample on the trailing side is skipped: moving down ignores the top point, moving
			// right ignores the left point, and so on. Samples are tried in order and only the
			// first brick found is handled.
			boolean covers = true;
			if (ballDy > 0 && sample == 0) {
				covers = false;
			}
			if (ballDy < 0 && sample == 1) {
				covers = false;
			}
			if (ballDx > 0 && sample == 2) {
				covers = false;
			}
			if (ballDx < 0 && sample == 3) {
				covers = false;
			}
			if (bricks[ballCellX[sample]][ballCellY[sample]] != 0 && covers) {
				playSound(bounceSound, false);
				// Points depend on the tens digit. Digits 1 to 3 give 15, 20 and 25. Digits 4 to 8
				// give 5, 10, 1, 2 and 5. Digit 9 gives 5.
				switch (bricks[ballCellX[sample]][ballCellY[sample]] / 10 % 10) {
				case 1:
					currentScore += 15;
					break;
				case 2:
					currentScore += 20;
					break;
				case 3:
					currentScore += 25;
					break;
				case 4:
					currentScore += 5;
					break;
				case 5:
					currentScore += 10;
					break;
				case 6:
					currentScore += 1;
					break;
				case 7:
					currentScore += 2;
					break;
				case 8:
					currentScore += 5;
					break;
				}
				if (bricks[ballCellX[sample]][ballCellY[sample]] / 10 % 10 > 8) {
					currentScore += 5;
				}
				boolean hit = hitBrick(ballCellX[sample], ballCellY[sample]);
				if (hit) {
					int dirX = -1 * ballDx / Math.abs(ballDx) * 1000;
					int dirY = -1 * ballDy / Math.abs(ballDy) * 1000;
					ball.moveClamped(dirX, dirY, 1000);
				}
				// The side of entry decides the flip. If this sample's column differs from its
				// last brick-free column, the ball came in from the side and dx flips. Otherwise,
				// if the row differs, dy flips. If neither differs, no velocity changes.
				if (hit & lastBallCellX[sample] != ballCellX[sample]) {
					ballDx *= -1;
				} else if (hit & lastBallCellY[sample] != ballCellY[sample]) {
					ballDy *= -1;
				}
				drawBricks(false, ballCellX[sample], ballCellY[sample]);
				return hit;
			} else {
				// Records the cell each sample occupied while touching no brick; the side-of-entry
				// test above relies on these values.
				if (ballCellX[sample] != lastBallCellX[sample]) {
					lastBallCellX[sample] = ballCellX[sample];
				}
				if (ballCellY[sample] != lastBallCellY[sample]) {
					lastBallCellY[sample] = ballCellY[sample];
				}
			}
		}
		return false;
	}

	/**
	 * The same test for ball 2, except that each contact is worth a flat 5 points. runGame calls
	 * it only while ball2Active is set, so when ball 2 falls out the split just ends without
	 * costing a life.
	 */
	public static boolean checkBall2Collision() {
		if (!levelIntroActive && ball2.screenY > GameCanvas.viewHeight && ball2Dy > 0) {
			if (ball2Active) {
				mergeBall(false);
			} else {
				loseBall();
			}
		}
		ball2CellX[0] = (ball2.screenX - boardLeft + ball2.frameWidth / 2) / brickWidth;
		ball2CellY[0] = (ball2.screenY - boardTop) / brickHeight;
		ball2CellX[1] = (ball2.screenX - boardLeft + ball2.frameWidth / 2) / brickWidth;
		ball2CellY[1] = (ball2.screenY - boardTop + ball2.frameHeight) / brickHeight;
		ball2CellX[2] = (ball2.screenX - boardLeft) / brickWidth;
		ball2CellY[2] = (ball2.screenY - boardTop + ball2.frameHeight / 2) / brickHeight;
		ball2CellX[3] = (ball2.screenX - boardLeft + ball2.frameWidth) / brickWidth;
		ball2CellY[3] = (ball2.screenY - boardTop + ball2.frameHeight / 2) / brickHeight;
		for (int sample = 0; sample < 4; sample++) {
			boolean covers = true;
			if (ball2Dy > 0 && sample == 0) {
				covers = false;
			}
			if (ball2Dy < 0 && sample == 1) {
				covers = false;
			}
			if (ball2Dx > 0 && sample == 2) {
				covers = false;
			}
			if (ball2Dx < 0 && sample == 3) {
				covers = false;
			}
			if (bricks[ball2CellX[sample]][ball2CellY[sample]] != 0 && covers) {
				playSound(bounceSound, false);
				currentScore += 5;
				boolean hit = hitBrick(ball2CellX[sample], ball2CellY[sample]);
				if (hit) {
					int dirX = -1 * ball2Dx / Math.abs(ball2Dx) * 1000;
					int dirY = -1 * ball2Dy / Math.abs(ball2Dy) * 1000;
					ball2.moveClamped(dirX, dirY, 1000);
				}
				if (hit & lastBall2CellX[sample] != ball2CellX[sample]) {
					ball2Dx *= -1;
				} else if (hit & lastBall2CellY[sample] != ball2CellY[sample]) {
					ball2Dy *= -1;
				}
				drawBricks(false, ball2CellX[sample], ball2CellY[sample]);
				return hit;
			} else {
				if (ball2CellX[sample] != lastBall2CellX[sample]) {
					lastBall2CellX[sample] = ball2CellX[sample];
				}
				if (ball2CellY[sample] != lastBall2CellY[sample]) {
					lastBall2CellY[sample] = ball2CellY[sample];
				}
			}
		}
		return false;
	}

	/**
	 * Advances and draws one frame of play. It checks the pause menu, loads assets lazily and
	 * catches up the timers. It then does one of three things: shows a centred message, which
	 * freezes play; counts down game over; or runs the full update. The full update moves and
	 * draws the sprites, resolves collisions and timeouts, draws borders and HUD, and ends with
	 * the intro slide-in or player input.
	 */
	public static void runGame(Graphics graphics) {
		if (pauseMenuActive) {
			drawPauseMenu(graphics);
		} else {
			if (!levelLoaded) {
				loadGameAssets();
			}
			// shift running timers forward by the time the game was not drawn
			if (System.currentTimeMillis() - lastFrameTime > 1000) {
				// Only the time beyond one second counts. A 5000 ms gap moves each running start
				// time 4000 ms later, so an effect counts just 1 s of that gap.
				speedUpTimeStart += System.currentTimeMillis() - lastFrameTime - 1000;
				if (stunActive) {
					stunTimeStart += System.currentTimeMillis() - lastFrameTime - 1000;
				}
				if (reverseActive) {
					reverseTimeStart += System.currentTimeMillis() - lastFrameTime - 1000;
				}
				if (xRayActive) {
					xRayTimeStart += System.currentTimeMillis() - lastFrameTime - 1000;
				}
				if (wallActive) {
					wallTimeStart += System.currentTimeMillis() - lastFrameTime - 1000;
				}
				if (ballOnPaddle) {
					levelTimeStart += System.currentTimeMillis() - lastFrameTime - 1000;
				}
			}
			lastFrameTime = System.currentTimeMillis();
			// While a message is shown, only its text is drawn and nothing moves. Any bonus banner
			// is cancelled.
			if (messageTimer > 0) {
				bonusMessageTimer = 0;
				graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
				graphics.setFont(mediumFont);
				graphics.setColor(0xF40000);
				// Each message has two variants in consecutive slots of messageTexts. messageBase
				// picks the pair and languageOffset (set to 0 in initStrings) picks the variant.
				// messageSecond of -1 means there is only one line.
				graphics.drawString(messageTexts[messageBase + languageOffset], 46, 20, Graphics.TOP | Graphics.HCENTER);
				if (messageSecond > -1) {
					graphics.drawString(messageTexts[messageSecond + languageOffset], 46, 32, Graphics.TOP | Graphics.HCENTER);
				}
				graphics.setColor(0xffff00);
				graphics.drawString(messageTexts[messageBase + languageOffset], 48, 21, Graphics.TOP | Graphics.HCENTER);
				if (messageSecond > -1) {
					graphics.drawString(messageTexts[messageSecond + languageOffset], 48, 33, Graphics.TOP | Graphics.HCENTER);
				}
				messageTimer--;
			} else {
				// After startGameOver, play waits 40 frames. The screen state then becomes 7 in
				// two-player mode or 6 otherwise.
				if (gameOverDelay > 0) {
					gameOverDelay--;
					if (gameOverDelay == 0) {
						currentScore = Math.max(player1Score, player2Score);
						if (twoPlayerMode) {
							GameCanvas.screenState = 7;
						} else {
							GameCanvas.screenState = 6;
						}
					}
				} else {
					// Every 60 s of play, raiseBallSpeed raises ballSpeed by 500, up to a cap of
					// 5500.
					if (System.currentTimeMillis() - speedUpTimeStart > 60000) {
						raiseBallSpeed();
						ball.moveClamped(ballDx / 2, ballDy, 100);
						speedUpTimeStart = System.currentTimeMillis();
					}
					frameCounter++;
					if (frameCounter == 100000) {
						frameCounter = 0;
					}
					// A held ball is placed centred on top of the paddle every frame, so it
					// follows the paddle until released.
					if (paddleGlued) {
						ball.setPosition(paddle.screenX + paddle.frameWidth / 2 - ball.frameWidth / 2, paddle.screenY - ball.frameHeight);
					}
					if (paddle2Glued) {
						ball2.setPosition(paddle.screenX + paddle.frameWidth / 2 - ball2.frameWidth / 2, paddle.screenY - ball2.frameHeight);
					}
					if (ballOnPaddle) {
						ball.setPosition(paddle.screenX + paddle.frameWidth / 2 - ball.frameWidth / 2, paddle.screenY - ball.frameHeight);
						ball2.setPosition(paddle.screenX + paddle.frameWidth / 2 - ball2.frameWidth / 2, paddle.screenY - ball2.frameHeight);
					}
					graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
					graphics.drawImage(gameBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
					// The electro wall is a 4-pixel strip at y 48 whose image scrolls up 4 pixels
					// a frame in a four-frame cycle. Any active ball below y 46 that is moving
					// down is sent back up.
					if (wallActive) {
						wallScroll++;
						wallScroll = wallScroll % 4;
						graphics.setClip(boardLeft, 48, GameCanvas.viewWidth - boardLeft, 4);
						graphics.drawImage(electroWallImage, boardLeft, 48 - 4 * wallScroll, Graphics.LEFT | Graphics.TOP);
						if (ball.screenY > 46 && ballDy > 0) {
							ballDy *= -1;
						}
						if (ball2Active && ball2.screenY > 46 && ball2Dy > 0) {
							ball2Dy *= -1;
						}
					}
					graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
					ball.draw(graphics);
					if (ball2Active) {
						ball2.draw(graphics);
					}
					paddle.animate(graphics);
					paddle.draw(graphics);
					// While armed, the cannon follows the paddle centre. Each shot in flight makes
					// up to five steps a frame and stops above y 9 or at its first nonzero cell.
					if (cannonTimer >= 0) {
						cannon.screenX = paddle.screenX + paddle.frameWidth / 2 - cannon.frameWidth / 2;
						cannon.screenY = paddle.screenY - cannon.frameHeight;
						cannon.animate(graphics);
						cannon.draw(graphics);
						for (int slot = 0; slot < 20; slot++) {
							if (cannonShots[slot].inFlight) {
								for (int step = 0; step < 5 && cannonShots[slot].inFlight; step++) {
									cannonShots[slot].moveClamped(0, -1000, 1000);
									cannonShots[slot].animate(graphics);
									cannonShots[slot].draw(graphics);
									if (cannonShots[slot].screenY < 9) {
										cannonShots[slot].inFlight = false;
										continue;
									}
									int cellX = (cannonShots[slot].screenX - boardLeft) / brickWidth;
									int cellY = (cannonShots[slot].screenY - boardTop) / brickHeight;
									if (bricks[cellX][cellY] != 0) {
										// A shot hits with power 99, above any hits-left value, so
										// any breakable brick goes at once; type 5 still survives.
										// The real ballPower is restored afterwards.
										int tempPower = ballPower;
										ballPower = 99;
										hitBrick(cellX, cellY);
										drawBricks(false, cellX, cellY);
										cannonShots[slot].inFlight = false;
										// cannonTimer reaches 0 only once the last shot has been
										// fired, so the cannon is removed when a shot hits after
										// that.
										if (cannonTimer == 0) {
											stopCannon();
										}
										ballPower = tempPower;
									}
								}
							}
						}
					}
					// Falling bonuses move down 2000 units a frame, clipped inside the borders,
					// and are dropped once they are below the screen.
					graphics.setClip(8, 8, GameCanvas.viewWidth - 8, GameCanvas.viewHeight - 20);
					for (int slot = 0; slot < 20; slot++) {
						if (fallingSprites[slot].inFlight) {
							fallingSprites[slot].moveClamped(0, 2000, 2000);
							fallingSprites[slot].animate(graphics);
							fallingSprites[slot].draw(graphics);
							if (fallingSprites[slot].screenY > GameCanvas.viewHeight) {
								fallingSprites[slot].inFlight = false;
							}
						}
					}
					if (bonusMessageTimer > 0) {
						int textIndex = messageIndexes[bonusTypeIndex] - 1;
						graphics.setFont(mediumFont);
						// The banner text alternates between two colours, changing every two
						// frames.
						int textColor = bonusMessageTimer % 4 < 2 ? 0xffff00 : 0xfffff0;
						if (bonusIsGood[bonusTypeIndex] == 1) {
							graphics.setClip(0, 18, GameCanvas.viewWidth, 20);
							graphics.setColor(16372);
							graphics.drawString(new StringBuffer("** ").append(bonusMessages[textIndex]).append(" **").toString(), 48, 20,
									Graphics.TOP | Graphics.HCENTER);
							graphics.setColor(textColor);
							graphics.drawString(new StringBuffer("** ").append(bonusMessages[textIndex]).append(" **").toString(), 46, 18,
									Graphics.TOP | Graphics.HCENTER);
						} else {
							graphics.setClip(0, 18, GameCanvas.viewWidth, 20);
							graphics.drawString(new StringBuffer("** ").append(penaltyMessages[textIndex]).append(" **").toString(), 48, 20,
									Graphics.TOP | Graphics.HCENTER);
							graphics.setColor(textColor);
							graphics.drawString(new StringBuffer("** ").append(penaltyMessages[textIndex]).append(" **").toString(), 46, 18,
									Graphics.TOP | Graphics.HCENTER);
						}
						bonusMessageTimer--;
					}
					// Countdown for broken type-4 bricks. It runs on every frame whose clock
					// reading falls in the first 100 ms of a 2 s period. Types 9, 8 and 7 step
					// down, and a 7 that becomes 6 turns straight back into type 4 in the same
					// pass. So a brick set to 9 needs three ticks to return.
					if (System.currentTimeMillis() % 2000 < 100) {
						for (int col = 0; col < 10; col++) {
							for (int row = 0; row < 10; row++) {
								if (bricks[col][row] % 10 > 6) {
									bricks[col][row]--;
								}
								if (bricks[col][row] % 10 == 6) {
									bricks[col][row] = (bricks[col][row] / 10) * 10 + 4;
								}
							}
						}
					}
					// Each pass moves every active ball once and then runs the collision tests; a
					// brick bounce ends the frame's passes early.
					for (int pass = 0; pass < ballSpeed / 500; pass++) {
						ball.moveClamped(ballDx, ballDy, 500);
						if (ball2Active) {
							ball2.moveClamped(ball2Dx, ball2Dy, 500);
						}
						if (!levelIntroActive) {
							// The || short-circuits, so ball 2 is tested only when the main ball
							// did not bounce off a brick in this pass.
							if (checkBallCollision() || (ball2Active && checkBall2Collision())) {
								break;
							}
							// The board counts as cleared when every cell's ones digit is 0 or 5,
							// so hidden type 2 and counting-down types 6 to 9 still block. The
							// break leaves only the inner loop. That is enough, because nothing in
							// this scan sets levelCleared back to true.
							if (!levelCleared) {
								levelCleared = true;
								for (int col = 0; col < 10; col++) {
									for (int row = 0; row < 10; row++) {
										if (bricks[col][row] % 10 == 5 || bricks[col][row] % 10 == 0) {
											continue;
										}
										levelCleared = false;
										break;
									}
								}
							}
						}
						// A wall flips a velocity only while the ball moves toward it, so a ball
						// already turned around is not flipped back on the next pass.
						if (ball.screenX > boardRight && ballDx > 0) {
							ballDx *= -1;
						}
						if (ball.screenX < boardLeft + 1 && ballDx < 0) {
							ballDx *= -1;
						}
						if (ball.screenY < boardTop + 1 && ballDy < 0) {
							ballDy *= -1;
						}
						if (ball2Active) {
							if (ball2.screenX > boardRight && ball2Dx > 0) {
								ball2Dx *= -1;
							}
							if (ball2.screenX < boardLeft + 1 && ball2Dx < 0) {
								ball2Dx *= -1;
							}
							if (ball2.screenY < boardTop + 1 && ball2Dy < 0) {
								ball2Dy *= -1;
							}
						}
						if (!levelIntroActive) {
							// A paddle hit needs horizontal overlap, the paddle's top edge inside
							// the ball's height, and a falling ball. The contact point is scaled
							// to 18 slices of the paddle width and grouped into zones 0 to 8,
							// which widen toward the centre. On an 18-pixel paddle, a ball centre
							// 9 pixels from the left edge gives slice 9 and so zone 4.
							if (paddle.screenX < ball.screenX + ball.frameWidth && paddle.screenX + paddle.frameWidth > ball.screenX &&
									paddle.screenY < ball.screenY + ball.frameHeight && paddle.screenY > ball.screenY && ballDy > 0) {
								int relativeX = (ball.screenX + ball.frameWidth / 2 - paddle.screenX) * 1000 / ((paddle.frameWidth * 1000) / 18);
								if (relativeX <= 0) {
									bounceOffPaddle(0, 1);
								} else if (relativeX == 1) {
									bounceOffPaddle(1, 1);
								} else if (relativeX == 2 || relativeX == 3) {
									bounceOffPaddle(2, 1);
								} else if (relativeX == 4 || relativeX == 5 || relativeX == 6) {
									bounceOffPaddle(3, 1);
								} else if (relativeX == 7 || relativeX == 8 || relativeX == 9 || relativeX == 10) {
									bounceOffPaddle(4, 1);
								} else if (relativeX == 11 || relativeX == 12 || relativeX == 13) {
									bounceOffPaddle(5, 1);
								} else if (relativeX == 14 || relativeX == 15) {
									bounceOffPaddle(6, 1);
								} else if (relativeX == 16) {
									bounceOffPaddle(7, 1);
								} else {
									bounceOffPaddle(8, 1);
								}
								// A sticky paddle keeps the ball after this bounce until the fire
								// key releases it.
								if (stickyBall) {
									paddleGlued = true;
								}
							}
							if (ball2Active &&
									paddle.screenX < ball2.screenX + ball2.frameWidth && paddle.screenX + paddle.frameWidth > ball2.screenX) {
								if (paddle.screenY < ball2.screenY + ball2.frameHeight && paddle.screenY > ball2.screenY && ball2Dy > 0) {
									// Ball 2 uses the same 18-slice mapping, scaled by 100 instead
									// of 1000.
									int relativeX = (ball2.screenX + ball2.frameWidth / 2 - paddle.screenX) * 100 / ((paddle.frameWidth * 100) / 18);
									if (relativeX <= 0) {
										bounceOffPaddle(0, 2);
									} else if (relativeX == 1) {
										bounceOffPaddle(1, 2);
									} else if (relativeX == 2 || relativeX == 3) {
										bounceOffPaddle(2, 2);
									} else if (relativeX == 4 || relativeX == 5 || relativeX == 6) {
										bounceOffPaddle(3, 2);
									} else if (relativeX == 7 || relativeX == 8 || relativeX == 9 || relativeX == 10) {
										bounceOffPaddle(4, 2);
									} else if (relativeX == 11 || relativeX == 12 || relativeX == 13) {
										bounceOffPaddle(5, 2);
									} else if (relativeX == 14 || relativeX == 15) {
										bounceOffPaddle(6, 2);
									} else if (relativeX == 16) {
										bounceOffPaddle(7, 2);
									} else {
										bounceOffPaddle(8, 2);
									}
									if (stickyBall) {
										paddle2Glued = true;
									}
								}
							} else if (paddle.screenY + paddle.frameHeight < ball2.screenY) {
								ball2Dx *= -1;
							}
						}
						// A falling bonus is caught when it overlaps the paddle. While the electro
						// wall is up, it is also caught at the paddle's height anywhere across the
						// board. The effect applies at once.
						for (int slot = 0; slot < 20; slot++) {
							if (fallingSprites[slot].inFlight) {
								if (fallingSprites[slot].screenY < paddle.screenY + paddle.frameHeight
										&& fallingSprites[slot].screenY + fallingSprites[slot].frameHeight > paddle.screenY
										&& (fallingSprites[slot].screenX < paddle.screenX + paddle.frameWidth
												&& fallingSprites[slot].screenX + fallingSprites[slot].frameWidth > paddle.screenX
												|| wallActive)) {
									fallingSprites[slot].inFlight = false;
									applyBonus(fallingSprites[slot].bonusIndex);
								}
								fallingSprites[slot].animate(graphics);
								fallingSprites[slot].draw(graphics);
								if (fallingSprites[slot].screenY > GameCanvas.viewHeight) {
									fallingSprites[slot].inFlight = false;
								}
							}
						}
						// Durations in milliseconds: 10 s waiting at level start, 60 s electro
						// wall, 3 s stun, 20 s negative ball and 3 s x-ray.
						long maxLevelTime = 10000;
						long maxWallTime = 60000;
						long maxStunTime = 3000;
						long maxPowerTime = 20000;
						long maxXrayTime = 3000;
						if (stunActive && stunTimeStart + maxStunTime < System.currentTimeMillis()) {
							stunActive = false;
						}
						if (ballPower < 0 && powerTimeStart + maxPowerTime < System.currentTimeMillis()) {
							ballPower = 1;
						}
						// As x-ray ends, the whole board is redrawn so bonus icons and glass tiles
						// give way to normal tiles again.
						if (xRayActive) {
							if (xRayTimeStart + maxXrayTime < System.currentTimeMillis()) {
								xRayActive = false;
							}
							if (xRayTimeStart + maxXrayTime < System.currentTimeMillis()) {
								drawBricks(true, 0, 0);
							}
						}
						if (wallActive && wallTimeStart + maxWallTime < System.currentTimeMillis()) {
							wallActive = false;
						}
						// A ball resting on the paddle is launched automatically 10 s after the
						// intro ends.
						if (ballOnPaddle && levelTimeStart + maxLevelTime < System.currentTimeMillis()) {
							ballOnPaddle = false;
							paddleGlued = false;
							paddle2Glued = false;
						}
					}
					// Borders are drawn after the moving sprites, so they appear on top of
					// anything drawn past the board edge.
					graphics.setClip(0, 0, GameCanvas.viewWidth, 3);
					graphics.drawImage(topBorder, 0, 0, Graphics.LEFT | Graphics.TOP);
					graphics.setClip(0, 3, 3, 61);
					graphics.drawImage(leftBorder, 0, 3, Graphics.LEFT | Graphics.TOP);
					graphics.setClip(93, 3, 3, 61);
					graphics.drawImage(rightBorder, 93, 3, Graphics.LEFT | Graphics.TOP);
					graphics.setClip(0, 53, GameCanvas.viewWidth, 14);
					graphics.drawImage(bottomBorder, 0, 53, Graphics.LEFT | Graphics.TOP);
					drawHud(graphics);
					// Once the board is cleared, the right door at (93, 40) plays its opening
					// animation and the paddle is drawn inside the doorway clip.
					if (levelCleared) {
						graphics.setClip(93, 40, 5, 8);
						paddle.draw(graphics);
						rightDoor.setPosition(93, 40);
						rightDoor.animate(graphics);
						rightDoor.draw(graphics);
					}
					// The intro keeps the ball on the paddle. While introTextShown is set, it
					// shows the player's name with the ready prompt and clears falling bonuses.
					// The paddle slides right 5000 units a frame out of the left door. Once it
					// passes the screen centre, the intro ends and the 10 s launch timer starts.
					if (levelIntroActive) {
						ballOnPaddle = true;
						if (introTextShown && messageTimer == 0) {
							clearFallingBonuses();
							messageTimer = 20;
							if (currentPlayer == 1) {
								messageBase = 0;
							} else {
								messageBase = 2;
							}
							messageSecond = 4;
							introTextShown = false;
						}
						graphics.setClip(1, 40, 5, 8);
						leftDoor.setPosition(1, 40);
						leftDoor.animate(graphics);
						paddle.draw(graphics);
						leftDoor.draw(graphics);
						paddle.moveClamped(5000, 0, 5000);
						if (paddle.screenX > GameCanvas.viewWidth / 2 - paddle.frameWidth / 2) {
							levelIntroActive = false;
							levelTimeStart = System.currentTimeMillis();
							ballOnPaddle = true;
						}
					} else if (!stunActive) {
						// While reverseActive is set, the left and right key bits are swapped.
						int leftKey = 4;
						int rightKey = 8;
						if (reverseActive) {
							leftKey = 8;
							rightKey = 4;
						}
						// Holding a direction moves the paddle 7 steps a frame. Each step is 500
						// units for the first two frames held and 1000 after that. Pressing the
						// other direction restarts the count.
						if ((GameCanvas.keyState & leftKey) > 0) {
							leftHoldCount++;
							rightHoldCount = 0;
							for (int step = 0; step < 7; step++) {
								if (paddle.screenX > boardLeft - 1) {
									int moveX = leftHoldCount < 3 ? 500 : 1000;
									paddle.moveClamped(-moveX, 0, moveX);
								}
							}
						} else if ((GameCanvas.keyState & rightKey) > 0) {
							rightHoldCount++;
							leftHoldCount = 0;
							for (int step = 0; step < 7; step++) {
								// The right limit stops the paddle at the right wall unless the
								// board is cleared. Then it can move into the doorway, and passing
								// viewWidth - 8 calls nextLevel below.
								if (paddle.screenX >= GameCanvas.viewWidth - boardLeft + 1 - paddle.frameWidth && !levelCleared) {
									continue;
								}
								int moveX = rightHoldCount < 3 ? 500 : 1000;
								paddle.moveClamped(moveX, 0, moveX);
							}
						} else if ((GameCanvas.keyState & 0x10) > 0) {
							// Fire launches a cannon shot from the first free slot while shots
							// remain, clearing input so one press fires once. It also releases any
							// ball held on the paddle, whether or not a cannon is armed.
							if (cannonTimer > 0) {
								cannonTimer--;
								for (int slot = 0; slot < 20; slot++) {
									if (!cannonShots[slot].inFlight) {
										cannonShots[slot].setPosition(paddle.screenX + paddle.frameWidth / 2 - 1, paddle.screenY - cannon.frameHeight);
										cannonShots[slot].visible = true;
										cannonShots[slot].inFlight = true;
										break;
									}
								}
								clearInput();
							}
							ballOnPaddle = false;
							paddleGlued = false;
							paddle2Glued = false;
							GameCanvas.reset();
						} else {
							// Pause keys are checked only when no move or fire key is held, and
							// not at all while the paddle is stunned.
							if ((GameCanvas.keyState & 0x200) > 0 || (GameCanvas.keyState & 0x400000) > 0 || (GameCanvas.keyState & 0x200000) > 0) {
								pauseMenuActive = true;
								GameCanvas.reset();
								return;
							}
							leftHoldCount = 0;
							rightHoldCount = 0;
						}
					}
					if (paddle.screenX > GameCanvas.viewWidth - 8) {
						nextLevel();
					}
				}
			}
		}
	}

	/**
	 * Sets a new velocity of size ballSpeed from the paddle zone, using sines and cosines scaled
	 * by 1000. Zones 0 and 8 send the ball out 15 degrees above horizontal, 1 and 7 at 30, 2 and 6
	 * at 45, and 3 and 5 at 65. Zones below 4 send it left, zones above 4 send it right, and zone
	 * 4 only reverses dy. Zone 0 at ballSpeed 5000 gives dx -4825 and dy -1290.
	 */
	public static void bounceOffPaddle(int zone, int ballNumber) {
		int sin15 = 258, cos15 = 965, sin30 = 500, cos30 = 866, sin45 = 707, cos45 = 707, cos25 = 906, sin25 = 422;
		if (ballNumber == 1) {
			int vx = 0, vy = 0;
			if (zone == 0 || zone == 8) { vx = cos15; vy = sin15; }
			if (zone == 1 || zone == 7) { vx = cos30; vy = sin30; }
			if (zone == 2 || zone == 6) { vx = cos45; vy = sin45; }
			if (zone == 3 || zone == 5) { vx = sin25; vy = cos25; }
			if (zone < 4 && ballDx > 0) { ballDx = -1 * ballSpeed * vx / 1000; ballDy = -1 * ballSpeed * vy / 1000; }
			else if (zone < 4 && ballDx <= 0) { ballDx = -1 * ballSpeed * vx / 1000; ballDy = -1 * ballSpeed * vy / 1000; }
			else if (zone > 4 && ballDx < 0) { ballDx = 1 * ballSpeed * vx / 1000; ballDy = -1 * ballSpeed * vy / 1000; }
			if (zone > 4 && ballDx >= 0) { ballDx = 1 * ballSpeed * vx / 1000; ballDy = -1 * ballSpeed * vy / 1000; }
			else if (zone == 4) ballDy *= -1;
		} else if (ballNumber == 2) {
			int vx = 0, vy = 0;
			if (zone == 0 || zone == 8) { vx = cos15; vy = sin15; }
			if (zone == 1 || zone == 7) { vx = cos30; vy = sin30; }
			if (zone == 2 || zone == 6) { vx = cos45; vy = sin45; }
			if (zone == 3 || zone == 5) { vx = sin25; vy = cos25; }
			// Ball 2 always takes the new angle when it moves away from the zone's side. When it
			// already moves that way, the angle is used only if its path is no flatter than the
			// target, comparing |dx/dy| in hundredths; otherwise dy just flips. Zone 0's ratio is
			// 96500 / 258 = 374, so a ball moving left at dx -4000, dy 1000 (ratio 400) keeps its
			// angle.
			if (zone < 4 && ball2Dx >= 0) { ball2Dx = -1 * ballSpeed * vx / 1000; ball2Dy = -1 * ballSpeed * vy / 1000; }
			else if (zone < 4 && ball2Dx < 0) {
				if (Math.abs(ball2Dx * 100 / ball2Dy) <= vx * 100 / vy) { ball2Dx = -1 * ballSpeed * vx / 1000; ball2Dy = -1 * ballSpeed * vy / 1000; }
				else ball2Dy *= -1;
			} else if (zone > 4 && ball2Dx < 0) { ball2Dx = 1 * ballSpeed * vx / 1000; ball2Dy = -1 * ballSpeed * vy / 1000; }
			else if (zone > 4 && ball2Dx >= 0) {
				if (Math.abs(ball2Dx * 100 / ball2Dy) <= vx * 100 / vy) { ball2Dx = 1 * ballSpeed * vx / 1000; ball2Dy = -1 * ballSpeed * vy / 1000; }
				else ball2Dy *= -1;
			} else if (zone == 4) ball2Dy *= -1;
		}
	}

	/**
	 * Ends the current life, and also runs when the death bonus is caught. It shows the lost-ball
	 * message, resets the ball and effects, and restarts the intro. It then saves the active
	 * player's board and stats and, if the other player still has lives, switches turns and
	 * restores that player's. Saving must come before the switch, or one player's board would
	 * overwrite the other's.
	 */
	public static void loseBall() {
		loadScores();
		highScoreTop = highScoreValues[0];
		livesLeft--;
		// messageBase 8 selects the lost-ball line; messageSecond 10 adds the game-over line when
		// no lives remain.
		if (livesLeft == 0) {
			messageTimer = 20;
			messageBase = 8;
			messageSecond = 10;
		} else {
			messageTimer = 20;
			messageBase = 8;
			messageSecond = -1;
		}
		levelCleared = false;
		levelIntroActive = true;
		introTextShown = true;
		resetBall();
		paddleGlued = true;
		drawBricks(true, 0, 0);
		leftDoor.column = 0;
		leftDoor.frameDelay = 2;
		leftDoor.looping = false;
		rightDoor.column = 0;
		rightDoor.frameDelay = 2;
		rightDoor.looping = false;
		paddle.setPosition(0 - paddle.frameWidth * 2, 48);
		if (currentPlayer == 1) {
			for (int i = 0; i < 10; i++) {
				for (int j = 0; j < 10; j++) savedBricksP1[i][j] = bricks[i][j];
			}
			player1Score = currentScore;
			player1Lives = livesLeft;
			player1Level = levelNumber;
		} else {
			for (int i = 0; i < 10; i++) {
				for (int j = 0; j < 10; j++) savedBricksP2[i][j] = bricks[i][j];
			}
			player2Score = currentScore;
			player2Lives = livesLeft;
			player2Level = levelNumber;
		}
		// With both players out, this only starts the 40-frame delay; the turn logic below still
		// runs.
		if (player1Lives == 0 && player2Lives == 0) {
			startGameOver();
		}
		if (currentPlayer == 1 && player2Lives != 0) {
			currentPlayer = 2;
		} else if (currentPlayer == 2 && player1Lives != 0) {
			currentPlayer = 1;
		}
		if (currentPlayer == 1) {
			for (int i = 0; i < 10; i++) {
				for (int j = 0; j < 10; j++) bricks[i][j] = savedBricksP1[i][j];
			}
			currentScore = player1Score;
			livesLeft = player1Lives;
			levelNumber = player1Level;
			// Each player has a separate paddle image, so the sprite is reloaded whenever a turn
			// starts.
			paddle.setFramesWithAnchor(loadImage("paddle.png"), 1, 1, 0, 0, 0);
		} else {
			for (int i = 0; i < 10; i++) {
				for (int j = 0; j < 10; j++) bricks[i][j] = savedBricksP2[i][j];
			}
			currentScore = player2Score;
			livesLeft = player2Lives;
			levelNumber = player2Level;
			paddle.setFramesWithAnchor(loadImage("paddle2.png"), 1, 1, 0, 0, 0);
		}
		drawBricks(true, 0, 0);
	}

	public static void startGameOver() {
		// runGame counts this down once any message has finished, then leaves for the end screens.
		gameOverDelay = 40;
	}

	/**
	 * Moves the current player to the next level for 100 points. It clears falling bonuses and
	 * effects, shows the next-level message, loads the new board and restarts the door and paddle
	 * intro. In two-player mode the new board reaches the player's saved copy only when loseBall
	 * next runs.
	 */
	public static void nextLevel() {
		currentScore += 100;
		clearFallingBonuses();
		resetBall();
		playSound(nextLevelSong, false);
		messageTimer = 20;
		messageBase = 6;
		messageSecond = -1;
		levelCleared = false;
		levelIntroActive = true;
		resetBall();
		levelNumber++;
		loadLevel(levelNumber);
		paddleGlued = true;
		drawBricks(true, 0, 0);
		leftDoor.column = 0;
		leftDoor.frameDelay = 2;
		leftDoor.looping = false;
		rightDoor.column = 0;
		rightDoor.frameDelay = 2;
		rightDoor.looping = false;
		paddle.setPosition(0 - paddle.frameWidth * 2, 48);
		drawBricks(true, 0, 0);
	}

	/**
	 * Returns the balls, paddle width and every timed or toggled effect to their defaults. The try
	 * block lets it run before the ball sprites are created, as when startLevel runs for the first
	 * game. The new velocity points up and to the right, with speed 5000.
	 */
	public static void resetBall() {
		try {
			ball.setFramesWithAnchor(ballImage, 1, 1, 0, 0, 0);
			ball2.setFramesWithAnchor(ballImage, 1, 1, 0, 0, 0);
		} catch (Exception ex) {
		}
		ballDx = 1000;
		ballDy = -2000;
		ball2Dx = 1000;
		ball2Dy = 1000;
		ballSpeed = 5000;
		speedCounter = 0;
		deathCounter = 0;
		shrinkPaddle();
		cannonTimer = -1;
		onBonusEnded(0);
		mergeBall(false);
		wallActive = false;
		stickyBall = false;
		reverseActive = false;
		stunActive = false;
		levelCleared = false;
		xRayActive = false;
		ballPower = 1;
	}

	/**
	 * Cancels effects that clash with the bonus about to apply. Speed bonuses 8 and 9 end a super
	 * or negative ball. Paddle bonuses 6, 7, 10 and 20 end the sticky paddle and any cannon, and
	 * shrink a wide paddle unless the new bonus is the enlarge bonus itself. resetBall passes 0,
	 * which matches neither group.
	 */
	public static void onBonusEnded(int bonusIndex) {
		if (bonusIndex == 8 || bonusIndex == 9) {
			ballPower = 1;
			ball.setFramesWithAnchor(ballImage, 1, 1, 0, 0, 0);
			ball2.setFramesWithAnchor(ballImage, 1, 1, 0, 0, 0);
		}
		if (bonusIndex == 6 || bonusIndex == 7 || bonusIndex == 10 || bonusIndex == 20) {
			if (bonusIndex != 6) {
				shrinkPaddle();
			}
			stickyBall = false;
			cannonTimer = -1;
		}
	}

	/**
	 * Arms the cannon only when none is armed, creating its sprite on first use and restarting its
	 * animation.
	 */
	public static void spawnCannon() {
		if (cannonTimer < 0) {
			cannonTimer = 20000;
			if (cannon == null) {
				cannon = new AnimatedSprite(loadImage("cannon.png"), 1, 5);
			}
			cannon.looping = false;
			cannon.maxLoops = 4;
			cannon.tick = 0;
			cannon.column = 0;
			cannon.frameDelay = 2;
		}
	}

	public static void stopCannon() {
		cannonTimer = -1;
		cannon.visible = false;
	}

	public static void addLife() {
		livesLeft++;
	}

	public static void addScore50() {
		currentScore += 50;
	}

	public static void addScore100() {
		currentScore += 100;
	}

	public static void addScore250() {
		currentScore += 250;
	}

	public static void enableStickyBall() {
		stickyBall = true;
	}

	/**
	 * Launches ball 2 from the main ball's position, never moving downward. A falling main ball
	 * gives it the same dx and the opposite dy; a rising one gives the opposite dx and the same
	 * dy. For example, main (1000, -2000) gives ball 2 (-1000, -2000). It does nothing while ball
	 * 2 is already in play.
	 */
	public static void splitBall() {
		if (!ball2Active) {
			ball2Active = true;
			ball2.setPosition(ball.screenX, ball.screenY);
			ball2.visible = true;
			if (ballDy > 0) {
				ball2Dx = ballDx;
			} else {
				ball2Dx = -ballDx;
			}
			if (ballDy > 0) {
				ball2Dy = -ballDy;
			} else {
				ball2Dy = ballDy;
			}
		}
	}

	/**
	 * Ends the split. With copySpeed set, the main ball jumps to ball 2 and takes its velocity,
	 * which keeps play going when the main ball falls out first.
	 */
	public static void mergeBall(boolean copySpeed) {
		ball2Active = false;
		if (!copySpeed) {
			return;
		}
		ball.setPosition(ball2.screenX, ball2.screenY);
		ballDx = ball2Dx;
		ballDy = ball2Dy;
	}

	/**
	 * Power 30 exceeds any hits-left value, so hitBrick breaks bricks and lets the ball through.
	 * It has no timer; it lasts until a speed bonus, a negative ball or resetBall changes the
	 * power.
	 */
	public static void enableSuperBall() {
		ball.setFramesWithAnchor(fireballImage, 1, 1, 0, 0, 0);
		ball2.setFramesWithAnchor(fireballImage, 1, 1, 0, 0, 0);
		ballPower = 30;
	}

	/**
	 * runGame restores power 1 after 20 s.
	 */
	public static void enableNegativeBall() {
		ball.setFramesWithAnchor(ballImage, 1, 1, 0, 0, 0);
		ball2.setFramesWithAnchor(ballImage, 1, 1, 0, 0, 0);
		ballPower = -1;
		powerTimeStart = System.currentTimeMillis();
	}

	/**
	 * These bonus handlers change only ballSpeed, within 1500 to 5500. The number of movement
	 * passes per frame changes at once. The velocity keeps its size until the next paddle bounce.
	 */
	public static void speedUpBall() {
		ballSpeed += 1000;
		if (ballSpeed > 5500) {
			ballSpeed = 5500;
		}
	}

	public static void raiseBallSpeed() {
		ballSpeed += 500;
		if (ballSpeed > 5500) {
			ballSpeed = 5500;
		}
	}

	public static void reduceBallSpeed() {
		ballSpeed -= 1000;
		if (ballSpeed < 1500) {
			ballSpeed = 1500;
		}
	}

	public static void enableStunShip() {
		stunActive = true;
		stunTimeStart = System.currentTimeMillis();
	}

	public static void enableReverseShip() {
		reverseActive = true;
		reverseTimeStart = System.currentTimeMillis();
	}

	/**
	 * Redraws the whole board at once so bonus bricks show their icons and the rest show glass
	 * tiles; runGame redraws it again when the 3 s run out.
	 */
	public static void enableXRay() {
		playSound(xRaySound, false);
		xRayActive = true;
		xRayTimeStart = System.currentTimeMillis();
		drawBricks(true, 0, 0);
	}

	public static void enableElectroWall() {
		playSound(wallSound, false);
		wallActive = true;
		wallTimeStart = System.currentTimeMillis();
	}

	/**
	 * Makes every type-1, type-2 and type-5 brick break on the next hit. Type 5 first becomes type
	 * 1. Each type 1 or 2 is then rebuilt with 3 hits taken, keeping its tile and bonus digits.
	 * For example, 2055 becomes 2051 and then 2351.
	 */
	public static void weakenBricks() {
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				if (bricks[x][y] % 10 == 5) {
					bricks[x][y] -= 4;
				}
				if (bricks[x][y] % 10 == 1 || bricks[x][y] % 10 == 2) {
					bricks[x][y] = (bricks[x][y] / 1000) * 1000 + 300 + (((bricks[x][y] % 100) / 10) * 10) + 1;
				}
			}
		}
		drawBricks(true, 0, 0);
	}

	/**
	 * Swaps to the current player's wide paddle frames after shifting left, then keeps the right
	 * edge at least 8 pixels inside the screen. A paddle left of x 1 is moved to x 9. A second
	 * enlarge while wide does nothing.
	 */
	public static void enlargePaddle() {
		if (!paddleWide) {
			paddleWide = true;
			paddle.frameDelay = 1;
			paddle.moveClamped(-8000, 0, 8000);
			if (currentPlayer == 1) {
				paddle.setFrames(loadImage("paddleXL.png"), 1, 5);
			} else {
				paddle.setFrames(loadImage("paddle2XL.png"), 1, 5);
			}
			if (paddle.screenX + paddle.frameWidth > GameCanvas.viewWidth - 8) {
				paddle.screenX = GameCanvas.viewWidth - 8 - paddle.frameWidth;
			}
			if (paddle.screenX < 1) {
				paddle.screenX = 9;
			}
			paddle.column = 0;
			paddle.maxLoops = 4;
			paddle.tick = 0;
			paddle.looping = false;
		}
	}

	/**
	 * Undoes enlargePaddle and shifts back right by the same amount. It does nothing at normal
	 * width, so resetBall can call it unconditionally.
	 */
	public static void shrinkPaddle() {
		if (paddleWide) {
			paddleWide = false;
			paddle.column = 0;
			paddle.moveClamped(8000, 0, 8000);
			if (currentPlayer == 1) {
				paddle.setFrames(loadImage("paddle.png"), 1, 1);
			} else {
				paddle.setFrames(loadImage("paddle2.png"), 1, 1);
			}
		}
	}

	/**
	 * Draws level, lives and scores with the digit sheet. In two-player mode, currentScore is
	 * copied into the active player's total every frame, so both totals stay current for the
	 * results and name screens.
	 */
	public static void drawHud(Graphics graphics) {
		if (!twoPlayerMode) {
			drawDigits(graphics, 0, 2, levelNumber, 28, 54);
			drawDigits(graphics, 2, 2, livesLeft, 28, 59);
			drawDigits(graphics, 2, 6, currentScore, 90, 59);
			drawDigits(graphics, 1, 6, highScoreTop, 90, 54);
		} else {
			drawDigits(graphics, 0, 2, levelNumber, 28, 54);
			drawDigits(graphics, 2, 2, livesLeft, 28, 59);
			if (currentPlayer == 1) {
				player1Score = currentScore;
			} else {
				player2Score = currentScore;
			}
			drawDigits(graphics, 0, 6, player2Score, 90, 59);
			drawDigits(graphics, 1, 6, player1Score, 90, 54);
			graphics.setClip(36, 55, 40, 20);
			graphics.drawImage(twoPlayerIcon, 36, 55, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the lowest count digits of value right to left, 4 pixels apart and starting at x, with
	 * leading zeros. The sheet is addressed as digits 4 pixels apart, and offset picks a 5-pixel
	 * row. 345 with count 6 at x 90 draws 5 at 90, 4 at 86, 3 at 82 and zeros at 78 down to 70.
	 */
	public static void drawDigits(Graphics graphics, int offset, int count, int value, int x, int y) {
		for (int index = 0; index < count; index++) {
			int divisor = 1;
			for (int power = 0; power < index; power++) {
				divisor *= 10;
			}
			int digit = (value / divisor) % 10;
			graphics.setClip(x - 4 * index, y, 4, 5);
			graphics.drawImage(numberSprites, x - 4 * digit - 4 * index, y - offset * 5, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Shows the banner for 20 frames and cancels clashing effects through onBonusEnded. It then
	 * dispatches the bonus index to its effect; index 13 just opens the exit by setting
	 * levelCleared.
	 */
	public static void applyBonus(int bonusIndex) {
		bonusMessageTimer = 20;
		bonusTypeIndex = bonusIndex;
		onBonusEnded(bonusIndex);
		if (bonusIndex == 1) addLife();
		if (bonusIndex == 2) loseBall();
		if (bonusIndex == 3) addScore50();
		if (bonusIndex == 4) addScore100();
		if (bonusIndex == 5) addScore250();
		if (bonusIndex == 6) enlargePaddle();
		if (bonusIndex == 7) shrinkPaddle();
		if (bonusIndex == 8) speedUpBall();
		if (bonusIndex == 9) reduceBallSpeed();
		if (bonusIndex == 10) enableStickyBall();
		if (bonusIndex == 11) splitBall();
		if (bonusIndex == 12) enableSuperBall();
		if (bonusIndex == 13) levelCleared = true;
		if (bonusIndex == 14) enableXRay();
		if (bonusIndex == 15) enableElectroWall();
		if (bonusIndex == 16) weakenBricks();
		if (bonusIndex == 17) enableStunShip();
		if (bonusIndex == 18) enableReverseShip();
		if (bonusIndex == 19) enableNegativeBall();
		if (bonusIndex == 20) spawnCannon();
	}

	/**
	 * Loads from the root of the application's resources and returns null on any failure, so
	 * callers receive null for a missing image.
	 */
	public static Image loadImage(final String resourcePath) {
		try {
			return Image.createImage("/".concat(resourcePath));
		} catch (Exception err) {
			return null;
		}
	}

	public static void logObject(Object value) {
		System.out.println(value.toString());
	}

	public void exitApp() {
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Zeroes both key fields so a key handled on this frame is not acted on again from the same
	 * reading.
	 */
	public static void clearInput() {
		GameCanvas.keyState = 0;
		GameCanvas.snapshotKeys = 0;
	}

	public static void collectGarbage() {
		try {
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads at most maxBytes of the resource in a single read call and wraps the bytes in a Sound.
	 * The WAV format is used only for names ending in wav, and the tone format otherwise. A read
	 * of 143 bytes into the 200-byte buffer gives a 143-byte array. Any failure returns null.
	 */
	public static Sound loadSound(String resourceName, int maxBytes) {
		int soundType = Sound.FORMAT_TONE;
		if (resourceName.substring(resourceName.length() - 3).equals("wav")) {
			soundType = Sound.FORMAT_WAV;
		}
		try {
			InputStream stream = new Object().getClass().getResourceAsStream("/".concat(resourceName));
			DataInputStream dataStream = new DataInputStream(stream);
			byte[] rawData = new byte[maxBytes];
			byte[] soundData = new byte[dataStream.read(rawData, 0, maxBytes)];
			System.arraycopy(rawData, 0, soundData, 0, soundData.length);
			Sound sound = new Sound(soundData, soundType);
			dataStream.close();
			return sound;
		} catch (Exception err) {
			return null;
		}
	}

	/**
	 * Opens the "s" and "h" stores without creating them. If either is missing, both are created
	 * and default data is written. A failure while creating them is ignored and may leave a field
	 * null.
	 */
	private static void openRecordStores() {
		try {
			settingsStore = RecordStore.openRecordStore("s", false);
			highScoreStore = RecordStore.openRecordStore("h", false);
		} catch (Exception ex) {
			try {
				settingsStore = RecordStore.openRecordStore("s", true);
				highScoreStore = RecordStore.openRecordStore("h", true);
			} catch (Exception ignored) {
			}
			createDefaultScores();
		}
	}

	/**
	 * Adds one default record to the "s" store and five placeholder records to the score store,
	 * then reads them back. It then inserts five default entries through addScore, which rewrites
	 * every score record in order. addScore runs outside the try block, so it runs even if the
	 * placeholder writes failed.
	 */
	public static void createDefaultScores() {
		try {
			byte[] settingsBytes = new byte[] { 1, 0, 42, 42, 42, 42, 42, 42, 42 };
			settingsStore.addRecord(settingsBytes, 0, settingsBytes.length);
			byte[] namePrefixBytes = new byte[] { 116, 105, 107, 108, 101, 32, 32, 32, 32 };
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(output);
			data.write(namePrefixBytes, 0, namePrefixBytes.length);
			data.writeInt(1);
			byte[] defaultRecord = output.toByteArray();
			for (int slot = 0; slot < 5; slot++) {
				highScoreStore.addRecord(defaultRecord, 0, defaultRecord.length);
			}
			loadScores();
		} catch (Exception ignored) {
		}
		addScore("Maria    ".getBytes(), 10000);
		addScore("Kevin    ".getBytes(), 5000);
		addScore("Roger    ".getBytes(), 1000);
		addScore("Paula    ".getBytes(), 5000);
		addScore("Laila    ".getBytes(), 100);
	}

	/**
	 * Reads every score record, creating defaults first if the store is empty. Record ids start at
	 * 1, hence the loop from 1 to recordCount. Each record is 10 name bytes and then a 4-byte int.
	 * A read error is printed and ends the loop, leaving the later entries zero.
	 */
	public static void loadScores() {
		try {
			int recordCount = highScoreStore.getNumRecords();
			int index;
			if (recordCount == 0) {
				createDefaultScores();
				recordCount = highScoreStore.getNumRecords();
			}
			highScoreNames = new byte[recordCount][10];
			highScoreValues = new int[recordCount];
			for (index = 1; index < recordCount + 1; index++) {
				byte[] recordData = highScoreStore.getRecord(index);
				ByteArrayInputStream input = new ByteArrayInputStream(recordData);
				DataInputStream data = new DataInputStream(input);
				byte[] name = new byte[10];
				for (int pos = 0; pos < 10; pos++) {
					name[pos] = data.readByte();
				}
				highScoreNames[index - 1] = name;
				highScoreValues[index - 1] = data.readInt();
				data.close();
				input.close();
			}
		} catch (Exception ex) {
			System.out.println("Scores could not be loaded! ".concat(ex.toString()));
		}
	}

	/**
	 * Inserts a score before the first lower entry, drops the last one and saves. Ties go below
	 * equal scores, so 3000 into 10000, 5000, 5000, 1000, 100 gives 10000, 5000, 5000, 3000, 1000.
	 * The score must beat the last entry, or the write past the end throws. Names shorter than 10
	 * bytes are zero-padded.
	 */
	public static void addScore(byte[] playerName, int score) {
		int insertIndex = 0;
		int[] newScores = new int[highScoreValues.length];
		byte[][] newNames = new byte[5][10];
		for (insertIndex = 0; insertIndex < highScoreValues.length; insertIndex++) {
			if (score > highScoreValues[insertIndex]) {
				break;
			}
		}
		for (int copyIndex = 0; copyIndex < insertIndex; copyIndex++) {
			newScores[copyIndex] = highScoreValues[copyIndex];
			System.arraycopy(highScoreNames[copyIndex], 0, newNames[copyIndex], 0, highScoreNames[copyIndex].length);
		}
		newScores[insertIndex] = score;
		System.arraycopy(playerName, 0, newNames[insertIndex], 0, playerName.length);
		for (int shiftIndex = insertIndex + 1; shiftIndex < newScores.length; shiftIndex++) {
			newScores[shiftIndex] = highScoreValues[shiftIndex - 1];
			System.arraycopy(highScoreNames[shiftIndex - 1], 0, newNames[shiftIndex], 0, highScoreNames[shiftIndex - 1].length);
		}
		saveScores(newNames, newScores);
	}

	/**
	 * Overwrites records 1 to n in order, then reloads the arrays so they match what was stored.
	 */
	private static void saveScores(byte[][] names, int[] scores) {
		try {
			for (int slot = 0; slot < scores.length; slot++) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(output);
				data.write(names[slot], 0, names[slot].length);
				data.writeInt(scores[slot]);
				byte[] recordData = output.toByteArray();
				highScoreStore.setRecord(slot + 1, recordData, 0, recordData.length);
				output.close();
				data.close();
			}
			loadScores();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Lets a player who beat the fifth score enter a 9-letter name, player 1 first. Confirming
	 * saves the score and zeroes player1Score. The next frame then offers player 2 an entry, or
	 * sets screenState 5 if neither qualifies. Confirming player 2's entry sets screenState 5 at
	 * once.
	 */
	public static void drawNameEntry(Graphics graphics) {
		// Index 0 is the blank marker, shown as '_' and saved as a space.
		String letters = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		int entryType = 0;
		int entryScore = 0;
		drawMenuBox(graphics);
		if (nameNeedsRefresh) {
			loadScores();
			nameNeedsRefresh = false;
		}
		graphics.setFont(mediumFont);
		graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		graphics.setColor(255, 255, 255);
		// The score being entered is copied into currentScore because the confirm step saves
		// currentScore.
		if (player1Score > highScoreValues[4]) {
			entryScore = player1Score;
			entryType = 1;
			currentScore = entryScore;
			graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
			graphics.setFont(bigFont);
			graphics.setColor(255, 255, 255);
			graphics.drawString(enterNameText, 48, 15, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(player1Label, 48, 25, Graphics.TOP | Graphics.HCENTER);
		} else if (player2Score > highScoreValues[4]) {
			entryScore = player2Score;
			entryType = 0;
			currentScore = entryScore;
			graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
			graphics.setFont(bigFont);
			graphics.setColor(255, 255, 255);
			graphics.drawString(enterNameText, 48, 15, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(player2Label, 48, 25, Graphics.TOP | Graphics.HCENTER);
		} else {
			GameCanvas.screenState = 5;
			return;
		}
		// Bits 1 and 2 cycle the letter at the current position, using one cursor shared by all
		// positions. Bits 8 and 4 move the position, wrapping over 0 to 8, so 8 + 1 gives 0 and 0
		// - 1 gives 8.
		if ((GameCanvas.snapshotKeys & 1) > 0) {
			nameLetterCursor++;
			if (nameLetterCursor >= letters.length() - 1) {
				nameLetterCursor = 0;
			}
			nameLetterIndexes[nameLetterPosition] = nameLetterCursor;
			clearInput();
		}
		if ((GameCanvas.snapshotKeys & 2) > 0) {
			nameLetterCursor--;
			if (nameLetterCursor <= 0) {
				nameLetterCursor = letters.length() - 1;
			}
			nameLetterIndexes[nameLetterPosition] = nameLetterCursor;
			clearInput();
		}
		if ((GameCanvas.snapshotKeys & 0x10) > 0) {
			// Confirming sets nameNeedsRefresh so the next frame reloads the scores, and clears
			// the letters, cursor and position for the next name.
			nameNeedsRefresh = true;
			String playerName = "";
			for (int slot = 0; slot < 9; slot++) {
				if (nameLetterIndexes[slot] == 0) {
					playerName = playerName.concat(" ");
					continue;
				}
				playerName = new StringBuffer().append(playerName).append(letters.substring(nameLetterIndexes[slot], nameLetterIndexes[slot] + 1)).toString();
			}
			addScore(playerName.getBytes(), currentScore);
			clearInput();
			if (entryType == 0) {
				GameCanvas.screenState = 5;
			}
			player1Score = 0;
			nameLetterCursor = 0;
			nameLetterPosition = 0;
			nameLetterIndexes = new int[10];
		}
		if ((GameCanvas.snapshotKeys & 8) > 0) {
			nameLetterPosition++;
			nameLetterPosition = (nameLetterPosition + 9) % 9;
			clearInput();
		}
		if ((GameCanvas.snapshotKeys & 4) > 0) {
			nameLetterPosition--;
			nameLetterPosition = (nameLetterPosition + 9) % 9;
			clearInput();
		}
		graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		graphics.setFont(bigFont);
		graphics.setColor(255, 255, 255);
		for (int slot = 0; slot < 9; slot++) {
			String letter = letters.substring(nameLetterIndexes[slot], nameLetterIndexes[slot] + 1);
			if (slot == nameLetterPosition) {
				graphics.setFont(bigFont);
			} else {
				graphics.setFont(smallFont);
			}
			graphics.drawString(letter, 17 + slot * 7, 40, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Reloads the records on every frame and lists five names, 9 bytes each shown as characters,
	 * with 7-digit scores. Bit 0x10 sets screenState 2.
	 */
	public static void drawHighScores(Graphics graphics) {
		drawMenuBox(graphics);
		graphics.setFont(mediumFont);
		graphics.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
		graphics.setColor(255, 255, 255);
		loadScores();
		graphics.setFont(bigFont);
		graphics.setColor(255, 255, 255);
		for (int scoreIndex = 0; scoreIndex < 5; scoreIndex++) {
			String displayName = "";
			for (int charIndex = 0; charIndex < 9; charIndex++) {
				displayName = new StringBuffer().append(displayName).append((char) highScoreNames[scoreIndex][charIndex]).toString();
			}
			graphics.drawString(displayName, 7, 7 + scoreIndex * 10, Graphics.TOP | Graphics.LEFT);
			drawNumber(highScoreValues[scoreIndex], 42, 7 + scoreIndex * 10, 7, graphics);
		}
		if ((GameCanvas.snapshotKeys & 0x10) > 0) {
			GameCanvas.screenState = 2;
			clearInput();
		}
	}

	/**
	 * Draws the absolute value, padded by prefixing six zeros and keeping the last `digits`
	 * characters: 1234 with 7 digits gives "0000001234" and then "0001234". Leading digits beyond
	 * `digits` are cut off. `digits` must not exceed six plus the value's own digit count.
	 */
	public static void drawNumber(long value, int x, int y, int digits, Graphics graphics) {
		long rawValue = value;
		if (value < 0) {
			rawValue = rawValue * -1;
		}
		String padded = "000000".concat(String.valueOf(rawValue));
		String numberText = padded.substring(padded.length() - digits, padded.length());
		graphics.setFont(bigFont);
		graphics.drawString(numberText, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Overlay with three items, the selected one in red. Bits 2 or 4 move down and bits 1 or 8
	 * move up, wrapping between 0 and 2. On 0x10, item 0 resumes, item 1 leaves play by setting
	 * screenState 2, and item 2 exits through GameCanvas.owner.
	 */
	public static void drawPauseMenu(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, 100, 70);
		graphics.fillRect(0, 0, 100, 70);
		graphics.setColor(0);
		graphics.setClip(10, 10, 80, 50);
		graphics.fillRect(10, 10, 80, 50);
		graphics.setClip(0, 0, 100, 70);
		graphics.drawRect(0, 0, 99, 69);
		graphics.setColor(255, 255, 255);
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
		if (pauseMenuSelection == 0) {
			graphics.setColor(0xFF0000);
		} else {
			graphics.setColor(255, 255, 255);
		}
		graphics.drawString(resumeLabel, 48, 15, Graphics.TOP | Graphics.HCENTER);
		if (pauseMenuSelection == 1) {
			graphics.setColor(0xFF0000);
		} else {
			graphics.setColor(255, 255, 255);
		}
		graphics.drawString(quitLabel, 48, 30, Graphics.TOP | Graphics.HCENTER);
		if (pauseMenuSelection == 2) {
			graphics.setColor(0xFF0000);
		} else {
			graphics.setColor(255, 255, 255);
		}
		graphics.drawString(exitLabel, 48, 45, Graphics.TOP | Graphics.HCENTER);
		if ((GameCanvas.snapshotKeys & 2) > 0 || (GameCanvas.snapshotKeys & 4) > 0) {
			pauseMenuSelection++;
			GameCanvas.reset();
		}
		if ((GameCanvas.snapshotKeys & 1) > 0 || (GameCanvas.snapshotKeys & 8) > 0) {
			pauseMenuSelection--;
			GameCanvas.reset();
		}
		if (pauseMenuSelection == -1) {
			pauseMenuSelection = 2;
		}
		if (pauseMenuSelection == 3) {
			pauseMenuSelection = 0;
		}
		if ((GameCanvas.snapshotKeys & 0x10) > 0) {
			GameCanvas.reset();
			if (pauseMenuSelection == 0) {
				pauseMenuActive = false;
			} else if (pauseMenuSelection == 1) {
				pauseMenuActive = false;
				GameCanvas.screenState = 2;
			} else if (pauseMenuSelection == 2) {
				GameCanvas.owner.exitApp();
			}
		}
	}

	/**
	 * Plays only when volume is at least 10 and the sound is not already playing, which lets
	 * drawMainMenu call it every frame without restarting the tune. A loop count of 0 repeats
	 * without end and 1 plays once. Exceptions, including one from a null sound, are ignored.
	 */
	public static void playSound(Sound sound, boolean loop) {
		if (GameCanvas.volume < 10) {
			return;
		}
		try {
			if (sound.getState() == Sound.SOUND_PLAYING) {
				return;
			}
			sound.stop();
			if (loop) {
				sound.play(0);
			} else {
				sound.play(1);
			}
		} catch (Exception ignored) {
		}
	}

	public static void stopSound(Sound sound) {
		if (sound == null) {
			return;
		}
		sound.stop();
	}

	// linear congruential generator
	public static int nextRandom() {
		// The seed stays in 0 to 65425, and the largest product, 65425 * 10421 = 681793925, fits
		// in an int. So results are never negative and callers can apply % directly.
		randomSeed = (randomSeed * 10421 + 1) % 65426;
		return randomSeed;
	}
}
