import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Event tiles: doors load another world and place the party at the spawn their row gives. */
public class DoorTest {
	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Before
	public void newGameWithTheFieldCutsceneSeen() {
		GameHarness.newGame();
		// World 1's first-entry cutscene places the party itself; seen, the door's spawn counts.
		MainGameCanvas.storyFlags[4] = 1;
	}

	/** Walks until a world starts loading, then waits for the party to walk there. */
	private static void walkThrough(int key) {
		// Stops once the screen leaves the map state (10), with at most 30 steps.
		for (int i = 0; i < 30 && MainGameCanvas.screenState == 10; i++) {
			GameHarness.hold(key, 1);
		}
		GameHarness.waitFor(10);
	}

	@Test
	public void aDoorLoadsWorldOneAtItsSpawnAndTheOtherLeadsBack() {
		// e0 holds a level-gated event row before the door's: it must not stop this door.
		GameHarness.place(7, 14, 1);
		walkThrough(GameHarness.DOWN);
		assertEquals(1, MainGameCanvas.saveSlot);
		assertEquals(20, Camera.cols);
		Actor a = GameHarness.leader();
		// Tile (10, 2) is x = 10 x 24 + 12 = 252 and y = 2 x 24 + 20 = 68.
		assertEquals(10 * 24 + 12, a.posX);
		assertEquals(2 * 24 + 20, a.posY);
		assertEquals(1, a.direction);
		// The hidden messenger's tile is walked straight through.
		Actor messenger = ActorRegistry.frameSprites[1];
		assertFalse(messenger.isVisible());
		// Two tiles above the messenger, facing down.
		GameHarness.place(messenger.posX / 24, messenger.posY / 24 - 2, 1);
		GameHarness.hold(GameHarness.DOWN, 16);
		assertEquals(messenger.posX, a.posX);
		assertTrue(a.posY > messenger.posY);
		// Back on the spawn tile, facing up toward the return door.
		GameHarness.place(10, 2, 0);

		walkThrough(GameHarness.UP);
		assertEquals(0, MainGameCanvas.saveSlot);
		a = GameHarness.leader();
		assertEquals(7 * 24 + 12, a.posX);
		assertEquals(13 * 24 + 20, a.posY);
		assertEquals(0, a.direction);
	}

	@Test
	public void theLevelGateRefusesALowLevelAndLetsItsLevelThrough() {
		// Stands left of the gate, facing right.
		GameHarness.place(13, 7, 3);
		GameHarness.hold(GameHarness.RIGHT, 3);
		assertTrue(UiPainter.toastVisible);
		assertEquals(0, MainGameCanvas.saveSlot);
		// The toast takes OK only after its four opening frames.
		GameHarness.ticks(4);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(UiPainter.toastVisible);

		// Level 3 is enough for this gate.
		BattleManager.levels[0] = 3;
		walkThrough(GameHarness.RIGHT);
		assertEquals(1, MainGameCanvas.saveSlot);
		assertEquals(18 * 24 + 12, GameHarness.leader().posX);
		assertEquals(11 * 24 + 20, GameHarness.leader().posY);
	}
}
