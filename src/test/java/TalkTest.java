import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Talking with OK: dialog pages, a choice, gifts, the chest, the quest message under key 0. */
public class TalkTest {
	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Before
	public void newGame() {
		GameHarness.newGame();
	}

	@Test
	public void theChosenAnswerGivesItsGiftSetsTheFlagAndTheNextTalkDiffers() {
		GameHarness.place(5, 8, 2);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(9, MainGameCanvas.screenState);
		assertEquals("我等你很久了。", ScriptRunner.currentText);
		// 5 turns the page like the fire key.
		GameHarness.press('5');
		assertEquals("村外野地里妖兽横行，", ScriptRunner.currentText);
		GameHarness.press(GameHarness.FIRE);
		// The talk sets message 1, and key 0 shows it later.
		assertEquals(1, ScriptRunner.messageId);
		GameHarness.press(GameHarness.FIRE);
		// The choice: the second answer (experience) jumps past the sword.
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, MainGameCanvas.listCursor);
		GameHarness.press(GameHarness.FIRE);
		// The experience answer gives 50 and no sword (item 1), and sets flag 2, so the next talk
		// gives another text.
		assertEquals(50, BattleManager.exps[0]);
		assertEquals(0, BattleManager.getItemCount(1));
		assertEquals(1, MainGameCanvas.storyFlags[2]);
		GameHarness.ticks(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(10);

		GameHarness.place(5, 8, 2);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("这把剑好用吗？", ScriptRunner.currentText);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(10);
		// Key 0 shows the quest message the talk set, and closes it.
		GameHarness.press('0');
		assertTrue(ScriptRunner.messageVisible);
		GameHarness.press('0');
		assertFalse(ScriptRunner.messageVisible);
	}

	@Test
	public void aScriptStoppedOnAPopupGoesOnOnlyWhenItIsConfirmed() {
		Actor chest = ActorRegistry.frameSprites[2];
		// Facing the chest (frame sprite 2) starts its script.
		GameHarness.place(2, 4, 0);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		// The sparkles (opcode 5), then the money popup: other keys and time leave them open.
		GameHarness.press(GameHarness.UP);
		GameHarness.press('0');
		GameHarness.ticks(10);
		// The 100 arrives only when the fire key confirms the popup.
		assertEquals(0, BattleManager.getFunds());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(100, BattleManager.getFunds());
		assertTrue(UiPainter.dialogVisible);
		GameHarness.press('8');
		GameHarness.ticks(10);
		assertTrue(UiPainter.dialogVisible);
		// Flag 3 and hiding the chest wait until the following dialog is confirmed.
		assertEquals(0, MainGameCanvas.storyFlags[3]);
		assertTrue(chest.isVisible());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(10);
		assertEquals(1, MainGameCanvas.storyFlags[3]);
		assertFalse(chest.isVisible());
		assertEquals(100, BattleManager.getFunds());
	}
}
