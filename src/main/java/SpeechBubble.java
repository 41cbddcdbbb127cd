/**
 * Shows dialogue text either as a small bubble above an Actor or as a full-width box with a
 * portrait, stepping through GameScreen.c_20 entries from a start index to an end index. show()
 * sets a box up, update() advances pages, entries and speaker changes once per tick, and draw()
 * paints the box; draw() and update() both handle the linked next box first. A full-width box
 * creates a second box in next for lines whose position flag is not '0', and GameScreen.a_27 acts
 * as the first box. The two boxes pass control through their active flags. The three sprites and
 * bubbleWidth are static, so every box shares them.
 */
final class SpeechBubble {
	
	private Actor actor;
	private TextRenderer txt;
	
	private SpeechBubble next;
	private int delay;
	private int firstLine;
	private int tick;
	private boolean showing;
	private int slideOffset;
	
	private int index;
	private int boxY;
	/**
	 * Furthest c_20 entry consumed so far; it can run ahead of index when the entry after index
	 * went to the other box.
	 */
	private int cursor;
	private boolean jumpPending;
	private boolean active;
	private int lastIndex;
	private int jumpTarget;

	private boolean fromStringTable;
	
	private short lines[];
	boolean visible;
	
	static Sprite frameSprite;
	static Sprite arrowSprite;
	static Sprite portraitSprite;
	
	static int bubbleWidth = 110;
	static int topY = 37;
	
	SpeechBubble() {
		actor = null;
		txt = null;
		next = null;
		delay = 0;
		firstLine = 0;
		tick = 0;
		showing = false;
		slideOffset = 0;
		active = true;
		fromStringTable = false;
		jumpPending = false;
		showing = false;
		lines = null;
		visible = false;
	}
	
	final void show(Actor owner, TextRenderer txt, boolean useStringTable, int startIndex, int endIndex, int ticksPerPage) {
		reset();
		next = null;
		actor = owner;
		this.txt = txt;
		fromStringTable = useStringTable;
		cursor = startIndex;
		index = startIndex;
		lastIndex = endIndex;
		// A negative or zero ticksPerPage becomes 0, which makes waitsForKey() true.
		delay = ticksPerPage > 0 ? ticksPerPage : 0;
		firstLine = 0;
		tick = 0;
		showing = true;
		slideOffset = -72;
		active = true;
		if (actor != null) {
			// small bubble above an actor, sized to the text
			String text = currentText();
			txt.a(text);
			// Bubble width is the measured text width plus 66, capped at 110, and the text is then
			// wrapped to width minus 66; for example, a text width of 30 gives a width of 96 and
			// wraps at 30.
			bubbleWidth = TextRenderer.b_4() + 66;
			if (index == 0) bubbleWidth += 0;
			if (index == 32 || index == 33) bubbleWidth += 0;
			if (bubbleWidth > 110) bubbleWidth = 110;
			lines = txt.a(text, bubbleWidth - 33 - 33, 0);
			// Actor bubbles never wait for a key, so a zero delay becomes 30 ticks per page.
			if (delay == 0) delay = 30;
			slideOffset = 0;
		} else {
			// full-width dialogue box with portrait
			boxY = 0;
			jumpPending = false;
			frameSprite = null;
			// These are static fields, so showing any full-width box replaces the sprites of every
			// other box.
			frameSprite = new Sprite(GameScreen.a_37[10], 0, 0);
			frameSprite.b(18, -1);
			arrowSprite = null;
			arrowSprite = new Sprite(GameScreen.a_37[8], 0, 0);
			arrowSprite.b(5, -1);
			portraitSprite = null;
			portraitSprite = new Sprite(GameScreen.a_37[8], 0, 0);
			portraitSprite.b(0, -1);
			lines = txt.a(currentText(), 177, 0);
			active = true;
			// Only boxes that wait for a key call c(); update() calls d() under the same delay
			// test when a box other than the second closes.
			if (delay == 0 && GameScreen.a_43 != null) GameScreen.a_43.c();
			GameScreen.g_7(39);
		}
		visible = true;
	}
	
