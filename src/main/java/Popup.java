/**
 * Shows a run of text lines either as a speech bubble tied to a Screen owner or, with no owner, as
 * a dialog box with frame, portrait, title and marker sprites. A caller runs open, then calls
 * update and draw each frame; the ready flag gates both until open runs and after reset. Bubbles
 * grow and shrink inside draw and advance on a timer in update. Dialog boxes slide vertically in
 * update, advance on a timer or key press, and can hand lines to a child Popup or to
 * GameEngine.mainPopup, switching which box is selected or sliding one out and back in for a new
 * line.
 */
final class Popup {
	private Screen			owner				= null;
	private TextRenderer	textRenderer		= null;
	private Popup			child				= null;

	/**
	 * Frames to wait before advancing; zero or less means the dialog box waits for a key instead.
	 */
	private int				holdTime			= 0;
	private int				frameCounter		= 0;
	/**
	 * Index of the first wrapped line shown; it grows by 2 per step in bubbles and by 3 in dialog
	 * boxes.
	 */
	private int				firstLine			= 0;
	/**
	 * True while sliding in or showing; false makes draw or update slide the box out.
	 */
	private boolean			opening				= false;
	/**
	 * For a bubble, the current drawn width from 0 up to popupWidth; for a dialog box, a vertical
	 * slide from -72 (out) up to 18 (fully in).
	 */
	private int				slideOffset			= 0;
	private int				lastIndex;
	/**
	 * Highest text index this box has moved past; update raises it to startIndex before stepping
	 * it.
	 */
	private int				currentIndex;
	/**
	 * Index of the line currently shown; lastIndex is the inclusive end of the run.
	 */
	private int				startIndex;
	private boolean			fromResource		= false;
	/**
	 * Result of textRenderer.wrap; element 0 is read as the wrapped line count.
	 */
	private short[]			lineBreaks			= null;
	boolean					ready				= false;
	/**
	 * 0 puts the dialog box at the top using baseY, any other value at the bottom; set by
	 * currentText from a '#' line's first char.
	 */
	private int				yOffset;

	/**
	 * An unselected dialog box is drawn dimmed, shows no text and holds its place while another
	 * box has focus.
	 */
	private boolean			selected			= true;
	private boolean			reopenPending		= false;
	private int				pendingIndex;

	/**
	 * Shared by every dialog-style Popup; each dialog-style open replaces all three, so a child's
	 * open also replaces the main box's sprites.
	 */
	static AnimatedSprite	frameSprite			= null;
	static AnimatedSprite	markerSprite		= null;
	static AnimatedSprite	portraitSprite		= null;

	/**
	 * Static, so every bubble uses the width set by the last bubble-style open.
	 */
	static int				popupWidth			= 220;
	/**
	 * Copied from GameEngine.popupY at the start of each draw.
	 */
	static int				baseY				= 37;


	/**
	 * Delays of zero or less leave holdTime at 0, which a bubble then turns into the default and a
	 * dialog box treats as key-driven.
	 */
	final void open(Screen sender, TextRenderer renderer, boolean useStringTable, int from, int to, int delay) {
		reset();

		child = null;
		owner = sender;
		textRenderer = renderer;
		fromResource = useStringTable;
		currentIndex = from;
		startIndex = currentIndex;
		lastIndex = to;
		if (delay <= 0) {
			holdTime = 0;
		} else {
			holdTime = delay;
		}

		frameCounter = 0;
		firstLine = 0;
		opening = true;
		slideOffset = -72;

		selected = true;

		if (owner != null) {
			String text = currentText();
			textRenderer.measure(text);

			// Width is text width plus 36 px margin on each side, capped at 220: a 100 px text
			// gives 172, a 200 px text gives 272 and is cut to 220.
			popupWidth = TextRenderer.measuredWidth() + 36 + 36;
			if (startIndex == 0) {
				popupWidth += 0;
			}
			if (startIndex == 32 || startIndex == 33) {
				popupWidth += 0;
			}
			if (popupWidth > 220) {
				popupWidth = 220;
			}

			lineBreaks = textRenderer.wrap(text, popupWidth - 36 - 36, 0);

			// Default hold time when none is given
			if (holdTime == 0) {
				// Integer division gives 30 frames.
				holdTime = 1000 / 33;
			}

			// The bubble then grows from zero width inside draw, 20 px per frame.
			slideOffset = 0;
		} else {
			// Dialog boxes keep slideOffset at -72 here and slide in during update.
			yOffset = 0;

			reopenPending = false;

			frameSprite = null;
			frameSprite = new AnimatedSprite(GameEngine.spriteData[10], 0, 0);
			frameSprite.setAnimation(20 - 2, -1);

			markerSprite = null;
			markerSprite = new AnimatedSprite(GameEngine.spriteData[8], 0, 0);
			markerSprite.setAnimation(5, -1);

			portraitSprite = null;
			portraitSprite = new AnimatedSprite(GameEngine.spriteData[8], 0, 0);
			portraitSprite.setAnimation(0, -1);

			lineBreaks = textRenderer.wrap(currentText(), 222, 0);

			selected = true;

			// The listener hears about the open only for key-driven dialogs.
			if (holdTime == 0 && GameEngine.popupListener != null) {
				GameEngine.popupListener.onPopupOpen();
			}

			GameEngine.playSound(41);
		}

		ready = true;
	}


