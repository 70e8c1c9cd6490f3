import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator, as the game runs: the emulator is started headless with
 * a MIDlet, and the test class is loaded again through that MIDlet's class loader, so it shares the
 * game's classes, statics and resource lookup. Each test class runs in its own JVM (see pom.xml).
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

    /**
     * These classes are resolved by the parent loader, so the annotations, the assertions and the
     * runner are the same classes JUnit checks against.
     */
    private static final String[] SHARED = {
        "org.junit.Test", "org.junit.Assert", "org.junit.Before", "org.junit.After",
        "org.junit.runner.RunWith", "EmulatorRunner", "EmulatorRunner$GameMIDletRunner" };

    /** Starts the game's own MIDlet, which runs its canvas thread as the emulator drives it. */
    public static class GameMIDletRunner extends EmulatorRunner {
        public GameMIDletRunner(Class klass) throws InitializationError {
            super(klass, "GameMIDlet");
        }
    }

    /**
     * By default TestMIDlet is started, which creates no canvas thread.
     */
    public EmulatorRunner(Class klass) throws InitializationError {
        this(klass, "TestMIDlet");
    }

    protected EmulatorRunner(Class klass, String midlet) throws InitializationError {
        super(inEmulator(klass, midlet));
    }

    private static Class inEmulator(Class klass, String midlet) throws InitializationError {
        try {
            // Both class folders go on the MIDlet's class path, so the test class must be loadable
            // from there too.
            Headless.main(new String[] {
                "--appclasspath", new File("target/classes").getAbsolutePath(),
                "--appclasspath", new File("target/test-classes").getAbsolutePath(),
                midlet });
            MIDlet started = MIDletBridge.getCurrentMIDlet();
            // Fails early if the emulator started no MIDlet or a different one.
            if (started == null || !started.getClass().getName().equals(midlet)) {
                throw new InitializationError("MicroEmulator did not start " + midlet);
            }
            // JUnit's own types must stay the ones the runner knows, so they come from the parent.
            MIDletClassLoader loader = (MIDletClassLoader) started.getClass().getClassLoader();
            for (int i = 0; i < SHARED.length; i++) {
                loader.disableClassPreporcessing(SHARED[i]);
            }
            // JUnit then runs this copy of the class, not the one it was handed.
            return loader.loadClass(klass.getName());
        } catch (ClassNotFoundException e) {
            throw new InitializationError(e);
        }
    }
}
