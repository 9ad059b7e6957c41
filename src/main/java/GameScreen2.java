/*
 * Runs one play session of a battle game on a MIDP canvas. The owner screen calls init once for
 * the screen metrics, then constructs the object and calls start, which loads a level resource and
 * the shared script table, resets the level and unlocks input after two frames. The owner then
 * calls update in a loop. It advances a byte-valued state machine at about one frame per 70 ms:
 * states 0 to 6 cover card choice, card animation, timing meter, battle, result setup, results and
 * the item screen, and the default state 7 is the walkable map. paint draws whichever state is
 * current, and key events become bit masks in keyState that movePlayer, handleInput and the
 * message box consume. Progress is kept as per-level byte blobs built by captureLevel and
 * restoreLevel, and saveGame writes them out with a save header.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Instance fields belong to the running session, while the many static fields are shared with
 * other classes and outlive it; scripts, for example, are loaded only once.
 */
public final class GameScreen2 {

	/** Size of a top's preview frame */
	public static int previewWidth;
	/**
	 * Both are derived in init from image 10: the width is one sixth of the strip's width and the
	 * height is the full image height.
	 */
	public static int previewHeight;

	/** Height of the list scroll arrows */
	private static int arrowHeight;

	/** Line height of the dialog font */
	private static int lineHeight;

	/** Colors of the battle arena rings, outermost first */
	private static final int[] ringColors = {16777215, 9807062, 8820944, 7571657, 6387906, 5204410};

	/** Inset between consecutive arena rings */
	private static final int[] ringSteps = {3, 11, 53, 12, 58, 0};

	/** Arena ring sizes */
	public static int ringInnerSize;
	/**
	 * Set in init: the outer size is screenWidth minus 5, and the inner size also subtracts the
	 * first two ring insets, so on a 176 pixel screen they are 171 and 157.
	 */
	public static int ringOuterSize;

	/** Set to true to signal end of loop */
	private boolean quitRequested = false;

	/** Set once the level's opening frames have run */
	public boolean levelStarted;

	/** Set to true when the timer is active during gameplay */
	private boolean timerActive;

	/** Total time spent playing */
	private long playTime;

	/** Last time the timer was advanced */
	public long lastTimerUpdate;

	/** Owner canvas */
	private GameScreen owner;

	/** Set while the game is paused */
	private boolean paused;

	/** Set while scripts block player input */
	public static boolean inputLocked;

	/** Current clock value */
	public static int clock;

	/** Current frame number (increases every game loop iteration) */
	public static int frameCount;

	/** Frame until which stat messages are held back */
	public static int messageTime;

	/** Offsets centring a map that is smaller than the screen */
	public static int offsetX;
	/**
	 * Each is half the spare width or height, or zero when the map fills that dimension; a nonzero
	 * offset also stops the camera following the player on that axis.
	 */
	public static int offsetY;

	/** Display width and height */
	public static int screenWidth;
	/**
	 * Set by init and read by the field initialisers of new instances, so init must run before the
	 * constructor.
	 */
	public static int screenHeight;

	/** Current state of key presses */
	private int keyState;

	/** Last key pressed */
	private int lastKey;

	/** Time the level was started */
	public long startTime;

	/** Time the game was paused */
	public long pauseTime;

	/** Used to wait for the terminate or destroy functions */
	private static boolean running;
	/**
	 * running is true from start until dispose, and start polls it every 100 ms so that a new
	 * session waits for the old one; destroyRequested is set by stop and makes dispose drop the
	 * player as well.
	 */
	private static boolean destroyRequested;

	/** Camera look-ahead in front of the player */
	private int lookAheadX = screenWidth / 4;
	/**
	 * Computed from the static screen size when the object is created, e.g. 44 and -44 on a 176 by
	 * 176 screen; the map camera adds lookAheadX in the facing direction, while lookAheadY only
	 * shifts the camera's first placement.
	 */
	private int lookAheadY = -screenHeight / 4;

	/** Camera scroll speed */
	private static int scrollSpeed = 6;

	/** Set to true if the camera should follow the player */
	private boolean followPlayer = true;

	/** Target camera position */
	private int targetX;
	/**
	 * World position the camera eases toward; scripts can set it directly, and it is copied to
	 * returnTargetX and returnTargetY before a battle.
	 */
	private int targetY;

	/** Actual camera position */
	private int cameraX;
	/**
	 * Centre of the view in world pixels; paint and map.scrollTo subtract half the screen from it
	 * to get the top-left corner.
	 */
	private int cameraY;

	/** Camera scroll boundaries */
	private int minCameraX;
	/**
	 * Clamp range for the camera centre, half a screen in from each map edge; a battle replaces it
	 * with arena limits and endBattle puts the map limits back.
	 */
	private int minCameraY;
	private int maxCameraX;
	private int maxCameraY;

	/** Countdown after a level reset */
	private int startDelay;

	/** Extra height cleared below the playfield */
	private static int extraHeight;

	/** Banner sprite shown before a battle */
	private static int bannerSprite;

	/** Current level tile map */
	public static TileMap map;

	/** Player sprite */
	public static Unit player;

	/** Enemy sprites */
	public Unit[] sprites;

	/** Card selection animation */
	public static Sprite cardSprite;

	/** Effect shown where the tops hit */
	public static Sprite hitEffect;

	/** Static sprites of the level */
	private Sprite[] staticSprites;

	/**
	 * Number of entries in movingActors, which is also half the length of movingEffects.
	 */
	private int movingCount;

	/**
	 * Map actors that apply an effect to the player on contact; they are updated only in the map
	 * state.
	 */
	public Sprite[] movingActors;

	/** Effect id and value for each moving actor */
	private byte[] movingEffects;

	/**
	 * Length of sprites; the loops over enemies use this count rather than the array length.
	 */
	public int spriteCount;

	/** Game state */
	public static byte state;

	/** Selected entry of the item menu */
	public static byte selectedItem;

	/** Banners left before a battle starts */
	private static byte countdown;

	/**
	 * Horizontal position of the countdown banner; it moves 5 pixels left per frame and is reset
	 * to screenWidth once it is fully off screen.
	 */
	private static int bannerX;

	/** Position of the timing meter marker */
	private static int meterX;

	/** Hint text shown over the timing meter */
	private static int hintId;

	/**
	 * Wrapped lines of the current hint. paint builds them lazily, and they are set to null
	 * whenever hintId changes so that they are rebuilt.
	 */
	private String[] hintLines;

	/**
	 * True from the first fire press in the meter state until the marker gets back to its start.
	 */
	private static boolean meterRunning;

	/** Set when the player won the last battle */
	public static boolean playerWon;

	/** Card awarded for a win */
	private static short rewardId;

	/** Start a battle once the current message is dismissed */
	public static boolean battleAfterMessage;

	/** Timing meter dimensions */
	private static int meterLeftWidth;
	private static int meterMidWidth;
	private static int meterMidHeight;
	private static int meterRightWidth;
	private static int meterRightHeight;
	/**
	 * meterLength is the width left for the middle pieces after the left, right and marker
	 * sprites; paint tiles the middle sprite across it in steps of meterMidWidth.
	 */
	private static int meterLength;

	/** Position where the meter was stopped, -1 if not yet */
	private static int meterStop;

	/**
	 * False while the marker moves left toward the middle and true while it moves back; a stop
	 * press counts only in the returning phase.
	 */
	private static boolean meterReturning;

	/**
	 * Session that writeSave asks for its per-level data; start sets it and dispose clears it.
	 */
	public static GameScreen2 activeScreen;

	/** First message line shown */
	private int listOffset;

	/** Message lines shown */
	public String[] messageLines;

	/**
	 * Cached pixel height of the message panel, where -1 means recompute on the next paint;
	 * showMessage and each scroll step reset it.
	 */
	private int listHeight = -1;

	/** Size of the opening message panel */
	public static int panelSize = 0;

	/** The unit being challenged */
	public static Unit opponent;

	/** Unit whose icon is shown with the message */
	public Unit speaker;

	/**
	 * Frames without key input on the map, which drive the idle animation in update.
	 */
	public int idleCounter;

	/**
	 * Save slot whose data resetLevel loads, or -1 for none; readSave sets it, and because
	 * loadState calls readSave with -1, a slot is applied only once.
	 */
	public static int saveSlot = -1;

	/** Player position to return to after a battle */
	public static int returnX = -1;
	/**
	 * When returnX is 0 or more, resetLevel moves the player there and clears both to -1; a battle
	 * stores the camera centre here, and endBattle restores the camera from these fields.
	 */
	public static int returnY = -1;
	private static int returnTargetX;
	private static int returnTargetY;

	/**
	 * Index of the tileset for the current level; start uses image 14 plus this value.
	 */
	private static byte tileSet;

	/** Saved state data for each level */
	private byte[][] levelStates;

	/** Changed tiles, stored as x, y, value triples */
	private static short[] tileChanges = new short[21];
	/**
	 * Number of shorts used in tileChanges, which is three per changed tile.
	 */
	private static short tileChangeCount;

	/** Ids of items picked up */
	private static byte[] collected = new byte[21];
	/**
	 * Number of ids used in collected.
	 */
	private static short collectedCount;

	/** Ids of levels that can't be entered yet */
	public static byte[] lockedLevels;

	/**
	 * Length of the flags array that loadPlayer allocates.
	 */
	public static byte flagCount;

	/**
	 * Per-game flag bytes that scripts set and test with bit masks; they are saved after
	 * lockedLevels in the save header.
	 */
	private static byte[] flags;

	/** Time the current key was pressed */
	private static long keyDownTime;

	/**
	 * Index of the tutorial page; the text shown is menu text 28 plus this value, and some steps
	 * add timers or an arrow.
	 */
	public static int tutorialStep;
	/**
	 * Frame number at which a timed tutorial page moves on.
	 */
	public static int tutorialTimer;
	/**
	 * Directional inputs counted at steps 4 and 9 until the extra page appears.
	 */
	public static int tutorialMoves;
	public static boolean tutorial;
	/**
	 * Set while the extra page, menu text 38, replaces the normal page for the step.
	 */
	public static boolean tutorialExtra;
	/**
	 * Wrapped text of the current tutorial page; null tells drawTutorial to rebuild the page and
	 * show it again.
	 */
	public String[] tutorialLines;
	private Sprite tutorialArrow;

	/** Set while a tutorial message waits to be read */
	private boolean tutorialWaiting;

	/** Key sequence of the special move */
	private static final int[] comboKeys = {2, 1, 16};

	/** Flash colors for each card color */
	private static final int[] flashColors = {141273, 14221826, 13095422, 4839682, 11600601, 8553090};

	/**
	 * Previous key seen by the combo check, so that a held or repeated key counts only once.
	 */
	private static int lastComboKey;

	/** Current combo key index */
	private int comboIndex;

	/**
	 * Frame number before which a targeted dash with mask 32 is refused.
	 */
	private int attackDelay;

	/** Fighter positions saved before a fight step */
	public static int savedPlayerX;
	/**
	 * Fixed point positions of both fighters taken before each battle step; they are restored when
	 * fight reports a collision.
	 */
	public static int savedPlayerY;
	public static int savedOpponentX;
	public static int savedOpponentY;

	/** Slide-in offset of the result texts */
	public static int slideOffset;

	/** Scripts; entries 0 to 2 hold offset, delay and loop count */
	public static short[][] scripts;

	/**
	 * Optional data object passed to startScript, one slot per script.
	 */
	public static Object[] scriptData;

	/** Set while a message is controlled by a script */
	private boolean scriptMessage = false;

	/** Script ids to execute on events */
	private int introScript = 0;
	/**
	 * These defaults are replaced by loadStage, which sets all four to -1 and then reads only
	 * introScript and levelExitScript from the level data.
	 */
	private int endScript = 1;
	private int leaveScript = 2;
	private int levelExitScript;

