/**
 * Runs one frame of the play scene on shared static state. updateFrame refreshes the player's and
 * companion's collision boxes and walks the active objects: it queues visible ones for drawing and
 * moves off-screen ones back into view. renderSprites then paints the queue, an optional debug
 * overlay and a target marker from drawMarkerOver. Key events are collected into bitmasks between
 * frames, and updateKeyState must run once per frame before the isKey queries, which also drive
 * the cheat panel. Positions are fixed point with 8 fractional bits, and toScreenX/toScreenY turn
 * them into screen pixels using the camera.
 */
public final class GameScreen extends Painter
{
	static Player2 player;
	static Actor focusActor;
	public static Actor currentActor;
	static boolean playerOnScreen;
	static boolean companionOnScreen;
	static boolean[] stateFlags = new boolean[54];
	static Actor pendingSprite;
	public static Companion companion;
	public static GameModule gameModule;
	public static Actor lastActor;
	public static boolean bonusActive2;
	public static int levelNumber;
	public static int currentState;
	public static int subMode;
	public static int timer;
	public static int score;
	public static final int[] titleTextIds = {303, 106, 73, 45, 79};
	public static final int[] difficultyTextIds = {58, 59, 60};
	public static int lives;
	public static String statusText;
	public static byte[] saveData;
	public static long startTime;
	public static boolean[] levelUnlocked;
	public static SpriteSheet[] sheets;
	public static int frameCount;
	public static boolean gameFinished;
	public static int[] layoutMetrics;
	/**
	 * Holds one byte per 20-pixel tile, row by row, each row layoutMetrics[0] tiles wide; tileAt
	 * reads it.
	 */
	private static byte[] levelData;
	public static final int[] parallaxModes;
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	public static int cameraX;
	public static int[] visibleArea;
	public static int spriteCount;
	/**
	 * Holds at most 1500 actors, the limit that addSprite enforces; findSortedSprite expects them
	 * in ascending id order.
	 */
	public static Actor[] objects;
	public static int drawCount;
	public static Actor[] drawList;
	public static int effectCount;
	public static Actor[] effects;
	public static Sprite targetMarker;
	public static int markerTargetId;
	static int animFrame;
	static boolean isShowingDialog;
	public static boolean removalPending;
	/**
	 * newKeys holds the keys newly pressed this frame, queuedPresses the presses since the last
	 * update, downKeys the keys currently down and heldKeys the held mask that isKeyHeld reads.
	 */
	static int newKeys;
	static int queuedPresses;
	static int downKeys;
	static int heldKeys;
	/**
	 * heldFrames counts frames during which the held mask stayed the same and is reset to -1 when it
	 * changes.
	 */
	static int heldFrames;
	static int releasedKeys;
	/**
	 * queuedReleases collects releases since the last update, lastPress keeps the last non-empty
	 * press mask, releasedKeys holds this frame's releases, and pressAge counts updates since
	 * lastPress was taken.
	 */
	static int queuedReleases;
	static int lastPress;
	static int pressAge;
	/**
	 * Holds key masks that must be newly pressed one after another to open the cheat panel.
	 */
	static int[] cheatSequence;
	/**
	 * Holds one mask per cheat index; updateCheatInput tests each against lastPress to choose the
	 * cheat.
	 */
	static int[] debugKeyMasks;
	static String[] debugOptionNames;
	static boolean cheatArmed;
	static int cheatStep;
	public static boolean cheatPanelOpen;
	public static boolean debugFastMove;
	public static boolean debugShowRect;
	public static boolean debugShowPhysics;
	public static boolean debugShowWaypoints;
	public static boolean debugGolden;
	static String cheatMessage;
	/**
	 * Set to 30 each time cheatMessage changes.
	 */
	static int cheatMessageTimer;
	private static boolean keyEventsBlocked;
	static int menuIndex;
	static int menuOffset;
	static int menuTimer;
	public static int viewX;
	public static int viewY;
	public static int effectTimer;
	public static int[] activeIndices;
	public static int activeSpriteCount;
	public static Overlay overlay;
	public static int levelsReached;

