/*
 * A scrolling vertical menu of UiNode rows for a MIDP canvas. Rows are appended (text is split at
 * newlines and word-wrapped into plain rows), refreshSelection then sizes the visible window and
 * picks a first row, handleKey moves the selection or fires actions to the listener, and paint
 * draws the header, soft-key labels, scroll arrows, cursor and the visible rows. The display,
 * cursor sprite, title and repaint thread are static, so every menu shares them. topIndex,
 * visibleCount and selectedIndex together describe the window and must be updated together.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ListMenu implements Runnable
{

	/**
	 * Bits tested against flags; setting FLAG_SELECTABLE_ENDS stops the selection from wrapping at
	 * either end of the list.
	 */
	public static final int FLAG_SELECTABLE_ENDS = (1 << 9);
	public static final int FLAG_NO_CURSOR = (1 << 8);
	public static final int FLAG_WIDE_CURSOR = (1 << 6);
	public static final int FLAG_SHADOW = (1 << 1);

	/**
	 * Shared by all menus; paint sets it to null to stop run's loop.
	 */
	public static Thread repaintThread;
	public static GameScreen display;
	public static Sprite cursor;

	public int flags;
	public boolean animating;
	public int marginY = 10;
	/**
	 * Replaced by width / 2 in the constructor.
	 */
	public int marginX = -20;
	public int itemAnchor = Graphics.TOP | Graphics.HCENTER;
	public boolean locked;
	public boolean hasLeft;
	public boolean hasRight;

	/**
	 * Stays -1 until computeVisible runs; it counts the rows from topIndex that fit in the view.
	 */
	private int visibleCount = -1;
	/**
	 * When positive, used by computeVisible instead of height - marginY.
	 */
	public int viewHeight = -1;

	public int width;
	public int height;
	/**
	 * topIcon is an image index; bottomIcon is an index into GameScreen.strings, drawn as a header
	 * line.
	 */
	public int topIcon = -1;
	public int bottomIcon = -1;
	private int topIndex;
	public Vector items = new Vector();
	public UiNode selected;
	public int selectedIndex = -1;
	public static String title;
	public UiNode backItem;
	public UiNode selectItem;
	
	private String rightLabel;
	private String leftLabel;

	/**
	 * Takes the header space out of height so that later layout works only with the list area.
	 * Example: h=208, a top image 20 high, font 0 12 high, both headers set: height = 208 - 20 -
	 * 12 - 4 = 172.
	 */
	public ListMenu(final int w, final int h, int topIcon, int bottomIcon)
	{
		width = w;
		height = h;
		if (topIcon >= 0)
		{
			this.topIcon = topIcon;
			height -= GMIDlet.getImageHeight(topIcon);
		}
		if (bottomIcon >= 0)
		{
			this.bottomIcon = bottomIcon;
			height -= GMIDlet.getFontHeight(0);
		}
		if ((bottomIcon >= 0) || (topIcon >= 0))
		{
			height -= 4;
		}
		marginX = width >> 1;
	}

	public final void addItem(final UiNode item)
	{
		items.addElement(item);
		item.parent = this;
	}

	/**
	 * For type 2 with a non-null value, adds wrapped text rows with a 2-pixel gap above each and
	 * returns null; for any other case, including type 2 with null, it adds and returns one
	 * parented node.
	 */
	public final UiNode appendItem(final int type, final Object value)
	{
		if (type == 2 && value != null)
		{
			if (value instanceof String)
			{
				String label = ((String) value);
				// An empty string gives a single blank spacer row.
				if (label.length() == 0)
				{
					final UiNode blank = new UiNode(UiNode.MENU, null, " ");
					blank.y = 2;
					items.addElement(blank);
					return null;
				}
				int prevLineIndex = 0;
				int lineIndex = label.indexOf("\n");
				if (lineIndex < 0)
				{
					lineIndex = label.length();
				}
				// Each newline-separated segment is wrapped to width - 10 in font 3; the loop goes
				// on while the next segment is non-empty.
				while (prevLineIndex < lineIndex)
				{
					final String[] strings = wrapText(label.substring(prevLineIndex, lineIndex), width - 10, 3);
					for (int i = 0; i < strings.length; ++i)
					{
						final UiNode line = new UiNode(UiNode.MENU, null, strings[i]);
						line.y = 2;
						items.addElement(line);
					}
					prevLineIndex = lineIndex + 1;
					lineIndex = label.indexOf("\n", prevLineIndex);
					if (lineIndex < 0)
					{
						lineIndex = label.length();
					}
				}
			}
			else
			{
				// Any non-String value is cast to String[], and each element is appended as its
				// own text.
				final String[] lines = (String[]) value;
				for (int i = 0, count = lines.length; i < count; ++i)
				{
					appendItem(2, lines[i]);
				}
			}
		}
		else
		{
			final UiNode item = new UiNode(type, null, value);
			items.addElement(item);
			item.parent = this;
			return item;
		}
		return null;
	}

	/**
	 * Like appendItem, but text wraps to the full width with no gap above, and the title string's
	 * rows are added after the value's rows. With no value and no title, an "Error!" row is added.
	 */
	public final UiNode appendItemWithTitle(final int type, final int title, final Object value)
	{
		if (type == 2)
		{
			if (value != null)
			{
				if (value instanceof String)
				{
					final String label = (String) value;
					int prevLineIndex = 0;
					int lineIndex = label.indexOf("\n");
					if (lineIndex < 0)
					{
						lineIndex = label.length();
					}
					while (prevLineIndex < lineIndex)
					{
						final String[] lines = wrapText(label.substring(prevLineIndex, lineIndex), width, 3);
						for (int i = 0; i < lines.length; ++i)
						{
							items.addElement(new UiNode(UiNode.MENU, null, lines[i]));
						}
						prevLineIndex = lineIndex + 1;
						lineIndex = label.indexOf("\n", prevLineIndex);
						if (lineIndex < 0)
						{
							lineIndex = label.length();
						}
					}
				}
				else
				{
					final String[] lines = (String[]) value;
					final int c = lines.length;
					for (int i = 0; i < c; ++i)
					{
						appendItemWithTitle(2, -1, lines[i]);
					}
				}
			}
			if (title >= 0)
			{
				final String strTitle = GameScreen.strings[title];
				int prevLineIndex = 0;
				int lineIndex = strTitle.indexOf("\n");
				if (lineIndex < 0)
				{
					lineIndex = strTitle.length();
				}
				while (prevLineIndex < lineIndex)
				{
					final String[] titleLines = wrapText(strTitle.substring(prevLineIndex, lineIndex), width, 3);
					for (int j = 0; j < titleLines.length; ++j)
					{
						items.addElement(new UiNode(UiNode.MENU, null, titleLines[j]));
					}
					prevLineIndex = lineIndex + 1;
					lineIndex = strTitle.indexOf("\n", prevLineIndex);
					if (lineIndex < 0)
					{
						lineIndex = strTitle.length();
					}
				}
			}
			else if (value == null)
			{
				appendItemWithTitle(2, -1, "Error!");
			}
		}
		else
		{
			UiNode item = null;
			// The title index is passed to the node only for non-text types.
			if (title != -1)
			{
				item = new UiNode(type, title, value);
			}
			else
			{
				item = new UiNode(type, null, value);
			}
			items.addElement(item);
			item.parent = this;
			return item;
		}
		return null;
	}


	/**
	 * Must run after the rows change: it resets the window to the top, recomputes visibleCount and
	 * selects the first focusable visible row. If no visible row is focusable, the last visible
	 * row is used. With nothing visible, selectedIndex ends at -1 and selected keeps its old
	 * value.
	 */
	public final void refreshSelection()
	{
		topIndex = 0;
		selectedIndex = -1;
		computeVisible();
		final int count = Math.min(visibleCount, items.size());
		while (++selectedIndex < count)
		{
			if (((UiNode) items.elementAt(selectedIndex)).isFocusable())
			{
				break;
			}
		}
		if (selectedIndex == count)
		{
			selectedIndex = count - 1;
		}
		if (selectedIndex >= 0)
		{
			selected = (UiNode) items.elementAt(selectedIndex);
		}
		
		updateLabels();
	}

	/**
	 * Adds up each row's gap plus height from topIndex until one overflows. A line of font 3 (less
	 * one pixel) is reserved for the soft-key labels. Example: 162 - 10 = 152 usable, rows of 2 +
	 * 12: ten fit (140), the eleventh reaches 154 and is cut.
	 */
	private void computeVisible()
	{
		int height = 0;
		final int count = items.size();
		int h = this.height - marginY;
		if (viewHeight > 0)
		{
			h = viewHeight;
		}
		h -= GMIDlet.getFontHeight(3) - 1;
		int index;
		UiNode item;
		for (index = topIndex; index < count; ++index)
		{
			item = (UiNode) items.elementAt(index);
			if ((height += item.y + item.getHeight()) > h)
			{
				break;
			}
		}
		visibleCount = index - topIndex;
	}

	/**
	 * shift true moves up and false moves down. The selection may reach one row beyond either edge
	 * of the window, and the window then scrolls by one row.
	 */
	private void moveSelection(boolean shift)
	{
		final UiNode oldSelected = selected;
		if (shift)
		{
			final int num = Math.max(0, topIndex - 1);
			// At the upper limit, unless FLAG_SELECTABLE_ENDS is set, it wraps to the last row and
			// scrolls so that the row sits at the bottom of the window; no sound is played.
			if ((selectedIndex == num) && ((flags & FLAG_SELECTABLE_ENDS) == 0))
			{
				selectedIndex = items.size() - 1;
				selected = (UiNode) items.elementAt(selectedIndex);
				topIndex = items.size() - visibleCount;
				computeVisible();
				updateLabels();
				return;
			}
			// Stepping up from a focusable row onto a non-focusable one is undone, so the
			// selection stays put; it only walks upward through rows while they are non-focusable.
			while (selectedIndex > num)
			{
				--selectedIndex;
				if (((UiNode) items.elementAt(selectedIndex)).isFocusable())
				{
					break;
				}
				if (((UiNode) items.elementAt(selectedIndex + 1)).isFocusable())
				{
					++selectedIndex;
					break;
				}
			}
			if (selectedIndex < topIndex)
			{
				--topIndex;
				computeVisible();
			}
		}
		else
		{
			// One row past the window, capped at the last row.
			final int num = Math.min(items.size() - 1, topIndex + visibleCount);
			if ((selectedIndex == num) && ((flags & FLAG_SELECTABLE_ENDS) == 0))
			{
				selectedIndex = 0;
				selected = (UiNode) items.elementAt(selectedIndex);
				topIndex = 0;
				computeVisible();
				updateLabels();
				return;
			}
			// Skips non-focusable rows downward, but stops at num even if that row is not
			// focusable.
			while (selectedIndex < num)
			{
				++selectedIndex;
				if (((UiNode) items.elementAt(selectedIndex)).isFocusable())
				{
					break;
				}
			}
			if (selectedIndex >= topIndex + visibleCount)
			{
				++topIndex;
				computeVisible();
			}
		}
		selected = (UiNode) items.elementAt(selectedIndex);
		updateLabels();
		// The move sound plays only when both the old and the new row are focusable and differ.
		if (((oldSelected != null) && oldSelected.isFocusable()) && ((selected != oldSelected) && selected.isFocusable()))
		{
			GMIDlet.playSound(5);
		}
	}

	/**
	 * Left label: string 16 for a TEXT row whose value is neither a String nor a UiNode and that
	 * has no indices, or that has a label index; string 15 for other TEXT and for MULTILINETEXT
	 * rows. Otherwise selectItem's label is used. The back label is hidden while the selected
	 * row's selected flag is set.
	 */
	public final void updateLabels()
	{
		leftLabel = null;
		rightLabel = null;
		if (selected != null)
		{
			if (selected.type == UiNode.TEXT)
			{
				if ((!(selected.value instanceof String) && !(selected.value instanceof UiNode) && (selected.indices == null)) || (selected.labelIndex != -1))
				{
					leftLabel = GameScreen.strings[16];
				}
				else
				{
					leftLabel = GameScreen.strings[15];
				}
			}
			else
			{
				if (selected.type == UiNode.MULTILINETEXT)
				{
					leftLabel = GameScreen.strings[15];
				}
			}
		}
		if (leftLabel == null)
		{
			leftLabel = labelFor(selectItem);
		}
		if ((rightLabel == null) && ((selected == null) || (selected.selected == false)))
		{
			rightLabel = labelFor(backItem);
		}
	}

	/**
	 * A TEXT item gives its String value or else strings[indices[0]]; a PROPERTY item gives
	 * strings[indices[0]]; anything else gives null.
	 */
	private static String labelFor(UiNode item)
	{
		if (item != null)
		{
			if (item.type == UiNode.TEXT)
			{
				if (item.value instanceof String)
				{
					return ((String) item.value);
				}
				return GameScreen.strings[item.indices[0]];
			}
			else if (item.type == UiNode.PROPERTY)
			{
				return GameScreen.strings[item.indices[0]];
			}
		}
		return null;
	}

	public final void handleKey(final int code) {
		UiNode action = null;
        // Up and down keys are ignored while locked; they then reach the branches below, where
        // they only cause a repaint.
        if ((code == GMIDlet.keyCodes[8] || code == Canvas.KEY_NUM8) && !locked) {
            moveSelection(false);
            display.repaint();
        } else if ((code == GMIDlet.keyCodes[7] || code == Canvas.KEY_NUM2) && !locked) {
            moveSelection(true);
            display.repaint();
        } else if (selected == null || (selected.type != UiNode.TEXT && selected.type != UiNode.MULTILINETEXT)) {
        } else {
            // On a TEXT or MULTILINETEXT row these keys make the row the action. For a TEXT row
            // with an array value or several indices, keyCodes[9] steps index back and the other
            // keys step it forward, wrapping both ways. Example: three choices, index 0,
            // keyCodes[9] gives 2.
            if ((code == GMIDlet.keyCodes[9] || code == GMIDlet.keyCodes[10] || code == GMIDlet.keyCodes[4] || code == GMIDlet.keyCodes[11] || code == GMIDlet.keyCodes[3] || code == Canvas.KEY_NUM5)) {
                action = selected;
                if (selected.value instanceof Object[] && selected.type == UiNode.TEXT) {
                    if (code == GMIDlet.keyCodes[9]) { if (--selected.index < 0) { selected.index = ((Object[]) selected.value).length - 1; } }
                    else { if (++selected.index == ((Object[]) selected.value).length) { selected.index = 0; } }
                } else if (selected.indices != null && selected.indices.length > 1 && selected.type == UiNode.TEXT) {
                    if (code == GMIDlet.keyCodes[9]) { if (--selected.index < 0) { selected.index = selected.indices.length - 1; } }
                    else { if (++selected.index >= selected.indices.length) { selected.index = 0; } }
                } else if (code == GMIDlet.keyCodes[9] || code == GMIDlet.keyCodes[10]) { action = null; }
            }
            display.repaint();
        }
        // Confirm keys with no row action fall back to selectItem; NUM5 does so only when
        // unlocked.
        if (action == null && (code == GMIDlet.keyCodes[11] || code == GMIDlet.keyCodes[3] || code == GMIDlet.keyCodes[4] || (!locked && code == Canvas.KEY_NUM5)) && selectItem != null) {
            action = selectItem;
        }
        // Back fires only when unlocked and the selected row is not in its selected state.
        if (action == null && code == GMIDlet.keyCodes[12] && backItem != null) { if (!locked) { if (selected == null || !selected.selected) { action = backItem; } } }
        // A PROPERTY action opens the ListMenu held in its value, after the listener is told; it
        // is then cleared, so the confirm sound does not play.
        if (action != null && action.type == UiNode.PROPERTY) {
            if (listener != null) { listener.itemSelected(action, this); }
            display.showList((ListMenu) action.value);
            action = null;
        }
        if (action != null) {
            if (listener != null) { listener.itemSelected(action, this); }
            GMIDlet.playSound(6);
        }
    }

	/**
	 * Receives every fired action together with this menu.
	 */
	public GameScreen listener;

	public final void paint(final Graphics g) {
        // The first animated paint starts the shared repaint thread; a paint while not animating
        // clears it, which ends run.
        if (animating) {
            if (repaintThread == null) {
                repaintThread = new Thread(this);
                repaintThread.start();
            }
        } else {
            repaintThread = null;
        }
        if (cursor != null) {
            cursor.update();
        }
        // These translations match the height taken away in the constructor, so row coordinates
        // below start under the header.
        if (topIcon >= 0) {
            GMIDlet.drawImageIndex(topIcon, width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
            g.translate(0, GMIDlet.getImageHeight(topIcon));
        }
        if (bottomIcon >= 0) {
            g.setColor(0xFF5900);
            GMIDlet.drawString(0, GameScreen.strings[bottomIcon], width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
            g.translate(0, GMIDlet.getFontHeight(0));
        }
        if (topIcon >= 0 || bottomIcon >= 0) {
            g.translate(0, 4);
        }

		// The shared title sits two font-3 lines above the bottom of the list area.
		if (title != null) {
			GMIDlet.drawString( 3, title, width >> 1, height - 1 - (GMIDlet.getFontHeight(3)<<1), Graphics.TOP | Graphics.HCENTER);
		}
		if ((leftLabel != null) || (rightLabel != null)) {
			// Subtracting the current translation puts the labels at the screen edges whatever
			// header offset was applied.
			int x_left = -g.getTranslateX()+1;
			int x_right = -g.getTranslateX()+width-1;
            int right = Graphics.RIGHT;
            int left = Graphics.LEFT;
			// soft keys are swapped: mirror the label positions and anchors
			if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1])
            {
				x_left = x_left ^ x_right;
				x_right = x_left ^ x_right;
				x_left = x_left ^ x_right;
				left = left ^ right;
				right = left ^ right;
				left = left ^ right;
            }
			if (leftLabel != null) {
				GMIDlet.drawString( 3, leftLabel, x_left, height - 1, left | Graphics.BOTTOM);
			}
			if (rightLabel != null) {
				GMIDlet.drawString( 3, rightLabel, x_right, height - 1, right | Graphics.BOTTOM);
			}
		}
		final int x = width >> 1;
		final boolean moreBelow = hasMoreBelow();
		final boolean moreAbove = hasMoreAbove();
		// Arrows come from image 3. With both vertical arrows, they sit side by side on the centre
		// line; with one, it is centred. Example: w=10, x=88: down at 78 and up at 88, or down
		// alone at 83. The side arrows are raised by w/2.
		if (moreBelow || moreAbove || hasLeft || hasRight) {
			final int w = GMIDlet.getImageWidth(3);
			final int y = height - (GMIDlet.getImageHeight(3) >> 1) - 2;
			if (moreBelow) {
				GMIDlet.drawFrame(3, x + (moreAbove ? (-w) : (-(w >> 1))), y, 1, 2, 0, 1);
			}
			if (moreAbove) {
				GMIDlet.drawFrame(3, x + (moreBelow ? 0 : (-(w >> 1))), y, 1, 2, 0, 0);
			}
			final int y2 = y - (w >> 1);
			if (hasLeft) {
				GMIDlet.drawFrame(3, x - (w << 1), y2, 2, 1, 0, 0);
			}
			if (hasRight) {
				GMIDlet.drawFrame(3, x + w + (w >> 1), y2, 2, 1, 1, 0);
			}
		}

		
		g.translate(marginX, marginY);

		// Drawing stops after visibleCount rows, so it matches the items only if computeVisible
		// has run since they last changed.
		int toDraw = visibleCount;
		for (int t = topIndex; t < items.size(); ++t)
		{
			UiNode item = (UiNode) items.elementAt(t);
			boolean drawSelection = (selected != null) && (item == selected)
			&& ((selected.type == UiNode.TEXT) || (selected.type == UiNode.MULTILINETEXT) || (selected.type == UiNode.UIROW));

			if ((cursor != null) && drawSelection && ((flags & FLAG_NO_CURSOR) == 0))
			{
				final int tx = g.getTranslateX();
				final int ty = g.getTranslateY();
				// Moves to an absolute origin at (slideOffset, 0); ty still holds the selected
				// row's screen y, which y1 uses.
				g.translate(GameScreen.slideOffset - tx, -ty);
				int y2 = selected.y + (selected.getHeight() >> 2);
				if (selected.labelIndex != -1)
				{
					y2 += (GMIDlet.getFontHeight(3) + 2) >> 1;
				}

				// Example: width 176 gives lines from 25 to 151 plus the cursor's width; the wide
				// cursor instead spans from 5 - offsetX to the full width and the sprite is not
				// moved.
				int x1 = width / 7;
				int y1 = ty + y2 + 2;
				int x2 = (width - x1) + cursor.getWidth();
				if ((flags & FLAG_WIDE_CURSOR) != 0)
				{
					x1 = 5 + (-cursor.getOffsetX());
					x2 = width;
				}
				g.setColor(0);
				for (int i = y1 + cursor.getTop(); i < y1 + cursor.getBottom(); i += 2)
				{
					g.drawLine(x1, i, x2, i);// the cursor's horizontal lines
				}
				if ((flags & FLAG_WIDE_CURSOR) == 0)
				{
					cursor.setPosition(x1, y1);
				}
				// Restores the translation saved before the cursor was drawn.
				g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
			}

			if ((item.type == UiNode.TEXT) || (item.type == UiNode.MULTILINETEXT) || (item.type == UiNode.UIROW))
			{
				// With FLAG_SHADOW the selected row uses font 2 and the others font 3; without it,
				// all rows use font 0.
				if (t == selectedIndex)
				{
					if ((flags & FLAG_SHADOW) != 0)
					{
						item.font = 2;
					}
					else
					{
						item.font = 0;
					}
				}
				else
				{
					if ((flags & FLAG_SHADOW) != 0)
					{
						item.font = 3;
					}
					else
					{
						item.font = 0;
					}
				}
			}
			// The clip is reset to the whole display in screen coordinates before each row,
			// whatever clip the previous row's paint left.
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), display.getWidth(), display.getHeight());
			item.paint(g, itemAnchor);
			// Advances to the next row by its gap plus height, the same amount computeVisible
			// counts.
			g.translate(0, item.y + item.getHeight());
			if (--toDraw == 0)
			{
				break;
			}
		}
	}

	/**
	 * Greedy word wrap: curr is the line start, currentWord the end of the last piece that fit and
	 * nextWord the next space. A line must measure strictly less than width. A single word that is
	 * too wide is cut character by character. Example: 6-pixel glyphs, width 30, "aa bb cc": "aa
	 * bb" measures 30, so "aa" is emitted and the next line starts at "bb".
	 */
	public static final String[] wrapText(final String text, final int width, final int font) {
		if (GMIDlet.getStringWidth(font, text) > width)// too wide: split it
		{
			int nextWord = 1;
			int currentWord = 1;
			int curr = 0;
			final Vector result = new Vector();
			while (curr < nextWord) {
				if (GMIDlet.getStringWidth( font, text.substring(curr, nextWord)) >= width) {
					while (GMIDlet.getStringWidth( font, text.substring(curr, currentWord)) >= width) {
						--currentWord;
					}
					// With no space after this point, it looks back for a space so that the break
					// can fall just after it; otherwise the break is at currentWord and the space
					// there is skipped.
					final int nextSpace = text.indexOf(' ', currentWord + 1);
					if (nextSpace == -1) {
						int split = currentWord;
						while (split > curr && text.charAt(--split) != ' ') {
						}
						if (split > curr + 1) {
							currentWord = split + 1;
						}
						result.addElement(text.substring(curr, currentWord));
						curr = currentWord;
					} else {
						result.addElement(text.substring(curr, currentWord));
						curr = currentWord + 1;
					}
				} else if (nextWord == text.length()) {
					result.addElement(text.substring(curr, nextWord));
					break;
				}
				currentWord = nextWord;
				nextWord = text.indexOf(' ', nextWord + 1);
				if (nextWord == -1) {
					currentWord = nextWord = text.length();
				}
			}
			final String[] lines = new String[result.size()];
			result.copyInto(lines);
			return lines;
		}
		else
		{
			return new String[]
			{
				text
			};
		}
	}
	
	/**
	 * Used by paint to show the up arrow.
	 */
	public final boolean hasMoreAbove()
	{
		if (topIndex > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Used by paint to show the down arrow.
	 */
	public final boolean hasMoreBelow()
	{
		if ((topIndex + visibleCount) < items.size())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Repaints every 100 ms until paint sets repaintThread to null; the check after the sleep
	 * prevents a repaint once it has stopped.
	 */
	public final void run()
	{
		while (repaintThread != null)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
			if (repaintThread == null)
			{
				break;
			}
			display.repaint();
		}
	}
}
