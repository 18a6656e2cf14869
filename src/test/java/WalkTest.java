import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** New game loads world 0, and the party walks it: walls, solid actors, the one-way edge, the camera. */
public class WalkTest {
	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Before
	public void newGame() {
		GameHarness.newGame();
	}

	@Test
	public void newGameWalksWorldZeroFromTheSpawnItsScriptSets() {
		Actor a = GameHarness.leader();
		assertEquals(0, MainGameCanvas.saveSlot);
		assertEquals(1, MainGameCanvas.storyFlags[1]);
		// Spawn tile (7, 10): x = 7*24+12 = 180 is the tile's centre, and y = 10*24+20 = 260 puts
		// the feet 20 px down.
		assertEquals(7 * 24 + 12, a.posX);
		assertEquals(10 * 24 + 20, a.posY);
		assertTrue(a.isVisible());
		// 6 walks right like the arrow key; released, the leader stands facing that way.
		GameHarness.hold('6', 5);
		// The leader moves at least 16 px right in five held ticks.
		assertTrue(a.posX >= 7 * 24 + 12 + 16);
		// Animation 7 shows while walking and 3 once standing. Direction 3 is right.
		assertEquals(7, a.animation);
		GameHarness.ticks(2);
		assertEquals(3, a.animation);
		assertEquals(3, a.direction);
	}

	@Test
	public void wallsAndSolidActorsStopTheParty() {
		Actor a = GameHarness.leader();
		GameHarness.hold(GameHarness.LEFT, 45);
		// The border wall (column 0): the bound box stops 4 px into column 1.
		assertEquals(24 + 4, a.getBoundLeft());
		GameHarness.hold(GameHarness.LEFT, 5);
		assertEquals(24 + 4, a.getBoundLeft());

		// The save crystal at (7, 6): the leader stops just under its bound box.
		GameHarness.place(7, 8, 0);
		GameHarness.hold(GameHarness.UP, 12);
		assertEquals(ActorRegistry.frameSprites[5].getBoundBottom() + 1, a.getBoundTop());
	}

	@Test
	public void walkingDownAcrossTwoColumnsStopsAtTheWallBelowTheNeighbourColumn() {
		// Row 5 is wall in columns 0-4 and floor from 5; the bound box spans columns 4 and 5.
		Actor a = GameHarness.leader();
		// x = 122 is 2 px into column 5, and the feet are at 116 in row 4. Row 5 begins at 120.
		a.setPosition(5 * 24 + 2, 4 * 24 + 20, (byte) 1);
		boolean inTheWall = false;
		Midlet.gameScreen.keyPressed(GameHarness.DOWN);
		for (int i = 0; i < 12; i++) {
			GameHarness.ticks(1);
			// The check runs every tick, because a box that dipped into the wall and came back out
			// would pass at the end.
			inTheWall |= a.getBoundBottom() > 5 * 24 && a.getBoundLeft() < 5 * 24;
		}
		Midlet.gameScreen.keyReleased(GameHarness.DOWN);
		assertFalse(inTheWall);
		// Feet beyond 144 mean the party really crossed row 5.
		assertTrue(a.posY > 6 * 24);
	}

	@Test
	public void aLeaderWalkedToJustAboveAnActorIsDrawnBeforeIt() {
		GameHarness.place(7, 4, 1);
		GameHarness.hold(GameHarness.DOWN, 8);
		int leaderAt = 0, crystalAt = 0;
		// A lower index is drawn first, so the leader, standing higher, must come before the
		// crystal.
		for (int i = 0; i < ActorRegistry.frameCount; i++) {
			if (ActorRegistry.frameSlots[i] == BattleManager.turnOrder[0]) {
				leaderAt = i;
			} else if (ActorRegistry.frameSlots[i] == 5) {
				crystalAt = i;
			}
		}
		assertTrue(leaderAt < crystalAt);
	}

	@Test
	public void theOneWayEdgeLetsThePartyUpButNotBackDown() {
		Actor a = GameHarness.leader();
		GameHarness.place(11, 10, 0);
		GameHarness.hold(GameHarness.UP, 16);
		// Below 216 means the feet are above row 9, so going up through it works.
		assertTrue(a.posY < 9 * 24);
		GameHarness.hold(GameHarness.DOWN, 16);
		// Row 9's top edge is closed: the feet stop 5 px above it.
		assertEquals(9 * 24 - 5, a.posY);
	}

	@Test
	public void theCameraFollowsTheLeaderWithinTheMap() {
		Actor a = GameHarness.leader();
		GameHarness.hold(GameHarness.RIGHT, 6);
		// While the map allows, the view keeps the leader 120 px from its left edge and 160 px
		// from its top.
		assertEquals(a.posX - 120, Camera.getCameraX());
		GameHarness.hold(GameHarness.UP, 12);
		assertEquals(a.posY - 160, Camera.getCameraY());
		// Near the left wall the view stops at the map's edge.
		GameHarness.hold(GameHarness.LEFT, 40);
		assertEquals(0, Camera.getCameraX());
	}
}
