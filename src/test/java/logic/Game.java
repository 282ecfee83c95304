package logic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Runs the real MIDlet in MicroEmulator inside the test JVM and reaches its classes through the
 * MIDlet's own class loader, where the running game's state lives.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    private static ClassLoader loader;

    /** Starts the game once per JVM and returns when the MIDlet is up. */
    static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory",
                        "--resizableDevice", "240", "320", "logic.GameMIDlet"});
            }
        });
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        MIDlet m = null;
        while ((m = MIDletBridge.getCurrentMIDlet()) == null
                || !m.getClass().getName().equals("logic.GameMIDlet")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        loader = m.getClass().getClassLoader();
        waitFor("the canvas", new Check() {
            public boolean ok() throws Exception {
                return get("logic.GameMIDlet", "screen") != null;
            }
        }, 10000);
    }

    static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The screen the canvas holds. */
    static Object screen() throws Exception {
        return get(get("logic.GameMIDlet", "screen"), "screen");
    }

    /** The last screen of the chain, the one that gets the keys. */
    static Object top() throws Exception {
        Object s = screen();
        Object next;
        while ((next = get(s, "nextScreen")) != null) {
            s = next;
        }
        return s;
    }

    static String topName() throws Exception {
        return top().getClass().getName();
    }

    static void keyDown(int code) throws Exception {
        call(get("logic.GameMIDlet", "screen"), "keyPressed", code);
    }

    static void keyUp(int code) throws Exception {
        call(get("logic.GameMIDlet", "screen"), "keyReleased", code);
    }

    /** A short press, long enough for one frame to see it. */
    static void tap(int code) throws Exception {
        keyDown(code);
        Thread.sleep(120);
        keyUp(code);
        Thread.sleep(120);
    }

    static void hold(int code, long millis) throws Exception {
        keyDown(code);
        Thread.sleep(millis);
        keyUp(code);
        Thread.sleep(100);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitForTop(final String name, long millis) throws Exception {
        waitFor(name, new Check() {
            public boolean ok() throws Exception {
                return topName().equals(name);
            }
        }, millis);
    }
}
