/**
 * Holds the world's shared static state (player, camera, and the entity, enemy, effect and draw
 * lists) and runs one frame of it. updateGame refreshes the boxes of the player and the building
 * and then calls collectVisibleActors. processActive then sorts the active entities into the
 * enemy, draw and effect lists, and updateSprites advances them. While a TrackPlayer is running,
 * updateSprites freezes touch and key input and passes a pause flag to every update. drawSprites
 * draws the draw list in priority order, with debug overlays when enabled, and the spawn helpers
 * pack short attribute arrays for Entity.create.
 */
public final class GameWorld extends MathUtil {
    static PlayerCharacter player;
    static Entity focusEntity;
    public static Entity cursor;
    static boolean heroBlocked;
    static boolean partnerBlocked;
    static boolean gameOver;
    public static BotUnit building;
    public static Dialog activeDialog;
    public static Entity itemSprite;
    public static boolean inShop;
    public static int cursorMode;
    public static int lastAction = 0;
    public static int counter;

    public static final int[]barX={303,106,73,45,79};
    public static Animation[]sprites2;

    public static int currentLevel;
    private static byte[]saveData2;

    public static int clipX,clipY;
    public static int clipWidth,clipHeight;
    /**
     * Camera top-left in whole pixels; entity world coordinates carry 8 fractional bits, so they
     * are shifted right by 8 before being compared with these.
     */
    public static int cameraX,cameraY;

    /**
     * viewRect decides what is drawn (shouldTrack, heroBlocked); activeRect decides what joins the
     * effects list (isSolid).
     */
    public static int[]viewRect;
    public static int[]activeRect;
    static int sceneId;
    /**
     * Frames left in which the camera keeps following horizontally; updateCurrentPositions counts
     * it down and floors it at zero.
     */
    public static int shakeFrames;
    public static int enemyCount;
    /**
     * Filled by addEnemy, which stops accepting entries after 30.
     */
    public static Entity[]enemies;
    public static int nextSpawnA;
    /**
     * Pending layer for the next spawnPlayer entity; it is consumed and reset to 0 on use.
     */
    public static int layer;
    private static int[]slotFlags;

    public static final int primarySlots[];
    public static final int bonusIds[];
    public static final int tileIds[];
    public static final int ammoSlots[];

    public static int entityCount;
    public static Entity[]entities;
    public static int drawCount;
    /**
     * Kept in draw-priority order by addToDrawList and capped at 199 entries.
     */
    public static Entity[]drawList;
    public static int effectCount;
    /**
     * Capped at 449 entries; certain kinds are pushed to the front by addEffect.
     */
    public static Entity[]effects;

    static boolean bossActive;
    public static Sprite actionPanel;
    public static int lastAnim;

    static int transitionState, transitionFrame;
    static int bonusA;
    static int bonusB;
    static int targetY;
    static int keysPrev;
    static int lastKeyFrames;

    public static boolean debugMode;
    static int currentBarY;
    public static boolean cheatSpeedBoost;
    public static int elapsedFrames;

    public static int[]activeIndices;
    public static int activeCount;
    public static TrackPlayer audioPlayer;
    public static int playerLayer;
    public static boolean inputEnabled;

    /**
     * Each row starts with a level number followed by entity ids; shouldTrack keeps those ids on
     * that level even when they are off screen.
     */
    static final int[][]levelRules;

