/*
 * Runs one side-scrolling level from entry to exit. initLevel loads the chapter's map, puts the
 * player at the saved checkpoint door, writes save and prefs to storage, spawns any unbeaten boss
 * and picks the music. After that, update advances the boss, projectiles, enemies, pickups, player
 * and camera each tick, and paint draws the map, actors, HUD bars and captions. While an overlay
 * such as a menu or cutscene is set, paint, update, keys and waitUntilReady go to it instead.
 * Leaving a level goes through startLevelChange, which starts a fade; update then writes the
 * pending level and checkpoint into the save and asks the host for the "level" screen. SoundPlayer
 * timer 1 is the shared clock for captions, the death delay and camera easing.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * Top-level state machine for side-scrolling gameplay
 */
public final class SideScrollingState implements Navigator, Drawable, Tickable {

  /**
   * Host that owns the save data, prefs, current music track and screen switching. The constructor
   * sets it, and setHost can replace it; every save and screen change in this class goes through
   * it.
   */
  public GameHost gameHost;
  
  public LevelMap level;
  /**
   * Camera centre in map pixels. update eases or snaps it toward cameraTarget each tick and then
   * passes it to level.centerOn.
   */
  int[] cameraPos = new int[2];
  /**
   * Centre of the player's bounds, recomputed at the end of every gameplay tick.
   */
  int[] cameraTarget = new int[2];
  /**
   * Selects the compact HUD layout in paint. When it is set, the image-87 backdrop is skipped and
   * the HP, MP, status and gold text move to fixed rows near the top.
   */
  protected boolean lowMemory;
  /**
   * Screen fade. initLevel starts it as the level-entry fade, and startLevelChange begins it again
   * as the exit fade. update does no gameplay and handleKey ignores player input until isDone
   * reports true.
   */
  protected ScreenFade fade;
  /**
   * Set by startLevelChange. Once the fade finishes, update applies pendingLevelIndex and
   * pendingCheckpoint and switches screens. paint blacks out the viewport while it is set.
   */
  protected boolean exitPending;

  protected EffectPool effects;

  protected PlayerCharacter player;
  /**
   * Zero-based chapter number stored by initLevel. startLevelChange resolves the chapter codes
   * 9999 and 9998 relative to it, and gotoScreen uses it to choose music behaviour.
   */
  protected int levelIndex;

  /**
   * Timer-1 time at which caption layer 1 (bottom right) was shown, or -1 when hidden. update
   * hides it 3000 ms later.
   */
  protected long messageTimer;
  protected String message1;
  protected int message1Param;
  /**
   * Timer-1 time for caption layer 0 (top), or -1 when hidden. This caption lasts 5000 ms, longer
   * than the other two.
   */
  protected long message2Timer;
  protected String message2;
  protected int message2Param;
  /**
   * Timer-1 time for caption layer 2 (bottom left), or -1 when hidden. It lasts 3000 ms and
   * competes with layer 1 for width in showMessage.
   */
  protected long message3Timer;
  protected String message3;
  protected int message3Param;
  /**
   * Door kind at which the player should arrive in the next level. update copies it into
   * saveData.checkpoint, and initLevel matches it against door kinds.
   */
  protected int pendingCheckpoint;
  /**
   * Chapter to load next, already resolved from the 9999 and 9998 codes. It stays -1 until
   * startLevelChange sets it.
   */
  protected int pendingLevelIndex;
  /**
   * -1 outside a boss fight and 1 once the player has entered the boss arena. While it is 1, door
   * transitions are blocked and the layer-1 caption is not drawn.
   */
  protected int bossFightMode;

  /**
   * When true, handleKey skips every player action, including the pause key. initLevel resets it
   * to false.
   */
  protected boolean inputLocked;
  /**
   * Set by the up keys (0 and 9) in handleKey and cleared at the end of every gameplay tick. A
   * triggerable door only takes the player if this flag is set during the tick in which they
   * overlap it.
   */
  protected boolean upPressed;

  /**
   * Timer-1 time at which the player died, or 0 while alive. update starts the death scene once
   * more than 3000 ms have passed since this time.
   */
  protected long deathTimer;
  /**
   * True only while the constructor loads the level, so waitUntilReady callers block during
   * loading and return at once afterwards.
   */
  protected boolean running=true;
  
  /**
   * Same object as gameHost.saveData, cached by initLevel. Changes made through either reference
   * reach the same save.
   */
  protected SaveData save;

  /**
   * True only while startCutscene builds a scene. During that time handleKey skips the overlay and
   * runs the level's own key handling.
   */
  protected boolean paused =false;

