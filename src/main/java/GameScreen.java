/*
 * Runs a MIDP game's front end: `run()` steps through numbered phases that load resources behind a
 * timed logo and splash sequence, then service menu input, and then drive a `GameScreen2` session
 * during play. `paint()` chooses what to draw from the `state` field: -2 is the logo, -3 the
 * splash image, -1 the sliding title, 1 hands drawing to the session, and any other value draws
 * `currentList`. `keyPressed` either forwards a key to the session or stores it in `pendingKey`,
 * which the phase-3 loop consumes and passes to the current `ListMenu`. `itemSelected` reacts to
 * menu choices by building new `ListMenu` instances and switching to them through `showList`.
 * Settings, scores and five save slots live in one record of the "op" record store; `saveStore`
 * writes it and the loading phase reads it back, with slot bytes scrambled by `encodeByte` and
 * undone by `decodeByte`.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The first call to `run` happens on the caller's thread in phase 1 and only starts `loaderThread`
 * on this same object. That thread re-enters `run` with phase 2 and keeps the loop going from then
 * on.
 */
public final class GameScreen extends Canvas implements Runnable {

  /**
   * Deadline after which the menu loop plays sound 0 again. `Long.MAX_VALUE` means no deadline.
   * `waitForFocus` sets it to `showTime` + 2000 when the canvas returns to a menu with no session.
   */
  public long timeoutAt = Long.MAX_VALUE;
  public static String[] strings;
  public static GMIDlet midlet;
  /**
   * The running game, or null while only menus are shown. `paint` and the key handlers forward to
   * it while `state` is 1.
   */
  public static GameScreen2 session;
  public final Display display;
  public UiNode newGameItem;
  public UiNode continueItem;
  public UiNode exitItem;
  public UiNode instructionsItem;
  public UiNode aboutItem;
  public UiNode quitItem;
  public UiNode resumeItem;
  public UiNode settingsItem;
  private UiNode loadItem;
  private UiNode saveItem;
  public UiNode playItem;
  public UiNode leaveShopItem;
  public UiNode buyItem;
  public UiNode sellItem;
  public UiNode tradeItem;
  public UiNode buyListItem;
  public UiNode sellListItem;
  public ListMenu shopList;
  public UiNode startItem;
  public static boolean startMode;
  public static byte effectSprite;
  private static int selectedSlot;
  private UiNode confirmItem;
  private UiNode soundItem;
  private UiNode vibrationItem;
  private UiNode okItem;
  private UiNode languageItem;
  public static int languageCount = -1;
  public static int languageIndex = -1;
  public static String[] languages;
  /**
   * Five save slots as raw bytes, with null meaning empty. Slot 0 is the automatic save: the load
   * list shows it labelled with `strings[29]`, and the save list never offers it.
   */
  public byte[][] saveData = new byte[5][];
  public ListMenu mainList;
  public ListMenu optionsList;
  public ListMenu currentList;
  private ListMenu languageList;
  /**
   * Display state read by `paint`: -2 logo, -3 splash image, -1 title slide, 1 game session.
   * `paint` sets 2 once the title slide ends, and `showList` sets 2 when a menu replaces the
   * session.
   */
  public int state = -1;
  private ListMenu loadList;
  private ListMenu saveList;
  private Image splashImage;
  public long loadDeadline;
  /**
   * Phase of the `run` loop: 1 starts the loader thread, 2 loads everything, 3 handles menu keys,
   * 4 starts the session, 5 updates the session. The loop ends and the MIDlet is destroyed when
   * the phase is -1.
   */
  public static int phase = 1;
  private String playerName;
  private String playerTitle;
  public static String[] dialogStrings;
  public static String[] scriptTexts;
  public static String[] menuTexts;
  public static Random random;
  private boolean muted;
  public String saveNote = "";
  public static long sessionTime;
  public long startTime = System.currentTimeMillis();
  public static int levelIndex = 0;
  public static int levelCount = 1;
  private long[] scores;
  private String[] scoreNames;
  private ListMenu pendingList;
  public static byte playerSprite;
  public static byte arrowSprite;
  public static byte iconSprite;
  private UiNode[] listItems;
  public static Sprite loadingScreen;
  public int saveSlot = -1;
  public static long sessionStart;
  public static byte[] initialLocks;
  public static byte[] tileSets;
  public ListMenu playMenuList;
  public static int difficulty = 1;
  public static Thread loaderThread;
  /**
   * Only one key is buffered, so a second press arriving before the loop reads it replaces the
   * first.
   */
  public int pendingKey;
  public long showTime;
  public long hideTime;
  /**
   * Pages of the instructions text, swapped into the current list as the left and right keys move
   * `pageIndex`.
   */
  private Vector[] listPages;
  private int pageIndex = 0;
  private static byte bgScroll;
  /**
   * Vertical offset of the title image during the state -1 slide. It drops by 10 on each paint.
   */
  private static int menuOffset = 0;
  /**
   * Horizontal distance still to slide for lists without flag 0x10. `showList` sets it to the
   * screen width, and each paint cuts it by 25.
   */
  public static int slideOffset;
  private static boolean panelOpen = true;
  /**
   * Held while painting lists with flag 0x80 and while `loadStrings` swaps the text arrays. This
   * stops a paint from reading texts that are only half replaced by a language change.
   */
  private final Object paintLock = new Object();
  /**
   * Object the loops wait on in 100 ms steps between polls.
   */
  private final Object waitLock = new Object();
  public Image backdropImage;
  public Image tileImage;

  public GameScreen(GMIDlet midlet)
  {
    GameScreen.midlet = midlet;
    this.display = Display.getDisplay(midlet);

    this.playerTitle = "";
    this.playerName = "";
    // Seeded from the clock; `saveStore` draws each save's scrambling key and rotation from it.
    random = new Random(System.currentTimeMillis());
  }

  public final void runLoop() {
    run();
  }

