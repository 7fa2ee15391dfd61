import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet in MicroEmulator's Headless mode and reaches into it by reflection: the
 * game's classes live in the MIDlet class loader, not in the test's.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    static MIDlet midlet;
    static Class<?> canvasClass;
    static Object engine;

    /** Starts the MIDlet and waits until its canvas is shown. */
    static void start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "208", "208", "--appclasspath", "target/classes",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "--quiet", "cMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        engine = midlet.getClass().getField("engine").get(null);
        until(() -> display() != null && display().getCurrent() == engine, 10000, "canvas shown");
    }

    /** Starts the MIDlet again (a new class loader) with the record stores of the last one. */
    static void restart() throws Exception {
        RecordStoreManager rms = MIDletBridge.getRecordStoreManager();
        set("screenState", (byte) -1);        // ends the old game loop, as the game's exit does
        until(() -> get("images") == null, 3000, "the old loop's end");
        start();
        // The game reads no record store before the first key press.
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(rms);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int code) {
        display().keyPressed(code);
    }

    /** Boot: loading (0), the sound question (1: no sound), the title (65), the main menu (6). */
    static void boot() throws Exception {
        waitFor(1, 20000);
        key(DOWN);
        key(FIRE);
        waitFor(65);
        key(FIRE);
        menuReady();
    }

    /**
     * Back to the main menu between tests: from a menu by setting state 5 (it reloads the saved
     * options), from a game by state 47 as the game's quit does (it also reloads the menus' art).
     */
    static void home() throws Exception {
        int s = state();
        if (s == 1 || s == 65) {
            boot();
            return;
        }
        if (s >= 18 && s <= 47) {
            set("nextScreenState", (byte) -1);
            s = 47;
        } else {
            s = 5;
        }
        set("screenState", (byte) s);
        menuReady();
    }

    static void menuReady() throws Exception {
        waitFor(6, 10000);
        until(() -> i("menuInputDelay") < 0, 3000, "main menu takes keys");
    }

    /** Picks main menu item n (1 arcade .. 9 exit). */
    static void pick(int n) throws Exception {
        for (int k = 0; k < 10 && i("menuCursor") + i("cursorOffset") != n; k++) {
            key(DOWN);
        }
        key(FIRE);
    }

    // --- Keys: a press is seen by one frame and its release by a later one ---

    static void key(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
            frames(2);
            display().keyReleased(code);
            frames(2);
        }
    }

    static void hold(int code, BooleanSupplier until, long ms) throws Exception {
        display().keyPressed(code);
        try {
            until(until, ms, "while holding " + code);
        } finally {
            display().keyReleased(code);
            frames(2);
        }
    }

    static void frames(int n) throws Exception {
        int end = i("frameCounter") + n;
        long t = System.currentTimeMillis() + 3000;
        while (i("frameCounter") < end && System.currentTimeMillis() < t) {
            Thread.sleep(5);
        }
    }

    static void waitFor(int s) throws Exception {
        waitFor(s, 15000);
    }

    static void waitFor(int s, long ms) throws Exception {
        until(() -> state() == s, ms, "screenState " + s + " (now " + state() + ")");
    }

    static void until(BooleanSupplier c, long ms, String what) throws Exception {
        long t = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > t) {
                throw new AssertionError("timed out waiting for " + what + frameError());
            }
            Thread.sleep(5);
        }
    }

    /** paint swallows what update() throws: runs one frame here to tell it. */
    static String frameError() throws Exception {
        freeze(true);
        try {
            call(null, "update");
            return "";
        } catch (AssertionError e) {
            return "; a frame throws " + e.getCause() + " at " + e.getCause().getStackTrace()[0];
        } finally {
            freeze(false);
        }
    }

    // --- Fields and methods by reflection ---

    static int state() {
        return i("screenState");
    }

    static Object get(String name) {
        return get(null, name);
    }

    static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object v) {
        set(null, name, v);
    }

    /** A field of o, or of GameCanvas (static or of the engine) when o is null. */
    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o == null ? engine : o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int i(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object v) {
        try {
            field(o, name).set(o == null ? engine : o, v);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Object o, String name) throws NoSuchFieldException {
        return (o == null ? canvasClass : o.getClass()).getField(name);
    }

    static int at(String array, int k) {
        return java.lang.reflect.Array.getInt(get(array), k);
    }

    static Object fighter(int k) {
        return ((Object[]) get("fighters"))[k];
    }

    /** Calls a method of GameCanvas (static, or of the engine), or of o. */
    static Object call(Object o, String name, Object... args) {
        // Method handles: Method.invoke would, after some calls, define an accessor class in the
        // MIDlet class loader, which cannot load the JDK's internal base class of it.
        for (Method m : (o == null ? canvasClass : o.getClass()).getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    MethodHandle h = MethodHandles.publicLookup().unreflect(m);
                    if (!Modifier.isStatic(m.getModifiers())) {
                        h = h.bindTo(o == null ? engine : o);
                    }
                    return h.invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static Object make(String cls) throws Throwable {
        return MethodHandles.publicLookup().findConstructor(canvasClass.getClassLoader().loadClass(cls),
                MethodType.methodType(void.class)).invoke();
    }

    /** Stops (true) or restarts the game loop: run() then skips repaint and paint returns. */
    static void freeze(boolean on) throws Exception {
        set("suspended", on);
        Thread.sleep(150);
    }

    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage()).getImage();
    }

    // --- Fights ---

    /**
     * From the main menu to the arcade's fighter select (9), past a saved game's question (58),
     * with the difficulty `downs` rows below the last one.
     */
    static void arcade(int downs) throws Exception {
        home();
        pick(1);
        until(() -> state() == 7 || state() == 58, 5000, "difficulty or saved game");
        if (state() == 58) {
            key(UP, FIRE);                    // new game, and yes to its warning (59)
            waitFor(59);
            key(SOFT_R);
        }
        waitFor(7);
        for (int k = 0; k < downs; k++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor(9);
    }

    /** Leaves the tutorial that opens the first arcade stage (46) by its skip key. */
    static void skipTutorial() throws Exception {
        waitFor(46, 20000);
        set("screenTimer", 19);               // shortens the lesson's intro
        frames(2);
        key(SOFT_L);
    }

    /** Waits out the round intro (29) until the fight (30); screenTimer is set to shorten it. */
    static void roundStart() throws Exception {
        waitFor(29, 20000);
        until(() -> {
            if (i("menuCursor") == 1 && i("screenTimer") > 1) {
                set("screenTimer", 1);
            }
            return state() != 29;
        }, 10000, "the fight");
    }

    /** Waits out the end of a round (32); screenTimer is set to shorten it. */
    static void roundEnd() throws Exception {
        waitFor(32, 20000);
        until(() -> {
            if (i("screenTimer") > 1) {
                set("screenTimer", 1);
            }
            return state() != 32;
        }, 10000, "the round's end");
    }

    /** Walks fighter 0 up to fighter 1 and punches until the round ends. */
    static void punchOut() throws Exception {
        hold(RIGHT, () -> i("fighterGap") < 40, 10000);
        mash(FIRE, () -> state() != 30, 20000);
    }

    /** Presses a key again and again until c holds. */
    static void mash(int code, BooleanSupplier c, long ms) throws Exception {
        until(() -> {
            try {
                key(code);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return c.getAsBoolean();
        }, ms, "c after key " + code);
    }
}
