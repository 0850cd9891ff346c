/*
 * Checks the main menu, the screens it opens and the high-score name entry. Each test drives the
 * fresh MIDlet with taps and then reads screen numbers and game statics by reflection. As the
 * asserts show, the screens are 2 for the main menu, 3 for help, 5 for high scores and 6 for name
 * entry. Sound states follow the stub player, where 0 means playing and 1 means stopped.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class MenuTest extends GameHarness {

	private String name(int rank) throws Exception {
		// Only the first 9 bytes are decoded, so each name is a fixed-width, space-padded string,
		// and the asserts compare it with its padding.
		return new String(((byte[][]) get("highScoreNames"))[rank], 0, 9, "US-ASCII");
	}

	private String menuItem() throws Exception {
		// Gives the label at mainMenuSelection, so it is the item that FIRE would act on.
		return ((String[]) get("menuItems"))[number("mainMenuSelection")];
	}

	private int soundState(String sound) throws Exception {
		// Calls getState on the Sound object held in the named static field of the game.
		return (Integer) call(get(sound), "getState");
	}

	/** Walks up the main menu to the item and fires on it. */
	private void choose(int item) throws Exception {
		// Going by the walk test, UP moves from Start (0) through Sound, HiScores and Help to Exit
		// (4), so item is the number of UP steps from the starting selection.
		for (int step = 0; step < item; step++) {
			tap(Canvas.UP);
		}
		tap(Canvas.FIRE);
	}

	@Test
	public void startsOnTheMainMenuWithTheIntroSongAndDefaultScores() throws Exception {
		assertEquals(2, screen());
		await(() -> soundState("introSong") == 0);
		// loadScores is called directly so the values are read as the in-memory record store gives
		// them on a fresh start.
		call("loadScores");
		assertEquals("[10000, 5000, 5000, 1000, 100]", Arrays.toString((int[]) get("highScoreValues")));
		assertEquals("Maria    Kevin    Paula    Roger    Laila    ", name(0) + name(1) + name(2) + name(3) + name(4));
	}

	@Test
	public void upAndDownWalkTheMainMenuAndStopAtBothEnds() throws Exception {
		// DOWN on Start leaves it on Start, and the fifth UP is already on Exit and stays there,
		// which is why both names appear twice in the expected walk.
		StringBuilder walked = new StringBuilder(menuItem());
		tap(Canvas.DOWN);
		walked.append(',').append(menuItem());
		for (int step = 0; step < 5; step++) {
			tap(Canvas.UP);
			walked.append(',').append(menuItem());
		}
		assertEquals("Start,Start,Sound: On,HiScores,Help,Exit,Exit", walked.toString());
		// Four DOWN taps from Exit must land on Start again, the far end.
		for (int step = 0; step < 4; step++) {
			tap(Canvas.DOWN);
		}
		assertEquals("Start", menuItem());
	}

	@Test
	public void soundItemSwitchesEverySoundOffAndOn() throws Exception {
		tap(Canvas.UP);
		// Waits until the intro song is playing, so the later stopped state shows that the toggle
		// stopped it.
		await(() -> soundState("introSong") == 0);
		tap(Canvas.FIRE);
		assertEquals("Sound: Off", menuItem());
		assertEquals(1, soundState("introSong"));
		// With sound off, playSound must leave both sounds stopped, whatever its last argument is.
		call("playSound", get("introSong"), true);
		call("playSound", get("bonusSound"), false);
		assertEquals(1, soundState("introSong"));
		assertEquals(1, soundState("bonusSound"));
		tap(Canvas.FIRE);
		assertEquals("Sound: On", menuItem());
		// Switching sound back on starts the intro song again, and playSound then plays as normal.
		await(() -> soundState("introSong") == 0);
		call("playSound", get("bonusSound"), false);
		assertEquals(0, soundState("bonusSound"));
	}

	@Test
	public void hiScoresScreenOpensAndGoesBack() throws Exception {
		choose(2);
		assertEquals(5, screen());
		tap(Canvas.FIRE);
		assertEquals(2, screen());
	}

	@Test
	public void helpScreenOpensAndGoesBack() throws Exception {
		choose(3);
		assertEquals(3, screen());
		tap(Canvas.FIRE);
		assertEquals(2, screen());
	}

	@Test
	public void exitStopsTheLoopAndDestroysTheMidlet() throws Exception {
		choose(4);
		// By the time tap returns, the Exit item has set the stopped flag, and the loop thread is
		// then given 5 seconds to end.
		assertTrue((Boolean) get(gameCanvas, "stopped"));
		Thread loop = (Thread) get(gameCanvas, "gameThread");
		loop.join(5000);
		assertFalse(loop.isAlive());
		// The MIDlet counts as destroyed once the bridge reports a MIDlet of another class.
		await(() -> MIDletBridge.getCurrentMIDlet().getClass() != game);
		assertNotSame(game, MIDletBridge.getCurrentMIDlet().getClass());
	}

	@Test
	public void nameEntrySavesTheNameInRankOrderAndShowsHiScores() throws Exception {
		set("player1Score", 7000);
		set(gameCanvas, "screenState", 6);
		// Waits until name entry has refreshed, so the taps below edit the name it shows.
		await(() -> !flag("nameNeedsRefresh"));
		// Going by the result, UP steps the letter at the cursor forward and DOWN steps it back,
		// while RIGHT moves on one place: one UP gives A, then two UPs and a DOWN give B.
		tap(Canvas.UP);
		tap(Canvas.RIGHT);
		tap(Canvas.UP);
		tap(Canvas.UP);
		tap(Canvas.DOWN);
		tap(Canvas.FIRE);
		await(() -> screen() == 5);
		// 7000 ranks second, each lower entry moves down one place and the old last entry drops
		// out.
		assertEquals("[10000, 7000, 5000, 5000, 1000]", Arrays.toString((int[]) get("highScoreValues")));
		assertEquals("AB       ", name(1));
		assertEquals("Kevin    ", name(2));
		tap(Canvas.FIRE);
		assertEquals(2, screen());
	}
}
