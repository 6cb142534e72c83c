/*
 * Plays the first level through the Phone harness. The constructor starts a fresh game, and JUnit
 * makes a new instance for each test. Tests move the player with keys or setPosition and read
 * positions and fields until the expected state arrives. They cover landing, walls, stairs,
 * backstep and slide, candle drops, items and spells, enemy rewards with a level up, doors and
 * their save, the drop table, the pause menu pages, protection after a hit, and timer pausing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class LevelTest extends PhoneTest {
    private Object level;
    private Object player;

    public LevelTest() throws Exception {
        level = phone.newGame();
        player = Phone.get(level, "player");
    }

    private int x() throws Exception {
        return (Integer) Phone.get(Phone.get(player, "bounds"), "x");
    }

    private int y() throws Exception {
        return (Integer) Phone.get(Phone.get(player, "bounds"), "y");
    }

    private void waitForPlace(final int x, final int y) throws Exception {
        phone.waitFor("the player at " + x + "," + y, () -> x() == x && y() == y);
    }

    private void standAt(int x, boolean facingRight) throws Exception {
        // y 128 is where the player stands on the floor, as the first test checks.
        phone.call(player, "setPosition", x, 128);
        Phone.set(player, "facingRight", facingRight);
        // The sleep gives the game time to use the new position and facing before any key is
        // pressed.
        Thread.sleep(150);
    }

    @Test
    public void playerLandsOnTheFloorWalksAndAWallStopsHim() throws Exception {
        // The new game's player is expected to rest at y 128, written here as 192 - 64.
        assertEquals(192 - 64, y());
        ((Vector<?>) Phone.get(Phone.get(level, "level"), "movers")).removeAllElements();
        standAt(800, true);
        phone.hold(Phone.RIGHT, 1200);
        // Walking right stops at 54 * 16 - 24, which is 840.
        assertEquals(54 * 16 - 24, x());
        phone.hold(Phone.LEFT, 300);
        // Moving left again shows that the player was stopped by the wall and not stuck.
        assertTrue(x() < 54 * 16 - 24);
    }

    @Test
    public void stairsAreClimbedAStepForEachUpAndWalkedDownWhileDownIsHeld() throws Exception {
        // From x 460, each UP press climbs one stair step, 16 right and 16 up, to 480,112 and then
        // 496,96.
        standAt(460, true);
        phone.keys(Phone.UP);
        waitForPlace(480, 112);
        phone.keys(Phone.UP);
        waitForPlace(496, 96);
        phone.call(player, "setPosition", 536, 64);
        Phone.set(player, "facingRight", false);
        Thread.sleep(200);
        // keyPressed without a release holds DOWN, so the player walks down from 536,64 to
        // 448,128.
        phone.display().keyPressed(Phone.DOWN);
        waitForPlace(448, 128);
        phone.display().keyReleased(Phone.DOWN);
    }

    @Test
    public void backstepAndSlideOnlyOnceLearned() throws Exception {
        ((Vector<?>) Phone.get(Phone.get(level, "level"), "movers")).removeAllElements();
        standAt(1000, true);
        // Before the abilities are learned, '1' and '7' leave the player at 1000.
        phone.keys('1', '7');
        Thread.sleep(300);
        assertEquals(1000, x());
        Phone.set(player, "canSpecial", true);
        Phone.set(player, "canSlide", true);
        phone.keys('1');
        // The backstep moves the player, who faces right, back to 56 * 16, which is 896.
        waitForPlace(56 * 16, 128);
        phone.waitFor("the backstep's end", () -> (Integer) Phone.get(player, "recoilFrames") == 0);
        phone.keys('7');
        // During the slide the body is 32 high, and the slide carries the player past 960.
        phone.waitFor("the slide", () -> (Integer) Phone.get(Phone.get(player, "bounds"), "height") == 32);
        phone.waitFor("the slide's end", () -> x() > 56 * 16 + 64);
    }

    @Test
    public void candleDropsAPickupThatTakesEffect() throws Exception {
        Vector<?> candles = (Vector<?>) Phone.get(Phone.get(level, "level"), "items");
        int count = candles.size();
        // From x 70 facing right, the whip reaches a candle.
        standAt(70, true);
        phone.keys(Phone.FIRE);
        phone.waitFor("the pickup", () -> ((int[]) Phone.get(player, "itemCounts"))[3] == 1);
        assertEquals(count - 1, candles.size());
        // The test expects gold to be the starting 1 plus 10.
        assertEquals(1 + 10, Phone.get(stats(), "gold"));
    }

    @Test
    public void selectedItemIsUsedWithKeyNineAndSpellsThrowTheirSubWeapon() throws Exception {
        int[] counts = (int[]) Phone.get(player, "itemCounts");
        counts[3] = 1;
        Phone.set(player, "selectedItem", 3);
        Phone.set(stats(), "hp", 50);
        phone.keys('9');
        phone.waitFor("the item used", () -> counts[3] == 0);
        // Item 3 is expected to heal 90 / 20, which is 4, taking hp from 50 to 54.
        assertEquals(50 + 90 / 20, Phone.get(stats(), "hp"));
        counts[12] = 1;
        Phone.set(player, "selectedItem", 12);
        Vector<?> shots = (Vector<?>) Phone.get(Phone.get(level, "level"), "triggers");
        phone.keys('9');
        phone.waitFor("the spell cast", () -> counts[12] == 0);
        // Item 12 is expected to add one shot to the triggers list.
        assertEquals(1, shots.size());
    }

    @Test
    public void enemyDeathPaysGoldAndExperienceWithALevelUp() throws Exception {
        Object enemy = ((Vector<?>) Phone.get(Phone.get(level, "level"), "movers")).elementAt(0);
        // it stands still in reach of the whip
        Phone.set(enemy, "health", 1);
        // With speed 0 and x 600, the enemy stays within reach of the whip from 520.
        Phone.set(enemy, "speed", (byte) 0);
        Phone.set(Phone.get(enemy, "bounds"), "x", 600);
        standAt(520, true);
        final int[] gold = new int[1];
        phone.keys(Phone.FIRE);
        phone.waitFor("the enemy's death", new Phone.Condition() {
            public boolean holds() throws Exception {
                // Gold is recorded at the moment experience reaches 150, before the level up that
                // follows.
                gold[0] = (Integer) Phone.get(stats(), "gold");
                return (Integer) Phone.get(stats(), "experience") == 150;
            }
        });
        assertEquals(8, gold[0]);
        phone.waitFor("level 2", () -> (Integer) Phone.get(stats(), "level") == 2);
    }

    @Test
    public void doorFadesSavesAndBringsThePlayerToTheNextLevelsEntry() throws Exception {
        // At x 1204, pressing UP enters the door.
        standAt(1204, true);
        phone.keys(Phone.UP);
        phone.waitFor("level 2", () -> (Integer) Phone.get(phone.level(), "levelIndex") == 1);
        player = Phone.get(phone.level(), "player");
        // The next level's entry is expected at 32,96.
        assertEquals(32, x());
        assertEquals(96, y());
        Object record = phone.make("SaveData");
        // Record 0 is read back to check the save that was made at the door.
        phone.call(record, "load", phone.call("Storage", "read", 0));
        assertEquals(2, Phone.get(record, "currentLevel"));
        assertEquals(0, Phone.get(record, "checkpoint"));
    }

    @Test
    public void dropTableChoosesFromItsRowAndAHeartOnceAUniqueIsTaken() throws Exception {
        // Row 3 first gives kind 27. Once pickup 27 is marked taken, it gives 38 instead.
        assertEquals(27, phone.call(level, "chooseSpawnType", 3));
        ((boolean[]) Phone.get(Phone.get(phone.host(), "saveData"), "defeated"))[27] = true;
        assertEquals(38, phone.call(level, "chooseSpawnType", 3));
        // Over 20 rolls, row 25 only ever gives 37 or 38.
        for (int i = 0; i < 20; i++) {
            int kind = (Integer) phone.call(level, "chooseSpawnType", 25);
            assertTrue("kind " + kind, kind == 37 || kind == 38);
        }
    }

    @Test
    public void pauseMenuOpensEachPageAndResumes() throws Exception {
        phone.keys(Phone.SOFT_RIGHT);
        phone.waitForOverlay("PauseMenu");
        // From Resume at the top, DOWN once opens STATUS, twice opens the inventory on tab 0, and
        // three times on tab 1. UP three times opens menu screen 1 and UP twice opens screen 3.
        phone.keys(Phone.DOWN, Phone.FIRE);
        phone.waitForOverlay("StatsMenu");
        phone.keys(Phone.SOFT_RIGHT);
        phone.waitForOverlay("PauseMenu");
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForOverlay("InventoryScreen");
        assertEquals(0, Phone.get(Phone.get(level, "overlay"), "tabIndex"));
        phone.keys(Phone.SOFT_RIGHT);
        phone.waitForOverlay("PauseMenu");
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForOverlay("InventoryScreen");
        assertEquals(1, Phone.get(Phone.get(level, "overlay"), "tabIndex"));
        phone.keys(Phone.SOFT_RIGHT);
        phone.waitForOverlay("PauseMenu");
        phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        phone.waitForOverlay("MenuScreen");
        assertEquals(1, Phone.get(Phone.get(level, "overlay"), "screenId"));
        phone.keys(Phone.SOFT_RIGHT);
        phone.waitForOverlay("PauseMenu");
        phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        phone.waitForOverlay("MenuScreen");
        assertEquals(3, Phone.get(Phone.get(level, "overlay"), "screenId"));
        phone.keys(Phone.SOFT_RIGHT);
        phone.waitForOverlay("PauseMenu");
        phone.keys(Phone.FIRE);
        phone.waitFor("the level resumed", () -> Phone.get(level, "overlay") == null);
    }

    @Test
    public void itemsListOpensOnAnItemAfterAWhipWasChosen() throws Exception {
        ((int[]) Phone.get(player, "itemCounts"))[3] = 1;
        phone.keys(Phone.SOFT_RIGHT);
        phone.waitForOverlay("PauseMenu");
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForOverlay("InventoryScreen");
        Object inventory = Phone.get(level, "overlay");
        // After FIRE, FIRE, UP, FIRE, the test expects the cursor to sit on item 3's entry.
        phone.keys(Phone.FIRE, Phone.FIRE, Phone.UP, Phone.FIRE);
        int[] entries = (int[]) Phone.get(inventory, "entries");
        assertEquals(3, entries[(Integer) Phone.get(inventory, "cursor")]);
    }

    @Test
    public void aHitLeavesThePlayerUntouchableForASecond() throws Exception {
        phone.call(player, "takeDamage", 10);
        phone.waitFor("the hit's protection", () -> (Long) Phone.get(player, "freezeTimer") > 0);
        long start = System.currentTimeMillis();
        phone.waitFor("its end", () -> (Long) Phone.get(player, "freezeTimer") <= 0);
        // The protection is expected to last at least 900 ms.
        assertTrue(System.currentTimeMillis() - start >= 900);
    }

    @Test
    public void timersPausedAlreadyOrRunningKeepTheirTimeWhenAllArePausedAndResumed() throws Exception {
        int id = (Integer) phone.call("SoundPlayer", "addTimer");
        // The timer is paused before the pause of all timers begins.
        phone.call("SoundPlayer", "pauseTimer", id);
        long paused = (Long) phone.call("SoundPlayer", "getTimerElapsed", id);
        Thread.sleep(300);
        phone.call("SoundPlayer", "pauseAllTimers");
        phone.call("SoundPlayer", "resumeAllTimers");
        long resumed = (Long) phone.call("SoundPlayer", "getTimerElapsed", id);
        // Although 300 ms passed, resuming all timers must not start the timer that was already
        // paused.
        assertTrue(resumed - paused < 100);
        phone.call("SoundPlayer", "resumeAllTimers");
        // A second resumeAllTimers must not move the timer's time backward.
        assertTrue((Long) phone.call("SoundPlayer", "getTimerElapsed", id) >= resumed);
    }
}
