/*
 * Drives the main menu and its screens on an emulated phone with key presses, then checks the
 * game's objects by reflection. Each test gets a freshly started game from PhoneTest and walks it
 * to a screen with Phone's key and wait helpers. It reads or sets private fields through Phone.get
 * and Phone.set, and calls game classes by name through Phone.call. Keys reach the game on the
 * emulator's own threads, so the tests poll until the game has acted on a key rather than
 * asserting straight after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends PhoneTest {
    public MenuTest() throws Exception {
    }

    /**
     * Builds a fresh Prefs and fills it from record 1 of Storage, so a check sees what was written
     * to the record store, not the prefs object the host holds; the record is read again on each
     * call, which is why the waits below call it on every poll.
     */
    private Object prefsRecord() throws Exception {
        Object prefs = phone.make("Prefs");
        phone.call(prefs, "load", phone.call("Storage", "read", 1));
        return prefs;
    }

    @Test
    public void everyMainMenuItemOpensItsScreenAndComesBack() throws Exception {
        phone.toMenu();
        // from NEW GAME: options, help, about, credits, high scores
        int[] screens = { 3, 1, 2, 14, 12 };
        // Item i is reached with i+1 RIGHT presses, which relies on each return to screen 0
        // leaving the cursor on the first item; e.g. i = 2 gives three presses and expects screen
        // 2.
        for (int i = 0; i < screens.length; i++) {
            for (int step = 0; step <= i; step++)
                phone.keys(Phone.RIGHT);
            phone.keys(Phone.FIRE);
            phone.waitForScreen(screens[i]);
            phone.keys(Phone.SOFT_RIGHT);
            phone.waitForScreen(0);
        }
    }

    @Test
    public void helpScrollsAndHighScoresShowBothTables() throws Exception {
        phone.toMenu();
        phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.waitForScreen(1);
        // The text object is taken once, so later polls must see its scroll field move on that
        // same object.
        Object text = Phone.get(phone.screen(), "messageText");
        phone.keys(Phone.DOWN, Phone.DOWN);
        // Each key is expected to move the scroll by one line: 2 after two DOWN presses, then 1
        // after one UP.
        phone.waitFor("two lines down", () -> (Integer) Phone.get(text, "scroll") == 2);
        phone.keys(Phone.UP);
        phone.waitFor("one line up", () -> (Integer) Phone.get(text, "scroll") == 1);
        phone.keys(Phone.SOFT_RIGHT);
        phone.waitForScreen(0);
        // The names are written straight into the host's prefs before the high score screen opens,
        // so its lines are built from them; entry 0 heads the first table and entry 5 the second.
        Object[] highscores = (Object[]) Phone.get(Phone.get(phone.host(), "prefs"), "highscores");
        Phone.set(highscores[0], "name", "NRM");
        Phone.set(highscores[5], "name", "HRD");
        phone.keys(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        phone.waitForScreen(12);
        Object scores = phone.screen();
        // The subtitle text holds the first table and the title text the second, each line being
        // place, name and the score in thousands, so 10000 shows as 10K.
        assertEquals("1. NRM   10K", ((String[]) Phone.get(Phone.get(scores, "subtitleText"), "lines"))[0]);
        assertEquals("1. HRD   10K", ((String[]) Phone.get(Phone.get(scores, "titleText"), "lines"))[0]);
        // toggled starts false, and RIGHT flips it to the second table.
        assertEquals(false, Phone.get(scores, "toggled"));
        phone.keys(Phone.RIGHT);
        phone.waitFor("the hard table", () -> (Boolean) Phone.get(scores, "toggled"));
    }

    @Test
    public void optionsCycleSoundModeAndMusicSetAndKeepThemInThePrefsRecord() throws Exception {
        phone.toMenu();
        // Progress is raised before the options screen opens, so the screen is built with it
        // already in place.
        Phone.set(Phone.get(phone.host(), "prefs"), "progress", 2);
        phone.keys(Phone.RIGHT, Phone.FIRE);
        phone.waitForScreen(3);
        // The expected mode follows from the current one and wraps after three; e.g. mode 2
        // becomes 0.
        int next = ((Integer) phone.call("SoundPlayer", "getPlayMode") + 1) % 3;
        phone.keys(Phone.RIGHT);
        // Polling the stored record checks that the change was written, not only applied.
        phone.waitFor("the next sound mode", () -> (Integer) Phone.get(prefsRecord(), "playMode") == next);
        assertEquals(next, phone.call("SoundPlayer", "getPlayMode"));
        // DOWN moves to the music row and RIGHT raises the set from 0 to 1; LEFT then brings it
        // back to 0.
        phone.keys(Phone.DOWN, Phone.RIGHT);
        phone.waitFor("the second music set", () -> (Integer) Phone.get(prefsRecord(), "musicSet") == 1);
        phone.keys(Phone.LEFT);
        phone.waitFor("the first music set", () -> (Integer) Phone.get(prefsRecord(), "musicSet") == 0);
    }

    @Test
    public void choosingFrenchTurnsTheWordsFrench() throws Exception {
        phone.waitForScreen(6);
        phone.keys(Phone.FIRE);
        phone.waitForScreen(16);
        // RIGHT before FIRE picks the second language, and the word table is checked once screen
        // 17 is up.
        phone.keys(Phone.RIGHT, Phone.FIRE);
        phone.waitForScreen(17);
        assertEquals("CONTINUER", phone.call("Strings", "getWord", 6));
        assertEquals("RETOUR", phone.call("Strings", "getWord", 70));
    }

    @Test
    public void stringTableSettingsAndTextResourcesReadFromTheShippedFiles() throws Exception {
        phone.waitForScreen(6);
        assertEquals("BACK", phone.call("Strings", "getWord", 70));
        // Text resource 240 splits into 39 lines and resource 233 into 2.
        assertEquals(39, ((String[]) phone.call("SoundPlayer", "getTextLines", 240)).length);
        assertEquals(2, ((String[]) phone.call("SoundPlayer", "getTextLines", 233)).length);
        // GameSettings fields are read from the class itself, which makes Phone.get read them as
        // static fields.
        Class<?> settings = phone.type("GameSettings");
        assertTrue((Boolean) Phone.get(settings, "configFlag61"));
        assertTrue((Boolean) Phone.get(settings, "configFlag63"));
        assertEquals(false, Phone.get(settings, "configFlag262"));
    }

    @Test
    public void wrappingBreaksAtWordsWithinTheWidthAndAtNewLines() throws Exception {
        phone.waitForScreen(6);
        Object font = phone.call("SoundPlayer", "getFont", 1);
        // The width 60 holds at most two of these words per line, and the newline forces GO onto a
        // line of its own.
        String[] lines = (String[]) phone.call("TextSplitter", "split", 60, "THE NIGHT IS LONG AND DARK\nGO", font);
        assertEquals("THE NIGHT", lines[0]);
        assertEquals("IS LONG", lines[1]);
        assertEquals("AND DARK", lines[2]);
        assertEquals("GO", lines[3]);
        // A word wider than the width is cut into pieces that fit: at 30, five letters each, so
        // the eleven letters give CASTL, EVANI and A.
        lines = (String[]) phone.call("TextSplitter", "split", 30, "CASTLEVANIA", font);
        assertEquals("CASTL", lines[0]);
        assertEquals("EVANI", lines[1]);
        assertEquals("A", lines[2]);
    }
}
