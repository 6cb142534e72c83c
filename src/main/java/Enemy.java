/*
 * Runs one of five scripted opponents, kinds 0 to 4, inside a side-scrolling stage. The
 * constructor sets each kind's animation set, start position, health and armor. activate() moves
 * it out of the inert state 0, and update(), called every tick, advances a per-kind state machine
 * by comparing SoundPlayer.getTimerElapsed(1) with stateTime. Movement goes through LevelMap, and
 * attacks add Projectile or GameEnemy objects to the host. render() draws the sprites, a teleport
 * beam and a blink after each hit. Contact damage goes through onPlayerTouch and incoming damage
 * through applyHit, which on defeat sets state 8, adds score and for kinds 1, 2 and 4 unlocks a
 * player ability.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All timing in this class reads the same timer, SoundPlayer.getTimerElapsed(1), so stateTime,
 * hitTime, lastAttackTime and flashStart can be compared with each other directly.
 */
final class Enemy implements Tickable {
    protected SideScrollingState stage;
    protected PlayerCharacter player;
    protected LevelMap arena;
    protected AnimationSet animations;
    protected Sprite mainSprite;
    protected Sprite rightSprite;
    /**
     * Picks the branch in the constructor, update, onPlayerTouch, applyHit and render. Only 0 to 4
     * are handled; any other value leaves mainSprite null.
     */
    protected int kind;
    protected boolean active;
    /**
     * 0 is the inert state held until activate() and 8 is the defeated state set by applyHit.
     * Every other value means something different for each kind, for example 9 is the counter
     * stance only for kind 3.
     */
    protected int state;
    /**
     * Time the current state began. Some transitions set it 700 or 2000 ms in the past so that the
     * next state's wait is already partly used up.
     */
    protected long stateTime;
    /**
     * Spawn area, used later as a reference: kind 2's patrol range, kind 3's teleport side and
     * kind 0's position on defeat are all measured from it.
     */
    protected Rect origin;
    /**
     * Kind 2 only: the point both sprites orbit around, drifted sideways while patrolling and used
     * as the home point after a lunge.
     */
    protected Rect center;
    /**
     * Kind 2 only: a snapshot of the player's body box taken when the lunge starts, so the lunge
     * aims where the player was rather than following them.
     */
    protected Rect targetPos;
    /**
     * Tile size in pixels; every distance and speed in this class is a multiple or fraction of it.
     */
    protected int unit;
    /**
     * Map width in tiles; columnCount * unit / 2 is the map's horizontal midpoint in pixels, used
     * to choose a jump or drift direction.
     */
    protected int columnCount;
    /**
     * Index of the last randomly chosen attack, rerolled so the same attack is never picked twice
     * in a row; -1 at start lets the first pick through.
     */
    protected int lastAttack;
    /**
     * One-shot guard so an attack animation spawns its projectile on only one tick, even though
     * the triggering animation lasts several ticks.
     */
    protected boolean fired;
    /**
     * Kind 2 only: sub-step 0 to 3 of the state 6 attack, so that each step's one-time setup runs
     * once as elapsed crosses 1000, 4000 and 7000 ms.
     */
    protected int phase;
    protected int health;
    /**
     * Time of the last armor-applied hit. It drives the invulnerability window in applyHit and the
     * blink in render.
     */
    protected long hitTime;
    /**
     * Time of the last shot or attack pick, used to space attacks apart separately from stateTime.
     */
    protected long lastAttackTime;
    /**
     * Damage reduction in percent, applied in takeDamage.
     */
    protected int armor;
    protected long flashStart;
    /**
     * Bottom-centre point of the beam plus its full width and height; render reads it together
     * with flashStart.
     */
    protected Rect flashRect;
    /**
     * Set only by kill(); it stops rendering but not update or applyHit.
     */
    protected boolean dead;
    /**
     * Set true the first time kind 0's update sees a nonzero state, and never cleared here.
     */
    protected boolean engaged;

    /**
     * Starts the 1500 ms beam that render draws. x and y are the beam's bottom centre; its width
     * is 4 units and its height is the whole viewport.
     */
    private void startFlash(int x, int y) {
        this.flashStart = SoundPlayer.getTimerElapsed(1);
        this.flashRect = new Rect(x, y, this.unit * 4, this.arena.getViewport().height);
    }

    /**
     * Armor removes a percentage with integer division, and at least 1 point is always dealt. For
     * example 30 damage against armor 50 gives 30 - 1500 / 100 = 15, and 0 damage still deals 1.
     * Health is not floored at 0. Resetting hitTime here opens the invulnerability window and the
     * blink.
     */
    private void takeDamage(int amount) {
        this.hitTime = SoundPlayer.getTimerElapsed(1);
        int dealt;
        if ((dealt = amount - amount * this.armor / 100) < 1) {
            dealt = 1;
        }
        this.health -= dealt;
        // Shows the damage number at the centre of the main sprite. Kind 2 shows a second copy at
        // its other sprite, although health is shared.
        this.arena.host.getEffects().spawn(this.getBounds().x + this.getBounds().width / 2, this.getBounds().y + this.getBounds().height / 2, String.valueOf(dealt));
        if (this.kind == 2) {
            this.arena.host.getEffects().spawn(this.getSecondBounds().x + this.getSecondBounds().width / 2, this.getSecondBounds().y + this.getSecondBounds().height / 2, String.valueOf(dealt));
        }
    }

    public Enemy(int kind, PlayerCharacter player, LevelMap arena, SideScrollingState stage, Rect area) {
        this.center = new Rect();
        this.targetPos = new Rect();
        this.kind = kind;
        this.player = player;
        this.arena = arena;
        this.stage = stage;
        // Kept apart from the centre and target rects, which kind 2 changes every tick.
        this.origin = new Rect(area);
        this.dead = false;
        this.active = false;
        this.mainSprite = null;
        this.rightSprite = null;
        this.state = 0;
        // Set even though state 0 waits for activate(), so elapsed is always measured from a real
        // timestamp.
        this.stateTime = SoundPlayer.getTimerElapsed(1);
        this.hitTime = 0L;
        this.lastAttack = -1;
        // Cached once; the map's tile size and width are assumed not to change while this object
        // exists.
        this.unit = this.arena.getTileSize();
        this.columnCount = this.arena.getMapWidth();
        this.animations = new AnimationSet();
        this.engaged = false;
        // Start positions are offsets from the spawn area in units, for example kind 0 sits 5
        // units to its left and kind 1 sits 8 units to its right and 20 pixels up.
        switch (this.kind) {
        case 0:
            this.animations.load(31);
            this.mainSprite = new Sprite(this.animations);
            this.mainSprite.setPosition(area.x - this.unit * 5, area.y);
            this.mainSprite.setAnimation(9, SoundPlayer.getTimerElapsed(1));
            this.health = 1000;
            this.armor = 50;
            break;
        case 1:
            this.animations.load(30);
            this.mainSprite = new Sprite(this.animations);
            this.mainSprite.setPosition(area.x + this.unit * 8, area.y - 20);
            this.mainSprite.facingRight = false;
            this.health = 200;
            this.armor = 30;
            break;
        case 2:
            // Kind 2 uses two sprites from the same animation set, placed 4 units either side of a
            // centre 3 units above the origin. The right sprite's animation is given a time 900 ms
            // later so the pair does not animate in lockstep.
            this.center = new Rect(this.origin);
            this.center.y -= this.unit * 3;
            this.center.width = this.unit * 2;
            this.center.height = this.unit * 2;
            this.animations.load(32);
            this.mainSprite = new Sprite(this.animations);
            this.rightSprite = new Sprite(this.animations);
            this.mainSprite.setPosition(this.center.x - this.unit * 4, this.center.y);
            this.rightSprite.setPosition(this.center.x + this.unit * 4, this.center.y);
            this.mainSprite.setAnimation(2, SoundPlayer.getTimerElapsed(1));
            this.rightSprite.setAnimation(2, SoundPlayer.getTimerElapsed(1) + 900L);
            this.health = 250;
            this.armor = 10;
            break;
        case 3:
            this.animations.load(33);
            this.mainSprite = new Sprite(this.animations);
            this.mainSprite.setPosition(area.x + this.unit * 5, area.y + this.unit * 4 - this.unit / 2);
            this.mainSprite.facingRight = false;
            this.health = 750;
            this.armor = 30;
            break;
        case 4:
            this.animations.load(34);
            this.mainSprite = new Sprite(this.animations);
            this.mainSprite.setPosition(area.x + this.unit * 5, area.y - this.unit);
            this.mainSprite.facingRight = false;
            this.health = 500;
            this.armor = 20;
            break;
        }
        // Save mode 1 doubles the starting health, for example kind 0 goes from 1000 to 2000,
        // which matches the heal cap used in kind 0's dash.
        SaveData saveData = this.stage.gameHost.saveData;
        if (saveData.saveMode == 1) {
            this.health *= 2;
        }
    }

