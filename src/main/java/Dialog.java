/**
 * Shows a run of text lines, either as a speech bubble above an entity or as a portrait panel, and
 * pages through them on a timer or on a key press. open chooses the mode by whether an entity is
 * given and lays out the first line. After that, update and draw run each frame. update counts
 * ticks, scrolls, moves to the next line and drives the panel's slide in and out, while draw
 * renders the dialog and, for bubbles, runs the grow and shrink animation. Panel lines that start
 * with "#" carry a position flag and a speaker digit. Lines for the lower position go to a child
 * Dialog, and the child reaches its parent through GameWorld.activeDialog, so the two pass lines
 * back and forth and take turns in front. The sprites, bubbleWidth and baseY are static and shared
 * by every instance.
 */
final class Dialog {
    /**
     * A non-null owner selects bubble mode in open, draw and update; reset sets it back to null.
     */
    private Entity owner                   = null;
    private Animation textRenderer                = null;
    private Dialog child    = null;
    private int    delay                   = 0;
    private int    tick                   = 0;
    private int    scrollOffset                    = 0;
    private boolean    visible                = false;
    /**
     * In bubble mode this is the drawn width, growing by 40 per draw up to bubbleWidth and
     * shrinking back to 0. In panel mode it is a slide offset, -101 when hidden and 20 when fully
     * in.
     */
    private int    animOffset                   = 0;
    private int    endIndex;
    /**
     * The furthest line handed out by this panel or its partner. Once it reaches endIndex, the
     * panel ends.
     */
    private int    currentIndex;
    private int    startIndex;
    private boolean    isStaticText        = false;
    /**
     * Entry 0 is compared with scrollOffset as the number of laid-out lines. draw lays the text
     * out again every frame, so update reads the layout from the latest draw.
     */
    private short[] lineBreaks                = null;
    boolean    active         = false;
    /**
     * 0 places the panel at baseY; 209 comes from a "#" line whose second character is not '0' and
     * places it lower.
     */
    private int    offsetY;
    private boolean    inFront          = true;
    /**
     * When set, the slide-out ends by loading pendingIndex and sliding back in, instead of
     * closing.
     */
    private boolean    reopenPending           = false;
    private int    pendingIndex;

    static Sprite frameSprite    = null;
    static Sprite nextArrow   = null;
    static Sprite portraitSprite    = null;
    /**
     * Static, so opening any bubble resizes every bubble.
     */
    static int     bubbleWidth = 220;
    static int     baseY    = 37;

    private static final int BUBBLE_PADDING    = 16;
    private static final int COMPACT_BUBBLE     = 110;

    /**
     * Shows lines start to end; end is inclusive, because the line advances while startIndex is
     * below endIndex. A null entity gives a panel.
     */
    final void open(Entity entity, Animation renderer, boolean isStatic, int start, int end, int ticksPerPage) {
        reset();

        child = null;
        owner = entity;
        textRenderer = renderer;
        isStaticText = isStatic;
        currentIndex = start;
        startIndex = start;
        endIndex = end;

        // A ticksPerPage of zero or less is stored as 0; for a panel, 0 means pages advance only
        // while the key is held.
        if (ticksPerPage <= 0) {
            delay = 0;
        } else {
            delay = ticksPerPage;
        }

        tick = 0;
        scrollOffset = 0;
        visible = true;
        animOffset = -101;
        inFront = true;

        if (owner != null) {
            String str = currentText();
            textRenderer.setText(str);

            // Example: a text width of 150 gives 182; at startIndex 0 it drops to 72; any result
            // above 220 is cut to 220.
            bubbleWidth = Animation.textWidth() + 32;

            if (startIndex == 0) {
                bubbleWidth -= COMPACT_BUBBLE;
            }

            if (startIndex == 32 || startIndex == 33) {
                bubbleWidth += 0;
            }

            if (bubbleWidth > 220) {
                bubbleWidth = 220;
            }

            // Sixteen pixels of padding on each side, so the layout width is bubbleWidth minus 32.
            lineBreaks = textRenderer.layoutText(str, bubbleWidth - BUBBLE_PADDING - BUBBLE_PADDING, 0);

            // A bubble with no delay waits 30 updates per page.
            if (delay == 0) {
                delay = 30;
            }

            // The bubble starts at width 0 and draw grows it; a panel keeps -101 and slides in
            // from there.
            animOffset = 0;
        } else {
            offsetY = 0;
            reopenPending = false;
            frameSprite = null;

            // The sprites are static, so every panel shares them and opening a child panel replaces
            // the parent's sprites too.
            frameSprite = new Sprite(GameWorld.sprites[10], 0, 0);
            frameSprite.setAnim(18, -1);

            nextArrow = null;
            nextArrow = new Sprite(GameWorld.sprites[8], 0, 0);
            nextArrow.setAnim(5, -1);

            portraitSprite = null;
            portraitSprite = new Sprite(GameWorld.sprites[8], 0, 0);
            portraitSprite.setAnim(0, -1);

            lineBreaks = textRenderer.layoutText(currentText(), 387, 0);

            inFront = true;

            // Only a key-driven panel pauses the track; update resumes it when that panel closes.
            if (delay == 0 && GameWorld.mainTrack != null) {
                GameWorld.mainTrack.pause();
            }

            GameWorld.playEffect(41);
        }

        active = true;
    }

