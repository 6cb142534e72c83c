/*
 * Fades an area by drawing bands of a colour every 8 pixels down it, timed on timer 1. start makes
 * the bands shrink from 8 pixels to 0 so the view opens. begin makes them grow from 0 to 8 so it
 * closes. Both go through run, which sets progress to 1. The fade then lasts duration plus hold
 * ms, and isDone clears progress once that time has passed.
 */
import javax.microedition.lcdui.Graphics;

// Bands of a colour that open (fade in) or close (fade out) over an area
final class ScreenFade
{
    // 0 when no fade is running
    public int progress;
    private Rect area;
    private int duration;
    private int color;
    private int hold;
    private boolean closing;
    private long startTime;

    public final void start(Rect area, int duration, int color, int hold)
    {
        run(area, duration, color, hold, false);
    }

    public final void begin(Rect area, int duration, int color, int hold)
    {
        run(area, duration, color, hold, true);
    }

    private void run(Rect area, int duration, int color, int hold, boolean closing)
    {
        this.area = new Rect(area);
        this.duration = duration;
        this.color = color;
        this.hold = hold;
        this.closing = closing;
        // The start is read from timer 1, so pausing that timer pauses the fade.
        startTime = SoundPlayer.getTimerElapsed(1);
        progress = 1;
    }

    public final boolean isDone()
    {
        if (progress != 0 && SoundPlayer.getTimerElapsed(1) - startTime >= duration + hold)
            progress = 0;
        return progress == 0;
    }

    public final void paint(Graphics g)
    {
        if (isDone())
            return;
        // Elapsed is capped at duration, so the bands stay fixed during hold. For example, with
        // duration 400 and 200 ms gone, covered is 4, and it stays 4 when opening because 8 - 4 =
        // 4.
        long elapsed = Math.min(SoundPlayer.getTimerElapsed(1) - startTime, duration);
        int covered = (int)(8 * elapsed / duration);
        if (!closing)
            covered = 8 - covered;
        g.setColor(color);
        for (int y = area.y; y < area.y + area.height; y += 8)
            g.fillRect(area.x, y, area.width, covered);
    }
}
