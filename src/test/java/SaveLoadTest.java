import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving at the save point and from the menu's system tab; loading from the title's Continue and from the
 * menu's list tab. The host keeps the record stores in memory for the JVM, so the test without a save runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Test
	public void continueWithNoSaveLoadsNothing() {
		// Continue (index 1) with an empty store shows a toast, saves nothing and keeps the title.
		MainGameCanvas.titleIndex = 1;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.ticks(5);
		assertTrue(UiPainter.toastVisible);
		assertEquals(0, MainGameCanvas.saveCount());
		assertEquals(0, MainGameCanvas.titleMode);
		assertEquals(1, MainGameCanvas.screenState);
		// This press closes the toast, so the later tests start without it.
		GameHarness.press(GameHarness.FIRE);
	}

	@Test
	public void menuSaveComesBackFromTheListTab() {
		GameHarness.newGame();
		// These values are saved and then undone below, so the load must bring each of them back.
		MainGameCanvas.setFlag(3);
		BattleManager.setFunds(100);
		GameHarness.place(7, 9, 0);
		int y = GameHarness.leader().posY;
		openSystemEntry(0);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, MainGameCanvas.saveCount());
		closeMenu();

		// The chest's flag came after the world was set up: only a load hides the chest.
		assertTrue(ActorRegistry.frameSprites[2].visible);
		MainGameCanvas.clearFlag(3);
		BattleManager.setFunds(0);
		GameHarness.hold(GameHarness.DOWN, 5);
		// LEFT twice from status reaches the list tab, and its entries load the save.
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(10);
		assertTrue(MainGameCanvas.isFlagSet(3));
		assertEquals(100, BattleManager.getFunds());
		assertFalse(ActorRegistry.frameSprites[2].visible);
		// the item tables the menus and the shop read are there after freeing the world
		assertEquals(7, BattleManager.skillTable.length);
		assertEquals(y, GameHarness.leader().posY);
		assertEquals(0, GameHarness.leader().direction);
	}

	@Test
	public void savePointGameComesBackFromContinue() {
		GameHarness.newGame();
		BattleManager.setLevel(3);
		BattleManager.exps[0] = 42;
		BattleManager.setFunds(321);
		MainGameCanvas.giveItem(300, 2, true);
		MapData.addRecord(0, 0, 1);
		BattleManager.markSlotUsed(2);
		PlayerStats.maxHpBonus = 7;
		BattleManager.computeBaseStats(0);
		BattleManager.updateStats(0);
		MainGameCanvas.setFlag(2);
		ActorRegistry.musicVolume = 3;
		// a forge result is a level appended to the item table's row
		short[] forged = new short[MapData.itemTable[0].length + 1];
		System.arraycopy(MapData.itemTable[0], 0, forged, 0, forged.length - 1);
		forged[forged.length - 1] = 77;
		MapData.itemTable[0] = forged;
		GameHarness.place(7, 7, 0); // facing the save point (7,6)
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		closeMenu();
		int x = GameHarness.leader().posX, y = GameHarness.leader().posY;
		// These are copies, because the arrays are changed in place below and compared after the
		// load.
		short[] stats = (short[]) BattleManager.maxStats[0].clone();
		short[] now = (short[]) BattleManager.currentStats[0].clone();
		int pills = BattleManager.getItemCount(300);
		short[] treasure = (short[]) MapData.recordTable[0].clone();

		// Every saved value is changed, so each assertion after the load proves it was restored.
		BattleManager.setLevel(5);
		BattleManager.exps[0] = 0;
		BattleManager.setFunds(0);
		MainGameCanvas.giveItem(300, 3, true);
		MapData.reset();
		PlayerStats.maxHpBonus = 0;
		MainGameCanvas.clearFlag(2);
		ActorRegistry.musicVolume = 0;
		// Walk away from the save point, then use exit (system entry 3) to go back to the title.
		GameHarness.hold(GameHarness.RIGHT, 10);
		openSystemEntry(3);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(1);

		// DOWN moves to Continue. Mode 2 is its list, and FIRE there loads the save.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, MainGameCanvas.titleMode);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(10);
		assertEquals(3, BattleManager.getLevel());
		assertEquals(42, BattleManager.exps[0]);
		assertEquals(321, BattleManager.getFunds());
		assertEquals(pills, BattleManager.getItemCount(300));
		assertEquals(1, MapData.recordCount);
		assertArrayEquals(treasure, MapData.recordTable[0]);
		assertEquals(1, BattleManager.slotStates[2][1]);
		assertEquals(7, PlayerStats.maxHpBonus);
		assertArrayEquals(stats, BattleManager.maxStats[0]);
		assertArrayEquals(now, BattleManager.currentStats[0]);
		assertTrue(MainGameCanvas.isFlagSet(2));
		assertEquals(3, ActorRegistry.musicVolume);
		assertArrayEquals(forged, MapData.itemTable[0]);
		assertEquals(x, GameHarness.leader().posX);
		assertEquals(y, GameHarness.leader().posY);
	}

	/** Opens the menu, goes to the system tab and confirms its entry (0 save ... 3 exit). */
	private static void openSystemEntry(int entry) {
		GameHarness.press(GameHarness.LEFT_SOFT);
		// One LEFT from status wraps round to the system tab, the last one.
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		for (int i = 0; i < entry; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
	}

	private static void closeMenu() {
		// At most five presses of the right soft key back out of nested screens until walking
		// (screen 10).
		for (int i = 0; i < 5 && MainGameCanvas.screenState != 10; i++) {
			GameHarness.press(GameHarness.RIGHT_SOFT);
		}
		GameHarness.waitFor(10);
	}
}
