/*
 * Drives several menu and level-selection screens plus the level load and unload steps, sharing
 * all state through static fields. Each screen handler takes a phase code: 0 sets the screen up, 1
 * reads keys and moves state, 2 draws (usually only when needsRedraw or Painter.repaintAll is
 * set), and 3 cleans up. The board view chooses between a tier grid, cached in an off-screen
 * image, and a two-row level list that opens with an animation; which one is shown depends on
 * whether boardView equals gridView or listView. Level loading fills layoutMetrics and the
 * three Sprite layers, and unloadLevel with resetGameState tears them down again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Painter
{

    /**
     * Builds the InputState for this screen before initGame runs, so the menu field already exists
     * when the game is set up.
     */
    GameScreen(Object obj, Object obj1)
    {
        super(obj, obj1);
        menu = InputState.create(this);
        initGame();
    }

    /**
     * Phase 0 opens prompt 28, marks the dialog open, restarts the fade and starts the panel
     * slide for popupHeight. Phase 1 takes a pending answer, and phase 2 draws either the prompt
     * panel or a blinking label.
     */
    private void runSoundQuestion(int phase) throws Exception
    {
    	if(phase == 0)
        {
    		setSoftKeys(-1, -1, false);
            showLabel(28, 1, false);
            popupActive = true;
            fadeState = 1;
            elapsedMillis = 0L;
            offsetPanel(popupHeight);
        }
    	if(phase == 1)
        {
            if(popupAnswered)
            {
                popupAnswered = false;
                        // Only an answer to prompt 28 changes audioOn; a popupChoice of 1
                        // turns it on and plays sound 0, and any other key turns it off.
                        if(popupLabel == 28){
                            if(popupChoice == 1)
                            {
                                audioOn = true;
                                playSoundInternal(0, 0);
                            } else
                            {
                                audioOn = false;
                            }
                        }
            }
            if(keyIsPressed(16416))
                queueState(6);
        }
    	if(phase == 3)
            MenuList.reset(0);
            // This check runs for every phase, not only phase 3, because the preceding if has no
            // braces and covers only the reset call.
            if(phase == 4)
                popupChoice = 1;
    	if(phase == 2)
        {
            if(popupActive)
                drawBackground();
            else
            MenuList.drawElement(0, 0, 0, 0);
            if(popupActive)
                drawTextPanel(160, 82, popupHeight, popupChoice == -1 ? -1 : popupChoice != 1 ? 1 : 0, true, getString(28));
            else
            if(isBlinkOn())
            {
                MenuList.drawLabel(38, 0, 1, 0, 0);
            }
        }
        
    }

    /**
     * Option select list: phase 0 fills list 2, phase 1 routes the chosen entry to a
     * scene through fadeAction and transitionTarget, phase 2 draws, and phase 3 stores the cursor.
     */
    private void runPauseOptionsMenu(int phase) throws Exception
    {
        if(phase == 0)
        {
        	setSoftKeys(2, 0, false);
            fadeState = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            // Only pauseTextIds.length - 3 entries are listed, so the last three ids in
            // pauseTextIds never show here.
            MenuList.setItems(2, pauseTextIds, pauseTextIds.length - 3);
            MenuList.setLayout(2, 5, 0);
            MenuList.setEnabled(97, true);
            MenuList.setEnabled(57, true);
            MenuList.setEnabled(82, true);
            setItemCount(MenuList.itemCount);
            // The cursor starts on the first item every time the screen opens. Phase 3 keeps the
            // last position in savedSelection[2].
            MenuList.selected = 0;
        }
        if(phase == 3)
        MenuList.savedSelection[2] = MenuList.selected;
        if(phase == 1)
        {
            // The click sound plays before MenuList.update moves the cursor, so it sounds on the
            // same tick as the key press.
            if(keyIsPressed(3332))
                playSoundEffect(21);
            MenuList.update();
            if(keyIsPressed(49184))
            {
                playSoundEffect(20);
                // Masking with 0xfffffff drops the top four bits so only the item id is compared.
                // Id 29 sets editedSetting to 1 and id 98 sets editedSetting to 2; both lead to
                // scene 14, where editedSetting picks the setting that runPauseSettingScreen edits.
                if((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 29)
                {
                    fadeAction = 4;
                    transitionTarget = 14;
                    editedSetting = 1;
                } else
                if((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 98)
                {
                    fadeAction = 4;
                    transitionTarget = 14;
                    editedSetting = 2;
                }
            } else
            if(keyIsPressed(65536))
            {
                playSoundEffect(19);
                fadeAction = 4;
                transitionTarget = 12;
            }
            updateFade(true);
        }
        // Drawing is skipped unless a redraw was asked for, so the last frame stays on screen
        // between changes.
        if(phase == 2 && (needsRedraw || Painter.repaintAll))
        {
            if(sprites[1] != null)
            sprites[1].draw(Painter.graphics, 0, 0, 0, 0);
            sprites[6].setPalette(0);
            MenuList.drawLabel(79, 4, 1, 0, 0);
            MenuList.drawLayout(5);
        }
    }

    /**
     * Two-item choice screen built from yesNoTextIds (ids 34 and 35). It edits audioOn when
     * editedSetting is 1 or vibrationOn when editedSetting is 2, then returns to scene 13.
     */
    private void runPauseSettingScreen(int phase) throws Exception
    {
        if(phase == 0)
        {
        	setSoftKeys(2, 0, false);
            fadeState = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            MenuList.setItems(-1, yesNoTextIds, yesNoTextIds.length);
            MenuList.setLayout(-1, 5, 0);
            setItemCount(MenuList.itemCount);
            // Puts the cursor on item 0 when the setting is currently true and on item 1 otherwise,
            // so it opens on the current value. Any other editedSetting leaves MenuList.selected
            // unchanged.
            switch(editedSetting)
            {
            case 1: // '\001'
                if(audioOn)
                    MenuList.selected = 0;
                else
                    MenuList.selected = 1;
                break;

            case 2: // '\002'
                if(vibrationOn)
                    MenuList.selected = 0;
                else
                    MenuList.selected = 1;
                break;
            }
        }
        if(phase == 1)
        {
            if(keyIsPressed(3332))
                playSoundEffect(21);
            MenuList.update();
            if(keyIsPressed(49184))
            {
                // Id 34 sets the chosen flag true and id 35 sets it false. For editedSetting 2 the
                // true case also calls vibrate(300), and for editedSetting 1 the false case calls
                // stopChannelZero first.
                if((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 34)
                {
                    switch(editedSetting)
                    {
                    case 1: // '\001'
                        audioOn = true;
                        break;

                    case 2: // '\002'
                        vibrationOn = true;
                        vibrate(300);
                        break;
                    }
                } else
                if((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 35)
                {
                    switch(editedSetting)
                    {
                    case 1: // '\001'
                        stopChannelZero();
                        audioOn = false;
                        break;

                    case 2: // '\002'
                        vibrationOn = false;
                        break;
                    }
                }
                // Confirming always writes save data 1, even if the selected id was neither 34 nor
                // 35. Back returns to the same scene without saving.
                playSoundEffect(20);
                writeSaveData(1);
                fadeAction = 4;
                transitionTarget = 13;
            } else
            if(keyIsPressed(65536))
            {
                playSoundEffect(19);
                fadeAction = 4;
                transitionTarget = 13;
            }
            updateFade(true);
        }
        if(phase == 2 && (needsRedraw || Painter.repaintAll))
        {
            drawBackground();
            sprites[6].setPalette(0);
            // The title label is the id that opened this screen in runPauseOptionsMenu (29 or 98).
            switch(editedSetting)
            {
            case 1: // '\001'
                MenuList.drawLabel(29, 4, 1, 0, 0);
                break;

            case 2: // '\002'
                MenuList.drawLabel(98, 4, 1, 0, 0);
                break;
            }
            MenuList.drawLayout(5);
        }
    }

    /**
     * Tier and level board. Entering records lastLevel so that Back can restore levelIndex, and it
     * creates the 320 by 240 off-screen image the grid is drawn into once. Phase 3 drops the image
     * references.
     */
    private void stepBoardView(int phase) throws Exception
    {
        if(phase == 0)
        {
        	setSoftKeys(2, 0, false);
            lastLevel = levelIndex;
            fadeState = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            initPanelState();
            gridImage = Image.createImage(320, 240);
            gridGraphics = gridImage.getGraphics();
            // Makes the first draw phase render the grid into gridImage.
            gridImageStale = true;
        }
        if(phase == 3)
        {
            gridImage = null;
            gridGraphics = null;
            bottomBarImage = null;
            backgroundImage = null;
        }
        if(phase == 1)
        {
            // A pending command restarts the fade timer without leaving the screen.
            if(popupAnswered)
            {
                popupAnswered = false;
                elapsedMillis = 0L;
                fadeState = 1;
            }
            handleLevelInput();
        }
        if(phase == 2 && (needsRedraw || Painter.repaintAll))
        {
            // Grid mode draws the cached image; list mode draws the same cached grid as background
            // and puts the level list and overlay over it.
            if(boardView == gridView)
            {
                if(gridImageStale)
                {
                    // render the overview once into the off-screen buffer
                    Graphics graphics = Painter.graphics;
                    // Painter.graphics is swapped to the buffer's Graphics because MenuList and
                    // drawGridOverview draw through it. Restoring it right afterwards is required,
                    // or all later screen drawing would go into gridImage.
                    Painter.graphics = gridGraphics;
                    MenuList.drawElement(3, 0, 0, 0);
                    drawGridOverview();
                    Painter.graphics = graphics;
                    gridImageStale = false;
                }
                Painter.graphics.drawImage(gridImage, 0, 0, 0);
            } else
            {
                Painter.graphics.drawImage(gridImage, 0, 0, 0);
                drawLevelList();
                drawOverlay();
            }
        }
    }

    /**
     * Returns the first level index in tier row tier, whose levelUnlocked flag is set, in row
     * order, or -1 if none is. For example, row {3,4,5} with only 4 and 5 unlocked gives 4.
     */
    private static int firstUnlockedIn(int tier)
    {
        for(int entry = 0; entry < levelTiers[tier].length; entry++)
            if(levelUnlocked[levelTiers[tier][entry]])
                return levelTiers[tier][entry];

        return -1;
    }

    /**
     * Counts the unlocked level indices in tier row tier; a row with nothing unlocked gives 0.
     */
    private static int countUnlockedIn(int tier)
    {
        int count = 0;
        for(int entry = 0; entry < levelTiers[tier].length; entry++)
            if(levelUnlocked[levelTiers[tier][entry]])
                count++;

        return count;
    }

    /**
     * In grid mode, keys change the tier, open the list or leave. In list mode, which is accepted
     * only once the opening animation has set panelMode to 3, keys scroll, start the selected level
     * or go back to the grid.
     */
    private void handleLevelInput()
    {
        if(boardView == gridView)
        {
            if(keyIsPressed(6416))
            {
                playSoundEffect(21);
                // Stepping back from tier 0 wraps to the last row.
                if(tierIndex > 0)
                    tierIndex--;
                else
                    tierIndex = levelTiers.length - 1;
                // After the wrap, keeps stepping back while the row's first level index is at or
                // above levelCount, skipping tiers whose levels do not exist. For example, with
                // levelCount 10 and a last row starting at 12, it moves down to a lower row.
                for(; levelCount <= levelTiers[tierIndex][0]; tierIndex--);
                // levelIndex becomes -1 when the new tier has no unlocked level.
                levelIndex = firstUnlockedIn(tierIndex);
            }
            if(keyIsPressed(9284))
            {
                playSoundEffect(21);
                // Moves forward only if the level after this row's last entry is below levelCount,
                // meaning the next row has an existing level; otherwise it wraps to 0. For
                // example, a row ending at 7 with levelCount 8 wraps, because 8 < 8 is false.
                if(levelTiers[tierIndex][levelTiers[tierIndex].length - 1] + 1 < levelCount)
                    tierIndex++;
                else
                    tierIndex = 0;
                levelIndex = firstUnlockedIn(tierIndex);
            }
            // Opening the list sets panelMode 2 and panelReveal 0, which starts the opening
            // animation in drawLevelList. levelIndex is pulled back into the current tier's range
            // if it lies outside it.
            if(keyIsPressed(49184))
            {
                playSoundEffect(20);
                boardView = listView;
                panelMode = 2;
                panelReveal = 0;
                panelHeight = 32;
                if(levelIndex < levelTiers[tierIndex][0] || levelIndex > levelTiers[tierIndex][levelTiers[tierIndex].length - 1])
                    levelIndex = firstUnlockedIn(tierIndex);
            }
            if(keyIsPressed(65536))
            {
                playSoundEffect(19);
                queueState(6);
                levelIndex = lastLevel;
            }
        } else
        if(boardView == listView && panelMode == 3)
        {
            if(keyIsPressed(1028))
            {
                playSoundEffect(21);
                // Scrolling up stops at 0.
                listScroll = listScroll > 0 ? listScroll - 1 : 0;
            }
            if(keyIsPressed(2304))
            {
                playSoundEffect(21);
                // Scrolls down while listScroll is below half the row length and more than
                // listScroll + 2 levels are unlocked. For example, with a row of 4 and 3 unlocked,
                // listScroll goes from 0 to 1 and then stays there, since 3 > 3 is false.
                listScroll = listScroll < levelTiers[tierIndex].length / 2 && countUnlockedIn(tierIndex) > listScroll + 2 ? listScroll + 1 : listScroll;
            }
            if(keyIsPressed(49184))
            {
                playSoundEffect(20);
                // Confirm sets scene argument 17 and transitionType 1, then queues state 4.
                transitionTarget = 17;
                transitionType = 1;
                queueState(4);
            }
            if(keyIsPressed(65536))
            {
                playSoundEffect(19);
                // Back returns to the grid, restores lastLevel, and sets tierIndex to the
                // highest row whose first index is not above levelIndex.
                boardView = gridView;
                levelIndex = lastLevel;
                for(int i = levelTiers.length - 1; i >= 0; i--)
                    if(levelIndex >= levelTiers[i][0])
                    {
                        tierIndex = i;
                        return;
                    }

            }
        }
    }

    /**
     * Builds the grid in layout 7: each tier's cell gets frame 7 if any of its levels is unlocked,
     * 12 if none is, and 11 if it is the selected tier. Only the selected tier's marker is shown,
     * red lines join the marker's edges to the screen edges, and the tier name and string 45 are
     * written.
     */
    private static void drawGridOverview()
    {
        for(int tier = 0; tier < levelTiers.length; tier++)
        {
            // The loop sets frame 12 for each locked entry until it reaches an unlocked one, sets
            // 7 and breaks, so the final frame is 7 if any entry is unlocked and 12 otherwise.
            for(int k = 0; k < levelTiers[tier].length; k++)
                if(levelUnlocked[levelTiers[tier][k]])
                {
                    MenuList.setFrame(7, tier + 1, 7);
                    break;
                } else
                {
                    MenuList.setFrame(7, tier + 1, 12);
                }

            if(tier == tierIndex)
                MenuList.setFrame(7, tier + 1, 11);
        }

        // Marker elements follow the levelTiers.length tier cells. For example, with 4 tiers and
        // tier 1 selected the marker is element 1 + 1 + 4 = 6.
        int marker = tierIndex + 1 + levelTiers.length;
        MenuList.setOffset(7, marker, 0);
        MenuList.drawLayout(7);
        // The marker's offset is set back to -1 after drawing, so on the next render no marker
        // shows except the one re-enabled for the selected tier.
        MenuList.setOffset(7, marker, -1);
        int markerX = MenuList.getCenterX(7, marker);
        int markerY = MenuList.getCenterY(7, marker);
        int markerWidth = MenuList.getWidth(7, marker);
        int markerHeight = MenuList.getHeight(7, marker);
        // crosshair lines around the selected tier
        Painter.setColor(16711680);
        // The lines stop half the marker's height or width from its centre, so they frame the
        // marker without crossing it. 240 and 320 are the bottom and right screen edges.
        Painter.drawLine(Painter.graphics, markerX, 0, markerX, markerY - markerHeight / 2);
        Painter.drawLine(Painter.graphics, markerX, markerY + markerHeight / 2, markerX, 240);
        Painter.drawLine(Painter.graphics, 0, markerY, markerX - markerWidth / 2, markerY);
        Painter.drawLine(Painter.graphics, markerX + markerWidth / 2, markerY, 320, markerY);
        // The tier name comes from string 308 + tier. It uses style 0 when the first tier's first
        // level exists (is below levelCount) and style 1 otherwise.
        MenuList.drawString(getString(308 + tierIndex).toUpperCase(), 7, 7, 0, 0, levelTiers[0][0] < levelCount ? 0 : 1);
        MenuList.drawString(getString(45).toUpperCase(), 7, 10, 0, 0, -1);
    }

    /**
     * Layout 9 gives rowPitch as the row pitch (elements 2 to 3) and firstRowGap as the gap above
     * the first row (elements 1 to 2). bodyHeight = 10 + firstRowGap + 2 * rowPitch is the body
     * height for two rows, topCapHeight and bottomCapHeight are the heights of the top and bottom
     * cap frames, and fillerHeight is the height of filler frame 11.
     */
    private void drawLevelList()
    {
        int rowPitch = MenuList.getElementY(9, 3) - MenuList.getElementY(9, 2) - 0;
        int firstRowGap = MenuList.getElementY(9, 2) - MenuList.getElementY(9, 1);
        int bodyHeight = 10 + firstRowGap + rowPitch * 2;
        int topCapHeight = sprites[10].frameHeight(sprites[10].frameIndex(9, 0));
        int bottomCapHeight = sprites[10].frameHeight(sprites[10].frameIndex(10, 0));
        int fillerHeight = sprites[10].frameHeight(sprites[10].frameIndex(11, 0));
        panelHeight = topCapHeight + bottomCapHeight;
        // halfFillers is half the body height in filler tiles. For example, bodyHeight 100 and
        // fillerHeight 10 give 5.
        int halfFillers = bodyHeight / fillerHeight / 2;
        // panelLeft centres the panel horizontally on the 320-wide screen and panelTop centres it
        // vertically on 240.
        int panelLeft = (320 - sprites[10].frameWidth(sprites[10].frameIndex(11, 0))) >> 1;
        int panelTop = (240 - bodyHeight - topCapHeight - bottomCapHeight) / 2 + 0;
        // panelMode 2 is the opening animation: the top cap is drawn (halfFillers - panelReveal) *
        // fillerHeight below its final place and moves up as panelReveal grows, while filler tiles
        // are drawn around the centre.
        switch(panelMode)
        {
        case 2: // '\002'
            int slideOffset = (halfFillers - panelReveal) * fillerHeight;
            sprites[10].drawFrame(Painter.graphics, 9, 0, panelLeft, panelTop + slideOffset, 0);
            if(slideOffset > 0)
                sprites[10].drawFrame(Painter.graphics, 11, 0, panelLeft, panelTop + topCapHeight + slideOffset, 0);
            sprites[10].drawFrame(Painter.graphics, 10, 0, panelLeft, panelTop + panelHeight + bodyHeight - topCapHeight - slideOffset, 0);
            for(int row = 0; row < panelReveal; row++)
            {
                sprites[10].drawFrame(Painter.graphics, 11, 0, panelLeft, panelTop + topCapHeight + (halfFillers - row) * fillerHeight, 0);
                if(row != 0)
                    sprites[10].drawFrame(Painter.graphics, 11, 0, panelLeft, panelTop + topCapHeight + (halfFillers + row) * fillerHeight, 0);
            }

            // The animation state advances inside the draw, by 32 per drawn frame. For example,
            // with halfFillers 5 the first frame draws slideOffset = 50, panelReveal becomes 32 >=
            // 5, and the panel switches to panelMode 3 on the next draw.
            panelReveal += 32;
            if(panelReveal >= halfFillers)
                panelMode = 3;
            return;

        case 3: // '\003'
        case 4: // '\004'
            int tileHeight = sprites[10].frameHeight(sprites[10].frameIndex(16, 0));
            // When currentState is 7 the open panel is drawn 30 pixels to the left.
            if(currentState == 7)
                panelLeft -= 30;
            sprites[10].drawFrame(Painter.graphics, 9, 0, panelLeft, panelTop, 0);
            sprites[10].drawFrame(Painter.graphics, 10, 0, panelLeft, panelTop + panelHeight + bodyHeight - topCapHeight, 0);
            int tiles;
            // Fills the body with frame 16 tiles while a whole tile still fits, then fills the
            // rest with filler frame 11 steps of height fillerHeight.
            for(tiles = 0; tiles * tileHeight <= bodyHeight - tileHeight; tiles++)
                sprites[10].drawFrame(Painter.graphics, 16, 0, panelLeft, panelTop + topCapHeight + tileHeight * tiles, 0);

            for(int fillY = tiles * tileHeight; fillY < bodyHeight; fillY += fillerHeight)
                sprites[10].drawFrame(Painter.graphics, 11, 0, panelLeft, panelTop + topCapHeight + fillY, 0);

            // firstRowY is the y of the first visible row. Each row's offset shifts layout 9 so
            // that element 2 lands at firstRowY plus (entry - listScroll) times rowPitch.
            int listTop = (240 - bodyHeight) / 2 + 10;
            int firstRowY = listTop + firstRowGap;
            // Shows at most the two entries starting at listScroll, and fewer when the row runs
            // out.
            for(int entry = 0 + listScroll; entry < 2 + listScroll && entry < levelTiers[tierIndex].length; entry++)
            {
                String label = getString(46 + levelTiers[tierIndex][entry]);
                int style;
                // The selected level gets element 4 and text style 4. Other entries get a plain
                // box with style 0 when unlocked and 2 when locked.
                if(levelIndex == levelTiers[tierIndex][entry])
                {
                    MenuList.drawElement(9, 4, 0, firstRowY - MenuList.getElementY(9, 2) + (entry - listScroll) * rowPitch);
                    style = 4;
                } else
                {
                    MenuList.drawBox(9, 2, 0, firstRowY - MenuList.getElementY(9, 2) + (entry - listScroll) * rowPitch);
                    if(levelUnlocked[levelTiers[tierIndex][entry]])
                        style = 0;
                    else
                        style = 2;
                }
                MenuList.drawString(label, 9, 5, 0, firstRowY - MenuList.getElementY(9, 2) + (entry - listScroll) * rowPitch, style);
                // The icon is picked from levelPacks at 2 * (entry + the tier's first level)
                // through spriteIndexOf. For example, a tier starting at 6 with entry 1 reads
                // levelPacks[14].
                MenuList.drawIcon(9, 6, spriteIndexOf(levelPacks[2 * (entry + levelTiers[tierIndex][0])]), 0, firstRowY - MenuList.getElementY(9, 2) + (entry - listScroll) * rowPitch);
                MenuList.drawElement(9, 7, 0, firstRowY - MenuList.getElementY(9, 2) + (entry - listScroll) * rowPitch);
                MenuList.drawElement(9, 8, 0, firstRowY - MenuList.getElementY(9, 2) + (entry - listScroll) * rowPitch);
            }

            // The up arrow shows once the list is scrolled, using the pressed frame while key 2 is
            // held. The down arrow uses the same test as the scroll-down key in handleLevelInput,
            // so it appears only when a further scroll is possible.
            if(listScroll > 0)
                if(menu.isKeyDown(2))
                    sprites[10].drawFrame(Painter.graphics, 35, 0, 290, 107, 0);
                else
                    sprites[10].drawFrame(Painter.graphics, 34, 0, 290, 107, 0);
            if(listScroll < levelTiers[tierIndex].length / 2 && countUnlockedIn(tierIndex) > listScroll + 2)
                if(menu.isKeyDown(8))
                    sprites[10].drawFrame(Painter.graphics, 37, 0, 290, 152, 0);
                else
                    sprites[10].drawFrame(Painter.graphics, 36, 0, 290, 152, 0);
            break;
        }
    }

    /**
     * Maps "/11" through "/15" to 0 through 4. Any other string, including null, gives 0, because
     * the literal is the receiver of equals.
     */
    private static int spriteIndexOf(String s)
    {
        if("/11".equals(s))
            return 0;
        if("/12".equals(s))
            return 1;
        if("/13".equals(s))
            return 2;
        if("/14".equals(s))
            return 3;
        return !"/15".equals(s) ? 0 : 4;
    }

    /**
     * After the normal state draw, shows cheatMessage in a black box one third of the screen wide
     * for cheatMessageTimer frames. When cheatMessageTimer reaches 0 the message is cleared and
     * nothing is drawn.
     */
    final void render() throws Exception
    {
        drawState();
        if(cheatMessage != null)
        {
            if(cheatMessageTimer <= 0)
            {
                cheatMessage = null;
                return;
            }
            cheatMessageTimer--;
            Painter.setColor(-16777216);
            Painter.fillRect(0, 0, Painter.screenWidth() / 3, 40);
            sprites[5].setPalette(2);
            sprites[5].drawString(Painter.graphics, cheatMessage, 5, 5, 20);
        }
    }

    public final void update() throws Exception
    {
        // promptTimer counts update ticks before the state logic runs.
        promptTimer++;
        runState();
    }

    public final void hideNotify()
    {
        // Audio is paused before the superclass is told the screen is hidden. showNotify undoes
        // this in reverse order and resumes audio last.
        pauseAudio(0);
        super.hideNotify();
        postEvent(5);
    }

    public final void showNotify()
    {
        super.showNotify();
        postEvent(4);
        resumeAudio(0);
        // Returning to the screen forces a full redraw and clears popupChoice to -1, so a stale
        // answer is not taken as a new one.
        needsRedraw = true;
        popupChoice = -1;
        switch(currentState)
        {
        case 6: // '\006'
            hasExtra = true;
            break;
        }
    }

    /**
     * Starts level loading: allocates a new 11-slot layoutMetrics, sets the Sprite viewport to
     * 320 by 240 with 20, 20, resets the camera mode to 0, and loads spawnStream (item 0) and
     * scripts (item 1). It must run before loadTileLayers, which writes into layoutMetrics.
     */
    private static void beginLevelLoad()
    {
        if(layoutMetrics != null)
            layoutMetrics = null;
        if(spawnStream != null)
            spawnStream = null;
        layoutMetrics = new int[11];
        Sprite.setViewport(320, 240, 20, 20);
        setCameraMode(0);
        spawnStream = Painter.loadBytes(0);
        loadScripts(Painter.loadBytes(1));
    }

    // entry: id, -1, 0, 0, offset
    private static void setSpriteFrame(int id, int offset)
    {
        // The offset is cast to short, so values outside the short range wrap.
        Actor.define(id, new short[] {
            (short)id, -1, 0, 0, (short)offset
        });
    }
    
    /**
     * Loads the three tile layers for levelIndex from resource items 3 to 11 using tileSheets,
     * so loadTileSheets must run first. Enemy type 1 switches to variant 1 with actor offsets
     * -8 and -5 in place of -5 and 50, and special levels load layers 0 and 1 without the mode
     * argument.
     */
    private static void loadTileLayers()
    {
        int index = 0;
        int k = -5;
        int l = 50;
        if(parallaxModes[levelIndex] == 1)
        {
            index = 1;
            k = -8;
            l = -5;
        }
        if(isSpecialLevel(parallaxModes[levelIndex]))
        {
        	Sprite.loadLayer(0, Painter.loadBytes(3), Painter.loadBytes(4), Painter.loadBytes(5), tileSheets[0], true, 16, index, 0);
        	Sprite.setScroll(0, 0, 0);
        	Sprite.loadLayer(1, Painter.loadBytes(6), Painter.loadBytes(7), Painter.loadBytes(8), tileSheets[1], 0 != 0, 16, 0, 0);
        	Sprite.setScroll(1, 0, 0);
        	setSpriteFrame(200, k);
        } else
        {
            Sprite.loadLayerWithMode(0, Painter.loadBytes(3), Painter.loadBytes(4), Painter.loadBytes(5), tileSheets[0], 0, 16, index, 0);
            Sprite.setScroll(0, 0, 0);
            Sprite.loadLayerWithMode(1, Painter.loadBytes(6), Painter.loadBytes(7), Painter.loadBytes(8), tileSheets[1], 0, 16, 0, 0);
            Sprite.setScroll(1, 0, 0);
            setSpriteFrame(200, k);
        }
        Sprite.loadLayer(2, Painter.loadBytes(9), Painter.loadBytes(10), Painter.loadBytes(11), tileSheets[1], false, 16, 0, 0);
        Sprite.setScroll(2, 0, 0);
        setSpriteFrame(201, l);
        // Slots 2 and 3 hold layer 1's pixel size and slots 5 and 6 hold layer 0's. Slots 0, 1 and
        // 4 hold layer 1 in 20-pixel cells and their product, and slots 8 and 10 hold the largest
        // scroll past a 320 by 240 screen. For example, 640 by 480 gives 32 by 24 cells, 768 in
        // all, and 320, 240.
        layoutMetrics[2] = Sprite.layerWidth(1);
        layoutMetrics[3] = Sprite.layerHeight(1);
        layoutMetrics[5] = Sprite.layerWidth(0);
        layoutMetrics[6] = Sprite.layerHeight(0);
        layoutMetrics[0] = layoutMetrics[2] / 20;
        layoutMetrics[1] = layoutMetrics[3] / 20;
        layoutMetrics[4] = layoutMetrics[0] * layoutMetrics[1];
        layoutMetrics[7] = 0;
        layoutMetrics[9] = 0;
        layoutMetrics[8] = layoutMetrics[2] - 320;
        layoutMetrics[10] = layoutMetrics[3] - 240;
        levelData = Painter.loadBytes(2);
    }


    /**
     * Renderer 0 comes from record "/11" in store 0 when that record exists, prepared with that
     * record's paletteTable[i][2]. If the record exists but its index is -1, the plain renderer
     * created above stays. Renderer 1 is always built the same way.
     */
    private static void loadTileSheets()
    {
        if(tileSheets != null)
            tileSheets = null;
        tileSheets = new TextRenderer[2];
        tileSheets[0] = new TextRenderer();
        tileSheets[1] = new TextRenderer();
        if(hasPaletteFor(0, "/11"))
        {
            int i;
            if((i = findPaletteSlot(0, "/11")) != -1)
            {
                tileSheets[0] = createLayer(0, 1, false, false);
                TextRenderer.prepare(i, paletteTable[i][2]);
                tileSheets[0].attach(i);
            }
        } else
        {
            tileSheets[0] = createLayer(0, 1, true, true);
        }
        tileSheets[1] = createLayer(1, 1, true, true);
    }

    /**
     * Fully resets game state, scripts included, then releases all sheets slots except 0, 1, 7,
     * 15, 18, 49, 51 and 53, which stay loaded across levels, and finally frees the level layers.
     */
    private static void unloadLevel()
    {
        clearSprites();
        resetGameState(true);
        if(sheets != null)
        {
            for(int i = 0; i < 54; i++)
                if(i != 1 && i != 0 && i != 49 && i != 18 && i != 15 && i != 53 && i != 7 && i != 51 && sheets[i] != null)
                {
                    sheets[i].release();
                    sheets[i] = null;
                }

        }
        unloadImages();
        Painter.freeMemory();
    }

    private static void unloadImages()
    {
    	// Releases the three layers that loadTileLayers loaded.
    	Sprite.release(0);
    	Sprite.release(1);
    	Sprite.release(2);
        levelData = null;
        layoutMetrics = null;
        if(tileSheets != null)
        {
            for(int i = 0; i < tileSheets.length; i++)
                if(tileSheets[i] != null)
                    tileSheets[i] = null;

        }
        tileSheets = null;
        maskPixels = null;
        Painter.freeMemory();
    }

    /**
     * Reloads only levelData (item 2) for the current level from the resource named at
     * levelPacks[2 * levelIndex + 1]. For example, levelIndex 3 reads levelPacks[7].
     */
    private static void reloadLevelData()
    {
        levelData = null;
        Painter.openResource(levelPacks[(levelIndex << 1) + 1]);
        levelData = Painter.loadBytes(2);
        Painter.closeResource();
    }

    /**
     * Stops the player if it is running before dropping it, then clears actors, pools and
     * counters. The loops assume drawList has at least 200 slots, effects 400 and bulletPool 30.
     * Passing true also unloads scripts.
     */
    private static void resetGameState(boolean clearScripts)
    {
        if(player != null && player.running)
            player.stop();
        Player.busy = false;
        Player.state = 0;
        bubbleSprite = null;
        resetStars();
        equipSprite = null;
        pageCountdown = -1;
        progressRestart = true;
        bulletCount = 0;
        explosionKind = 0;
        player = null;
        companion = null;
        dialogBox = null;
        pendingSprite = null;
        enemySprite = null;
        barState = -1;
        promptLength = 3;
        anchorSprite = null;
        anchor = null;
        ball = null;
        targetMarker = null;
        drawCount = 0;
        pixelBuffer = null;
        hudAnim = null;
        panelSprite = null;
        frameSprite = null;
        stageIconSprite = null;
        letterboxHeight = 0;
        letterboxStep = 0;
        fadeColor = 0xffffff;
        promptY = 0;
        // The dialog is closed and all dialogs are released before the reference is dropped.
        if(dialog != null)
        {
            dialog.close();
            Dialog.releaseAll();
            dialog = null;
        }
        selection = 0;
        delayFrames = 0;
        Companion.active = false;
        Actor.liveCount = 0;
        letterboxHeight = 0;
        resetShake();
        clearKeyPrompts();
        Actor.clearAll();
        if(drawList != null)
        {
            for(int i = 0; i < 200; i++)
                if(drawList[i] != null)
                    drawList[i] = null;

        }
        effectCount = 0;
        if(effects != null)
        {
            for(int i = 0; i < 400; i++)
                if(effects[i] != null)
                    effects[i] = null;

        }
        bulletPoolCount = 0;
        if(bulletPool != null)
        {
            for(int i = 0; i < 30; i++)
                if(bulletPool[i] != null)
                    bulletPool[i] = null;

        }
        cameraX = 0;
        cameraY = 0;
        Actor.spawnCount = 0;
        if(clearScripts)
            unloadScripts();
        resetRepeat();
        Painter.freeMemory();
    }

    /**
     * Only modes 0, 2, 3 and 4 count as active.
     */
    private static boolean isMenuItemActive(int mode)
    {
        switch(mode)
        {
        case 0: // '\0'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            return true;
        }
        return false;
    }

    /**
     * Types 1 and 99999 are special. They pick the other layer loader in loadTileLayers and
     * single-layer drawing in drawBoardScene.
     */
    public static boolean isSpecialLevel(int mode)
    {
        switch(mode)
        {
        case 1: // '\001'
        case 99999: 
            return true;
        }
        return false;
    }

    /**
     * Refreshes all three layers and prepares actors. A special level draws only layer 0. While a
     * player exists but is not running, layer 0 is drawn with null graphics (skipped for enemy
     * type 2) and then layer 1 is drawn. Otherwise, including when player is null, both layers are
     * clipped to the clip rectangle.
     */
    private static void drawBoardScene()
    {
        resetSprites();
        Actor.prepareFrame();
        if(isSpecialLevel(parallaxModes[levelIndex]))
        {
            Sprite.draw(Painter.graphics, 0);
            return;
        }
        if(player != null && !player.running)
        {
            if(parallaxModes[levelIndex] != 2)
            Sprite.draw(null, 0);
            Sprite.draw(Painter.graphics, 1);
            return;
        } else
        {
            Painter.setClip(Painter.graphics, clipX, clipY, clipW, clipH);
            if(parallaxModes[levelIndex] != 2)
            Sprite.draw(null, 0);
            Painter.setClip(Painter.graphics, clipX, clipY, clipW, clipH);
            Sprite.draw(Painter.graphics, 1);
            // The clip is put back to the full 320 by 240 screen so later drawing is not cut off.
            Painter.setClip(Painter.graphics, 0, 0, 320, 240);
            return;
        }
    }

    private static void resetSprites()
    {
        for(int i = 0; i < 3; i++)
        Sprite.refresh(i);
    }

    /**
     * Values of 11 and above are ignored. Any accepted change made while the mode is 3, even to 3
     * again, zeroes focusOffsetY and focusOffsetX.
     */
    public static void setCameraMode(int mode)
    {
        if(mode >= 11)
            return;
        if(cameraMode == 3)
        {
            focusOffsetY = 0;
            focusOffsetX = 0;
        }
        cameraMode = mode;
    }

    static Player player;
    static Actor dialogBox;
    public static Actor actor;
    static boolean shaking;
    static Actor pendingSprite;
    static Actor enemySprite;
    public static Companion companion;
    public static Dialog dialog;
    public static Actor ball;
    public static Actor anchorSprite;
    public static Actor anchor;
    public static int currentState;
    public static boolean soundEnabled;
    public static int selection = 0;
    public static int transitionType;
    public static int transitionTarget;
    public static int storyIndex;
    public static boolean transitionDone;
    public static int fadeAction;
    public static int editedSetting;
    /**
     * Item ids for the two choices on the setting screen: 34 sets the setting true and 35 sets it
     * false.
     */
    public static final int yesNoTextIds[] = {
        34, 35
    };
    public static final int pauseTextIds[];
    public static boolean popupActive;
    public static boolean popupAnswered;
    public static int popupLabel;
    public static int popupChoice;
    public static boolean popupCancellable;
    public static int popupHeight;
    public static boolean vibrationOn;
    public static int hintIndex;
    public static boolean hasExtra;
    /**
     * One row per tier, listing level indices. The code treats entry 0 as the row's lowest level
     * and the last entry as its highest.
     */
    public static final int levelTiers[][];
    public static int panelHeight;
    /**
     * List panel state: 2 while the opening animation runs, and 3 or 4 once the panel is fully
     * drawn.
     */
    public static int panelMode;
    public static int panelReveal;

    public static int tierIndex;
    static Image backgroundImage;
    static Image bottomBarImage;
    /**
     * Compared with gridView for grid mode and with listView for list mode.
     */
    static int boardView;
    static int gridView;
    static int listView;
    /**
     * Cached grid image; it is redrawn only when gridImageStale is set.
     */
    static Image gridImage;
    static Graphics gridGraphics;
    static int continueLevel;
    static int lastLevel;
    public static boolean gridImageStale;
    /**
     * Indexed by level index, as the row entries of levelTiers are.
     */
    public static boolean levelUnlocked[];
    static int listScroll;
    public static int language;
    public static TextRenderer sprites[];
    public static Sprite panelSprite;
    public static Sprite equipSprite;
    public static Sprite bubbleSprite;
    public static TextRenderer sheets[];
    public static int fadeState;
    public static long elapsedMillis;
    public static boolean needsRedraw;
    public static int promptTimer;
    public static int levelIndex;
    public static int layoutMetrics[];
    private static byte levelData[];
    private static byte spawnStream[];
    public static TextRenderer tileSheets[];
    public static final int parallaxModes[];
    /**
     * Read in pairs: the even entry gives a level's icon name and the odd entry gives its resource
     * name.
     */
    public static final String levelPacks[];
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    private static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int offsetX;
    public static int offsetY;
    static int focusOffsetY;
    static int focusOffsetX;
    public static int delayFrames;
    public static int bulletPoolCount;

    public static Actor bulletPool[];
    public static int explosionKind;

    public static int bulletCount;
    public static int spriteCount;
    public static int drawCount;
    public static Actor drawList[];
    public static int effectCount;
    public static Actor effects[];
    public static Sprite targetMarker;
    public static int markerTargetId;



    static int animFrame;
    static int boxX;
    /**
     * Shown by render while cheatMessageTimer stays above 0.
     */
    static String cheatMessage;
    static int cheatMessageTimer;
    static int pageCountdown;
    public static boolean progressRestart;
    public static int repeatCount;

    public static int activeSpriteCount;
    public static int letterboxHeight;
    public static int letterboxStep;
    static Sprite hudAnim;
    static Sprite frameSprite;
    static Sprite stageIconSprite;
    static int barState;
    /**
     * Number of existing levels; tiers whose first index is at or above this are skipped.
     */
    public static int levelCount;

    public static int bannerY;
    static int pixelBuffer[];
    static int maskPixels[];
    static int promptLength;
    public static int fadeColor;
    public static int promptY;

    public static boolean audioOn;
    public static int paletteTable[][];
    public static InputState menu;
}
