import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Herb ripening (key 1), alchemy (key 3) and forging (key 7) while walking. A new game has 6 seedlings (302,
 * ripen into 303 for 5 spirit energy each), 2 healing pills (300), recipes 0 (300 from 2x302) and 1 (303 from
 * 2x302 + 300) learned, a sword blueprint (500), 2 iron essences (600) and one stored treasure (type 0, level 0).
 */
public class CraftTest {
	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Before
	public void walkingInANewGame() {
		GameHarness.newGame();
	}

	@Test
	public void ripeningPaysSpiritEnergyOrIsRefusedWithoutEnough() {
		// Ripening two costs 2 x 5 = 10, more than 9, so the first attempt is refused.
		PlayerStats.gold = 9;
		// Key 1, OK, Right raises the count to 2, then OK.
		GameHarness.keys('1', GameHarness.FIRE, GameHarness.RIGHT, GameHarness.FIRE);
		assertTrue(UiPainter.toastVisible);
		assertEquals(9, PlayerStats.gold);
		assertEquals(6, BattleManager.getItemCount(302));
		assertEquals(0, BattleManager.getItemCount(303));

		GameHarness.closePopup();
		// One seedling costs 5: 9 - 5 = 4 left.
		GameHarness.keys(GameHarness.FIRE, GameHarness.FIRE);
		assertTrue(UiPainter.dialogVisible);
		assertEquals(4, PlayerStats.gold);
		assertEquals(5, BattleManager.getItemCount(302));
		assertEquals(1, BattleManager.getItemCount(303));
	}

	@Test
	public void craftingARecipeUsesItsIngredientsAndAddsItsProduct() {
		// recipe 0, count 2, then keep (the right choice) instead of taking the pills now
		GameHarness.keys('3', GameHarness.FIRE, GameHarness.RIGHT, GameHarness.FIRE);
		assertEquals(2, BattleManager.getItemCount(302));
		GameHarness.closePopup();
		GameHarness.keys(GameHarness.RIGHT, GameHarness.FIRE);
		// The two kept pills join the 2 in the bag: 4.
		assertEquals(4, BattleManager.getItemCount(300));
	}

	@Test
	public void craftingWithAnIngredientMissingIsRefused() {
		// Removes both pills, so recipe 1 lacks its 300.
		BattleManager.consumeItem(300, 2, BattleManager.itemSlots, 60);
		// Down selects recipe 1.
		GameHarness.keys('3', GameHarness.DOWN, GameHarness.FIRE);
		assertTrue(UiPainter.toastVisible);
		assertEquals(0, PlayerStats.mode);
		assertEquals(6, BattleManager.getItemCount(302));
	}

	@Test
	public void aCraftedPillNotTakenNowGoesIntoTheBag() {
		// One craft of recipe 0: seedlings 6 - 2 = 4, pills 2 + 1 = 3.
		GameHarness.keys('3', GameHarness.FIRE, GameHarness.FIRE);
		GameHarness.closePopup();
		// take it now: the HP preview opens; backing out keeps the pill
		GameHarness.keys(GameHarness.FIRE, GameHarness.RIGHT_SOFT);
		assertEquals(3, BattleManager.getItemCount(300));
		assertEquals(4, BattleManager.getItemCount(302));
	}

	@Test
	public void recipesNotLearnedCannotBeMade() {
		// Clearing column 1 of every slot and the list count leaves no recipe known.
		for (int i = 0; i < BattleManager.slotStates.length; i++) {
			BattleManager.slotStates[i][1] = 0;
		}
		PlayerStats.listCount = 0;
		GameHarness.keys('3', GameHarness.FIRE, GameHarness.FIRE);
		assertEquals(6, BattleManager.getItemCount(302));
		assertEquals(2, BattleManager.getItemCount(300));
	}

	@Test
	public void aFlatDodgeRefineRaisesTheBasesDodge() {
		// Refine types 4 and 5 add flat amounts: 4 to crit, 5 to dodge (the treasure's 5 becomes 8).
		MapData.statBlock = null;
		MapData.adjustRecord(0, 0, (short) 5, (short) 3);
		// 5 + 3 = 8; crit keeps its 5.
		assertEquals(8, MapData.statBlock[MapData.dodgeColumn]);
		assertEquals(5, MapData.statBlock[MapData.critColumn]);
		MapData.statBlock = null;
	}

	@Test
	public void forgingWithTheSureFireAppliesTheMaterialToTheBase() {
		// base: the stored treasure; one iron essence (attack +20 %); the third fire always succeeds
		GameHarness.keys('7', GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.RIGHT, GameHarness.FIRE,
				GameHarness.FIRE, GameHarness.DOWN, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.FIRE, GameHarness.FIRE);
		assertEquals(2, PlayerStats.phase);
		GameHarness.closePopup();
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, PlayerStats.actionCounts[2]);
		// One of the two iron essences is used: 2 - 1 = 1.
		assertEquals(1, BattleManager.getItemCount(600));
		assertEquals(1, MapData.recordCount);
		short[] forged = MapData.recordTable[0];
		// Columns are read at +1 in a record row.
		assertEquals(1, forged[MapData.levelIndex + 1]);
		assertEquals(18, forged[MapData.attackColumn + 1]);
		assertEquals(1, forged[MapData.usedSlotIndex + 1]);

		// the forged level is a row of the item table, which a world change keeps
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor(10);
		MainGameCanvas.setScreen(7);
		GameHarness.waitFor(10);
		// The forged attack is read back from the item table after the world change.
		assertEquals(18, BattleScreen.statOf(0, 1, MapData.attackColumn, (byte) 0));
	}
}