    /**
     * Returns the sprite's own bounds object, so a caller that changes it moves the sprite.
     */
    public final Rect getBounds() {
        return this.mainSprite.bounds;
    }

    /**
     * Only kind 2 has a second sprite; every other kind gets a new empty Rect on each call.
     */
    public final Rect getSecondBounds() {
        if (this.kind == 2) {
            return this.rightSprite.bounds;
        }
        Rect empty = new Rect();
        return empty;
    }

    public final void kill() {
        this.dead = true;
    }

    /**
     * Kinds 0 and 3 deal no contact damage here. For kinds 1 and 4 the body overlap is checked
     * first, so a player touching both the body and the hit box takes only 5, not 25. Kind 2 deals
     * 10 once per call, even when both sprites overlap the player.
     */
    public final void onPlayerTouch(PlayerCharacter target) {
        switch (this.kind) {
        case 1:
            if (LevelMap.intersects(this.mainSprite.bounds, target.getBodyBox())) {
                target.takeDamage(5);
                break;
            }
            if (!LevelMap.intersects(this.mainSprite.getHitBox(), target.getBodyBox())) break;
            target.takeDamage(25);
            break;
        case 2:
            if (!LevelMap.intersects(this.mainSprite.bounds, target.getBodyBox()) && !LevelMap.intersects(this.rightSprite.bounds, target.getBodyBox())) break;
            target.takeDamage(10);
            break;
        case 4:
            if (LevelMap.intersects(this.mainSprite.bounds, target.getBodyBox())) {
                target.takeDamage(5);
                break;
            }
            if (!LevelMap.intersects(this.mainSprite.getHitBox(), target.getBodyBox())) break;
            target.takeDamage(25);
        }
    }

