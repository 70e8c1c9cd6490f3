import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that owns the main loop, the shared key bitmask and sprite loading; most state is static
 * so other classes reach it without an instance.
 */
public class GameCanvas extends Canvas implements Runnable {

    public static GameMIDlet midlet;
    public static Graphics graphics;
    public static boolean running;
    public GameScreen screen;

    public static int keyState;

     /** Lấy một số ngẫu nhiên giữa a và b; bao gồm cả a và b. */
    public static int randomRange(int a, int b) {
        if (b == a) {
            return a;
        }

        if (b < a) { // đảm bảo a <= b
            int t = a;
            a = b;
            b = t;
        }

        // Math.abs of Integer.MIN_VALUE stays negative, so on that one draw the result can fall
        // below a. Example: randomRange(3, 5) takes the value mod 3, giving 3..5.
        return (Math.abs(random.nextInt()) % ((b - a) + 1)) + a;
    }

    public static Random random;

    public GameCanvas(GameMIDlet m) {
        midlet = m; //m là từ gamemidlet truyền qua
        setFullScreenMode(true);
        screen = new GameScreen(this);
        running = true;
        // Seeded only here, so randomRange before construction would hit a null random.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * ******************* render *******************
     */
    public void paint(Graphics g) {
        graphics = g;
        // State is updated inside paint, so game logic advances once per frame at the same rate as
        // drawing.
        screen.updateState(keyState); // Game status cập nhật trạng thái
        screen.render(graphics);
    }

    /**
     * ******************* Game main loop ********************
     */
    public void run() {
        long start, elapsed;
        // Runs about one frame per 30 ms: if a frame took 12 ms it sleeps 18, and a frame of 30 ms
        // or more does not sleep at all.
        while (running) {
            start = System.currentTimeMillis();
            repaint();          // repaint(): gửi yêu cầu vẽ lại.
            // serviceRepaints blocks until paint has returned, so the time measured below includes
            // the update and render.
            serviceRepaints();  // serviceRepaints(): thực thi yêu cầu vẽ ngay lập tức, gọi paint()
            elapsed = System.currentTimeMillis() - start;
            if (elapsed < 30) {
                try {
                    Thread.sleep(30 - elapsed);
                } catch (InterruptedException e) {
                }
            }
        }
        // Reached only after stop() clears running; the MIDlet is torn down from this thread.
        midlet.destroyApp(true); // Kết thúc MIDlet
        midlet.notifyDestroyed();// MIDlet thông báo đã kết thúc
    }

    private static int pressedKeys = 0, releasedKeys = 0, prevKeyState = 0;

    /**
     * Call once per frame before checking isKeyPressed; a bit counts as pressed only on the frame
     * it turns from 0 to 1, so calling twice a frame loses the edges.
     */
    public static void updateKeys() {
        pressedKeys = ~prevKeyState & keyState;
        releasedKeys = prevKeyState & ~keyState;
        prevKeyState = keyState;
    }

    /**
     * Clearing prevKeyState too means a key still held after this does not show as a new press
     * until it is released and pressed again.
     */
    public static void resetKeys() {
        pressedKeys = 0;
        releasedKeys = 0;
        prevKeyState = 0;
        keyState = 0;
    }

    public static boolean isKeyDown(int key) {
        return (keyState & key) != 0;
    }

    public static boolean isKeyPressed(int key) {
        return (pressedKeys & key) != 0;
    }

    public static boolean hasPressedKey() {
        return pressedKeys != 0;
    }

    /**
     * Each key sets one bit in keyState, so several keys can be held together. Digits, game
     * actions and the raw codes -1..-7 map onto the same bits; keyReleased must clear the same bit
     * for each code.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
            case -1:
            case UP:
                keyState |= 2; // up
                break;
            case KEY_NUM4:
            case -3:
            case LEFT:
                keyState |= 0x80; // left
                break;
            case KEY_NUM6:
            case -4:
            case RIGHT:
                keyState |= 8; // right
                break;
            case KEY_NUM8:
            case -2:
            case DOWN:
                keyState |= 0x20; // down
                break;
            case KEY_NUM9:
                keyState |= 0x10;
                break;
            case KEY_NUM0:
                keyState |= 0x200;
                break;
            case KEY_STAR:
                keyState |= 0x1000;
                break;
            case KEY_POUND:
                keyState |= 0x2000;
                break;

            case KEY_NUM5:
            case 20:
            case -5:
                keyState |= 0x100; // fire
                break;

            // process more keys
            case KEY_NUM7:
                keyState |= 0x40;
                break;
            case KEY_NUM1:
                keyState |= 1;
                break;
            case KEY_NUM3:
                keyState |= 4;
                break;
            case -6: // left soft key
                keyState |= 0x400;
                break;
            case -7: // right soft key
                keyState |= 0x800;
                break;
        }
    }

    /**
     * Mirror of keyPressed: every code mapped there must clear the same bit here, or that key
     * stays held.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
            case -1:
            case UP:
                keyState &= ~2; // up
                break;
            case KEY_NUM4:
            case -3:
            case LEFT:
                keyState &= ~0x80; // left
                break;
            case KEY_NUM6:
            case -4:
            case RIGHT:
                keyState &= ~8; // right
                break;
            case KEY_NUM8:
            case -2:
            case DOWN:
                keyState &= ~0x20; // down
                break;
            case KEY_NUM9:
                keyState &= ~0x10;
                break;
            case KEY_NUM0:
                keyState &= ~0x200;
                break;
            case KEY_STAR:
                keyState &= ~0x1000;
                break;
            case KEY_POUND:
                keyState &= ~0x2000;
                break;

            case KEY_NUM5:
            case 20:
            case -5:
                keyState &= ~0x100; // fire
                break;

            // process more keys
            case KEY_NUM7:
                keyState &= ~0x40;
                break;
            case KEY_NUM1:
                keyState &= ~1;
                break;
            case KEY_NUM3:
                keyState &= ~4;
                break;
            case -6: // left soft key
                keyState &= ~0x400;
                break;
            case -7: // right soft key
                keyState &= ~0x800;
                break;
        }
    }

    public static void stop() {
        running = false;
    }

    /**
     * ******************* common functions *******************
     */
    public void hideNotify() {
        resetKeys();
        MusicPlayer.stopAll();
        if (GameScreen.screenState == 2) {
            GameScreen.pauseReturnState = 2;
            GameScreen.setState(5);
        } else if (GameScreen.screenState == 27) {
            GameScreen.pauseReturnState = 27;
            GameScreen.setState(5);
        }
    }

    /**
     * Music resumes only for the listed screen states, so returning to a paused game stays silent
     * until it is left.
     */
    public void showNotify() {
        if (GameScreen.screenState == 6
                || GameScreen.screenState == 9 || (GameScreen.previousScreenState == 6
                && (GameScreen.screenState == 14
                || GameScreen.screenState == 7
                || GameScreen.screenState == 21
                || GameScreen.screenState == 22
                || GameScreen.screenState == 15
                || GameScreen.screenState == 19))) {
            MusicPlayer.resume();
            GameScreen.setSoundMode(GameScreen.soundIndex);
        }
    }

    /**
     * ******************* graphic functions *******************
     */
    public static final byte[] pngSignature = new byte[]{(byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47, (byte) 13, (byte) 10, (byte) 0x1a, (byte) 10};

    /**
     * Builds each frame as a PNG in memory from three resources: per-image header info of 11
     * bytes, palette and transparency blocks, and raw pixel data with an offset table.
     * slotRanges[n] gives the first and last slot in images for group n, and firstRecords[n] is the
     * first record index for that group.
     */
    public static void loadSprites(Image images[], int slotRanges[][], int firstRecords[], String headerPath, String palettePath, String dataPath) throws IOException {
        int x, off;
        short y;

        // CRC of the IEND chunk
        byte iendCrc[] = new byte[]{(byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82};

        InputStream stream = headerPath.getClass().getResourceAsStream(headerPath);
        DataInputStream instream = new DataInputStream(stream);
        //số khối hình ảnh
        x = instream.readShort();
        byte[][] entries = new byte[x][11];
        for (int i = 0; i < x; i++) {
            instream.readFully(entries[i]);
        }
        instream.close();
        stream = null;
        instream = null;

        // load all pside data
        stream = palettePath.getClass().getResourceAsStream(palettePath);
        instream = new DataInputStream(stream);
        x = instream.readShort();	// get total number of frame data
        byte[][] palettes = new byte[x][];
        byte[][] transparencies = new byte[x][];
        for (int i = 0; i < x; i++) {
            palettes[i] = new byte[instream.readShort()];
            instream.readFully(palettes[i]);

            // A length of 0 means no transparency chunk, so transparencies[i] stays null.
            if ((y = instream.readShort()) > 0) {
                transparencies[i] = new byte[y];
                instream.readFully(transparencies[i]);
            }
        }
        instream.close();
        stream = null;
        instream = null;

        // load raw data file
        stream = dataPath.getClass().getResourceAsStream(dataPath);
        instream = new DataInputStream(stream);
        off = instream.readShort();
        int offsets[] = new int[off];

        off = 0;
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = instream.readInt();
            // The running offset for the first record of group 0 is taken here and skipped next,
            // so the stream stands at that group's pixel data.
            if (i == firstRecords[0]) {
                off = offsets[i];
            }
        }
        instream.skipBytes(off);	// move to first sprite raw data

        // total number of sprite with data
        for (int n = 0; n < firstRecords.length; n++) {
            x = slotRanges[n][0];
            // Frame count is inclusive: slots 4..7 give 4 frames.
            y = (short) ((slotRanges[n][1] - slotRanges[n][0]) + 1);

            // for each frames in animation
            for (int i = 0; i < y; i++) {
                byte data[];
                int idx = firstRecords[n] + i;

                ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
                DataOutputStream tmpout = new DataOutputStream(tmpStream);

                // write png signature
                tmpout.write(pngSignature);

                // ihdr
                tmpout.writeInt(13);
                tmpout.writeInt(0x49484452);

                // image info
                tmpout.writeInt(((entries[idx][0] & 0xFF) << 8) | (entries[idx][1] & 0xFF));
                tmpout.writeInt(((entries[idx][2] & 0xFF) << 8) | (entries[idx][3] & 0xFF));
                tmpout.writeByte(entries[idx][4] & 0xFF);
                // Colour type 3 means indexed colour; compression, filter and interlace are all 0.
                tmpout.writeByte(0x03);
                tmpout.writeByte(0);
                tmpout.writeByte(0);
                tmpout.writeByte(0);
                tmpout.writeInt(((entries[idx][5] & 0xFF) << 24) | ((entries[idx][6] & 0xFF) << 16)
                        | ((entries[idx][7] & 0xFF) << 8) | (entries[idx][8] & 0xFF));	// crc

                // plte
                off = (((entries[idx][9] & 0xFF) << 8) | (entries[idx][10] & 0xFF));
                // The stored blocks end in their own 4-byte CRC, so the chunk length excludes it.
                tmpout.writeInt(palettes[off].length - 4);
                tmpout.writeInt(0x504C5445);
                tmpout.write(palettes[off]);

                // trns
                if (transparencies[off] != null) {
                    tmpout.writeInt(transparencies[off].length - 4);
                    tmpout.writeInt(0x74524E53);
                    tmpout.write(transparencies[off]);
                }

                // idat
                data = new byte[offsets[idx + 1] - offsets[idx]];
                instream.readFully(data);

                tmpout.writeInt(data.length - 4);
                tmpout.writeInt(0x49444154);
                tmpout.write(data);
                data = null;

                // IEND
                tmpout.writeInt(0x00000000);
                tmpout.writeInt(0x49454e44);
                tmpout.write(iendCrc);
                data = tmpStream.toByteArray();
                images[x + i] = Image.createImage(data, 0, data.length);
                // release memory
                tmpout.close();
                tmpout = null;
                tmpStream.close();
                tmpStream = null;
                data = null;
            }	// for

            // Stops after the last group, since the gap below needs firstRecords[n + 1].
            if (n + 1 > firstRecords.length - 1) {
                break;
            }

            // Skips the data between this group's last record and the next group's first; the table
            // holds running offsets, so the gap is their difference.
            off = offsets[firstRecords[n + 1]] - offsets[firstRecords[n] + y];

            instream.skipBytes(off);
        }
        instream.close();
        stream = null;
        instream = null;
    }

    /**
     * Upper bound is tested first, so if a > b the result is b.
     */
    public static int clamp(int x, int a, int b) {
        if (x > b) {
            return b;
        }
        if (x < a) {
            return a;
        }
        return x;
    }


    public static boolean cheatMode;
    public static int sequenceIndex = 0;

    
    public static final int[] keySequence = {
        0x1000, // star
        0x2000, // pound
        4, // num3
        8, // right
        8, // right
        0x40, // num7
        2, // up
        0x20, // down
        0x40, // num7
        0x2000 // pound
    };

    /**
     * Each entry must be pressed on its own frame and in order; any other new press sets the
     * sequence back to the start. Finishing all ten flips cheatMode.
     */
    public static void checkCheatSequence() {
        if (!hasPressedKey()) {
            return;
        }
        if (isKeyPressed(keySequence[sequenceIndex])) {
            sequenceIndex++;
            if (sequenceIndex >= keySequence.length) {
                sequenceIndex = 0;
                cheatMode = !cheatMode;
            }
        } else {
            sequenceIndex = 0;
        }
    }

}
