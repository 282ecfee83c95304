/*
 * Drives stage 1 of the running game with real key taps, reading the player and stage through
 * reflection, in name order. The tests check loading, movement, rescues and the stage's end. Each
 * test starts from where the last one left off: a to e run inside one stage, f clears it to stage
 * select, and g and h pick stage 1 again to fail it two ways. until and face are reused by
 * HazardTest, so they close hint boxes while they wait.
 */
package logic;

import static logic.Game.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play, rescue and the stage's end on stage 1 of the running MIDlet, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void up() throws Exception {
        enterStage(1);
    }

    @Test
    public void a_theStageLoadsItsMapPeopleAndHazardsAndTheClockRuns() throws Exception {
        assertFalse("the tutorial was shown", (Boolean) get("logic.RescueStage", "showTutorial"));
        // Six entries are loaded, the five people and the guide.
        assertEquals(6, get("logic.LevelLoader", "entryCount"));
        Object[] widgets = ((Object[][]) get(get("logic.RescueStage", "stageView"), "widgetsByStage"))[0];
        assertEquals("logic.CollapseHazard", widgets[0].getClass().getName());
        assertEquals("logic.MossTrap", widgets[2].getClass().getName());
        assertEquals("logic.StageScreen", person(5).getClass().getName());
        assertEquals(5, get(person(5), "kind"));

        Class<?> map = cls("logic.TileMap");
        // cellAt returns -1 outside the map, on either side; 72 is one past the last column.
        assertEquals((byte) -1, call(map, "cellAt", -1, 5));
        assertEquals((byte) -1, call(map, "cellAt", 72, 5));
        assertEquals((byte) 2, call(map, "cellAt", 26, 15));
        assertEquals((byte) 5, call(map, "cellAt", 12, 20));
        // The map is 72 tiles of 16 pixels.
        assertEquals(72 * 16, get("logic.TileMap", "pixelWidth"));

        // The clock starts at 3:00 and has already begun to run, so it reads 2 minutes and more
        // than 50 seconds.
        assertEquals("the clock runs down from 3:00", 2, get(top(), "minutes"));
        assertTrue((Integer) get(top(), "seconds") > 50);
        waitFor("the landing", new Check() {
            public boolean ok() throws Exception {
                return state() == 0;
            }
        }, 3000);
        // The spawn is x 60 and y 328, which is row 20: 20 * 16 + 8.
        assertEquals("landed at the spawn", 60, x());
        assertEquals(328, y());

        place(36, 20);
        // The camera keeps the player 120 pixels from its left edge, half the 240 width.
        // Vertically it is clamped at 384 - 320 = 64 when the player is low.
        assertEquals("the camera follows", x() - 120, get("logic.RescueStage", "scrollX"));
        assertEquals("held inside the map", 384 - 320, get("logic.RescueStage", "scrollY"));
        place(44, 11);
        assertEquals(0, get("logic.RescueStage", "scrollY"));
    }

    static void face(boolean right) throws Exception {
        // A tap toward the other side turns the player; then the wait is for standing again.
        if ((Boolean) get(player(), "facingRight") != right) {
            tap(right ? RIGHT : LEFT);
        }
        until("standing", 0, 2000);
    }

    static void until(String what, final int state, long millis) throws Exception {
        waitFor(what, new Check() {
            public boolean ok() throws Exception {
                closeBoxes();
                return state() == state;
            }
        }, millis);
    }

    @Test
    public void b_runTurnJumpFlipSlideAndDive() throws Exception {
        place(27, 11);
        face(true);
        List<Integer> seen = track();
        int x = x();
        keyDown(RIGHT);
        Thread.sleep(300);
        assertTrue("runs", x() > x);
        keyDown(LEFT);
        Thread.sleep(200);
        keyUp(RIGHT);
        Thread.sleep(200);
        keyUp(LEFT);
        until("standing", 0, 2000);
        // Turn state 101 must come after run state 1 in the track.
        assertTrue("turned while running: " + seen, seen.indexOf(101) > seen.indexOf(1));
        assertFalse((Boolean) get(player(), "facingRight"));

        place(29, 11);
        face(true);
        // Up then Right is expected to give the forward flip, state 107.
        tap(UP);
        keyDown(RIGHT);
        until("the forward flip", 107, 1000);
        keyUp(RIGHT);
        place(29, 11);
        face(true);
        x = x();
        tap(DOWN);
        until("the slide", 115, 1000);
        until("standing", 0, 3000);
        // The slide, state 115, must carry the player more than 20 pixels forward.
        assertTrue(x() > x + 20);
        place(27, 11);
        face(true);
        seen = track();
        tap(FIRE);
        until("standing", 0, 3000);
        // The dive, state 104, must be followed by the roll, state 7.
        assertTrue("dive, then the roll: " + seen, seen.indexOf(7) > seen.indexOf(104));
    }

    @Test
    public void c_vaultGrabLedgesClimbLaddersAndKickOffWalls() throws Exception {
        place(11, 20);
        face(true);
        tap(FIRE);
        tap(UP);
        until("the vault", 120, 1000);
        until("standing", 0, 3000);
        // The vault, state 120, must land past 12 * 16 + 16 + 6 = 214, beyond the low block.
        assertTrue("over the low block", x() > 12 * 16 + 16 + 6);

        place(15, 20);
        face(true);
        tap(UP);
        until("the ledge grab", 102, 1500);
        until("standing", 0, 3000);
        // The ledge grab, state 102, pulls the player up to y 16 * 16 + 8 = 264.
        assertEquals("pulled up onto the roof", 16 * 16 + 8, y());

        place(25, 20);
        face(true);
        hold(RIGHT, 300);
        tap(UP);
        until("on the ladder", 118, 1000);
        keyDown(UP);
        // Holding Up on the ladder, state 118, climbs until the ledge at the top; the player ends
        // at y 11 * 16 + 8 = 184.
        until("the ledge at the top", 102, 8000);
        keyUp(UP);
        until("standing", 0, 3000);
        assertEquals(11 * 16 + 8, y());

        place(25, 20);
        face(true);
        hold(RIGHT, 300);
        tap(UP);
        until("on the ladder", 118, 1000);
        tap(UP);
        keyDown(UP);
        Thread.sleep(1000);
        keyUp(UP);
        List<Integer> seen = track();
        // Holding Down partway up is expected to slide the player to the foot, state 105.
        keyDown(DOWN);
        until("back at the foot", 0, 5000);
        keyUp(DOWN);
        assertTrue("slid down: " + seen, seen.contains(105));

        place(61, 20);
        face(false);
        seen = track();
        tap(UP);
        waitFor("the wall", new Check() {
            public boolean ok() throws Exception {
                // A zero velocityX is taken as the jump meeting the wall; Right then kicks off it,
                // state 106.
                return (Integer) get(player(), "velocityX") == 0;
            }
        }, 2000);
        tap(RIGHT);
        until("standing", 0, 5000);
        assertTrue("kicked off the wall: " + seen, seen.contains(106));
    }

    @Test
    public void d_walkTheBeamDropOffAndFallHard() throws Exception {
        place(30, 11);
        face(true);
        hold(RIGHT, 150);
        Thread.sleep(1000);
        tap(UP);
        until("on the beam", 121, 2000);
        Thread.sleep(200);
        // The player must still be on the beam, state 121, after standing 200 ms before any jump.
        assertEquals("standing a while before the jump does not tip the body off", 121, state());
        keyDown(RIGHT);
        waitFor("the far roof", new Check() {
            public boolean ok() throws Exception {
                // The far roof is past x 41 * 16 = 656 at roof height 184.
                return x() > 41 * 16 && y() == 11 * 16 + 8;
            }
        }, 8000);
        keyUp(RIGHT);

        place(45, 11);
        face(true);
        tap(DOWN);
        until("the drop over the edge", 108, 1000);
        until("standing", 0, 5000);
        // The drop over the edge, state 108, ends on the floor at y 328.
        assertEquals(20 * 16 + 8, y());

        place(41, 11);
        face(true);
        tap(UP);
        waitFor("the way down", new Check() {
            public boolean ok() throws Exception {
                // A velocityY above 512 is taken as falling; Down then is expected to give the
                // landing roll, state 7.
                return (Integer) get(player(), "velocityY") > 512;
            }
        }, 2000);
        tap(DOWN);
        until("the landing roll", 7, 3000);
        until("standing", 0, 3000);

        place(57, 6);
        face(true);
        int health = (Integer) get(player(), "health");
        tap(DOWN);
        until("knocked down by the long fall", 109, 4000);
        until("standing", 0, 5000);
        // The fall from row 6 knocks the player down, state 109, and costs 10 health.
        assertEquals(health - 10, get(player(), "health"));
    }

    @Test
    public void e_rescueCountsThePersonAddsScoreTimeAndAnItem() throws Exception {
        set(person(0), "counts", new int[] {0, 0, 0});
        set(top(), "seconds", 55);
        int minutes = (Integer) get(top(), "minutes");
        int score = (Integer) get(player(), "score");
        rescue(0);
        assertEquals(1, get(player(), "rescuedCount"));
        // A rescue adds 100 score and brings item A to a count of 2.
        assertEquals(score + 100, get(player(), "score"));
        assertEquals("item A", (byte) 2, get("logic.RescueStage", "itemCountA"));
        waitFor("the 15 s", new Check() {
            public boolean ok() throws Exception {
                return (Integer) get(top(), "seconds") < 15;
            }
        }, 2000);
        // The time bonus carries 55 seconds past 60, so minutes go up by one and the seconds drop
        // below 15.
        assertEquals("the seconds carry into the minutes", minutes + 1, get(top(), "minutes"));
        assertTrue((Boolean) get(person(0), "finished"));
    }

    @Test
    public void f_fiveRescuesAndTheGuideClearTheStage() throws Exception {
        for (int i = 1; i < 5; i++) {
            rescue(i);
        }
        assertEquals(5, get(player(), "rescuedCount"));
        assertEquals("营救成功", finishWithGuide());
        closeBoxes();
        waitForTop("logic.StageSelectScreen", 3000);
        // Clearing stage 1 unlocks index 1. The saved record must hold 0, 0, 1, 1, 1, replacing
        // the five trues enterStage wrote.
        assertTrue(((boolean[]) get("logic.StageSelectScreen", "unlocked"))[1]);
        assertArrayEquals("saved", new byte[] {0, 0, 1, 1, 1},
                (byte[]) call(cls("app.ui.RecordStoreUtil"), "loadBytes", "jhys_stageRec"));
    }

    @Test
    public void g_runningOutOfTimeFailsTheStage() throws Exception {
        pick(1);
        set(top(), "minutes", 0);
        set(top(), "seconds", 1);
        assertEquals("营救失败", resultText());
        closeBoxes();
        waitForTop("logic.StageSelectScreen", 5000);
    }

    @Test
    public void h_dyingFailsTheStage() throws Exception {
        pick(1);
        // Tile 10 is the fire, which is left to burn until the player dies.
        place(10, 20);
        waitFor("death", new Check() {
            public boolean ok() throws Exception {
                return (Boolean) get(player(), "dead");
            }
        }, 8000);
        assertEquals("营救失败", resultText());
        closeBoxes();
        waitForTop("logic.StageSelectScreen", 5000);
    }
}