	/**
	 * Caches the screen size and the image, sprite and font metrics; it must run before any
	 * instance is made, because the look-ahead fields read screenWidth and screenHeight at
	 * construction.
	 */
	public static final void init(int width, int height, int reserved) {
		// The arrow image holds three frames stacked vertically, so one arrow is a third of the
		// image height.
		arrowHeight = GMIDlet.getImageHeight(5) / 3;
		lineHeight = GMIDlet.getFontHeight(4);
		screenWidth = width;
		screenHeight = height;
		previewWidth = GMIDlet.getImageWidth(10) / 6;
		previewHeight = GMIDlet.getImageHeight(10);
		ringOuterSize = screenWidth - 5;
		ringInnerSize = ringOuterSize - ringSteps[0] - ringSteps[1];

		// The tile map's off-screen buffer is sized here once for the whole screen.
		TileMap.createBuffer(screenWidth, screenHeight);

		meterLeftWidth = GMIDlet.getSpriteWidth(0);
		meterMidWidth = GMIDlet.getSpriteWidth(1);
		meterMidHeight = GMIDlet.getSpriteHeight(1);
		meterRightWidth = GMIDlet.getSpriteWidth(2);
		meterRightHeight = GMIDlet.getSpriteHeight(2);
		meterLength = screenWidth - meterLeftWidth - meterRightWidth - GMIDlet.getSpriteWidth(3);
	}

	/**
	 * Keeps the owner canvas, which supplies background painting, repaints, lists and save data.
	 */
	public GameScreen2(GameScreen owner) {
		this.owner = owner;
	}

