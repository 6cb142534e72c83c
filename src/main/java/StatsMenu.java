/*
 * Shows the STATUS page. The constructor builds a panel inset from the screen by the size of image
 * 90 and shows a hint. paint clears the screen, then draws the panel, a title and ten label and
 * value rows taken from the save game's stats. handleKey goes back to the pause menu on key 7, 4
 * or 12 and consumes every key. The other Drawable methods have nothing to do.
 */
import javax.microedition.lcdui.Graphics;

// The pause menu's STATUS page: the player's level, experience and attributes
final class StatsMenu implements Drawable
{
    private Navigator owner;
    private Panel panel;

    public StatsMenu(Navigator owner)
    {
        this.owner = owner;
        Rect bounds = new Rect(SoundPlayer.getScreenBounds());
        bounds.x += SoundPlayer.getImage(90).getFrameWidth();
        bounds.y += SoundPlayer.getImage(90).getHeight();
        // Width and height lose twice the new x and y. For example, with screen bounds at 0,0 and
        // image 90 16 pixels wide, a 240-pixel screen gives a panel at x 16 that is 208 wide.
        bounds.width -= bounds.x * 2;
        bounds.height -= bounds.y * 2;
        panel = new Panel(bounds, 90, 91, 92, false, 0);
        SoundPlayer.showHint(Strings.getWord(70));
    }

    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, SoundPlayer.getScreenWidth(), SoundPlayer.getScreenHeight());
        panel.paint(g);
        Font font = SoundPlayer.getFont(1);
        PlayerStats stats = ((SaveData)owner.getResource("SaveGame")).stats;
        // Level is shown plus one, so a stored 0 reads as 1.
        int[] values = { stats.level + 1, stats.experience, stats.hp, stats.mp, stats.strength,
                stats.vitality, stats.defense, stats.intelligence, stats.attack, stats.gold };
        Rect r = panel.getBounds();
        font.drawString(g, Strings.getWord(98), r.x + r.width / 2, r.y + 2, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < values.length; i++)
        {
            // Rows start two line heights down, below the title.
            int y = r.y + (i + 2) * font.getLineHeight();
            String value = String.valueOf(values[i]);
            // Rows 2 and 3 hold hp and mp and are shown as current/maximum.
            if (i == 2)
                value += "/" + stats.maxHp;
            else if (i == 3)
                value += "/" + stats.maxMp;
            // the labels are words 52 to 61 of the string table
            font.drawString(g, Strings.getWord(52 + i), r.x + 4, y, Graphics.TOP | Graphics.LEFT);
            font.drawString(g, value, r.x + r.width - 4, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public final boolean handleKey(int key)
    {
        if (key == 7 || key == 4 || key == 12)
            owner.gotoScreen("ss_PauseMenu");
        // Returning true for every key keeps keys from reaching anything behind this page.
        return true;
    }

    public final boolean releaseKey(int key)
    {
        return false;
    }

    public final void setHost(Navigator host)
    {
    }

    public final void update()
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
