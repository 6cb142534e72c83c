/*
 * Models a shot or thrown object with a sprite animation, a lifetime in milliseconds and a motion
 * pattern chosen by type. The constructor fixes speeds and sizes, and update, called repeatedly,
 * ends the projectile when its lifetime passes, advances the frame and applies the type's pattern.
 * Types 1, 8 and 9 move bounds directly, while the others change only velocityX, velocityY or the
 * orbit offset, which update never adds to bounds. activate turns a type 7 projectile into a burst
 * of children, and getPosition adds the orbit offset for type 6.
 */
import javax.microedition.lcdui.Graphics;

final class Projectile extends Entity implements Tickable
{
	/**
	 * Start of both the lifetime and the harmless window; activate and resetLifetime restart it.
	 */
	protected long spawnTime; 

    public Projectile(int posX, int posY, int frameInterval, boolean loop,
            int velX, int velY, boolean noGravity, boolean fromPlayer, boolean facingRight, 
            int maxLife, boolean tinted, int tintColor,
            int imgNum, int type, boolean solid, int damage, 
            SideScrollingState world, int harmlessTime, boolean breakable)
    {
        bounds.x = posX;
        bounds.y = originY = posY;
        this.frameInterval = frameInterval;
        looped = loop;
        // velX is a magnitude for facing right and is negated for left, so callers pass one value
        // for either side.
        if(facingRight)
            velocityX = velX;
        else
            velocityX = -velX;
        velocityY = velY;
        this.noGravity = noGravity;
        this.fromPlayer = fromPlayer;
        this.facingRight = facingRight;
        lastFrameTime = spawnTime = SoundPlayer.getTimerElapsed(1);
        alive = true;
        lifetime = maxLife;
        this.harmlessTime = harmlessTime;
        this.tinted = tinted;
        this.tintColor = tintColor;
        this.world = world;
        this.type = type;
        movingBack = true;
        this.solid = solid;
        this.damage = damage;
        animSet = SoundPlayer.getImage(imgNum);
        bounds.width = animSet.getFrameWidth();
        bounds.height = animSet.getHeight();
        frameCount = animSet.getFrameCount();
        // baseWidth and orbitRadius both take image 93's height, and every per-type speed below
        // scales from it; e.g. a height of 16 gives steps of 2 (baseWidth / 8) and 8 (baseWidth /
        // 2).
        baseWidth = orbitRadius = SoundPlayer.getImage(93).getHeight();
        swingOffset = 0;
        this.breakable = breakable;
        if(this.type == 6)
        {
            // circles around its position; width holds the angle
            orbit = new Rect();
            orbit.width = 64;
            orbit.height = 0;
            // x reads the table at the angle plus 64 and y at the angle, each scaled by
            // orbitRadius / 256; with the starting angle 64, x uses entry 128 and y entry 64.
            orbit.x = (orbitRadius * Tickable.sineTable[(orbit.width + 64) % 256]) / 256;
            orbit.y = (orbitRadius * Tickable.sineTable[orbit.width % 256]) / 256;
            bounds.y -= baseWidth;
        }

        if(this.type == 10)
            bounds.y -= baseWidth;
        // A type 8 projectile adds a type 9 twin at the same point with velY 2 larger, harmful at
        // once and not breakable; the two swing in opposite directions.
        if(this.type == 8)
            world.addProjectile(new Projectile(posX, posY, frameInterval, loop, velX, 
                velY + 2, noGravity, fromPlayer, facingRight, 
                maxLife, tinted, tintColor, imgNum, 9, solid, damage,
                world, 0, false));
    }

