import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Battle rules of Action and Unit: launch, hits, ring-out, rewards, known cards */
public class BattleRules {

	static GameScreen2 park;

	Unit player;
	Unit carlos;
	byte[] known;

	@BeforeClass
	public static void pause() {
		park = Phone.pausedGame();
	}

	/** Tyson from /pl against Carlos of the park, launched as the meter launches them */
	@Before
	public void arena() throws IOException {
		if (park.sprites == null)
			park = Phone.pausedGame();
		player = new Unit();
		player.load(new DataInputStream(Unit.class.getResourceAsStream("/pl")));
		GameScreen2.player = player;
		carlos = park.sprites[3];
		GameScreen2.opponent = carlos;
		GameScreen2.tutorial = false;
		GameScreen2.hitEffect = new Sprite(Sprite.sprites[GameScreen.effectSprite]);
		player.spawn(132, 132, 50);
		carlos.spawn(220, 220, 50);
		known = Unit.knownIds;
		Unit.knownIds = new byte[] {-1, -1, -1, -1, -1};
	}

	@After
	public void leave() {
		GameScreen2.tutorial = false;
		Unit.knownIds = known;
	}

	@Test
	public void launchSpinComesFromPowerSpeedCardAndSupportAndUsesUpTheCard() {
		// power 50, speed 50 %, Dragon (3), support card +2
		assertEquals(50 + 50 * 4 + 3 * 20 + 2 * 10, player.slots[0].health);
		assertEquals(100 + 50 * 4 + 2 * 20 + 2 * 10, carlos.slots[0].health);
		player.spawn(132, 132, 50);
		player.spawn(132, 132, 50);
		// Dragon's three launches are used: Tiger (2) takes its place
		player.spawn(132, 132, 50);
		assertEquals(50 + 50 * 4 + 2 * 20 + 2 * 10, player.slots[0].health);
		// the tutorial uses no card
		GameScreen2.tutorial = true;
		for (int i = 0; i < 4; i++)
			player.spawn(132, 132, 0);
		assertEquals(50 + 2 * 20 + 2 * 10, player.slots[0].health);
		Action top = new Action((byte) 5);
		top.apply(500, 5, 100);
		assertEquals(999, top.health);
	}

	@Test
	public void theSideThatEngagedFirstHitsAndThePhoneVibrates() throws IOException {
		byte flags = GMIDlet.soundFlags;
		GMIDlet.setSoundOption(4, 1);
		Phone.vibrations.clear();
		try {
			carlos.sprite.setPosition(player.sprite.posX + (10 << 8), player.sprite.posY);
			int spin = player.slots[0].health;
			int other = carlos.slots[0].health;
			// nobody engaged: the tops bounce off unhurt
			assertTrue(player.fight(carlos));
			assertEquals(spin, player.slots[0].health);
			assertEquals(other, carlos.slots[0].health);
			assertEquals(Arrays.asList(150), Phone.vibrations);
			// Tyson dashes: Carlos takes (strength 11 + level 1) * 2 less defend 1 and level 2; striking costs 5
			player.dash(null);
			player.fight(carlos);
			assertEquals(other - 21, carlos.slots[0].health);
			assertEquals(spin - 5, player.slots[0].health);
			// Carlos charges: his strength 14 counts twice, (28 + 2) * 2 less 1 and 1
			carlos.dash(player);
			player.fight(carlos);
			assertEquals(spin - 5 - 58, player.slots[0].health);
			// the tutorial hurts nobody
			arena();
			GameScreen2.tutorial = true;
			other = carlos.slots[0].health;
			carlos.sprite.setPosition(player.sprite.posX + (10 << 8), player.sprite.posY);
			player.dash(null);
			player.fight(carlos);
			assertEquals(other, carlos.slots[0].health);
		} finally {
			GMIDlet.soundFlags = flags;
		}
	}

