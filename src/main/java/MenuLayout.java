/**
 * Data-driven menu tables from pack "/7": each slot holds a list of entries (rects, labels,
 * sprites, list items) that are laid out, drawn and navigated here.
 */
public final class MenuLayout {
	/**
	 * Working copies of each table slot's entries, one short array per entry with element 0
	 * holding the kind (201 to 208) and elements 2 and 3 the position. The setters at the end of
	 * the class change these copies, and the changes last until loadTable rebuilds the slot from
	 * templates.
	 */
	private static short[][][] entries;
	/**
	 * Parsed entries as read from the resource; rebuildEntries copies them into entries and never
	 * writes to them.
	 */
	private static short[][][] templates;
	private static Animation[] sprites;
	private static Animation[] fonts;
	/**
	 * Row and text entry pairs for the active list: index 2k is the row entry and 2k+1 its text
	 * entry, for item k.
	 */
	private static short[][] pending;
	/**
	 * Animated Sprite instances per slot and entry (or item) index, created on first draw and
	 * reused on later frames.
	 */
	private static Sprite[][] states;
	private static int mode;
	private static int scrollOffset;
	/**
	 * Index of the item whose text drawItems skips; -1 means every visible item's text is drawn.
	 */
	private static int activeIndex;
	static int activeSlot;
	static int activeEntry;
	private static boolean active;
	/**
	 * Remembered cursor per menu slot, read by setWindow; eight slots, so slot numbers above 7
	 * fail.
	 */
	public static int[] savedCursors;
	/**
	 * Item ids in list order. The sign bit marks an item that moveCursor skips, and the low 28
	 * bits (mask 268435455) are the id.
	 */
	public static int[] items;
	public static int cursor;
	public static int windowStart;
	public static int itemCount;
	public static int windowSize;

	/**
	 * Must run before loadTable or any draw call, since those index the arrays made here: 40 table
	 * slots, 10 sprite sheets, 2 fonts and 12 state slots of 24 sprites each.
	 */
	static final void reset() {
		entries = new short[40][][];
		templates = new short[40][][];

		for(int slot = 0; slot < 40; ++slot) {
			entries[slot] = null;
			templates[slot] = null;
		}

		sprites = new Animation[10];
		fonts = new Animation[2];
		pending = null;
		states = new Sprite[12][];

		for(int slot = 0; slot < 12; ++slot) {
			states[slot] = new Sprite[24];
		}

		active = false;
	}

	/**
	 * Does nothing before reset has run. After reset, ids must be 0 to 9.
	 */
	public static final void setSprite(int id, Animation sprite) {
		if (sprites == null) {
			return;
		}

		sprites[id] = sprite;
	}

	/**
	 * Unlike setSprite this has no null guard, so reset must have run first; ids are 0 or 1.
	 */
	public static final void setFont(int id, Animation font) {
		fonts[id] = font;
	}

	/**
	 * Calls release on the sheet and drops it, so entries that use this id are skipped by
	 * drawSprite until a new sheet is set.
	 */
	public static final void releaseSprite(int id) {
		if (sprites != null && sprites[id] != null) {
			sprites[id].release();
			sprites[id] = null;
		}
	}

	/**
	 * Each copy keeps only the 5 header elements plus baseLength of the kind. For kind 205 that is
	 * 5 + 13 = 18 elements, indices 0 to 17, the last of which drawSprite reads as the animation
	 * switch.
	 */
	private static final void rebuildEntries(int slot) {
		for(int idx = templates[slot].length - 1; idx >= 0; --idx) {
			int len = fixedHeaderLength() + baseLength(templates[slot][idx][0]);
			entries[slot][idx] = new short[len];

			for(int k = len - 1; k >= 0; --k) {
				entries[slot][idx][k] = templates[slot][idx][k];
			}
		}

	}

	public static final void loadTable(int slot) {
		// The slot number doubles as the resource id passed to MathUtil.readResource.
		byte[] data = MathUtil.readResource(slot);
		int count = 0;
		int type = 0;

		// First pass: count the entries; each has an 8-byte header followed by a type-specific body.
		for(int off = 0; off < data.length; off = off + headerLength() + extraLength(type)) {
			++count;
			type = readByte(data, off) & 255;
		}

		// Second pass: each reader fills the template array from the current offset and returns
		// the offset just past the entry, so entries must be parsed strictly in file order.
		int offset = 0;
		templates[slot] = new short[count][];
		entries[slot] = new short[count][];

		for(int idx = 0; idx < count; ++idx) {
			int kind = MathUtil.readByte(data, offset) & 255;
			// The array size comes from baseLength, not from the byte count; a 204 entry takes 8 +
			// 17 = 25 bytes but is stored as 5 + 11 = 16 shorts.
			int size = fixedHeaderLength() + baseLength(kind);
			templates[slot][idx] = new short[size];
			switch(kind) {
			case 201:
				offset = readBoxEntry(data, offset, templates[slot][idx]);
				break;
			case 202:
				offset = readRectEntry(data, offset, templates[slot][idx]);
				break;
			case 203:
				offset = readRowEntry(data, offset, templates[slot][idx]);
				break;
			case 204:
				offset = readTextEntry(data, offset, templates[slot][idx]);
				break;
			case 205:
				offset = readSpriteEntry(data, offset, templates[slot][idx]);
				break;
			case 206:
				offset = readGroupEntry(data, offset, templates[slot][idx]);
				break;
			case 207:
				offset = readIconEntry(data, offset, templates[slot][idx]);
				break;
			case 208:
				offset = readListEntry(data, offset, templates[slot][idx]);
			}
		}

		// Without this step entries would stay an array of nulls, and renderEntry would skip every
		// entry.
		rebuildEntries(slot);
	}

