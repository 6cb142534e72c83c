/*
 * Runs the game's front-end screens with one class whose behaviour is chosen by screenId. The
 * screens include timed and scrolling sequences, the menu, option and text panels, high-score
 * tables, name entry, confirmation prompts, and language and sound choice. setHost builds each
 * screen's panel, texts and default choice once. paint draws the current state every frame, update
 * advances timed and scrolling screens and leaves them when they finish, and handleKey changes
 * selections and names the next screen through the Navigator. All four share per-screen fields
 * such as selectedIndex, confirmChoice, toggled, startTime and the scroll offsets, so setHost must
 * run before the first paint, update or key.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One instance serves one screen id, fixed by the constructor; it is both drawn and ticked, and it
 * gets keys through handleKey and releaseKey.
 */
final class MenuScreen implements Drawable, Tickable
{
    /**
     * Selects the branch taken in setHost, paint, update and handleKey. An id with no branch of
     * its own still clears the screen to black, shows the default hint, and on key 7 goes to
     * "gs_Menu".
     */
    public int screenId;
    /**
     * Time base from SoundPlayer.getElapsed, set when screens 4, 6, 7, 9 and 11 are built. Screen
     * 7 moves it forward in whole steps as it scrolls, and screen 0's update restarts it every 500
     * ms.
     */
    private long startTime;
    /**
     * Second constructor argument, read only by screen 15. With 0 the prompt uses word 81 and NO
     * returns to "gs_Menu"; with any other value it uses word 82, NO and the cancel key return to
     * "ss_PauseMenu", and YES goes to "gs_Splash".
     */
    private int mode;
    /**
     * Image 3, drawn at the top of screen 0 and slid upward on screen 9; its height also sets the
     * lowest allowed menu panel position.
     */
    private TiledImage titleBar;
    /**
     * Image 4, drawn centred behind screens 0 and 9; screen 9 also uses its height to work out
     * where the title bar starts.
     */
    private TiledImage background;
    private Font font;
    /**
     * Framed box that most screens draw first; its bounds are also the reference for text, arrow
     * markers and choice labels, so paint reads panel.getBounds() rather than recomputing
     * positions.
     */
    private Panel panel;
    
    /**
     * Scrollable text box for screens 1, 2 and 14; it gets keys from handleKey and is null on
     * every other screen.
     */
    private TextBox messageText;
    /**
     * Main wrapped text, reused per screen: the hard-mode score list on 12, the prompt on 15 and
     * 19, the scrolling text on 7 and 8, the centred message on 11, and a per-frame rebuild on 0
     * and 5.
     */
    private TextWrapper titleText;
    /**
     * Second wrapped text: the normal-mode score list on screen 12 and the text that scrolls in
     * after the caption image on screen 8.
     */
    private TextWrapper subtitleText;
    /**
     * Top y of the scrolling text on screens 7 and 8; it starts at the screen height so the text
     * comes in from below the visible area.
     */
    private int scrollY;
    /**
     * Top y of screen 8's second text; it starts 50 pixels below scrollY and moves only once the
     * caption image has stopped.
     */
    private int subtitleY;
    
    /**
     * Display names of the available languages, filled by setHost on screen 16 in the same order
     * as languageLabels and languageIds.
     */
    private String[] languageNames = null;
    /**
     * Per-language label shown as the message while a language is highlighted, at the same index
     * as languageNames.
     */
    private String[] languageLabels = null;
    
    /**
     * Maps a position in the language list to the language's index in Strings; static so it keeps
     * the last list built by any screen-16 instance.
     */
    public static int[] languageIds = null;
    /**
     * Index of the chosen language in Strings, passed to getLabel for the more-games label; set
     * when screen 16 confirms.
     */
    public static int languageId = 0;
    /**
     * Highlighted position in the language list. It is static, so it keeps its value across screen
     * instances, and it indexes languageNames, languageLabels and languageIds together.
     */
    public static int selectedLanguage;
    
    /**
     * Current choice on the confirm screens: 0 for NO, 1 for YES, 2 for the third option on screen
     * 15, and 4 on screen 19 when no choice is offered and only the cancel key acts.
     */
    private byte confirmChoice;
    
    /**
     * True on screen 5 when the running save is in mode 1; it decides which title word is shown
     * and which half of the high-score table receives the score.
     */
    private boolean hardMode;
    /**
     * Set on screen 0 when prefs show progress and storage record 0 exists; when false, menu entry
     * 0 is skipped.
     */
    private boolean hasSaveGame;
    /**
     * Set on screen 0 when progress is above 1; when false, menu entry 2 is skipped during
     * navigation.
     */
    private boolean hardModeUnlocked;
    /**
     * Highlighted entry on screen 0, in the range 0 to menuItemCount - 1. On screens 3 and 17 it
     * picks the row that carries the arrow markers (0 for the sound row); screen 13 sets it but
     * does not read it.
     */
    private int selectedIndex;
    /**
     * Flag with a meaning per screen: the visible tab on screen 12, and a once-only sound guard on
     * screens 8 and 9.
     */
    private boolean toggled;
    
    /**
     * Three-character name field on screen 13, read when the player confirms.
     */
    private TextEntry nameInput;
    
    /**
     * Position of the more-games entry in the 10-entry menu built in paint; navigation skips it
     * when no more-games URL is set.
     */
    public static int moreGamesIndex = 8;
    /**
     * Must equal the length of the menu array built in paint, because navigation wraps
     * selectedIndex at this count.
     */
    public static int menuItemCount = 10;
    
    /**
     * Only the length is read: it is the number of sound play modes (3) that the cycling
     * arithmetic on screens 3 and 17 wraps around.
     */
    private String[] soundOptions = {"OFF", "MUSIC", "SFX"};
    /**
     * Only the length is read: 3 choices on screen 15, the last being the third option, and the
     * modulo base on screen 19.
     */
    private String[] confirmOptions = { "NO", "YES", "VIEW MORE NORTHWIND GAMES" };
    private String[] yesNoOptions = { "NO", "YES" };
    
    /**
     * Screen switcher and resource source; several branches cast it to GameHost, and the in-level
     * music code casts it to SideScrollingState.
     */
    protected Navigator manager;
    
    /**
     * Builds a five-line table of one half of the stored high scores and puts it in textWrapper.
     * useSecondSet picks entries 5–9 instead of 0–4. The current save's score is merged into the
     * shown list when its saveMode matches the half, but it is not written back to the prefs.
     */
    private void fillHighscores(boolean useSecondSet, TextWrapper textWrapper)
    {
        SaveData saves = (SaveData)manager.getResource("SaveGame");
        Prefs prefs = (Prefs)manager.getResource("SavePrefs");
    
        HighscoreEntry[] scores = new HighscoreEntry[5];

        String highscoreString = "";
        
        // The prefs hold ten entries: 0–4 for one mode and 5–9 for the other, matching saveMode 0
        // and 1 in the test below.
        int start = 0;
        if (useSecondSet == true)
            start = 5;
        
        // Works on new HighscoreEntry objects built from the prefs entries, so the insertion and
        // the K shortening below act on this local array.
        for (int i = start; i < (start + 5); i++)
            scores[i - start] = new HighscoreEntry(prefs.highscores[i]);
        
        // Merges the running score only into the table for its own mode, and only when it is above
        // zero.
        if (((saves.saveMode == 1 && useSecondSet) || ((saves.saveMode == 0 && !useSecondSet)))
                && saves.stats.score > 0)
        {
            String playerName = saves.playerName;
            long score = saves.stats.score;
            
            // insert the current player's score into the displayed list
            for (int i = 0; i < 5; i++)
            {
                // The first slot whose score is less than or equal to the player's takes the
                // player's entry, so a tie places the player above the stored score. For example,
                // with 900, 700, 500, 300, 100 and a score of 600, slot 2 is taken.
                if (score >= scores[i].score)
                {                               
                    // Keeps a copy of the entry being replaced before slot i is overwritten with
                    // the player's name and score.
                    HighscoreEntry displaced = new HighscoreEntry(scores[i]);
                    scores[i].name = playerName;
                    scores[i].score = score;
                    
                    // Shifts slots i+1 to 3 down by one, starting from the bottom. The last entry
                    // falls off, and slot i+1 is left for the displaced entry. In the example,
                    // slot 4 becomes 300, slot 3 becomes 500, and the table reads 900, 700, 600,
                    // 500, 300.
                    for (int ii = 4; ii > i+1; ii--)
                    {
                        scores[ii] = new HighscoreEntry(scores[ii-1]);
                    }
                    
                    // When the player takes the last slot (i = 4), there is no slot below it, and
                    // the displaced entry is dropped.
                    if (i+1 < 5)
                        scores[i+1] = new HighscoreEntry(displaced);
                    
                    break;
                }
            }
        }

        for (int i = 0; i < 5; i++)
        {
            highscoreString += (i+1) + ". ";
            
            highscoreString += scores[i].name;
            // Pads names shorter than three characters with spaces so the score columns line up;
            // for example "AB" becomes "AB ". Longer names get no padding.
            for (int ii = 0; ii < 3 - scores[i].name.length(); ii++)
                highscoreString += " ";
            
            String scoreStr = String.valueOf(scores[i].score);
            
            // Scores above 9999 are shown in thousands with a K suffix, rounded down; 12345
            // becomes "12K".
            if (scores[i].score > 9999)
            {
                scores[i].score /= 1000;
                scoreStr = scores[i].score + "K";
            }
            
            // Right-aligns the score in six characters; "12K" becomes "   12K".
            while (scoreStr.length() < 6)
                scoreStr = " " + scoreStr;
            
            highscoreString += scoreStr;
            
            highscoreString += "\n";

            // Screens taller than 146 pixels get a blank line after each entry to spread the table
            // out.
            if (SoundPlayer.getScreenHeight() > 146)
                highscoreString += "\n";
        }
        
        textWrapper.setText(highscoreString);
    }
    
    /**
     * Stores the screen id and mode, then builds the screen at once through setHost.
     */
    public MenuScreen(Navigator manager, int screen, int param)
    {
        // The field has no initialiser, so it is still null here and is always set to the given
        // navigator.
        if (this.manager == null)
            this.manager = manager;
        
        screenId = screen;
        mode = param;
        
        setHost(manager);
    }
    