    private static void updateCurrentPositions()
    {
        // Target camera position puts the player 320 px from the left and 270 px from the top, so
        // a player at pixel x 1000 wants cameraX 680.
        int dx=((player.worldX>>8)-320),dy=(player.worldY>>8)-270;

        // Flag bit 1 shifts the target so the player sits further right in the view.
        if(((player.flags)&1)!=0)
            dx=((player.worldX>>8)-480);

        if(player.type==11)
            dy=((player.worldY>>8)-300);

        // During spawn phases 1 and 2 the camera targets the spawn point instead of the player.
        if(player.type==18&&player.spawnMode==1&&(player.spawnPhase==1||player.spawnPhase==2))
        {
            dx=((player.spawnX>>8)-320);
            dy=(player.spawnY>>8)-270;
        }
        else if(player.type==18&&player.spawnMode==1&&player.spawnPhase==2)
        {
            dx=((player.spawnX>>8)-160);
            dy=(player.spawnY>>8)-270;
        }
        else if(player.target!=null&&!player.isInCutscene())
        {
            dx=(((player.worldX>>8)+(player.target.worldX>>8))>>1)-320;
            dy=(((player.worldY>>8)+(player.target.worldY>>8))>>1)-240;
        }
        else if(player.type==51)
        {
            dx=(player.targetX>>8)-320;
        }
        else if(player.type==53||player.type==60||player.type==58)
        {
            dx=((player.worldX>>8)-320);
            dy=((player.worldY>>8)-180);
        }

        // Per-frame step limits: the camera moves at most 15 px horizontally and 6 px vertically
        // unless a case below widens or narrows them.
        int xScale=15,yScale=6;

        if(player.type==18&&player.spawnMode==1&&(player.spawnPhase==1||player.spawnPhase==2))
            xScale=45;

        if(player.type==14||player.type==22||player.type==60||player.type==62||player.type==63||player.type==64)
            xScale=45;
        if(player.type==53)
            yScale=15;

        // For these types, holding the aim key pushes the view ahead of the aim direction (560 or
        // 80 px offset) with a slower 12 px step.
        if(player.type==6||player.type==13)
        {
            switch(player.aimDirection)
            {
            case 2:
                if(wasKeyHeld(4112))
                {
                    xScale=12;
                    dx=((player.worldX>>8)-560);
                }
                break;
            case 4:
                if(wasKeyHeld(8256))
                {
                    xScale=12;
                    dx=((player.worldX>>8)-80);
                }
                break;
            }
        }

        int camDX=dx-cameraX,camDY=dy-cameraY;

        // Horizontal following only happens under these conditions; otherwise cameraX stays put
        // while cameraY still eases.
        if(wasKeyHeld(13018)||player.target!=null||player.type==6||player.type==13||(player.type==11&&audioPlayer==null)||(player.type==18&&player.spawnMode==1)||player.type==51||player.type==53||player.type==60||player.type==24||player.type==25||player.type==59||player.type==29||shakeFrames>0)
        {
            // An instant dialog sets the step limit to zero, which freezes horizontal motion.
            if(activeDialog!=null&&activeDialog.isInstant())xScale=0;
            // While the track player is running without confirmation, horizontal scrolling is
            // held.
            if(!bossActive||audioPlayer==null||player.isConfirmed())cameraX+=calcLimited(camDX,xScale);
        }
        shakeFrames--;if(shakeFrames<0)shakeFrames=0;
        // Example: cameraY 100 and target 120 give camDY 20, which halves to 10, clamps to 6, and
        // cameraY becomes 106.
        cameraY+=calcLimited(camDY,yScale);
    }

    /**
     * Eases toward a target by half the remaining distance, clamped to ±max; for example val 80
     * and max 15 give 40, clamped to 15, while val -10 gives -5.
     */
    private static int calcLimited(int val,int max)
    {
        // With the speed boost the limit is divided by elapsedFrames, so larger frame counts give
        // smaller steps.
        if(cheatSpeedBoost)max/=elapsedFrames;
        val/=2;if(val>max)val=max;else if(val<-max)val=-max;return val;
    }

    /**
     * Spawns four actors of the given type, each with its angle jittered by up to 6 either way.
     */
    public static void spawnBurst(int type,int count,int value,int speed,int lifetime,int flag,int sub,boolean state)
    {
        for(int i=0;i<4;++i)spawnActor(type,count+randomRange(-6,6),value,speed,lifetime,flag,sub,state,0);
    }

    /**
     * Same as spawnBurst but always type 12 and only two actors.
     */
    public static void spawnPair(int count,int value,int speed,int lifetime,int flag,int sub,boolean state)
    {
        for(int i=0;i<2;++i)spawnActor(12,count+randomRange(-6,6),value,speed,lifetime,flag,sub,state,0);
    }