	// Clears the popup's references and requests a full redraw
	final void reset() {
		owner = null;
		textRenderer = null;
		lineBreaks = null;

		// Until open runs again, draw and update return at once.
		ready = false;
		Flags.fullRedraw = true;
		GameEngine.fullRepaint = true;
	}


	/**
	 * Drops the shared sprites and clears both redraw flags, which reset sets instead.
	 */
	static void clearStatics() {
		frameSprite = null;
		markerSprite = null;
		portraitSprite = null;

		Flags.fullRedraw = false;
		GameEngine.fullRepaint = false;
	}


	// Lines starting with '#' carry the position in char 1 and the portrait in char 2
	private String currentText() {
		// Resource strings skip the '#' parsing, so yOffset and the portrait are left as they
		// were.
		if (fromResource) {
			return GameEngine.getString(startIndex);
		}

		// A '#' line needs at least three chars, or charAt and substring throw.
		if (GameEngine.textLines[startIndex].startsWith("#")) {
			if (GameEngine.textLines[startIndex].charAt(1) == '0') {
				yOffset = 0;
			} else {
				// Any position char other than '0' gives 143, the bottom placement.
				yOffset = 160 - 17;
			}

			if (portraitSprite != null) {
				switch (GameEngine.textLines[startIndex].charAt(2)) {
					case '0':
						// Digit '0' picks animation 10 instead of 0 while player state 16 is 2.
						if (GameEngine.player.states[16] == 2) {
							portraitSprite.setAnimation(10, -1);
						} else {
							portraitSprite.setAnimation(0, -1);
						}
						break;
					case '1':
						portraitSprite.setAnimation(1, -1);
						break;
					case '2':
						portraitSprite.setAnimation(6, -1);
						break;
					case '3':
					case '8':
						portraitSprite.setAnimation(2, -1);
						break;
					case '4':
						portraitSprite.setAnimation(7, -1);
						break;
					case '5':
						portraitSprite.setAnimation(3, -1);
						break;
					case '6':
						portraitSprite.setAnimation(8, -1);
						break;
					case '7':
						portraitSprite.setAnimation(6, -1);
						break;
					default:
						portraitSprite.setAnimation(4, -1);
						break;
				}
			}
			return GameEngine.textLines[startIndex].substring(3);
		}
		return GameEngine.textLines[startIndex];
	} // End method currentText


	/**
	 * True for key-driven popups; a bubble-style open never leaves holdTime at 0, because it
	 * applies the default.
	 */
	final boolean hasNoDelay() {
		return holdTime <= 0;
	}


	/**
	 * Reads GameEngine.mainPopup, so that must be set before update reaches this.
	 */
	private boolean isChild() {
		return this == GameEngine.mainPopup.child;
	}


	/**
	 * Starts a slide-out that update turns into a slide back in at index once fully out.
	 */
	private void queueIndex(int index) {
		opening = false;
		reopenPending = true;
		pendingIndex = index;
	}


	/**
	 * Starts a slide-out with no reopen, which ends in a close.
	 */
	private void stopOpening() {
		opening = false;
		reopenPending = false;
	}


