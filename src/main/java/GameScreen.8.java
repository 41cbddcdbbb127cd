/*
 * Holds the shared static state for a 320x240 game screen and the routines that draw over it each
 * frame. The level is a byte tile grid sized by layoutMetrics. A binary script table is split into
 * per-segment byte arrays. Several independent overlays each have a state field that a start
 * method sets and a private routine advances once per frame: a bar wipe, a letterbox, an alpha
 * fade, a pulsing border, a paged text screen and a segmented loading bar. HUD arrows, the status
 * panel, score popups and a starfield draw from the shared sheets and the fonts in sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Calls without a receiver, such as setColor or fillRect, resolve to members inherited from
 * Painter. Only drawStatusPanel is an instance method; everything else works on static fields.
 */
public final class GameScreen extends Painter {
   /**
    * When false, spawnEffect returns before building anything, so no effect actor is created.
    */
   static boolean bloodEnabled = true;
   static Player2 player;
   public static Actor focusSprite;
   static boolean companionBlocked;
   static Actor pendingSprite;
   public static SpeechBubble dialog;
   public static Actor viewTarget;
   public static Actor anchor;
   public static boolean dirty;
   public static int transitionType;
   public static int storyIndex;
   public static int storyPhase;
   public static int counter;
   public static int health;
   public long timeStamp = 0L;
   public static final int[][] animFrames;
   static Image backgroundImage;
   static Graphics screenGraphics;
   public static TextRenderer[] sprites;
   public static Sprite panelSprite;
   public static Sprite equipSprite;
   public static Sprite bubbleSprite;
   public static TextRenderer[] sheets;
   public static int promptTimer;
   public static int unusedR;
   /**
    * Index 0 is the grid width and index 1 the grid height, both used by getTile and setTile.
    * Indices 2 and 3 are copied into every effect spawned by spawnEffect.
    */
   public static int[] layoutMetrics;
   /**
    * One byte per cell in row-major order, stored as the tile value minus one.
    */
   private static byte[] levelData;
   public static int cameraX;
   public static int cameraY;
   static int minCameraX;
   static int minCameraY;
   static int maxCameraX;
   static int maxCameraY;
   public static int bulletPoolCount;
   public static int spriteCount;
   public static Actor[] objects;
   public static int drawCount;
   public static int effectCount;
   static boolean scriptInForeground;
   /**
    * textPage is the page shown by updateTextScreen and lastTextPage the last page. pageCountdown
    * is 0 for key-driven paging or a frame countdown. All three at -1 means the screen is idle.
    */
   static int textPage;
   static int lastTextPage;
   static int pageCountdown;
   static boolean pagesFromStrings;
   static boolean textScreenShown;
   /**
    * Wipe coverage from 0 (open) to 16 (fully closed), scaled to pixels in drawWipe.
    */
   private static int wipeCoverage;
   /**
    * Wipe mode: 0 idle, 1 opening toward 0, 2 closing toward 16.
    */
   private static int wipeMode;
   /**
    * Border alpha percentage, cycled by drawBorder through 60, 50, 40, 30, 20, 10.
    */
   private static int borderPercent;
   public static int flashTimer;
   public static int groupZeroEffects;
   public static int progressEnd;
   public static int progressStart;
   public static int progressValue;
   public static boolean progressRestart;
   public static boolean fastMode;
   public static int repeatCount;
   /**
    * Filled by collectCandidates with indices into objects; at most 250 entries are written per
    * pass.
    */
   public static int[] activeIndices;
   public static int activeSpriteCount;
   /**
    * scripts[script][segment] holds the raw segment bytes followed by two little-endian bytes
    * giving the offset of its first command.
    */
   public static byte[][][] scripts;
   public static short[] scriptFlags;
   public static AudioManager scriptPlayer;
   /**
    * Indexed by parameter type minus 100, so type 100 reads entry 0.
    */
   static final int[] customParamSizes;
   private static int starfieldFrames;
   /**
    * The star arrays are used for 50 stars, seeded lazily by drawStarfield.
    */
   private static int[] starX;
   private static int[] starY;
   private static int[] starPhaseLimit;
   private static byte[] starPhase;
   private static boolean starsSeeded;
   public static int[] inputQueue;
   /**
    * letterboxHeight is the letterbox bar height, clamped to 0..7, and letterboxStep is the amount
    * added to it each frame.
    */
   public static int letterboxHeight;
   public static int letterboxStep;
   /**
    * fadeMode is 0 when idle, 1 while darkening toward black and 2 while clearing from black.
    */
   public static int fadeMode;
   public static int fadeAlpha;
   public static String[] pageTexts;
   static int fadeTimer;
   static Sprite frameSprite;
   static Sprite stageIconSprite;
   /**
    * The popup arrays form ten parallel slots. A popupValue of -1 marks a free slot; any other
    * value is a frame index in sheets[15].
    */
   static int[] popupValue;
   static int[] popupAmount;
   static int[] popupY;
   static int[] popupAlpha;
   static int[] popupDelay;
   static int[] popupLife;
   static Sprite progressSprite;
   static String loadingText;
   static int barSegments;
   static int barIndex;
   /**
    * barState is 0 to initialise, 1 while segments are added, 2 while the icon animates, and -1
    * when finished.
    */
   static int barState;
   static int barSegmentWidth;