    /**
     * Builds the state for the current screenId: the panel bounds, texts, default choice, and any
     * sound start or stop. It then sets the soft-key hint and message for that screen. Every
     * branch uses the manager field, so the constructor must have set it first.
     */
    public final void setHost(Navigator navigator)
    {
        // Screens narrower than 177 pixels use font 1, others font 0. The font's character width
        // and line height size most panels below.
        if (SoundPlayer.getScreenWidth() < 177)
            font = SoundPlayer.getFont(1);
        else
            font = SoundPlayer.getFont(0);
        
        ResourceCache.setCached(1, false);
        ResourceCache.setCached(0, false);

        titleBar = SoundPlayer.getImage(3);
        background = SoundPlayer.getImage(4);
        
        // Clears per-screen objects so screens that do not build them start from null, and resets
        // the timer and flag shared by several screens.
        panel = null;
        messageText = null;
        startTime = 0;
        toggled = false;
        
        // Screen 12 shows the two high-score tables with a tab between them.
        if (screenId == 12)
        {
            manager.getResource("SaveGame");
            SaveData saveData = new SaveData();
            
            // Reads storage record 0 into a new SaveData, used only to pick the starting tab. If
            // loading fails, the defaults of the fresh object decide the tab.
            try {
                saveData.load(Storage.read(0));
            } catch (Exception e) {
                System.out.println("Could not load savegame in init highscores: " + e);
            }
            
            // Opens on the tab that matches the saved game's mode: saveMode 1 shows titleText,
            // which holds entries 5–9.
            toggled = (saveData.saveMode == 1);
            // Insets the screen bounds by the frame size of image 90 on every side. For example, a
            // 176-pixel-wide screen starting at x 0 with a frame width of 8 gives x 8 and width
            // 160. paint repeats this calculation for screen 12.
            Rect bounds = new Rect(SoundPlayer.getScreenBounds());
            bounds.x += SoundPlayer.getImage(90).getFrameWidth();
            bounds.y += SoundPlayer.getImage(90).getHeight();
            bounds.width -= bounds.x * 2;
            bounds.height -= bounds.y * 2;
            
            panel = new Panel(bounds, 90, 91, 92, false, 0);
            
            // Both tables are wrapped to 24 characters of font 1 but drawn in font 0.
            titleText = new TextWrapper(null, 24 * SoundPlayer.getFont(1).getCharWidth(), SoundPlayer.getFont(0));
            subtitleText = new TextWrapper(null, 24 * SoundPlayer.getFont(1).getCharWidth(), SoundPlayer.getFont(0));
            
            // The second set (entries 5–9) goes into titleText and the first set into
            // subtitleText; paint shows titleText when toggled is true.
            fillHighscores(true, titleText);
            fillHighscores(false, subtitleText);
        }
        else if (screenId == 16)
        {
            // Screen 16 is the language picker: a panel of 15 characters by 3 lines plus 9 pixels,
            // centred on the screen.
            Rect pBounds = new Rect();
            
            pBounds.width = font.getCharWidth() * 15;
            pBounds.height = font.getLineHeight() * 3 + 9;
        
            pBounds.x = SoundPlayer.getScreenWidth() / 2 - pBounds.width / 2;
            pBounds.y = SoundPlayer.getScreenHeight() / 2 - pBounds.height / 2;
        
            panel = new Panel(pBounds, 90, 91, 92, false, 0);
            
            // First pass counts the available languages so the three arrays can be sized exactly.
            int availableLanguages = 0;
            
            for (int i = 0; i < Strings.getInstance().languageAvailable.length; i++)
            {
                if (Strings.getInstance().languageAvailable[i] == true)
                    availableLanguages++;
            }
            
            languageNames = new String[availableLanguages];
            languageLabels = new String[availableLanguages];
            languageIds = new int[availableLanguages];
            
            // Second pass fills the arrays in Strings order; offset is the list position, and
            // languageIds records which Strings index each position maps to.
            int offset = 0;
            for (int i = 0; i < Strings.getInstance().languageAvailable.length; i++)
            {
                if (Strings.getInstance().languageAvailable[i] == true)
                {
                    languageNames[offset] = Strings.languageNames[i];
                    languageLabels[offset] = Strings.softKeyLabels[i];
                    languageIds[offset] = i;
                    
                    offset++;
                }
            }
        }
        else if (screenId == 17)
        {            
            // Screen 17 is the first-run sound choice, using the same centred panel size as the
            // language picker.
            Rect pBounds = new Rect();
            
            pBounds.width = font.getCharWidth() * 15;
            pBounds.height = font.getLineHeight() * 3 + 9;
        
            pBounds.x = SoundPlayer.getScreenWidth() / 2 - pBounds.width / 2;
            pBounds.y = SoundPlayer.getScreenHeight() / 2 - pBounds.height / 2;
        
            panel = new Panel(pBounds, 90, 91, 92, false, 0);
        }
        else if (screenId == 0)
        {
            // Screen 0, the main menu: a one-line panel 12 characters wide and 6 pixels taller
            // than a line.
            Rect bounds = new Rect();
            bounds.width = font.getCharWidth() * 12;
            bounds.height = font.getLineHeight() + 6;
            
            // Screens narrower than 161 pixels centre the panel vertically; wider ones place it at
            // three quarters of the height.
            if (SoundPlayer.getScreenWidth() < 161)
                bounds.y = SoundPlayer.getScreenHeight() / 2 - bounds.height / 2;
            else
                bounds.y = ((SoundPlayer.getScreenHeight() * 3) / 4) - bounds.height / 2;
                
            // Keeps the panel at least 25 pixels below the title bar, so on short screens it never
            // overlaps the bar.
            if (bounds.y < titleBar.getHeight() + 25)
                bounds.y = titleBar.getHeight() + 25;
    
            bounds.x = SoundPlayer.getScreenWidth() / 2 - bounds.width / 2;
            
            panel = new Panel(
                    bounds,
                    90,
                    91,
                    92,
                    false, 0);
            
            // Reads the unlock state from the host's prefs: any progress plus an existing save
            // record enables the saved-game entry, and progress above 1 unlocks entry 2.
            Prefs prefs = ((GameHost)manager).prefs;
            hasSaveGame = prefs.progress > 0 && Storage.exists(0);
            hardModeUnlocked = prefs.progress > 1;
            
            // Starts on entry 0 when a save exists, otherwise on entry 1, because entry 0 is
            // skipped without one.
            selectedIndex = 0;
            if (hasSaveGame == false)
                selectedIndex = 1;
            
            ((GameHost)manager).musicTrack = -1;
        }
        else if (screenId == 1 || screenId == 2 || screenId == 14)
        {
            // Screens 1, 2 and 14 show a scrolling text in a panel inset by image 90's frame size
            // on each side.
            Rect pBounds = new Rect(SoundPlayer.getScreenBounds());
            pBounds.x += SoundPlayer.getImage(90).getFrameWidth();
            pBounds.y += SoundPlayer.getImage(90).getHeight();
            pBounds.width -= pBounds.x * 2;
            // When configFlag21 is set, the vertical inset is taken three times instead of twice,
            // leaving an extra band at the bottom.
            if (GameSettings.configFlag21)
                pBounds.height -= pBounds.y * 3;
            else
                pBounds.height -= pBounds.y * 2;
            
            panel = new Panel(
                    pBounds,
                    90,
                    91,
                    92,
                    false, 0);
            
            // The text box shares the panel bounds and is drawn in white with font 1.
            messageText = new TextBox(pBounds, 0xFFFFFF, 0, SoundPlayer.getFont(1));
            
            if (screenId == 1)
            {
                Strings.getInstance();
                // Screen 1's text is words 1 and 116, then a more-games part only when the URL is
                // present, then word 118. The more-games part is word 119 when hasMoreGames is
                // set, or a bullet with the more-games label and word 117 otherwise.
                String text = Strings.getWord(1) + Strings.getWord(116);
                
                if ((Display.hasMoreGamesUrl) && (Display.moreGamesUrl != null))
                {
                    if (GameHost.hasMoreGames)
                    {
                        Strings.getInstance();
                        text += Strings.getWord(119);    
                    }
                    else
                    {
                        text += "\n- " + Strings.getInstance().getLabel(languageId, GameHost.hasMoreGames);
                        
                        Strings.getInstance();
                        text += Strings.getWord(117);
                    }
                }
                
                Strings.getInstance();
                text += Strings.getWord(118);
                
                messageText.setText(text);
            }
            else if (screenId == 14)
            {
                Strings.getInstance();
                messageText.setText(Strings.getWord(0));
            }
            else // help
            {
                // Screen 2 starts with the game name and version on their own lines, followed by
                // word 2.
                String text = Display.gameName + "\nVERSION " + Display.version + "\n\n";
                
                Strings.getInstance();
                text += Strings.getWord(2);
                
                messageText.setText(text);
            }
        }
        else if (screenId == 3)
        {
            // Screen 3, the options panel, is four lines high: one sound row and, when unlocked, a
            // music-set row.
            Rect pBounds = new Rect();
            pBounds.width = font.getCharWidth() * 15;
            pBounds.height = font.getLineHeight() * 4 + 9;
            
            pBounds.x = SoundPlayer.getScreenWidth() / 2 - pBounds.width / 2;
            pBounds.y = SoundPlayer.getScreenHeight() / 2 - pBounds.height / 2;
            
            panel = new Panel(pBounds, 90, 91, 92, false, 0);
        }
        else if (screenId == 4)
        {
            // Screen 4 is a yes/no panel. It starts its timer, clears the host's music track and
            // plays sound 186 once.
            Rect pBounds = new Rect();
            pBounds.width = font.getCharWidth() * 11;
            pBounds.height = font.getLineHeight() * 7;
            
            pBounds.y = SoundPlayer.getScreenHeight() / 2 - pBounds.height / 2;
            pBounds.x = SoundPlayer.getScreenWidth() / 2 - pBounds.width / 2;
            
            panel = new Panel(pBounds, 90, 91, 92, false, 0);
            
            startTime = SoundPlayer.getElapsed();
            // confirmChoice 1 selects word 80 in paint; 0 selects word 79.
            confirmChoice = 1; // Default is yes
            
            ((GameHost)manager).musicTrack = -1;
            SoundPlayer.playSound(186, 1, false);
        }
        else if (screenId == 5)
        {
            // Screen 5 records whether the finished game was in mode 1; this decides the title and
            // which half of the high-score table is updated on confirm.
            hardMode = (((GameHost)manager).saveData.saveMode == 1);
            
            Rect pBounds = new Rect();
            pBounds.width = font.getCharWidth() * 20;
            pBounds.height = font.getLineHeight() * 8;
            
            pBounds.y = SoundPlayer.getScreenHeight() / 2 - pBounds.height / 2;
            pBounds.x = SoundPlayer.getScreenWidth() / 2 - pBounds.width / 2;
            
            panel = new Panel(pBounds, 90, 91, 92, false, 0);

            confirmChoice = 1;
        }
        else if (screenId == 10)
        {
            // Screen 10 is a yes/no panel that switches the save's bonus flag; the flag starts as
            // true to match the default YES.
            SaveData saveData = ((GameHost)manager).saveData;
            
            Rect pBounds = new Rect();
            pBounds.width = font.getCharWidth() * 11;
            pBounds.height = font.getLineHeight() * 7;
            
            pBounds.y = SoundPlayer.getScreenHeight() / 2 - pBounds.height / 2;
            pBounds.x = SoundPlayer.getScreenWidth() / 2 - pBounds.width / 2;
            
            panel = new Panel(pBounds, 90, 91, 92, false, 0);
            
            confirmChoice = 1;
            saveData.bonusEnabled = true;
        }
        else if (screenId == 13)
        {
            // Screen 13 is name entry: a tall panel with the three-character field about six lines
            // down, centred and four characters wide.
            Rect pBounds = new Rect();
            pBounds.width = font.getCharWidth() * 15;
            pBounds.height = font.getLineHeight() * 11;
            
            pBounds.y = SoundPlayer.getScreenHeight() / 2 - pBounds.height / 2;
            pBounds.x = SoundPlayer.getScreenWidth() / 2 - pBounds.width / 2;
            
            Rect nBounds = new Rect(pBounds);
            nBounds.height = 12;
            nBounds.y += font.getLineHeight() * 6;
            nBounds.width = font.getCharWidth() * 4;
            nBounds.x = pBounds.x + pBounds.width / 2 - nBounds.width / 2;           
            
            panel = new Panel(pBounds, 90, 91, 92, false, 0);
            // Field of bounds nBounds, holding up to 3 characters; the arguments 1 and 217 are
            // passed to TextEntry as they stand.
            nameInput = new TextEntry(nBounds, 3, 1, 217);
            
            selectedIndex = 0;
        }
        else if (screenId == 6)
        {
            // Screen 6 only needs its start time; paint and update work out everything else from
            // the elapsed time.
            startTime = SoundPlayer.getElapsed();
        }
        else if (screenId == 9)
        {
            // Screen 9 is timed from here and starts in silence; update plays sound 175 once after
            // 500 ms.
            startTime = SoundPlayer.getElapsed();
            
            SoundPlayer.stopSound(false);
            SoundPlayer.currentSoundId = -1;
        }
        else if (screenId == 15)
        {                        
            // Screen 15 is the quit prompt, which can have a third "view more games" choice.
            Rect pBounds = new Rect();
            pBounds.width = font.getCharWidth() * 15;
            pBounds.height = font.getLineHeight() * 7;
            
            pBounds.y = SoundPlayer.getScreenHeight() / 2 - pBounds.height / 2;
            pBounds.x = SoundPlayer.getScreenWidth() / 2 - pBounds.width / 2;
            
            panel = new Panel(pBounds, 90, 91, 92, false, 0);
            
            // The default is YES, except when asked from the menu (mode 0), more games are not
            // already active and the exit offer is enabled; then the third choice is the default.
            confirmChoice = 1; // Default is yes
            
            if (!GameHost.hasMoreGames && Display.moreGamesOnExit)
            {
                if (mode == 0)
                    confirmChoice = 2; // Set default option to 'view more games'
            }
            else if (!Display.moreGamesOnExit)
            {
                confirmChoice = 1;
            }
            
            String stringToShow;
            
            if (mode == 0)
            {
                Strings.getInstance();
                stringToShow = Strings.getWord(81);
            }
            else
            {
                Strings.getInstance();
                stringToShow = Strings.getWord(82);
            }
            
            // The prompt is wrapped to the panel width; paint draws it 15 pixels above the panel's
            // centre.
            titleText = new TextWrapper(stringToShow, panel.getBounds().width, font);
        }
        else if (screenId == 19)
        {
            // Screen 19 is the more-games prompt. The width leaves 15 pixels on each side; the
            // height is set below once the text is known.
            Rect pBounds = new Rect();
            pBounds.width = SoundPlayer.getScreenWidth() - 30;
            confirmChoice = 1;
            
            if (GameHost.hasMoreGames)
            {
                // With a URL, the text depends on whether the player already asked for more games
                // (word 69) or not (word 66). Without a URL, word 65 is shown, and confirmChoice 4
                // hides the choice so only cancel acts.
                if (Display.hasMoreGamesUrl && Display.moreGamesUrl != null)
                {
                    if (GameHost.moreGamesRequested)
                    {
                        Strings.getInstance();
                        titleText = new TextWrapper(Strings.getWord(69), pBounds.width, font);
                        Strings.getInstance();
                        yesNoOptions[0] = Strings.getWord(14);
                        Strings.getInstance();
                        yesNoOptions[1] = Strings.getWord(67);
                    }
                    else
                    {
                        Strings.getInstance();
                        titleText = new TextWrapper(Strings.getWord(66), pBounds.width, font);
                        Strings.getInstance();
                        yesNoOptions[0] = Strings.getWord(70);
                        Strings.getInstance();
                        yesNoOptions[1] = Strings.getWord(67);
                    }
                }
                else
                {
                    Strings.getInstance();
                    titleText = new TextWrapper(Strings.getWord(65), pBounds.width, font);
                    Strings.getInstance();
                    yesNoOptions[0] = Strings.getWord(14);
                    Strings.getInstance();
                    yesNoOptions[1] = Strings.getWord(14);
                    confirmChoice = 4;
                }
            }
            else
            {
                // When hasMoreGames is false, word 83 is shown and the YES/NO choice stays at its
                // default.
                Strings.getInstance();
                titleText = new TextWrapper(Strings.getWord(83), pBounds.width, font);
            }
            
            // The panel's height is the wrapped text plus two lines, so the choice row in paint
            // falls one line above its bottom edge.
            pBounds.height = titleText.textHeight + 2 * font.getLineHeight();
            pBounds.y = SoundPlayer.getScreenHeight() / 2 - pBounds.height / 2;
            pBounds.x = SoundPlayer.getScreenWidth() / 2 - pBounds.width / 2;
            
            panel = new Panel(pBounds, 90, 91, 92, false, 0);
        }
        else if (screenId == 7)
        {
            // Screen 7 scrolls word 4 up the full screen width, starting just below the bottom
            // edge.
            Rect pBounds = new Rect(SoundPlayer.getScreenBounds());
            Strings.getInstance();
            titleText = new TextWrapper(Strings.getWord(4), SoundPlayer.getScreenWidth(), SoundPlayer.getFont(0));
            
            scrollY = SoundPlayer.getScreenHeight();
            
            // Sound 177 is started only when configFlag61 is set; the -1 argument is also used for
            // looping level music elsewhere in this class.
            if (GameSettings.configFlag61)
                SoundPlayer.playSound(177, -1, false);
            
            startTime = SoundPlayer.getElapsed();
        }
        else if (screenId == 8)
        {
            // Screen 8 scrolls word 3, then a caption image, then word 0, all starting below the
            // bottom edge.
            Rect pBounds = SoundPlayer.getScreenBounds();
            
            Strings.getInstance();
            titleText = new TextWrapper(Strings.getWord(3), SoundPlayer.getScreenWidth(), SoundPlayer.getFont(0));
            
            Strings.getInstance();
            subtitleText = new TextWrapper(Strings.getWord(0), SoundPlayer.getScreenWidth(), SoundPlayer.getFont(0));
            
            scrollY = SoundPlayer.getScreenHeight();
            // The second text starts 50 pixels below the first; it is held until the caption image
            // is centred, and then scrolls on its own.
            subtitleY = scrollY + 50;
            
            if (GameSettings.configFlag61)
                SoundPlayer.playSound(170, 1, false);
        }
        else if (screenId == 11)
        {
            // Screen 11 shows a message chosen by progress for 12 seconds, in silence; other
            // progress values leave the text empty.
            Rect pBounds = SoundPlayer.getScreenBounds();
            
            titleText = new TextWrapper(null, SoundPlayer.getScreenWidth(), SoundPlayer.getFont(1));
            
            startTime = SoundPlayer.getElapsed();
            
            GameHost gameHost = (GameHost)manager;
            Prefs prefs = gameHost.prefs;
            if (prefs.progress == 2)
            {
                if (GameSettings.configFlag61)
                {
                    Strings.getInstance();
                    String text = Strings.getWord(16);
                    
                    // drop the first line break on small screens
                    if (SoundPlayer.getScreenHeight() < 128)
                        text = text.substring(0, text.indexOf('\n')) + text.substring(text.indexOf('\n') + 1, text.length());
                    
                    titleText.setText(text);
                }
                else
                {
                    Strings.getInstance();
                    String text = Strings.getWord(16);
                    titleText.setText(text.substring(0, text.indexOf('\n')));
                }
            }
            else if (prefs.progress == 3)
            {                
                Strings.getInstance();
                titleText.setText(Strings.getWord(17));
            }
            
            // Stops any playing sound so the message is shown without music.
            SoundPlayer.stopSound(false);
        }
                    
        // Sets the soft-key hint and message line per screen after the screen is built. Screens 8
        // and 11 also turn on Display.showAlert, while screens 0, 16 and 17 turn it off.
        if (this.screenId == 0)
        {
            Strings.getInstance();
            SoundPlayer.showHint(Strings.getWord(14));
            SoundPlayer.showMessage(null);
            Display.showAlert = false;
        }
        else if (this.screenId == 8 || this.screenId == 11)
        {
            SoundPlayer.showHint(null);
            Strings.getInstance();
            SoundPlayer.showMessage(Strings.getWord(84));
            Display.showAlert = true;
        }
        else if (this.screenId == 16)
        {
            SoundPlayer.showHint(null);
            Display.showAlert = false;
        }
        else if (this.screenId == 17)
        {
            SoundPlayer.showHint(null);
            Strings.getInstance();
            SoundPlayer.showMessage(Strings.getWord(84));
            Display.showAlert = false;
        }
        else if (this.screenId == 6 || this.screenId == 9
                || this.screenId == 7)
        {
            SoundPlayer.showHint(null);
            SoundPlayer.showMessage(null);
        }
        else if (this.screenId == 19)
        {          
            // When the player has already asked for more games, the hint shows word 14; otherwise
            // it shows word 70, as most screens do.
            if (GameHost.hasMoreGames && GameHost.moreGamesRequested)
            {
                Strings.getInstance();
                SoundPlayer.showHint(Strings.getWord(14));
                SoundPlayer.showMessage(null);
            }
            else
            {
                Strings.getInstance();
                SoundPlayer.showHint(Strings.getWord(70));
                SoundPlayer.showMessage(null);
            }
        }
        else
        {
            Strings.getInstance();
            SoundPlayer.showHint(Strings.getWord(70));
            SoundPlayer.showMessage(null);
        }
    }