    /**
     * elapsed is taken once on entry, so after a branch resets stateTime the rest of this call
     * still uses the old value.
     */
    public final void update() {
        long elapsed = SoundPlayer.getTimerElapsed(1) - this.stateTime;
        switch (this.kind) {
        case 0:
        {
            if (!this.engaged && this.state != 0) {
                this.engaged = true;
            }
            // states that leave this block early skip the return-to-idle check below
            handled:
            {
                // Inside this switch a plain break leaves only the switch and falls into the
                // return-to-idle check at the end, while break handled skips that check.
                switch (this.state) {
                case 0:
                {
                    break handled;
                }
                case 2:
                {
                    // After a 400 ms rest, the boss turns toward the player's centre and picks one
                    // of five attacks.
                    if (elapsed <= 400L) break handled;
                    boolean facingRight = this.mainSprite.bounds.x + this.mainSprite.bounds.width / 2 < this.player.getBodyBox().x + this.player.getBodyBox().width / 2 ? true : false;
                    this.mainSprite.facingRight = facingRight;
                    this.fired = false;
                    this.lastAttackTime = 0L;
                    int attack = 0;
                    // Rerolls until the pick differs from lastAttack. Picks 0 and 1 both lead to
                    // the teleport, so that attack is chosen more often than the others.
                    while ((attack = SoundPlayer.randomInRange(0, 4)) == this.lastAttack) {
                    }

                    this.lastAttack = attack;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    switch (attack) {
                    case 0: 
                    case 1: {
                        this.state = 3;
                        this.startFlash(this.mainSprite.bounds.x + this.mainSprite.bounds.width / 2, this.mainSprite.bounds.y + this.mainSprite.bounds.height);
                        this.mainSprite.setAnimation(6, SoundPlayer.getTimerElapsed(1));
                        break;
                    }
                    case 2: {
                        this.state = 7;
                        this.mainSprite.setAnimation(4, SoundPlayer.getTimerElapsed(1));
                        break;
                    }
                    case 4: {
                        this.state = 7;
                        this.mainSprite.setAnimation(5, SoundPlayer.getTimerElapsed(1));
                        break;
                    }
                    case 3: {
                        this.state = 6;
                        // Dash speed is 3/5 of a unit toward the player, for example 16 * 3 / 5 =
                        // 9 for a 16-pixel tile.
                        this.mainSprite.velocityX = this.unit * 3 / 5 * (facingRight ? 1 : -1);
                        this.mainSprite.setAnimation(10, SoundPlayer.getTimerElapsed(1));
                    }
                    }

                    break handled;
                }
                case 3: {
                    // While teleporting, once 4000 ms have passed and animation 7 is playing, the
                    // sprite jumps to a random column between 2 and width - 6 and restarts both
                    // the timer and the beam there.
                    if (elapsed > 4000L && this.mainSprite.getAnimation() == 7) {
                        this.mainSprite.bounds.x = SoundPlayer.randomInRange(2, this.arena.getMapWidth() - 6) * this.unit;
                        this.stateTime = SoundPlayer.getTimerElapsed(1);
                        this.mainSprite.setAnimation(7, this.stateTime);
                        this.startFlash(this.mainSprite.bounds.x + this.mainSprite.bounds.width / 2, this.mainSprite.bounds.y + this.mainSprite.bounds.height);
                        break handled;
                    }

                    // Checked before the shared fallback can run; here state 3 itself returns to
                    // idle when animation 0 shows.
                    if (this.mainSprite.getAnimation() == 0) {
                        this.state = 2;
                        this.mainSprite.velocityX = 0;
                        this.stateTime = SoundPlayer.getTimerElapsed(1);
                        this.mainSprite.setAnimation(2, this.stateTime);
                    }

                    break handled;
                }
                case 6: {
                    boolean touching;
                    // The dash continues until the sprite touches the player, runs for more than
                    // 3000 ms, or leaves the pixel range 2 * unit to (mapWidth - 6) * unit.
                    if (!(touching = LevelMap.intersects(this.mainSprite.bounds, this.player.getBodyBox())) && elapsed <= 3000L && this.mainSprite.bounds.x >= this.unit * 2 && this.mainSprite.bounds.x <= this.unit * (this.arena.getMapWidth() - 6)) {
                        break handled;
                    }

                    // Contact drains 25 from the player and heals the boss by 25, capped at the
                    // starting health. In save mode 1, 1990 becomes 2015 and is clipped to 2000.
                    if (touching) {
                        this.player.takeDamage(25);
                        this.health += 25;
                        int maxHealth = this.stage.gameHost.saveData.saveMode == 1 ? 2000 : 1000;
                        if (this.health > maxHealth) {
                            this.health = maxHealth;
                        }
                    }

                    // Every way out of the dash leads into the teleport state with a fresh beam at
                    // the boss's feet.
                    this.startFlash(this.mainSprite.bounds.x + this.mainSprite.bounds.width / 2, this.mainSprite.bounds.y + this.mainSprite.bounds.height);
                    this.state = 3;
                    this.mainSprite.velocityX = 0;
                    this.mainSprite.setAnimation(6, SoundPlayer.getTimerElapsed(1));
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    break handled;
                }
                case 7: {
                    // State 7 has two variants, chosen by the animation picked on entry: 15 drops
                    // projectiles on the player and 13 fires a row of shots. Any other animation
                    // breaks out to the shared idle check.
                    if (this.mainSprite.getAnimation() != 13) {
                        if (this.mainSprite.getAnimation() != 15) break;
                        // The timeout is checked before the fired guard, so a shot can still be
                        // added on the same tick the state returns to 2.
                        if (elapsed > 5000L) {
                            this.state = 2;
                            this.stateTime = SoundPlayer.getTimerElapsed(1);
                            this.mainSprite.setAnimation(2, this.stateTime);
                        }

                        if (this.fired) break;
                        this.fired = true;
                        // The falling shot starts 1 unit right of and 8 units above the player's
                        // body box.
                        Rect dropAt;
                        (dropAt = new Rect()).x = this.player.getBodyBox().x + this.unit;
                        dropAt.y = this.player.getBodyBox().y - this.unit * 8;
                        // The ground shot is placed one unit above the bottom of the player's body
                        // box, at the same x as the falling shot.
                        int groundY = this.player.getBodyBox().y + this.player.getBodyBox().height - this.unit;
                        Projectile fallingShot = new Projectile(dropAt.x, dropAt.y, 150, true, 0, 0, false, false, true, 3000, false, 0, 83, 0, true, 30, this.arena.host, 0, false);
                        this.arena.host.addProjectile(fallingShot);
                        Projectile groundShot = new Projectile(dropAt.x, groundY, 150, true, 0, 0, false, false, true, 3000, false, 0, 84, 0, true, 30, this.arena.host, 3000, false);
                        this.arena.host.addProjectile(groundShot);
                        break;
                    }

                    // The shooting variant lasts 7000 ms. Shots come at least 1500 ms apart, and
                    // because lastAttackTime was zeroed when the attack was picked, the first shot
                    // needs no wait once the timer is past 1500 ms.
                    if (elapsed > 7000L) {
                        this.state = 2;
                        this.stateTime = SoundPlayer.getTimerElapsed(1);
                        this.mainSprite.setAnimation(2, this.stateTime);
                    }

                    if (SoundPlayer.getTimerElapsed(1) - this.lastAttackTime <= 1500L) break;
                    this.lastAttackTime = SoundPlayer.getTimerElapsed(1);
                    Rect from = new Rect(this.mainSprite.bounds);
                    int row = SoundPlayer.randomInRange(0, 3);
                    // Each shot leaves from one of four rows, 2 to 5 units down minus half a unit;
                    // with a 16-pixel tile and row 1 that is 48 - 8 = 40 pixels below the sprite
                    // top.
                    Projectile shot = new Projectile(from.x + (this.mainSprite.facingRight ? this.unit : this.unit * 3), from.y + this.unit * (2 + row) - this.unit / 2, 150, true, this.unit * 1 / 2, 0, true, false, this.mainSprite.facingRight, 3000, false, 0, 82, 0, false, 30, this.arena.host, 0, false);
                    this.arena.host.addProjectile(shot);
                    break;
                }
                // Defeated: horizontal motion stops and the idle fallback is skipped, so the
                // defeat animation is not replaced.
                case 8: {
                    this.mainSprite.velocityX = 0;
                    break handled;
                }
                default:
                    break;
                }

                // Shared return-to-idle for states that ended with a plain break: when animation 0
                // shows, the boss goes back to state 2 standing still.
                if (this.mainSprite.getAnimation() == 0) {
                    this.state = 2;
                    this.mainSprite.velocityX = 0;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.mainSprite.setAnimation(2, this.stateTime);
                }
            }

            // Movement and animation still advance in state 0 and while defeated; only the
            // decisions are skipped.
            this.arena.moveActor(this.mainSprite, false);
            this.mainSprite.update();
            break;
        }
        case 1: {
            switch (this.state) {
            case 0: {
                break;
            }
            case 2: {
                // After a 700 ms rest the sprite faces the player. Within 4 units it evades (state
                // 7) using the old stateTime; otherwise it picks between shooting and walking
                // closer.
                if (elapsed > 700L) {
                    boolean facingRight = this.mainSprite.bounds.x < this.player.getBodyBox().x ? true : false;
                    this.mainSprite.facingRight = facingRight;
                    if (Math.abs(this.getHorizontalOffset(this.mainSprite)) < this.unit * 4) {
                        this.state = 7;
                        this.mainSprite.velocityX = 0;
                        this.mainSprite.setAnimation(5, this.stateTime);
                        break;
                    }

                    int choice = SoundPlayer.randomInRange(0, 2);
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    if (choice == 0) {
                        this.state = 6;
                        this.mainSprite.velocityX = 0;
                        this.mainSprite.setAnimation(6, this.stateTime);
                        this.fired = false;
                        break;
                    }

                    this.state = 3;
                    // Walk speed is a third of a unit, toward the player.
                    this.mainSprite.velocityX = this.unit / 3 * (facingRight ? 1 : -1);
                    this.mainSprite.setAnimation(3, this.stateTime);
                }

                break;
            }
            case 3: {
                // Walking ends after 4000 ms, or after 500 ms once within 6 units. The 700 ms
                // back-dating means state 2's 700 ms rest is already over, so it decides again on
                // the next tick.
                if (elapsed > 4000L) {
                    this.state = 2;
                    this.mainSprite.velocityX = 0;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.mainSprite.setAnimation(2, this.stateTime);
                    break;
                }

                if (elapsed <= 500L || Math.abs(this.getHorizontalOffset(this.mainSprite)) >= this.unit * 6) break;
                this.state = 2;
                this.mainSprite.velocityX = 0;
                this.stateTime = SoundPlayer.getTimerElapsed(1) - 700L;
                this.mainSprite.setAnimation(2, this.stateTime);
                break;
            }
            case 6: {
                // The shot goes out when animation 15 shows, guarded by fired; fired was cleared
                // when state 6 was entered.
                if (this.mainSprite.getAnimation() == 15 && !this.fired) {
                    this.fired = true;
                    boolean facing = this.mainSprite.facingRight;
                    Projectile shot = new Projectile(facing ? this.mainSprite.bounds.x + this.unit * 3 : this.mainSprite.bounds.x, this.mainSprite.bounds.y + this.mainSprite.bounds.height / 2, 100, false, this.unit / 2, 0, true, false, facing, 5000, true, 16711680, 73, 0, false, 5, this.arena.host, 0, false);
                    this.arena.host.addProjectile(shot);
                }

                if (this.mainSprite.getAnimation() == 0) {
                    this.state = 2;
                    this.mainSprite.velocityX = 0;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.mainSprite.setAnimation(2, this.stateTime);
                    break;
                }

                break;
            }
            case 7: {
                // The jump starts only when animation 12 shows and the sprite has no vertical
                // speed, so it cannot start again in mid-air.
                if (this.mainSprite.getAnimation() != 12 || this.mainSprite.velocityY != 0) {
                    if (this.mainSprite.getAnimation() != 0) break;
                    this.state = 2;
                    this.mainSprite.velocityX = 0;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.mainSprite.setAnimation(2, this.stateTime);
                    break;
                }

                // jump away from the nearer side of the map
                this.mainSprite.velocityY = -(this.unit * 3) / 2;
                this.mainSprite.velocityX = this.unit * 3 / 4;
                // With 40 columns of 16 pixels the midpoint is 320; a sprite right of it gets a
                // negative x speed.
                if (this.mainSprite.bounds.x <= this.columnCount * this.unit / 2) break;
                this.mainSprite.velocityX = this.mainSprite.velocityX * -1;
                break;
            }
            case 8: {
                this.mainSprite.velocityX = 0;
                break;
            }
            default: {
                if (this.mainSprite.getAnimation() == 0) {
                    this.state = 2;
                    this.mainSprite.velocityX = 0;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.mainSprite.setAnimation(2, this.stateTime);
                }
            }
            }

            this.arena.moveActor(this.mainSprite, false);
            this.mainSprite.update();
            break;
        }
        case 2: {
            switch (this.state) {
            // Intro after activate(): after 500 ms patrolling starts in state 4, with stateTime
            // back-dated by 750 ms.
            case 1: {
                if (elapsed > 500L) {
                    this.state = 4;
                    this.stateTime = SoundPlayer.getTimerElapsed(1) - 750L;
                }

                break;
            }
            case 2: {
                // After a 2000 ms rest, patrolling heads left (state 4) from the right half of the
                // map and right (state 5) from the left half.
                if (elapsed > 2000L) {
                    if (this.mainSprite.bounds.x > this.columnCount * this.unit / 2) {
                        this.state = 4;
                    }
                    else {
                        this.state = 5;
                    }

                    this.mainSprite.setAnimation(3, SoundPlayer.getTimerElapsed(1));
                    this.rightSprite.setAnimation(3, SoundPlayer.getTimerElapsed(1) + 500L);
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                }

                break;
            }
            case 4: 
            case 5: {
                int radius = 0;
                // Patrolling runs until elapsed reaches 16000 ms, then the state 6 attack begins.
                // The range is 14 units either side of the origin, and passing one end switches
                // direction for the next tick.
                if (elapsed < 16000) {
                    int range = this.unit * 14;
                    if (this.state != 4 || this.center.x >= this.origin.x - range) {
                        if (this.state == 5 && this.center.x > this.origin.x + range) {
                            this.state = 4;
                            break;
                        }

                        int direction = 1;
                        int opposite = -1;
                        if (this.state == 4) {
                            direction = -1;
                            opposite = 1;
                        }

                        // drift the center and circle both sprites around it, one quarter per second
                        this.center.x += direction * (this.unit / 4);
                        radius = this.unit * 4;
                        // along + across always equals radius, so each sprite traces a diamond
                        // whose corners are radius from the centre, and the two sprites stay
                        // mirrored through it. At elapsed 5250 with radius 64, quarter is 1, along
                        // is 64 * 250 / 1000 = 16 and across is 48.
                        int quarter = (int)(elapsed % 4000 / 1000);
                        int along = radius * ((int)(elapsed % 1000));
                        along /= 1000;
                        int across = radius - along;
                        switch (quarter) {
                        case 0: {
                            this.mainSprite.bounds.x = this.center.x + opposite * along;
                            this.rightSprite.bounds.x = this.center.x + direction * along;
                            this.mainSprite.bounds.y = this.center.y + across;
                            this.rightSprite.bounds.y = this.center.y - across;
                            break;
                        }
                        case 1: {
                            this.mainSprite.bounds.x = this.center.x + opposite * across;
                            this.rightSprite.bounds.x = this.center.x + direction * across;
                            this.mainSprite.bounds.y = this.center.y - along;
                            this.rightSprite.bounds.y = this.center.y + along;
                            break;
                        }
                        case 2: {
                            this.mainSprite.bounds.x = this.center.x + direction * along;
                            this.rightSprite.bounds.x = this.center.x + opposite * along;
                            this.mainSprite.bounds.y = this.center.y - across;
                            this.rightSprite.bounds.y = this.center.y + across;
                            break;
                        }
                        case 3: {
                            this.mainSprite.bounds.x = this.center.x + direction * across;
                            this.rightSprite.bounds.x = this.center.x + opposite * across;
                            this.mainSprite.bounds.y = this.center.y + along;
                            this.rightSprite.bounds.y = this.center.y - along;
                        }
                        }

                        break;
                    }

                    this.state = 5;
                    break;
                }

                this.state = 6;
                this.stateTime = SoundPlayer.getTimerElapsed(1);
                break;
            }
            case 6: {
                // The attack is a timeline: 0 to 1000 ms wait, 1000 to 4000 ms one shot at the
                // player, 4000 to 7000 ms the right sprite lunges at targetPos, 7000 to 9000 ms it
                // returns to 4 units above the centre, then back to state 2.
                if (elapsed < 1000L) {
                    this.phase = 0;
                    break;
                }

                if (elapsed < 4000L) {
                    if (this.phase == 0) {
                        this.phase = 1;
                        this.mainSprite.setAnimation(5, SoundPlayer.getTimerElapsed(1));
                        boolean facingRight = this.mainSprite.bounds.x < this.player.getBodyBox().x ? true : false;
                        Projectile shot = new Projectile(facingRight ? this.mainSprite.bounds.x + this.mainSprite.bounds.width : this.mainSprite.bounds.x, this.mainSprite.bounds.y + this.mainSprite.bounds.height / 2, 100, true, 10, 0, true, false, facingRight, 5000, true, 16711680, 45, 0, false, 25, this.arena.host, 0, false);
                        this.arena.host.addProjectile(shot);
                        this.rightSprite.facingRight = this.rightSprite.bounds.x < this.player.getBodyBox().x;
                        this.mainSprite.facingRight = this.mainSprite.bounds.x < this.player.getBodyBox().x;
                    }

                    break;
                }

                if (elapsed < 7000L) {
                    if (this.phase == 1) {
                        this.phase = 2;
                        this.mainSprite.setAnimation(3, SoundPlayer.getTimerElapsed(1));
                        this.targetPos = new Rect(this.player.getBodyBox());
                        this.rightSprite.setAnimation(4, SoundPlayer.getTimerElapsed(1));
                        this.rightSprite.facingRight = this.rightSprite.bounds.x < this.player.getBodyBox().x;
                        this.mainSprite.facingRight = this.mainSprite.bounds.x < this.player.getBodyBox().x;
                    }

                    elapsed -= 4000L;
                    // Each tick moves the sprite a fraction elapsed / 3000 of the remaining gap,
                    // so it closes in faster than linearly. From x 100 toward 400 at 1500 ms into
                    // the lunge it lands on 250.
                    this.rightSprite.bounds.x = (int)(this.rightSprite.bounds.x + (this.targetPos.x - this.rightSprite.bounds.x) * elapsed / 3000);
                    this.rightSprite.bounds.y = (int)(this.rightSprite.bounds.y + (this.targetPos.y - this.rightSprite.bounds.y) * elapsed / 3000);
                    break;
                }

                if (elapsed < 9000L) {
                    if (this.phase == 2) {
                        this.phase = 3;
                        this.rightSprite.setAnimation(3, SoundPlayer.getTimerElapsed(1));
                    }

                    elapsed -= 7000L;
                    int lift = this.unit * 4;
                    int homeX = this.center.x;
                    int homeY = this.center.y - lift;
                    // The return interpolates linearly from targetPos rather than from the
                    // sprite's current spot, reaching home at exactly 2000 ms. Halfway from 400
                    // toward 200 gives 300.
                    this.rightSprite.bounds.x = (int)(this.targetPos.x + (homeX - this.targetPos.x) * elapsed / 2000);
                    this.rightSprite.bounds.y = (int)(this.targetPos.y + (homeY - this.targetPos.y) * elapsed / 2000);
                    break;
                }

                this.state = 2;
                // Back-dated 2000 ms so state 2's 2000 ms rest is already spent and patrolling
                // resumes almost at once.
                this.stateTime = SoundPlayer.getTimerElapsed(1) - 2000;
                break;
            }
            // Defeated: the sprites split apart and fall every tick with no stopping condition in
            // this class.
            case 8: {
                this.mainSprite.bounds.x -= this.unit / 4;
                this.rightSprite.bounds.x += this.unit / 4;
                this.mainSprite.bounds.y += this.unit / 2;
                this.rightSprite.bounds.y += this.unit / 2;
                break;
            }
            }

            // Kind 2 sets bounds directly and never calls moveActor, so its sprites ignore map
            // collision.
            this.mainSprite.update();
            this.rightSprite.update();
            break;
        }
        case 3: {
            switch (this.state) {
            case 0: {
                break;
            }
            case 2: {
                boolean facingRight = this.mainSprite.bounds.x + this.mainSprite.bounds.width / 2 < this.player.getBodyBox().x + this.player.getBodyBox().width / 2 ? true : false;
                if (elapsed > 500L) {
                    int roll;
                    // Facing is computed but not applied in this branch. When the roll is below 3
                    // and the distance is outside the 7 to 9 unit band, it moves to reposition,
                    // first moving away from the player. Otherwise type -1 spawns nothing, and a
                    // charge-up (state 6) begins once 3000 ms have passed since the last attack.
                    if ((roll = SoundPlayer.randomInRange(0, 3)) < 3 && (Math.abs(this.getHorizontalOffset(this.mainSprite)) < this.unit * 7 || Math.abs(this.getHorizontalOffset(this.mainSprite)) > this.unit * 9)) {
                        this.state = 4;
                        this.stateTime = SoundPlayer.getTimerElapsed(1);
                        this.mainSprite.velocityX = this.unit / 3 * (facingRight ? -1 : 1);
                        this.mainSprite.setAnimation(3, this.stateTime);
                        break;
                    }

                    this.spawnProjectiles(-1, this.mainSprite.bounds.x, this.mainSprite.bounds.y, facingRight);
                    if (SoundPlayer.getTimerElapsed(1) - this.lastAttackTime <= 3000L) break;
                    this.state = 6;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.mainSprite.setAnimation(4, this.stateTime);
                }

                break;
            }
            case 3: {
                // Teleport after 1000 ms: from left of the origin it jumps 20 units right,
                // otherwise 8 units left, then faces the player again.
                if (SoundPlayer.getTimerElapsed(1) - this.stateTime > 1000L) {
                    this.state = 2;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    if (this.mainSprite.bounds.x < this.origin.x) {
                        this.mainSprite.bounds.x += this.unit * 20;
                    }
                    else {
                        this.mainSprite.bounds.x -= this.unit * 8;
                    }

                    this.mainSprite.velocityX = 0;
                    this.mainSprite.setAnimation(2, this.stateTime);
                    boolean facingRight = this.mainSprite.bounds.x + this.mainSprite.bounds.width / 2 < this.player.getBodyBox().x + this.player.getBodyBox().width / 2 ? true : false;
                    this.mainSprite.facingRight = facingRight;
                }

                break;
            }
            case 4: 
            case 5: {
                boolean facingRight = this.mainSprite.bounds.x + this.mainSprite.bounds.width / 2 < this.player.getBodyBox().x + this.player.getBodyBox().width / 2 ? true : false;
                this.mainSprite.facingRight = facingRight;
                // State 4 keeps the x speed pointing away from the player and state 5 keeps it
                // pointing toward them, flipping only the sign.
                if (this.state == 4) {
                    if (facingRight && this.mainSprite.velocityX > 0) {
                        this.mainSprite.velocityX = this.mainSprite.velocityX * -1;
                    }
                    else if (!facingRight && this.mainSprite.velocityX < 0) {
                        this.mainSprite.velocityX = this.mainSprite.velocityX * -1;
                    }
                }
                else if (facingRight && this.mainSprite.velocityX < 0) {
                    this.mainSprite.velocityX = this.mainSprite.velocityX * -1;
                }
                else if (!facingRight && this.mainSprite.velocityX > 0) {
                    this.mainSprite.velocityX = this.mainSprite.velocityX * -1;
                }

                // Once both 2000 ms in this state and 2000 ms since the last attack have passed,
                // it teleports. Before that, 9 or more units away it approaches at half a unit, 7
                // to 9 units it stops in state 2, and when approaching within 4 units it switches
                // to retreat; after 8000 ms it also stops.
                if (elapsed <= 2000L || SoundPlayer.getTimerElapsed(1) - this.lastAttackTime <= 2000L) {
                    if (Math.abs(this.getHorizontalOffset(this.mainSprite)) >= this.unit * 7) {
                        if (Math.abs(this.getHorizontalOffset(this.mainSprite)) >= this.unit * 9) {
                            this.state = 5;
                            this.stateTime = SoundPlayer.getTimerElapsed(1);
                            this.mainSprite.velocityX = this.unit / 2 * (facingRight ? 1 : -1);
                            break;
                        }

                        this.state = 2;
                        this.stateTime = SoundPlayer.getTimerElapsed(1);
                        this.mainSprite.velocityX = 0;
                        this.mainSprite.setAnimation(2, this.stateTime);
                        break;
                    }

                    if (this.state != 5 || Math.abs(this.getHorizontalOffset(this.mainSprite)) > this.unit * 4) {
                        if (elapsed <= 8000L) break;
                        this.state = 2;
                        this.stateTime = SoundPlayer.getTimerElapsed(1);
                        this.mainSprite.velocityX = 0;
                        this.mainSprite.setAnimation(2, this.stateTime);
                        break;
                    }

                    this.state = 4;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.mainSprite.velocityX = this.unit / 3 * (facingRight ? -1 : 1);
                    break;
                }

                this.state = 3;
                this.stateTime = SoundPlayer.getTimerElapsed(1);
                this.mainSprite.setAnimation(6, this.stateTime);
                break;
            }
            case 6: {
                boolean facing = this.mainSprite.facingRight;
                if (SoundPlayer.getTimerElapsed(1) - this.stateTime > 1200L) {
                    int attack = 0;
                    // Picks one of six attacks with no repeats: 0 stuns the player (state 10), 1
                    // enters the counter stance (state 9) used by applyHit, and 2 to 5 fire
                    // projectile patterns 13, 5, 6 and 1 in state 7. setAnimation receives the old
                    // stateTime, which is refreshed only afterwards.
                    while ((attack = SoundPlayer.randomInRange(0, 5)) == this.lastAttack) {
                    }

                    this.lastAttack = attack;
                    switch (attack) {
                    case 0: {
                        this.state = 10;
                        this.mainSprite.setAnimation(5, this.stateTime);
                        this.player.startStunTimer();
                        break;
                    }
                    case 1: {
                        this.state = 9;
                        this.mainSprite.setAnimation(6, this.stateTime);
                        break;
                    }
                    default: {
                        this.state = 7;
                        this.mainSprite.setAnimation(7, this.stateTime);
                        switch (attack) {
                        case 2: {
                            this.spawnProjectiles(13, this.mainSprite.bounds.x, this.mainSprite.bounds.y, facing);
                            break;
                        }
                        case 3: {
                            this.spawnProjectiles(5, this.mainSprite.bounds.x, this.mainSprite.bounds.y, facing);
                            break;
                        }
                        case 4: {
                            this.spawnProjectiles(6, this.mainSprite.bounds.x, this.mainSprite.bounds.y, facing);
                            break;
                        }
                        case 5: {
                            this.spawnProjectiles(1, this.mainSprite.bounds.x, this.mainSprite.bounds.y, facing);
                            break;
                        }
                        }
                    }
                    }

                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.lastAttackTime = this.stateTime;
                }

                break;
            }
            case 7: {
                // The attack state ends 2000 ms after the pick, timed from lastAttackTime.
                if (SoundPlayer.getTimerElapsed(1) - this.lastAttackTime > 2000L) {
                    this.state = 2;
                    this.mainSprite.velocityX = 0;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.mainSprite.setAnimation(2, this.stateTime);
                    break;
                }

                break;
            }
            case 8: {
                this.mainSprite.velocityX = 0;
                break;
            }
            // The stun and counter states return to idle when animation 0 shows.
            default: {
                if (this.mainSprite.getAnimation() == 0) {
                    this.state = 2;
                    this.mainSprite.velocityX = 0;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.mainSprite.setAnimation(2, this.stateTime);
                }
            }
            }

            this.arena.moveActor(this.mainSprite, false);
            this.mainSprite.update();
            break;
        }
        case 4: {
            switch (this.state) {
            case 0: {
                break;
            }
            case 2: {
                // Decides only after a 500 ms rest and not while animation 10 is playing.
                if (elapsed <= 500L || this.mainSprite.getAnimation() == 10) break;
                boolean facingRight = this.mainSprite.bounds.x < this.player.getBodyBox().x ? true : false;
                this.mainSprite.facingRight = facingRight;
                // Within 4 units, choices 0 and 1 pick one of two attack animations and the last
                // choice evades. Farther away, 0 and 1 attack, 2 walks toward the player and 3
                // jumps away from the nearer side, staying in state 2.
                if (Math.abs(this.getHorizontalOffset(this.mainSprite)) < this.unit * 4) {
                    int nearChoice = SoundPlayer.randomInRange(0, 2);
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    if (nearChoice < 2) {
                        this.state = 6;
                        this.mainSprite.velocityX = 0;
                        if (nearChoice == 0) {
                            this.mainSprite.setAnimation(6, this.stateTime);
                        }
                        else {
                            this.mainSprite.setAnimation(7, this.stateTime);
                        }

                        this.fired = false;
                        break;
                    }

                    this.state = 7;
                    this.mainSprite.velocityX = 0;
                    this.mainSprite.setAnimation(5, this.stateTime);
                    break;
                }

                int farChoice = SoundPlayer.randomInRange(0, 3);
                this.stateTime = SoundPlayer.getTimerElapsed(1);
                if (farChoice < 2) {
                    this.state = 6;
                    this.mainSprite.velocityX = 0;
                    if (farChoice == 0) {
                        this.mainSprite.setAnimation(6, this.stateTime);
                    }
                    else {
                        this.mainSprite.setAnimation(7, this.stateTime);
                    }

                    this.fired = false;
                    break;
                }

                if (farChoice == 2) {
                    this.state = 3;
                    this.mainSprite.velocityX = this.unit / 3 * (facingRight ? 1 : -1);
                    this.mainSprite.setAnimation(3, this.stateTime);
                    break;
                }

                this.mainSprite.setAnimation(4, this.stateTime);
                this.mainSprite.velocityY = -(this.unit * 3) / 2;
                this.mainSprite.velocityX = this.unit * 3 / 4;
                if (this.mainSprite.bounds.x <= this.columnCount * this.unit / 2) break;
                this.mainSprite.velocityX = this.mainSprite.velocityX * -1;
                break;
            }
            case 3: {
                if (elapsed > 4000L) {
                    this.state = 2;
                    this.mainSprite.velocityX = 0;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.mainSprite.setAnimation(2, this.stateTime);
                    break;
                }

                // Walking stops after 1000 ms once within 4 units. The 700 ms back-dating is
                // longer than state 2's 500 ms rest, so the next decision comes immediately.
                if (elapsed <= 1000L || Math.abs(this.getHorizontalOffset(this.mainSprite)) >= this.unit * 4) break;
                this.state = 2;
                this.mainSprite.velocityX = 0;
                this.stateTime = SoundPlayer.getTimerElapsed(1) - 700L;
                this.mainSprite.setAnimation(2, this.stateTime);
                break;
            }
            case 6: {
                // Animation 11 adds a GameEnemy 2 units beyond the viewport edge on the side
                // opposite the facing direction. Animation 14 fires a single shot instead; fired
                // keeps each to once per attack.
                if (this.mainSprite.getAnimation() == 11 && !this.fired) {
                    this.fired = true;
                    boolean facing = this.mainSprite.facingRight;
                    this.spawnProjectiles(0, facing ? this.stage.getViewport().x - this.unit * 2 : this.stage.getViewport().x + this.stage.getViewport().width + this.unit * 2, this.mainSprite.bounds.y, facing);
                }
                else if (this.mainSprite.getAnimation() == 14 && !this.fired) {
                    this.fired = true;
                    boolean facing = this.mainSprite.facingRight;
                    Rect from = new Rect(this.mainSprite.bounds);
                    Projectile shot = new Projectile(facing ? from.x + this.unit * 3 : from.x, from.y + from.height / 2, 100, false, this.unit, 0, true, false, facing, 5000, true, 16711680, 27, 0, false, 5, this.arena.host, 0, false);
                    this.arena.host.addProjectile(shot);
                }

                if (this.mainSprite.getAnimation() == 0) {
                    this.state = 2;
                    this.mainSprite.velocityX = 0;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.mainSprite.setAnimation(2, this.stateTime);
                    break;
                }

                break;
            }
            case 8: {
                this.mainSprite.velocityX = 0;
                break;
            }
            default: {
                if (this.mainSprite.getAnimation() == 0) {
                    this.state = 2;
                    this.mainSprite.velocityX = 0;
                    this.stateTime = SoundPlayer.getTimerElapsed(1);
                    this.mainSprite.setAnimation(2, this.stateTime);
                }
            }
            }

            this.arena.moveActor(this.mainSprite, false);
            this.mainSprite.update();
        }
        }
    }

