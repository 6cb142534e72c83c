/**
 * Plain record of one particle: its timing, frames, position, motion, origin, colour and optional
 * text.
 */
final class Particle
{
    public int kind;
    public long startTime;
    public long duration;
    public int frame;
    public int frameStart;
    public int frameRange;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int originX;
    public int originY;
    public int color;
    public String text;
}
