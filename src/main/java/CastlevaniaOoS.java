/*
 * Starts the game the first time the phone starts the MIDlet and resumes it on later starts.
 * Settings, language and shared Display values are set before the canvas and resource index are
 * built. If the index can't be read, the MIDlet closes itself. Pausing and destroying both wait on
 * the current drawable and stop sound; destroying also ends the game loop.
 */
import javax.microedition.midlet.MIDlet;

public final class CastlevaniaOoS extends MIDlet
{
    static CastlevaniaOoS midlet;
    private Display display;

    protected final void startApp()
    {
        // A display already exists only when the game was paused, so the drawable on screen is
        // told it is shown again and setup is skipped.
        if (display != null)
        {
            display.current().openMenu();
            return;
        }
        midlet = this;
        GameSettings.loadSettings();
        Strings strings = Strings.getInstance();
        // The language is chosen before the word list loads, because loading takes that choice as
        // its argument.
        Display.languageChosen = strings.detectLanguage();
        Strings.loadBabble("/lang", null, Display.languageChosen);
        Display.moreGamesUrl = strings.getUrl(Strings.languageIndex);
        Display.hasMoreGamesUrl = strings.isBuyEnabled(true);
        Display.moreGamesOnExit = strings.isBuyEnabled(false);
        Display.midlet = this;
        Display.gameName = getAppProperty("MIDlet-Name");
        Display.version = getAppProperty("MIDlet-Version");
        display = new Display();
        try
        {
            // If the index can't be read, no GameHost is built and the MIDlet ends itself.
            Display.playerListener = new SoundPlayer(display, "/index");
        }
        catch (java.io.IOException e)
        {
            System.out.println("Could not read the resource index: " + e);
            notifyDestroyed();
            return;
        }
        GameHost host = new GameHost();
        // The saved play mode is applied only after GameHost has read the preferences.
        SoundPlayer.setPlayMode(host.prefs.playMode);
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(display);
        display.start(host);
    }

    protected final void pauseApp()
    {
        if (display != null)
            display.current().waitUntilReady();
        SoundPlayer.stopSound(false);
    }

    public final void destroyApp(boolean unconditional)
    {
        if (display != null)
        {
            display.current().waitUntilReady();
            display.stop();
        }
        SoundPlayer.stopSound(false);
    }
}
