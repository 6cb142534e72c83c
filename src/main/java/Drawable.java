import javax.microedition.lcdui.Graphics;

interface Drawable
{
    void setHost(Navigator host);

    void paint(Graphics g);

    void update();

    // the phone has hidden the game
    void waitUntilReady();

    // the game is shown again
    void openMenu();

    boolean handleKey(int key);

    boolean releaseKey(int key);

    /**
     * GameHost calls this before it replaces the screen.
     */
    void cleanup();
}
