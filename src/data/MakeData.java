/*
 * Builds the game's data files with Java2D and hand-written encoders. It draws placeholder images,
 * packs them into PNG chunks it assembles itself, and writes fonts, sprite definitions, a
 * settings-and-images blob, texts, scripts and units as big-endian DataOutputStream records. main
 * sets the output folder in the static dir and then calls the writers one after another; each
 * writer opens its own file through open. writeSprites fills the shared frames, sheetEnds,
 * loadingDef and defs lists, and writeLevelData reads frames, sheetEnds and loadingDef back, so it
 * has to run afterwards. Texts, unit names and top names pass through checked, which stops the
 * build on any character the generated fonts lack.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files into the folder it is given; the build runs it before packaging:
 * java src/data/MakeData.java target/data
 *
 * The files and their formats are what the game reads: /lm, /br (GameScreen), /l (GameScreen.run,
 * GMIDlet loaders, Sprite.read, Action.loadActions), /font (GMIDlet.loadFont), /spr (Sprite.read),
 * /lang and /text__*.txt (GameScreen.loadStrings, loadTextPage), /s (GameScreen2.start),
 * /pl and /0, /1, /2 (TileMap.load, GameScreen2.loadStage, Unit and Sprite readSpawnData).
 * The art is placeholder art: flat fills and outlines; the fonts are drawn from a standard Java font.
 */
public class MakeData {

	/**
	 * Output folder, set by main from the first argument. open resolves every file name against
	 * it, so no writer can run before main has set it.
	 */
	static File dir;

	public static void main(String[] args) throws IOException {
		// The folder argument is required: with no arguments, args[0] throws before anything is
		// written. mkdirs also creates missing parent folders and does no harm when the folder
		// already exists.
		dir = new File(args[0]);
		dir.mkdirs();
		writeFont();
		// This call must come before writeLevelData. It fills frames, sheetEnds and loadingDef,
		// which /l writes out, and the order in which it adds definitions fixes the DEF_ numbers
		// used later.
		writeSprites();
		writeLevelData();
		writeLogo();
		writeTexts();
		writeScripts();
		writeUnits();
	}

	// ------------------------------------------------------------------ key codes and images

	/** Key codes of MicroEmulator at the indexes the game reads: 0, 1 soft keys, 3, 4 fire,
	 *  7 up, 8 down, 9 left, 10 right, 11 select and in-game menu (F1), 12 back (F2) */
	static final byte[] KEYS = {-6, -7, 0, -5, -5, 0, 0, -1, -2, -3, -4, -6, -7, 0, 0};

	/**
	 * Width of the title image and the centre for its text; the title fills this full width at 32
	 * pixels high.
	 */
	static final int SCREEN_WIDTH = 176;

	/** Colours of the six tops, as GameScreen2.flashColors */
	static final int[] TOP_COLORS = {141273, 14221826, 13095422, 4839682, 11600601, 8553090};