    /**
     * Draws nothing once kill() has been called; the flash is drawn before the blink check, so the
     * beam stays visible while the sprite is hidden.
     */
    public final void render(Graphics graphics) {
        Rect beam;
        if (this.dead) {
            return;
        }

        long now = SoundPlayer.getTimerElapsed(1);
        long duration = 1500L;
        // teleport flash: a beam that widens for half the duration, then narrows
        if (now - this.flashStart < duration) {
            long sinceFlash = now - this.flashStart;
            beam = new Rect();
            if (sinceFlash < duration / 2) {
                beam.width = (int)(this.flashRect.width * sinceFlash / (duration / 2));
            }
            else {
                beam.width = (int)(this.flashRect.width - this.flashRect.width * (sinceFlash - duration / 2) / (duration / 2));
            }

            beam.height = this.flashRect.height;
            beam.x = this.flashRect.x - beam.width / 2;
            // The beam's bottom edge sits at flashRect.y and it extends upward by its full height.
            beam.y = this.flashRect.y - beam.height;
            this.arena.fillViewRect(graphics, beam, 16777088, true);
            Rect core;
            (core = new Rect(beam)).width = beam.width / 2;
            core.x = this.flashRect.x - core.width / 2;
            this.arena.fillViewRect(graphics, core, 16777215, true);
        }

        // blink for a while after being hit
        if (now - this.hitTime < 2000L && (now - this.hitTime) % 350L < 175L) {
            return;
        }

        switch (this.kind) {
        case 2: {
            this.arena.drawActor(graphics, this.mainSprite, true);
            this.arena.drawActor(graphics, this.rightSprite, true);
            break;
        }
        default: {
            this.arena.drawActor(graphics, this.mainSprite, true);
        }
        }
    }