    /**
     * reset leaves padActive and GameWorld.dialogClosed set; only resetStatics clears them.
     */
    final void reset() {
        owner = null;
        textRenderer = null;
        lineBreaks = null;
        active = false;
        TouchInputHandler.padActive = true;
        GameWorld.dialogClosed = true;
    }

    static void resetStatics() {
        frameSprite = null;
        nextArrow = null;
        portraitSprite = null;
        TouchInputHandler.padActive = false;
        GameWorld.dialogClosed = false;
    }

    /**
     * Returns the line at startIndex, with the three-character header cut from "#" lines. As a
     * side effect, a "#" line sets offsetY from its second character and the portrait animation
     * from its third; for example, "#13" gives offsetY 209 and animation 2.
     */
    private String currentText() {
        if (isStaticText) {
            return GameWorld.getLabel(startIndex);
        }

        if (GameWorld.levelTexts[startIndex].startsWith("#")) {
            if (GameWorld.levelTexts[startIndex].charAt(1) == '0') {
                offsetY = 0;
            } else {
                offsetY = 209;
            }

            if (portraitSprite != null) {
                // '2' and '7' share animation 6, '3' and '8' share animation 2, and any unlisted
                // character falls through to 4.
                switch (GameWorld.levelTexts[startIndex].charAt(2)) {
                    case '0':
                        if (GameWorld.player.stats[16] == 2) {
                            portraitSprite.setAnim(10, -1);
                            break;
                        }

                        portraitSprite.setAnim(0, -1);
                        break;

                    case '1':
                        portraitSprite.setAnim(1, -1);
                        break;

                    case '2':
                        portraitSprite.setAnim(6, -1);
                        break;

                    case '8':
                    case '3':
                        portraitSprite.setAnim(2, -1);
                        break;

                    case '4':
                        portraitSprite.setAnim(7, -1);
                        break;

                    case '5':
                        portraitSprite.setAnim(3, -1);
                        break;

                    case '6':
                        portraitSprite.setAnim(8, -1);
                        break;

                    case '7':
                        portraitSprite.setAnim(6, -1);
                        break;

                    default:
                        portraitSprite.setAnim(4, -1);
                        break;
                }
            }

            return GameWorld.levelTexts[startIndex].substring(3);
        }

        return GameWorld.levelTexts[startIndex];
    }

    /**
     * True only for a panel opened with ticksPerPage of zero or less, because open gives bubbles
     * 30 in place of 0.
     */
    final boolean waitsForKey() {
        return delay <= 0;
    }

    private boolean isChild() {
        return this == GameWorld.activeDialog.child;
    }

    /**
     * Hides the dialog so update slides it out, then loads line idx and slides it back in.
     */
    private void queueNext(int idx) {
        visible = false;
        reopenPending = true;
        pendingIndex = idx;
    }

    /**
     * Hides the dialog with nothing queued, so the slide-out ends it.
     */
    private void clearPending() {
        visible = false;
        reopenPending = false;
    }

