/*
 * Starts a new game before each test, then uses openTab to reach a tab of the left-soft-key menu
 * and steers its grids and option lists with key sequences. Each test checks the result in the
 * leader's stats, item counts or treasure slots in MapData. Tests first set the values they
 * measure against, such as HP, funds or a treasure's count, so the expected numbers follow
 * directly from them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu of the left soft key: tabs status, equipment, items, ..., system (the last, left of status). */
public class MenuTest {
	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Before
	public void walkingInANewGame() {
		GameHarness.newGame();
	}

	@Test
	public void aPillHeals() {
		// HP (index 2 of the leader's current stats) starts at 30, so the pill's +50 brings it to
		// exactly 80.
		BattleManager.currentStats[0][2] = 30;
		int pills = BattleManager.getItemCount(300);
		openTab(2);
		// the pills' grid, first card 300 (HP +50): use, then confirm the preview
		GameHarness.keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE);
		assertEquals(80, BattleManager.currentStats[0][2]);
		assertEquals(pills - 1, BattleManager.getItemCount(300));
	}

	@Test
	public void discardingRemovesTheChosenCount() {
		int seedlings = BattleManager.getItemCount(302);
		openTab(2);
		// third pill card (302, ripenable): options use, ripen, discard
		GameHarness.keys(GameHarness.FIRE, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.FIRE, GameHarness.DOWN, GameHarness.DOWN,
				GameHarness.FIRE, GameHarness.RIGHT, GameHarness.FIRE);
		// The single RIGHT in the count step raises the discarded count to 2, which matches the
		// drop this assertion expects.
		assertEquals(seedlings - 2, BattleManager.getItemCount(302));
	}

	@Test
	public void equippingAWeaponRaisesAttack() {
		// Adding item 1 puts a second weapon in the bag, so the replace list has one entry to
		// pick.
		BattleManager.addItem(1, 1, BattleManager.itemSlots, 60);
		int attack = BattleManager.maxStats[0][0];
		openTab(1);
		// weapon slot: replace, then the only other weapon
		GameHarness.keys(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE);
		assertEquals(1, BattleManager.equipment[0][0][0]);
		// Removing the old weapon takes away its 5 and the new one adds 12, so an attack of 20
		// becomes 27.
		assertEquals(attack - 5 + 12, BattleManager.maxStats[0][0]);
		// The replaced weapon, item 0, goes back into the bag.
		assertEquals(1, BattleManager.getItemCount(0));
		assertEquals(0, BattleManager.getItemCount(1));

		GameHarness.closePopup();
		GameHarness.keys(GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE);
		// After the popup closes, FIRE on the slot and DOWN to the second option empty it (-1),
		// leaving attack without the old weapon's 5.
		assertEquals(-1, BattleManager.equipment[0][0][0]);
		assertEquals(attack - 5, BattleManager.maxStats[0][0]);
	}

	@Test
	public void aTreasureGoesIntoASlotAndBack() {
		openTab(1);
		GameHarness.keys(GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE);
		// Placing the stored treasure in the slot moves it out of the record table, so the slot
		// holds id 0 and no records remain.
		assertEquals(0, MapData.tileGrid[0][MapData.idIndex]);
		assertEquals(0, MapData.recordCount);

		GameHarness.closePopup();
		GameHarness.keys(GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE);
		assertEquals(-1, MapData.tileGrid[0][MapData.idIndex]);
		assertEquals(1, MapData.recordCount);
		// Taken off, the treasure returns as record 0, still with its count of 200.
		assertEquals(200, MapData.recordTable[0][MapData.countSlot + 1]);
	}

	@Test
	public void restoringAWornTreasureCostsTwoPerPoint() {
		MapData.loadSlotFromTable(0, 0, 0);
		MapData.tileGrid[0][MapData.countSlot] = 150;
		BattleManager.setFunds(120);
		openTab(1);
		GameHarness.keys(GameHarness.DOWN, GameHarness.FIRE, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE);
		assertEquals(200, MapData.tileGrid[0][MapData.countSlot]);
		// Going from 150 to 200 is 50 points at two funds each, which costs 100 and leaves 20 of
		// the 120.
		assertEquals(20, BattleManager.getFunds());
	}

	@Test
	public void restoringAStoredTreasureRestoresTheStoredOne() {
		// The same 150-to-200 restore, this time on the stored record, costs 100 in the same way.
		MapData.recordTable[0][MapData.countSlot + 1] = 150;
		BattleManager.setFunds(120);
		openTab(2);
		// the items tab's fifth entry (treasures): restore is the second option
		GameHarness.keys(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.FIRE, GameHarness.FIRE,
				GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE);
		assertEquals(20, BattleManager.getFunds());
		assertEquals(1, MapData.recordCount);
		assertEquals(200, MapData.recordTable[0][MapData.countSlot + 1]);
	}

	@Test
	public void theSystemTabSetsTheVolumeAndShowsTheHelp() {
		ActorRegistry.musicVolume = 2;
		openTab(6);
		GameHarness.keys(GameHarness.DOWN, GameHarness.FIRE, GameHarness.RIGHT, GameHarness.RIGHT);
		// From volume 2, the two RIGHT presses give 4; the later LEFT brings it to 3.
		assertEquals(4, ActorRegistry.musicVolume);
		GameHarness.keys(GameHarness.LEFT, GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE);
		assertEquals(3, ActorRegistry.musicVolume);
		assertSame(Strings.introTexts, MainGameCanvas.textLines);
	}

	/** Left soft key, then tab n (0 status ... 6 system) opened with the fire key. */
	private static void openTab(int n) {
		GameHarness.press(GameHarness.LEFT_SOFT);
		// State 11 with stage 0 is the menu; the shop uses the same state 11 with stage 1.
		assertEquals(11, MainGameCanvas.screenState);
		assertEquals(0, PlayerStats.stage);
		// Each RIGHT press moves one tab along from tab 0, so n presses select tab n.
		for (int i = 0; i < n; i++) {
			GameHarness.press(GameHarness.RIGHT);
		}
		GameHarness.press(GameHarness.FIRE);
	}
}
