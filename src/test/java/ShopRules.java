import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** The shop's buy and sell with their refusals, and the buff cards of the status screen */
public class ShopRules {

	static GameScreen2 park;

	Unit player;
	Unit hilda;

	/** Tyson from /pl in a paused park, with Hilda's goods filled and sorted as her buy list does */
	@Before
	public void shop() throws IOException {
		if (park == null || park.sprites == null)
			park = Phone.pausedGame();
		player = new Unit();
		player.load(new DataInputStream(Unit.class.getResourceAsStream("/pl")));
		GameScreen2.player = player;
		hilda = park.sprites[1];
		hilda.randomizeLoadout();
		hilda.buildMenu();
	}

	/** Index of the first launch card in a unit's shop list */
	static int firstCard(Unit unit) {
		UiNode[] goods = unit.buildMenu();
		for (int i = 0; i < goods.length; i++)
			if (((byte[]) ((UiNode[]) goods[i].value)[0].value)[0] == 0)
				return i;
		return -1;
	}

	@Test
	public void buyingTakesTheItemForItsPriceUnlessThereIsNoRoom() {
		GameScreen2.state = 8;
		try {
			Action top = hilda.slots[0];
			assertTrue(player.takeSlot(0, hilda));
			assertSame(top, player.slots[1]);
			assertEquals(40 - top.getPoints(), player.experience);
			while (player.addItem(new Action((byte) 0)))
				;
			Action next = hilda.slots[0];
			int experience = player.experience;
			assertFalse("five tops and no room", player.takeSlot(0, hilda));
			assertSame(next, hilda.slots[0]);
			assertEquals(experience, player.experience);
			// Tyson holds two launch cards and room for three more
			for (int i = 0; i < 3; i++)
				assertTrue(player.takeSlot(firstCard(hilda), hilda));
			int count = hilda.buildMenu().length;
			assertFalse(player.takeSlot(firstCard(hilda), hilda));
			assertEquals(count, hilda.buildMenu().length);
		} finally {
			GameScreen2.state = 7;
		}
	}

	@Test
	public void sellingPaysBackAndTheShopKeepsItsGoodsOutsideTheBuyList() {
		int card = firstCard(player);
		int goods = player.buildMenu().length;
		assertTrue(player.giveSlot(card, hilda));
		assertEquals(40 + Action.cardValues[0], player.experience);
		assertEquals(goods - 1, player.buildMenu().length);
		// selling the only top leaves none to battle with
		int price = player.slots[0].getPoints();
		assertTrue(player.giveSlot(0, hilda));
		assertEquals(40 + Action.cardValues[0] + price, player.experience);
		assertEquals(null, player.slots[0]);
		// the shop gives nothing away while its buy list is not open
		Action top = hilda.slots[0];
		assertFalse(player.takeSlot(0, hilda));
		assertSame(top, hilda.slots[0]);
	}

	@Test
	public void fittingBuffCardsSwapsThemWithTheTopsPartsInTurn() {
		Action top = player.slots[0];
		int points = top.getPoints();
		player.addPair(true, (byte) 0, (byte) 3);
		// two defend cards, +4 and +2, take turns in the top; the one taken out goes back to the cards
		player.applyEffect((byte) 0);
		assertEquals(points - 5 + 20, top.getPoints());
		player.applyEffect((byte) 0);
		assertEquals(points - 5 + 10, top.getPoints());
		player.applyEffect((byte) 0);
		assertEquals(points, top.getPoints());
		player.applyEffect((byte) 2);
		assertEquals(12, top.getStrength());
		player.applyEffect((byte) 2);
		assertEquals(11, top.getStrength());
		// Carlos has no buff cards: nothing changes
		Action his = park.sprites[3].slots[0];
		int strength = his.getStrength();
		park.sprites[3].applyEffect((byte) 2);
		assertEquals(strength, his.getStrength());
	}
}
