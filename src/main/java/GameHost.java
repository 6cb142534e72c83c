// Runs the screens outside a level and builds the level; holds the save game and the preferences
final class GameHost implements Navigator
{
    // MenuScreen ids by screen name; 6 is the boot logo, 18 is not used
    private static final String[] SCREENS = { "gs_Menu", "gs_Help", "gs_About", "gs_Options", "gs_Death",
            "gs_NewGame", "", "gs_Prologue", "gs_Epilogue", "gs_Splash", "gs_Unlockitems", "gs_Newfeature",
            "gs_Highscores", "gs_InputName", "gs_Credits", "gs_QuitConfirm", "gs_LangSelect", "gs_Sound", "",
            "gs_MoreGamesQuitConfirm" };

    public static boolean hasMoreGames;
    public static boolean moreGamesRequested;

    public SaveData saveData = new SaveData();
    public Prefs prefs = new Prefs();
    public int musicTrack = -1;
    public PlayerCharacter player;
    public boolean transitioning;
    public boolean titleShown;
    public boolean newGameRequested;
    public int difficulty;
    public Cutscene activeCutscene;
    Drawable screen;

    public GameHost()
    {
        loadSave();
        // Record 1 holds the preferences and record 0 the saved game. A missing or empty record
        // keeps the defaults.
        byte[] data = Storage.read(1);
        try
        {
            if (data != null && data.length > 0)
                prefs.load(data);
        }
        catch (java.io.IOException e)
        {
            System.out.println("Could not read the preferences: " + e);
        }
        // The game starts at id 6, which no screen name reaches.
        screen = new MenuScreen(this, 6, 0);
    }

    // the game as it was saved when its level was entered, if one was
    private void loadSave()
    {
        byte[] data = Storage.read(0);
        try
        {
            if (data != null && data.length > 0)
                saveData.load(data);
        }
        catch (java.io.IOException e)
        {
            System.out.println("Could not read the saved game: " + e);
        }
    }

    public final void gotoScreen(String name)
    {
        int id = -1;
        for (int i = 0; i < SCREENS.length; i++)
            if (SCREENS[i].equals(name) && name.length() > 0)
                id = i;
        // "level" builds the level screen. Any other unknown name is ignored and keeps the current
        // screen.
        if (id < 0 && !name.equals("level"))
            return;
        // The cutscene is cleared so that current() shows the new screen.
        activeCutscene = null;
        if (screen != null)
            screen.cleanup();
        // game over continues from the game saved when the level was entered
        if (id == 4)
            loadSave();
        // The level always starts from the level and checkpoint in saveData.
        screen = id < 0 ? (Drawable)new SideScrollingState(this, saveData.currentLevel, saveData.checkpoint)
                : new MenuScreen(this, id, 0);
        // setHost is called even though the constructor already got this.
        screen.setHost(this);
    }

    public final Object getResource(String name)
    {
        if (name.equals("SaveGame"))
            return saveData;
        if (name.equals("SavePrefs"))
            return prefs;
        if (name.equals("AVATAR"))
            return player;
        // This is true only while the screen is not a SideScrollingState.
        if (name.equals("dushEngineSuxx0rz"))
            return new Boolean(!(screen instanceof SideScrollingState));
        // Unknown names give null.
        return null;
    }

    public final void exit()
    {
        // destroyApp stops the loop and the sound before notifyDestroyed.
        CastlevaniaOoS.midlet.destroyApp(true);
        CastlevaniaOoS.midlet.notifyDestroyed();
    }

    public final void endOverlay()
    {
    }
}