    /**
     * count is used as an angle: the actor starts 32 units along cosine/sine of it from the
     * origin, plus offset on x.
     */
    public static Entity spawnActor(int type,int count,int value,int speed,int lifetime,int flag,int sub,boolean state,int offset)
    {
        playEventSound(type);
        int it=count;
        // Holding this key narrows the angle jitter to ±2; otherwise only type 2 gets ±6.
        if(wasKeyHeld(16416))it+=randomRange(-2,2);
        else if(type==2)it+=randomRange(-6,6);
        int x=cosine(it)*32,y=sine(it)*32;
        x+=offset;
        // value1 is the launch magnitude passed to buildActor; the normal range is 10240 to 12800.
        int value1=randomRange(10240,12800),value2=randomRange(0,100);

        // When the player's target is in state 5120, a roll below 70 picks the slower 5120 to
        // 10240 range for types 0 and 2.
        if(type==0||type==2)
        {
            if(player.target!=null&&player.target.stateFlags==5120)
                if(value2<70)value1=randomRange(5120,10240);
                else value1=randomRange(10240,12800);
        }
        else if(type==1||type==5||type==9||type==8||type==14)
        {
            if(player.stateFlags==5120)
                if(value2<90)value1=randomRange(7680,10240);
                else value1=randomRange(10240,12800);
        }
        int dx=1,dy=1;
        if(type==2)
        {
            dx=3;dy=3;if(searchKey%2==0)dx=dy=-3;
        }
        // dx/dy default to 1; type 2 uses 3, or -3 when searchKey is even.
        if(state)applyOffset(dx,dy,2);
        // Arguments go by position: x and y fill buildActor's count and value2 slots, and count
        // becomes its id.
        return buildActor(type,value,speed,value1,x,y,lifetime,flag,sub,count);
    }

    /**
     * Packs a type-2 entity attribute array: coordinates and speed are reduced to whole units by
     * shifting right 8, and the lifetime is stored plus one.
     */
    private static Entity buildActor(int type,int value,int speed,int value1,int count,int value2,int lifetime,int flag,int sub,int id)
    {
        short[]attrs=new short[9];
        attrs[0]=(short)type;
        attrs[1]=-1;
        attrs[2]=(short)(value>>8);
        attrs[3]=(short)(speed>>8);
        attrs[4]=(short)(count>>8);
        attrs[5]=(short)(value2>>8);
        attrs[6]=(short)value1;
        attrs[7]=(short)(lifetime+1);
        attrs[8]=(short)id;
        // Type 9 stores its offsets a further quarter smaller, for example 4096 >> 8 >> 2 gives 4.
        if(type==9)
        {
            attrs[4]=(short)((count>>8)>>2);
            attrs[5]=(short)((value2>>8)>>2);
        }
        // Entity.create may return null, so every post-create step is guarded.
        Entity ñ=Entity.create(2,attrs);
        if(ñ!=null)
        {
            // flag and sub are written twice (slots 8/9 and 10/11), and slot 12 holds worldY minus
            // sub.
            int it=flag,it2=sub;
            ñ.attrs[8]=it;
            ñ.attrs[9]=it2;
            ñ.attrs[10]=it;ñ.attrs[11]=it2;
            ñ.attrs[12]=ñ.worldY-it2;
            // Slot 18 depends on whether the player's active item is 0.
            if(player.activeItem==0)
                ñ.attrs[18]=3;
            else ñ.attrs[18]=2;
            ñ.initAnim();
            // The sprite frame set depends on type: 23 for type 6, animated 17 for type 9, 20
            // otherwise.
            if(type==6)ñ.sprite=new Sprite(sprites2[23],ñ.screenX,ñ.screenY);
            else if(type==9){ñ.sprite=new Sprite(sprites2[17],ñ.screenX,ñ.screenY);ñ.sprite.setAnim(2,-1);}
            else ñ.sprite=new Sprite(sprites2[20],ñ.screenX,ñ.screenY);
        }
        return ñ;
    }

