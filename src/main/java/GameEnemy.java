/*
 * Runs one enemy in a side-scrolling scene. configure turns the enemy's kind into stats, an
 * animation layout and movement flags. update then steps a four-state machine on each call:
 * waiting, moving, attacking and dying. Within each state it moves the enemy mostly through
 * velocities and spawns or repositions projectiles in the scene. paint draws the current sprite
 * frame, and takeDamage applies hits and, on death, the drop and rewards. stateTicks serves as
 * both the frame timer and the absolute sprite frame, so state changes must go through setState to
 * land on the right frame.
 */
import javax.microedition.lcdui.Graphics;

final class GameEnemy extends Entity implements Tickable {
    /**
     * Scene that receives spawned projectiles, floating text and drops, and that supplies the
     * viewport, the level tiles and the save data.
     */
    protected SideScrollingState scene;

    /**
     * Height of image 93, used as the unit for every speed, range and distance in this class;
     * kinds 9, 25 and 27 use doubled attack offsets when it equals 16.
     */
    protected byte speed;

    /**
     * Absolute frame index into the sprite, not a per-state counter: state s owns the frames from
     * the sum of stateSteps[0..s-1] up to, but not including, the sum through s. paint passes it
     * straight to drawFrame.
     */
    protected int stateTicks;

    /**
     * 0 waiting, 1 moving, 2 attacking, 3 dying; change it through setState so that stateTicks
     * moves to the new state's first frame.
     */
    protected int state;

    /**
     * Timer value at the last frame step or state change; update compares the gap since then
     * against tickInterval.
     */
    protected long lastTick;

    /**
     * How long a frame stays up before stateTicks advances; 100 by default, though some kinds
     * change it per state or per frame.
     */
    protected long tickInterval;

    // Number of animation frames for each of the four states
    protected byte[] stateSteps = new byte[4];

    /**
     * Frame strip whose frame width and full height set the hit box size in configure.
     */
    protected TiledImage sprite;

    /**
     * Selects the stats in configure and the behaviour branch in every switch of update,
     * takeDamage and reverseDirection; it also indexes the name list.
     */
    protected int kind;

    protected String label;

    /**
     * Gold added to the player's stats on death.
     */
    protected int reward;

    /**
     * Given to attached attack boxes and some weapons; configure raises it by half in save mode 1.
     */
    protected int damage;

    /**
     * Percentage of each incoming hit removed before the random spread in takeDamage.
     */
    protected int armor;

    protected long experience;

    /**
     * Spawn position: kinds 0, 1 and 25 patrol around anchor.x and kind 3 bobs around anchor.y;
     * kind 25 moves anchor.x to wherever it starts an attack.
     */
    protected Rect anchor;

    /**
     * Set once the dying frames reach their last frame; isDone reports it.
     */
    protected boolean finished;

    /**
     * Player whose body box drives facing, chasing, fleeing and attack range checks.
     */
    protected PlayerCharacter target;

    protected boolean solid;

    /**
     * Reported by isDead; dying itself is tracked through state 3.
     */
    protected boolean dead;

    /**
     * Hit points; the death branch in takeDamage runs once health reaches 0 or below outside state
     * 3.
     */
    protected int health;

    /**
     * Time of the last accepted hit, or -1. While it is positive, paint blinks and takeDamage
     * ignores new hits; paint resets it to -1 once more than 200 has passed.
     */
    protected long hitTime;

    protected boolean blinkPhase;

    /**
     * Flag whose meaning depends on kind: for kind 3 it means rising, for kind 5 speeding up, and
     * for kinds 22 and 25 that the current attack's shot has already fired.
     */
    protected boolean reverse;

    /**
     * Flipped on every update for kinds 25 and 27 so they set their walking velocity only on
     * alternate updates.
     */
    protected boolean toggle;

    /**
     * Time of the last attack, for cooldowns of 800 (kind 1) and 1500 (kinds 15, 18, 22 and 27).
     */
    protected long lastAttack;

    /**
     * Chooses the projectile fireWeapon spawns; values with no case spawn nothing.
     */
    protected int weaponType;

    /**
     * Kind 8 only: centre X of each of the four chain segments hanging below the body.
     */
    protected int[] partX;

    /**
     * Centre Y of each segment, stacked downward by the half-heights of images 68 to 71.
     */
    protected int[] partY;

    /**
     * Current sideways swing of each segment, eased on each update toward a target that grows with
     * horizontal speed.
     */
    protected int[] partOffset;

    /**
     * Projectiles attached to this enemy and moved with it: four chain segments for kind 8, two
     * swing boxes for kind 25 and one for kind 27. takeDamage kills them on death.
     */
    protected Projectile[] parts;

    /**
     * Last time the BLOCK text was shown, so that it appears at most once every 500.
     */
    protected long lastMessage;

    /**
     * Passed to scene.chooseSpawnType to pick the pickup dropped on death.
     */
    protected int dropTable;

    /**
     * Places the hit box and the anchor at (x, y), stores the collaborators, and then runs
     * configure, which reads sprite, kind, bounds and scene and so must come last. hitTime starts
     * at -1, so the first hit is accepted.
     */
    public GameEnemy(int spriteId, int x, int y, boolean facing, boolean solid, PlayerCharacter target, SideScrollingState scene, int kind, int weaponType, int dropTable) {
        this.sprite = SoundPlayer.getImage(spriteId);
        this.anchor = new Rect();
        this.bounds.x = this.anchor.x = x;
        this.bounds.y = this.anchor.y = y;
        this.facingRight = facing;
        this.target = target;
        this.kind = kind;
        this.scene = scene;
        this.weaponType = weaponType;
        this.solid = solid;
        this.dead = false;
        this.hitTime = -1L;
        this.blinkPhase = false;
        this.dropTable = dropTable;
        this.experience = 0L;
        this.configure();
    }

