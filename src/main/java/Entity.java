import javax.microedition.lcdui.Graphics;

// Anything that moves on the map: LevelMap moves it, collides it with the tiles and calls it back
abstract class Entity
{
    public Rect bounds = new Rect();
    public int velocityX;
    public int velocityY;
    public boolean facingRight;
    public boolean onGround;
    public boolean noGravity;
    // no longer moved by the map
    public boolean settled;

    public abstract void paint(Graphics g, int offsetX, int offsetY);

    // landed on a floor
    public abstract void activate();

    // ran into a wall or the edge of the map
    public abstract void reverseDirection();

    // at the foot of a stair (dir 1 up and right, 3 up and left)
    public abstract void onContact(boolean on, Rect tile, int dir);

    // at the top of a stair (dir 2 down and left, 4 down and right; 1 and 3 as above)
    public abstract void onRelease(boolean on, Rect tile, int dir);

    /**
     * This moves only the box. Velocity and ground state stay as they are.
     */
    public void setPosition(int x, int y)
    {
        bounds.x = x;
        bounds.y = y;
    }

    /**
     * The default ignores keys. Cutscene sends key presses and releases through here to drive the
     * player.
     */
    public void onKey(int key, boolean pressed)
    {
    }
}
