/*
 * Plays MIDI music stored as entries of one archive resource, caching one realized Player per
 * entry. loadArchive reads the archive header into the shared offsets and sizes tables; seekEntry
 * reopens the resource and skips to an entry, leaving the shared stream positioned for readEntry,
 * which reads the bytes and closes it. loadPlayer chains these for the "/m" archive and wraps the
 * bytes in a Player, and play starts one while stopping the one before. stopAll, resume and
 * release stop, restart or drop the players.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {

    public static boolean soundEnabled = true, soundReady = true;
    /**
     * offsets holds each entry's start counted from the end of the header; sizes holds the gap to
     * the next entry's offset.
     */
    private static int[] offsets, sizes;
    private static String resourcePath = "";
    public static int count = 0;
    private static int headerSize = 0;
    /**
     * Shared by seekEntry and readEntry, so an entry must be read right after it is sought.
     */
    private static InputStream stream;
    private static Player[] midiPlayers;
    private static Player[] sfxPlayers;

    /**
     * -1 means no player is running; lastMidi survives stopAll so resume can restart it.
     */
    public static int currentMidi = -1,
            currentSfx = -1,
            lastMidi = -1,
            spareIndex = -1;
    public static int volume = 50;

    /**
     * Values outside 0 to 100 are ignored; otherwise the new level is applied at once to any
     * current players and later by play.
     */
    public static void setVolume(int vol) {
        if (vol < 0 || vol > 100) {
            return;
        }
        volume = vol;
        if (currentMidi != -1 && midiPlayers[currentMidi] != null) {
            VolumeControl volumeControl
                    = (VolumeControl) midiPlayers[currentMidi].getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
        if (currentSfx != -1 && sfxPlayers[currentSfx] != null) {
            VolumeControl volumeControl
                     = (VolumeControl) sfxPlayers[currentSfx].getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
    }

    /**
     * Returns early when passed the same String object as the archive already loaded, so its
     * header is read only once.
     */
    public static boolean loadArchive(String archivePath) {
        if (archivePath == resourcePath) {
            return true;
        }
        resourcePath = archivePath;
        try {
            stream = resourcePath.getClass().getResourceAsStream(archivePath);
            // The count is a big-endian 16-bit value built from two reads.
            count = (stream.read() & 255) << 8 | (stream.read() & 255);
            // Two count bytes plus four bytes per offset; for 3 entries the header is 2 + 12 = 14
            // bytes.
            headerSize = 2 + (count << 2);

            offsets = new int[count];
            sizes = new int[count];

            for (int i = 0; i < count; ++i) {
                offsets[i] = (stream.read() & 255) << 24
                        | (stream.read() & 255) << 16
                        | (stream.read() & 255) << 8
                        | stream.read() & 255;
                // An entry's size is known only once the next offset is read, so each pass fills
                // the previous slot.
                if (i != 0) {
                    sizes[i - 1] = offsets[i] - offsets[i - 1];
                }
            }
            stream.close();
            stream = null;
            System.gc();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The resource stream cannot rewind, so it is reopened for every seek; an out-of-range index
     * leaves the stream untouched.
     */
    public static void seekEntry(int index) {
        if (index < 0 || index >= count) {
            return;
        }
        try {
            stream = resourcePath.getClass().getResourceAsStream(resourcePath);
            stream.skip(offsets[index] + headerSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // read an entry of the archive
    public static byte[] readEntry(int index, byte[] data) {
        // When data is given, its length decides how many bytes are read; otherwise a buffer of
        // the entry's size is made. On a read error the buffer is still returned.
        if (index < 0 || index >= count) {
            return null;
        }

        seekEntry(index);
        try {
            if (data == null) {
                data = new byte[sizes[index]];
            }
            new DataInputStream(stream).readFully(data);
            stream.close();
            stream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        return data;
    }

    /**
     * Builds the player for an entry of "/m" and stores it in the cache; creation errors are
     * printed and leave that slot empty.
     */
    public static void loadPlayer(int index) {
        if (index < 0 || index > 10) {
            return;
        }
        if (midiPlayers == null) {
            midiPlayers = new Player[10];
        }
        byte[] midiData;
        loadArchive("/m");
        midiData = readEntry(index, null);
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(midiData);
            midiPlayers[index] = Manager.createPlayer(byteStream, "audio/midi");
            midiPlayers[index].realize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        midiData = null;
        System.gc();
    }

    /**
     * Loads the player on first use. numPlay goes to setLoopCount, and any playback error is
     * silently dropped.
     */
    public static void play(int soundId, int numPlay) {
        if (!soundEnabled || soundId < 0 || soundId >= 10) {
            return;
        }

        if (midiPlayers == null || midiPlayers[soundId] == null) {
            loadPlayer(soundId);
        }
        try {
            // The running player is stopped first so only one tune sounds at a time.
            if (currentMidi != -1 && midiPlayers[currentMidi] != null) {
                if (midiPlayers[currentMidi].getState() == Player.STARTED) {
                    midiPlayers[currentMidi].stop();
                }
            }
            VolumeControl vc
                     = (VolumeControl) midiPlayers[soundId].getControl("VolumeControl");
            vc.setLevel(volume);
            midiPlayers[soundId].realize();
            midiPlayers[soundId].setLoopCount(numPlay);
            midiPlayers[soundId].start();
            currentMidi = soundId;
            lastMidi = soundId;
        } catch (Exception e) {

        }
    }

    /**
     * Stops only players in the STARTED state and keeps them cached, so a later play or resume
     * needs no reload.
     */
    public static void stopAll() {
        try {
            if (midiPlayers != null) {
                for (int i = 0; i < 10; i++) {
                    if (midiPlayers[i] != null) {
                        if (midiPlayers[i].getState() == Player.STARTED) {
                            midiPlayers[i].stop();
                        }
                    }
                }
            }
            if (sfxPlayers != null) {
                for (int j = 0; j < 2; j++) {
                    if (sfxPlayers[j] != null) {
                        if (sfxPlayers[j].getState() == Player.STARTED) {
                            sfxPlayers[j].stop();
                        }
                    }
                }
            }
            currentMidi = -1;
            currentSfx = -1;
        } catch (Exception e) {
        }
    }

    public static void resume() {
        try {
            if (midiPlayers != null
                    && lastMidi >= 0 && lastMidi < midiPlayers.length
                    && midiPlayers[lastMidi] != null) {
                midiPlayers[lastMidi].realize();
                midiPlayers[lastMidi].start();
                currentMidi = lastMidi;
            }
        } catch (Exception e) {
        }
    }

    /**
     * After this midiPlayers is null, so the next play loads its player again through loadPlayer.
     */
    public static void release() {
        stopAll();
        if (sfxPlayers != null) {
            for (int i = 0; i < sfxPlayers.length; i++) {
                if (sfxPlayers[i] != null) {
                    sfxPlayers[i].close();
                    sfxPlayers[i] = null;
                }
            }
            sfxPlayers = null;
        }
        if (midiPlayers != null) {
            for (int i = 0; i < midiPlayers.length; i++) {
                if (midiPlayers[i] != null) {
                    midiPlayers[i].close();
                    midiPlayers[i] = null;
                }
            }
            midiPlayers = null;
        }
        System.gc();
    }
}