	/**
	 * Only one visible, active, unsuspended type 1 or 27 actor per frame can claim the pause, and
	 * pauseClaimed records that claim.
	 */
	private static final void updateSprites()
	{
		boolean pauseClaimed = false;
		for(int i = 0; i < activeSpriteCount; i++)
		{
			int j = activeIndices[i];
			Actor actor = objects[j];
			actor.updateBox(3);
			if(actor.type == 2)
				addBullet(actor);
			if(isVisible(actor))
			{
				if(Actor.pauseCounter > 0 && !pauseClaimed && (actor.type == 1 || actor.type == 27) && actor.isActive() && !Actor.isSuspended(actor))
				{
					pauseClaimed = true;
					if(actor.type == 1 && actor.isEnabled())
					{
						Actor actor1 = actor.linkedActor;
						if(actor1 != null && actor1.getKind() == 51)
							actor.reset();
					}
				}
				addRenderable(actor);
			} else
				if(actor.type == 1 && actor.isActive() && !actor.isLocked() && actor.isEnabled())
				{
					if(Actor.isSuspended(actor))
					{
						actor.reset();
					} else
					{
						int respawnX = Sprite.getCameraX(1);
						int respawnY = actor.posY;
						// cameraX is in pixels, so it is shifted into fixed point before the
						// compare. With the camera at x 100 and the actor left of it, respawnX
						// becomes 120 and the new x is 120 << 8 = 30720, keeping posY.
						if(actor.posX < cameraX << 8)
							respawnX += 20;
						else
							respawnX += 300;
						actor.setState(51, respawnX << 8, respawnY);
						actor.respawn();
					}
				}
			if(shouldRender(actor))
				addEffect(actor);
		}
		// While some actor claims the pause the counter holds; otherwise it counts down once per
		// frame and stops at 0.
		if(!pauseClaimed)
			if(Actor.pauseCounter <= 0)
				Actor.pauseCounter = 0;
			else
				Actor.pauseCounter--;
	}

	/**
	 * Searches effects one by one up to effectCount; a negative id returns null without scanning.
	 */
	static Actor findSpriteById(int id)
	{
		if(id < 0)
			return null;
		for(int i = 0; i < effectCount; i++)
			if(effects[i].id == id)
				return effects[i];
		return null;
	}
	
	// Binary search over the sprites, which are kept sorted by id.
	static Actor findSortedSprite(int id)
	{
		if(id < 0)
			return null;
		int lo = 0;
		// With distinct non-negative ids in ascending order, id n can sit at index n at most, so
		// the upper bound is capped there. Id 3 among 1000 sprites searches only indices 0 to 3.
		int hi = Painter.min(spriteCount - 1, id);
		while(lo <= hi) 
		{
			int mid = (lo + hi) / 2;
			int midId = objects[mid].id;
			// An id of -1 is handled like an id above the one wanted, so the search moves left
			// past it.
			if(midId == -1 || midId > id)
			{
				hi = mid - 1;
			} else if (midId < id) 
			{
				lo = mid + 1;
			} else
				return objects[mid];
		}
		return null;
	}

	private static void updateFrame()
	{
		bonusActive2 = false;
		// playerOnScreen and companionOnScreen keep their old values while their actor is missing
		// or inactive; each is true only when the body box lies wholly inside visibleArea.
		if(player != null && player.isActive())
		{
			player.updateBox(1);
			player.updateBox(0);
			player.updateBox(2);
			player.updateCollision();
			playerOnScreen = boxContains(player.bodyBox, visibleArea);
		}
		if(companion != null && companion.isActive())
		{
			companion.updateBox(0);
			companion.updateBox(1);
			companion.updateCollision();
			companionOnScreen = boxContains(companion.bodyBox, visibleArea);
		}
		collectCandidates();
		updateSprites();
		updateAll();
	}

	private static final void renderAll()
	{
		renderSprites();
	}

