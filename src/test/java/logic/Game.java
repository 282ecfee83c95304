/*
 * Starts the game MIDlet in headless MicroEmulator on a daemon thread and keeps the MIDlet's class
 * loader. Every other helper reaches the game through that loader by reflection: static fields
 * through a class name, instance fields through an object, with superclasses searched. start must
 * run first, because cls reads loader. Keys go in through the canvas's keyPressed and keyReleased,
 * timed against KeyInput's frame marker. waitFor polls a Check every 20 ms until a deadline, and
 * every wait in the tests is built on it.
 */
package logic;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Runs the real MIDlet in MicroEmulator inside the test JVM and reaches its classes through the
 * MIDlet's own class loader, where the running game's state lives.
 */
final class Game {
    /**
     * The negative key codes handed to the canvas, the same numbers the tests pass to tap, keyDown
     * and hold.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /**
     * Set once by start; while it is null the game has not been started in this JVM.
     */
    private static ClassLoader loader;

    /** Starts the game once per JVM and returns when the MIDlet is up. */
    static synchronized void start() throws Exception {
        // The method is synchronized, so test classes share one running game and it is never
        // launched twice.
        if (loader != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The arguments ask for an in-memory record store and a 240 by 320 resizable
                // device, then name the MIDlet class to run.
                org.microemu.app.Headless.main(new String[] {"--rms", "memory",
                        "--resizableDevice", "240", "320", "logic.GameMIDlet"});
            }
        });
        // A daemon thread does not keep the JVM alive once the tests are done.
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        MIDlet m = null;
        // Another MIDlet may be current for a moment, so the loop also waits until the current one
        // is GameMIDlet.
        while ((m = MIDletBridge.getCurrentMIDlet()) == null
                || !m.getClass().getName().equals("logic.GameMIDlet")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        // Classes loaded by the test's own loader would be separate copies with their own statics;
        // only this loader reaches the running game's state.
        loader = m.getClass().getClassLoader();
        // The MIDlet can be current before it has set its screen field, so the canvas is waited
        // for as well.
        waitFor("the canvas", new Check() {
            public boolean ok() throws Exception {
                return get("logic.GameMIDlet", "screen") != null;
            }
        }, 10000);
    }

    static Class<?> cls(String name) throws Exception {
        // Passing true runs the class's static initializers inside the game's loader.
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField only sees one class, so the walk climbs the superclasses; setAccessible
        // lets private fields be read too.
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
        // A Class target means a static method, invoked with a null receiver. Any other target is
        // searched from its runtime class upward.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only the name and the argument count are matched, so the first method with that
                // name and count wins. Boxed arguments such as an Integer are unboxed by invoke.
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
        // GameMIDlet's screen field holds the canvas, and the canvas's own screen field holds the
        // screen shown.
        return get(get("logic.GameMIDlet", "screen"), "screen");
    }

    /** The last screen of the chain, the one that gets the keys. */
    static Object top() throws Exception {
        Object s = screen();
        Object next;
        // Each screen can link to a nextScreen; the last one in the chain is the one that gets the
        // keys.
        while ((next = get(s, "nextScreen")) != null) {
            s = next;
        }
        return s;
    }

    static String topName() throws Exception {
        return top().getClass().getName();
    }

    /**
     * Presses just after a frame's key update, so the next frame's screen sees the press: one made
     * between a screen's update and the key update would be aged or cleared unseen.
     */
    static void keyDown(int code) throws Exception {
        // keyHeldTime is used as a frame marker. Once it changes, a key update has just run, and
        // the press lands at the start of a frame.
        Object frame = get("app.ui.KeyInput", "keyHeldTime");
        long end = System.currentTimeMillis() + 1000;
        // After one second the press is sent anyway, so a stalled game does not hang the test
        // here.
        while (get("app.ui.KeyInput", "keyHeldTime").equals(frame) && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        call(get("logic.GameMIDlet", "screen"), "keyPressed", code);
    }

    static void keyUp(int code) throws Exception {
        call(get("logic.GameMIDlet", "screen"), "keyReleased", code);
    }

    /** A short press, long enough for one frame to see it. */
    static void tap(int code) throws Exception {
        keyDown(code);
        // The sleep after the release keeps the next tap from falling into the same frame as this
        // release.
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

    /** From the sound prompt to stage n, paid by the test's own call, past the tutorial box. */
    static void enterStage(int n) throws Exception {
        start();
        // The game opens on the sound prompt; SOFT2 answers it before the menu appears.
        waitForTop("app.ui.MusicPrompt", 5000);
        tap(SOFT2);
        // setAnswerPaid(true) makes the billing check succeed, so stages past the first can be
        // played.
        call(cls("billing.pay.PayService"), "setAnswerPaid", true);
        menuReady();
        if (n > 1) {
            // an earlier run cleared the stages before n
            call(cls("app.ui.RecordStoreUtil"), "saveFlags", "jhys_stageRec", new boolean[] {true, true, true, true, true});
        }
        // Fire on the main menu opens stage select; then RIGHT is tapped n - 1 times to reach
        // stage n.
        tap(FIRE);
        curtainDone();
        for (int i = 1; i < n; i++) {
            tap(RIGHT);
        }
        tap(FIRE);
        waitForTop("app.ui.SpeechBox", 8000);
        // RescueStage state 0 is expected while the tutorial box is on top; the same value means
        // play in pick.
        assertEquals(0, get("logic.RescueStage", "state"));
        closeBoxes();
        waitForTop("logic.RescueStage", 1000);
    }

    /** Waits for the main menu to finish its intro and take keys. */
    static void menuReady() throws Exception {
        waitFor("the menu after its intro", new Check() {
            public boolean ok() throws Exception {
                // The menu is on top before its intro ends, and it takes keys only once
                // introPlaying turns false.
                return topName().equals("logic.MainMenuScreen") && !(Boolean) get(top(), "introPlaying");
            }
        }, 6000);
    }

    /** Waits for stage select to open its curtain and take keys. */
    static void curtainDone() throws Exception {
        waitForTop("logic.StageSelectScreen", 5000);
        waitFor("the curtain", new Check() {
            public boolean ok() throws Exception {
                // StageSelectScreen's static state reaching 1 is taken as the curtain being open.
                return (Integer) get("logic.StageSelectScreen", "state") == 1;
            }
        }, 3000);
    }

    static Object player() throws Exception {
        return get("logic.LevelLoader", "player");
    }

    static int state() throws Exception {
        return (Integer) get(player(), "state");
    }

    static int x() throws Exception {
        // posX holds pixels times 256; shifting right by 8 drops the fraction, so 15360 gives 60.
        return (Integer) get(player(), "posX") >> 8;
    }

    static int y() throws Exception {
        return (Integer) get(player(), "posY") >> 8;
    }

    /** Puts the player at a tile, as the game's own placeAt does, and waits until it stands. */
    static void place(int col, int row) throws Exception {
        // placeAt takes a tile column and row. The wait closes any hint box the new spot raises,
        // since the player cannot reach state 0 under a box.
        call(player(), "placeAt", col, row);
        waitFor("the player to stand", new Check() {
            public boolean ok() throws Exception {
                closeBoxes();
                return state() == 0;
            }
        }, 5000);
    }

    /** Closes the one-time hint and warning boxes the way a player does. */
    static void closeBoxes() throws Exception {
        // Each Fire tap closes one box, and the loop goes on until no box is on top.
        while (topName().equals("app.ui.SpeechBox")) {
            tap(FIRE);
        }
    }

    /** The player states seen from now on, each change once. */
    static java.util.List<Integer> track() {
        // The poller thread writes the list while the test reads it, hence the copy-on-write list.
        final java.util.List<Integer> seen = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        int s = state();
                        // The boxed last entry is unboxed against the int, so a state is added
                        // only when it differs from the one before. The thread runs until a read
                        // throws.
                        if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                            seen.add(s);
                        }
                        Thread.sleep(5);
                    }
                } catch (Exception e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return seen;
    }

    /** The person or guide at index i of the stage's actors. */
    static Object person(int i) throws Exception {
        // Only row 0 of actorsByStage is read; person(5) is the guide in the tests.
        return ((Object[][]) get(get("logic.RescueStage", "stageView"), "actorsByStage"))[0][i];
    }

    /** Talks with the person at index i, standing at its tile, until it counts. */
    static void rescue(int i) throws Exception {
        final Object p = person(i);
        final int before = (Integer) get(player(), "rescuedCount");
        // Row 20 is the floor row the tests stand on.
        place((Integer) get(p, "tileX"), 20);
        waitFor("the rescue of person " + i, new Check() {
            public boolean ok() throws Exception {
                // Fire is tapped while a box is open or the person is waiting to talk; the wait
                // ends when rescuedCount goes up.
                if (topName().equals("app.ui.SpeechBox") || (Boolean) get(p, "waiting")) {
                    tap(FIRE);
                }
                return (Integer) get(player(), "rescuedCount") > before;
            }
        }, 10000);
    }

    /** From stage select, picks stage n with Left and Right and plays it. */
    static void pick(int n) throws Exception {
        curtainDone();
        // The stage field of stage select is stepped down with Left or up with Right until it
        // equals n.
        while ((Integer) get(top(), "stage") > n) {
            tap(LEFT);
        }
        while ((Integer) get(top(), "stage") < n) {
            tap(RIGHT);
        }
        tap(FIRE);
        waitFor("play", new Check() {
            public boolean ok() throws Exception {
                closeBoxes();
                return topName().equals("logic.RescueStage") && (Integer) get("logic.RescueStage", "state") == 0;
            }
        }, 8000);
    }

    /** Talks with the guide at his tile until the stage's result box shows. */
    static String finishWithGuide() throws Exception {
        final Object guide = person(5);
        place((Integer) get(guide, "tileX"), 20);
        waitFor("the stage result", new Check() {
            public boolean ok() throws Exception {
                // RescueStage state 13 is treated as the result box being up; until then Fire
                // advances the talk with the guide.
                if ((Integer) get("logic.RescueStage", "state") == 13) {
                    return true;
                }
                if (topName().equals("app.ui.SpeechBox") || (Boolean) get(guide, "waiting")) {
                    tap(FIRE);
                }
                return false;
            }
        }, 10000);
        return resultText();
    }

    /** The title, or for a box without one the text, of the result box on top. */
    static String resultText() throws Exception {
        waitForTop("app.ui.SpeechBox", 3000);
        Object box = top();
        // A box without a title falls back to its text.
        return get(box, "title") != null ? (String) get(box, "title") : (String) get(box, "text");
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                // The diagnostic suffix is built only on timeout and stays empty if the player
                // cannot be read.
                String now = "";
                try {
                    now = " (player " + state() + " at " + x() + "," + y() + " under " + topName() + ")";
                } catch (Exception e) {
                }
                throw new AssertionError("timed out waiting for " + what + now);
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
