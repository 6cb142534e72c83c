import javax.microedition.lcdui.Graphics;

final class Enemy2 extends Entity implements Tickable
{
	protected long spawnTime; 

    public Enemy2(int posX, int posY, int animSpeed, boolean loop,
            int velX, int velY, boolean canHurt, boolean mirror, boolean facingRight, 
            int maxLife, boolean physics, int flattenMode,
            int imgNum, int type, boolean doors, int damage, 
            SideScrollingState enemyGroup, int despawnTime, boolean persist)
    {
        bounds.x = posX;
        bounds.y = originX = posY;
        frameInterval = animSpeed;
        looped = loop;
        if(facingRight)
            velocityX = velX;
        else
            velocityX = -velX;
        velocityY = velY;
        noGravity = canHurt;
        mirrored = mirror;
        this.facingRight = facingRight;
        lastFrameTime = spawnTime = SoundPlayer.getTimerElapsed(1);
        alive = true;
        lifetime = maxLife;
        this.despawnTime = despawnTime;
        usePhysics = physics;
        this.flattenMode = flattenMode;
        group = enemyGroup;
        this.type = type;
        movingBack = true;
        this.doors = doors;
        this.damage = damage;
        animSet = SoundPlayer.getImage(imgNum);
        bounds.width = animSet.getFrameWidth();
        bounds.height = animSet.getHeight();
        frameNum = animSet.getFrameCount();
        baseWidth = baseHeight = SoundPlayer.getImage(93).getHeight();
        saved = 0;
        doNotDespawn = persist;
        if(this.type == 6)
        {
            // circles around its position; width holds the angle
            gairsick = new Rect();
            gairsick.width = 64;
            gairsick.height = 0;
            gairsick.x = (baseHeight * Tickable.sineTable[(gairsick.width + 64) % 256]) / 256;
            gairsick.y = (baseHeight * Tickable.sineTable[gairsick.width % 256]) / 256;
            bounds.y -= baseWidth;
        }

        if(this.type == 10)
            bounds.y -= baseWidth;
        if(this.type == 8)
            enemyGroup.addProjectile(new Enemy2(posX, posY, animSpeed, loop, velX, 
                velY + 2, canHurt, mirror, facingRight, 
                maxLife, physics, flattenMode, imgNum, 9, doors, damage,
                enemyGroup, 0, false));
    }

