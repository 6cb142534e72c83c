/*
 * Runs the player character of a side-scrolling level. Button events arrive through onKey and a
 * periodic update() call; both drive one integer state machine, with state for the body pose,
 * subState for the legs and mode 55 for airborne. paint() then draws head and leg sprite frames
 * chosen from those same numbers. Walking, attacking, throwing, sliding, stairs, jumping and hurt
 * reactions all set state plus stateStartTime, and update() moves them on once the elapsed time
 * passes stateDuration. HP, MP, experience and level live in the save data's PlayerStats, weapon
 * geometry comes from loadCharacter's table, and sub-weapons come from the SubWeaponDef slots
 * built by initSubWeapons.
 */
import javax.microedition.lcdui.Graphics;

/**
 * bounds, velocityX, velocityY, facingRight, onGround and noGravity are used throughout but not
 * declared here, so they come from Entity.
 */
final class PlayerCharacter
  extends Entity
  implements Tickable
{
  /**
   * Geometry, timing and bonus of the current weapon, filled by loadCharacter; created by the
   * first reset and kept by later resets.
   */
  public CharacterData characterData;
  /**
   * Index into subWeapons of the sub-weapon that spawnSubWeapon fires; set by useItem for items
   * 12-20 and by useItemSlot for slots 6-9.
   */
  public int selectedSlot;
  /**
   * Rebuilt by initSubWeapons on every reset, so each slot's speeds follow the current moveUnit.
   */
  public SubWeaponDef[] subWeapons = new SubWeaponDef[14];
  /**
   * Stock for each item number 0-20 that useItem accepts; useSelectedItem never decrements a count
   * of 999.
   */
  public int[] itemCounts;
  /**
   * Index 0-9 into the newlevel and mpcost tables of useItemSlot.
   */
  public int itemSlot;
  /**
   * -1 means nothing is selected; 0-20 is an item for useItem, and 22-31 picks an itemSlot through
   * the lookup table in useSelectedItem.
   */
  public int selectedItem;
  /**
   * Last base weapon type (0-2), kept so a temporary weapon 3-8 loaded by useItemSlot can be
   * swapped back when its combo ends or the next attack starts.
   */
  public int savedWeaponType;
  /**
   * Running sum of the sideways steps taken during the current ground combo; the step table adds
   * up to zero over a full combo.
   */
  public int attackStepOffset;
  /**
   * Set when activate lands the character during combo states 7-12; it suppresses the combo's
   * sideways steps and leg frames until the combo ends.
   */
  public boolean landedMidAttack;
  public boolean canSpecial;
  public boolean canDoubleJump;
  public boolean canSlide;
  /**
   * Shared with session.saveData, so HP, MP, experience and level changes are visible outside this
   * object.
   */
  protected PlayerStats stats;
  /**
   * Base pixel unit, taken from the height of image 93; walk speed, jump impulse, stair steps,
   * slide size and push-back speed all scale from it.
   */
  protected byte moveUnit;
  protected SideScrollingState world;
  protected GameHost session;
  /**
   * Body pose: 0-5 walk cycle, 6 hurt, 7-12 and 13-20 the two attack combos, 21-23 throw, 24 dead,
   * 26 backward push, 27 and 29 timed returns to idle (29 after landing), 28 idle, 30 slide. paint
   * uses the same number as the head frame.
   */
  protected int state;
  /**
   * Leg pose: 0-5 walk frames, 6 and 7 stair steps, 8 crouch, 9 push-back, 10 slide, 12 standing.
   * paint draws leg frame 0 for 12 and otherwise uses the value directly.
   */
  protected int subState;
  // 55 while airborne after a jump
  protected int mode;
  /**
   * Time the current state or stair step began; update measures delta from it.
   */
  protected long stateStartTime;
  /**
   * How long a state or stair step lasts before update advances it; attack states scale it by
   * characterData.speedPercent.
   */
  protected long stateDuration;
  /**
   * Half of moveUnit; the horizontal speed for walking and jumping.
   */
  protected byte walkSpeed;
  /**
   * True while the contact reported through onContact holds; case 0/9 of onKey needs it to mount
   * the stairs.
   */
  protected boolean atStairFoot;
  /**
   * Built from the tile rectangle of the latest onContact or onRelease; stair mounting snaps
   * bounds to it.
   */
  protected Rect touchZone;
  /**
   * Stair direction 1-4 from the latest contact; together with facingRight it picks which offsets
   * update applies on each stair step.
   */
  protected int touchDirection;
  /**
   * True while a timed stair step sequence runs; update moves bounds on each step, and the
   * sequence stops at the next crouch step after stopRequested is set.
   */
  protected boolean inAction;
  /**
   * True while the contact reported through onRelease holds; while it stays true, update keeps the
   * stair stepping going instead of ending it.
   */
  protected boolean atStairTop;
  /**
   * While set, onKey ignores horizontal buttons, jumping, sliding and the push-back.
   */
  protected boolean onStairs;
  /**
   * Time the last stair sequence ended; mounting from the foot snaps bounds to the zone only when
   * more than 500 ms have passed since then.
   */
  protected long lastActionTime;
  /**
   * A button release seen during a stair sequence; update honours it at the next crouch step.
   */
  protected boolean stopRequested;
  /**
   * Remaining ticks of the backward push started by button 8; update also uses it as the push
   * speed on each tick.
   */
  protected int recoilFrames;
  /**
   * Current slide speed in pixels; 0 means no slide, which isSliding and the onKey guards rely on.
   */
  protected int slideRemaining;
  protected long slideStart;
  /**
   * Set by the second jump in the air and cleared on landing, so only one extra jump is allowed
   * per airtime.
   */
  protected boolean airJumpUsed;
  protected TiledImage legSprite;
  protected TiledImage headSprite;
  /**
   * Start of the 1 s window that follows a hurt state; while it runs, takeDamage ignores hits and
   * paint flickers.
   */
  protected long freezeTimer;
  protected boolean flickerToggle;
  /**
   * Time of the last MP regeneration, checked against 7 s in update.
   */
  protected long regenTimer;
  /**
   * Runs for 5 s after sub-weapon slot 3; takeDamage ignores every hit while it is not -1.
   */
  protected long auraTimer;
  /**
   * Started by startStunTimer for 3 s; while it runs, useItem refuses items 12-20.
   */
  protected long stunTimer;
  /**
   * Started by startShield for 3 s; while it runs, paint draws only image 37 in place of the
   * character.
   */
  protected long shieldTimer;
  protected long sparkTimer;
  /**
   * Frame counter of the spark overlay, advanced by every paint call.
   */
  protected int sparkFrame;
  /**
   * Heal flash frame from sub-weapon slot 8, advanced by each paint call from 0 to 3; -1 when
   * idle.
   */
  protected int flashFrame;
  /**
   * Animation frame of sub-weapon slot 12, advanced by each paint call; -1 when idle.
   */
  protected int effectFrame;
  /**
   * Chosen at random when slot 12 fires. While boostTimer runs, true adds half to the attack and
   * false cuts incoming damage to two thirds.
   */
  protected boolean powerBoosted;
  /**
   * Started by paint once the slot 12 animation passes frame 15; update expires it after 25 s.
   */
  protected long boostTimer;
  /**
   * Experience needed to leave each level 0-8; update stops levelling at 9.
   */
  protected int[] levelThresholds = new int[9];
  /**
   * Airborne ticks, counted up to 12. -1 means the tucked jump box was restored to full height; -2
   * means the restore was blocked, and counting stops.
   */
  protected int airJumpTicks;
  /**
   * Time a press was buffered for a follow-up input, such as a second press to slide or crouch
   * plus a direction. -1 means none; update expires it after 750 ms.
   */
  protected long inputBufferTime;
  /**
   * Set when crouch plus forward used the selected item; when the current attack or throw ends,
   * walking resumes while it is set.
   */
  protected boolean pendingRun;
  /**
   * Time button 1/15 was pressed in the air; a forward press within 750 ms uses the selected item.
   */
  protected long shortPressTime;
  /**
   * Set to one moveUnit against the facing direction when a slide ends in update.
   */
  protected int pushOffset;
  
  /**
   * Loads both sprite sheets and binds to the save data's stats, then lets reset set every other
   * field. reset must come last because it reads the sprite sizes, the session's save abilities
   * and the stats.
   */
  public PlayerCharacter(int headId, int legId, SideScrollingState world)
  {
    this.world = world;
    session = world.gameHost;
    headSprite = SoundPlayer.getImage(headId);
    legSprite = SoundPlayer.getImage(legId);
    stats = session.saveData.stats;
    itemCounts = new int[21];
    selectedItem = -1;
    reset();
  }
  
  /**
   * Puts the character back to standing idle with every effect timer off. The body box is one head
   * frame wide and two head heights tall. Sub-weapons are rebuilt and derived stats recomputed.
   * The three movement abilities are read from the save data: index 0 gates the special push, 1
   * the slide and 2 the double jump.
   */
  public final void reset()
  {
    state = 28;
    subState = 12;
    mode = 0;
    // moveUnit must be set before walkSpeed and before initSubWeapons, whose values derive from
    // it; an image height of 16 gives a walk speed of 8.
    moveUnit = ((byte)SoundPlayer.getImage(93).getHeight());
    stateDuration = 100L;
    walkSpeed = ((byte)(moveUnit / 2));
    atStairFoot = false;
    inAction = false;
    atStairTop = false;
    onStairs = false;
    stopRequested = false;
    touchDirection = 0;
    recoilFrames = 0;
    slideRemaining = 0;
    slideStart = 0L;
    airJumpUsed = false;
    bounds.width = headSprite.getFrameWidth();
    bounds.height = (headSprite.getHeight() * 2);
    selectedSlot = 0;
    freezeTimer = -1L;
    flickerToggle = false;
    // Regeneration counts from now, so the first MP tick comes 7 s after a reset.
    regenTimer = SoundPlayer.getTimerElapsed(1);
    auraTimer = -1L;
    sparkTimer = -1L;
    sparkFrame = -1;
    stunTimer = -1L;
    shieldTimer = -1L;
    flashFrame = -1;
    effectFrame = -1;
    boostTimer = -1L;
    velocityX = 0;
    velocityY = 0;
    // Only these nine entries exist, which is why update's level-up test stops at level 9.
    levelThresholds[0] = 50;
    levelThresholds[1] = 100;
    levelThresholds[2] = 250;
    levelThresholds[3] = 500;
    levelThresholds[4] = 1000;
    levelThresholds[5] = 2000;
    levelThresholds[6] = 3500;
    levelThresholds[7] = 6000;
    levelThresholds[8] = 9999;
    if (characterData == null) {
      characterData = new CharacterData();
    }
    itemSlot = 0;
    // Only base weapons 0-2 are remembered, so a reset while a temporary weapon is loaded keeps
    // the earlier base weapon.
    if (characterData.weaponType <= 2) {
      savedWeaponType = characterData.weaponType;
    }
    airJumpTicks = 0;
    initSubWeapons();
    // recomputeStats reads characterData.attackBonus, so it must follow the creation of
    // characterData.
    recomputeStats();
    inputBufferTime = -1L;
    pendingRun = false;
    shortPressTime = -1L;
    pushOffset = 0;
    attackStepOffset = 0;
    landedMidAttack = false;
    SaveData save = session.saveData;
    canSpecial = save.abilities[0];
    canDoubleJump = save.abilities[2];
    canSlide = save.abilities[1];
    lastActionTime = 0L;
  }
  
  /**
   * Handles one button press or release. Paired buttons share a behaviour: 1/15, 0/9, 2/11 (face
   * left), 3/13 (face right) and 4/12 (attack); 8 and 14 stand alone. Each branch refuses to act
   * during conflicting activity such as hurt state 6, a running slide, a push-back or the stairs.
   * Most actions just set state, subState, stateStartTime and velocity, and update carries them
   * on.
   */
  public final void onKey(int button, boolean pressed)
  {
    // busy is true in any state other than walking, idle or landing, and whenever the character is
    // airborne.
    boolean busy = ((state > 5) && (state != 28) && (state != 29)) || (mode != 0);
    switch (button)
    {
    case 1: 
    case 15: 
      // On the stairs, a press restarts stepping as subState 7 and turns the character along the
      // stair direction; a release during a sequence requests a stop.
      if (onStairs)
      {
        if ((!pressed) && (inAction)) {
          stopRequested = true;
        }
        if (state == 6) {
          return;
        }
        if (((subState == 6) || (subState == 7)) && (pressed))
        {
          subState = 7;
          if ((facingRight) && ((touchDirection == 1) || (touchDirection == 2))) {
            facingRight = false;
          }
          if ((!facingRight) && ((touchDirection == 3) || (touchDirection == 4))) {
            facingRight = true;
          }
          inAction = true;
          noGravity = true;
          onStairs = true;
        }
        return;
      }
      // At the top contact, a press snaps the box onto the zone for direction 2 when facing left
      // or direction 4 when facing right, then starts stepping as subState 7. Any other pairing
      // clears atStairTop and re-runs the press, so the ground branch handles it instead.
      if ((atStairTop) && (pressed) && (slideRemaining == 0))
      {
        if (state == 6) {
          return;
        }
        if ((!facingRight) && (touchDirection == 2))
        {
          bounds.x = (touchZone.x - moveUnit);
          // With y = zone.y - height + moveUnit, the bottom of the box lies one moveUnit below the
          // top of the zone.
          bounds.y = (touchZone.y - bounds.height + moveUnit);
        }
        else if ((facingRight) && (touchDirection == 4))
        {
          bounds.x = touchZone.x;
          bounds.y = (touchZone.y - bounds.height + moveUnit);
        }
        else
        {
          atStairTop = false;
          onKey(1, true);
          return;
        }
        velocityY = 0;
        velocityX = 0;
        state = 28;
        stateStartTime = SoundPlayer.getTimerElapsed(1);
        inAction = true;
        noGravity = true;
        onStairs = true;
        subState = 7;
        return;
      }
      // On the ground, a press from idle crouches (subState 8), or slides if a release was
      // buffered. A press during combo states 7-12, or a release while crouched, buffers the time
      // instead, so a quick second press becomes a slide.
      if (onGround)
      {
        if (pressed)
        {
          // The push-back must be over and no ground combo may be running, or the slide would cut
          // into either of them.
          if ((inputBufferTime > 0L) && (canSlide) && (recoilFrames == 0) && ((state < 7) || (state > 12)))
          {
            startSlide();
            inputBufferTime = -1L;
            return;
          }
          if (state == 28)
          {
            subState = 8;
            stateStartTime = SoundPlayer.getTimerElapsed(1);
          }
          else if ((state >= 7) && (state <= 12))
          {
            inputBufferTime = SoundPlayer.getTimerElapsed(1);
          }
        }
        else if (subState == 8) {
          inputBufferTime = SoundPlayer.getTimerElapsed(1);
        }
      }
      else {
        // In the air the press only arms the item shortcut that the direction buttons check.
        shortPressTime = SoundPlayer.getTimerElapsed(1);
      }
      break;
    case 0:
    case 9: 
      // Mounting the stairs needs a grounded character that is not hurt, pushed back or sliding;
      // while crouched, nothing happens.
      if (((onStairs) || (atStairFoot)) && (pressed) && (recoilFrames == 0) && (slideRemaining == 0) && (state != 6) && (onGround))
      {
        if (subState != 8)
        {
          // The 500 ms wait after leaving the stairs prevents an immediate re-snap. Otherwise the
          // box bottom is aligned with the zone bottom, with x one zone width left of the zone for
          // direction 1 and at the zone x for the other directions.
          if ((!onStairs) && (SoundPlayer.getTimerElapsed(1) - lastActionTime > 500L)) {
            if (touchDirection == 1)
            {
              bounds.x = touchZone.x;
              bounds.y = touchZone.y;
              
              bounds.x -= touchZone.width;
              bounds.y -= bounds.height - touchZone.height;
            }
            else
            {
              bounds.x = touchZone.x;
              bounds.y = touchZone.y;
              
              bounds.y -= bounds.height - touchZone.height;
            }
          }
          if ((!facingRight) && ((touchDirection == 1) || (touchDirection == 2))) {
            facingRight = true;
          }
          if ((facingRight) && ((touchDirection == 3) || (touchDirection == 4))) {
            facingRight = false;
          }
          velocityY = 0;
          velocityX = 0;
          
          state = 28;
          subState = 6;
          inAction = true;
          noGravity = true;
          onStairs = true;
        }
      }
      else if (pressed)
      {
        // Jump branch; it is refused on the stairs, while sliding, hurt or crouched, and during
        // combo states 7-20.
        if ((!onStairs) && (slideRemaining == 0) && (state != 6) && (subState != 8) && 
          ((state < 7) || (state > 20))) {
          // First jump: with moveUnit 16, velocityY drops by 16 + 2 = 18 and the box loses half a
          // leg height, which update tries to give back after 12 airborne ticks.
          if ((!busy) && (onGround))
          {
            mode = 55;
            state = 28;
            stateStartTime = SoundPlayer.getTimerElapsed(1);
            velocityX = walkSpeed * (facingRight ? 1 : -1);
            velocityY -= moveUnit + moveUnit / 8;
            bounds.height -= legSprite.getHeight() / 2;
            onGround = false;
            airJumpTicks = 0;
            if (GameSettings.configFlag63) {
              SoundPlayer.playSound(197, 1, true);
            }
          }
          else if ((!airJumpUsed) && (canDoubleJump))
          {
            airJumpUsed = true;
            stateStartTime = SoundPlayer.getTimerElapsed(1);
            velocityX = walkSpeed * (facingRight ? 1 : -1);
            
            velocityY = (-1 * (moveUnit / 2 + moveUnit / 8));
            onGround = false;
            // onGround was just cleared, so this shrinks the box when the legs had already been
            // restored (-1), or when the character is falling without a jump (mode not 55).
            // Otherwise the box is still tucked from the first jump.
            if ((airJumpTicks == -1) || ((mode != 55) && (!onGround))) {
              bounds.height -= legSprite.getHeight() / 2;
            }
            airJumpTicks = 0;
            mode = 55;
          }
        }
        // A jump press while crouched with a buffered release makes the character stand up
        // instead.
        if ((inputBufferTime > 0L) && (subState == 8) && ((state < 7) || (state > 12)))
        {
          subState = 12;
          stateStartTime = SoundPlayer.getTimerElapsed(1);
          inputBufferTime = -1L;
        }
      }
      else
      {
        // Releasing in the air stops the jump's horizontal drift; during a stair sequence the
        // release requests a stop instead.
        if (mode == 55) {
          velocityX = 0;
        }
        if (inAction)
        {
          stopRequested = true;
          return;
        }
      }
      break;
    case 8: 
      // Backward push: recoilFrames = moveUnit makes update drive the character against its facing
      // at speeds moveUnit, moveUnit - 1, down to 1, then return to idle. Walking is stopped
      // first.
      if ((!onStairs) && (pressed) && (recoilFrames == 0) && (slideRemaining == 0) && (state != 6) && (onGround) && (canSpecial))
      {
        if ((mode == 0) && (state <= 5))
        {
          state = 28;
          subState = 12;
          stateStartTime = SoundPlayer.getTimerElapsed(1);
          velocityX = 0;
        }
        recoilFrames = moveUnit;
        state = 26;
        subState = 9;
        attackStepOffset = 0;
      }
      break;
    case 2: 
    case 3: 
    case 11: 
    case 13: 
      if (onStairs) {
        return;
      }
      // backward means the button points away from the current facing: 2/11 while facing right, or
      // 3/13 while facing left.
      boolean backward = ((facingRight) && ((button == 2) || (button == 11))) || ((!facingRight) && ((button == 3) || (button == 13)));
      if (pressed)
      {
        // With the air item shortcut armed, forward uses the selected item; backward leaves the
        // switch, so facing and walking stay as they are.
        if (shortPressTime > 0L)
        {
          if (!backward)
          {
            spawnSelectedItem();
            return;
          }
          break;
        }
        else if (inputBufferTime > 0L)
        {
          if (backward)
          {
            if ((!onStairs) && (recoilFrames == 0) && (onGround) && (slideRemaining == 0) && (state != 6) && (canSpecial))
            {
              if ((mode == 0) && (state <= 5))
              {
                state = 28;
                subState = 12;
                stateStartTime = SoundPlayer.getTimerElapsed(1);
                velocityX = 0;
              }
              recoilFrames = moveUnit;
              state = 26;
              subState = 9;
              inputBufferTime = -1L;
              attackStepOffset = 0;
            }
          }
          else if ((state < 7) || (state > 12))
          {
            if (subState == 8)
            {
              subState = 12;
              stateStartTime = SoundPlayer.getTimerElapsed(1);
              inputBufferTime = -1L;
            }
            spawnSelectedItem();
            pendingRun = true;
          }
        }
        else if ((!busy) || ((mode != 0) && ((state < 7) || (state > 20))))
        {
          facingRight = ((button == 3) || (button == 13));
        }
        // From idle on the ground and not crouched, a press starts the walk cycle at state 1, and
        // update steps it from there.
        if ((state == 28) && (subState != 8) && (mode == 0))
        {
          state = 1;
          subState = 1;
          stateStartTime = SoundPlayer.getTimerElapsed(1);
          velocityX = walkSpeed * (facingRight ? 1 : -1);
        }
      }
      else
      {
        // A release stops walking but leaves any other state alone.
        pendingRun = false;
        if ((mode == 0) && (state <= 5))
        {
          state = 28;
          subState = 12;
          stateStartTime = SoundPlayer.getTimerElapsed(1);
          velocityX = 0;
        }
      }
      break;
    case 14: 
      if ((!onStairs) && (pressed) && (recoilFrames == 0) && (slideRemaining == 0) && (state != 6) && (onGround) && (canSlide))
      {
        // A slide is refused during the ground combo 7-12 but allowed during the other combo
        // states.
        if ((state < 7) || (state > 12)) {
          startSlide();
        }
      }
      break;
    case 4: 
    case 12: 
      // Attack is allowed when not busy or when airborne, but never during combo states 7-20 or
      // while hurt. comboStyle 0 starts at state 7 and style 1 at state 13; a temporary weapon
      // still loaded is swapped back first.
      if ((pressed) && ((!busy) || (mode != 0)) && ((state < 7) || (state > 20)) && (state != 6))
      {
        if (characterData.weaponType != savedWeaponType) {
          loadCharacter(savedWeaponType);
        }
        if (characterData.comboStyle == 0) {
          state = 7;
        } else if (characterData.comboStyle == 1) {
          state = 13;
        }
        stateStartTime = SoundPlayer.getTimerElapsed(1);
        stateDuration = 100L;
        // On the ground the character stops; in the air the jump's drift is kept.
        if (mode == 0) {
          velocityX = 0;
        }
      }
      break;
    }
  }
  
  /**
   * Runs once per tick. It expires effect timers, regenerates MP, applies one earned level,
   * expires buffered inputs, advances stair steps or the push-back, restores the jump box, and
   * then advances the current state by its elapsed time. delta is taken before any change made in
   * this call.
   */
  public final void update()
  {
    long delta = SoundPlayer.getTimerElapsed(1) - stateStartTime;
    // Each timer uses -1 as off: freeze lasts 1 s, shield and stun 3 s, aura 5 s, spark 3.5 s and
    // the boost 25 s.
    if ((freezeTimer > 0L) && (SoundPlayer.getTimerElapsed(1) - freezeTimer > 1000L)) {
      freezeTimer = -1L;
    }
    if ((shieldTimer > 0L) && (SoundPlayer.getTimerElapsed(1) - shieldTimer > 3000L)) {
      shieldTimer = -1L;
    }
    if ((stunTimer > 0L) && (SoundPlayer.getTimerElapsed(1) - stunTimer > 3000L)) {
      stunTimer = -1L;
    }
    if ((auraTimer > 0L) && (SoundPlayer.getTimerElapsed(1) - auraTimer > 5000L)) {
      auraTimer = -1L;
    }
    if ((sparkTimer > 0L) && (SoundPlayer.getTimerElapsed(1) - sparkTimer > 3500L)) {
      sparkTimer = -1L;
    }
    if ((boostTimer > 0L) && (SoundPlayer.getTimerElapsed(1) - boostTimer > 25000L)) {
      boostTimer = -1L;
    }
    // Every 7 s, MP gains 1% of maxMp and at least 1: a maxMp of 60 gives 1, and 300 gives 3. The
    // clamp also trims MP that is already above the maximum.
    if (SoundPlayer.getTimerElapsed(1) - regenTimer > 7000L)
    {
      PlayerStats ps = stats;
      if (ps.mp < ps.maxMp)
      {
        int regen = 1 * ps.maxMp / 100;
        if (regen < 1) {
          regen = 1;
        }
        ps.mp += regen;
      }
      if (ps.mp > ps.maxMp) {
        ps.mp = ps.maxMp;
      }
      regenTimer = SoundPlayer.getTimerElapsed(1);
    }
    // At most one level is gained per tick, tested against levelThresholds[level]: level 2 with
    // 250 experience becomes 3. The level is raised before the range test, so reaching 3 already
    // uses the 5-8 gains.
    if ((stats.level < 9) && (stats.experience >= levelThresholds[stats.level]))
    {
      stats.level += 1;
      if (stats.level < 3)
      {
        stats.strength += SoundPlayer.randomInRange(3, 5);
        stats.vitality += SoundPlayer.randomInRange(3, 5);
        stats.defense += SoundPlayer.randomInRange(3, 5);
        stats.intelligence += SoundPlayer.randomInRange(3, 5);
      }
      else if ((stats.level >= 3) && (stats.level < 7))
      {
        stats.strength += SoundPlayer.randomInRange(5, 8);
        stats.vitality += SoundPlayer.randomInRange(5, 8);
        stats.defense += SoundPlayer.randomInRange(5, 8);
        stats.intelligence += SoundPlayer.randomInRange(5, 8);
      }
      else if (stats.level >= 7)
      {
        stats.strength += SoundPlayer.randomInRange(9, 12);
        stats.vitality += SoundPlayer.randomInRange(9, 12);
        stats.defense += SoundPlayer.randomInRange(9, 12);
        stats.intelligence += SoundPlayer.randomInRange(9, 12);
      }
      // Stats are recomputed first, so HP and MP are refilled to the new maxima.
      recomputeStats();
      stats.hp = stats.maxHp;
      stats.mp = stats.maxMp;
      
      int x = bounds.x + bounds.width / 2;
      int y = bounds.y + bounds.height / 2;
      world.getEffects().spawn(x, y, Strings.getInstance().getWord(120));
      if (GameSettings.configFlag63) {
        SoundPlayer.playSound(202, 1, true);
      }
    }
    // A crouch with a buffered release stands up after 750 ms, unless the ground combo is running.
    if ((inputBufferTime != -1L) && (SoundPlayer.getTimerElapsed(1) - inputBufferTime > 750L) && 
      (subState == 8) && ((state < 7) || (state > 12)))
    {
      subState = 12;
      stateStartTime = SoundPlayer.getTimerElapsed(1);
      inputBufferTime = -1L;
    }
    if ((shortPressTime != -1L) && (SoundPlayer.getTimerElapsed(1) - shortPressTime > 750L)) {
      shortPressTime = -1L;
    }
    // Stair sequence: each time stateDuration passes, a step (subState 6 or 7) is followed by a 50
    // ms crouch step (8) while atStairTop holds. Once atStairTop no longer holds, the step instead
    // applies its final offset and ends the sequence.
    if (inAction)
    {
      if (delta > stateDuration)
      {
        stateStartTime = SoundPlayer.getTimerElapsed(1);
        if ((subState == 6) || (subState == 7))
        {
          if (atStairTop)
          {
            // Facing right on direction 1 with step 6 rises, facing left on direction 2 with step
            // 7 moves left, facing left on direction 3 with step 6 rises, and facing right on
            // direction 4 with step 7 moves right. Any other pairing moves nothing.
            if ((subState == 6) && (facingRight) && (touchDirection == 1)) {
              bounds.y -= moveUnit;
            } else if ((subState == 7) && (!facingRight) && (touchDirection == 2)) {
              bounds.x -= moveUnit;
            } else if ((subState == 6) && (!facingRight) && (touchDirection == 3)) {
              bounds.y -= moveUnit;
            } else if ((subState == 7) && (facingRight) && (touchDirection == 4)) {
              bounds.x += moveUnit;
            }
            subState = 8;
            stateDuration = 50L;
          }
          else
          {
            if ((subState == 6) && (facingRight) && (touchDirection == 1))
            {
              bounds.x += moveUnit;
              bounds.y -= moveUnit;
            }
            else if ((subState == 7) && (!facingRight) && (touchDirection == 2))
            {
              bounds.x -= moveUnit;
            }
            else if ((subState == 6) && (!facingRight) && (touchDirection == 3))
            {
              bounds.x -= moveUnit;
              bounds.y -= moveUnit;
            }
            else if ((subState == 7) && (facingRight) && (touchDirection == 4))
            {
              bounds.x += moveUnit;
            }
            noGravity = false;
            inAction = false;
            stopRequested = false;
            onStairs = false;
            lastActionTime = SoundPlayer.getTimerElapsed(1);
            state = 28;
            subState = 12;
          }
        }
        else if (subState == 8)
        {
          if ((facingRight) && (touchDirection == 1))
          {
            subState = 6;
            bounds.x += moveUnit;
          }
          else if ((!facingRight) && (touchDirection == 2))
          {
            subState = 7;
            bounds.y += moveUnit;
          }
          else if ((!facingRight) && (touchDirection == 3))
          {
            subState = 6;
            bounds.x -= moveUnit;
          }
          else if ((facingRight) && (touchDirection == 4))
          {
            subState = 7;
            bounds.y += moveUnit;
          }
          stateDuration = 100L;
          if (stopRequested)
          {
            stopRequested = false;
            inAction = false;
          }
        }
      }
    }
    else if (recoilFrames > 0)
    {
      if (facingRight) {
        velocityX = -1 * recoilFrames;
      } else {
        velocityX = recoilFrames;
      }
      recoilFrames--;
      if (recoilFrames == 0)
      {
        state = 28;
        subState = 12;
        velocityX = 0;
        stateDuration = 100L;
      }
    }
    // After 12 airborne ticks, the box is tested at full height (both half-leg additions) with
    // isBlocked and argument 27. If that reports a hit, the box stays tucked (-2); otherwise it
    // grows back downward (-1).
    if ((mode == 55) && (!onGround))
    {
      if (airJumpTicks >= 0) {
        airJumpTicks += 1;
      }
      if (airJumpTicks > 12)
      {
        airJumpTicks = -1;
        Rect standBox;
        (standBox = new Rect(bounds)).height += legSprite.getHeight() / 2;
        standBox.height += legSprite.getHeight() / 2;
        if (world.level.isBlocked(standBox, (byte)27)) {
          airJumpTicks = -2;
        } else {
          bounds.height += legSprite.getHeight() / 2;
        }
      }
    }
    switch (state)
    {
    case 0: 
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
      // Walk frames advance every stateDuration + 20 ms (120 ms by default) through states 1-5 and
      // wrap to 0, with subState following as the leg frame. The return skips the rest of this
      // tick.
      if (delta > stateDuration + 20L)
      {
        stateStartTime = SoundPlayer.getTimerElapsed(1);
        state += 1;
        subState += 1;
        
        if (state > 5)
        {
          state = 0;
          subState = 0;
          return;
        }
      }
      break;
    case 6: 
      // Hurt lasts 500 ms and then starts the 1 s freezeTimer window, during which hits are
      // ignored.
      if (delta > 500L)
      {
        state = 28;
        if (!onStairs) {
          subState = 12;
        }
        velocityX = 0;
        stateStartTime = SoundPlayer.getTimerElapsed(1);
        freezeTimer = SoundPlayer.getTimerElapsed(1);
      }
      break;
    case 7: 
    case 8: 
    case 9: 
    case 11: 
    case 12: 
    case 13: 
    case 14: 
    case 15: 
    case 17: 
    case 19: 
      // Combo frames advance after stateDuration scaled by speedPercent: 100 ms at 90% gives 90
      // ms. For types 0-2, state 9 is held 500 ms and plays a sound on entry. States 10, 16, 18
      // and 20 are skipped; renderWhip draws them as the second half of the pose before them.
      if (delta > stateDuration * characterData.speedPercent / 100L)
      {
        stateStartTime = SoundPlayer.getTimerElapsed(1);
        // Resetting to 100 before leaving state 9 stops the following frames from inheriting the
        // 500 ms hold.
        if ((state == 9) && (getWeaponType() <= 2)) {
          stateDuration = 100L;
        }
        state += 1;
        if ((state == 9) && (getWeaponType() <= 2) && (GameSettings.configFlag63)) {
          SoundPlayer.playSound(getWeaponType() == 0 ? 196 : 204, 1, true);
        }
        if ((state == 10) || (state == 16) || (state == 18) || (state == 20)) {
          state += 1;
        }
        if ((state == 9) && (getWeaponType() <= 2)) {
          stateDuration = 500L;
        }
        // The ground combo steps the body forward and back. After the increment, states 8, 9, 11
        // and 12 use table entries 0, 1, 3 and 4; entry 2 would belong to the skipped state 10.
        // That gives +mu/4, +mu/2, -mu/2 and -mu/4, netting zero. The state <= 12 test keeps the
        // index inside the tables when the combo ends at 13.
        if ((!landedMidAttack) && (subState != 8) && (getWeaponType() <= 2) && (mode == 0) && 
          (!onStairs) && (state <= 12))
        {
          int[] legFrames = { 1, 3, -1, 1, 0 };
          int[] stepX = { moveUnit / 4, moveUnit / 2, 0, -moveUnit / 2, -moveUnit / 4 };
          subState = legFrames[(state - 7 - 1)];
          int x = facingRight ? stepX[(state - 7 - 1)] : -stepX[(state - 7 - 1)];
          bounds.x += x;
          attackStepOffset += x;
        }
        // Weapon type 8 fires a projectile from the front edge of the attack box of its final
        // frame.
        if ((getWeaponType() == 8) && (state == 19))
        {
          Rect box = getAttackBox();
          int x = facingRight ? box.x + box.width - SoundPlayer.getImage(61).getFrameWidth() / 2 : 
            box.x - SoundPlayer.getImage(61).getFrameWidth() / 2;
          int y = box.y + box.height / 2 - SoundPlayer.getImage(61).getHeight() / 2;
          
          world.addProjectile(new Projectile(x, y, 100, true, 2, 0, true, true, facingRight, 500, false, 0, 61, 0, false, 50, world, 0, false));
        }
        // maxState stays -1 for any other comboStyle, which ends the combo at once.
        int maxState = -1;
        if (characterData.comboStyle == 0) {
          maxState = 12;
        } else if (characterData.comboStyle == 1) {
          maxState = 19;
        }
        // At the combo's end a temporary weapon is restored and the character returns to idle, or
        // walks on if pendingRun is set.
        if (state > maxState)
        {
          attackStepOffset = 0;
          landedMidAttack = false;
          if (getWeaponType() > 2) {
            loadCharacter(savedWeaponType);
          }
          state = 28;
          if ((mode == 0) && (!onStairs))
          {
            subState = 12;
            inputBufferTime = -1L;
            if (pendingRun)
            {
              state = 1;
              subState = 1;
              stateStartTime = SoundPlayer.getTimerElapsed(1);
              velocityX = walkSpeed * (facingRight ? 1 : -1);
            }
          }
        }
      }
      break;
    case 21: 
    // Throw: state 21, then 22 (paint adds frame 23 beside it); the next step jumps to 24, exceeds
    // 23 and returns to idle in the same tick.
    case 22: 
      if (delta > stateDuration)
      {
        stateStartTime = SoundPlayer.getTimerElapsed(1);
        state += 1;
        if (state == 23) {
          state += 1;
        }
        if (state > 23)
        {
          state = 28;
          if ((mode == 0) && (!onStairs))
          {
            subState = 12;
            if (pendingRun)
            {
              state = 1;
              subState = 1;
              stateStartTime = SoundPlayer.getTimerElapsed(1);
              velocityX = walkSpeed * (facingRight ? 1 : -1);
            }
          }
        }
      }
      break;
    case 27: 
      // After 500 ms the character returns to idle; on the stairs it keeps its stair leg pose.
      if (delta > 500L)
      {
        state = 28;
        if (!onStairs) {
          subState = 12;
        }
        velocityX = 0;
        stateStartTime = SoundPlayer.getTimerElapsed(1);
      }
      break;
    case 29: 
      // Landing lasts stateDuration and also drops any buffered input.
      if (delta > stateDuration)
      {
        stateStartTime = SoundPlayer.getTimerElapsed(1);
        inputBufferTime = -1L;
        state = 28;
        subState = 12;
      }
      break;
    case 30: 
      // Slide: speed drops by mu/8 each tick (20, 18, down to 2 for moveUnit 16). If it runs out
      // before 650 ms, it is held at mu/8 until then. At the end, the low, long slide box changes
      // back to the standing shape and a push offset is recorded.
      if (facingRight) {
        velocityX = slideRemaining;
      } else {
        velocityX = -1 * slideRemaining;
      }
      slideRemaining -= moveUnit / 8;
      if (slideRemaining <= 0) {
        if (SoundPlayer.getTimerElapsed(1) - slideStart < 650L) {
          slideRemaining = moveUnit / 8;
        }
      }
      if ((slideRemaining <= 0) || (SoundPlayer.getTimerElapsed(1) - slideStart > 650L))
      {
        slideRemaining = 0;
        velocityX = 0;
        state = 28;
        subState = 12;
        bounds.y -= moveUnit * 2;
        bounds.height += moveUnit * 2;
        bounds.width -= moveUnit * 2;
        // Only facing right needs x moved: startSlide grew the box to the right when facing right
        // and moved x left when facing left, so in both cases the standing box ends up at the
        // slide's leading end.
        if (facingRight) {
          bounds.x += moveUnit * 2;
        }
        if (facingRight) {
          pushOffset = -moveUnit;
        } else {
          pushOffset = moveUnit;
        }
      }
      break;
    }
  }
  
  /**
   * Draws the head and leg sprites at the world bounds shifted by screenX/screenY, mirrored when
   * facing left, then overlays the effect animations. The spark, flash and slot 12 counters
   * advance here, so those animations run at the paint rate.
   */
  public final void paint(Graphics g, int screenX, int screenY)
  {
    // During the post-hurt window every other call draws nothing, which makes the character
    // flicker.
    if (freezeTimer > 0L)
    {
      if (!flickerToggle)
      {
        flickerToggle = true; return;
      }
      flickerToggle = false;
    }
    // An active shield replaces the whole character, including every overlay.
    if (shieldTimer > 0L)
    {
      if (facingRight) {
        SoundPlayer.getImage(37).drawFrame(g, screenX + bounds.x, screenY + bounds.y, 0, 20);
      } else {
        SoundPlayer.getImage(37).drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y, 0, 20);
      }
      return;
    }
    // Crouching draws everything half a head lower; walk and standing leg poses shift down by one
    // pixel.
    if (subState == 8) {
      screenY += headSprite.getHeight() / 2;
    } else if ((subState <= 5) || (subState == 12)) {
      screenY++;
    }
    // Airborne: the head shows the attack pose when renderWhip draws one. Otherwise it shows frame
    // state, or for idle frame 0, or frame 2 after a double jump. The legs show frame 7 once the
    // tucked box is restored and frame 8 before that.
    if (mode == 55)
    {
      int f = 0;
      if (airJumpUsed) {
        f = 2;
      }
      if (facingRight)
      {
        if (!renderWhip(g, screenX, screenY)) {
          headSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y, state == 28 ? f : state, 20);
        }
        legSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 
          airJumpTicks == -1 ? 7 : 8, 20);
        if (state == 22) {
          headSprite.drawFrame(g, screenX + bounds.x + headSprite.getFrameWidth(), screenY + bounds.y, state + 1, 20);
        }
      }
      else
      {
        if (!renderWhip(g, screenX, screenY)) {
          headSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y, state == 28 ? f : state, 20);
        }
        legSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 
          airJumpTicks == -1 ? 7 : 8, 20);
        if (state == 22) {
          headSprite.drawFrameFlipped(g, screenX + bounds.x - headSprite.getFrameWidth(), screenY + bounds.y, state + 1, 20);
        }
      }
    }
    else
    {
      switch (state)
      {
      case 0: 
      case 1: 
      case 2: 
      case 3: 
      case 4: 
      case 5: 
      case 6: 
        if (facingRight)
        {
          headSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y, state, 20);
          legSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 
            subState == 12 ? 0 : subState, 20);
        }
        else
        {
          headSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y, state, 20);
          legSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 
            subState == 12 ? 0 : subState, 20);
        }
        break;
      case 7: 
      case 8: 
      case 9: 
      case 11: 
      case 12: 
      case 13: 
      case 14: 
      case 15: 
      case 17: 
      case 19: 
        if (facingRight)
        {
          renderWhip(g, screenX, screenY);
          legSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 
            subState == 12 ? 0 : subState, 20);
        }
        else
        {
          renderWhip(g, screenX, screenY);
          legSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 
            subState == 12 ? 0 : subState, 20);
        }
        break;
      case 21: 
      case 22: 
        if (facingRight)
        {
          headSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y, state, 20);
          legSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 
            subState == 12 ? 0 : subState, 20);
          if (state == 22) {
            headSprite.drawFrame(g, screenX + bounds.x + headSprite.getFrameWidth(), 
              screenY + bounds.y, state + 1, 20);
          }
        }
        else
        {
          headSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y, state, 20);
          legSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 
            subState == 12 ? 0 : subState, 20);
          if (state == 22) {
            headSprite.drawFrameFlipped(g, screenX + bounds.x - headSprite.getFrameWidth(), screenY + bounds.y, 
              state + 1, 20);
          }
        }
        break;
      case 24: 
        // The death pose is two head frames wide, matching the box widened in takeDamage; when
        // facing left the second frame sits one frame width to the left.
        int wd = -1 * headSprite.getFrameWidth();
        if (facingRight)
        {
          headSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y, state, 20);
          headSprite.drawFrame(g, screenX + bounds.x - wd, screenY + bounds.y, state + 1, 20);
        }
        else
        {
          headSprite.drawFrameFlipped(g, screenX + bounds.x + wd, screenY + bounds.y, state + 1, 20);
          headSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y, state, 20);
        }
        break;
      case 26: 
        if (facingRight)
        {
          headSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y, 26, 20);
          legSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 9, 20);
        }
        else
        {
          headSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y, 26, 20);
          legSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 9, 20);
        }
        break;
      case 27: 
        if (facingRight)
        {
          headSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y, state, 20);
          legSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 
            subState == 12 ? 0 : subState, 20);
        }
        else
        {
          headSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y, state, 20);
          legSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 
            subState == 12 ? 0 : subState, 20);
        }
        break;
      case 28: 
        if (facingRight)
        {
          headSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y, 0, 20);
          legSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 
            subState == 12 ? 0 : subState, 20);
        }
        else
        {
          headSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y, 0, 20);
          legSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 
            subState == 12 ? 0 : subState, 20);
        }
        break;
      case 29: 
        if (facingRight)
        {
          headSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y, 0, 20);
          legSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 8, 20);
        }
        else
        {
          headSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y, 0, 0);
          legSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y + headSprite.getHeight(), 8, 20);
        }
        break;
      case 30: 
        // The slide box is two moveUnits wider than the standing box, so two leg frames are drawn
        // side by side, swapped in order when facing left.
        if (facingRight)
        {
          legSprite.drawFrame(g, screenX + bounds.x, screenY + bounds.y, 10, 20);
          legSprite.drawFrame(g, screenX + bounds.x + moveUnit * 2, screenY + bounds.y, 11, 20);
        }
        else
        {
          legSprite.drawFrameFlipped(g, screenX + bounds.x + moveUnit * 2, screenY + bounds.y, 10, 20);
          legSprite.drawFrameFlipped(g, screenX + bounds.x, screenY + bounds.y, 11, 20);
        }
        break;
      }
    }
    // The aura image is centred on the head width and on the combined height of head and legs.
    if (auraTimer > 0L) {
      SoundPlayer.getImage(46).drawFrame(g, bounds.x + headSprite.getFrameWidth() / 2 - 
        SoundPlayer.getImage(46).getFrameWidth() / 2 + screenX, 
        
        bounds.y + (headSprite.getHeight() + legSprite.getHeight()) / 2 - 
        SoundPlayer.getImage(46).getHeight() / 2 + screenY, 0, 20);
    }
    if (sparkTimer > 0L)
    {
      // The spark alternates frames 0 and 1 just in front of the box.
      if (facingRight) {
        SoundPlayer.getImage(47).drawFrame(g, bounds.x + bounds.width + screenX, 
          bounds.y + screenY, sparkFrame % 2, 20);
      } else {
        SoundPlayer.getImage(47).drawFrameFlipped(g, bounds.x - 
          SoundPlayer.getImage(47).getFrameWidth() + screenX, bounds.y + screenY, sparkFrame % 2, 20);
      }
      sparkFrame += 1;
    }
    // Four calls draw frames 0, 1, 0, 1, then the flash turns off.
    if (flashFrame > -1)
    {
      SoundPlayer.getImage(50).drawFrame(g, bounds.x + bounds.width / 2 - 
        SoundPlayer.getImage(50).getFrameWidth() / 2 + screenX, 
        bounds.y + (headSprite.getHeight() + legSprite.getHeight()) / 2 - 
        SoundPlayer.getImage(50).getHeight() / 2 + screenY, 
        
        flashFrame % 2, 20);
      flashFrame += 1;
      if (flashFrame > 3) {
        flashFrame = -1;
      }
    }
    if (effectFrame > -1)
    {
      SoundPlayer.getImage(54).drawFrame(g, bounds.x + bounds.width / 2 - 
        SoundPlayer.getImage(54).getFrameWidth() / 2 + screenX, 
        bounds.y + (headSprite.getHeight() + legSprite.getHeight()) / 2 - 
        SoundPlayer.getImage(54).getHeight() / 2 + screenY, effectFrame % 3, 
        20);
      effectFrame += 1;
      // Past frame 15 the boost timer starts and the counter jumps ahead to the next value on
      // frame 2 (boosted) or frame 0 (not boosted), so only that frame repeats. Boosted, the
      // counter goes 16 to 17, then 20, 23 and so on to 59 and 62, and stops once it passes 60.
      if (effectFrame > 15)
      {
        if (boostTimer < 0L) {
          boostTimer = SoundPlayer.getTimerElapsed(1);
        }
        if (powerBoosted) {
          for (;;)
          {
            effectFrame += 1;
            if (effectFrame % 3 == 2) {
              break;
            }
          }
        } else {
          for (;;)
          {
            effectFrame += 1;
            if (effectFrame % 3 == 0) {
              break;
            }
          }
        }
      }
      if (effectFrame > 60) {
        effectFrame = -1;
      }
    }
  }
  
  public final void reverseDirection() {}

  /**
   * Lands the character; it is ignored when already grounded or dead. It ends a slide, restores a
   * tucked jump box, clears the airborne state and enters landing state 29, except during combo
   * states 7-9, which continue. A landing during 7-12 also sets landedMidAttack.
   */
  public final void activate()
  {
    if ((onGround) || (isDead())) {
      return;
    }
    if ((state >= 7) && (state <= 12)) {
      landedMidAttack = true;
    }
    if (state == 30)
    {
      bounds.y -= moveUnit * 2;
      bounds.height += moveUnit * 2;
      bounds.width -= moveUnit * 2;
      bounds.x += moveUnit * 2;
      
      slideRemaining = 0;
    }
    // Growing the box upward (y reduced by the amount added to the height) keeps its bottom edge
    // where the landing placed it.
    if ((mode == 55) && (bounds.height < headSprite.getHeight() + legSprite.getHeight()))
    {
      bounds.y -= legSprite.getHeight() / 2;
      bounds.height += legSprite.getHeight() / 2;
    }
    mode = 0;
    onGround = true;
    airJumpUsed = false;
    airJumpTicks = 0;
    if ((state < 7) || (state > 9))
    {
      state = 29;
      subState = 8;
      stateStartTime = SoundPlayer.getTimerElapsed(1);
    }
    velocityX = 0;
    if (GameSettings.configFlag63) {
      SoundPlayer.playSound(199, 1, true);
    }
  }
  
  /**
   * Contact used for mounting from the foot. on=false only clears atStairFoot and keeps the last
   * zone; on=true also records a new Rect built from tile, plus the direction.
   */
  public final void onContact(boolean on, Rect tile, int dir)
  {
    if (!on)
    {
      atStairFoot = on;
      return;
    }
    atStairFoot = on;
    touchZone = new Rect(tile);
    touchDirection = dir;
  }
  
  /**
   * Same as onContact but for atStairTop. Both share touchZone and touchDirection, so the latest
   * contact of either kind decides the zone.
   */
  public final void onRelease(boolean on, Rect tile, int dir)
  {
    if (!on)
    {
      atStairTop = on;
      return;
    }
    atStairTop = on;
    touchZone = new Rect(tile);
    touchDirection = dir;
  }
  
  /**
   * Fires the sub-weapon in selectedSlot if MP covers its cost, paying before anything else. Kinds
   * other than 4 go through spawnProjectile, whose result is returned for the caller to add. Kind
   * 4 slots act here directly, through timers, heals or projectiles added to the world, and return
   * null.
   */
  private Projectile spawnSubWeapon()
  {
    PlayerStats ps;
    if ((ps = stats).mp < subWeapons[selectedSlot].mpCost) {
      return null;
    }
    ps.mp -= subWeapons[selectedSlot].mpCost;
    if (ps.mp < 0) {
      ps.mp = 0;
    }
    if (GameSettings.configFlag63) {
      SoundPlayer.playSound(205, 1, true);
    }
    if (subWeapons[selectedSlot].kind != 4)
    {
      if (inputBufferTime > 0L) {
        inputBufferTime = -1L;
      }
      return spawnProjectile();
    }
    // Slots 3 and 4 exclude each other: starting one clears the other's timer.
    if (selectedSlot == 3)
    {
      auraTimer = SoundPlayer.getTimerElapsed(1);
      sparkTimer = -1L;
    }
    else if (selectedSlot == 4)
    {
      sparkTimer = SoundPlayer.getTimerElapsed(1);
      sparkFrame = 0;
      auraTimer = -1L;
    }
    else if (selectedSlot == 6)
    {
      // Slot 6 rains 30 projectiles in 10 columns, one image 85 frame width apart and centred on
      // the box. Each is moved by up to half a frame sideways and starts one and a half box
      // heights above the top. The three per column get a random start value between 0 and -3,
      // then that value minus 1 and minus 2.
      int x = bounds.x + bounds.width / 2 - SoundPlayer.getImage(85).getFrameWidth() * 5;
      
      for (int i = 0; i < 10; i++)
      {
        int lift = SoundPlayer.randomInRange(0, -3);
        world.addProjectile(new Projectile(x + i * SoundPlayer.getImage(85).getFrameWidth() + 
          SoundPlayer.randomInRange(-(SoundPlayer.getImage(85).getFrameWidth() / 2), 
          SoundPlayer.getImage(85).getFrameWidth() / 2), bounds.y - bounds.height * 3 / 2, 100, 
          true, 0, lift, false, true, facingRight, 4000, false, 0, 85, 0, true, subWeapons[selectedSlot].power, world, 0, false));
        
        lift--;world.addProjectile(new Projectile(x + i * SoundPlayer.getImage(85).getFrameWidth() + 
          SoundPlayer.randomInRange(-(SoundPlayer.getImage(85).getFrameWidth() / 2), 
          SoundPlayer.getImage(85).getFrameWidth() / 2), bounds.y - bounds.height * 3 / 2, 100, 
          true, 0, lift, false, true, facingRight, 4000, false, 0, 85, 0, true, subWeapons[selectedSlot].power, world, 0, false));
        
        lift--;world.addProjectile(new Projectile(x + i * SoundPlayer.getImage(85).getFrameWidth() + 
          SoundPlayer.randomInRange(-(SoundPlayer.getImage(85).getFrameWidth() / 2), 
          SoundPlayer.getImage(85).getFrameWidth() / 2), bounds.y - bounds.height * 3 / 2, 100, 
          true, 0, lift, false, true, facingRight, 4000, false, 0, 85, 0, true, subWeapons[selectedSlot].power, world, 0, false));

      }

    }
    else if (selectedSlot == 8)
    {
      // Slot 8 heals by its power (80) up to maxHp and starts the flash animation.
      ps.hp += subWeapons[selectedSlot].power;
      if (ps.hp > ps.maxHp) {
        ps.hp = ps.maxHp;
      }
      flashFrame = 0;
    }
    else if (selectedSlot == 9)
    {
      // Slot 9 starts just off-screen behind the character, one image height above the top of the
      // view: left of the view when facing right, right of it when facing left.
      Rect r = world.level.getScreenOffset();
      int x;
      if (facingRight)
      {
        x = r.x - SoundPlayer.getImage(51).getFrameWidth();
      }
      else
      {
        x = r.x + r.width + SoundPlayer.getImage(51).getFrameWidth();
      }
      int y = r.y - SoundPlayer.getImage(51).getHeight();
      
      world.addProjectile(new Projectile(x, y, subWeapons[selectedSlot].damagePercent, 
        false, moveUnit / 5, moveUnit / 3, true, true, facingRight, subWeapons[selectedSlot].lifetime, 
        false, 0, 51, 7, true, subWeapons[selectedSlot].power, world, 0, false));
    }
    else if (selectedSlot == 12)
    {
      // Slot 12 only starts the animation; paint starts boostTimer later, and clearing it here
      // lets a repeat use restart the full 25 s.
      effectFrame = 0;
      powerBoosted = (SoundPlayer.randomInRange(0, 1) == 1);
      if (boostTimer > 0L) {
        boostTimer = -1L;
      }
    }
    else if (selectedSlot == 13)
    {
      // Slot 13 fires three copies, level with the top, middle and bottom of the box.
      world.addProjectile(new Projectile(bounds.x + (facingRight ? bounds.width : -SoundPlayer.getImage(45).getFrameWidth()), 
        bounds.y, 100, true, moveUnit / 4, 0, true, true, facingRight, 6000, false, 0, 45, 0, false, 45, world, 0, false));
      world.addProjectile(new Projectile(bounds.x + (facingRight ? bounds.width : -SoundPlayer.getImage(45).getFrameWidth()), 
        bounds.y + bounds.height / 2 - SoundPlayer.getImage(45).getHeight() / 2, 100, true, moveUnit / 4, 0, 
        true, true, facingRight, 6000, false, 0, 45, 0, false, 45, world, 0, false));
      world.addProjectile(new Projectile(bounds.x + (facingRight ? bounds.width : -SoundPlayer.getImage(45).getFrameWidth()), 
        bounds.y + bounds.height - SoundPlayer.getImage(45).getHeight(), 100, true, moveUnit / 4, 0, 
        true, true, facingRight, 6000, false, 0, 45, 0, false, 45, world, 0, false));
    }
    return null;
  }
  
  /**
   * Uses the current selection. Item numbers below 21 go to useItem and consume one unit on
   * success; 22-31 map through the table to an itemSlot (22 gives 1, 31 gives 0) for useItemSlot.
   * Only that second path can return a projectile, because useItem adds its own.
   */
  public final Projectile useSelectedItem()
  {
    if (selectedItem == -1) {
      return null;
    }
    if (selectedItem < 21)
    {
      if (!useItem(selectedItem)) {
        return null;
      }
      // A count of 999 marks a stock that is never used up.
      if (itemCounts[selectedItem] != 999) {
        itemCounts[selectedItem] -= 1;
      }
      if (GameSettings.configFlag63) {
        SoundPlayer.playSound(205, 1, true);
      }
    }
    else
    {
      if (selectedItem < 32)
      {
        itemSlot = new int[] { 1, 7, 8, 9, 6, 2, 4, 3, 5, 0 }[(selectedItem - 22)];
        return useItemSlot();
      }
      return null;
    }
    return null;
  }
  
  /**
   * Slots 0-5 swap in weapon type 3-8 for one combo. They need MP strictly above the cost (6, 12,
   * 20, 10, 13, 15) and the same readiness as a normal attack. Slots 6-9 select sub-weapon 0, 7,
   * 10 or 11 and fire it. Example: slot 1 with 12 MP is refused; with 13 MP it loads type 4 and
   * leaves 1.
   */
  private Projectile useItemSlot()
  {
    int[] newlevel = { 3, 4, 5, 6, 7, 8, 0, 7, 10, 11 };
    int[] mpcost = { 6, 12, 20, 10, 13, 15, 0, 0, 0, 0 };
    
    PlayerStats ps = stats;
    int cost = mpcost[itemSlot];
    if (itemSlot < 6)
    {
      boolean busy = ((state > 5) && (state != 28) && (state != 29)) || (mode != 0);
      if (((!busy) || (mode != 0)) && ((state < 7) || (state > 20)))
      {
        if (ps.mp <= cost) {
          return null;
        }
        if (inputBufferTime > 0L) {
          inputBufferTime = -1L;
        }
        // The base type is saved before loading, so the combo's end can restore it.
        if (characterData.weaponType <= 2) {
          savedWeaponType = characterData.weaponType;
        }
        loadCharacter(newlevel[itemSlot]);
        ps.mp -= cost;
        if (ps.mp < 0) {
          ps.mp = 0;
        }
        if (characterData.comboStyle == 0) {
          state = 7;
        }
        else if (characterData.comboStyle == 1) {
          state = 13;
        }
        stateStartTime = SoundPlayer.getTimerElapsed(1);
        if (mode == 0) {
          velocityX = 0;
        }
        if (GameSettings.configFlag63) {
          SoundPlayer.playSound(206, 1, true);
        }
      }
      return null;
    }
    selectedSlot = newlevel[itemSlot];
    return spawnSubWeapon();
  }
  
  /**
   * Builds the selected sub-weapon's projectile from its SubWeaponDef at the front edge of the
   * box, centred vertically, and starts throw pose 21. It returns null without changing state when
   * busy on the ground, already throwing, or in state 27.
   */
  private Projectile spawnProjectile()
  {
    Projectile projectile = null;
    boolean busy = ((state > 5) && (state != 28) && (state != 29)) || (mode != 0);
    if (((!busy) || (mode != 0)) && ((state < 21) || (state > 23)) && (state != 27))
    {
      int yd = 0;int xd = 0;
      // Crouching lowers the launch point by one moveUnit; slot 5 appears one moveUnit further
      // ahead and one image height higher.
      if (subState == 8) {
        yd += moveUnit;
      }
      if (selectedSlot == 5)
      {
        xd += (facingRight ? moveUnit : -moveUnit);
        yd -= SoundPlayer.getImage(subWeapons[selectedSlot].imageId).getHeight();
      }
      projectile = new Projectile((facingRight ? bounds.x + bounds.width : bounds.x - 
        SoundPlayer.getImage(subWeapons[selectedSlot].imageId).getFrameWidth()) + xd, 
        bounds.y + bounds.height / 2 - SoundPlayer.getImage(subWeapons[selectedSlot].imageId).getHeight() / 2 + yd, 
        
        subWeapons[selectedSlot].damagePercent, subWeapons[selectedSlot].destroyOnHit, 
        subWeapons[selectedSlot].speedX, subWeapons[selectedSlot].speedY, 
        subWeapons[selectedSlot].straight, true, facingRight, subWeapons[selectedSlot].lifetime, 
        subWeapons[selectedSlot].tinted, subWeapons[selectedSlot].tintColor, subWeapons[selectedSlot].imageId, 
        subWeapons[selectedSlot].kind, 
        subWeapons[selectedSlot].persistent, subWeapons[selectedSlot].power, world, 0, false);
      state = 21;
      stateStartTime = SoundPlayer.getTimerElapsed(1);
      if (mode == 0) {
        velocityX = 0;
      }
    }
    return projectile;
  }
  
  /**
   * Returns an empty Rect outside the attack states. Otherwise it picks hitbox index i from the
   * state the same way renderWhip picks the weapon frame, skipping paired states 10, 16, 18 and
   * 20, and places the box from characterData's tables.
   */
  public final Rect getAttackBox()
  {
    Rect r = new Rect();
    if ((state < 7) || (state > 20)) {
      return r;
    }
    int dOffset = 0;
    if (characterData.comboStyle == 0) {
      dOffset = 7;
    } else if (characterData.comboStyle == 1) {
      dOffset = 13;
    }
    // Index examples: comboStyle 0 state 11 gives 11 - 7 - 1 = 3; comboStyle 1 state 17 gives 4 -
    // 1 = 3, and state 19 gives 6 - 2 = 4.
    int i = state - dOffset;
    if (characterData.comboStyle == 0)
    {
      if (state > 9) {
        i--;
      }
    }
    else if (characterData.comboStyle == 1)
    {
      if (state > 15) {
        i--;
      }
      if (state > 17) {
        i--;
      }
      if (state > 19) {
        i--;
      }
    }
    if (facingRight)
    {
      r.x = (bounds.x + characterData.offsetX[i]);
      r.width = characterData.hitWidth[i];
      // In the whip's state 9 the box grows by one moveUnit toward the back in both facings.
      if (((characterData.weaponType == 0) || (characterData.weaponType == 1) || (characterData.weaponType == 2)) && 
        (state == 9))
      {
        r.x -= moveUnit;
        r.width += moveUnit;
      }
    }
    else
    {
      // Mirrored when facing left: the weaponWidth terms cancel, leaving x = bounds.x + width -
      // offsetX[i] - hitWidth[i]. With width 16, offset 48 and hit width 50, the box starts 82
      // left of bounds.x, mirroring 48 to 98 on the right.
      r.x = 
        (bounds.x + bounds.width - characterData.offsetX[i] - characterData.weaponWidth + (characterData.weaponWidth - characterData.hitWidth[i]));
      r.width = characterData.hitWidth[i];
      if (((characterData.weaponType == 0) || (characterData.weaponType == 1) || (characterData.weaponType == 2)) && 
        (state == 9))
      {
        r.width += moveUnit;
      }
    }
    int yOffset = bounds.y + characterData.offsetY[i];
    if (subState == 8) {
      yOffset += headSprite.getHeight() / 2;
    }
    r.y = yOffset;
    r.height = characterData.hitHeight[i];
    return r;
  }
  
  /**
   * A new Rect from bounds; when crouching on the ground, outside the death pose, its top is
   * lowered by half a leg height.
   */
  public final Rect getBodyBox()
  {
    Rect r = new Rect(bounds);
    if ((subState == 8) && (state != 24))
    {
      if (onGround)
      {
        r.y += legSprite.getHeight() / 2;
        r.height -= legSprite.getHeight() / 2;
      }
    }
    return r;
  }
  
  /**
   * maxHp is 9 × vitality and maxMp is 3 × intelligence, so a vitality of 20 gives 180. Current HP
   * and MP are left for callers to refill or clamp.
   */
  private void recomputeStats()
  {
    PlayerStats ps;
    (ps = stats).maxHp = (ps.vitality * 9);
    stats.maxMp = (stats.intelligence * 3);
    
    recomputeDerived();
  }
  
  /**
   * attack is strength plus the weapon's attackBonus, at least 1. damageReduction is half of
   * defense and acts as a percentage in takeDamage. loadCharacter calls this again whenever the
   * weapon changes.
   */
  private void recomputeDerived()
  {
    PlayerStats ps;
    (ps = stats).attack = (ps.strength + characterData.attackBonus);
    if (stats.attack < 1) {
      stats.attack = 1;
    }
    stats.damageReduction = (stats.defense / 2);
  }
  
  /**
   * Ignored while hurt, during the 1 s freezeTimer window, or while the aura runs. Otherwise, a
   * running non-boosted buff cuts the damage to two thirds, then damageReduction percent is
   * removed, leaving at least 1. For 50 damage with reduction 20, the boost path gives 33 - 6 = 27
   * and the normal path 50 - 10 = 40.
   */
  public final void takeDamage(int damage)
  {
    if (state == 6) {
      return;
    }
    if (isTimeFrozen()) {
      return;
    }
    if (auraTimer >= 0L) {
      return;
    }
    int dmg = damage;
    if ((boostTimer > 0L) && (!isPowerBoosted()))
    {
      dmg = dmg * 2 / 3;
    }
    PlayerStats ps;
    int realDamage;
    if ((realDamage = dmg - dmg * (ps = stats).damageReduction / 100) < 1) {
      realDamage = 1;
    }
    ps.hp -= realDamage;
    // A hit ends a slide and any push-back.
    if (state == 30)
    {
      bounds.y -= moveUnit * 2;
      bounds.height += moveUnit * 2;
      bounds.width -= moveUnit * 2;
      bounds.x += moveUnit * 2;
      
      slideRemaining = 0;
    }
    if (recoilFrames != 0) {
      recoilFrames = 0;
    }
    if (ps.hp <= 0)
    {
      ps.hp = 0;
      shieldTimer = -1L;
      
      // experience lost on death, as a share of the current level's span
      int percent = 0;
      // Span of the current level: level 2 spans 250 - 100 = 150, so 20% loses 30 and experience
      // cannot fall below 100. At level 9 the min clamps the index to 8, the span is 0, and
      // nothing is lost.
      int range = levelThresholds[Math.min(stats.level, levelThresholds.length - 1)] - (stats.level == 0 ? 0 : levelThresholds[(stats.level - 1)]);
      if (stats.level < 4) {
        percent = 20;
      } else if ((stats.level >= 4) && (stats.level < 8)) {
        percent = 15;
      } else if (stats.level >= 8) {
        percent = 10;
      }
      int loss = range * percent / 100;
      stats.experience -= loss;
      if (stats.experience <= (stats.level == 0 ? 0 : levelThresholds[(stats.level - 1)])) {
        stats.experience = (stats.level == 0 ? 0 : levelThresholds[(stats.level - 1)]);
      }
      state = 24;
      subState = 12;
      inputBufferTime = -1L;
      mode = 0;
      velocityX = 0;
      // The dead box is widened to two head frames around its centre and cut to one head height at
      // its bottom, matching the lying pose painted for state 24.
      if (bounds.width < headSprite.getFrameWidth() * 2)
      {
        int extra = headSprite.getFrameWidth() * 2 - bounds.width;
        bounds.width += extra;
        bounds.x -= extra / 2;
      }
      if (bounds.height > headSprite.getHeight())
      {
        int extra = bounds.height - headSprite.getHeight();
        bounds.y += extra;
        bounds.height -= extra;
      }
      return;
    }
    // A hit during an attack resets stateDuration, which state 9 may have stretched to 500 ms.
    if ((state >= 7) && (state <= 20)) {
      stateDuration = 100L;
    }
    state = 6;
    if (inAction) {
      stopRequested = true;
    }
    stateStartTime = SoundPlayer.getTimerElapsed(1);
    inputBufferTime = -1L;
    if (world.boss != null)
    {
      if (GameSettings.configFlag63) {
        SoundPlayer.playSound(208, 1, true);
      }
    }
    else if (GameSettings.configFlag63) {
      SoundPlayer.playSound(203, 1, true);
    }
    // Off the stairs, the hurt pose slides back at moveUnit/8 against the facing. On the stairs it
    // stays in place, and stopRequested ends the stepping.
    if (!onStairs)
    {
      subState = 12;
      if (facingRight) {
        velocityX = -(moveUnit / 8);
      } else {
        velocityX = moveUnit / 8;
      }
      attackStepOffset = 0;
    }
  }
  
  private boolean isTimeFrozen()
  {
    if (freezeTimer > 0L) {
      return true;
    }
    return false;
  }
  
  public final int getHp()
  {
    return stats.hp;
  }
  
  public final boolean isDead()
  {
    if (stats.hp < 1) {
      return true;
    }
    return false;
  }
  
  public final int getMaxHp()
  {
    return stats.maxHp;
  }
  
  public final int getMp()
  {
    return stats.mp;
  }
  
  public final int getMaxMp()
  {
    return stats.maxMp;
  }
  
  public final int getWeaponType()
  {
    return characterData.weaponType;
  }
  
  /**
   * While a boosted buff runs, half the attack is added: 40 becomes 60.
   */
  public final int getAttack()
  {
    int dmg = stats.attack;
    if ((boostTimer > 0L) && (isPowerBoosted())) {
      dmg += stats.attack * 1 / 2;
    }
    return dmg;
  }
  
  public final boolean isBarrierActive()
  {
    if (shieldTimer > 0L) {
      return true;
    }
    return false;
  }
  
  public final boolean isStunned()
  {
    if (stunTimer > 0L) {
      return true;
    }
    return false;
  }
  
  public final boolean isSparking()
  {
    if (sparkTimer > 0L) {
      return true;
    }
    return false;
  }
  
  public final boolean isBoosted()
  {
    if (boostTimer > 0L) {
      return true;
    }
    return false;
  }
  
  public final boolean isSliding()
  {
    if (slideRemaining > 0) {
      return true;
    }
    return false;
  }
  
  public final boolean isAttacking()
  {
    if ((state >= 7) && (state <= 20)) {
      return true;
    }
    return false;
  }
  
  /**
   * True only during the ground combo with a type 0-2 weapon, on the ground, off the stairs and
   * not crouched.
   */
  public final boolean canUseSubWeapon()
  {
    if ((subState != 8) && (state >= 7) && (state <= 12) && (getWeaponType() <= 2) && (mode == 0) && (!onStairs)) {
      return true;
    }
    return false;
  }
  
  public final boolean isPowerBoosted()
  {
    return powerBoosted;
  }
  
  /**
   * Adding 5 vitality raises maxHp by 45, and HP is refilled.
   */
  public final void levelUpHp()
  {
    stats.vitality += 5;
    recomputeStats();
    stats.hp = stats.maxHp;
  }
  
  /**
   * Adding 5 intelligence raises maxMp by 15, and MP is refilled.
   */
  public final void levelUpMp()
  {
    stats.intelligence += 5;
    recomputeStats();
    stats.mp = stats.maxMp;
  }
  
  /**
   * Loads weapon type 0-8 from a 26-value row: width, height, five offsetX, five offsetY, five
   * hitWidth, five hitHeight, image id, speedPercent, comboStyle and attackBonus. Types 9 and
   * above are ignored. Row 0 gives offsets -20, -20, 48, 31, 26, speed 90 and bonus 26.
   */
  public final void loadCharacter(int type)
  {
    if (type >= 9) {
      return;
    }
    int[][] weaponTable = { { 50, 23, -20, -20, 48, 31, 26, 15, 11, 17, 15, 10, 21, 
      35, 50, 45, 11, 23, 14, 4, 15, 20, 55, 90, 0, 26 }, 
      
      { 59, 30, -21, -21, 48, 31, 25, 15, 6, 14, 8, 9, 22, 39, 
      53, 59, 38, 30, 30, 10, 17, 20, 63, 90, 0, 58 }, 
      
      { 61, 32, -25, -25, 48, 31, 24, 15, 9, 17, 11, 5, 26, 42, 60, 61, 33, 32, 23, 5, 
      17, 23, 64, 80, 0, 83 }, 
      
      { 72, 22, -18, -14, 37, 31, 24, 12, 15, 15, 10, 7, 19, 
      29, 44, 72, 22, 19, 14, 18, 22, 22, 65, 30, 0, 24 }, 
      
      { 49, 51, -36, 24, 40, 45, 42, -34, -51, -29, 12, 29, 37, 
      14, 37, 48, 49, 37, 51, 37, 14, 22, 66, 110, 1, 63 }, 
      
      { 42, 30, -29, 15, 37, 43, 41, -26, -30, -22, 8, 26, 32, 
      25, 31, 42, 39, 30, 30, 30, 20, 25, 56, 120, 1, 77 }, 
      
      { 33, 30, -12, 3, 46, 31, 24, 31, 29, 19, 12, 5, 15, 15, 
      26, 33, 13, 24, 24, 30, 15, 24, 58, 70, 0, 31 }, 
      
      { 49, 21, -17, -12, 47, 31, 24, 11, 12, 11, 12, 8, 19, 
      27, 47, 49, 32, 19, 17, 16, 17, 21, 57, 80, 0, 43 }, 
      
      { 34, 30, -23, 17, 38, 43, 42, -18, -30, -19, 1, 19, 25, 
      16, 24, 34, 33, 23, 30, 29, 24, 27, 59, 30, 1, 47 } };
    
    String[] weaponname = { "LEATHER WHIP", "FLAME WHIP", "VAMPIRE KILLER", "PLATINUM BLADE", "DEMON SWORD", 
      "LIGHTNING HAMMER", "MURAMASA", "VJAYA", "CRISSAEGRIM" };
    
    int[] row = weaponTable[type];
    int k = 0;
    characterData.weaponWidth = row[(k++)];
    characterData.weaponHeight = row[(k++)];
    for (int i = 0; i < 5; i++) {
      characterData.offsetX[i] = row[(k++)];
    }
    for (int i = 0; i < 5; i++) {
      characterData.offsetY[i] = row[(k++)];
    }
    for (int i = 0; i < 5; i++) {
      characterData.hitWidth[i] = row[(k++)];
    }
    for (int i = 0; i < 5; i++) {
      characterData.hitHeight[i] = row[(k++)];
    }
    characterData.imageId = row[(k++)];
    characterData.speedPercent = row[(k++)];
    characterData.comboStyle = row[(k++)];
    characterData.attackBonus = row[k];
    if (type == 0) {
      Strings.getInstance().getWord(20);
    } else if (type == 1) {
      Strings.getInstance().getWord(21);
    } else if (type == 2) {
      Strings.getInstance().getWord(22);
    } else if (type == 3) {
      Strings.getInstance().getWord(23);
    } else if (type == 4) {
      Strings.getInstance().getWord(24);
    } else if (type == 5) {
      Strings.getInstance().getWord(25);
    }
    // When moveUnit is 8, every geometry value is halved, with integer division rounding toward
    // zero (-20 becomes -10, 15 becomes 7); image id, speed, style and bonus stay as they are.
    if (moveUnit == 8)
    {
      characterData.weaponWidth /= 2;
      characterData.weaponHeight /= 2;
      for (int i = 0; i < 5; i++)
      {
        characterData.offsetX[i] /= 2;
        characterData.offsetY[i] /= 2;
        characterData.hitWidth[i] /= 2;
        characterData.hitHeight[i] /= 2;
      }
    }
    // weaponType is written last and derived stats recomputed, so attack follows the new bonus.
    characterData.weaponType = type;
    recomputeDerived();
  }
  
  /**
   * Applies item 0-20 if it is in stock; the stock itself is left to the caller. Items 0-11 heal
   * HP and/or MP by a share of the maximum or a fixed amount, clamped to the maxima. Items 12-20
   * select a sub-weapon slot and fire it, but are refused while stunned or when MP is short.
   * Returns false when refused.
   */
  public final boolean useItem(int itemnum)
  {
    if ((itemnum < 0) || (itemnum >= itemCounts.length)) {
      return false;
    }
    if (itemCounts[itemnum] <= 0) {
      return false;
    }
    if ((isStunned()) && (itemnum >= 12) && (itemnum <= 20)) {
      return false;
    }
    switch (itemnum)
    {
    case 0: 
      // With maxHp 180, item 0 heals 36.
      stats.hp += getMaxHp() / 5;
      break;
    case 1: 
      stats.hp += getMaxHp() / 4;
      break;
    case 2: 
      stats.hp += getMaxHp() / 8;
      break;
    case 3: 
      stats.hp += getMaxHp() / 20;
      break;
    case 4: 
      stats.hp += getMaxHp() / 10;
      break;
    case 5: 
      stats.hp += getMaxHp() / 2;
      break;
    case 6: 
      stats.hp += getMaxHp() / 3;
      break;
    case 7: 
      stats.hp += 50;
      break;
    case 8: 
      stats.mp += 25;
      break;
    case 9: 
      stats.hp += getMaxHp();
      break;
    case 10: 
      stats.mp += getMaxMp();
      break;
    case 11: 
      stats.hp += getMaxHp();
      stats.mp += getMaxMp();
      break;
    case 12: 
      selectedSlot = 1;
      break;
    case 13: 
      selectedSlot = 3;
      break;
    case 14: 
      selectedSlot = 4;
      break;
    case 15: 
      selectedSlot = 5;
      break;
    case 16: 
      selectedSlot = 6;
      break;
    case 17: 
      selectedSlot = 8;
      break;
    case 18: 
      selectedSlot = 9;
      break;
    case 19: 
      selectedSlot = 12;
      break;
    case 20: 
      selectedSlot = 13;
    }
    if (getHp() > getMaxHp()) {
      stats.hp = getMaxHp();
    }
    if (getMp() > getMaxMp()) {
      stats.mp = getMaxMp();
    }
    // MP is checked here, so a refusal returns false before spawnSubWeapon spends anything;
    // selectedSlot is already changed by then.
    if (itemnum > 11)
    {
      if (stats.mp < subWeapons[selectedSlot].mpCost) {
        return false;
      }
      world.addProjectile(spawnSubWeapon());
    }
    return true;
  }
  
  /**
   * The direction shortcuts fire only selections above 11 (sub-weapon items and item slots);
   * healing items cannot be used this way.
   */
  private void spawnSelectedItem()
  {
    if (selectedItem > 11) {
      world.addProjectile(useSelectedItem());
    }
  }
  
  public final void startShield()
  {
    shieldTimer = SoundPlayer.getTimerElapsed(1);
    velocityX = 0;
  }
  
  public final void startStunTimer()
  {
    stunTimer = SoundPlayer.getTimerElapsed(1);
  }
  
  public final boolean isCrouched()
  {
    if (subState == 8) {
      return true;
    }
    return false;
  }
  
  /**
   * Draws the attack pose: the head frame for the state, then the weapon image's frame i at that
   * frame's offset, mirrored around the box's right edge when facing left. For states 9, 15, 17
   * and 19 it adds the next head frame one frame width ahead. Returns false outside the attack
   * states so callers draw a normal head.
   */
  private boolean renderWhip(Graphics g, int offsetX, int offsetY)
  {
    if ((state < 7) || (state > 20)) {
      return false;
    }
    int dOffset = 0;
    if (characterData.comboStyle == 0) {
      dOffset = 7;
    } else if (characterData.comboStyle == 1) {
      dOffset = 13;
    }
    int i = state - dOffset;
    if (characterData.comboStyle == 0)
    {
      if (state > 9) {
        i--;
      }
    }
    else if (characterData.comboStyle == 1)
    {
      if (state > 15) {
        i--;
      }
      if (state > 17) {
        i--;
      }
      if (state > 19) {
        i--;
      }
    }
    if (facingRight)
    {
      headSprite.drawFrame(g, offsetX + bounds.x, offsetY + bounds.y, state, 20);
      SoundPlayer.getImage(characterData.imageId).drawFrame(g, 
        offsetX + bounds.x + characterData.offsetX[i], offsetY + bounds.y + characterData.offsetY[i], i, 20);
      if ((state == 9) || (state == 15) || (state == 17) || (state == 19)) {
        headSprite.drawFrame(g, offsetX + bounds.x + headSprite.getFrameWidth(), offsetY + bounds.y, 
          state + 1, 20);
      }
    }
    else
    {
      headSprite.drawFrameFlipped(g, offsetX + bounds.x, offsetY + bounds.y, state, 20);
      SoundPlayer.getImage(characterData.imageId).drawFrameFlipped(g, 
        offsetX + bounds.x + bounds.width - characterData.offsetX[i], offsetY + bounds.y + characterData.offsetY[i], i, 24);
      if ((state == 9) || (state == 15) || (state == 17) || (state == 19)) {
        headSprite.drawFrameFlipped(g, offsetX + bounds.x - headSprite.getFrameWidth(), offsetY + bounds.y, 
          state + 1, 20);
      }
    }
    return true;
  }
  
  /**
   * Rebuilds all 14 definitions, with speeds as fractions of moveUnit (slot 1: 3/4 of 16 = 12).
   * Kind 4 slots (3, 4, 6, 8, 9, 12, 13) are handled inside spawnSubWeapon; there, besides mpCost,
   * they read at most power, damagePercent and lifetime. The other slots go through
   * spawnProjectile, which passes every field.
   */
  private void initSubWeapons()
  {
    for (int i = 0; i < subWeapons.length; i++) {
      subWeapons[i] = new SubWeaponDef();
    }
    subWeapons[0].imageId = 43;
    subWeapons[0].damagePercent = 100;
    subWeapons[0].destroyOnHit = true;
    // Slot 0 is the only one launched both forward and upward that is not straight: 8 and -8 for
    // moveUnit 16.
    subWeapons[0].speedX = (moveUnit * 2 / 4);
    subWeapons[0].speedY = (-moveUnit / 2);
    subWeapons[0].straight = false;
    subWeapons[0].lifetime = 2000;
    subWeapons[0].tinted = false;
    subWeapons[0].tintColor = 0;
    subWeapons[0].kind = 3;
    subWeapons[0].persistent = false;
    subWeapons[0].mpCost = 5;
    subWeapons[0].power = 11;
    Strings.getInstance().getWord(26);
    
    subWeapons[1].imageId = 44;
    subWeapons[1].damagePercent = 100;
    subWeapons[1].destroyOnHit = true;
    subWeapons[1].speedX = (moveUnit * 3 / 4);
    subWeapons[1].speedY = 0;
    subWeapons[1].straight = true;
    subWeapons[1].lifetime = 2000;
    subWeapons[1].tinted = true;
    subWeapons[1].tintColor = 65485;
    subWeapons[1].kind = 0;
    subWeapons[1].persistent = false;
    subWeapons[1].mpCost = 0;
    subWeapons[1].power = 28;
    Strings.getInstance().getWord(27);
    
    subWeapons[2].imageId = 45;
    subWeapons[2].damagePercent = 100;
    subWeapons[2].destroyOnHit = true;
    subWeapons[2].speedX = (moveUnit * 3 / 4);
    subWeapons[2].speedY = 0;
    subWeapons[2].straight = true;
    subWeapons[2].lifetime = 2000;
    subWeapons[2].tinted = true;
    subWeapons[2].tintColor = 16711680;
    subWeapons[2].kind = 1;
    subWeapons[2].persistent = false;
    subWeapons[2].mpCost = 5;
    subWeapons[2].power = 8;
    Strings.getInstance().getWord(28);
    
    subWeapons[3].imageId = 46;
    subWeapons[3].damagePercent = 100;
    subWeapons[3].destroyOnHit = true;
    subWeapons[3].speedX = 0;
    subWeapons[3].speedY = 0;
    subWeapons[3].straight = true;
    subWeapons[3].lifetime = 5000;
    subWeapons[3].tinted = false;
    subWeapons[3].tintColor = 0;
    subWeapons[3].kind = 4;
    subWeapons[3].persistent = false;
    subWeapons[3].mpCost = 0;
    subWeapons[3].power = 0;
    Strings.getInstance().getWord(29);
    
    subWeapons[4].imageId = 47;
    subWeapons[4].damagePercent = 100;
    subWeapons[4].destroyOnHit = true;
    subWeapons[4].speedX = 0;
    subWeapons[4].speedY = 0;
    subWeapons[4].straight = true;
    subWeapons[4].lifetime = 3500;
    subWeapons[4].tinted = false;
    subWeapons[4].tintColor = 0;
    subWeapons[4].kind = 4;
    subWeapons[4].persistent = false;
    subWeapons[4].mpCost = 0;
    subWeapons[4].power = 0;
    Strings.getInstance().getWord(30);
    
    subWeapons[5].imageId = 48;
    subWeapons[5].damagePercent = 150;
    subWeapons[5].destroyOnHit = false;
    subWeapons[5].speedX = 0;
    subWeapons[5].speedY = 0;
    subWeapons[5].straight = true;
    subWeapons[5].lifetime = 300;
    subWeapons[5].tinted = true;
    subWeapons[5].tintColor = 9894655;
    subWeapons[5].kind = 0;
    subWeapons[5].persistent = false;
    subWeapons[5].mpCost = 0;
    subWeapons[5].power = 35;
    Strings.getInstance().getWord(31);
    
    subWeapons[6].imageId = 85;
    subWeapons[6].damagePercent = 50;
    subWeapons[6].destroyOnHit = true;
    subWeapons[6].speedX = 0;
    subWeapons[6].speedY = 0;
    subWeapons[6].straight = false;
    subWeapons[6].lifetime = 300;
    subWeapons[6].tinted = false;
    subWeapons[6].tintColor = 0;
    subWeapons[6].kind = 4;
    subWeapons[6].persistent = false;
    subWeapons[6].mpCost = 0;
    subWeapons[6].power = 30;
    Strings.getInstance().getWord(32);
    
    subWeapons[7].imageId = 49;
    subWeapons[7].damagePercent = 100;
    subWeapons[7].destroyOnHit = true;
    subWeapons[7].speedX = (moveUnit * 2 / 4);
    subWeapons[7].speedY = 0;
    subWeapons[7].straight = true;
    subWeapons[7].lifetime = 4000;
    subWeapons[7].tinted = false;
    subWeapons[7].tintColor = 0;
    subWeapons[7].kind = 5;
    subWeapons[7].persistent = false;
    subWeapons[7].mpCost = 5;
    subWeapons[7].power = 10;
    Strings.getInstance().getWord(33);
    
    subWeapons[8].imageId = 50;
    subWeapons[8].damagePercent = 100;
    subWeapons[8].destroyOnHit = false;
    subWeapons[8].speedX = 0;
    subWeapons[8].speedY = 0;
    subWeapons[8].straight = true;
    subWeapons[8].lifetime = 2000;
    subWeapons[8].tinted = false;
    subWeapons[8].tintColor = 0;
    subWeapons[8].kind = 4;
    subWeapons[8].persistent = false;
    subWeapons[8].mpCost = 0;
    subWeapons[8].power = 80;
    Strings.getInstance().getWord(34);
    
    subWeapons[9].imageId = 51;
    subWeapons[9].damagePercent = 100;
    subWeapons[9].destroyOnHit = false;
    subWeapons[9].speedX = 0;
    subWeapons[9].speedY = 0;
    subWeapons[9].straight = true;
    subWeapons[9].lifetime = 20000;
    subWeapons[9].tinted = false;
    subWeapons[9].tintColor = 0;
    subWeapons[9].kind = 4;
    subWeapons[9].persistent = true;
    subWeapons[9].mpCost = 0;
    subWeapons[9].power = 80;
    Strings.getInstance().getWord(35);
    
    subWeapons[10].imageId = 52;
    subWeapons[10].damagePercent = 50;
    subWeapons[10].destroyOnHit = true;
    subWeapons[10].speedX = (moveUnit * 2 / 4);
    subWeapons[10].speedY = 0;
    subWeapons[10].straight = true;
    subWeapons[10].lifetime = 4000;
    subWeapons[10].tinted = false;
    subWeapons[10].tintColor = 0;
    subWeapons[10].kind = 8;
    subWeapons[10].persistent = false;
    subWeapons[10].mpCost = 12;
    subWeapons[10].power = 22;
    Strings.getInstance().getWord(36);
    
    subWeapons[11].imageId = 53;
    subWeapons[11].damagePercent = 100;
    subWeapons[11].destroyOnHit = true;
    subWeapons[11].speedX = (moveUnit * 2 / 4);
    subWeapons[11].speedY = (-(moveUnit / 8));
    subWeapons[11].straight = true;
    subWeapons[11].lifetime = 4000;
    subWeapons[11].tinted = false;
    subWeapons[11].tintColor = 0;
    subWeapons[11].kind = 10;
    subWeapons[11].persistent = false;
    subWeapons[11].mpCost = 7;
    subWeapons[11].power = 20;
    Strings.getInstance().getWord(37);
    
    subWeapons[12].imageId = 54;
    subWeapons[12].damagePercent = 75;
    subWeapons[12].destroyOnHit = true;
    subWeapons[12].speedX = 0;
    subWeapons[12].speedY = 0;
    subWeapons[12].straight = true;
    subWeapons[12].lifetime = 2000;
    subWeapons[12].tinted = false;
    subWeapons[12].tintColor = 0;
    subWeapons[12].kind = 4;
    subWeapons[12].persistent = false;
    subWeapons[12].mpCost = 0;
    subWeapons[12].power = 1;
    Strings.getInstance().getWord(38);
    
    subWeapons[13].imageId = 45;
    subWeapons[13].damagePercent = 100;
    subWeapons[13].destroyOnHit = false;
    subWeapons[13].speedX = (moveUnit / 8);
    subWeapons[13].speedY = 0;
    subWeapons[13].straight = true;
    subWeapons[13].lifetime = 5000;
    subWeapons[13].tinted = false;
    subWeapons[13].tintColor = 0;
    subWeapons[13].kind = 4;
    subWeapons[13].persistent = false;
    subWeapons[13].mpCost = 0;
    subWeapons[13].power = 45;
    Strings.getInstance().getWord(39);
  }
  
  /**
   * Starts a slide if a box two moveUnits lower and reaching two moveUnits forward is not reported
   * by isBlocked with argument 19. The body box then takes that low, long shape (32 shorter and 32
   * wider for moveUnit 16), and the speed starts at moveUnit + moveUnit/4 = 20. Walking is stopped
   * first.
   */
  private void startSlide()
  {
    if ((mode == 0) && (state <= 5))
    {
      state = 28;
      subState = 12;
      stateStartTime = SoundPlayer.getTimerElapsed(1);
      velocityX = 0;
    }
    Rect r;
    (r = new Rect(bounds)).y += moveUnit * 2;
    // The test box is one pixel shorter and one narrower than the box the slide will use.
    r.height -= moveUnit * 2 + 1;
    r.width += moveUnit * 2 - 1;
    if (!facingRight) {
      r.x -= moveUnit * 2;
    }
    if (world.level.isBlocked(r, (byte)19)) {
      return;
    }
    slideRemaining = moveUnit + moveUnit / 4;
    slideStart = SoundPlayer.getTimerElapsed(1);
    state = 30;
    subState = 10;
    bounds.y += moveUnit * 2;
    bounds.height -= moveUnit * 2;
    bounds.width += moveUnit * 2;
    inputBufferTime = -1L;
    // Facing left, the extra width goes in front by moving x back; facing right it extends to the
    // right from the same x.
    if (!facingRight) {
      bounds.x -= moveUnit * 2;
    }
  }
}
