/*
 * Checks level locks and what each level keeps across travel. Scripts are run by id through
 * Phone.script and Phone.travel on a fresh game from Phone.newGame. One test unlocks the stadium
 * with the paid script, then checks the lock message, the welcome shown only on the first visit,
 * and that a new game locks the stadium again. The other two touch chests through a probe sprite
 * passed to the map's collectFlags, then check that Ken's position, the beach chest's pickup and
 * the collected park chest stay as they were left after travelling away and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level locks and the states levels keep */
public class LevelRules {

	/** Script ids of /s */
	static final int KEN = 3, PAID = 9, TO_BEACH = 11, TO_STADIUM = 12, PARK_CHEST = 13, BEACH_CHEST = 21,
		BEACH_TO_PARK = 22, STADIUM_TO_PARK = 25;

	GameScreen canvas = Phone.start();

	@Test
	public void aLockedLevelOnlyTalksUntilUnlockedAndANewGameLocksItAgain() {
		GameScreen2 park = Phone.newGame();
		// The entry holds 2, the stadium's level index, until PAID sets it to -1.
		assertEquals(2, GameScreen2.lockedLevels[0]);
		Phone.script(TO_STADIUM);
		assertEquals(GameScreen.menuTexts[19], Phone.closeMessage());
		assertEquals(0, GameScreen.levelIndex);
		Phone.script(PAID);
		assertEquals(GameScreen.menuTexts[39] + GameScreen.menuTexts[2], Phone.closeMessage());
		assertEquals(-1, GameScreen2.lockedLevels[0]);
		// unlocking again says nothing
		Phone.script(PAID);
		Phone.sleep(500);
		assertNull(park.messageLines);
		// the stadium's welcome shows on the first visit only
		Phone.travel(TO_STADIUM, 2);
		assertEquals(GameScreen.scriptTexts[21], Phone.closeMessage());
		Phone.travel(STADIUM_TO_PARK, 0);
		Phone.travel(TO_STADIUM, 2);
		Phone.sleep(500);
		assertNull(GameScreen.session.messageLines);
		Phone.newGame();
		assertEquals(2, GameScreen2.lockedLevels[0]);
	}

	/** Touches a map object as the player's update does; true if that started a script */
	static boolean touch(int x, int y, int script) {
		// The probe has the player's sprite shape. Only whether the chest's script started is
		// reported.
		Sprite probe = new Sprite(Sprite.sprites[0]);
		probe.setPosition(x, y);
		GameScreen2.map.collectFlags(probe, false);
		return GameScreen2.isScriptRunning(GameScreen2.scripts[script]);
	}

	@Test
	public void aLevelLeftKeepsItsUnitsActorsAndCollectedObjects() {
		GameScreen2 park = Phone.newGame();
		Unit ken = park.sprites[0];
		Phone.script(KEN);
		Phone.waitUntil("Ken walked off", () -> ken.posX >= 155 && ken.pendingDx == 0, 5000);
		int x = ken.posX;
		Phone.travel(TO_BEACH, 1);
		// the beach chest: collected, opened, and its pickup shows
		assertTrue(touch(192, 80, BEACH_CHEST));
		Phone.waitUntil("the chest's pickup", () -> GameScreen.session.movingActors[0].active, 3000);
		Phone.travel(BEACH_TO_PARK, 0);
		assertEquals(x, GameScreen.session.sprites[0].posX);
		Phone.travel(TO_BEACH, 1);
		assertTrue(GameScreen.session.movingActors[0].active);
		// A collected chest does not start its script a second time.
		assertFalse(touch(192, 80, BEACH_CHEST));
	}

	@Test
	public void theParksChestStaysCollectedAfterTravel() {
		Phone.newGame();
		assertTrue(touch(296, 48, PARK_CHEST));
		Phone.closeMessage();
		Phone.travel(TO_BEACH, 1);
		Phone.travel(BEACH_TO_PARK, 0);
		assertFalse(touch(296, 48, PARK_CHEST));
		// The park chest's reward, given once, brings the new game's 40 experience to 70.
		assertEquals(70, GameScreen2.player.experience);
	}
}
