/*
 * Drives the running game through its menus with simulated key presses, then checks both the
 * game's fields and the pixels on screen. Every test shares the one canvas that Phone.start
 * launches, so most tests first navigate back to a known list and restore any sound, vibration or
 * language they change. That leaves later tests the same state. Soft key labels are judged by
 * counting white pixels in the two bottom corners rather than by reading text. Settings and save
 * slots are read back from the record store to confirm that menu actions were stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.jar.Manifest;

import org.junit.Test;

/** Played with keys: start, menus, settings, language, pages, in-game menu, saves, start mode */
public class MenuJobs {

	/**
	 * Phone.rgb masks off the alpha byte, so only pixels of exactly this colour are counted.
	 */
	static final int WHITE = 0xffffff;

	/**
	 * This initialiser runs for each test instance, but Phone.start launches the game only once
	 * and then returns the same canvas. Screen state therefore carries over between tests and
	 * between test classes.
	 */
	GameScreen canvas = Phone.start();

	/** White label pixels in the bottom left and bottom right corners */
	static int[] cornerLabels() {
		// screen() copies the display into a new image, so both counts read the same frame even if
		// the game repaints meanwhile.
		BufferedImage screen = Phone.screen();
		// Two 60x20 rectangles starting at y 200, one at x 0 and one at x 116, cover the left and
		// right soft key labels. Index 0 is the left corner and index 1 the right, and a count of
		// 0 means no label is drawn there.
		return new int[] {Phone.count(screen, 0, 200, 60, 20, WHITE), Phone.count(screen, 116, 200, 60, 20, WHITE)};
	}

	/** Opens the settings from the main menu */
	void settings() {
		Phone.toMainMenu();
		Phone.choose(canvas.mainList.items.indexOf(canvas.settingsItem));
		// The settings list is recognised by its size alone: three rows when opened from the main
		// menu, while the in-game route shows two because it has no language row.
		Phone.showsList("the settings", () -> canvas.currentList.items.size() == 3);
	}

	@Test
	public void startShowsLogoSplashTitleThenTheLanguageList() {
		// startStates records each change of canvas state in order. Slicing from the first -2
		// drops anything seen before the logo. The sequence ends at 2 because Phone.start stops
		// polling once the first list is up in that state.
		assertEquals(Arrays.asList(-2, -3, -1, 2), Phone.startStates.subList(Phone.startStates.indexOf(-2),
			Phone.startStates.size()));
		// Each look is noted at most once, in the order it was first seen, so this pins logo, then
		// splash, then the loading screen, then the menu.
		assertEquals(Arrays.asList("logo", "splash", "title low", "bar started", "bar filled", "title at top"),
			Phone.startLooks);
		// on the first start, with two languages, the language list comes before the main menu
		assertNotSame(canvas.mainList, Phone.firstList);
		// The first item carries label index 11, the same label as the language row of the
		// settings (see languageChangesEveryTextAndIsStored).
		assertEquals(11, ((UiNode) Phone.firstList.items.elementAt(0)).labelIndex);
		// Its back item holds the main menu, so leaving the language list leads there.
		assertSame(canvas.mainList, ((UiNode) Phone.firstList.backItem).value);
	}

	@Test
	public void menusMoveSelectGoBackAndLabelTheSoftKeys() {
		Phone.toMainMenu();
		ListMenu main = canvas.mainList;
		Phone.showsList("the main menu", () -> canvas.currentList == main);
		// On the main menu the left corner must show a label and the right must stay empty, as
		// there is nothing to go back to.
		int[] labels = cornerLabels();
		assertTrue("select label", labels[0] > 0);
		assertEquals("no back label on the main menu", 0, labels[1]);
		int first = main.selectedIndex;
		Phone.key(Phone.DOWN);
		// Moving down from the last item wraps to 0, hence the modulo. For example, with 5 items
		// and the selection at 4, the expected index is 0.
		assertEquals((first + 1) % main.items.size(), main.selectedIndex);
		Phone.key(Phone.UP);
		assertEquals(first, main.selectedIndex);
		// choose steps the selection the shorter way round and then presses fire.
		Phone.choose(main.items.indexOf(canvas.playItem));
		Phone.showsList("the play menu", () -> canvas.currentList == canvas.playMenuList);
		labels = cornerLabels();
		assertTrue("select and back labels", labels[0] > 0 && labels[1] > 0);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.showsList("the main menu again", () -> canvas.currentList == main);
	}