	/**
	 * Body length in bytes after the 8-byte header, matching what each reader consumes. For
	 * example, kind 201 reads 2 + 2 + 5 = 9 bytes and kind 205 reads 8 single bytes and 5 shorts =
	 * 18. Unknown kinds count as 0.
	 */
	private static final int extraLength(int kind) {
		switch(kind) {
		case 201:
			return 9;
		case 202:
			return 10;
		case 203:
			return 14;
		case 204:
			return 17;
		case 205:
			return 18;
		case 206:
			return 12;
		case 207:
			return 13;
		case 208:
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * Number of shorts a kind stores after the 5 header elements; each value is one past the last
	 * index its reader writes, minus 5.
	 */
	private static int baseLength(int kind) {
		switch(kind) {
		case 201:
			return 7;
		case 202:
			return 8;
		case 203:
			return 12;
		case 204:
			return 11;
		case 205:
			return 13;
		case 206:
			return 10;
		case 207:
			return 13;
		case 208:
			return 1;
		default:
			return 0;
		}
	}

	private static int headerLength() {
		return 8;
	}

	private static final int fixedHeaderLength() {
		return 5;
	}

	/**
	 * In slot 5 the last two entries are left out when all items fit in the window; for example, 3
	 * items with a window of 4 drop them.
	 */
	static void drawTable(int slot) {
		int length = entries[slot].length;
		if (5 == slot && itemCount <= windowSize) {
			length -= 2;
		}

		for(int idx = 0; idx < length; ++idx) {
			renderEntry(slot, idx);
		}

	}

	private static void renderEntry(int slot, int idx) {
		if (entries[slot][idx] != null) {
			dispatchEntry(slot, entries[slot][idx], idx);
		}
	}

	/**
	 * Row entries (203) are not drawn here but through the list entry (208), which draws every
	 * visible row with its text. Kinds 206 and 207 draw nothing.
	 */
	private static void dispatchEntry(int slot, short[] entry, int idx) {
		switch(entry[0]) {
		case 201:
			drawBox(entry, 0, 0);
			return;
		case 202:
			drawRect(entry, 0, 0);
			return;
		case 203:
		default:
			break;
		case 204:
			drawLabel(slot, entry);
			return;
		case 205:
			drawSprite(slot, entry, idx, 0, 0);
			return;
		case 206:
		case 207:
			return;
		case 208:
			refreshSelection();
		}

	}

	/**
	 * The row's state sprite lives at the item index. While the cursor is on the row and a press
	 * is active (or the game state is 10, 11 or 14), it plays entry[7] once from the base
	 * animation and then loops entry[8] when that finishes. Otherwise the selected row shows frame
	 * 1 or 33 of GameWorld.sprites[10], depending on the blink phase.
	 */
	private static void drawRow(int slot, short[] entry, int idx) {
		short sprId = entry[5];
		short frame = entry[6];
		short pressAnim = entry[7];
		short holdAnim = entry[8];
		int x = entry[2];
		short y = entry[3];
		Animation sp;
		if ((sp = sprites[sprId]) == null) {
			return;
		}

		if (states[slot][idx] == null) {
			states[slot][idx] = new Sprite();
			states[slot][idx].setSheet(sp);
			states[slot][idx].setAnim(frame, animFlag(-1));
		}

		if (cursor == idx) {
			if (TouchInputHandler.regionPressed || cursor != -1 && (GameWorld.currentState == 10 || GameWorld.currentState == 11 || GameWorld.currentState == 14)) {
				if (pressAnim >= 0 && states[slot][idx].anim == frame) {
					states[slot][idx].setAnim(pressAnim, 1);
				} else if (holdAnim >= 0 && states[slot][idx].anim == pressAnim && states[slot][idx].isFinished()) {
					states[slot][idx].setAnim(holdAnim, -1);
				}

				states[slot][idx].advance(MathUtil.frameTime);
				states[slot][idx].setPosition(x, y);
				states[slot][idx].paint();
			} else {
				if (GameWorld.touchInput.isBlinkPhase() && GameWorld.currentState != 10 && GameWorld.currentState != 11 && GameWorld.currentState != 14) {
					GameWorld.sprites[10].drawFrame(MathUtil.graphics, 1, 0, x, y, 0);
				} else {
					GameWorld.sprites[10].drawFrame(MathUtil.graphics, 33, 0, x, y, 0);
				}

			}
		} else {
			// Rows without the cursor go back to their base animation, so a press animation
			// restarts from the beginning the next time the row is selected.
			states[slot][idx].setAnim(frame, -1);
			states[slot][idx].advance(MathUtil.frameTime);
			states[slot][idx].setPosition(x, y);
			states[slot][idx].paint();
		}

	}

	private static boolean isActive() {
		return active;
	}

	private static void refreshSelection() {
		if (isActive()) {
			drawItems(items, activeSlot, cursor, itemCount);
		}

	}

	/**
	 * Items outside the visible window are reset to their row's base animation (element 6 of entry
	 * 2k+1), so they show no stale press state when they scroll back in.
	 */
	private static void drawItems(int[] list, int slot, int selected, int total) {
		int k;
		for(k = 0; k < windowStart; ++k) {
			if (states[slot][k] != null) {
				states[slot][k].setAnim(entries[slot][2 * k + 1][6], -1);
			}
		}

		for(k = windowStart + windowSize; k < total; ++k) {
			if (states[slot][k] != null) {
				states[slot][k].setAnim(entries[slot][2 * k + 1][6], -1);
			}
		}

		// Entries come in pairs: index 2k+1 is the row entry and the next one is its text
		// entry. The pending array holds the same pairs for window row k.
		for(k = 0; k < (total < windowSize ? total : windowSize); ++k) {
			// The modulo keeps idx within the item count, so pair k of pending draws item
			// windowStart + k.
			int idx = (windowStart + k) % itemCount;
			int pa = k << 1;
			int pb = (k << 1) + 1;
			int ib = (idx << 1) + 1;
			if (pending[pa] != null) {
				short palette;
				if (selected == idx) {
					// Element 15 of the item's row entry gives the text palette when the item
					// is selected, and element 14 gives it otherwise.
					palette = entries[slot][ib][15];
				} else {
					if ((list[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
						;
					}

					palette = entries[slot][ib][14];
				}

				int rowLength;
				// drawRow gets a copy, so nothing it does can alter the shared pending pair.
				short[] rowCopy = new short[rowLength = pending[pa].length];
				for(int n = 0; n < rowLength; ++n) {
					rowCopy[n] = pending[pa][n];
				}

				drawRow(slot, rowCopy, idx);
				if (activeIndex != idx) {
					int textLength;
					short[] textCopy = new short[textLength = pending[pb].length];
					for(int n = 0; n < textLength; ++n) {
						textCopy[n] = pending[pb][n];
					}

					if (palette > -1) {
						textCopy[8] = palette;
					}

					// The mask strips the top four bits, including the skip flag, before the label
					// lookup.
					String label = GameWorld.getLabel(list[windowStart + k] & 268435455);
					// Item id 301 uses palette 3 when not selected, in place of the row's palette.
					if ((list[windowStart + k] & 268435455) == 301 && selected != idx) {
						palette = 3;
					}

					drawTextEntry(label.toUpperCase(), textCopy, 0, 0, palette);
					// Item id 60 gets an extra frame 10 of GameWorld.sprites[9] at its text
					// position until GameWorld.allStagesDone is set.
					if ((list[windowStart + k] & 268435455) == 60 && !GameWorld.allStagesDone) {
						GameWorld.sprites[9].drawFrame(MathUtil.graphics, 10, 0, textCopy[2], textCopy[3], 0);
					}
				}
			}
		}

	}

	/**
	 * Fills an opaque rectangle whose color packs elements 7, 8 and 9 as red, green and blue; for
	 * example, 255, 128, 0 gives 0xFF8000.
	 */
	private static void drawBox(short[] entry, int dx, int dy) {
		int x = entry[2] + dx;
		int y = entry[3] + dy;
		short width = entry[5];
		short height = entry[6];
		MathUtil.setColor((entry[7] & 255) << 16 | (entry[8] & 255) << 8 | entry[9] & 255);
		MathUtil.fillRect(x, y, width, height);
	}

	static void drawRectAt(int slot, int idx, int x, int y) {
		drawRect(entries[slot][idx], x, y);
	}

	/**
	 * Draws a copy with the frame forced and the animation switch set to -1, so drawSprite takes
	 * the static drawImage path. The stored entry is left unchanged.
	 */
	static void drawSpriteFrame(int slot, int idx, int frame, int x, int y) {
		short[] copy = new short[entries[slot][idx].length];
		for(int n = 0; n < copy.length; ++n) {
			copy[n] = entries[slot][idx][n];
		}

		copy[6] = (short)frame;
		copy[17] = -1;
		drawSprite(slot, copy, idx, x, y);
	}

	/**
	 * Alpha comes from element 7. An alpha of 0 draws nothing and 255 fills with the solid color;
	 * any other value goes to the MathUtil.fillRect overload that takes the graphics context.
	 */
	private static void drawRect(short[] entry, int dx, int dy) {
		int x = entry[2] + dx;
		int y = entry[3] + dy;
		short width = entry[5];
		short height = entry[6];
		int red = entry[8] & 255;
		int green = entry[9] & 255;
		int blue = entry[10] & 255;
		int alpha;
		int rgb = (alpha = entry[7] & 255) << 24 | red << 16 | green << 8 | blue;
		if (alpha != 0) {
			if (alpha == 255) {
				MathUtil.setColor(rgb);
				MathUtil.fillRect(x, y, width, height);
			} else {
				MathUtil.fillRect(MathUtil.graphics, x, y, width, height);
			}
		}
	}

	/**
	 * Every entry in the slot goes through drawSprite, so the slot must hold only sprite-layout
	 * entries.
	 */
	static final void drawAll(int slot, int x, int y) {
		for(int idx = 0; idx < entries[slot].length; ++idx) {
			drawSprite(slot, entries[slot][idx], idx, x, y);
		}

	}

	static final void drawSpriteAt(int slot, int idx, int x, int y) {
		drawSprite(slot, entries[slot][idx], idx, x, y);
	}

	/**
	 * Element layout as read by readSpriteEntry: 5 is the sheet id, 6 a signed static frame (-1
	 * for none), 7 the animation, 8 and 9 a palette and its enable flag, 14 the slide start, 15
	 * and 16 the slide offset, and 17 the animation switch.
	 */
	private static void drawSprite(int slot, short[] entry, int idx, int x, int y) {
		short sprId = entry[5];
		short frame = entry[6];
		short animation = entry[7];
		short animationSwitch = entry[17];
		short slideStart = entry[14];
		short offsetX = entry[15];
		short offsetY = entry[16];
		Animation sp;
		if ((sp = sprites[sprId]) == null) {
			return;
		}

		// Shift the position by an eased share of the entry's offset, depending on scrollOffset.
		if (mode == 0 || mode == 2 || scrollOffset == 0) {
			// Worked example with scrollOffset 0 and slideStart 0: rem is 400 and steps is 20. The
			// loop then gives total 210 and shown 20, so an offsetX of 100 adds -5 + 100*190/210 =
			// 85. With steps of 21 or more, shown is 0 and the full offset plus sx is added. With
			// steps of 1 or less, only sx remains.
			int rem = 400 - scrollOffset - slideStart;
			int sx = -(offsetX * 5) / 100;
			int sy = -(offsetY * 5) / 100;
			int steps;
			int t;
			if ((steps = rem * 50 / 1000) >= 0) {
				int total = 0;
				int shown = 0;

				for(t = 1; t <= 20; ++t) {
					total += t;
					if (t >= steps) {
						shown += t;
					}
				}

				x += sx + offsetX * (total - shown) / total;
				y += sy + offsetY * (total - shown) / total;
			} else {
				// For negative steps the shift eases from sx down to zero over the sums 1 to 5:
				// steps -1 gives 15/15 of sx and steps -6 or lower gives none.
				int total = 0;
				int shown = 0;

				for(t = 1; t <= 5; ++t) {
					total += t;
					if (t >= -steps) {
						shown += t;
					}
				}

				x += sx * shown / total;
				y += sy * shown / total;
			}
		}

		// The sheet is shared, so a palette override is undone before returning.
		int savedPalette = sp.palette;
		if (entry[9] == 1) {
			sp.setStyle(entry[8]);
		}

		// With no static frame and no animation switch nothing is drawn, but the palette is still
		// restored.
		if (frame < 0 && animationSwitch < 0) {
			sp.setStyle(savedPalette);
			return;
		}

		// The Sprite is built once. The animation is set again on every call, and advance is
		// driven by MathUtil.frameTime. animFlag(frame) turns the frame value into the Sprite's
		// play mode.
		if (animationSwitch >= 0 && (states[slot][idx] == null || states[slot][idx].anim >= 0)) {
			if (states[slot][idx] == null) {
				states[slot][idx] = new Sprite();
				states[slot][idx].setSheet(sp);
				states[slot][idx].setAnim(animation, animFlag(frame));
			}

			states[slot][idx].setAnim(animation, animFlag(frame));
			states[slot][idx].advance(MathUtil.frameTime);
			states[slot][idx].setPosition(entry[2] + x, entry[3] + y);
			// In slot 5, entries 17 and 18 are still advanced and positioned but not painted.
			if (slot != 5 || idx != 17 && idx != 18) {
				states[slot][idx].paint();
			}
		} else {
			sp.drawImage(MathUtil.graphics, frame, entry[2] + x, entry[3] + y, 0);
		}

		sp.setStyle(savedPalette);
	}

	/**
	 * Maps -3 and -2 to 1, -1 to -1, and every other value, including any frame of 0 or more, to
	 * 0.
	 */
	private static final int animFlag(int v) {
		switch(v) {
		case -3:
		case -2:
			return 1;
		case -1:
			return -1;
		default:
			return 0;
		}
	}

	/**
	 * Element 15 holds the label id for GameWorld.getLabel, and -1 means the entry has no text.
	 */
	private static void drawLabel(int slot, short[] entry) {
		short id;
		if ((id = entry[15]) != -1) {
			drawTextEntry(GameWorld.getLabel(id), entry, 0, 0, -1);
		}

	}

	public static final void drawText(String text, int slot, int idx, int x, int y, int palette) {
		drawTextEntry(text, entries[slot][idx], x, y, palette);
	}

	public static final void drawTextById(int id, int slot, int idx, int x, int y) {
		drawTextEntry(GameWorld.getLabel(id), entries[slot][idx], x, y, -1);
	}

	public static final void drawTextUpper(int id, int slot, int idx, int x, int y) {
		drawTextEntry(GameWorld.getLabel(id).toUpperCase(), entries[slot][idx], x, y, -1);
	}

	/**
	 * Text entry layout: 2 and 3 are the position, 5 and 6 the box size, 7 the font, 8 the
	 * palette, 9 and 10 the horizontal and vertical alignment, 12 the slide start, and 13 and 14
	 * the slide offset. The slide uses the same eased formula as drawSprite.
	 */
	private static final void drawTextEntry(String text, short[] entry, int x, int y, int palette) {
		short slideStart = entry[12];
		int offsetX = entry[13];
		short offsetY = entry[14];
		// Shift the position by an eased share of the entry's offset, depending on scrollOffset.
		if (mode == 0 || mode == 2 || scrollOffset == 0) {
			int rem = 400 - scrollOffset - slideStart;
			int sx = -(offsetX * 5) / 100;
			int sy = -(offsetY * 5) / 100;
			int steps;
			int t;
			if ((steps = rem * 50 / 1000) >= 0) {
				int total = 0;
				int shown = 0;

				for(t = 1; t <= 20; ++t) {
					total += t;
					if (t >= steps) {
						shown += t;
					}
				}

				x += sx + offsetX * (total - shown) / total;
				y += sy + offsetY * (total - shown) / total;
			} else {
				int total = 0;
				int shown = 0;

				for(t = 1; t <= 5; ++t) {
					total += t;
					if (t >= -steps) {
						shown += t;
					}
				}

				x += sx * shown / total;
				y += sy * shown / total;
			}
		}

		short hAlign = entry[9];
		// A palette value of 0 or more overrides the palette stored in element 8 of the entry.
		drawTextRaw(text, entry[2] + x, entry[3] + y, entry[5], entry[6], entry[10], hAlign, entry[7], palette < 0 ? entry[8] : palette);
	}

	/**
	 * The anchor point is moved to the top, middle or bottom (flags 16, 2, 32) and the left,
	 * center or right (flags 4, 1, 8) of the w by h box. For example, vAlign 1 with y 100 and h 20
	 * anchors at y 110. Alignment values outside 0 to 2 leave that coordinate and its flag at 0.
	 */
	private static final void drawTextRaw(String text, int x, int y, int w, int h, int vAlign, int hAlign, int font, int palette) {
		if (text != null && fonts != null) {
			int flags = 0;
			int px = 0;
			int py = 0;
			// Font 0 is used when font is 0, and font 1 is used otherwise.
			int idx = font == 0 ? 0 : 1;
			switch(vAlign) {
			case 0:
				flags = 16;
				py = y;
				break;
			case 1:
				flags = 2;
				py = y + (h >> 1);
				break;
			case 2:
				flags = 32;
				py = y + h;
			}

			switch(hAlign) {
			case 0:
				flags |= 4;
				px = x;
				break;
			case 1:
				flags |= 1;
				px = x + (w >> 1);
				break;
			case 2:
				flags |= 8;
				px = x + w;
			}

			// The font palette is restored after drawing, so one colored label does not tint
			// later text.
			int savedPalette = fonts[idx].palette;
			if (palette >= 0) {
				fonts[idx].setStyle(palette);
			}

			if (text == null) {
				MathUtil.setColor(16711680);
				MathUtil.fillRect(px, py, w, h);
			} else {
				fonts[idx].drawString(MathUtil.graphics, text, px, py, flags);
			}

			fonts[idx].setStyle(savedPalette);
		}
	}

	/**
	 * Box body: a 2-byte width and height, then five unsigned color and extra bytes stored in
	 * elements 7 to 11.
	 */
	private static int readBoxEntry(byte[] data, int off, short[] entry) {
		int p = readHeader(data, off, entry);
		entry[5] = readShort(data, p);
		p += 2;
		entry[6] = readShort(data, p);
		p += 2;
		entry[7] = (short)(readByte(data, p) & 255);
		++p;
		entry[8] = (short)(readByte(data, p) & 255);
		++p;
		entry[9] = (short)(readByte(data, p) & 255);
		++p;
		entry[10] = (short)(readByte(data, p) & 255);
		++p;
		entry[11] = (short)(readByte(data, p) & 255);
		++p;
		return p;
	}

	/**
	 * Header of 8 bytes: an unsigned kind byte, three shorts (elements 1 to 3, with 2 and 3 the
	 * position), and one unsigned byte. Returns the offset just past the header.
	 */
	private static int readHeader(byte[] data, int off, short[] entry) {
		entry[0] = (short)(readByte(data, off) & 255);
		++off;
		entry[1] = readShort(data, off);
		off += 2;
		entry[2] = readShort(data, off);
		off += 2;
		entry[3] = readShort(data, off);
		off += 2;
		entry[4] = (short)(readByte(data, off) & 255);
		++off;
		return off;
	}

	private static int readRectEntry(byte[] data, int off, short[] entry) {
		int p = readHeader(data, off, entry);
		entry[5] = readShort(data, p);
		p += 2;
		entry[6] = readShort(data, p);
		p += 2;
		entry[7] = (short)(readByte(data, p) & 255);
		++p;
		entry[8] = (short)(readByte(data, p) & 255);
		++p;
		entry[9] = (short)(readByte(data, p) & 255);
		++p;
		entry[10] = (short)(readByte(data, p) & 255);
		++p;
		entry[11] = (short)(readByte(data, p) & 255);
		++p;
		entry[12] = (short)(readByte(data, p) & 255);
		++p;
		return p;
	}

	/**
	 * Row body: two shorts, then ten unsigned bytes. Because of the & 255 mask, elements 7 and 8
	 * (the press and hold animations) and 14 and 15 (the palettes) are always between 0 and 255.
	 */
	private static int readRowEntry(byte[] data, int off, short[] entry) {
		int p = readHeader(data, off, entry);
		entry[5] = readShort(data, p);
		p += 2;
		entry[6] = readShort(data, p);
		p += 2;
		entry[7] = (short)(readByte(data, p) & 255);
		++p;
		entry[8] = (short)(readByte(data, p) & 255);
		++p;
		entry[9] = (short)(readByte(data, p) & 255);
		++p;
		entry[10] = (short)(readByte(data, p) & 255);
		++p;
		entry[11] = (short)(readByte(data, p) & 255);
		++p;
		entry[12] = (short)(readByte(data, p) & 255);
		++p;
		entry[13] = (short)(readByte(data, p) & 255);
		++p;
		entry[14] = (short)(readByte(data, p) & 255);
		++p;
		entry[15] = (short)(readByte(data, p) & 255);
		++p;
		entry[16] = (short)(readByte(data, p) & 255);
		++p;
		return p;
	}

	private static int readTextEntry(byte[] data, int off, short[] entry) {
		int p = readHeader(data, off, entry);
		entry[5] = readShort(data, p);
		p += 2;
		entry[6] = readShort(data, p);
		p += 2;
		entry[7] = (short)(readByte(data, p) & 255);
		++p;
		entry[8] = (short)(readByte(data, p) & 255);
		++p;
		entry[9] = (short)(readByte(data, p) & 255);
		++p;
		entry[10] = (short)(readByte(data, p) & 255);
		++p;
		entry[11] = (short)(readByte(data, p) & 255);
		++p;
		entry[12] = readShort(data, p);
		p += 2;
		entry[13] = readShort(data, p);
		p += 2;
		entry[14] = readShort(data, p);
		p += 2;
		entry[15] = readShort(data, p);
		p += 2;
		return p;
	}

	/**
	 * Element 6 is read without the mask, so a stored 0xFF frame becomes -1, which drawSprite
	 * treats as no static frame.
	 */
	private static int readSpriteEntry(byte[] data, int off, short[] entry) {
		int p = readHeader(data, off, entry);
		entry[5] = (short)(readByte(data, p) & 255);
		++p;
		entry[6] = (short)readByte(data, p);
		++p;
		entry[7] = (short)(readByte(data, p) & 255);
		++p;
		entry[8] = (short)(readByte(data, p) & 255);
		++p;
		entry[9] = (short)(readByte(data, p) & 255);
		++p;
		entry[10] = (short)(readByte(data, p) & 255);
		++p;
		entry[11] = (short)(readByte(data, p) & 255);
		++p;
		entry[12] = (short)(readByte(data, p) & 255);
		++p;
		entry[13] = readShort(data, p);
		p += 2;
		entry[14] = readShort(data, p);
		p += 2;
		entry[15] = readShort(data, p);
		p += 2;
		entry[16] = readShort(data, p);
		p += 2;
		entry[17] = readShort(data, p);
		p += 2;
		return p;
	}

	private static int readGroupEntry(byte[] data, int off, short[] entry) {
		int p = readHeader(data, off, entry);
		entry[5] = (short)(readByte(data, p) & 255);
		++p;
		entry[6] = readShort(data, p);
		p += 2;
		entry[7] = readShort(data, p);
		p += 2;
		entry[8] = (short)(readByte(data, p) & 255);
		++p;
		entry[9] = (short)(readByte(data, p) & 255);
		++p;
		entry[10] = (short)(readByte(data, p) & 255);
		++p;
		entry[11] = (short)(readByte(data, p) & 255);
		++p;
		entry[12] = (short)(readByte(data, p) & 255);
		++p;
		entry[13] = (short)(readByte(data, p) & 255);
		++p;
		entry[14] = (short)(readByte(data, p) & 255);
		++p;
		return p;
	}

	/**
	 * Every body byte here is sign-extended, unlike the other readers, so values run from -128 to
	 * 127.
	 */
	private static int readIconEntry(byte[] data, int off, short[] entry) {
		int p = readHeader(data, off, entry);
		entry[5] = (short)readByte(data, p);
		++p;
		entry[6] = (short)readByte(data, p);
		++p;
		entry[7] = (short)readByte(data, p);
		++p;
		entry[8] = (short)readByte(data, p);
		++p;
		entry[9] = (short)readByte(data, p);
		++p;
		entry[10] = (short)readByte(data, p);
		++p;
		entry[11] = (short)readByte(data, p);
		++p;
		entry[12] = (short)readByte(data, p);
		++p;
		entry[13] = (short)readByte(data, p);
		++p;
		entry[14] = (short)readByte(data, p);
		++p;
		entry[15] = (short)readByte(data, p);
		++p;
		entry[16] = (short)readByte(data, p);
		++p;
		entry[17] = (short)readByte(data, p);
		++p;
		return p;
	}

	private static int readListEntry(byte[] data, int off, short[] entry) {
		int p = readHeader(data, off, entry);
		entry[5] = (short)(readByte(data, p) & 255);
		++p;
		return p;
	}

	private static byte readByte(byte[] data, int off) {
		return MathUtil.readByte(data, off);
	}

	private static short readShort(byte[] data, int off) {
		return MathUtil.readShort(data, off);
	}

	/**
	 * The copy goes into a new 20-slot array, so the list may hold at most 20 ids. The rows value
	 * becomes the window size, and slot picks the saved cursor to restore.
	 */
	public static void setItems(int slot, int[] list, int rows) {
		itemCount = list.length;
		items = new int[20];

		for(int k = 0; k < itemCount; ++k) {
			items[k] = list[k];
		}

		setWindow(slot, rows);
	}

	/**
	 * Scrolls so the restored cursor is the last visible row. For example, a window of 4 with
	 * cursor 6 gives windowStart 3, showing items 3 to 6. An out-of-range saved cursor falls back
	 * to 0.
	 */
	private static void setWindow(int slot, int size) {
		windowStart = 0;
		windowSize = size;
		cursor = slot < 0 ? 0 : savedCursors[slot];
		if (cursor >= itemCount) {
			cursor = 0;
		}

		if (cursor > windowSize - 1) {
			windowStart = cursor - (windowSize - 1);
		}

	}

	/**
	 * Matching ids get the sign bit, which makes moveCursor skip them. With keepOrder the first
	 * match and everything after it shift left one place and the count drops. For example, [5,7,9]
	 * without 7 becomes [5,9] with itemCount 2.
	 */
	public static void removeItem(int id, boolean keepOrder) {
		int found = 0;

		for(int k = 0; k < itemCount; ++k) {
			if (items[k] == id) {
				items[k] |= Integer.MIN_VALUE;
				if (keepOrder) {
					found = 1;
				}
			}

			if (found != 0) {
				items[k] = items[k + 1];
			}
		}

		if (found != 0) {
			--itemCount;
			if (cursor >= itemCount) {
				cursor = 0;
				windowStart = 0;
			}

			if (cursor > windowSize - 1) {
				windowStart = cursor - (windowSize - 1);
			}
		}

	}

	/**
	 * The cursor must lie within the item list; the top four bits are masked off, so the skip flag
	 * is never returned.
	 */
	public static final int currentItem() {
		return items[cursor] & 268435455;
	}

	public static final void moveCursorDefault() {
		moveCursor(false);
	}

	// Items flagged with the sign bit are skipped while moving.
	public static final void moveCursor(boolean wrap) {
		int savedCursor = cursor;
		int savedWindow = windowStart;
		if (GameWorld.isKeyPressed(1028)) {
			do {
				--cursor;
				if (cursor < windowStart) {
					--windowStart;
				}

				if (cursor < 0) {
					if (!wrap) {
						cursor = savedCursor;
						windowStart = savedWindow;
						break;
					}

					cursor = itemCount - 1;
					windowStart = 0 > itemCount - windowSize ? 0 : itemCount - windowSize;
				}
			} while((items[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
		}

		if (GameWorld.isKeyPressed(2304)) {
			do {
				++cursor;
				if (cursor > windowStart + windowSize - 1) {
					++windowStart;
				}

				if (cursor == itemCount) {
					if (!wrap) {
						cursor = savedCursor;
						windowStart = savedWindow;
						break;
					}

					cursor = 0;
					windowStart = 0;
				}
			} while((items[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
		}

	}

	/**
	 * Template entries of kind 206 never become the active list.
	 */
	static void enterEntry(int unused, int slot, int idx) {
		if (templates[slot][idx][0] != 206) {
			enterEntry(slot, idx);
		}
	}

	/**
	 * Entry 0 of the slot is not used as a pair. For pair k, entry 2k+1 is the row and entry 2k+2
	 * is its text, and each row gets a fresh state sprite at index k, replacing any earlier
	 * animation.
	 */
	private static void enterEntry(int slotIdx, int entryIdx) {
		clearActive();
		active = true;
		activeSlot = slotIdx;
		activeEntry = entryIdx;
		// Entries from index 1 onward are taken as pairs. Filling pending stops at the first null
		// row entry.
		int half = entries[slotIdx].length / 2;
		// This must come before the loop, because it allocates the pending array the loop fills
		// and sizes states for the active slot.
		loadSelection(false);

		int pos;
		for(int k = 0; k < half && (pos = k * 2 + 1) < entries[slotIdx].length; ++k) {
			if (entries[slotIdx][pos] == null) {
				return;
			}

			pending[2 * k] = entries[slotIdx][pos];
			initState(slotIdx, k, entries[slotIdx][pos]);
			short[] pair = entries[slotIdx][pos + 1];
			pending[k * 2 + 1] = pair;
		}

	}

	/**
	 * The reallocate flag picks allocSlots (3 and 6 times the list length) over resizeSlots (list
	 * length and twice it). Both replace pending and depend on activeSlot having been set.
	 */
	private static void loadSelection(boolean reallocate) {
		if (reallocate) {
			allocSlots(activeSlot, items);
		} else {
			resizeSlots(activeSlot, items);
		}

	}

	private static final void allocSlots(int slot, int[] list) {
		int stateCount = list.length * 3;
		int pendingCount = stateCount + list.length * 3;
		states[slot] = new Sprite[stateCount];
		pending = new short[pendingCount][];
	}

	/**
	 * The state array is only replaced when it is missing or too short, so existing sprites
	 * survive; pending is always new. Since items always has 20 slots, pending gets 40.
	 */
	private static final void resizeSlots(int slot, int[] list) {
		int length = list.length;
		int pendingCount = length + list.length;
		if (states[slot] == null || states[slot].length < length) {
			states[slot] = new Sprite[length];
		}

		pending = new short[pendingCount][];
	}

	/**
	 * The entry's element 5 selects the sheet; element 6 sets a looping animation only when it is
	 * 0 or more.
	 */
	private static final void initState(int slot, int idx, short[] entry) {
		states[slot][idx] = new Sprite(sprites[entry[5]], 0, 0);
		if (entry[6] > -1) {
			states[slot][idx].setAnim(entry[6], -1);
		}

	}

	private static void clearActive() {
		activeIndex = -1;
	}

	/**
	 * The size source is picked in order: the static frame (element 6), the frame that frameIndex
	 * gives for animation element 7 at position 0, then the same for the switch in element 17, and
	 * otherwise 0. frameHeightOf picks in the same order.
	 */
	static int frameWidthOf(int slot, int idx) {
		Animation sp = sprites[entries[slot][idx][5]];
		if (entries[slot][idx][6] >= 0) {
			return sp.frameWidth(entries[slot][idx][6]);
		} else if (entries[slot][idx][7] >= 0) {
			return sp.frameWidth(sp.frameIndex(entries[slot][idx][7], 0));
		} else {
			return entries[slot][idx][17] >= 0 ? sp.frameWidth(sp.frameIndex(entries[slot][idx][17], 0)) : 0;
		}
	}

	static int frameHeightOf(int slot, int idx) {
		Animation sp = sprites[entries[slot][idx][5]];
		if (entries[slot][idx][6] >= 0) {
			return sp.frameHeight(entries[slot][idx][6]);
		} else if (entries[slot][idx][7] >= 0) {
			return sp.frameHeight(sp.frameIndex(entries[slot][idx][7], 0));
		} else {
			return entries[slot][idx][17] >= 0 ? sp.frameHeight(sp.frameIndex(entries[slot][idx][17], 0)) : 0;
		}
	}

	/**
	 * Adds the sprite entry's slide offset from element 15 to its x position; entryY does the same
	 * with element 16.
	 */
	static int entryX(int slot, int idx) {
		return entries[slot][idx][2] + entries[slot][idx][15];
	}

	static int entryY(int slot, int idx) {
		return entries[slot][idx][3] + entries[slot][idx][16];
	}

	/**
	 * Setting this to 0 or more moves drawSprite to the animated path; a negative value keeps the
	 * static frame.
	 */
	static void setAnimationSwitch(int slot, int idx, int value) {
		entries[slot][idx][17] = (short)value;
	}

	static void setAnimation(int slot, int idx, int value) {
		entries[slot][idx][7] = (short)value;
	}

	static short getEntryYRaw(int slot, int idx) {
		return entries[slot][idx][3];
	}

	static void setEntryY(int slot, int idx, short value) {
		entries[slot][idx][3] = value;
	}

	static {
		entries = null;
		templates = null;
		sprites = null;
		fonts = null;
		pending = null;
		states = null;
		activeIndex = -1;
		activeSlot = -1;
		activeEntry = -1;
		active = false;
		// Eight saved cursor slots, and an item array of 20 to match the size setItems allocates.
		savedCursors = new int[8];
		items = new int[20];
	}
}
