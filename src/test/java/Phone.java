/*
 * Every test drives the game through these static helpers. start launches the MIDlet and installs
 * a proxy that records platform requests, and hold and release feed the device's input method.
 * Navigation helpers such as toMainMenu, newGame, selectLevel and continueAt chain presses with
 * waitFor to reach a known screen. All reads and writes go by reflection to static fields of the
 * canvas class that start loads, so start must run before any of them. Every wait polls through
 * until and fails with an AssertionError naming what it waited for.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the built game from its JAD in MicroEmulator, headless, with the project's device file
 * and a file record store under target/home, presses the device's buttons and reads the game's
 * static state from the MIDlet's own class loader.
 */
final class Phone {
    /**
     * URLs passed to platformRequest, in call order. Only tests clear it, so a test must clear it
     * before the call it checks.
     */
    static final List<String> requests = new ArrayList<String>();
    /**
     * GameCanvas as loaded by the running MIDlet's class loader. value, num, set and type all
     * resolve through it.
     */
    static Class<?> canvas;

    private Phone() {}

    static void start(boolean clearSave) throws Exception {
        if (clearSave) {
            // Removes the record store kept under the emulator's config path, so the game starts
            // with no save. start(false) keeps it.
            delete(new File(Config.getConfigPath(), "suite-GloftAS44"));
        }
        // After a restart, the old MIDlet can still be current, so the wait below needs a
        // different instance and gives up after 10 s.
        Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--device", "as44/device.xml", "target/GloftAS44.jad"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == previous) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        // Loaded again on every start, so reads follow the current MIDlet's class loader.
        canvas = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // The proxy records each platformRequest URL, then forwards every call unchanged to the
        // original emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            requests.add((String) args[0]);
                        }
                        return method.invoke(emulator, args);
                    }
                }));
    }

    /** Starts with a fresh save and answers the sound question, reaching the title screen. */
    static void toTitle(boolean sound) throws Exception {
        start(true);
        waitFor("menu", 19);
        // SOFT2 answers yes to sound and SOFT1 answers no.
        press(sound ? "SOFT2" : "SOFT1");
        waitFor("menu", 21);
    }

    static void toMainMenu() throws Exception {
        toTitle(true);
        press("5");
        waitFor("menu", 23);
    }

    /** Ends the run loop as the exit menu does and waits for the MIDlet to be destroyed. */
    static void stop() throws Exception {
        // Skips when no game was started or the MIDlet is already gone, as after the exit menu.
        if (canvas != null && num("midlet") != 0) {
            set("running", Boolean.FALSE);
            until("the MIDlet to end", new Check() {
                public boolean ok() throws Exception {
                    return num("midlet") == 0;
                }
            });
        }
    }

    static void press(String button) throws Exception {
        hold(button);
        release(button);
        // Three frames let the game see both the press and the release before the caller reads any
        // field.
        frames(3);
    }

    static void hold(String button) {
        input().buttonPressed(button(button), '\0');
    }

    static void release(String button) {
        input().buttonReleased(button(button), '\0');
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(String name) {
        // The device calls * and # ASTERISK and POUND. Any other name must match a device button
        // exactly, or the call fails with an AssertionError.
        name = name.equals("*") ? "ASTERISK" : name.equals("#") ? "POUND" : name;
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getName().equals(name)) {
                return (J2SEButton) b;
            }
        }
        throw new AssertionError("no button " + name);
    }

    /** Moves a horizontal menu's selector to index and confirms it. */
    static void choose(int index) throws Exception {
        // Relies on RIGHT wrapping past the last entry. Example: in an eight-entry menu, moving
        // from 6 to 1 takes three presses (7, 0, 1).
        while (num("selection") != index) {
            press("RIGHT");
        }
        press("5");
    }

    /** A new game on difficulty, through the text before level 0, to "press 5". */
    static void newGame(int difficulty) throws Exception {
        toMainMenu();
        choose(0);
        waitFor("menu", 39);
        // Difficulty menu 39 comes first. Then SOFT1 declines the tutorial at menu 66, and 5
        // leaves the text at menu 68.
        choose(difficulty);
        waitFor("menu", 66);
        press("SOFT1");
        waitFor("menu", 68);
        press("5");
        waitFor("loadStep", 10);
    }

    /** Level select (unlocked by the menu cheat): difficulty, then level, to "press 5". */
    static void selectLevel(int difficulty, int level) throws Exception {
        toMainMenu();
        // The cheat is typed on the main menu. Entry 1 then opens level select 76, followed by
        // difficulty and level menus, each picked with choose.
        keys("8162080");
        choose(1);
        waitFor("menu", 76);
        choose(difficulty);
        waitFor("menu", 11);
        choose(level);
        waitFor("loadStep", 10);
    }

    /**
     * A saved game at level with lives and continues, written through the game's own save and
     * continued from the main menu, to "press 5".
     */
    static void continueAt(int level, int difficulty, int lives, int continues) throws Exception {
        start(true);
        waitFor("menu", 19);
        // Edits the live saveData array in place, then has the game's static syncSave(true) write
        // it, so the game's own format is used. Bytes 0, 1, 2, 4 and 5 get level, difficulty,
        // lives, the saved flag and continues.
        byte[] save = save();
        save[0] = (byte) level;
        save[1] = (byte) difficulty;
        save[2] = (byte) lives;
        save[4] = 1;
        save[5] = (byte) continues;
        Method sync = canvas.getDeclaredMethod("syncSave", new Class<?>[] {boolean.class});
        sync.setAccessible(true);
        sync.invoke(null, new Object[] {Boolean.TRUE});
        // SOFT2 answers the sound question and 5 passes the title. With a save present the main
        // menu opens on its continue entry, which the next 5 picks.
        press("SOFT2");
        press("5");
        waitFor("menu", 23);
        press("5");
        waitFor("loadStep", 10);
    }

    /** Holds left or right until the player is within 3 pixels of x, or a wall stops it. */
    static void moveTo(final int x) throws Exception {
        // screenX is in 1/256 px, so x is shifted by 8 before comparing.
        String key = playerInt("screenX") < x << 8 ? "RIGHT" : "LEFT";
        hold(key);
        try {
            // last holds the previous reading and how many polls in a row it has stayed the same;
            // more than 50 unchanged polls mean a wall stopped the player. Example: x 100 accepts
            // screenX from 24832 to 26368.
            final int[] last = {Integer.MIN_VALUE, 0};
            until("the player at x " + x, new Check() {
                public boolean ok() throws Exception {
                    int now = playerInt("screenX");
                    last[1] = now == last[0] ? last[1] + 1 : 0;
                    last[0] = now;
                    return Math.abs(now - (x << 8)) <= 3 << 8 || last[1] > 50;
                }
            });
        } finally {
            // Released even when the wait times out, so the key is not left held for tearDown.
            release(key);
        }
        frames(2);
    }

    /** The level's actors of a type, in slot order. */
    static List<Object> actorsOf(int type) throws Exception {
        List<Object> found = new ArrayList<Object>();
        // A null array gives an empty list and empty slots are skipped. Matching is on each
        // actor's type field.
        Object[] actors = (Object[]) value("actors");
        for (int i = 0; actors != null && i < actors.length; i++) {
            if (actors[i] != null && actorInt(actors[i], "type") == type) {
                found.add(actors[i]);
            }
        }
        return found;
    }

    /**
     * From "press 5" to play with the player in control, past the level's first message (its
     * trigger at y 365).
     */
    static void play() throws Exception {
        press("5");
        waitFor("state", 5);
        until("the player to take the keys", new Check() {
            public boolean ok() throws Exception {
                // All three must hold at once: the player enabled, no message actor, and cameraY
                // below 330 << 8 = 84480.
                return playerInt("enabled") == 1 && num("messageActor") == 0 && num("cameraY") < 330 << 8;
            }
        });
    }

    static Object player() throws Exception {
        return value("player");
    }

    static int playerInt(String name) throws Exception {
        return actorInt(player(), name);
    }

    static int actorInt(Object actor, String name) throws Exception {
        Object v = field(actor.getClass(), name).get(actor);
        // A boolean field reads as 0 or 1. Any other value that is not a Number throws
        // ClassCastException.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static Object actorValue(Object actor, String name) throws Exception {
        return field(actor.getClass(), name).get(actor);
    }

    static void setActor(Object actor, String name, Object v) throws Exception {
        field(actor.getClass(), name).set(actor, v);
    }

    static int actorStatic(String name) throws Exception {
        Object v = value(type("Actor"), name);
        // Read from the game's Actor class. null gives 0 and any other object gives 1, so an array
        // reads as 1 once it exists.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : 1;
    }

    static void keys(String buttons) throws Exception {
        for (int i = 0; i < buttons.length(); i++) {
            // Each character is a separate button name, pressed in turn with three frames between.
            press(buttons.substring(i, i + 1));
        }
    }

    static void frames(int count) throws Exception {
        // Example: start 40 and count 3 wait until frameCount is at least 43.
        final int start = num("frameCount");
        final int target = start + count;
        until(count + " frames", new Check() {
            public boolean ok() throws Exception {
                // a new level or the main menu counts frames from 0 again
                return num("frameCount") >= target || num("frameCount") < start;
            }
        });
    }

    static Object value(String name) throws Exception {
        // A null receiver means only static fields of GameCanvas can be read.
        return field(canvas, name).get(null);
    }

    static Object value(Class<?> owner, String name) throws Exception {
        return field(owner, name).get(null);
    }

    static Class<?> type(String name) throws Exception {
        return canvas.getClassLoader().loadClass(name);
    }

    /** An int field, a boolean as 0 or 1, or any other object as 1 when set. */
    static int num(String name) throws Exception {
        Object v = value(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        return v == null ? 0 : 1;
    }

    static void set(String name, Object v) throws Exception {
        field(canvas, name).set(null, v);
    }

    static int menuByte(int entry, int fieldIndex) throws Exception {
        // menuTable holds 8 bytes per entry, read unsigned. Entry 48, field 5 is index 389.
        return ((byte[]) value("menuTable"))[entry * 8 + fieldIndex] & 0xff;
    }

    static byte[] save() throws Exception {
        return (byte[]) value("saveData");
    }

    static String string(int id) throws Exception {
        // Indexes the string table as currently loaded, so the result changes when the language
        // does.
        return ((String[]) value("strings"))[id];
    }

    static void waitFor(final String name, final int expected) throws Exception {
        until(name + " to be " + expected, new Check() {
            public boolean ok() throws Exception {
                return num(name) == expected;
            }
        });
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void until(String what, Check check) throws Exception {
        // Checks before the first sleep, so a condition that already holds returns at once.
        // Otherwise it polls every 10 ms for up to 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // getDeclaredField finds only the class's own fields, not inherited ones. setAccessible
        // opens private ones.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, so the recursion also ends on
        // files. A failed delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