    public static Entity spawnAt(int x,int y,int z,int layer)
    {
        return createEffect(x,y,z,layer,0);
    }

    /**
     * Builds a kind-7 entity at pixel position x>>8, y>>8 with the given z and layer.
     */
    private static Entity createEffect(int x,int y,int z,int layer,int parentId)
    {
        // z 7 plays effect 30 unless the layer is 2, 16 or 17.
        if(z==7&&layer!=2&&layer!=16&&layer!=17)
            playEffect(30);
        short[]attrs=new short[7];
        attrs[0]=7;
        attrs[1]=-1;
        attrs[2]=(short)(x>>8);
        attrs[3]=(short)(y>>8);
        attrs[4]=(short)z;
        attrs[5]=(short)layer;
        attrs[6]=(short)parentId;
        Entity ñ;
        ñ=Entity.create(7,attrs);return ñ;
    }

    /**
     * Stores id as the pending spawn layer and then spawns; sub and state are not passed on.
     */
    public static void startLevel(int count,int value,int sub,boolean state,boolean flag,boolean allowInput,int id)
    {
        nextSpawnA=id;
        spawnPlayer(count,value,flag,allowInput,true);
    }

    /**
     * x and y are fixed-point world positions passed through to spawnAt.
     */
    public static void spawnPlayer(int x,int y,boolean allowInput,boolean flag,boolean lifetime)
    {
        // Spawn layer 2 uses a different effect from all other layers.
        if(nextSpawnA==2)
            playEffect(22);
        else playEffect(26);
        // With flag set, a z-6 effect is always spawned and a z-7 one only when lifetime is true;
        // with flag clear, a z-7 entity on layer nextSpawnA is spawned if that layer is
        // non-negative.
        if(flag)
        {
            playSound(300);
            spawnAt(x,y,6,0);
        }
        Entity it;
        if(flag)
        {
            if(lifetime)
                spawnAt(x,y,7,0);
        }
        else if(nextSpawnA>=0)
        {
            // Layer 38 entities join team 10.
            if(nextSpawnA==38)
            {
                it=spawnAt(x,y,7,nextSpawnA);
                it.team=10;
            }
            else if(nextSpawnA==41||nextSpawnA!=56)
            {
                // Every layer other than 38 and 56 inherits the player's team; layer 56 instead
                // clears playerLayer and sets flag bit 65536.
                it=spawnAt(x,y,7,nextSpawnA);it.team=player.team;
            }
            else
            {
                it=spawnAt(x,y,7,nextSpawnA);playerLayer=0;it.flags|=65536;
                applyOffset(10,10,65535);
            }
            // A pending layer value overrides attrs[3] once and is then cleared.
            if(it!=null&&layer>0)
            {
                it.attrs[3]=layer;
                layer=0;
            }
        }
        if(allowInput)applyOffset(2,4,16);
    }

    /**
     * Spawns from nextSpawnA with the trailing applyOffset(2,4,16) and without the flag effects.
     */
    public static void spawnPlayerQuick(int count,int value)
    {
        spawnPlayer(count,value,true,false,false);
    }

    private static void addEnemy(Entity ñ)
    {
        // Indices 0 to 29 only; the thirty-first enemy in a frame is dropped.
        if(enemyCount>29)return;
        // Inserting at enemyCount shifts nothing, so this is an append.
        insertAt(enemies,ñ,enemyCount,enemyCount);enemyCount++;
    }

    private static boolean isPhysicalType(int type)
    {
        switch(type)
        {
        case 6:case 7:case 8:case 13:case 15:
        case 16:case 17:case 18:case 19:case 20:
        case 33:case 35:case 51:case 53:
            return true;
        }
        return false;
    }

    /**
     * Types 22 and 23 are always skipped, 36 and 37 only while busy, and 49 only on level 0.
     */
    private static boolean shouldSkipType(int type)
    {
        switch(type)
        {
        case 22:
        case 23:
            return true;

        case 36:
        case 37:
            if(isBusyState())return true;
            break;
        case 49:if(currentLevel==0)return true;break;
        }
        return false;
    }

