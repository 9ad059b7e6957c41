import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite. The definitions read from /spr are kept in {@link #sprites};
 * an instance made from one shares its animation tables.
 */
public class Sprite {

	/** Sprite definitions */
	public static Sprite[] sprites;

	/** Index of the definition */
	public int index;

	/** 1 while a definition loads its images */
	public int loadMode;

	/** Animations: 8 header entries, then (frame, duration) pairs.
	 *  Header: 0 = 1 keeps the camera still, 1 = runs to play (0 loops) */
	public short[][] animTable;

	/** Position, and the speed added to it each update */
	public int posX;
	public int posY;
	public int speedX;
	public int speedY;

	/** Walking step added each update on the map */
	public int pendingDx;
	public int pendingDy;
	public int moveSpeed;

	/** Facing: 1 right, 3 left; nextDir is taken on the next update */
	public int nextDir = -1;
	public int direction = 1;

	/** Highest speed on each axis, 0 for none */
	public int maxSpeed;

	public boolean active;
	public boolean visible;

	/** Set when an animation that does not loop has ended */
	public boolean done;

	/** Collision flags of the tiles touched */
	public int flags;

	/** Colour variant: added to the image of each frame */
	public int imageIndex;

	/** Non-zero makes every animation loop */
	public int repeat;

	public Object target;

	/** Told when an animation that does not loop has ended */
	public GameScreen2 finishHandler;

	/** Current animation, -1 when stopped */
	public int animation = -1;

	/** Box around the position */
	private int left;
	private int top;
	private int right;
	private int bottom;

	/** Table of the current or last animation, the pair shown and its time left */
	private short[] frames;
	private int framePos;
	private int frameTime;

	/** Runs of the current animation played since it started */
	private int runs;

	/** Image blocks of a definition, until loaded */
	private byte[] imageData;

	/** Drawn before the units */
	private boolean behind;

	private int spawnX;
	private int spawnY;

	public Sprite() {
	}

	public Sprite(Sprite def) {
		use(def);
	}

	private final void use(Sprite def) {
		index = def.index;
		animTable = def.animTable;
		left = def.left;
		top = def.top;
		right = def.right;
		bottom = def.bottom;
	}

	public static final void allocate(int count) {
		sprites = new Sprite[count];
	}

	public static final int toUnsigned(byte value) {
		return value & 0xff;
	}

	/** Multiplies two 8.8 fixed point values */
	public static final int fixedMul(int a, int b) {
		return (int) (((long) a * b) >> 8);
	}

	/** Square root of an 8.8 fixed point value */
	public static final int sqrt(int value) {
		long rest = (long) value << 8;
		long root = 0;
		long bit = 1L << 40;
		while (bit > rest)
			bit >>= 2;
		while (bit != 0) {
			if (rest >= root + bit) {
				rest -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int) root;
	}

	/** Draws the active sprites of one layer: true for those behind the units */
	public static final void paintAll(Sprite[] list, int dx, int dy, boolean layer) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].active && list[i].behind == layer)
				list[i].draw(dx, dy);
		}
	}

	/** Reads a definition: box, animations and the image blocks it loads */
	public final void read(DataInputStream in) throws IOException {
		left = in.readByte();
		top = in.readByte();
		right = in.readByte();
		bottom = in.readByte();
		animTable = new short[in.readShort()][];
		for (int i = 0; i < animTable.length; i++) {
			short[] anim = new short[in.readShort()];
			for (int j = 0; j < anim.length; j++)
				anim[j] = in.readShort();
			animTable[i] = anim;
		}
		imageData = new byte[in.readShort()];
		in.readFully(imageData);
	}

	/** Loads the images of a definition while loadMode is 1 */
	public final void load() throws IOException {
		if (loadMode != 1 || imageData == null)
			return;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(imageData));
		for (int count = in.readByte(); count > 0; count--)
			GMIDlet.loadImageFrames(in, GMIDlet.firstSheetImage + in.readByte(), -1);
		in.close();
		imageData = null;
	}

	/** Reads a sprite placed in a level */
	public final void load(DataInputStream in) throws IOException {
		readSpawnData(in);
	}

	public void readSpawnData(DataInputStream in) throws IOException {
		use(sprites[in.readByte()]);
		spawnX = in.readShort();
		spawnY = in.readShort();
		int spawnFlags = in.readByte();
		behind = (spawnFlags & 1) != 0;
		active = (spawnFlags & 2) == 0;
		moveSpeed = in.readByte();
		reset();
	}

	/** Back to the place it was spawned at, with no animation */
	public final void reset() {
		init();
		posX = spawnX;
		posY = spawnY;
		nextDir = -1;
		direction = 1;
		visible = true;
	}

	public final void init() {
		animation = -1;
		frames = null;
		framePos = 0;
		frameTime = 0;
		done = false;
		clearMotion();
	}

	public final void clearMotion() {
		speedX = 0;
		speedY = 0;
	}

	public final void move(int dx, int dy) {
		speedX += dx;
		speedY += dy;
	}

	public final void setVelocity(int dx, int dy) {
		pendingDx = dx;
		pendingDy = dy;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/** Starts an animation; -1 stops on the current frame */
	public final void setAnimation(int anim, boolean restart) {
		if (anim == animation && !restart && !done)
			return;
		animation = anim;
		if (anim >= 0)
			setFrame(anim, 0);
	}

	/** Shows one frame of an animation */
	public final void setFrame(int anim, int frame) {
		animation = anim;
		frames = animTable[anim];
		framePos = frame;
		frameTime = frames[9 + (frame << 1)];
		runs = 0;
		done = false;
	}

	public void update() {
		if (nextDir != -1) {
			direction = nextDir;
			nextDir = -1;
		}
		if (maxSpeed > 0) {
			speedX = Math.max(-maxSpeed, Math.min(maxSpeed, speedX));
			speedY = Math.max(-maxSpeed, Math.min(maxSpeed, speedY));
		}
		posX += speedX + pendingDx;
		posY += speedY + pendingDy;
		if (animation < 0 || done || --frameTime > 0)
			return;
		if ((++framePos << 1) + 8 >= frames.length) {
			if (repeat != 0 || frames[1] == 0 || ++runs < frames[1]) {
				framePos = 0;
			} else {
				framePos--;
				done = true;
				if (finishHandler != null)
					finishHandler.onActorFinished(this);
				return;
			}
		}
		frameTime = frames[9 + (framePos << 1)];
	}

	/** Draws the current frame at the position moved by dx, dy */
	public final void draw(int dx, int dy) {
		if (!visible || frames == null)
			return;
		byte[] table = GMIDlet.frameTable;
		int f = frames[8 + (framePos << 1)] * 5;
		// a sprite facing left is mirrored
		GMIDlet.graphics.drawRegion(GMIDlet.images[toUnsigned(table[f + 4]) + imageIndex],
				toUnsigned(table[f]), toUnsigned(table[f + 1]), toUnsigned(table[f + 2]), toUnsigned(table[f + 3]),
				direction == 3 ? 2 : 0, posX + dx + left, posY + dy + top, Graphics.TOP | Graphics.LEFT);
	}

	/** Right edge of the box from the position */
	public final int getWidth() {
		return right;
	}

	/** Bottom edge of the box from the position */
	public final int getHeight() {
		return bottom;
	}

	public final int getOffsetX() {
		return left;
	}

	public final int getOffsetY() {
		return top;
	}

	public final int getTop() {
		return top;
	}

	/** Bottom of the current frame */
	public final int getBottom() {
		if (frames == null)
			return bottom;
		return top + toUnsigned(GMIDlet.frameTable[frames[8 + (framePos << 1)] * 5 + 3]);
	}

	public boolean checkTouch(int x, int y) {
		return x >= posX + left && x < posX + right && y >= posY + top && y < posY + bottom;
	}

	/** Map contact: a corner of the other's box lies in this one */
	public final boolean touches(Sprite other) {
		int x0 = other.posX + other.left;
		int y0 = other.posY + other.top;
		int x1 = other.posX + other.right - 1;
		int y1 = other.posY + other.bottom - 1;
		return checkTouch(x0, y0) || checkTouch(x1, y0) || checkTouch(x0, y1) || checkTouch(x1, y1);
	}

	/** Battle contact of two boxes, positions in 8.8 fixed point */
	public final boolean overlaps(Sprite other) {
		int dx = (other.posX - posX) >> 8;
		int dy = (other.posY - posY) >> 8;
		return dx < right - other.left && -dx < other.right - left
				&& dy < bottom - other.top && -dy < other.bottom - top;
	}
}