  // Drop table per level: pairs of pickup kind and chance in percent, -1 marks an empty pair
  byte[][] dropTable = {
      {37,75, 38,10, 1,10, 26,5, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1,},
      {37,50, 38,15, 3,10, 23,25, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,40, 38,10, 26,25, 23,15, 3,10, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {27,100, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {38,50, 38,24, 0,15, 7,5, 10,5, 35,1, -1,-1, -1,-1, -1,-1, -1,-1},
      {38,20, 37,50, 4,10, 5,10, 11,5, 8,5, -1,-1, -1,-1, -1,-1, -1,-1},
      {38,20, 37,64, 6,10, 10,5, 36,1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {3,100, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {1,100, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,65, 38,10, 31,10, 7,5, 24,10, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,60, 38,25, 31,10, 8,5, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,45, 38,10, 31,15, 23,15, 24,15, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {22,100, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {30,100, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,65, 38,10, 12,10, 16,5, 25,10, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,60, 38,25, 12,10, 15,5, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,40, 38,10, 28,15, 12,15, 12,15, 16,5, -1,-1, -1,-1, -1,-1, -1,-1},
      {14,100, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,50, 38,10, 1,10, 17,5, 13,10, 29,15, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,30, 38,10, 25,10, 12,20, 19,20, 20,10, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,50, 38,30, 22,10, 18,10, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {18,100, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {29,100, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,40, 38,30, 14,30, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,57, 38,30, 8,13 , -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {37,70, 38,30 , -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {22,50, 37,30, 38,20, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1},
      {33,100, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1, -1,-1}
      };
  
  /**
   * When non-null, this receives paint, update and key events in place of the level. Cutscenes,
   * pause menus, stats, help, options and inventory screens all live here.
   */
  private Drawable overlay = null;
  /**
   * Null when the level has no exit point or when this boss kind was already killed in the save.
   * Several branches of update and paint only run while it is set.
   */
  public Enemy boss;
  // Reference to current overlay, when it's a cutscene
  private Cutscene cutscene = null;
  
  /**
   * The host is cast to GameHost, so any other Navigator implementation fails here with a
   * ClassCastException.
   */
  public final void setHost(Navigator host) {
      gameHost = (GameHost)host;
  }
  
  // Load specified level 
  private void initLevel(int chapter, int player_entry) { 
    // Number coming in is 1 too high
    chapter -= 1;
    
    // Clear all pending transition and boss-fight state, so a reused instance cannot act on values
    // left over from the previous level.
    pendingCheckpoint = -1;
    pendingLevelIndex = -1;
    bossFightMode = -1;
    deathTimer=0;
    boss = null;
    
    exitPending=false;

    // Timer 1 must exist before anything reads it. Where it reports -1 a timer is added; otherwise
    // it is resumed and reset, so caption, death and camera timings count from level entry.
    if(SoundPlayer.getTimerElapsed(1)==0) {
        SoundPlayer.addTimer();
    }
    // Each chapter uses three consecutive resource ids starting at 93. For example, zero-based
    // chapter 2 gives offset 6, so the map loads from ids 99, 100 and 101.
    int offset = chapter*3;
        
    if(SoundPlayer.getTimerElapsed(1)==-1) {
        SoundPlayer.addTimer();
    } else {
        SoundPlayer.resumeTimer(1);
        SoundPlayer.resetTimer(1);
    }
    // The player is created before the map because LevelMap and later checks need it. The host
    // keeps the same instance in gameHost.player.
    player = new PlayerCharacter(36,35,this);
    gameHost.player = player;
    
    // The first of the chapter's three images gives the map height that is passed to LevelMap.
    int height = SoundPlayer.getImage(93+offset).getHeight();

    level = new LevelMap(SoundPlayer.getScreenBounds(),height,this);
    level.loadLevel(93+offset,94+offset,95+offset);
    
    // Check for Checkpoint
    if(gameHost.saveData.checkpoint != -1) { 
        // Spawn at the first door whose kind equals the saved checkpoint. If no door matches, the
        // player keeps the position set by the constructor.
        Enumeration enumeration;
        for(enumeration = level.doors.elements(); enumeration.hasMoreElements();) {
            Monster item = (Monster)enumeration.nextElement();
            if(item.getKind()==gameHost.saveData.checkpoint) {
              player.setPosition(item.bounds.x, item.bounds.y);
              // Both cameraPos and cameraTarget are set to the player's centre and the map is
              // centred at once, so the first frame does not ease in from the origin.
              cameraPos[0] = player.bounds.x + player.bounds.width/2;
              cameraPos[1] = player.bounds.y + player.bounds.height/2;
              cameraTarget[0] = cameraPos[0];
              cameraTarget[1] = cameraPos[1];
              level.centerOn(cameraPos[0],cameraPos[1]);
              break;
            }
        }
        
    }
    // Record level index
    levelIndex = chapter;
    
    // Clear state variables
    inputLocked=false;
    upPressed=false;

    messageTimer=-1;
    message1="";
    message1Param=0;
    message2Timer=-1;
    message2="";
    message2Param=0;

    message3Timer=-1;
    message3="";
    message3Param=0;

    // Cache the save so later code can write through save while the host still sees the same
    // object.
    save=gameHost.saveData;
    
    // Save game
    boolean ok=false;
    // Slot 0 holds the save game. A thrown exception only prints a message, and ok remains false,
    // which triggers a second message below.
    try { 
      ok=Storage.write(0,save.toBytes());
    } catch(Exception error) {
      System.out.println("Error serializing saved game in gs_SideScrolling.initLevel: "+error);
    }
    
    // Save prefs
    Prefs prefs=gameHost.prefs;
    
    // Reaching a level for the first time raises progress from 0 to 1. Higher values are left
    // untouched.
    if(prefs.progress==0) {
      prefs.progress=1;
    }
    
    // Slot 1 holds the prefs. This write is attempted even when the save-game write failed.
    try { 
      Storage.write(1,prefs.toBytes());
    } catch(Exception error) {
      System.out.println("Error serializing saved prefs in gs_SideScrolling.initLevel: "+error);
    }
    
    if(!ok) {
      System.out.println("Error: SavedGame was not written to RMS");
    }
    
    // Spawn boss
    if(level.exitPoint!=null) {
      // The boss takes its kind and its arena bounds from the map's exit point. It also receives
      // the player and this state so it can act on them.
      boss=new Enemy(level.exitPoint.getKind(), player, level, this, level.exitPoint.bounds);
      int i=boss.getKind();
      
      // An already-killed boss removes the exit point as well as the boss. Because of that, update
      // never runs the arena check and paint never draws it.
      if(save.bossKilled[i]) {
        level.exitPoint = null;
        boss = null;
      } else {
        String name="";
        // Pick the boss's name for the arena caption: three kinds take localised words, two take
        // fixed text, and any other kind shows an empty caption.
        switch(boss.getKind()) {            
          case 0: {
            Strings strings = Strings.getInstance();
            name=strings.getWord(41);
            break;
          }
          case 1: {
            Strings strings = Strings.getInstance();
            name=strings.getWord(42);
            break;
          }
          case 2: {
            Strings strings = Strings.getInstance();
            name=strings.getWord(40);
            break;
          }
          case 3: {
            name="KRAUSE";
            break;
          }
          case 4: {
            name="MEDUSA";
            break;
          }
          default:
            break;
        }
        
        // Shown on caption layer 0 (top) in red for 5000 ms when the level starts.
        showMessage(name,0xC80000,0);
        
      }
    
    }
    
    // With the bonus flag set, weapons 1 to 9 and sub-weapons 1 to 8 are unlocked and all 21 item
    // counts are set to 999. 999 is the value at which collectPickup stops incrementing a count.
    if(save.bonusEnabled) {
        for(int i=1;i<10;i++) {
          save.weaponUnlocked[i] = true;
        }
        for(int i=0;i<21;i++) {
          save.savedItemCounts[i] = 999;
        }

        for (int e = 1; e < 9; e++)
      {
        save.subWeaponUnlocked[e] = true;
      }
    }
      // The player's item counts are loaded from the save. cleanup copies them back, so counts
      // survive a level change.
      for(int i=0;i<21;i++) {
        player.itemCounts[i] = save.savedItemCounts[i];
      }
    // Determine character class
    player.loadCharacter(save.characterIndex);
    // savedWeaponType starts as the saved character index. cleanup stores it back when the current
    // weapon type is above 2.
    player.savedWeaponType = save.characterIndex;
    player.selectedSlot = save.selectedSlot;
    player.itemSlot = save.itemSlot;
    player.selectedItem = save.selectedItem;
    player.facingRight = save.facingRight;

    effects = new EffectPool();
        
    // Play associated music
    if(SoundPlayer.getPlayMode() !=0) {
      // Music tables are indexed by the zero-based chapter, and musicSet chooses which table is
      // used. An entry of -1 leaves the current music alone. A track equal to the one already
      // playing is not restarted; for example, chapters 1 to 3 all map to 168 in the first set, so
      // walking between them keeps the music going.
      int i=gameHost.musicTrack;
      if(prefs.musicSet == 0) {
      // 25 entries, so this lookup covers zero-based chapters 0 to 24.
      int[] music =
      {-1/*0*/,168,168,168/*1-3*/,168/*4*/,171/*5*/,182/*6*/,182/*7*/,171/*8*/,
      173/*9*/,173/*10*/,171/*11*/,179/*12*/,179/*13*/,179/*14*/,179/*15*/,179/*16*/,
      181/*17*/,170/*18*/,170/*19*/,-1/*20*/,172/*21*/,172/*22*/,172/*23*/,172/*24*/};
      
      if(music[chapter]!=i&&music[chapter]!=-1) {
        SoundPlayer.playSound(music[chapter],-1,false);
        gameHost.musicTrack=music[chapter];
      }
     } else {
      // Same layout as the first table, with the same -1 entries, for the other music set.
      int[] music =
      {-1/*0*/,190,190,190/*1-3*/,190/*4*/,187/*5*/,191/*6*/,191/*7*/,187/*8*/,
      193/*9*/,193/*10*/,187/*11*/,194/*12*/,194/*13*/,194/*14*/,194/*15*/,194/*16*/,
      187/*17*/,195/*18*/,195/*19*/,-1/*20*/,192/*21*/,192/*22*/,192/*23*/,192/*24*/};
      
      if(music[chapter]!=i&&music[chapter]!=-1) {
        SoundPlayer.playSound(music[chapter],-1,false);
        gameHost.musicTrack=music[chapter];
      }
     }
            
    }
    
    // Disable heavy background when low on memory
    lowMemory=false;
    long totalMemory = Runtime.getRuntime().totalMemory();
    if(totalMemory < 600000) {
      lowMemory=true;
    }
    lowMemory=true;
    
    // Add level entry blocker
    gameHost.transitioning=true;
    
    // Determine whether the player is grounded
    Rect feet = new Rect(player.bounds);
    // Probe 8 px below the player's bounds. If the map reports that spot blocked for flag 24, the
    // player starts the level grounded instead of falling.
    feet.y += 8;
    if(this.level.isBlocked(feet,(byte)24)) {
      player.onGround=true;
    }
    
    // A player within three tiles of either map edge is turned to face into the level. For
    // example, with 16 px tiles and a map 40 tiles wide, x < 48 faces right and x > 592 faces
    // left.
    if(player.bounds.x < this.level.getTileSize()*3) {
      player.facingRight=true;
    }
    if(player.bounds.x > this.level.getTileSize()*(this.level.getMapWidth()-3)) {
      player.facingRight=false;
    }
    
    // On save level 20 with boss kind 0 already killed, the door at index 1 is removed. Four tiles
    // are also rewritten: columns 0 and 1 of rows 25 and 26, using index x + y * mapWidth.
    if(save.currentLevel==20) {
      if(save.bossKilled[0]) {
        this.level.doors.removeElementAt(1);
        
        this.level.tiles[1+25*this.level.getMapWidth()].flags=2;
        this.level.tiles[1+25*this.level.getMapWidth()].frame=20;
        this.level.tiles[0+25*this.level.getMapWidth()].frame=19;
        this.level.tiles[1+26*this.level.getMapWidth()].flags=2;
        this.level.tiles[1+26*this.level.getMapWidth()].frame=20;
        this.level.tiles[0+26*this.level.getMapWidth()].frame=19;        
      }
      
    }
    
    // Entry fade of 1500 ms over the map viewport. Gameplay in update and player input in
    // handleKey wait until it reports done.
    fade = new ScreenFade();
    fade.start(level.getViewport()
    ,1500, 0, 0);
  }

  // Constructor
  public SideScrollingState(GameHost host, int chapter, int scene) {
    // running stays true for the whole load, so waitUntilReady spins until initLevel has finished.
    // The hint bar stays empty during that time.
    running = true;
    if(gameHost==null) gameHost = host;
    
    SoundPlayer.showHint(null);
    initLevel(chapter, scene);
    
    // Loading is complete: release any waiters and show the level's normal hint text.
    running = false;
    Strings strings = Strings.getInstance();
    SoundPlayer.showHint(strings.getWord(95));
  }
  
  /**
   * An overlay replaces the whole level drawing. Otherwise actors are drawn in this order: items,
   * pickups, movers, boss, projectiles, player, then effects. Later layers cover earlier ones, and
   * only actors that intersect the screen rectangle are drawn.
   */
  public final void paint(Graphics graphics) {
    if(overlay!= null) overlay.paint(graphics);
    else {
      // The map and actors are clipped to the viewport. The HUD is drawn after restoreClip, so it
      // may use the whole screen.
      level.clipToViewport(graphics);
      level.drawMap(graphics);
      Enumeration enumeration;
    
      // Breakable items are drawn before pickups, so a pickup dropped on a breakable's spot
      // appears on top.
      for(enumeration = level.items.elements(); enumeration.hasMoreElements();)
      { 
      Monster e = (Monster)enumeration.nextElement();
        if (LevelMap.intersects(e.bounds,level.getScreenOffset())) {
          level.drawActor(graphics,e,true);
        }
      }
    
      for(enumeration = level.pickups.elements(); enumeration.hasMoreElements();)
      { 
      Monster e = (Monster)enumeration.nextElement();
        if (LevelMap.intersects(e.bounds,level.getScreenOffset())) {
          level.drawActor(graphics,e,true);
        }
      }
    
      // Moving enemies are culled the same way, while the boss and the player are drawn without an
      // on-screen test.
      for(enumeration = level.movers.elements(); enumeration.hasMoreElements();)
      {
      GameEnemy gameenemy = (GameEnemy)enumeration.nextElement();
        if (LevelMap.intersects(gameenemy.bounds,level.getScreenOffset()))  {
        level.drawActor(graphics,gameenemy,true);
        }
      }  

      if(boss != null) {
        // Paint the boss
        boss.render(graphics);
      }

      // The triggers list holds projectiles from both the player and enemies, drawn above all
      // enemies but below the player.
      for(enumeration = level.triggers.elements(); enumeration.hasMoreElements();)
      {
      Projectile projectile = (Projectile)enumeration.nextElement();
        if (LevelMap.intersects(projectile.bounds,level.getScreenOffset())) {
          level.drawActor(graphics,projectile,true);
        }
      }

      level.drawActor(graphics,player,true);
    
      // Render scene effects
      effects.render(graphics, level.drawOffsetX, level.drawOffsetY);
    
      // The clip must be restored before the HUD; otherwise the bars and text would be cut to the
      // viewport.
      level.restoreClip(graphics);
    
      // With the side margin setting the whole HUD shifts 20 px right.
      int padX = 0;
      if(GameSettings.sideMargin) {
      padX = 20;
      }
    
      int y = 0;
      if (!lowMemory) {
         SoundPlayer.getImage(87).drawFrame(graphics, padX, y , 0,Graphics.LEFT | Graphics.TOP);
      }
    
    // Both bars are 63 px wide at 100 percent.
    int hpbarwidth = 63;

      int c;
    
    // HP as a whole percentage, clamped below at 0. For example, 30 of 120 HP gives 25, which
    // becomes 25*63/100 = 15 px of red and 63 - 15 = 48 px of grey.
    c = player.getHp()*100/player.getMaxHp();
    
    if(c<0) c=0;
      
      // MP percentage, used the same way as c for the green bar.
      int b = player.getMp()*100/player.getMaxMp();
    
      String string = String.valueOf(player.getHp());
    
      // The HP number sits centred in the HUD image's corner, or right-aligned at x 30 when
      // lowMemory is set.
      if(!lowMemory) {
      SoundPlayer.getFont(1).drawString(graphics,string,12+padX, 12+y,Graphics.HCENTER | Graphics.VCENTER);
      } else {
        SoundPlayer.getFont(1).drawString(graphics,string,30+padX, 2+y,Graphics.RIGHT | Graphics.TOP);
      }
    
      // The HP bar row is y 7 in the normal layout and y 2 in the compact layout.
      int lineY=7;
      if(lowMemory) lineY=2;
      graphics.setColor(0xE0,0x00,0x00);
      // Each bar is a 3 px filled strip with a 1 px highlight on its middle row. A 1 px grey line
      // on that row fills the rest of the 63 px.
      graphics.fillRect(padX+30,y+lineY-1,c*hpbarwidth/100,3);
      graphics.setColor(0xF8,0x78,0xE0);
      graphics.fillRect(padX+30,y+lineY,c*hpbarwidth/100,1);
      graphics.setColor(0xA0,0xA0,0xA0);
      graphics.fillRect(padX+30+c*hpbarwidth/100,y+lineY,hpbarwidth-c*hpbarwidth/100,1);

      // The MP bar sits 5 px below the HP bar in the normal layout and 3 px below in the compact
      // one.
      int lineY2=12;
      if(lowMemory) lineY2=5;
      graphics.setColor(0x00,0xD0,0x08);
      graphics.fillRect(padX+30,y+lineY2-1,b*hpbarwidth/100,3);
      graphics.setColor(0xD0,0xF8,0x58);
      graphics.fillRect(padX+30,y+lineY2,b*hpbarwidth/100,1);
      graphics.setColor(0xA0,0xA0,0xA0);
      graphics.fillRect(padX+30+b*hpbarwidth/100,y+lineY2,hpbarwidth-b*hpbarwidth/100,1);
    
      graphics.setColor(0x00,0x00,0x00);
    
      // Draw status texts
      if(player.isBoosted()) {
      // Boosted status text: one word for a power boost and another for any other boost. It is
      // drawn one font line below the stunned text so both can show together.
      String[] powerup= new String[1];
        if (player.isPowerBoosted()) {
      Strings strings3;
      strings3=Strings.getInstance();powerup[0]=strings3.getWord(43);
        } else {
      Strings strings3;
      strings3=Strings.getInstance();powerup[0]=strings3.getWord(44);
        }
      if (!lowMemory) {
        SoundPlayer.getFont(1).drawString(graphics,
      powerup[0],padX,y+SoundPlayer.getImage(87).getHeight()+SoundPlayer.getFont(1).getHeight(),
      Graphics.LEFT | Graphics.TOP);
      } else {
        SoundPlayer.getFont(1).drawString(graphics,
      powerup[0],padX,12+SoundPlayer.getFont(1).getHeight(),
      Graphics.LEFT | Graphics.TOP);
      }
      }
    
      // Stunned text sits directly under the HUD image, or at y 12 in the compact layout.
      if(player.isStunned()) {
      if (!lowMemory) {
        SoundPlayer.getFont(1).drawString(graphics,
      Strings.getInstance().getWord(45),padX,y+SoundPlayer.getImage(87).getHeight(),Graphics.LEFT | Graphics.TOP);
      } else {
        SoundPlayer.getFont(1).drawString(graphics,
      Strings.getInstance().getWord(45),padX,12,Graphics.LEFT | Graphics.TOP);
      }
      }
       
      // The bottom-right caption, which shows enemy names, is hidden during a boss fight. The top
      // and bottom-left captions still show.
      if(messageTimer>0&&bossFightMode==-1) {
       drawCaption(graphics,message1,message1Param,1);
      }
    
      if(message2Timer>0) {
       drawCaption(graphics,message2,message2Param,0);
      }
    
      if(message3Timer>0) {
       drawCaption(graphics,message3,message3Param,2);
      }  
    
      // Screens wider than 176 px use font 0 for the gold display, and narrower ones use font 1.
      int font = 1;
      if(SoundPlayer.getScreenWidth() > 176) font = 0;
      
      // Show money normally or compactly
      if(SoundPlayer.getScreenWidth() > 140) {
      // On screens wider than 140 px, the label and the gold amount sit on two right-aligned
      // lines. Narrower screens use one line at padX + 24, and in the compact layout that line is
      // hidden while the stunned text uses the same row.
      SoundPlayer.getFont(font).drawString(graphics,Strings.getInstance().getWord(96),SoundPlayer.getScreenWidth(),y,Graphics.RIGHT | Graphics.TOP);
      SoundPlayer.getFont(font).drawString(graphics,""+save.stats.gold,SoundPlayer.getScreenWidth(),y+SoundPlayer.getFont(font).getHeight(),Graphics.RIGHT | Graphics.TOP);
      } else if(!lowMemory) {
                 SoundPlayer.getFont(font).drawString(graphics,Strings.getInstance().getWord(96) + " " + save.stats.gold,padX+24,19+y,Graphics.LEFT | Graphics.TOP);
      } else if(!player.isStunned()) {
                 SoundPlayer.getFont(font).drawString(graphics,Strings.getInstance().getWord(96) +" "+save.stats.gold,padX+24,12,Graphics.LEFT | Graphics.TOP);
      }
    
      // Draw fade
      fade.paint(graphics);
    
        // Once the exit fade has finished, the viewport is filled black, so the last frames before
        // the screen switch stay dark.
        if(exitPending && fade.isDone()) {
          graphics.setColor(0);
          graphics.fillRect(level.getViewport().x,level.getViewport().y,
          level.getViewport().width,level.getViewport().height);
        }
    }
  }
  
      /**
       * Gameplay tick, in this order: exit and death checks, caption expiry, player movement, goal
       * cutscene, boss, player attacks, projectiles, contact damage, doors, pickups, cleanup of
       * lists, player update, then camera. Many branches return early, which skips the rest of the
       * tick, including the camera and the upPressed reset.
       */
      public final void update() {
        if(overlay != null) overlay.update();
        else {
          // Nothing below runs while a fade is in progress, so actors freeze during entry and exit
          // fades.
          if(this.fade.isDone()) {
            if(exitPending) {
              // The final black frame is forced out synchronously before the screen changes.
              Display.needsRedraw = false;
              Display.canvas.repaint();
              Display.canvas.serviceRepaints();
              // The pending values are written into the host's save. The "level" screen request
              // relies on them to load the next chapter.
              gameHost.saveData.currentLevel=pendingLevelIndex;
              gameHost.saveData.checkpoint = pendingCheckpoint;
              
              // transitioning is set again so the arrival door does not fire again on the first
              // tick of the next level.
              gameHost.transitioning=true;
              gameHost.gotoScreen("level");
              return;
            }
            
            // deathTimer is 0 while alive. For example, a death at 12000 ms starts the death scene
            // on the first tick after 15000 ms.
            if (deathTimer > 0 && (SoundPlayer.getTimerElapsed(1) - deathTimer) > 3000) {
              playDeathScene();
              return;
            }

            // Hidden captions have a timer of -1, so the difference is always large and the test
            // just keeps them at -1.
            if ((SoundPlayer.getTimerElapsed(1) - messageTimer) > 3000) {
              messageTimer = -1;
            }
            
            if ((SoundPlayer.getTimerElapsed(1) - message2Timer) > 5000) {
              message2Timer = -1;
            }
            
            if ((SoundPlayer.getTimerElapsed(1) - message3Timer) > 3000) {
              message3Timer = -1;
            }
            
            boolean bossPresent = false;
            
            if(boss != null) bossPresent = true; 
            
            // The player moves with collision against the map. Whether a boss exists is passed
            // along to that movement.
            level.moveActorWithCollision(player,false,bossPresent);
            
            // Goal types below 12 start a cutscene the first time the player overlaps the goal,
            // with its area stretched 4 tiles upward. startCutscene marks the type as seen, so it
            // plays once per save.
            if(level.goal != null && level.goal.type < 12) {
              // A copy is made so the goal's own bounds are not changed. With 16 px tiles, y moves
              // up 64 and height grows by 64.
              Rect checkRect = new Rect(level.goal.bounds);
              checkRect.y -= 4 * level.getTileSize();
              checkRect.height += 4 * level.getTileSize();

              if(!save.cutsceneSeen[level.goal.type] && LevelMap.intersects(player.bounds,checkRect)) {
                startCutscene(level.goal.type,level.goal.bounds);
              }
            }
            
            if(boss != null && boss.isActive()) {
              boss.update();
              if(boss.isDefeated()) {
                
                // Defeat is only resolved once the screen has stopped shaking. Until then each
                // tick re-enters this branch and does nothing.
                if(!level.isShaking()) {
                  // The kill is recorded and saved once, even though later ticks come back here.
                  if(!(save.bossKilled[boss.getKind()])) {
                    save.bossKilled[boss.getKind()] = true;
                    // Save
                    try {
                      Storage.write(0,save.toBytes());
                    } catch(Exception error) {
                      System.out.println("Couldn't store savegame: "+error);
                    }
                  }
                
                  switch(boss.getKind()) {
                    // On the first defeat of boss kind 0, progress is raised, prefs are saved and
                    // the game is saved with currentLevel one lower, then cutscene 7 plays.
                    // Progress is raised unless it is already 2 and saveMode is not 1. When
                    // cutscene 7 has already been seen, the host switches to the epilogue screen.
                    case 0: {
                      if(!save.cutsceneSeen[7]) {
                        Prefs prefs=gameHost.prefs;
                        if(prefs.progress != 2 || save.saveMode == 1) {
                          prefs.progress++;
                        }

                        // Save prefs
                        try { 
                          Storage.write(1,prefs.toBytes());
                        } catch(Exception error) {
                          System.out.println("Error saving prefs after beating dracula: "+error);
                        }
                      
                        // Save game
                        SaveData saveGame = gameHost.saveData;
                        saveGame.currentLevel--;

                        try { 
                          Storage.write(0,saveGame.toBytes());
                        } catch(Exception error) {
                          System.out.println("Error saving game after beating dracula: "+error);
                        }
                        
                        // The cutscene is placed at the exit point. The boss is then killed, and
                        // this tick returns.
                        startCutscene(7,new Rect(level.exitPoint.bounds));
                        boss.kill();
                        return;
                      }
                      gameHost.gotoScreen("gs_Epilogue");
                      return;
                    }                
                    // Bosses 1 to 4 follow the same pattern: first their victory cutscene, centred
                    // on the screen and a few tiles above the map bottom, then a level change once
                    // that cutscene is marked seen. For example, with a map 30 tiles high and 16
                    // px tiles, y = (30-7)*16 = 368.
                    case 1: {
                      if(!save.cutsceneSeen[8]) {
                        Rect seriesRect = new Rect();
                        seriesRect.x = level.getScreenOffset().x+level.getScreenOffset().width/2;
                        seriesRect.y = (level.getMapHeight()-7)*level.getTileSize();
                        
                        startCutscene(8,seriesRect);
                        boss.kill();
                        return;
                      }
                      startLevelChange(22,1);
                      return;
                    } 
                    case 2: {
                      if(!save.cutsceneSeen[9]) {
                        Rect seriesRect = new Rect();
                        seriesRect.x = level.getScreenOffset().x+level.getScreenOffset().width/2;
                        seriesRect.y = (level.getMapHeight()-6)*level.getTileSize();
                        
                        startCutscene(9,seriesRect);
                        boss.kill();
                        return;
                      }
                      // Boss kind 2 has a second cutscene, placed at the map's horizontal centre,
                      // before the level change.
                      if(!save.cutsceneSeen[2]) {
                        Rect seriesRect = new Rect();
                        seriesRect.x = level.getMapWidth()/2*level.getTileSize();
                        seriesRect.y = (level.getMapHeight()-6)*level.getTileSize();
                        
                        startCutscene(2,seriesRect);
                        return;
                      }
                      startLevelChange(23,2);
                      return;
                    } 
                    case 3: {
                      if(!save.cutsceneSeen[10]) {
                        Rect seriesRect = new Rect();
                        seriesRect.x = level.getScreenOffset().x+level.getScreenOffset().width/2;
                        seriesRect.y = (level.getMapHeight()-8)*level.getTileSize();
                        
                        startCutscene(10,seriesRect);
                        boss.kill();
                        return;
                      }
                      if(!save.cutsceneSeen[5]) {
                        Rect seriesRect = new Rect(level.exitPoint.bounds);
                        seriesRect.y += level.getTileSize()*4;
                        startCutscene(5,seriesRect);
                        return;
                      }
                      // 9999 makes startLevelChange move to levelIndex + 2.
                      startLevelChange(9999, 1);
                      return;
                    } 
                    case 4: {
                      if(!save.cutsceneSeen[11]) {
                        Rect seriesRect = new Rect();
                        seriesRect.x = level.getScreenOffset().x+level.getScreenOffset().width/2;
                        seriesRect.y = (level.getMapHeight()-5)*level.getTileSize();
                        
                        startCutscene(11,seriesRect);
                        boss.kill();
                        return;
                      }
                      startLevelChange(24,2);
                      return;
                    } 
                    default: {
                      return;
                    }
                      
                  } // End switch
                }
                
              } // End isDefeated 
              
              else {

                // While the boss is active and undefeated, its contact can kill the player. The
                // death time is then recorded, and the rest of the tick is skipped.
                if(!player.isDead()) {
                  // Check for collision with boss
                  boss.onPlayerTouch(player);
                  
                  if (player.isDead()) {
                    deathTimer = SoundPlayer.getTimerElapsed(1);
                    return;
                  }
                }
              }
              
            } 
            
            else if (boss!=null&&!player.isDead()) {
              // When the player's body enters the arena, the boss is activated and boss-fight mode
              // starts. Kinds 0 and 3 then play an intro cutscene first; other kinds go straight
              // on to the boss update.
              if(LevelMap.intersects(player.getBodyBox(),level.exitPoint.bounds)) {
                bossFightMode = 1;
                
                boss.activate();
                switch(level.exitPoint.getKind()) {
                  case 0: {
                    startCutscene(6,level.exitPoint.bounds);
                    return;
                  }
                  case 3: {
                    Rect seriesRect = new Rect(level.exitPoint.bounds);
                    seriesRect.y += level.getTileSize()*4;
                    startCutscene(4,seriesRect);
                    return;
                  }
                  default:
                    break;
                }
              }
              // The boss is updated every tick even before it is activated, as long as the player
              // is alive.
              boss.update();
            }
            
            // Falling below the map bottom is lethal. 999999 damage goes through the normal damage
            // path, and the death time is recorded.
            if(!player.isDead() && player.bounds.y > level.getMapHeight()*level.getTileSize()) {
              // Player is out of bounds
              player.takeDamage(999999);
              deathTimer = SoundPlayer.getTimerElapsed(1);
            } else if(player.isDead()&&deathTimer==0) {
              deathTimer = SoundPlayer.getTimerElapsed(1);
            }
            
            // The attack box has zero width when the player is not attacking, which skips the
            // whole melee pass.
            Rect hitRect = new Rect(player.getAttackBox());
            
            if(hitRect.width > 0 && !player.isDead()) {
              if(boss != null && boss.isActive() && 
                  (LevelMap.intersects(hitRect,boss.getBounds()) || LevelMap.intersects(hitRect,boss.getSecondBounds()))) {
                // true marks a melee hit; the projectile pass below passes false for the same
                // call.
                boss.applyHit(player.getAttack(),true);
              }
    
              // Each breakable hit by the attack drops a pickup from the dropTable row given by
              // its behavior, adds 1 gold and is removed. After a removal i is stepped back, so
              // the element that shifts into slot i is still checked.
              for(int i = 0; i < level.items.size(); i++) {
                
                Monster w = (Monster)level.items.elementAt(i);
                if(LevelMap.intersects(hitRect,w.bounds)) {
                  
                  // Clear special tiles if it was a switch
                  if(w.getKind()==2) {
                    // Kind 2 breakables also clear the map's special tiles.
                    level.clearSpecialTiles();
                  }
                  
                  // Drop a pickup where the breakable was
                  Monster s;
                 
                  // The pickup kind comes from chooseSpawnType. A -1 kind produces a pickup that
                  // collectPickup ignores when touched.
                  s = new Monster(2, this.chooseSpawnType(w.behavior), 40);
                 
                  s.bounds.x = w.bounds.x;
                    
                  s.bounds.y = w.bounds.y;
                  
                  level.pickups.addElement(s);
                  
                  level.items.removeElementAt(i);
                  
                  gameHost.saveData.stats.gold+=1;
                  
                  if(level.items.isEmpty()) {
                    break;
                  } else {
                    i--;
                  }
                }
              }
    
              Enumeration hitEnum;
              for(hitEnum = level.movers.elements(); hitEnum.hasMoreElements();)
              { 
                GameEnemy m = (GameEnemy)hitEnum.nextElement();
                if (LevelMap.intersects(hitRect,m.bounds) && !m.isDead()) {
                   m.takeDamage(player.getAttack());
                   
                   // Weapon type 5 adds a projectile (image 60) centred on each enemy it hits.
                   if(player.getWeaponType() == 5) {
                     int xPos = m.bounds.x+m.bounds.width/2 - SoundPlayer.getImage(60).getFrameWidth()/2;
                     int yPos = m.bounds.y+m.bounds.height/2 - SoundPlayer.getImage(60).getHeight()/2;
                     Projectile v = new Projectile(xPos,yPos,20,true,0,0,true,true,player.facingRight,1000,false,0,60,0,false,30,this,0,false);
                     this.addProjectile(v);
                   }
                   // The hit enemy's name shows on the bottom-right caption in purple.
                   showMessage(m.getName(),0x900088,1);
                }
              }
              
              // Melee destroys enemy projectiles that report themselves breakable. The player's
              // own projectiles are left alone.
              for(hitEnum = level.triggers.elements(); hitEnum.hasMoreElements();) {
                 Projectile l = (Projectile)hitEnum.nextElement();
                 if(!l.fromPlayer && l.isBreakable() && LevelMap.intersects(hitRect,l.bounds)) l.kill();
              }
               
            } 
    
            // Projectile pass: player projectiles damage the boss, breakables and enemies, while
            // enemy projectiles hit the player or are reflected.
            for(Enumeration tri = level.triggers.elements();tri.hasMoreElements();) {
              Projectile p = (Projectile)tri.nextElement();
              Rect pHitRect = new Rect(p.getPosition());
              
              if(pHitRect.width > 0 && p.fromPlayer) {
                if(boss != null && boss.isActive() && 
                  (LevelMap.intersects(pHitRect,boss.getBounds()) || LevelMap.intersects(pHitRect,boss.getSecondBounds()))) {
                  int dmg = p.getDamage();
                  // Boss kind 4 takes 13 times the damage from projectiles using image 27. For
                  // example, a 3-damage shot deals 39.
                  if(boss.getKind()==4&&p.animSet.getImageId()==27) dmg *= 13;

                  boss.applyHit(dmg,false);
                  // Only moving projectiles are removed when they hit the boss; stationary ones
                  // stay and can hit again on later ticks.
                  if(p.velocityX != 0) p.kill();
                }
    
                // Projectile hits on breakables drop pickups and remove the breakable, with the
                // same index step-back as the melee pass.
                for(int i = 0; i < level.items.size(); i++) {
                  Monster w2 = (Monster)level.items.elementAt(i);
                  if(LevelMap.intersects(pHitRect,w2.bounds)) {
                    
                    // Clear special tiles if it was a switch
                    if(w2.getKind()==2) {
                      level.clearSpecialTiles();
                    }
    
                    // Drop a pickup where the breakable was
                    Monster s;
                   
                    s = new Monster(2, this.chooseSpawnType(w2.behavior), 40);
                   
                    s.bounds.x = w2.bounds.x;
                      
                    s.bounds.y = w2.bounds.y;
                    
                    level.pickups.addElement(s);
    
                    level.items.removeElementAt(i);
                    
                    if(level.items.isEmpty()) {
                      break;
                    } else {
                      i--;
                    }
                    
                    gameHost.saveData.stats.gold+=1;
                  }
                }
                
                Enumeration sEnum;
                for(sEnum = level.movers.elements(); sEnum.hasMoreElements();)
                { 
                  GameEnemy m = (GameEnemy)sEnum.nextElement();
                
                  // Harmless projectiles pass through enemies without dealing damage.
                  if (LevelMap.intersects(pHitRect,m.bounds) && !m.isDead() && !p.isHarmless()) {
                            
                    m.takeDamage(p.getDamage());
                    
                     showMessage(m.getName(),0x900088,1);
                  }
                }
                
              } else if(pHitRect.width > 0 && !p.fromPlayer && !p.isHarmless()) {
                // Enemy projectile touching the player's body box.
                if(LevelMap.intersects(player.getBodyBox(),p.getPosition())) {
                
                  // While sparking and facing into the projectile, the player reflects it instead
                  // of taking damage. For example, a shot with velocityX > 0 travels right and is
                  // reflected if the player faces left. The projectile becomes the player's,
                  // reverses, and gets a fresh lifetime.
                  if((p.velocityX>0&&!player.facingRight&&player.isSparking()) ||
                      (p.velocityX<0&&player.facingRight&&player.isSparking())) {
                    // Reflect the projectile
                    p.fromPlayer = true;
                    p.velocityX *= -1;
                    p.facingRight = !p.facingRight;    
                    p.resetLifetime();
                  } else if(!player.isDead()) {
                    // Player collides with the object
                    player.takeDamage(p.getDamage());
                    if (player.isDead()) {
                      deathTimer = SoundPlayer.getTimerElapsed(1);
                      return;
                    }
                    // A hit from an image-27 projectile starts the player's shield unless the
                    // barrier is already active.
                    if(p.animSet.getImageId()==27) {
                      if(!player.isBarrierActive()) player.startShield();
                    }
                  }
                
                }
              }         
            }
        
            // Rect that will check for enemy collisions in a smaller area than the entire actor
            Rect bodyRect = new Rect(player.getBodyBox());
            // Check melee collisions
            if(!player.isDead()) {
              // Body contact with a live enemy damages the player. Enemies that are done, dying or
              // dead are ignored, and a lethal hit records the death time and ends the tick.
              for(Enumeration enum_2 = level.movers.elements();enum_2.hasMoreElements();) {
                GameEnemy m = (GameEnemy)enum_2.nextElement();
                if(!m.isDone() && !m.isDying() && !m.isDead() && LevelMap.intersects(bodyRect,m.bounds)) {
                  
                  // Enemy collides with the player
                  player.takeDamage(m.getDamage());
                  if (player.isDead()) {
                    deathTimer = SoundPlayer.getTimerElapsed(1);
                    return;
                  }
                } 
              }
            }
            
            // Set to 1 when the player overlaps a door that can be used this tick. It decides
            // whether transitioning may be cleared below.
            int i=0;
            
            if(!player.isDead()) {
              Enumeration enumeration;
              for(enumeration = level.doors.elements(); enumeration.hasMoreElements();)
              { 
                Monster monster = (Monster)enumeration.nextElement();
                if (LevelMap.intersects(monster.bounds,player.bounds))
                {
                  // Plain doors act on contact, while triggerable doors also need up pressed this
                  // tick. The level only changes when not transitioning, not in a boss fight and
                  // when the door's behavior, used as the target chapter, is positive; arrivalDoor
                  // becomes the checkpoint.
                  if(!monster.isTriggerable() || (monster.isTriggerable() && upPressed==true)) {
                    i=1;
                    if(!(gameHost.transitioning) && monster.behavior>0 && bossFightMode==-1) {
                      startLevelChange(monster.behavior,monster.arrivalDoor);
                      return;
                    }
                  }
                }
              }
            }
            
            // transitioning is cleared only once the player has left every usable door and is not
            // stunned. This is what keeps the arrival door from sending the player straight back.
            if(i==0 && gameHost.transitioning && !player.isStunned()) {
              gameHost.transitioning=false;
            }
            // Check item collisions
            for(int index =0; index < level.pickups.size() && !player.isDead();index++)
             {
               // Touching a pickup collects it and removes it, with an index step-back; pickups
               // not touched fall until they settle.
               Monster pickup;
               pickup = (Monster)level.pickups.elementAt(index);
               if(LevelMap.intersects(player.bounds,pickup.bounds))
               {
                 
                 collectPickup(pickup.getKind());
                 
                 level.pickups.removeElementAt(index);
                   if(level.pickups.isEmpty()) break;
                   else index--;
               }
               else if(!pickup.settled) level.moveActor(pickup,false);
             }
            
            // Breakables get their own update every tick.
            Enumeration itemEnum;
            for(itemEnum = level.items.elements(); itemEnum.hasMoreElements();)
            {
              ((Monster)itemEnum.nextElement()).update();
            }  

            // Dead projectiles are removed, with an index step-back. Live ones are moved while
            // unsettled, with non-solid ones flagged through the second moveActor argument, and
            // then updated.
            for (int t = 0; t < level.triggers.size(); t++) {
              Projectile tri = (Projectile)level.triggers.elementAt(t);
              if (tri.isDead()) {
                level.triggers.removeElementAt(t);
                if (level.triggers.isEmpty()) break;
                else t--;
              }
              else {
                if(!tri.settled) level.moveActor(tri,!tri.isSolid());
                tri.update();
              }
            }
    
            // Finished enemies are removed. The rest are moved and updated only while on screen,
            // except that all of them run while a kind-4 boss exists.
            for(int t = 0; t < level.movers.size(); t++) {
                GameEnemy m = (GameEnemy)level.movers.elementAt(t);
                
                if(m.isDone()) {
                  level.movers.removeElementAt(t);
                  if(level.movers.isEmpty()) break;
                  else t--;
                }
                else if(boss != null && boss.getKind() == 4
                      || (LevelMap.intersects(m.bounds,level.getScreenOffset()))) {
                    level.moveActor(m,!m.isSolid());
                    m.update();
                }
            }
            
            // The player's own update runs after all collision handling for this tick.
            player.update();
            
            cameraTarget[0] = player.bounds.x + player.bounds.width/2;
            cameraTarget[1] = player.bounds.y + player.bounds.height/2;
            
            // During an action and for 500 ms after it, the camera eases a quarter of the
            // remaining distance per tick. For example, from 120 toward 200 it goes 140, 155, 167
            // and so on. Integer division stops it moving once it is within 3 px.
            if(player.inAction || SoundPlayer.getTimerElapsed(1) - player.lastActionTime<500) {
              if(cameraTarget[0] != cameraPos[0]) {
                cameraPos[0] += (cameraTarget[0]-cameraPos[0]) / 4;
              }
              if(cameraTarget[1] != cameraPos[1]) {
                cameraPos[1] += (cameraTarget[1]-cameraPos[1]) / 4;
              }
            } else if(player.isSliding()) {
              // While sliding, the camera aims at the top edge of the player's bounds instead of
              // the centre.
              cameraPos[0] = cameraTarget[0];
              cameraPos[1] = cameraTarget[1] - player.bounds.height/2;
            } else if(player.isAttacking()) {
              // While attacking, the camera is offset by the attack step, and any push offset is
              // cancelled.
              cameraPos[0] = cameraTarget[0] - player.attackStepOffset;
              cameraPos[1] = cameraTarget[1];
              player.pushOffset = 0;
            } else if(player.pushOffset != 0) {
              // A push offset shifts the camera and shrinks by an eighth of a tile per tick. For
              // example, with 16 px tiles an offset of 6 becomes 4, then 2, then 0.
              cameraPos[0] = cameraTarget[0] + player.pushOffset;
              cameraPos[1] = cameraTarget[1];
              
              // Move back
              if(player.pushOffset > 0) player.pushOffset -= level.getTileSize()/8;
              else if(player.pushOffset < 0) player.pushOffset += level.getTileSize()/8;
            } else {
              cameraPos[0] = cameraTarget[0];
              cameraPos[1] = cameraTarget[1];
            }
            
            level.centerOn(cameraPos[0],cameraPos[1]);
            
            level.updateShake();
            
            effects.update();
            // Up is cleared here, so a door press counts for one tick only.
            upPressed=false;
        } 
        
      }
    }
    
    /**
     * A menu overlay is forwarded the call, but a cutscene overlay is not. Otherwise both
     * direction keys are released and timer 1 is paused, then the call polls every 50 ms until
     * running is false; after construction that is already the case, so it returns at once.
     */
    public final void waitUntilReady() {
      if(overlay != null && cutscene == null) {
        overlay.waitUntilReady();
      }
    else {
      player.onKey(2,false);
      player.onKey(3,false);
      SoundPlayer.pauseTimer(1);
      
      while(running) {
      try { Thread.sleep(50); } catch(Exception error) { }
      }
      return;
    }
  }
    
    /**
     * A new pause menu replaces a cutscene overlay, but the cutscene field is kept, so endOverlay
     * can return to the cutscene when the menu closes.
     */
    public final void openMenu() {
      if(overlay == null || overlay == cutscene) {
        overlay = new PauseMenu(this,player.isDead());
      }

      if(overlay != null) overlay.openMenu();
    }
    
    /**
     * Key codes used here: 16 uses the selected item, 0 and 9 mean up, 2, 3, 11 and 13 are
     * directions, and 7 pauses. Player input only goes through while the player is alive, the fade
     * is done and input is not locked.
     */
    public final boolean handleKey(int key) {
      if(overlay != null && !paused) {
        return overlay.handleKey(key);
      }
      else {
      if(!inputLocked) {
        // If player is alive and the fade is done
        if(!player.isDead()&&this.isFadeDone()) {
          if (key==16&&!player.isBarrierActive()) {
            // Use consumable
            Projectile p = player.useSelectedItem();
            // Consumables that produce a projectile add it to the shared projectile list. They are
            // blocked while the barrier is active.
            if(p!=null) level.triggers.addElement(p);
          } else if(key==0||key==9) {
              upPressed=true;
                Enumeration doorEnum;
                for(doorEnum = level.doors.elements(); doorEnum.hasMoreElements();)
                {
                  Monster monster = (Monster)doorEnum.nextElement();
                  // Up while grounded on a triggerable door is consumed here and returns true. It
                  // never reaches the player's key handling, but upPressed stays set for the next
                  // tick.
                  if (monster.isTriggerable() && player.onGround==true && LevelMap.intersects(monster.bounds,player.bounds))
                  {
                    return true;
                  }
                }
          }
          // Turning on the ground releases the opposite direction key first, so the player never
          // holds both directions. The barrier blocks all movement keys.
          if(!player.isBarrierActive()) {
            if((player.facingRight ? 1 : -1)>0 && (player.onGround==true) &&
              (key==2||key==11)) {
                player.onKey(3, false);
            }
            else if((player.facingRight ? 1 : -1)<0 && (player.onGround==true) &&
              (key==3||key==13)) {
                player.onKey(2, false);
            }
            // Pass input to player character module
            player.onKey(key, true);

          }
        }
      }
      
      // Open the pause menu, or back out of the level
      if(key==7) {
        // Without an overlay, key 7 pauses timer 1 and opens the pause menu. With an overlay
        // present, which only reaches here during cutscene setup, it sends the host to the "level"
        // screen.
        if(overlay == null) {
          SoundPlayer.pauseTimer(1);
          overlay = new PauseMenu(this,player.isDead());
        }
        else {
        gameHost.gotoScreen("level");
        }
        
        return true;
      }
      }
      return false;
    }
    
    /**
     * Releases go to the overlay when one is set, otherwise to the player. Without an overlay this
     * always returns false.
     */
    public final boolean releaseKey(int key) {
      if(overlay != null) {
        return overlay.releaseKey(key);
      }
      else {
      player.onKey(key, false);
      }
      
      return false;
    }
    
    /**
     * Returns the index of the last projectile. A null bullet is not added, and the return is then
     * the current last index, or -1 if the list is empty.
     */
    public final int addProjectile(Projectile bullet) {
      if(bullet != null) {
        level.triggers.addElement(bullet);
      } 
      
      return (level.triggers.size()-1);
    }
    
    /**
     * Screen-space rectangle used throughout for culling.
     */
    public final Rect getViewport() {
      return level.getScreenOffset();
    }
    
    public final EffectPool getEffects() {
      return effects;
    }
    
    // Console

    private void showMessage(String message, int color, int layer) {
      // Show message on console layer 1
      if(layer == 1) {
        // Reset timer
        messageTimer = SoundPlayer.getTimerElapsed(1);
        
        // Layer 1 is the bottom-right caption used for enemy names. If the bottom-left caption is
        // showing and the two, each padded by 20 px, are wider than the screen, the bottom-left
        // one is hidden. For example, 80 + 20 + 90 + 20 = 210 is wider than a 176 px screen.
        message1 = message;
        message1Param = color;
        
        // Drop the other bottom message if both do not fit side by side
        if(message3Timer>0) {
          if((SoundPlayer.getFont(1).stringWidth(message1)+20
              + SoundPlayer.getFont(1).stringWidth(message3)+20)
              > SoundPlayer.getScreenWidth()) {
            message3Timer=-1;
            return;
          }
        }
      } 
      
      else if(layer == 0) {
        // Reset timer
        message2Timer = SoundPlayer.getTimerElapsed(1);
        
        // Layer 0 is the top caption. It never conflicts with the other two and needs no width
        // check.
        message2 = message;
        message2Param = color;
      }
      
      else if(layer == 2) {
        // Reset timer
        message3Timer = SoundPlayer.getTimerElapsed(1);
        
        // Layer 2 is the bottom-left caption used for pickups. When it does not fit beside a
        // visible layer-1 caption, layer 1 is hidden instead.
        message3 = message;
        message3Param = color;
      
        // Drop the other bottom message if both do not fit side by side
        if(messageTimer>0) {
          if((SoundPlayer.getFont(1).stringWidth(message1)+20
              + SoundPlayer.getFont(1).stringWidth(message3)+20)
              > SoundPlayer.getScreenWidth()) {
            messageTimer=-1;
          }
        }
      }
    }
    
    /**
     * Draws one caption box: two frame halves from image 88 with a stretched middle, a coloured
     * fill and the centred text. padX is how much wider than 28 px the text is. For example, 60 px
     * of text gives padX 32, a fill 66 px wide and the text centred at x1 + framePadding + 16.
     */
    private static void drawCaption(Graphics g, String caption, int color, int layer) {
      TextWrapper textWrapper = new TextWrapper(caption, 128, SoundPlayer.getFont(1));
      int stringWidth = SoundPlayer.getFont(1).stringWidth(caption);
      int padX = 0;
      
      if(stringWidth > 28) padX = stringWidth - 28;
      
      int x1 = 0;
      int y = 0;
      
      int framePadding = SoundPlayer.getImage(88).getFrameWidth();
    int padding = SoundPlayer.getImage(88).getHeight();
      
      if(layer == 1) { // Anchor Bottom
        // Right-aligned: the box's full width is two frame halves plus padX.
        x1 = SoundPlayer.getScreenWidth() - (framePadding*2 + padX);
        
        // With a soft-key bar the bottom captions sit one more caption height up, so the bar does
        // not cover them.
        if(GameSettings.softKeyBar) {
          y = SoundPlayer.getScreenHeight() - padding*2;
        } else {
          y = SoundPlayer.getScreenHeight() - padding;
        }
      }
      
      else if(layer == 0) { // Anchor Top
        x1 = SoundPlayer.getScreenWidth() - (framePadding*2 + padX);
        // The top caption sits below three font lines plus 4 px, clear of the HP, MP and status
        // rows.
        y=SoundPlayer.getFont(1).getHeight()*3+4;
      }
      
      else if(layer == 2) { // Anchor Bottom Left
        x1 = 0;
        
        if(GameSettings.softKeyBar) {
          y = SoundPlayer.getScreenHeight() - padding*2;
        } else {
          y = SoundPlayer.getScreenHeight() - padding;
        }
      }
      
      g.setColor(color);
      g.fillRect(x1+7,y+6,34+padX,13);
      g.setColor(0,0,0);
      
      // Frame parts are only drawn when the wrapped text has fewer than 11 lines at 128 px width;
      // otherwise only the fill and the text appear.
      if(textWrapper.lineCount < 11) {
      
        SoundPlayer.getImage(88).drawFrame(g, x1, y, 0, Graphics.LEFT | Graphics.TOP);
        SoundPlayer.getImage(88).drawFrameFlipped(g, x1+framePadding + padX, y, 0, Graphics.LEFT | Graphics.TOP);
      
        g.setColor(0,0,0);
        // Three-line borders (dark, light, dark) on rows 4 to 6 and 17 to 19 stretch the frame
        // across the padX gap between its two halves.
        g.drawLine(x1+framePadding,y+4,x1+framePadding+padX,y+4);
        
        g.setColor(175,155,130);
        g.drawLine(x1+framePadding,y+5,x1+framePadding+padX,y+5);
        
        g.setColor(0,0,0);
        g.drawLine(x1+framePadding,y+6,x1+framePadding+padX,y+6);
      
        g.setColor(0,0,0);
        g.drawLine(x1+framePadding,y+17,x1+framePadding+padX,y+17);
        
        g.setColor(175,155,130);
        g.drawLine(x1+framePadding,y+18,x1+framePadding+padX,y+18);
        
        g.setColor(0,0,0);
        g.drawLine(x1+framePadding,y+19,x1+framePadding+padX,y+19);
      }
      
      SoundPlayer.getFont(1).drawString(g,caption,x1+framePadding+padX/2,y+12,Graphics.HCENTER | Graphics.VCENTER);
    }
    
    // Player
    public final PlayerCharacter getPlayer() {
      return player;
    }
    
    // Start the death scene
    private void playDeathScene() {
      
      // Correct if the player is below the bottom of the map
      if(player.bounds.y+player.bounds.height 
          >= level.getMapHeight()
      *level.getTileSize()) {
        // A player who fell below the map is moved to stand on the bottom edge, so the death scene
        // shows them inside the map.
        player.bounds.y = level.getMapHeight() 
        * level.getTileSize() - player.bounds.height;
      }
      
      // Begin scene
      SoundPlayer.getScreenHeight();
      // The death scene's font depends on tile size: font 0 for 16 px tiles and font 1 otherwise.
      // The scene is handed to the host as the active cutscene rather than set as this state's
      // overlay.
      Cutscene aScene = new Cutscene(this,level,"gs_Death","gs_Death"
          ,false,(level.getTileSize()==16?SoundPlayer.getFont(0):SoundPlayer.getFont(1)),false);
      
      gameHost.activeCutscene = aScene;
      
      // Hold the player in place
      aScene.add(0,6000,0,2,
          player.getBodyBox().x,player.getBodyBox().y,
          player.getBodyBox().x,player.getBodyBox().y,
          player,4,false,player.facingRight);
      
      // Add a message moving in
      aScene.add(0,4000,2000,1,
          player.getBodyBox().x,player.getBodyBox().y - 120,
          player.getBodyBox().x,player.getBodyBox().y - 40,
          89,false);
      
      // Against boss 0, step back one chapter and restore full HP and MP
      if(boss != null && boss.getKind()==0) {
        // Dying to boss kind 0 saves the game one level back, with HP and MP restored to their
        // maximums.
        SaveData saveGame = ((SaveData)gameHost.getResource("SaveGame"));
        saveGame.currentLevel--;
        saveGame.stats.hp = saveGame.stats.maxHp;
        saveGame.stats.mp = saveGame.stats.maxMp;
        
        try {
          Storage.write(0,saveGame.toBytes());
        } catch (Exception error) {
          System.out.println("error saving savegame in death: "+error);
        }
      }
      
      SoundPlayer.playSound(189,1,false);
    }
    
    /**
     * Pickup kinds: -1 is ignored, 0 to 20 are item slots, 22 to 31 unlock weapons, 32 to 34
     * unlock sub-weapons, 35 and 36 raise max HP and MP, and 37 and 38 restore MP. Every collected
     * pickup shows its name on the bottom-left caption. All kinds except 37 and 38 add 10 gold.
     */
    private void collectPickup(int type) {
      int slot=0;
      
      if(type==-1) return;
      
      showMessage(SoundPlayer.getTextLines(240)[type],0x00C30F,2);
      
      // Kinds 22 to 34 play one pickup sound and all others play another, only when the sound
      // config flag is set.
      if(type>21 && type<35) {
        if(GameSettings.configFlag63) {
          SoundPlayer.playSound(198,1,true);
        }
      } else {
        if(GameSettings.configFlag63) {
          SoundPlayer.playSound(200,1,true);
        }
      }
      
      if(type!=37 && type!=38) {
      gameHost.saveData.stats.gold += 10;
      }
      
      if(type<=20){
        slot=type;
      } else if(type<=31) {
        // Weapons
        int[] weaponTypes = {1, 7, 8, 9, 6, 2, 4, 3, 5, 0};
        // The weapon id is looked up from the kind: kind 22 maps to weapon 1, and kind 24 maps to
        // weapon 8.
        gameHost.saveData.weaponUnlocked[weaponTypes[type-22]]=true;
        // Marking the kind in defeated makes chooseSpawnType re-roll instead of dropping it again.
        gameHost.saveData.defeated[type]=true;

        // The first weapon picked up becomes the selected item when none is selected.
        if(player.selectedItem == -1) player.selectedItem = type;

        return;
      } else { 
        if(type<=34) {
          // Kinds 32 to 34 unlock sub-weapons 0 to 2.
          gameHost.saveData.subWeaponUnlocked[type-32]=true;
          gameHost.saveData.defeated[type]=true;
          return;
        }
        
        switch(type) {
          case 35 : {
            player.levelUpHp();
            return;
          }
          case 36 : {
            player.levelUpMp();
            return;
          }
          case 37 : {
            // Kind 37 restores 3 percent of max MP, at least 1, capped at the maximum. For
            // example, max MP 50 gives 1, and so does max MP 20, where 3 percent rounds down to 0.
            if((player.stats.maxMp*3/100)!=0)player.stats.mp+=(player.stats.maxMp*3/100);
            else player.stats.mp+=1;

            if(player.getMp() > player.getMaxMp()) {
              player.stats.mp = player.getMaxMp();
            }
            return;
          }
          case 38 : {
            // Kind 38 restores 15 percent of max MP, capped at the maximum. For example, max MP 50
            // gives 7.
            player.stats.mp+=(player.stats.maxMp*15/100);
            
            if(player.getMp() > player.getMaxMp()) {
              player.stats.mp = player.getMaxMp();
            }
            return;
          }
          default:
            break;
        }
      } 

      if(player.getHp() > player.getMaxHp()) {
        player.stats.hp = player.getMaxHp();
      }
      
      // An item count of -1 becomes 1. Otherwise the count goes up by one unless it is already
      // 999, so bonus-filled slots stay at 999.
      if(player.itemCounts[slot]==-1) {
        player.itemCounts[slot]=1;
      } else if(player.itemCounts[slot]!=999) player.itemCounts[slot]++;
    } 
    
    // Begin transition to a new chapter
    private void startLevelChange(int chapter, int scene) {
      // All captions are hidden and a 1500 ms fade-out starts. update performs the switch once the
      // fade is done.
      messageTimer=-1;
      message2Timer=-1;
      message3Timer=-1;

      fade.begin(level.getViewport(),1500,0,1500);
      
      exitPending=true;

      this.pendingCheckpoint=scene;

      // 9999 means two chapters past levelIndex and 9998 means levelIndex itself. For example,
      // with levelIndex 10 they give 12 and 10.
      if(chapter==9999) chapter = this.levelIndex+2;
      if(chapter==9998) chapter = this.levelIndex;

      this.pendingLevelIndex = chapter;
    }
    
    // Choose a pickup kind at random from the level's drop table
    public final int chooseSpawnType(int sLevel) {
      // Up to ten kind/chance pairs are read from the row, skipping -1 pairs.
      Vector monsterTypes = new Vector();

      // Load rules from the table
      SpawnRecord monster;
      SaveData saveGame=gameHost.saveData;

      for(int i=0;i<20;i+=2) {
        if(dropTable[sLevel][i]!=-1) {
          monster = new SpawnRecord();
          monster.kind = dropTable[sLevel][i];
          monster.weight = dropTable[sLevel][i+1];
          monsterTypes.addElement(monster);
        }
      }
      
      // Choose item at random
      int weightTotal = SoundPlayer.randomInRange(0,100);      
      
      int currentTotal = 0;
      Enumeration typeEnum;
      for(typeEnum=monsterTypes.elements();typeEnum.hasMoreElements();) {
        monster = (SpawnRecord)typeEnum.nextElement();
        currentTotal += monster.weight;
        if(weightTotal <= currentTotal) {
          // A kind already collected, or an item slot holding 9 or more, is rejected and the roll
          // is repeated. A rejected 100-percent entry returns 38 instead; for example, row 3 gives
          // 38 once kind 27 has been collected.
          if (saveGame.defeated[monster.kind]!=false || (monster.kind < 21 && player.itemCounts[monster.kind] >= 9)) {
            if(monster.weight==100) {
              // Heart
              return 38;
            }
            return chooseSpawnType(sLevel);
          }
          return monster.kind;
        }
      }
      
      // if not; return -1
      return -1;
    }
    
    /**
     * Resource lookup is passed on to the host.
     */
    public final Object getResource(String name) {
      return gameHost.getResource(name);
    }
    
    public final void exit() {
      gameHost.exit();
    }
    
    // Close the current overlay
    public final void endOverlay() {

      // Timer 1 is resumed whether or not an overlay was open.
      SoundPlayer.resumeTimer(1);
        if(overlay!=null) {

        // Closing an overlay cancels any pending exit and resets the fade's progress.
        exitPending=false;
        
        // Reset fade
        fade.progress=0;
                
        // A crouching player who is not in an action gets fresh input-buffer and state start
        // times, so time spent in the overlay does not count.
        if(player.isCrouched() && !player.inAction) {
          player.inputBufferTime = SoundPlayer.getTimerElapsed(1);
          player.stateStartTime = SoundPlayer.getTimerElapsed(1);
        }

        if(player.inAction) {
          player.stopRequested = true;
        }
        
        // Both direction keys are released, so a key held when the overlay opened does not stay
        // pressed.
        player.onKey(2, false);
        player.onKey(3, false);
      
        // Return to the correct screen
        if(cutscene == null || (cutscene != null && overlay == cutscene)) {
            // A plain overlay, or the cutscene itself, is cleaned up and gameplay resumes with the
            // level's hint. A menu opened over a cutscene is cleaned up, the cutscene becomes the
            // overlay again, and the cutscene's hint is shown.
            overlay.cleanup();
            cutscene = null;
            overlay = null;
        
            Strings strings = Strings.getInstance();
            SoundPlayer.showHint(strings.getWord(95));
        } else {
           overlay.cleanup();
           overlay = null;
           overlay = cutscene;
           Strings strings = Strings.getInstance();
           SoundPlayer.showHint(strings.getWord(103));
        }
      }
    }

    // Callback thrown while a menu is running
    public final void gotoScreen(String screenName) {

    // An empty name means the current menu is closing. The music stops unless levelIndex is 12, 17
    // or 20. For levelIndex 20 with a live boss and the music flag set, track 180 starts again.
    if(screenName == "") {
      
      // Music
      if(levelIndex!=12&&levelIndex!=17&&levelIndex!=20) SoundPlayer.stopSound(false);
      
      endOverlay();
      
      if(GameSettings.configFlag61 && this.levelIndex==20&& boss != null && !boss.isDefeated()) {
          SoundPlayer.playSound(180,-1,false);
      }
      return;
    }
  
    String returnScreen = "";
    
    // Leaving a menu screen other than screen 15 toward the menu or splash screen reopens the
    // pause menu instead of leaving the level.
    if(overlay != null && (screenName=="gs_Menu"||screenName=="gs_Splash")) {
          if(overlay.getClass().isInstance(new MenuScreen(this,-1,0))) {
            if (((MenuScreen)overlay).screenId!=15) returnScreen = "gs_MultiState";
          
          }
     }
  
    if(overlay != null) {
        overlay.cleanup();
        overlay = null;
    }
    
    // Known screen names become overlays here. Any other name leaves overlay null and is passed to
    // the host.
    if(returnScreen.equals("gs_MultiState") && (screenName=="gs_Menu"||screenName=="gs_Splash")) {
      overlay = new PauseMenu(this,player.isDead());
    } else if(screenName=="ss_stats") {
        overlay = new StatsMenu(this);
    } else if(screenName=="gs_Help") {
        overlay = new MenuScreen(this,1,0);
    } else if(screenName=="gs_Options") {
        gameHost.titleShown=false;
        overlay = new MenuScreen(this,3,0);
    } else if(screenName=="gs_QuitConfirm") {
        overlay = new MenuScreen(this,15,1);
    } else if(screenName=="ss_EquipMenu") {
        overlay = new InventoryScreen(this);
    } else if(screenName=="ss_InventoryMenu") {
        overlay = new InventoryScreen(this);
        ((InventoryScreen)overlay).tabIndex = 1;
    } else if(screenName=="ss_PauseMenu") {
        overlay = new PauseMenu(this, player.isDead());
    }
    
    if(overlay == null) {
      gameHost.gotoScreen(screenName);
    } 
  }
    
    /**
     * Splits the message to the text box width, 40 px narrower with the side margin, and groups
     * the lines into pages. Each page shows for 75 ms per character, at least 1500 ms; a
     * speech-bubble image stays above (x, y) for the whole run. For example, 5 lines at 2 per page
     * make 3 pages, and a 30-character page lasts 2250 ms. Returns the total duration.
     */
    private static int layoutSubtitle(Cutscene aScene, long time, String message, int x, int y) {
      int duration;
      String subtitle;
      String[] subtitles;
      if(GameSettings.sideMargin) {
        subtitles = TextSplitter.split(aScene.getTextBox().getBounds().width-40,message,aScene.getTextBox().getFont());
      } else {
        subtitles = TextSplitter.split(aScene.getTextBox().getBounds().width,message,aScene.getTextBox().getFont());
      }
      int len = subtitles.length;
      int index = 0;
      int linesPerPage = aScene.getTextBox().getLinesPerPage();
      int pageCount = len/linesPerPage;
      
      // Catch remainder page
      if(linesPerPage * pageCount < len)  pageCount++;
      
      int delay = 0;
      int subDelay;
      
      for(int i = 0; i < pageCount; i++) {
        subtitle = "";
        
        for(int i2 = 0; i2 < linesPerPage; i2++) {
          if(index < len) {
            // Lines on one page are joined with single spaces into one subtitle string.
            if(i2 !=0) subtitle += " ";
            subtitle += subtitles[index++];
          } else break;
        }
        
        // Calculate timer according to reading rate
        subDelay = subtitle.length() * 75;
        
        if(subDelay < 1500) {
          subDelay = 1500;
        }
        
        aScene.add(time+delay,subtitle);
        delay += subDelay;
      }
      
      aScene.add(  time, time+delay, 0, 2,
          x,y - SoundPlayer.getImage(210).getHeight(),
          x,y - SoundPlayer.getImage(210).getHeight(),210,false);
      
      return delay;
    }
    
    public final int getLevelIndex() {
      return levelIndex;
    }
    
    private boolean isFadeDone() {
      return fade.isDone();
  }
    // Cutscenes
    private void startCutscene(int type, Rect location) {
      // The type is marked seen before the scene is built, so update's first-time checks do not
      // start it again.
      save.cutsceneSeen[type] = true;
      
      if(overlay!=null) {  
        overlay.cleanup();
        overlay = null;
      }
      // The player's state is reset before the scene positions them.
      player.reset();
      
      int tileSize = level.getTileSize();
      player.getBodyBox();
      int y=0;
      int playerX=player.getBodyBox().x;
      
      // paused stays true while the scene is assembled, which keeps handleKey off the new overlay,
      // and is cleared at the end.
      paused=true;
      switch(type) {
        case 1: {
          int p1,p2;
          SoundPlayer.getScreenHeight();
          // Each scene type builds a new Cutscene, makes it the overlay and places the player
          // relative to location. Timed tracks are then added; their first two numbers are start
          // and end times in ms, chained through layoutSubtitle's returned durations.
          cutscene = new Cutscene(this,level,"","",false,(level.getTileSize()==16?SoundPlayer.getFont(0):SoundPlayer.getFont(1)),true);
          overlay = cutscene;
          
          player.bounds.y = location.y + tileSize*2;
          y = player.getBodyBox().y;
          
          int clockX = playerX - tileSize*3;
          int clockX2 = playerX + tileSize*2;
          
          String[] text = SoundPlayer.getTextLines(226);
          
          // Add text blurb
          int delay = 6000;
          // Subtitles start after a 6000 ms lead-in. Each later line starts where the previous one
          // ended, so the scene's length grows with the text.
          delay += layoutSubtitle(cutscene,6000,text[0],playerX,y);
          
          cutscene.add(0,delay,0,2,playerX,y,playerX,y,player,18,true,player.facingRight);
          p1=delay;
          
          delay += layoutSubtitle(cutscene,delay,text[1],clockX,y);
          
          cutscene.add(p1,delay,0,2,playerX,y,playerX,y,player,18,true,false);
          p2=delay;
          
          delay += layoutSubtitle(cutscene,delay,text[2],clockX2,y);
          delay += layoutSubtitle(cutscene,delay,text[3],playerX,y);
          
          cutscene.add(p2,delay+3000,0,2,playerX,y,playerX,y,player,18,true,true);
          
          // Two actors walk in from the left, stand for the dialogue and walk off during the final
          // 3000 ms.
          cutscene.add(    0,6000,0,3,clockX2-26*tileSize,y,clockX2,y,211,4,0,400,false);
          cutscene.add( 6000,delay,0,3,clockX2,y,clockX2,y,211,1,0,400,true);
          cutscene.add(delay,delay+3000,0,3,clockX2,y,clockX2+8*tileSize,y,211,4,0,400,false);
          
          cutscene.add(2000,8000,0,4,clockX-21*tileSize,y,clockX,y,212,4,0,400,false);
          cutscene.add(8000,delay,0,4,clockX,y,clockX,y,212,1,0,400,false);
          cutscene.add(delay,delay+3000,0,4,clockX,y,clockX + tileSize*13,y,212,4,0,400,false);
          if (GameSettings.configFlag61) SoundPlayer.playSound(176,-1,false);
          break;
        }
        case 2: {
          SoundPlayer.getScreenHeight();
          cutscene = new Cutscene(this,level,"","",false,(level.getTileSize()==16?SoundPlayer.getFont(0):SoundPlayer.getFont(1)),true);
          overlay = cutscene;
          player.bounds.y = location.y;
          y = player.getBodyBox().y;
          
          int dx = player.bounds.x - location.x;
          // The walk takes 500 ms per whole tile of distance. For example, dx = -40 with 16 px
          // tiles is 2 tiles, so 1000 ms.
          int d = Math.abs(dx)/tileSize*500;
          // Walk the player to the given spot
          cutscene.add(0,d,0,2,player.bounds.x,y,location.x,y,player,dx<0?3:2,true,dx<0);
          cutscene.add(0,d,0,2,player.bounds.x,y,location.x,y);
          
          // The player's real position jumps to the target at once; the walk is only played back
          // by the cutscene.
          player.bounds.x=location.x;
          int standX = location.x;
          cutscene.add(d,d+200,0,2,standX,y,standX,y,player,dx>0?3:2,false,false);
          cutscene.add(d+200,d+4400,0,2,standX,y,standX,y,player,-69,true,false);
          
          int speakerX = standX - tileSize*3;
          cutscene.add(d+400,d+4400,0,4,speakerX-tileSize*21,y,speakerX,y,212,4,0,400,false);
          
          int start = d + 4400;
          String[] text = SoundPlayer.getTextLines(227);
          
          // Dialogue alternates between the speaker and the player
          int delay = start;
          // The ten lines alternate: even lines at the other speaker, odd lines at the player.
          for(int i=0; i<10; i++) {
            if(i%2==0) delay += layoutSubtitle(cutscene,delay,text[i],speakerX,y);
            else delay += layoutSubtitle(cutscene,delay,text[i],standX,y);
          }
          
          cutscene.add(start,delay,0,2,standX,y,standX,y,player,-69,true,false);
          cutscene.add(start,delay,0,4,speakerX,y,speakerX,y,212,1,0,400,false);
          if (GameSettings.configFlag61) SoundPlayer.playSound(183,-1,false);
          break;
        }
        case 3: {
          SoundPlayer.getScreenHeight();
          cutscene = new Cutscene(this,level,"","",false,(level.getTileSize()==16?SoundPlayer.getFont(0):SoundPlayer.getFont(1)),true);
          overlay = cutscene;
          
          player.bounds.y = location.y - tileSize;
          y = player.getBodyBox().y;
          
          int kLeft = playerX + tileSize*2;
          int clockX = playerX + tileSize*6;
          
          String[] text = SoundPlayer.getTextLines(228);
          
          int delay = 6000;
          delay += layoutSubtitle(cutscene,6000,text[0],kLeft,y);
          delay += layoutSubtitle(cutscene,delay,text[1],playerX,y);
          int p1 = delay;
          delay += layoutSubtitle(cutscene,delay,text[2],clockX,y);
          int p2 = delay;
          delay += layoutSubtitle(cutscene,delay,text[3],playerX,y);
          delay += layoutSubtitle(cutscene,delay,text[4],kLeft,y);
          delay += layoutSubtitle(cutscene,delay,text[5],kLeft,y);
          
          // Screens shorter than 146 px get an extra one-second track that starts two tiles
          // higher.
          if(SoundPlayer.getScreenHeight() < 146) {
            int shift = -level.getTileSize()*2;
            cutscene.add(0,1000,0,2,player.bounds.x,location.y,player.bounds.x,y+shift);
          }
          
          cutscene.add(0,delay+3000,0,2,playerX,y,playerX,y,player,-69,true,true);
          
          cutscene.add(2000,8000,0,3,clockX+tileSize*20,y,clockX,y,211,4,0,400,true);
          cutscene.add(8000,delay,0,3,clockX,y,clockX,y,211,1,0,400,true);
          cutscene.add(delay,delay+3000,0,3,clockX,y,clockX-tileSize*10,y,211,4,0,400,true);
          
          cutscene.add(0,6000,0,4,kLeft+tileSize*27,y,kLeft,y,212,4,0,400,true);
          cutscene.add(6000,p1,0,4,kLeft,y,kLeft,y,212,1,0,400,true);
          cutscene.add(p1,p2,0,4,kLeft,y,kLeft,y,212,1,0,400,false);
          cutscene.add(p2,delay,0,4,kLeft,y,kLeft,y,212,1,0,400,true);
          cutscene.add(delay,delay+3000,0,4,kLeft,y,kLeft-tileSize*14,y,212,4,0,400,true);
          break;
        }
        case 4: {
          SoundPlayer.getScreenHeight();
          cutscene = new Cutscene(this,level,"","",false,(level.getTileSize()==16?SoundPlayer.getFont(0):SoundPlayer.getFont(1)),true);
          overlay = cutscene;
          
          player.bounds.y = location.y;
          y = player.getBodyBox().y;
          
          // Speaker positions come from the boss's bounds; faceBoss turns the player toward it.
          int rising = location.y - tileSize/2;
          int lowerY = rising + SoundPlayer.getImage(22).getHeight();
          int bossX = boss.getBounds().x;
          int medusaL = bossX + tileSize/4;
          boolean faceBoss = bossX > player.getBodyBox().x;
          
          String[] text = SoundPlayer.getTextLines(229);

          int delay = 2000;
          delay += layoutSubtitle(cutscene,2000,text[0],bossX + tileSize,rising);
          delay += layoutSubtitle(cutscene,delay,text[1],playerX,y);
          delay += layoutSubtitle(cutscene,delay,text[2],bossX + tileSize,rising);
          
          cutscene.add(0,2000,0,0,playerX,y,playerX+(bossX-playerX)/2,y);
          cutscene.add(0,delay+3000,0,2,playerX,y,playerX,y,player,-69,true,faceBoss);
          cutscene.add(0,delay+3000,0,1,bossX,rising,bossX,rising,22,1,0,400,true);
          cutscene.add(0,delay+3000,0,1,medusaL,lowerY,medusaL,lowerY,23,1,0,400,true);
          break;
        }
        case 5: {
          player.reset();
          SoundPlayer.getScreenHeight();
          cutscene = new Cutscene(this,level,"","",false,(level.getTileSize()==16?SoundPlayer.getFont(0):SoundPlayer.getFont(1)),true);
          overlay = cutscene;
          player.bounds.y = location.y;
          y = player.getBodyBox().y;
          
          int startX = player.getBodyBox().x;
          int dx = player.getBodyBox().x - location.x;
          // Same walk timing as the other scenes: 500 ms per whole tile.
          int d = Math.abs(dx)/tileSize*500;
          // Walk the player to the given spot
          cutscene.add(0,d,0,2,startX,y,location.x,y);
          cutscene.add(0,d,0,2,startX,y,location.x,y,player,dx<0?3:2,true,dx<0);
          cutscene.add(d,d+200,0,2,location.x,y,location.x,y,player,dx>0?3:2,false,dx<0);
          
          player.bounds.x=location.x;
          int standX = location.x;
          cutscene.add(d+200,d+2400,0,2,standX,y,standX,y,player,18,true,true);          
          int p0 = d + 2400;
          
          int y2 = location.y - tileSize/2 + SoundPlayer.getImage(22).getHeight();
          int smokeX = location.x + tileSize * 5;
          int smokeX2 = smokeX + tileSize/4;
          boolean flipCaptain = smokeX>player.getBodyBox().x;
           
          String[] text = SoundPlayer.getTextLines(230);
          
          int delay = p0;
          delay += layoutSubtitle(cutscene,delay,text[0],smokeX2,y2);
          delay += layoutSubtitle(cutscene,delay,text[1],standX,y);
          delay += layoutSubtitle(cutscene,delay,text[2],smokeX2,y2);
          cutscene.add(p0,delay+3000,0,2,standX,y,standX,y,player,-69,true,flipCaptain);
          
          cutscene.add(0,delay+3000,0,1,smokeX2,y2,smokeX2,y2,23,1,12,400,true);

          if (GameSettings.configFlag61) SoundPlayer.playSound(174,-1,false);
          break;
        }
        case 6: {
          SoundPlayer.getScreenHeight();
          cutscene = new Cutscene(this,level,"","",false,(level.getTileSize()==16?SoundPlayer.getFont(0):SoundPlayer.getFont(1)),true);
          overlay = cutscene;
          
          player.bounds.y = location.y + tileSize*2;
          y = player.getBodyBox().y;
          int kLeft = location.x - tileSize*5;
          int clockX = kLeft+tileSize;
          int clockY = location.y;
          // Lady appears
          cutscene.add(0,1000,0,0,playerX,y,kLeft +(playerX-kLeft)/2,y);
          cutscene.add(1000,2000,0,0,kLeft +(playerX-kLeft)/2,y,kLeft +(playerX-kLeft)/2,y);
          cutscene.add(0,300,0,1,kLeft,clockY,kLeft,clockY,29,1,0,300,false);
          cutscene.add(300,600,0,1,kLeft -tileSize*2,clockY,kLeft -tileSize*2,clockY,29,1,1,300,false);
          cutscene.add(300,600,0,1,kLeft +tileSize*2,clockY,kLeft +tileSize*2,clockY,29,1,2,300,false);
          cutscene.add(600,900,0,1,kLeft -tileSize*2,clockY,kLeft -tileSize*2,clockY,29,1,3,300,false);
          cutscene.add(600,900,0,1,kLeft +tileSize*2,clockY,kLeft +tileSize*2,clockY,29,1,4,300,false);
          cutscene.add(900,1200,0,1,kLeft,clockY,kLeft,clockY,29,1,5,300,false);
          cutscene.add(1200,3000,0,1,kLeft,clockY,kLeft,clockY,28,1,0,300,false);
          
          int delay = 3000;
          String[] text;
              
          text = SoundPlayer.getTextLines(231);
          delay += layoutSubtitle(cutscene,3000,text[0],clockX,clockY);
          delay += layoutSubtitle(cutscene,delay,text[1],playerX,y);
          delay += layoutSubtitle(cutscene,delay,text[2],clockX,clockY);
          delay += layoutSubtitle(cutscene,delay,text[3],playerX,y);
          delay += layoutSubtitle(cutscene,delay,text[4],clockX,clockY);
          delay += layoutSubtitle(cutscene,delay,text[5],playerX,y);
          
          cutscene.add(0,delay+3000,0,2,playerX,y,playerX,y,player,-69,true,false);
          cutscene.add(3000,delay+3000,0,1,kLeft,clockY,kLeft,clockY,28,1,0,400,false);
        if (GameSettings.configFlag61) SoundPlayer.playSound(184,-1,false);
        break;
        }
        case 7: {
          SoundPlayer.getScreenHeight();
          cutscene = new Cutscene(this,level,"","",false,(level.getTileSize()==16?SoundPlayer.getFont(0):SoundPlayer.getFont(1)),true);
          overlay = cutscene;

          player.bounds.y = location.y + tileSize*2;
          y = player.getBodyBox().y;
          
          int smoke1 = location.x + tileSize*4;
          int smoke2 = location.x + tileSize*2;
          int ola = location.x - tileSize*5;
          int kLeft = ola + tileSize;
          int ras = location.y + tileSize*2;
          
          int dx = player.bounds.x - location.x;
          // Walk timing as above, after which the player stands while the two side actors enter.
          int d = Math.abs(dx)/tileSize*500;
          cutscene.add(0,d,0,2,player.bounds.x,y,location.x,y,player,dx<0?3:2,true,dx<0);
          cutscene.add(0,d,0,2,player.bounds.x,y,location.x,y);
          player.bounds.x=location.x;
          int standX = location.x;
          cutscene.add(d,d+200,0,2,standX,y,standX,y,player,dx>0?3:2,false,dx<0);
          cutscene.add(0,d+200,0,1,ola,ras,ola,ras,29,1,6,400,false);
          
          int p1 = d + 200;
          cutscene.add(p1,p1+3000,0,2,standX,y,standX,y,player,-69,true,false);
          cutscene.add(p1,p1+3000,0,1,ola,ras,ola,ras,29,1,6,400,false);
          cutscene.add(p1,p1+3000,0,4,smoke1+tileSize*27,y,smoke1,y,212,4,0,400,true);
          cutscene.add(p1,p1+3000,0,3,smoke2+tileSize*20,y,smoke2,y,211,4,0,400,true);
          p1 += 3000;
          
          String[] text = SoundPlayer.getTextLines(232);
          
          int delay = p1;
          delay += layoutSubtitle(cutscene,delay,text[0],smoke1,y);
          delay += layoutSubtitle(cutscene,delay,text[1],smoke2,y);
          delay += layoutSubtitle(cutscene,delay,text[2],standX,y);
          delay += layoutSubtitle(cutscene,delay,text[3],kLeft,ras);
          delay += layoutSubtitle(cutscene,delay,text[4],standX,y);
          int p2 = delay;
          
          // A 4000 ms gap separates the two halves of the dialogue, covered by the player's 500 ms
          // and 1000 ms tracks.
          delay += 4000;
          
          delay += layoutSubtitle(cutscene,delay,text[5],smoke2,y);
          delay += layoutSubtitle(cutscene,delay,text[6],smoke1,y);
          delay += layoutSubtitle(cutscene,delay,text[7],standX,y);
          
          cutscene.add(p1,p2,0,2,standX,y,standX,y,player,18,true,false);
          cutscene.add(p2,p2+500,0,2,standX,y,standX,y,player,4,true,false);
          cutscene.add(p2+500,p2+1500,0,2,standX,y,standX,y,player,4,true,false);
          cutscene.add(p2+1500,delay+3000,0,2,standX,y,standX,y,player,18,true,true);
          
          cutscene.add(p1,p2+1000,0,1,ola,ras,ola,ras,29,1,6,400,false);
          
          cutscene.add(p1,delay+3000,0,4,smoke1,y,smoke1,y,212,1,0,400,true);
          cutscene.add(p1,delay+3000,0,3,smoke2,y,smoke2,y,211,1,0,400,true);
       if (GameSettings.configFlag61) SoundPlayer.playSound(177,-1,false);
          break;
        }
        case 8: {
          SoundPlayer.getScreenHeight();
          cutscene = new Cutscene(this,level,"","",false,(level.getTileSize()==16?SoundPlayer.getFont(0):SoundPlayer.getFont(1)),true);
          overlay = cutscene;
          player.bounds.y = location.y;
          player.onGround = true;
          y = player.getBodyBox().y;
          
          int dx = player.bounds.x - location.x;
          int d = Math.abs(dx)/tileSize*500;
          cutscene.add(0,d,0,2,playerX,y,location.x,y,player,dx<0?3:2,true,dx<0);
          player.bounds.x=location.x;
          int standX = location.x;
          cutscene.add(d,d+200,0,2,standX,y,standX,y,player,dx>0?3:2,false,dx<0);
          cutscene.add(d+200,d+2400,0,2,standX,y,standX,y,player,18,true,true);
          
          int p1 = d + 2400;
          
          // Message
          String[] text = SoundPlayer.getTextLines(233);
          
          int delay = p1;
          // Subtitles placed at (-100, -100) put their bubble off screen, so the text appears
          // without a speaker.
          delay += layoutSubtitle(cutscene,delay,text[0],-100,-100);
          delay += layoutSubtitle(cutscene,delay,text[1],-100,-100);    
          
          cutscene.add(p1,p1+1250,0,2,standX,y,standX - level.getTileSize()*4,y,player,8,true,true);
          cutscene.add(p1+1250,delay,0,2,standX - level.getTileSize()*4,y,standX - level.getTileSize()*4,y,player,-69,true,true);
          break;
        }
        case 9: {
          SoundPlayer.getScreenHeight();
          cutscene = new Cutscene(this,level,"","",false,(level.getTileSize()==16?SoundPlayer.getFont(0):SoundPlayer.getFont(1)),true);
          overlay = cutscene;
          player.bounds.y = location.y;
          player.onGround = true;
          y = player.getBodyBox().y;
          
          int dx = player.bounds.x - location.x;
          int d = Math.abs(dx)/tileSize*500;
          cutscene.add(0,d,0,2,playerX,y,location.x,y,player,dx<0?3:2,true,dx<0);
          player.bounds.x=location.x;
          int standX = location.x;
          cutscene.add(d,d+200,0,2,standX,y,standX,y,player,dx>0?3:2,false,dx<0);
          cutscene.add(d+200,d+4400,0,2,standX,y,standX,y,player,18,true,true);
          
          int p1 = d + 4400;
          
          // Message
          String[] text = SoundPlayer.getTextLines(234);
          
          int delay = p1;
          delay += layoutSubtitle(cutscene,delay,text[0],-100,-100);
          delay += layoutSubtitle(cutscene,delay,text[1],-100,-100);    
          
          // After the message starts, the player moves four tiles right and ends there; the real
          // position is moved to match.
          cutscene.add(p1,p1+650,0,2,standX,y+level.getTileSize()*2,standX + level.getTileSize()*4,y+level.getTileSize()*2,player,14,true,true);
          cutscene.add(p1+650,delay,0,2,standX + level.getTileSize()*4,y,standX + level.getTileSize()*4,y,player,-69,true,true);
          
          player.bounds.x = standX + level.getTileSize()*4;
          break;
        }
        case 10: {
          // Before this scene, sub-weapon 2 is unlocked, character 2 is loaded and the save is
          // written, so the change persists even if the scene is skipped.
          SaveData saveGame = gameHost.saveData;
          saveGame.subWeaponUnlocked[2] = true;
          player.loadCharacter(2);
          player.savedWeaponType = player.characterData.weaponType;
          try {
            Storage.write(0,saveGame.toBytes());
          } catch(Exception error) {
            System.out.println("Error serializing saved game in gs_SideScrolling.handleAnimatedSceneStart: "+error);
          }
          
          SoundPlayer.getScreenHeight();
          cutscene = new Cutscene(this,level,"","",false,(level.getTileSize()==16?SoundPlayer.getFont(0):SoundPlayer.getFont(1)),true);
          overlay = cutscene;
          player.bounds.y = location.y;
          y = player.getBodyBox().y;
          
          int dx = player.bounds.x - location.x;
          int d = Math.abs(dx)/tileSize*500;
          cutscene.add(0,d,0,2,playerX,y,location.x,y,player,dx<0?3:2,true,dx<0);
          player.bounds.x=location.x;
          int standX = location.x;
          cutscene.add(d,d+200,0,2,standX,y,standX,y,player,dx>0?3:2,false,dx<0);
          cutscene.add(d+200,d+4400,0,2,standX,y,standX,y,player,18,true,true);
          
          int p1 = d + 4400;
          
          // Message
          String[] text = SoundPlayer.getTextLines(236);
          
          int delay = p1 + layoutSubtitle(cutscene,p1,text[0],-100,-100);
          
          cutscene.add(p1,p1+1250,0,2,standX,y,standX,y,player,12,true,true);
          cutscene.add(p1+1250,delay,0,2,standX,y,standX,y,player,-69,true,true);
          break;
        }
        case 11: {
          SoundPlayer.getScreenHeight();
          cutscene = new Cutscene(this,level,"","",false,(level.getTileSize()==16?SoundPlayer.getFont(0):SoundPlayer.getFont(1)),true);
          overlay = cutscene;
          player.bounds.y = location.y;
          player.onGround = true;
          y = player.getBodyBox().y;
          
          int dx = player.bounds.x - location.x;
          int d = Math.abs(dx)/tileSize*500;
          cutscene.add(0,d,0,2,playerX,y,location.x,y,player,dx<0?3:2,true,dx<0);
          player.bounds.x=location.x;
          int standX = location.x;
          cutscene.add(d,d+200,0,2,standX,y,standX,y,player,dx>0?3:2,false,dx<0);
          cutscene.add(d+200,d+4400,0,2,standX,y,standX,y,player,18,true,true);
          
          int p1 = d + 4400;
          
          // Message
          String[] text = SoundPlayer.getTextLines(235);
          
          int delay = p1;
          delay += layoutSubtitle(cutscene,delay,text[0],-100,-100);
          delay += layoutSubtitle(cutscene,delay,text[1],-100,-100);    
          
          // The player rises four tiles, then one more, then drops back to the standing row before
          // holding for the rest of the message.
          cutscene.add(p1,p1+1000,0,2,standX,y,standX,y-level.getTileSize()*4,player,0,true,true);
          cutscene.add(p1+1000,p1+1150,0,2,standX,y - level.getTileSize()*4,standX,y - level.getTileSize()*5,player,-69,true,true);
          cutscene.add(p1+1150,p1+1900,0,2,standX,y - level.getTileSize()*5,standX,y,player,-69,true,true);
          
          player.reset();
          cutscene.add(p1+1900,delay,0,2,standX,y,standX,y,player,-69,true,true);
          break;
        }
        default:
          break;
      }
      
      paused=false;
    }
    
    /**
     * Copies the player's item counts, character, slots and facing back into the save, then drops
     * the level and player. Weapon types above 2 store savedWeaponType instead. The last timer is
     * removed, pairing with the timer setup in initLevel. After this call the state cannot paint
     * or update.
     */
    public final void cleanup() {
      SaveData saveGame = gameHost.saveData;
      for(int j=0;j<21;j++) {
        saveGame.savedItemCounts[j] = player.itemCounts[j];
      }
      
      if(player.getWeaponType() > 2) {
        saveGame.characterIndex = player.savedWeaponType;
      } else {
        saveGame.characterIndex = player.getWeaponType();
      }
      
      saveGame.selectedSlot = player.selectedSlot;
      saveGame.itemSlot = player.itemSlot;
      saveGame.selectedItem = player.selectedItem;
      saveGame.facingRight = player.facingRight;
      overlay = null;

      level.movers.removeAllElements();
      boss = null;

      // Release level and player
      level=null;
      player = null;
      SoundPlayer.removeLastTimer();
    }
}
