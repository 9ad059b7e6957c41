/*
 * Drives the running game with key presses and waits through Phone, then checks the static state
 * that GameScreen2, Unit, Action and GMIDlet expose: a battle lost out of the ring and its
 * rewards, fitting cards on the status screen, buying and selling in the shop, every tutorial
 * step, and sound and vibration settings. The battle, status, shop and tutorial tests each start
 * from Phone.newGame, so they do not depend on what an earlier test left behind. Progress is read
 * from GameScreen2.state, whose numbers the waitUntil labels name: 0 card screen, 2 launch meter,
 * 3 arena, 4 or more fight over, 5 results, 6 status, 7 map, 8 buy list, 9 sell list. The last two
 * tests call GMIDlet directly and put back the static fields they change in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Played with keys: battles, the status screen, the shop, the tutorial, sound */
public class BattleJobs {

	/**
	 * Compared with what Phone.rgb and Phone.count read from the screen, both for the top's
	 * picture on the status screen and for the special-move flash.
	 */
	static final int CYCLONE_BLUE = 0x0227d9;

	/**
	 * Each test instance takes the game's canvas from Phone.start, and the tests read its save
	 * slots and shop lists through it.
	 */
	GameScreen canvas = Phone.start();

	/** Presses fire until the launch meter has been started and stopped and the arena shows */
	static void launch() {
		// The first fire press counts only once state 2 is shown, and the wait allows up to 5
		// seconds for it.
		Phone.waitUntil("the launch meter", () -> GameScreen2.state == 2, 5000);
		Phone.key(Phone.FIRE);
		// A bounded run of extra presses, checked before each one, so no press is sent once the
		// state has left 2. If 40 presses do not stop the meter, the wait below fails.
		for (int i = 0; i < 40 && GameScreen2.state == 2; i++)
			Phone.key(Phone.FIRE);
		Phone.waitUntil("the arena", () -> GameScreen2.state == 3, 3000);
	}

	@Test
	public void battleAgainstCarlosIsLostOutOfTheRing() throws Exception {
		GameScreen2 session = Phone.newGame();
		Unit player = GameScreen2.player;
		// Each walk holds a direction until its condition holds. These thresholds, in map
		// coordinates, lead from the start to the tile beside Carlos.
		Phone.walk(Phone.RIGHT, "the path", () -> player.posX >= 166);
		Phone.walk(Phone.DOWN, "the lawn", () -> player.posY >= 172);
		Phone.walk(Phone.RIGHT, "above Carlos", () -> player.posX >= 250);
		Phone.walk(Phone.DOWN, "next to Carlos", () -> player.posY >= 210);
		// Kept so the test can check, after the battle, that the player is put back on the same
		// spot.
		int x = player.posX;
		int y = player.posY;
		// The slot-0 array itself, not a copy. A different array in its place later shows that a
		// save happened.
		byte[] saved = canvas.saveData[0];
		Phone.key(Phone.FIRE);
		assertEquals(GameScreen.scriptTexts[13], Phone.closeMessage());
		Phone.waitUntil("the card screen", () -> GameScreen2.state == 0, 3000);
		Unit carlos = GameScreen2.opponent;
		assertEquals("Carlos", carlos.name);
		// the game saved itself to slot 0 as the battle began
		assertNotSame(saved, canvas.saveData[0]);
		// The slot Phone reads back has the same length as the in-memory save.
		assertEquals(canvas.saveData[0].length, Phone.storedSlots()[0].length);
		Phone.key(Phone.RIGHT);
		assertEquals(0, player.selectedSlot);
		// With slot 0 chosen, DOWN moves the card choice from 0 to 2 and UP moves it back to 0.
		Phone.key(Phone.DOWN);
		assertEquals(2, player.selectedCard);
		Phone.key(Phone.UP);
		assertEquals(0, player.selectedCard);
		Phone.key(Phone.FIRE);
		assertEquals(1, GameScreen2.state);
		launch();
		// Both tops start spinning, so the loss that follows comes from leaving the ring and not
		// from a top that launched at zero.
		assertTrue(player.slots[0].health > 0 && carlos.slots[0].health > 0);
		// steer up and left out of the ring
		Phone.holdUntil('1', "the end of the fight", () -> GameScreen2.state >= 4, 15000);
		assertFalse(GameScreen2.playerWon);
		assertEquals(0, player.slots[0].health);
		Phone.waitUntil("the results", () -> GameScreen2.state == 5, 3000);
		// The new game's 40 experience and 50 power each gain a loser's reward: 10 and 5.
		assertEquals(40 + 10, player.experience);
		assertEquals(50 + 5, player.power);
		Phone.sleep(1200);
		Phone.key(Phone.FIRE);
		// A null sprite shows that the battle's tops were cleared on the way back to the map.
		Phone.waitUntil("the map, the tops put away", () -> GameScreen2.state == 7 && player.sprite == null, 3000);
		assertEquals(x, player.posX);
		assertEquals(y, player.posY);
	}