	@Test
	public void settingsChangeSoundAndVibrationAndAreStored() throws Exception {
		settings();
		ListMenu settings = canvas.currentList;
		// Option 3 is the sound value, which cycles through four values, and option 4 is
		// vibration, which toggles between 0 and 1.
		int sound = GMIDlet.getSoundOption(3);
		int vibration = GMIDlet.getSoundOption(4);
		// RIGHT on the first row advances the sound value, so 3 would wrap to 0, and the row's
		// selected choice follows it.
		Phone.key(Phone.RIGHT);
		assertEquals((sound + 1) % 4, GMIDlet.getSoundOption(3));
		assertEquals((sound + 1) % 4, settings.selected.index);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT);
		assertEquals(1 - vibration, GMIDlet.getSoundOption(4));
		// Leaving the settings is what writes the record, so the stored values are read only after
		// the main menu is back.
		Phone.key(Phone.RIGHT_SOFT);
		Phone.showsList("the main menu", () -> canvas.currentList == canvas.mainList);
		// the record a restart reads back
		int[] stored = Phone.storedSettings();
		// In the first stored byte, bits 0 and 1 hold the sound value and bit 2 holds vibration.
		// For example, sound 1 with vibration on gives 1 | 4 = 5.
		assertEquals((sound + 1) % 4, stored[0] & 3);
		assertEquals(1 - vibration, (stored[0] & 4) >> 2);
		assertEquals(GameScreen.languageIndex, stored[1]);
		// back as it was
		settings();
		// Three more presses complete the cycle of four back to the original sound value, and one
		// more toggle restores vibration.
		for (int i = 0; i < 3; i++)
			Phone.key(Phone.RIGHT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(sound, Phone.storedSettings()[0] & 3);
	}

	@Test
	public void languageChangesEveryTextAndIsStored() throws Exception {
		settings();
		// Two presses down reach the third row, the language row with label index 11.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		assertEquals(11, canvas.currentList.selected.labelIndex);
		// The English label pixel counts are kept to compare against after the switch.
		int[] english = cornerLabels();
		// With two languages, RIGHT moves from index 0 ("en") to index 1 ("de").
		Phone.key(Phone.RIGHT);
		// The finally block switches back and stores English even when an assert fails; otherwise
		// later tests would run with German texts.
		try {
			assertEquals("de", GameScreen.languages[GameScreen.languageIndex]);
			// The resource holds five string arrays in this order. Each must equal the table the
			// game now uses, which shows that every text set was reloaded, not only the menu
			// texts.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/text__de.txt"));
			assertArrayEquals(GMIDlet.readStringArray(in), GameScreen.strings);
			assertArrayEquals(GMIDlet.readStringArray(in), GameScreen.dialogStrings);
			assertArrayEquals(GMIDlet.readStringArray(in), GameScreen.scriptTexts);
			assertArrayEquals(GMIDlet.readStringArray(in), GameScreen.menuTexts);
			assertArrayEquals(GMIDlet.readStringArray(in), Action.names);
			// This gives the menu time to repaint before the pixels are compared.
			Phone.sleep(300);
			// the soft keys read "Wählen" and "Zurück" now
			assertNotEquals(english[0], cornerLabels()[0]);
			assertNotEquals(english[1], cornerLabels()[1]);
			Phone.key(Phone.RIGHT_SOFT);
			assertEquals(1, Phone.storedSettings()[1]);
		} finally {
			// With two languages, one more RIGHT on the language row wraps back to index 0.
			settings();
			Phone.key(Phone.DOWN);
			Phone.key(Phone.DOWN);
			Phone.key(Phone.RIGHT);
			Phone.key(Phone.RIGHT_SOFT);
		}
		assertEquals("en", GameScreen.languages[GameScreen.languageIndex]);
		assertEquals(0, Phone.storedSettings()[1]);
	}