	private static final void renderSprites()
	{
		
		// The clip is narrowed per actor while player.clipEnabled is set, and restored to the full
		// 320 by 240 after each paint.
		for(int i = 0; i < drawCount; i++)
		{
			if(player != null && player.clipEnabled)
				Painter.setClip(Painter.graphics, clipX, clipY, clipW, clipH);
			drawList[i].paint(Painter.graphics);
			if(player != null && player.clipEnabled)
				Painter.setClip(Painter.graphics, 0, 0, 320, 240);
			
			// Debug overlay: ids, positions and collision boxes.
			if(debugShowRect)
			{
				drawList[i].updateBox(3);
				int x = toScreenX(drawList[i].boundsBox[0]);
				int y = toScreenY(drawList[i].boundsBox[1]);
				Painter.setDrawColor(-1);
				Painter.fillRect(x, y - 10, 20, 10);
				Painter.setDrawColor(0);
				Painter.drawString(Integer.toString(drawList[i].id) , x, y, 36);
				if(drawList[i].type == 1 && drawList[i].hasCustomBox())
				{
					int r[] = new int[4];
					r[0] = drawList[i].posX + drawList[i].params[5];
					r[1] = drawList[i].posY + drawList[i].params[6];
					r[2] = r[0] + drawList[i].params[7];
					r[3] = r[1] + drawList[i].params[8];
					drawBox(r , 0x00ff);
				}else {
					drawBox(drawList[i].boundsBox , 0x00ff);
				}
				
				if(  drawList[i] == player || drawList[i] == player.heldActor )
				{
					Painter.setDrawColor(-1);
					x = toScreenX(drawList[i].boundsBox[0]);
					y = toScreenY(drawList[i].boundsBox[1]);
					Painter.fillRect(x,y,30,20);
					Painter.setDrawColor(0);
					// posX >> 8 prints the whole-pixel part of the fixed-point position.
					Painter.drawString(Integer.toString(drawList[i].posX>>8) , x, y , 20);
					Painter.drawString(Integer.toString(drawList[i].posY>>8) , x, y + 10 , 20);
				}
				
				drawList[i].updateBox(1);
				drawBox(drawList[i].hitBox, 0xff00);
				if(drawList[i].type != 12)
					drawList[i].updateBox(0);
				drawBox(drawList[i].bodyBox, 0xff0000);
				if(drawList[i].type == 13)
					drawBox(drawList[i].extraBox, 0xff0000);
				Painter.graphics.setColor(0xff0000);
				Painter.graphics.drawRect(drawList[i].screenX, drawList[i].screenY, 1, 1);
				
				if ( drawList[i].type == 21 )
				{
					// Subtraction binds tighter than a shift, so the width is (params[4] -
					// params[2]) >> 8 and the height is worked out the same way.
					Painter.graphics.drawRect(toScreenX(drawList[i].params[2]), toScreenY(drawList[i].params[3]), drawList[i].params[4] - drawList[i].params[2] >> 8 , drawList [i].params[5] - drawList[i].params[3] >> 8 );
				}
					
			}
			
		}
		
		// The marker is drawn after every actor, so it appears on top.
		drawTargetMarker();
		if(companion != null && companion.isActive())
			companion.paintExtra();
	}

	private static void drawTargetMarker()
	{
			// In state 11, the marker follows a grab target in state 2 or 3 using animation 9; in
			// any other state, drawMarkerOver places it over player.target.
			if(player.state == 11)
			{
				if(player.grabTarget != null && (player.grabTarget.state == 2 || player.grabTarget.state == 3))
				{
					if(targetMarker == null)
					{
						targetMarker = new Sprite(sheets[13], toScreenX(player.grabTarget.params[5]), toScreenY(player.grabTarget.params[6]));
						targetMarker.setAnimation(9, 1);
						// Setting markerTargetId to -1 makes drawMarkerOver start the intro
						// animation again the next time it runs.
						markerTargetId = -1;
					}else
					{
						targetMarker.setAnimation(9, 1);
						targetMarker.setPosition(toScreenX(player.grabTarget.params[5]), toScreenY(player.grabTarget.params[6]));
					}
					targetMarker.advance(Painter.frameTime);
					targetMarker.draw();
				}
					
			}else{
				drawMarkerOver(player.target);
			}
		
	}
	