    /**
     * ignoresCounter matters only for kind 3 in its counter stance. Each kind ignores hits once
     * health is at or below 0 and during a window after the last hit: 3000 ms for kind 0, 2000 ms
     * for the others.
     */
    public final void applyHit(int damage, boolean ignoresCounter) {
        switch (this.kind) {
        case 0: {
            if (this.health <= 0 || SoundPlayer.getTimerElapsed(1) - this.hitTime < 3000L) {
                break;
            }

            // Kind 0 also ignores hits while animation 7 is playing.
            if (this.mainSprite.getAnimation() == 7) {
                return;
            }

            this.takeDamage(damage);
            if (this.health > 0) {
                if (GameSettings.configFlag63) {
                    SoundPlayer.playSound(208, 1, true);
                }

                break;
            }

            // On defeat kind 0 moves to 5 units left and 2 units up from the origin, so its defeat
            // animation plays at a fixed spot.
            this.arena.startShake(0, 0, 6000);
            this.state = 8;
            this.stateTime = SoundPlayer.getTimerElapsed(1);
            this.mainSprite.setAnimation(8, SoundPlayer.getTimerElapsed(1));
            this.mainSprite.setPosition(this.origin.x - this.unit * 5, this.origin.y - this.unit * 2);
            SoundPlayer.playSound(188, 1, false);
            PlayerStats stats = this.stage.gameHost.saveData.stats;
            stats.score += 20000;
            break;
        }
        case 1: {
            if (this.health <= 0) {
                break;
            }

            if (SoundPlayer.getTimerElapsed(1) - this.hitTime < 2000L) {
                return;
            }

            this.takeDamage(damage);
            if (this.health > 0) {
                this.mainSprite.setAnimation(7, SoundPlayer.getTimerElapsed(1));
                if (GameSettings.configFlag63) {
                    SoundPlayer.playSound(208, 1, true);
                }

                break;
            }

            this.arena.startShake(0, 0, 6000);
            this.state = 8;
            this.stateTime = SoundPlayer.getTimerElapsed(1);
            this.mainSprite.setAnimation(9, SoundPlayer.getTimerElapsed(1));
            // The unlocked ability is set both on the live player and in the SaveGame resource's
            // abilities array: index 0 here, 1 for kind 2 and 2 for kind 4.
            this.player.canSpecial = true;
            SaveData save = (SaveData)this.stage.gameHost.getResource("SaveGame");
            save.abilities[0] = true;
            SoundPlayer.playSound(188, 1, false);
            PlayerStats stats = this.stage.gameHost.saveData.stats;
            stats.score += 3000;
            stats.gold += 100;
            break;
        }
        case 2: {
            if (this.health <= 0) {
                break;
            }

            if (SoundPlayer.getTimerElapsed(1) - this.hitTime < 2000L) {
                return;
            }

            this.takeDamage(damage);
            if (this.health > 0) {
                if (GameSettings.configFlag63) {
                    SoundPlayer.playSound(208, 1, true);
                }

                break;
            }

            this.arena.startShake(0, 0, 4000);
            this.state = 8;
            this.stateTime = SoundPlayer.getTimerElapsed(1);
            this.mainSprite.setAnimation(4, SoundPlayer.getTimerElapsed(1));
            this.mainSprite.facingRight = false;
            this.rightSprite.setAnimation(4, SoundPlayer.getTimerElapsed(1));
            this.rightSprite.facingRight = true;
            this.player.canSlide = true;
            SaveData save = (SaveData)this.stage.gameHost.getResource("SaveGame");
            save.abilities[1] = true;
            SoundPlayer.playSound(188, 1, false);
            PlayerStats stats = this.stage.gameHost.saveData.stats;
            stats.score += 4000;
            stats.gold += 250;
            break;
        }
        case 3: {
            if (this.health <= 0) {
                break;
            }

            if (SoundPlayer.getTimerElapsed(1) - this.hitTime < 2000L) {
                return;
            }

            // in its counter stance the damage goes back to the player
            if (this.state == 9 && !ignoresCounter) {
                this.player.takeDamage(damage);
            }
            else {
                this.takeDamage(damage);
            }

            // For integer health, health < 1 is the same test as health <= 0 used by the other
            // kinds.
            if (this.health < 1) {
                this.arena.startShake(0, 0, 4000);
                this.state = 8;
                this.stateTime = SoundPlayer.getTimerElapsed(1);
                this.mainSprite.setAnimation(8, SoundPlayer.getTimerElapsed(1));
                SoundPlayer.playSound(188, 1, false);
                PlayerStats stats = this.stage.gameHost.saveData.stats;
                stats.score += 12000;
                stats.gold += 750;
                break;
            }

            if (!GameSettings.configFlag63) break;
            SoundPlayer.playSound(208, 1, true);
            break;
        }
        case 4: {
            if (this.health <= 0) {
                break;
            }

            if (SoundPlayer.getTimerElapsed(1) - this.hitTime < 2000L) {
                return;
            }

            this.takeDamage(damage);
            if (this.health < 1) {
                this.arena.startShake(0, 0, 4000);
                this.state = 8;
                this.stateTime = SoundPlayer.getTimerElapsed(1);
                this.mainSprite.setAnimation(9, SoundPlayer.getTimerElapsed(1));
                SoundPlayer.playSound(188, 1, false);
                this.player.canDoubleJump = true;
                SaveData save = this.stage.gameHost.saveData;
                save.abilities[2] = true;
                PlayerStats stats = this.stage.gameHost.saveData.stats;
                stats.score += 10000;
                stats.gold += 500;
                break;
            }

            if (!GameSettings.configFlag63) break;
            SoundPlayer.playSound(208, 1, true);
        }
        }
    }