	@Test
	public void instructionsFlipTwoPagesAndAboutShowsTheVersion() throws Exception {
		Phone.toMainMenu();
		Phone.choose(canvas.mainList.items.indexOf(canvas.instructionsItem));
		// Instruction pages are recognised by bit 0x20 of the list flags.
		Phone.showsList("the instructions", () -> (canvas.currentList.flags & 0x20) != 0);
		ListMenu page = canvas.currentList;
		// Paging replaces page.items on the same ListMenu, so the identity of this vector shows
		// which page is up.
		Object first = page.items;
		// The first page has only a right arrow and the second only a left one, so there are
		// exactly two pages.
		assertTrue(page.hasRight && !page.hasLeft && page.items.size() > 0);
		Phone.key(Phone.RIGHT);
		assertNotSame(first, page.items);
		assertTrue(page.hasLeft && !page.hasRight && page.items.size() > 0);
		Phone.key(Phone.LEFT);
		// Going left brings back the very same vector, so the first page is kept rather than
		// rebuilt.
		assertSame(first, page.items);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.showsList("the main menu", () -> canvas.currentList == canvas.mainList);

		Phone.choose(canvas.mainList.items.indexOf(canvas.aboutItem));
		Phone.showsList("the about page", () -> canvas.currentList != canvas.mainList);
		ListMenu about = canvas.currentList;
		// The version comes from the built manifest under target/classes, so the test must run
		// from the project root after a build.
		String version = new Manifest(new FileInputStream("target/classes/META-INF/MANIFEST.MF")).getMainAttributes()
			.getValue("MIDlet-Version");
		// The last item of the about page must be string 25, then ": ", then the version.
		assertEquals(GameScreen.strings[25] + ": " + version,
			((UiNode) about.items.elementAt(about.items.size() - 1)).value);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.showsList("the main menu", () -> canvas.currentList == canvas.mainList);
	}

	@Test
	public void inGameMenuResumesOffersSaveOnlyWhenFreeAndQuits() {
		Phone.playMenu();
		// Item 0 of the play menu starts a new game, as Phone.newGame also uses it.
		Phone.choose(0);
		// the welcome script holds input while the camera pans: no save then
		Phone.waitUntil("the welcome script", () -> canvas.state == 1 && GameScreen2.inputLocked
			&& GameScreen.session.messageLines == null && GameScreen2.state == 7, 10000);
		Phone.openGameMenu();
		ListMenu options = canvas.optionsList;
		// While input is locked, the in-game menu has four items. Once input is free it has five,
		// and the extra one is the save entry that saveToASlotAndLoadItBack picks at index 1.
		assertEquals(4, options.items.size());
		Phone.choose(options.items.indexOf(canvas.resumeItem));
		// Resume returns to phase 5 with canvas state 1, the play state that openGameMenu also
		// waits for.
		Phone.waitUntil("play again", () -> GameScreen.phase == 5 && canvas.state == 1, 3000);
		// A message appears once play resumes, and input frees only after it is closed.
		Phone.closeMessage();
		Phone.waitUntil("input free", () -> !GameScreen2.inputLocked, 3000);

		Phone.openGameMenu();
		assertEquals(5, options.items.size());
		Phone.choose(options.items.indexOf(canvas.settingsItem));
		Phone.showsList("the settings without language", () -> canvas.currentList.items.size() == 2);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.showsList("the in-game menu", () -> canvas.currentList == options);
		Phone.choose(options.items.indexOf(canvas.instructionsItem));
		Phone.showsList("the instructions", () -> (canvas.currentList.flags & 0x20) != 0);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.showsList("the in-game menu", () -> canvas.currentList == options);
		// quit: "No" keeps the game, "Yes" goes to the main menu
		Phone.choose(options.items.indexOf(canvas.quitItem));
		Phone.showsList("the quit question", () -> canvas.currentList != options);
		// The first item of the question shows string 5.
		assertEquals(GameScreen.strings[5], ((UiNode) canvas.currentList.items.elementAt(0)).value);
		// The right soft key answers "No" and returns to the same options list, while fire answers
		// "Yes", ends the session and shows the main menu.
		Phone.key(Phone.RIGHT_SOFT);
		Phone.showsList("the in-game menu", () -> canvas.currentList == options);
		Phone.choose(options.items.indexOf(canvas.quitItem));
		Phone.showsList("the quit question", () -> canvas.currentList != options);
		Phone.key(Phone.FIRE);
		Phone.showsList("the main menu", () -> canvas.currentList == canvas.mainList && GameScreen.session == null);
	}