	private static void drawMarkerOver(Actor actor)
	{
		animFrame--;
		if(overlay != null)
			return;
		if(player.isFlying() && player.actionId != -1 )
			return;
		if(actor == null)
		{
			markerTargetId = -1;
			return;
		}
		if(targetMarker == null)
		{
			targetMarker = new Sprite(sheets[13], toScreenX(actor.posX), toScreenY(actor.posY));
			targetMarker.setAnimation(7, 1);
			markerTargetId = -1;
		}
		
		// markerTargetId holds the id of the actor whose intro animation last started. A new target
		// plays the one-shot intro, 7 or 10, and once that finishes the looping form, 8 or 11,
		// takes over.
		if(markerTargetId != actor.id){
			markerTargetId = actor.id;
			if(actor.type == 11)
				targetMarker.setAnimation(7,1);
			else
				targetMarker.setAnimation(10,1);
		}else if(targetMarker.isFinished()){
				if(actor.type == 11)
					targetMarker.setAnimation(8, -1);
				else
					targetMarker.setAnimation(11, -1);
		}
				
		// The marker animation stays frozen while the player is in state 3.
		if(player.state != 3)
			targetMarker.advance(Painter.frameTime);
		
		int x = toScreenX(actor.posX);
		int y = toScreenY(actor.posY);
		if(actor.type == 11)
		{
				if(actor.params[2]>0 && actor.params[2] != 100)
					y += 0 * actor.params[2] / 100;
				else
					y += 0;
		}
		else if(actor.type == 1)
		{
			// For type 1 targets, the animation is chosen again every frame from the player's
			// movement, which overrides the intro.
			if(actor.state == 37 || actor.state == 36 || actor.state == 34 || actor.state == 35)
					return;
			if(player.isFlying())
			{
				targetMarker.setAnimation(27, -1);
			}
			else if(player.isClimbing())
			{
				targetMarker.setAnimation(11, -1);
			}else if(player.isCharged())	
			{
				targetMarker.setAnimation(29, -1);

			}
			else
			{
				targetMarker.setAnimation(28, -1);
			}
			
			if(targetMarker.animation == 28)
			{
				// 16416 combines the masks for key code -5 and '5'. While animFrame is
				// non-negative and neither key is held, the marker rests on its middle frame.
				if(animFrame >= 0 && !isKeyHeld(16416))
						targetMarker.setFrame(targetMarker.getFrameCount()/2);
			}
			if(actor.state == 40)
			{
				if(actor.isFlipped())
					x += 45;
				else	
					x -= 45;
				y += 25;
			}
			if(actor.isFlipped())
				x -= 3;
			else
				x += 3;
			if(actor.isTurned())
				x -= 18;
			if(player.isFlying())
				y -= 70;
			else if(player.isClimbing())
				y = toScreenY(actor.boundsBox[1]) +15;
			else
				y -= 45;
			
		}else if(actor.type == 19){
			y -= 35;
		}else if(actor.type == 22){
			int yOff = 0;
			if(actor.getKind() == 6 || actor.getKind() == 20 || actor.isCompact()){
				targetMarker.setAnimation(11, -1);
				if(actor.isCompact())
					yOff = -10;
				else
					yOff = -10;
				// params[19] is a percentage that scales the offset. At 50, -20 * 50 / 100 gives
				// -10.
				if(actor.params[19] > 0)
					yOff = -10 * actor.params[19] / 100;
			}else{
				targetMarker.setAnimation(12, -1);
				yOff = -20;
				if(actor.params[19] > 0)
					yOff = -20 * actor.params[19] / 100;
			}
			
			y += yOff;
		}else if(actor.type == 21){
			y -= 10;
		}else if(actor.type == 12){
			
		}else if(actor.type == 27){
			y -= 25;
		}else if(actor.type == 31){
			y -= 45;
		}else
			return;
		targetMarker.setPosition(x, y);
		// Type 11 targets are drawn only after isShowingDialog was set, and drawing clears it
		// again.
		if(player.focusState != -1  && (actor.type != 11  || isShowingDialog))
		{
			isShowingDialog = false;
			targetMarker.draw();
		}
		// highlightActive ends up true only when the marker shows frame 85 or 86.
		Actor.highlightActive = false;
		if(targetMarker.getFrame() != 86  && targetMarker.getFrame() != 85 )
			;
		else
			Actor.highlightActive = true;
	}
	
	private static void drawBox(int rect[], int color)
	{
		// Corners are fixed point; the width and height come from (right - left) >> 8 and (bottom
		// - top) >> 8, and y is drawn one pixel lower.
		Painter.setDrawColor(color);
		Painter.strokeRect(toScreenX(rect[0]), toScreenY(rect[1]) + 1, (rect[2] - rect[0]) >> 8, (rect[3] - rect[1]) >> 8);
	}
	
