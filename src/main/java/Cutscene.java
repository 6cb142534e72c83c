/*
 * Plays a timed scene over a level. Steps added through the add overloads are kept in order, and
 * each update uses the time since construction to choose which steps act. Camera steps move the
 * point the level centres on. Player steps press or release a key once and then pin the actor to
 * their path. Image steps are only drawn in paint, and page steps set the subtitle. After the last
 * end time, or on the skip key when skipping is allowed, the owner is sent to the next screen
 * once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A scene played over the level on its own clock: the camera, the player driven by keys,
// images moving and animating, and subtitle pages in a text box
final class Cutscene implements Drawable
{
    // One entry of the timeline, from t0 to t1 on the scene's clock
    static final class Step
    {
        /**
         * Update treats both ends as inclusive, while paint draws image steps only while t is
         * below t1.
         */
        long t0;
        long t1;
        /**
         * When positive, this is how many milliseconds the move takes from t0; after that the step
         * holds its end point until t1.
         */
        int travel;
        int track;
        int x0, y0, x1, y1;
        /**
         * Steps that keep -1 draw nothing, and update treats them as camera paths unless they
         * carry an actor or text.
         */
        int imageId = -1;
        int frameCount = 1;
        int firstFrame;
        /**
         * Starts at 1 so the frame division in paint has a nonzero divisor.
         */
        int frameMs = 1;
        boolean mirrored;
        PlayerCharacter actor;
        int action;
        boolean pressed;
        boolean facingRight;
        String text;
        /**
         * Set on the first update inside the window, so the key is sent to the actor only once.
         */
        boolean started;

        final int x(long t)
        {
            // Example: with x0 10 and x1 110 at progress 500, the result is 10 + 100 * 500 / 1000
            // = 60. The product is computed as a long.
            return x0 + (int)((x1 - x0) * progress(t) / 1000);
        }

        final int y(long t)
        {
            return y0 + (int)((y1 - y0) * progress(t) / 1000);
        }

        // per mille of the way travelled
        private long progress(long t)
        {
            // With t0 0, t1 2000 and travel 1000, t 500 gives 500 and any t from 1000 on gives
            // 1000. A span of zero or less jumps straight to the end.
            long span = travel > 0 ? travel : t1 - t0;
            return span <= 0 ? 1000 : Math.min(1000, Math.max(0, (t - t0) * 1000 / span));
        }
    }

    private SideScrollingState owner;
    private LevelMap level;
    private String nextOnEnd;
    private String nextOnSkip;
    private boolean skippable;
    private TextBox textBox;
    private Vector steps = new Vector();
    private long start;
    private long end;
    private int cameraX;
    private int cameraY;
    /**
     * Guards finish so the owner changes screen only once, even if the end time and the skip key
     * both arrive.
     */
    private boolean finished;
    // the subtitle page in the text box
    private String shownPage = "";

    public Cutscene(SideScrollingState owner, LevelMap level, String nextOnEnd, String nextOnSkip,
            boolean unused, Font font, boolean skippable)
    {
        this.owner = owner;
        this.level = level;
        this.nextOnEnd = nextOnEnd;
        this.nextOnSkip = nextOnSkip;
        this.skippable = skippable;
        // The box is three lines tall and sits 4 pixels in from the screen's sides and bottom.
        int boxHeight = 3 * font.getLineHeight();
        textBox = new TextBox(new Rect(4, SoundPlayer.getScreenHeight() - boxHeight - 4, SoundPlayer.getScreenWidth() - 8, boxHeight),
                0xFFFFFF, 0x808080, font);
        PlayerCharacter player = owner.getPlayer();
        // The camera starts on the player's centre and keeps its last point while no camera step
        // is active.
        cameraX = player.bounds.x + player.bounds.width / 2;
        cameraY = player.bounds.y + player.bounds.height / 2;
        start = SoundPlayer.getTimerElapsed(1);
        SoundPlayer.showHint(skippable ? Strings.getWord(103) : null);
    }

    public final TextBox getTextBox()
    {
        return textBox;
    }

    // a subtitle page, shown until the next one
    public final void add(long time, String page)
    {
        // Here t0 equals t1, so the page also counts toward end. It stays shown from its time on
        // until a later-added page takes over.
        Step s = add(time, time, 0, -1, 0, 0, 0, 0);
        s.text = page;
    }

    // a camera path: the view centres on the point moving from (x0, y0) to (x1, y1)
    public final Step add(long t0, long t1, int travel, int track, int x0, int y0, int x1, int y1)
    {
        Step s = new Step();
        s.t0 = t0;
        s.t1 = t1;
        s.travel = travel;
        s.track = track;
        s.x0 = x0;
        s.y0 = y0;
        s.x1 = x1;
        s.y1 = y1;
        steps.addElement(s);
        // End is the largest t1 of all steps, whatever order they were added in.
        end = Math.max(end, t1);
        return s;
    }

    // an image moving along the path
    public final void add(long t0, long t1, int travel, int track, int x0, int y0, int x1, int y1, int imageId, boolean mirrored)
    {
        add(t0, t1, travel, track, x0, y0, x1, y1, imageId, 1, 0, 1, mirrored);
    }

    // the player moved along the path, with a key pressed or released when the step begins
    public final void add(long t0, long t1, int travel, int track, int x0, int y0, int x1, int y1,
            PlayerCharacter actor, int action, boolean pressed, boolean facingRight)
    {
        Step s = add(t0, t1, travel, track, x0, y0, x1, y1);
        s.actor = actor;
        s.action = action;
        s.pressed = pressed;
        s.facingRight = facingRight;
    }

    // an image playing frameCount frames from firstFrame while it moves along the path
    public final void add(long t0, long t1, int travel, int track, int x0, int y0, int x1, int y1,
            int imageId, int frameCount, int firstFrame, int frameMs, boolean mirrored)
    {
        Step s = add(t0, t1, travel, track, x0, y0, x1, y1);
        s.imageId = imageId;
        s.frameCount = frameCount;
        s.firstFrame = firstFrame;
        s.frameMs = frameMs;
        s.mirrored = mirrored;
    }

    public final void update()
    {
        long t = SoundPlayer.getTimerElapsed(1) - start;
        // The scene runs until the time passes the largest t1.
        if (t > end)
        {
            finish(nextOnEnd);
            return;
        }
        String page = null;
        for (int i = 0; i < steps.size(); i++)
        {
            Step s = (Step)steps.elementAt(i);
            if (s.text != null)
            {
                // No break here, so the last page in add order whose time has come wins.
                if (s.t0 <= t)
                    page = s.text;
                continue;
            }
            if (t < s.t0 || t > s.t1)
                continue;
            if (s.actor != null)
            {
                if (!s.started)
                {
                    s.started = true;
                    s.actor.facingRight = s.facingRight;
                    s.actor.onKey(s.action, s.pressed);
                }
                s.actor.update();
                // The actor runs its own update first, and then its position is overwritten by the
                // path point.
                s.actor.setPosition(s.x(t), s.y(t));
            }
            else if (s.imageId < 0)
            {
                cameraX = s.x(t);
                cameraY = s.y(t);
            }
        }
        if (page == null)
            page = "";
        // This compares references. Pages come from the steps' own strings and the literal, so
        // setText runs only when the page actually changes.
        if (page != shownPage)
        {
            shownPage = page;
            textBox.setText(page);
        }
        // The level recentres on every update, even when no camera step is active.
        level.centerOn(cameraX, cameraY);
    }

    public final void paint(Graphics g)
    {
        long t = SoundPlayer.getTimerElapsed(1) - start;
        level.clipToViewport(g);
        // Layers go from back to front: map, items, pickups, movers, boss, player, then the
        // scene's images.
        level.drawMap(g);
        drawActors(g, level.items);
        drawActors(g, level.pickups);
        drawActors(g, level.movers);
        if (owner.boss != null)
            owner.boss.render(g);
        level.drawActor(g, owner.getPlayer(), true);
        for (int i = 0; i < steps.size(); i++)
        {
            Step s = (Step)steps.elementAt(i);
            // Example: with firstFrame 2, frameCount 4 and frameMs 100, 550 ms into the step gives
            // 550 / 100 = 5, 5 % 4 = 1, so frame 3.
            if (s.imageId >= 0 && t >= s.t0 && t < s.t1)
                level.drawSprite(g, s.x(t), s.y(t), SoundPlayer.getImage(s.imageId),
                        s.firstFrame + (int)((t - s.t0) / s.frameMs) % s.frameCount, true, s.mirrored);
        }
        // The text box and its 2-pixel black border are painted after the level clip is lifted.
        level.restoreClip(g);
        if (textBox.isVisible())
        {
            Rect r = textBox.getBounds();
            g.setColor(0);
            g.fillRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
            textBox.paint(g);
        }
    }

    private void drawActors(Graphics g, Vector actors)
    {
        for (int i = 0; i < actors.size(); i++)
            level.drawActor(g, (Entity)actors.elementAt(i), true);
    }

    private void finish(String next)
    {
        if (!finished)
        {
            finished = true;
            owner.gotoScreen(next);
        }
    }

    public final boolean handleKey(int key)
    {
        // Display maps the right soft key to 7. Every key returns true, so the scene consumes all
        // input.
        if (key == 7 && skippable)
            finish(nextOnSkip);
        return true;
    }

    public final boolean releaseKey(int key)
    {
        return true;
    }

    public final void setHost(Navigator host)
    {
    }

    public final void waitUntilReady()
    {
    }

    public final void openMenu()
    {
    }

    public final void cleanup()
    {
    }
}