    /**
     * Resets the timing, sizes the hit box from the sprite, and then fills in the per-kind frame
     * counts, stats and movement flags. Kinds with no case keep zero frame counts and zero stats.
     * It ends by choosing the start state and applying the save-mode scaling.
     */
    private void configure() {
        this.stateTicks = 0;
        this.lastTick = SoundPlayer.getTimerElapsed(1);
        for (int i = 0; i < 4; i++)
            this.stateSteps[i] = 0;
        this.tickInterval = 100L;
        // Every speed and range below is a fraction or multiple of this value; with a height of
        // 16, for example, kind 0 walks 16/5 = 3 per update.
        this.speed = (byte)SoundPlayer.getImage(93).getHeight();
        this.bounds.width = this.sprite.getFrameWidth();
        this.bounds.height = this.sprite.getHeight();
        // stateSteps lists the frame counts for waiting, moving, attacking and dying in sprite
        // order; for kinds 0 and 1, {0, 2, 2, 2} gives moving frames 0-1, attack frames 2-3 and
        // dying frames 4-5.
        switch (this.kind) {
            case 0:
            case 1:
                this.stateSteps[0] = 0;
                this.stateSteps[1] = 2;
                this.stateSteps[2] = 2;
                this.stateSteps[3] = 2;
                this.lastAttack = 0L;
                this.health = 50;
                this.reward = 8;
                this.damage = 8;
                this.armor = 10;
                this.experience = 150L;
                break;
            case 27:
                this.stateSteps[0] = 0;
                this.stateSteps[1] = 2;
                this.stateSteps[2] = 2;
                this.stateSteps[3] = 1;
                this.health = 145;
                this.reward = 70;
                this.damage = 75;
                this.armor = 75;
                this.experience = 500L;
                break;
            case 5:
                this.stateSteps[0] = 0;
                this.stateSteps[1] = 2;
                this.stateSteps[2] = 0;
                this.stateSteps[3] = 2;
                this.reverse = true;
                this.toggle = true;
                this.health = 20;
                this.reward = 4;
                this.damage = 7;
                this.armor = 5;
                this.experience = 100L;
                break;
            case 25:
                this.stateSteps[0] = 0;
                this.stateSteps[1] = 3;
                this.stateSteps[2] = 3;
                this.stateSteps[3] = 2;
                this.reverse = false;
                this.toggle = true;
                this.tickInterval = 200L;
                this.health = 120;
                this.reward = 28;
                this.damage = 14;
                this.armor = 40;
                this.experience = 150L;
                break;
            case 18:
                this.stateSteps[0] = 0;
                this.stateSteps[1] = 2;
                this.stateSteps[2] = 1;
                this.stateSteps[3] = 2;
                // Flying kinds switch gravity off and clear solid.
                this.noGravity = true;
                this.solid = false;
                this.health = 65;
                this.reward = 17;
                this.damage = 7;
                this.armor = 12;
                this.experience = 220L;
                this.lastAttack = 0L;
                break;
            case 3:
                this.stateSteps[0] = 0;
                this.stateSteps[1] = 3;
                this.stateSteps[2] = 0;
                this.stateSteps[3] = 1;
                this.noGravity = true;
                this.reverse = true;
                this.solid = false;
                this.health = 1;
                this.reward = 3;
                this.damage = 5;
                this.armor = 0;
                this.experience = 50L;
                break;
            case 19:
                this.stateSteps[0] = 2;
                this.stateSteps[1] = 4;
                this.stateSteps[2] = 0;
                this.stateSteps[3] = 1;
                this.noGravity = true;
                this.solid = false;
                this.health = 5;
                this.reward = 3;
                this.damage = 2;
                this.armor = 0;
                this.experience = 80L;
                break;
            case 15:
                this.stateSteps[0] = 0;
                this.stateSteps[1] = 2;
                this.stateSteps[2] = 1;
                this.stateSteps[3] = 1;
                this.noGravity = true;
                this.solid = false;
                this.health = 90;
                this.reward = 24;
                this.damage = 10;
                this.armor = 23;
                this.experience = 400L;
                this.lastAttack = 0L;
                break;
            case 22:
                this.stateSteps[0] = 0;
                this.stateSteps[1] = 2;
                this.stateSteps[2] = 2;
                this.stateSteps[3] = 2;
                this.lastAttack = 0L;
                this.health = 80;
                this.reward = 18;
                this.damage = 20;
                this.armor = 15;
                this.experience = 400L;
                break;
            case 9:
                this.stateSteps[0] = 0;
                this.stateSteps[1] = 2;
                this.stateSteps[2] = 3;
                this.stateSteps[3] = 1;
                this.tickInterval = 200L;
                this.health = 20;
                this.reward = 50;
                this.damage = 55;
                this.armor = 95;
                this.experience = 300L;
                break;
            case 11:
                this.stateSteps[0] = 0;
                this.stateSteps[1] = 1;
                this.stateSteps[2] = 1;
                this.stateSteps[3] = 1;
                this.health = 1;
                this.reward = 6;
                this.damage = 2;
                this.armor = 1;
                this.experience = 150L;
                break;
            case 13:
                this.stateSteps[0] = 0;
                this.stateSteps[1] = 2;
                this.stateSteps[2] = 0;
                this.stateSteps[3] = 1;
                this.noGravity = true;
                this.solid = false;
                this.health = 500;
                this.reward = 85;
                this.damage = 120;
                this.armor = 25;
                this.experience = 600L;
                break;
            case 8:
                this.stateSteps[0] = 0;
                this.stateSteps[1] = 2;
                this.stateSteps[2] = 0;
                this.stateSteps[3] = 1;
                this.noGravity = true;
                this.solid = false;
                // Builds the hanging chain: all four segments start centred under the body, each
                // half its own height plus half the previous one's height below the last. If
                // images 68 and 69 are both 10 high, segment 0 sits 5 below the sprite and segment
                // 1 sits 10 below that.
                this.partX = new int[4];
                this.partY = new int[4];
                this.partX[2] = this.partX[3] = this.partX[1] = this.partX[0] = this.bounds.x + this.sprite.getFrameWidth() / 2;
                this.partY[0] = this.bounds.y + this.sprite.getHeight() + SoundPlayer.getImage(68).getHeight() / 2;
                this.partY[1] = this.partY[0] + SoundPlayer.getImage(68).getHeight() / 2 + SoundPlayer.getImage(69).getHeight() / 2;
                this.partY[2] = this.partY[1] + SoundPlayer.getImage(69).getHeight() / 2 + SoundPlayer.getImage(70).getHeight() / 2;
                this.partY[3] = this.partY[2] + SoundPlayer.getImage(70).getHeight() / 2 + SoundPlayer.getImage(71).getHeight() / 2;
                this.partOffset = new int[4];
                // No swing at spawn.
                this.partOffset[3] = this.partOffset[2] = this.partOffset[1] = this.partOffset[0] = 0;
                this.health = 75;
                this.reward = 35;
                this.damage = 25;
                this.armor = 15;
                this.experience = 300L;
                break;
        }
        // kind also indexes the text list 241, so it must lie within that list.
        this.label = SoundPlayer.getTextLines(241)[this.kind];
        // Starting this at the current time holds back the first BLOCK text for 500.
        this.lastMessage = SoundPlayer.getTimerElapsed(1);
        this.finished = false;
        // Only a kind with waiting frames, here kind 19, starts in state 0. All others start
        // moving with stateTicks 0, which is their first moving frame because state 0 has no
        // frames.
        if (this.stateSteps[0] != 0) {
            this.state = 0;
        } else {
            this.state = 1;
        }
        SaveData save = this.scene.gameHost.saveData;
        // Save mode 1 doubles health and scales damage by 3/2 using integer division: kind 0 goes
        // from 50 health and 8 damage to 100 and 12, and damage 7 becomes 10.
        if (save.saveMode == 1) {
            this.health *= 2;
            this.damage = this.damage * 3 / 2;
        }
    }

    /**
     * Enemies ignore this callback.
     */
    public final void onKey(int stepIndex, boolean landed) {}

