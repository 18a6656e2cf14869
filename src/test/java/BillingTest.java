import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The paid offers of a battle, through the billing stand-in set to paid by the test (unpaid: BattleTest). */
public class BillingTest {
	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Before
	public void guardBattle() {
		GameHarness.newGame();
		GameHarness.toWorldOne();
		GameHarness.challengeTheGuard();
	}

	@After
	public void unpaid() {
		// The billing answer is static and shared by the tests in this JVM, so each test ends with
		// it unpaid.
		Billing.answerPaid(false);
	}

	@Test
	public void aLostBattleWithTheReviveOfferPaidRevivesThePartyWithFullHp() {
		Billing.answerPaid(true);
		// At 1 HP the battle is lost and the revive offer appears. OK is pressed until the
		// talisman count changes.
		BattleManager.currentStats[0][2] = 1;
		int talismans = BattleManager.getItemCount(407);
		for (int i = 0; i < 300 && BattleManager.getItemCount(407) == talismans; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		// The revive package: 5 talismans 407, full HP and MP, and the fight goes on.
		assertEquals(talismans + 5, BattleManager.getItemCount(407));
		assertEquals(BattleManager.maxStats[0][2], BattleManager.currentStats[0][2]);
		assertEquals(BattleManager.maxStats[0][3], BattleManager.currentStats[0][3]);
		assertEquals(12, MainGameCanvas.screenState);
		assertFalse(BattleScreen.retreatRequested);
	}

	@Test
	public void theRingsPaidStrikeWinsOnlyWhenPaid() {
		// Command 5 sits above command 1 on the ring.
		GameHarness.waitForTheRing();
		// Two ups move from command 1 to command 5.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.ticks(30);
		// Unpaid, the strike leaves the battle running.
		assertFalse(Midlet.gameScreen.battleScreen.battleEnded);
		Billing.answerPaid(true);
		// The same command now gets a paid answer.
		GameHarness.press(GameHarness.FIRE);
		for (int i = 0; i < 100 && !Midlet.gameScreen.battleScreen.battleEnded; i++) {
			GameHarness.ticks(1);
		}
		assertTrue(Midlet.gameScreen.battleScreen.battleEnded);
	}
}