	private static void clearSprites()
	{
		releaseSprites();
		for(int i = 0; i < 1000; i++)
		{
			Actor.registry[i] = null;
			Actor.registryCount = 0;
		}

	}

	/**
	 * Calls release on each object before dropping it, then empties the list.
	 */
	private static void releaseSprites()
	{
		for(int i = 0; i < spriteCount; i++)
		{
			objects[i].release();
			objects[i] = null;
		}

		spriteCount = 0;
	}

	/**
	 * Gives draw order: a lower layer first, and on the same layer the lower posY first; equal
	 * actors give false.
	 */
	private static boolean isBefore(Actor actor, Actor actor1)
	{
		if(actor.layer < actor1.layer)
			return true;
		return actor.layer == actor1.layer && actor.posY < actor1.posY;
	}

	static void addSprite(Actor actor)
	{
		// An actor added when 1500 are stored is dropped without notice.
		if(spriteCount < 1500)
		{
			objects[spriteCount] = actor;
			spriteCount++;
		}
	}

	/**
	 * Exchange sort by ascending id from index start to the end, at O(n²) cost.
	 */
	private static void sortSprites(int start)
	{
		for(int j = start; j < spriteCount - 1; j++)
		{
			for(int k = j; k < spriteCount; k++)
				if(objects[j].id > objects[k].id || objects[j].id == -1)
				{
					Actor actor = objects[j];
					objects[j] = objects[k];
					objects[k] = actor;
				}

		}
	}

	// Releases sprites flagged with 0x8000 and compacts the array.
	private static void removeDeadSprites()
	{
		// removalPending acts as a request that is cleared after each call, so compaction runs only
		// when it was set. Survivors keep their order; with flagged indices 1 and 3 out of five,
		// indices 0, 2 and 4 move to 0, 1 and 2 and spriteCount becomes 3.
		if(removalPending)
		{
			int kept = 0;
			for(int i = 0; i < spriteCount; i++)
				if((objects[i].flags & 0x8000) != 0)
				{
					objects[i].release();
					objects[i] = null;
				} else
				{
					if(kept != i)
					{
						objects[kept] = objects[i];
						objects[i] = null;
					}
					kept++;
				}

			spriteCount = kept;
		}
		removalPending = false;
	}