    /**
     * Runs one step of the state machine. Each state first advances the frame when more than
     * tickInterval has passed since lastTick, wrapping stateTicks back to the state's first frame
     * at the end of its range. It then applies the per-kind movement or attack logic. Movement
     * goes through velocityX, velocityY and the flags, except for kind 3, which shifts bounds.y
     * directly.
     */
    public final void update() {
        // Measured once at the top so that every branch in this call sees the same gap.
        long elapsed = SoundPlayer.getTimerElapsed(1) - this.lastTick;
        // The centres are taken before any branch changes facing or velocity.
        int myCenterX = this.bounds.x + this.bounds.width / 2;
        int targetCenterX = this.target.getBodyBox().x + this.target.getBodyBox().width / 2;
        switch (this.state) {
            // Waiting: only kind 19 starts here.
            case 0:
                if (elapsed > this.tickInterval) {
                    this.lastTick = SoundPlayer.getTimerElapsed(1);
                    this.stateTicks++;
                    int j = 0;
                    // j is one past the last frame index of the current state.
                    for (int k = 0; k <= this.state; k++)
                        j += this.stateSteps[k];
                    // Kind 19 stays on its first frame until the player comes within speed*7
                    // horizontally; it then faces the player, drifts toward them at speed/8 and
                    // switches to moving.
                    if (this.kind == 19) {
                        this.stateTicks = 0;
                        int dist = (this.target.getBodyBox()).x + (this.target.getBodyBox()).width / 2 - (this.bounds.x + this.bounds.width / 2);
                        if (Math.abs(dist) < this.speed * 7) {
                            if (dist > 0) {
                                this.facingRight = true;
                                this.velocityX = this.speed / 8;
                            } else {
                                this.facingRight = false;
                                this.velocityX = -this.speed / 8;
                            }
                            // setState then overwrites stateTicks with the first moving frame, 2
                            // for kind 19, so the test below stays false.
                            this.stateTicks = 1;
                            setState(1);
                        }
                    }
                    // Other kinds leave waiting once the count passes the waiting range; kinds 0,
                    // 1 and 3 also get a starting speed in their facing direction.
                    if (this.stateTicks > j) {
                        if (this.kind != 19) {
                            setState(1);
                        } else {
                            this.stateTicks = j - this.stateSteps[this.state];
                        }
                        switch (this.kind) {
                            case 0:
                            case 1:
                                if (this.facingRight) {
                                    this.velocityX = this.speed / 5;
                                    break;
                                }
                                this.velocityX = -this.speed / 5;
                                break;
                            case 3:
                                if (this.facingRight) {
                                    this.velocityX = this.speed / 4;
                                    break;
                                }
                                this.velocityX = -this.speed / 4;
                                break;
                        }
                    }
                    return;
                }
                return;
            // Moving: the frames loop through this state's range. For kind 25 with {0, 3, 3, 2}, j
            // = 3, so the frames run 0, 1, 2, 0.
            case 1:
                if (elapsed > this.tickInterval) {
                    this.lastTick = SoundPlayer.getTimerElapsed(1);
                    this.stateTicks++;
                    int j = 0;
                    for (int k = 0; k <= this.state; k++)
                        j += this.stateSteps[k];
                    if (this.stateTicks >= j)
                        this.stateTicks = j - this.stateSteps[this.state];
                }
                switch (this.kind) {
                    // Walkers 0 and 1 walk at speed/5 on the ground, hop at the player when close,
                    // and turn at the edges of a patrol around anchor.x; kind 1 may also attack.
                    case 0:
                    case 1:
                        if (this.onGround) {
                            if (this.facingRight) {
                                this.velocityX = this.speed / 5;
                            } else {
                                this.velocityX = -this.speed / 5;
                            }
                        }
                        // After a hop, velocityY is pulled down to -speed/4, and once it is there
                        // the lift ends: velocityY becomes 0 and gravity returns. A hop sets
                        // exactly -speed/4, so if nothing else has changed it, this happens on the
                        // next update.
                        if (this.noGravity) {
                            int j = -this.speed / 4;
                            if (this.velocityY > j) {
                                this.velocityY--;
                            } else {
                                this.velocityY = 0;
                                this.noGravity = false;
                            }
                        }
                        // Hops when the player's x is within speed*5 of this enemy's front edge
                        // and within speed*5 of its top; the hop doubles the walking speed.
                        if (this.facingRight && Math.abs((this.target.getBodyBox()).x - (this.bounds.x + this.bounds.width)) < this.speed * 5 && this.onGround && Math.abs((this.target.getBodyBox()).y - this.bounds.y) < this.speed * 5) {
                            this.velocityY = -this.speed / 4;
                            this.velocityX *= 2;
                            this.noGravity = true;
                            this.onGround = false;
                        } else if (!this.facingRight && Math.abs(this.bounds.x - (this.target.getBodyBox()).x) < this.speed * 5 && this.onGround && Math.abs((this.target.getBodyBox()).y - this.bounds.y) < this.speed * 5) {
                            this.velocityY = -this.speed / 4;
                            this.velocityX *= 2;
                            this.noGravity = true;
                            this.onGround = false;
                        }
                        // Patrol: moving more than speed*4 from the spawn X turns the walker
                        // around, but only while it is grounded.
                        if (this.facingRight && this.bounds.x - this.anchor.x > this.speed * 4 && this.onGround) {
                            this.facingRight = false;
                            this.velocityX = -this.speed / 5;
                        } else if (!this.facingRight && this.anchor.x - this.bounds.x > this.speed * 4 && this.onGround) {
                            this.facingRight = true;
                            this.velocityX = this.speed / 5;
                        }
                        // Kind 1 attacks on a random roll of 0, at most once per 800 after its
                        // last attack, and only when the player's centre is within speed*7
                        // vertically.
                        if (this.onGround && SoundPlayer.randomInRange(0, 20) == 0 && SoundPlayer.getTimerElapsed(1) - this.lastAttack > 800L && this.kind == 1 && Math.abs((this.target.getBodyBox()).y + (this.target.getBodyBox()).height / 2 - (this.bounds.y + this.bounds.height / 2)) < this.speed * 7)
                            setState(2);
                        break;
                    // Kind 3 flies straight at speed/4 and bobs between anchor.y - speed*3/2 and
                    // anchor.y + speed*3/2; reverse means rising. At speed 16 it moves 4 per
                    // update and stays within 24 of its spawn height.
                    case 3:
                        if (this.facingRight) {
                            this.velocityX = this.speed / 4;
                        } else {
                            this.velocityX = -this.speed / 4;
                        }
                        if (this.reverse) {
                            this.bounds.y -= this.speed / 4;
                            if (this.bounds.y < this.anchor.y - this.speed * 3 / 2)
                                this.reverse = false;
                            break;
                        }
                        this.bounds.y += this.speed / 4;
                        if (this.bounds.y > this.anchor.y + this.speed * 3 / 2)
                            this.reverse = true;
                        break;
                    // Kind 5 moves in pulses: velocityX rises by 1 per update up to speed/3, falls
                    // back to 0 and rises again, always in the facing direction; reverse means
                    // speeding up. At speed 16 the sequence is 0, 1, ..., 5, 4, ..., 0.
                    case 5:
                        if (this.facingRight) {
                            if (this.reverse && this.velocityX < this.speed / 3)
                                this.velocityX++;
                            if (!this.reverse && this.velocityX > 0)
                                this.velocityX--;
                            if (this.velocityX >= this.speed / 3)
                                this.reverse = false;
                            if (this.velocityX <= 0)
                                this.reverse = true;
                            break;
                        }
                        if (this.reverse && this.velocityX > -this.speed / 3)
                            this.velocityX--;
                        if (!this.reverse && this.velocityX < 0)
                            this.velocityX++;
                        if (this.velocityX <= -this.speed / 3)
                            this.reverse = false;
                        if (this.velocityX >= 0)
                            this.reverse = true;
                        break;
                    // Fliers 15 and 18 keep a horizontal gap of about speed*4 from the player's
                    // centre and hover about speed*2 above it. Each velocity changes by speed/8
                    // per update and is clamped to plus or minus speed/2. Facing is decided by the
                    // player's centre against this enemy's left edge.
                    case 18:
                    case 15:
                        int targetCenterY = this.target.getBodyBox().y + this.target.getBodyBox().height / 2;
                        if (targetCenterX > this.bounds.x) {
                            this.facingRight = true;
                        } else {
                            this.facingRight = false;
                        }
                        // Facing right and too close means backing away to the left, and too far
                        // means closing in; the mirrored pair handles facing left. The final else
                        // runs only at a gap of exactly speed*4.
                        if (this.facingRight && Math.abs(targetCenterX - myCenterX) < this.speed * 4) {
                            this.velocityX -= this.speed / 8;
                            if (this.velocityX < -this.speed / 2)
                                this.velocityX = -this.speed / 2;
                        } else if (this.facingRight && Math.abs(targetCenterX - myCenterX) > this.speed * 4) {
                            this.velocityX += this.speed / 8;
                            if (this.velocityX > this.speed / 2)
                                this.velocityX = this.speed / 2;
                        } else if (!this.facingRight && Math.abs(myCenterX - targetCenterX) < this.speed * 4) {
                            this.velocityX += this.speed / 8;
                            if (this.velocityX > this.speed / 2)
                                this.velocityX = this.speed / 2;
                        } else if (!this.facingRight && Math.abs(myCenterX - targetCenterX) > this.speed * 4) {
                            this.velocityX -= this.speed / 8;
                            if (this.velocityX < -this.speed / 2)
                                this.velocityX = -this.speed / 2;
                        } else {
                            this.velocityX = 0;
                        }
                        // If the player's centre is less than speed*2 below this enemy's centre,
                        // the flier rises; if it is more than that, the flier sinks.
                        if (targetCenterY - (this.bounds.y + this.bounds.height / 2) < this.speed * 2) {
                            this.velocityY -= this.speed / 8;
                            if (this.velocityY < -this.speed / 2)
                                this.velocityY = -this.speed / 2;
                        } else if (targetCenterY - (this.bounds.y + this.bounds.height / 2) > this.speed * 2) {
                            this.velocityY += this.speed / 8;
                            if (this.velocityY > this.speed / 2)
                                this.velocityY = this.speed / 2;
                        } else {
                            this.velocityY = 0;
                        }
                        // A random shot with a 1500 cooldown: the flier stops, fires at once and
                        // shows its attack frames.
                        if (SoundPlayer.randomInRange(0, 30) == 20 && SoundPlayer.getTimerElapsed(1) - this.lastAttack > 1500L) {
                            this.velocityY = 0;
                            this.velocityX = 0;
                            fireWeapon();
                            setState(2);
                        }
                        break;
                    // Kind 8 drifts diagonally inside the viewport, trailing a four-segment chain
                    // of projectiles below it.
                    case 8:
                        // Frame 0 is held for 2000 and frame 1 for 100; the interval is set from
                        // the frame now showing, so it governs the next advance.
                        if (this.stateTicks == 0) {
                            this.tickInterval = 2000L;
                        } else if (this.stateTicks == 1) {
                            this.tickInterval = 100L;
                        }
                        Rect viewport = this.scene.getViewport();
                        // When stopped, the enemy starts on a random diagonal with speed 2 on each
                        // axis.
                        if (this.velocityX == 0 && this.velocityY == 0) {
                            int i;
                            if ((i = SoundPlayer.randomInRange(0, 3)) == 0) {
                                this.velocityX = 2;
                                this.velocityY = -2;
                            }
                            if (i == 1) {
                                this.velocityX = 2;
                                this.velocityY = 2;
                            }
                            if (i == 2) {
                                this.velocityX = -2;
                                this.velocityY = -2;
                            }
                            if (i == 3) {
                                this.velocityX = -2;
                                this.velocityY = 2;
                            }
                        }
                        int i;
                        // Random nudges: a roll of 5 or 15 slows x or y toward a magnitude of 1,
                        // and a roll of 9 or 11 speeds that axis up; any other roll leaves the
                        // velocity alone.
                        if ((i = SoundPlayer.randomInRange(0, 20)) == 5) {
                            if (this.velocityX > 1) {
                                this.velocityX--;
                            } else if (this.velocityX < -1) {
                                this.velocityX++;
                            }
                        } else if (i == 15) {
                            if (this.velocityY > 1) {
                                this.velocityY--;
                            } else if (this.velocityY < -1) {
                                this.velocityY++;
                            }
                        } else if (i == 9) {
                            if (this.velocityX > 0) {
                                this.velocityX++;
                            } else if (this.velocityX < 0) {
                                this.velocityX--;
                            }
                        } else if (i == 11) {
                            if (this.velocityY > 0) {
                                this.velocityY++;
                            } else if (this.velocityY < 0) {
                                this.velocityY--;
                            }
                        }
                        // Forcing a speed of 2 away from whichever viewport edge was crossed keeps
                        // the enemy on screen.
                        if (this.bounds.x + this.bounds.width > viewport.x + viewport.width) {
                            this.velocityX = -2;
                        } else if (this.bounds.x < viewport.x) {
                            this.velocityX = 2;
                        }
                        if (this.bounds.y < viewport.y) {
                            this.velocityY = 2;
                        } else if (this.bounds.y + this.bounds.height > viewport.y + viewport.height) {
                            this.velocityY = -2;
                        }
                        // Segment X is rebuilt from the body centre on every update and then
                        // shifted by its swing.
                        this.partX[2] = this.partX[3] = this.partX[1] = this.partX[0] = this.bounds.x + this.sprite.getFrameWidth() / 2;
                        i = Math.abs(this.velocityX);
                        // Trailing parts swing further out the further down the chain they are
                        if (this.velocityX < 0) {
                            if (this.partOffset[0] < 4 * i) {
                                this.partOffset[0]++;
                            } else if (this.partOffset[0] > 4 * i) {
                                this.partOffset[0]--;
                            }
                            if (this.partOffset[1] < 8 * i) {
                                this.partOffset[1] += 2;
                            } else if (this.partOffset[1] > 8 * i) {
                                this.partOffset[1] -= 2;
                            }
                            if (this.partOffset[2] < 12 * i) {
                                this.partOffset[2] += 3;
                            } else if (this.partOffset[2] > 12 * i) {
                                this.partOffset[2] -= 3;
                            }
                            if (this.partOffset[3] < 16 * i) {
                                this.partOffset[3] += 4;
                            } else if (this.partOffset[3] > 16 * i) {
                                this.partOffset[3] -= 4;
                            }
                        } else if (this.velocityX > 0) {
                            if (this.partOffset[0] > -4 * i) {
                                this.partOffset[0]--;
                            } else if (this.partOffset[0] < -4 * i) {
                                this.partOffset[0]++;
                            }
                            if (this.partOffset[1] > -8 * i) {
                                this.partOffset[1] -= 2;
                            } else if (this.partOffset[1] < -8 * i) {
                                this.partOffset[1] += 2;
                            }
                            if (this.partOffset[2] > -12 * i) {
                                this.partOffset[2] -= 3;
                            } else if (this.partOffset[2] < -12 * i) {
                                this.partOffset[2] += 3;
                            }
                            if (this.partOffset[3] > -16 * i) {
                                this.partOffset[3] -= 4;
                            } else if (this.partOffset[3] < -16 * i) {
                                this.partOffset[3] += 4;
                            }
                        }
                        this.partX[0] = this.partX[0] + this.partOffset[0];
                        this.partX[1] = this.partX[1] + this.partOffset[1];
                        this.partX[2] = this.partX[2] + this.partOffset[2];
                        this.partX[3] = this.partX[3] + this.partOffset[3];
                        // The Y positions are rebuilt from the current top so that the chain
                        // follows vertical motion.
                        this.partY[0] = this.bounds.y + this.sprite.getHeight() + SoundPlayer.getImage(68).getHeight() / 2;
                        this.partY[1] = this.partY[0] + SoundPlayer.getImage(68).getHeight() / 2 + SoundPlayer.getImage(69).getHeight() / 2;
                        this.partY[2] = this.partY[1] + SoundPlayer.getImage(69).getHeight() / 2 + SoundPlayer.getImage(70).getHeight() / 2;
                        this.partY[3] = this.partY[2] + SoundPlayer.getImage(70).getHeight() / 2 + SoundPlayer.getImage(71).getHeight() / 2;
                        int[] imgIDs = { 68, 69, 70, 71 };
                        // Segments are created once and registered with the scene, and after that
                        // they are only moved; the position given is the top-left corner, found by
                        // subtracting half the image size from the centre.
                        if (this.parts == null)
                            this.parts = new Projectile[4];
                        for (int part = 0; part < 4; part++) {
                            if (this.parts[part] == null) {
                                this.parts[part] = new Projectile(this.partX[part] - (SoundPlayer.getImage(imgIDs[part])).getFrameWidth() / 2, this.partY[part] - (SoundPlayer.getImage(imgIDs[part])).getHeight() / 2, 100, true, 0, 0, true, false, this.facingRight, -1, false, 0, imgIDs[part], 0, false, 0, this.scene, -1, false);
                                this.scene.addProjectile(this.parts[part]);
                                continue;
                            }
                            this.parts[part].setPosition(this.partX[part] - (SoundPlayer.getImage(imgIDs[part])).getFrameWidth() / 2, this.partY[part] - (SoundPlayer.getImage(imgIDs[part])).getHeight() / 2);
                        }
                        break;
                    // Kind 13 homes in on the player's centre at speed/8 on each axis, stopping an
                    // axis once it is within speed/4.
                    case 13:
                        if (this.target.getBodyBox().x + (this.target.getBodyBox()).width / 2 > this.bounds.x + this.bounds.width / 2) {
                            this.velocityX = this.speed / 8;
                            this.facingRight = true;
                        } else {
                            this.velocityX = -this.speed / 8;
                            this.facingRight = false;
                        }
                        if (Math.abs(this.bounds.x + this.bounds.width / 2 - (this.target.getBodyBox().x + (this.target.getBodyBox()).width / 2)) < this.speed / 4)
                            this.velocityX = 0;
                        if (this.target.getBodyBox().y + (this.target.getBodyBox()).height / 2 > this.bounds.y + this.bounds.height / 2) {
                            this.velocityY = this.speed / 8;
                        } else {
                            this.velocityY = -this.speed / 8;
                        }
                        if (Math.abs(this.bounds.y + this.bounds.height / 2 - (this.target.getBodyBox().y + (this.target.getBodyBox()).height / 2)) < this.speed / 4)
                            this.velocityY = 0;
                        break;
                    // Kind 19 keeps the horizontal speed it was given when it left waiting, and
                    // steers vertically at speed/4 only while facing the player, stopping within
                    // speed/4.
                    case 19:
                        if (targetCenterX > myCenterX && this.facingRight || myCenterX > targetCenterX && !this.facingRight)
                            if (this.target.getBodyBox().y + (this.target.getBodyBox()).height / 2 > this.bounds.y + this.bounds.height / 2) {
                                this.velocityY = this.speed / 4;
                            } else {
                                this.velocityY = -this.speed / 4;
                            }
                        if (Math.abs(this.bounds.y + this.bounds.height / 2 - (this.target.getBodyBox().y + (this.target.getBodyBox()).height / 2)) < this.speed / 4)
                            this.velocityY = 0;
                        break;
                    // Kind 9 alternates between speed/8 and 0 on each update, giving a stop-start
                    // walk; on a random roll it stops and attacks.
                    case 9:
                        if (this.velocityX == 0) {
                            if (this.facingRight) {
                                this.velocityX = this.speed / 8;
                            } else {
                                this.velocityX = -this.speed / 8;
                            }
                        } else {
                            this.velocityX = 0;
                        }
                        if (SoundPlayer.randomInRange(0, 40) == 20) {
                            this.velocityX = 0;
                            this.tickInterval = 200L;
                            setState(2);
                        }
                        break;
                    // Kind 11 hops constantly: each update in this state picks one of four jumps,
                    // leaves the ground and enters state 2 until it lands. As (up, forward), the
                    // jumps are (speed/4, speed/16), (speed/2, speed/12), (speed, speed/8) and
                    // (speed/2, 0).
                    case 11:
                        if ((this.target.getBodyBox()).x > this.bounds.x) {
                            this.facingRight = true;
                        } else {
                            this.facingRight = false;
                        }
                        switch (SoundPlayer.randomInRange(0, 3)) {
                            case 0:
                                this.velocityY = -this.speed / 4;
                                this.velocityX = this.facingRight ? (this.speed / 16) : (-(this.speed / 16));
                                this.onGround = false;
                                setState(2);
                                break;
                            case 1:
                                this.velocityY = -this.speed / 2;
                                this.velocityX = this.facingRight ? (this.speed / 12) : (-(this.speed / 12));
                                this.onGround = false;
                                setState(2);
                                break;
                            case 2:
                                this.velocityY = -this.speed;
                                this.velocityX = this.facingRight ? (this.speed / 8) : (-(this.speed / 8));
                                this.onGround = false;
                                setState(2);
                                break;
                            case 3:
                                this.velocityY = -this.speed / 2;
                                this.velocityX = 0;
                                this.onGround = false;
                                setState(2);
                                break;
                        }
                        break;
                    // Kind 22 keeps its distance: when it is grounded and the player is within
                    // speed*6 horizontally and speed*3 vertically, it turns and runs at speed/4.
                    // Otherwise it stands still and may attack on a random roll, subject to a 1500
                    // cooldown.
                    case 22:
                        this.velocityX = 0;
                        if (targetCenterX > myCenterX) {
                            this.facingRight = true;
                        } else {
                            this.facingRight = false;
                        }
                        if (this.facingRight && Math.abs(targetCenterX - myCenterX) < this.speed * 6 && this.onGround && Math.abs((this.target.getBodyBox()).y - this.bounds.y) < this.speed * 3) {
                            this.velocityX = -this.speed / 4;
                            this.facingRight = false;
                        } else if (!this.facingRight && Math.abs(myCenterX - targetCenterX) < this.speed * 6 && this.onGround && Math.abs((this.target.getBodyBox()).y - this.bounds.y) < this.speed * 3) {
                            this.velocityX = this.speed / 4;
                            this.facingRight = true;
                        } else if (this.onGround && SoundPlayer.randomInRange(0, 10) == 0 && SoundPlayer.getTimerElapsed(1) - this.lastAttack > 1500L) {
                            setState(2);
                        }
                        // Stop before walking into a tile of type 19
                        Rect r = new Rect(this.bounds);
                        // The hit box is shifted by one update's velocity to test the next
                        // position; if that position is blocked, the enemy stands, faces the
                        // player and may attack.
                        r.x += this.velocityX;
                        if (this.scene.level.isBlocked(r, (byte)19)) {
                            this.velocityX = 0;
                            if (targetCenterX > myCenterX) {
                                this.facingRight = true;
                            } else {
                                this.facingRight = false;
                            }
                            if (SoundPlayer.randomInRange(0, 5) == 0 && SoundPlayer.getTimerElapsed(1) - this.lastAttack > 1500L)
                                setState(2);
                        }
                        break;
                    // Kind 25 sets its walking speed of speed/8 on every other update and patrols
                    // within speed*10 of anchor.x. It attacks on a random roll when the player is
                    // ahead of it, within speed*8 horizontally and speed*3 vertically.
                    case 25:
                        if (this.toggle) {
                            if (this.facingRight) {
                                this.velocityX = this.speed / 8;
                            } else {
                                this.velocityX = -this.speed / 8;
                            }
                            this.toggle = false;
                        } else {
                            this.toggle = true;
                        }
                        if (Math.abs(targetCenterX - myCenterX) < this.speed * 8 && Math.abs((this.target.getBodyBox()).y - this.bounds.y) < this.speed * 3 && ((targetCenterX > myCenterX && this.facingRight) || (myCenterX > targetCenterX && !this.facingRight)) && SoundPlayer.randomInRange(0, 20) == 0) {
                            // The patrol is recentred on the spot where the attack starts.
                            this.anchor.x = this.bounds.x;
                            setState(2);
                        }
                        if (this.facingRight && this.bounds.x - this.anchor.x > this.speed * 10) {
                            this.facingRight = false;
                            this.velocityX = -this.speed / 8;
                            break;
                        }
                        if (!this.facingRight && this.anchor.x - this.bounds.x > this.speed * 10) {
                            this.facingRight = true;
                            this.velocityX = this.speed / 8;
                        }
                        break;
                    // Kind 27 always faces the player and alternates each update between speed/8
                    // and standing still. When the player is ahead and in range and the 1500
                    // cooldown has passed, it attacks with a slower frame time of 300.
                    case 27:
                        if (targetCenterX > myCenterX) {
                            this.facingRight = true;
                        } else {
                            this.facingRight = false;
                        }
                        if (this.toggle) {
                            if (this.facingRight) {
                                this.velocityX = this.speed / 8;
                            } else {
                                this.velocityX = -this.speed / 8;
                            }
                            this.toggle = false;
                        } else {
                            this.velocityX = 0;
                            this.toggle = true;
                        }
                        if (Math.abs(targetCenterX - myCenterX) < this.speed * 8 && Math.abs((this.target.getBodyBox()).y - this.bounds.y) < this.speed * 3 && ((targetCenterX > myCenterX && this.facingRight) || (myCenterX > targetCenterX && !this.facingRight)) && SoundPlayer.getTimerElapsed(1) - this.lastAttack > 1500L) {
                            this.tickInterval = 300L;
                            setState(2);
                        }
                        break;
                }
                return;
            // Attacking: cycleEnded marks the wrap past the last attack frame and frameAdvanced
            // marks any frame step in this call; kinds use them to end the attack or to clear
            // their hit boxes.
            case 2:
                boolean cycleEnded = false;
                boolean frameAdvanced = false;
                if (elapsed > this.tickInterval) {
                    this.lastTick = SoundPlayer.getTimerElapsed(1);
                    this.stateTicks++;
                    frameAdvanced = true;
                    int j = 0;
                    for (int k = 0; k <= this.state; k++)
                        j += this.stateSteps[k];
                    if (this.stateTicks >= j) {
                        this.stateTicks = j - this.stateSteps[this.state];
                        cycleEnded = true;
                    }
                }
                switch (this.kind) {
                    case 0:
                    case 1:
                        // Walkers fire once the attack frames have played through, then start the
                        // 800 cooldown.
                        if (cycleEnded) {
                            fireWeapon();
                            this.lastAttack = SoundPlayer.getTimerElapsed(1);
                            setState(1);
                        }
                        break;
                    case 15:
                    case 18:
                        // Fliers leave the attack state after one frame interval, since they
                        // already fired on entering it.
                        if (elapsed > this.tickInterval) {
                            setState(1);
                            this.lastAttack = SoundPlayer.getTimerElapsed(1);
                        }
                        break;
                    // Kind 25 has attack frames 3 to 5. Any frame step removes both swing boxes,
                    // and the box for the current frame is then rebuilt, so each box lasts a
                    // single frame. Frame 3 shows box 0 with image 77, frame 4 shows box 1 with
                    // image 78, and frame 5 fires the weapon.
                    case 25:
                        if (frameAdvanced && this.parts != null)
                            for (int i = 0; i < 2; i++) {
                                if (this.parts[i] != null) {
                                    this.parts[i].kill();
                                    this.parts[i] = null;
                                }
                            }
                        this.velocityX = 0;
                        // reverse latches the shot so that frame 5 fires only once, even though
                        // update runs several times while that frame is showing.
                        if (this.stateTicks == 5 && !this.reverse) {
                            fireWeapon();
                            this.reverse = true;
                        }
                        // Wrapping back past frame 5 ends the attack; lastTick is reset and the
                        // latch is cleared for the next attack.
                        if (cycleEnded) {
                            setState(1);
                            this.lastTick = SoundPlayer.getTimerElapsed(1);
                            this.reverse = false;
                            break;
                        }
                        int[] xx = new int[2];
                        int[] yy = new int[2];
                        // The offsets are doubled when speed is 16.
                        if (this.speed == 16) {
                            xx[0] = -12;
                            xx[1] = 16;
                            yy[0] = -12;
                            yy[1] = -16;
                        } else {
                            xx[0] = -6;
                            xx[1] = 8;
                            yy[0] = -6;
                            yy[1] = -8;
                        }
                        switch (this.stateTicks) {
                            case 3:
                                if (this.parts == null)
                                    this.parts = new Projectile[2];
                                if (this.parts[0] != null) {
                                    // Facing left mirrors the offset inside the box, with x =
                                    // width - offset - image width, so the box keeps the same
                                    // distance from the front edge.
                                    this.parts[0].setPosition(this.bounds.x + (this.facingRight ? xx[0] : (this.bounds.width - xx[0] - (SoundPlayer.getImage(77)).getFrameWidth())), this.bounds.y + yy[0]);
                                    break;
                                }
                                this.parts[0] = new Projectile(this.bounds.x + (this.facingRight ? xx[0] : (this.bounds.width - xx[0] - (SoundPlayer.getImage(77)).getFrameWidth())), this.bounds.y + yy[0], 150, true, 0, 0, true, false, this.facingRight, -1, false, 0, 77, 0, false, this.damage, this.scene, 0, false);
                                this.scene.addProjectile(this.parts[0]);
                                break;
                            case 4:
                                if (this.parts == null)
                                    this.parts = new Projectile[2];
                                if (this.parts[1] != null) {
                                    this.parts[1].setPosition(this.bounds.x + (this.facingRight ? xx[1] : (this.bounds.width - xx[1] - (SoundPlayer.getImage(78)).getFrameWidth())), this.bounds.y + yy[1]);
                                    break;
                                }
                                this.parts[1] = new Projectile(this.bounds.x + (this.facingRight ? xx[1] : (this.bounds.width - xx[1] - (SoundPlayer.getImage(78)).getFrameWidth())), this.bounds.y + yy[1], 150, true, 0, 0, true, false, this.facingRight, -1, false, 0, 78, 0, false, this.damage, this.scene, 0, false);
                                this.scene.addProjectile(this.parts[1]);
                                break;
                        }
                        break;
                    case 22:
                        // Kind 22, with attack frames 2 and 3, fires once on frame 3 (latched by
                        // reverse); on the wrap it returns to moving and starts its 1500 cooldown.
                        if (this.stateTicks == 3 && !this.reverse) {
                            fireWeapon();
                            this.reverse = true;
                        }
                        if (cycleEnded) {
                            setState(1);
                            this.lastTick = SoundPlayer.getTimerElapsed(1);
                            this.reverse = false;
                            this.lastAttack = SoundPlayer.getTimerElapsed(1);
                        }
                        break;
                    case 9:
                        // Kind 9, with attack frames 2 to 4, spawns projectile image 72 while
                        // frame 4 shows, placed ox along from the body edge and oy down from its
                        // top; on the wrap it returns to moving.
                        if (cycleEnded) {
                            this.tickInterval = 200L;
                            setState(1);
                            break;
                        }
                        int ox, oy;
                        if (this.speed == 16) {
                            ox = 38;
                            oy = 40;
                        } else {
                            ox = 19;
                            oy = 20;
                        }
                        switch (this.stateTicks) {
                            case 4:
                                Projectile projectile = new Projectile(this.bounds.x + (this.facingRight ? ox : (this.bounds.width - ox)) - (SoundPlayer.getImage(72)).getFrameWidth(), this.bounds.y + oy, 150, true, 0, 0, true, false, this.facingRight, 1, false, 0, 72, 0, false, this.damage, this.scene, 0, false);
                                this.scene.addProjectile(projectile);
                                break;
                        }
                        break;
                    case 11:
                        // Kind 11 stays in the attack state for the whole jump and returns to
                        // moving, with no horizontal speed, once it lands.
                        if (this.onGround) {
                            this.velocityX = 0;
                            setState(1);
                        }
                        break;
                    case 27:
                        // Kind 27, with attack frames 2 and 3, stands still on frame 2 and lunges
                        // at speed/2 on frame 3.
                        if (this.stateTicks == 2) {
                            this.velocityX = 0;
                        } else {
                            this.velocityX = this.facingRight ? (this.speed / 2) : -(this.speed / 2);
                        }
                        // The frame 3 box is removed on every frame step and rebuilt while frame 3
                        // is showing.
                        if (frameAdvanced && this.parts != null && this.parts[0] != null) {
                            this.parts[0].kill();
                            this.parts[0] = null;
                        }
                        // On the wrap, the normal frame time of 100 and the cooldown start again.
                        if (cycleEnded) {
                            this.tickInterval = 100L;
                            this.lastAttack = SoundPlayer.getTimerElapsed(1);
                            setState(1);
                            break;
                        }
                        if (this.speed == 16) {
                            ox = 80;
                            oy = 54;
                        } else {
                            ox = 40;
                            oy = 27;
                        }
                        switch (this.stateTicks) {
                            case 3:
                                if (this.parts == null)
                                    this.parts = new Projectile[1];
                                if (this.parts[0] != null) {
                                    this.parts[0].setPosition(this.bounds.x + (this.facingRight ? ox : (this.bounds.width - ox - (SoundPlayer.getImage(79)).getFrameWidth())), this.bounds.y + oy);
                                    break;
                                }
                                this.parts[0] = new Projectile(this.bounds.x + (this.facingRight ? ox : (this.bounds.width - ox - (SoundPlayer.getImage(79)).getFrameWidth())), this.bounds.y + oy, 150, true, 0, 0, true, false, this.facingRight, -1, false, 0, 79, 0, false, this.damage, this.scene, 0, false);
                                this.scene.addProjectile(this.parts[0]);
                                break;
                        }
                        break;
                }
                return;
            // Dying: the frames play once, then finished is set and stateTicks stays on the last
            // frame. With {0, 2, 2, 2}, total is 6 and the enemy holds frame 5.
            case 3:
                if (elapsed > this.tickInterval) {
                    this.lastTick = SoundPlayer.getTimerElapsed(1);
                    this.stateTicks++;
                    int total = 0;
                    for (int j = 0; j <= this.state; j++)
                        total += this.stateSteps[j];
                    if (this.stateTicks >= total) {
                        this.finished = true;
                        this.stateTicks = total - 1;
                    }
                }
                // Walkers sink at 1 per update, while fliers 15 and 18 fall ever faster because
                // velocityY grows on each call.
                switch (this.kind) {
                    case 0:
                    case 1:
                        this.velocityY = 1;
                        break;
                    case 15:
                    case 18:
                        this.velocityY++;
                        break;
                }
                return;
        }
    }