    public final void update()
    {
        long currentTime;
        // A lifetime of -1 never expires.
        if((currentTime = SoundPlayer.getTimerElapsed(1)) - spawnTime > lifetime && lifetime != -1)
        {
            alive = false;
            return;
        }
        // At most one frame advances per call; a non-looping animation then rests on its last
        // frame.
        if(currentTime - lastFrameTime > frameInterval)
        {
            frame++;
            if(frame >= frameCount)
                if(looped)
                    frame = 0;
                else
                    frame = frameCount - 1;
            lastFrameTime = currentTime;
            // e.g. baseWidth 16: once a quarter of the lifetime has passed, each frame step shifts
            // velocityX by 2 against the facing direction.
            if(type == 5 && currentTime - spawnTime > lifetime / 4)
                velocityX += facingRight ? -(baseWidth / 8) : baseWidth / 8;
        }
        // Type 1 bobs 6 pixels per update around originY and turns once it passes 10 pixels either
        // way; from originY it goes to -6, then -12, then back down.
        if(type == 1)
            if(movingBack)
            {
                bounds.y -= 6;
                if(bounds.y < originY - 10)
                    movingBack = false;
            } else
            {
                bounds.y += 6;
                if(bounds.y > originY + 10)
                    movingBack = true;
            }
        else
        if(type == 3)
        {
            // During the first quarter of the lifetime velocityY drops by baseWidth / 8 on each
            // update.
            if(currentTime - spawnTime < lifetime / 4)
                velocityY -= baseWidth / 8;
        } else
        if(type == 6)
        {
            orbit.x = (orbitRadius * Tickable.sineTable[(orbit.width + 64) % 256]) / 256;
            orbit.y = (orbitRadius * Tickable.sineTable[orbit.width % 256]) / 256;
            // The angle steps 40 per update and wraps: 64, 104, 144, 184, 224, then 264 passes 255
            // and restarts at 0.
            if(facingRight)
            {
                orbit.width += 40;
                if(orbit.width >= 255)
                    orbit.width = 0;
            } else
            {
                orbit.width -= 40;
                if(orbit.width < 0)
                    orbit.width = 255;
            }
        } else
        if(type == 8)
        {
            // Type 8 adds 1 to velocityY per update, then subtracts 2 until a quarter of the
            // lifetime, then swings; e.g. baseWidth 16 moves 8 per update and turns once
            // swingOffset passes 10, so it swings between +16 and -16.
            if(currentTime - spawnTime < lifetime / 8)
                velocityY++;
            else
            if(currentTime - spawnTime < lifetime / 4)
                velocityY -= 2;
            else
            if(movingBack)
            {
                bounds.x += baseWidth / 2;
                swingOffset += baseWidth / 2;
                if(swingOffset > (baseWidth * 2) / 3)
                {
                    movingBack = false;
                    // facingRight flips at each turn so paint mirrors the sprite along with the
                    // swing.
                    facingRight = false;
                }
            } else
            {
                bounds.x -= baseWidth / 2;
                swingOffset -= baseWidth / 2;
                if(swingOffset < -((baseWidth * 2) / 3))
                {
                    movingBack = true;
                    facingRight = true;
                }
            }
        } else
        if(type == 9)
        {
            // Same pattern as type 8, but movingBack starts true here too, so this twin first
            // moves left.
            if(currentTime - spawnTime < lifetime / 8)
                velocityY++;
            else
            if(currentTime - spawnTime < lifetime / 4)
                velocityY -= 2;
            else
            if(movingBack)
            {
                bounds.x -= baseWidth / 2;
                swingOffset -= baseWidth / 2;
                if(swingOffset < -((baseWidth * 2) / 3))
                {
                    movingBack = false;
                    facingRight = true;
                }
            } else
            {
                bounds.x += baseWidth / 2;
                swingOffset += baseWidth / 2;
                if(swingOffset > (baseWidth * 2) / 3)
                {
                    movingBack = true;
                    facingRight = false;
                }
            }
        } else
        if(type == 10)
        {
            // After a quarter of the lifetime each update adds baseWidth / 8 to velocityY and
            // shifts velocityX by baseWidth / 8 against the facing direction; once velocityX has
            // changed sign that y change is cancelled, and after half the lifetime another
            // baseWidth / 8 is subtracted.
            if(currentTime - spawnTime > lifetime / 4)
            {
                velocityX += facingRight ? -(baseWidth / 8) : baseWidth / 8;
                velocityY += baseWidth / 8;
            }
            if((facingRight && velocityX < 0) || (!facingRight && velocityX > 0))
                velocityY -= baseWidth / 8;
            if(currentTime - spawnTime > (lifetime * 2) / 4)
                velocityY -= baseWidth / 8;
        }
    }