    /**
     * Rebuilds all 54 slot flags from saveData2, marking each slot a saved record refers to.
     */
    private static void computeSlotFlags()
    {
        for(int i=0;i<54;++i)
            slotFlags[i]=0;
        // The items buffer holds up to 30 shorts per record and is never cleared, so fields beyond
        // a record's count keep the previous record's values.
        int size=30,j=0;
        short[]items=new short[size];
        // each record: a count byte, then that many little-endian shorts
        for(int i=0;i<saveData2.length;)
        {
            byte count=saveData2[i++];
            // Example: bytes 02 03 00 05 00 give count 2, items[0]=3 and items[1]=5.
            for(j=0;j<count;++j,i+=2)items[j]=(short)((saveData2[i]&255)+((saveData2[i+1]<<8)));
            // items[0] is the record kind; a table entry of -1 or below 0 means that kind or
            // subtype has no slot.
            if(items[0]<primarySlots.length&&primarySlots[items[0]]!=-1)
            {
                slotFlags[primarySlots[items[0]]]=1;
            }
            if(items[0]==3&&items[4]<bonusIds.length&&bonusIds[items[4]]>=0)
            {
                slotFlags[bonusIds[items[4]]]=1;
            }
            if(items[0]==4&&items[4]<tileIds.length&&tileIds[items[4]]>=0)
            {
                slotFlags[tileIds[items[4]]]=1;
            }
            if(items[0]==19&&items[4]<ammoSlots.length&&ammoSlots[items[4]]>=0)
            {
                slotFlags[ammoSlots[items[4]]]=1;
            }
            // Kind 11 marks slot 25 only when its field 14 equals 1; kind 26 always marks slot 46.
            if(items[0]==11)
            {
                if(items[14]==1)slotFlags[25]=1;
            }
            if(items[0]==26)
            {
                slotFlags[46]=1;
            }
        }
    }

    /**
     * Kinds 100, 101, 103 and 105 count as non-interactive except in debug mode, where everything
     * is tracked.
     */
    private static boolean isNonInteractive(Entity entity)
    {
        if(debugMode)
            return false;
        if(entity.kind==100||entity.kind==101||entity.kind==103||entity.kind==105)
            return true;
        return false;
    }

    /**
     * Decides whether an entity goes on the draw list; the first three rules override every
     * exclusion below them.
     */
    static boolean shouldTrack(Entity entity){
      if(entity.kind==8&&entity.owner!=null&&(entity.flags&8)!=0){
        return true;
      }if(entity.kind==100&&entity.attrs[0]==6&&(entity.flags&16)==0)
      {
          return true;
      }if(entity.kind==9&&entity.attrs[7]==4&&rectsIntersect(entity.bounds,activeRect)){return true;}
        // && binds tighter than ||, so flag 16 excludes every kind except 21, and flag 0x8000 or
        // non-interactive excludes all kinds.
        if((entity.flags&16)!=0&&entity.kind!=21||(entity.flags&0x8000)!=0||isNonInteractive(entity))return false;
        // Bounds are built lazily here because rectsIntersect reads them.
        if(entity.bounds==null)entity.refreshBox(3);
        // Flag 8 forces drawing even off screen.
        if((entity.flags&8)!=0||rectsIntersect(entity.bounds,viewRect))return true;
        for(int i=0;i<levelRules.length;++i)
            for(int j=1;j<levelRules[i].length;++j)
                if(currentLevel==levelRules[i][0]&&entity.id==levelRules[i][j])
                    return true;
        return false;
    }

    /**
     * Inserts before the first entry the new entity is lower priority than, so the list stays
     * ordered and later equal entries go behind earlier ones.
     */
    private static void addToDrawList(Entity ñ)
    {
        if(drawCount>=199)return;
        for(int i=0;i<drawCount;++i)
        {
            if(isLowerPriority(ñ,drawList[i]))
            {
                insertAt(drawList,ñ,i,drawCount);drawCount++;return;
            }
        }
        insertAt(drawList,ñ,drawCount,drawCount);drawCount++;
    }

