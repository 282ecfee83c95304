/*
 * Plays the title side on one MIDlet started once in up(), pressing keys and reading or setting
 * private fields by name through Game. Each test leans on what earlier ones left behind: a leaves
 * the sound off for c, g stores the purchase record that lets h and i reach stage select, and j
 * ends the MIDlet, so it has to run last. mainMenu puts each test back on a fresh main menu.
 */
package logic;

import static logic.Game.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title side, from the sound prompt to stage select and the saved unlocks, played on one
 * running MIDlet, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    @BeforeClass
    public static void up() throws Exception {
        start();
        waitForTop("app.ui.MusicPrompt", 5000);
    }

    /** Back to a fresh main menu, as the game's own startGame does, past its intro. */
    static void mainMenu(int item) throws Exception {
        call(get("logic.GameMIDlet", "screen"), "startGame");
        menuReady();
        // A fresh menu starts on item 0, so mainMenu(3) taps RIGHT three times and then expects
        // selectedIndex 3.
        for (int i = 0; i < item; i++) {
            tap(RIGHT);
        }
        assertEquals(item, get(top(), "selectedIndex"));
    }

    static Object player() throws Exception {
        return get("logic.SoundPlayer", "player");
    }

    static void musicPlays() throws Exception {
        waitFor("the music", new Check() {
            public boolean ok() throws Exception {
                // 400 is the MMAPI Player.STARTED state; the null check comes first so getState
                // never runs before a player exists.
                return player() != null && (Integer) call(player(), "getState") == 400;
            }
        }, 3000);
    }

    @Test
    public void a_soundPromptYesLoopsTheMusicAndNoLeavesItOff() throws Exception {
        // SOFT1 answers yes; the loop count of -1 is MMAPI's value for looping without end.
        tap(SOFT1);
        waitForTop("logic.MainMenuScreen", 2000);
        assertEquals(0, get("app.ui.MenuBox", "selectedOption"));
        musicPlays();
        assertEquals("loops", -1, get(player(), "iLoopCount"));

        call(player(), "close");
        set("logic.SoundPlayer", "player", null);
        // getConstructors gives no set order, so this relies on MusicPrompt having a single public
        // constructor.
        Object prompt = cls("app.ui.MusicPrompt").getConstructors()[0].newInstance(get("app.ui.Screen", "display"));
        call(get("logic.GameMIDlet", "screen"), "setScreen", prompt);
        // SOFT2 answers no: option 1 is stored, which test c starts from, and no player is made.
        tap(SOFT2);
        waitForTop("logic.MainMenuScreen", 2000);
        assertEquals(1, get("app.ui.MenuBox", "selectedOption"));
        assertNull(player());
    }

    @Test
    public void b0_recordStoreKeepsOneRecordOfFlags() throws Exception {
        // Runs between a and b, since '0' sorts before '_' in name order; each true is stored as
        // byte 1 and each false as 0.
        Class<?> rs = cls("app.ui.RecordStoreUtil");
        call(rs, "saveFlags", "flags_test", new boolean[] {true, false, true});
        call(rs, "saveFlags", "flags_test", new boolean[] {false, true, false});
        assertArrayEquals(new byte[] {1, 0, 1}, (byte[]) call(rs, "loadBytes", "flags_test"));
        assertTrue((Boolean) call(rs, "deleteStore", "flags_test"));
        assertNull(call(rs, "loadBytes", "flags_test"));
    }

    @Test
    public void b_mainMenuBrowsesItsFiveItemsWithinBounds() throws Exception {
        mainMenu(0);
        // LEFT on item 0 stays at 0, and five RIGHT taps from 0 would reach 5 but stop on the last
        // item, 4.
        tap(LEFT);
        assertEquals(0, get(top(), "selectedIndex"));
        for (int i = 0; i < 5; i++) {
            tap(RIGHT);
        }
        assertEquals(4, get(top(), "selectedIndex"));
        tap(LEFT);
        assertEquals(3, get(top(), "selectedIndex"));
    }

    @Test
    public void c_settingsSwitchesTheMusicOnAndOff() throws Exception {
        assertEquals("sound was left off", 1, get("app.ui.MenuBox", "selectedOption"));
        mainMenu(1);
        tap(FIRE);
        waitForTop("app.ui.MenuBox", 1000);
        // Each FIRE flips the music: the first starts it and sets option 0, the second stops it
        // and sets option 1.
        tap(FIRE);
        musicPlays();
        assertEquals(0, get("app.ui.MenuBox", "selectedOption"));
        tap(FIRE);
        assertEquals(1, get("app.ui.MenuBox", "selectedOption"));
        assertNotEquals(400, call(player(), "getState"));
        tap(SOFT2);
        waitForTop("logic.MainMenuScreen", 1000);
    }

    @Test
    public void d_helpShowsElevenMovesWithTheirAnimations() throws Exception {
        mainMenu(2);
        tap(FIRE);
        waitForTop("app.ui.SkillPanel", 1000);
        Object panel = top();
        // Twelve taps overrun the end, so the index stops at 10, the eleventh move, and one LEFT
        // steps back to the tenth.
        for (int i = 0; i < 12; i++) {
            tap(RIGHT);
        }
        assertEquals(10, get(panel, "index"));
        assertEquals("前空翻", get(get(panel, "animation"), "name"));
        tap(LEFT);
        assertEquals("蹬墙转向", get(get(panel, "animation"), "name"));
        int x = (Integer) get(panel, "descX");
        Thread.sleep(300);
        assertTrue("the description scrolls", (Integer) get(panel, "descX") < x);
        tap(SOFT2);
        waitForTop("logic.MainMenuScreen", 1000);
    }

    @Test
    public void e_aboutScrollsItsTextAndCloses() throws Exception {
        mainMenu(3);
        tap(FIRE);
        waitForTop("app.ui.DialogScreen", 1000);
        Object about = top();
        String[][] lines = (String[][]) get(get(about, "text"), "lines");
        assertTrue(lines.length > (Integer) get(about, "visibleLines"));
        hold(DOWN, 2000);
        // Two seconds of DOWN reaches the bottom, where scrollIndex stops at lines minus visible
        // lines, so 12 lines with 8 visible stop at 4.
        int max = lines.length - (Integer) get(about, "visibleLines");
        assertEquals(max, get(about, "scrollIndex"));
        hold(UP, 300);
        assertTrue((Integer) get(about, "scrollIndex") < max);
        tap(SOFT2);
        waitForTop("logic.MainMenuScreen", 1000);
    }

    @Test
    public void f_startUnpaidGoesBackToTheMenu() throws Exception {
        mainMenu(0);
        tap(FIRE);
        waitFor("the menu again", new Check() {
            public boolean ok() throws Exception {
                // PayService answers unpaid by default, so Start falls back to the menu and its
                // intro without writing ldxn_pay.
                return topName().equals("logic.MainMenuScreen") && (Boolean) get(top(), "introPlaying");
            }
        }, 3000);
        assertNull(call(cls("app.ui.RecordStoreUtil"), "loadBytes", "ldxn_pay"));
    }

    @Test
    public void g_startPaidStoresThePurchaseAndTheRecordSkipsPayment() throws Exception {
        call(cls("billing.pay.PayService"), "setAnswerPaid", true);
        mainMenu(0);
        tap(FIRE);
        waitForTop("logic.StageSelectScreen", 3000);
        assertNotNull(call(cls("app.ui.RecordStoreUtil"), "loadBytes", "ldxn_pay"));

        // Answered unpaid again, the second start still reaches stage select because the stored
        // record skips payment; this also leaves the answer off for later tests.
        call(cls("billing.pay.PayService"), "setAnswerPaid", false);
        mainMenu(0);
        tap(FIRE);
        waitForTop("logic.StageSelectScreen", 3000);
    }

    @Test
    public void h_stageSelectStepsOnlyIntoUnlockedStagesAndStartsOne() throws Exception {
        mainMenu(0);
        tap(FIRE);
        curtainDone();
        Object select = top();
        tap(RIGHT);
        // RIGHT is ignored while stage 2 is locked, so the stage stays at 1.
        assertEquals("stage 2 is locked", 1, get(select, "stage"));
        hold(DOWN, 300);
        assertEquals(1, get(select, "cursor"));
        tap(UP);
        assertEquals(0, get(select, "cursor"));
        tap(SOFT2);
        waitForTop("logic.MainMenuScreen", 1000);
    }

    @Test
    public void i_savedUnlocksAreReadBackByStartGame() throws Exception {
        // as a new run: the record holds stage 2 unlocked, the game's own table does not
        call(cls("app.ui.RecordStoreUtil"), "saveFlags", "jhys_stageRec",
                new boolean[] {true, true, false, false, false});
        // The static table is cleared after the record is saved, so only reading the record can
        // unlock stage 2; checking this held array afterwards shows the game writes into it rather
        // than replacing it.
        boolean[] unlocked = (boolean[]) get("logic.StageSelectScreen", "unlocked");
        unlocked[1] = false;
        mainMenu(0);
        tap(FIRE);
        waitForTop("logic.StageSelectScreen", 3000);
        assertTrue(unlocked[1]);
        curtainDone();
        Object select = top();
        // With stage 2 open, RIGHT now reaches it, and SOFT1 starts it as RescueStage with
        // stageIndex 2.
        tap(RIGHT);
        assertEquals(2, get(select, "stage"));
        tap(SOFT1);
        waitForTop("logic.RescueStage", 2000);
        assertEquals(2, get("logic.RescueStage", "stageIndex"));
    }

    @Test
    public void j_exitBoxNoClosesAndYesEndsTheMidlet() throws Exception {
        mainMenu(4);
        tap(FIRE);
        waitForTop("app.ui.MessageBox", 1000);
        // SOFT2 answers no and leaves the menu on item 4, so the next FIRE reopens the exit box.
        tap(SOFT2);
        waitForTop("logic.MainMenuScreen", 1000);
        tap(FIRE);
        waitForTop("app.ui.MessageBox", 1000);
        keyDown(SOFT1);
        // After the yes key, the test waits up to 2000 ms for GameMIDlet's static midlet field to
        // go null.
        waitFor("the MIDlet to end", new Check() {
            public boolean ok() throws Exception {
                return get("logic.GameMIDlet", "midlet") == null;
            }
        }, 2000);
    }
}
