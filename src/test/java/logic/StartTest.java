/*
 * Starts the game and expects the splash screen on top first, then the sound prompt within 5000
 * ms.
 */
package logic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashGivesWayToTheSoundPrompt() throws Exception {
        Game.start();
        assertEquals("app.ui.SplashScreen", Game.topName());
        Game.waitForTop("app.ui.MusicPrompt", 5000);
    }
}
