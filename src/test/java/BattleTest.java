import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Battles in world 1: a random encounter to victory and its rewards, defeat and game over, escape. */
public class BattleTest {
	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Before
	public void newGameInWorldOne() {
		GameHarness.newGame();
		GameHarness.toWorldOne();
	}

	@Test
	public void aRandomEncounterFoughtWithTheKeysEndsInVictoryAndKeepsItsRewards() {
		// Rewards are read before the battle so that only what this battle adds is checked.
		int funds = BattleManager.getFunds(), exps = BattleManager.exps[0];
		GameHarness.meetTheMonster();
		assertFalse(MainGameCanvas.scriptedBattle);
		assertFalse(ActorRegistry.frameSprites[3].isVisible());
		// OK opens the skills on the ring, picks the plain attack, then the target; later OKs walk the results.
		int expSteps = 0, moneySteps = 0;
		// At most 500 presses while the battle screen (12) lasts. The counters record each press
		// that changed experience or money, so a reward added twice fails the asserts below.
		for (int i = 0; i < 500 && MainGameCanvas.screenState == 12; i++) {
			int exp = BattleManager.exps[0], money = BattleManager.getFunds();
			GameHarness.press(GameHarness.FIRE);
			expSteps += BattleManager.exps[0] != exp ? 1 : 0;
			moneySteps += BattleManager.getFunds() != money ? 1 : 0;
		}
		GameHarness.waitFor(10);
		assertNull(Midlet.gameScreen.battleScreen);
		assertFalse(MainGameCanvas.encounterPending);
		// Each level-1 leader gives 12 experience (the monsters' curve), added once; money 20 x 70..140 %, once.
		assertEquals(1, expSteps);
		// For example, two leaders give 2 x 12 = 24 experience on top of the starting amount.
		assertEquals(exps + 12 * BattleScreen.enemyIds.length, BattleManager.exps[0]);
		assertEquals(1, BattleManager.getLevel());
		assertEquals(1, moneySteps);
		// 20 x 70 % = 14 and 20 x 140 % = 28 bound the money gained.
		assertTrue(BattleManager.getFunds() >= funds + 14 && BattleManager.getFunds() <= funds + 28);
	}

	@Test
	public void aScriptedBattleThePartyCannotWinRefusesEscapeAndEndsAtTheTitle() {
		GameHarness.challengeTheGuard();
		assertTrue(MainGameCanvas.scriptedBattle);
		// With HP at 1 the party loses this battle.
		BattleManager.currentStats[0][2] = 1;
		GameHarness.waitForTheRing();
		// Right soft asks to escape. A scripted battle refuses with a toast and stays on screen
		// 12.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.ticks(2);
		assertTrue(UiPainter.toastVisible);
		assertEquals(12, MainGameCanvas.screenState);
		// The revive offer (billing, unpaid here) is asked once; then the game is over.
		for (int i = 0; i < 300 && MainGameCanvas.screenState != 1; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		// Screen 1 is the title.
		assertEquals(1, MainGameCanvas.screenState);
		assertTrue(BattleScreen.retreatRequested);
		assertNull(Midlet.gameScreen.battleScreen);
		assertFalse(MainGameCanvas.scriptedBattle);
		assertEquals(0, MainGameCanvas.storyFlags[5]);
	}

	@Test
	public void theRingsPillCommandOpensTheBagUsesOnePillAndComesBackToTheFight() {
		GameHarness.meetTheMonster();
		// HP starts at 40 so that the pill's +50 gives the 90 asserted at the end.
		BattleManager.currentStats[0][2] = 40;
		int pills = BattleManager.getItemCount(300);
		GameHarness.waitForTheRing();
		// Down then OK selects the pill command; screen 11 is the bag.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(11, MainGameCanvas.screenState);
		// The first pill (300, HP +50) is picked in the bag; back in the fight, OK uses it on the player.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(12, MainGameCanvas.screenState);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(pills - 1, BattleManager.getItemCount(300));
		assertEquals(90, BattleManager.currentStats[0][2]);
	}

	@Test
	public void aGuardingPetTakesItsMpCostOncePerTenChargeTicks() {
		// The stored treasure worn in slot 0 as a pet that attacks or guards (skillSlot 3), cost 5 MP.
		MapData.loadSlotFromTable(0, 0, 0);
		MapData.tileGrid[0][MapData.skillSlot] = 3;
		GameHarness.meetTheMonster();
		Midlet.gameScreen.battleScreen.unitCharge[0] = 0;
		// Waits at most 100 ticks for gauge 4 to reach gauge 5 and open the pet menu.
		for (int i = 0; i < 100 && BattleScreen.actionGauges[4] < BattleScreen.actionGauges[5]; i++) {
			GameHarness.ticks(1);
		}
		// The pet menu: guard.
		GameHarness.keys(GameHarness.DOWN, GameHarness.FIRE);
		// Gauge 4 at -1 marks the guard as chosen.
		assertEquals(-1, BattleScreen.actionGauges[4]);
		// 200 MP is enough that the pet never runs short during the wait.
		BattleManager.currentStats[0][3] = 200;
		GameHarness.ticks(30);
		int spent = 200 - BattleManager.currentStats[0][3];
		// 30 ticks at one 5 MP charge per ten ticks is about 3 x 5 = 15. The range 10..20 allows 2
		// to 4 charges, depending on where the ticks fall.
		assertTrue(spent >= 10 && spent <= 20);
	}

	@Test
	public void escapeEitherEndsTheBattleOrSpendsTheTurn() {
		GameHarness.meetTheMonster();
		// Each try either escapes, leaving screen 12, or spends the turn, emptying the gauge.
		// Twenty tries bound the loop.
		for (int i = 0; i < 20 && MainGameCanvas.screenState == 12; i++) {
			GameHarness.waitForTheRing();
			GameHarness.press(GameHarness.RIGHT_SOFT);
			GameHarness.ticks(2);
			assertTrue(UiPainter.toastVisible);
			if (MainGameCanvas.screenState == 12) {
				assertEquals(0, BattleScreen.actionGauges[0]);
				// The toast takes OK only after its four opening frames.
				GameHarness.ticks(4);
				GameHarness.press(GameHarness.FIRE);
			}
		}
		// Escaped: back on the map, its toast still shown, nothing gained.
		GameHarness.waitFor(10);
		assertTrue(UiPainter.toastVisible);
		assertNull(Midlet.gameScreen.battleScreen);
		// A new game starts at 0 experience, and escaping adds none.
		assertEquals(0, BattleManager.exps[0]);
	}
}
