import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// The game's canvas: turns the phone's keys into the game's key codes, draws the screen and
// the soft-key labels, and runs the game loop in its own thread
final class Display extends Canvas implements Runnable
{
    // frame time of the game loop in milliseconds
    private static final int FRAME = 60;
    // height of the soft-key bar: a line of the small font
    private static final int BAR_HEIGHT = 14;

    static int fixedWidth;
    static int fixedHeight;
    static PlayerListener playerListener;
    static boolean hasMoreGamesUrl;
    static String moreGamesUrl;
    static int languageChosen;
    static MIDlet midlet;
    static String gameName;
    static String version;
    static boolean showAlert;
    static boolean moreGamesOnExit;
    static Canvas canvas;
    static boolean needsRedraw;

    private GameHost host;
    private String leftLabel;
    private String rightLabel;
    // key codes pressed, and -1 - code for released, until the loop hands them on
    private Vector keys = new Vector();
    private boolean running;

    public Display()
    {
        // Full screen, so the canvas draws its own soft-key bar.
        setFullScreenMode(true);
        canvas = this;
    }

    public final void start(GameHost host)
    {
        this.host = host;
        running = true;
        new Thread(this).start();
    }

    public final void stop()
    {
        // The loop ends at its next check of running. Nothing waits for the thread to end.
        running = false;
    }

    // the soft-key bar takes the bottom of the canvas
    public final int getVisibleHeight()
    {
        return getHeight() - BAR_HEIGHT;
    }

    // label of the left soft key
    public final void showMessage(String label)
    {
        leftLabel = label;
    }

    // label of the right soft key
    public final void showHint(String label)
    {
        rightLabel = label;
    }

    final Drawable current()
    {
        return host.activeCutscene != null ? host.activeCutscene : host.screen;
    }

    // Key-pad keys win over game actions: key 0 is 6, keys 1 to 9 are 8 to 16
    final int gameKey(int keyCode)
    {
        // KEY_NUM0 to KEY_NUM9 are consecutive codes. For example, KEY_NUM5 gives 12 and KEY_NUM8
        // gives 15.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return keyCode == KEY_NUM0 ? 6 : keyCode - KEY_NUM1 + 8;
        // Phone codes -6 and -7 become game keys 5 and 7.
        if (keyCode == -6)
            return 5;
        if (keyCode == -7)
            return 7;
        // getGameAction throws IllegalArgumentException on codes that are not keys. Those codes
        // give -1.
        try
        {
            switch (getGameAction(keyCode))
            {
            case UP:
                return 0;
            case DOWN:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 3;
            case FIRE:
                return 4;
            }
        }
        catch (IllegalArgumentException e)
        {
        }
        return -1;
    }

    protected final void keyPressed(int keyCode)
    {
        int key = gameKey(keyCode);
        // Key events are queued here and handed to the screen by the loop thread, so they never
        // interrupt an update.
        if (key >= 0)
            keys.addElement(new Integer(key));
    }

    protected final void keyReleased(int keyCode)
    {
        int key = gameKey(keyCode);
        if (key >= 0)
            keys.addElement(new Integer(-1 - key));
    }

    public final void run()
    {
        while (running)
        {
            long frameStart = System.currentTimeMillis();
            // Keys are handed on in the order they came. The loop stops at once if running clears
            // while they are handled.
            while (keys.size() > 0 && running)
            {
                int key = ((Integer)keys.elementAt(0)).intValue();
                keys.removeElementAt(0);
                if (key >= 0)
                    current().handleKey(key);
                else
                    current().releaseKey(-1 - key);
            }
            if (!running)
                break;
            current().update();
            SoundPlayer.tickSound();
            repaint();
            // This waits for paint to finish, so paint and update never overlap.
            serviceRepaints();
            // The thread sleeps for the rest of the 60 ms frame, but at least 1 ms even when a
            // frame runs over.
            long rest = FRAME - (System.currentTimeMillis() - frameStart);
            try
            {
                Thread.sleep(rest > 1 ? rest : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected final void paint(Graphics g)
    {
        // A paint can come before start has set host.
        if (host == null)
            return;
        current().paint(g);
        // The screen may leave the clip narrowed, and the bar needs the full canvas.
        g.setClip(0, 0, getWidth(), getHeight());
        Font font = SoundPlayer.getFont(1);
        int top = getVisibleHeight();
        g.setColor(0);
        g.fillRect(0, top, getWidth(), getHeight() - top);
        if (leftLabel != null)
            font.drawString(g, leftLabel, 2, top + 2, Graphics.TOP | Graphics.LEFT);
        if (rightLabel != null)
            font.drawString(g, rightLabel, getWidth() - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
    }
}
