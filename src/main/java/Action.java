import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A unit's slot: the top it battles with, and its defend, support and
 * special parts. The statics hold the tables of tops and cards read from /l.
 */
public final class Action {

	/** Launch card names, the fifth string array of the text file */
	public static String[] names;

	/** Strength of each top */
	public static byte[] attackCards;

	/** Hit points each defend card holds off */
	public static byte[] defendCards;

	/** Spin each support card adds, in tens */
	public static byte[] supportCards;

	/** Strength each special card adds */
	public static byte[] specialCards;

	/** Value of each launch card: its price and the spin it adds, in twenties */
	public static byte[] cardValues;

	private static String[] topNames;
	private static byte[] topSprites;
	private static byte[] topColors;

	public String label;
	public int imageIndex;
	public int colorMask;

	/** Spin left in a battle; 0 loses */
	public int health;

	private final byte id;

	/** Defend, support and special card fitted */
	private final byte[] parts = new byte[3];

	public Action(byte id) {
		this.id = id;
		label = topNames[id];
		imageIndex = topColors[id];
		colorMask = imageIndex;
	}

	public Action(DataInputStream in) throws IOException {
		this(in.readByte());
		in.readFully(parts);
	}

	public final void writeState(DataOutputStream out) throws IOException {
		out.writeByte(id);
		out.write(parts);
	}

	/** Reads the tops (name, sprite, colour, strength), then the card tables */
	public static final void loadActions(DataInputStream in) throws IOException {
		int count = in.readShort();
		topNames = new String[count];
		topSprites = new byte[count];
		topColors = new byte[count];
		attackCards = new byte[count];
		for (int i = 0; i < count; i++) {
			topNames[i] = in.readUTF();
			topSprites[i] = in.readByte();
			topColors[i] = in.readByte();
			attackCards[i] = in.readByte();
		}
		defendCards = readTable(in);
		supportCards = readTable(in);
		specialCards = readTable(in);
		cardValues = readTable(in);
	}

	private static byte[] readTable(DataInputStream in) throws IOException {
		byte[] table = new byte[in.readShort()];
		in.readFully(table);
		return table;
	}

	private static byte[] partTable(int cardType) {
		switch (cardType) {
			case 0:
				return defendCards;
			case 1:
				return supportCards;
			default:
				return specialCards;
		}
	}

	/** Name of a defend (0), support (1) or special (2) card */
	public static final String cardName(int cardType, int value) {
		return GameScreen.dialogStrings[3 + cardType] + " +" + partTable(cardType)[value];
	}

	/** Price of a defend, support or special card */
	public static final int cardPoints(int cardType, int value) {
		return partTable(cardType)[value] * 5;
	}

	/** The definition of the battle top */
	public final Sprite spriteId() {
		return Sprite.sprites[topSprites[id]];
	}

	public final int getStrength() {
		return attackCards[id] + specialCards[parts[2]];
	}

	/** Price of the top with its parts */
	public final int getPoints() {
		return attackCards[id] * 10 + cardPoints(0, parts[0]) + cardPoints(1, parts[1]) + cardPoints(2, parts[2]);
	}

	/** Spin at launch: the unit's power, the launch speed in percent and the launch card */
	public final void apply(int power, int cardValue, int launchSpeed) {
		health = Math.min(999, power + launchSpeed * 4 + cardValue * 20 + supportCards[parts[1]] * 10);
	}

	/** A spinning top loses spin as it runs and as it strikes */
	public final void recharge() {
		health = Math.max(0, health - 5);
	}

	/** Takes a hit: the attacker's strength and level, less the defend card and own level */
	public final void absorb(Action attacker, int attackerLevel, int ownLevel, int multiplier, int bonus) {
		int damage = (attacker.getStrength() * bonus + attackerLevel) * multiplier * 2 - defendCards[parts[0]] - ownLevel;
		health = Math.max(0, health - Math.max(1, damage));
	}

	/** Fits a card of a type and gives back the one it replaces */
	public final byte upgrade(byte value, byte cardType) {
		byte old = parts[cardType];
		parts[cardType] = value;
		return old;
	}

	/** Draws the status screen: the top, then its parts; selectedRow is the row selected */
	public final int layoutStatus(int selectedRow, boolean several, boolean hasDefend, boolean hasSupport, boolean hasSpecial) {
		int width = GameScreen2.screenWidth;
		int arrowWidth = GMIDlet.getImageWidth(3);
		int arrowHeight = GMIDlet.getImageHeight(3);
		int y = 10;
		GMIDlet.drawString(selectedRow == 0 ? 2 : 3, label, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
		y += GMIDlet.getFontHeight(0);
		int previewX = width - GameScreen2.previewWidth >> 1;
		GMIDlet.drawFrame(10, previewX, y, 6, 1, imageIndex, 0);
		if (several) {
			int arrowY = y + (GameScreen2.previewHeight - arrowHeight >> 1);
			GMIDlet.drawFrame(3, previewX - arrowWidth, arrowY, 2, 1, 0, 0);
			GMIDlet.drawFrame(3, previewX + GameScreen2.previewWidth + (arrowWidth >> 1), arrowY, 2, 1, 1, 0);
		}
		y += GameScreen2.previewHeight + 6;
		boolean[] cards = {hasDefend, hasSupport, hasSpecial};
		for (int type = 0; type < 3; type++) {
			GMIDlet.drawString(selectedRow == type + 1 ? 2 : 3, cardName(type, parts[type]), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
			if (cards[type])
				GMIDlet.drawFrame(3, width - 10 - (arrowWidth >> 1), y, 2, 1, 1, 0);
			y += GMIDlet.getFontHeight(3) + 4;
		}
		return y + 4;
	}
}