  public final void paint(Graphics g) {
    GMIDlet.graphics = g;
    int W = getWidth();
    int H = getHeight();
    int HW = W >> 1;
    int HH = H >> 1;
    // Clears any translation left over from an earlier paint, so every branch below starts from
    // the screen origin.
    GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
    GMIDlet.graphics.setClip(0, 0, W, H);
    if (this.state == -2) {
      paintLogo();
      return;
    }
    if (this.state == 1) {
      session.paint();
      return;
    }
    if (this.state == -3) {
      if (this.splashImage != null) {
        GMIDlet.graphics.setColor(0xFFFFFF);
        GMIDlet.graphics.fillRect(0, 0, W, H);
        GMIDlet.drawImage(splashImage, HW, HH, Graphics.HCENTER | Graphics.VCENTER);
        return;
      }
    } else if (this.state == -1 && GMIDlet.images != null && GMIDlet.images[3] != null) {
      int titleHeight = paintBackground(false);
      GMIDlet.drawImageIndex(0, HW, H - titleHeight + menuOffset, Graphics.HCENTER | Graphics.VCENTER);
      if (this.currentList == null) {
        this.loadingScreen.draw(HW, H - (-loadingScreen.getTop() + loadingScreen.getBottom()));
        return;
      }
      // slide the title up once the main menu is ready
      menuOffset -= 10;
      // The slide stops once the title has risen by the screen height less one and a half title
      // heights. For example, with H = 320 and `titleHeight` = 80 the limit is -200, so it takes
      // 20 paints of 10 pixels before `state` becomes 2.
      if (menuOffset <= -(H - titleHeight - (titleHeight >> 1))) {
        this.state = 2;
        return;
      }
    } else if (this.currentList != null) {
      int titleHeight = paintBackground(false);
      // Lists with flag 0x10 are drawn in place without sliding. A negative `viewHeight` means
      // their layout has not been computed yet, and flag 0x1 reserves room under the title.
      if ((this.currentList.flags & 0x10) != 0) {
        if (this.currentList.viewHeight < 0) {
          if ((this.currentList.flags & 0x1) != 0) {
            this.currentList.marginY = 10 + titleHeight;
          } else {
            this.currentList.marginY = 5;
          }
          this.currentList.viewHeight = H - this.currentList.marginY;
          this.currentList.refreshSelection();
        }
        // Flag 0x4 marks the loading list from `createLoadingList`, which shows the title at the
        // top and the loading sprite near the bottom.
        if ((this.currentList.flags & 0x4) != 0) {
          GMIDlet.drawImageIndex(0, HW, 0, Graphics.TOP | Graphics.HCENTER);
          this.loadingScreen.draw(HW, H - (titleHeight >> 2));
        }

        // A 5 pixel margin on the left, matching the lists' width of screen width minus 10.
        GMIDlet.graphics.translate(5 - GMIDlet.graphics.getTranslateX(), 0);

        if ((this.currentList.flags & 0x80) != 0) {
          synchronized (this.paintLock) {
            this.currentList.paint(GMIDlet.graphics);
          }
        } else {
          this.currentList.paint(GMIDlet.graphics);
        }
      } else {
        // Background tiles scroll 2 pixels per paint and wrap at the width of tile image 1, which
        // `paintBackground` adds to each tile's x position.
        bgScroll += 2;
        if (bgScroll >= GMIDlet.getImageWidth(1)) {
          bgScroll = 0;
        }

        // Slide-in example: with a width of 240 the offset goes 240, 215, … 15, then -10, which is
        // clamped to 0 after ten paints and clears `panelOpen`. After that the title is drawn
        // shifted by `slideOffset`, so later lists slide in together with the title.
        if (slideOffset > 0) {
          slideOffset -= 25;
          if (slideOffset < 0) {
            slideOffset = 0;
            panelOpen = false;
          }
        }

        GMIDlet.drawImageIndex(0, HW - (panelOpen ? 0 : slideOffset), 0, Graphics.TOP | Graphics.HCENTER);

        // The list is shifted right by the remaining slide distance, so it enters from the right
        // edge.
        GMIDlet.graphics.translate(5 + slideOffset - GMIDlet.graphics.getTranslateX(), 0);

        if (this.currentList.viewHeight < 0) {
          this.currentList.marginY = titleHeight + 10;
          this.currentList.viewHeight = H - this.currentList.marginY;
          this.currentList.refreshSelection();
        }

        if ((this.currentList.flags & 0x80) != 0) {
          synchronized (this.paintLock) {
            this.currentList.paint(GMIDlet.graphics);
          }
        } else {
          this.currentList.paint(GMIDlet.graphics);
        }
      }

      GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
    }
  }

  public final void showNotify()
  {
    this.showTime = System.currentTimeMillis();
  }

  /**
   * Clearing `showTime` makes `waitForFocus` block until `showNotify` runs again. The menu timeout
   * is cancelled, sound stops and any session is paused.
   */
  public final void hideNotify()
  {
    this.hideTime = System.currentTimeMillis();
    this.showTime = 0L;
    this.timeoutAt = Long.MAX_VALUE;
    GMIDlet.stopSound();
    if (session != null) {
      session.pause();
    }
  }

  /**
   * Builds a read-only text page from block n of the current language's text file. Each block is a
   * short count followed by that many UTF strings, and the skip loop uses each string's short
   * length prefix to step over them. Block 5 becomes the two-page instructions and block 7 the
   * about page. Any exception drops the page and leaves the current list showing.
   */
  private final void loadTextPage(int n, ListMenu list)
  {
    try
    {
      DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/text__" + languages[languageIndex] + ".txt"));
      ListMenu page = new ListMenu(getWidth() - 10, getHeight(), -1, -1);
      page.flags = 536;
      page.itemAnchor = Graphics.TOP | Graphics.LEFT;
      page.marginX = 5;
      // Going back returns to the list the page was opened from.
      page.backItem = new UiNode(UiNode.PROPERTY, 14, list);

      // skip the preceding text blocks
      for (int j = 0; j < n; j++) {
        short count = din.readShort();
        for (int k = 0; k < count; k++) {
          din.skipBytes(din.readShort());
        }
      }
      int count = din.readShort();
      while (count-- > 0) {
        page.appendItem(2, din.readUTF());
      }
      // The instructions hold a second block read as page two. Flag 0x20 makes the menu loop flip
      // pages with the left and right keys, and `hasRight` marks that a next page exists.
      if (n == 5) {
        page.flags |= 32;
        page.hasRight = true;
        this.listPages = new Vector[2];
        this.listPages[0] = page.items;
        page.items = new Vector();
        int count2 = din.readShort();
        while (count2-- > 0) {
          page.appendItem(2, din.readUTF());
        }
        this.listPages[1] = page.items;
        this.pageIndex = 0;
        page.items = this.listPages[0];
      }
      din.close();
      if (n == 7) {
        // The about page ends with the MIDlet-Version application property.
        page.appendItem(2, strings[25] + ": " +
          midlet.getAppProperty("MIDlet-Version"));
      }

      page.refreshSelection();
      this.showList(page);
    }
    catch (Exception e) {
    }
  }