    /**
     * Draws the current frame at the bounds position shifted by (x, y), mirrored when facing left;
     * anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public final void paint(Graphics g, int x, int y) {
        boolean draw = true;
        // Blink for a short while after being hit
        if (this.hitTime > 0L) {
            // Drawing alternates on each paint call, and the 200 timeout that ends the blink is
            // checked only here, so the hit immunity in takeDamage also ends only when paint runs.
            draw = this.blinkPhase;
            this.blinkPhase = !this.blinkPhase;
            if (SoundPlayer.getTimerElapsed(1) - this.hitTime > 200L)
                this.hitTime = -1L;
        }
        if (draw)
            if (this.facingRight) {
                this.sprite.drawFrame(g, x + this.bounds.x, y + this.bounds.y, this.stateTicks, 20);
            } else {
                this.sprite.drawFrameFlipped(g, x + this.bounds.x, y + this.bounds.y, this.stateTicks, 20);
            }
    }

    /**
     * Marks the enemy as grounded; walkers 0 and 1 also get their walking speed of speed/5 in the
     * facing direction.
     */
    public final void activate() {
        this.onGround = true;
        switch (this.kind) {
            case 0:
            case 1:
                if (this.facingRight) {
                    this.velocityX = this.speed / 5;
                    break;
                }
                this.velocityX = -this.speed / 5;
                break;
        }
    }

