/*
 * Clears stages 2 to 4 in a row with enterStage, then five rescues, the guide and pick for the
 * next stage. Stage 5 gets a ladder climb first, then its own clear, and its end text is checked
 * before stage select returns.
 */
package logic;

import static logic.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Stages 2 to 5 played one after another from stage select, each cleared by its people. */
public class StagesTest {
    static void clear(int stage) throws Exception {
        // stageIndex must match, so a pick that landed on the wrong stage fails here.
        assertEquals(stage, get("logic.RescueStage", "stageIndex"));
        for (int i = 0; i < 5; i++) {
            rescue(i);
        }
    }

    @Test
    public void everyStageClearsAndTheLastOneEndsTheGame() throws Exception {
        enterStage(2);
        for (int stage = 2; stage < 5; stage++) {
            clear(stage);
            assertEquals("营救成功", finishWithGuide());
            closeBoxes();
            pick(stage + 1);
        }
        // on the last stage the player is the big body: its ladder still ends at a ledge
        place(25, 20);
        // Two Up taps, then Up held, climb the ladder until the player stands on the roof at y
        // 184.
        hold(RIGHT, 300);
        tap(UP);
        tap(UP);
        keyDown(UP);
        waitFor("the roof", new Check() {
            public boolean ok() throws Exception {
                return state() == 0 && y() == 11 * 16 + 8;
            }
        }, 10000);
        keyUp(UP);
        clear(5);
        // The last stage returns its own end text instead of the usual success title.
        assertEquals("恭喜玩家顺利通过全部关卡", finishWithGuide());
        closeBoxes();
        waitForTop("logic.StageSelectScreen", 5000);
    }
}
