import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The game in MicroEmulator's headless phone: started once per JVM, driven by key presses. */
public final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Canvas states seen while the game started, in order, and what the screen showed in them */
	static final List<Integer> startStates = new ArrayList<>();
	static final List<String> startLooks = new ArrayList<>();

	/** Durations the game asked the phone to vibrate for */
	static final List<Integer> vibrations = new ArrayList<>();

	static GameScreen canvas;

	/** The list shown first after the start */
	static ListMenu firstList;

	private Phone() {
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Starts the MIDlet once, records what the start shows, and leaves the first list on screen */
	static synchronized GameScreen start() {
		if (canvas != null)
			return canvas;
		Device device = DeviceFactory.getDevice();
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
			"target/classes/META-INF/MANIFEST.MF", "GMIDlet"});
		// the phone's vibrator records what it is asked for
		Device real = DeviceFactory.getDevice();
		if (real != device) {
			DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] {Device.class}, (proxy, method, args) -> {
					if (method.getName().equals("vibrate"))
						vibrations.add((Integer) args[0]);
					return method.invoke(real, args);
				}));
		}
		long end = System.currentTimeMillis() + 30000;
		GameScreen screen = null;
		while (System.currentTimeMillis() < end) {
			Object current = MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
			if (current instanceof GameScreen) {
				screen = (GameScreen) current;
				int state = screen.state;
				if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != state)
					startStates.add(state);
				look(state);
				if (GameScreen.phase == 3 && screen.currentList != null && state == 2) {
					firstList = screen.currentList;
					break;
				}
			}
			sleep(20);
		}
		canvas = screen;
		if (canvas == null || GameScreen.phase != 3)
			fail("the game did not start: " + startStates);
		return canvas;
	}

	/** Notes the parts of the start screens that show in a state */
	private static void look(int state) {
		if (DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage() == null)
			return;
		BufferedImage screen = screen();
		note(state == -2 && rgb(screen, 38, 90) == 0xe0e0e0, "logo");
		note(state == -3 && rgb(screen, 18, 70) == 0x003060, "splash");
		// the title stays low under the loading bar until the menu is ready
		note(state == -1 && rgb(screen, 10, 188) == 0x003060, "title low");
		note(state == -1 && rgb(screen, 31, 215) == 0xffd000, "bar started");
		note(state == -1 && rgb(screen, 100, 215) == 0xffd000, "bar filled");
		note(state == 2 && rgb(screen, 10, 10) == 0x003060, "title at top");
	}

	private static void note(boolean seen, String look) {
		if (seen && !startLooks.contains(look))
			startLooks.add(look);
	}

	/** What the phone's display shows now */
	static BufferedImage screen() {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		java.awt.Image awt = image.getImage();
		BufferedImage copy = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(awt, 0, 0, null);
		return copy;
	}

	static int rgb(BufferedImage image, int x, int y) {
		return image.getRGB(x, y) & 0xffffff;
	}

	/** Counts the pixels of a colour in a rectangle of the screen */
	static int count(BufferedImage image, int x, int y, int w, int h, int color) {
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if (rgb(image, i, j) == color)
					n++;
		return n;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a key like a thumb does */
	static void key(int code) {
		hold(code, 100);
		sleep(150);
	}

	static void hold(int code, long ms) {
		display().keyPressed(code);
		sleep(ms);
		display().keyReleased(code);
	}

	/** Holds a key until a condition holds */
	static void holdUntil(int code, String what, BooleanSupplier condition, long timeoutMs) {
		display().keyPressed(code);
		try {
			waitUntil(what, condition, timeoutMs);
		} finally {
			display().keyReleased(code);
			sleep(100);
		}
	}

	static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " (" + describe() + ")");
			sleep(20);
		}
	}

	static String describe() {
		StringBuilder s = new StringBuilder("phase " + GameScreen.phase + ", canvas state "
			+ (canvas == null ? "-" : canvas.state) + ", game state " + GameScreen2.state + ", level "
			+ GameScreen.levelIndex);
		Unit player = GameScreen2.player;
		if (player != null)
			s.append(", player at " + player.posX + "," + player.posY + " exp " + player.experience);
		GameScreen2 session = GameScreen.session;
		if (session != null && session.messageLines != null)
			s.append(", message " + String.join(" ", session.messageLines));
		return s.toString();
	}

	/** Moves the selection of the list on screen to an index, then selects it with fire */
	static void choose(int index) {
		ListMenu list = canvas.currentList;
		int size = list.items.size();
		for (int i = 0; i < size && list.selectedIndex != index; i++)
			key((index - list.selectedIndex + size) % size <= size / 2 ? DOWN : UP);
		if (list.selectedIndex != index)
			fail("could not select item " + index + " (" + describe() + ")");
		key(FIRE);
	}

	/** Waits until a list is on screen and has slid into place */
	static void showsList(String what, BooleanSupplier condition) {
		waitUntil(what, () -> GameScreen.phase == 3 && condition.getAsBoolean() && GameScreen.slideOffset == 0, 3000);
		sleep(150);
	}

	/** Brings the game back to the main menu from wherever it is */
	static void toMainMenu() {
		start();
		for (int i = 0; i < 15; i++) {
			waitUntil("a menu or the game", () -> GameScreen.phase == 3 || GameScreen.phase == 5 && canvas.state == 1,
				15000);
			if (GameScreen.phase == 3 && GameScreen.session == null && canvas.currentList == canvas.mainList)
				return;
			if (GameScreen.phase == 5) {
				key(LEFT_SOFT);
				waitUntil("the in-game menu", () -> GameScreen.phase == 3, 3000);
			} else if (GameScreen.session != null && canvas.currentList == canvas.optionsList) {
				choose(canvas.optionsList.items.size() - 1);
				key(FIRE);
			} else {
				key(RIGHT_SOFT);
			}
		}
		fail("could not get back to the main menu (" + describe() + ")");
	}

	/** Opens the play menu from the main menu */
	static void playMenu() {
		toMainMenu();
		choose(canvas.mainList.items.indexOf(canvas.playItem));
		showsList("the play menu", () -> canvas.currentList == canvas.playMenuList);
	}

	/** Waits until a level plays on the map */
	static void onMap(String what) {
		waitUntil(what, () -> GameScreen.phase == 5 && canvas.state == 1 && GameScreen2.state == 7, 15000);
	}

	/** Starts a new game from the main menu and waits on the map until the welcome is read */
	static GameScreen2 newGame() {
		playMenu();
		choose(0);
		onMap("the park");
		closeMessage();
		waitUntil("input free", () -> !GameScreen2.inputLocked, 3000);
		return GameScreen.session;
	}

	/** Waits for a message panel to open fully and closes it with fire */
	static String closeMessage() {
		GameScreen2 session = GameScreen.session;
		waitUntil("a message", () -> session.messageLines != null, 8000);
		String[] shown = session.messageLines;
		waitUntil("the panel grown", () -> GameScreen2.panelSize > 200, 3000);
		key(FIRE);
		waitUntil("the message closed", () -> session.messageLines != shown, 3000);
		return text(shown);
	}

	/** The lines of a message as one text */
	static String text(String[] lines) {
		return String.join(" ", lines).replaceAll(" +", " ").trim();
	}

	/** Walks with a direction key until the player's position meets a condition */
	static void walk(int code, String where, BooleanSupplier there) {
		holdUntil(code, where, there, 10000);
	}

	/** Opens the in-game menu during play */
	static void openGameMenu() {
		waitUntil("play", () -> GameScreen.phase == 5 && canvas.state == 1, 5000);
		key(LEFT_SOFT);
		showsList("the in-game menu", () -> canvas.currentList == canvas.optionsList);
	}

	/** Starts a level script as a map object or a character would */
	static void script(int id) {
		GameScreen2.startScript(id, null);
	}

	/** Starts a script that leaves the level and waits on the map of the level it enters */
	static void travel(int script, int level) {
		script(script);
		waitUntil("level " + level, () -> GameScreen.levelIndex == level && GameScreen.session != null
			&& GameScreen.session.sprites != null, 15000);
		onMap("level " + level);
		sleep(300);
	}

	/** A new game held still behind the in-game menu: the game thread leaves its objects alone */
	static GameScreen2 pausedGame() {
		GameScreen2 session = newGame();
		openGameMenu();
		return session;
	}

	/** The save slots as the record store "op" holds them, read back the way GameScreen.run does */
	static byte[][] storedSlots() throws Exception {
		RecordStore store = RecordStore.openRecordStore("op", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		readSettings(in);
		byte key = in.readByte();
		byte shift = in.readByte();
		byte[][] slots = new byte[5][];
		for (int slot = 4; slot >= 0; slot--) {
			short length = in.readShort();
			if (length > 0) {
				slots[slot] = new byte[length];
				for (int j = length - 1; j >= 0; j--) {
					slots[slot][j] = (byte) GameScreen.decodeByte(key, shift, in.readByte());
					key++;
					shift = (byte) ((shift + 1) % 8);
				}
			}
		}
		return slots;
	}

	/** Sound flags, language and save slot of the record store "op", as GameScreen.run reads them */
	static int[] readSettings(DataInputStream in) throws IOException {
		byte sound = in.readByte();
		in.readUTF();
		in.readUTF();
		in.readBoolean();
		in.readUTF();
		return new int[] {sound, in.readByte(), in.readByte()};
	}

	static int[] storedSettings() throws Exception {
		RecordStore store = RecordStore.openRecordStore("op", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		return readSettings(in);
	}
}
