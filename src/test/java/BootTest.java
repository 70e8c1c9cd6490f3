/*
 * Boots the real GameMIDlet and polls GameScreen's static state for up to 60 seconds, until it
 * reaches state 13. It also records whether state 0, the menu loader, was passed on the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game as MicroEmulator starts it: GameMIDlet, its canvas thread, and the splash timer. */
@RunWith(EmulatorRunner.GameMIDletRunner.class)
public class BootTest {

    @Test
    public void startsThroughTheSplashAndTheMenuLoaderToTheSoundPrompt() throws InterruptedException {
        boolean loaded = false;
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.screenState != 13 && System.currentTimeMillis() < end) {
            // This is sampled every 20 ms, so a stay in state 0 shorter than one poll could be
            // missed.
            loaded |= GameScreen.screenState == 0;
            Thread.sleep(20);
        }
        assertTrue("went through the menu loader", loaded);
        assertEquals(13, GameScreen.screenState);
        assertTrue(GameScreen.splashDone);
        assertEquals(0, GameScreen.menuIndex);
    }
}