   /**
    * Cells outside the grid read as 2, so the edges behave like a stored byte of 1. With width 10,
    * cell (3,2) is index 3 + 2*10 = 23, and a stored 0 there returns 1.
    */
   public static int getTile(int x, int y) {
      if (x >= 0 && x < layoutMetrics[0] && y >= 0 && y < layoutMetrics[1]) {
         return levelData[x + y * layoutMetrics[0]] + 1;
      } else {
         return 2;
      }
   }

   /**
    * Stores value minus one so getTile returns the value again; that holds for values -127 to 128,
    * since larger ones wrap in the byte cast. Out-of-range coordinates write nothing and return
    * false.
    */
   public static boolean setTile(int x, int y, int value) {
      if (x >= 0 && x < layoutMetrics[0] && y >= 0 && y < layoutMetrics[1]) {
         levelData[x + y * layoutMetrics[0]] = (byte)(value - 1);
         return true;
      } else {
         return false;
      }
   }

   /**
    * While all three counters are set and scriptPlayer exists, blacks the whole screen and draws
    * the current page centred. Pages come from getString when pagesFromStrings is set, otherwise
    * from pageTexts. textScreenShown reports whether this screen is active.
    */
   private static void updateTextScreen() {
      if (textPage != -1 && lastTextPage != -1 && pageCountdown != -1 && scriptPlayer != null) {
         textScreenShown = true;
         setColor(0);
         fillCanvasRect(0, 0, 320, 240);
         sprites[5].setFontStyle(2);
         String text;
         if (pagesFromStrings) {
            text = getString(textPage);
         } else {
            text = pageTexts[textPage];
         }

         short[] layout = sprites[5].layoutText(text, 300, 200);
         sprites[5].drawText(canvas, text, layout, 160, 120, 0, 100, 3);
         // A zero countdown means paging waits on the key mask; the script keeps updating while
         // the blink trigger fires on alternate phases.
         if (pageCountdown == 0) {
            if (isBlinkOn()) {
               MenuList.trigger(38, 0, 1, 0, 0);
            }

            scriptPlayer.update();
            if (isKeyPressed(16416)) {
               // Each press moves one page forward until textPage reaches lastTextPage; a press on
               // the last page ends the screen.
               if (textPage < lastTextPage) {
                  textPage++;
                  return;
               }

               // All counters go back to -1 so the outer check fails from the next frame, then
               // the script is stopped.
               pageCountdown = -1;
               lastTextPage = -1;
               textPage = -1;
               scriptPlayer.stop();
            }
         } else {
            // A positive count only updates the script and returns. With a countdown of 2 the
            // next two frames pass, then it is 0 and later frames use the key branch. A count
            // below -1 decrements and advances one page per frame.
            if (pageCountdown-- > 0) {
               scriptPlayer.update();
               return;
            }

            if (pageCountdown < 0) {
               if (textPage < lastTextPage) {
                  textPage++;
                  return;
               }

               pageCountdown = -1;
               lastTextPage = -1;
               textPage = -1;
               scriptPlayer.stop();
            }
         }
      } else {
         textScreenShown = false;
      }
   }

   /**
    * Mode 1 lowers coverage by one per frame and returns to idle at 0. Mode 2 raises it to 16 and
    * then holds there without idling. Both modes unlock input on every frame they run.
    */
   private static void updateWipe() {
      switch (wipeMode) {
         case 1:
            wipeCoverage--;
            if (wipeCoverage <= 0) {
               wipeCoverage = 0;
               wipeMode = 0;
            }

            InputState.inputLocked = false;
            break;
         case 2:
            wipeCoverage++;
            if (wipeCoverage >= 16) {
               wipeCoverage = 16;
            }

            InputState.inputLocked = false;
      }
   }