	@Test
	public void saveToASlotAndLoadItBack() throws Exception {
		// newGame returns with the welcome closed and input free, so the in-game menu offers
		// saving.
		Phone.newGame();
		Unit player = GameScreen2.player;
		// Holding RIGHT stops somewhere at or past x 90, so the exact position is kept for
		// comparison after loading.
		Phone.walk(Phone.RIGHT, "a few steps right", () -> player.posX >= 90);
		int x = player.posX;
		int y = player.posY;
		Phone.openGameMenu();
		Phone.choose(1);
		Phone.showsList("the save slots", () -> canvas.currentList.items.size() == 4);
		// The first save item writes saveData[1], because slot 0 is never offered for saving (see
		// SaveRules). The record store must then hold the same bytes.
		Phone.choose(0);
		Phone.showsList("the in-game menu", () -> canvas.currentList == canvas.optionsList);
		assertArrayEquals(canvas.saveData[1], Phone.storedSlots()[1]);
		// the slot is listed with its level and time
		Phone.choose(1);
		Phone.showsList("the save slots", () -> canvas.currentList.items.size() == 4);
		// The item value is two strings: the name with the level, then the play time.
		String[] info = (String[]) ((UiNode) canvas.currentList.items.elementAt(0)).value;
		// The level is shown one-based: levelIndex 0, checked after loading, appears as ": 1".
		assertEquals("Tyson - " + GameScreen.strings[28] + ": 1", info[0]);
		assertTrue(info[1], info[1].matches("\\d+:\\d+:\\d+"));
		Phone.key(Phone.RIGHT_SOFT);

		Phone.playMenu();
		Phone.choose(1);
		Phone.showsList("the load list", () -> canvas.currentList != canvas.playMenuList);
		ListMenu load = canvas.currentList;
		// The load list may also show the autosave, so the slot is found by scanning for the saved
		// name; the last match wins, and if none matches, choose fails on index -1.
		int slot = -1;
		for (int i = 0; i < load.items.size(); i++) {
			Object value = ((UiNode) load.items.elementAt(i)).value;
			if (value instanceof String[] && ((String[]) value)[0].startsWith("Tyson"))
				slot = i;
		}
		Phone.choose(slot);
		Phone.onMap("the loaded game");
		// Extra time lets the loaded level settle before the input lock is checked.
		Phone.sleep(500);
		Unit loaded = GameScreen2.player;
		assertEquals(0, GameScreen.levelIndex);
		assertEquals(x, loaded.posX);
		assertEquals(y, loaded.posY);
		assertEquals(40, loaded.experience);
		// the welcome was seen: its flag came back and its script does not hold input again
		assertFalse(GameScreen2.inputLocked);
	}

	@Test
	public void startModeRunsTheStadiumAndLeavesWithTheLeftSoftKey() {
		Phone.playMenu();
		// Start mode always enters level 2 at the fixed position 80,176, with sprite 0 inactive
		// and sprite 1 active.
		Phone.choose(canvas.playMenuList.items.indexOf(canvas.startItem));
		Phone.onMap("the stadium");
		GameScreen2 session = GameScreen.session;
		assertTrue(GameScreen.startMode);
		assertEquals(2, GameScreen.levelIndex);
		assertEquals(80, GameScreen2.player.posX);
		assertEquals(176, GameScreen2.player.posY);
		assertFalse("Bruno stands aside", session.sprites[0].active);
		assertTrue("the coach plays", session.sprites[1].active);
		// In start mode the left soft key leaves straight to the play menu and clears the session,
		// without opening the in-game menu.
		Phone.key(Phone.LEFT_SOFT);
		Phone.showsList("the play menu", () -> canvas.currentList == canvas.playMenuList && GameScreen.session == null);
	}

	@Test
	public void wrappingTheSelectionLabelsTheSoftKeysForTheItemReached() {
		Phone.toMainMenu();
		// The list is built by hand, 10 pixels narrower than the canvas, so the labels come from
		// its own two items.
		ListMenu list = new ListMenu(canvas.getWidth() - 10, canvas.getHeight(), -1, -1);
		list.addItem(new UiNode(UiNode.TEXT, 4));
		// The second item is a setting row with choice texts 22 and 21 and label 19, so its left
		// label differs from the plain text item above it.
		UiNode setting = new UiNode(UiNode.TEXT, new int[] {22, 21}, null);
		setting.labelIndex = 19;
		list.addItem(setting);
		// The back item holding the main menu makes the right corner show a label.
		list.backItem = new UiNode(UiNode.PROPERTY, 14, canvas.mainList);
		// refreshSelection sets up the selection before the list is shown, so the first labels
		// drawn match item 0.
		list.refreshSelection();
		// With the canvas as listener, key presses on this list reach the game.
		list.listener = canvas;
		try {
			// The finally block puts the main menu back so later tests start from it.
			canvas.showList(list);
			Phone.showsList("the list", () -> canvas.currentList == list);
			int[] select = cornerLabels();
			Phone.key(Phone.DOWN);
			int[] change = cornerLabels();
			// The left corner pixel count must change between the plain item and the setting row.
			assertNotEquals(select[0], change[0]);
			// down on the last item wraps to the first, up on the first to the last
			Phone.key(Phone.DOWN);
			assertEquals(0, list.selectedIndex);
			assertArrayEquals(select, cornerLabels());
			Phone.key(Phone.UP);
			assertEquals(1, list.selectedIndex);
			assertArrayEquals(change, cornerLabels());
		} finally {
			canvas.showList(canvas.mainList);
		}
	}
}