    final void draw() {
        // baseY follows dialogPanelY every frame, including while inactive.
        baseY = GameWorld.dialogPanelY;

        if (!active) {
            return;
        }

        // The child is drawn first so the root's panel paints over it.
        if (child != null) {
            child.draw();
        }

        if (owner != null) {
            // Centred on the owner and clamped to the 0..640 range; for example, screenX 600 with
            // width 220 gives 490, and 490 + 220 > 640 pulls it back to 420.
            int x = -bubbleWidth / 2 + owner.screenX;

            if (x < 0) {
                x = 0;
            } else if (x + bubbleWidth > 640) {
                x = 640 - bubbleWidth;
            }

            // The smaller of the two y values wins, so the bubble sits at the higher of the two
            // positions.
            int y = MathUtil.min(-113 + owner.screenY, (owner.bounds[1] - owner.bounds[3] >> 8) + owner.screenY  - 23);

            // Grow phase, with the height in scale; for example, width 200 and animOffset 80 give
            // h = 80*23/200 = 9, centred at x + 60.
            if (visible && animOffset < bubbleWidth) {
                animOffset += 40;

                if (animOffset >= bubbleWidth) {
                    animOffset = bubbleWidth;
                }

                MathUtil.setColor(-1);
                int h = animOffset * 23 / bubbleWidth;

                MathUtil.fillRoundRect(x + (bubbleWidth - animOffset >> 1), y + 23 - h, animOffset, h, 15, 12);
                MathUtil.setColor(0);
                MathUtil.drawRoundRect(x + (bubbleWidth - animOffset >> 1), y + 23 - h, animOffset, h, 15, 12);
                return;
            }

            if (!visible) {
                // Shrink phase; once the width passes below 0 the dialog resets and stops drawing.
                if (animOffset > 0) {
                    animOffset -= 40;

                    if (animOffset < 0) {
                        animOffset = 0;
                        reset();
                        return;
                    }

                    MathUtil.setColor(-1);
                    int h = animOffset * 23 / bubbleWidth;

                    MathUtil.fillRoundRect(x + (bubbleWidth - animOffset >> 1), y + 23 - h, animOffset, h, 15, 12);
                    MathUtil.setColor(0);
                    MathUtil.drawRoundRect(x + (bubbleWidth - animOffset >> 1), y + 23 - h, animOffset, h, 15, 12);
                    return;
                }

                reset();
                return;
            }

            int extraH = 0;
            // Laid out each frame with the prefix at bubbleWidth minus 12, and this replaces the
            // layout made by open or update.
            String text = "\\1" + currentText();
            lineBreaks = textRenderer.layoutText(text, bubbleWidth - 6 - 6, 0);

            // When two or more lines remain from scrollOffset, a second 23-pixel row is added.
            if (lineBreaks[0] - scrollOffset >= 2) {
                extraH += 23;
            }

            MathUtil.setColor(-1);
            MathUtil.fillRoundRect(x, y, bubbleWidth, 23 + extraH, 15, 12);
            MathUtil.setColor(0);
            MathUtil.drawRoundRect(x, y, bubbleWidth, 23 + extraH, 15, 12);

            // The tail's 15-pixel base sits left or right of centre depending on the owner's
            // facing.
            boolean flipped = Entity.facingOf(owner.flags) == 0;
            int arrowX = x + (bubbleWidth >> 1);

            if (flipped) {
                arrowX -= 30;
            } else {
                arrowX += 15;
            }

            int arrowY = y + 23 + extraH;
            int centerX = GameWorld.toScreenX(owner.bounds[0] + (owner.bounds[2] - owner.bounds[0]) / 2);
            int tipX = owner.screenX;

            // The tip follows owner.screenX unless the owner has passed the bounds centre on its
            // facing side; a tip on the centre is pushed 75 to the right.
            if ((flipped && owner.screenX > centerX) || (!flipped && owner.screenX < centerX)) {
                tipX = centerX;
            }

            if (tipX == centerX) {
                tipX += 75;
            }

            MathUtil.setColor(-1);
            MathUtil.fillTriangle(arrowX, arrowY, arrowX + 15, arrowY, tipX, arrowY + 10);
            MathUtil.setColor(0);
            MathUtil.drawLine(arrowX, arrowY, tipX, arrowY + 10);
            MathUtil.drawLine(arrowX + 15, arrowY, tipX, arrowY + 10);
            textRenderer.setStyle(1);
            // Draws two lines starting at scrollOffset, matching the two-line step in update.
            textRenderer.drawLayoutText(MathUtil.graphics, text, lineBreaks, x + 10, y, scrollOffset, 2, 20);
            return;
        }

        String text = "\\0" + currentText();
        lineBreaks = textRenderer.layoutText(text, 327, 0);

        // The top panel moves with animOffset below baseY, while the lower panel moves the other
        // way; at animOffset 20 the frame sits at baseY + 60, or at 249 for offsetY 209.
        if (offsetY == 0) {
            frameSprite.setPosition(320, animOffset + 40 + baseY);
            portraitSprite.setPosition(106, animOffset - 11 + baseY);
        } else {
            frameSprite.setPosition(320, 20 - animOffset + 40 + offsetY);
            portraitSprite.setPosition(106, 20 - animOffset - 11 + offsetY);
        }

        // A panel that is behind paints nothing; only its portrait frame is reset.
        if (inFront) {
            frameSprite.paint();
        }

        if (!inFront) {
            portraitSprite.setFrame(0);
        }
        
        if (inFront) {
            portraitSprite.paint();
        }

        textRenderer.setStyle(0);
        MathUtil.graphics.setColor(16777215);

        // The speaker digit picks a label; for example, '3' gives label 294.
        int speaker = GameWorld.levelTexts[startIndex].charAt(2) - 48;
        String speakerName = GameWorld.getLabel(291 + speaker);

        textRenderer.setText(speakerName);
        textRenderer.setStyle(1);

        if (inFront) {
            if (offsetY == 0) {
                MathUtil.fillRect(MathUtil.graphics, 197, animOffset + baseY + 14 - Animation.textHeight() + 4, Animation.textWidth(), Animation.textHeight() - 4);
                textRenderer.drawString(MathUtil.graphics, speakerName, 197, animOffset + 14 + baseY + 2, 36);
                MathUtil.fillRect(MathUtil.graphics, 197, animOffset + 14 + baseY, 355, 1);
            } else {
                MathUtil.fillRect(MathUtil.graphics, 197, 20 - animOffset + 14 + offsetY - Animation.textHeight() + 4, Animation.textWidth(), Animation.textHeight() - 4);
                textRenderer.drawString(MathUtil.graphics, speakerName, 197, 20 - animOffset + 14 + offsetY + 2, 36);
                MathUtil.fillRect(MathUtil.graphics, 197, 20 - animOffset + 14 + offsetY, 355, 1);
            }

            // The body text appears only once the slide-in has reached 20.
            if (animOffset < 20) {
                return;
            }

            textRenderer.setStyle(0);

            if (offsetY == 0) {
                textRenderer.drawLayoutText(MathUtil.graphics, text, lineBreaks, 211, 57 + baseY + 10, scrollOffset, 3, 6);
            } else {
                textRenderer.drawLayoutText(MathUtil.graphics, text, lineBreaks, 211, 57 + offsetY, scrollOffset, 3, 6);
            }
        }

        // The next-page arrow is shown only on key-driven panels.
        if (delay <= 0 && inFront) {
            if (offsetY == 0) {
                nextArrow.setPosition(532, 20 + baseY);
            } else {
                nextArrow.setPosition(532, 20 + offsetY - animOffset);
            }

            nextArrow.paint();
        }
    }