  /**
   * Record layout: sound flags, two names, muted, note, language index, save slot, key and
   * rotation, then slots 4 down to 0 each as a short length and scrambled bytes, then five score
   * and name pairs. The loading code in `run` reads the fields back in exactly this order.
   */
  public final void saveStore()
  {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream(150);
      DataOutputStream dout = new DataOutputStream(bout);
      dout.writeByte(GMIDlet.soundFlags);
      dout.writeUTF(playerName);
      dout.writeUTF(playerTitle);
      dout.writeBoolean(muted);
      dout.writeUTF(saveNote);
      dout.writeByte(languageIndex);
      dout.writeByte(saveSlot);
      // per-save key and rotation used to scramble the slot data
      int key = 1 + Math.abs(random.nextInt() % 253);
      int shift = 1 + Math.abs(random.nextInt() % 7);
      dout.writeByte(key);
      dout.writeByte(shift);
      int slot = saveData.length - 1; if (slot >= 0) do {
          byte[] data;
          if ((data = saveData[slot]) != null) {
            dout.writeShort(data.length);

            // Bytes are written from last to first. `key` wraps as a byte and `shift` cycles 0 to
            // 7, and both carry on across slots, so the reader must walk slots and bytes in the
            // same order. A shift of 0 leaves the xored byte unrotated.
            int i = data.length - 1; if (i >= 0) do {
                dout.writeByte(encodeByte(key, shift, data[i]));

                key = (byte)(key + 1);
                shift = (byte)((shift + 1) % 8);
              }
              while (i-- > 0);
          } else {
            dout.writeShort(0);
          }
        }
        while (slot-- > 0);
      // A null name is stored as an empty string, so every score entry always has a name field.
      for (int j = 0; j < 5; j++) {
        dout.writeLong(scores[j]);
        if (scoreNames[j] != null) dout.writeUTF(scoreNames[j]); else
          dout.writeUTF("");
      }
      bout.close();
      dout.close();
      byte[] data = bout.toByteArray();
      RecordStore rs = null;
      boolean failed = false;
      try {
        rs = RecordStore.openRecordStore("op", true);
        // The store holds a single record: the first save adds it and later saves overwrite record
        // 1. Any failure deletes the whole store, so the next start falls back to defaults instead
        // of reading a partial record.
        if (rs.getNumRecords() == 0)
          rs.addRecord(data, 0, data.length);
        else
          rs.setRecord(1, data, 0, data.length);
      } catch (Exception e) {
        failed = true;
      } finally {
        try {
          if (rs != null)
            rs.closeRecordStore();
          if (failed)
            RecordStore.deleteRecordStore("op");
        } catch (RecordStoreException rse) {
        }
      }
    }
    catch (IOException ioe) {
    }
  }

  public final void returnToMenu() {
    GMIDlet.stopSound();
    // Phase 3 sends the `run` loop back to menu input once the session loop has exited.
    phase = 3;
    this.saveStore();
    this.showList(this.mainList);
  }

  /**
   * Moves the splash sequence forward by elapsed time: past 2000 ms the logo gives way to the
   * splash image, and past 4000 ms the title phase begins. Only the loading thread calls it,
   * between loading steps, so timing is only as fine as those steps. It returns true once `state`
   * is -1.
   */
  private boolean checkSplash(long startTime)
  {
    long now = System.currentTimeMillis() - startTime;
    if ((this.state == -2) && (now > 2000L)) {
      this.state = -3;
      releaseLogo();

      repaint();
      serviceRepaints();
      return false;
    }
    if ((this.state == -3) && (now > 4000L)) {
      this.state = -1;
      this.splashImage = null;

      repaint();

      serviceRepaints();
      return true;
    }
    if (this.state == -1) {
      return true;
    }
    return false;
  }

  public final void run()
  {
    // Phase 1 spawns the thread and returns at once; the new thread enters here again with the
    // phase already set to 2.
    this.loadDeadline = 0L;
    while (phase != -1) {
      switch (phase) {
      case 1:
        phase = 2;
        loaderThread = new Thread(this);
        loaderThread.start();
        return;
      case 2:
      {
        try
        {
          loadSplashImages();

          state = -2;
          repaint();
          serviceRepaints();
          try {
            DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/br"));
            splashImage = GMIDlet.loadImage(din, -1);
            din.close();
          } catch (Exception e) {
          }
          // Loading lasts at least 5500 ms, so the logo, the splash image and a short title phase
          // are all seen even when loading finishes early.
          loadDeadline = (System.currentTimeMillis() + 2000L + 2000L + 1500L);
          ListMenu.display = this;
          checkSplash(startTime);

          // Layout of "/l": an ignored short, the key code table, image count, two bytes for
          // `initImages`, the frame table, the loading sprite, images, sprite indices, lock and
          // tile tables, the flag count, sounds, actions and the sprite table. Reads must follow
          // this exact order.
          DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/l"));
          din.readShort();
          din.readFully(GMIDlet.keyCodes);

          byte imageCount = din.readByte();
          GMIDlet.initImages(imageCount, din.readByte(), din.readByte());
          GMIDlet.loadFrameTable(din);
          checkSplash(startTime);
          loadingScreen = new Sprite();
          loadingScreen.read(din);
          loadingScreen.loadMode = 1;
          loadingScreen.load();
          loadingScreen.active = true;
          loadingScreen.reset();
          loadingScreen.setFrame(0, 0);
          checkSplash(startTime);
          int k = 0;
          GMIDlet.loadImage(din, k++);
          GMIDlet.loadImage(din, k++);
          checkSplash(startTime);
          while (k < imageCount)
          {
            GMIDlet.loadImage(din, k++);
            // The loading sprite's frame works as a progress bar: frames 0–6 cover the images, 7
            // the tables, 8 the font, 8–17 the sprites, 18 the strings and 19 the finished menus.
            // For example, 30 images with k = 15 shows frame 3.
            loadingScreen.setFrame(0, k * 6 / imageCount);
            repaint();
            checkSplash(startTime);
          }
          levelCount = din.readByte();
          playerSprite = din.readByte();
          byte cardSpriteIndex = din.readByte();
          effectSprite = din.readByte();
          arrowSprite = din.readByte();
          iconSprite = din.readByte();
          initialLocks = new byte[din.readShort()];
          din.readFully(initialLocks);
          tileSets = new byte[din.readShort()];
          din.readFully(tileSets);
          GameScreen2.flagCount = din.readByte();
          checkSplash(startTime);
          loadingScreen.setFrame(0, 7);
          repaint();
          GMIDlet.loadSounds(din);
          checkSplash(startTime);
          Action.loadActions(din);
          GMIDlet.loadSpriteTable(din);
          din.close();

          DataInputStream fontIn = null;
          try
          {
            GMIDlet.loadFont(
              fontIn = new DataInputStream(
              getClass().getResourceAsStream("/font")));
            loadingScreen.setFrame(0, 8);
            repaint();
          } catch (Exception e) {
          } finally {
            try
            {
              if (fontIn != null)
                fontIn.close();
            } catch (Exception e) {
            }
          }
          checkSplash(startTime);
          getHeight();

          DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/spr"));
          short spriteCount = in.readShort();
          Sprite.allocate(spriteCount);
          // All sprite definitions are read from "/spr" first, and only then is each one loaded
          // with `loadMode` 1, after which `loadMode` is set back to 0.
          for (int j = 0; j < spriteCount; j++)
          {
            Sprite s = new Sprite();
            s.read(in);
            s.index = j;
            Sprite.sprites[j] = s;

            checkSplash(startTime);
          }
          in.close();
          for (int j = 0; j < spriteCount; j++)
          {
            Sprite s = Sprite.sprites[j];
            s.loadMode = 1;
            s.load();
            s.loadMode = 0;
            checkSplash(startTime);
            loadingScreen.setFrame(0, 8 + j * 10 / spriteCount);
            repaint();
          }

          // The menu cursor is its own copy of the player sprite, set up with repeat 1 and
          // animation 0.
          ListMenu.cursor = new Sprite(Sprite.sprites[playerSprite]);
          ListMenu.cursor.load();
          ListMenu.cursor.reset();
          ListMenu.cursor.repeat = 1;
          ListMenu.cursor.setAnimation(0, false);
          checkSplash(startTime);

          GameScreen2.cardSprite = new Sprite(Sprite.sprites[cardSpriteIndex]);
          GameScreen2.cardSprite.load();
          GameScreen2.cardSprite.reset();
          checkSplash(startTime);

          GameScreen2.init(getWidth(), getHeight(), levelCount);
          ListMenu.display = this;
        } catch (IOException e) {
        }

        DataInputStream storeIn = null;
        RecordStore rs = null;
        boolean failed = false;
        try {
          // The store is opened without creating it. When it is missing, `storeIn` stays null, the
          // first read below throws, and the catch sets all five scores to defaults and sound
          // option 3 to 1.
          rs = RecordStore.openRecordStore("op", false);
          storeIn = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        } catch (Exception e) {
          failed = true;
        } finally {
          if (rs != null) {
            try {
              rs.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
          }
          if (failed) {
            try {
              RecordStore.deleteRecordStore("op");
            } catch (RecordStoreException rse) {
            }
          }
        }
        scores = new long[5];
        scoreNames = new String[5];
        try
        {
          GMIDlet.soundFlags = storeIn.readByte();
          playerName = storeIn.readUTF();
          playerTitle = storeIn.readUTF();
          muted = storeIn.readBoolean();
          saveNote = storeIn.readUTF();
          languageIndex = storeIn.readByte();
          saveSlot = storeIn.readByte();
          byte key = storeIn.readByte();
          byte shift = storeIn.readByte();

          // Mirrors the write order in `saveStore`: slots from 4 down to 0, bytes from last to
          // first, with `key` and `shift` advancing after each byte. A length of 0 leaves the slot
          // null.
          for (int slot = saveData.length - 1; slot >= 0; slot--) {
            short length = storeIn.readShort();
            byte[] data = null;
            if (length > 0)
            {
              data = new byte[length];
              for (int j = data.length - 1; j >= 0; j--) {
                data[j] = (byte)decodeByte(key, shift, storeIn.readByte());
                key++;
                shift = (byte)((shift + 1) % 8);
              }
            }
            saveData[slot] = data;
          }

          for (int j = 0; j < 5; j++)
          {
            scores[j] = storeIn.readLong();
            scoreNames[j] = storeIn.readUTF();
          }
        }
        catch (Exception e)
        {
          for (int j = 0; j < 5; j++)
          {
            scores[j] = 0L;
            scoreNames[j] = null;
          }

          GMIDlet.setSoundOption(3, 1);
        } finally {
          if (storeIn != null) {
            try {
              storeIn.close();
            } catch (IOException e) {
            }
          }
        }

        DataInputStream langIn = new DataInputStream(getClass().getResourceAsStream("/lang"));
        try
        {
          languages = GMIDlet.readStringArray(langIn);
          languageCount = 0;
          // keep only languages that have a text file
          for (int j = 0; j < languages.length; j++)
          {
            try {
              DataInputStream dis =
                new DataInputStream(
                getClass().getResourceAsStream("/text__" + languages[j] + ".txt"));

              dis.close();
              System.gc();
            } catch (Exception e) {
              languages[j] = null;
              continue;
            }
            languages[(languageCount++)] = languages[j];
            checkSplash(startTime);
          }
        } catch (Exception e) {
        }

        boolean askLanguage = false;
        // With no stored language, the code picks the first language whose code prefixes the
        // "microedition.locale" property, or index 0 if none matches or the property is absent,
        // and then asks the user to confirm it. For example, a locale of "de-DE" matches an entry
        // "de".
        if (languageIndex < 0) {
          String s = System.getProperty("microedition.locale");
          if (s == null) languageIndex = 0;
          else {
            for (languageIndex = 0;
              (languageIndex < languageCount) && !s.startsWith(languages[languageIndex]); languageIndex++);
            if (languageIndex >= languageCount) languageIndex
                = 0;
          }
          askLanguage = true;
        }

        loadStrings();
        loadingScreen.setFrame(0, 18);
        repaint();
        checkSplash(startTime);

        getWidth();
        mainList = new ListMenu(getWidth() - 10, getHeight(), -1, -1);
        mainList.flags = 0;

        newGameItem = new UiNode(UiNode.TEXT, 4);
        loadItem = new UiNode(UiNode.TEXT, 26);
        saveItem = new UiNode(UiNode.TEXT, 27);
        settingsItem = new UiNode(UiNode.TEXT, 3);
        instructionsItem = new UiNode(UiNode.TEXT, 7);
        aboutItem = new UiNode(UiNode.TEXT, 8);
        exitItem = new UiNode(UiNode.TEXT, 1);
        playItem = new UiNode(UiNode.TEXT, 4);

        buyItem = new UiNode(UiNode.TEXT, 33);
        sellItem = new UiNode(UiNode.TEXT, 34);
        leaveShopItem = new UiNode(UiNode.TEXT, 1);
        tradeItem = new UiNode(UiNode.TEXT, 23);
        buyListItem = new UiNode(UiNode.TEXT, 33);
        sellListItem = new UiNode(UiNode.TEXT, 34);
        startItem = new UiNode(UiNode.TEXT, 9);

        mainList.addItem(playItem);
        mainList.addItem(settingsItem);
        mainList.addItem(instructionsItem);
        mainList.addItem(aboutItem);
        mainList.addItem(exitItem);

        mainList.refreshSelection();

        mainList.listener = this;
        checkSplash(startTime);

        resumeItem = new UiNode(UiNode.TEXT, 17);
        continueItem = new UiNode(UiNode.TEXT, 6);

        new UiNode(UiNode.PROPERTY, 2, mainList);
        quitItem = new UiNode(UiNode.TEXT, 13);
        playMenuList = new ListMenu(getWidth() - 10, getHeight(), -1, -1);

        playMenuList.addItem(newGameItem);
        playMenuList.addItem(loadItem);
        playMenuList.addItem(startItem);
        // Going back from the play menu returns to the main menu.
        playMenuList.backItem = new UiNode(UiNode.PROPERTY, 14, mainList);

        playMenuList.refreshSelection();
        playMenuList.listener = this;

        optionsList = new ListMenu(getWidth() - 10, getHeight(), -1, -1);

        optionsList.addItem(resumeItem);
        optionsList.addItem(saveItem);
        optionsList.addItem(settingsItem);
        optionsList.addItem(instructionsItem);
        optionsList.addItem(quitItem);
        optionsList.refreshSelection();
        optionsList.listener = this;

        int vibrationOpts[] = new int[] { 22, 21 };
        soundItem = new UiNode(UiNode.TEXT, -1,
          new String[] { strings[22], "II", "IIII", "IIIIII" });
        soundItem.labelIndex = 18;
        vibrationItem = new UiNode(UiNode.TEXT, vibrationOpts, null);
        vibrationItem.labelIndex = 19;
        checkSplash(startTime);
        // The language chooser exists only when more than one language is usable; the later uses
        // of `languageItem` check `languageCount` first.
        if (languageCount > 1) {
          int[] langOpts = new int[languageCount];
          for (int j = 0; j < languageCount; j++) {
            langOpts[j] = 12;
          }
          languageItem = new UiNode(UiNode.TEXT, langOpts, null);
          languageItem.labelIndex = 11;
        }

        this.loadingScreen.setFrame(0, 19);
        this.repaint();
        // Waits out what remains until `loadDeadline` in 200 ms steps while `checkSplash` keeps
        // the splash moving. The frame shown is 19 minus remaining/200, plus one, so the sprite
        // counts up to 19 as the deadline nears. With 3000 ms left it shows 5, then 6, and so on.
        // With more than 3800 ms left the value is negative and frame 0 is shown.
        long dl = this.loadDeadline - System.currentTimeMillis();
        while (dl > 0L) {
          int frame;
          if ((frame = (int)(19L - dl / 200L)) < 0)
            this.loadingScreen.setFrame(0, 0);
          try {
            Thread.sleep(200L);
            dl -= 200L;
            checkSplash(startTime);
            if (frame++ > 0 && frame <= 19) {
              this.loadingScreen.setFrame(0, frame);
              this.repaint();
            }
          }
          catch (InterruptedException ie) {}
        }
        // On a first run the language prompt comes before the main menu. Its ok item goes on to
        // the main menu, and flag 128 makes painting hold `paintLock` while a language change
        // reloads the texts.
        if (askLanguage && (languageCount > 1)) {
          this.languageList = new ListMenu(this.getWidth() - 10, this.getHeight(), -1, -1);
          this.languageItem.index = languageIndex;
          this.languageItem.y = ((this.getHeight() - GMIDlet.getImageHeight(0)) / 3);
          this.languageList.addItem(this.languageItem);
          this.okItem = new UiNode(UiNode.PROPERTY, 0, this.mainList);
          this.languageList.backItem = this.okItem;

          this.languageList.refreshSelection();
          this.languageList.listener = this;
          this.languageList.flags |= 128;
          this.showList(this.languageList);
        } else {
          this.showList(this.mainList);
        }
        if (GMIDlet.sounds[0] == null) {
          GMIDlet.playSound(7);
        }
        phase = 3;
        continue;
      }
      case 3:
        // Each pass waits out any hidden period, fires the menu timeout sound if it is due,
        // consumes the buffered key, repaints, and then waits up to 100 ms.
        while (phase == 3) {
          waitForFocus();
          if (System.currentTimeMillis() > timeoutAt) {
            timeoutAt = Long.MAX_VALUE;
            GMIDlet.playSound(0);
          }
          int key = this.pendingKey;
          this.pendingKey = 0;
          if ((key != 0) && (this.currentList != null))
          {
            // On paged lists, `keyCodes[10]` and the 6 key go right, and `keyCodes[9]` and the 4
            // key go left. With two pages, pressing right from page 0 sets `pageIndex` to 1,
            // clears `hasRight` and sets `hasLeft`. Every other key goes to the list as usual.
            if ((this.currentList.flags & 0x20) != 0) {
              // paged text: left/right keys flip between pages
              if ((key != GMIDlet.keyCodes[10]) &&
                (key != GMIDlet.keyCodes[9]) &&
                (key != Canvas.KEY_NUM4) &&
                (key != Canvas.KEY_NUM6)) {
                this.currentList.handleKey(key);
              } else {
                if ((key != GMIDlet.keyCodes[10]) &&
                  (key != Canvas.KEY_NUM6)) {
                  if (this.currentList.hasLeft) {
                    this.currentList.hasRight = true;
                    if (--this.pageIndex == 0) this.currentList.hasLeft = false;
                    else
                      this.currentList.hasLeft = true;
                  }
                }
                else if (this.currentList.hasRight) {
                  this.currentList.hasLeft = true;
                  if (++this.pageIndex == this.listPages.length - 1) this.currentList.hasRight = false;
                  else {
                    this.currentList.hasRight = true;
                  }
                }
                this.currentList.items = this.listPages[this.pageIndex];
                this.currentList.refreshSelection();
              }
            } else this.currentList.handleKey(key);
          }

          repaint();
          serviceRepaints();
          synchronized (this.waitLock) {
            try {
              this.waitLock.wait(100L);
            }
            catch (InterruptedException ie) {
            }
          }
        }
        continue;
      case 4:
        session.start();

        phase = 5;
        continue;
      case 5:
        // The session keeps updating while the canvas was not hidden, `keyCodes[11]` is not
        // pending, and the session timer was never started or ticked within the last second. An
        // `update` returning true ends the game and returns to the menus. Otherwise the session is
        // paused and the options menu opens.
        while (phase == 5) {
          boolean resumed = this.waitForFocus();
          if (!resumed && this.pendingKey != GMIDlet.keyCodes[11]
            && ((session.lastTimerUpdate == 0L) ||
              (System.currentTimeMillis() - session.lastTimerUpdate < 1000L)))
          {
            if (session.update()) {
              session.dispose();
              session = null;
              phase = 3;
              break;
            }

            continue;
          }
          this.pendingKey = 0;
          phase = 3;
          // A session started from `startItem` does not offer the options menu; it ends and
          // returns to the play menu.
          if (startMode) {
            this.showList(this.playMenuList);
            session.stop();
            session.dispose();
            session = null;
            break;
          }
          // Saving is offered only when `GameScreen2.state` is above 6 and input is not locked.
          // The save item then goes back in at position 1, just after resume, and the level is
          // captured for saving.
          if ((GameScreen2.state > 6) && (!GameScreen2.inputLocked)) {
            if (!this.optionsList.items.contains(this.saveItem)) {
              this.optionsList.items.insertElementAt(this.saveItem, 1);
              this.saveItem.parent = this.optionsList;
            }
            session.captureLevel();
          } else if (this.optionsList.items.contains(this.saveItem)) {
            this.optionsList.items.removeElement(this.saveItem);
          }
          session.pause();
          this.optionsList.refreshSelection();
          this.showList(this.optionsList);
          // When the canvas was hidden, `hideNotify` has already stopped the sound.
          if (!resumed) {
            GMIDlet.stopSound();
          }
          break;
        }
        continue;
      default:
        continue;
      }
    }
    midlet.notifyDestroyed();
  }

  public final void keyPressed(int keyCode) {
    // During play, every key except `keyCodes[11]` goes straight to the session. That key is
    // buffered so the phase-5 loop can open the options menu.
    if (state == 1 && keyCode != GMIDlet.keyCodes[11]) {
      session.keyPressed(keyCode);
      return;
    }
    this.pendingKey = keyCode;
  }

  public final void keyReleased(int keyCode) {
    if (state == 1) {
      session.keyReleased(keyCode);
    }
  }

  /**
   * Dispatches on the identity of the selected item. The first chain handles play, trade, shop and
   * session start. The checks after it cover exit, quit, settings, language, ok, and the load and
   * save slot lists, and they run even after the first chain has acted.
   */
  public final void itemSelected(UiNode item, ListMenu list) {
    if (item == null) {
      return;
    }
    if (item == this.playItem) {
      showList(playMenuList);
    } else if (item != newGameItem && item != continueItem && item != startItem) {
      if (item != buyListItem && item != sellListItem) {
        if (item != buyItem && item != sellItem) {
          // Completes the trade confirmed in the dialog built for buy or sell. In state 8 the
          // player takes the slot from the opponent; otherwise the player gives it. On failure a
          // notice with `dialogStrings[18]` leads back to the shop. On success the row is removed,
          // and an emptied shop shows a single placeholder entry.
          if (item == tradeItem) {
            if (selectedSlot > -1) {
              boolean done;
              if (GameScreen2.state == 8) {
                done = GameScreen2.player.takeSlot(selectedSlot, GameScreen2.opponent);
              } else {
                done = GameScreen2.player.giveSlot(selectedSlot, GameScreen2.opponent);
              }
              if (!done) {
                ListMenu notice = new ListMenu(getWidth() - 10, getHeight(), -1, -1);
                notice.flags = ListMenu.FLAG_NO_CURSOR;
                notice.appendItem(2, dialogStrings[18]);
                notice.appendItem(2, " ");
                notice.addItem(currentList.selected);
                notice.backItem = new UiNode(UiNode.PROPERTY, 14, shopList);
                notice.listener = this;
                notice.refreshSelection();
                showList(notice);
                return;
              }
              shopList.items.removeElementAt(selectedSlot);
              ListMenu.title = "Tyson " + GameScreen2.player.experience;
              if (shopList.items.size() <= 0) {
                shopList.selectItem = null;
                shopList.itemAnchor = Graphics.TOP | Graphics.HCENTER;
                shopList.marginX = shopList.width >> 1;
                shopList.appendItemWithTitle(UiNode.MENU, 20, null);
              }
              shopList.refreshSelection();
            }
            showList(shopList);
          } else if (item != resumeItem && item != leaveShopItem) {
            if (item == aboutItem) {
              loadTextPage(7, list);
            } else if (item == instructionsItem) {
              loadTextPage(5, list);
            }
          } else {
            ListMenu.title = null;
            shopList = null;
            UiNode.scratchSprite = null;
            showList(null);
            phase = 5;
          }
        } else {
          // Buying needs at least the item's price in experience; otherwise nothing happens.
          // `selectedSlot` keeps the row for the later trade.
          if (item == buyItem && GameScreen2.player.experience < currentList.selected.getPrice()) {
            return;
          }
          selectedSlot = currentList.selectedIndex;
          ListMenu confirm = new ListMenu(getWidth() - 10, getHeight(), -1, -1);
          confirm.flags = ListMenu.FLAG_NO_CURSOR;
          UiNode[] parts = (UiNode[]) currentList.selected.value;
          // Centres the row in the dialog by shifting its first part left by half the width of
          // both parts; `showList` puts it back when the shop returns.
          parts[0].x = -(parts[0].getWidth() + parts[1].getWidth() >> 1);
          confirm.addItem(currentList.selected);
          confirm.appendItem(2, " ");
          confirm.appendItem(2, dialogStrings[item == buyItem ? 12 : 13]);
          confirm.selectItem = tradeItem;
          confirm.backItem = new UiNode(UiNode.PROPERTY, 24, currentList);
          confirm.listener = this;
          confirm.refreshSelection();
          showList(confirm);
        }
      } else if (session != null) {
        // Buying lists the opponent's goods after randomizing its loadout, and selling lists the
        // player's own. State 8 or 9 records which one it is for the trade step. With no goods
        // menu, the choice acts like resume.
        Unit inventory;
        if (item == buyListItem) {
          (inventory = GameScreen2.opponent).randomizeLoadout();
        } else {
          inventory = GameScreen2.player;
        }
        UiNode[] goods = inventory.buildMenu();
        if (inventory == null || goods == null) {
          itemSelected(resumeItem, currentList);
          return;
        }
        shopList = null;
        shopList = new ListMenu(getWidth() - 10, getHeight(), -1, -1);
        shopList.flags = 80;
        shopList.itemAnchor = Graphics.TOP | Graphics.RIGHT;
        shopList.marginX = shopList.width - 10;
        shopList.marginY = 10;
        // Leaves room below the rows for two lines of font 3.
        shopList.viewHeight = shopList.height - shopList.marginY - 1 - (GMIDlet.getFontHeight(3) << 1);
        for (int j = 0; j < goods.length; j++) {
          shopList.addItem(goods[j]);
        }
        ListMenu.title = "Tyson " + GameScreen2.player.experience;
        if (goods.length > 0) {
          if (GameScreen2.player != inventory) {
            shopList.selectItem = buyItem;
            GameScreen2.state = 8;
          } else {
            shopList.selectItem = sellItem;
            GameScreen2.state = 9;
          }
        } else {
          shopList.itemAnchor = Graphics.TOP | Graphics.HCENTER;
          shopList.marginX = shopList.width >> 1;
          shopList.appendItemWithTitle(UiNode.MENU, 20, null);
        }
        shopList.backItem = new UiNode(UiNode.PROPERTY, 14, currentList);
        shopList.refreshSelection();
        shopList.listener = this;
        showList(shopList);
        phase = 3;
      }
    } else {
      // New game, continue and start all discard any running session and build a new one. New game
      // clears the saved state with `readSave(null, -1)`, and start sets `startMode` with level
      // index 2. The loading list is shown before `loadPlayer` runs.
      if (session != null) {
        session.stop();
        session = null;
      }
      if (item == newGameItem) {
        try {
          GameScreen2.readSave(null, -1);
        } catch (IOException e) {
        }
      }
      startMode = false;
      if (item == newGameItem) {
        sessionStart = 0L;
        levelIndex = 0;
      } else if (item == startItem) {
        startMode = true;
        levelIndex = 2;
      }
      session = new GameScreen2(this);
      showList(createLoadingList(false));
      session.loadPlayer();
    }
    if (item == exitItem) {
      midlet.exitApp();
      return;
    }
    if (item == quitItem) {
      // Quitting asks first. The confirm item is made once and reused until it is chosen, and
      // going back returns to the options menu.
      ListMenu confirm = new ListMenu(getWidth() - 10, getHeight(), -1, -1);
      confirm.appendItem(2, strings[5]);
      if (confirmItem == null) {
        confirmItem = new UiNode(UiNode.TEXT, 23, mainList);
      }
      confirm.selectItem = confirmItem;
      confirm.backItem = new UiNode(UiNode.PROPERTY, 24, optionsList);
      confirm.listener = this;
      confirm.refreshSelection();
      showList(confirm);
      return;
    }
    // Confirmed quit drops the session without saving it and returns to the main menu.
    if (item == confirmItem) {
      confirmItem = null;
      showList(mainList);
      session.stop();
      session.dispose();
      session = null;
      return;
    }
    if (item == settingsItem) {
      ListMenu settings = new ListMenu(getWidth() - 10, getHeight(), -1, -1);
      soundItem.index = GMIDlet.getSoundOption(3);
      settings.addItem(soundItem);
      vibrationItem.index = GMIDlet.getSoundOption(4);
      settings.addItem(vibrationItem);
      // The language can only change outside a game. Flag 0x80 makes painting hold `paintLock`,
      // since choosing a language reloads the texts.
      if (session == null && languageCount > 1) {
        languageItem.index = languageIndex;
        settings.addItem(languageItem);
        settings.flags |= 0x80;
      }
      // ok returns to the list that opened the settings, and selecting it, handled below, writes
      // the settings to the store.
      okItem = new UiNode(UiNode.PROPERTY, 14, list);
      settings.backItem = okItem;
      settings.listener = this;
      settings.refreshSelection();
      showList(settings);
      return;
    }
    if (item == soundItem) {
      GMIDlet.setSoundOption(3, soundItem.index);
      return;
    }
    if (item == vibrationItem) {
      GMIDlet.setSoundOption(4, vibrationItem.index);
      return;
    }
    if (languageCount > 1 && item == languageItem) {
      // Reloads every text array for the new language and relabels the visible list right away.
      languageIndex = (byte) languageItem.index;
      loadStrings();
      currentList.updateLabels();
      return;
    }
    if (item == okItem) {
      okItem = null;
      if (languageItem != null) {
        languageItem.y = 0;
      }
      saveStore();
      return;
    }
    if (item == loadItem) {
      loadList = createSlotList(true, list);
      showList(loadList);
      return;
    }
    if (item == saveItem) {
      saveList = createSlotList(false, list);
      showList(saveList);
      return;
    }
    if (loadList != null && list == loadList && item.type != UiNode.PROPERTY) {
      int slot;
      // Finds the slot by matching the item against `listItems`, which `createSlotList` filled by
      // slot number. Loading then goes on exactly as continue.
      for (slot = 0; item != listItems[slot]; slot++) {}
      if (item != null) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(saveData[slot]));
        try {
          GameScreen2.readSave(stream, slot);
        } catch (Exception e) {
        } finally {
          try {
            stream.close();
          } catch (IOException e) {
          }
        }
        itemSelected(continueItem, list);
        return;
      }
    } else if (saveList != null && list == saveList && item.type != UiNode.PROPERTY) {
      int slot;
      // The save list offers only slots 1–4. Writing a manual save clears the automatic slot 0,
      // then persists the store and returns to the list behind the save list.
      for (slot = 0; item != listItems[slot]; slot++) {}
      if (item != null) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
          GameScreen2.writeSave(dout);
          saveData[0] = null;
          saveData[slot] = bout.toByteArray();
        } catch (IOException e) {
        } finally {
          try {
            dout.close();
          } catch (IOException e) {
          }
        }
        saveStore();
        showList((ListMenu) list.backItem.value);
      }
    }
  }

  /**
   * Flags 21 combine 0x10 (no slide), 0x4 (title and loading sprite) and 0x1 (margin under the
   * title). The non-animated form resets the sprite to frame 0 and adds the current level's text
   * when `levelIndex` falls within `menuTexts`.
   */
  public final ListMenu createLoadingList(boolean animate) {
    ListMenu list = new ListMenu(getWidth() - 10, getHeight(), -1, -1);
    list.flags = 21;
    ListMenu.display = this;
    list.addItem(new UiNode(UiNode.MENU, 31, (String[]) null));
    list.appendItem(2, "");
    if (animate) {
      loadingScreen.setAnimation(0, false);
    } else {
      loadingScreen.setFrame(0, 0);
      if (levelIndex >= 0 && levelIndex < menuTexts.length) {
        list.appendItem(2, menuTexts[levelIndex]);
      }
    }
    list.listener = this;
    list.refreshSelection();
    return list;
  }

  /**
   * Central screen switch. A list becomes `currentList`, and lists without flag 0x10 slide in from
   * the right edge. Leaving play moves `state` from 1 to 2. Passing null returns to the game:
   * `state` becomes 1, the session resumes, and sound 1 or 2 plays depending on the session state.
   */
  public final void showList(ListMenu list) {
    if (pendingList == list) {
      pendingList = null;
    }
    // `listItems` maps slot rows back to slot numbers and only matters while a load or save list
    // is showing.
    if (list != loadList && list != saveList) {
      listItems = null;
    }
    if (list != null) {
      // Undoes the centring applied in the buy and sell dialog, so the selected row lines up with
      // the shop's right-aligned items again.
      if (list == shopList && list.selected != null && list.selected.type == UiNode.UIROW) {
        UiNode[] parts = (UiNode[]) list.selected.value;
        parts[0].x = -parts[1].getWidth();
      }
      if ((list.flags & 0x10) == 0) {
        slideOffset = getWidth();
      } else {
        slideOffset = 0;
      }
      this.currentList = list;
      if (state == 1) {
        state = 2;
      }
      this.currentList.updateLabels();
      if (list != loadList) {
        loadList = null;
      } else if (list != saveList) {
        saveList = null;
      }
      if (list == mainList || list == playMenuList) {
        GMIDlet.playSound(0);
        return;
      }
    } else {
      ListMenu.repaintThread = null;
      state = 1;
      session.resume();
      GMIDlet.playSound(GameScreen2.state != 3 && GameScreen2.state != 5 ? 1 : 2);
    }
  }

  /**
   * Loading lists every slot that holds data, including the automatic slot 0. Saving lists slots
   * 1–4, with the empty or unreadable ones shown as placeholder entries. `listItems[slot]` records
   * each slot's row, so skipped slots stay null. A slot whose header cannot be read is cleared
   * from `saveData`.
   */
  public final ListMenu createSlotList(boolean forLoading, ListMenu back) {
    ListMenu list = new ListMenu(getWidth() - 10, getHeight(), -1, -1);
    list.flags = 3;
    try {
      listItems = new UiNode[5];
      int used = 0;
      for (int slot = 0; slot < 5; slot++) {
        if (saveData[slot] != null && (forLoading || slot > 0)) {
          String[] info = new String[2];
          DataInputStream stream = new DataInputStream(new ByteArrayInputStream(saveData[slot]));
          try {
            GameScreen2.readSaveInfo(stream, info);
          } catch (IOException e) {
            saveData[slot] = null;
            if (!forLoading && slot > 0) {
              listItems[slot] = list.appendItemWithTitle(UiNode.TEXT, 20, null);
            }
            continue;
          } finally {
            stream.close();
          }
          used++;
          // slot 0 holds the automatic save
          if (slot == 0) {
            // The automatic save's first line is replaced by `strings[29]`, and its own first line
            // moves to the second line.
            info[1] = info[0];
            info[0] = strings[29];
          }
          listItems[slot] = list.appendItem(UiNode.MULTILINETEXT, info);
        } else if (!forLoading && slot > 0) {
          listItems[slot] = list.appendItemWithTitle(UiNode.TEXT, 20, null);
        }
      }
      // A load list with no readable slot gets a single placeholder entry instead.
      if (forLoading && used == 0) {
        list.appendItemWithTitle(UiNode.MENU, 20, null);
      }
      ((UiNode) list.items.elementAt(0)).y = 1;
    } catch (IOException e) {
    }
    list.backItem = new UiNode(UiNode.PROPERTY, 14, back);
    list.refreshSelection();
    list.listener = this;
    return list;
  }

  /** Scrambles one save byte: xor with the key, then rotate right by shift. */
  public static final int encodeByte(int key, int shift, int value) {
    int mixed = value ^ key;
    // Example: value 0x0F, key 0x01, shift 1 gives 0x0E after the xor and 0x07 after the right
    // rotation. Decoding rotates 0x07 left by 1 to 0x0E and xors with 1 to get 0x0F back.
    return 0xff & ((0xff & mixed) >> shift | mixed << 8 - shift);
  }

  /** Reverses {@link #encodeByte}: rotate left by shift, then xor with the key. */
  public static final int decodeByte(int key, int shift, int value) {
    int rotated = 0xff & ((0xff & value) >> 8 - shift | value << shift);
    return rotated ^ key;
  }

  /**
   * The language file begins with five string arrays read in a fixed order: general strings,
   * dialog texts, script texts, menu texts and action names. `loadTextPage` skips past these same
   * blocks by number. Any failure retries once with language 0; if language 0 fails too, there is
   * no further retry.
   */
  private final void loadStrings() {
    try {
      synchronized (paintLock) {
        DataInputStream stream = new DataInputStream(getClass()
            .getResourceAsStream("/text__" + languages[languageIndex] + ".txt"));
        strings = null;
        strings = GMIDlet.readStringArray(stream);
        dialogStrings = null;
        scriptTexts = null;
        menuTexts = null;
        Action.names = null;
        dialogStrings = GMIDlet.readStringArray(stream);
        scriptTexts = GMIDlet.readStringArray(stream);
        menuTexts = GMIDlet.readStringArray(stream);
        Action.names = GMIDlet.readStringArray(stream);
        stream.close();
        if (soundItem != null) {
          // Relabels the sound item's first option in the new language; the bar labels stay the
          // same.
          soundItem.value = new String[] { strings[22], "II", "IIII", "IIIIII" };
        }
      }
    } catch (Exception e) {
      // fall back to the first language
      if (languageIndex != 0) {
        languageIndex = 0;
        loadStrings();
      }
    }
  }

  /**
   * Logo screen: a white fill with the backdrop centred and a row of tile images along the top and
   * bottom edges. For example, a width of 240 with 32 pixel tiles draws 8 tiles per row, the last
   * one clipped. Without both images only the white fill is drawn.
   */
  public final void paintLogo() {
    int width = getWidth();
    int height = getHeight();
    GMIDlet.graphics.setColor(255, 255, 255);
    GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
    if (backdropImage != null && tileImage != null) {
      GMIDlet.graphics.setClip(0, 0, width, height);
      int logoWidth = backdropImage.getWidth();
      int logoHeight = backdropImage.getHeight();
      GMIDlet.graphics.drawImage(backdropImage, width - logoWidth >> 1, height - logoHeight >> 1, Graphics.TOP | Graphics.LEFT);
      int tileWidth = tileImage.getWidth();
      int tileHeight = tileImage.getHeight();
      for (int x = 0; x < width; x += tileWidth) {
        GMIDlet.graphics.drawImage(tileImage, x, 0, Graphics.TOP | Graphics.LEFT);
      }
      int bottom = height - tileHeight;
      for (int x = 0; x < width; x += tileWidth) {
        GMIDlet.graphics.drawImage(tileImage, x, bottom, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Drops the logo images once the splash moves past the logo, so their memory can be reclaimed.
   */
  public final void releaseLogo() {
    backdropImage = null;
    tileImage = null;
  }

  /**
   * Reads the backdrop and tile images from "/lm". If reading fails, the images not yet read stay
   * null and `paintLogo` shows a plain white screen.
   */
  public final void loadSplashImages() {
    DataInputStream in = null;
    try {
      in = new DataInputStream(getClass().getResourceAsStream("/lm"));
      backdropImage = GMIDlet.loadImage(in, -1);
      tileImage = GMIDlet.loadImage(in, -1);
    } catch (Exception e) {
      return;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Exception e) {
      }
    }
  }

  /** Waits until the canvas is shown again after being hidden; returns true if it was hidden. */
  public final boolean waitForFocus() {
    if (hideTime > 0L) {
      hideTime = 0L;
      // Polls every 100 ms until `showNotify` sets a new `showTime`.
      while (showTime <= 0L) {
        synchronized (waitLock) {
          try {
            waitLock.wait(100L);
          } catch (InterruptedException e) {
          }
        }
      }
      // When back on a menu with no session, this sets the menu loop to play sound 0 again 2000 ms
      // after the canvas reappears.
      if (state == 2 && session == null) {
        timeoutAt = showTime + 2000L;
      }
      return true;
    }
    return false;
  }

  /**
   * Fills the screen, then tiles image 1 below the title height. Columns start one tile to the
   * left, so the `bgScroll` shift never leaves a gap at either edge. It returns the height of
   * title image 0, which callers use for their layout.
   */
  public final int paintBackground(boolean withTitle) {
    GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
    int width = getWidth();
    int height = getHeight();
    int titleHeight = GMIDlet.getImageHeight(0);
    GMIDlet.graphics.setColor(32197);
    GMIDlet.graphics.fillRect(0, 0, width, height);
    int tileWidth = GMIDlet.getImageWidth(1);
    int tileHeight = GMIDlet.getImageHeight(1);
    for (int x = -tileWidth; x < width + tileWidth; x += tileWidth) {
      for (int y = titleHeight; y < height + tileHeight; y += tileHeight) {
        GMIDlet.drawImageIndex(1, x + bgScroll, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (withTitle) {
      GMIDlet.drawImageIndex(0, width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
    }
    return titleHeight;
  }
}
