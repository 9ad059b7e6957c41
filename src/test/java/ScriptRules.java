import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The script interpreter's actions and branches, on the level scripts of /s */
public class ScriptRules {

	/** Script ids of /s */
	static final int STAN = 6, PARK_CHEST = 13, TO_BEACH = 11, KATO_SPOT = 16, MIA = 18;

	GameScreen canvas = Phone.start();

	@Test
	public void branchesFollowTheFlagTheExperienceAndTheKnownCards() {
		GameScreen2 park = Phone.newGame();
		Unit player = GameScreen2.player;
		byte[] known = Unit.knownIds;
		Unit.knownIds = new byte[] {-1, -1, -1, -1, -1};
		try {
			// the fee is not paid yet: Stan asks, and 20 experience is too little
			player.experience = 20;
			Phone.script(STAN);
			assertEquals(GameScreen.scriptTexts[14], Phone.closeMessage());
			assertEquals(GameScreen.scriptTexts[15], Phone.closeMessage());
			assertEquals(20, player.experience);
			assertEquals(2, GameScreen2.lockedLevels[0]);
			// Mia's words depend on Carlos's card being known
			Phone.script(MIA);
			assertEquals(GameScreen.scriptTexts[18], Phone.closeMessage());
			player.addKnown((byte) 0);
			Phone.script(MIA);
			assertEquals(GameScreen.scriptTexts[19], Phone.closeMessage());
			assertNull(park.messageLines);
		} finally {
			Unit.knownIds = known;
		}
	}

	@Test
	public void chestObjectRunsItsScriptOnceAndTheEffectPays() {
		GameScreen2 park = Phone.newGame();
		Unit player = GameScreen2.player;
		// a sprite over the chest's tile, as the player's update checks it
		Sprite probe = new Sprite(Sprite.sprites[0]);
		probe.setPosition(296, 48);
		assertEquals(1, GameScreen2.map.collectFlags(probe, false) & 1);
		assertEquals(GameScreen.dialogStrings[14] + GameScreen.dialogStrings[17], Phone.closeMessage());
		assertEquals(70, player.experience);
		// collected: touching the chest again starts nothing
		GameScreen2.map.collectFlags(probe, false);
		Phone.sleep(500);
		assertNull(park.messageLines);
		assertEquals(70, player.experience);
	}

	@Test
	public void katoScriptLocksShowsAndMovesHimTalksByItselfAndRunsOnce() {
		Phone.newGame();
		Phone.travel(TO_BEACH, 1);
		GameScreen2 beach = GameScreen.session;
		Unit player = GameScreen2.player;
		Unit kato = beach.sprites[2];
		assertFalse(kato.active);
		// Tyson walks onto the spot, below and right of Mia
		Phone.walk(Phone.RIGHT, "the spot's column", () -> player.posX >= 96);
		Phone.walk(Phone.UP, "the spot", () -> GameScreen2.inputLocked);
		Phone.waitUntil("Kato's line", () -> beach.messageLines != null, 5000);
		assertTrue(GameScreen2.inputLocked);
		assertTrue(kato.active);
		assertSame(kato, beach.speaker);
		assertEquals(GameScreen.scriptTexts[20], Phone.text(beach.messageLines));
		assertTrue(kato.posX <= 140 - 20);
		// a script's message closes by itself, not with fire
		Phone.key(Phone.FIRE);
		assertNotNull(beach.messageLines);
		Phone.waitUntil("the end of the script", () -> beach.messageLines == null && !GameScreen2.inputLocked, 5000);
		// the met flag is set: the spot starts nothing any more
		Phone.script(KATO_SPOT);
		Phone.sleep(500);
		assertNull(beach.messageLines);
		assertFalse(GameScreen2.inputLocked);
	}
}