    /**
     * Turns the listed kinds around by flipping facing and negating velocityX; all other kinds
     * ignore the call and keep their own steering.
     */
    public final void reverseDirection() {
        switch (this.kind) {
            case 0:
            case 1:
            case 5:
            case 9:
            case 25:
            case 26:
            case 27:
            case 28:
                this.facingRight = !this.facingRight;
                this.velocityX *= -1;
                break;
        }
    }

    /**
     * Enemies ignore contact and release callbacks.
     */
    public final void onContact(boolean on, Rect tile, int dir) {}

    public final void onRelease(boolean on, Rect tile, int dir) {}

    // Spawns the projectile that belongs to this enemy's weapon type
    private void fireWeapon() {
        // Each weapon spawns just outside the front edge: facing right it starts at bounds.x +
        // width, facing left at bounds.x minus the image width. Its top is placed one image height
        // above the body's vertical centre, and type 6 is raised a further speed/2. Types with no
        // case leave projectile null, so nothing is added.
        Projectile projectile;
        switch (this.weaponType) {
            case 0:
                projectile = new Projectile(this.facingRight ? (this.bounds.x + this.bounds.width) : (this.bounds.x - (SoundPlayer.getImage(45)).getFrameWidth()), this.bounds.y + this.bounds.height / 2 - (SoundPlayer.getImage(45)).getHeight(), 100, true, this.speed / 3, 0, true, false, this.facingRight, 2000, true, 16711680, 45, 0, false, 5, this.scene, 0, false);
                break;
            case 1:
                projectile = new Projectile(this.facingRight ? (this.bounds.x + this.bounds.width) : (this.bounds.x - (SoundPlayer.getImage(44)).getFrameWidth()), this.bounds.y + this.bounds.height / 2 - (SoundPlayer.getImage(44)).getHeight(), 100, true, this.speed / 3, 0, true, false, this.facingRight, 2000, true, 65485, 44, 0, false, 8, this.scene, 0, false);
                break;
            case 2:
                projectile = new Projectile(this.facingRight ? (this.bounds.x + this.bounds.width) : (this.bounds.x - (SoundPlayer.getImage(67)).getFrameWidth()), this.bounds.y + this.bounds.height / 2 - (SoundPlayer.getImage(67)).getHeight(), 100, true, this.speed / 3 + 1, -this.speed, false, false, this.facingRight, 1500, true, 65485, 67, 0, false, 12, this.scene, 0, false);
                break;
            case 6:
                projectile = new Projectile(this.facingRight ? (this.bounds.x + this.bounds.width) : (this.bounds.x - (SoundPlayer.getImage(75)).getFrameWidth()), this.bounds.y + this.bounds.height / 2 - (SoundPlayer.getImage(75)).getHeight() - this.speed / 2, 100, true, this.speed / 2, 0, true, false, this.facingRight, 2000, false, 0, 75, 0, false, this.damage, this.scene, 0, true);
                break;
            case 7:
                projectile = new Projectile(this.facingRight ? (this.bounds.x + this.bounds.width) : (this.bounds.x - (SoundPlayer.getImage(76)).getFrameWidth()), this.bounds.y + this.bounds.height / 2 - (SoundPlayer.getImage(76)).getHeight(), 50, true, this.speed / 2, 0, true, false, this.facingRight, 5000, false, 0, 76, 5, false, 20, this.scene, 0, true);
                break;
            case 3:
                projectile = new Projectile(this.facingRight ? (this.bounds.x + this.bounds.width) : (this.bounds.x - (SoundPlayer.getImage(62)).getFrameWidth()), this.bounds.y + this.bounds.height / 2 - (SoundPlayer.getImage(62)).getHeight(), 100, true, this.speed / 4, this.speed / 4, true, false, this.facingRight, 2000, false, 0, 62, 0, false, 8, this.scene, 0, false);
                break;
            default:
                projectile = null;
                break;
        }
        if (projectile != null)
            this.scene.addProjectile(projectile);
    }