	final void reset() {
		actor = null;
		txt = null;
		lines = null;
		visible = false;
		ModalOverlay.h_3 = true;
		GameScreen.U_3 = true;
	}
		
	static void clearSprites() {
		frameSprite = null;
		arrowSprite = null;
		portraitSprite = null;
		ModalOverlay.h_3 = false;
		GameScreen.U_3 = false;
	}
	
	// Lines starting with '#' carry a position flag (char 1) and a speaker code (char 2)
	private String currentText() {
		// String-table text skips the '#' parsing, so boxY and the portrait keep their previous
		// values.
		if (fromStringTable) return GameScreen.a_6(index);
		if (GameScreen.c_20[index].startsWith("#")) {
			if (GameScreen.c_20[index].charAt(1) == '0') {
				boxY = 0;
			} else {
				boxY = 143;
			}
			if (portraitSprite != null) {
				switch (GameScreen.c_20[index].charAt(2)) {
					// Speaker '0' uses frame 10 or frame 0 depending on a_22.a_3[16]; '3' and '8'
					// share frame 2, and '2' and '7' share frame 6.
					case '0': { if (GameScreen.a_22.a_3[16] == 2) { portraitSprite.b(10, -1); } else { portraitSprite.b(0, -1); } break; }
					case '1': { portraitSprite.b(1, -1); break; }
					case '2': { portraitSprite.b(6, -1); break; }
					case '3': case '8': { portraitSprite.b(2, -1); break; }
					case '4': { portraitSprite.b(7, -1); break; }
					case '5': { portraitSprite.b(3, -1); break; }
					case '6': { portraitSprite.b(8, -1); break; }
					case '7': { portraitSprite.b(6, -1); break; }
					default: { portraitSprite.b(4, -1); break; }
				}
			}
			// For example, "#12Hello" sets boxY to 143, selects portrait frame 6 and returns
			// "Hello".
			return GameScreen.c_20[index].substring(3);
		} else {
			return GameScreen.c_20[index];
		}
	}
	
	final boolean waitsForKey() {
		// delay is never negative after show(), so this is true exactly when delay is 0.
		return !(delay > 0);
	}
	
	private boolean isSecondBox() {
		// The second box is the one linked as next of GameScreen.a_27.
		return (this == GameScreen.a_27.next);
	}
	
	/**
	 * On the next tick, update() sees showing false with jumpPending set and restarts this box at
	 * target with its page and tick cleared, instead of closing it.
	 */
	private void jumpTo(int target) {
		showing = false;
		jumpPending = true;
		jumpTarget = target;
	}
	
	private void stop() {
		showing = false;
		jumpPending = false;
	}
	
