package app.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** The press and release edges every screen reads its keys through. */
public class KeyInputTest {
    @Test
    public void aPressReadsOnceAndAReleaseWithinTheSameFrameDoesNotHideIt() {
        KeyInput.press('5');
        KeyInput.release('5');
        assertTrue(KeyInput.isMenuHeld());
        KeyInput.update();
        assertFalse(KeyInput.isMenuHeld());
        KeyInput.update();
        KeyInput.press('5');
        assertTrue("a new press after the release reads again", KeyInput.isMenuHeld());
        KeyInput.release('5');
        KeyInput.update();
        KeyInput.update();
    }

    @Test
    public void aPressRightAfterAReleaseWaitsOneFrame() {
        KeyInput.press(-4);
        KeyInput.update();
        KeyInput.release(-4);
        KeyInput.press(-4);
        assertFalse(KeyInput.isRightHeld());
        KeyInput.update();
        assertTrue(KeyInput.isRightHeld());
        KeyInput.release(-4);
        KeyInput.update();
        KeyInput.update();
    }

    @Test
    public void heldDirectionsAndOneFrameSoftKeys() {
        KeyInput.press(-2);
        KeyInput.press(-3);
        KeyInput.press(-6);
        assertFalse("Down counts as pressed only from its second frame", KeyInput.isDownPressed());
        assertTrue(KeyInput.isLeftPressed());
        assertTrue(KeyInput.isOkHeld());
        KeyInput.update();
        assertTrue(KeyInput.isDownPressed());
        assertTrue(KeyInput.isLeftPressed());
        assertFalse("the soft key lasts one frame though still down", KeyInput.isOkHeld());
        KeyInput.release(-2);
        KeyInput.release(-3);
        KeyInput.release(-6);
        KeyInput.update();
        assertFalse(KeyInput.isLeftPressed());
        KeyInput.press(-99);
        assertFalse(KeyInput.isLeftPressed() || KeyInput.isOkHeld() || KeyInput.isMenuHeld());
    }
}
