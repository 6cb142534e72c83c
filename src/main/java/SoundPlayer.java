/*
 * Extends the resource cache with static helpers for screen size, random numbers, typed resource
 * access, MIDI playback and a small set of millisecond timers. All state is static and shared, and
 * the constructor must run first: it stores the canvas, loads the cache through initialize and
 * starts timer 0, which getElapsed reads. playSound records the sound id, loop count and
 * importance flag so that tickSound and playerUpdate can start the same sound again. When
 * configFlag263 is set, playSound only records a request, and repeated tickSound calls stop the
 * old sound on one tick and start the new one on the next.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends ResourceCache implements PlayerListener {
    /**
     * Set only by the constructor; while it is null the width and height getters return 0.
     */
    private static Canvas canvas = null;
    /**
     * True when the current sound was requested with loop count -1 while listener-based looping
     * (configFlag76) is on; playerUpdate replays the sound at end of media only while this holds.
     */
    public static boolean looping = false;
    /**
     * Deferred-start state stepped by tickSound: -1 idle, 0 request recorded, 1 old sound stopped
     * and new one due, 2 started; the tick after 2 returns it to -1.
     */
    public static int playState = -1;
    private static Random random = new Random();
    /**
     * Gate for playback: 0 mutes everything, 1 plays only sounds not flagged important, 2 plays
     * only important ones; any other value lets every sound through.
     */
    private static int playMode = 1;
    private static Player currentPlayer = null;
    protected static int currentSoundId = -1;
    private static boolean currentFlag = false;
    private static int currentLoopCount = -1;
    /**
     * Ten slots each, allocated by the constructor; a pauseTimes entry of 0 means that timer is
     * running, otherwise it holds the instant the timer was paused.
     */
    public static long[] startTimes;
    public static long[] pauseTimes;
    /**
     * Slots in use; the constructor claims slot 0, so addTimer hands out ids 1 to 9.
     */
    public static int timerCount = 0;

    /**
     * An IOException from initialize propagates, and in that case the timer arrays are never
     * allocated.
     */
    public SoundPlayer(Canvas c, String config) throws IOException {
        canvas = c;
        Rect screenRect = new Rect(0, 0, getScreenWidth(), getScreenHeight());
        initialize(config);
        long initTime = System.currentTimeMillis();
        startTimes = new long[10];
        pauseTimes = new long[10];
        startTimes[0] = initTime;
        pauseTimes[0] = 0L;
        timerCount = 1;
    }

    public static int getScreenWidth() {
        if (canvas == null) {
            return 0;
        } else {
            // With configFlag21 set, Display's fixed size replaces the size the canvas reports.
            return GameSettings.configFlag21 ? Display.fixedWidth : canvas.getWidth();
        }
    }

    public static int getScreenHeight() {
        if (canvas == null) {
            return 0;
        } else {
            // With the flag off, the cast requires the canvas to be a Display, whose visible
            // height is used instead of getHeight.
            return GameSettings.configFlag21 ? Display.fixedHeight : ((Display) canvas).getVisibleHeight();
        }
    }

    public static void showMessage(String msg) {
        ((Display) canvas).showMessage(msg);
    }

    public static void showHint(String msg) {
        ((Display) canvas).showHint(msg);
    }

    /**
     * Blocks the caller for 100 ms; an interruption is swallowed.
     */
    public static void pauseAndRedraw() {
        try {
            Thread.sleep(100L);
        } catch (Exception e) { }
        Rect screenRect = new Rect(0, 0, getScreenWidth(), getScreenHeight());
    }

    public static Rect getScreenBounds() {
        return new Rect(0, 0, getScreenWidth(), getScreenHeight());
    }

    /**
     * Returns a value in the inclusive range, swapping reversed bounds first. Masking with
     * Integer.MAX_VALUE clears the sign bit so the remainder is never negative. Example: min 3,
     * max 7 gives range 5, a remainder of 0 to 4, and a result of 3 to 7.
     */
    public static int randomInRange(int min, int max) {
        int temp;
        if (min > max) {
            temp = min;
            min = max;
            max = temp;
        }
        temp = random.nextInt() & Integer.MAX_VALUE;
        int range = Math.abs(max - min + 1);
        int result = temp % range;
        return result + min;
    }

    /**
     * Throws for an id not in the table. On first use it loops until construction succeeds: every
     * failure, including any Error, since Throwable is caught, is logged and followed by three
     * freeMemory calls before the retry. There is no limit on the retries. Once the resource is
     * set, the next pass breaks out of the loop.
     */
    public static TiledImage getImage(int resId) {
        Storage entry = findEntry(resId);
        if (entry == null) {
            throw new RuntimeException("getimage could not find file " + resId + "\n");
        }
        // Stamps the next value of a rising counter, so an entry used more recently carries a
        // larger number.
        entry.lastAccess = accessCounter++;
        if (entry.resource != null) {
            return (TiledImage) entry.resource;
        }
        // Keep retrying, freeing memory after each failed attempt
        while (true) {
            if (entry.resource == null) {
                try {
                    entry.resource = new TiledImage(resId);
                    continue;
                } catch (Throwable t) {
                    Logger.log("getImage " + resId + " error " + t + "\n");
                    freeMemory();
                    freeMemory();
                    freeMemory();
                    continue;
                }
            }
            break;
        }
        return (TiledImage) entry.resource;
    }

    /**
     * entry.type acts as a one-time cast tag (0 untyped, 1 bytes, 4 font, 6 text). The first call
     * on an untyped entry tags it and builds the Font. An entry already tagged as something else
     * yields null, as does an unknown id.
     */
    public static Font getFont(int resId) {
        Storage entry = findEntry(resId);
        if (entry == null) {
            return null;
        }
        entry.lastAccess = accessCounter++;
        if (entry.type == 0) {
            entry.type = 4;
            entry.resource = new Font(resId);
            return (Font) entry.resource;
        } else if (entry.type == 4) {
            return (Font) entry.resource;
        } else {
            System.out.println("getFont could not cast file " + resId + " to font, already cast as " + entry.type);
            return null;
        }
    }

    /**
     * Tags an untyped entry as bytes, but returns the bytes whatever the tag. The data is loaded
     * once from the classpath path "/" + id and kept on the entry.
     */
    public static byte[] getResourceBytes(int resId) {
        Storage entry = findEntry(resId);
        if (entry == null) {
            return null;
        }
        entry.lastAccess = accessCounter++;
        if (entry.type == 0) {
            entry.type = 1;
        }
        if (entry.bytes == null) {
            entry.bytes = loadBytes("/" + resId);
        }
        return entry.bytes;
    }

    /**
     * Builds the line array once and serves the cached copy afterwards. For the ids listed below,
     * the lines come from a word in the string table instead of the file. The file is still read,
     * and decoded with the platform default charset, in every case.
     */
    public static String[] getTextLines(int resId) {
        Storage entry = findEntry(resId);
        if (entry == null) {
            return null;
        }
        entry.lastAccess = accessCounter++;
        if (entry.type == 0) {
            entry.type = 6;
        }
        if (entry.strings == null) {
            if (entry.bytes == null) {
                entry.bytes = loadBytes("/" + resId);
            }
            String content = new String(entry.bytes);
            // Some text resources are replaced by entries from the string table
            if (resId == 233) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(105));
            } else if (resId == 226) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(106));
            } else if (resId == 227) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(107));
            } else if (resId == 228) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(108));
            } else if (resId == 229) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(109));
            } else if (resId == 230) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(110));
            } else if (resId == 231) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(111));
            } else if (resId == 232) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(112));
            } else if (resId == 234) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(113));
            } else if (resId == 235) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(114));
            } else if (resId == 236) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(115));
            } else if (resId == 241) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(5));
            } else if (resId == 219) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(62));
            } else if (resId == 240) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(19));
            } else if (resId == 239) {
                Strings.getInstance();
                entry.strings = splitLines(Strings.getWord(18));
            } else {
                entry.strings = splitLines(content);
            }
            // Raw bytes are dropped once lines exist, so a later getResourceBytes for this id
            // reloads them from the stream.
            entry.bytes = null;
        }
        return entry.strings;
    }

    /**
     * Makes two passes: the first counts lines, the second slices and trims them. Text with no
     * '\n' has every '\r' turned into '\n', so CR-only text still splits; with CRLF, trim removes
     * the trailing '\r'.
     */
    private static String[] splitLines(String content) {
        int count = 0;
        if (content.indexOf('\n') == -1) {
            content = content.replace('\r', '\n');
        }
        int pos = 0;
        do {
            // indexOf returns -1 after the last newline, which makes pos 0 and ends the loop, so
            // count is newlines + 1. Example: "a\nb\n" finds 1, then 3, then -1, giving count 3
            // and the lines "a", "b", "".
            pos = content.indexOf('\n', pos) + 1;
            count++;
        } while (pos != 0);

        String[] lines = new String[count];
        pos = 0;
        int i = 0;
        while (i < count) {
            int newlinePos = content.indexOf('\n', pos);
            if (newlinePos == -1) {
                lines[i] = content.substring(pos).trim();
            } else {
                lines[i] = content.substring(pos, newlinePos).trim();
            }
            // Only the last line lacks a newline, so the -1 here resets pos to 0 only when the
            // loop is about to end.
            pos = newlinePos + 1;
            i++;
        }
        return lines;
    }

    public static void setPlayMode(int mode) {
        playMode = mode;
        // Muting stops the current player at once but keeps currentSoundId.
        if (playMode == 0) {
            stopSound(false);
        }
    }

    public static int getPlayMode() {
        return playMode;
    }

    /**
     * Acts only on end of media while looping. It reads the current volume and reapplies it, or
     * applies the fixed level when configFlag74 is set, then replays the tracked sound through
     * playSound, which stops and reloads the player. Exceptions are printed and swallowed.
     */
    public final void playerUpdate(Player player, String event, Object object) {
        if (event == "endOfMedia" && looping) {
            try {
                int volume = 100;
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    volume = vc.getLevel();
                }
                if (vc != null && volume != -1) {
                    if (GameSettings.configFlag74) {
                        vc.setLevel(GameSettings.configInt74Index1);
                    } else {
                        vc.setLevel(volume);
                    }
                }
                playSound(currentSoundId, currentLoopCount, currentFlag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unless configFlag80 is set, the Player is cached in entry.resource and reused, so the cast
     * needs that field to hold a Player or null. With the flag set, a new Player is created from
     * "/" + id as MIDI on every call and is not stored. A creation failure is printed and returns
     * null, which is also what gets cached. The entry is always marked not released.
     */
    private static Player loadPlayer(int resId) {
        Player player = null;
        Storage entry = findEntry(resId);
        if (entry == null) {
            System.out.println("playsound could not find resource with id " + resId);
            return null;
        }
        if (!GameSettings.configFlag80) {
            player = (Player) entry.resource;
        }
        if (player == null) {
            try {
                InputStream stream = entry.getClass().getResourceAsStream("/" + resId);
                player = Manager.createPlayer(stream, "audio/midi");
            } catch (Exception e) {
                System.out.println("loadSound " + resId + " error " + e);
            }
        }
        if (!GameSettings.configFlag80) {
            entry.resource = player;
        }
        entry.released = false;
        return player;
    }

    /**
     * Returns silently when playMode filters the sound. A loop count of -1 means endless
     * repetition, either through setLoopCount or, with configFlag76, through the listener and the
     * looping flag. With configFlag74 the fixed volume level is set both before and after start.
     */
    public static void playSound(int resId, int loopCount, boolean isImportant) {
        if (playMode == 0) {
            return;
        }
        if (playMode == 2 && !isImportant) {
            return;
        }
        if (playMode == 1 && isImportant) {
            return;
        }
        try {
            // With deferred start, the request is only recorded and later started by tickSound
            if (GameSettings.configFlag263 && playState == -1) {
                playState = 0;
                currentSoundId = resId;
                currentFlag = isImportant;
                currentLoopCount = loopCount;
                return;
            }
            // Stops the previous player before loading, because a cached Player for the same id is
            // the same object; false leaves currentSoundId for the next line to overwrite.
            stopSound(false);
            currentSoundId = resId;
            currentFlag = isImportant;
            currentLoopCount = loopCount;
            Player player = loadPlayer(resId);
            if (player == null) {
                System.out.println("playsound could not get Player for " + resId);
                return;
            }
            // MMAPI controls such as VolumeControl become available only once the player is
            // realized.
            player.realize();
            if (GameSettings.configFlag76) {
                player.addPlayerListener(Display.playerListener);
                looping = loopCount == -1;
            } else {
                player.setLoopCount(loopCount);
            }
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (GameSettings.configFlag74 && vc != null) {
                vc.setLevel(GameSettings.configInt74Index1);
            }
            if (playMode != 0 && (playMode != 2 || isImportant) && (playMode != 1 || !isImportant)) {
                player.start();
            }
            currentPlayer = player;
            if (GameSettings.configFlag74 && vc != null) {
                vc.setLevel(GameSettings.configInt74Index1);
            }
        } catch (Exception e) {
            System.out.println("playSound " + resId + " error " + e);
        }
    }

    /**
     * Meant to be called repeatedly. The gates use the recorded request's flag, and a gated tick
     * cancels any pending request. A deferred sound starts on the second tick after playSound, and
     * the third tick returns the state to idle.
     */
    public static void tickSound() {
        if (playMode == 0) {
            playState = -1;
            return;
        }
        if (playMode == 2 && !currentFlag) {
            playState = -1;
            return;
        }
        if (playMode == 1 && currentFlag) {
            playState = -1;
            return;
        }
        try {
            if (playState == -1) {
                return;
            }
            if (playState == 0) {
                stopSound(false);
                playState = 1;
                return;
            }
            if (playState == 1) {
                // The state advances before loading, so a missing player or an exception leaves it
                // at 2, and the next tick goes idle instead of retrying.
                playState++;
                Player player = loadPlayer(currentSoundId);
                if (player == null) {
                    System.out.println("playsound could not get Player for " + currentSoundId);
                    return;
                }
                player.realize();
                if (GameSettings.configFlag76) {
                    player.addPlayerListener(Display.playerListener);
                    looping = currentLoopCount == -1;
                } else {
                    player.setLoopCount(currentLoopCount);
                }
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (GameSettings.configFlag74 && vc != null) {
                    vc.setLevel(GameSettings.configInt74Index1);
                }
                player.start();
                if (GameSettings.configFlag74 && vc != null) {
                    vc.setLevel(GameSettings.configInt74Index1);
                }
                currentPlayer = player;
                return;
            }
            playState = -1;
        } catch (Exception e) {
            System.out.println("playSound " + currentSoundId + " error " + e);
        }
    }

    /**
     * Does nothing when no player exists. Flags select extra teardown: a second stop, listener
     * removal, deallocate, and close only when players are not cached (configFlag80) and
     * configFlag12 is off. Errors are ignored and currentPlayer is cleared regardless.
     * clearTracking also forgets the sound id, first passing it to hasResource unless configFlag85
     * is set.
     */
    public static void stopSound(boolean clearTracking) {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                if (GameSettings.configFlag80) {
                    currentPlayer.stop();
                }
                if (GameSettings.configFlag76) {
                    currentPlayer.removePlayerListener(Display.playerListener);
                }
                if (GameSettings.configFlag79) {
                    currentPlayer.deallocate();
                }
                if (GameSettings.configFlag80 && !GameSettings.configFlag12) {
                    currentPlayer.close();
                }
            } catch (Exception e) { }
            currentPlayer = null;
            if (clearTracking) {
                if (!GameSettings.configFlag85) {
                    hasResource(currentSoundId);
                }
                currentSoundId = -1;
            }
        }
    }

    public static int getSoundId() {
        return currentSoundId;
    }

    public static boolean getCurrentFlag() {
        return currentFlag;
    }

    public static int getLoopCount() {
        return currentLoopCount;
    }

    /**
     * Milliseconds since the constructor ran, read from timer 0.
     */
    public static long getElapsed() {
        return getTimerElapsed(0);
    }

    /**
     * Returns -1 once all ten slots are used, otherwise the new id; the start value is taken from
     * getElapsed.
     */
    public static int addTimer() {
        if (timerCount == startTimes.length) {
            return -1;
        }
        long startTime = getElapsed();
        int id = timerCount;
        startTimes[timerCount] = startTime;
        pauseTimes[timerCount] = 0L;
        timerCount++;
        return id;
    }

    /**
     * Ignores out-of-range ids; restarts and unpauses the timer.
     */
    public static void resetTimer(int id) {
        if (id >= 0 && id < timerCount) {
            startTimes[id] = getElapsed();
            pauseTimes[id] = 0L;
        }
    }

    /**
     * Returns -1 for an invalid id. For a paused timer the expression reduces to pause - start, a
     * frozen value: start 1000, paused at 4000, reads 3000 at any later time.
     */
    public static long getTimerElapsed(int id) {
        long elapsed = -1L;
        if (id >= 0 && id < timerCount) {
            if (pauseTimes[id] != 0L) {
                elapsed = System.currentTimeMillis() - (startTimes[id] + System.currentTimeMillis() - pauseTimes[id]);
            } else {
                elapsed = System.currentTimeMillis() - startTimes[id];
            }
        }
        return elapsed;
    }

    public static void pauseTimer(int id) {
        if (id < 0 || id >= timerCount) {
            return;
        }
        // Calling this again while paused moves the pause instant forward, so the time between the
        // two calls counts as elapsed.
        pauseTimes[id] = System.currentTimeMillis();
    }

    /**
     * Shifts the start forward by the paused span so the elapsed time carries on from its frozen
     * value. Example: start 1000, paused at 4000 and resumed at 6000 gives start 3000, which reads
     * 3000 at 6000.
     */
    public static void resumeTimer(int id) {
        if (id < 0 || id >= timerCount || pauseTimes[id] == 0L) {
            return;
        }
        long startTime = startTimes[id];
        long pauseDuration = System.currentTimeMillis() - pauseTimes[id];
        startTimes[id] = startTime + pauseDuration;
        pauseTimes[id] = 0L;
    }

    /**
     * One timestamp serves all timers; timers already paused keep their earlier pause instant.
     */
    public static void pauseAllTimers() {
        long currentTime = System.currentTimeMillis();
        for (int i = 0; i < timerCount; i++) {
            if (pauseTimes[i] == 0L)
                pauseTimes[i] = currentTime;
        }
    }

    /**
     * Only paused timers are shifted, all by spans measured against the same instant.
     */
    public static void resumeAllTimers() {
        long currentTime = System.currentTimeMillis();
        for (int i = 0; i < timerCount; i++) {
            if (pauseTimes[i] == 0L)
                continue;
            long startTime = startTimes[i];
            long elapsed = currentTime - pauseTimes[i];
            startTimes[i] = startTime + elapsed;
            pauseTimes[i] = 0L;
        }
    }

    /**
     * Only the newest slot can be removed, and it is zeroed for reuse by addTimer; with timerCount
     * at 1 this removes timer 0 itself.
     */
    public static void removeLastTimer() {
        timerCount--;
        startTimes[timerCount] = 0L;
        pauseTimes[timerCount] = 0L;
    }

    /**
     * Reverses byte order: 0x11223344 becomes 0x44332211. The mask after the last shift drops the
     * sign bits that the arithmetic shift copies in.
     */
    public static int swapEndian(int value) {
        return
                (value & 0xFF) << 24 |
                (value & 0xFF00) << 8 |
                (value & 0xFF0000) >> 8 |
                (value >> 24 & 0xFF);
    }

    public static void releaseMemory() {
        int iterations = 0;
        // purgeUnused runs before the counter test, so it is called at most 11 times and stops
        // early once it returns 0 or less.
        while ((purgeUnused() > 0) && (iterations++ < 10)) { }
        System.gc();
        try {
            Thread.sleep(100L);
            Thread.yield();
        } catch (Exception e) { }
    }

    /**
     * Returns whatever closePlayer gives for the id; stopSound calls it for the tracked sound when
     * clearing tracking.
     */
    public static boolean hasResource(int resId) {
        return closePlayer(resId);
    }
}
