/*
 * Checks saving and loading over whole play sessions: a game is started, its state is set by
 * reflection, keys drive the menus, and the save data is read back from the host. The restart test
 * relies on Phone.restart keeping the memory record store, so the second run sees what the first
 * one wrote; the other tests stay within one run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends PhoneTest {
    public SaveTest() throws Exception {
    }

    // the pause menu's QUIT, then YES: back to the title and the main menu
    private void quitToMenu() throws Exception {
        phone.keys(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
        // The confirmation shows as a MenuScreen over the level, where screen() still returns the
        // level, so waitForScreen could not see it.
        phone.waitForOverlay("MenuScreen");
        phone.keys(Phone.FIRE);
        phone.waitForScreen(9);
        phone.keys(Phone.FIRE);
        phone.waitForScreen(0);
    }

    @Test
    public void continueAfterARestartBringsBackTheLevelStatsItemsAndSoundMode() throws Exception {
        Object level = phone.newGame();
        Object player = Phone.get(level, "player");
        // Gold and an item count are set by hand so the restored values cannot be mistaken for
        // defaults.
        Phone.set(stats(), "gold", 123);
        ((int[]) Phone.get(player, "itemCounts"))[5] = 2;
        // setPosition(1204, 128) puts the player where UP leads on to the level with index 1.
        phone.call(player, "setPosition", 1204, 128);
        phone.keys(Phone.UP);
        phone.waitFor("level 2", () -> (Integer) Phone.get(phone.level(), "levelIndex") == 1);
        // The sound mode is also written to record 1 in the bytes Prefs.toBytes gives, as only the
        // record survives the restart.
        phone.call("SoundPlayer", "setPlayMode", 2);
        Object prefs = Phone.get(phone.host(), "prefs");
        Phone.set(prefs, "playMode", 2);
        phone.call("Storage", "write", 1, phone.call(prefs, "toBytes"));

        phone.restart();
        phone.toMenu();
        // The mode has to come back from the stored record before any key is pressed.
        assertEquals(2, phone.call("SoundPlayer", "getPlayMode"));
        phone.keys(Phone.FIRE);
        level = phone.level();
        assertEquals(1, Phone.get(level, "levelIndex"));
        assertEquals(123, Phone.get(stats(), "gold"));
        assertEquals(2, ((int[]) Phone.get(Phone.get(level, "player"), "itemCounts"))[5]);
        // After loading, the player stands at x 32 of the saved level, not where it stood before.
        assertEquals(32, Phone.get(Phone.get(Phone.get(level, "player"), "bounds"), "x"));
    }

    @Test
    public void newGameFilesTheOldScoreInItsTableAndStartsAfresh() throws Exception {
        phone.newGame();
        quitToMenu();
        // After the quit, the save gets a score of 7000 and a name, so the new game has an old run
        // to file.
        Phone.set(stats(), "score", 7000L);
        Phone.set(stats(), "gold", 50);
        Phone.set(save(), "saveMode", 1);
        Phone.set(save(), "currentLevel", 3);
        Phone.set(save(), "playerName", "ZED");
        phone.keys(Phone.RIGHT, Phone.FIRE);
        phone.waitForScreen(5);
        phone.keys(Phone.FIRE);
        phone.waitForScreen(13);
        Object[] scores = (Object[]) Phone.get(Phone.get(phone.host(), "prefs"), "highscores");
        // saveMode 1 files the score in the second table of five: 7000 goes between 8000 and 6000
        // at index 7, the last place of 2000 drops off, and the first table keeps its values.
        long[] expected = { 10000, 8000, 6000, 4000, 2000, 10000, 8000, 7000, 6000, 4000 };
        for (int i = 0; i < 10; i++)
            assertEquals("place " + i, expected[i], Phone.get(scores[i], "score"));
        assertEquals("ZED", Phone.get(scores[7], "name"));
        assertEquals(1, Phone.get(save(), "currentLevel"));
        assertEquals(0, Phone.get(save(), "saveMode"));
        assertEquals(0L, Phone.get(stats(), "score"));
        assertEquals(0, Phone.get(stats(), "gold"));
        // A first saved item count of -1 is what a fresh save holds.
        assertEquals(-1, ((int[]) Phone.get(save(), "savedItemCounts"))[0]);
    }

    @Test
    public void beatenGameUnlocksHardModeAndTheBonusItems() throws Exception {
        phone.toMenu();
        // Progress 3 is set on the host's prefs, and the options screen is opened and left before
        // the new game starts.
        Phone.set(Phone.get(phone.host(), "prefs"), "progress", 3);
        phone.keys(Phone.RIGHT, Phone.FIRE);
        phone.waitForScreen(3);
        phone.keys(Phone.SOFT_RIGHT);
        phone.waitForScreen(0);
        phone.keys(Phone.RIGHT, Phone.FIRE);
        phone.waitForScreen(5);
        phone.keys(Phone.FIRE);
        phone.waitForScreen(10);
        phone.keys(Phone.FIRE);
        phone.waitForScreen(13);
        phone.keys(Phone.FIRE);
        Object player = Phone.get(phone.level(), "player");
        assertEquals(1, Phone.get(save(), "saveMode"));
        assertTrue(((boolean[]) Phone.get(save(), "weaponUnlocked"))[9]);
        assertEquals(999, ((int[]) Phone.get(player, "itemCounts"))[0]);
    }
}
