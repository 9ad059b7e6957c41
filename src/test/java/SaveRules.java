/*
 * Checks three things: that the save scrambling round-trips every byte, that saveStore writes
 * records Phone.storedSlots decodes back unchanged, and how createSlotList builds the load and
 * save lists from saveData. Tests that change saveData clone the array of slot references first
 * and copy it back in a finally block. The store test also rewrites the record, so later tests
 * find the original slots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The save scrambling, the record store round trip and the slot lists */
public class SaveRules {

	GameScreen canvas = Phone.start();

	@Test
	public void scramblingRoundTripsEveryByteForEveryKeyAndShift() {
		// saveStore starts with a key of 1 to 253 and a shift of 1 to 7; both then run on as bytes
		for (int key = -128; key < 256; key++) {
			// Every key from -128 to 255 is tried with every shift from 0 to 7.
			for (int shift = 0; shift < 8; shift++) {
				int changed = 0;
				// Each byte value is encoded and decoded, and after the cast to byte the original
				// must come back.
				for (int value = -128; value < 128; value++) {
					int code = GameScreen.encodeByte(key, shift, value);
					assertEquals(key + "/" + shift, (byte) value, (byte) GameScreen.decodeByte(key, shift, (byte) code));
					if ((byte) code != (byte) value)
						changed++;
				}
				// Within this range, only key 0 with shift 0 may leave every byte unchanged; every
				// other pair must alter at least one value.
				assertTrue(changed > 0 || shift == 0 && (key & 0xff) == 0);
			}
		}
	}

	@Test
	public void recordStoreKeepsEverySlotThroughTheScrambling() throws Exception {
		Phone.toMainMenu();
		// The clone copies only the slot references, which is enough to put the original arrays
		// back.
		byte[][] kept = canvas.saveData.clone();
		try {
			// long slots run the key past a byte and the shift through 0
			byte[] first = new byte[700];
			byte[] last = new byte[3];
			for (int i = 0; i < first.length; i++)
				first[i] = (byte) (i * 37);
			canvas.saveData[0] = first;
			// Null slots are stored with length 0 and read back as null, while slot 2 covers the
			// extreme byte values.
			canvas.saveData[1] = null;
			canvas.saveData[2] = new byte[] {0, -1, 127, -128};
			canvas.saveData[3] = null;
			canvas.saveData[4] = last;
			canvas.saveStore();
			byte[][] stored = Phone.storedSlots();
			for (int slot = 0; slot < 5; slot++)
				assertArrayEquals("slot " + slot, canvas.saveData[slot], stored[slot]);
		} finally {
			System.arraycopy(kept, 0, canvas.saveData, 0, 5);
			canvas.saveStore();
		}
	}

	@Test
	public void slotListsShowTheAutosaveTheUsedAndTheEmptySlots() throws Exception {
		Phone.pausedGame();
		byte[][] kept = canvas.saveData.clone();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GameScreen2.writeSave(new DataOutputStream(bytes));
			byte[] save = bytes.toByteArray();
			canvas.saveData[0] = save;
			canvas.saveData[1] = save;
			canvas.saveData[2] = null;
			canvas.saveData[3] = new byte[] {0, 1};
			canvas.saveData[4] = null;
			String saved = "Tyson - " + GameScreen.strings[28] + ": 1";

			// The load list has two items. Item 0 is the autosave in slot 0, with string 29 above
			// the save line, and item 1 is slot 1. The empty slots 2 and 4 and the unreadable slot
			// 3 are left out.
			ListMenu load = canvas.createSlotList(true, canvas.playMenuList);
			assertEquals(2, load.items.size());
			assertEquals(GameScreen.strings[29], ((String[]) ((UiNode) load.items.elementAt(0)).value)[0]);
			assertEquals(saved, ((String[]) ((UiNode) load.items.elementAt(0)).value)[1]);
			assertEquals(saved, ((String[]) ((UiNode) load.items.elementAt(1)).value)[0]);
			// a slot that does not read is dropped
			assertNull(canvas.saveData[3]);

			// The save list offers slots 1 to 4 but never slot 0. Item 0 shows the save, and the
			// other three show label 20, including slot 3, which the load list already cleared.
			ListMenu save2 = canvas.createSlotList(false, canvas.optionsList);
			assertEquals(4, save2.items.size());
			assertEquals(saved, ((String[]) ((UiNode) save2.items.elementAt(0)).value)[0]);
			for (int i = 1; i < 4; i++)
				assertEquals(20, ((UiNode) save2.items.elementAt(i)).indices[0]);

			java.util.Arrays.fill(canvas.saveData, null);
			// With every slot empty, the load list still has one item, labelled 20.
			ListMenu none = canvas.createSlotList(true, canvas.playMenuList);
			assertEquals(1, none.items.size());
			assertEquals(20, ((UiNode) none.items.elementAt(0)).indices[0]);
		} finally {
			System.arraycopy(kept, 0, canvas.saveData, 0, 5);
		}
	}
}