    /**
     * Shifts group[index..max-1] up by one and writes ñ at index; for example, with max 3 and
     * index 1, slot 3 takes slot 2 and slot 2 takes slot 1. The array must have room at
     * group[max].
     */
    private static void insertAt(Entity[]group,Entity ñ,int index,int max)
    {
        // An out-of-range index makes the insert a no-op, although callers still increment their
        // count.
        if(index<0||index>=group.length)return;
        for(int i=max;i>index;--i)
            group[i]=group[i-1];
        group[index]=ñ;
    }

    /**
     * Kinds 0, 2, 200 and 201, plus whatever entity shares the partner's id, count as the player's
     * side.
     */
    private static boolean isPlayerSide(Entity ñ)
    {
        switch(ñ.kind)
        {
        case 0:
        case 2:
        case 200:
        case 201:
            return true;
        default:
            if(player.partner!=null&&ñ.id==player.partner.id)
                return true;
        }
        return false;
    }

    /**
     * Player-side entities and those with flag 0x8000 or 32 are never solid; flag 4 makes an
     * entity solid even outside activeRect.
     */
    static boolean isSolid(Entity ñ)
    {
        if(isPlayerSide(ñ))
            return false;
        if((ñ.flags&0x8000)!=0||(ñ.flags&32)!=0)
            return false;
        if((ñ.flags&4)!=0||rectsIntersect(ñ.bounds,activeRect))
            return true;
        return false;
    }

    private static void addEffect(Entity ñ)
    {
        // Holds at most 449 effects.
        if(effectCount>=449)
            return;
        // These kinds go to the front so they update first; all others are appended.
        if(ñ.kind==103||(ñ.kind==104&&ñ.attrs[2]==6)||(ñ.kind==7&&ñ.attrs[1]==18))
            insertAt(effects,ñ,0,effectCount);
        else
            insertAt(effects,ñ,effectCount,effectCount);
        effectCount++;
    }

    /**
     * The track player's state sets bossActive, which every update below receives.
     */
    private static void updateSprites()
    {
        bossActive=false;
        if(audioPlayer!=null)
        {
            if(audioPlayer.isRunning())
            {
                audioPlayer.update();
                // While it runs without toggleOne, touch regions and input are switched off.
                if(!audioPlayer.toggleOne)
                {
                    bossActive=true;
                    TouchInputHandler.regionsActive=false;
                    inputEnabled=false;
                }
            }
            // On a normal finish the held keys are consumed so the press that ended playback does
            // not carry into gameplay.
            if(audioPlayer.isDone())
            {
                audioPlayer=null;
                consumeKey(16416);
                consumeKey(32768);
                consumeKey(65536);
                TouchInputHandler.regionsActive=true;
                inputEnabled=true;
            }
            else if(audioPlayer.stopped)
            {
                // A stopped track is run to completion at once before the board and input are
                // reset.
                while(!audioPlayer.isDone())
                    audioPlayer.update();
                resetInput();
                clearBoard();
                audioPlayer=null;
                consumeKey(16416);
                consumeKey(32768);
                consumeKey(65536);
                TouchInputHandler.regionsActive=true;
                inputEnabled=true;
            }
        }
        for(int i=0;i<enemyCount;++i)
            enemies[i].update(bossActive);
        // Effects with flag 128 are removed instead of updated.
        for(int i=0;i<effectCount;++i)
        {
            if((effects[i].flags&128)!=0)
                Entity.removeAt(i);
            else effects[i].update(bossActive);
        }
        // The player and partner are updated last, after enemies and effects.
        if(player!=null)
        {
            player.update(bossActive);
            if(player.partner!=null)player.partner.update(bossActive);
        }
    }

