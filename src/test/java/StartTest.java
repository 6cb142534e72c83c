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
        phone.waitForScreen(6);
        phone.keys(Phone.FIRE);
        phone.waitForScreen(16);
        phone.keys(Phone.FIRE);
        phone.waitForScreen(17);
        phone.keys(Phone.SOFT_LEFT);
        phone.waitForScreen(7);
        phone.keys(Phone.FIRE);
        phone.waitForScreen(9);
        phone.keys(Phone.FIRE);
        phone.waitForScreen(0);
        assertEquals("NEW GAME", phone.call("Strings", "getWord", 7));
    }
}