    public final void paint(Graphics g, int x, int y)
    {
        if(!alive)
            return;
        // getPosition is used so a type 6 projectile is drawn at its orbit point; the sprite is
        // mirrored when facing left.
        if(facingRight)
            animSet.drawFrame(g, x + getPosition().x, y + getPosition().y, frame, 20);
        else
            animSet.drawFrameFlipped(g, x + getPosition().x, y + getPosition().y, frame, 20);
    }

    public final void activate()
    {
        if(type != 7)
            return;
        // Only type 7 reacts: it stops moving sideways, lives 1000 ms more from now, and releases
        // 60 image 85 children centred on it with their bottom at its bottom edge.
        velocityX = 0;
        spawnTime = SoundPlayer.getTimerElapsed(1);
        lifetime = 1000;
        Projectile child = null;
        for(int i = 0; i < 30; i++)
        {
            // Wide set, with b = baseWidth: velX from randomInRange(-2b, 2b), velY from
            // randomInRange(-2b, 0), lifetime 2000 plus randomInRange(1000, 3000).
            child = new Projectile(bounds.x + bounds.width / 2, (bounds.y + bounds.height) - SoundPlayer.getImage(85).getHeight(), 80, true, 
                SoundPlayer.randomInRange(-baseWidth * 2, baseWidth * 2), SoundPlayer.randomInRange(-baseWidth * 2, 0), false, true, 
                facingRight, 2000 + SoundPlayer.randomInRange(1000, 3000), false, 0, 85, 0, true, damage, world, 0, false);
            world.addProjectile(child);
            // Narrow set: velX within b / 4 either way but velY down to -3b, lifetime 3000 plus
            // randomInRange(1000, 3000).
            child = new Projectile(bounds.x + bounds.width / 2, (bounds.y + bounds.height) - SoundPlayer.getImage(85).getHeight(), 80, true, 
                SoundPlayer.randomInRange(-baseWidth / 4, baseWidth / 4), SoundPlayer.randomInRange(-baseWidth * 3, 0), false, true, 
                facingRight, 3000 + SoundPlayer.randomInRange(1000, 3000), false, 0, 85, 0, true, damage, world, 0, false);
            world.addProjectile(child);
        }
    }

    public final void reverseDirection()
    {
    }

    public final void onContact(boolean on, Rect tile, int dir)
    {
    }

    public final boolean isDead()
    {
        if(!alive)
            return true;
        else
            return false;
    }

    public final Rect getPosition()
    {
        Rect pos;
        // Type 6 returns a new Rect offset by orbit, while other types return bounds itself, so
        // changing the result moves the projectile.
        if(type == 6)
        {
            (pos = new Rect(bounds)).x += orbit.x;
            pos.y += orbit.y;
            return pos;
        } else
        {
            return bounds;
        }
    }

    public final boolean isSolid()
    {
        return solid;
    }

    public final int getDamage()
    {
        return damage;
    }

    public final void resetLifetime()
    {
        spawnTime = SoundPlayer.getTimerElapsed(1);
    }

    public final boolean isHarmless()
    {
        // harmlessTime -1 means always harmless, 0 never harmless, and a positive value covers
        // that many ms after spawnTime.
        if((harmlessTime > 0 && SoundPlayer.getTimerElapsed(1) - spawnTime < harmlessTime) || harmlessTime == -1)
            return true;
        else
            return false;
    }

    public final void onRelease(boolean on, Rect tile, int dir)
    {
    }

    public final void kill()
    {
        alive = false;
    }

    public final boolean isBreakable()
    {
        return breakable;
    }
    public boolean fromPlayer;
    protected Rect orbit;
    protected long lastFrameTime;
    protected int frameCount;
    protected int frame;
    protected TiledImage animSet;
    protected long frameInterval;
    protected boolean looped;
    protected int lifetime;
    protected int harmlessTime;
    protected boolean alive;
    protected boolean tinted;
    protected int tintColor;
    protected int baseWidth;
    protected int orbitRadius;
    protected int type;
    protected boolean movingBack;
    protected boolean solid;
    protected int damage;
    protected int originY;
    protected int swingOffset;
    protected boolean breakable;
    protected SideScrollingState world;
}