    /**
     * Runs over a snapshot of activeCount, refreshing each entity's box before any test reads it.
     */
    private static void processActive()
    {
        int activeIndex,total=activeCount;
        boolean hasAttacker=false;
        for(int i=0;i<total;++i)
        {
            activeIndex=activeIndices[i];
            Entity ñ=entities[activeIndex];ñ.refreshBox(3);
            if(ñ.kind==2)addEnemy(ñ);
            if(shouldTrack(ñ))
            {
                // During an alert only the first awake, hidden kind-1 or kind-27 entity is treated
                // as the attacker each frame.
                if(Entity.alertTimer>0&&!hasAttacker&&(ñ.kind==1||ñ.kind==27)&&ñ.isAwake()&&!Entity.isVisible(ñ))
                {
                    hasAttacker=true;
                    if(ñ.kind==1&&ñ.isReady()&&ñ.parent!=null&&ñ.parent.getKind()==51)
                        ñ.triggerAction();
                }
                addToDrawList(ñ);
            }
            else if(ñ.kind==1&&ñ.isAwake()&&!ñ.isBlocked()&&ñ.isReady())
            {
                // An untracked ready kind-1 entity acts if visible; otherwise it is re-created as
                // kind 51 just inside the nearer screen edge.
                if(Entity.isVisible(ñ))
                    ñ.triggerAction();
                else
                {
                    int px=Sprite.randomOffset(1);
                    int py=ñ.worldY;
                    // cameraX<<8 converts the camera to fixed point; entities left of it enter at
                    // +20 px, all others at +620 px.
                    if(ñ.worldX<cameraX<<8)px+=20;
                    else px+=620;
                    ñ.init(51,px<<8,py);
                    ñ.resetTimer();
                }
            }
            if(isSolid(ñ))
                addEffect(ñ);
        }
        // The alert timer runs down only in frames with no attacker and never goes below zero.
        if(!hasAttacker)
        {
            if(Entity.alertTimer<=0)
                Entity.alertTimer=0;
            else Entity.alertTimer--;
        }
    }

    /**
     * Linear search of the effects list; negative ids never match.
     */
    static Entity findSpriteById(int id)
    {
        if(id<0)
            return null;
        for(int i=0;i<effectCount;++i)if(effects[i].id==id)return effects[i];
        return null;
    }

    // binary search over entities, which are sorted by id
    static Entity findSortedSprite(int targetId)
    {
        if(targetId<0)
            return null;

        // With unique non-negative ids in ascending order, id t cannot sit past index t, so high
        // starts at most at t; for example, target 5 searches only indices 0 to 5.
        int low=0, high=min(entityCount-1,targetId);
        while(low<=high)
        {
            int mid=(low+high)/2;
            Entity ñ;
            int midId;

            // Empty slots with id -1 are treated as too high, which narrows the search downward.
            if((ñ=entities[mid]).id==-1||(midId=ñ.id)>targetId)
            {
                high=mid-1;
            }
            else if(midId<targetId)
            {
                low=mid+1;
            }
            else
            {
                return ñ;
            }
        }

        return null;
    }

    /**
     * Frame order matters: boxes are refreshed first, because processActive and the draws use
     * them.
     */
    private static void updateGame()
    {
        // inShop is cleared each frame and must be set again by this frame's logic.
        inShop=false;
        if(player!=null)
        {
            if(player.isAwake())
            {
                player.refreshBox(1);
                player.refreshBox(0);
                player.refreshBox(2);
                player.refreshBoxes();
                // heroBlocked is true while the player's collision box lies fully inside viewRect;
                // partnerBlocked applies the same test to the building.
                heroBlocked=isRectInside(player.collisionBox,viewRect);
            }
        }
        if(building!=null)
        {
            if(building.isAwake())
            {
                building.refreshBox(0);
                building.refreshBox(1);
                building.refreshBoxes();
                partnerBlocked=isRectInside(building.collisionBox,viewRect);
            }
        }
        // The active set is collected before processActive reads activeIndices.
        collectVisibleActors();
        processActive();
        updateSprites();
    }

    private static void renderWorld()
    {
        drawSprites();
    }

