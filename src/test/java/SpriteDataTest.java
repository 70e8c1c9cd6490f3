/*
 * Checks SpriteData loading for the pack "a" and MusicPlayer's track archive. A sprite is
 * requested with createInstance, and setGroupSize and loadFrames queue its images. buildAllBounds
 * then loads them over the set number of calls, returning true once all are in. clearFrames
 * releases every image so a new session can start from the beginning.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class SpriteDataTest {

    @Test
    public void aSpriteLoadsWithItsHitBoxAndImages() {
        SpriteData pack = new SpriteData("a");
        assertEquals(230, pack.getFrameCount());
        // Sprite 83 is requested with a second argument of 1, while the one-shot death animation
        // below uses 0.
        Animation idle = pack.createInstance(83, 1);
        pack.setGroupSize(1);
        pack.loadFrames();
        // A group size of 1 loads every queued image in a single call.
        assertTrue(pack.buildAllBounds());

        assertEquals(4, pack.partImages[83].length);
        assertNull("a sprite nobody asked for stays unloaded", pack.partImages[84]);
        assertArrayEquals(new short[] { -8, -32, 16, 32 }, idle.getHitBox(false, false));
        // Mirroring moves the left edge from x to -x - width + 1, so -8 with width 16 becomes 8 -
        // 16 + 1 = -7.
        assertArrayEquals("mirrored about x", new short[] { -7, -32, 16, 32 }, idle.getHitBox(true, false));
        int image = pack.partImages[83][0][0];
        assertEquals(16, pack.imageBank.images[image].getWidth());
        assertEquals(32, pack.imageBank.images[image].getHeight());
        assertEquals(16, idle.frameWidth(0, 0));
        // frameBounds holds left, top, right and bottom, derived from the hit box as -8 + 16 = 8
        // and -32 + 32 = 0.
        assertArrayEquals(new short[] { -8, -32, 8, 0 }, pack.frameBounds[83]);

        // a looping animation wraps; a one-shot one holds its last frame and reports finished
        Animation death = pack.createInstance(17, 0);
        // The newly requested sprite needs its own loadFrames and buildAllBounds before it has
        // images.
        pack.loadFrames();
        assertTrue(pack.buildAllBounds());
        // 100 advances exceed both animations' frame counts, so the looping one must have wrapped
        // and the one-shot one must have stopped.
        for (int i = 0; i < 100; i++) {
            idle.advance();
            death.advance();
        }
        assertTrue(death.finished);
        assertEquals(pack.partImages[17].length - 1, death.frameIndex);
        assertFalse(idle.finished);
    }

    @Test
    public void pendingImagesAreSpreadOverTheGroupCountAndReleased() {
        SpriteData pack = new SpriteData("a");
        int[] sprites = { 83, 44, 27, 54, 52, 185 };   // player, shooter, boss, bolt, platform, loader: one image each
        for (int i = 0; i < sprites.length; i++) {
            pack.createInstance(sprites[i], 1);
        }
        // Three calls share the six queued images, two per call.
        pack.setGroupSize(3);
        pack.loadFrames();
        assertFalse(pack.buildAllBounds());
        assertFalse(pack.buildAllBounds());
        assertTrue("two images a call, six in three calls", pack.buildAllBounds());
        for (int i = 0; i < sprites.length; i++) {
            assertNotNull(pack.imageBank.images[pack.partImages[sprites[i]][0][0]]);
        }

        // After clearFrames both the sprite table entries and the image bank are empty.
        pack.clearFrames();
        assertNull(pack.partImages[83]);
        for (int i = 0; i < pack.imageBank.images.length; i++) {
            assertNull(pack.imageBank.images[i]);
        }
        pack.createInstance(83, 1);
        pack.setGroupSize(1);
        pack.loadFrames();
        assertTrue("a new session loads from the start", pack.buildAllBounds());
        assertNotNull(pack.imageBank.images[pack.partImages[83][0][0]]);
    }

    @Test
    public void musicTracksAreReadFromTheArchive() {
        assertTrue(MusicPlayer.loadArchive("/m"));
        assertEquals("11 offsets for 10 tracks", 11, MusicPlayer.count);
        for (int track = 0; track < 10; track++) {
            // The assertions expect each entry to be a complete standard MIDI file, starting with
            // the MThd header.
            byte[] midi = MusicPlayer.readEntry(track, null);
            assertEquals("MThd", new String(midi, 0, 4));
            // The bytes FF 2F 00 are the standard MIDI end-of-track meta event, so a cut-off entry
            // would fail this check.
            assertArrayEquals("track " + track + " ends with its end-of-track event", new byte[] { (byte) 0xff, 0x2f, 0 },
                new byte[] { midi[midi.length - 3], midi[midi.length - 2], midi[midi.length - 1] });
        }
        // Index 11 lies past the last offset, and readEntry returns null for it.
        assertNull(MusicPlayer.readEntry(11, null));
    }
}
