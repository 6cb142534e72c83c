/*
 * A boss body entity that draws its current animation from an AnimationSet, timed on timer 1. The
 * constructor takes its size from animation 0's image. update moves to the set's next animation
 * once the current one's full length, frame time times frame count, has passed. paint picks the
 * frame from the time since animationStart. The hit box comes from the set for each animation and
 * is mirrored when the body faces left. The contact and activation hooks do nothing.
 */
import javax.microedition.lcdui.Graphics;

// A boss's body playing the animations of an AnimationSet
final class Sprite extends Entity
{
    private AnimationSet animations;
    private int animation;
    private long animationStart;

    public Sprite(AnimationSet animations)
    {
        this.animations = animations;
        bounds.width = animations.getImage(0).getFrameWidth();
        bounds.height = animations.getImage(0).getHeight();
        animationStart = SoundPlayer.getTimerElapsed(1);
    }

    // the animation starts at startMs on timer 1, which may lie ahead
    public final void setAnimation(int anim, long startMs)
    {
        animation = anim;
        animationStart = startMs;
    }

    public final int getAnimation()
    {
        return animation;
    }

    // Moves on to the animations that follow the ones that have ended
    public final void update()
    {
        long now = SoundPlayer.getTimerElapsed(1);
        int length = animations.getFrameTime(animation) * animations.getFrameCount(animation);
        // An animation that names itself as its next one never moves on and loops. For example,
        // 1600 ms into a 1500 ms animation that leads to another, the loop moves once and leaves
        // the next one 100 ms in.
        while (animations.getNext(animation) != animation && now - animationStart >= length)
        {
            // Moving the start forward by exactly the length keeps the extra time, so chained
            // animations stay in step with the clock.
            animationStart += length;
            animation = animations.getNext(animation);
            length = animations.getFrameTime(animation) * animations.getFrameCount(animation);
        }
    }

    public final Rect getHitBox()
    {
        Rect box = animations.getHitBox(animation);
        // A zero-width box means this animation has no hit area.
        if (box.width == 0)
            return new Rect();
        // Facing left mirrors the box inside the body. With a body 64 wide and a box at x 10 that
        // is 20 wide, x becomes bounds.x + 34.
        box.x = facingRight ? bounds.x + box.x : bounds.x + bounds.width - box.x - box.width;
        box.y += bounds.y;
        return box;
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        long elapsed = SoundPlayer.getTimerElapsed(1) - animationStart;
        // A start that lies ahead shows frame 0. Otherwise the frames loop every frame time.
        int index = elapsed < 0 ? 0 : (int)(elapsed / animations.getFrameTime(animation)) % animations.getFrameCount(animation);
        TiledImage image = animations.getImage(animation);
        int frame = animations.getFrame(animation, index);
        if (facingRight)
            image.drawFrame(g, offsetX + bounds.x, offsetY + bounds.y, frame, Graphics.TOP | Graphics.LEFT);
        else
            image.drawFrameFlipped(g, offsetX + bounds.x, offsetY + bounds.y, frame, Graphics.TOP | Graphics.LEFT);
    }

    public final void activate()
    {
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