	final void draw() {
		baseY = GameEngine.popupY;

		if (!ready) {
			return;
		}

		// The child is painted before this box, so this box lands on top.
		if (child != null) {
			child.draw();
		}

		if (owner != null) {
			int x;
			// Centres the bubble on owner.x and clamps it into 0..400: with width 172 and owner.x
			// 20, x becomes 0; with owner.x 380, x would be 294 and is clamped to 228.
			if ((x = -popupWidth / 2 + owner.x) < 0) {
				x = 0;
			} else if (x + popupWidth > 400) {
				x = 400 - popupWidth;
			}

			int y = BaseCanvas.limitY(owner.y, (owner.bounds[1] - owner.bounds[3] >> 8) + owner.y - 35);

			// Grow animation: with width 172 the drawn width runs 20, 40 … 160, then 180 is cut to
			// 172; height scales as slideOffset*35/popupWidth, so 86 gives 17.
			if (opening && slideOffset < popupWidth) {
				slideOffset += 20;
				if (slideOffset >= popupWidth) {
					slideOffset = popupWidth;
				}

				BaseCanvas.setColor(-1);
				int barH = slideOffset * 35 / popupWidth;
				BaseCanvas.fillRoundRect(x + (popupWidth - slideOffset >> 1), y + 35 - barH, slideOffset, barH, 20, 15);

				BaseCanvas.setColor(0);
				BaseCanvas.drawRoundRect(x + (popupWidth - slideOffset >> 1), y + 35 - barH, slideOffset, barH, 20, 15);
				return;
			} else if (!opening) {
				if (slideOffset > 0) {
					slideOffset -= 20;
					if (slideOffset < 0) {
						slideOffset = 0;
						reset();
						return;
					} else {
						BaseCanvas.setColor(-1);
						int barH = slideOffset * 35 / popupWidth;
						BaseCanvas.fillRoundRect(x + (popupWidth - slideOffset >> 1), y + 35 - barH, slideOffset, barH, 20, 15);

						BaseCanvas.setColor(0);
						BaseCanvas.drawRoundRect(x + (popupWidth - slideOffset >> 1), y + 35 - barH, slideOffset, barH, 20, 15);
						return;
					}
				} else {
					reset();
					return;
				}
			}

			int trianglePointV = 0;
			BaseCanvas.setColor(-1);
			BaseCanvas.fillRoundRect(x, y, popupWidth, 35, 20, 15);

			BaseCanvas.setColor(0);
			BaseCanvas.drawRoundRect(x, y, popupWidth, 35, 20, 15);

			boolean flipX = Screen.facing(owner.direction) == 0; // Tail side depends on the owner's facing

			// Draw triangle
			int triangleW = 15;
			// The tail base sits 22 px left of centre or 15 px right of it, and is 7 px wide after
			// the reduction below.
			int triangleX = x + (popupWidth >> 1);
			if (flipX) {
				triangleX -= 22;
			} else {
				triangleX += triangleW;
			}
			int triangleY = y + 35 + trianglePointV;
			triangleW -= 8;

			// The tip aims at the middle of the owner's bounds in screen space, but only when that
			// lies on the facing side of owner.x; otherwise it points at owner.x.
			int tipX = (owner.bounds[0] + (owner.bounds[2] - owner.bounds[0]) / 2);
			tipX = GameEngine.toScreenX(tipX);
			if (!(flipX && owner.x > tipX || !flipX && owner.x < tipX)) {
				tipX = owner.x;
			}

			BaseCanvas.setColor(-1);
			BaseCanvas.fillTriangle(triangleX, triangleY, triangleX + triangleW, triangleY, tipX + 0, triangleY + 7);
			BaseCanvas.setColor(0);
			BaseCanvas.drawLine(triangleX - 0, triangleY, tipX + 0, triangleY + 7);
			BaseCanvas.drawLine(triangleX + triangleW + 0, triangleY, tipX + 0, triangleY + 7);
			// End triangle

			String text = "\\1" + currentText();

			int PADDING = 10;
			// Wrapping here every frame replaces the lineBreaks set in open or update, with a 10
			// px margin instead of 36 px, so update's line-count check sees this result.
			lineBreaks = textRenderer.wrap(text, popupWidth - PADDING - PADDING, 0);

			textRenderer.setFont(1);
			textRenderer.drawWrapped(BaseCanvas.graphics, "\\1" + currentText(), lineBreaks, x + popupWidth / 2, y + 17, firstLine, 2, 3);
		} else {
			lineBreaks = textRenderer.wrap("\\0" + currentText(), 222, 0);

			// Top boxes move down with slideOffset from baseY; bottom boxes use 18 - slideOffset,
			// so they rise into place as slideOffset reaches 18.
			if (yOffset == 0) {
				frameSprite.setPosition(200, 2 + slideOffset + 25 + baseY);
				portraitSprite.setPosition(56, slideOffset - 7 + baseY);
			} else {
				frameSprite.setPosition(200, (18 - slideOffset) + 27 + yOffset);
				portraitSprite.setPosition(56, (18 - slideOffset) - 7 + yOffset);
			}

			frameSprite.paint();
			if (!selected) {
				portraitSprite.setFrame(0);
			}
			portraitSprite.paint();

			BaseCanvas.setAlphaColor(0x80FFFFFF);

			textRenderer.setFont(0);
			BaseCanvas.graphics.setColor(0xFFFFFF);

			// The title string is picked by the speaker digit at char 2 of the current text line,
			// offset from string 291.
			int speaker = GameEngine.textLines[startIndex].charAt(2) - '0';
			String title = GameEngine.getString(291 + speaker);
			textRenderer.measure(title);

			textRenderer.setFont(1);
			if (selected) {
				if (yOffset == 0) {
					BaseCanvas.drawTitleBox(BaseCanvas.graphics, 3 + 114, 0 + slideOffset + 2 + baseY + 4 - TextRenderer.fontHeight() + 4, 0 + TextRenderer.measuredWidth(), 0 + TextRenderer.fontHeight() - 4);
					textRenderer.drawString(BaseCanvas.graphics, title, 3 + 114, slideOffset + 6 + baseY + 2, 36);
				} else {
					BaseCanvas.drawTitleBox(BaseCanvas.graphics, 3 + 114, (18 - slideOffset) + 6 + yOffset - TextRenderer.fontHeight() + 4, 0 + TextRenderer.measuredWidth(), 0 + TextRenderer.fontHeight() - 4);
					textRenderer.drawString(BaseCanvas.graphics, title, 3 + 114, (18 - slideOffset) + 6 + yOffset + 2, 36);
				}

				// Body text appears only once the box is fully in (slideOffset 18).
				if (slideOffset < 18) {
					return;
				}
				textRenderer.setFont(0);

				if (yOffset == 0) {
					textRenderer.drawWrapped(BaseCanvas.graphics, "\\0" + currentText(), lineBreaks, 6 + 120, 39 + baseY + 10, firstLine, 3, 6);
				} else {
					textRenderer.drawWrapped(BaseCanvas.graphics, "\\0" + currentText(), lineBreaks, 6 + 120, 39 + yOffset, firstLine, 3, 6);
				}
			}

			// The marker is painted only on selected, key-driven boxes.
			if (holdTime <= 0 && selected) {
				if (yOffset == 0) {
					markerSprite.setPosition(3 + 338, 3 + 8 + baseY + 3);
				} else {
					markerSprite.setPosition(3 + 338, 3 + 8 + yOffset + 3 - slideOffset);
				}
				markerSprite.paint();
			}

			// A translucent dark band 82 px tall covers an unselected box.
			if (!selected) {
				BaseCanvas.setAlphaColor(0xA0000000);
				if (yOffset == 0) {
					BaseCanvas.fillAlphaRect(BaseCanvas.graphics, 0, baseY, 400, 82);
				} else {
					BaseCanvas.fillAlphaRect(BaseCanvas.graphics, 0, yOffset - 10, 400, 82);
				}
			}
		}
	} // End method draw