	/**
	 * ARGB, so pixels that are never painted stay fully transparent; png(BufferedImage) keeps that
	 * alpha in its RGBA output.
	 */
	static BufferedImage image(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Each call gives a fresh graphics context, so the colour, font and stroke set on one image
	 * never carry over to the next.
	 */
	static Graphics2D paint(BufferedImage img) {
		return img.createGraphics();
	}

	/**
	 * Fills the whole w by h area, then outlines it. drawRect covers one pixel more than its size,
	 * hence w - 1 and h - 1: box(g, 0, 0, 6, 12, ...) keeps the outline on columns 0 to 5 and rows
	 * 0 to 11.
	 */
	static void box(Graphics2D g, int x, int y, int w, int h, int fill, int line) {
		g.setColor(new Color(fill));
		g.fillRect(x, y, w, h);
		g.setColor(new Color(line));
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Draws s centred on (cx, cy). The left edge sits half the string width left of cx, and the
	 * baseline sits half the ascent below cy, less one pixel. For example, a label at cy 30 with
	 * an ascent of 19 gets its baseline at 30 + 9 - 1 = 38.
	 */
	static void text(Graphics2D g, String s, int cx, int cy, int size, int color) {
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
		FontMetrics fm = g.getFontMetrics();
		g.setColor(new Color(color));
		g.drawString(s, cx - fm.stringWidth(s) / 2, cy + fm.getAscent() / 2 - 1);
	}

	/** A PNG file: truecolour with alpha, or palette with transparency when palette is given */
	static byte[] png(int w, int h, byte[] pixels, int[] palette) throws IOException {
		// pixels is read row by row, w * bytesPerPixel bytes per row: RGBA order for truecolour,
		// or one palette index per pixel. It must hold at least w * h * bytesPerPixel bytes.
		int bytesPerPixel = palette == null ? 4 : 1;
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			// Each PNG scanline starts with its filter type; 0 means the row bytes follow
			// unfiltered.
			rows.write(0);
			rows.write(pixels, y * w * bytesPerPixel, w * bytesPerPixel);
		}
		// Deflater with its default settings writes a zlib stream, the format PNG requires inside
		// IDAT, and level 9 is its strongest compression. finish marks the input as complete, and
		// the loop drains the output in 4096-byte pieces until the stream ends.
		Deflater deflater = new Deflater(9);
		deflater.setInput(rows.toByteArray());
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished())
			packed.write(buf, 0, deflater.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The fixed eight-byte PNG signature.
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(head);
		// IHDR body: width and height as four-byte integers, then bit depth 8, colour type 6
		// (RGBA) or 3 (indexed), and zeros for the compression, filter and interlace methods.
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[] {8, (byte) (palette == null ? 6 : 3), 0, 0, 0});
		chunk(out, "IHDR", head.toByteArray());
		if (palette != null) {
			// PLTE takes three bytes per entry from the low 24 bits of each palette int, and tRNS
			// takes each entry's top byte as its alpha. An entry of 0x00000000 therefore becomes
			// black with alpha 0, a transparent index.
			byte[] rgb = new byte[palette.length * 3];
			byte[] alpha = new byte[palette.length];
			for (int i = 0; i < palette.length; i++) {
				rgb[i * 3] = (byte) (palette[i] >> 16);
				rgb[i * 3 + 1] = (byte) (palette[i] >> 8);
				rgb[i * 3 + 2] = (byte) palette[i];
				alpha[i] = (byte) (palette[i] >>> 24);
			}
			chunk(out, "PLTE", rgb);
			chunk(out, "tRNS", alpha);
		}
		// PNG needs PLTE and tRNS before the image data and IEND last, which fixes this order.
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	/**
	 * Writes one PNG chunk: the data length (not counting the type or the CRC), the four-letter
	 * type, the data, and a CRC-32 over the type and data only. DataOutputStream adds no buffer of
	 * its own, so the bytes reach out at once.
	 */
	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] name = type.getBytes("ISO-8859-1");
		d.write(name);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		// getValue returns the 32-bit CRC inside a long; the cast keeps exactly those 32 bits for
		// writeInt.
		d.writeInt((int) crc.getValue());
	}

	/**
	 * Converts an ARGB image into RGBA bytes for the truecolour path. Red, green and blue come
	 * from the low three bytes and alpha from the top byte, shifted unsigned, so a pixel
	 * 0x80ff2000 becomes the bytes ff, 20, 00, 80.
	 */
	static byte[] png(BufferedImage img) throws IOException {
		int w = img.getWidth();
		int h = img.getHeight();
		byte[] rgba = new byte[w * h * 4];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = img.getRGB(x, y);
				int i = (y * w + x) * 4;
				rgba[i] = (byte) (p >> 16);
				rgba[i + 1] = (byte) (p >> 8);
				rgba[i + 2] = (byte) p;
				rgba[i + 3] = (byte) (p >>> 24);
			}
		}
		return png(w, h, rgba, null);
	}

	/** An image as GMIDlet.loadImage reads it; null writes an empty entry */
	static void writeImage(DataOutputStream out, BufferedImage img) throws IOException {
		// Each entry is a zero byte, a short length and the PNG bytes; null writes only the zero
		// byte and a length of 0. The length field is 16 bits wide, so a PNG must stay under 65536
		// bytes to be recorded whole.
		out.writeByte(0);
		if (img == null) {
			out.writeShort(0);
			return;
		}
		byte[] data = png(img);
		out.writeShort(data.length);
		out.write(data);
	}

	/** An image block as GMIDlet.loadImageFrames reads it: one image, or variants given
	 *  as the bytes they change in the first */
	static void writeFrames(DataOutputStream out, byte[][] variants) throws IOException {
		// The mode byte is 2 when variants follow and 0 for a single image. The first variant is
		// written in full. The short after it counts all variants, the first included, and each
		// later variant is stored as (offset short, new byte) pairs for the bytes that differ from
		// the first.
		out.writeByte(variants.length > 1 ? 2 : 0);
		out.writeShort(variants[0].length);
		out.write(variants[0]);
		if (variants.length == 1)
			return;
		out.writeShort(variants.length);
		for (int v = 1; v < variants.length; v++) {
			ByteArrayOutputStream changes = new ByteArrayOutputStream();
			DataOutputStream c = new DataOutputStream(changes);
			int count = 0;
			// Every variant must be at least as long as the first, since it is indexed up to that
			// length. For the top colours only the three bytes of palette entry 3 and the PLTE CRC
			// change, so each variant costs at most seven pairs instead of a whole PNG.
			for (int i = 0; i < variants[0].length; i++) {
				if (variants[v][i] != variants[0][i]) {
					c.writeShort(i);
					c.writeByte(variants[v][i]);
					count++;
				}
			}
			// a count that does not fit a byte follows a zero as a short
			if (count > 0 && count < 256) {
				out.writeByte(count);
			} else {
				out.writeByte(0);
				out.writeShort(count);
			}
			out.write(changes.toByteArray());
		}
	}

	/**
	 * Creates or replaces the named file in dir. The caller owns the stream and closes it once its
	 * records are written.
	 */
	static DataOutputStream open(String name) throws IOException {
		return new DataOutputStream(new FileOutputStream(new File(dir, name)));
	}

	/**
	 * A short count, then one byte per value. writeByte keeps only the low eight bits, so 300
	 * would come out as 44; every value must fit in a byte.
	 */
	static void writeTable(DataOutputStream out, int[] values) throws IOException {
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++)
			out.writeByte(values[i]);
	}

	// ------------------------------------------------------------------ fonts

	/** Symbols after A-Z and a-z in each glyph strip */
	static final String SYMBOLS = "0123456789.,:;!?'\"-+()/%&*=<>#_\u00df";

	/** Accented letters drawn as a letter with the diaeresis (style 1) */
	static final String CHAR_KEYS = "\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc";
	/**
	 * Paired by index with CHAR_KEYS: the accented letter at position i is drawn as the plain
	 * letter at position i here, so the second key maps to 'o'.
	 */
	static final String CHAR_VALUES = "aouAOU";

	/** Fonts 0 to 4: style, size, colour, shadowed */
	static final int[][] FONTS = {
		{Font.BOLD, 12, 0xffffff, 1}, // menu items and titles
		{Font.BOLD, 10, 0xffe040, 1}, // names
		{Font.BOLD, 10, 0xffe040, 1}, // selected items, stats
		{Font.PLAIN, 10, 0xffffff, 1}, // labels
		{Font.PLAIN, 11, 0x000000, 0}, // messages on white panels
	};

	/**
	 * Writes /font. First comes one glyph strip image for each entry of FONTS; after all the
	 * strips come the accent tables, then one metrics block per font. Strips and metrics blocks
	 * share the font order, so the n-th strip belongs to the n-th metrics block.
	 */
	static void writeFont() throws IOException {
		DataOutputStream out = open("font");
		int[][] widths = new int[FONTS.length][];
		int[] accentY = new int[FONTS.length];
		int[] spaces = new int[FONTS.length];
		// Strip order is capitals, then small letters, then SYMBOLS. The widths table follows the
		// same order, with four accent cells appended at the end.
		String glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + SYMBOLS;
		for (int f = 0; f < FONTS.length; f++) {
			Font font = new Font(Font.SANS_SERIF, FONTS[f][0], FONTS[f][1]);
			// A throwaway 1 by 1 image supplies a graphics context, so the font can be measured
			// before the strip's size is known.
			FontMetrics fm = paint(image(1, 1)).getFontMetrics(font);
			int shadow = FONTS[f][3];
			// The strip is one shadow row taller than the font so the offset shadow of descenders
			// still fits.
			int height = fm.getAscent() + fm.getDescent() + shadow;
			// Accent cells are at least 3 wide so the second diaeresis dot, drawn at accent - 2,
			// lands right of the first dot at 0.
			int accent = Math.max(3, fm.charWidth('a'));
			// One width per glyph plus four accent cells. Only the first accent cell gets pixels
			// below; the other three stay blank but keep the same width.
			widths[f] = new int[glyphs.length() + 4];
			// Sum of all cell widths, which becomes the strip width.
			int total = 0;
			for (int i = 0; i < glyphs.length(); i++)
				total += widths[f][i] = fm.charWidth(glyphs.charAt(i)) + shadow;
			for (int i = 0; i < 4; i++)
				total += widths[f][glyphs.length() + i] = accent;
			BufferedImage strip = image(total, height);
			Graphics2D g = paint(strip);
			g.setFont(font);
			// x walks the strip by the stored widths. Each glyph therefore starts at the running
			// sum of the widths before it, which matches the widths table written later.
			int x = 0;
			for (int i = 0; i < glyphs.length(); i++) {
				String s = glyphs.substring(i, i + 1);
				// The dark copy is drawn first, one pixel right and down, so the coloured glyph
				// lands on top of it. The + shadow added to each width keeps that extra column
				// inside the cell.
				if (shadow > 0) {
					g.setColor(new Color(0x002040));
					g.drawString(s, x + 1, fm.getAscent() + 1);
				}
				g.setColor(new Color(FONTS[f][2]));
				g.drawString(s, x, fm.getAscent());
				x += widths[f][i];
			}
			// the diaeresis sits at the foot of the upper half of the first accent glyph
			int half = height >> 1;
			// x now points at the first accent cell. Its two 1 by 2 dots sit on the two rows just
			// above half the strip height, one at the left edge and one at accent - 2.
			g.setColor(new Color(FONTS[f][2]));
			g.fillRect(x, half - 2, 1, 2);
			g.fillRect(x + accent - 2, half - 2, 1, 2);
			// lowercase: the dots end two rows above the top of a, o and u, one free row between
			accentY[f] = font.createGlyphVector(g.getFontRenderContext(), "aou")
					.getPixelBounds(g.getFontRenderContext(), 0, fm.getAscent()).y - 2;
			// Width of a space. It is measured but not drawn, since the strip has no cell for it.
			spaces[f] = fm.charWidth(' ');
			// A single strip with no variants, so the block gets mode byte 0.
			writeFrames(out, new byte[][] {png(strip)});
		}
		// After the strips come the accented letters, their plain letters, a table of six 1s
		// (style 1, the diaeresis, for each key), and then two zero shorts.
		out.writeUTF(CHAR_KEYS);
		out.writeUTF(CHAR_VALUES);
		writeTable(out, new int[] {1, 1, 1, 1, 1, 1});
		out.writeShort(0);
		out.writeShort(0);
		// For each font: the symbols string, the fixed short 3 and byte 1, the widths table in
		// strip order, then byte 6 before the accent row and byte 8 before the space width.
		for (int f = 0; f < FONTS.length; f++) {
			out.writeUTF(SYMBOLS);
			out.writeShort(3);
			out.writeByte(1);
			writeTable(out, widths[f]);
			out.writeByte(6);
			out.writeByte(accentY[f]);
			out.writeByte(8);
			out.writeByte(spaces[f]);
		}
		out.close();
	}

	/** Fails the build on a text the fonts cannot show */
	static String checked(String s) {
		// Accepts ASCII letters, space, the strip's symbols and the accented keys. Anything else,
		// such as a tab or an accent outside CHAR_KEYS, throws and stops the build. An empty
		// string passes, and s comes back unchanged so calls can wrap a value inline.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == ' '
					|| SYMBOLS.indexOf(c) >= 0 || CHAR_KEYS.indexOf(c) >= 0))
				throw new IllegalArgumentException("no glyph for '" + c + "' in: " + s);
		}
		return s;
	}

	// ------------------------------------------------------------------ sprite sheets and definitions

	/** Frame table entries (x, y, w, h) of each sheet, numbered in sheet order */
	static final List<int[]> frames = new ArrayList<>();
	/**
	 * Sheet boundaries. Each endSheet records the frame count so far, so a sheet covers the frames
	 * from the previous end up to its own end. With the sheets built here, the ends are 20, 60,
	 * 85, 93 and 110.
	 */
	static final List<Integer> sheetEnds = new ArrayList<>();

	/**
	 * Returns the new frame's global number, which animations use directly. Numbering runs across
	 * all sheets, not within one.
	 */
	static int frame(int x, int y, int w, int h) {
		frames.add(new int[] {x, y, w, h});
		return frames.size() - 1;
	}

	static void endSheet() {
		sheetEnds.add(frames.size());
	}

	/** Sheet slots after the fonts */
	static final int SHEET_LOADING = 0, SHEET_PEOPLE = 1, SHEET_UI = 2, SHEET_TOPS = 3, SHEET_OBJECTS = 9;
	/**
	 * Slot count written to /l. writeLevelData puts frames only into slots 0, 1, 2, 3 and 9.
	 */
	static final int SHEET_SLOTS = 10;

	/** Sprite definitions in /spr */
	static final int DEF_PLAYER = 0, DEF_CARD = 4, DEF_EFFECT = 5, DEF_ARROW = 6, DEF_ICONS = 7, DEF_TOP = 8,
			DEF_TREE = 9, DEF_PALM = 10, DEF_GATE = 11, DEF_CHEST = 12, DEF_PICKUP = 13;

	/**
	 * Kept apart from defs because it goes into /l rather than /spr.
	 */
	static byte[] loadingDef;
	/**
	 * The list position is the definition number in /spr. The order of the add calls in
	 * writeSprites must therefore keep matching the DEF_ constants: the four people as 0 to 3,
	 * then 4 to 13 in constant order.
	 */
	static final List<byte[]> defs = new ArrayList<>();

	/** One animation: camera flag, runs to play (0 loops), then (frame, duration) pairs */
	static int[] anim(int camera, int runs, int... pairs) {
		// Layout: camera, runs, six zero entries, then the pairs from index 8. For example,
		// anim(0, 0, 5, 4) gives {0, 0, 0, 0, 0, 0, 0, 0, 5, 4}.
		int[] a = new int[8 + pairs.length];
		a[0] = camera;
		a[1] = runs;
		System.arraycopy(pairs, 0, a, 8, pairs.length);
		return a;
	}

	/** A definition as Sprite.read reads it: box, animations, then the image blocks it loads */
	static byte[] def(int[] box, int[][] anims, int slot, byte[][] images) throws IOException {
		// Writes four box values as single bytes, then the animation count, then each animation as
		// its length followed by every value as a short. Last comes an image section behind a
		// short byte length: a lone 0 when images is null, otherwise 1, the sheet slot and a frame
		// block.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 4; i++)
			out.writeByte(box[i]);
		out.writeShort(anims.length);
		for (int[] a : anims) {
			out.writeShort(a.length);
			for (int v : a)
				out.writeShort(v);
		}
		// The image section is built in its own buffer so that its byte count can be written in
		// front of it.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(data);
		d.writeByte(images == null ? 0 : 1);
		if (images != null) {
			d.writeByte(slot);
			writeFrames(d, images);
		}
		out.writeShort(data.size());
		out.write(data.toByteArray());
		return bytes.toByteArray();
	}

	/**
	 * Draws the five sheets in order (loading bar, people, interface, tops, map objects),
	 * registers their frames, closes each sheet and turns the sheets into definitions. Only the
	 * first definition of a sheet carries its image block and slot; later ones on the same sheet
	 * pass -1 and null. All definitions then go to /spr.
	 */
	static void writeSprites() throws IOException {
		// loading bar: 20 frames, each a little fuller
		BufferedImage bar = image(120, 160);
		// Twenty stacked 120 by 8 bars, one per frame.
		Graphics2D g = paint(bar);
		for (int k = 0; k < 20; k++) {
			box(g, 0, k * 8, 120, 8, 0x003060, 0xffffff);
			g.setColor(new Color(0xffd000));
			// The fill grows with k: 116 * 1 / 20 = 5 pixels at k = 0, up to 116 pixels, the full
			// inner width, at k = 19.
			g.fillRect(2, k * 8 + 2, 116 * (k + 1) / 20, 4);
			frame(0, k * 8, 120, 8);
		}
		endSheet();
		// Frames 0 to 19 of the loading sheet, one tick each: (0, 1), (1, 1), up to (19, 1).
		int[] pairs = new int[40];
		for (int k = 0; k < 20; k++) {
			pairs[k * 2] = k;
			pairs[k * 2 + 1] = 1;
		}
		// The box runs from -60 to 60, which centres the 120-pixel bar horizontally.
		loadingDef = def(new int[] {-60, 0, 60, 8}, new int[][] {anim(0, 0, pairs)}, SHEET_LOADING,
				new byte[][] {png(bar)});

		// people: the player and three others, ten 16 x 16 frames each
		int[] shirts = {0xd02020, 0x2050d0, 0x20a040, 0xe08020};
		// Ten 16-pixel poses across, one row per person.
		BufferedImage people = image(160, 64);
		g = paint(people);
		// The frame for person p in pose f is firstPerson + p * 10 + f. Here firstPerson is 20,
		// the first frame after the loading bar.
		int firstPerson = frames.size();
		for (int p = 0; p < 4; p++) {
			for (int f = 0; f < 10; f++) {
				int x = f * 16;
				int y = p * 16;
				// 0, 1 down; 2, 3 up; 4, 5 side; 6 blink; 7, 8 wave
				int step = f == 1 || f == 3 || f == 5 ? 2 : 0;
				g.setColor(new Color(0x303030));
				g.fillRect(x + 4 + step, y + 12, 3, 4);
				g.fillRect(x + 9 - step, y + 12, 3, 4);
				box(g, x + 3, y + 6, 10, 7, shirts[p], 0x000000);
				box(g, x + 4, y, 8, 7, 0xf0c090, 0x000000);
				g.setColor(new Color(0x000000));
				// Faces: poses 0, 1, 7 and 8 show two eyes, 4 and 5 show one eye at the side, 6
				// shows a closed-eye line, and 2 and 3 cover the top rows with hair for the back
				// view.
				if (f < 2 || f > 6) {
					g.fillRect(x + 6, y + 3, 1, 1);
					g.fillRect(x + 9, y + 3, 1, 1);
				} else if (f == 4 || f == 5) {
					g.fillRect(x + 10, y + 3, 1, 1);
				} else if (f == 6) {
					g.fillRect(x + 6, y + 3, 4, 1);
				} else {
					g.fillRect(x + 4, y, 8, 3);
				}
				// Wave poses add a raised hand beside the head; the two wave frames place it one
				// pixel apart.
				if (f == 7 || f == 8) {
					g.setColor(new Color(0xf0c090));
					g.fillRect(x + (f == 7 ? 13 : 12), y + 4, 2, 4);
				}
				frame(x, y, 16, 16);
			}
		}
		endSheet();
		// One definition per person, numbers 0 to 3. Only the first carries the people sheet; the
		// other three have no image block of their own.
		for (int p = 0; p < 4; p++) {
			int b = firstPerson + p * 10;
			defs.add(def(new int[] {0, 0, 16, 16}, new int[][] {
				anim(1, 1, b, 6, b + 6, 3, b, 6, b + 6, 3, b, 1), // idle, once, camera still
				anim(0, 0, b + 7, 4, b + 8, 4), // facing the player
				anim(0, 0, b + 1, 3, b, 3), // walking down
				anim(0, 0, b + 3, 3, b + 2, 3), // walking up
				anim(0, 0, b + 5, 3, b + 4, 3), // walking sideways
			}, SHEET_PEOPLE, p == 0 ? new byte[][] {png(people)} : null));
		}

		// the interface sheet: card, hit effect, tutorial arrow, shop icons
		BufferedImage ui = image(216, 216);
		// Interface sheet: a 4 by 3 grid of 48 by 64 cards in rows 0 to 191, then a 24-pixel row
		// of sparks, arrows and icons at y 192.
		g = paint(ui);
		int firstCard = frames.size();
		for (int k = 0; k < 12; k++) {
			int x = (k % 4) * 48;
			int y = (k / 4) * 64;
			// Card width shrinks with the distance from k = 6, so the card narrows and widens as
			// it flips: 8 pixels at k = 0, 44 at k = 6, 14 at k = 11. Frames before 6 show the
			// back colour; from 6 on they show the white face with GO.
			int w = 44 - Math.abs(6 - k) * 6;
			box(g, x + 24 - w / 2, y + 2, Math.max(2, w), 60, k < 6 ? 0x602080 : 0xffffff, 0x000000);
			if (k >= 6)
				text(g, "GO", x + 24, y + 32, 12, 0xd02020);
			frame(x, y, 48, 64);
		}
		int firstSpark = frames.size();
		// Four growing sparks with radius 4, 6, 8 and 10, then a fifth frame that is left empty.
		for (int k = 0; k < 5; k++) {
			g.setColor(new Color(0xffff60));
			if (k < 4) {
				int r = 4 + k * 2;
				g.fillOval(k * 24 + 12 - r, 192 + 12 - r, r * 2, r * 2);
			}
			frame(k * 24, 192, 24, 24);
		}
		int firstArrow = frames.size();
		for (int k = 0; k < 2; k++) {
			g.setColor(new Color(0xff4040));
			// Two triangles; in the second frame the top edge drops 3 pixels, so the pointer bobs
			// when the frames alternate.
			g.fillPolygon(new int[] {120 + k * 12, 132 + k * 12, 126 + k * 12}, new int[] {192 + k * 3, 192 + k * 3, 204}, 3);
			frame(120 + k * 12, 192, 12, 12);
		}
		int firstIcon = frames.size();
		int[] iconColors = {0x602080, 0x808080, 0x2050d0, 0x20a040, 0xe08020, 0xd02020};
		// Six 12-pixel icons at x 144 to 204, coloured from iconColors. 204 is the largest x in
		// the frame table and still fits in a byte.
		for (int k = 0; k < 6; k++) {
			box(g, 144 + k * 12, 192, 12, 12, iconColors[k], 0xffffff);
			frame(144 + k * 12, 192, 12, 12);
		}
		endSheet();
		// The card turns once: twelve frames at 2 ticks each, runs 1. Its box spans -24 to 24 by
		// -32 to 32, centred on the 48 by 64 cell.
		defs.add(def(new int[] {-24, -32, 24, 32}, new int[][] {anim(0, 1, pairsOf(firstCard, 12, 2))}, SHEET_UI,
				new byte[][] {png(ui)}));
		// Slot -1 and null images: this definition and the next two use interface-sheet frames
		// without an image block.
		defs.add(def(new int[] {-12, -12, 12, 12}, new int[][] {anim(0, 1, pairsOf(firstSpark, 5, 2))}, -1, null));
		// Nine identical two-frame bobbing animations, 3 ticks per frame.
		int[][] arrows = new int[9][];
		for (int i = 0; i < 9; i++)
			arrows[i] = anim(0, 0, pairsOf(firstArrow, 2, 3));
		defs.add(def(new int[] {-6, -30, 6, -18}, arrows, -1, null));
		// Animation i shows icon i as a single held frame.
		int[][] icons = new int[6][];
		for (int i = 0; i < 6; i++)
			icons[i] = anim(0, 0, firstIcon + i, 1);
		defs.add(def(new int[] {0, 0, 12, 12}, icons, -1, null));

		// battle tops: eight 24 x 24 frames, six colours given by the palette
		int[] palette = {0x00000000, 0xff000000, 0xffffffff, 0xff000000 | TOP_COLORS[0], 0xff404040};
		// One palette index per pixel for a 96 by 48 sheet: four 24-pixel frames across and two
		// down.
		byte[] tops = new byte[96 * 48];
		int firstTop = frames.size();
		for (int k = 0; k < 8; k++) {
			int ox = (k % 4) * 24;
			int oy = (k / 4) * 24;
			// Rotation of the stripes: odd frames add pi/4 and each pair of frames adds pi/8, so
			// frame 3 turns by pi/4 + pi/8.
			double turn = (k & 1) * Math.PI / 4 + (k >> 1) * Math.PI / 8;
			for (int y = 0; y < 24; y++) {
				for (int x = 0; x < 24; x++) {
					double dx = x - 11.5;
					double dy = y - 11.5;
					double r = Math.sqrt(dx * dx + dy * dy);
					int c = 0;
					// Pixels are classed by their distance from the cell centre: index 0
					// (transparent) at radius 11 or more, 1 for the outer rim above 9.5, 4 for the
					// hub under 3, and 3 for the body in between.
					if (r < 11)
						c = r > 9.5 ? 1 : r < 3 ? 4 : 3;
					// Body pixels near the four angles where sin(2 * angle + turn) is zero become
					// index 2, which draws four stripes out from the hub.
					if (c == 3 && Math.abs(Math.sin(Math.atan2(dy, dx) * 2 + turn)) < 0.25)
						c = 2;
					tops[(oy + y) * 96 + ox + x] = (byte) c;
				}
			}
			frame(ox, oy, 24, 24);
		}
		endSheet();
		byte[][] variants = new byte[6][];
		// The same pixels are encoded six times, with palette entry 3 set to each top colour in
		// turn. writeFrames then stores variants 1 to 5 as the few bytes that differ from variant
		// 0. After the loop, palette still holds the last colour.
		for (int v = 0; v < 6; v++) {
			palette[3] = 0xff000000 | TOP_COLORS[v];
			variants[v] = png(96, 48, tops, palette);
		}
		// Four spinning animations, each alternating its own frame pair 2a and 2a + 1, one tick
		// apiece.
		int[][] spins = new int[4][];
		for (int a = 0; a < 4; a++)
			spins[a] = anim(0, 0, firstTop + a * 2, 1, firstTop + a * 2 + 1, 1);
		defs.add(def(new int[] {-12, -12, 12, 12}, spins, SHEET_TOPS, variants));

		// map objects: tree, palm, gate, chest, pickups
		BufferedImage objects = image(144, 44);
		// Map object sheet: tree and palm 24 by 32 on the left, gate and chest frames to their
		// right in the top 16 rows, and a row of 12-pixel pickups at y 32.
		g = paint(objects);
		g.setColor(new Color(0x804010));
		g.fillRect(9, 20, 6, 12);
		g.fillRect(33, 14, 5, 18);
		g.setColor(new Color(0x106010));
		g.fillOval(0, 0, 24, 22);
		g.setColor(new Color(0x30a030));
		g.fillPolygon(new int[] {24, 48, 36}, new int[] {10, 10, 0}, 3);
		// The tree and palm frames enclose both the trunks drawn above and their crowns.
		int tree = frame(0, 0, 24, 32);
		int palm = frame(24, 0, 24, 32);
		for (int i = 0; i < 4; i++)
			box(g, 48 + i * 8, 0, 8, 16, 0xa0a0a0, 0x404040);
		// Four 8-pixel bars make up the 32-pixel gate.
		int gate = frame(48, 0, 32, 16);
		box(g, 80, 2, 16, 14, 0xa06020, 0x000000);
		box(g, 96, 8, 16, 8, 0xa06020, 0x000000);
		g.setColor(new Color(0xffd000));
		g.fillRect(100, 4, 8, 4);
		// The closed chest at x 80 and the open one at x 96 are consecutive frames, so the open
		// chest is chest + 1 in the chest animation.
		int chest = frame(80, 0, 16, 16);
		frame(96, 0, 16, 16);
		int firstPickup = frames.size();
		for (int k = 0; k < 12; k++) {
			// Each pickup kind gets two frames. k >> 1 picks the kind's colour (kind 1 uses gold
			// instead), and odd k insets the circle by 2 pixels. For example, k = 3 gives a gold
			// 8-pixel circle at (38, 34).
			int c = iconColors[k >> 1];
			if (k >> 1 == 1)
				c = 0xffd000;
			g.setColor(new Color(c));
			int inset = (k & 1) * 2;
			g.fillOval(k * 12 + inset, 32 + inset, 12 - inset * 2, 12 - inset * 2);
			frame(k * 12, 32, 12, 12);
		}
		endSheet();
		defs.add(def(new int[] {0, 0, 24, 32}, new int[][] {anim(0, 0, tree, 1)}, SHEET_OBJECTS,
				new byte[][] {png(objects)}));
		defs.add(def(new int[] {0, 0, 24, 32}, new int[][] {anim(0, 0, palm, 1)}, -1, null));
		defs.add(def(new int[] {0, 0, 32, 16}, new int[][] {anim(0, 0, gate, 1)}, -1, null));
		// Chest animation 0 holds the closed frame. Animation 1 plays the closed frame for 2
		// ticks, then the open one for 1 tick, once.
		defs.add(def(new int[] {0, 0, 16, 16}, new int[][] {anim(0, 0, chest, 1), anim(0, 1, chest, 2, chest + 1, 1)},
				-1, null));
		int[][] pickups = new int[6][];
		// Pickup kind i alternates its full frame and its inset frame, 4 ticks each.
		for (int i = 0; i < 6; i++)
			pickups[i] = anim(0, 0, firstPickup + i * 2, 4, firstPickup + i * 2 + 1, 4);
		defs.add(def(new int[] {0, 0, 12, 12}, pickups, -1, null));

		// /spr is a short definition count, then each definition's bytes back to back, in list
		// order.
		DataOutputStream out = open("spr");
		out.writeShort(defs.size());
		for (byte[] d : defs)
			out.write(d);
		out.close();
	}

	/**
	 * Lists frames first, first + 1 and so on, each with the same duration: pairsOf(10, 3, 2)
	 * gives {10, 2, 11, 2, 12, 2}.
	 */
	static int[] pairsOf(int first, int count, int duration) {
		int[] pairs = new int[count * 2];
		for (int i = 0; i < count; i++) {
			pairs[i * 2] = first + i;
			pairs[i * 2 + 1] = duration;
		}
		return pairs;
	}

	// ------------------------------------------------------------------ /l

	/** Tile values of the map rows; a tile's image is its value less one */
	static final String TILES = " .,=~#*cCDs_|T";

	/**
	 * Number of script flags; the F_ constants 0 to 2 must stay below it.
	 */
	static final int FLAG_COUNT = 3;

	/**
	 * Writes /l in this order: a zero short, the key codes, the counts of images, fonts and sheet
	 * slots, the frame table, the loading bar definition, the plain images, the level settings,
	 * and then the sound, top-and-card and sprite tables. It reads frames, sheetEnds and
	 * loadingDef, so writeSprites has to run first.
	 */
	static void writeLevelData() throws IOException {
		DataOutputStream out = open("l");
		out.writeShort(0);
		out.write(KEYS);
		// Building these images also fills SPRITE_TABLE through spriteSheet, which
		// writeSpriteTable needs at the end.
		BufferedImage[] images = plainImages();
		out.writeByte(images.length);
		out.writeByte(FONTS.length);
		out.writeByte(SHEET_SLOTS);
		// frame table, one block a sheet
		int[] slots = {SHEET_LOADING, SHEET_PEOPLE, SHEET_UI, SHEET_TOPS, SHEET_OBJECTS};
		// The total frame count, then one block per sheet: its frame count, its slot, and four
		// bytes (x, y, w, h) per frame. With the sheets built here the total is 110.
		out.writeShort(frames.size());
		out.writeShort(slots.length);
		int start = 0;
		for (int s = 0; s < slots.length; s++) {
			// The s-th recorded sheet end goes with slots[s], so writeSprites must close its
			// sheets in this same order.
			int end = sheetEnds.get(s);
			out.writeShort(end - start);
			out.writeByte(slots[s]);
			for (int i = start; i < end; i++) {
				for (int v : frames.get(i))
					out.writeByte(v);
			}
			start = end;
		}
		out.write(loadingDef);
		// All 15 image entries are written, with unset indexes as empty entries.
		for (BufferedImage img : images)
			writeImage(out, img);
		out.writeByte(3); // levels
		out.writeByte(DEF_PLAYER); // the menu cursor
		out.writeByte(DEF_CARD);
		out.writeByte(DEF_EFFECT);
		out.writeByte(DEF_ARROW);
		out.writeByte(DEF_ICONS);
		writeTable(out, new int[] {2}); // level 2 is locked at the start
		writeTable(out, new int[] {0, 0, 0}); // tile set of each level
		out.writeByte(FLAG_COUNT);
		writeSounds(out);
		writeActions(out);
		writeSpriteTable(out);
		out.close();
	}

	/**
	 * The image number is the array index. Indexes 2, 8, 9 and 11 stay null and become empty
	 * entries in /l.
	 */
	static BufferedImage[] plainImages() {
		BufferedImage[] images = new BufferedImage[15];
		// 0 title
		BufferedImage img = images[0] = image(SCREEN_WIDTH, 32);
		Graphics2D g = paint(img);
		box(g, 0, 0, SCREEN_WIDTH, 32, 0x003060, 0xffd000);
		text(g, "TOP BATTLE", SCREEN_WIDTH / 2, 16, 18, 0xffd000);
		// 1 background tile
		img = images[1] = image(16, 16);
		g = paint(img);
		g.setColor(new Color(32197));
		g.fillRect(0, 0, 16, 16);
		g.setColor(new Color(0x2090d8));
		// A lighter diamond on a darker square, 16 pixels wide.
		g.fillPolygon(new int[] {8, 16, 8, 0}, new int[] {0, 8, 16, 8}, 4);
		// 3 arrows: each half of the diamond points its way
		img = images[3] = image(10, 10);
		g = paint(img);
		g.setColor(new Color(0xffd000));
		g.fillPolygon(new int[] {5, 10, 5, 0}, new int[] {0, 5, 10, 5}, 4);
		// 4 digits
		img = images[4] = image(60, 10);
		g = paint(img);
		// Each digit d is centred in its own 6-pixel cell, so digit 7 sits around x 45.
		for (int d = 0; d < 10; d++)
			text(g, String.valueOf(d), d * 6 + 3, 5, 10, 0xffffff);
		// 5 message arrows: up, down, next
		img = images[5] = image(8, 18);
		g = paint(img);
		g.setColor(Color.BLACK);
		// Up arrow in rows 1 to 5, down arrow in rows 7 to 11, and the right-pointing next arrow
		// in rows 12 to 18.
		g.fillPolygon(new int[] {0, 8, 4}, new int[] {5, 5, 1}, 3);
		g.fillPolygon(new int[] {0, 8, 4}, new int[] {7, 7, 11}, 3);
		g.fillPolygon(new int[] {1, 1, 7}, new int[] {12, 18, 15}, 3);
		// 6 menu icon
		img = images[6] = image(12, 12);
		g = paint(img);
		box(g, 0, 0, 12, 12, 0xffd000, 0x000000);
		g.setColor(Color.BLACK);
		for (int i = 0; i < 3; i++)
			g.fillRect(3, 3 + i * 3, 6, 1);
		// 7 sprite table sheet, drawn in writeSpriteTable
		images[7] = spriteSheet();
		// 10 previews of the six tops
		img = images[10] = image(192, 32);
		g = paint(img);
		// Six 32-pixel preview cells in TOP_COLORS order, each a coloured point under a grey band.
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(TOP_COLORS[i]));
			g.fillPolygon(new int[] {i * 32 + 2, i * 32 + 30, i * 32 + 16}, new int[] {8, 8, 30}, 3);
			box(g, i * 32 + 2, 4, 28, 5, 0xc0c0c0, 0x000000);
		}
		// 12 panel corners
		img = images[12] = image(8, 8);
		g = paint(img);
		g.setColor(Color.WHITE);
		g.fillOval(0, 0, 8, 8);
		g.setColor(Color.BLACK);
		g.drawOval(0, 0, 7, 7);
		// 13 arena centre
		img = images[13] = image(24, 24);
		g = paint(img);
		g.setColor(new Color(0xffd000));
		g.setStroke(new BasicStroke(2));
		g.drawOval(2, 2, 20, 20);
		// 14 tile set: 8 x 8 tiles in the order of TILES
		img = images[14] = image(64, 16);
		g = paint(img);
		int[] colors = {0x40a040, 0x50b050, 0xc0a060, 0x2060d0, 0x707070, 0x207020, 0xa06020, 0x603010,
			0x303030, 0xf0e0a0, 0xc0c0c0, 0x905020, 0x406040};
		// Tile image t belongs to TILES character t + 1. Image 3 is '~' with a ripple line, 4 and
		// 11 ('#' and '|') get an outline, 5 ('*') gets an oval and 1 (',') a short dash. Tiles 8
		// to 12 wrap to the second row of the 64-pixel image.
		for (int t = 0; t < colors.length; t++) {
			int x = (t % 8) * 8;
			int y = (t / 8) * 8;
			g.setColor(new Color(colors[t]));
			g.fillRect(x, y, 8, 8);
			g.setColor(new Color(colors[t]).darker());
			if (t == 4 || t == 11)
				g.drawRect(x, y, 7, 7);
			else if (t == 3)
				g.drawLine(x + 1, y + 4, x + 4, y + 3);
			else if (t == 5)
				g.fillOval(x, y + 2, 8, 6);
			else if (t == 1)
				g.fillRect(x + 2, y + 2, 1, 2);
		}
		return images;
	}

	/** Sprite table: meter parts, countdown banners, then the portraits */
	static final int[][] SPRITE_TABLE = new int[18][];

	/**
	 * Draws image 7 and fills SPRITE_TABLE with each part's {x, y, w, h} within it: entries 0 to 3
	 * are meter parts, 4 to 6 countdown banners, and 7 to 17 portraits.
	 */
	static BufferedImage spriteSheet() {
		BufferedImage img = image(240, 92);
		Graphics2D g = paint(img);
		box(g, 0, 0, 6, 12, 0x404040, 0xffffff);
		SPRITE_TABLE[0] = new int[] {0, 0, 6, 12};
		box(g, 6, 0, 8, 8, 0x20c020, 0xffffff);
		g.setColor(new Color(0xd02020));
		g.fillRect(6, 1, 4, 6);
		SPRITE_TABLE[1] = new int[] {6, 0, 8, 8};
		box(g, 14, 0, 6, 12, 0x404040, 0xffffff);
		SPRITE_TABLE[2] = new int[] {14, 0, 6, 12};
		g.setColor(new Color(0xffd000));
		g.fillPolygon(new int[] {20, 27, 23}, new int[] {0, 0, 16}, 3);
		SPRITE_TABLE[3] = new int[] {20, 0, 7, 16};
		// The banners count down: banner 0 shows 3 and banner 2 shows 1.
		for (int i = 0; i < 3; i++) {
			box(g, i * 56, 16, 56, 28, 0xd02020, 0xffffff);
			text(g, String.valueOf(3 - i), i * 56 + 28, 30, 20, 0xffffff);
			SPRITE_TABLE[4 + i] = new int[] {i * 56, 16, 56, 28};
		}
		// Portraits are 40 by 24, six per row from y 44, so portrait 7 lands at (40, 68) as table
		// entry 14. PORTRAITS must hold exactly 11 letters to fill entries 7 to 17 of the 18-slot
		// table.
		for (int i = 0; i < PORTRAITS.length(); i++) {
			int x = (i % 6) * 40;
			int y = 44 + (i / 6) * 24;
			box(g, x, y, 40, 24, PORTRAIT_COLORS[i], 0x000000);
			text(g, PORTRAITS.substring(i, i + 1), x + 20, y + 12, 14, 0xffffff);
			SPRITE_TABLE[7 + i] = new int[] {x, y, 40, 24};
		}
		return img;
	}

	/** Initials of the portraits: Tyson, Ken, Hilda, Daichi, Carlos, Stan, Mia, Rico, Kato, Bruno, Coach */
	static final String PORTRAITS = "TKHDCSMRKBC";
	/**
	 * One fill colour per portrait letter, by index, so it needs at least as many entries as
	 * PORTRAITS.
	 */
	static final int[] PORTRAIT_COLORS = {0xd02020, 0x2050d0, 0x20a040, 0xe08020, 0x2050d0, 0x20a040, 0x2050d0,
		0xe08020, 0x404040, 0x602080, 0x808080};

	/**
	 * Writes the entry count as a byte, a short 1, the count again as a short and a zero byte,
	 * then four bytes per entry. The largest values are x 200 and y 68, both within a byte.
	 */
	static void writeSpriteTable(DataOutputStream out) throws IOException {
		out.writeByte(SPRITE_TABLE.length);
		out.writeShort(1);
		out.writeShort(SPRITE_TABLE.length);
		out.writeByte(0); // all on image 7
		for (int[] entry : SPRITE_TABLE) {
			for (int v : entry)
				out.writeByte(v);
		}
	}

	/** Music 0 menu, 1 map, 2 battle as tiny MIDI files; effects as tones (note, ms, volume) */
	static void writeSounds(DataOutputStream out) throws IOException {
		// Three tunes given as note lists, and five tones given as {id, note, ms, volume}: {7, 60,
		// 200, 60} is sound 7, note 60, 200 ms, volume 60. The total of 8 sounds is written first.
		int[][] tunes = {{60, 64, 67, 72, 67, 64}, {67, 65, 64, 62, 64, 65}, {57, 60, 57, 64, 57, 60}};
		int[][] tones = {{5, 72, 40, 60}, {6, 76, 60, 70}, {7, 60, 200, 60}, {8, 67, 120, 70}, {9, 79, 80, 70}};
		out.writeShort(tunes.length + tones.length);
		// A tune record: type byte 4, the MIDI file behind a short length, a format byte, a
		// one-entry table holding its id (0 to 2), and a zero short.
		for (int i = 0; i < tunes.length; i++) {
			byte[] midi = midi(tunes[i]);
			out.writeByte(4);
			out.writeShort(midi.length);
			out.write(midi);
			out.writeByte(0); // audio/midi
			writeTable(out, new int[] {i});
			out.writeShort(0);
		}
		// A tone record: type byte 5, the note, the duration as a short, the volume, a one-entry
		// table holding its id, and a zero short.
		for (int[] tone : tones) {
			out.writeByte(5);
			out.writeByte(tone[1]);
			out.writeShort(tone[2]);
			out.writeByte(tone[3]);
			writeTable(out, new int[] {tone[0]});
			out.writeShort(0);
		}
	}

	/**
	 * Builds a single-track, format 0 Standard MIDI File at 192 ticks per quarter note. Each note
	 * is a note-on at velocity 100 with no delay, then a note-off 96 ticks (an eighth) later; the
	 * track ends with the end-of-track meta event. Six notes make a 52-byte track. The deltas stay
	 * under 128, so each fits in one variable-length byte, and notes must be 0 to 127.
	 */
	static byte[] midi(int[] notes) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int n : notes) {
			track.write(new byte[] {0, (byte) 0x90, (byte) n, 100, 96, (byte) 0x80, (byte) n, 0});
		}
		track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(file);
		// writeBytes writes the low byte of each char, which for these ASCII tags gives exactly
		// the four tag bytes.
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(192);
		d.writeBytes("MTrk");
		d.writeInt(track.size());
		d.write(track.toByteArray());
		return file.toByteArray();
	}

	/** Tops (name, sprite, colour, strength), then the defend, support, special and launch card tables */
	static void writeActions(DataOutputStream out) throws IOException {
		// Each top gets its checked name, the top definition, its colour variant i (the same order
		// as the palette variants and TOP_COLORS), and its strength. Four five-value card tables
		// follow.
		String[] names = {"Cyclone", "Falcon", "Granite", "Nova", "Comet", "Volt"};
		int[] strength = {10, 12, 14, 11, 13, 15};
		out.writeShort(names.length);
		for (int i = 0; i < names.length; i++) {
			out.writeUTF(checked(names[i]));
			out.writeByte(DEF_TOP);
			out.writeByte(i);
			out.writeByte(strength[i]);
		}
		writeTable(out, new int[] {1, 2, 3, 4, 5});
		writeTable(out, new int[] {2, 4, 6, 8, 10});
		writeTable(out, new int[] {1, 2, 3, 4, 5});
		writeTable(out, new int[] {3, 2, 4, 1, 5});
	}

	// ------------------------------------------------------------------ logo and splash

	static void writeLogo() throws IOException {
		// /lm holds a 120 by 60 logo and a 16 by 8 strip whose left half is grey and right half
		// transparent; /br holds the 160 by 100 splash. Each file is written with writeImage and
		// closed before the next one opens.
		DataOutputStream out = open("lm");
		BufferedImage logo = image(120, 60);
		Graphics2D g = paint(logo);
		box(g, 0, 0, 120, 60, 0xe0e0e0, 0x808080);
		text(g, "LOGO", 60, 30, 20, 0x808080);
		writeImage(out, logo);
		BufferedImage strip = image(16, 8);
		g = paint(strip);
		g.setColor(new Color(0x808080));
		g.fillRect(0, 0, 8, 8);
		writeImage(out, strip);
		out.close();
		out = open("br");
		BufferedImage splash = image(160, 100);
		g = paint(splash);
		box(g, 0, 0, 160, 100, 0x003060, 0xffd000);
		text(g, "TOP BATTLE", 80, 40, 20, 0xffd000);
		text(g, "cards and tops", 80, 70, 12, 0xffffff);
		writeImage(out, splash);
		out.close();
	}

	// ------------------------------------------------------------------ texts

	static final String[] LANGUAGES = {"en", "de"};

	/** Labels (GameScreen.strings) */
	static final String[][] LABELS = {
		{"OK", "Exit", "Menu", "Settings", "Play", "Quit to the main menu?", "Continue", "Instructions", "About",
			"Start", "Exp", "Language", "English", "Quit", "Back", "Select", "Change", "Resume", "Sound", "Vibration",
			"Empty", "On", "Off", "Yes", "No", "Version", "Load", "Save", "Level", "Autosave", "wins!", "Loading...",
			"", "Buy", "Sell", "Menu"},
		{"OK", "Ende", "Men\u00fc", "Einstellungen", "Spielen", "Zur\u00fcck zum Hauptmen\u00fc?", "Weiter",
			"Anleitung", "Info", "Start", "Erf", "Sprache", "Deutsch", "Beenden", "Zur\u00fcck", "W\u00e4hlen",
			"\u00c4ndern", "Weiter", "Ton", "Vibration", "Leer", "An", "Aus", "Ja", "Nein", "Version", "Laden",
			"Speichern", "Stufe", "Autospeicher", "gewinnt!", "L\u00e4dt...", "", "Kaufen", "Verkaufen", "Men\u00fc"},
	};

	/** Messages (GameScreen.dialogStrings) */
	static final String[][] MESSAGES = {
		{"", "", "", "Defend card", "Support card", "Special card", "", "Power", "loses the top!",
			"You have no top.", "You have no launch card.", "Fire: launch!", "Buy this?", "Sell this?", "Found: ",
			"a launch card", "a top", "experience", "No room for: ", "Spin", "Uses: ", "Welcome to my shop!",
			"Fire now!", "Press fire"},
		{"", "", "", "Abwehrkarte", "Hilfskarte", "Spezialkarte", "", "Kraft", "verliert den Kreisel!",
			"Du hast keinen Kreisel.", "Du hast keine Startkarte.", "Feuer: Start!", "Kaufen?", "Verkaufen?",
			"Gefunden: ", "eine Startkarte", "einen Kreisel", "Erfahrung", "Kein Platz f\u00fcr: ", "Drall",
			"Anzahl: ", "Willkommen in meinem Laden!", "Jetzt Feuer!", "Feuer dr\u00fccken"},
	};

	/** Lines of the characters and the scripts (GameScreen.scriptTexts) */
	static final String[][] LINES = {
		{"Hi there!", "Nice day for a battle.", "Have you trained today?", "Let's battle!", "Show me your top!",
			"Ready? Let it rip!", "Battle me! The loser gives up the top!", "Winner takes the top. Ready?",
			"I play for keeps. Battle!",
			"Hi Tyson! The park is full of players today.", "Great, I want to battle them all!",
			"Then train hard. Here, this makes you stronger.", "I am Daichi! Let me show you how to battle.",
			"You want a real battle? Come on!", "The stadium costs 30 experience to enter.",
			"You need more experience.", "The stadium is open now!",
			"Welcome to the park! Walk with the arrows, talk with fire.",
			"Beat Carlos and win his card, then come back.", "You won the card of Carlos! Well done.",
			"I was watching you. Not bad.", "The stadium. Only the best battle here.",
			"The stadium is mine. Battle!"},
		{"Hallo!", "Ein sch\u00f6ner Tag zum K\u00e4mpfen.", "Hast du heute trainiert?", "Lass uns k\u00e4mpfen!",
			"Zeig mir deinen Kreisel!", "Bereit? Los!", "K\u00e4mpf mit mir! Der Verlierer gibt den Kreisel ab!",
			"Der Sieger nimmt den Kreisel. Bereit?", "Ich spiele um alles. Los!",
			"Hallo Tyson! Heute sind viele Spieler im Park.", "Toll, ich will gegen alle k\u00e4mpfen!",
			"Dann trainiere hart. Hier, das macht dich st\u00e4rker.",
			"Ich bin Daichi! Ich zeige dir, wie man k\u00e4mpft.", "Du willst einen echten Kampf? Komm schon!",
			"Das Stadion kostet 30 Erfahrung.", "Du brauchst mehr Erfahrung.", "Das Stadion ist jetzt offen!",
			"Willkommen im Park! Laufen mit den Pfeilen, reden mit Feuer.",
			"Besiege Carlos und gewinne seine Karte, dann komm wieder.",
			"Du hast die Karte von Carlos gewonnen! Gut gemacht.", "Ich habe dir zugesehen. Nicht schlecht.",
			"Das Stadion. Hier k\u00e4mpfen nur die Besten.", "Das Stadion geh\u00f6rt mir. Los!"},
	};

	/** Level names, lock messages, tutorial texts (GameScreen.menuTexts) */
	static String[] menuTexts(int language) {
		// Forty slots are pre-filled with empty strings, since checked calls length on each and a
		// null would throw. Level names go to 0 to 2, the lock message to 19, and the twelve
		// tutorial lines to 28 to 39, exactly filling the array; a thirteenth line would make
		// arraycopy throw.
		String[] t = new String[40];
		java.util.Arrays.fill(t, "");
		// Language 0 is English; any other index gets German.
		boolean en = language == 0;
		t[0] = en ? "Riverside Park" : "Park am Fluss";
		t[1] = en ? "Sunny Beach" : "Sonnenstrand";
		t[2] = en ? "Stadium" : "Stadion";
		t[19] = en ? "The stadium is locked. Ask Stan." : "Das Stadion ist zu. Frag Stan.";
		String[] tutorial = en ? new String[] {
			"Left and right choose your top, up and down a launch card. Fire goes on.",
			"Your launch card is played.", "Fire starts the launch meter.",
			"Press fire again as the marker comes back. Sooner is faster.",
			"Steer your top with the arrows or 1, 3, 7 and 9. Fire goes on.",
			"Your top loses spin as it runs. Stay in the ring!", "Hit the top of Daichi before it hits yours.",
			"Press 0 to charge at Daichi.", "Special move: left, right, then fire.", "You are ready to battle!",
			"Well done!", "Unlocked: "} : new String[] {
			"Links und rechts w\u00e4hlen den Kreisel, hoch und runter eine Startkarte. Feuer geht weiter.",
			"Deine Startkarte wird gespielt.", "Feuer startet die Startanzeige.",
			"Dr\u00fccke Feuer wieder, wenn die Marke zur\u00fcckkommt. Fr\u00fcher ist schneller.",
			"Lenke deinen Kreisel mit den Pfeilen oder 1, 3, 7 und 9. Feuer geht weiter.",
			"Dein Kreisel verliert Drall. Bleib im Ring!", "Triff den Kreisel von Daichi zuerst.",
			"Mit 0 greifst du Daichi an.", "Spezialzug: links, rechts, dann Feuer.", "Du bist bereit zum Kampf!",
			"Gut gemacht!", "Offen: "};
		System.arraycopy(tutorial, 0, t, 28, tutorial.length);
		return t;
	}

	/** Launch card names (Action.names) */
	static final String[][] CARDS = {
		{"Dragon", "Tiger", "Phoenix", "Turtle", "Storm"},
		{"Drache", "Tiger", "Ph\u00f6nix", "Schildkr\u00f6te", "Sturm"},
	};

	/** Instructions (two pages) and about page */
	static final String[][][] PAGES = {
		{{"Walk with the arrows or 2, 4, 6 and 8.", "Fire next to someone talks.", "0 shows the status of your top.",
			"F1 opens the menu."},
			{"In a battle choose a top and a launch card, then stop the launch meter.",
				"Steer with the arrows, 0 charges, fire dashes.", "Left, right, fire: special move."},
			{"Top Battle", "A game of cards and spinning tops."}},
		{{"Laufen mit den Pfeilen oder 2, 4, 6 und 8.", "Feuer neben jemandem spricht ihn an.",
			"0 zeigt deinen Kreisel.", "F1 \u00f6ffnet das Men\u00fc."},
			{"Im Kampf w\u00e4hle Kreisel und Startkarte, dann stoppe die Startanzeige.",
				"Lenken mit den Pfeilen, 0 greift an, Feuer sprintet.", "Links, rechts, Feuer: Spezialzug."},
			{"Top Battle", "Ein Spiel mit Karten und Kreiseln."}},
	};

	/**
	 * A short count, then each string checked and written as modified UTF-8 with its own two-byte
	 * length; an umlaut takes two bytes.
	 */
	static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
		out.writeShort(strings.length);
		for (String s : strings)
			out.writeUTF(checked(s));
	}

	/**
	 * Writes /lang with the language codes, then one text__ file per language. Each holds labels,
	 * messages, lines, menu texts, card names and the three pages, in that order.
	 */
	static void writeTexts() throws IOException {
		DataOutputStream out = open("lang");
		writeStrings(out, LANGUAGES);
		out.close();
		for (int l = 0; l < LANGUAGES.length; l++) {
			// Each language must have as many labels, messages, lines and cards as English, so
			// that index i names the same text in every file. Menu texts have a fixed size, and
			// the pages are not compared.
			if (LABELS[l].length != LABELS[0].length || MESSAGES[l].length != MESSAGES[0].length
					|| LINES[l].length != LINES[0].length || CARDS[l].length != CARDS[0].length)
				throw new IllegalArgumentException("texts of " + LANGUAGES[l] + " do not match English");
			out = open("text__" + LANGUAGES[l] + ".txt");
			writeStrings(out, LABELS[l]);
			writeStrings(out, MESSAGES[l]);
			writeStrings(out, LINES[l]);
			writeStrings(out, menuTexts(l));
			writeStrings(out, CARDS[l]);
			for (String[] page : PAGES[l])
				writeStrings(out, page);
			out.close();
		}
	}

	// ------------------------------------------------------------------ scripts

	/** Script actions of GameScreen2.runScript */
	static final int CAMERA = 0, FOLLOW = 1, LOCK = 2, UNLOCK = 3, SHOW_UNIT = 5, MESSAGE = 6, TILE = 8,
			MOVE_UNIT = 10, COLLECT = 25, ENTER_LEVEL = 42, BATTLE = 43, SHOW_ACTOR = 44, SHOP = 45, IF_KNOWN = 46,
			UNLOCK_LEVEL = 47, IF_FLAG = 48, SET_FLAG = 49, EFFECT = 50, TUTORIAL = 51, SHOW_STATIC = 52, POWER = 53,
			STATIC_ANIM = 54, PAY = 55;

	/** Script ids */
	static final int S_PARK = 0, S_WELCOME = 1, S_SHOP = 2, S_KEN = 3, S_DAICHI = 4, S_CARLOS = 5, S_STAN = 6,
			S_STAN_ASK = 7, S_POOR = 8, S_PAID = 9, S_OPEN = 10, S_TO_BEACH = 11, S_TO_STADIUM = 12, S_PARK_CHEST = 13,
			S_BEACH = 14, S_SHOW_KATO = 15, S_KATO_SPOT = 16, S_MEET_KATO = 17, S_MIA = 18, S_MIA_NO = 19,
			S_MIA_YES = 20, S_BEACH_CHEST = 21, S_BEACH_TO_PARK = 22, S_STADIUM = 23, S_BRUNO = 24,
			S_STADIUM_TO_PARK = 25;

	/** Flags */
	static final int F_WELCOMED = 0, F_PAID = 1, F_MET_KATO = 2;

	/** Each script: runs (1 = once), then (action, frames to wait after it, arguments); a message
	 *  waits for the player only when the frames after it are more than 0 */
	static final int[][] SCRIPTS = {
		/* S_PARK */ {1, IF_FLAG, 0, F_WELCOMED, 1, S_WELCOME, -1},
		/* S_WELCOME */ {1, LOCK, 0, CAMERA, 30, 208, 80, 4, MESSAGE, 1, 17, 0, 1, -1, FOLLOW, 0, 6, UNLOCK, 0,
			SET_FLAG, 0, F_WELCOMED, 1},
		/* S_SHOP */ {1, SHOP, 0},
		/* S_KEN */ {1, POWER, 0, 10, MOVE_UNIT, 20, 2, 0, 0, MOVE_UNIT, 0, 0, 0, 0},
		/* S_DAICHI */ {1, TUTORIAL, 0, BATTLE, 0, 1},
		/* S_CARLOS */ {1, BATTLE, 0, 0},
		/* S_STAN */ {1, IF_FLAG, 0, F_PAID, 1, S_STAN_ASK, S_OPEN},
		/* S_STAN_ASK */ {1, MESSAGE, 1, 14, 0, 1, 4, PAY, 0, 30, S_POOR, S_PAID},
		/* S_POOR */ {1, MESSAGE, 0, 15, 0, 1, 4},
		/* S_PAID */ {1, UNLOCK_LEVEL, 0, 2, SET_FLAG, 0, F_PAID, 1, SHOW_STATIC, 0, 2, 1},
		/* S_OPEN */ {1, MESSAGE, 0, 16, 0, 1, 4},
		/* S_TO_BEACH */ {1, ENTER_LEVEL, 0, 1, 24, 136},
		/* S_TO_STADIUM */ {1, ENTER_LEVEL, 0, 2, 120, 280},
		/* S_PARK_CHEST */ {1, COLLECT, 0, 38, 6, TILE, 0, 38, 6, 5, EFFECT, 0, 1, 30},
		/* S_BEACH */ {1, IF_FLAG, 0, F_MET_KATO, 1, -1, S_SHOW_KATO},
		/* S_SHOW_KATO */ {1, SHOW_UNIT, 0, 2, 0},
		/* S_KATO_SPOT */ {1, IF_FLAG, 0, F_MET_KATO, 1, S_MEET_KATO, -1},
		/* S_MEET_KATO */ {1, COLLECT, 0, 12, 10, LOCK, 0, SET_FLAG, 0, F_MET_KATO, 1, SHOW_UNIT, 0, 2, 0,
			MOVE_UNIT, 12, -2, 0, 2, MOVE_UNIT, 0, 0, 0, 2, MESSAGE, 40, 20, 1, 1, 2, UNLOCK, 0},
		/* S_MIA */ {1, IF_KNOWN, 0, 0, S_MIA_NO, S_MIA_YES},
		/* S_MIA_NO */ {1, MESSAGE, 0, 18, 0, 1, 0},
		/* S_MIA_YES */ {1, MESSAGE, 0, 19, 0, 1, 0},
		/* S_BEACH_CHEST */ {1, COLLECT, 0, 24, 10, STATIC_ANIM, 0, 0, 1, SHOW_ACTOR, 0, 0, 0},
		/* S_BEACH_TO_PARK */ {1, ENTER_LEVEL, 0, 0, 320, 144},
		/* S_STADIUM */ {1, MESSAGE, 0, 21, 0, 0, -1},
		/* S_BRUNO */ {1, BATTLE, 0, 3},
		/* S_STADIUM_TO_PARK */ {1, ENTER_LEVEL, 0, 0, 168, 40},
	};

	/**
	 * Writes /s: the script count, then for each script its size in bytes (two per value) and
	 * every value as a short. S_SHOP {1, SHOP, 0} becomes 6, then 1, 45 and 0.
	 */
	static void writeScripts() throws IOException {
		DataOutputStream out = open("s");
		out.writeShort(SCRIPTS.length);
		for (int[] script : SCRIPTS) {
			out.writeShort(script.length * 2);
			for (int v : script)
				out.writeShort(v);
		}
		out.close();
	}

	// ------------------------------------------------------------------ player and levels

	/** Unit fields (Unit.readSpawnData) */
	static final int LEVEL = 1, EXPERIENCE = 2, TOPS = 4, CARDS_HELD = 5, BUFFS = 6, LINE_IDS = 7,
			PLAYER_LINES = 8, SCRIPT_IDS = 9, FOR_KEEPS = 13;

	/** A unit: name, portrait, fields as {field, values...}, then where its sprite stands */
	static void unit(DataOutputStream out, String name, int portrait, int[][] fields, int def, int x, int y,
			int spawnFlags, int speed) throws IOException {
		// A unit record: the checked name, a portrait byte, the field count, the fields, and then
		// the sprite placement.
		out.writeUTF(checked(name));
		out.writeByte(portrait);
		out.writeShort(fields.length);
		for (int[] f : fields) {
			out.writeByte(f[0]);
			// values drops the field id. LEVEL is written as one byte, EXPERIENCE as a short,
			// FOR_KEEPS as a boolean, and anything else as a table. For example, {CARDS_HELD, 0,
			// 1} writes 5, then count 2 and the bytes 0 and 1.
			int[] values = java.util.Arrays.copyOfRange(f, 1, f.length);
			if (f[0] == LEVEL)
				out.writeByte(values[0]);
			else if (f[0] == EXPERIENCE)
				out.writeShort(values[0]);
			else if (f[0] == FOR_KEEPS)
				out.writeBoolean(values[0] != 0);
			else
				writeTable(out, values);
		}
		// The def numbers that level units pass, 1 to 3, are the three non-player people
		// definitions on the people sheet.
		spawn(out, def, x, y, spawnFlags, speed);
	}

	/** Where a sprite stands (Sprite.readSpawnData): flags 1 behind the units, 2 hidden */
	static void spawn(DataOutputStream out, int def, int x, int y, int spawnFlags, int speed) throws IOException {
		// Positions are shorts because they exceed a byte; they reach 320 here.
		out.writeByte(def);
		out.writeShort(x);
		out.writeShort(y);
		out.writeByte(spawnFlags);
		out.writeByte(speed);
	}

	/**
	 * Shared field {FOR_KEEPS, 0}, written as field 13 and false.
	 */
	static final int[] NOT_FOR_KEEPS = {FOR_KEEPS, 0};

	/**
	 * Writes /pl for the player, then one file per level, /0 to /2. Each level file holds the map,
	 * its intro script entry, a count and the static sprites, a count and the units, an empty
	 * short list, and a count and the pickups. Each count must match the calls that follow it.
	 */
	static void writeUnits() throws IOException {
		DataOutputStream out = open("pl");
		// The player starts at level 1 with 40 experience, top 0 and launch cards 0 and 1, on
		// definition 0 with speed 3.
		unit(out, "Tyson", 0, new int[][] {{LEVEL, 1}, {EXPERIENCE, 40}, {TOPS, 0}, {CARDS_HELD, 0, 1},
			{BUFFS, 0, 1, 1, 1, 2, 1}}, DEF_PLAYER, 48, 64, 0, 3);
		out.close();

		// the park
		out = open("0");
		// Script objects use tile coordinates. (38, 6) is the c tile of the chest, (43, 18) to
		// (43, 20) are the three D tiles in the right wall, and (20, 1) to (23, 1) are the D gap
		// in the top rows.
		map(out, PARK, new int[][] {{38, 6, S_PARK_CHEST}, {43, 18, S_TO_BEACH}, {43, 19, S_TO_BEACH},
			{43, 20, S_TO_BEACH}, {20, 1, S_TO_STADIUM}, {21, 1, S_TO_STADIUM}, {22, 1, S_TO_STADIUM},
			{23, 1, S_TO_STADIUM}});
		scriptIds(out, S_PARK);
		// Three static sprites: two trees and the gate. Flag 1 draws the second tree behind the
		// units.
		out.writeShort(3);
		spawn(out, DEF_TREE, 84, 16, 0, 0);
		spawn(out, DEF_TREE, 284, 240, 1, 0);
		spawn(out, DEF_GATE, 160, 0, 0, 0);
		// Five units, numbered 0 to 4 in this order.
		out.writeShort(5);
		unit(out, "Ken", 1, new int[][] {{LINE_IDS, 9, 10, 11}, {PLAYER_LINES, 1}, {SCRIPT_IDS, S_KEN}},
			1, 120, 80, 0, 0);
		unit(out, "Hilda", 2, new int[][] {{SCRIPT_IDS, S_SHOP}, {TOPS, 1, 2}, {CARDS_HELD, 2, 3},
			{BUFFS, 0, 2, 1, 2, 2, 2}, NOT_FOR_KEEPS}, 2, 200, 56, 0, 0);
		unit(out, "Daichi", 3, new int[][] {{LEVEL, 1}, {TOPS, 3}, {CARDS_HELD, 0}, {LINE_IDS, 12},
			{SCRIPT_IDS, S_DAICHI, S_DAICHI}, NOT_FOR_KEEPS}, 3, 80, 190, 0, 0);
		unit(out, "Carlos", 4, new int[][] {{LEVEL, 2}, {TOPS, 4}, {CARDS_HELD, 1, 2}, {LINE_IDS, 13},
			{SCRIPT_IDS, S_CARLOS, S_CARLOS}, NOT_FOR_KEEPS}, 1, 264, 232, 0, 0);
		unit(out, "Stan", 5, new int[][] {{SCRIPT_IDS, S_STAN}, NOT_FOR_KEEPS}, 2, 200, 24, 0, 0);
		// An empty list between the units and the pickups.
		out.writeShort(0);
		// Three pickups, each given as kind, value and position.
		out.writeShort(3);
		pickup(out, 1, 20, 100, 146, 0);
		pickup(out, 0, 2, 300, 100, 0);
		pickup(out, 2, 2, 60, 290, 0);
		out.close();

		// the beach
		out = open("1");
		// The D tiles at column 0 in rows 16 to 18 lead back to the park; (24, 10) and (12, 10)
		// are sand cells that run the chest script and the spot script.
		map(out, BEACH, new int[][] {{0, 16, S_BEACH_TO_PARK}, {0, 17, S_BEACH_TO_PARK}, {0, 18, S_BEACH_TO_PARK},
			{24, 10, S_BEACH_CHEST}, {12, 10, S_KATO_SPOT}});
		scriptIds(out, S_BEACH);
		// The chest spawns behind the units (flag 1); the palm stands in front.
		out.writeShort(2);
		spawn(out, DEF_CHEST, 192, 64, 1, 0);
		spawn(out, DEF_PALM, 56, 144, 0, 0);
		out.writeShort(3);
		unit(out, "Mia", 6, new int[][] {{SCRIPT_IDS, S_MIA}, NOT_FOR_KEEPS}, 2, 80, 60, 0, 0);
		unit(out, "Rico", 7, new int[][] {{LEVEL, 2}, {TOPS, 5}, {CARDS_HELD, 3}, NOT_FOR_KEEPS}, 3, 180, 180, 0, 0);
		// Spawn flag 2 hides this unit, index 2 in the beach list; the SHOW_UNIT actions in the
		// beach scripts name unit 2.
		unit(out, "Kato", 8, new int[][] {{LINE_IDS, 20}, NOT_FOR_KEEPS}, 1, 140, 80, 2, 0);
		out.writeShort(0);
		out.writeShort(3);
		// The first beach pickup is hidden too (flag 2).
		pickup(out, 5, 1, 196, 84, 2);
		pickup(out, 3, 2, 100, 60, 0);
		pickup(out, 4, 1, 150, 200, 0);
		out.close();

		// the stadium; unit 1 and the place at 80, 176 are for the start mode
		out = open("2");
		// The four D tiles at the bottom edge, columns 14 to 17 of row 39, lead back to the park.
		map(out, STADIUM, new int[][] {{14, 39, S_STADIUM_TO_PARK}, {15, 39, S_STADIUM_TO_PARK},
			{16, 39, S_STADIUM_TO_PARK}, {17, 39, S_STADIUM_TO_PARK}});
		scriptIds(out, S_STADIUM);
		// The stadium has no static sprites.
		out.writeShort(0);
		out.writeShort(2);
		unit(out, "Bruno", 9, new int[][] {{LEVEL, 3}, {TOPS, 2}, {CARDS_HELD, 4}, {LINE_IDS, 22},
			{SCRIPT_IDS, S_BRUNO, S_BRUNO}, NOT_FOR_KEEPS}, 3, 128, 96, 0, 0);
		unit(out, "Coach", 10, new int[][] {{LEVEL, 1}, {TOPS, 1}, {CARDS_HELD, 0}, NOT_FOR_KEEPS},
			2, 96, 140, 2, 0);
		out.writeShort(0);
		out.writeShort(1);
		pickup(out, 1, 10, 200, 120, 0);
		out.close();
	}

	/** A pickup: what it gives (GameScreen2.applyEffect) and where it stands */
	static void pickup(DataOutputStream out, int effect, int value, int x, int y, int spawnFlags) throws IOException {
		// Kind and value as bytes, a zero short, then the placement on the pickup definition with
		// speed 0.
		out.writeByte(effect);
		out.writeByte(value);
		out.writeShort(0);
		spawn(out, DEF_PICKUP, x, y, spawnFlags, 0);
	}

	/**
	 * A one-entry list: byte 0, then the level's intro script.
	 */
	static void scriptIds(DataOutputStream out, int intro) throws IOException {
		out.writeShort(1);
		out.writeByte(0);
		out.writeByte(intro);
	}

	/** The tile map (TileMap.load): rows of tiles, their images and flags, then the objects
	 *  that start scripts, as {x, y, script} */
	static void map(DataOutputStream out, String[] rows, int[][] objects) throws IOException {
		// The width comes from row 0 alone, so every row must be as long as the first. Each cell
		// is written as its TILES index: '#' is 5 and '.' is 1. A space (index 0) or an unknown
		// character (-1) throws.
		out.writeShort(rows[0].length());
		out.writeShort(rows.length);
		for (String row : rows) {
			for (int i = 0; i < row.length(); i++) {
				int v = TILES.indexOf(row.charAt(i));
				if (v <= 0)
					throw new IllegalArgumentException("unknown tile " + row.charAt(i));
				out.writeByte(v);
			}
		}
		// last is 13. last - 2 = 11 is the number of (short, byte) pairs the loop writes for v
		// from 3 to 13.
		int last = TILES.length() - 1;
		out.writeByte(last - 2);
		out.writeByte(last - 3);
		for (int v = 3; v <= last; v++) {
			out.writeShort(v);
			out.writeByte(v);
		}
		out.writeByte(0); // tiles walk through by default
		String blocking = "~#cC|T";
		// Six blocking tiles plus the path entry written after the loop, hence the + 1: '~' 4, '#'
		// 5, 'c' 7, 'C' 8, '|' 12 and 'T' 13, each with flag 1.
		out.writeShort(blocking.length() + 1);
		for (int i = 0; i < blocking.length(); i++) {
			out.writeByte(TILES.indexOf(blocking.charAt(i)));
			out.writeByte(1);
		}
		out.writeByte(TILES.indexOf('='));
		out.writeByte(0x20); // paths pull the player in when he slides
		// A second list with a single entry, the bush tile '*' (6).
		out.writeShort(1);
		out.writeByte(TILES.indexOf('*'));
		out.writeByte(0x50); // bushes block their lower half
		// Each object is written as three bytes: x, y and script id, all below 256 here.
		out.writeShort(objects.length);
		for (int[] o : objects) {
			for (int v : o)
				out.writeByte(v);
		}
	}

	/**
	 * Each row is 44 cells wide. Rows 18 to 20 are the path across, with the D tiles marking the
	 * exits.
	 */
	static final String[] PARK = {
		"#################|||DDDD|||#################",
		"#................|||DDDD|||....,.,.......,.#",
		"#...,............|||====|||.,..,......,,...#",
		"#........,.........,====.......,..........,#",
		"#.......,...........====...,......,........#",
		"#..........TT,..,...====,,,,..,.........,..#",
		"#.................,.====....,.......,.c,.,,#",
		"#.,.,......,...,..,.====........,..........#",
		"#,,.................====......******.......#",
		"#..................,====..,...******..,..,.#",
		"#..........,........====.,........,........#",
		"#.........,.,,......====.......,...........#",
		"#.,.......,......,..====.....,............,#",
		"#...................====......,,..,,...,..,#",
		"#,..********.......,====,,.,,........,...,.#",
		"#...................====.,...,..........,..#",
		"#,,..,...,..........====,...,..........,...#",
		"#..,..,..........,..====...............,...#",
		"#==========================================D",
		"#==========================================D",
		"#==========================================D",
		"#..,.....,..,....,..,.....,,.....,...,...,,#",
		"#.,..........,...................,...,,....#",
		"#,..,..............,..............,...,....#",
		"#............,...,,..,.........,........,,.#",
		"#........,..,...,,..........,.,...,........#",
		"#.,........,.......,....,....,.......,.....#",
		"#.....~~~~~~~~~~............,..........,...#",
		"#.....~~~~~~~~~~,........,,....,.....,...,.#",
		"#.....~~~~~~~~~~...................,.......#",
		"#,....~~~~~~~~~~,..,,,.......,...,...,.....#",
		"#.....~~~~~~~~~~.........,..,....,....,....#",
		"#.,...~~~~~~~~~~,..,.....,...,,........,...#",
		"#.......,.....,.......,...........,.TT.....#",
		"#.....,..,......,.......,.....,............#",
		"#....,.......,.,........,......,.,....,....#",
		"#....,.........,........,....,.....,.,.....#",
		"#.,.,,...,..,........,.....,....,..........#",
		"#....,.......,.................,.....,..,..#",
		"############################################",
	};

	/**
	 * Each row is 40 cells wide: sand on the left, water on the right and along the bottom, and D
	 * tiles on the left edge in rows 16 to 18.
	 */
	static final String[] BEACH = {
		"########################################",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssTTss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssTTss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"D====================sssssss~~~~~~~~~~~#",
		"D====================sssssss~~~~~~~~~~~#",
		"D====================sssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssTTssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#sssssssssssssssssssssssssss~~~~~~~~~~~#",
		"#~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~#",
		"#~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~#",
		"#~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~#",
		"#~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~#",
		"#~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~#",
		"########################################",
	};

	/**
	 * Each row is 32 cells wide: stands along the top, a bush row at row 8, and a path leading up
	 * from the D tiles at columns 14 to 17 of the bottom row.
	 */
	static final String[] STADIUM = {
		"################################",
		"#||||||||||||||||||||||||||||||#",
		"#||||||||||||||||||||||||||||||#",
		"#||||||||||||||||||||||||||||||#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#___************************___#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#______________________________#",
		"#_____________====_____________#",
		"#_____________====_____________#",
		"#_____________====_____________#",
		"#_____________====_____________#",
		"#_____________====_____________#",
		"#_____________====_____________#",
		"#_____________====_____________#",
		"#_____________====_____________#",
		"#_____________====_____________#",
		"##############DDDD##############",
	};
}
