/*
 * Tests GameCanvas input. keyPressed and keyReleased set and clear one bit of the static keyState
 * for each emulator key code. The cheat check steps sequenceIndex through keySequence as keys are
 * tapped and toggles cheatMode when the sequence completes. This state is static and shared across
 * tests, so each test resets it first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class GameCanvasTest {

    // the codes MicroEmulator sends: digits, '*', '#', the arrows -1..-4, Enter -5, F1 -6, F2 -7
    private static final int[][] KEYS = {
        { '2', 2 }, { -1, 2 }, { '4', 0x80 }, { -3, 0x80 }, { '6', 8 }, { -4, 8 }, { '8', 0x20 }, { -2, 0x20 },
        { '5', 0x100 }, { -5, 0x100 }, { '0', 0x200 }, { '1', 1 }, { '3', 4 }, { '7', 0x40 }, { '9', 0x10 },
        { '*', 0x1000 }, { '#', 0x2000 }, { -6, 0x400 }, { -7, 0x800 } };

    @Test
    public void eachKeySetsItsBitUntilReleasedAndHeldKeysCombine() {
        GameCanvas canvas = Game.start().canvas;
        // Clears held bits left by any earlier test, because keyState is static.
        GameCanvas.resetKeys();
        for (int i = 0; i < KEYS.length; i++) {
            canvas.keyPressed(KEYS[i][0]);
            assertEquals("key " + KEYS[i][0], KEYS[i][1], GameCanvas.keyState);
            canvas.keyReleased(KEYS[i][0]);
            assertEquals("key " + KEYS[i][0] + " released", 0, GameCanvas.keyState);
        }
        // Right (8) and 2 (2) held together give 10, and releasing one clears only its own bit.
        canvas.keyPressed(-4);
        canvas.keyPressed('2');
        assertEquals(8 | 2, GameCanvas.keyState);
        canvas.keyReleased(-4);
        assertEquals(2, GameCanvas.keyState);
        canvas.keyReleased('2');
    }

    /**
     * Feeds one press and then one release through updateKeys and checkCheatSequence, so each tap
     * is seen both down and up.
     */
    private static void tap(int bit) {
        GameCanvas.keyState = bit;
        GameCanvas.updateKeys();
        GameCanvas.checkCheatSequence();
        GameCanvas.keyState = 0;
        GameCanvas.updateKeys();
        GameCanvas.checkCheatSequence();
    }

    @Test
    public void cheatSequenceTogglesOnlyWhenEnteredInOrder() {
        GameCanvas.resetKeys();
        GameCanvas.cheatMode = false;
        GameCanvas.sequenceIndex = 0;
        for (int i = 0; i < GameCanvas.keySequence.length - 1; i++) {
            tap(GameCanvas.keySequence[i]);
        }
        // Fire (0x100) stands in for the last key, and the assertions expect it to send
        // sequenceIndex back to 0 with cheatMode still off.
        tap(0x100);
        assertEquals("a wrong key starts over", 0, GameCanvas.sequenceIndex);
        assertFalse(GameCanvas.cheatMode);

        for (int i = 0; i < GameCanvas.keySequence.length; i++) {
            tap(GameCanvas.keySequence[i]);
        }
        assertTrue(GameCanvas.cheatMode);
        // A second complete entry toggles cheatMode back off.
        for (int i = 0; i < GameCanvas.keySequence.length; i++) {
            tap(GameCanvas.keySequence[i]);
        }
        assertFalse("entered again, it switches back", GameCanvas.cheatMode);
    }
}
