import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/** Text wrapping, the font's widths, text nodes, numbers and image strips */
public class TextRules {

	GameScreen canvas = Phone.start();

	@Test
	public void wrappedLinesFitTheirWidthAndKeepEveryWord() {
		// messages, tutorial panels and menu lines, with the fonts the game uses for them
		int[][] uses = {{GameScreen2.screenWidth - 40, 4}, {GameScreen2.screenWidth - 20, 4}, {GameScreen2.screenWidth - 20, 3}};
		String[][] texts = {GameScreen.scriptTexts, GameScreen.menuTexts, GameScreen.dialogStrings, GameScreen.strings};
		for (int[] use : uses) {
			for (String[] group : texts) {
				for (String text : group) {
					String[] lines = ListMenu.wrapText(text, use[0], use[1]);
					for (String line : lines)
						assertTrue(text, GMIDlet.getStringWidth(use[1], line.trim()) <= use[0]);
					assertEquals(text.trim(), Phone.text(lines));
				}
			}
		}
	}

	/** Pixels a text inks in each row when drawn with a font on a grey image */
	static int[] ink(int font, String text) {
		return ink(() -> GMIDlet.drawString(font, text, 10, 5, 20));
	}

	/** Pixels a drawing through GMIDlet.graphics inks in each row of a grey image */
	static int[] ink(Runnable draw) {
		for (int attempt = 0; attempt < 5; attempt++) {
			int[][] rows = new int[2][64];
			for (int i = 0; i < 2; i++) {
				Image image = Image.createImage(80, 64);
				GMIDlet.graphics = image.getGraphics();
				GMIDlet.graphics.setColor(0x808080);
				GMIDlet.graphics.fillRect(0, 0, 80, 64);
				draw.run();
				java.awt.Image awt = ((J2SEMutableImage) image).getImage();
				BufferedImage copy = new BufferedImage(80, 64, BufferedImage.TYPE_INT_RGB);
				copy.getGraphics().drawImage(awt, 0, 0, null);
				for (int y = 0; y < 64; y++)
					rows[i][y] = 80 - Phone.count(copy, 0, y, 80, 1, 0x808080);
			}
			// the game's own painting may take the graphics between two draws
			if (Arrays.equals(rows[0], rows[1]))
				return rows[0];
		}
		throw new AssertionError("drawing kept changing");
	}

	@Test
	public void accentedLettersMeasureAsTheirBaseLetterAndDrawTheDiaeresis() {
		for (int font = 0; font < 5; font++) {
			assertEquals(GMIDlet.getStringWidth(font, "aouAOU"), GMIDlet.getStringWidth(font, "\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc"));
			assertTrue(GMIDlet.getCharWidth(font, ' ') > 0);
			assertEquals(GMIDlet.getStringWidth(font, "Ab") + GMIDlet.getStringWidth(font, " 1!"),
				GMIDlet.getStringWidth(font, "Ab 1!"));
			// the dots stand above the letter, one free row between
			int[] letter = ink(font, "u");
			int[] accented = ink(font, "\u00fc");
			int top = 0;
			while (letter[top] == 0)
				top++;
			assertEquals("font " + font, 0, accented[top - 1]);
			assertTrue("font " + font, sum(accented, 0, top - 1) > 0);
		}
	}

	/** Inked pixels of the rows from one to before another */
	static int sum(int[] rows, int from, int to) {
		int n = 0;
		for (int y = from; y < to; y++)
			n += rows[y];
		return n;
	}

	@Test
	public void nodesOfStringIndicesAndOfALabelledFrameMeasureAndPaint() {
		UiNode lines = new UiNode(UiNode.MULTILINETEXT, new int[] {0, 1}, null);
		int line = GMIDlet.getFontHeight(lines.font) + 2;
		assertEquals(2 * line, lines.getHeight());
		// "OK" on the first line, "Exit" on the second
		int[] rows = ink(() -> lines.paint(GMIDlet.graphics, 20));
		assertTrue(sum(rows, 1, 1 + line) > 0);
		assertTrue(sum(rows, 1 + line, 1 + 2 * line) > 0);
		UiNode frame = new UiNode(UiNode.UIFRAME, -1, new Object[] {"Ab", new byte[] {4, 0}});
		assertEquals(GMIDlet.getImageHeight(4), frame.getHeight());
	}

	@Test
	public void numbersLeaveTheirUnusedDigitsBlankOrShowZeros() {
		int[] blank = ink(() -> GMIDlet.drawNumber(4, 5, 3, 70, 5, 0, false));
		int[] zeros = ink(() -> GMIDlet.drawNumber(4, 5, 3, 70, 5, 0, true));
		assertTrue(sum(blank, 0, blank.length) > 0);
		assertTrue(sum(blank, 0, blank.length) < sum(zeros, 0, zeros.length));
	}

	@Test
	public void imageStripsReadChangeCountsThatDoNotFitAByte() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] data = png.toByteArray();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		out.writeShort(data.length);
		out.write(data);
		out.writeShort(3);
		// frame 1 changes one byte; frame 2 more than a byte counts: a zero, then the count as a short
		out.writeByte(1);
		out.writeShort(0);
		out.writeByte(data[0]);
		out.writeByte(0);
		out.writeShort(300);
		for (int i = 0; i < 300; i++) {
			out.writeShort(i % data.length);
			out.writeByte(data[i % data.length]);
		}
		out.writeInt(0x7e57);
		// three free places after the game's images
		Image[] images = GMIDlet.images;
		byte[] flags = GMIDlet.imageFlags;
		int free = images.length;
		try {
			// every frame, then only the first
			for (int startAt : new int[] {-1, 1}) {
				GMIDlet.images = Arrays.copyOf(images, free + 3);
				GMIDlet.imageFlags = Arrays.copyOf(flags, free + 3);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
				GMIDlet.loadImageFrames(in, free, startAt);
				assertEquals(0x7e57, in.readInt());
				assertEquals(4, GMIDlet.getImageWidth(free));
			}
		} finally {
			GMIDlet.images = images;
			GMIDlet.imageFlags = flags;
		}
	}
}
