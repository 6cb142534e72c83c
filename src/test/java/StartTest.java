/*
 * Checks the game's start-up, key mapping, quit prompt and descriptor handling. Each test builds
 * its own Phone, since one of them needs descriptor lines, and close ends whichever phone the test
 * made.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void bootsThroughLanguageSoundPrologueAndTitleToTheMainMenu() throws Exception {
        phone = new Phone();
        phone.toMenu();
        assertEquals("NEW GAME", phone.call("Strings", "getWord", 7));
    }

    @Test
    public void softKeysArrowsAndKeyPadBecomeTheGameCodes() throws Exception {
        phone = new Phone();
        phone.waitForScreen(6);
        Object display = phone.display().getCurrent();
        int[] phoneKeys = { Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE,
                '0', '1', '2', '4', '5', '6', '7', '8', '9', '*' };
        // Each phone key maps to the game code at the same index; * gives -1, and 3 is not in the
        // list.
        int[] gameKeys = { 5, 7, 0, 1, 2, 3, 4, 6, 8, 9, 11, 12, 13, 14, 15, 16, -1 };
        for (int i = 0; i < phoneKeys.length; i++)
            assertEquals("key " + phoneKeys[i], gameKeys[i], phone.call(display, "gameKey", phoneKeys[i]));
    }

    @Test
    public void quitAsksFirstThenEndsTheMidlet() throws Exception {
        phone = new Phone();
        phone.toMenu();
        phone.keys(Phone.SOFT_RIGHT);
        phone.waitForScreen(15);
        // The first prompt is left with LEFT then FIRE, back to the menu; the second is answered
        // with FIRE alone.
        phone.keys(Phone.LEFT, Phone.FIRE);
        phone.waitForScreen(0);
        phone.keys(Phone.SOFT_RIGHT);
        phone.waitForScreen(15);
        // The display is taken while the game still runs, and its running flag is then polled.
        Object display = phone.display().getCurrent();
        phone.keys(Phone.FIRE);
        phone.waitFor("the MIDlet's end", () -> !(Boolean) Phone.get(display, "running"));
    }

    @Test
    public void moreGamesPromptHandsTheDescriptorsUrlToThePhone() throws Exception {
        // The added descriptor lines give a URL for the prompt and a buy setup, and FIRE on the
        // prompt hands that URL to platformRequest, which the phone records.
        phone = new Phone("C2M-URL-en-GB: http://games.example/more", "C2M-BuySetup: menu,exit");
        phone.toMenu();
        phone.keys(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        phone.waitForScreen(19);
        phone.keys(Phone.FIRE);
        phone.waitFor("the request", () -> phone.requestedUrl != null);
        assertEquals("http://games.example/more", phone.requestedUrl);
    }
}