   /**
    * Bars start at zero height and close over 16 frames through updateWipe.
    */
   public static void startWipeClose() {
      wipeMode = 2;
      wipeCoverage = 0;
   }

   /**
    * Bars start fully closed and open over 16 frames, after which the wipe goes idle.
    */
   public static void startWipeOpen() {
      wipeMode = 1;
      wipeCoverage = 16;
   }

   /**
    * When idle, input is locked unless scriptInForeground is set. Otherwise two black bars are
    * drawn, each 120*wipeCoverage/16 tall: alpha 8 gives 60 rows. The bottom bar starts at
    * 240-h-1 and is one row taller, so at 16 the bars cover 120 and 121 rows and meet.
    */
   private static void drawWipe(Graphics graphics) {
      if (wipeMode == 0) {
         if (!scriptInForeground) {
            InputState.inputLocked = true;
         }
      } else {
         setColor(0);
         int h = 120 * wipeCoverage / 16;
         fillRect(graphics, 0, 0, 320, h);
         fillRect(graphics, 0, 240 - h - 1, 320, h + 1);
      }
   }

   public static void setFlashTimer(int frames) {
      flashTimer = frames;
   }

   /**
    * Each call lowers the percentage by 10 and wraps to 60 at zero, so the border pulses over six
    * calls. Percentage 60 gives alpha 255*60/100 = 153 and 10 gives 25. The alpha goes into the
    * top byte over the given RGB, and a 3-pixel frame is drawn around the screen.
    */
   private static void drawBorder(int color) {
      borderPercent -= 10;
      if (borderPercent <= 0) {
         borderPercent = 60;
      }

      int alpha = 255 * borderPercent / 100;
      int shifted = alpha << 24;
      setArgbColor(shifted | color);
      fillAlphaRect(canvas, 3, 0, 314, 3);
      fillAlphaRect(canvas, 3, 237, 314, 3);
      fillAlphaRect(canvas, 0, 0, 3, 240);
      fillAlphaRect(canvas, 317, 0, 3, 240);
   }

   /**
    * Picks a corner region for a group-0 effect at speed 100. Corner 0 is the top-left 80x60 area,
    * 1 moves y to 180..240, 2 moves x to 240..320, and 3 moves both. The kind is passed through
    * spawnEffect's first parameter.
    */
   public static void spawnRandomEffect() {
      int kind = randomRange(1, 4);
      int corner = randomRange(0, 3);
      int x = randomRange(0, 80);
      int y = randomRange(0, 60);
      switch (corner) {
         case 1:
            y = randomRange(180, 240);
            break;
         case 2:
            x = randomRange(240, 320);
            break;
         case 3:
            x = randomRange(240, 320);
            y = randomRange(180, 240);
      }

      spawnEffect(kind, 0, x, y, 100);
   }

   /**
    * Packs the arguments into seven shorts for Actor.create with type 16; ints outside the short
    * range are truncated. Group-0 spawns stop once groupZeroEffects reaches 5, and
    * groupZeroEffects counts only successful group-0 creations. Nothing in this file lowers it.
    */
   public static void spawnEffect(int kind, int group, int x, int y, int speed) {
      if (!bloodEnabled) {
         return;
      }

      if (group == 0 && groupZeroEffects >= 5) {
         return;
      }

      short[] args = new short[7];
      args[0] = 16;
      args[1] = -1;
      args[2] = (short)layoutMetrics[2];
      args[3] = (short)layoutMetrics[3];
      args[4] = (short)kind;
      args[5] = (short)x;
      args[6] = (short)y;
      Actor actor;
      if ((actor = Actor.create(16, args)) != null) {
         actor.group = group;
         actor.speed = speed;
         if (group == 0) {
            groupZeroEffects++;
         }
      }
   }

   /**
    * progressRestart marks the start of a new run: the first call loads the start and end values.
    * Each call drains one point and adds speed while the key is held. For example, start 10, end
    * 20 and speed 3 gain 2 per held frame and return 1 after five frames. 1 means the end was
    * reached and the next call restarts. 0 means it drained, which also zeroes player.stats[2]. 2
    * means still running.
    */
   public static int stepProgress(int keyCode, int startValue, int endValue, int speed) {
      if (progressRestart) {
         progressStart = startValue;
         progressEnd = endValue;
         progressValue = progressStart;
         progressRestart = false;
      }

      progressValue--;
      if (isKeyHeld(keyCode)) {
         progressValue += speed;
      }

      if (progressValue >= progressEnd) {
         progressValue = progressEnd;
         progressRestart = true;
         return 1;
      } else if (progressValue <= 0) {
         progressValue = 0;
         player.stats[2] = 0;
         return 0;
      } else {
         return 2;
      }
   }