    /**
     * Clears to black, then draws the current screen from the state built by setHost and changed
     * by handleKey and update. Screens 0 and 5 rebuild titleText on every frame.
     */
    public final void paint( Graphics g )
    {
        // clear the screen
        g.setColor( 0x000000 );
        g.fillRect( 0, 0, SoundPlayer.getScreenWidth(), SoundPlayer.getScreenHeight() );
        
        if (screenId == 12)
        {
            // The high-score panel uses font 1's line height to place the tab and the table.
            int charHeight = SoundPlayer.getFont(1).getLineHeight();
        
            // Same inset bounds as in setHost; they give the top edge for the tab and the table.
            Rect pBounds = new Rect(SoundPlayer.getScreenBounds());
            pBounds.x += SoundPlayer.getImage(90).getFrameWidth();
            pBounds.y += SoundPlayer.getImage(90).getHeight();
            pBounds.width -= pBounds.x * 2;
            pBounds.height -= pBounds.y * 2;
            
            panel.paint(g);
            Rect buttonRect = new Rect();
            
            buttonRect.y = pBounds.y;
            buttonRect.height = charHeight + 4;
            buttonRect.width = SoundPlayer.getFont(1).getCharWidth()*10;
            
            // The 10-character tab highlight covers the right half of the centre line when
            // toggled, and the left half otherwise; word 93 is centred over it.
            if (toggled)
                buttonRect.x = SoundPlayer.getScreenWidth() / 2;
            else
                buttonRect.x = SoundPlayer.getScreenWidth() / 2 - buttonRect.width;
                
            g.setColor(0xC8C800);
            g.fillRect(buttonRect.x, buttonRect.y, buttonRect.width, buttonRect.height);
            
            Strings.getInstance();
            SoundPlayer.getFont(1).drawString(g, Strings.getWord(93), SoundPlayer.getScreenWidth()/2, buttonRect.y + 2, Graphics.TOP|Graphics.HCENTER);
            
            // toggled shows titleText (entries 5–9) and otherwise subtitleText (entries 0–4), two
            // lines below the panel top.
            if (toggled)
                titleText.draw(g, SoundPlayer.getScreenWidth() / 2, pBounds.y + charHeight*2, Graphics.TOP|Graphics.HCENTER);
            else
                subtitleText.draw(g, SoundPlayer.getScreenWidth() / 2, pBounds.y + charHeight*2, Graphics.TOP|Graphics.HCENTER);
        }
        else if (screenId == 16)
        {
            panel.paint(g);
            font.getLineHeight();
            // Shows the highlighted language centred in the panel, with frames 2 and 3 of image
            // 217 on the left and right edges.
            font.drawString(g, languageNames[selectedLanguage], panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height / 2, Graphics.VCENTER | Graphics.HCENTER);
            
            SoundPlayer.getImage(217).drawFrame(g, panel.getBounds().x, panel.getBounds().y + panel.getBounds().height / 2, 2, Graphics.VCENTER|Graphics.HCENTER);
            SoundPlayer.getImage(217).drawFrame(g, panel.getBounds().x + panel.getBounds().width, panel.getBounds().y + panel.getBounds().height / 2, 3, Graphics.VCENTER|Graphics.HCENTER);
            
            // The message line follows the highlighted language on every frame, so it changes as
            // soon as the selection moves.
            SoundPlayer.showMessage(languageLabels[selectedLanguage]);
        }
        else if (screenId == 17)
        {
            panel.paint(g);
            int charHeight = font.getLineHeight();
        
            Strings.getInstance();
            font.drawStringWrapped(g, panel.getBounds().width,
                    Strings.getWord(85),
                    panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y +5, Graphics.VCENTER|Graphics.HCENTER);
        
            // The side markers are drawn only while the first row is selected; handleKey on screen
            // 17 never changes selectedIndex.
            if (selectedIndex == 0)
            {
                SoundPlayer.getImage(217).drawFrame(g, panel.getBounds().x, panel.getBounds().y +5+10+charHeight, 2, Graphics.VCENTER|Graphics.HCENTER);
                SoundPlayer.getImage(217).drawFrame(g, panel.getBounds().x+panel.getBounds().width, panel.getBounds().y +5+10+charHeight, 3, Graphics.VCENTER|Graphics.HCENTER);
            }
        
            // The text below the title follows the play mode: mode 0 shows word 76; mode 1 shows
            // word 77 with configFlag61 and word 78 without it; mode 2 shows word 78 only with
            // configFlag63.
            if (SoundPlayer.getPlayMode() == 0)
            {
                Strings.getInstance();
                font.drawStringWrapped(
                        g, panel.getBounds().width-2* SoundPlayer.getImage(217).getFrameWidth(),
                        Strings.getWord(76),
                        panel.getBounds().x + panel.getBounds().width / 2,
                        panel.getBounds().y +5+5+charHeight,
                        Graphics.TOP | Graphics.HCENTER);
            }
            else if (SoundPlayer.getPlayMode() == 1)
            {
                if (GameSettings.configFlag61)
                {
                    Strings.getInstance();
                    font.drawStringWrapped(g, panel.getBounds().width-2* SoundPlayer.getImage(217).getFrameWidth(),
                        Strings.getWord(77),
                        panel.getBounds().x + panel.getBounds().width / 2,
                        panel.getBounds().y +5+5+charHeight,
                        Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    Strings.getInstance();
                    font.drawStringWrapped(g, panel.getBounds().width-2* SoundPlayer.getImage(217).getFrameWidth(),
                        Strings.getWord(78),
                        panel.getBounds().x + panel.getBounds().width / 2,
                        panel.getBounds().y +5+5+charHeight,
                        Graphics.TOP | Graphics.HCENTER);
                    
                    // Without configFlag61, drawing mode 1 also sets the play mode to 2, so later
                    // frames take the mode-2 branch.
                    SoundPlayer.setPlayMode(2);
                }
            }
            else if (SoundPlayer.getPlayMode() == 2 && GameSettings.configFlag63)
            {
                Strings.getInstance();
                font.drawStringWrapped(g, panel.getBounds().width-2* SoundPlayer.getImage(217).getFrameWidth(),
                    Strings.getWord(78),
                    panel.getBounds().x + panel.getBounds().width / 2,
                    panel.getBounds().y +5+5+charHeight,
                    Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (screenId == 0)
        {            
            // draw background
            background.drawFrame(g, SoundPlayer.getScreenWidth() / 2, SoundPlayer.getScreenHeight() / 2, 0, Graphics.VCENTER | Graphics.HCENTER );
            // The title bar is drawn at the top, centred, over the background.
            titleBar.drawFrame(g, SoundPlayer.getScreenWidth() / 2, 0, 0, Graphics.TOP | Graphics.HCENTER);

            Strings.getInstance();
            // The width is measured on every frame so the blinking word 71 ends exactly at the
            // right screen edge.
            int width = font.stringWidth(Strings.getWord(71));
            
            // blinking text in the top right corner
            if (GameHost.hasMoreGames && (System.currentTimeMillis() % 1000 < 500))
            {
                Strings.getInstance();
                font.drawString(g, Strings.getWord(71), SoundPlayer.getScreenWidth() - width, 0, 0);
            }

            panel.paint(g);

            // Frames 2 and 3 of image 217 mark the left and right edges of the menu panel at its
            // vertical centre.
            SoundPlayer.getImage(217).drawFrame(g,
                    panel.getBounds().x, panel.getBounds().y + panel.getBounds().height / 2,
                    2, Graphics.VCENTER | Graphics.HCENTER);

            SoundPlayer.getImage(217).drawFrame(g,
                    panel.getBounds().x + panel.getBounds().width, panel.getBounds().y + panel.getBounds().height / 2,
                    3, Graphics.VCENTER | Graphics.HCENTER);

            // Entries are built in menu order, and handleKey relies on it: 0 continues the saved
            // game, 1 and 2 start new games, 3–7 open other screens, 8 is the more-games label and
            // 9 quits.
            String[] menu = new String[10];
            Strings.getInstance();
            menu[0] = Strings.getWord(6);
            Strings.getInstance();
            menu[1] = Strings.getWord(7);
            Strings.getInstance();
            menu[2] = Strings.getWord(8);
            Strings.getInstance();
            menu[3] = Strings.getWord(9);
            Strings.getInstance();
            menu[4] = Strings.getWord(10);
            Strings.getInstance();
            menu[5] = Strings.getWord(11);
            Strings.getInstance();
            menu[6] = Strings.getWord(12);
            Strings.getInstance();
            menu[7] = Strings.getWord(13);
            
            menu[8] = Strings.getInstance().getLabel(languageId, GameHost.hasMoreGames);
            
            Strings.getInstance();
            menu[9] = Strings.getWord(14);
            
            // Wraps the highlighted entry to the panel width to find out whether it needs more
            // than one line.
            titleText = new TextWrapper(menu[selectedIndex], panel.getBounds().width, font);
            
            // Entries wrapped taller than 10 pixels are drawn as a block centred on the panel;
            // shorter ones are drawn as one line at the panel centre.
            if (titleText.textHeight > 0x0A)
                titleText.draw(g, (panel.getBounds().x + panel.getBounds().width / 2), panel.getBounds().y + panel.getBounds().height/2 - (titleText.textHeight/2), Graphics.TOP | Graphics.HCENTER);
            else
                font.drawString(g, menu[selectedIndex], panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2, Graphics.VCENTER|Graphics.HCENTER);
        }
        else if (screenId == 1 || screenId == 2
            || screenId == 14)
        {
            // The panel is drawn before the text so the text appears over its frame.
            panel.paint(g);
            messageText.paint(g);
        }
        else if (screenId == 3)
        {
            panel.paint(g);
            int charHeight = font.getLineHeight();
            
            Strings.getInstance();
            // The heading is drawn a line above the panel's top edge plus 3 pixels, so it sits
            // just above the frame.
            font.drawString(g, Strings.getWord(86), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + 3 - charHeight, Graphics.TOP | Graphics.HCENTER);
            
            // Markers at the top edge show that the sound row is selected; the music-set row gets
            // its own markers further down.
            if (selectedIndex == 0)
            {
                SoundPlayer.getImage(217).drawFrame(g, panel.getBounds().x, panel.getBounds().y + 3, 2, Graphics.VCENTER|Graphics.HCENTER);
                SoundPlayer.getImage(217).drawFrame(g, panel.getBounds().x + panel.getBounds().width, panel.getBounds().y + 3, 3, Graphics.VCENTER|Graphics.HCENTER);
            }
            
            if (SoundPlayer.getPlayMode() == 0)
            {
                Strings.getInstance();
                font.drawStringWrapped(g, panel.getBounds().width-2* SoundPlayer.getImage(217).getFrameWidth(),
                        Strings.getWord(76),
                        panel.getBounds().x + panel.getBounds().width / 2,
                        panel.getBounds().y +5+charHeight,
                        Graphics.TOP | Graphics.HCENTER);
            }
            else if (SoundPlayer.getPlayMode() == 1)
            {
                if (GameSettings.configFlag61)
                {
                    Strings.getInstance();
                    font.drawStringWrapped(g, panel.getBounds().width-2* SoundPlayer.getImage(217).getFrameWidth(),
                            Strings.getWord(77),
                            panel.getBounds().x + panel.getBounds().width / 2,
                            panel.getBounds().y +5+charHeight,
                            Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    Strings.getInstance();
                    font.drawStringWrapped(g, panel.getBounds().width-2* SoundPlayer.getImage(217).getFrameWidth(),
                            Strings.getWord(78),
                            panel.getBounds().x + panel.getBounds().width / 2,
                            panel.getBounds().y +5+charHeight,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
            else if (SoundPlayer.getPlayMode() == 2 && GameSettings.configFlag63)
            {
                Strings.getInstance();
                font.drawStringWrapped(g, panel.getBounds().width-2* SoundPlayer.getImage(217).getFrameWidth(),
                        Strings.getWord(78),
                        panel.getBounds().x + panel.getBounds().width / 2,
                        panel.getBounds().y +5+charHeight,
                        Graphics.TOP | Graphics.HCENTER);
            }
            
            Prefs prefs = (Prefs)manager.getResource("SavePrefs");
            // The music-set row appears only with configFlag61 and progress above 1; the same test
            // enables row switching in handleKey. musicSet 0 shows word 76 and any other value
            // word 75.
            if (GameSettings.configFlag61 && prefs.progress > 1)
            {
                Strings.getInstance();
                font.drawString(g, Strings.getWord(63), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + 6 + charHeight*3 + 2, Graphics.TOP | Graphics.HCENTER);
                
                String musicSetText;
                if (prefs.musicSet == 0)
                {
                    Strings.getInstance();
                    musicSetText = Strings.getWord(76);
                }
                else
                {
                    Strings.getInstance();
                    musicSetText = Strings.getWord(75);
                }
                font.drawString(g, musicSetText, panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + 6 + charHeight*4 + 3, Graphics.TOP | Graphics.HCENTER);
                
                // Any non-zero selectedIndex moves the markers to the music-set row, half a line
                // below its top.
                if (selectedIndex != 0)
                {
                    SoundPlayer.getImage(217).drawFrame(g, panel.getBounds().x, panel.getBounds().y + 6 + charHeight*4 + charHeight/2, 2, Graphics.VCENTER|Graphics.HCENTER);
                    SoundPlayer.getImage(217).drawFrame(g, panel.getBounds().x + panel.getBounds().width, panel.getBounds().y + 6 + charHeight*4 + charHeight/2, 3, Graphics.VCENTER|Graphics.HCENTER);
                }
            }
        }
        else if (screenId == 4)
        {
            panel.paint(g);
            
            Strings.getInstance();
            // Two texts are placed around the panel centre: word 87 three lines less 2 pixels
            // above it, and word 88 at the centre.
            font.drawStringWrapped(g, panel.getBounds().width, Strings.getWord(87), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2 - (font.getLineHeight()*3 - 2), Graphics.VCENTER | Graphics.HCENTER);
            
            Strings.getInstance();
            font.drawStringWrapped(g, panel.getBounds().width, Strings.getWord(88), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2, Graphics.VCENTER | Graphics.HCENTER);
            
            SoundPlayer.getImage(217).drawFrame(g,
                    panel.getBounds().x, panel.getBounds().y + panel.getBounds().height/2 + (font.getLineHeight()*3 - 2),
                    2, Graphics.VCENTER|Graphics.HCENTER);

            SoundPlayer.getImage(217).drawFrame(g,
                    panel.getBounds().x + panel.getBounds().width, panel.getBounds().y + panel.getBounds().height/2 + (font.getLineHeight()*3 - 2),
                    3, Graphics.VCENTER|Graphics.HCENTER);
            
            Strings.getInstance();
            // The choice row sits three lines less 2 pixels below the centre, between the two
            // markers; 1 shows word 80 and 0 shows word 79.
            font.drawString(g, (confirmChoice==1) ? Strings.getWord(80) : Strings.getWord(79), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2 + (font.getLineHeight()*3 - 2), Graphics.VCENTER | Graphics.HCENTER);
        }
        else if (screenId == 10)
        {
            panel.paint(g);
            
            Strings.getInstance();
            // Word 64 is drawn two lines less 2 pixels above the panel centre.
            font.drawStringWrapped(g, panel.getBounds().width, Strings.getWord(64), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2 - (font.getLineHeight()*2 - 2), Graphics.VCENTER | Graphics.HCENTER);
                        
            // Subtracting (lineHeight * -2 - 2) places the markers and the choice 2 * lineHeight +
            // 2 pixels below the panel centre.
            SoundPlayer.getImage(217).drawFrame(g,
                    panel.getBounds().x, panel.getBounds().y + panel.getBounds().height/2 - (font.getLineHeight()*-2 - 2),
                    2, Graphics.VCENTER|Graphics.HCENTER);

            SoundPlayer.getImage(217).drawFrame(g,
                    panel.getBounds().x + panel.getBounds().width, panel.getBounds().y + panel.getBounds().height/2 - (font.getLineHeight()*-2 - 2),
                    3, Graphics.VCENTER|Graphics.HCENTER);
            
            Strings.getInstance();
            font.drawString(g, (confirmChoice==1) ? Strings.getWord(80) : Strings.getWord(79), panel.getBounds().x + panel.getBounds().width / 2,  panel.getBounds().y + panel.getBounds().height/2 - (font.getLineHeight()*-2 - 2), Graphics.VCENTER | Graphics.HCENTER);
        }
        else if (screenId == 13)
        {
            // The panel is drawn before the name field, and word 89 is drawn last, four lines less
            // 4 pixels above the centre.
            panel.paint(g);
            nameInput.paint(g);
            
            Strings.getInstance();
            font.drawStringWrapped(g, panel.getBounds().width, Strings.getWord(89), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2 - (font.getLineHeight()*4-4), Graphics.VCENTER | Graphics.HCENTER);
        }
        else if (screenId == 15)
        {
            panel.paint(g);
            // The wrapped prompt starts 15 pixels above the panel centre; the choice row sits
            // three lines less 2 pixels below it.
            titleText.draw(g, SoundPlayer.getScreenWidth() / 2, panel.getBounds().y + panel.getBounds().height/2 - 15, Graphics.TOP | Graphics.HCENTER);
            
            SoundPlayer.getImage(217).drawFrame(g,
                    panel.getBounds().x, panel.getBounds().y + panel.getBounds().height/2 + (font.getLineHeight()*3 - 2),
                    2, Graphics.VCENTER|Graphics.HCENTER);

            SoundPlayer.getImage(217).drawFrame(g,
                    panel.getBounds().x + panel.getBounds().width, panel.getBounds().y + panel.getBounds().height/2 + (font.getLineHeight()*3 - 2),
                    3, Graphics.VCENTER|Graphics.HCENTER);
            
            // Each choice has its own label: 1 is word 80, 0 is word 79, and 2 is the more-games
            // label wrapped between the markers.
            if (confirmChoice == 1)
            {
                Strings.getInstance();
                font.drawString(g, Strings.getWord(80), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2 + (font.getLineHeight()*3 - 2), Graphics.VCENTER | Graphics.HCENTER);
            }
            else if (confirmChoice == 0)
            {
                Strings.getInstance();
                font.drawString(g, Strings.getWord(79), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2 + (font.getLineHeight()*3 - 2), Graphics.VCENTER | Graphics.HCENTER);
            }
            else if (confirmChoice == 2)
            {
                font.drawStringWrapped(g, panel.getBounds().width - 2 * SoundPlayer.getImage(217).getFrameWidth(),
                        Strings.getInstance().getLabel(languageId, GameHost.hasMoreGames),
                        panel.getBounds().x + panel.getBounds().width / 2,
                        panel.getBounds().y + panel.getBounds().height/2 + (font.getLineHeight()*3 - 2), Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        else if (screenId == 19)
        {
            panel.paint(g);
            // The prompt is drawn from the panel top; the choice row is one line above the panel
            // bottom, which setHost kept free.
            titleText.draw(g, SoundPlayer.getScreenWidth() / 2, panel.getBounds().y, Graphics.TOP | Graphics.HCENTER);
            
            // With confirmChoice 4 there is no choice to show, so the markers and label are
            // skipped.
            if (confirmChoice != 4)
            {
                SoundPlayer.getImage(217).drawFrame(g,
                        panel.getBounds().x, panel.getBounds().y + panel.getBounds().height - font.getLineHeight(),
                        2, Graphics.VCENTER|Graphics.HCENTER);
    
                SoundPlayer.getImage(217).drawFrame(g,
                        panel.getBounds().x + panel.getBounds().width, panel.getBounds().y + panel.getBounds().height - font.getLineHeight(),
                        3, Graphics.VCENTER|Graphics.HCENTER);
            
                // For YES the label depends on hasMoreGames: word 67 when set, word 80 otherwise.
                if (confirmChoice == 1)
                {
                    if (GameHost.hasMoreGames)
                    {
                        Strings.getInstance();
                        font.drawString(g, Strings.getWord(67), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height - font.getLineHeight(), Graphics.VCENTER | Graphics.HCENTER);
                    }
                    else
                    {
                        Strings.getInstance();
                        font.drawString(g, Strings.getWord(80), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height - font.getLineHeight(), Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                else if (confirmChoice == 0)
                {
                    Strings.getInstance();
                    font.drawString(g, Strings.getWord(79), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height - font.getLineHeight(), Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
        else if (screenId == 5)
        {
            panel.paint(g);
            
            // The title above the body is word 7 for normal mode and word 8 for mode 1, four lines
            // less 2 pixels above the centre.
            if (!hardMode)
            {
                Strings.getInstance();
                font.drawString(g, Strings.getWord(7), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2 - (font.getLineHeight()*4 -2), Graphics.VCENTER | Graphics.HCENTER);
            }
            else
            {
                Strings.getInstance();
                font.drawString(g, Strings.getWord(8), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2 - (font.getLineHeight()*4 -2), Graphics.VCENTER | Graphics.HCENTER);
            }
            
            Strings.getInstance();
            titleText = new TextWrapper(Strings.getWord(90), panel.getBounds().width, font);
            
            if (titleText.textHeight > 0x0A)
                titleText.draw(g, (panel.getBounds().x + panel.getBounds().width / 2), panel.getBounds().y + panel.getBounds().height/2 - (titleText.textHeight/2), Graphics.TOP | Graphics.HCENTER);
            else
            {
                Strings.getInstance();
                font.drawString(g, Strings.getWord(90), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2 - 5, Graphics.VCENTER | Graphics.HCENTER);
            }
            
            Strings.getInstance();
            // Word 91 is drawn two lines plus 2 pixels below the body line.
            font.drawString(g, Strings.getWord(91), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2 - 5 + (font.getLineHeight()*2) + 2, Graphics.VCENTER | Graphics.HCENTER);
            
            SoundPlayer.getImage(217).drawFrame(g,
                    panel.getBounds().x, panel.getBounds().y + panel.getBounds().height/2 + (font.getLineHeight()*4 - 2),
                    2, Graphics.VCENTER|Graphics.HCENTER);

            SoundPlayer.getImage(217).drawFrame(g,
                    panel.getBounds().x + panel.getBounds().width, panel.getBounds().y + panel.getBounds().height/2 + (font.getLineHeight()*4 - 2),
                    3, Graphics.VCENTER|Graphics.HCENTER);
            
            Strings.getInstance();
            // The choice row is four lines less 2 pixels below the centre: 1 shows word 122 and 0
            // shows word 92.
            font.drawString(g, (confirmChoice==1) ? Strings.getWord(122) : Strings.getWord(92), panel.getBounds().x + panel.getBounds().width / 2, panel.getBounds().y + panel.getBounds().height/2 + (font.getLineHeight()*4 - 2), Graphics.VCENTER | Graphics.HCENTER);
        }
        else if (screenId == 6)
        {
            // The screen is white for the first 2000 ms; image 216 is drawn centred from 200 ms to
            // 2000 ms, so it appears after a short white gap. After that only black remains until
            // update moves on.
            long time = SoundPlayer.getElapsed() - startTime;
            
            if (time < 2000) // display flash white for 2 seconds
            {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, SoundPlayer.getScreenWidth(), SoundPlayer.getScreenHeight());
            }
                
            if (time >= 200 && time < 2000)
            {
                SoundPlayer.getImage(216).drawFrame(g,
                        SoundPlayer.getScreenWidth() / 2,
                        SoundPlayer.getScreenHeight() / 2, 0, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        else if (screenId == 9)
        {
            background.drawFrame(g, SoundPlayer.getScreenWidth() / 2, SoundPlayer.getScreenHeight() / 2, 0, Graphics.VCENTER | Graphics.HCENTER );
            
            long timer = 6000;
            long time = SoundPlayer.getElapsed() - startTime;
            
            // d is the starting top of the title bar: the bottom of the centred background less
            // the bar's height.
            int d  = SoundPlayer.getScreenHeight() / 2 + background.getHeight() / 2 - titleBar.getHeight();
            
            // On screens where the background reaches past the bottom, the bar is held so it stays
            // fully visible.
            if (d > SoundPlayer.getScreenHeight() - titleBar.getHeight())
                d = SoundPlayer.getScreenHeight() - titleBar.getHeight();
            
            // title bar stays in place for the first half, then slides up
            int scaledCaptionY = 0;
            if (time < timer / 2)
                scaledCaptionY = 0 + d;
            else
            {
                // From the 3000 ms midpoint the bar slides linearly from d toward 0 over the next
                // 3000 ms. With d = 120, at 4500 ms y is (3000 - 1500) * 120 / 3000 = 60, and at
                // 6000 ms it is 0, when update changes screen.
                scaledCaptionY = (int)((((timer/2) - (time - (timer/2))) * d) / (timer/2));
                
                scaledCaptionY = 0 + scaledCaptionY;
            }
                
            titleBar.drawFrame(g, SoundPlayer.getScreenWidth() / 2, scaledCaptionY, 0, Graphics.TOP | Graphics.HCENTER);
        }
        else if (screenId == 7)
        {
            // Only the scrolling text is drawn; update moves scrollY and leaves when the text has
            // passed the top.
            titleText.draw(g, SoundPlayer.getScreenWidth()/2, scrollY, Graphics.TOP | Graphics.HCENTER);
        }
        else if (screenId == 8)
        {
            titleText.draw(g, SoundPlayer.getScreenWidth()/2, scrollY, Graphics.TOP | Graphics.HCENTER);
            
            // Image 218 follows the first text by a quarter of the screen height; update stops the
            // scroll once it is vertically centred.
            int divider = (SoundPlayer.getScreenHeight() / 4);
            int scaledCaptionY = scrollY + (titleText.textHeight + divider);
            SoundPlayer.getImage(218).drawFrame(g, SoundPlayer.getScreenWidth() / 2, 
                    scaledCaptionY, 0, Graphics.TOP | Graphics.HCENTER);
            
            subtitleText.draw(g, SoundPlayer.getScreenWidth()/2, subtitleY, Graphics.TOP | Graphics.HCENTER);
        }
        else if (screenId == 11)
        {
            // The message is centred vertically from its wrapped height.
            titleText.draw(g, SoundPlayer.getScreenWidth() / 2, ((SoundPlayer.getScreenHeight() - titleText.textHeight) / 2), Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Advances the timed screens and switches screen when a sequence ends; screens not listed do
     * nothing per tick.
     */
    public final void update()
    {
        switch (screenId)
        {
            case 0:
                // Restarts the main-menu timer every 500 ms.
                if (SoundPlayer.getElapsed() - startTime > 500)
                {
                    startTime = SoundPlayer.getElapsed();
                }
                break;
            case 6:
            {
                // After 2000 ms the screen goes to the language picker if no language has been
                // chosen (a negative value), and to the sound choice otherwise; handleKey uses the
                // same test to skip ahead.
                long time = SoundPlayer.getElapsed() - startTime;
                if (time > 2000)
                {
                    if (Display.languageChosen < 0)
                        manager.gotoScreen("gs_LangSelect");
                    else
                        manager.gotoScreen("gs_Sound");
                }
                break;
            }
            case 7:
            {
                // The text moves one pixel per 80 ms of elapsed time.
                final long fadeTime = 80;
                
                // deltaT is the time since the last step. With deltaT = 250, (250 * 100 / 80 - 250
                // / 80 * 100) * 80 / 100 = (312 - 300) * 80 / 100 = 9, so startTime is set 9 ms
                // back and the leftover carries into the next tick.
                long deltaT = SoundPlayer.getElapsed() - startTime;
                // keep the remainder of the step interval for the next update
                startTime = SoundPlayer.getElapsed() - (deltaT * 100 / fadeTime - deltaT / fadeTime * 100) * fadeTime / 100;
                
                // Moves up by the whole 80 ms steps elapsed, at least 1 pixel per tick: 250 ms
                // moves 3 pixels.
                scrollY = (int)(scrollY - Math.max(1, (deltaT * 1) / fadeTime));
                // Leaves once the whole wrapped text is above the top edge.
                if (scrollY + titleText.textHeight < 0)
                    manager.gotoScreen("gs_Splash");
                break;
            }
            case 8:
            {
                int screenHeight = SoundPlayer.getScreenHeight();
                
                int divider = (screenHeight / 4);
                int scaledCaptionY = divider + titleText.textHeight;
                // wantedCaptionY is how far the text must move so that the caption image (drawn at
                // scrollY + textHeight + height / 4) reaches y = (screenHeight - imageHeight) / 2,
                // centring it.
                int scaledCaptionHeight = (screenHeight - SoundPlayer.getImage(218).getHeight()) / 2;
                int wantedCaptionY = scaledCaptionY - scaledCaptionHeight;
                            
                // While the caption is still below centre, the text moves up one pixel per tick.
                // After that the text and caption stay in place and only the second text moves.
                if (scrollY + wantedCaptionY > 0)
                    scrollY--;
                else
                {
                    // toggled makes sure sound 185 plays only once, on the first tick after the
                    // caption stops, and only with configFlag61.
                    if (toggled == false && GameSettings.configFlag61)
                    {
                        SoundPlayer.playSound(185, 1, false);
                        toggled = true;
                    }
                                        
                    subtitleY--;
                }
                
                // When the second text has fully left the top, the screen goes to the new-feature
                // screen for progress 2 or 3, and to the splash otherwise; the cancel key and
                // confirm keys follow the same rule.
                if (subtitleY + subtitleText.textHeight < 0)
                {
                    Prefs prefs = (Prefs)manager.getResource("SavePrefs");
                    String newState = "gs_Splash";
                    
                    if ((prefs.progress == 2) || (prefs.progress == 3))
                    {
                        newState = "gs_Newfeature";
                    }
                                    
                    manager.gotoScreen(newState);                    
                }
                break;
            }
            case 9:
            {
                // Sound 175 plays once, after 500 ms, guarded by toggled; the screen changes to
                // the menu after 6000 ms, when paint's title bar has reached the top.
                long time = SoundPlayer.getElapsed() - startTime;
                if ((time > 500) && (toggled == false) && (GameSettings.configFlag61))
                {
                    SoundPlayer.playSound(175, 1, false);
                    
                    toggled = true;
                }
                
                if (time > 6000)
                {
                    manager.gotoScreen("gs_Menu");
                }
                break;
            }
            case 11:
                // The message stays for 12 seconds before returning to the splash; keys 4, 12 and
                // 5 leave earlier.
                if (SoundPlayer.getElapsed() - startTime > 12000)
                {
                    manager.gotoScreen("gs_Splash");
                }
                break;
            default:
                break;
        }
    }

    public final void cleanup()
    {
    }

    /**
     * On screen 8 this starts sound 170 again, the same sound setHost starts for that screen.
     */
    public final void openMenu() 
    {
        if (this.screenId == 8)
            SoundPlayer.playSound(170, 1, false);
    }

    /**
     * Handles a key for the current screen: it moves choices, saves prefs or the game where
     * needed, and names the next screen through manager.gotoScreen. Key 7 is handled first for
     * every screen except name entry, which handles it in its own case. The return value is true
     * or false per branch; cases that end with break fall through to the final true.
     */
    public final boolean handleKey( int key )
    {
        // Default target for the cancel key on screens 4 and 8 and for leaving screens 8 and 11.
        String newState = "gs_Splash";
        
        Prefs prefs = (Prefs)manager.getResource("SavePrefs");
        
        // Screen 13 is left out because key 7 also edits the name; its own case leaves to the menu
        // only when fewer than two characters are entered.
        if ((key == 7) && (screenId != 13))
        {
            if (screenId == 6 || screenId == 7
                    || screenId == 9 || screenId == 17
                    || screenId == 16)
            {
                // these screens ignore the cancel key
            }
            else if (screenId == 0)
            {
                // Cancel on the main menu asks for confirmation instead of leaving directly.
                manager.gotoScreen("gs_QuitConfirm");
            }
            else if (screenId == 8)
            {               
                // Same rule as the end of screen 8's scroll: progress 2 or 3 goes to the
                // new-feature screen.
                if ((prefs.progress == 2) || (prefs.progress == 3))
                    newState = "gs_Newfeature";
                
                manager.gotoScreen(newState);
            }
            else if (screenId == 15 && mode != 0)
            {
                manager.gotoScreen("ss_PauseMenu");
            }
            else if (screenId == 19)
            {
                // After the player asked for more games, cancelling the prompt ends the program;
                // otherwise it returns to the menu.
                if (GameHost.hasMoreGames && GameHost.moreGamesRequested)
                    manager.exit();
                else
                    manager.gotoScreen("gs_Menu");
            }
            else if (screenId == 4)
            {
                manager.gotoScreen(newState);
            }
            else
            {
                manager.gotoScreen("gs_Menu");
            }
            
            return true;
        }
        
        switch (screenId)
        {
            case 0:
            {
                // Keys 3 and 13 move to the next entry and keys 2 and 11 to the previous one,
                // skipping entries that are not available: 2 while locked, 0 without a save, and 8
                // without a more-games URL.
                if (key == 3 || key == 13)
                {
                    selectedIndex++;
                    
                    // The order of the checks matters. From 1 with entry 2 locked, the index goes
                    // 2 then 3. From 9 without a save, it goes 10, wraps to 0, then skips to 1.
                    if (!hardModeUnlocked && selectedIndex == 2)
                        selectedIndex++;
                    
                    if (selectedIndex == MenuScreen.menuItemCount)
                        selectedIndex = 0;
                    
                    if (hasSaveGame == false && selectedIndex == 0)
                        selectedIndex++;
                    
                    // This skip comes after the wrap; from 7 without a URL it gives 8, then 9.
                    if ((!Display.hasMoreGamesUrl || Display.moreGamesUrl == null) && selectedIndex == moreGamesIndex)
                        selectedIndex++;
                    
                    if (GameSettings.configFlag63)
                        SoundPlayer.playSound(207, 1, true);
                }
                else if (key == 2 || key == 11)
                {
                    // Backward the skips come before the wrap. From 1 without a save, the index
                    // goes 0, then -1, then wraps to 9. From 3 with entry 2 locked, it goes 2 then
                    // 1.
                    selectedIndex--;
                    
                    if (!hardModeUnlocked && selectedIndex == 2)
                        selectedIndex--;
                    
                    if (hasSaveGame == false && selectedIndex == 0)
                        selectedIndex--;
                    
                    if ((!Display.hasMoreGamesUrl || Display.moreGamesUrl == null) && selectedIndex == moreGamesIndex)
                        selectedIndex--;
                    
                    // Only the wrap handles a negative index, so an index moved to -1 by a skip
                    // also lands on the last entry.
                    if (selectedIndex < 0)
                        selectedIndex = menuItemCount - 1;
                    
                    if (GameSettings.configFlag63)
                        SoundPlayer.playSound(207, 1, true);
                }
                else if (key == 4 || key == 12)
                {
                    // Keys 4 and 12 act on the highlighted entry, in the menu order built by
                    // paint.
                    switch (selectedIndex)
                    {
                        case 9:
                            manager.gotoScreen("gs_QuitConfirm");
                            return true;
                            
                        case 7:
                            manager.gotoScreen("gs_Highscores");
                            return true;
                            
                        case 6:
                            manager.gotoScreen("gs_Credits");
                            return true;
                            
                        case 5:
                            manager.gotoScreen("gs_About");
                            return true;
                            
                        case 4:
                            manager.gotoScreen("gs_Help");
                            return true;
                            
                        case 3:
                            manager.gotoScreen("gs_Options");
                            return true;
                            
                        // Entry 2 starts a new game at difficulty 1.
                        case 2:
                            ((GameHost)manager).newGameRequested = true;
                            ((GameHost)manager).difficulty = 1;
                            manager.gotoScreen("gs_NewGame");
                            return true;
                            
                        // Entry 1 starts at difficulty 0. Without a save it clears the save data
                        // and asks for a name first; with one it goes to the new-game screen.
                        case 1:
                            ((GameHost)manager).newGameRequested = true;
                            ((GameHost)manager).difficulty = 0;
                            
                            if (!hasSaveGame)
                            {
                                SaveData saveData = ((GameHost)manager).saveData;
                                saveData.reset();
                                manager.gotoScreen("gs_InputName");
                                return true;
                            }
                            
                            manager.gotoScreen("gs_NewGame");
                            return true;
                            
                        // Entry 0 reloads the saved game from storage record 0 into the host's
                        // save data before entering the level; a failed load only prints a message
                        // and enters with the data already held.
                        case 0:
                        {
                            ((GameHost)manager).newGameRequested = true;
                            SaveData saveData = ((GameHost)manager).saveData;
                            try {
                                saveData.load(Storage.read(0));
                            } catch (Exception e) {
                                System.out.println("Error loading save data");
                            }
                            
                            // configFlag85 decides which argument stopSound gets before the level
                            // starts; waitUntilReady makes the same choice.
                            if (GameSettings.configFlag85)
                                SoundPlayer.stopSound(false);
                            else
                                SoundPlayer.stopSound(true);
                            
                            manager.gotoScreen("level");
                            return true;
                        }
                            
                        // Entry 8 is reached only through this default branch, and only when a
                        // more-games URL flag is set.
                        default:
                            if (Display.hasMoreGamesUrl && selectedIndex == moreGamesIndex)
                            {
                                manager.gotoScreen("gs_MoreGamesQuitConfirm");
                                return true;
                            }
                            break;
                    }
                }
                
                return false;
            }
            // Screens 1, 2 and 14 pass keys to the text box for scrolling; key 7 has already
            // returned to the menu above.
            case 1:
            case 2:
            case 14:
                messageText.handleKey(key);
                return false;
            case 3:
                // Row 0 is the sound mode and any other row is the music set; both save the prefs
                // to storage record 1 at once.
                if (selectedIndex == 0)
                {
                    if (key == 3 || key == 13)
                    {
                        // The mode cycles through 0, 1 and 2 and skips the one the build lacks:
                        // without configFlag63 mode 2 is skipped (1 then 0), and with it but
                        // without configFlag61 mode 1 is skipped (0 then 2). With both flags all
                        // three are used.
                        if (!GameSettings.configFlag63)
                        {
                            SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() + 1) % soundOptions.length);
                            if (SoundPlayer.getPlayMode() == 2)
                                SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() + 1) % soundOptions.length);
                        }
                        else if (!GameSettings.configFlag61)
                        {
                            SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() + 1) % soundOptions.length);
                            if (SoundPlayer.getPlayMode() == 1)
                                SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() + 1) % soundOptions.length);
                        }
                        else
                        {
                            SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() + 1) % soundOptions.length);
                        }
                    }
                    else if (key == 2 || key == 11)
                    {
                        // Backward cycling wraps 0 to 2 and then applies the same skip by stepping
                        // down one more; without configFlag63, 0 goes to 2 and then to 1.
                        if (!GameSettings.configFlag63)
                        {
                            SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() == 0) ? soundOptions.length-1 : SoundPlayer.getPlayMode() - 1);
                            
                            if (SoundPlayer.getPlayMode() == 2)
                                SoundPlayer.setPlayMode(SoundPlayer.getPlayMode() - 1);
                        }
                        else if (!GameSettings.configFlag61)
                        {
                            SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() == 0) ? soundOptions.length-1 : SoundPlayer.getPlayMode() - 1);
                            
                            if (SoundPlayer.getPlayMode() == 1)
                                SoundPlayer.setPlayMode(SoundPlayer.getPlayMode() - 1);
                        }
                        else
                        {
                            SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() == 0) ? soundOptions.length-1 : SoundPlayer.getPlayMode() - 1);
                        }
                    }
                    
                    // Any key that changed the mode saves it and brings the playing sound into
                    // line with the new mode.
                    if (key == 2 ||
                            key == 3 ||
                            key == 11 ||
                            key == 13)
                    {
                        // The Boolean resource tells whether the screen is shown outside a level;
                        // inside a level the manager is used as a SideScrollingState.
                        boolean outsideLevel = ((Boolean)manager.getResource("dushEngineSuxx0rz")).booleanValue();
                        
                        prefs = (Prefs)manager.getResource("SavePrefs");
                        prefs.playMode = SoundPlayer.getPlayMode();
                        
                        try {
                            Storage.write(1, prefs.toBytes());
                        } catch (Exception e) {
                            System.out.println("Error saving preferences");
                        }
                        
                        // Outside a level, any mode but 1 silences playback, and mode 1 with
                        // configFlag61 starts sound 175.
                        if (outsideLevel)
                        {
                            if (SoundPlayer.getPlayMode() != 1)
                                SoundPlayer.stopSound(false);
                            
                            if (GameSettings.configFlag61 && SoundPlayer.getPlayMode() == 1)
                                SoundPlayer.playSound(175, 1, false);
                        }
                        else if (SoundPlayer.getPlayMode() != 1)
                        {
                            SoundPlayer.stopSound(false);
                        }
                        else if (SoundPlayer.getPlayMode() == 1)
                        {
                            // Inside a level, mode 1 restarts the level's track and records it as
                            // the host's music track.
                            int levelIndex = ((SideScrollingState)manager).getLevelIndex();
                            if (prefs.musicSet == 0)
                            {
                                // Track table for music set 0, indexed by the level index, so it
                                // has 25 entries. A -1 entry plays nothing but is still stored as
                                // the current track.
                                int[] tracks = { -1, 168, 168, 168, 168, 171, 182, 182, 171, 173, 173, 171, 179, 179,
                                        179, 179, 179, 181, 170, 170, -1, 172, 172, 172, 172 };
                                
                                if (tracks[levelIndex] != -1)
                                    SoundPlayer.playSound(tracks[levelIndex], -1, false);
                                
                                ((SideScrollingState)manager).gameHost.musicTrack = tracks[levelIndex];                
                            }
                            else
                            {
                                // Same layout for the other music set.
                                int[] tracks = { -1, 190, 190, 190, 190, 187, 191, 191, 187, 193, 193, 187, 194, 194,
                                        194, 194, 194, 187, 195, 195, -1, 192, 192, 192, 192 };
                                
                                if (tracks[levelIndex] != -1)
                                    SoundPlayer.playSound(tracks[levelIndex], -1, false);
                                
                                ((SideScrollingState)manager).gameHost.musicTrack = tracks[levelIndex];
                            }
                        }
                        return true;
                    }
                }
                else if (key == 2 || key == 3 || key == 11 || key == 13)
                {
                    // Confirm keys on the music-set row flip musicSet between 0 and 1 and save the
                    // prefs to storage record 1.
                    boolean outsideLevel = ((Boolean)manager.getResource("dushEngineSuxx0rz")).booleanValue();
                    
                    prefs = (Prefs)manager.getResource("SavePrefs");
                    if (prefs.musicSet == 0)
                        prefs.musicSet = 1;
                    else
                        prefs.musicSet = 0;
                    
                    try {
                        Storage.write(1, prefs.toBytes());
                    } catch (Exception e) {
                        System.out.println("Error saving prefs: " + e);
                    }
                    
                    // Only in mode 1 and inside a level is the new set's track started at once,
                    // using the same tables as above.
                    if (SoundPlayer.getPlayMode() == 1 && !outsideLevel)
                    {
                        int levelIndex = ((SideScrollingState)manager).getLevelIndex();
                        if (prefs.musicSet == 0)
                        {
                            int[] tracks = { -1, 168, 168, 168, 168, 171, 182, 182, 171, 173, 173, 171, 179, 179,
                                    179, 179, 179, 181, 170, 170, -1, 172, 172, 172, 172 };
                            
                            if (tracks[levelIndex] != -1)
                                SoundPlayer.playSound(tracks[levelIndex], -1, false);
                            
                            ((SideScrollingState)manager).gameHost.musicTrack = tracks[levelIndex];
                        }
                        else
                        {
                            int[] tracks = { -1, 190, 190, 190, 190, 187, 191, 191, 187, 193, 193, 187, 194, 194,
                                    194, 194, 194, 187, 195, 195, -1, 192, 192, 192, 192 };
                            
                            if (tracks[levelIndex] != -1)
                                SoundPlayer.playSound(tracks[levelIndex], -1, false);
                            
                            ((SideScrollingState)manager).gameHost.musicTrack = tracks[levelIndex];
                        }
                    }
                }
                
                // Keys 0, 1, 9 and 15 switch between the sound row and the music-set row, but only
                // when that row is shown (configFlag61 and progress above 1).
                if (GameSettings.configFlag61 && (key == 0 || key == 1 || key == 9 || key == 15) && prefs.progress > 1)
                {
                    if (selectedIndex == 0)
                        selectedIndex = 1;
                    else
                        selectedIndex = 0;
                }
                return false;
            case 4:
                if (key == 2 || key == 3 || key == 11 || key == 13)
                {
                    // Any left or right key flips between 0 and 1.
                    confirmChoice = (confirmChoice == 1) ? (byte)0 : (byte)1;
                    return true;
                }
                
                if (key == 4 || key == 12)
                {
                    if (confirmChoice == 0)
                    {
                        manager.gotoScreen("gs_Splash");
                        return true;
                    }
                    
                    // YES copies the saved position into the checkpoint and re-enters the level
                    // from there; NO goes to the splash.
                    SaveData saves = ((GameHost)manager).saveData;
                    saves.stats.checkpointX = saves.stats.savedX;
                    saves.stats.checkpointY = saves.stats.savedY;
                    
                    manager.gotoScreen("level");
                }
                return false;
            case 5:
            {
                if (key == 2 || key == 3 || key == 11 || key == 13)
                {
                    // Flips between 0 and 1 and plays the move sound when configFlag63 is set.
                    confirmChoice = (confirmChoice == 1) ? (byte)0 : (byte)1;
                    
                    if (GameSettings.configFlag63)
                        SoundPlayer.playSound(207, 1, true);
                    
                    return true;
                }
                
                if (key != 4 && key != 12)
                    return false;
                
                if (confirmChoice == 0)
                {
                    manager.gotoScreen("gs_Menu");
                    return true;
                }
                
                SaveData saveData = ((GameHost)manager).saveData;
                prefs = (Prefs)manager.getResource("SavePrefs");
                
                // Mode 1 uses entries 5–9 of the stored table and normal mode uses 0–4.
                int offset = 0;
                if (hardMode)
                    offset = 5;
                
                for (int i = offset; i < 5+offset; i++)
                {
                    // The score must be strictly greater than an entry to take its place, so a tie
                    // stays below the stored score. This differs from the display merge in
                    // fillHighscores, which uses >=.
                    if (saveData.stats.score > prefs.highscores[i].score)
                    {                               
                        // Shifts the entries below slot i down by one, dropping the last in this
                        // half: with entries 900, 700, 500, 300, 100 and a score of 600, slot 2
                        // takes it and the list becomes 900, 700, 600, 500, 300.
                        for (int ii = 4+offset; ii > i; ii--)
                        {
                            prefs.highscores[ii].score = prefs.highscores[ii-1].score;
                            prefs.highscores[ii].name = prefs.highscores[ii-1].name;
                        }
                        
                        prefs.highscores[i].score = saveData.stats.score;
                        prefs.highscores[i].name = saveData.playerName;
                         
                        break;
                    }
                }
                
                // Starts a fresh save at the chosen difficulty with the placeholder name "A  " and
                // writes it to storage record 0; a write failure only prints a message.
                saveData.reset();
                saveData.saveMode = ((GameHost)manager).difficulty;
                saveData.playerName = "A  ";
                
                try {
                    Storage.write(0, saveData.toBytes());
                } catch (Exception e) {
                    System.out.println("Error storing save data: " + e);
                }
                
                // Progress above 2 goes to the unlock screen first; otherwise the player enters a
                // name for the next game.
                if (prefs.progress > 2)
                    manager.gotoScreen("gs_Unlockitems");
                else
                    manager.gotoScreen("gs_InputName");
                
                return true;
            }
            // Any key skips the rest of the timed screen, choosing the next screen the same way
            // update does.
            case 6:
                if (Display.languageChosen < 0)
                    manager.gotoScreen("gs_LangSelect");
                else
                    manager.gotoScreen("gs_Sound");
                break;
            case 7:
                if (key == 4 || key == 12)
                    manager.gotoScreen("gs_Splash");
                break;
            // Keys 4, 12 and 5 skip the scroll, using the same progress rule as its natural end.
            case 8:
                if (key == 4 || key == 12 || key == 5)
                {                    
                    if ((prefs.progress == 2) || (prefs.progress == 3))
                        newState = "gs_Newfeature";
                    
                    manager.gotoScreen(newState);
                }
                break;
            case 9:
                if (key == 4 || key == 12)
                    manager.gotoScreen("gs_Menu");
                break;
            case 10:
            {
                if (key == 2 || key == 3 || key == 11 || key == 13)
                {
                    confirmChoice = (confirmChoice == 1) ? (byte)0 : (byte)1;
                    
                    SaveData saveData = (SaveData)manager.getResource("SaveGame");
                    // The bonus flag follows the choice directly, so the state shown matches the
                    // save data; confirming only moves on to name entry.
                    saveData.bonusEnabled = (confirmChoice == 1);
                    
                    if (GameSettings.configFlag63)
                        SoundPlayer.playSound(207, 1, true);
                    
                    return true;
                }
                
                if (key == 4 || key == 12)
                {
                    manager.gotoScreen("gs_InputName");
                    return true;
                }
                break;
            }
            case 11:
                if (key == 4 || key == 12 || key == 5)
                    manager.gotoScreen(newState);
                break;
            // Left and right keys switch between the two high-score tables.
            case 12:
                if (key == 2 || key == 3 || key == 13 || key == 11)
                    toggled = !toggled;
                break;
            case 13:
            {
                if (key == 4 || key == 12)
                {
                    // Confirming stores the typed name in the save data, stops the sound and
                    // enters the level.
                    String playerName = nameInput.getText();
                    
                    SaveData saveData = (SaveData)manager.getResource("SaveGame");
                    saveData.playerName = playerName;
                    
                    SoundPlayer.stopSound(false);
                    
                    manager.gotoScreen("level");
                    return true;
                }
                
                // Key 7 leaves to the menu only while the name has fewer than 2 characters;
                // otherwise it goes to the field like any other key.
                if (key == 7 && nameInput.getText().length() < 2)
                {
                    manager.gotoScreen("gs_Menu");
                    break;
                }
                
                boolean result = nameInput.onKey(key);
                
                // The hint depends on the name length after the key: exactly one character shows
                // word 70, any other length shows word 94.
                if (nameInput.getText().length() == 1)
                {
                    Strings.getInstance();
                    SoundPlayer.showHint(Strings.getWord(70));
                }
                else
                {
                    Strings.getInstance();
                    SoundPlayer.showHint(Strings.getWord(94));
                }
                
                return result;
            }
            case 15:
                if (key == 2 || key == 11)
                {
                    // Moving back from 0 wraps to the last choice (2). When the third choice is
                    // not offered it steps down once more to 1, so the cycle is 0 and 1 only.
                    confirmChoice--;
                    
                    if (confirmChoice < 0)
                    {
                        confirmChoice = (byte)(confirmOptions.length - 1);
                        
                        // The third choice is offered only from the menu (mode 0), while more
                        // games are not active, and when the exit offer is enabled; the same test
                        // appears in the forward step.
                        if (mode != 0 || GameHost.hasMoreGames || !Display.moreGamesOnExit)
                            confirmChoice--;
                    }
                    
                    if (GameSettings.configFlag63)
                        SoundPlayer.playSound(207, 1, true);
                    
                    return true;
                }
                else if (key == 3 || key == 13)
                {
                    // Forward steps go 0, 1, 2 and back to 0; when the third choice is not
                    // offered, 2 becomes 0 at once.
                    confirmChoice = (byte)((confirmChoice + 1) % confirmOptions.length);
                    
                    if ((mode != 0 || GameHost.hasMoreGames || !Display.moreGamesOnExit) && confirmChoice == confirmOptions.length - 1)
                        confirmChoice = 0;
                    
                    if (GameSettings.configFlag63)
                        SoundPlayer.playSound(207, 1, true);
                    
                    return true;
                }
                else if (key == 4 || key == 12)
                {
                    System.out.println("m_param1=  " + mode + "    m_confirm= " + confirmChoice);
                    
                    if (confirmChoice == 0)
                    {
                        if (mode == 0)
                            manager.gotoScreen("gs_Menu");
                        else
                            manager.gotoScreen("ss_PauseMenu");
                        
                        return true;
                    }
                    
                    // YES from the menu either moves on to the more-games prompt, marking the
                    // request, or ends the program; YES from the pause menu returns to the splash.
                    if (confirmChoice == 1)
                    {
                        if (mode == 0)
                        {
                            if (GameHost.hasMoreGames)
                            {
                                GameHost.moreGamesRequested = true;
                                manager.gotoScreen("gs_MoreGamesQuitConfirm");
                            }
                            else
                            {
                                manager.exit();
                            }
                        }
                        else
                        {
                            manager.gotoScreen("gs_Splash");
                        }
                        
                        return true;
                    }
                    
                    // The third choice asks the platform to open the more-games URL and then
                    // exits, and it exits even if the request throws.
                    if (confirmChoice == 2)
                    {
                        try {
                            Display.midlet.platformRequest(Display.moreGamesUrl);
                            manager.exit();
                        } catch (Exception e) {
                            manager.exit();
                        }
                    }
                }
                return false;
            // Left and right keys move through the available languages with wrap-around in both
            // directions; the static selectedLanguage keeps the position.
            case 16:
                if (key == 2 || key == 3 || key == 11 || key == 13)
                {
                    if (key == 2 || key == 11)
                    {
                        selectedLanguage--;
                        
                        if (selectedLanguage < 0)
                            selectedLanguage = languageNames.length - 1;
                    }
                    else if (key == 3 || key == 13)
                    {
                        selectedLanguage = (selectedLanguage + 1) %  languageNames.length;
                    }
                }
                
                if (key == 4 || key == 12 || key == 5)
                {
                    // Confirming loads the chosen language's strings and its more-games URL, then
                    // moves on to the sound choice.
                    languageId = languageIds[selectedLanguage];
                    Strings.getInstance();
                    Strings.loadBabble("/lang", null, languageIds[selectedLanguage]);
                    
                    Display.moreGamesUrl = Strings.getInstance().getUrl(languageIds[selectedLanguage]);
                    
                    System.out.println("lang_nr" + selectedLanguage);
                    
                    manager.gotoScreen("gs_Sound");
                }
                break;
            // Sound mode cycling uses the same skip rules as the options screen, but saves only on
            // confirm and then starts the prologue.
            case 17:
                if (key == 3 || key == 13)
                {
                    if (!GameSettings.configFlag63)
                    {
                        SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() + 1) % soundOptions.length);
                        if (SoundPlayer.getPlayMode() == 2)
                            SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() + 1) % soundOptions.length);
                    }
                    else if (!GameSettings.configFlag61)
                    {
                        SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() + 1) % soundOptions.length);
                        if (SoundPlayer.getPlayMode() == 1)
                            SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() + 1) % soundOptions.length);
                    }
                    else
                    {
                        SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() + 1) % soundOptions.length);
                    }
                }
                else if (key == 2 || key == 11)
                {
                    if (!GameSettings.configFlag63)
                    {
                        SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() == 0) ? soundOptions.length-1 : SoundPlayer.getPlayMode() - 1);
                        
                        if (SoundPlayer.getPlayMode() == 2)
                            SoundPlayer.setPlayMode(SoundPlayer.getPlayMode() - 1);
                    }
                    else if (!GameSettings.configFlag61)
                    {
                        SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() == 0) ? soundOptions.length-1 : SoundPlayer.getPlayMode() - 1);
                        
                        if (SoundPlayer.getPlayMode() == 1)
                            SoundPlayer.setPlayMode(SoundPlayer.getPlayMode() - 1);
                    }
                    else
                    {
                        SoundPlayer.setPlayMode((SoundPlayer.getPlayMode() == 0) ? soundOptions.length-1 : SoundPlayer.getPlayMode() - 1);
                    }
                }
                
                // Saves the play mode to storage record 1 before the prologue; a write failure
                // only prints a message.
                if (key == 4 || key == 12 || key == 5)
                {
                    prefs = (Prefs)manager.getResource("SavePrefs");
                    prefs.playMode = SoundPlayer.getPlayMode();
                    
                    try {
                        Storage.write(1, prefs.toBytes());
                    } catch (Exception e) {
                        System.out.println("Error saving preferences");
                    }
                    
                    manager.gotoScreen("gs_Prologue");
                }
                break;
            case 19:
                // With confirmChoice 4 every key except cancel is ignored, and the method returns
                // false.
                if (confirmChoice != 4)
                {
                    if (key == 2 || key == 11)
                    {
                        // Backward from 0 wraps straight to 1, so only 0 and 1 are used.
                        confirmChoice--;
                        
                        if (confirmChoice < 0)
                            confirmChoice = 1;
                        
                        if (GameSettings.configFlag63)
                            SoundPlayer.playSound(207, 1, true);
                        
                        return true;
                    }
                    else if (key == 3 || key == 13)
                    {
                        // (choice + 1) % 3 can give 2, which is folded back to 0; so 1 goes to 0
                        // and 0 goes to 1.
                        confirmChoice = (byte)((confirmChoice + 1) % confirmOptions.length);
                        
                        if (confirmChoice > 1)
                            confirmChoice = 0;
                        
                        if (GameSettings.configFlag63)
                            SoundPlayer.playSound(207, 1, true);
                        
                        return true;
                    }
                    else if (key == 4 || key == 12)
                    {
                        // NO behaves like the cancel key for this screen; YES opens the more-games
                        // URL and exits, and it exits even if the request fails.
                        if (confirmChoice == 0)
                        {
                            if (GameHost.hasMoreGames && GameHost.moreGamesRequested)
                                manager.exit();
                            else
                                manager.gotoScreen("gs_Menu");
                                
                            return true;
                        }
                        else if (confirmChoice == 1)
                        {
                            try {
                                Display.midlet.platformRequest(Display.moreGamesUrl);
                                manager.exit();
                            } catch (Exception e) {
                                manager.exit();
                            }
                        }
                    }
                }
                return false;
            default:
                break;
        }
        // Reached by cases that end with break and by screens with no case of their own.
        return true;
    }
    
    /**
     * Key releases are not handled on any of these screens.
     */
    public final boolean releaseKey( int key )
    {
        return false;
    }
    
    /**
     * Only screen 8 acts: it stops the sound, with the stopSound argument chosen by configFlag85,
     * the same way the menu does before entering a level.
     */
    public final void waitUntilReady()
    {
        if (this.screenId == 8)
        {
            if (GameSettings.configFlag85)
            {
                SoundPlayer.stopSound(false);
            }
            else
            {
                SoundPlayer.stopSound(true);
            }
        }
    }
}