    public final boolean isDone() {
        return this.finished;
    }

    /**
     * True from death until removal; finished tells when the dying frames are done.
     */
    public final boolean isDying() {
        return (this.state == 3);
    }

    /**
     * Applies a hit: armor removes its percentage, a random spread of 95 to 105 percent is applied
     * with integer division, and at least 1 is always taken. Damage 20 against armor 15 gives 20 -
     * 3 = 17, and then 17*95/100 = 16 at the lowest roll. A hit lands only while the enemy is not
     * blinking and not dying.
     */
    public final void takeDamage(int damage) {
        // Kind 9 blocks every hit while in its walking state
        if (this.state == 1 && this.kind == 9) {
            // The BLOCK text is limited to once every 500.
            if (SoundPlayer.getTimerElapsed(1) - this.lastMessage > 500L) {
                this.scene.getEffects().spawn(this.bounds.x + this.bounds.width / 2, this.bounds.y + this.bounds.height / 2, "BLOCK");
                this.lastMessage = SoundPlayer.getTimerElapsed(1);
            }
            return;
        }
        // A negative hitTime means no recent hit; setting it starts the blink in paint and blocks
        // further hits until paint clears it.
        if (this.hitTime < 0L && this.state != 3) {
            this.hitTime = SoundPlayer.getTimerElapsed(1);
            int dtaken = damage - damage * this.armor / 100;
            dtaken = dtaken * SoundPlayer.randomInRange(95, 105) / 100;
            if (dtaken < 1)
                dtaken = 1;
            this.health -= dtaken;
            // The amount taken is shown as text at the body centre.
            this.scene.getEffects().spawn(this.bounds.x + this.bounds.width / 2, this.bounds.y + this.bounds.height / 2, String.valueOf(dtaken));
        }
        // Death is handled once: the state 3 check below stops later calls from paying out again.
        if (this.health > 0)
            return;
        if (this.state != 3) {
            // Attached projectiles are killed so they do not stay in the scene after the enemy
            // dies.
            switch (this.kind) {
                case 25:
                case 27:
                case 28:
                    if (this.parts != null)
                        for (int i = 0; i < this.parts.length; i++) {
                            if (this.parts[i] != null)
                                this.parts[i].kill();
                        }
                    break;
                case 8:
                    // Kind 8 also gets an upward velocity of 2 as it dies.
                    this.velocityY = -2;
                    for (int i = 0; i < 4; i++) {
                        if (this.parts[i] != null)
                            this.parts[i].kill();
                    }
                    break;
            }
            this.velocityX = 0;
            this.hitTime = -1L;
            // Drops a pickup, its type chosen from dropTable, at the enemy's top-left corner, then
            // pays gold and experience into the saved stats.
            Entity drop = new Monster(2, this.scene.chooseSpawnType(this.dropTable), 40);
            drop.bounds.x = this.bounds.x;
            drop.bounds.y = this.bounds.y;
            this.scene.level.pickups.addElement(drop);
            PlayerStats stats = this.scene.gameHost.saveData.stats;
            stats.gold += this.reward;
            stats.experience += this.experience;
            // Switches to the dying frames; update then plays them and sets finished.
            setState(3);
            // Sound 201 plays only when GameSettings.configFlag63 is set.
            if (GameSettings.configFlag63)
                SoundPlayer.playSound(201, 1, true);
        }
    }

    // Switches state and jumps to the first animation frame of that state
    private void setState(int state) {
        // A state's first frame is the sum of the frame counts of all states before it: for kind
        // 25, with {0, 3, 3, 2}, setState(2) puts stateTicks at 3 and setState(3) puts it at 6.
        // Resetting lastTick gives that first frame a full interval.
        int j = 0;
        for (int k = 0; k <= state - 1; k++)
            j += this.stateSteps[k];
        this.state = state;
        this.stateTicks = j;
        this.lastTick = SoundPlayer.getTimerElapsed(1);
    }

    public final boolean isSolid() {
        return this.solid;
    }

    public final boolean isDead() {
        return this.dead;
    }

    public final String getName() {
        return this.label;
    }

    /**
     * Returns the damage after the save-mode scaling applied in configure.
     */
    public final int getDamage() {
        return this.damage;
    }
}
