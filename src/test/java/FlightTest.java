import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sword flight with key 9: what a flier crosses, what stops it, where it may land. */
public class FlightTest {
	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Before
	public void newGame() {
		GameHarness.newGame();
	}

	private static void flyDownTo(Actor a, int row) {
		// At most 20 steps. The tile row is posY / 24.
		for (int i = 0; i < 20 && a.posY / 24 < row; i++) {
			GameHarness.hold(GameHarness.DOWN, 1);
		}
	}

	@Test
	public void takeOffCrossAWallAndLandOnlyOnTheFloor() {
		GameHarness.toWorldOne();
		Actor a = GameHarness.leader();
		GameHarness.place(5, 6, 1);
		GameHarness.press('9');
		assertTrue(MainGameCanvas.flying);
		// Animations from 8 up are the flying ones.
		assertTrue(a.animation >= 8);
		// World 1's fence (row 8, code 0) stops walkers; over it, landing is refused.
		flyDownTo(a, 8);
		assertEquals(8, a.posY / 24);
		GameHarness.press('9');
		assertTrue(UiPainter.toastVisible);
		assertTrue(MainGameCanvas.flying);
		// Closes the refusal toast.
		GameHarness.ticks(4);
		GameHarness.press(GameHarness.FIRE);
		flyDownTo(a, 9);
		GameHarness.press('9');
		assertFalse(MainGameCanvas.flying);
		assertFalse(UiPainter.toastVisible);
		// Landed: standing, off the sword.
		assertEquals(a.direction, a.animation);
	}

	@Test
	public void aFlierCrossesTheOneWayEdgePassesAMonsterAndStopsAtTheLake() {
		// World 0's one-way edge (row 9) is closed to walkers going down.
		Actor a = GameHarness.leader();
		GameHarness.place(11, 7, 1);
		GameHarness.press('9');
		// Flies across row 9 to row 11, then lands there.
		flyDownTo(a, 11);
		assertEquals(11, a.posY / 24);
		GameHarness.press('9');
		assertFalse(MainGameCanvas.flying);

		// World 1: a roaming monster at (5, 10), the lake (code -2) from row 12.
		GameHarness.toWorldOne();
		a = GameHarness.leader();
		GameHarness.place(5, 6, 1);
		GameHarness.press('9');
		// Sixteen held ticks from row 6 pass the monster's row 10 and stop at row 11, above the
		// lake.
		GameHarness.hold(GameHarness.DOWN, 16);
		assertEquals(11, a.posY / 24);
		assertEquals(5 * 24 + 12, a.posX);
		// No battle started: the map state remains and no encounter is pending.
		assertEquals(10, MainGameCanvas.screenState);
		assertFalse(MainGameCanvas.encounterPending);
		assertTrue(ActorRegistry.frameSprites[4].isVisible());
	}
}
