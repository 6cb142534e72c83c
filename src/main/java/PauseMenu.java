/*
 * Shows the pause screen as a black full-screen fill with a menu of translated entries, and turns
 * a confirmed entry into a screen change or a close through the owning Navigator. setHost builds
 * the menu with entry ids 0 to 6; handleKey treats keys 4 and 12 as a confirm and acts on the
 * returned id, while other keys only move within the menu. The other Drawable callbacks do
 * nothing.
 */
import javax.microedition.lcdui.Graphics;

final class PauseMenu implements Drawable
{
    protected boolean playerDead;
    protected Navigator owner;
    protected Menu menu;

    public PauseMenu(Navigator owner, boolean playerDead)
    {
        // The first owner is kept; later setHost calls rebuild the menu but never replace it.
        if(this.owner == null)
            this.owner = owner;
        this.playerDead = playerDead;
        setHost(owner);
    }

    public final void setHost(Navigator owner)
    {
        if(this.owner == null)
            this.owner = owner;
        int menuOffset = 10;
        // The menu starts 10 pixels down unless that would leave fewer than 50 pixels; e.g. a
        // 55-pixel-high screen gives offset 5.
        if(SoundPlayer.getScreenHeight() - menuOffset < 50)
            menuOffset = SoundPlayer.getScreenHeight() - 50;
        Rect menuSpace = new Rect(SoundPlayer.getScreenBounds());
        menuSpace.y += menuOffset;
        menuSpace.height -= menuOffset;
        int fontSize = 1;
        // Screens narrower than 177 pixels use font 1, wider ones font 0.
        if(SoundPlayer.getScreenWidth() < 177)
            fontSize = 1;
        else
            fontSize = 0;
        menu = new Menu(menuSpace, 65535, 16711935, SoundPlayer.getFont(fontSize));
        // getInstance only creates the Strings singleton on its first call; getWord itself is
        // static.
        Strings.getInstance();
        menu.addItem(Strings.getWord(97), 0);
        Strings.getInstance();
        menu.addItem(Strings.getWord(98), 1);
        if(!playerDead)
        {
            Strings.getInstance();
            menu.addItem(Strings.getWord(99), 2);
            Strings.getInstance();
            menu.addItem(Strings.getWord(100), 3);
        } else
        {
            // A dead player gets two entries with id -1 in place of ids 2 and 3, so the list keeps
            // seven entries and confirming either one changes no screen.
            Strings.getInstance();
            menu.addItem(Strings.getWord(102), -1);
            Strings.getInstance();
            menu.addItem(Strings.getWord(102), -1);
        }
        Strings.getInstance();
        menu.addItem(Strings.getWord(10), 4);
        Strings.getInstance();
        menu.addItem(Strings.getWord(9), 5);
        Strings.getInstance();
        menu.addItem(Strings.getWord(101), 6);
        Strings.getInstance();
        SoundPlayer.showHint(Strings.getWord(70));
    }

    public final void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, SoundPlayer.getScreenWidth(), SoundPlayer.getScreenHeight());
        menu.draw(g, 17);
    }

    public final void openMenu()
    {
    }

    public final void cleanup()
    {
    }

    public final void waitUntilReady()
    {
    }

    public final boolean handleKey(int keyCode)
    {
        boolean consumed = false;
        // Key 7 closes the overlay whatever entry is highlighted.
        if(keyCode == 7)
        {
            owner.endOverlay();
            return true;
        }
        if(keyCode != 4 && keyCode != 12)
        {
            // With configFlag63 set, sound 207 plays for keys 0, 1, 9 and 15 before the menu
            // receives them.
            if(GameSettings.configFlag63 && (keyCode == 0 || keyCode == 1 || keyCode == 9 || keyCode == 15))
                SoundPlayer.playSound(207, 1, true);
            menu.handleKey(keyCode);
        } else
        {
            // Menu.handleKey returns the chosen entry's id here; -1 or any other unmatched value
            // falls through and the key is reported as not consumed.
            switch(menu.handleKey(keyCode))
            {
            case 0: // '\0'
                owner.endOverlay();
                return true;

            case 1: // '\001'
                owner.gotoScreen("ss_stats");
                return true;

            case 2: // '\002'
                owner.gotoScreen("ss_EquipMenu");
                return true;

            case 3: // '\003'
                owner.gotoScreen("ss_InventoryMenu");
                return true;

            case 4: // '\004'
                owner.gotoScreen("gs_Help");
                return true;

            case 5: // '\005'
                owner.gotoScreen("gs_Options");
                return true;

            case 6: // '\006'
                owner.gotoScreen("gs_QuitConfirm");
                return true;
            }
        }
        return consumed;
    }

    public final boolean releaseKey(int keyCode)
    {
        return false;
    }

    public final void update()
    {
    }
}