    /**
     * Moves the enemy out of state 0. Kinds 0, 1, 3 and 4 enter their decision state 2; kind 2
     * enters its intro state 1 with the two sprites' animations 500 ms apart. Calling it again
     * restarts the state.
     */
    public final void activate() {
        this.active = true;
        switch (this.kind) {
        case 0: {
            this.state = 2;
            this.stateTime = SoundPlayer.getTimerElapsed(1);
            this.mainSprite.setAnimation(2, SoundPlayer.getTimerElapsed(1));
            break;
        }
        case 3: {
            this.state = 2;
            this.stateTime = SoundPlayer.getTimerElapsed(1);
            break;
        }
        case 4: {
            this.state = 2;
            this.stateTime = SoundPlayer.getTimerElapsed(1);
            break;
        }
        case 1: {
            this.state = 2;
            this.stateTime = SoundPlayer.getTimerElapsed(1);
            break;
        }
        case 2: {
            this.state = 1;
            this.mainSprite.setAnimation(3, SoundPlayer.getTimerElapsed(1));
            this.rightSprite.setAnimation(3, SoundPlayer.getTimerElapsed(1) + 500L);
            this.stateTime = SoundPlayer.getTimerElapsed(1);
        }
        }
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Health can go below zero because takeDamage does not floor it, so any value under 1 counts
     * as defeated.
     */
    public final boolean isDefeated() {
        if (this.health < 1) {
            return true;
        }

        return false;
    }

    public final int getKind() {
        return this.kind;
    }

    /**
     * Sprite centre minus player centre in pixels, positive when the sprite is to the player's
     * right. Callers use its absolute value as a distance, for example 4 units for kind 1's evade.
     */
    private int getHorizontalOffset(Sprite sprite) {
        return sprite.bounds.x + sprite.bounds.width / 2 - (this.player.getBodyBox().x + this.player.getBodyBox().width / 2);
    }

    // Spawns the attack pattern selected by objType; unknown types spawn nothing.
    private int spawnProjectiles(int objType, int x, int y, boolean projFlipped) {
        // Every path returns 1. Projectile patterns are added to the stage, and type 0 adds a
        // GameEnemy to the arena's movers instead.
        switch(objType) {
            case 1: {
                // The shot starts at the sprite's front edge. Facing left, it is shifted by one
                // frame width of image 44 so that its right edge lines up with x.
                this.stage.addProjectile(new Projectile(projFlipped?x + this.mainSprite.bounds.width:x - SoundPlayer.getImage(44).getFrameWidth(), y + this.mainSprite.bounds.height / 2 - SoundPlayer.getImage(44).getHeight() / 2, 100, true, this.unit * 3 / 4, 0, true, false, projFlipped, 2000, true, 65485, 44, 0, false, 50, this.stage, 0, false));
                break;
            }
            case 5: {
                this.stage.addProjectile(new Projectile(projFlipped?x + this.mainSprite.bounds.width:x - SoundPlayer.getImage(48).getFrameWidth(), y + this.mainSprite.bounds.height / 2 - SoundPlayer.getImage(48).getHeight() / 2, 150, false, 0, 0, true, false, projFlipped, 300, true, 9894655, 48, 0, false, 100, this.stage, 0, false));
                break;
            }
            case 6: {
                // Ten columns, one frame width of image 85 apart and centred on x + unit, each add
                // three projectiles (30 in all) from 1.5 sprite heights above y, each with random
                // horizontal jitter of up to half a frame.
                int startX = x + this.unit - SoundPlayer.getImage(85).getFrameWidth() * 5;
                int column = 0;
                while(column < 10) {
                    // The first lift is random between 0 and -(unit / 8 * 3), which is -6 for a
                    // 16-pixel tile. Each next projectile in the column lowers it by unit / 8, so
                    // the three in a column spread vertically.
                    int lift = SoundPlayer.randomInRange(0, 0 - this.unit / 8 * 3);
                    this.stage.addProjectile(new Projectile(startX + column * SoundPlayer.getImage(85).getFrameWidth() + SoundPlayer.randomInRange(-(SoundPlayer.getImage(85).getFrameWidth() / 2), SoundPlayer.getImage(85).getFrameWidth() / 2), y - this.mainSprite.bounds.height * 3 / 2, 100, true, 0, lift, false, false, projFlipped, 4000, false, 0, 85, 0, true, 40, this.stage, 0, false));
                    lift -= this.unit / 8;
                    this.stage.addProjectile(new Projectile(startX + column * SoundPlayer.getImage(85).getFrameWidth() + SoundPlayer.randomInRange(-(SoundPlayer.getImage(85).getFrameWidth() / 2), SoundPlayer.getImage(85).getFrameWidth() / 2), y - this.mainSprite.bounds.height * 3 / 2, 100, true, 0, lift, false, false, projFlipped, 4000, false, 0, 85, 0, true, 40, this.stage, 0, false));
                    lift -= this.unit / 8;
                    this.stage.addProjectile(new Projectile(startX + column * SoundPlayer.getImage(85).getFrameWidth() + SoundPlayer.randomInRange(-(SoundPlayer.getImage(85).getFrameWidth() / 2), SoundPlayer.getImage(85).getFrameWidth() / 2), y - this.mainSprite.bounds.height * 3 / 2, 100, true, 0, lift, false, false, projFlipped, 4000, false, 0, 85, 0, true, 40, this.stage, 0, false));
                    ++column;
                }

                break;
            }
            case 13: {
                // Three shots are stacked at the top, 2 units down and 4 units down. The middle
                // one is faster (2/5 of a unit against 1/3), and facing left shifts all of them by
                // one frame width of image 45.
                this.stage.addProjectile(new Projectile(x + (projFlipped?0:0 - SoundPlayer.getImage(45).getFrameWidth()), y, 100, true, this.unit / 3, 0, true, false, projFlipped, 6000, false, 0, 45, 0, false, 55, this.stage, 0, false));
                this.stage.addProjectile(new Projectile(x + (projFlipped?0:0 - SoundPlayer.getImage(45).getFrameWidth()), y + this.unit * 2 - SoundPlayer.getImage(45).getHeight() / 2, 100, true, this.unit * 2 / 5, 0, true, false, projFlipped, 6000, false, 0, 45, 0, false, 55, this.stage, 0, false));
                this.stage.addProjectile(new Projectile(x + (projFlipped?0:0 - SoundPlayer.getImage(45).getFrameWidth()), y + this.unit * 4 - SoundPlayer.getImage(45).getHeight(), 100, true, this.unit / 3, 0, true, false, projFlipped, 6000, false, 0, 45, 0, false, 55, this.stage, 0, false));
                break;
            }
            case 0: {
                // Type 0 creates an actor rather than a projectile, so it goes into arena.movers.
                this.arena.movers.addElement(new GameEnemy(6, x, y, projFlipped, false, this.player, this.stage, 3, -1, 25));
                break;
            }
            default: {
                break;
            }
        }

        return 1;
    }
}
