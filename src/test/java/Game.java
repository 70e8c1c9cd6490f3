import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the game the way its canvas thread does: each frame sets the held keys and calls
 * GameCanvas.paint, which updates GameScreen's state machine and draws it.
 */
public class Game {

    /**
     * These are the bits of GameCanvas.keyState that the arrows, Enter and '0' set, as
     * GameCanvasTest checks.
     */
    public static final int UP = 2, LEFT = 0x80, RIGHT = 8, DOWN = 0x20, FIRE = 0x100, SPECIAL = 0x200;

    public static GameCanvas canvas;
    private static Graphics graphics;

    public static GameScreen start() {
        // Created once per JVM. Later calls reuse the canvas and all its static game state.
        if (canvas == null) {
            canvas = new GameCanvas(GameMIDlet.instance);
            // An off-screen 240x320 image takes the place of the display, so paint draws nothing
            // visible.
            graphics = Image.createImage(240, 320).getGraphics();
        }
        return canvas.screen;
    }

    public static void frame(int keys) {
        GameCanvas.keyState = keys;
        canvas.paint(graphics);
    }

    public static void frames(int keys, int n) {
        for (int i = 0; i < n; i++) {
            frame(keys);
        }
    }

    /**
     * The key is down for exactly one frame and up on the next.
     */
    public static void press(int key) {
        frame(key);
        frame(0);
    }

    /**
     * Returns false if the state is not reached within maxFrames frames.
     */
    public static boolean runUntil(int screenState, int maxFrames) {
        for (int i = 0; i < maxFrames && GameScreen.screenState != screenState; i++) {
            frame(0);
        }
        return GameScreen.screenState == screenState;
    }

    /** Loads a level with the game's loader and starts play at its title screen. */
    public static Stage play(int level) {
        GameScreen screen = start();
        // The level is chosen before state 1 starts loading. State 11 is its title screen, which
        // FIRE leaves.
        screen.world.setTile(level);
        GameScreen.setState(1);
        if (!runUntil(11, 200)) {
            throw new AssertionError("level " + level + " stopped loading at step " + GameScreen.stateFrame);
        }
        press(FIRE);
        return screen.world;
    }
}
