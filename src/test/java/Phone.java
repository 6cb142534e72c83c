/*
 * Starts the game's jar inside MicroEmulator with no window and its record stores in memory, and
 * gives tests keys, waits and reflective access to the game's private state. The object is itself
 * the EmulatorContext, handing the emulator its display, input, font and resource parts, and
 * platformRequest keeps the URL it is given. Key presses go to the emulator's current display
 * while the game runs on its own threads, so tests press keys and then poll with waitFor until a
 * field reaches the wanted value. Game classes are looked up through the MIDlet's class loader,
 * since the emulator loads them apart from the test's classes.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// The game's jar started on MicroEmulator's device without a window, its records in memory
final class Phone implements EmulatorContext {
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    /**
     * Set by platformRequest; stays null until the game asks the phone to open a URL.
     */
    String requestedUrl;
    /**
     * Kept so restart can start the MIDlet again in the same emulator, with the same record store.
     */
    private Common emulator;

    // with descriptor lines ("Name: value") the suite starts from a descriptor that adds them to the jar's
    Phone(String... descriptor) throws Exception {
        // Records are kept in memory rather than on disk.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        // An absolute path is needed because the descriptor points its jar URL at this file.
        File jar = new File("target/castlevania-oos.jar").getAbsoluteFile();
        if (descriptor.length > 0) {
            // The descriptor is a temporary file removed when the JVM exits; its fixed lines name
            // the MIDlet class and the jar, and the given lines follow them.
            File jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-1: Castlevania OoS, , CastlevaniaOoS\nMIDlet-Name: CASTLEVANIA OOS\n"
                    + "MIDlet-Vendor: Castlevania OoS developers\nMIDlet-Version: 1.0.0\nMIDlet-Jar-URL: " + jar.toURI() + "\n");
            for (String line : descriptor)
                out.write(line + "\n");
            out.close();
            args.add(jad.getPath());
        } else {
            args.add(jar.getPath());
        }
        emulator = new Common(this);
        // Uses MicroEmulator's own default device description, created as a J2SEDevice.
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    public DisplayComponent getDisplayComponent() { return displayComponent; }
    public InputMethod getDeviceInputMethod() { return inputMethod; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fontManager; }
    /**
     * Resources are read through the running MIDlet's class, so they come from the game's jar.
     */
    public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
    /**
     * Returning false tells the MIDlet it need not exit before the request is handled.
     */
    public boolean platformRequest(String url) { requestedUrl = url; return false; }

    /**
     * Negative codes stand for the keys that have no character; digit keys are passed as their
     * characters.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

    // presses and releases the phone's keys one after the other, a frame apart
    void keys(int... codes) throws Exception {
        // Each key gets 70 ms down and 70 ms up, so the game sees the press and the release apart;
        // e.g. keys(RIGHT, FIRE) takes about 280 ms.
        for (int code : codes) {
            display().keyPressed(code);
            Thread.sleep(70);
            display().keyReleased(code);
            Thread.sleep(70);
        }
    }

    /**
     * Holds one key for the given milliseconds, then leaves the same 70 ms gap that keys does.
     */
    void hold(int code, long ms) throws Exception {
        display().keyPressed(code);
        Thread.sleep(ms);
        display().keyReleased(code);
        Thread.sleep(70);
    }

    /**
     * The game's canvas keeps its host in a field, and most game state is reached from there.
     */
    Object host() throws Exception { return get(display().getCurrent(), "host"); }

    // the screen the game shows: a death scene, else the current screen
    Object screen() throws Exception {
        Object cutscene = get(host(), "activeCutscene");
        return cutscene != null ? cutscene : get(host(), "screen");
    }

    /**
     * Only a MenuScreen has a screen id; any other screen, such as a level or a cutscene, gives
     * -1, which no waitForScreen call here asks for.
     */
    int screenId() throws Exception {
        Object screen = screen();
        return screen.getClass().getName().equals("MenuScreen") ? (Integer) get(screen, "screenId") : -1;
    }

    interface Condition { boolean holds() throws Exception; }

    /**
     * Polls every 50 ms for up to 15 seconds and fails with an AssertionError naming what it
     * waited for; any other exception, such as a missing field or a failed cast, ends the wait at
     * once.
     */
    void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                if (condition.holds())
                    return;
            } catch (NullPointerException e) {
                // the game is between screens
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    void waitForScreen(final int id) throws Exception {
        waitFor("screen " + id, () -> screenId() == id);
    }

    /**
     * Always the display of the MIDlet running now, so after a restart it is the new one's.
     */
    DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    // a game class, as the emulator loaded it
    Class<?> type(String name) throws Exception { return Class.forName(name, true, midlet().getClass().getClassLoader()); }

    /**
     * Does nothing when no MIDlet is running; destroyApp(true) ends it unconditionally.
     */
    void close() throws Exception {
        if (MIDletBridge.getMIDletAccess() != null)
            MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    // ends the MIDlet and starts it again; the record store stays
    void restart() throws Exception {
        // The game starts over from its first screen, so callers follow a restart with toMenu.
        close();
        emulator.initMIDlet(true);
    }

    // from the boot logo through language, sound, prologue and title to the main menu
    void toMenu() throws Exception {
        // Each key waits for the screen it is meant for, so no key reaches the game before that
        // screen is up.
        waitForScreen(6);
        keys(FIRE);
        waitForScreen(16);
        keys(FIRE);
        waitForScreen(17);
        keys(SOFT_LEFT);
        waitForScreen(7);
        keys(FIRE);
        waitForScreen(9);
        keys(FIRE);
        waitForScreen(0);
    }

    // the screen the level shows over itself
    void waitForOverlay(final String type) throws Exception {
        // The overlay is matched by its plain class name, as the game's classes have no package.
        waitFor(type + " over the level", new Condition() {
            public boolean holds() throws Exception {
                Object overlay = get(screen(), "overlay");
                return overlay != null && overlay.getClass().getName().equals(type);
            }
        });
    }

    // the level, once it has faded in and the player stands
    Object level() throws Exception {
        waitFor("the level", new Condition() {
            public boolean holds() throws Exception {
                Object s = screen();
                // A level counts as ready only once its class is SideScrollingState, its fade is
                // done and the player is on the ground.
                return s.getClass().getName().equals("SideScrollingState") && (Boolean) call(get(s, "fade"), "isDone")
                        && (Boolean) get(get(s, "player"), "onGround");
            }
        });
        return screen();
    }

    // a new game from the main menu, with no game saved: the name, then the first level
    Object newGame() throws Exception {
        toMenu();
        keys(FIRE);
        waitForScreen(13);
        keys(FIRE);
        return level();
    }

    // calls a method of a game object, or a static one of a game class given by name
    Object call(Object target, String method, Object... args) throws Exception {
        // A String target names a class for a static call; anything else is the receiver. The
        // search runs up through superclasses and takes the first method with that name and number
        // of parameters, whatever their types.
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // invoke unwraps boxed arguments, so an Integer reaches an int parameter; an
                    // exception thrown by the game comes back wrapped in
                    // InvocationTargetException.
                    return m.invoke(target instanceof String ? null : target, args);
                }
        throw new NoSuchMethodException(method);
    }

    // a new instance of a game class
    Object make(String name) throws Exception {
        // Needs a constructor with no arguments, private or not.
        java.lang.reflect.Constructor<?> c = type(name).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /**
     * Sets the first field of that name found from the object's class upward; a primitive field
     * takes the boxed value unwrapped.
     */
    static void set(Object target, String field, Object value) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(field)) {
                    f.setAccessible(true);
                    f.set(target, value);
                    return;
                }
        throw new NoSuchFieldException(field);
    }

    static Object get(Object target, String field) throws Exception {
        // A Class target reads a static field of that class; any other target has an instance
        // field looked up from its class upward.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(field)) {
                    f.setAccessible(true);
                    return f.get(target instanceof Class ? null : target);
                }
        throw new NoSuchFieldException(field);
    }
}