   /**
    * Counts of zero or below fall back to one repeat with fastMode off.
    */
   public static void setRepeatCount(int count) {
      if (count <= 0) {
         repeatCount = 1;
         fastMode = false;
      } else {
         repeatCount = count;
         fastMode = true;
      }
   }

   public static void resetRepeat() {
      fastMode = false;
      repeatCount = 1;
   }

   /**
    * Clears the actor state and dead sprites before scanning, so indices refer to the current
    * objects array. It collects active objects, plus the listed kinds whether or not they are
    * active, stopping at 250.
    */
   private static void collectCandidates() {
      drawCount = 0;
      effectCount = 0;
      bulletPoolCount = 0;
      Actor.clearAll();
      removeDeadSprites();
      activeSpriteCount = 0;

      for(int i = 0; i < spriteCount; ++i) {
         Actor actor;
         if (((actor = objects[i]).isActive() || actor.kind == 104 || actor.kind == 100 || actor.kind == 101 || actor.kind == 102 || actor.kind == 103 || actor.kind == 2 || actor.kind == 18 || actor.kind == 8 || actor.kind == 0 || actor.kind == 26 || actor.kind == 22 || actor.kind == 23 || actor.kind == 201 || actor.kind == 200 || actor.kind == 106 || actor.kind == 20 || actor.kind == 5 || actor.kind == 29 || actor.kind == 11) && activeSpriteCount < 250) {
            activeIndices[activeSpriteCount++] = i;
         }
      }

   }