    public final void update()
    {
        long currentTime;
        if((currentTime = SoundPlayer.getTimerElapsed(1)) - spawnTime > lifetime && lifetime != -1)
        {
            alive = false;
            return;
        }
        if(currentTime - lastFrameTime > frameInterval)
        {
            frame++;
            if(frame >= frameNum)
                if(looped)
                    frame = 0;
                else
                    frame = frameNum - 1;
            lastFrameTime = currentTime;
            if(type == 5 && currentTime - spawnTime > lifetime / 4)
                velocityX += facingRight ? -(baseWidth / 8) : baseWidth / 8;
        }
        if(type == 1)
            if(movingBack)
            {
                bounds.y -= 6;
                if(bounds.y < originX - 10)
                    movingBack = false;
            } else
            {
                bounds.y += 6;
                if(bounds.y > originX + 10)
                    movingBack = true;
            }
        else
        if(type == 3)
        {
            if(currentTime - spawnTime < lifetime / 4)
                velocityY -= baseWidth / 8;
        } else
        if(type == 6)
        {
            gairsick.x = (baseHeight * Tickable.sineTable[(gairsick.width + 64) % 256]) / 256;
            gairsick.y = (baseHeight * Tickable.sineTable[gairsick.width % 256]) / 256;
            if(facingRight)
            {
                gairsick.width += 40;
                if(gairsick.width >= 255)
                    gairsick.width = 0;
            } else
            {
                gairsick.width -= 40;
                if(gairsick.width < 0)
                    gairsick.width = 255;
            }
        } else
        if(type == 8)
        {
            if(currentTime - spawnTime < lifetime / 8)
                velocityY++;
            else
            if(currentTime - spawnTime < lifetime / 4)
                velocityY -= 2;
            else
            if(movingBack)
            {
                bounds.x += baseWidth / 2;
                saved += baseWidth / 2;
                if(saved > (baseWidth * 2) / 3)
                {
                    movingBack = false;
                    facingRight = false;
                }
            } else
            {
                bounds.x -= baseWidth / 2;
                saved -= baseWidth / 2;
                if(saved < -((baseWidth * 2) / 3))
                {
                    movingBack = true;
                    facingRight = true;
                }
            }
        } else
        if(type == 9)
        {
            if(currentTime - spawnTime < lifetime / 8)
                velocityY++;
            else
            if(currentTime - spawnTime < lifetime / 4)
                velocityY -= 2;
            else
            if(movingBack)
            {
                bounds.x -= baseWidth / 2;
                saved -= baseWidth / 2;
                if(saved < -((baseWidth * 2) / 3))
                {
                    movingBack = false;
                    facingRight = true;
                }
            } else
            {
                bounds.x += baseWidth / 2;
                saved += baseWidth / 2;
                if(saved > (baseWidth * 2) / 3)
                {
                    movingBack = true;
                    facingRight = false;
                }
            }
        } else
        if(type == 10)
        {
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
        if(facingRight)
            animSet.drawFrame(g, x + getPosition().x, y + getPosition().y, frame, 20);
        else
            animSet.drawFrameFlipped(g, x + getPosition().x, y + getPosition().y, frame, 20);
    }

    public final void activate()
    {
        if(type != 7)
            return;
        velocityX = 0;
        spawnTime = SoundPlayer.getTimerElapsed(1);
        lifetime = 1000;
        Enemy2 child = null;
        for(int i = 0; i < 30; i++)
        {
            child = new Enemy2(bounds.x + bounds.width / 2, (bounds.y + bounds.height) - SoundPlayer.getImage(85).getHeight(), 80, true, 
                SoundPlayer.randomInRange(-baseWidth * 2, baseWidth * 2), SoundPlayer.randomInRange(-baseWidth * 2, 0), false, true, 
                facingRight, 2000 + SoundPlayer.randomInRange(1000, 3000), false, 0, 85, 0, true, damage, group, 0, false);
            group.addProjectile(child);
            child = new Enemy2(bounds.x + bounds.width / 2, (bounds.y + bounds.height) - SoundPlayer.getImage(85).getHeight(), 80, true, 
                SoundPlayer.randomInRange(-baseWidth / 4, baseWidth / 4), SoundPlayer.randomInRange(-baseWidth * 3, 0), false, true, 
                facingRight, 3000 + SoundPlayer.randomInRange(1000, 3000), false, 0, 85, 0, true, damage, group, 0, false);
            group.addProjectile(child);
        }
    }

    public final void reverseDirection()
    {
    }

    public final void onContact(boolean player, Rect other, int otherEntityID)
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
        if(type == 6)
        {
            (pos = new Rect(bounds)).x += gairsick.x;
            pos.y += gairsick.y;
            return pos;
        } else
        {
            return bounds;
        }
    }

    public final boolean isSolid()
    {
        return doors;
    }

    public final int getDamage()
    {
        return damage;
    }

    public final void resetLifetime()
    {
        spawnTime = SoundPlayer.getTimerElapsed(1);
    }

    public final boolean isAlive()
    {
        if((despawnTime > 0 && SoundPlayer.getTimerElapsed(1) - spawnTime < despawnTime) || despawnTime == -1)
            return true;
        else
            return false;
    }

    public final void onRelease(boolean player, Rect other, int otherEntityID)
    {
    }

    public final void kill()
    {
        alive = false;
    }

    public final boolean isPersistent()
    {
        return doNotDespawn;
    }
    public boolean mirrored;
    protected Rect gairsick;
    protected long lastFrameTime;
    protected int frameNum;
    protected int frame;
    protected TiledImage animSet;
    protected long frameInterval;
    protected boolean looped;
    protected int lifetime;
    protected int despawnTime;
    protected boolean alive;
    protected boolean usePhysics;
    protected int flattenMode;
    protected int baseWidth;
    protected int baseHeight;
    protected int type;
    protected boolean movingBack;
    protected boolean doors;
    protected int damage;
    protected int originX;
    protected int saved;
    protected boolean doNotDespawn;
    protected SideScrollingState group;
}
