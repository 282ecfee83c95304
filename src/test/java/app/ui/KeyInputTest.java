/*
 * Checks the frame edges of KeyInput by calling press, release and update directly, with update
 * standing for the end of a frame. KeyInput's state is static and shared by all three tests, so
 * each test releases its keys and calls update twice before it ends; the next test then starts
 * from nothing held.
 */
package app.ui;

import static org.junit.Assert.*;

import org.junit.Test;

/** The press and release edges every screen reads its keys through. */
public class KeyInputTest {
    @Test
    public void aPressReadsOnceAndAReleaseWithinTheSameFrameDoesNotHideIt() {
        // A press and release inside one frame must still read as one select press until the next
        // update clears it.
        KeyInput.press('5');
        KeyInput.release('5');
        assertTrue(KeyInput.isSelectPressed());
        KeyInput.update();
        assertFalse(KeyInput.isSelectPressed());
        // The second update lets the release settle, so the press on the next line counts as a new
        // edge.
        KeyInput.update();
        KeyInput.press('5');
        assertTrue("a new press after the release reads again", KeyInput.isSelectPressed());
        KeyInput.release('5');
        KeyInput.update();
        KeyInput.update();
    }

    @Test
    public void aPressRightAfterAReleaseWaitsOneFrame() {
        KeyInput.press(-4);
        KeyInput.update();
        // Releasing and pressing in the same frame leaves no edge this frame; the press only reads
        // after the next update.
        KeyInput.release(-4);
        KeyInput.press(-4);
        assertFalse(KeyInput.isRightPressed());
        KeyInput.update();
        assertTrue(KeyInput.isRightPressed());
        KeyInput.release(-4);
        KeyInput.update();
        KeyInput.update();
    }

    @Test
    public void heldDirectionsAndOneFrameSoftKeys() {
        // Down, Left and the soft key -6 go down together, to show the different lifetimes of held
        // directions and one-frame soft keys.
        KeyInput.press(-2);
        KeyInput.press(-3);
        KeyInput.press(-6);
        assertFalse("Down counts as held only from its second frame", KeyInput.isDownHeld());
        assertTrue(KeyInput.isLeftHeld());
        assertTrue(KeyInput.isOkPressed());
        KeyInput.update();
        assertTrue(KeyInput.isDownHeld());
        assertTrue(KeyInput.isLeftHeld());
        assertFalse("the soft key lasts one frame though still down", KeyInput.isOkPressed());
        KeyInput.release(-2);
        KeyInput.release(-3);
        KeyInput.release(-6);
        KeyInput.update();
        assertFalse(KeyInput.isLeftHeld());
        // An unknown code such as -99 must not set any of the key flags that are checked.
        KeyInput.press(-99);
        assertFalse(KeyInput.isLeftHeld() || KeyInput.isOkPressed() || KeyInput.isSelectPressed());
    }
}
