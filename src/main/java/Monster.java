import javax.microedition.lcdui.Graphics;

// A thing placed on the map: a breakable (category 3, 4), a pickup (2), a door (0, 1, 5, 6)
// or the boss's place (2, without an image)
final class Monster extends Entity
{
    // breakables: row of the drop table; doors: the level they lead to
    public int behavior;
    // doors: the door kind the player arrives at
    public int arrivalDoor;
    private int category;
    private int kind;
    private TiledImage image;
    private boolean lit;
    private long lastFlicker;

    public Monster(int category, int kind, int imageId)
    {
        this.category = category;
        this.kind = kind;
        // With imageId 0 the bounds stay 0 by 0 until the caller sizes them, and paint fills a
        // flickering rectangle.
        if (imageId != 0)
        {
            image = SoundPlayer.getImage(imageId);
            bounds.width = image.getFrameWidth();
            bounds.height = image.getHeight();
        }
    }

    public final int getKind()
    {
        return kind;
    }

    // doors of kind 0 and 1 are entered with up, the others by walking in
    public final boolean isTriggerable()
    {
        return category < 2;
    }

    // breakables flicker
    public final void update()
    {
        // The light toggles at most once every 150 ms, and only while update is called.
        if (SoundPlayer.getTimerElapsed(1) - lastFlicker > 150)
        {
            lit = !lit;
            lastFlicker = SoundPlayer.getTimerElapsed(1);
        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        if (image == null)
        {
            // The two colours alternate on each toggle.
            g.setColor(lit ? 0xFFD040 : 0xE07020);
            g.fillRect(offsetX + bounds.x, offsetY + bounds.y, bounds.width, bounds.height);
        }
        else
        {
            // pickups show their kind's frame of the item sheet
            image.drawFrame(g, offsetX + bounds.x, offsetY + bounds.y, category == 2 ? kind : 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void activate()
    {
        // Once landed, settled stops the map from moving it.
        settled = true;
    }

    public final void reverseDirection()
    {
    }

    public final void onContact(boolean on, Rect tile, int dir)
    {
    }

    public final void onRelease(boolean on, Rect tile, int dir)
    {
    }
}
