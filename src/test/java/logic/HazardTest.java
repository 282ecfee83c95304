/*
 * Plays items, score rewards, hazards and the pause menu on the running game, with each test
 * leaving the game where the next one starts. The class starts on stage 5. After d returns to the
 * main menu, e goes back in through stage select to stage 4, and f, g and h then pick stages 3, 2
 * and 1. The Check factories healthBelow and dead close boxes while polling, because a hazard's
 * warning box would otherwise block the game.
 */
package logic;

import static logic.Game.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Items, the score bar, the twelve hazards and the pause menu, stage 5 down to 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HazardTest {
    @BeforeClass
    public static void up() throws Exception {
        // One entry per class; later tests rely on where the earlier ones left the game.
        enterStage(5);
    }

    static int health() throws Exception {
        return (Integer) get(player(), "health");
    }

    static Object widget(int i) throws Exception {
        // widgetsByStage holds the current stage's hazards in row 0, indexed as in PlayTest.
        return ((Object[][]) get(get("logic.RescueStage", "stageView"), "widgetsByStage"))[0][i];
    }

    static Check healthBelow(final int h) {
        return new Check() {
            public boolean ok() throws Exception {
                closeBoxes();
                return health() < h;
            }
        };
    }

    static Check dead() {
        return new Check() {
            public boolean ok() throws Exception {
                closeBoxes();
                return (Boolean) get(player(), "dead");
            }
        };
    }

    static void failedToStageSelect() throws Exception {
        // The failure title is expected; closing the box sends the game back to stage select.
        assertEquals("营救失败", resultText());
        closeBoxes();
        waitForTop("logic.StageSelectScreen", 5000);
    }

    @Test
    public void a_itemsAndTheScoreBar() throws Exception {
        // Tile 29 on row 11 is a roof spot the class uses as a quiet place to stand.
        place(29, 11);
        // The '*' key uses item A, expected to be down to zero after this one use.
        tap('*');
        assertTrue("item A slows the drain", (Boolean) get(top(), "slowDrain"));
        assertEquals((byte) 0, get("logic.RescueStage", "itemCountA"));
        // A second use with none left must leave the count at zero rather than going negative.
        tap('*');
        assertEquals("none left", (byte) 0, get("logic.RescueStage", "itemCountA"));
        set(player(), "health", 40);
        // The '#' key uses item B: health 40 plus 50 gives 90.
        tap('#');
        assertEquals("item B heals 50", 90, health());
        assertEquals((byte) 0, get("logic.RescueStage", "itemCountB"));

        set(player(), "scoreTotal", 490);
        // scoreTotal is set just under the bar, and the slide from Down is expected to push it
        // over and grant the first reward.
        final int seconds = (Integer) get(top(), "seconds");
        tap(DOWN);
        waitFor("the first reward, ten seconds", new Check() {
            public boolean ok() throws Exception {
                closeBoxes();
                return (Integer) get(player(), "rewardCount") == 1 && !(Boolean) get(player(), "bonusReady");
            }
        }, 3000);
        int now = (Integer) get(top(), "seconds");
        // Ten more seconds are expected; the now < 10 branch covers seconds that passed 60 and
        // carried into the minutes.
        assertTrue(seconds + " then " + now, now >= seconds + 8 || now < 10);
        assertEquals("the bar starts over", 10, get(player(), "scoreTotal"));
    }

    static void reward(int k) throws Exception {
        set(player(), "rewardCount", k);
        set(player(), "bonusReady", true);
        waitFor("reward " + k, new Check() {
            public boolean ok() throws Exception {
                return !(Boolean) get(player(), "bonusReady");
            }
        }, 2000);
    }

    @Test
    public void b_theRewardsUnderTheBar() throws Exception {
        byte a = (Byte) get("logic.RescueStage", "itemCountA");
        reward(3);
        assertEquals("item A", (byte) (a + 1), get("logic.RescueStage", "itemCountA"));
        byte b = (Byte) get("logic.RescueStage", "itemCountB");
        reward(6);
        assertEquals("item B", (byte) (b + 1), get("logic.RescueStage", "itemCountB"));
        set(top(), "seconds", 55);
        int minutes = (Integer) get(top(), "minutes");
        reward(7);
        assertEquals("twenty seconds carry a minute", minutes + 1, get(top(), "minutes"));
        reward(5);
        assertTrue("double score", (Boolean) get(player(), "powerUp"));
        reward(9);
        assertTrue("god mode", (Boolean) get(player(), "godMode"));
        int h = health();
        // Damage of 30 in god mode must leave health unchanged.
        call(player(), "damage", 30);
        assertEquals(h, health());
        set(player(), "godMode", false);
        set(player(), "powerUp", false);
        // Reward 10 grants double score again and sets rewardCount back to 0.
        reward(10);
        assertTrue((Boolean) get(player(), "powerUp"));
        assertEquals("the rewards start over", 0, get(player(), "rewardCount"));
        set(player(), "powerUp", false);
    }

    @Test
    public void c_fireBurnsAndTheCeilingDrains() throws Exception {
        set(player(), "health", 100);
        // Tile 10 of the floor has the fire; its warning box is shown once and clears armed.
        place(10, 20);
        assertFalse("the fire's warning shows once", (Boolean) get("logic.FireTrap", "armed"));
        assertTrue("danger icon", (Boolean) get(widget(0), "nearPlayer"));
        waitFor("the burn", healthBelow(100), 3000);

        // At tile 38 the ceiling hazard activates, debris costs health, and the hazard's state
        // becomes 1.
        place(38, 20);
        assertTrue((Boolean) get(widget(1), "activated"));
        int h = health();
        waitFor("the falling debris", healthBelow(h), 5000);
        assertEquals((byte) 1, get(widget(1), "state"));
        place(29, 11);
    }

    @Test
    public void d_pauseMenuAndActionList() throws Exception {
        // SOFT2 opens the pause list and a second SOFT2 closes it.
        tap(SOFT2);
        waitForTop("app.ui.ListMenu", 1000);
        tap(SOFT2);
        waitForTop("logic.RescueStage", 1000);

        // Each Down then Fire opens the next entry's screen, and SOFT2 returns to the list.
        // MenuBox, SkillPanel and MessageBox come in that order.
        tap(SOFT2);
        tap(DOWN);
        tap(FIRE);
        waitForTop("app.ui.MenuBox", 1000);
        tap(SOFT2);
        waitForTop("app.ui.ListMenu", 1000);
        tap(DOWN);
        tap(FIRE);
        waitForTop("app.ui.SkillPanel", 1000);
        tap(SOFT2);
        waitForTop("app.ui.ListMenu", 1000);
        tap(DOWN);
        tap(FIRE);
        waitForTop("app.ui.MessageBox", 1000);
        tap(SOFT2);
        waitForTop("app.ui.ListMenu", 1000);
        // The stage object is kept so the restart can be shown to build a new one.
        Object stage = screen();
        tap(FIRE);
        waitForTop("app.ui.MessageBox", 1000);
        // SOFT1 confirms the first entry's box; the restart is done when state 0 is back on a new
        // RescueStage.
        tap(SOFT1);
        waitFor("the restart", new Check() {
            public boolean ok() throws Exception {
                return (Integer) get("logic.RescueStage", "state") == 0 && topName().equals("logic.RescueStage");
            }
        }, 8000);
        assertNotSame(stage, screen());

        // LEFT is held while SOFT1 opens the skill panel; after closing it, the run must still
        // face left, read as flip 2.
        keyDown(LEFT);
        PlayTest.until("the run", 1, 2000);
        tap(SOFT1);
        waitForTop("app.ui.SkillPanel", 1000);
        tap(SOFT2);
        waitForTop("logic.RescueStage", 1000);
        Object flip = get(get(player(), "animation"), "flip");
        keyUp(LEFT);
        assertEquals("the run the list showed still faces left", 2, flip);

        tap(SOFT2);
        // Up then Fire opens an entry whose confirmation ends at the main menu.
        tap(UP);
        tap(FIRE);
        waitForTop("app.ui.MessageBox", 1000);
        tap(SOFT1);
        waitForTop("logic.MainMenuScreen", 2000);
    }

    @Test
    public void e_theWarningHurtsAndLavaKills() throws Exception {
        menuReady();
        tap(FIRE);
        pick(4);
        // The warned disaster at tile 60 of stage 4 is expected to take exactly 30, from 100 to
        // 70.
        place(60, 20);
        waitFor("the warned disaster", healthBelow(100), 5000);
        assertEquals(70, health());
        // placeAt is called directly, since place waits for standing and the lava kills first.
        call(player(), "placeAt", 38, 20);
        waitFor("the lava", dead(), 5000);
        failedToStageSelect();
    }

    @Test
    public void f_theQuakeAndTheFallingStonesKnockDown() throws Exception {
        pick(3);
        place(9, 20);
        waitFor("the quake", healthBelow(100), 5000);
        // The quake takes 15 and the falling stone 10: 100 to 85 to 75.
        assertEquals(85, health());
        place(38, 20);
        waitFor("the stone", healthBelow(85), 8000);
        assertEquals(75, health());
        set(top(), "minutes", 0);
        set(top(), "seconds", 1);
        // Setting the clock to 0:01 runs out time, so the stage fails.
        failedToStageSelect();
    }

    @Test
    public void g_windPushesAndTheBeamAndRockKill() throws Exception {
        pick(2);
        place(5, 20);
        final int x = x();
        waitFor("the wind", new Check() {
            public boolean ok() throws Exception {
                closeBoxes();
                // The wind counts as pushing once x drops below the starting x.
                return x() < x;
            }
        }, 15000);
        place(47, 20);
        waitFor("the falling beam", dead(), 5000);
        failedToStageSelect();

        pick(2);
        java.util.List<Integer> seen = track();
        place(61, 20);
        waitFor("the falling rock", dead(), 8000);
        // hit on the rock widget and state 110 in the track show the player was struck while the
        // rock fell.
        assertTrue("struck while it falls", (Boolean) get(widget(1), "hit") && seen.contains(110));
        failedToStageSelect();
    }

    /** Walks onto tile col of the floor and waits for the slip there. */
    static void slipsAt(int col) throws Exception {
        final java.util.List<Integer> seen = track();
        place(col, 20);
        waitFor("the slip at " + col, new Check() {
            public boolean ok() throws Exception {
                closeBoxes();
                // States 109 or 103 seen after the placement count as the slip.
                return seen.contains(109) || seen.contains(103);
            }
        }, 3000);
    }

    @Test
    public void h_waterAndMossMakeThePlayerSlip() throws Exception {
        pick(1);
        slipsAt(48);
        // The player is placed at tile 66 first, then moved to the moss at tile 64.
        place(66, 20);
        slipsAt(64);
    }
}
