/**
 * Test stand-in for the game's MIDlet: it registers itself as GameMIDlet.instance, which
 * GameScreen's static initialiser reads, but starts no canvas or thread, so a test drives the
 * game's classes on its own.
 */
public class TestMIDlet extends GameMIDlet {

    public void startApp() {
        // This must be set before GameScreen is first used, since its static initialiser reads
        // instance.
        instance = this;
    }
}