    final void update() {
        if (!active) {
            return;
        }

        // Player state 19 fails the level, and no dialog work runs that update.
        if (GameWorld.player.state == 19) {
            GameWorld.failLevel();
            return;
        }

        // The child acts first, so a hand-off it makes to the root takes effect in the root's same
        // update.
        if (child != null) {
            child.update();
        }

        // A panel that is behind and has nothing queued comes back in front if its child is also
        // behind; otherwise it waits while visible.
        if (!inFront && !reopenPending) {
            if (child != null && !child.inFront) {
                inFront = true;
            } else {
                if (visible) {
                    return;
                }
            }
        }

        if (owner != null) {
            // Paging pauses while the bubble grows or shrinks.
            if (visible && animOffset < bubbleWidth || !visible && animOffset > 0) {
                return;
            }

            // tick is capped at delay, so the page turns on the update where they become equal.
            if (++tick > delay) {
                tick = delay;
            }

            if (tick == delay) {
                // Scrolls two lines per page; for example, with 5 lines scrollOffset goes 0, 2, 4,
                // then the next line loads.
                if (scrollOffset + 2 < lineBreaks[0]) {
                    scrollOffset += 2;
                    tick = 0;
                    return;
                }

                if (startIndex < endIndex) {
                    startIndex++;
                    scrollOffset = 0;
                    tick = 0;

                    String txt = currentText();
                    lineBreaks = textRenderer.layoutText(txt, bubbleWidth - BUBBLE_PADDING - BUBBLE_PADDING, 0);
                    return;
                }

                // With no lines left, the bubble hides; draw shrinks it and then resets it.
                visible = false;
                return;
            }
        } else {
            frameSprite.advance(MathUtil.frameTime);
            portraitSprite.advance(MathUtil.frameTime);
            nextArrow.advance(MathUtil.frameTime);

            // The slide-in goes -101, -69, -37, -5, then is clamped to 20; a queued reload
            // starting at 0 takes one update.
            if (visible && animOffset < 20) {
                animOffset += 32;

                if (animOffset >= 20) {
                    animOffset = 20;
                }

                return;
            }

            // Slides out to -101. A queued line then reloads and slides back in. Otherwise a
            // dialog that is not the root's child resets itself and its child. In both cases the
            // input flags are cleared.
            if (!visible) {
                // The slide-out goes 20, -12, -44, -76, -108, then stops.
                if (animOffset > -101) {
                    animOffset -= 32;
                    return;
                }

                if (reopenPending) {
                    animOffset = 0;
                    visible = true;
                    reopenPending = false;
                    startIndex = pendingIndex;
                    scrollOffset = 0;
                    tick = 0;
                } else if (!isChild()) {
                    reset();

                    if (child != null) {
                        child.reset();
                    }

                    child = null;

                    if (delay == 0 && GameWorld.mainTrack != null) {
                        GameWorld.mainTrack.resume();
                    }
                }

                GameWorld.messageOpen = false;
                GameWorld.messageAnswered = false;
                GameWorld.selectedIndex = -1;
                return;
            }

            if (++tick > delay) {
                tick = delay;
            }

            // Continues only when a timed panel's tick has reached delay or a key-driven panel
            // sees the key.
            if ((delay <= 0 || tick != delay) && (delay > 0 || !GameWorld.isKeyPressed(16416))) {
                return;
            }

            GameWorld.playEffect(22);

            // Scrolls three lines per page, matching the three lines that draw shows.
            if (scrollOffset + 3 < lineBreaks[0]) {
                scrollOffset += 3;
                tick = 0;
                return;
            }

            // At the last line, both the panel and its partner hide with nothing queued, so both
            // slide out.
            if (startIndex >= endIndex || currentIndex >= endIndex) {
                if (isChild()) {
                    clearPending();
                    GameWorld.activeDialog.clearPending();
                } else {
                    clearPending();

                    if (child != null) {
                        child.clearPending();
                    }
                }

                return;
            }

            // Raised to startIndex so the step below never lands behind the shown line.
            if (currentIndex < startIndex) {
                currentIndex = startIndex;
            }

            currentIndex++;

            if (isChild()) {
                // The next line is still for the lower position, so the child keeps it and moves
                // its own startIndex on by one.
                if (GameWorld.levelTexts[currentIndex].startsWith("#") && GameWorld.levelTexts[currentIndex].charAt(1) != '0') {
                    startIndex++;
                    scrollOffset = 0;
                    tick = 0;

                    String text = currentText();
                    lineBreaks = textRenderer.layoutText(text, 387, 0);
                    return;
                }

                inFront = false;
                GameWorld.activeDialog.inFront = true;

                // If the speaker differs from the root's shown line, the root slides out and back
                // in with the new line.
                if (GameWorld.levelTexts[currentIndex].charAt(2) != GameWorld.levelTexts[GameWorld.activeDialog.startIndex].charAt(2)) {
                    GameWorld.activeDialog.queueNext(currentIndex);
                } else {
                    // The root takes the line as after a slide-out, so it does not also act on
                    // this update's key or tick.
                    GameWorld.activeDialog.animOffset = 0;
                    GameWorld.activeDialog.startIndex = currentIndex;
                    GameWorld.activeDialog.scrollOffset = 0;
                    GameWorld.activeDialog.tick = 0;
                }

                return;
            }

            if (GameWorld.levelTexts[currentIndex].startsWith("#")) {
                if (GameWorld.levelTexts[currentIndex].charAt(1) != '0') {
                    // The first lower-position line creates the child with the same renderer, text
                    // source, end and delay; the root then steps behind.
                    if (child == null) {
                        child = new Dialog();
                        child.open(null, textRenderer, isStaticText, currentIndex, endIndex, delay);
                    } else {
                        child.inFront = true;

                        // A change of speaker from the previous line makes the child slide out and
                        // reload.
                        if (GameWorld.levelTexts[currentIndex].charAt(2) != GameWorld.levelTexts[currentIndex - 1].charAt(2)) {
                            child.queueNext(currentIndex);
                            return;
                        }

                        child.startIndex = currentIndex;
                    }

                    inFront = false;
                    return;
                }

                // A top-position line brings the root in front and sends the child behind.
                if (child != null) {
                    inFront = true;
                    child.inFront = false;
                }

                // A change of speaker makes the root slide out and reload at this line.
                if (GameWorld.levelTexts[currentIndex].charAt(2) != GameWorld.levelTexts[currentIndex - 1].charAt(2)) {
                    inFront = true;
                    queueNext(currentIndex);
                    return;
                }
            }

            // The same speaker keeps the panel up and advances startIndex by one, not to
            // currentIndex.
            startIndex++;
            scrollOffset = 0;
            tick = 0;

            String text = currentText();
            lineBreaks = textRenderer.layoutText(text, 387, 0);
        }
    }
}
