// The animations of a boss, read from a text resource with one animation a line:
// image, milliseconds a frame, the animation that follows (itself to loop),
// attack box x, y, width, height (all 0 for none), then the frames of the image
final class AnimationSet
{
    private int[][] animations;

    public final void load(int resId)
    {
        String[] lines = SoundPlayer.getTextLines(resId);
        // One row for each line, and rows may differ in length as the frame counts differ.
        animations = new int[lines.length][];
        for (int i = 0; i < lines.length; i++)
            animations[i] = ResourceCache.parseInts(lines[i]);
    }

    public final TiledImage getImage(int anim)
    {
        return SoundPlayer.getImage(animations[anim][0]);
    }

    public final int getFrameTime(int anim)
    {
        return animations[anim][1];
    }

    public final int getNext(int anim)
    {
        return animations[anim][2];
    }

    public final int getFrameCount(int anim)
    {
        // The first seven numbers of a row are the header, so a row of 10 numbers holds 3 frames.
        return animations[anim].length - 7;
    }

    public final int getFrame(int anim, int index)
    {
        // index counts from 0 at the first frame, which is the row's eighth number.
        return animations[anim][7 + index];
    }

    // the attack box relative to the frame's top-left corner, facing right
    public final Rect getHitBox(int anim)
    {
        int[] a = animations[anim];
        return new Rect(a[3], a[4], a[5], a[6]);
    }
}