	// Maps a device key code to its input bit.
	private static int keyCodeToMask(int keyCode)
	{
		switch(keyCode)
		{
			case 48: // '0'
				return 1;

			case 49: // '1'
				return 2;

			case 50: // '2'
				return 4;

			case 51: // '3'
				return 8;

			case 52: // '4'
				return 16;

			case 53: // '5'
				return 32;

			case 54: // '6'
				return 64;

			case 55: // '7'
				return 128;

			case 56: // '8'
				return 256;

			case 57: // '9'
				return 512;

			case 35: // '#'
				return 0x80000;

			case 42: // '*'
				return 0x40000;
				
			case -1:
				return 1024;
				
			case -2:
				return 2048;
				
			case -3:
				return 4096;
				
			case -4:
				return 8192;
				
			case -5:
				return 16384;
			
			case -6:
				return 32768;
			
			case -7:
				return 65536;
			
			case -8:
				return 131072;
		}
		// Unknown codes map to 0 and leave every mask unchanged.
		return 0;
	}
	static void runCheat(int index)
	{
		switch(index)
		{

		case 7:
			cheatMessage = debugOptionNames[index];
			cheatMessageTimer = 30;
			gameFinished = true;
			levelsReached = parallaxModes.length;
			for(int i = 0; i < levelUnlocked.length; i++)
				levelUnlocked[i] = true;

			break;

		case 0:
			// Fast move and cheats 8 and 9 work only while currentState is 17.
			if(currentState != 17 )
				return;
			 debugFastMove = !debugFastMove;
			 
				
			// Turning fast move off restores normal movement: the player stops, returns to state 1
			// and layer 20, the camera bounds go back to the full level size, and held, grabbed
			// and pending actors are dropped.
			if(!debugFastMove)
			{
				player.speedX = 0;
				player.speedY = 0;
				player.state = 1;
				player.setAnimation(0, -1);
				((Actor) (player)).layer = 20;
				Player2.cameraBounds[0] = 0;
				Player2.cameraBounds[1] = 0;
				Player2.cameraBounds[2] = layoutMetrics[2];
				Player2.cameraBounds[3] = layoutMetrics[3];
				player.heldActor = null;
				player.grabTarget = null;
				pendingSprite = null;
			}
			cheatMessage = debugOptionNames[index];
			if(!debugFastMove)
				cheatMessage += " disable";
			cheatMessageTimer = 30;
			break;

		case 1:
			debugShowRect = !debugShowRect;
			cheatMessage = debugOptionNames[index];
			if(!debugShowRect)
				cheatMessage += " disable";
			cheatMessageTimer = 30;
			break;
			
		case 2:
			debugShowPhysics = !debugShowPhysics;
			cheatMessage = debugOptionNames[index];
			if(!debugShowPhysics)
				cheatMessage += " disable";
			cheatMessageTimer = 30;
			break;

		case 3:
			debugShowWaypoints = !debugShowWaypoints;
			cheatMessage = debugOptionNames[index];
			if(!debugShowWaypoints)
				cheatMessage += " disable";
			cheatMessageTimer = 30;
			break;
		case 4:
			debugGolden= !debugGolden;
			
			cheatMessage = debugOptionNames[index];
			if(!debugGolden)
				cheatMessage += " disable";
			cheatMessageTimer = 30;
			break;
			
		case 5:
			
			break;
		case 6:
			
			break;
			
		case 8:
			if(currentState != 17)
				return;
			cheatMessage = debugOptionNames[index];
			cheatMessageTimer = 30;
			completeLevel();
			break;
			
		case 9:
			if(currentState != 17)
				return;
			cheatMessage = debugOptionNames[index];
			cheatMessageTimer = 30;
			failLevel();
			break;

		}
	}
	private static void closeCheat()
	{
		cheatArmed = false;
		cheatPanelOpen = false;
		cheatMessage = "Close Cheat";
		cheatMessageTimer = 30;
	}
	private static void updateCheatInput()
	{
		// 262144 is the '*' mask and 524288 the '#' mask.
		if(isKeyPressed(262144))
		{
				if(cheatPanelOpen)
					runCheat(0);
		} else if(isKeyPressed(524288))
		{
			// With the panel closed, '#' starts sequence entry. The return stops '#' itself from
			// being judged as a wrong key on this frame.
			if(!cheatPanelOpen)
			{
				cheatArmed = true;
				cheatStep = 0;
				return;
			}
			// lastPress holds the key pressed before '#'. Pressing '3' (mask 8) and then '#' runs the
			// first cheat whose debugKeyMasks entry includes 8; if none matches, the panel closes.
			for(int i = 0; i < debugKeyMasks.length; i++)
				if((lastPress & debugKeyMasks[i]) != 0)
				{
					runCheat(i);
					return;
				}

			closeCheat();
		}
		// Entering the key sequence opens the cheat panel; any other key aborts it.
		if(cheatArmed)
			if(isKeyPressed(cheatSequence[cheatStep]))
			{
				cheatStep++;
				if(cheatStep >= cheatSequence.length)
				{
					cheatPanelOpen = true;
					cheatArmed = false;
					cheatStep = 0;
					cheatMessage = "Open Cheat";
					cheatMessageTimer = 30;
				}
			} else
				if(anyKeyPressed())
				{
					cheatArmed = false;
					cheatStep = 0;
				}
	}
	private static void updateKeyState()
	{
		// The last frame's new presses are saved in lastPress before newKeys is overwritten;
		// isKeyTapped relies on this.
		if(newKeys != 0)
		{
			lastPress = newKeys;
			pressAge = 0;
		}
		pressAge++;
		if(heldKeys != downKeys)
			heldFrames = -1;
		if(heldKeys != 0)
			heldFrames++;
		heldKeys = downKeys;
		// A key pressed and released within the same frame is not reported as a new press, but it
		// shows up in releasedKeys.
		newKeys = queuedPresses & ~queuedReleases;
		releasedKeys = queuedReleases;

		downKeys &= ~queuedReleases;
		queuedPresses = 0;
		queuedReleases = 0;
	}
	
	protected final void keyPressed(int keyCode)
	{
		// When input is not direct and keyEventsBlocked is set, events are ignored; handleKeyDown and
		// handleKeyUp clear the flag around their own call to let it through.
		if(!InputState.directInput && keyEventsBlocked)
		{
			return;
		}else {
			queuedPresses |= keyCodeToMask(keyCode);
			heldKeys |= queuedPresses;
			downKeys |= queuedPresses;
		}
		
	}
	