   /**
    * Layout: a script count byte; per script two little-endian flag bytes, a segment count and two
    * skipped bytes. Each segment has a type byte, a skipped byte, two more bytes for types 2 and
    * 3, and a little-endian command count. Each command has two bytes, a parameter count and the
    * parameters. Only lengths are parsed; each segment is copied whole.
    */
   private static void loadScripts(byte[] data) {
      int pos = 0;
      short numScripts = data[pos++];
      scripts = new byte[numScripts][][];
      scriptFlags = new short[numScripts];

      for(int scriptIndex = 0; scriptIndex < numScripts; ++scriptIndex) {
         // Little-endian: bytes 5 and 1 give 5 + 256 = 261.
         scriptFlags[scriptIndex] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
         pos += 2;
         int numSegments = data[pos++];
         int[] segLabels = new int[numSegments];
         pos += 2;
         scripts[scriptIndex] = new byte[numSegments][];

         for(int segIndex = 0; segIndex < numSegments; ++segIndex) {
            int segStart = pos;
            byte segType = data[pos++];
            pos++;
            switch (segType) {
               case 2:
               case 3:
                  pos += 2;
            }

            short numCmds = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            // Offset of the first command from the segment start: 6 for types 2 and 3, 4 for the
            // others.
            int labelPos = pos;

            for(int cmdIndex = 0; cmdIndex < numCmds; ++cmdIndex) {
               pos += 2;
               // The third byte of a command is the number of parameters that follow.
               byte cmd = data[pos++];

               for(int paramIdx = 0; paramIdx < cmd; ++paramIdx) {
                  byte paramType;
                  // parameter types from 100 up take their size from a table
                  if ((paramType = data[pos++]) >= 100) {
                     StringBuffer message = new StringBuffer();
                     message.append("READING CUSTOM PARAM").append(paramType).append(" ").append(customParamSize(paramType));
                     pos += customParamSize(paramType);
                  } else {
                     switch (paramType) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41:
                           pos += 2;
                           pos += 2;
                           break;
                        case 22:
                        case 32:
                        case 42:
                           ++pos;
                           break;
                        case 23:
                        case 24:
                        case 25:
                        case 43:
                        case 44:
                           pos += 4;
                           break;
                        case 34:
                        case 35:
                        case 36:
                           // Addition binds before the shift, so types 34, 35, 36 skip (1,2,3)<<1
                           // plus 2, which is 4, 6 and 8 bytes.
                           pos += ((paramType - 34) % 3 + 1 << 1) + 2;
                           break;
                        case 37:
                        case 38:
                        case 39:
                           // Types 37, 38, 39 give (3,4,5)%3 = 0,1,2, so they skip 2, 4 and 6
                           // bytes.
                           pos += (paramType - 34) % 3 + 1 << 1;
                     }
                  }
               }
            }

            // The length runs from the segment's type byte to the end of its last parameter; two
            // extra bytes are allocated for the trailer.
            int partLen = pos - segStart;
            scripts[scriptIndex][segIndex] = new byte[partLen + 2];
            segLabels[segIndex] = labelPos - segStart;
            System.arraycopy(data, segStart, scripts[scriptIndex][segIndex], 0, partLen);
            // The label offset is appended low byte first, matching the file's other little-endian
            // fields.
            scripts[scriptIndex][segIndex][partLen] = (byte)(segLabels[segIndex] & 255);
            scripts[scriptIndex][segIndex][partLen + 1] = (byte)(segLabels[segIndex] >> 8 & 255);
         }
      }

   }

   private static void unloadScripts() {
      scripts = null;
      scriptFlags = null;
      scriptPlayer = null;
   }

   /**
    * Valid only for codes from 100 up to 100 plus the table length; anything else throws.
    */
   static int customParamSize(int code) {
      return customParamSizes[code - 100];
   }

   /**
    * Clearing the flag makes the next drawStarfield reseed all stars; the input slot array is
    * dropped at the same time.
    */
   private static void resetStars() {
      starsSeeded = false;
      clearSlots();
   }

   /**
    * The first call after a reset seeds 50 stars with random positions and a phase limit of 5..15.
    * Each frame scrolls them up by dy, wrapping within 0..240, and draws a cross of radius
    * phase/5. A star with limit 15 grows from 0 to radius 3, then restarts.
    */
   private static void drawStarfield(Graphics graphics, int color, int dy) {
      ++starfieldFrames;
      if (!starsSeeded) {
         int t;
         for(t = 0; t < 50; ++t) {
            starX[t] = nextRandom() % 320;
            starY[t] = nextRandom() % 240;
            starPhaseLimit[t] = randomRange(5, 15);
            starPhase[t] = 0;
         }

         starsSeeded = true;
      }

      graphics.setColor(color);

      for(int i = 0; i < 50; ++i) {
         starY[i] -= dy;
         if (starY[i] < 0) {
            starY[i] += 240;
         } else if (starY[i] > 240) {
            starY[i] -= 240;
         }

         ++starPhase[i];
         if (starPhase[i] > starPhaseLimit[i]) {
            starPhase[i] = 0;
         }

         int r = starPhase[i] / 5;
         drawLine(graphics, starX[i] - r, starY[i], starX[i] + r, starY[i]);
         drawLine(graphics, starX[i], starY[i] - r, starX[i], starY[i] + r);
      }

   }

   /**
    * Eight slots, each -1 for empty.
    */
   public static void initSlots() {
      inputQueue = new int[8];

      for(int i = 0; i < 8; ++i) {
         inputQueue[i] = -1;
      }

   }

   private static void clearSlots() {
      inputQueue = null;
   }

   /**
    * Bar height moves by letterboxStep each frame and is clamped to 0..7; at 0 nothing is drawn.
    * Opening goes 4, 7 and closing goes 3, 0.
    */
   private static void updateLetterbox() {
      letterboxHeight += letterboxStep;
      if (letterboxHeight <= 0) {
         letterboxHeight = 0;
      } else {
         if (letterboxHeight >= 7) {
            letterboxHeight = 7;
         }

         setColor(0);
         fillCanvasRect(0, 0, 320, letterboxHeight);
         fillCanvasRect(0, 240 - letterboxHeight, 320, letterboxHeight);
      }
   }

   public static void startLetterbox() {
      letterboxHeight = 0;
      letterboxStep = 4;
   }

   public static void endLetterbox() {
      letterboxHeight = 7;
      letterboxStep = -4;
   }

   private static void resetFade() {
      fadeMode = 0;
      fadeAlpha = 0;
   }

   public static void startFadeToBlack() {
      fadeMode = 1;
      fadeAlpha = 0;
   }

   public static void startFadeFromBlack() {
      fadeMode = 2;
      fadeAlpha = 255;
   }

   /**
    * State 1 raises alpha by 51 per frame, giving 51, 102, 153 and 204 as translucent black. From
    * 255 it draws solid black each frame and stays in state 1. State 2 falls from 255 through 204
    * to 0 and returns to idle after drawing the zero step.
    */
   private static void drawFadeAlpha(Graphics graphics) {
      switch (fadeMode) {
         case 1:
            fadeAlpha += 51;
            if (fadeAlpha < 255) {
               setArgbColor(fadeAlpha << 24);
               fillAlphaRect(graphics, 0, 0, 320, 240);
            } else if (fadeAlpha >= 255) {
               fadeAlpha = 255;
               setColor(0);
               fillRect(graphics, 0, 0, 320, 240);
            }
            break;
         case 2:
            fadeAlpha -= 51;
            setArgbColor(fadeAlpha << 24);
            fillAlphaRect(graphics, 0, 0, 320, 240);
            if (fadeAlpha <= 0) {
               resetFade();
            }
      }

   }

   /**
    * Reads a count, then count cumulative end offsets, then one buffer whose size is the last
    * offset. String k is the UTF-8 bytes between offsets[k-1] and offsets[k]: offsets 3 and 8 give
    * bytes 0..2 and 3..7. Requires a count of at least one.
    */
   private static void loadTexts(String name, int skip) {
      Painter.openStream(name);
      Painter.skip(skip);
      pageTexts = null;
      int count = Painter.readInt();
      StringBuffer message = new StringBuffer();
      message.append("textCount=").append(count);
      pageTexts = new String[count];
      int[] offsets = new int[count];

      for(int i = 0; i < count; ++i) {
         offsets[i] = Painter.readInt();
      }

      byte[] buffer;
      readFully(buffer = new byte[offsets[count - 1]], 0, buffer.length);
      Painter.closeStream();

      try {
         for(int k = 0; k < count; ++k) {
            if (k == 0) {
               pageTexts[k] = new String(buffer, 0, offsets[k], "UTF-8");
            } else {
               pageTexts[k] = new String(buffer, offsets[k - 1], offsets[k] - offsets[k - 1], "UTF-8");
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Blacks the 60-row strips above and below the play area, then draws the centre frame and a
    * stage icon. The icon is frame 8 up to stage 0, 9 for stages 1..27 and 10 from 28.
    */
   private static void drawHud(Graphics graphics) {
      setColor(0);
      fillRect(graphics, 0, 0, 320, 60);
      fillRect(graphics, 0, 180, 320, 60);
      if (frameSprite == null) {
         frameSprite = new Sprite(sheets[36], 0, 0);
      } else if (frameSprite.image != sheets[36]) {
         frameSprite.setImage(sheets[36]);
      }

      frameSprite.setFrame(1, -1);
      frameSprite.setTransform(spriteTransform);
      frameSprite.moveTo(160, 120);
      frameSprite.draw();
      if (stageIconSprite == null) {
         stageIconSprite = new Sprite(sheets[36], 0, 0);
      }

      int iconFrame = 8;
      if (Player2.stage > 0 && Player2.stage < 28) {
         iconFrame = 9;
      } else if (Player2.stage >= 28) {
         iconFrame = 10;
      }

      stageIconSprite.setFrame(iconFrame, -1);
      stageIconSprite.setTransform(spriteTransform);
      stageIconSprite.moveTo(160, 120);
      stageIconSprite.draw();
      // Scroll arrows and prompts show only when no companion block applies, no dialog waits for a
      // key and the mode is not 8. Each arrow appears while its axis is still inside its
      // bounds, using alternate frames from stage 28.
      if (!companionBlocked) {
         if (dialog == null || dialog != null && !dialog.waitsForKey()) {
            if (getCameraMode() != 8) {
               if (cameraX > minCameraX) {
                  frameSprite.image.drawFrame(graphics, Player2.stage >= 28 ? 13 : 4, 0, 160, 120, 0);
               }

               if (cameraX < maxCameraX + 0) {
                  frameSprite.image.drawFrame(graphics, Player2.stage >= 28 ? 14 : 5, 0, 160, 120, 0);
               }

               if (cameraY > minCameraY) {
                  frameSprite.image.drawFrame(graphics, Player2.stage >= 28 ? 11 : 2, 0, 160, 120, 0);
               }

               if (cameraY < maxCameraY) {
                  frameSprite.image.drawFrame(graphics, Player2.stage >= 28 ? 12 : 3, 0, 160, 120, 0);
               }

               // Prompts show while promptTimer is below 32; reaching 32 resets it to 0 instead of
               // drawing.
               if (promptTimer < 32) {
                  if (player.lockedId != -1 && Player2.stage < 28) {
                     sprites[5].drawText(graphics, getString(327), sprites[5].layoutText(getString(327), 150, 250), 180, 193, 0, 4, 17);
                  } else {
                     int textId = 328;
                     if (player.lockedId != -1) {
                        textId = 236;
                     }

                     sprites[5].setFontStyle(0);
                     if (player.lockedId == -1) {
                        sheets[7].drawFrame(graphics, 87, 0, 30 + measureText(getString(233)) + 10, 203, 0);
                     }

                     if (textId != 328) {
                        sprites[5].drawText(graphics, getString(textId), sprites[5].layoutText(getString(textId), 150, 250), 180, 193, 0, 4, 17);
                     }
                  }
               } else {
                  promptTimer = 0;
               }
            }
         }
      }
   }

   /**
    * The health clip starts at 31 + 69*stats[2]/stats[1] and is 69 wide. Stats 50 of 100 start it
    * at 65, so frame 30 shows only from there rightward; at full health it starts at 100.
    */
   private void drawStatusPanel(Graphics graphics) {
      TextRenderer hudSheet = sheets[18];
      TextRenderer panelSheet = sheets[53];
      if (panelSprite == null) {
         panelSprite = new Sprite(hudSheet, 0, 0);
         panelSprite.setFrame(31, -1);
      }

      panelSheet.drawFrame(graphics, 0, 0, 198, 120, 0);
      hudSheet.drawFrame(graphics, 0, 0, 198, 120, 0);
      panelSprite.moveTo(198, 120);
      panelSprite.setTransform(spriteTransform);
      panelSprite.draw();
      setClip(31 + 69 * player.stats[2] / player.stats[1], 9, 69, 13);
      hudSheet.drawFrame(graphics, 30, 0, 198, 120, 0);
      setClip(0, 0, 320, 240);
      sprites[5].setFontStyle(0);
      panelSheet.drawFrame(graphics, 1, 0, 118, 120, 0);
      hudSheet.drawFrame(graphics, 1, 0, 118, 120, 0);
      hudSheet.drawFrame(graphics, 8, 0, 119, 120, 0);
      drawNumber(graphics, player.stats[11], 298, 29);
      if (player.equippedIndex != -1) {
         // A transient animation plays over the equipped icon. Once it finishes it is dropped and
         // the static icon draws in the same frame.
         if (equipSprite != null) {
            if (equipSprite.isAnimDone()) {
               equipSprite = null;
            } else {
               equipSprite.moveTo(113, 117);
               equipSprite.setTransform(spriteTransform);
               equipSprite.draw();
            }
         }

         if (equipSprite == null) {
            hudSheet.drawFrame(graphics, Player2.frameTable[player.equippedIndex * 7 + 5], 0, 113, 117, 0);
            if (player.stats[9] == 0 && player.stats[10] == 0 && isBlinkOn()) {
               hudSheet.drawFrame(graphics, 67, 0, 198, 120, 0);
            }
         }
      }

      // The two counters always show when nothing is equipped or either is nonzero. When both are
      // zero they blink. A second counter of -1 shows frame 10 instead of a number.
      if (player.equippedIndex == -1 || player.stats[9] != 0 || player.stats[10] != 0 || isBlinkOn()) {
         drawNumber(graphics, player.stats[9], 236, 14);
         if (player.stats[10] == -1) {
            hudSheet.drawFrame(graphics, 10, 0, 252, 14, 0);
         } else {
            drawNumber(graphics, player.stats[10], 252, 14);
         }
      }

      hudSheet.drawFrame(graphics, 21, 0, 247, 14, 0);
      if (player.targetIndex != -1) {
         hudSheet.drawFrame(graphics, 54, 0, 108, 117, 0);
      }

      if (!player.hasSpecial()) {
         return;
      }

      panelSheet.drawFrame(graphics, 8, 0, 198, 120, 0);
      hudSheet.drawFrame(graphics, 59, 0, 198, 120, 0);
      sheets[15].drawFrame(graphics, 14, 0, 136, 238, 0);
      // The special gauge is 65*stats[19]/10 pixels wide and full at 10. When full it alternates
      // frames 61 and 60 on even and odd ticks.
      setClip(165, 228, 65 * player.stats[19] / 10, 5);
      if (player.stats[19] >= 10 && frameTick % 2 == 0) {
         hudSheet.drawFrame(graphics, 61, 0, 198, 120, 0);
      } else {
         hudSheet.drawFrame(graphics, 60, 0, 198, 120, 0);
      }

      setClip(0, 0, 320, 240);
      // The bubble is created on the first full frame and drawn from the next one. It is discarded
      // as soon as the gauge drops below 10.
      if (bubbleSprite != null) {
         if (player.stats[19] < 10) {
            bubbleSprite = null;
            return;
         }

         bubbleSprite.moveTo(198, 120);
         bubbleSprite.setTransform(spriteTransform);
         bubbleSprite.draw();
      } else if (player.stats[19] >= 10) {
         bubbleSprite = new Sprite(sheets[18], 0, 0);
         bubbleSprite.setFrame(66, -1);
      }

   }

   private static void initPopups() {
      popupValue = new int[10];
      popupAmount = new int[10];
      popupY = new int[10];
      popupAlpha = new int[10];
      popupDelay = new int[10];
      popupLife = new int[10];

      for(int i = 0; i < 10; ++i) {
         popupAmount[i] = 1;
         popupValue[i] = -1;
         popupAlpha[i] = 100;
         popupDelay[i] = 5;
         popupLife[i] = 12;
         popupY[i] = 120;
      }

   }

   /**
    * An active popup rises 6 pixels per frame from 120 to 60, which takes ten frames. It then
    * holds for 12 frames before its slot is freed. Free slots return to their defaults, and slot 9
    * resets its amount to 0 instead of 1.
    */
   private static void drawPopups(Graphics graphics) {
      for(int i = 0; i < popupValue.length; ++i) {
         if (popupValue[i] != -1) {
            TextRenderer sheet;
            (sheet = sheets[15]).drawFrame(graphics, popupValue[i], 0, 180, popupY[i], 0);
            sprites[5].setFontStyle(0);
            sprites[5].drawString(graphics, (new StringBuffer()).append(" + ").append(popupAmount[i]).toString(), 180 + sheet.widthOf(sheet.frameIndex(popupValue[i], 0)) / 2, popupY[i] - 15, 0);
            if (popupY[i] > 60) {
               popupY[i] -= 6;
            } else {
               --popupLife[i];
            }

            if (popupLife[i] <= 0) {
               popupValue[i] = -1;
            }
         } else {
            popupY[i] = 120;
            popupLife[i] = 12;
            popupDelay[i] = 5;
            if (i == 9) {
               popupAmount[i] = 0;
            } else {
               popupAmount[i] = 1;
            }
         }
      }

   }

   /**
    * State 0 has no break, so it sets up and draws in the same frame. The segment count is rounded
    * up: width 50 with 16-pixel segments needs (50+15)/16 = 4.
    */
   private static void updateLoadingBar() {
      TextRenderer barSheet = sheets[53];
      TextRenderer iconSheet = sheets[18];
      switch (barState) {
         case 0:
            loadingText = getString(312);
            sprites[6].setText(loadingText);
            progressSprite = new Sprite(iconSheet, 0, 0);
            int loadingWidth = TextRenderer.getLineHeight();
            progressSprite.setFrame(46, 2);
            progressSprite.moveTo(0, 66);
            loadingWidth += 2 * iconSheet.widthOf(iconSheet.frameIndex(46, 0));
            barSegmentWidth = barSheet.widthOf(barSheet.frameIndex(5, 0));
            barSegments = (loadingWidth + barSegmentWidth - 1) / barSegmentWidth;
            barIndex = 0;
            barState = 1;
         case 1:
            // One more filled segment is drawn per frame, with frame 4 as the cap after them;
            // after the last one the bar moves to state 2.
            if (barIndex < barSegments) {
               for(int i = 0; i < barIndex; ++i) {
                  barSheet.drawFrame(canvas, 5, 0, i * barSegmentWidth, 66, 0);
               }

               barSheet.drawFrame(canvas, 4, 0, barIndex * barSegmentWidth, 66, 0);
               ++barIndex;
            } else {
               barState = 2;
            }

            return;
         case 2:
            // The full bar, the icon animation and the label are drawn until the animation ends.
            // Then the bar goes to -1 and draws nothing more.
            if (!progressSprite.isAnimDone()) {
               for(int i = 0; i < barSegments; ++i) {
                  barSheet.drawFrame(canvas, 5, 0, i * barSegmentWidth, 66, 0);
               }

               barSheet.drawFrame(canvas, 4, 0, barSegments * barSegmentWidth, 66, 0);
               progressSprite.setTransform(spriteTransform);
               progressSprite.draw();
               loadingText = getString(312);
               sprites[6].drawString(canvas, loadingText, progressSprite.posX + iconSheet.widthOf(iconSheet.frameIndex(46, 0)) * 3 / 2, progressSprite.posY + iconSheet.frameOffsetY(46, 0) + barSheet.heightOf(barSheet.frameIndex(5, 0)) / 2, 6);
               return;
            }

            barIndex = 0;
            barState = -1;
         default:
      }
   }
}
