import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Walking into world objects: a stall trades with a leader who has its price and its item; rocks are pushed. */
public class StallAndPushTest {
	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Before
	public void newGame() {
		GameHarness.newGame();
	}

	@Test
	public void theStallTradesOnceWithALeaderWhoHasTheMoneyAndTheItem() {
		Actor stall = ActorRegistry.frameSprites[7];
		// With the money but no item 1, walking into the stall starts nothing, and the game stays
		// in walking (screen 10).
		BattleManager.setFunds(50);
		GameHarness.place(12, 5, 1);
		GameHarness.hold(GameHarness.DOWN, 6);
		assertEquals(10, MainGameCanvas.screenState);

		// With item 1 as well, the same walk opens the trade (screen 9).
		BattleManager.addItem(1, 1, BattleManager.itemSlots, 60);
		GameHarness.place(12, 5, 1);
		GameHarness.hold(GameHarness.DOWN, 6);
		assertEquals(9, MainGameCanvas.screenState);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.ticks(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(10);
		assertEquals(1, BattleManager.getItemCount(101));
		assertEquals(1, MainGameCanvas.storyFlags[6]);
		assertFalse(stall.isVisible());
		// Hidden, the stall neither trades again nor stops the party.
		GameHarness.hold(GameHarness.DOWN, 10);
		assertEquals(10, MainGameCanvas.screenState);
		assertTrue(GameHarness.leader().posY > stall.posY);
	}

	@Test
	public void aRockMovesOneTileOnlyTheWayItIsPushed() {
		Actor rock = ActorRegistry.frameSprites[8];
		GameHarness.place(5, 14, 0);
		GameHarness.hold(GameHarness.UP, 6);
		// 12 * 24 + 20 = 308: row 12, one tile above where the rock stood, with its feet 20 px
		// into the tile.
		assertEquals(12 * 24 + 20, rock.posY);
		// It goes up only: walked onto from above, it stays and stops the leader.
		GameHarness.place(5, 10, 1);
		GameHarness.hold(GameHarness.DOWN, 10);
		assertEquals(12 * 24 + 20, rock.posY);
		assertTrue(GameHarness.leader().posY < rock.posY);
	}
}