	final void update() {
		if (!ready) {
			return;
		} else if (((Screen) GameEngine.player).state == 19) {
			GameEngine.skipDialog();
			return;
		}

		if (child != null) {
			child.update();
		}

		// An unselected box whose child has also lost selection takes selection back; otherwise,
		// while it is still open, it waits.
		if (!selected && !reopenPending) {
			if (child == null || child.selected) {
				if (opening) {
					return;
				}
			} else {
				selected = true;
			}
		}

		if (owner != null) {
			if ((opening && slideOffset < popupWidth) || (!opening && slideOffset > 0)) {
				return; // Only run when fully opened
			}

			// The counter stops at holdTime, so the check below fires once per wait.
			if (++frameCounter > holdTime) {
				frameCounter = holdTime;
			}

			if (frameCounter == holdTime) {
				// Scrolls 2 more lines per step until the line count from wrap is reached, then
				// moves to the next text line, then closes.
				if (firstLine + 2 < lineBreaks[0]) {
					firstLine += 2;

					frameCounter = 0;
				} else if (startIndex < lastIndex) {
					startIndex++;
					firstLine = 0;

					frameCounter = 0;
					lineBreaks = textRenderer.wrap(currentText(), popupWidth - 36 - 36, 0);
				} else {
					opening = false; // Start closing
				}
			}
		} else {
			// Dialog sprites animate by frame time even while sliding.
			frameSprite.update(BaseCanvas.frameTime);
			portraitSprite.update(BaseCanvas.frameTime);
			markerSprite.update(BaseCanvas.frameTime);

			// From -72 the offset goes -56, -40, -24, -8, 8, then 24 is cut to 18: six updates.
			if (opening && slideOffset < 18) {
				slideOffset += 16;
				if (slideOffset >= 18) {
					slideOffset = 18;
				}
				return;
			} else if (!opening) {
				// From 18 the offset goes 2, -14, -30, -46, -62, -78 before this stops returning.
				if (slideOffset > -72) {
					slideOffset -= 16;
					return;
				}

				// Fully slid out
				if (reopenPending) {
					slideOffset = 0;
					opening = true;
					reopenPending = false;
					startIndex = pendingIndex;
					firstLine = 0;
					frameCounter = 0;
				} else if (!isChild()) {
					reset();
					if (child != null) {
						child.reset();
					}
					child = null;
					if (holdTime == 0 && GameEngine.popupListener != null) {
						GameEngine.popupListener.onPopupClose();
					}
				}

				// These dialog flags are cleared on every full slide-out, whether the box reopens,
				// closes or is a child.
				GameEngine.dialogBusy = false;
				GameEngine.dialogPending = false;
				GameEngine.dialogSelection = -1;
				return;
			}

			if (++frameCounter > holdTime) {
				frameCounter = holdTime;
			}

			// Timed boxes advance when the counter reaches holdTime; key-driven boxes advance on
			// GameEngine.isKeyPressed(16416). Each advance plays sound 22.
			if ((holdTime > 0 && frameCounter == holdTime) || (holdTime <= 0 && GameEngine.isKeyPressed(16416))) {
				GameEngine.playSound(22);

				// Dialog text scrolls 3 lines per step.
				if (firstLine + 3 < lineBreaks[0]) {
					firstLine += 3;

					frameCounter = 0;
				} else {
					// Both indices must be below lastIndex; currentIndex then becomes one past the
					// furthest line shown.
					if (startIndex < lastIndex && currentIndex < lastIndex) {
						if (currentIndex < startIndex) {
							currentIndex = startIndex;
						}
						currentIndex++;

						// The child box keeps lines whose position char is not '0'. Other lines
						// pass to mainPopup, which slides out and back in if the portrait digit
						// changes.
						if (isChild()) {
							// A child keeps a '#' line with a non-'0' position char by stepping
							// its own startIndex.
							if (GameEngine.textLines[currentIndex].startsWith("#")) {
								if (GameEngine.textLines[currentIndex].charAt(1) != '0') {
									startIndex++;
									firstLine = 0;

									frameCounter = 0;
									lineBreaks = textRenderer.wrap(currentText(), 222, 0);
									return;
								}
							}

							// Focus moves to mainPopup, which reopens via a slide if the portrait
							// digit differs from its current line.
							selected = false;
							GameEngine.mainPopup.selected = true;

							if (GameEngine.textLines[currentIndex].charAt(2) != GameEngine.textLines[GameEngine.mainPopup.startIndex].charAt(2)) {
								GameEngine.mainPopup.queueIndex(currentIndex);
								return;
							} else {
								// mainPopup takes the line as after a slide-out, so it does not also
								// act on this update's key or frame count.
								GameEngine.mainPopup.slideOffset = 0;
								GameEngine.mainPopup.startIndex = currentIndex;
								GameEngine.mainPopup.firstLine = 0;
								GameEngine.mainPopup.frameCounter = 0;
							}
						} else {
							if (GameEngine.textLines[currentIndex].startsWith("#")) {
								if (GameEngine.textLines[currentIndex].charAt(1) != '0') {
									// The first such line creates the child; open(null, ...)
									// rebuilds the shared sprites, plays sound 41 and shares this
									// box's hold time.
									if (child == null) {
										child = new Popup();
										child.open(null, textRenderer, fromResource, currentIndex, lastIndex, holdTime);
									} else {
										child.selected = true;

										// The portrait check compares against the previous text
										// line, not the child's current one.
										if (GameEngine.textLines[currentIndex].charAt(2) != GameEngine.textLines[currentIndex - 1].charAt(2)) {
											child.queueIndex(currentIndex);
											return;
										} else {
											child.startIndex = currentIndex;
										}
									}

									selected = false;
									return;
								} else {
									// A position '0' line returns focus from the child to this
									// box.
									if (child != null) {
										selected = true;
										child.selected = false;
									}

									if (GameEngine.textLines[currentIndex].charAt(2) != GameEngine.textLines[currentIndex - 1].charAt(2)) {
										selected = true;
										queueIndex(currentIndex);
										return;
									}
								}
							}

							// Lines not diverted above, including lines without '#', are shown in
							// this box next.
							startIndex++;
							firstLine = 0;

							frameCounter = 0;
							lineBreaks = textRenderer.wrap(currentText(), 222, 0);
						}
					} else if (isChild()) {
						stopOpening();
						GameEngine.mainPopup.stopOpening();
					} else {
						stopOpening();
						if (child != null) {
							child.stopOpening();
						}
					}
				}
			}
		}
	} // End method update
}