    /**
     * Draws in draw-list order, then the target bar and the building timer on top.
     */
    private static void drawSprites()
    {
        for(int i=0;i<drawCount;i++)
        {
            // While grappling, each entity is clipped to the clip rectangle and the full 640x360
            // clip is restored after it.
            if(player!=null&&player.isGrappling)
                setClip(MathUtil.graphics,clipX,clipY,clipWidth,clipHeight);
            drawList[i].draw(MathUtil.graphics);
            if(player!=null&&player.isGrappling)
                setClip(MathUtil.graphics,0,0,640,360);
            // Debug overlay: a white id label, the bounds in blue, the hit box in green, the
            // collision box in red and a pixel marker at the screen position.
            if(debugMode)
            {
                drawList[i].refreshBox(3);
                int x=toScreenX(drawList[i].bounds[0]);
                int y=toScreenY(drawList[i].bounds[1]);
                setDrawColor(-1);
                fillBox(x,y-10,20,10);
                setDrawColor(0);
                drawText(Integer.toString(drawList[i].id),x,y,36);
                if(drawList[i].kind==1&&drawList[i].hasBox())
                {
                    int[]r=new int[4];
                    r[0]=drawList[i].worldX+drawList[i].attrs[5];
                    r[1]=drawList[i].worldY+drawList[i].attrs[6];
                    r[2]=r[0]+drawList[i].attrs[7];
                    r[3]=r[1]+drawList[i].attrs[8];
                    drawRectOverlay(r,255);
                }
                else
                {
                    drawRectOverlay(drawList[i].bounds,255);
                }
                // Player and linked entity also show their world position in whole pixels.
                if(drawList[i]==player||drawList[i]==player.linked)
                {
                    setDrawColor(-1);
                    x=toScreenX(drawList[i].bounds[0]);
                    y=toScreenY(drawList[i].bounds[1]);
                    fillBox(x,y,30,20);
                    setDrawColor(0);
                    drawText(Integer.toString(drawList[i].worldX>>8),x,y,20);
                    drawText(Integer.toString(drawList[i].worldY>>8),x,y+10,20);
                }
                drawList[i].refreshBox(1);
                drawRectOverlay(drawList[i].hitBox,0xff00);
                if(drawList[i].kind!=12)drawList[i].refreshBox(0);
                drawRectOverlay(drawList[i].collisionBox,0xff0000);
                if(drawList[i].kind==13)drawRectOverlay(drawList[i].hurtBox,0xff0000);
                MathUtil.graphics.setColor(0xff0000);
                MathUtil.graphics.drawRect(drawList[i].screenX,drawList[i].screenY,1,1);
                if(drawList[i].kind==21)
                {
                    // Subtraction binds tighter than >>, so width and height are (end - start) >>
                    // 8 in pixels.
                    MathUtil.graphics.drawRect(toScreenX(drawList[i].attrs[2]),toScreenY(drawList[i].attrs[3]),drawList[i].attrs[4]-drawList[i].attrs[2]>>8,drawList[i].attrs[5]-drawList[i].attrs[3]>>8);
                }
            }
        }
        updateTargetBar();
        if(building!=null)
        {
            if(building.isAwake())building.drawTimer();
        }
    }

    /**
     * Type 11 shows an action panel at the partner's stored point when the partner is type 2 or 3;
     * all other types update the panel for player.target.
     */
    private static void updateTargetBar()
    {
        if(player.type==11)
        {
            if(player.partner!=null&&(player.partner.type==2||player.partner.type==3))
            {
                // The panel is created on first use with lastAnim reset to -1; afterwards it is
                // only repositioned.
                if(actionPanel==null){actionPanel=new Sprite(sprites2[13],toScreenX(player.partner.attrs[5]),toScreenY(player.partner.attrs[6]));actionPanel.setAnim(9,1);lastAnim=-1;}
                else{actionPanel.setAnim(9,1);actionPanel.setPosition(toScreenX(player.partner.attrs[5]),toScreenY(player.partner.attrs[6]));}
                actionPanel.setLayer(MathUtil.drawLayer);
                actionPanel.tick();
            }
        }
        else updateTargetPanel(player.target);
    }
}