	final void draw() {
		topY = GameScreen.aM;
		if (!visible) return;
		// The linked box is painted first, so this box draws over it.
		if (next != null) next.draw();
		if (actor != null) {
			int bubbleX = -bubbleWidth/2 + actor.o;
			// Keeps the bubble inside the 320-pixel width; for example, actor.o 20 with width 110
			// gives -35, which is clamped to 0.
			if (bubbleX < 0) bubbleX = 0; else if ((bubbleX + bubbleWidth) > 320) bubbleX = 320 - bubbleWidth;
			int bubbleTop = Painter.i(-80 + actor.p, (actor.b_2[1] - actor.b_2[3] >> 8) + actor.p - 15);
			slideOffset = 110;
			// A finished actor bubble is cleared here in draw(), not in update().
			if (!showing) {
				reset();
				return;
			} else {
				int extraHeight = 0;
				lines = txt.a("\\1"+currentText(), bubbleWidth - 8 - 8, 0);
				// Actor bubbles show two lines per page, and the box grows by 15 when at least two
				// lines remain from firstLine.
				if ((lines[0] - firstLine) >= 2) extraHeight += 15;
				Painter.m(-1);
				Painter.b(bubbleX, bubbleTop, bubbleWidth, 15 + extraHeight, 10, 8);
				Painter.m(0);
				Painter.a_9(bubbleX, bubbleTop, bubbleWidth, 15 + extraHeight, 10, 8);
				txt.d_3(0);
				txt.a(Painter.b, "\\1"+currentText(), lines, bubbleX + 5, bubbleTop, firstLine, 2, 20);
			}
		} else {
			slideOffset = 18;
			lines = txt.a("\\0"+currentText(), 152, 0);
			if (boxY == 0) {
				frameSprite.a(160, slideOffset + 27 + topY);
				portraitSprite.a(53, slideOffset + 3 + topY);
			}else{
				frameSprite.a(160, 18 - slideOffset + 27 + boxY);
				portraitSprite.a(53, 18 - slideOffset + 3 + boxY);
			}
			frameSprite.a_3();
			if (!active) portraitSprite.a(0);
			portraitSprite.a_3();
			Painter.n_2(0x80ffffff);
			txt.d_3(0);
			Painter.b.setColor(0xffffff);
			int speaker = GameScreen.c_20[index].charAt(2) - 48;
			// The speaker digit minus '0' picks a name entry at offset 291, so speaker '3' reads
			// entry 294.
			String speakerName = GameScreen.a_6(speaker + 291);
			txt.a(speakerName);
			txt.d_3(1);
			if (active) {
				if (boxY == 0) {
					Painter.d(Painter.b, 101, slideOffset+topY+6-TextRenderer.c_4()+4+0, TextRenderer.b_4()+0, TextRenderer.c_4()-4);
					txt.a(Painter.b, speakerName, 0x65, slideOffset+6+topY+2, 20+16);
				}else{
					Painter.d(Painter.b, 101, 18-slideOffset+6+boxY-TextRenderer.c_4()+4+0, TextRenderer.b_4()+0, TextRenderer.c_4()-4);
					txt.a(Painter.b, speakerName, 0x65, 18-slideOffset+6+boxY+2, 20+16);
				}
				if (slideOffset < 18) return;
				txt.d_3(0);
				if (boxY == 0) {
					txt.a(Painter.b, "\\0"+currentText(), lines, 117, 39+topY+10, firstLine, 3, 6);
				}else{
					txt.a(Painter.b, "\\0"+currentText(), lines, 117, 39+boxY+0+0, firstLine, 3, 6);
				}
			}				
			// The arrow appears only on an active box that waits for a key.
			if (delay <= 0 && active) {
				if (boxY == 0) {
					arrowSprite.a(256, 14 + topY + 0);
				}else{
					arrowSprite.a(256, 14 + boxY + 0-slideOffset);
				}
				arrowSprite.a_3();
			}
			if (!active) {
				// dim the inactive box
				Painter.n_2(0xa0000000);
				if (boxY == 0) {
					Painter.f(Painter.b, 0, topY, 320, 82);
				}else{
					Painter.f(Painter.b, 0, boxY-10, 320, 82);
				} 
			}
		}
	}
	
