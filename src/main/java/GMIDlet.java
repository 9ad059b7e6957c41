/*
 * Serves as the MIDlet entry point and as a static hub for the game's images, bitmap fonts,
 * sprites and sounds. initImages first splits one shared image array into plain images, font
 * strips and sprite sheets. The loaders then fill it from DataInputStream records, where an image
 * can carry extra frames stored as byte patches. The draw methods all paint through the static
 * graphics field, and fonts and sprite tables use the boundaries that initImages set. Sounds are
 * loaded into numbered slots, and only one MMAPI Player is current at a time; playerUpdate closes
 * sounds that finish unless they are the current looping one.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GMIDlet extends MIDlet implements javax.microedition.media.PlayerListener
{

    public static final byte[] keyCodes = new byte[15];
    /**
     * Every draw method paints through this; none of them checks it for null, so it must hold a
     * Graphics before any drawing.
     */
    public static Graphics graphics;
    private static Display display;
    private static GameScreen canvas;
    /**
     * Both boundaries start at Integer.MAX_VALUE, so before initImages runs, loadFont computes a
     * font count of zero.
     */
    public static int firstSheetImage = Integer.MAX_VALUE;
    public static int firstFontImage = Integer.MAX_VALUE;
    private static GMIDlet instance;
    /**
     * Holds plain images from index 0, then font strips from firstFontImage, then sprite sheets
     * from firstSheetImage.
     */
    public static Image images[];
    /**
     * For each first slot of an image record, the low bits hold its frame count and 0x80 marks bit
     * 4 of the record's info byte.
     */
    public static byte[] imageFlags;
    /**
     * Volume percentages for the volume levels 1 to 3, looked up as level minus one.
     */
    public static final byte[] volumeLevels = new byte[]
    {
        (byte) 33, (byte) 66, (byte) 100
    };
    /**
     * Bits 0 and 1 hold the volume level (0 means off), bit 2 enables vibration and bit 3 is a
     * further on/off option; 15 starts with every option on at full volume.
     */
    public static byte soundFlags = 15;
    /**
     * Each sound slot holds a byte[] sampled sound or a short[3] tone, and several slots may share
     * one object.
     */
    public static Object[] sounds;
    /**
     * Indexed by the last byte of a sampled sound and prefixed with "audio/" to form the MIME
     * type.
     */
    private static final String[] audioTypes = new String[]
    {
        "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
    };
    /**
     * The single player that stopSound and playerUpdate release; it is null when nothing sampled
     * is current.
     */
    private static Player player;
    /**
     * Slot of the sound that player is playing, or -1 for none.
     */
    public static int currentSound = -1;
    /**
     * charKeys and charValues are parallel: the character at a position in charKeys is drawn as
     * the base character at the same position in charValues.
     */
    private static String charKeys;
    private static String charValues;
    /**
     * Accent style for each charKeys position; 0 means no accent.
     */
    private static byte[] charStyles;
    private static String[] symbols;
    /**
     * Fixed glyph width per font, or -1 when the font has its own glyphWidths table.
     */
    private static byte[] charWidth;
    private static byte[] heights;
    private static byte[] offsetX;
    private static byte[] offsetY;
    /**
     * Per-font pixel widths of the glyphs as they lie left to right in the strip; null for
     * fixed-width fonts.
     */
    private static byte[][] glyphWidths;
    /**
     * True for fonts that draw letters only in capitals, which moves the symbols to start at glyph
     * 26 instead of 52.
     */
    private static boolean[] upperCase;
    private static boolean[] shadowed;
    private static byte[] spaceWidths;
    private static byte[] letterSpacing;
    /**
     * Shared by all fonts; whichever font carries option 3 last sets it.
     */
    public static byte[] extraData;
    /**
     * Shared by all fonts and replaced by font option 4.
     */
    public static byte lineGap = 3;
    /**
     * Five bytes per entry: four bytes copied from the stream, then an absolute image index.
     */
    public static byte[] frameTable;
    /**
     * Five bytes per entry: unsigned source x and y, signed width and height, then the image
     * index.
     */
    public static byte[] spriteTable;

    public final void startApp() throws javax.microedition.midlet.MIDletStateChangeException
    {
        instance = this;
        // Creates the canvas only on the first start, so a resume after pauseApp keeps the
        // existing screen.
        if (display == null)
        {
            display = Display.getDisplay(this);
            canvas = new GameScreen(this);
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            canvas.runLoop();
        }
    }

    public final void pauseApp()
    {
        if (canvas != null)
        {
            // Passes the pause to the canvas as if it were hidden.
            canvas.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        exitApp();
    }

    public final void exitApp()
    {
        // Sets the game screen's phase to -1 and releases any current sound.
        GameScreen.phase = -1;
        stopSound();
    }

    public static final String[] readStringArray(DataInputStream in) throws IOException
    {
        // A short count comes first, so a negative count throws NegativeArraySizeException.
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    public static final void initImages(int imageCount, int fontCount, int sheetCount)
    {
        // Example: counts of 10, 2 and 3 give fonts in slots 10 and 11, sheets in slots 12 to 14,
        // and an array of 15. Calling it again drops every loaded image.
        firstFontImage = imageCount;
        firstSheetImage = imageCount + fontCount;
        images = new Image[imageCount + fontCount + sheetCount];
        imageFlags = new byte[images.length];
    }

    public static final int getImageWidth(int imageIndex)
    {
        return images[imageIndex].getWidth();
    }

    public static final int getImageHeight(int imageIndex)
    {
        return images[imageIndex].getHeight();
    }

    /** A frame's change count: a byte, or a zero then a short */
    private static int readChangeCount(java.io.DataInputStream dis) throws IOException
    {
        int count = Sprite.toUnsigned(dis.readByte());
        if (count == 0)
        {
            count = dis.readShort();
        }
        return count;
    }

    /**
     * Reads one record: an info byte, a short image length, that many encoded image bytes, then,
     * if info bit 2 is set, a short frame count followed by one change list for each frame after
     * the first. A negative startAt decodes every frame into consecutive slots from frameIndex.
     * Otherwise only frame startAt is decoded, into frameIndex. Either way the whole record is
     * consumed.
     */
    public static final void loadImageFrames(java.io.DataInputStream dis, int frameIndex, int startAt) throws IOException
    {
        byte info = dis.readByte();
        short imageLength = dis.readShort();

        boolean containsFrames = true;
        // Without bit 2 there is a single frame, so any startAt becomes 0.
        if ((info & 2) == 0)
        {
            containsFrames = false;
            startAt = 0;
        }

        // An empty image returns before the frame count is read and before imageFlags is set.
        if (imageLength == 0)
        {
            return;
        }
        byte[] imageData = new byte[imageLength];
        dis.readFully(imageData);
        short frameCount = 1;
        if (containsFrames)
        {
            frameCount = dis.readShort();
        }

        if (startAt < 0)
        {
            int currFrameIndex = frameIndex;
            byte[] newImage = new byte[imageLength];
            short currFrame = 0;
            while (currFrame < frameCount)
            {
                // Each frame starts again from the base bytes, so a frame's changes apply to frame
                // 0 and are not stacked on the frame before.
                System.arraycopy(imageData, 0, newImage, 0, imageData.length);
                if (currFrame > 0)
                {
                    int frameNumChanges = readChangeCount(dis);
                    for (int num = 0; num < frameNumChanges; num++)
                    {
                        // Each change is three bytes, a short offset and a new byte value, which
                        // is why skipped lists advance by count times three.
                        newImage[dis.readShort()] = dis.readByte();
                    }
                }
                // A slot that is already filled is left as it is, but its change list has still
                // been read.
                if (images[currFrameIndex] == null)
                {
                    images[currFrameIndex] = Image.createImage(newImage, 0, newImage.length);
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
                currFrameIndex++;
                currFrame++;
            }
        }
        else
        {
            int currFrame = 0;
            // Frame 0 has no change list. Example: for startAt 2, the loop skips frame 1's list,
            // then frame 2's list is read and applied.
            if (startAt > 0)
            {
                while (++currFrame < startAt)
                {
                    int num = readChangeCount(dis);
                    dis.skipBytes(num * 3);
                }
                int num = readChangeCount(dis);
                for (int i = 0; i < num; i++)
                {
                    imageData[dis.readShort()] = dis.readByte();
                }
            }
            if (images[frameIndex] == null)
            {
                Image image = Image.createImage(imageData, 0, imageData.length);
                try
                {
                    Thread.sleep(50L);
                }
                catch (InterruptedException ex)
                {
                }
                images[frameIndex] = image;
            }
            // Skips the change lists of the remaining frames so the stream ends at the next
            // record.
            while (++currFrame < frameCount)
            {
                int num = readChangeCount(dis);
                dis.skipBytes(num * 3);
            }
        }

        // Example: a record with 5 frames and info bit 4 set stores 5 | 0x80 in the first slot
        // only.
        imageFlags[frameIndex] = (byte) frameCount;
        if ((info & 4) != 0)
        {
            imageFlags[frameIndex] |= 0x80;
        }
    }

    /**
     * Reads one record of an ignored info byte, a short size and the image bytes, and returns the
     * decoded image, or null when the size is not positive. A negative imageNum only returns the
     * image without storing it.
     */
    public static final Image loadImage(java.io.DataInputStream dataInputStream, int imageNum) throws IOException
    {
        Image imageToLoad = null;
        short imageSize;
        if (imageNum >= 0)
        {
            // The slot is cleared first, so an empty record leaves it null.
            images[imageNum] = null;
        }
        dataInputStream.readByte();
        if ((imageSize = dataInputStream.readShort()) > 0)
        {
            byte imageData[] = new byte[imageSize];
            dataInputStream.readFully(imageData, 0, imageSize);
            imageToLoad = Image.createImage(imageData, 0, imageData.length);

            try
            {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex)
            {
            }

            if (imageNum >= 0)
            {
                images[imageNum] = imageToLoad;
            }
        }
        return imageToLoad;
    }

    public static final void drawImage(Image image, int x, int y, int anchor)
    {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawImageIndex(int index, int x, int y, int anchor)
    {
        graphics.drawImage(images[index], x, y, anchor);
    }

    /**
     * Treats the image as a grid of equal cells and draws one cell; integer division drops
     * leftover pixels. Example: a 100×20 image with 10 columns and 1 row draws frame 3 from x 30,
     * 10 pixels wide.
     */
    public static final void drawFrame(int imageIndex, int x, int y, int columns, int rows, int frameX, int frameY)
    {
        Image image = images[imageIndex];
        int frameWidth = image.getWidth() / columns;
        int frameHeight = image.getHeight() / rows;
        graphics.drawRegion(image, frameX * frameWidth, frameY * frameHeight, frameWidth, frameHeight,
                0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws numDigits positions right to left from a strip of the ten digits 0 to 9, with x as the
     * right edge. It returns the left edge of the leftmost position, blanks included. Example: 42
     * with 4 digits, width 8 and x 100 draws 2 at 92 and 4 at 84, leaves two blanks and returns
     * 68. A negative number draws only blanks.
     */
    public static final int drawNumber(int imageIndex, int number, int numDigits, int x, int y, int oneSpacing, boolean showExtraZero)
    {
        int digitWidth = getImageWidth(imageIndex) / 10;
        int startX = x - digitWidth;
        int digit;
        for (int i = 0; i < numDigits; i++)
        {
            // 10 stands for a blank position. Once the number runs out, positions stay blank
            // unless showExtraZero is set, but the first position always shows 0, so zero itself
            // is drawn.
            digit = 10;
            if (number > 0)
            {
                digit = number % 10;
            }
            else if (number == 0)
            {
                if ((showExtraZero) || (i == 0))
                {
                    digit = 0;
                }
            }
            if (digit < 10)
            {
                drawFrame(imageIndex, startX, y, 10, 1, digit, 0);
            }
            // The step after a 1 adds oneSpacing, so a negative value pulls the next digit closer.
            startX -= digitWidth + ((digit == 1) ? oneSpacing : 0);

            number /= 10;
        }
        return startX + digitWidth;
    }

    /**
     * Type is a bit mask into soundFlags. For any type but 3, a non-zero value becomes -1 so that
     * type & value sets the type's bits and 0 clears them. Type 3 stores the volume level 0 to 3
     * in the low two bits. Example: type 4 with value 1 turns on vibration.
     */
    public static final void setSoundOption(int type, int value)
    {
        if (type != 3 && value != 0)
        {
            value = -1;
        }
        soundFlags = (byte) ((~type & soundFlags) | (type & value));
        if (type == 3)
        {
            // Level 0 silences the current sound; a running player instead takes the new level at
            // once.
            if (value == 0)
            {
                stopSound();
            }
            else if (player != null && player.getState() == Player.STARTED)
            {
                VolumeControl vc;
                if ((vc = (VolumeControl) player.getControl("VolumeControl")) != null)
                {
                    vc.setLevel(volumeLevels[value - 1]);
                }
            }
            else if (GameScreen.session == null)
            {
                // With nothing playing and no game session, raising the volume starts sound slot
                // 0.
                playSound(0);
            }
        }
    }

    public static final int getSoundOption(int type)
    {
        if (type == 3)
        {
            // Returns the volume level 0 to 3; the other types return 1 if any of their bits are
            // set, else 0.
            return type & soundFlags;
        }
        if ((type & soundFlags) > 0)
        {
            return 1;
        }
        return 0;
    }

    public static final void vibrate(int duration)
    {
        // Does nothing while vibration bit 2 is clear.
        if ((soundFlags & 4) != 0)
        {
            display.vibrate(duration);
        }
    }

    public static final void stopSound()
    {
        // Each release step has its own try, so a failing stop still lets deallocate and close
        // run. currentSound is reset to -1 even when nothing was playing.
        if (currentSound >= 0 && player != null)
        {
            try
            {
                player.stop();
            }
            catch (Exception ex)
            {
            }
            try
            {
                player.deallocate();
            }
            catch (Exception ex)
            {
            }
            try
            {
                player.close();
            }
            catch (Exception ex)
            {
            }
            player = null;
        }
        currentSound = -1;
    }

    public static final void playSound(int sound)
    {
        javax.microedition.media.Player newPlayer = null;
        byte[] snd;
        short[] note;
        java.io.InputStream is;
        try
        {
            // Plays nothing while the volume level is 0. Every exception is swallowed, including a
            // bad audio type index.
            boolean soundOn = (soundFlags & 3) != 0;
            if (!soundOn)
            {
                return;
            }
            // A request for an empty slot 1 or 2 still silences the current sound.
            if (sounds == null || sound < 0 || sound >= sounds.length || sounds[sound] == null)
            {
                if ((sound == 1 || sound == 2) && currentSound >= 0)
                {
                    stopSound();
                }
            }
            else
            {
                // Asking again for the looping sound that is already running (0, 1 or 2) leaves it
                // running, and sound 16 never interrupts a running sound. Any other request stops
                // the current one first.
                if (currentSound >= 0 && player != null && player.getState() == javax.microedition.media.Player.STARTED)
                {
                    if ((currentSound != sound || sound != 0 && sound != 1 && sound != 2) && sound != 16)
                    {
                        stopSound();
                    }
                    else
                    {
                        return;
                    }
                }
                // The stream excludes the last byte, which holds the audio type index rather than
                // sound data.
                if (sounds[sound] instanceof byte[])
                {
                    snd = (byte[]) sounds[sound];
                    is = new java.io.ByteArrayInputStream(snd, 0, snd.length - 1);
                    try
                    {
                        newPlayer = javax.microedition.media.Manager.createPlayer(is, "audio/" + audioTypes[snd[snd.length - 1]]);
                        newPlayer.realize();
                        newPlayer.prefetch();
                        newPlayer.addPlayerListener(instance);
                        // Slots 0, 1 and 2 loop without end (-1); all others play once.
                        newPlayer.setLoopCount((sound == 1 || sound == 0 || sound == 2) ? -1 : 1);
                        VolumeControl vc;
                        if ((vc = (VolumeControl) newPlayer.getControl("VolumeControl")) != null)
                        {
                            vc.setLevel(volumeLevels[(soundFlags & 3) - 1]);
                        }
                        newPlayer.start();
                        // Only a successful start replaces player and currentSound; on failure the
                        // new player is closed and nothing is current.
                        currentSound = sound;
                        player = newPlayer;
                    }
                    catch (Exception ex)
                    {
                        if (newPlayer != null)
                        {
                            try
                            {
                                newPlayer.close();
                            }
                            catch (Exception ex2)
                            {
                            }
                        }
                    }
                    finally
                    {
                        try
                        {
                            is.close();
                        }
                        catch (java.io.IOException ex)
                        {
                        }
                    }
                }
                else // tone
                {
                    // A tone holds the note, the duration and the volume for Manager.playTone. It
                    // leaves player and currentSound untouched.
                    note = (short[]) sounds[sound];
                    try
                    {
                        javax.microedition.media.Manager.playTone(note[0], note[1], note[2]);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads a short record count and fills 19 slots. Each record has a type byte (4 for sampled, 5
     * for tone), its data, a short count of byte slot indices that share the same object, and an
     * ignored short. An exception inside a record is swallowed and the loop goes on with the next
     * count.
     */
    public static final void loadSounds(java.io.DataInputStream dis) throws IOException
    {
        sounds = new Object[19];
        int numSounds;
        Object sound;
        int numSoundsRef;
        numSounds = dis.readShort();
        while (numSounds-- > 0)
        {
            try
            {
                switch (dis.readByte())
                {
                    case 4:
                        // Reads one byte more than the stored length; that byte is the audio type
                        // index used by playSound.
                        byte[] snd = new byte[dis.readShort() + 1];
                        dis.readFully(snd);
                        sound = snd;
                        break;
                    case 5:
                        // A tone record is a byte note, a short duration and a byte volume.
                        short note[] = new short[3];
                        note[0] = dis.readByte();
                        note[1] = dis.readShort();
                        note[2] = dis.readByte();
                        sound = note;
                        break;
                    default:
                        // An unknown type ends loading, leaving the rest of the stream unread.
                        return;
                }
                for (numSoundsRef = dis.readShort(); numSoundsRef > 0; numSoundsRef--)
                {
                    sounds[dis.readByte()] = sound;
                }
                dis.readShort(); // read and ignored
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Releases any player that reaches the end of its media, except the current one when it plays
     * a looping slot 0 to 2.
     */
    public final void playerUpdate(javax.microedition.media.Player player, String type, Object value)
    {

        // the player that ended: a looping current sound goes on
        if (type == javax.microedition.media.PlayerListener.END_OF_MEDIA && (player != GMIDlet.player || currentSound != 0 && currentSound != 1 && currentSound != 2))
        {
            try
            {
                player.deallocate();
            }
            catch (Exception ex)
            {
            }
            try
            {
                player.close();
            }
            catch (Exception ex)
            {
            }
            // Clearing the current state lets the next playSound start fresh instead of seeing a
            // finished player.
            if (player == GMIDlet.player)
            {
                GMIDlet.player = null;
                currentSound = -1;
            }
        }
    }

    public static final void loadFont(java.io.DataInputStream dataInputStream) throws IOException
    {
        // Loads the font strips, then the shared accent mapping, then one descriptor per font
        // record. The strips must come first because heights and fixed widths are measured from
        // the decoded images.
        int fontCount = firstSheetImage - firstFontImage;

        int fontImage = 0;
        while (fontImage < fontCount)
        {
            loadImageFrames(dataInputStream, fontImage + firstFontImage, -1);
            // A multi-frame record fills several font slots, so the loop advances by the frame
            // count stored in imageFlags.
            fontImage += imageFlags[firstFontImage + fontImage];
        }
        charKeys = dataInputStream.readUTF();
        charValues = dataInputStream.readUTF();

        charStyles = new byte[dataInputStream.readShort()];
        dataInputStream.readFully(charStyles, 0, charStyles.length);

        // This short and the one after the array allocation are read and ignored.
        dataInputStream.readShort();
        symbols = new String[fontCount];
        heights = new byte[fontCount];
        charWidth = new byte[fontCount];
        offsetX = new byte[fontCount];
        offsetY = new byte[fontCount];
        upperCase = new boolean[fontCount];
        shadowed = new boolean[fontCount];
        glyphWidths = new byte[fontCount][];
        letterSpacing = new byte[fontCount];
        spaceWidths = new byte[fontCount];
        dataInputStream.readShort();

        // Each font record reads a symbol string and a list of tagged options. Tags outside 0 to 8
        // read no value.
        for (int font = 0; font < fontCount; font++)
        {
            int currImage = font + firstFontImage;
            int numImages = imageFlags[currImage];
            symbols[font] = dataInputStream.readUTF();
            int symbolCount = symbols[font].length();
            heights[font] = (byte) images[currImage].getHeight();
            upperCase[font] = false;
            glyphWidths[font] = null;
            letterSpacing[font] = 0;
            short optionCount = dataInputStream.readShort();
            for (int option = optionCount; --option >= 0;)
            {
                switch (dataInputStream.readByte())
                {
                    case 0:
                        upperCase[font] = dataInputStream.readBoolean();
                        break;
                    case 1:
                        glyphWidths[font] = new byte[dataInputStream.readShort()];
                        dataInputStream.readFully(glyphWidths[font]);
                        break;
                    case 2:
                        letterSpacing[font] = dataInputStream.readByte();
                        break;
                    case 3:
                        // Options 3 and 4 set fields shared by all fonts, so a later font can
                        // overwrite an earlier one's values.
                        extraData = new byte[dataInputStream.readShort()];
                        dataInputStream.readFully(extraData);
                        break;
                    case 4:
                        lineGap = dataInputStream.readByte();
                        break;
                    case 5:
                        offsetX[font] = dataInputStream.readByte();
                        break;
                    case 6:
                        offsetY[font] = dataInputStream.readByte();
                        break;
                    case 7:
                        shadowed[font] = dataInputStream.readByte() != 0;
                        break;
                    case 8:
                        spaceWidths[font] = dataInputStream.readByte();
                        break;
                }
            }
            // For variable-width fonts the space width falls back to the first glyph's width when
            // no positive option 8 was given.
            if (glyphWidths[font] != null)
            {
                charWidth[font] = -1;
                if (spaceWidths[font] <= 0)
                {
                    spaceWidths[font] = glyphWidths[font][0];
                }
            }
            else
            {
                if ((upperCase[font]))
                {
                    // The strip width is split evenly. Example: a 320-pixel strip with 14 symbols
                    // in a mixed-case font gives 320 / (50 + 14) = 5.
                    charWidth[font] = (byte) (images[currImage].getWidth() / (26 + symbolCount - 1));
                }
                else
                {
                    charWidth[font] = (byte) (images[currImage].getWidth() / (50 + symbolCount));
                }
            }
            // The extra frames of a multi-frame font record become further fonts that copy this
            // font's settings and read no descriptor of their own.
            while (numImages > 1)
            {
                font++;
                symbols[font] = symbols[font - 1];
                symbolCount = symbols[font].length();
                heights[font] = heights[font - 1];
                charWidth[font] = charWidth[font - 1];
                upperCase[font] = upperCase[font - 1];
                glyphWidths[font] = glyphWidths[font - 1];
                letterSpacing[font] = letterSpacing[font - 1];
                spaceWidths[font] = spaceWidths[font - 1];
                offsetX[font] = offsetX[font - 1];
                offsetY[font] = offsetY[font - 1];
                shadowed[font] = shadowed[font - 1];
                numImages--;
            }
        }
    }

    /**
     * Draws text glyph by glyph from the font's strip. Glyphs 0–25 are capitals, 26–51 are lower
     * case, and the symbols follow from 52 (or from 26 in capitals-only fonts). Characters above
     * 'z' are mapped through charKeys and may add an accent glyph taken from the end of the strip.
     * A font index past the array draws nothing.
     */
    public static final void drawString(int fontIndex, String text, int x, int y, int anchor)
    {
        if (firstFontImage + fontIndex >= images.length)
        {
            return;
        }
        Image image = images[firstFontImage + fontIndex];
        boolean upper = upperCase[fontIndex];
        // The anchor is turned into a top-left position using the measured width and the font
        // height.
        if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= getStringWidth(fontIndex, text);
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= getStringWidth(fontIndex, text) >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= heights[fontIndex];
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= heights[fontIndex] >> 1;
        }
        int accentX = 0;
        // A space advances by the fixed glyph width, or by spaceWidths for variable-width fonts.
        byte spaceWidth = charWidth[fontIndex] == -1 ? spaceWidths[fontIndex] : charWidth[fontIndex];
        byte currWidth = spaceWidth;
        byte currHeight = heights[fontIndex];
        int letterSpace = letterSpacing[fontIndex];
        int textLength = text.length();
        int glyphCount = charWidth[fontIndex] == -1 ? glyphWidths[fontIndex].length : 0;
        int accentY = 0;
        int symbolStart = 52;
        if (upper)
        {
            symbolStart = 26;
        }
        // kept across characters: a character missing from the symbols reuses the previous glyph index
        int glyph = 0;
        for (int currChar = 0; currChar < textLength; currChar++)
        {
            char currentChar = text.charAt(currChar);
            if (upper && ((currentChar >= 'A' && currentChar <= 'Z') || (currentChar >= 'a' && currentChar <= 'z')))
            {
                currentChar = Character.toUpperCase(currentChar);
            }
            boolean isSecondGlyph = false;
            byte accent = 0;
            // Accented characters are replaced by their base character, which is raised to a
            // capital in capitals-only fonts.
            if (currentChar > 'z')
            {
                int descriptionLength = charKeys.length();
                for (int dCount = 0; dCount < descriptionLength; dCount++)
                {
                    if (charKeys.charAt(dCount) == currentChar)
                    {
                        currentChar = charValues.charAt(dCount);
                        accent = charStyles[dCount];

                        if (upper)
                        {
                            currentChar = Character.toUpperCase(currentChar);
                        }
                        break;
                    }
                }
            }
            if (currentChar >= 'A' && currentChar <= 'Z')
            {
                glyph = currentChar - 'A';
                if (upper)
                {
                    isSecondGlyph = true;
                }
            }
            else if (currentChar >= 'a' && currentChar <= 'z')
            {
                // Example: 'c' becomes glyph 28.
                glyph = currentChar - 'a' + 25 + 1;
                isSecondGlyph = true;
            }
            else
            {
                // A space draws nothing and just advances.
                if (currentChar == ' ')
                {
                    x += spaceWidth + letterSpace;
                    continue;
                }
                int symbolCount = symbols[fontIndex].length();
                for (int symbol = 0; symbol < symbolCount; symbol++)
                {
                    if (symbols[fontIndex].charAt(symbol) == currentChar)
                    {
                        glyph = symbol + symbolStart;
                        break;
                    }
                }
            }
            int sourceX = 0;
            // For variable-width fonts the source x is the sum of the widths before the glyph. An
            // index at or past the table length falls back to glyph 0. Example: widths 5, 6, 4 and
            // 7 give glyph 3 a source x of 15 and a width of 7.
            if (charWidth[fontIndex] == -1)
            {
                int currentLetter = 0;
                while (glyph > currentLetter && glyph < glyphCount)
                {
                    sourceX += glyphWidths[fontIndex][currentLetter];
                    currentLetter++;
                }
                currWidth = glyphWidths[fontIndex][currentLetter];
            }
            else
            {
                // Fixed width: glyph 28 with width 5 starts at x 140.
                sourceX = glyph * currWidth;
            }
            graphics.drawRegion(image, sourceX, 0, currWidth, currHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            if (accent > 0)
            {
                accentX = currWidth >> 1;
                // position of the accent glyph, counted back from the end of the strip
                int accentSlot = 4;
                // Picks which accent cell, counted back from the end of the strip: styles 1–3 use
                // the fourth from the end, 4–5 the third, 6–7 the second, and above 7 the last.
                switch (accent)
                {
                    case 4:
                    case 5:
                        accentSlot = 3;
                        break;
                    case 6:
                    case 7:
                        accentSlot = 2;
                        break;
                    default:
                        if (accent > 7)
                        {
                            accentSlot = 1;
                        }
                        break;
                }

                // Each accent cell is split into a top and a bottom half, each half the glyph
                // height.
                int accentHeight = currHeight >> 1;
                byte accentWidth;
                if (charWidth[fontIndex] == -1)
                {
                    // Example: with slot 2 and last widths 6 and 5, the accent is 6 wide and
                    // starts at the image width minus 11.
                    accentWidth = glyphWidths[fontIndex][glyphCount - accentSlot];
                    sourceX = image.getWidth();
                    while (accentSlot > 0)
                    {
                        sourceX -= glyphWidths[fontIndex][glyphCount - accentSlot];
                        accentSlot--;
                    }
                }
                else
                {
                    accentWidth = currWidth;
                    sourceX = image.getWidth() - accentWidth * accentSlot;
                }
                // Odd styles 3, 5, 7 and 9 take the bottom half of the cell; the others take the
                // top half.
                if (accent == 3 || accent == 5 || accent == 7 || accent == 9)
                {
                    accentY = accentHeight;
                }
                if (accent == 2)
                {
                    accentX += accentWidth >> 1;
                }
                // Anchored at its bottom centre over the glyph's middle, so it sits above y. The
                // offsetY shift applies to lower-case letters and to any character in a
                // capitals-only font.
                graphics.drawRegion(image, sourceX, accentY, accentWidth, accentHeight, 0,
                    x + accentX + offsetX[fontIndex], y + ((isSecondGlyph || upper) ? offsetY[fontIndex] : 0),
                    Graphics.HCENTER | Graphics.BOTTOM);
                accentY = 0;
            }
            x += currWidth + letterSpace;
        }
    }

    /**
     * Sums getCharWidth over the text, so letter spacing is included.
     */
    public static final int getStringWidth(int fontIndex, String text)
    {
        int strWidth = 0;
        int textLength = text.length();
        for (int currChar = 0; currChar < textLength; currChar++)
        {
            strWidth += getCharWidth(fontIndex, text.charAt(currChar));
        }
        return strWidth;
    }

    /**
     * Returns -1 when no fonts are loaded or the index is out of range. Fixed-width fonts give the
     * glyph width plus letter spacing. Variable-width fonts map the character to a glyph as
     * drawString does and add letter spacing, except for a space, whose width is returned alone. A
     * character found nowhere is measured as glyph 0.
     */
    public static final int getCharWidth(int fontIndex, char c)
    {
        if (glyphWidths != null && fontIndex < glyphWidths.length)
        {
            boolean upper = upperCase[fontIndex];
            int width = -1;
            if ((width = charWidth[fontIndex]) == -1)
            {
                if (c > 'z')
                {
                    int descriptionLength = charKeys.length();
                    for (int dCount = 0; dCount < descriptionLength; dCount++)
                    {
                        if (charKeys.charAt(dCount) == c)
                        {
                            c = charValues.charAt(dCount);
                            break;
                        }
                    }
                }
                if (upperCase[fontIndex] && ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')))
                {
                    c = Character.toUpperCase(c);
                }
                int glyph = 0;
                if (c >= 'A' && c <= 'Z')
                {
                    glyph = c - 'A';
                }
                else if (c >= 'a' && c <= 'z')
                {
                    glyph = (c - 'a' + 25 + 1) - (upper ? 26 : 0);
                }
                else
                {
                    if (c == ' ')
                    {
                        return spaceWidths[fontIndex];
                    }
                    int symbolCount = symbols[fontIndex].length();
                    for (int symbol = 0; symbol < symbolCount; symbol++)
                    {
                        if (symbols[fontIndex].charAt(symbol) == c)
                        {
                            if (upper)
                            {
                                // This and the other branch work out to symbol + 26 in
                                // capitals-only fonts and symbol + 52 otherwise, matching
                                // drawString.
                                glyph = symbol + 50 - 25 + 1;
                            }
                            else
                            {
                                glyph = symbol + 50 + 2;
                            }
                            break;
                        }
                    }
                }
                width = glyphWidths[fontIndex][glyph] + letterSpacing[fontIndex];
            }
            else
            {
                width += letterSpacing[fontIndex];
            }
            return width;
        }
        return -1;
    }

    /**
     * Indexed by font, and adds a quarter for line spacing. Example: height 16 gives 20. Returns
     * -1 before fonts are loaded.
     */
    public static final int getFontHeight(int imageIndex)
    {
        if (heights != null && imageIndex < heights.length)
        {
            return heights[imageIndex] + (heights[imageIndex] >> 2);
        }
        return -1;
    }

    /**
     * Reads a short total entry count and blocks of entries. Each block names one sprite sheet by
     * its offset from firstSheetImage and applies that absolute index to all of its entries.
     */
    public static final void loadFrameTable(java.io.DataInputStream dis) throws IOException
    {
        short numEntries = dis.readShort();

        frameTable = new byte[numEntries * 5];
        int currEntry = 0;
        short numBlocks = dis.readShort();
        for (; numBlocks > 0; numBlocks--)
        {
            short currBlockEntries = dis.readShort();
            // Stored as a byte, so the absolute sheet index must fit in a signed byte.
            byte imageIndex = (byte) (firstSheetImage + dis.readByte());
            while (currBlockEntries > 0)
            {
                dis.readFully(frameTable, currEntry, 4);
                currEntry += 4;
                frameTable[currEntry] = imageIndex;
                currEntry++;
                currBlockEntries--;
            }
        }
    }

    /**
     * Reads the total entry count as a single signed byte, then blocks of four-byte entries; the
     * image index of each block is 7 plus the block's start byte.
     */
    public static final void loadSpriteTable(java.io.DataInputStream dataInputStream) throws IOException
    {
        short currentEntry = 0;
        short totalEntries = dataInputStream.readByte();
        short numBlocks = dataInputStream.readShort();
        spriteTable = new byte[totalEntries * 5];
        for (int currBlock = 0; currBlock < numBlocks; currBlock++)
        {
            short currBlockEntries = dataInputStream.readShort();
            byte startImage = dataInputStream.readByte();
            for (int currFrame = 0; currFrame < currBlockEntries; currFrame++)
            {
                dataInputStream.readFully(spriteTable, currentEntry * 5, 4);
                spriteTable[currentEntry * 5 + 4] = (byte) ((7 + startImage));
                currentEntry++;
            }
        }
    }

    public static final void drawSprite(int frameIndex, int x, int y)
    {
        int start = -1;
        // A frame index past the table draws nothing.
        if ((start = frameIndex * 5) < spriteTable.length)
        {
            // Source x and y are read unsigned (up to 255), while width and height are plain
            // signed bytes.
            int srcX = Sprite.toUnsigned(spriteTable[start++]);
            int srcY = Sprite.toUnsigned(spriteTable[start++]);
            byte w = spriteTable[start++];
            byte h = spriteTable[start++];
            byte imageNum = spriteTable[start];
            graphics.drawRegion(images[imageNum], srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Reads the signed width byte of a sprite table entry; getSpriteHeight reads the byte after
     * it.
     */
    public static final int getSpriteWidth(int spriteIndex)
    {
        return spriteTable[spriteIndex * 5 + 2];
    }

    public static final int getSpriteHeight(int spriteIndex)
    {
        return spriteTable[spriteIndex * 5 + 3];
    }
}
