/*
 * Boots the game once for the whole class, then puts the title back on its first entry before each
 * test and drives it with key presses, reading the canvas's static fields. Every test shares that
 * one running game, so the @Before reset alone gives each test its starting state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game starts in MicroEmulator to its title, whose entries work with the keys. */
public class GameStartTest {
	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Before
	public void onTheTitleMenu() {
		// Setting the mode and cursor directly returns to the main list at entry 0, whatever
		// screen the previous test left open; one tick then runs a frame with those values before
		// any key arrives.
		MainGameCanvas.titleMode = 0;
		MainGameCanvas.titleIndex = 0;
		GameHarness.ticks(1);
	}

	@Test
	public void bootLoadsTextAndImagesAndShowsTheTitle() {
		assertEquals(1, MainGameCanvas.screenState);
		assertNotNull(ActorRegistry.shortTable);
		assertNotNull(ActorRegistry.titleImage);
		assertNotNull(ActorRegistry.digitImages[1]);
	}

	@Test
	public void helpAndAboutShowTheirTextsAndGoBack() {
		// Two DOWN presses from entry 0 reach entry 2, and FIRE there opens the intro text in mode
		// 1.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, MainGameCanvas.titleMode);
		assertSame(Strings.introTexts, MainGameCanvas.textLines);
		// The '8' key scrolls the text, moving listOffset from 0 to 1.
		GameHarness.press('8');
		assertEquals(1, MainGameCanvas.listOffset);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(0, MainGameCanvas.titleMode);

		// DOWN moves from entry 2 to entry 3, and '5' confirms it as FIRE does, opening the
		// credits.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press('5');
		assertSame(Strings.creditsTexts, MainGameCanvas.textLines);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(0, MainGameCanvas.titleMode);
		assertEquals(1, MainGameCanvas.screenState);
		// Three UP presses from entry 3 bring the cursor back to entry 0.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		assertEquals(0, MainGameCanvas.titleIndex);
	}

	@Test
	public void thePressThatOpensAPopupDoesNotAlsoConfirmIt() {
		// Continue with no save shows a toast; the same press must leave it open.
		MainGameCanvas.titleIndex = 1;
		GameHarness.press(GameHarness.FIRE);
		assertTrue(UiPainter.toastVisible);
		// With no key pressed for five ticks the toast stays up; only the second FIRE closes it.
		GameHarness.ticks(5);
		assertTrue(UiPainter.toastVisible);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(UiPainter.toastVisible);
		assertEquals(0, MainGameCanvas.titleMode);
		assertEquals(1, MainGameCanvas.screenState);
	}
}