	final void update() {
		if (!visible) return;
		if (GameScreen.a_22.b == 19) {
			GameScreen.q();
			return;
		}
		if (next != null) next.update();
		// An inactive box stays idle while it is still showing and its next box is absent or
		// active; if next has gone inactive, this box becomes active again.
		if (!jumpPending && !active) {
			if (next == null || next.active) {
				if (showing) return;
			} else {
				active = true;
			}
		}
		if (actor != null) {
			// show() leaves slideOffset at 0, so a new actor bubble does not advance until draw()
			// has set it to 110, which is at least bubbleWidth.
			if ((showing && slideOffset < bubbleWidth) || (!showing && slideOffset > 0)) return;
			tick++;
			// The tick is clamped at delay, and a page turns when it reaches delay; with lines[0]
			// of 5, firstLine goes 0, 2, 4 before the next entry loads.
			if (tick > delay) tick = delay;
			if (tick == delay) {
				if ((firstLine + 2) < lines[0]) {
					firstLine += 2;
					tick = 0;
					return;
				} else if (index < lastIndex) {
					index++;
					firstLine = 0;
					tick = 0;
					lines = txt.a(currentText(), bubbleWidth - 33 - 33, 0);
					return;
				} else showing = false;
			}
		} else {
			frameSprite.a_4(Painter.bp);
			portraitSprite.a_4(Painter.bp);
			arrowSprite.a_4(Painter.bp);
			// Only a box other than the second resets itself and its linked box here; the second is
			// left for a_27 to handle.
			if (!showing) {
				if (jumpPending) {
					slideOffset = 0;
					showing = true;
					jumpPending = false;
					index = jumpTarget;
					firstLine = 0;
					tick = 0;
				} else if (!isSecondBox()) {
					reset();
					if (next != null) next.reset();
					next = null;
					if (delay == 0 && GameScreen.a_43 != null) {
						GameScreen.a_43.d();
					}
				}
				// These three GameScreen fields are cleared on every tick the box is not showing,
				// whether it restarts, closes or waits.
				GameScreen.aa_2 = false;
				GameScreen.ab_2 = false;
				GameScreen.bm = -1;
				return;
			} else {
				tick++;
				if (tick > delay) tick = delay;
				// A timed box advances when tick reaches delay, and a key-wait box advances when
				// GameScreen.c_8(16416) returns true.
				if (delay > 0 && tick == delay || (delay <= 0 && GameScreen.c_8(16416)) ) {
					GameScreen.g_7(22);
					// Full-width boxes page three lines at a time.
					if ((firstLine + 3 < lines[0])) {
						firstLine += 3;
						tick = 0;
						return;
					} else if (index < lastIndex && cursor < lastIndex) {
						// cursor is first raised to index, so the next entry considered always
						// follows the one shown.
						if (cursor < index) cursor = index;
						cursor++;
						if (isSecondBox()) {
							// A line flagged for the lower box stays in the second box; any other
							// line is handed back to a_27.
							if (GameScreen.c_20[cursor].startsWith("#") && GameScreen.c_20[cursor].charAt(1) != '0') {
								index++;
								firstLine = 0;
								tick = 0;
								lines = txt.a(currentText(), 177, 0);
								return;
							}
							active = false;
							GameScreen.a_27.active = true;
							// A different speaker makes a_27 restart at cursor through jumpTo; the
							// same speaker only moves its index.
							if (GameScreen.c_20[cursor].charAt(2) != GameScreen.a_27.currentText().charAt(2)) {
								GameScreen.a_27.jumpTo(cursor);
								return;
							} else {
								GameScreen.a_27.index = cursor;
								return;
							}
						} else {
							if (GameScreen.c_20[cursor].startsWith("#")) {
								if (GameScreen.c_20[cursor].charAt(1) != '0') {
									// line belongs to the second box
									if (next == null) {
										// The new second box shares this box's renderer, text
										// source, end index and delay, and starts at cursor.
										next = new SpeechBubble();
										next.show(null, txt, fromStringTable, cursor, lastIndex, delay);
									} else {
										next.active = true;
										// Speaker change is judged against the previous entry,
										// which is the one shown in the other box.
										if (GameScreen.c_20[cursor].charAt(2) != GameScreen.c_20[cursor-1].charAt(2)) {
											next.jumpTo(cursor);
											return;
										} else {
											next.index = cursor;
										}
									}
									active = false;
									return;
								} else {
									// A line for the upper box makes this box active and dims the
									// second box.
									if (next != null) {
										active = true;
										next.active = false;
									}
									if (GameScreen.c_20[cursor].charAt(2) != GameScreen.c_20[cursor-1].charAt(2)) {
										active = true;
										jumpTo(cursor);
										return;
									}
								}
							}
							index++;
							firstLine = 0;
							tick = 0;
							lines = txt.a(currentText(), 177, 0);
							return;
						}
					} else {
						// Whichever box reaches the end stops both boxes; the first box then
						// closes itself through the branch for a box that is not showing.
						if (isSecondBox()) {
							stop();
							GameScreen.a_27.stop();
						} else {
							stop();
							if (next != null) next.stop();
						}
					}
				}
			}
		}
	}
}
