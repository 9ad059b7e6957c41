import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map, talking, level scripts and level travel, played with keys */
public class MapJobs {

	static final int WALL_GREY = 0x707070, KEN_BLUE = 0x2050d0;

	GameScreen canvas = Phone.start();

	/** From the start, right along the top of the park and up the path to the stadium gate */
	static void walkToTheGatePath(Unit player) {
		Phone.walk(Phone.RIGHT, "the path's column", () -> player.posX >= 150);
		Phone.walk(Phone.UP, "the gate's row", () -> player.posY <= 26);
	}

	@Test
	public void newGameLoadsTheParkAndThePlayerWalksSlidesAndStopsAtTheEdge() {
		Phone.playMenu();
		Phone.choose(0);
		Phone.waitUntil("the loading screen", () -> canvas.currentList != canvas.playMenuList, 3000);
		ListMenu loading = canvas.currentList;
		assertEquals(GameScreen.menuTexts[0], ((UiNode) loading.items.lastElement()).value);
		Phone.onMap("the park");
		Phone.closeMessage();
		Phone.waitUntil("input free", () -> !GameScreen2.inputLocked, 3000);
		Unit player = GameScreen2.player;
		assertEquals(48, player.posX);
		assertEquals(64, player.posY);
		Phone.waitUntil("the park's left wall on screen", () -> Phone.rgb(Phone.screen(), 1, 99) == WALL_GREY, 3000);

		Phone.walk(Phone.RIGHT, "the path's column", () -> player.posX >= 150);
		Phone.sleep(300);
		assertNotEquals("the camera followed and the map scrolled", WALL_GREY, Phone.rgb(Phone.screen(), 1, 99));
		// up against the fence, the player slides right onto the path
		int x = player.posX;
		Phone.walk(Phone.UP, "the path", () -> player.posX >= 158 && player.posY < 24);
		assertTrue(player.posX > x);
		// in the gate the lock message stops him; then the map's top edge holds him
		Phone.hold(Phone.UP, 1000);
		assertEquals(GameScreen.menuTexts[19], Phone.closeMessage());
		Phone.hold(Phone.UP, 1000);
		assertEquals(10, player.posY);
	}

	@Test
	public void talkingShowsTheSpeakerAndFollowsTheCharactersData() {
		GameScreen2 session = Phone.newGame();
		Unit player = GameScreen2.player;
		Unit ken = session.sprites[0];
		assertEquals("Ken", ken.name);
		Phone.walk(Phone.RIGHT, "next to Ken", () -> player.posX >= 104);
		assertTrue(Phone.count(Phone.screen(), 10, 60, 60, 160, KEN_BLUE) < 100);
		Phone.key(Phone.FIRE);
		Phone.waitUntil("Ken's first line", () -> session.messageLines != null && GameScreen2.panelSize > 200, 3000);
		assertSame(ken, session.speaker);
		assertEquals(GameScreen.scriptTexts[9], Phone.text(session.messageLines));
		Phone.sleep(200);
		assertTrue("Ken's portrait", Phone.count(Phone.screen(), 10, 60, 60, 160, KEN_BLUE) > 400);
		// 2 and 8 scroll, only fire closes
		Phone.key('8');
		Phone.key('2');
		assertTrue(session.messageLines != null);
		Phone.key(Phone.FIRE);
		Phone.waitUntil("the message closed", () -> session.messageLines == null, 3000);
		Phone.sleep(200);

		// the second line is Tyson's, the third starts Ken's script: more power, and Ken walks off
		Phone.key(Phone.FIRE);
		Phone.waitUntil("Tyson's line", () -> session.messageLines != null, 3000);
		assertSame(player, session.speaker);
		assertEquals(GameScreen.scriptTexts[10], Phone.closeMessage());
		Phone.key(Phone.FIRE);
		Phone.waitUntil("Ken's last line", () -> session.messageLines != null, 3000);
		assertSame(ken, session.speaker);
		assertEquals(GameScreen.scriptTexts[11], Phone.closeMessage());
		Phone.waitUntil("Ken walked off", () -> ken.posX >= 155 && ken.pendingDx == 0, 5000);
		assertEquals(60, player.power);
	}

	@Test
	public void stanTakesTheFeeAndHisScriptUnlocksTheStadium() {
		GameScreen2 session = Phone.newGame();
		Unit player = GameScreen2.player;
		walkToTheGatePath(player);
		Phone.walk(Phone.RIGHT, "next to Stan", () -> player.posX >= 178);
		Phone.key(Phone.FIRE);
		assertEquals(GameScreen.scriptTexts[14], Phone.closeMessage());
		assertEquals(GameScreen.menuTexts[39] + GameScreen.menuTexts[2], Phone.closeMessage());
		assertEquals(10, player.experience);
		// the paid flag is set: Stan now only says the stadium is open
		Phone.key(Phone.FIRE);
		assertEquals(GameScreen.scriptTexts[16], Phone.closeMessage());
		assertEquals(10, player.experience);
		// the gate at the top now lets him into the stadium
		Phone.walk(Phone.LEFT, "the path", () -> player.posX <= 166);
		Phone.walk(Phone.UP, "the stadium", () -> GameScreen.levelIndex == 2);
		Phone.onMap("the stadium");
		assertEquals(GameScreen.scriptTexts[21], Phone.closeMessage());
		assertEquals(120, GameScreen2.player.posX);
		assertEquals(280, GameScreen2.player.posY);
	}

	@Test
	public void travelToTheBeachKeepsTheParkAndALockedExitOnlyTalks() {
		GameScreen2 park = Phone.newGame();
		Unit player = GameScreen2.player;
		Phone.walk(Phone.RIGHT, "the path's column", () -> player.posX >= 166);
		Phone.walk(Phone.DOWN, "the crossing path", () -> player.posY >= 146);
		// a pickup gives experience as he walks over it
		Phone.walk(Phone.LEFT, "the pickup", () -> park.messageLines != null);
		assertEquals(GameScreen.dialogStrings[14] + GameScreen.dialogStrings[17], Phone.closeMessage());
		assertEquals(60, player.experience);
		assertFalse(park.movingActors[0].active);

		Phone.walk(Phone.RIGHT, "the beach", () -> GameScreen.levelIndex == 1);
		Phone.onMap("the beach");
		GameScreen2 beach = GameScreen.session;
		assertEquals(24, GameScreen2.player.posX);
		assertEquals(136, GameScreen2.player.posY);
		assertEquals("Mia", beach.sprites[0].name);

		Phone.walk(Phone.LEFT, "the park", () -> GameScreen.levelIndex == 0);
		Phone.onMap("the park");
		GameScreen2 back = GameScreen.session;
		Unit again = GameScreen2.player;
		assertEquals(320, again.posX);
		assertEquals(144, again.posY);
		assertEquals(60, again.experience);
		assertFalse("the pickup stays taken", back.movingActors[0].active);
		assertTrue(back.movingActors[1].active);

		// the stadium is locked: its exit shows the lock message and the level stays
		Phone.walk(Phone.LEFT, "the path's column", () -> again.posX <= 166);
		Phone.walk(Phone.UP, "the gate", () -> back.messageLines != null);
		assertEquals(GameScreen.menuTexts[19], Phone.closeMessage());
		assertEquals(0, GameScreen.levelIndex);
	}
}