	protected final void keyReleased(int keyCode)
	{
		if(!InputState.directInput && keyEventsBlocked)
		{
			return;
		}else {
			queuedReleases |= keyCodeToMask(keyCode);
			downKeys &= ~queuedReleases;
		}
		
	}
	
	public final void handleKeyDown(int keyCode , boolean scriptRunning)
	{
		if(InputState.directInput)
		{
			keyPressed(keyCode);
		}
		else if(!scriptRunning)
		{
			keyEventsBlocked = false;
			keyPressed(keyCode);
			// keyEventsBlocked is left true afterwards, whatever its value was before.
			keyEventsBlocked = true;
		}
	}
	
	public final void handleKeyUp(int keyCode, boolean scriptRunning)
	{
		if(InputState.directInput){
			keyReleased(keyCode);
		}else if(!scriptRunning)
		{
			// In indirect mode, key-up events are dropped while a script runs, as in
			// handleKeyDown.
			keyEventsBlocked = false;
			keyReleased(keyCode);
			keyEventsBlocked = true;
		}
	}
	
	public static boolean isKeyHeld(int inputMask)
	{
		// keyPressed ORs into heldKeys at once, so a key counts as held from the moment it is pressed
		// until the update after its release.
		if((heldKeys & inputMask) != 0)
			return true;
		return false;
	}
	public static boolean isKeyPressed(int key)
	{
		// True only for the frame in which the press is processed by updateKeyState.
		if((newKeys & key) != 0)
			return true;
		return false;
	}
	public static boolean isKeyReleased(int inputMask)
	{
		if((releasedKeys & inputMask) != 0)
			return true;
		return false;
	}
	public static boolean isKeyTapped(int inputMask)
	{
		// Detects a repeat of the same press. If key K is pressed, three updates pass and K is
		// pressed again, pressAge is 3, newKeys equals lastPress, and the result is true.
		if((newKeys & inputMask) != 0 && newKeys == lastPress && pressAge < 5)
			return true;
		return false;
	}
	public static boolean anyKeyPressed()
	{
		if(newKeys != 0)
			return true;
		return false;
	}
	/**
	 * Also throws away events that arrived since the last update.
	 */
	public static void clearKeys()
	{
		downKeys = heldKeys = newKeys = 0;
		releasedKeys = queuedPresses = queuedReleases = 0;
	}
	/**
	 * Removes the bits for the rest of this frame; downKeys is untouched, so a key still down is held
	 * again after the next update.
	 */
	public static void clearKeyMask(int inputMask)
	{
		heldKeys &= ~inputMask;
		newKeys &= ~inputMask;
	}
	public static void clearBox(int box[])
	{
		box[0] = box[2] = box[1] = box[3] = 0;
	}
	// World coordinates are fixed point with 8 fractional bits.
	public static int toScreenX(int spriteXPos)
	{
		// posX 25600 is pixel 100; with the camera at 40 it lands at screen x 60.
		return (spriteXPos >> 8) - Sprite.getCameraX(1) + 0;
	}
	public static int toScreenY(int spriteYPos)
	{
		return (spriteYPos >> 8) - Sprite.getCameraY(1) + 0;
	}
	public static int clamp(int value, int min, int max)
	{
		return Math.min(Math.max(value, min), max);
	}
	/**
	 * The bounds may come in either order, and both ends count as inside.
	 */
	private static boolean isBetween(int value, int min, int max)
	{
		if(min < max)
		{
			if(value >= min && value <= max)
				return true;
			return false;
		}
		if(value >= max && value <= min)
			return true;
		return false;
	}
	public static boolean isInsideRange(int x, int y, int minx, int miny, int maxx, int maxy)
	{
		if(isBetween(x, minx, maxx) && isBetween(y, miny, maxy))
			return true;
		return false;
	}
	public static boolean pointInBox(int x, int y, int box[])
	{
		if(isBetween(x, box[0], box[2]) && isBetween(y, box[1], box[3]))
		{
			return true;
		} else
		{
			return false;
		}
	}
	public static boolean boxesOverlap(int r1[], int r2[])
	{
		// An all-zero box, as left by clearBox, counts as empty and never overlaps anything. Edges
		// that only touch do count.
		if(r1[0] == 0 && r1[2] == 0 && r1[1] == 0 && r1[3] == 0)
			return false;
		if(r2[0] == 0 && r2[2] == 0 && r2[1] == 0 && r2[3] == 0)
			return false;
		if(r1[0] <= r2[2] && r1[2] >= r2[0] && r1[1] <= r2[3] && r1[3] >= r2[1])
			return true;
		return false;
	}
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// The third and fourth value of each set are compared as far edges, not sizes. (0, 0, 10,
		// 10) and (10, 5, 20, 20) overlap.
		if(x1 <= w2 && w1 >= x2 && y1 <= h2 && h1 >= y2)
			return true;
		return false;
	}
	public static boolean boxContains(int box1[], int box2[])
	{
		// Inclusive: a box equal to box2 counts as contained.
		if(box1[0] >= box2[0] && box1[1] >= box2[1] && box1[2] <= box2[2] && box1[3] <= box2[3])
			return true;
		return false;
	}
	public static boolean bulletHitsBody(Actor bullet, Actor target)
	{
		if(bullet == null || target == null)
			return false;
		if(bullet.type != 2)
			return false;
		// The body box is refreshed first so the test uses the current position.
		target.updateBox(0);
		return bulletHitsBox(bullet, target.bodyBox);
	}
	public static boolean bulletHitsBox(Actor bullet, int bounds[])
	{
		if(bullet == null || bounds == null)
			return false;
		if(bullet.type != 2)
			return false;
		// Tests the segment from the stored start in params[1] and params[2], shifted into fixed
		// point, to the current position against bounds turned into x, y, width and height.
		int x1 = bullet.params[1] << 8;
		int y1 = bullet.params[2] << 8;
		int x2 = bullet.posX;
		int y2 = bullet.posY;
		int w2 = bounds[2] - bounds[0];
		int h2 = bounds[3] - bounds[1];
		return segmentHitsRect(x1, y1, x2, y2, bounds[0], bounds[1], w2, h2);
	}
	public static boolean segmentHitsRect(int x1, int y1, int x2, int y2, int rectX, int rectY, int rectW, int rectH)
	{
		// Quick rejects where both end points lie beyond the same side of the rectangle;
		// Painter.lineHitsRect is called only when none applies.
		if(x1 < rectX && x2 < rectX)
			return false;
		if(y1 < rectY && y2 < rectY)
			return false;
		if(y1 > rectY + rectH && y2 > rectY + rectH)
			return false;
		if(x1 > rectX + rectW && x2 > rectX + rectW)
			return false;
		if(Painter.lineHitsRect(x1, y1, x2, y2, rectX, rectY, rectW, rectH) != 0)
			return true;
		else
			return false;
	}
	// Octagonal approximation of the distance without a square root.
	private static int approxDistance(int dx, int dy)
	{
		if(dx == 0 && dy == 0)
			return 0;
		if(dx < 0)
			dx = -dx;
		if(dy < 0)
			dy = -dy;
		int min = dx <= dy ? dx : dy;
		// For dx 30 and dy 40, min is 30 and the result is 70 - 15 - 7 + 3 = 51, against an exact
		// 50.
		return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
	}
	public static int pixelDistance(int x1, int y1, int x2, int y2)
	{
		// Deltas are cut to whole pixels first, so the result is in pixels.
		return approxDistance(x2 - x1 >> 8, y2 - y1 >> 8);
	}
	public static int spriteDistance(Actor actor, Actor actor1)
	{
		return pixelDistance(actor.posX, actor.posY, actor1.posX, actor1.posY);
	}
	public static int tileAt(int x, int y)
	{
		// Coordinates are compared with layoutMetrics[2] and layoutMetrics[3] without any shift, and any
		// point outside returns 2.
		if(x < 0 || x >= layoutMetrics[2] || y < 0 || y >= layoutMetrics[3])
			return 2;
		int tileX = x / 20;
		int tileY = y / 20;
		// Stored values are returned plus one. With rows 16 tiles wide, point (45, 30) is tile (2,
		// 1), which is index 18.
		return levelData[tileX + tileY * layoutMetrics[0]] + 1;
	}
}
