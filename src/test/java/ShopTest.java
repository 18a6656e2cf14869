/*
 * Starts a new game before each test and opens the shop from walking with openShop, either to buy
 * or to sell. The tests then press keys on the pills' grid and compare funds and item counts with
 * the prices. openShop checks that the shop runs as state 11, stage 1, with effects on. The last
 * test makes sure the items tab afterwards lists the bag rather than the shop's stock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shop: the right soft key while walking, then buy or sell; its first card is the healing pill (300, price 20). */
public class ShopTest {
	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Before
	public void walkingInANewGame() {
		GameHarness.newGame();
	}

	@Test
	public void buyingWithEnoughMoneyTakesThePriceAndAddsTheItem() {
		// With 100 funds, FIRE picks the pill, RIGHT raises the quantity to 2 and FIRE buys; 2 ×
		// 20 = 40 leaves 60.
		BattleManager.setFunds(100);
		int pills = BattleManager.getItemCount(300);
		openShop(false);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(60, BattleManager.getFunds());
		assertEquals(pills + 2, BattleManager.getItemCount(300));
	}

	@Test
	public void buyingWithoutEnoughMoneyIsRefusedWithAToast() {
		// 19 is one below the pill's price of 20, so buying a single pill is refused, and both
		// funds and count stay unchanged.
		BattleManager.setFunds(19);
		int pills = BattleManager.getItemCount(300);
		openShop(false);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(UiPainter.toastVisible);
		assertEquals(19, BattleManager.getFunds());
		assertEquals(pills, BattleManager.getItemCount(300));
	}

	@Test
	public void sellingAtTheShopkeeperGivesHalfThePrice() {
		BattleManager.setFunds(0);
		int pills = BattleManager.getItemCount(300);
		// below the shopkeeper (10, 2), facing him: his talk ends in the buy/sell choice
		GameHarness.place(10, 3, 0);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		openShop(true);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		// One pill sells for half of 20, which is 10.
		assertEquals(10, BattleManager.getFunds());
		assertEquals(pills - 1, BattleManager.getItemCount(300));
	}

	@Test
	public void aCancelledTreasurePurchaseLeavesTheNextPurchaseAlone() {
		BattleManager.setFunds(200);
		int pills = BattleManager.getItemCount(300);
		// Record 0's first value is kept to show that the cancelled treasure purchase left it
		// untouched.
		int records = MapData.recordTable[0][0];
		openShop(false);
		// UP and two RIGHT presses reach a treasure card, two FIRE presses start its purchase, and
		// RIGHT_SOFT cancels it.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// Back on the pill card, the three FIRE presses buy one pill: 200 − 20 = 180.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(180, BattleManager.getFunds());
		assertEquals(pills + 1, BattleManager.getItemCount(300));
		assertEquals(records, MapData.recordTable[0][0]);
	}

	@Test
	public void afterTheShopTheMenuListsTheBagNotTheStock() {
		openShop(false);
		// Up to three right soft presses back out of the shop to walking (state 10); the loop
		// stops as soon as that state is reached.
		for (int i = 0; i < 3 && MainGameCanvas.screenState != 10; i++) {
			GameHarness.press(GameHarness.RIGHT_SOFT);
		}
		GameHarness.waitFor(10);
		// items tab, then its third entry (talismans: the bag's 400; the stock has none)
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT);
		// The bag's talisman 400 is the only card listed, which shows the menu shows the bag's
		// contents and not the shop's.
		assertEquals(1, PlayerStats.cardCount);
		assertEquals(400, PlayerStats.cardRows[0][0]);
	}

	/** Right soft key while walking, buy (row 0) or sell (row 1); the shop opens on the pills' grid. */
	private static void openShop(boolean sell) {
		// When walking (state 10), the right soft key opens the buy/sell choice; after a
		// shopkeeper's talk that choice is already open.
		if (MainGameCanvas.screenState == 10) {
			GameHarness.press(GameHarness.RIGHT_SOFT);
		}
		// State 15 is the buy/sell choice, where row 0 buys and row 1 sells.
		assertEquals(15, MainGameCanvas.screenState);
		if (sell) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(11, MainGameCanvas.screenState);
		assertEquals(1, PlayerStats.stage);
		// The shop screen runs with showEffects on, unlike what the test otherwise checks for the
		// menu.
		assertTrue(MainGameCanvas.showEffects);
	}
}
