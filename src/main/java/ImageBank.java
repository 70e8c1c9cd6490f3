/*
 * Builds indexed-color PNG images at run time from three packed resources and decodes each one
 * with the platform Image class. Loading is spread over several calls so that only a few images
 * are decoded per call. The constructor reads only the image count from the header resource and
 * sizes the per-image arrays. Callers mark indices with markPending, may set a group size, then
 * call loadPending repeatedly until it returns true. The first call of a session reads every
 * palette, every 11-byte header entry and the offset table, and later calls continue from where
 * the shared data stream stopped. groupEntries and maxChunkSize are static, so every ImageBank
 * instance shares them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageBank {
    /**
     * Indexed like the header entries; a slot stays null until its image is decoded, and it also
     * stays null for an entry whose width is 0.
     */
    public Image[] images;
    private String headerPath;
    private String chunkPath;
    private String offsetPath;
    /**
     * Set by markPending and cleared as each index is handled. Because markPending ignores an
     * index that is already marked, pendingCount counts distinct indices.
     */
    private boolean[] pending;
    private int pendingCount;
    /**
     * Counts the indices handled in the current session, whether decoded or passed over; the
     * session ends when it reaches pendingCount.
     */
    private int loadedCount;
    /**
     * Must be positive, because loadPending divides by it to get the per-call image limit.
     */
    private int groupSize = 1;
    /**
     * -1 means no session is open. Otherwise it holds the last index whose bytes were read from
     * dataStream, which tells loadPending how far to skip.
     */
    private int currentIndex = -1;
    private int imageCount;
    /**
     * Each palette array holds the palette bytes followed by the 4 bytes of that chunk's CRC, as
     * stored; transparency arrays have the same layout and are null when the stored size is 0.
     */
    private byte[][] palettes;
    private byte[][] transparencies;
    /**
     * Entry i+1 minus entry i gives image i's data size, so the table needs one more entry than
     * the highest index that is read.
     */
    private int[] dataOffsets;
    private DataInputStream indexStream;
    private DataInputStream dataStream;
    public short[] widths;
    public short[] heights;
    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };

    /** Reusable buffer for assembling one PNG file, sized to maxChunkSize. */
    public byte[] pngBuffer;
    /**
     * 11 big-endian bytes per image: width (2), height (2), bit depth (1), precomputed IHDR CRC
     * (4) and palette index (2).
     */
    public static byte[][] groupEntries;
    /** Largest PNG this loading session needs.  Computed from the entry
     *  headers during the first loadPending() call of a session.
     *  0 = not yet computed. */
    public static int maxChunkSize = 0;

    public ImageBank(String headerPath, String chunkPath, String offsetPath) {
        this.headerPath = headerPath;
        this.chunkPath = chunkPath;
        this.offsetPath = offsetPath;
        try {
            // The header resource starts with a short count, and only that count is read here; if
            // the read throws, the arrays stay null.
            indexStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.headerPath).toString()));
            imageCount = indexStream.readShort();
            images = new Image[imageCount];
            pending = new boolean[imageCount];
            widths = new short[imageCount];
            heights = new short[imageCount];
            indexStream.close();
            indexStream = null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * The index must lie within 0 to imageCount-1.
     */
    public void markPending(int index) {
        if (!pending[index]) {
            pending[index] = true;
            pendingCount++;
        }
    }

    /**
     * Only the counters and the session marker are reset; open streams, tables and pending marks
     * are left as they are.
     */
    public void reset() {
        currentIndex = -1;
        loadedCount = 0;
        pendingCount = 0;
    }

    /**
     * Drops the loaded images and the pending marks and resets the counters, so the next loading
     * session starts clean.
     */
    public void releaseImages() {
        for (int i = 0; i < imageCount; i++) {
            images[i] = null;
            pending[i] = false;
        }
        reset();
        // This is a static field, so clearing it makes the next session of any instance recompute
        // the buffer size.
        maxChunkSize = 0;
    }

    public void setGroupSize(int size) {
        groupSize = size;
    }

    /**
     * Returns true once every pending index has been handled, and also returns true at once when
     * nothing is pending. Returns false while indices remain or after an exception, which is
     * printed; nothing is reset on failure.
     */
    public boolean loadPending() {
        if (loadedCount >= pendingCount) {
            return true;
        }
        boolean complete = false;
        try {
            if (currentIndex == -1) {
                // The chunk resource holds a short palette count, then for each palette a short
                // length and its bytes, then a short transparency length and, only when that
                // length is positive, its bytes.
                DataInputStream paletteStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(chunkPath).toString()));
                short paletteCount = paletteStream.readShort();
                palettes = new byte[paletteCount][];
                transparencies = new byte[paletteCount][];
                for (short i = 0; i < paletteCount; i++) {
                    palettes[i] = new byte[paletteStream.readShort()];
                    paletteStream.readFully(palettes[i]);
                    short transparencySize = paletteStream.readShort();
                    if (transparencySize > 0) {
                        transparencies[i] = new byte[transparencySize];
                        paletteStream.readFully(transparencies[i]);
                    }
                }
                paletteStream.close();
                paletteStream = null;
                System.gc();
                Thread.sleep(50L);
                indexStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(headerPath).toString()));
                short entryCount = indexStream.readShort();
                groupEntries = new byte[entryCount][11];
                for (short i = 0; i < entryCount; i++) {
                    indexStream.readFully(groupEntries[i]);
                }
                indexStream.close();
                indexStream = null;
                System.gc();
                // dataStream stays open across calls. After the offset table it sits at the first
                // image's data, so images must be read in ascending index order.
                dataStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(offsetPath).toString()));
                short offsetCount = dataStream.readShort();
                dataOffsets = new int[offsetCount];
                for (int i = 0; i < offsetCount; i++) {
                    dataOffsets[i] = dataStream.readInt();
                }
                /* Compute maxChunkSize from the entry headers (first call only):
                 * fixed chunk overhead + palette + image data, plus the
                 * optional transparency chunk. */
                if (maxChunkSize == 0) {
                    for (short i = 0; i < entryCount; i++) {
                        // For example, the bytes 0x00 0x03 give palette 3; the short cast turns
                        // any value above 0x7FFF negative.
                        int paletteIndex = (short) ((groupEntries[i][9] & 0xFF) << 8 | groupEntries[i][10] & 0xFF);
                        int dataSize = dataOffsets[i + 1] - dataOffsets[i];
                        // 61 is 8 signature bytes, plus 25 for IHDR, 8 for the PLTE length and
                        // type, 8 for the IDAT length and type, and 12 for IEND. The palette and
                        // data lengths already include their CRCs. For example, a 52-byte palette
                        // with 300 data bytes gives 413.
                        int size = 61 + palettes[paletteIndex].length + dataSize;
                        if (transparencies[paletteIndex] != null) size += transparencies[paletteIndex].length + 8;
                        if (size > maxChunkSize) maxChunkSize = size;
                    }
                }
                pngBuffer = new byte[maxChunkSize];
            }
            short batchCount = 0;
            // A ceiling division. For example, 10 pending with groupSize 4 gives (10+3)/4 = 3
            // images per call, while groupSize 1 decodes everything in one call.
            int batchLimit = (pendingCount + groupSize - 1) / groupSize;
            // Scanning resumes just after the last index that was read; earlier indices are
            // already handled.
            short i = (short) (currentIndex + 1);
            while (i < imageCount) {
                if (pending[i]) {
                    short width = (short) ((groupEntries[i][0] & 0xFF) << 8 | groupEntries[i][1] & 0xFF);
                    // Entries that are already loaded or have width 0 go to the else branch and
                    // count as handled without reading any data.
                    if (images[i] == null && width != 0) {
                        if (i > currentIndex + 1) {
                            // The stream sits at the start of image currentIndex+1's data. For
                            // example, with currentIndex 2 and i 5 it skips offsets[5]-offsets[3]
                            // bytes, passing over images 3 and 4.
                            dataStream.skipBytes(dataOffsets[i] - dataOffsets[currentIndex + 1]);
                        }
                        currentIndex = i;
                        short height = (short) ((groupEntries[i][2] & 0xFF) << 8 | groupEntries[i][3] & 0xFF);
                        widths[i] = width;
                        heights[i] = height;
                        byte de = groupEntries[i][4];
                        int rs = (groupEntries[i][5] & 0xFF) << 24 | (groupEntries[i][6] & 0xFF) << 16 | (groupEntries[i][7] & 0xFF) << 8 | groupEntries[i][8] & 0xFF;
                        int paletteIndex = (short) ((groupEntries[i][9] & 0xFF) << 8 | groupEntries[i][10] & 0xFF);
                        int dataSize = dataOffsets[i + 1] - dataOffsets[i];
                        int pi = 0;
                        /* --- PNG signature --- */
                        System.arraycopy(PNG_SIGNATURE, 0, pngBuffer, pi, 8);
                        pi += 8;
                        /* --- IHDR chunk (25 bytes) --- */
                        writeInt(pngBuffer, pi, 13);  // chunk data length: 13 bytes
                        pi += 4;
                        writeInt(pngBuffer, pi, 0x49484452); // "IHDR"
                        pi += 4;
                        writeInt(pngBuffer, pi, width);
                        pi += 4;
                        writeInt(pngBuffer, pi, height);
                        pi += 4;
                        pngBuffer[pi++] = de;              // bit depth
                        pngBuffer[pi++] = 3;               // color type: 3 = indexed-color
                        pngBuffer[pi++] = 0;               // compression: 0 = deflate
                        pngBuffer[pi++] = 0;               // filter: 0
                        pngBuffer[pi++] = 0;               // interlace: 0
                        // The CRC comes from the header entry and is written unchanged; it is not
                        // computed here.
                        writeInt(pngBuffer, pi, rs);  // chunk CRC
                        pi += 4;
                        /* --- PLTE chunk (stored data ends with its CRC) --- */
                        writeInt(pngBuffer, pi, palettes[paletteIndex].length - 4);
                        pi += 4;
                        writeInt(pngBuffer, pi, 0x504C5445); // "PLTE"
                        pi += 4;
                        System.arraycopy(palettes[paletteIndex], 0, pngBuffer, pi, palettes[paletteIndex].length);
                        pi += palettes[paletteIndex].length;
                        /* --- tRNS chunk (optional) --- */
                        if (transparencies[paletteIndex] != null) {
                            writeInt(pngBuffer, pi, transparencies[paletteIndex].length - 4);
                            pi += 4;
                            writeInt(pngBuffer, pi, 0x74524E53); // "tRNS"
                            pi += 4;
                            System.arraycopy(transparencies[paletteIndex], 0, pngBuffer, pi, transparencies[paletteIndex].length);
                            pi += transparencies[paletteIndex].length;
                        }
                        /* --- IDAT chunk (stored data ends with its CRC) --- */
                        writeInt(pngBuffer, pi, dataSize - 4);
                        pi += 4;
                        writeInt(pngBuffer, pi, 0x49444154); // "IDAT"
                        pi += 4;
                        dataStream.readFully(pngBuffer, pi, dataSize);
                        pi += dataSize;
                        /* --- IEND chunk (12 bytes) --- */
                        writeInt(pngBuffer, pi, 0);             // chunk data length: 0
                        pi += 4;
                        writeInt(pngBuffer, pi, 0x49454E44);    // "IEND"
                        pi += 4;
                        writeInt(pngBuffer, pi, 0xAE426082);    // IEND CRC
                        pi += 4;
                        // pngBuffer is reused for every image, and pi is now the exact PNG length
                        // passed to the decoder.
                        images[i] = Image.createImage(pngBuffer, 0, pi);
                        pending[i] = false;
                        batchCount++;
                        loadedCount++;
                        if (loadedCount >= pendingCount) {
                            complete = true;
                            break;
                        }
                        // The limit is checked only after a decoded image; entries passed over
                        // raise batchCount but never end the call by themselves.
                        if (batchCount >= batchLimit) {
                            break;
                        }
                    } else {
                        pending[i] = false;
                        batchCount++;
                        loadedCount++;
                        if (loadedCount >= pendingCount) {
                            complete = true;
                            break;
                        }
                    }
                }
                i++;
            }
            // On completion the streams and tables are dropped, while images, widths and heights
            // are kept.
            if (complete) {
                groupEntries = null;
                dataStream.close();
                dataStream = null;
                pngBuffer = null;
                palettes = null;
                transparencies = null;
                dataOffsets = null;
                currentIndex = -1;
                loadedCount = 0;
                pendingCount = 0;
                maxChunkSize = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
        return complete;
    }

    /** Writes a 4-byte big-endian int into buf at offset pos */
    private void writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value >> 24);
        buf[pos++] = (byte) (value >> 16);
        buf[pos++] = (byte) (value >> 8);
        buf[pos++] = (byte) value;
    }
}