	@Test
	public void outOfTheRingLosesExceptInTheTutorial() {
		int spin = player.slots[0].health;
		int centre = GameScreen2.screenWidth << 8;
		GameScreen2.tutorial = true;
		player.sprite.setPosition(centre + (200 << 8), centre);
		player.think();
		assertEquals(spin, player.slots[0].health);
		assertTrue("pulled back", player.sprite.speedX < 0);
		GameScreen2.tutorial = false;
		player.sprite.setPosition(centre + (100 << 8), centre);
		player.think();
		assertTrue(player.slots[0].health >= spin - 5);
		player.sprite.setPosition(centre + (200 << 8), centre);
		player.think();
		assertEquals(0, player.slots[0].health);
	}

	@Test
	public void rewardsFollowLevelsAndPowerAndAHardWinnerTakesTheTop() {
		// Tyson (level 1, power 50) loses to Carlos (level 2, power 100)
		player.setRewards(false, carlos);
		assertEquals(40 + 10, player.experience);
		assertEquals(50 + 5, player.power);
		// and beats him: 40 for the level between, 5 and a fifth of the power between
		player.setRewards(true, carlos);
		assertEquals(50 + 40, player.experience);
		assertEquals(55 + 5 + 45 / 5, player.power);
		// Carlos beats the lower Tyson: 20 and 5
		int experience = carlos.experience;
		int power = carlos.power;
		carlos.setRewards(true, player);
		assertEquals(experience + 20, carlos.experience);
		assertEquals(power + 5, carlos.power);
		carlos.power = power;
		carlos.level = 2;
		// power stops at 500 and gives the level; the tutorial gives nothing
		player.addRewards(0, 1000);
		assertEquals(500, player.power);
		assertEquals(10, player.level);
		GameScreen2.tutorial = true;
		player.addRewards(30, 30);
		assertEquals(90, player.experience);
		GameScreen2.tutorial = false;
		// losing to a hard opponent gives him the top
		Action top = player.slots[0];
		carlos.playsForKeeps = true;
		try {
			player.setRewards(false, carlos);
		} finally {
			carlos.playsForKeeps = false;
		}
		assertNull(player.slots[0]);
		assertTrue(carlos.slots[1] == top);
		carlos.slots[1] = null;
	}

	@Test
	public void wonCardsBecomeKnownOnce() {
		for (byte id = 0; id < 5; id++) {
			assertFalse(Unit.isKnown(id));
			player.addKnown(id);
			player.addKnown(id);
			assertTrue(Unit.isKnown(id));
		}
		assertEquals(5, Unit.knownIds.length);
		// past the full list: the new entries are free for the next cards
		player.addKnown((byte) 5);
		player.addKnown((byte) 6);
		assertEquals(8, Unit.knownIds.length);
		assertFalse(Unit.isKnown((byte) 7));
	}

	@Test
	public void aLoadedGameKnowsExactlyTheSavedCards() throws IOException {
		player.addKnown((byte) 3);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		player.writeState(new DataOutputStream(bytes));
		// learned after the save, in a list grown past it
		for (byte id = 4; id < 10; id++)
			player.addKnown(id);
		player.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		for (byte id = 0; id < 10; id++)
			assertEquals("card " + id, id == 3, Unit.isKnown(id));
	}

	@Test
	public void bothTopsBounceTheSameWhicheverOfThemMeetsTheOther() {
		int[][] bounces = new int[2][];
		for (int order = 0; order < 2; order++) {
			carlos.sprite.setPosition(player.sprite.posX + (10 << 8), player.sprite.posY);
			player.sprite.speedX = 3 << 8;
			player.sprite.speedY = 1 << 8;
			carlos.sprite.speedX = -2 << 8;
			carlos.sprite.speedY = 2 << 8;
			assertTrue(order == 0 ? player.fight(carlos) : carlos.fight(player));
			bounces[order] = new int[] {player.sprite.speedX, player.sprite.speedY, carlos.sprite.speedX, carlos.sprite.speedY};
		}
		assertArrayEquals(bounces[0], bounces[1]);
	}

}