	@Test
	public void statusScreenCyclesAndFitsTheBuffCards() {
		Phone.newGame();
		Unit player = GameScreen2.player;
		Action top = player.slots[0];
		int points = top.getPoints();
		Phone.key('0');
		Phone.waitUntil("the status screen", () -> GameScreen2.state == 6, 2000);
		Phone.sleep(300);
		// More than 50 pixels of the top's colour anywhere on the 176 by 220 screen count as its
		// picture being drawn.
		assertTrue("the top's picture", Phone.count(Phone.screen(), 0, 0, 176, 220, CYCLONE_BLUE) > 50);
		Phone.key(Phone.RIGHT);
		assertSame(top, player.slots[player.selectedSlot]);
		// defend, support, special: each fits the held card into the top
		Phone.key(Phone.DOWN);
		assertEquals(1, GameScreen2.selectedItem);
		Phone.key(Phone.RIGHT);
		assertEquals(points + 5, top.getPoints());
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(points + 15, top.getPoints());
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT);
		assertEquals(points + 20, top.getPoints());
		assertEquals(12, top.getStrength());
		Phone.key(Phone.DOWN);
		// A fourth DOWN wraps from the last item back to item 0.
		assertEquals(0, GameScreen2.selectedItem);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the map", () -> GameScreen2.state == 7, 2000);
		// The same '0' key opens the status screen and closes it again.
		Phone.key('0');
		Phone.waitUntil("the status screen", () -> GameScreen2.state == 6, 2000);
		Phone.key('0');
		Phone.waitUntil("the map", () -> GameScreen2.state == 7, 2000);
	}

	@Test
	public void shopBuysAndSellsForExperience() {
		GameScreen2 session = Phone.newGame();
		Unit player = GameScreen2.player;
		// Hilda stands at the right of the start. Fire on her opens the shop, whose title shows
		// the player's name and his 40 experience.
		Phone.walk(Phone.RIGHT, "next to Hilda", () -> player.posX >= 178);
		Phone.key(Phone.FIRE);
		Phone.showsList("the shop", () -> canvas.currentList.items.contains(canvas.buyListItem));
		assertEquals("Tyson 40", ListMenu.title);
		Phone.choose(canvas.currentList.items.indexOf(canvas.buyListItem));
		Phone.showsList("the buy list", () -> GameScreen2.state == 8);
		ListMenu buy = canvas.currentList;
		int count = buy.items.size();
		// a top costs more than 40: fire does nothing
		assertTrue(((UiNode) buy.items.elementAt(0)).getPrice() > 40);
		Phone.choose(0);
		Phone.sleep(300);
		// The list is still the buy list, so no question was asked for the top the player cannot
		// afford.
		assertSame(buy, canvas.currentList);
		// The test depends on the last item being the cheapest and costing no more than 40.
		int cheap = count - 1;
		int price = ((UiNode) buy.items.elementAt(cheap)).getPrice();
		assertTrue(price <= 40);
		Phone.choose(cheap);
		Phone.showsList("the question", () -> canvas.currentList != buy);
		assertEquals(GameScreen.dialogStrings[12], ((UiNode) canvas.currentList.items.lastElement()).value);
		Phone.key(Phone.FIRE);
		Phone.showsList("the buy list", () -> canvas.currentList == buy);
		// For example, with a price of 15, experience falls to 25, the title reads "Tyson 25" and
		// the bought item leaves the list.
		assertEquals(40 - price, player.experience);
		assertEquals(count - 1, buy.items.size());
		assertEquals("Tyson " + (40 - price), ListMenu.title);

		Phone.key(Phone.RIGHT_SOFT);
		Phone.showsList("the shop", () -> canvas.currentList.items.contains(canvas.sellListItem));
		Phone.choose(canvas.currentList.items.indexOf(canvas.sellListItem));
		Phone.showsList("the sell list", () -> GameScreen2.state == 9);
		ListMenu sell = canvas.currentList;
		int last = sell.items.size() - 1;
		int value = ((UiNode) sell.items.elementAt(last)).getPrice();
		Phone.choose(last);
		Phone.showsList("the question", () -> canvas.currentList != sell);
		assertEquals(GameScreen.dialogStrings[13], ((UiNode) canvas.currentList.items.lastElement()).value);
		Phone.key(Phone.FIRE);
		Phone.showsList("the sell list", () -> canvas.currentList == sell);
		// Selling adds the item's price back on top of what the purchase left, and the sold entry
		// leaves the sell list.
		assertEquals(40 - price + value, player.experience);
		assertEquals(last, sell.items.size());

		Phone.key(Phone.RIGHT_SOFT);
		Phone.showsList("the shop", () -> canvas.currentList.items.contains(canvas.sellListItem));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitUntil("the game", () -> GameScreen.phase == 5 && canvas.state == 1 && GameScreen2.state == 7, 3000);
		// Leaving the shop returns to the same session object, so the level was not reloaded.
		assertSame(session, GameScreen.session);
	}

	/** Waits for a tutorial step and reads its text away with fire */
	static void step(int step) {
		// The step counts as shown only when its lines are up and tutorialExtra is false. The
		// 30-second limit allows for steps that end through player actions.
		Phone.waitUntil("tutorial step " + step, () -> GameScreen2.tutorialStep == step && !GameScreen2.tutorialExtra
			&& GameScreen.session.tutorialLines != null, 30000);
		Phone.key(Phone.FIRE);
	}

	/** Steers towards the opponent, and dashes or charges when close */
	static void attack(Unit player, Unit opponent, int key) {
		// Sprite positions carry 8 fractional bits, as the << 8 positions in the other tests show;
		// the shift turns them into whole units.
		int dx = (opponent.sprite.posX - player.sprite.posX) >> 8;
		int dy = (opponent.sprite.posY - player.sprite.posY) >> 8;
		// An axis counts when its distance is more than half the other's, and both counting means
		// a diagonal key. For example, dx 30 and dy -20 give 30 > 10 and 20 > 15, so '3' is held.
		// dx 30 and dy 10 fail the second test (10 > 15 is false), so RIGHT is held.
		boolean across = Math.abs(dx) > Math.abs(dy) / 2;
		boolean along = Math.abs(dy) > Math.abs(dx) / 2;
		// Within 40 units (a squared distance below 1600), the attack key is pressed instead of
		// steering for 100 ms.
		if (dx * dx + dy * dy < 40 * 40)
			Phone.key(key);
		else
			Phone.hold(across && along ? (dy < 0 ? (dx < 0 ? '1' : '3') : (dx < 0 ? '7' : '9'))
				: across ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP), 100);
	}

	/** The flash fills the screen around the tops and texts */
	static boolean flash() {
		java.awt.image.BufferedImage screen = Phone.screen();
		// A flash counts only when all four sample points, placed away from the tops and texts,
		// show the top's colour.
		return Phone.rgb(screen, 88, 60) == CYCLONE_BLUE && Phone.rgb(screen, 150, 60) == CYCLONE_BLUE
			&& Phone.rgb(screen, 30, 110) == CYCLONE_BLUE && Phone.rgb(screen, 150, 110) == CYCLONE_BLUE;
	}

	@Test
	public void tutorialBattleWithDaichiRunsEveryStepAndCannotBeSkipped() {
		GameScreen2 session = Phone.newGame();
		Unit player = GameScreen2.player;
		Phone.walk(Phone.RIGHT, "the path", () -> player.posX >= 166);
		Phone.walk(Phone.DOWN, "the lawn", () -> player.posY >= 186);
		Phone.walk(Phone.LEFT, "next to Daichi", () -> player.posX <= 100);
		Phone.sleep(300);
		Phone.key(Phone.FIRE);
		assertEquals(GameScreen.scriptTexts[12], Phone.closeMessage());
		Phone.waitUntil("the card screen", () -> GameScreen2.state == 0 && session.tutorialLines != null, 3000);
		assertTrue(GameScreen2.tutorial);
		assertEquals(0, GameScreen2.tutorialStep);
		// RIGHT_SOFT does not leave the card screen during the tutorial.
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals("no way out", 0, GameScreen2.state);
		Phone.key(Phone.FIRE);
		assertEquals(1, GameScreen2.tutorialStep);
		Phone.key(Phone.FIRE);
		// Fire on the card screen must not jump straight to state 4 past the animation.
		assertNotEquals("the card animation cannot be skipped", 4, GameScreen2.state);
		launch();
		assertEquals(4, GameScreen2.tutorialStep);
		Unit daichi = GameScreen2.opponent;

		step(4);
		// Step 4 waits for a move left and right. Each direction is held for 800 ms.
		Phone.hold(Phone.LEFT, 800);
		Phone.hold(Phone.RIGHT, 800);
		step(5);
		step(6);
		// dash into Daichi three times
		for (int i = 0; i < 300 && GameScreen2.tutorialStep == 6; i++)
			attack(player, daichi, Phone.FIRE);
		// charge at him three times
		step(7);
		for (int i = 0; i < 300 && GameScreen2.tutorialStep == 7; i++)
			attack(player, daichi, '0');
		step(8);
		// the special move: left, right, fire; the screen flashes in the top's colour
		boolean flashed = false;
		// Up to five tries of the down, left, right, fire input, stopping once tutorialExtra is
		// set. Fire is pressed through the display directly so it stays down while the screen is
		// polled for up to 1.5 seconds, and it is then released.
		for (int i = 0; i < 5 && !GameScreen2.tutorialExtra; i++) {
			Phone.key(Phone.DOWN);
			Phone.key(Phone.LEFT);
			Phone.key(Phone.RIGHT);
			Phone.display().keyPressed(Phone.FIRE);
			for (long end = System.currentTimeMillis() + 1500; !flashed && System.currentTimeMillis() < end;)
				flashed = flash();
			Phone.display().keyReleased(Phone.FIRE);
		}
		assertTrue("the flash", flashed);
		step(9);
		Phone.waitUntil("the end of the tutorial", () -> !GameScreen2.tutorial && GameScreen2.state == 7
			&& player.sprite == null, 15000);
		// The tutorial battle gives no experience, so the new game's 40 is unchanged.
		assertEquals(40, player.experience);
	}

	@Test
	public void soundsPlayFromTheDataAndVibrationFollowsItsSetting() {
		Phone.toMainMenu();
		// The flags are saved because setSoundOption changes them for every later test.
		byte flags = GMIDlet.soundFlags;
		try {
			for (int id = 0; id < 3; id++) {
				byte[] music = (byte[]) GMIDlet.sounds[id];
				// Music ids 0 to 2 hold a standard MIDI file, which starts with "MThd", and end in
				// a 0 byte. Ids 5 to 9 are arrays of three shorts.
				assertEquals("MThd", new String(music, 0, 4));
				assertEquals("audio/midi", 0, music[music.length - 1]);
			}
			for (int id = 5; id < 10; id++)
				assertEquals(3, ((short[]) GMIDlet.sounds[id]).length);
			for (int volume = 0; volume < 4; volume++) {
				GMIDlet.setSoundOption(3, volume);
				for (int id : new int[] {0, 1, 2, 5, 6, 7, 8, 9}) {
					GMIDlet.playSound(id);
					// At volume 0 currentSound stays -1. Above 0, it is either -1 or the id just
					// played.
					assertTrue(GMIDlet.currentSound == -1 || volume > 0 && GMIDlet.currentSound == id);
				}
			}
			GMIDlet.stopSound();
			assertEquals(-1, GMIDlet.currentSound);
			Phone.vibrations.clear();
			// Option 4 controls vibration: with 0 nothing is recorded, and with 1 the 150 ms
			// request reaches the phone.
			GMIDlet.setSoundOption(4, 0);
			GMIDlet.vibrate(150);
			assertTrue(Phone.vibrations.isEmpty());
			GMIDlet.setSoundOption(4, 1);
			GMIDlet.vibrate(150);
			assertEquals(150, (int) Phone.vibrations.get(0));
		} finally {
			GMIDlet.soundFlags = flags;
		}
	}

	@Test
	public void anEffectThatEndsReleasesItsOwnPlayerNotTheOneStartedAfterIt() throws Exception {
		List<String> closed = new ArrayList<>();
		Player[] players = new Player[2];
		for (int i = 0; i < 2; i++) {
			String name = i == 0 ? "ended" : "next";
			players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
				(proxy, method, args) -> {
					if (method.getName().equals("close"))
						closed.add(name);
					// The proxy answers int and long calls with zero and every other call with
					// null, and records only close.
					return method.getReturnType() == int.class ? 0 : method.getReturnType() == long.class ? 0L : null;
				});
		}
		// The private static field holding the playing Player, opened by reflection so the test
		// can set up a race.
		Field current = GMIDlet.class.getDeclaredField("player");
		current.setAccessible(true);
		PlayerListener midlet = (PlayerListener) MIDletBridge.getCurrentMIDlet();
		try {
			// effect 6 started while the end of effect 5 was still on its way
			current.set(null, players[1]);
			GMIDlet.currentSound = 6;
			// The end of players[0] closes only players[0] and leaves the newer player and sound
			// id 6 in place.
			midlet.playerUpdate(players[0], PlayerListener.END_OF_MEDIA, null);
			assertEquals(Arrays.asList("ended"), closed);
			assertSame(players[1], current.get(null));
			assertEquals(6, GMIDlet.currentSound);
			// When the current player ends, it is closed, the field is cleared and currentSound
			// falls back to -1.
			midlet.playerUpdate(players[1], PlayerListener.END_OF_MEDIA, null);
			assertEquals(Arrays.asList("ended", "next"), closed);
			assertNull(current.get(null));
			assertEquals(-1, GMIDlet.currentSound);
		} finally {
			// Clearing the field and id here keeps the proxies from reaching later tests.
			current.set(null, null);
			GMIDlet.currentSound = -1;
		}
	}
}