	/** Reset a game level to its starting state */
	public final void resetLevel() {
		// Puts everything back to the level's start before applying saved or returned state. The
		// order is actors first, then an optional save slot, then a return position, then camera,
		// enemies and scripts, and last the per-level blob unless start mode is on.
		player.reset();
		// Counts down in the map loop while the player is active.
		startDelay = 15;
		for (int i = staticSprites.length - 1; i >= 0; i--) {
			staticSprites[i].reset();
			staticSprites[i].clearMotion();
			staticSprites[i].setAnimation(0, false);
		}
		for (int i = movingCount - 1; i >= 0; i--) {
			movingActors[i].reset();
			movingActors[i].clearMotion();
			// Each moving actor restarts on the animation numbered by its effect id, the even
			// entry of its effect pair.
			movingActors[i].setAnimation(movingEffects[i << 1], false);
		}
		player.clearMotion();
		player.pendingDx = 0;
		player.pendingDy = 0;
		player.nextDir = 1;
		// State 7 is the map.
		state = 7;
		player.setAnimation(0, false);
		// In start mode the player is placed at a fixed start point.
		if (GameScreen.startMode) {
			player.posX = 80;
			player.posY = 176;
		}
		// Reading a save through loadState resets saveSlot to -1, so the slot is applied only on
		// this reset; a read error ends the load at that point without any report.
		if (saveSlot >= 0) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(owner.saveData[saveSlot]));
			try {
				loadState(in);
				in.close();
			} catch (Exception ex) {
			}
		}
		// A return point from a level change or a battle overrides the saved position once and is
		// then cleared.
		if (returnX >= 0) {
			player.posX = returnX;
			player.posY = returnY;
			returnY = -1;
			returnX = -1;
		}
		// The camera starts near the player, and update eases it on toward its target.
		cameraX = player.posX + lookAheadX - 20;
		cameraY = player.posY + lookAheadY - 20;
		// The session stays paused, so nothing runs until resume is called, as start does right
		// after this method.
		paused = true;
		attackDelay = 0;
		for (int i = 0; i < spriteCount; i++) {
			sprites[i].reset();
			sprites[i].clearMotion();
			sprites[i].setAnimation(0, false);
		}
		// Zeroing the offset, delay and loop count stops every script until startScript sets its
		// offset to 4 again.
		for (int i = 0; i < scripts.length; i++) {
			short[] script = scripts[i];
			script[0] = 0;
			script[1] = 0;
			script[2] = 0;
		}
		// Start mode shows only enemy 1 and skips the per-level state.
		if (GameScreen.startMode) {
			sprites[0].active = false;
			sprites[1].active = true;
			return;
		}
		restoreLevel();
	}

	/** Exit the game */
	public final void exit() {
		// stop makes update return true from now on, and then control goes back to the menu.
		stop();
		owner.returnToMenu();
	}

	/** Resume a paused game */
	public final void resume() {
		// Keys held across the pause are forgotten.
		keyState = 0;
		paused = false;
		// Paused time is credited to startTime only when no message is open, because an open
		// message keeps its pause until it is dismissed. Example: paused at clock 5000 and resumed
		// at 8000 moves startTime 3000 later.
		if (pauseTime > 0L && messageLines == null) {
			startTime += clock - pauseTime;
			pauseTime = 0L;
		}
	}

	/** Pause a running game */
	public final void pause() {
		keyState = 0;
		paused = true;
		// Only the first pause time is kept, so nested pauses from messages and menus are measured
		// from the earliest one.
		if (pauseTime == 0L) {
			pauseTime = clock;
		}
	}

	/** Record a key pressed */
	public final void keyPressed(int key) {
		// Keys count only when the game is not paused and either input is unlocked or a message is
		// open, so a message can still be dismissed during a scripted scene; the press time feeds
		// movePlayer's hold speed-up.
		if (!paused && (!inputLocked || messageLines != null)) {
			lastKey = toKeyMask(key);
			keyState |= lastKey;
			keyDownTime = System.currentTimeMillis();
		}
	}

	/** Record a key released */
	public final void keyReleased(int key) {
		// A release clears that key's bit and the hold timer, so the speed-up needs a continuous
		// hold.
		if (!paused && (!inputLocked || messageLines != null)) {
			int mask = toKeyMask(key);
			keyState &= ~mask;
			keyDownTime = 0L;
		}
	}

	/** Convert a key press to a mask value */
	public final int toKeyMask(int key) {
		// A message box only reacts to scrolling and dismissing
		if (messageLines != null && !scriptMessage) {
			// The masks here mean scroll back (2), scroll forward (1) and dismiss (4), matching
			// the tests in update's message branch.
			if (key == GMIDlet.keyCodes[7] || key == Canvas.KEY_NUM2)
				return 2;
			if (key == GMIDlet.keyCodes[8] || key == Canvas.KEY_NUM8)
				return 1;
			if (key == GMIDlet.keyCodes[12] || key == GMIDlet.keyCodes[3]
					|| key == GMIDlet.keyCodes[4] || key == Canvas.KEY_NUM5)
				return 4;
			return 0;
		}
		// Outside messages, masks 1 and 2 move right and left, 4 and 8 move up and down, and 16 is
		// fire; movePlayer and handleInput read them from lastKey.
		if (key == GMIDlet.keyCodes[9])
			return 2;
		if (key == GMIDlet.keyCodes[10])
			return 1;
		if (key == GMIDlet.keyCodes[7])
			return 4;
		if (key == GMIDlet.keyCodes[8])
			return 8;
		if (key == GMIDlet.keyCodes[3])
			return 16;
		// This key code gets mask 1024 only when at least one of the two compared key codes
		// differs from code 11; otherwise it gets a mask only if it equals a number key.
		if (key == GMIDlet.keyCodes[12]
				&& (GMIDlet.keyCodes[1] != GMIDlet.keyCodes[11] || GMIDlet.keyCodes[0] != GMIDlet.keyCodes[11]))
			return 1024;
		// Number keys 2, 4, 6, 8 and 5 mirror the directions and fire; keys 1, 3, 7 and 9 give
		// masks 64 to 512, used as battle inputs, and key 0 gives 32, the status and attack key.
		switch (key) {
			case Canvas.KEY_NUM0:
				return 32;
			case Canvas.KEY_NUM1:
				return 64;
			case Canvas.KEY_NUM2:
				return 4;
			case Canvas.KEY_NUM3:
				return 128;
			case Canvas.KEY_NUM4:
				return 2;
			case Canvas.KEY_NUM5:
				return 16;
			case Canvas.KEY_NUM6:
				return 1;
			case Canvas.KEY_NUM7:
				return 256;
			case Canvas.KEY_NUM8:
				return 8;
			case Canvas.KEY_NUM9:
				return 512;
			default:
				return 0;
		}
	}

	/** Draw a panel that grows with every call */
	public static final void drawPanel(int x, int y, int w, int h) {
		// panelSize is static and grows by 20 on every call, so the panel opens as a centred
		// square over several frames; showMessage resets it to 0. Example: in a 156 by 60 box,
		// call 1 draws 20 by 20, call 3 draws 60 by 60, and from call 8 on the full 156 by 60.
		panelSize += 20;
		int panelHeight = panelSize;
		int panelWidth = panelSize;
		if (panelHeight > h)
			panelHeight = h;
		if (panelWidth > w)
			panelWidth = w;
		int px = x + ((w - panelWidth) >> 1);
		int py = y + ((h - panelHeight) >> 1);
		// Half the corner image width sets how far the straight edges stop short of each corner.
		int offset = GMIDlet.getImageWidth(12) / 2;
		GMIDlet.graphics.setColor(0xffffff);
		// The two overlapping rectangles leave the four corner squares unfilled, to be covered by
		// the corner frames.
		GMIDlet.graphics.fillRect(px + offset, py, panelWidth - (offset << 1),
				panelHeight);
		GMIDlet.graphics.fillRect(px, py + offset, panelWidth, panelHeight
				- (offset << 1));
		GMIDlet.graphics.setColor(0);
		GMIDlet.graphics.drawLine(px + offset, py, px + panelWidth - offset, py);
		GMIDlet.graphics.drawLine(px + offset, py + panelHeight, px
				+ panelWidth - offset, py + panelHeight);
		GMIDlet.graphics.drawLine(px, py + offset, px, py + panelHeight - offset);
		GMIDlet.graphics.drawLine(px + panelWidth, py + offset - 2, px
				+ panelWidth, py + panelHeight - offset + 2);
		// A second line is drawn one pixel inside each edge.
		GMIDlet.graphics.setColor(0xa09b92);
		GMIDlet.graphics.drawLine(px + offset, py + 1, px + panelWidth - offset,
				py + 1);
		GMIDlet.graphics.drawLine(px + offset, py + panelHeight - 1, px
				+ panelWidth - offset, py + panelHeight - 1);
		GMIDlet.graphics.drawLine(px + 1, py + offset, px + 1, py + panelHeight
				- offset);
		GMIDlet.graphics.drawLine(px + panelWidth - 1, py + offset, px
				+ panelWidth - 1, py + panelHeight - offset);

		// Corners
		GMIDlet.drawFrame(12, px, py, 2, 2, 0, 0);
		// Image 12 is drawn as a 2 by 2 grid of frames, and the last two arguments pick the column
		// and row for each corner.
		GMIDlet.drawFrame(12, px + panelWidth - offset, py, 2, 2, 1, 0);
		GMIDlet.drawFrame(12, px, py + panelHeight - offset, 2, 2, 0, 1);
		GMIDlet.drawFrame(12, px + panelWidth - offset, py + panelHeight
				- offset, 2, 2, 1, 1);
	}

	/** Show the player summary */
	private final void showSummary() {
		// Pauses the map and hands a list menu to the owner, which becomes its listener. The menu
		// shows experience in its title, two text rows and the buy and sell entries, with the
		// leave entry as its back action.
		pause();
		// A fresh copy of the icon sprite is put in the shared scratch slot for the menu to draw.
		UiNode.scratchSprite = new Sprite(Sprite.sprites[GameScreen.iconSprite]);
		UiNode.scratchSprite.reset();
		UiNode.scratchSprite.active = true;

		ListMenu summary = new ListMenu(screenWidth - 10, screenHeight, -1, -1);
		summary.flags = ListMenu.FLAG_SELECTABLE_ENDS;
		summary.itemAnchor = Graphics.TOP | Graphics.HCENTER;
		summary.marginX = summary.width >> 1;
		ListMenu.title = "Tyson " + player.experience;

		summary.appendItem(2, GameScreen.dialogStrings[21]);
		summary.appendItem(2, "");
		summary.addItem(owner.buyListItem);
		summary.addItem(owner.sellListItem);

		summary.backItem = owner.leaveShopItem;
		summary.refreshSelection();
		summary.listener = owner;
		owner.state = 2;
		owner.showList(summary);

		// Phase 3 makes update skip map movement, which runs only in phase 5.
		GameScreen.phase = 3;
	}

	/** Handle redrawing the screen */
	public final void paint() {
		// Nothing is drawn while paused.
		if (paused)
			return;
		// Top-left world corner of the view; drawing subtracts it to turn world coordinates into
		// screen coordinates.
		int sx = cameraX - (screenWidth >> 1);
		int sy = cameraY - (screenHeight >> 1);

		try {
			switch (state) {
				// Card selection: paintBackground returns the top of the card area, the player's
				// card is drawn there and the prompt is placed above it.
				case 0: {
					int top = owner.paintBackground(true);
					player.drawCard(top);
					GMIDlet.drawString(3, GameScreen.dialogStrings[23], screenWidth >> 1, top - GMIDlet.getFontHeight(3), Graphics.BOTTOM | Graphics.HCENTER);
					// The leave hint is hidden for one specific opponent, matching handleInput,
					// which ignores the leave key against that same opponent.
					if (!opponent.name.equals("Daichi")) {
						// Whether key code 1 equals code 11 decides if the hint sits at the bottom
						// left or the bottom right.
						if (GMIDlet.keyCodes[1] == GMIDlet.keyCodes[11])
							GMIDlet.drawString(3, GameScreen.strings[14], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
						else
							GMIDlet.drawString(3, GameScreen.strings[14], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
					}

					// Draw tutorial text
					if (tutorial)
						drawTutorial(screenWidth - 6, Graphics.TOP | Graphics.HCENTER);
					break;
				}

				// Card animation state draws only the card sprite, centred on screen.
				case 1:
					owner.paintBackground(false);

					cardSprite.draw(screenWidth >> 1, screenHeight >> 1);

					if (tutorial)
						drawTutorial(screenWidth - 6, Graphics.TOP | Graphics.HCENTER);
					break;

				// Timing meter state: the banner scrolls across the top, the meter is built from a
				// left piece, tiled middle pieces and a right piece, and the marker sprite is
				// drawn last.
				case 2: {
					GMIDlet.drawSprite(bannerSprite, bannerX, owner.paintBackground(true));
					int spriteHeight = GMIDlet.getSpriteHeight(0);
					int baseY = screenHeight - spriteHeight;
					int left = screenWidth - meterX;

					// Draw timing meter
					GMIDlet.drawSprite(0, left - meterLeftWidth, baseY - spriteHeight);
					int x;
					for (x = 0; x < meterLength; x += meterMidWidth)
						GMIDlet.drawSprite(1, left + x, baseY - meterMidHeight);
					GMIDlet.drawSprite(2, left + x, baseY - meterRightHeight);

					// Once the meter is stopped, the number shown is (meterLength - meterStop) *
					// 100 / meterLength, the same value update later gives the player as speed;
					// e.g. length 120 and stop 30 shows 75. The red bar spans from the stop point
					// to the marker.
					if (meterStop >= 0) {
						GMIDlet.drawString(3, Integer.toString((meterLength - meterStop)
								* 100 / meterLength), screenWidth >> 1, screenHeight
								- GMIDlet.getFontHeight(3), Graphics.TOP | Graphics.HCENTER);
						GMIDlet.graphics.setColor(255, 0, 0);
						GMIDlet.graphics.fillRect(left + meterStop, baseY - 6, meterX
								- (left + meterStop), 3);
					}

					// Blinking hint
					if (hintId > 0 && frameCount % 4 != 0) {
						// The hint is hidden on every fourth frame so it blinks, and its text is
						// wrapped only once per hint.
						if (hintLines == null)
							hintLines = ListMenu.wrapText(GameScreen.dialogStrings[hintId], screenWidth, 3);
						int lines = hintLines.length;
						// Hint lines stack upward from just above the marker.
						int lineY = baseY - GMIDlet.getSpriteHeight(3) - lines * lineHeight;
						for (int i = 0; i < lines; i++) {
							GMIDlet.drawString(3, hintLines[i], screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
							lineY += lineHeight + 2;
						}
					}
					GMIDlet.drawSprite(3, meterX, baseY - GMIDlet.getSpriteHeight(3));

					if (tutorial)
						drawTutorial(screenWidth - 6, Graphics.TOP | Graphics.HCENTER);
					break;
				}

				// The battle and result states share the arena drawing; state 3 stops after the
				// stats, while states 4 and 5 go on to the result text.
				case 3:
				case 4:
				case 5: {
					// Fighter sprites exist only from the end of the meter until endBattle;
					// without them the results are drawn over the plain background.
					if (player.sprite != null) {
						// Draw arena
						GMIDlet.graphics.setColor(0);
						GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
						int ringX = 5 - sx;
						int ringY = 5 - sy;
						// The arena is a disc of diameter 2 * screenWidth - 10 at world (5, 5), so
						// its centre is world (screenWidth, screenWidth), where image 13 is
						// centred. Each ring is inset by its step on every side; with screenWidth
						// 176 the sizes are 342, 336, 314 and so on.
						int size = (screenWidth << 1) - 10;
						for (int i = 0; i < 6; i++) {
							GMIDlet.graphics.setColor(ringColors[i]);
							GMIDlet.graphics.fillArc(ringX, ringY, size, size, 0, 360);
							int step = ringSteps[i];
							ringX += step;
							ringY += step;
							size -= step << 1;
						}
						GMIDlet.drawImageIndex(13, screenWidth - sx, screenWidth - sy, Graphics.HCENTER | Graphics.VCENTER);

						// Fighter positions are fixed point values
						int playerX = player.sprite.posX;
						int playerY = player.sprite.posY;
						// Positions are shifted to whole pixels only for the draw call and
						// restored right after, because the sprite draws from its own position;
						// leaving them shifted would lose the 8 fraction bits.
						player.sprite.posX >>= 8;
						player.sprite.posY >>= 8;
						player.sprite.draw(-sx, -sy);
						// The marker image is drawn only over the player, offset up and left from
						// its top by the marker height.
						int markerHeight = GMIDlet.getImageHeight(6);
						GMIDlet.drawImageIndex(6, player.sprite.posX - sx - markerHeight,
								player.sprite.posY - sy - player.sprite.getWidth() - (markerHeight << 1), Graphics.TOP | Graphics.LEFT);
						player.sprite.posX = playerX;
						player.sprite.posY = playerY;

						int opponentX = opponent.sprite.posX;
						int opponentY = opponent.sprite.posY;
						opponent.sprite.posX >>= 8;
						opponent.sprite.posY >>= 8;
						opponent.sprite.draw(-sx, -sy);
						opponent.sprite.posX = opponentX;
						opponent.sprite.posY = opponentY;

						hitEffect.draw(-sx, -sy);

						// Draw playfield flash
						if (player.inSpecialMove && frameCount % 4 == 0) {
							// On every fourth frame of a special move the whole screen flashes in
							// the colour for the selected card's colour index; the player's move
							// takes priority over the opponent's.
							GMIDlet.graphics.setColor(flashColors[player.slots[player.selectedSlot].colorMask]);
							GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
						} else if (opponent.inSpecialMove && frameCount % 4 == 0) {
							GMIDlet.graphics.setColor(flashColors[opponent.slots[opponent.selectedSlot].colorMask]);
							GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
						}

						// The battle state shows only the stats and the tutorial panel.
						if (state == 3) {
							player.drawStats();
							opponent.drawStats();

							if (tutorial)
								drawTutorial(screenWidth - 12, Graphics.BOTTOM | Graphics.LEFT);
							break;
						}
					} else {
						owner.paintBackground(false);
					}
					player.drawStats();
					opponent.drawStats();
					// Result text slides in by 25 pixels per frame from half a screen away: on a
					// 176 wide screen the offset goes 88, 63, 38, 13, then 0.
					if (slideOffset > 0) {
						slideOffset -= 25;
						if (slideOffset < 0)
							slideOffset = 0;
					}

					// Draw results
					int textY = (screenHeight >> 1) - lineHeight - GMIDlet.getFontHeight(0);
					// The winner's name slides in from the left and the result string from the
					// right.
					GMIDlet.drawString(0, (playerWon ? player : opponent).name, (screenWidth >> 1)
							- slideOffset, textY, Graphics.TOP | Graphics.HCENTER);
					textY += GMIDlet.getFontHeight(0);
					GMIDlet.drawString(3, GameScreen.strings[30], (screenWidth >> 1)
							+ slideOffset, textY, Graphics.TOP | Graphics.HCENTER);
					// Against an opponent that plays for keeps, a second pair of lines names the
					// loser with another text.
					if (opponent.playsForKeeps) {
						textY += lineHeight;
						GMIDlet.drawString(0, (!playerWon ? player : opponent).name, (screenWidth >> 1)
								- slideOffset, textY, Graphics.TOP | Graphics.HCENTER);
						textY += GMIDlet.getFontHeight(0);
						GMIDlet.drawString(3, GameScreen.dialogStrings[8], (screenWidth >> 1)
								+ slideOffset, textY, Graphics.TOP | Graphics.HCENTER);
					}
					GMIDlet.drawString(3, GameScreen.dialogStrings[23], screenWidth >> 1, screenHeight
							- (screenHeight >> 2), Graphics.TOP | Graphics.HCENTER);
					break;
				}

				// Item screen: the status with the highlighted item, plus the back hint in a
				// corner chosen as in state 0.
				case 6:
					owner.paintBackground(false);
					player.drawStatus(selectedItem);
					if (GMIDlet.keyCodes[1] == GMIDlet.keyCodes[11]) {
						GMIDlet.drawString(3, GameScreen.strings[14], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
						break;
					}
					GMIDlet.drawString(3, GameScreen.strings[14], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
					break;

				default: {
					// Clear canvas
					if (offsetX > 0 || offsetY > 0) {
						// A black fill covers the border around a map that is smaller than the
						// screen.
						GMIDlet.graphics.setColor(0);
						GMIDlet.graphics.fillRect(0, 0,
								screenWidth + (offsetX << 1), screenHeight + extraHeight + (offsetY << 1));
					}

					// The translation is set to the centring offset absolutely, whatever the
					// current translation is.
					GMIDlet.graphics.translate(offsetX - GMIDlet.graphics.getTranslateX(),
							offsetY - GMIDlet.graphics.getTranslateY());

					map.paint(sx, sy);

					// The clip limits sprites to the screen-sized view in translated coordinates.
					GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);

					// Static sprites are painted in two passes, with true before and false after,
					// and these passes bracket the moving actors, the enemies and the player.
					Sprite.paintAll(staticSprites, -sx, -sy, true);

					Sprite.paintAll(movingActors, -sx, -sy, false);

					// Draw enemies
					for (int i = spriteCount - 1; i >= 0; i--) {
						Unit next = sprites[i];
						if (next != null && next.active)
							next.draw(-sx, -sy);
					}

					player.draw(-sx, -sy);

					Sprite.paintAll(staticSprites, -sx, -sy, false);

					// Translation and clip are reset so that the stats and the message are placed
					// in screen coordinates.
					if (offsetX > 0 || offsetY > 0) {
						GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(),
								-GMIDlet.graphics.getTranslateY());
						GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
					}

					player.drawStats();
					if (opponent != null)
						opponent.drawStats();

					// Draw message
					if (messageLines != null) {
						// Up to four lines from listOffset are shown; the panel height is cached
						// in listHeight and includes room for the arrows whenever scrolling is
						// possible.
						GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(),
								-GMIDlet.graphics.getTranslateY());

						int drawItems = Math.min(messageLines.length - listOffset, 4);
						if (listHeight < 0) {
							listHeight = (lineHeight + 2) * drawItems + 4;
							if (listOffset > 0 || listOffset < messageLines.length - 4)
								listHeight += arrowHeight;
						}
						// The panel sits at the bottom of the screen, raised by the opponent's
						// icon and name height when the opponent has an icon.
						int panelY = screenHeight
								- (listHeight + 4 + (opponent != null && opponent.iconIndex != -1
										? GMIDlet.getSpriteHeight(opponent.iconIndex) + GMIDlet.getFontHeight(1)
										: 0));
						int itemY = 2 + (panelY + 2);
						int pad = GMIDlet.getImageWidth(12) / 2;

						// The speaker's icon, or its name when it has no icon, appears only once
						// the panel has opened to screenWidth - 20.
						if (speaker != null && panelSize >= screenWidth - 20) {
							if (speaker.iconIndex != -1) {
								int iconHeight = GMIDlet.getSpriteHeight(speaker.iconIndex) - 1;
								GMIDlet.drawSprite(speaker.iconIndex, 10 + pad, panelY - iconHeight);
							} else {
								GMIDlet.drawString(1, speaker.name, 10 + pad, panelY + 1, Graphics.BOTTOM | Graphics.LEFT);
							}
						}

						drawPanel(10, panelY, screenWidth - 20, listHeight);

						GMIDlet.graphics.setClip(0, panelY, screenWidth, screenHeight - panelY);

						// Text and arrows wait until the growing panel reaches full width.
						if (panelSize >= screenWidth - 20) {
							for (int i = listOffset; i < listOffset + drawItems; i++) {
								GMIDlet.drawString(4, messageLines[i], 20, itemY, Graphics.TOP | Graphics.LEFT);
								itemY += lineHeight + 2;
							}

							int cx = screenWidth >> 1;

							// Draw arrows
							int arrowWidth = GMIDlet.getImageWidth(5);
							int arrowY = panelY + listHeight - 2 - arrowHeight;
							// Frame 0 of image 5 marks earlier lines and frame 1 marks later
							// lines; when both show they sit side by side at the centre, and a
							// single one is centred.
							if (listOffset > 0) {
								GMIDlet.drawFrame(5, cx + (listOffset < messageLines.length - 4 ? -arrowWidth
										: -(arrowWidth >> 1)), arrowY, 1, 3, 0, 0);
							}
							if (listOffset < messageLines.length - 4) {
								GMIDlet.drawFrame(5, cx + (listOffset > 0 ? 0 : -(arrowWidth >> 1)), arrowY,
										1, 3, 0, 1);
							}
							// Frame 2 at the right shows that the player can dismiss the message;
							// script-controlled messages leave it out.
							if (!scriptMessage)
								GMIDlet.drawFrame(5, screenWidth - 10 - arrowWidth - 3, arrowY, 1, 3, 0, 2);
						}
					}
					break;
				}
			}

			// Corner help marker: in start mode on level 2 it is string 35, otherwise image 6. It
			// is placed at the right edge when key codes 1 and 11 match and at the left edge
			// otherwise.
			int helpX = 0;
			if (GMIDlet.keyCodes[1] == GMIDlet.keyCodes[11]) {
				if (GameScreen.startMode && GameScreen.levelIndex == 2)
					helpX = screenWidth - GMIDlet.getStringWidth(3, GameScreen.strings[35]);
				else
					helpX = screenWidth - GMIDlet.getImageWidth(6);
			}
			if (GameScreen.startMode && GameScreen.levelIndex == 2)
				GMIDlet.drawString(3, GameScreen.strings[35], helpX, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			else
				GMIDlet.drawImageIndex(6, helpX, screenHeight - GMIDlet.getImageHeight(6), Graphics.TOP | Graphics.LEFT);

		} catch (Exception ex) {
			// Drawing errors are printed and the rest of the frame is skipped, so the loop keeps
			// running.
			System.out.println("ERROR: Game.paint " + ex);
			ex.printStackTrace();
		}
	}

	/** Load tile map and other data from a stream */
	private final void loadStage(DataInputStream in) throws IOException {
		// Reads a level resource in a fixed order: tile map, script id table, static sprites,
		// enemies, one skipped short, then moving actors with their effect pairs. The stream must
		// follow this order exactly.
		map = new TileMap(screenWidth, screenHeight);
		map.load(in);
		map.setBounds(0, 0, 1, 1);

		offsetY = 0;
		offsetX = 0;
		targetY = 0;
		targetX = 0;

		// Centre maps smaller than the screen
		if (map.pixelWidth < screenWidth)
			offsetX = (screenWidth - map.pixelWidth) >> 1;
		if (map.pixelHeight < screenHeight)
			offsetY = (screenHeight - map.pixelHeight) >> 1;
		// Camera following is turned off only when the map is smaller on both axes; if just one
		// axis is smaller, that axis's nonzero offset still blocks following on it.
		if (map.pixelWidth < screenWidth && map.pixelHeight < screenHeight)
			followPlayer = false;
		else
			followPlayer = true;

		// The loading screen frame and the repaints keep the progress display up during the load.
		GameScreen.loadingScreen.setFrame(0, 19);
		owner.repaint();
		owner.serviceRepaints();

		// Read script ids from data file
		introScript = -1;
		levelExitScript = -1;
		leaveScript = -1;
		endScript = -1;
		// Each entry is a kind byte, followed by a script id byte for kinds 0 and 1; other kinds
		// carry no id byte and are passed over.
		int count = in.readShort();
		while (--count >= 0) {
			switch (in.readByte()) {
				case 0:
					introScript = in.readByte();
					break;
				case 1:
					levelExitScript = in.readByte();
					break;
				default:
					break;
			}
		}

		// Read static sprites
		count = in.readShort();
		staticSprites = new Sprite[count];
		for (int i = 0; i < count; i++) {
			Sprite sprite = new Sprite();
			sprite.load(in);
			staticSprites[i] = sprite;
		}
		owner.repaint();

		// Read enemy data
		spriteCount = in.readShort();
		sprites = new Unit[spriteCount];
		for (short i = 0; i < spriteCount; i++) {
			Unit newEnemy = new Unit();
			newEnemy.load(in);
			sprites[i] = newEnemy;
		}

		// A short between the enemies and the moving actors is read and ignored.
		in.readShort();

		// Read moving actor data
		movingCount = in.readShort();
		movingActors = new Sprite[movingCount];
		// Each actor has two bytes: the even index is the effect id and the odd index its value,
		// as applyEffect takes them.
		movingEffects = new byte[movingCount << 1];
		for (int i = 0; i < movingCount; i++) {
			movingEffects[i << 1] = in.readByte();
			movingEffects[(i << 1) + 1] = in.readByte();
			// A short before each actor's sprite data is read and ignored.
			in.readShort();
			Sprite sprite = new Sprite();
			sprite.load(in);
			movingActors[i] = sprite;
		}

		// Set camera boundaries
		minCameraX = screenWidth >> 1;
		minCameraY = screenHeight >> 1;
		maxCameraX = map.pixelWidth - (screenWidth >> 1);
		maxCameraY = map.pixelHeight - (screenHeight >> 1);
	}

	/** Load the current level and start playing */
	public final void start() {
		try {
			// Wait for the previous game to be released
			while (running)
				Thread.sleep(100L);

			// Becomes the session that the static helpers and writeSave address.
			activeScreen = this;
			running = true;
			destroyRequested = false;

			owner.serviceRepaints();

			try {
				// Load level tiles
				tileSet = GameScreen.tileSets[GameScreen.levelIndex];
				// Tileset images start at image index 14, and the row width in tiles comes from
				// the image width.
				TileMap.tilesetImage = GMIDlet.images[14 + tileSet];
				TileMap.tilesPerRow = TileMap.tilesetImage.getWidth() / TileMap.TILE_WIDTH;

				// The level resource is named after the level index, e.g. /3 for level 3.
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/"
						+ GameScreen.levelIndex));
				loadStage(in);
				in.close();
				// Scripts are static and are loaded once per run from /s: a count, then for each
				// script a byte length followed by its shorts. Each array gets three header slots
				// in front, so a 20 byte script becomes 13 shorts with its data starting at index
				// 3.
				if (scripts == null) {
					DataInputStream scriptIn = new DataInputStream(getClass().getResourceAsStream("/s"));
					scripts = new short[scriptIn.readShort()][];
					scriptData = new Object[scripts.length];
					for (int i = 0; i < scripts.length; i++) {
						short[] script = new short[scriptIn.readShort() / 2 + 3];
						for (int j = 3; j < script.length; j++)
							script[j] = scriptIn.readShort();
						scripts[i] = script;
					}
					scriptIn.close();
				}
				GameScreen.loadingScreen.setFrame(0, 19);
				owner.repaint();
				owner.serviceRepaints();
			} catch (Exception ex) {
			}
			// Any loading error is ignored, and the level is reset and resumed regardless.
			resetLevel();
			resume();
			owner.repaint();

			// Level time starts after loading, so the load time is not counted.
			startTime = System.currentTimeMillis();
			frameCount = 0;
			messageTime = 0;
			levelStarted = false;

			Thread.currentThread();

			// Input stays locked until update has run two frames.
			inputLocked = true;
		} catch (Exception ex) {
		}
	}

	/** Handle key presses and update gameplay objects */
	public final boolean update() {
		// Start the level once the first frames have been shown
		if (!levelStarted && frameCount > 1) {
			// The first two frames show the level; only then is the loading list removed, input
			// unlocked and the intro script started.
			levelStarted = true;
			inputLocked = false;

			owner.showList(null);
			owner.serviceRepaints();

			if (introScript >= 0)
				startScript(introScript, null);
		}

		// Frame start time, used to pace the loop and the play timer.
		long time = System.currentTimeMillis();

		frameCount++;
		if (!paused) {
			// While a message the player can dismiss is open, the game world is frozen: only the
			// message reacts, it is repainted, and the frame ends after a fixed 70 ms wait,
			// returning false.
			if (messageLines != null) {
				if (!scriptMessage) {
					boolean dismiss = false;

					// Keys act only once panelSize reaches twice the list height (with listHeight
					// 60, after six draws), so a key held when the message appeared is not taken
					// at once. Up moves back four lines, down moves forward four unless that would
					// pass the end, and fire dismisses.
					if (keyState != 0 && panelSize >= listHeight << 1) {
						if ((keyState & 2) != 0) {
							if ((listOffset -= 4) < 0)
								listOffset = 0;
						} else if ((keyState & 1) != 0) {
							if (listOffset + 4 < messageLines.length)
								listOffset += 4;
						} else if ((keyState & 4) != 0) {
							dismiss = true;
						}

						// Each handled key is consumed, and the height is recomputed for the new
						// page.
						listHeight = -1;
						keyState = 0;
					}

					if (dismiss) {
						messageLines = null;
						speaker = null;
						listOffset = 0;
						listHeight = -1;

						// Credits the time spent on the message back to the level clock.
						if (pauseTime > 0L) {
							startTime += clock - pauseTime;
							pauseTime = 0L;
						}

						// A battle follows the message only if battleAfterMessage was set after
						// showMessage, which clears it, and both sides can deploy; the game is
						// saved first and the camera stored for endBattle.
						if (battleAfterMessage && opponent != null
								&& opponent.canDeploy() && player.canDeploy()) {
							saveGame();

							state = 0;

							// Save position to return to after the battle
							returnX = cameraX;
							returnY = cameraY;
							returnTargetX = targetX;
							returnTargetY = targetY;
						}
					}

					owner.repaint();
					owner.serviceRepaints();

					synchronized (this) {
						try {
							wait(70L);
						} catch (Exception ex) {
						}
					}

					return false;
				}
				// A script-controlled message ignores keys and lets the world keep running.
				keyState = 0;
			}

			switch (state) {
				// In card selection and on the item screen, keys are handled only when pressed,
				// and handleInput clears them afterwards.
				case 0:
					if (keyState != 0)
						handleInput();
					break;

				case 1:
					cardSprite.update();
					if (keyState != 0)
						handleInput();
					break;

				case 2: {
					// Banner countdown: each time the banner leaves the left edge one count is
					// used, switching to banners 5 and 6 for the last two. Running out before the
					// meter finishes counts as a loss, except in the tutorial.
					bannerX -= 5;

					if (bannerX < -GMIDlet.getSpriteWidth(bannerSprite)) {
						if (--countdown <= 0) {
							if (!tutorial) {
								playerWon = false;
								state = 4;
							}
						} else if (countdown == 2) {
							bannerSprite = 5;
						} else if (countdown == 1) {
							bannerSprite = 6;
						}
						bannerX = screenWidth;
					}

					if (keyState != 0)
						handleInput();

					// The marker moves left 4 pixels per frame until it passes the meter's middle,
					// then moves right again until it reaches its start, where the meter stops and
					// the hint resets.
					if (meterRunning) {
						// Move meter marker to the middle and back
						if (!meterReturning && meterX > (meterLength >> 1) + meterLeftWidth) {
							meterX -= 4;
						} else if (meterReturning) {
							meterX += 4;
						} else {
							meterReturning = true;
							hintLines = null;
							hintId = 22;
						}

						if (meterX >= screenWidth - GMIDlet.getSpriteWidth(3)) {
							meterX = screenWidth - GMIDlet.getSpriteWidth(3);
							hintLines = null;
							hintId = 11;
							meterReturning = false;
							meterRunning = false;

							// Only a stopped meter starts the battle; otherwise the marker is back
							// at its start and the player can run the meter again.
							if (meterStop >= 0) {
								// Work out the speed of both fighters from the meter
								meterStop = meterLength - meterStop;
								int scaled = meterLength * 100;
								meterStop *= 100;
								int unit = scaled / 100;
								int playerSpeed = meterStop / unit;
								int start = (screenWidth >> 1) + (screenWidth >> 2);
								player.spawn(start, start, playerSpeed);
								meterStop = (scaled >> 1) + Math.abs(GameScreen.random.nextInt() % (scaled >> 1));
								int opponentUnit = scaled / 100;
								int opponentSpeed = meterStop / opponentUnit;
								opponent.spawn(start + (screenWidth >> 1), start + (screenWidth >> 1), opponentSpeed);

								// Start battle animation
								hitEffect = new Sprite(Sprite.sprites[GameScreen.effectSprite]);
								hitEffect.reset();

								// The fight uses a faster camera and arena-sized bounds; endBattle
								// puts back speed 6 and the map bounds.
								scrollSpeed = 10;
								state = 3;

								cameraX = (player.sprite.posX >> 8) + lookAheadX - 20;
								cameraY = (player.sprite.posY >> 8) + lookAheadY - 20;

								minCameraX = screenWidth >> 1;
								minCameraY = screenHeight >> 1;
								maxCameraX = (screenWidth << 1) - (screenWidth >> 1);
								maxCameraY = (screenWidth << 1) - (screenHeight >> 1);

								GMIDlet.playSound(2);

								if (tutorial) {
									tutorialStep++;
									tutorialLines = null;
								}
							}
						}
					}
					break;
				}

				case 3: {
					// These positions from before the step let a collision be undone.
					savedPlayerX = player.sprite.posX;
					savedPlayerY = player.sprite.posY;
					savedOpponentX = opponent.sprite.posX;
					savedOpponentY = opponent.sprite.posY;

					if (keyState != 0)
						handleInput();

					// In the tutorial, the fighters freeze while a tutorial page waits to be read.
					if (!tutorial || tutorial && !tutorialWaiting) {
						player.think();
						opponent.think();
					}

					// Revert position on collision
					if (player.fight(opponent)) {
						player.sprite.posX = savedPlayerX;
						player.sprite.posY = savedPlayerY;
						opponent.sprite.posX = savedOpponentX;
						opponent.sprite.posY = savedOpponentY;
					}

					hitEffect.update();

					// Check if player has lost
					if (player.slots[player.selectedSlot].health == 0) {
						// The checks run in order, so if both cards reach zero in the same step
						// the player counts as the winner.
						playerWon = false;
						state = 4;
					}
					// Check if enemy has lost
					if (opponent.slots[opponent.selectedSlot].health == 0) {
						playerWon = true;
						state = 4;
					}

					// The camera chases the player's pixel position at scrollSpeed per frame,
					// snaps when closer than one step, and is then clamped to the arena bounds.
					targetX = player.sprite.posX >> 8;
					int dx = targetX - cameraX;
					if (dx != 0) {
						if (Math.abs(dx) < scrollSpeed)
							cameraX = targetX;
						else if (dx > 0)
							cameraX += scrollSpeed;
						else
							cameraX -= scrollSpeed;

						if (cameraX < minCameraX)
							cameraX = minCameraX;
						else if (cameraX > maxCameraX)
							cameraX = maxCameraX;
					}
					targetY = player.sprite.posY >> 8;
					int dy = targetY - cameraY;
					if (dy != 0) {
						if (Math.abs(dy) < scrollSpeed)
							cameraY = targetY;
						else if (dy > 0)
							cameraY += scrollSpeed;
						else
							cameraY -= scrollSpeed;

						if (cameraY < minCameraY)
							cameraY = minCameraY;
						else if (cameraY > maxCameraY)
							cameraY = maxCameraY;
					}
					break;
				}

				case 4:
					// Result setup runs once: both sides get their rewards, a win also adds the
					// reward card to the known ones, and keys are ignored for the next 15 frames.
					slideOffset = screenWidth >> 1;
					player.setRewards(playerWon, opponent);
					opponent.setRewards(!playerWon, player);
					if (playerWon)
						player.addKnown((byte) rewardId);
					messageTime = frameCount + 15;
					state = 5;
					break;

				case 5:
					// Keys pressed before the delay ends are discarded.
					if (keyState != 0 && messageTime <= frameCount) {
						handleInput();
						break;
					}
					keyState = 0;
					break;

				case 6:
					if (keyState != 0)
						handleInput();
					break;

				// States 8 and 9 fall back to the map state on the next frame.
				case 8:
				case 9:
					state = 7;
					break;

				default: {
					// Scripts run every frame on the map, but map movement below runs only in
					// phase 5.
					if (messageLines == null || scriptMessage) {
						for (int i = 0; i < scripts.length; i++)
							runScript(i);

						if (GameScreen.phase != 5)
							break;
					}

					if (keyState != 0) {
						// Any key moves the player, using only the latest key.
						movePlayer();
						idleCounter = 0;
					} else if (!inputLocked) {
						// Play idle animation now and then
						if (++idleCounter > 100) {
							player.setAnimation(0, false);
							idleCounter = 60 + (GameScreen.random.nextInt() & 0xf);
						} else if (player.animation != -1 && player.animation != 0) {
							player.setAnimation(-1, false);
							player.setVelocity(0, 0);
						}
					}

					for (int i = staticSprites.length - 1; i >= 0; i--)
						staticSprites[i].update();

					// Process moving actors
					for (int i = movingCount - 1; i >= 0; i--) {
						if (movingActors[i].active) {
							movingActors[i].update();
							// An actor the player touches is switched off only when its effect
							// succeeds, so a refused effect can trigger again on a later frame.
							if (player.touches(movingActors[i])
									&& applyEffect(movingEffects[i << 1], movingEffects[(i << 1) + 1]))
								movingActors[i].active = false;
						}
					}

					if (player.active) {
						if (startDelay > 0)
							startDelay--;

						int oldX = player.posX;
						int oldY = player.posY;

						player.update();

						// Bit 1 of the tile flags at the player means blocked; otherwise an active
						// enemy touching the player blocks it and has its delay reset.
						int collisionMask = map.collectFlags(player, false);

						// Once quitRequested is set, the rest of the map step is skipped.
						if (quitRequested)
							break;

						boolean blocked = false;
						if ((collisionMask & 1) > 0) {
							blocked = true;
						} else if (player.active) {
							for (int i = spriteCount - 1; i >= 0; i--) {
								Unit next = sprites[i];
								if (next != null && next.active && next.touches(player)) {
									next.resetDelay();
									blocked = true;
									break;
								}
							}
						}

						// Slide along blocking tiles
						if (blocked) {
							// When blocked, the move on the blocked axis is undone, and the player
							// slides on the other axis toward a flagged tile found ahead, by at
							// most moveSpeed per frame; MAX_VALUE means no tile was found.
							// Example: moveSpeed 3 and a tile 8 pixels down give a 3 pixel nudge.
							if (player.pendingDx != 0) {
								int snapY = map.findFlaggedY(player.posX + player.pendingDx * 2, player.posY);
								if (snapY != Integer.MAX_VALUE) {
									int step = snapY - player.posY;
									if (step > player.moveSpeed)
										step = player.moveSpeed;
									else if (step < -player.moveSpeed)
										step = -player.moveSpeed;
									player.posY += step;
								}
								player.posX = oldX;
								player.pendingDx = 0;
							} else {
								int snapX = map.findFlaggedX(player.posX, player.posY + player.pendingDy);
								if (snapX != Integer.MAX_VALUE) {
									int step = snapX - player.posX;
									if (step > player.moveSpeed)
										step = player.moveSpeed;
									else if (step < -player.moveSpeed)
										step = -player.moveSpeed;
									player.posX += step;
								}
								player.posY = oldY;
								player.pendingDy = 0;
							}
						}

						// Keep the player inside the map
						int minX = -player.getOffsetX();
						if (player.posX < minX) {
							player.posX = minX;
							player.pendingDx = 0;
							player.pendingDy = 0;
						}
						int maxX = map.pixelWidth - player.getWidth();
						if (player.posX > maxX) {
							player.posX = maxX;
							player.pendingDx = 0;
							player.pendingDy = 0;
						}
						if (player.posY < 10) {
							player.posY = 10;
							player.pendingDx = 0;
							player.pendingDy = 0;
						}
						int maxY = map.pixelHeight - player.getHeight();
						if (player.posY > maxY) {
							player.posY = maxY;
							player.pendingDx = 0;
							player.pendingDy = 0;
						}

						// Scroll camera ahead of the player
						if (followPlayer && offsetX == 0) {
							// The target leads the player by lookAheadX in the facing direction,
							// using nextDir unless it is -1, except when the current animation's
							// first table entry is 1.
							targetX = player.posX;
							if (player.animation < 0 || player.animTable[player.animation][0] != 1) {
								targetX += (player.nextDir != -1 ? player.nextDir : player.direction) == 1
										? lookAheadX : -lookAheadX;
							}
						}
						// The camera eases toward the target at scrollSpeed and snaps once closer
						// than that; with speed 6, a gap of 20 shrinks to 14, 8, 2, then 0.
						int dx = targetX - cameraX;
						if (dx != 0) {
							if (Math.abs(dx) < scrollSpeed)
								cameraX = targetX;
							else if (dx > 0)
								cameraX += scrollSpeed;
							else
								cameraX -= scrollSpeed;

							if (cameraX < minCameraX)
								cameraX = minCameraX;
							else if (cameraX > maxCameraX)
								cameraX = maxCameraX;
						}

						// The vertical target follows the player only when the map fills the
						// screen height; otherwise targetY keeps whatever a script set.
						if (followPlayer && offsetY == 0)
							targetY = player.posY;

						int dy = targetY - cameraY;
						if (dy != 0) {
							if (Math.abs(dy) < scrollSpeed)
								cameraY = targetY;
							else if (dy > 0)
								cameraY += scrollSpeed;
							else
								cameraY -= scrollSpeed;

							if (cameraY < minCameraY)
								cameraY = minCameraY;
							else if (cameraY > maxCameraY)
								cameraY = maxCameraY;
						}
					}

					// opponent is dropped on every map frame unless a battle has just been set up,
					// so only a value assigned after this point survives to the next frame's key
					// handling.
					if (state != 0)
						opponent = null;

					for (int i = spriteCount - 1; i >= 0; i--) {
						Unit next = sprites[i];
						if (next.active) {
							// Enemies keep steering by their pending motion unless they are being
							// dragged or attacking.
							if (!next.isDragging && !next.isAttacking)
								next.steer(next.pendingDx, next.pendingDy, false);
							next.update();
						}
					}

					// The map scrolls to the view's top-left corner.
					map.scrollTo(cameraX - (screenWidth >> 1), cameraY - (screenHeight >> 1));
					break;
				}
			}

			// Repainting happens only when the game is not paused.
			owner.repaint();
			owner.serviceRepaints();
		}

		// Keep a steady frame rate
		long delay;
		// Frames are paced to about 70 ms: work that takes 30 ms waits 40 ms, and longer work just
		// yields.
		if ((delay = time + 70L - System.currentTimeMillis()) > 0L) {
			synchronized (this) {
				try {
					wait(delay);
				} catch (Exception ex) {
				}
			}
		} else {
			Thread.yield();
		}

		if (timerActive && !paused) {
			long deltaTime;
			// Play time adds only gaps under one second, so time while the loop was not running is
			// not counted.
			if ((deltaTime = time - lastTimerUpdate) < 1000L) {
				playTime += deltaTime;
			}
			lastTimerUpdate = time;
		}

		// True once stop has been called.
		return quitRequested;
	}

	/** Release resources used by the game thread */
	public final void dispose() {
		// In start mode a battle in progress is ended first to restore the map camera. The player
		// survives level changes and is dropped only after stop.
		if (GameScreen.startMode && state == 3)
			endBattle();

		if (destroyRequested) {
			player = null;
		}
		sprites = null;
		map = null;
		opponent = null;
		staticSprites = null;
		movingActors = null;
		activeScreen = null;
		tutorial = false;
		tutorialLines = null;
		tutorialArrow = null;

		Thread.yield();
		activeScreen = null;

		// Clearing running lets a waiting start continue.
		running = false;
	}

	/** Move the player on the map */
	private void movePlayer() {
		// Holding a key for a second or more gives half again the speed, e.g. 4 becomes 6.
		int speed = player.moveSpeed;

		// Speed up when a key is held
		if (System.currentTimeMillis() - keyDownTime >= 1000L) {
			speed += speed >> 1;
		}

		// Animation 4 is used for horizontal moves, 3 for up and 2 for down.
		int anim = 4;

		switch (lastKey) {
			case 1:
				player.pendingDx = speed;
				player.pendingDy = 0;
				player.nextDir = 1;
				break;

			case 2:
				player.pendingDx = -speed;
				player.pendingDy = 0;
				player.nextDir = 3;
				break;

			case 4:
				player.pendingDx = 0;
				player.pendingDy = -speed;
				anim = 3;
				break;

			case 8:
				player.pendingDx = 0;
				player.pendingDy = speed;
				anim = 2;
				break;

			case 16:
			case 1024:
				// Fire or the 1024 key stops the player and challenges the current opponent by
				// running its script.
				if (opponent != null) {
					player.pendingDx = 0;
					player.pendingDy = 0;

					opponent.runScript();
				}
				keyState = 0;
				break;

			case 32: // View player status
				// Key 0 opens the item screen in the map state when the first card slot is filled,
				// and shows a message otherwise.
				if (state == 7 && player.slots[0] != null) {
					state = 6;
				} else {
					showMessage(GameScreen.dialogStrings[9], player);
				}
				keyState = 0;
				break;

			// Other keys are consumed without changing the animation.
			default:
				keyState = 0;
				return;
		}

		// The animation is restarted only when it changes, so a walk cycle keeps running while the
		// same key is held.
		if (player.animation == -1 || anim != player.animation)
			player.setAnimation(anim, false);
	}

	/** Handle a key press outside the map */
	private final void handleInput() {
		// Acts on lastKey according to the state. Outside battle, keyState is cleared at the end
		// so one press acts once, while in battle held keys repeat every frame.
		switch (state) {
			case 0: // Card selection
				switch (lastKey) {
					case 1:
						player.cycleSlot(true);
						break;

					case 2:
						player.cycleSlot(false);
						break;

					case 4:
						player.cycleCard(true);
						break;

					case 8:
						player.cycleCard(false);
						break;

					// Fire confirms the card: the card animation starts, and onActorFinished moves
					// on to the meter when it ends.
					case 16:
						if (tutorial) {
							tutorialStep++;
							tutorialLines = null;
						}

						cardSprite.finishHandler = this;
						cardSprite.setAnimation(0, false);
						state = 1;

						GMIDlet.playSound(8);
						break;

					case 1024:
						// The leave key turns the tutorial off and ends the battle without a
						// fight, except against one specific opponent.
						if (!opponent.name.equals("Daichi")) {
							tutorial = false;
							endBattle();
						}
						break;

					default:
						break;
				}
				break;

			case 1:
				// Fire during the card animation ends the battle as a loss with the level index as
				// reward id; the tutorial blocks this.
				if (lastKey == 16) {
					// Prevent skipping the tutorial battle
					if (tutorial)
						return;

					playerWon = false;
					rewardId = (short) GameScreen.levelIndex;
					state = 4;
				}
				break;

			case 2: // Timing meter
				if (lastKey == 16) {
					hintLines = null;
					hintId = -1;

					// The first fire starts the marker, and a later fire while it returns records
					// the stop, only once.
					if (!meterRunning) {
						meterRunning = true;

						GMIDlet.playSound(9);

						if (tutorial && tutorialStep < 3) {
							tutorialStep++;
							tutorialLines = null;
						}
						break;
					}
					if (meterReturning && meterStop < 0) {
						// The stop value is twice meterX minus screenWidth, floored at 0.
						meterStop = meterX - (screenWidth - meterX);
						if (meterStop < 0)
							meterStop = 0;

						keyState = 0;
					}
				}
				break;

			case 3: // Battle
				// While a tutorial page waits, fire or the 1024 key only closes the page.
				if (tutorialWaiting) {
					if (lastKey == 16 || lastKey == 1024)
						tutorialWaiting = false;
					keyState = 0;
					return;
				}
				// Combo keys must come as distinct successive keys: 2, then 1, then 16 triggers
				// the special move and skips normal handling. A wrong key resets the sequence
				// without counting as its start.
				if (lastKey != lastComboKey) {
					lastComboKey = lastKey;

					if (lastKey == comboKeys[comboIndex]) {
						if (++comboIndex == comboKeys.length) {
							comboIndex = 0;

							player.specialMove();
							return;
						}
					} else {
						comboIndex = 0;
					}
				}

				switch (lastKey) {
					case 1:
					case 2:
					case 4:
					case 8:
					case 64:
					case 128:
					case 256:
					case 512:
						player.applyInput(lastKey);

						// At steps 4 and 9, the 17th directional input brings up the extra
						// tutorial page.
						if (tutorial && !tutorialWaiting
								&& (tutorialStep == 4 || tutorialStep == 9) && !tutorialExtra
								&& ++tutorialMoves > 16) {
							tutorialMoves = 0;
							tutorialLines = null;
							tutorialExtra = true;
						}
						break;

					// Fire dashes without a target; clearing lastKey means a held fire does not
					// repeat.
					case 16:
						player.dash(null);
						lastKey = 0;
						break;

					case 32:
						// The targeted dash can repeat at most once every 21 frames.
						if (attackDelay <= frameCount) {
							attackDelay = frameCount + 21;

							player.dash(opponent);
							lastKey = 0;
						}
						break;

					default:
						break;
				}
				break;

			case 5: // Results
				if (lastKey == 16) {
					endBattle();
				}
				break;

			case 6: // Item use
				switch (lastKey) {
					case 1:
						// On the item screen, row 0 is the card slot row and rows 1 to 3 apply
						// effects 0 to 2; up and down wrap over the four rows.
						if (selectedItem == 0) {
							player.cycleSlot(true);
							break;
						}
						player.applyEffect((byte) (selectedItem - 1));
						break;

					case 2:
						if (selectedItem == 0)
							player.cycleSlot(false);
						break;

					case 4:
						if (--selectedItem < 0)
							selectedItem = 3;
						break;

					case 8:
						if (++selectedItem > 3)
							selectedItem = 0;
						break;

					case 16:
						if (selectedItem > 0)
							player.applyEffect((byte) (selectedItem - 1));
						break;

					// Key 0 or the 1024 key returns to the map.
					case 32:
					case 1024:
						state = 7;
						break;

					default:
						break;
				}
				break;

			default:
				break;
		}

		if (state != 3)
			keyState = 0;
	}

	/** Return from a battle to the map */
	private final void endBattle() {
		// The map state is set and the game saved (except in start mode) before the battle sprites
		// are dropped.
		state = 7;

		saveGame();

		player.sprite = null;
		opponent.sprite = null;
		hitEffect = null;

		Thread.yield();

		// Reset camera
		scrollSpeed = 6;
		// Camera and target come back from the values stored when the battle was set up, and the
		// return fields are cleared so that resetLevel does not use them.
		cameraX = returnX;
		cameraY = returnY;
		returnX = -1;
		returnY = -1;
		targetX = returnTargetX;
		targetY = returnTargetY;

		minCameraX = screenWidth >> 1;
		minCameraY = screenHeight >> 1;
		maxCameraX = map.pixelWidth - (screenWidth >> 1);
		maxCameraY = map.pixelHeight - (screenHeight >> 1);

		player.setAnimation(0, false);

		GMIDlet.playSound(1);
	}

	/** Indicates the game should terminate */
	public final void stop() {
		// update returns quitRequested, so the session ends at the end of the current frame;
		// destroyRequested also makes dispose drop the player.
		destroyRequested = true;
		quitRequested = true;
	}

	/** Load player data */
	public final void loadPlayer() {
		// Starts a fresh set of progress: per-level states are emptied, the locks are copied from
		// the initial list and every flag is set to 4, and then the player is read from the /pl
		// resource. This must run before readSave, which fills lockedLevels and flags according to
		// their lengths.
		levelStates = new byte[GameScreen.levelCount][];
		if (lockedLevels == null)
			lockedLevels = new byte[GameScreen.initialLocks.length];
		System.arraycopy(GameScreen.initialLocks, 0, lockedLevels, 0, GameScreen.initialLocks.length);

		if (flags == null)
			flags = new byte[flagCount];
		for (int i = 0; i < flagCount; i++)
			flags[i] = 4;
		returnX = -1;
		returnY = -1;

		DataInputStream in = null;
		try {
			in = new DataInputStream(getClass().getResourceAsStream("/pl"));
			player = new Unit();
			player.load(in);
			player.active = true;
		} catch (Exception ex) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ex) {
			}
		}
		GameScreen.phase = 4;
	}

	/** Read the summary of a saved game */
	public final static int readSaveInfo(DataInputStream in, String[] info) throws IOException {
		// Reads the save header as writeSave lays it out and returns its first short. Experience
		// and session start are skipped; info[0] gets the label with the last int, and info[1] the
		// saved time text.
		short version = in.readShort();
		in.readInt();
		in.readLong();
		String time = in.readUTF();
		int level = in.readInt();
		info[0] = "Tyson - " + GameScreen.strings[28] + ": " + level;
		info[1] = time;

		return version;
	}

	/** Load a game session */
	public static final void readSave(DataInputStream in, int slot) throws IOException {
		// The slot is remembered even for a new game; lockedLevels and flags must already be
		// allocated, because their lengths decide how many bytes are read.
		saveSlot = slot;
		if (in == null) { // Start new game
			GameScreen.sessionTime = 0L;
			GameScreen.sessionStart = System.currentTimeMillis();
			return;
		}
		// The header fields are read in writeSave's order, keeping only the level index and the
		// session start.
		GameScreen.levelIndex = in.readShort();
		in.readInt();
		GameScreen.sessionStart = in.readLong();
		in.readUTF();
		in.readInt();

		// The saved state byte is restored as well.
		state = in.readByte();
		in.readFully(lockedLevels);
		in.readFully(flags);
	}

	/** Write a game session */
	public static final void writeSave(DataOutputStream out) throws IOException {
		// The time text is hours, minutes and seconds without padding, e.g. 9:5:30.
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);
		String time = hour + ":" + min + ":" + sec;

		// The header comes first, then state, locks and flags, then the session's own data through
		// activeScreen, which must be set.
		out.writeShort(GameScreen.levelIndex);
		out.writeInt(player.experience);
		out.writeLong(GameScreen.sessionStart);
		out.writeUTF(time);
		out.writeInt(player.level);

		out.writeByte(state);
		out.write(lockedLevels);
		out.write(flags);
		activeScreen.saveState(out);
	}

	/** Called when a sprite animation has finished */
	public final void onActorFinished(Sprite s) {
		// Card selection finished, start the timing meter
		if (s == cardSprite) {
			// Meter setup: three banners, no stop recorded, the marker at its start on the right,
			// first banner 4 and hint 11.
			countdown = 3;
			meterStop = -1;
			meterRunning = false;
			meterReturning = false;
			bannerX = screenWidth;
			meterX = screenWidth - GMIDlet.getSpriteWidth(3);
			bannerSprite = 4;
			hintId = 11;
			state = 2;

			if (tutorial) {
				tutorialStep++;
				tutorialLines = null;
			}
		} else {
			// For other sprites, one without a target just detaches this handler, and one with a
			// target loses its animation and its target.
			if (s.target == null) {
				s.finishHandler = null;
				return;
			}
			s.animation = -1;
			s.target = null;
		}
	}

	/** Execute a script */
	public static final void startScript(int id, Object data) {
		// The call is ignored for out-of-range ids and for a script already running, so a running
		// script is not restarted. Starting sets the offset to 4, the first action after the
		// header and the repeat count slot.
		if (id >= 0 && id < scripts.length && !isScriptRunning(scripts[id])) {
			scriptData[id] = data;
			scripts[id][0] = 4;
			scripts[id][2] = 0;
			scripts[id][1] = 0;
		}
	}

	/** Check if a script is running */
	public static final boolean isScriptRunning(short[] script) {
		// An offset of 0 means stopped.
		return script != null && script[0] > 0;
	}

	/** Advance a script */
	public final void runScript(int id) {
		// Each step reads an action id and a delay, then the action's own arguments, advancing
		// script[0]. script[1] is decremented on every call and an action runs when it passes to
		// -1, so delay 0 runs the next action in the same call and delay 3 runs it three calls
		// later.
		short[] script = scripts[id];
		if (script == null || script[0] <= 0)
			return;

		// Actions run until one sets a delay
		while (--script[1] == -1) {
			// Hide a message shown by a script
			if (scriptMessage) {
				messageLines = null;
				speaker = null;
				scriptMessage = false;
				if (pauseTime > 0L) {
					startTime += clock - pauseTime;
					pauseTime = 0L;
				}
			}

			// At the end of the actions the pass count in script[2] grows. The script stops when
			// it reaches script[3], if that is positive; otherwise it restarts at offset 4
			// forever. Example: script[3] of 2 runs the actions twice.
			if (script[0] == script.length) {
				if (++script[2] >= script[3] && script[3] > 0) {
					script[0] = 0;

					// Finishing the script held in endScript or leaveScript clears both fields and
					// exits the game.
					if (id == endScript || id == leaveScript) {
						endScript = -1;
						leaveScript = -1;
						exit();
					}
					return;
				}
				script[0] = 4;
				script[1] = 0;
			}

			short action = script[script[0]++];
			script[1] = script[script[0]++];

			switch (action) {
				// A speed of 0 or less makes the camera jump straight to the target.
				case 0: // Scroll to a fixed point
					followPlayer = false;
					targetX = script[script[0]++];
					targetY = script[script[0]++];
					scrollSpeed = script[script[0]++];
					if (scrollSpeed <= 0)
						scrollSpeed = Integer.MAX_VALUE;
					break;

				case 1: // Follow the player
					followPlayer = true;
					scrollSpeed = script[script[0]++];
					if (scrollSpeed <= 0)
						scrollSpeed = Integer.MAX_VALUE;
					break;

				// Locking input also stops the player's animation and motion.
				case 2: // Lock input
					inputLocked = true;
					keyState = 0;
					player.setAnimation(-1, false);
					player.setVelocity(0, 0);
					break;

				case 3: // Unlock input
					inputLocked = false;
					break;

				case 5: { // Enable/disable enemy
					short index = script[script[0]++];
					short hidden = script[script[0]++];
					// A hidden value of 0 shows the enemy and any other value hides it;
					// out-of-range indices are skipped.
					if (index < spriteCount)
						sprites[index].active = hidden == 0;
					break;
				}

				case 6: { // Show message
					short textId = script[script[0]++];
					// The second argument chooses a script-controlled message (1) or a dismissable
					// one (0); other values keep the current setting.
					switch (script[script[0]++]) {
						case 0:
							scriptMessage = false;
							break;
						case 1:
							scriptMessage = true;
							break;
						default:
							break;
					}
					short mode = script[script[0]++];
					short unitId = script[script[0]++];
					Unit unit = null;
					// Unit id -1 means the player, and an index past the enemies leaves no
					// speaker.
					if (unitId == -1)
						unit = player;
					else if (unitId < spriteCount)
						unit = sprites[unitId];

					// Mode 0 shows the message only on the first visit
					if (mode == 1 || (mode == 0 && levelStates[GameScreen.levelIndex] == null))
						showMessage(GameScreen.scriptTexts[textId], unit);
					break;
				}

				case 7:
					GameScreen.phase = 3;
					exit();
					break;

				case 8:
					// Writes a tile with the script value plus 3 and records the change for the
					// level state.
					changeTile(script[script[0]++], script[script[0]++], (byte) (script[script[0]++] + 3));
					break;

				case 10: { // Move a unit
					short dx = script[script[0]++];
					short dy = script[script[0]++];
					short unitId = script[script[0]++];
					Unit next = null;
					if (unitId == -1)
						next = player;
					else if (unitId < spriteCount)
						next = sprites[unitId];

					if (next != null)
						next.steer(dx, dy, true);
					break;
				}

				case 25:
					collectItem(script[script[0]++], script[script[0]++]);
					break;

				case 42: { // Enter another level
					short levelId = script[script[0]++];
					// The return point is stored even in start mode, where the level is not
					// changed.
					returnX = script[script[0]++];
					returnY = script[script[0]++];
					if (!GameScreen.startMode)
						enterLevel(levelId);
					break;
				}

				case 43: // Start a battle
					// When a battle cannot start, the reward argument is skipped so that the next
					// action is read from the right offset.
					if (opponent != null && opponent.canDeploy() && player.canDeploy()) {
						saveGame();
						state = 0;
						rewardId = script[script[0]++];
						returnX = cameraX;
						returnY = cameraY;
						returnTargetX = targetX;
						returnTargetY = targetY;
					} else {
						script[0]++;
					}
					break;

				case 44: { // Enable/disable moving actor
					short index = script[script[0]++];
					short hidden = script[script[0]++];
					if (movingActors != null && index < movingCount)
						movingActors[index].active = hidden == 0;
					break;
				}

				case 45:
					showSummary();
					break;

				// Starts one of two scripts depending on whether the card is known.
				case 46: { // Branch on a known card
					short card = script[script[0]++];
					short unknownScript = script[script[0]++];
					short knownScript = script[script[0]++];
					if (Unit.isKnown((byte) card)) {
						startScript(knownScript, null);
						break;
					}
					startScript(unknownScript, null);
					break;
				}

				case 47: { // Unlock a level
					short levelId = script[script[0]++];
					// The first matching lock is cleared to -1, and a message names the unlocked
					// level.
					for (int i = 0; i < lockedLevels.length; i++) {
						if (lockedLevels[i] == levelId) {
							lockedLevels[i] = -1;
							showMessage(GameScreen.menuTexts[39] + GameScreen.menuTexts[levelId], player);
							break;
						}
					}
					break;
				}

				case 48: { // Branch on a flag
					short index = script[script[0]++];
					short mask = script[script[0]++];
					short clearScript = script[script[0]++];
					short setScript = script[script[0]++];
					// The flag is tested against a mask; an out-of-range index starts neither
					// script.
					if (index < flags.length) {
						if ((flags[index] & mask) != 0) {
							startScript(setScript, null);
							break;
						}
						startScript(clearScript, null);
					}
					break;
				}

				case 49: { // Set a flag
					short index = script[script[0]++];
					// Flags are stored as bytes, so only the low 8 bits of the value are kept.
					byte value = (byte) script[script[0]++];
					if (index < flags.length)
						flags[index] = value;
					break;
				}

				case 50:
					applyEffect((byte) script[script[0]++], (byte) script[script[0]++]);
					break;

				case 51: // Start tutorial
					// The tutorial restarts from step 0; the arrow sprite is created once and
					// reused.
					tutorial = true;
					tutorialStep = 0;
					tutorialMoves = 0;
					tutorialLines = null;
					tutorialExtra = false;
					if (tutorialArrow == null)
						tutorialArrow = new Sprite(Sprite.sprites[GameScreen.arrowSprite]);
					tutorialArrow.reset();
					break;

				case 52: { // Enable/disable static sprite
					short index = script[script[0]++];
					short hidden = script[script[0]++];
					if (staticSprites != null && index < staticSprites.length)
						staticSprites[index].active = hidden == 0;
					break;
				}

				case 53: {
					short exp = script[script[0]++];
					player.addRewards(0, exp);
					break;
				}

				case 54: { // Set static sprite animation
					short index = script[script[0]++];
					short anim = script[script[0]++];
					// The animation is set only when its index is within the sprite's table.
					if (staticSprites != null && index < staticSprites.length && anim < staticSprites[index].animTable.length)
						staticSprites[index].setAnimation(anim, false);
					break;
				}

				case 55: { // Pay with experience
					short exp = script[script[0]++];
					short failScript = script[script[0]++];
					short paidScript = script[script[0]++];
					// Experience is spent only if enough is available, and one of two scripts
					// follows.
					if (player.experience >= exp) {
						player.experience -= exp;
						startScript(paidScript, null);
						break;
					}
					startScript(failScript, null);
					break;
				}

				default:
					break;
			}
		}
	}

	/** Apply an effect to the player */
	private final boolean applyEffect(byte effect, byte value) {
		// Effects 0 and 2 to 5 add pairs or items to the player and report whether that worked,
		// while effect 1 changes experience and always succeeds; each effect picks the text id
		// used in the message.
		boolean ok = false;
		int textId = 0;
		switch (effect) {
			case 0:
				ok = player.addPair(false, value, (byte) 3);
				textId = 15;
				break;

			case 1: // Change experience
				ok = true;
				player.experience += value;
				// Experience never drops below 0.
				if (player.experience < 0)
					player.experience = 0;
				// A loss sets messageTime ahead first, so the message check below fails and no
				// message appears: at frame 100, messageTime becomes 160, and 160 < 100 is false.
				if (value < 0)
					messageTime = frameCount + 60;
				textId = 17;
				break;

			case 2:
				ok = player.addPair(true, (byte) 0, value);
				textId = 3;
				break;

			case 3:
				ok = player.addPair(true, (byte) 1, value);
				textId = 4;
				break;

			case 4:
				ok = player.addPair(true, (byte) 2, value);
				textId = 5;
				break;

			case 5: // Item
				ok = player.addItem(new Action(value));
				textId = 16;
				break;

			default:
				break;
		}
		// Messages are throttled to one per 60 frames, and success and refusal get different
		// leading texts.
		if (messageTime < frameCount) {
			if (ok)
				showMessage(GameScreen.dialogStrings[14] + GameScreen.dialogStrings[textId], player);
			else
				showMessage(GameScreen.dialogStrings[18] + GameScreen.dialogStrings[textId], player);
			messageTime = frameCount + 60;
		}
		return ok;
	}

	/** Update and draw the tutorial text and arrow */
	private final void drawTutorial(int width, int anchor) {
		// Called from paint, but it also advances the tutorial. While page 5 or page 9 waits to be
		// read, its timer is pushed forward every frame, so the 285 or 100 frame count starts only
		// after the page is closed.
		if (tutorialWaiting && !tutorialExtra) {
			if (tutorialStep == 5)
				tutorialTimer = frameCount + 285;
			else if (tutorialStep == 9)
				tutorialTimer = frameCount + 100;
		}

		// A new page uses menu text 28 plus the step, or 38 for the extra page with a 50 frame
		// timer. It waits to be read and sets the panel to nearly full width, so drawPanel shows
		// it fully open at once.
		if (tutorialLines == null) {
			int textId = 28 + tutorialStep;
			if (tutorialExtra) {
				tutorialTimer = frameCount + 50;
				textId = 38;
			}

			tutorialLines = ListMenu.wrapText(GameScreen.menuTexts[textId], width - 8, 4);

			tutorialWaiting = true;

			panelSize = screenWidth - 20;
		} else {
			// Timed pages: when the timer runs out, the extra page or page 9 moves on, and page 9
			// ends the tutorial and the battle; page 5's timer brings up the extra page instead.
			if ((tutorialExtra || tutorialStep == 9) && frameCount >= tutorialTimer) {
				if (tutorialStep == 9) {
					// End tutorial
					tutorial = false;
					endBattle();
					return;
				}
				tutorialExtra = false;
				tutorialStep++;
				tutorialLines = null;
				return;
			}
			if (tutorialStep == 5 && frameCount >= tutorialTimer) {
				tutorialExtra = true;
				tutorialLines = null;
				return;
			}
		}

		// Draw arrow pointing at the player
		if (!tutorialExtra && tutorialStep >= 4 && tutorialStep <= 8) {
			if (!tutorialArrow.active)
				tutorialArrow.active = true;
			if (tutorialArrow.animation != tutorialStep)
				tutorialArrow.setAnimation(tutorialStep, false);
			tutorialArrow.draw(
					(player.sprite.posX >> 8) - (cameraX - (screenWidth >> 1)),
					(player.sprite.posY >> 8) - (cameraY - (screenHeight >> 1)));
			tutorialArrow.update();
		} else {
			tutorialArrow.active = false;
		}

		// Once the page is closed, only the arrow is drawn.
		if (!tutorialWaiting)
			return;

		int lines = tutorialLines.length;
		int height = (lineHeight + 2) * lines + 4;
		// From step 4 on, the panel has room for the close icon drawn under the text.
		if (!tutorialExtra && tutorialStep >= 4)
			height += arrowHeight;

		int px;
		// The anchor places the panel 6 pixels from the left, centred, or 6 pixels from the right,
		// and 10 pixels from the top or the bottom.
		if ((anchor & Graphics.LEFT) != 0)
			px = 6;
		else if ((anchor & Graphics.HCENTER) != 0)
			px = (screenWidth - width) >> 1;
		else
			px = screenWidth - 6 - width;

		int py;
		if ((anchor & Graphics.TOP) != 0)
			py = 10;
		else
			py = screenHeight - 10 - height;

		drawPanel(px, py, width, height);
		py += 4;
		for (int i = 0; i < lines; i++) {
			GMIDlet.drawString(4, tutorialLines[i], px + 4, py, Graphics.TOP | Graphics.LEFT);
			py += lineHeight + 2;
		}
		if (!tutorialExtra && tutorialStep >= 4) {
			GMIDlet.drawFrame(5, px + width - GMIDlet.getImageWidth(5) - 3, py, 1, 3, 0, 2);
		}
	}

	/** Show a message */
	public final void showMessage(String msg, Unit unit) {
		// Pause game for message
		if (pauseTime == 0L) {
			// Records the pause start only if the game is not already paused, so dismissing the
			// message credits the whole wait.
			pauseTime = clock;
		}

		// Force list to redefine height
		listHeight = -1;

		speaker = unit;
		// The panel grows from nothing again and any pending battle request is cancelled, so
		// battleAfterMessage must be set after this call.
		panelSize = 0;
		keyState = 0;
		battleAfterMessage = false;

		// Text is wrapped to 40 pixels less than the screen width.
		messageLines = ListMenu.wrapText(msg, screenWidth - 40, 4);
	}

	/** Save the game to the first save slot */
	public final void saveGame() {
		// Start mode never saves. The level is captured first so that the current map state goes
		// into the save, which is placed in slot 0 and then written to storage.
		if (GameScreen.startMode)
			return;

		captureLevel();
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bOut);
		try {
			writeSave(out);
			owner.saveData[0] = bOut.toByteArray();
			owner.saveStore();
		} catch (IOException ex) {
		}
	}

	/** Load game data */
	public final void loadState(DataInputStream in) throws IOException {
		// Mirrors writeSave and saveState: header, player, one record per enemy of the loaded
		// level, then a length and bytes for each level, with 0 meaning no state. The enemy count
		// is not stored, so it must match the loaded level.
		readSave(in, -1);

		player.readState(in);

		for (int i = 0; i < spriteCount; i++)
			sprites[i].readState(in);

		// Read level states
		for (int i = 0; i < levelStates.length; i++) {
			short count = in.readShort();
			if (count > 0) {
				levelStates[i] = new byte[count];
				in.readFully(levelStates[i]);
			} else {
				levelStates[i] = null;
			}
		}
	}

	/** Save game data */
	public final void saveState(DataOutputStream out) throws IOException {
		player.writeState(out);

		for (int i = 0; i < spriteCount; i++)
			sprites[i].writeState(out);

		// Write level states
		for (int i = 0; i < levelStates.length; i++) {
			// A level without state is written as a zero length.
			if (levelStates[i] != null) {
				int length = levelStates[i].length;
				out.writeShort(length);
				out.write(levelStates[i], 0, length);
			} else {
				out.writeShort(0);
			}
		}
	}

	/** Leave the current level for another one */
	public final void enterLevel(short id) {
		// Locked levels only show a message
		for (int i = 0; i < lockedLevels.length; i++) {
			// Entering a locked level shows its lock text (menu text 19 plus the lock index) at
			// most once per 60 frames, and the player stays on the current level.
			if (lockedLevels[i] == id) {
				int textId = 19 + i;
				if (messageTime <= frameCount && textId < GameScreen.menuTexts.length) {
					showMessage(GameScreen.menuTexts[textId], player);
					messageTime = frameCount + 60;
				}
				return;
			}
		}

		// Run exit script
		if (levelExitScript >= 0 && levelExitScript < scripts.length) {
			// The exit script is started and run at once, so its actions up to the first nonzero
			// delay happen before the level is left.
			startScript(levelExitScript, null);
			runScript(levelExitScript);
		}

		// The state of the level being left is captured under the old index before the index
		// changes.
		captureLevel();

		GameScreen.levelIndex = id;

		owner.showList(owner.createLoadingList(false));

		GameScreen.phase = 4;

		// dispose does not set destroyRequested here, so the player carries over to the next
		// level.
		dispose();
	}

	/** Restore level state */
	private final void restoreLevel() {
		// Reads the blob that captureLevel writes. The counts it stores are skipped, so the loaded
		// level must have the same numbers of enemies, actors and static sprites.
		if (levelStates[GameScreen.levelIndex] != null && levelStates[GameScreen.levelIndex][0] != -1) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(levelStates[GameScreen.levelIndex]));

				in.readShort();
				for (int i = 0; i < spriteCount; i++)
					sprites[i].readState(in);

				in.readShort();
				for (int i = 0; i < movingCount; i++)
					movingActors[i].active = in.readBoolean();

				in.readShort();
				for (int i = 0; i < staticSprites.length; i++) {
					staticSprites[i].active = in.readBoolean();
					staticSprites[i].setAnimation(in.readInt(), false);
				}

				// The tile count is in shorts, and every third value completes an x, y, value
				// triple that is applied to the map; an array that is too small is replaced by one
				// with 6 spare slots.
				tileChangeCount = in.readShort();
				if (tileChanges == null || tileChangeCount >= tileChanges.length)
					tileChanges = new short[tileChangeCount + 6];

				for (int i = 0; i < tileChangeCount; i++) {
					tileChanges[i] = in.readShort();

					// Apply each completed x, y, value triple
					if ((i + 1) % 3 == 0) {
						map.setTile(tileChanges[i - 2], tileChanges[i - 1], (byte) tileChanges[i]);
					}
				}

				// Read items picked up
				collectedCount = in.readShort();
				if (collected == null || collectedCount >= collected.length)
					collected = new byte[collectedCount + 6];
				in.readFully(collected, 0, collectedCount);

				for (int i = 0; i < collectedCount; i++)
					map.clearObject(Sprite.toUnsigned(collected[i]));
				return;
			} catch (IOException ex) {
				tileChangeCount = 0;
				return;
			}
		}
		// With no stored state, the level starts with no tile changes or pickups.
		tileChangeCount = 0;
		collectedCount = 0;
	}

	/** Capture current level state */
	final void captureLevel() {
		// Layout: enemy count and states, actor count and active flags, static sprite count with
		// an active flag and animation for each, tile change shorts, then collected ids. It is
		// stored under the current level index, and an error leaves the old entry in place.
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bOut);
			out.writeShort(spriteCount);

			for (int i = 0; i < spriteCount; i++)
				sprites[i].writeState(out);

			out.writeShort(movingCount);
			for (int i = 0; i < movingCount; i++)
				out.writeBoolean(movingActors[i].active);

			out.writeShort(staticSprites.length);
			for (int i = 0; i < staticSprites.length; i++) {
				out.writeBoolean(staticSprites[i].active);
				out.writeInt(staticSprites[i].animation);
			}

			out.writeShort(tileChangeCount);
			for (int i = 0; i < tileChangeCount; i++)
				out.writeShort(tileChanges[i]);

			out.writeShort(collectedCount);
			out.write(collected, 0, collectedCount);

			levelStates[GameScreen.levelIndex] = bOut.toByteArray();
		} catch (IOException ex) {
		}
	}

	/** Change a map tile and remember the change */
	private static final void changeTile(int tx, int ty, byte value) {
		// The map changes at once. An existing record for the same tile is updated in place;
		// otherwise a triple is appended, and the array grows by 6 shorts when needed.
		map.setTile(tx, ty, value);
		int length = tileChanges.length;
		for (int i = 0; i < tileChangeCount; i += 3) {
			if (tileChanges[i] == tx && tileChanges[i + 1] == ty) {
				if (tileChanges[i + 2] != value)
					tileChanges[i + 2] = (short) value;
				return;
			}
		}
		if (tileChangeCount >= length / 3) {
			short[] old = tileChanges;
			tileChanges = new short[length + 6];
			System.arraycopy(old, 0, tileChanges, 0, length);
		}
		tileChanges[tileChangeCount++] = (short) tx;
		tileChanges[tileChangeCount++] = (short) ty;
		tileChanges[tileChangeCount++] = (short) value;
	}

	/** Remember an item picked up at a map position */
	private final void collectItem(int tx, int ty) {
		byte id;
		// Nothing is recorded when there is no object at the tile, an id already recorded is not
		// added twice, and the array grows by 6 when full.
		if ((id = map.removeObject(tx, ty)) == -1)
			return;
		int length = collected.length;
		for (int i = 0; i < collectedCount; i++) {
			if (collected[i] == id)
				return;
		}
		if (collectedCount >= length) {
			byte[] old = collected;
			collected = new byte[length + 6];
			System.arraycopy(old, 0, collected, 0, length);
		}
		collected[collectedCount++] = id;
	}
}
