import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/** Text wrapping and the font's widths */
public class TextRules {

	GameScreen canvas = Phone.start();

	@Test
	public void wrappedLinesFitTheirWidthAndKeepEveryWord() {
		// messages, tutorial panels and menu lines, with the fonts the game uses for them
		int[][] uses = {{GameScreen2.screenWidth - 40, 4}, {GameScreen2.screenWidth - 20, 4}, {GameScreen2.screenWidth - 20, 3}};
		String[][] texts = {GameScreen.itemNames, GameScreen.menuTexts, GameScreen.dialogStrings, GameScreen.strings};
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
		for (int attempt = 0; attempt < 5; attempt++) {
			int[][] rows = new int[2][30];
			for (int i = 0; i < 2; i++) {
				Image image = Image.createImage(40, 30);
				GMIDlet.graphics = image.getGraphics();
				GMIDlet.graphics.setColor(0x808080);
				GMIDlet.graphics.fillRect(0, 0, 40, 30);
				GMIDlet.drawString(font, text, 10, 5, 20);
				java.awt.Image awt = ((J2SEMutableImage) image).getImage();
				BufferedImage copy = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
				copy.getGraphics().drawImage(awt, 0, 0, null);
				for (int y = 0; y < 30; y++)
					rows[i][y] = 40 - Phone.count(copy, 0, y, 40, 1, 0x808080);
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
			int dots = 0;
			for (int y = 0; y < top - 1; y++)
				dots += accented[y];
			assertTrue("font " + font, dots > 0);
		}
	}
}
