/*
 * Drives the game through the Phone test harness to check bosses, their scenes and death. Tests
 * start a new game at a chosen level and entry by editing the save record before confirming. They
 * press or hold keys and read game objects by reflection until a state appears. Checks cover
 * animation chaining, a boss fight with the scenes after it, the final boss's charge and hard-mode
 * contact, the ending's unlock, and game over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest extends PhoneTest {
    public BossTest() throws Exception {
    }

    // a new game that starts at the given level's entry door
    private Object startAt(int level, int entry) throws Exception {
        phone.toMenu();
        phone.keys(Phone.FIRE);
        phone.waitForScreen(13);
        // The save is edited while screen 13 is showing, so the next FIRE starts at that level and
        // entry.
        Phone.set(save(), "currentLevel", level);
        Phone.set(save(), "checkpoint", entry);
        phone.keys(Phone.FIRE);
        return phone.level();
    }

    private void waitForOverlay(final Object level, final boolean shown) throws Exception {
        // Waits until an overlay is present, or gone, as asked.
        phone.waitFor(shown ? "a scene" : "the scene's end", () -> (Phone.get(level, "overlay") != null) == shown);
    }

    // the last level, walked on to its boss and the scene before the fight skipped
    private Object meetFinalBoss() throws Exception {
        Object level = startAt(25, 0);
        phone.hold(Phone.RIGHT, 2000);
        waitForOverlay(level, true);
        // SOFT_RIGHT skips the scene before the fight.
        phone.keys(Phone.SOFT_RIGHT);
        waitForOverlay(level, false);
        return level;
    }

    @Test
    public void animationsFollowOneAnotherAsTheDataSays() throws Exception {
        startAt(1, -1);
        Object animations = phone.make("AnimationSet");
        phone.call(animations, "load", 31);
        // Sprite is not public, so its constructor is opened by reflection.
        java.lang.reflect.Constructor<?> make = phone.type("Sprite").getDeclaredConstructor(phone.type("AnimationSet"));
        make.setAccessible(true);
        Object sprite = make.newInstance(animations);
        long now = (Long) phone.call("SoundPlayer", "getTimerElapsed", 1);
        // 6 lasts 1500 ms and leads to 7, which lasts 3000 ms and leads to 0
        phone.call(sprite, "setAnimation", 6, now - 1600);
        phone.call(sprite, "update");
        assertEquals(7, phone.call(sprite, "getAnimation"));
        // 4600 is 1500 + 3000 + 100, which passes through 7 and reaches 0.
        phone.call(sprite, "setAnimation", 6, now - 4600);
        phone.call(sprite, "update");
        assertEquals(0, phone.call(sprite, "getAnimation"));
        // Even 100 s does not move 13, so it must name itself as its next animation.
        phone.call(sprite, "setAnimation", 13, now - 100000);
        phone.call(sprite, "update");
        assertEquals(13, phone.call(sprite, "getAnimation"));
        // The height comes from animation 0's image.
        assertEquals(96, Phone.get(Phone.get(sprite, "bounds"), "height"));
    }

    @Test
    public void krauseMeetsThePlayerFightsAndDiesThenTheScenesSendHimOn() throws Exception {
        Object level = startAt(2, 0);
        phone.hold(Phone.RIGHT, 1500);
        waitForOverlay(level, true);
        assertEquals("Cutscene", Phone.get(level, "overlay").getClass().getName());
        phone.keys(Phone.SOFT_RIGHT);
        waitForOverlay(level, false);
        Object boss = Phone.get(level, "boss");
        assertTrue((Boolean) phone.call(boss, "isActive"));
        // With health at 1, one whip hit from 40 pixels to the left kills the boss.
        Phone.set(boss, "health", 1);
        Object player = Phone.get(level, "player");
        Object body = Phone.get(Phone.get(boss, "mainSprite"), "bounds");
        phone.call(player, "setPosition", (Integer) Phone.get(body, "x") - 40, 96);
        Phone.set(player, "facingRight", true);
        phone.keys(Phone.FIRE);
        phone.waitFor("the boss's defeat", () -> ((boolean[]) Phone.get(save(), "bossKilled"))[3]);
        // The kill is expected to bring the score to 12000.
        assertEquals(12000L, Phone.get(Phone.get(save(), "stats"), "score"));
        waitForOverlay(level, true);
        // The scene after the kill is expected to mark scene 10 as seen and set weapon type 2.
        assertTrue(((boolean[]) Phone.get(save(), "cutsceneSeen"))[10]);
        assertEquals(2, Phone.get(Phone.get(player, "characterData"), "weaponType"));
        phone.keys(Phone.SOFT_RIGHT);
        phone.waitFor("scene 5", () -> ((boolean[]) Phone.get(save(), "cutsceneSeen"))[5]);
        phone.keys(Phone.SOFT_RIGHT);
        // levelIndex counts from 0, so 2 is level 3, entered at checkpoint 1.
        phone.waitFor("level 3", () -> (Integer) Phone.get(phone.level(), "levelIndex") == 2);
        assertEquals(1, Phone.get(save(), "checkpoint"));
    }

    @Test
    public void finalBossChoosesItsChargeAndContactKeepsHardModesHealth() throws Exception {
        Object level = meetFinalBoss();
        Object boss = Phone.get(level, "boss");
        boolean charged = false;
        // Each try puts the boss back in state 2 with a timer one second old. Because update
        // chooses the next attack at random, up to 40 tries are allowed to reach state 6.
        for (int roll = 0; roll < 40 && !charged; roll++) {
            Phone.set(boss, "stateTime", (Long) phone.call("SoundPlayer", "getTimerElapsed", 1) - 1000);
            Phone.set(boss, "state", 2);
            phone.call(boss, "update");
            charged = (Integer) Phone.get(boss, "state") == 6;
        }
        assertTrue(charged);
        Phone.set(save(), "saveMode", 1);
        Object body = Phone.get(Phone.get(boss, "mainSprite"), "bounds");
        Object player = Phone.get(Phone.get(level, "player"), "bounds");
        // The body is placed on the player so that they touch.
        Phone.set(body, "x", Phone.get(player, "x"));
        Phone.set(body, "y", Phone.get(player, "y"));
        Phone.set(boss, "health", 1500);
        Phone.set(boss, "state", 6);
        phone.call(boss, "update");
        // In hard mode the test expects contact to raise health from 1500 to 1525.
        assertEquals(1525, Phone.get(boss, "health"));
    }

    @Test
    public void finalBossEndsTheGameAndUnlocksHardMode() throws Exception {
        Object level = meetFinalBoss();
        // A hit of 9999 ends the fight at once.
        phone.call(Phone.get(level, "boss"), "applyHit", 9999, true);
        waitForOverlay(level, true);
        // Preferences progress 2 is the unlock the test checks for.
        assertEquals(2, Phone.get(Phone.get(phone.host(), "prefs"), "progress"));
        phone.keys(Phone.SOFT_RIGHT);
        // The ending moves through screens 8, 11 and 9 to the title, screen 0, with a FIRE press
        // at each.
        phone.waitForScreen(8);
        phone.keys(Phone.FIRE);
        phone.waitForScreen(11);
        phone.keys(Phone.FIRE);
        phone.waitForScreen(9);
        phone.keys(Phone.FIRE);
        phone.waitForScreen(0);
        phone.keys(Phone.RIGHT, Phone.RIGHT);
        // Two RIGHT presses reach entry 2, so that entry must now be open.
        assertEquals(2, Phone.get(phone.screen(), "selectedIndex"));
    }

    @Test
    public void deathPlaysItsSceneThenGameOverContinuesOrGoesToTheTitle() throws Exception {
        Object level = startAt(1, -1);
        // 999999 damage is enough to kill.
        phone.call(Phone.get(level, "player"), "takeDamage", 999999);
        phone.waitFor("the death scene", () -> Phone.get(phone.host(), "activeCutscene") != null);
        phone.waitForScreen(4);
        phone.keys(Phone.FIRE);
        level = phone.level();
        // Continuing brings the player back to level index 0 with hp restored to 90.
        assertEquals(90, Phone.get(Phone.get(save(), "stats"), "hp"));
        assertEquals(0, Phone.get(level, "levelIndex"));
        phone.call(Phone.get(level, "player"), "takeDamage", 999999);
        phone.waitForScreen(4);
        // LEFT moves to the other choice, and FIRE on it goes to screen 9.
        phone.keys(Phone.LEFT, Phone.FIRE);
        phone.waitForScreen(9);
    }
}
