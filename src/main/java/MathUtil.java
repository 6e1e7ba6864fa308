import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
 * MathUtil: the static utility class of the game. Drawing through one Graphics, key and pointer input,
 * frame timing, data packs, text banks, record stores and integer / fixed-point maths.
 *
 * ==== Data packs ====
 * A data pack "/N" (N = 0..11) is the classpath resource "/N": the UTF-8 text file src/main/resources/N
 * (no extension). openPack("/N") reads and parses the whole file into entries; each entry is a byte[].
 * The file is a readable text; there is no build step.
 *
 * Syntax (whitespace separates tokens; line breaks mean nothing special except ending comments):
 * - `#` starts a comment to the end of the line (not inside a quoted string).
 * - `@K` starts entry K. Entries are numbered 0,1,2,... and appear in order; K must be the next index
 *   (a skipped index is an empty entry). Tokens before the first `@` are an error.
 * - Inside an entry, each token appends bytes:
 *   - `12`, `-3`, `255`     one byte (value & 0xFF)
 *   - `s:300`, `s:-1`       two bytes, big-endian (value & 0xFFFF); s:-1 and s:65535 are the same
 *   - `i:70000`             four bytes, big-endian int
 *   - `"text"`              a string as DataOutputStream.writeUTF writes it: 2-byte big-endian length,
 *                           then the bytes (modified UTF-8; plain UTF-8 for the characters we use).
 *                           Escapes: \" \\ \n.
 *   - `x:89504E47`          raw bytes in hex (any even number of hex digits)
 *   - `silence:MS`          a complete WAV file (RIFF, PCM 8000 Hz, 8-bit, mono) holding MS milliseconds
 *                           of silence (sample value 128)
 *   - `png:W,H,RRGGBB`      a complete PNG file W x H, every pixel the given opaque colour
 *                           (a blank art placeholder; built at parse time with stored deflate blocks)
 *   - typed arrays, for getResource (see below):
 *       `byte[] { 1 2 3 }`   `short[] { 1 2 3 }`   `int[] { 1 2 3 }`
 *       `byte[][] { {1 2} {3} {} }`   `short[][] { ... }`   `int[][] { ... }`
 *     Each writes: a tag byte (1 byte[], 2 short[], 3 int[], 4 byte[][], 5 short[][], 6 int[][]),
 *     then for 1-D: s:count and the elements (1, 2 or 4 bytes each, big-endian);
 *     for 2-D: s:rows, then each row as s:count + elements.
 *     Braces need no spaces around them; the elements are plain decimal numbers.
 * A malformed pack throws a RuntimeException naming the pack and the line.
 *
 * readResource(i) returns entry i's bytes (the cached array; callers don't write it).
 * getResource(i) parses entry i by its first byte:
 *   tag 1..6 -> byte[] / short[] / int[] / byte[][] / short[][] / int[][] (a new array on every call);
 *   0x89 'P' 'N' 'G' -> javax.microedition.lcdui.Image (Image.createImage(bytes, 0, len));
 *   anything else -> the raw byte[] itself.
 * One pack is open at a time: openPack replaces it, closePack drops it, freeResource(i) drops entry i
 * (read again from the file if it is asked for later).
 *
 * Text banks (loadText(pack, entry) / getText(id)): a text entry is a sequence of pairs
 * `s:ID "string"` to the end of the entry. loadText puts every string of the entry at its id in one
 * global table (ids are global; loading another bank adds to / overwrites ids). getText(id) returns
 * the string, or "" for an id never loaded. Example:
 *     @0
 *     s:40  "Press 5"
 *     s:139 "Americans"
 *
 * Raw data read by GameScreen's byte reader (beginRead/readByte/readUnsignedByte/readShort) is written
 * with plain byte tokens and s: tokens; readShort reads 2 bytes big-endian UNSIGNED (s:-1 -> 65535).
 *
 * Sounds (/11): each entry is `silence:MS`; soundType names its media type (0 = "audio/x-wav").
 * Images (/7): each entry is a `png:W,H,RRGGBB` placeholder.
 * Sprites (/2 fonts, /4 GUI, /6 units and terrain): each entry is a sprite in the format documented at
 * the top of Sprite.java, written with byte and s: tokens.
 * Layouts (/5): each entry is a layout in the format documented at the top of Engine.java.
 *
 * ==== Records ====
 * A named record ("sys", "civ", the saves "ipl", "wtr", "qpl", "rsi", "rsw", "rsq") is the
 * javax.microedition.rms RecordStore of that name; its data is the record with the highest id in it
 * (record 1 when the writer sets one record). readRecord(name) returns it, or null if there is none.
 *
 * ==== Input ====
 * Engine feeds keyEvent/pointerEvent. The game's actions (what getKey returns, -1 for none):
 *   1 up, 2 down, 3 left, 4 right, 5 fire (arrows, fire, and keypad 2 8 4 6 5),
 *   6 key 0, 7 key 1, 9 key 3, 13 key 7, 15 key 9 (6 + digit), 16 key *, 17 key #,
 *   18 left soft key, 19 right soft key (and the clear key: back).
 * Keypad 2/4/6/8/5 move and fire like the arrows, so their own codes 8/10/12/14/11 never show.
 * A tap (a pointer let go where it went down, with no drag) is also the fire action 5, pressed in
 * the frame of the release.
 * "Pressed" (getKey, isKeyPressed, isPointerPressed) and "released"/"dragged" (isPointerReleased,
 * isPointerDragged) hold for the frame in which they happened; endFrame clears them.
 *
 * ==== Timing ====
 * nextFrame (once per frame, by MainLoop) sets frameDelta, the milliseconds since the previous frame,
 * and adds it to elapsedMillis, a running clock in milliseconds.
 *
 * ==== Fixed point and angles ====
 * Fixed-point values have 16 fraction bits (1.0 = 65536). Angles are in degrees, clockwise on the
 * screen (y grows downwards) from the +x axis: atan2(dx, dy) is the direction of the vector (dx, dy).
 * angleIndex maps an angle to an index of the 360-entry sine table read by sinOf/cosOf.
 */
final class MathUtil {

    // ---- drawing ----

    /** The Graphics all drawing goes through (Engine.paint sets it to the screen's). */
    static Graphics graphics;

    /** The game's Canvas (set by Engine's constructor); repaintArea/canRepaint and MainLoop use it. */
    static Canvas screen;

    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;

    // Sprite.TRANS_MIRROR of javax.microedition.lcdui.game
    private static final int TRANS_MIRROR = 2;

    private static int alphaColor;
    private static int[] blendBuffer;

    // the effect begun by beginEffect, and its parameters
    private static int effect = -1;
    private static int[] effectParams = new int[2];

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static int getColor() {
        return graphics.getColor();
    }

    static void setFont(Font font) {
        graphics.setFont(font);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static int getClipX() {
        return graphics.getClipX();
    }

    static int getClipY() {
        return graphics.getClipY();
    }

    static int getClipWidth() {
        return graphics.getClipWidth();
    }

    static int getClipHeight() {
        return graphics.getClipHeight();
    }

    /** Sets the clip of g back to the whole 240x320 screen. */
    static void resetClip(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /** Draws the image on g; mirror draws it flipped left-right. */
    static void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean mirror) {
        if (mirror) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(image, x, y, anchor);
        }
    }

    /** Sets the ARGB colour of fillAlphaRect. */
    static void setAlphaColor(int argb) {
        alphaColor = argb;
    }

    /** Fills the rectangle on g with the colour of setAlphaColor, blended by its alpha. */
    static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {
        blendRect(g, x, y, w, h, alphaColor);
    }

    /**
     * Fills the rectangle on graphics, alpha-blended, in `bands` horizontal bands going from the
     * ARGB colour top (first band) to bottom (last band).
     */
    static void fillTranslucentRect(int x, int y, int w, int h, int top, int bottom, int bands) {
        // One band, or equal colours, is a single blend; this also keeps the bands - 1 divisor
        // below from being zero.
        if (bands <= 1 || top == bottom) {
            blendRect(graphics, x, y, w, h, top);
            return;
        }
        for (int i = 0; i < bands; i++) {
            // Band edges come from h * i / bands, so the bands cover h with no gap: h = 10 and
            // bands = 3 give rows 0, 3, 6, 10 (heights 3, 3, 4).
            int y0 = y + h * i / bands;
            int y1 = y + h * (i + 1) / bands;
            int color = 0;
            // Each of the four bytes, alpha included, is interpolated on its own. The result lies
            // between the two ends, so it never carries into the next byte: alpha 0x80 to 0x00
            // over 3 bands gives 0x80, 0x40, 0x00.
            for (int shift = 0; shift < 32; shift += 8) {
                int topByte = (top >>> shift) & 0xFF;
                int bottomByte = (bottom >>> shift) & 0xFF;
                color |= (topByte + (bottomByte - topByte) * i / (bands - 1)) << shift;
            }
            blendRect(graphics, x, y0, w, y1 - y0, color);
        }
    }

    // Blends one ARGB colour over a rectangle of g (MIDP blends through drawRGB).
    private static void blendRect(Graphics g, int x, int y, int w, int h, int argb) {
        int alpha = argb >>> 24;
        if (alpha == 0) {
            return;
        }
        // only the part inside the clip is drawn
        int x0 = max(x, g.getClipX());
        int y0 = max(y, g.getClipY());
        int x1 = min(x + w, g.getClipX() + g.getClipWidth());
        int y1 = min(y + h, g.getClipY() + g.getClipHeight());
        // Nothing is visible; this also keeps w at least 1 for the division below.
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        w = x1 - x0;
        h = y1 - y0;
        if (alpha == 0xFF) {
            // The opaque case fills directly and puts the caller's colour back afterwards.
            int saved = g.getColor();
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x0, y0, w, h);
            g.setColor(saved);
            return;
        }
        // Strips are whole rows of at most about 4096 pixels: w = 240 gives 17 rows a strip, and a
        // row wider than 4096 is drawn one row at a time.
        int rows = max(1, min(h, 4096 / w));
        // The buffer is kept between calls and only grows. It may be longer than w * rows; only
        // the first w * rows entries are filled and read.
        if (blendBuffer == null || blendBuffer.length < w * rows) {
            blendBuffer = new int[max(w * rows, 4096)];
        }
        for (int i = w * rows - 1; i >= 0; i--) {
            blendBuffer[i] = argb;
        }
        // The last strip may be shorter: h = 40 with 17-row strips draws 17, 17 and 6 rows.
        for (int row = 0; row < h; row += rows) {
            // an RGB image with alpha, drawn: MicroEmulator's drawRGB copies the pixels without blending
            g.drawImage(Image.createRGBImage(blendBuffer, w, min(rows, h - row), true), x0, y0 + row, Graphics.TOP | Graphics.LEFT);
        }
    }

    /*
     * The drawing effect the floating texts ask for (12: draw with alpha, parameter 1 = alpha 0..255).
     * MIDP 2.0 has no way to blend what Sprite draws on a Graphics, so on this host only the state is
     * kept and Config.effectsSupported is false: the texts are then drawn without fading.
     */
    static void beginEffect(int id) {
        // Each begin resets the parameters: parameter 0 to -1 and parameter 1 (alpha) to 255,
        // fully opaque.
        effect = id;
        effectParams[0] = -1;
        effectParams[1] = 255;
    }

    static void setEffectParam(int id, int param, int value) {
        // Parameters for an effect other than the one begun, or an index outside 0..1, are
        // dropped.
        if (id == effect && param >= 0 && param < effectParams.length) {
            effectParams[param] = value;
        }
    }

    static void endEffect() {
        effect = -1;
    }

    // ---- input ----

    /** Set by any key press; the game clears it itself. */
    static boolean anyKeyPressed;

    /** Pointer position at the last pointer event, in screen pixels (-1 before any). */
    static int pointerX = -1;
    static int pointerY = -1;

    /** Pointer Y at the end of the previous frame (at the press for a gesture that began this frame). */
    static int lastPointerY = -1;

    private static int pressedKeys;      // bit a: action a pressed this frame
    private static int heldKeys;         // bit a: action a held down
    private static int pressedKey = -1;  // the last action pressed this frame
    private static int lastHeldKey = -1; // the last action pressed, while still held

    private static boolean pointerDown;
    private static boolean pointerPressed;
    private static boolean pointerDragged;
    private static boolean pointerReleased;
    private static boolean pointerMoved;     // the pointer dragged since it went down

    /** Engine.keyPressed (down) / keyReleased: gameAction is Canvas.getGameAction(keyCode), 0 if none. */
    static synchronized void keyEvent(int keyCode, int gameAction, boolean down) {
        if (down) {
            anyKeyPressed = true;
            // A press ends the silent state that setSuspended starts.
            silent = false;
        }
        int action = toAction(keyCode, gameAction);
        if (action <= 0) {
            return;
        }
        int bit = 1 << action;
        if (down) {
            pressedKeys |= bit;
            heldKeys |= bit;
            pressedKey = action;
            lastHeldKey = action;
        } else {
            // The pressed bit is left set, so a press and a release within one frame still read as
            // pressed in that frame.
            heldKeys &= ~bit;
            // Only the release of the last pressed action clears lastHeldKey. With it cleared,
            // heldKey falls back to the lowest action still held.
            if (lastHeldKey == action) {
                lastHeldKey = -1;
            }
        }
    }

    // Maps a MIDP key onto the game's action (see the top of the file); 0 if it has none.
    private static int toAction(int keyCode, int gameAction) {
        // Key codes are checked before the game action, so keypad 2/8/4/6/5 always give 1..5,
        // whatever game action the device assigns them.
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_NUM8:
                return 2;
            case Canvas.KEY_NUM4:
                return 3;
            case Canvas.KEY_NUM6:
                return 4;
            case Canvas.KEY_NUM5:
                return 5;
            case Canvas.KEY_STAR:
                return 16;
            case Canvas.KEY_POUND:
                return 17;
            case -6:   // left soft key (-21 on some phones)
            case -21:
                return 18;
            case -7:   // right soft key (-22 on some phones)
            case -22:
            case -8:   // clear: back
                return 19;
            default:
                break;
        }
        // KEY_NUM0..KEY_NUM9 are consecutive, so key 0 gives 6, key 3 gives 9 and key 9 gives 15.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 6 + keyCode - Canvas.KEY_NUM0;
        }
        switch (gameAction) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.FIRE:
                return 5;
            default:
                break;
        }
        // Raw codes -1..-5 with no game action become actions 1..5: -1 up, -4 right, -5 fire.
        if (keyCode <= -1 && keyCode >= -5) {
            return -keyCode;
        }
        return 0;
    }

    /** The action pressed this frame (the last one if several), -1 if none. */
    static int getKey() {
        return pressedKey;
    }

    /** True if the key of the action was pressed this frame. */
    static boolean isKeyPressed(int action) {
        // Only 1..31 is accepted: Java takes a shift count modulo 32, so 1 << 32 would test bit 0.
        return action > 0 && action < 32 && (pressedKeys & (1 << action)) != 0;
    }

    /** True while the key of the action is held (and in the frame it was pressed). */
    static boolean isKeyDown(int action) {
        return action > 0 && action < 32 && ((heldKeys | pressedKeys) & (1 << action)) != 0;
    }

    /** The action of a key held down (the last pressed of them), -1 if none. */
    static int heldKey() {
        // If the last pressed action was released, the lowest numbered action still held is
        // returned.
        if (lastHeldKey != -1) {
            return lastHeldKey;
        }
        for (int action = 1; action < 32; action++) {
            if ((heldKeys & (1 << action)) != 0) {
                return action;
            }
        }
        return -1;
    }

    /** Drops the keys pressed this frame and the keys held: they count again from their next press. */
    static synchronized void clearKey() {
        // Held keys are cleared too, so a key still down does not count as held until it is
        // pressed anew.
        pressedKeys = 0;
        heldKeys = 0;
        pressedKey = -1;
        lastHeldKey = -1;
        anyKeyPressed = false;
    }

    /** Engine.pointerPressed (kind 0), pointerDragged (1) and pointerReleased (2). */
    static synchronized void pointerEvent(int x, int y, int kind) {
        silent = false;
        pointerX = x;
        pointerY = y;
        if (kind == 0) {
            // The press position starts the drag reference, so a drag in the same frame measures
            // from where the pointer went down.
            lastPointerY = y;
            pointerDown = true;
            pointerPressed = true;
        } else if (kind == 1) {
            pointerDown = true;
            pointerDragged = true;
        } else {
            // pointerMoved tells whether the previous event was a drag, so only a release straight
            // after a press counts as a tap.
            if (pointerDown && !pointerMoved) {
                // a tap is the fire action where it is let go: the game hit-tests the pointer and reads 5
                pressedKeys |= 1 << 5;
                pressedKey = 5;
            }
            pointerDown = false;
            pointerReleased = true;
        }
        pointerMoved = kind == 1;
    }

    static boolean isPointerPressed() {
        return pointerPressed;
    }

    static boolean isPointerReleased() {
        return pointerReleased;
    }

    static boolean isPointerDragged() {
        return pointerDragged;
    }

    /** True if the pointer is down, or was released this frame, inside the rectangle. */
    static boolean isPointerIn(int x, int y, int w, int h) {
        // In the frame of the release, pointerX/Y still hold where the pointer was let go, so a
        // tap can be hit-tested.
        return (pointerDown || pointerReleased) && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    /**
     * True if the pointer event `event` happened this frame inside the rectangle:
     * 0 any (as isPointerIn(x, y, w, h)), 1 pressed, 2 dragged, 3 released.
     */
    static boolean isPointerIn(int event, int x, int y, int w, int h) {
        boolean happened;
        switch (event) {
            case 1:
                happened = pointerPressed;
                break;
            case 2:
                happened = pointerDragged;
                break;
            case 3:
                happened = pointerReleased;
                break;
            default:
                return isPointerIn(x, y, w, h);
        }
        return happened && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    /** Engine.paint, after GameScreen.update(): the frame's pressed/released/dragged edges end. */
    static synchronized void endFrame() {
        pressedKeys = 0;
        pressedKey = -1;
        pointerPressed = false;
        pointerDragged = false;
        pointerReleased = false;
        // The next frame's vertical drag distance is pointerY - lastPointerY.
        lastPointerY = pointerY;
    }

    // ---- frame timing, repaint, suspend ----

    /** Milliseconds since the previous frame. */
    static int frameDelta;

    /** Running clock in milliseconds: the sum of the frameDelta values. */
    static int elapsedMillis;

    /** False while the MIDlet is hidden: no music is started then. */
    static boolean onScreen = true;

    /** True from a hide until the player's next key or pointer event: a pause then makes no click. */
    static boolean silent;

    private static long lastFrameTime;
    private static boolean suspended;

    /** MainLoop, once per frame before repainting. */
    static void nextFrame() {
        long now = System.currentTimeMillis();
        // The first frame, and a system clock that went backwards, give a delta of 0.
        frameDelta = lastFrameTime == 0L || now < lastFrameTime ? 0 : (int) (now - lastFrameTime);
        lastFrameTime = now;
        elapsedMillis += frameDelta;
    }

    /** The next frameDelta counts from now. */
    static void resetClock() {
        // lastFrameTime becomes non-zero, so the next nextFrame measures from here; frameDelta is
        // 0 until then.
        lastFrameTime = System.currentTimeMillis();
        frameDelta = 0;
    }

    /** Engine.hideNotify (true) / showNotify (false). */
    static synchronized void setSuspended(boolean hidden) {
        suspended = hidden;
        onScreen = !hidden;
        if (hidden) {
            silent = true;
            // releases are not seen while hidden
            heldKeys = 0;
            lastHeldKey = -1;
            pointerDown = false;
        } else {
            // Showing restarts the clock, so the hidden time is not counted as one frame.
            resetClock();
        }
    }

    static boolean isSuspended() {
        return suspended;
    }

    /** True when a partial repaint may be requested now: the screen is shown. */
    static boolean canRepaint() {
        // isShown is also false while another Displayable is current.
        return screen != null && !suspended && screen.isShown();
    }

    /**
     * Requests a repaint of the rectangle of the screen. The first argument (a region kind) makes no
     * difference on this host. Returns false if no repaint could be requested.
     */
    static boolean repaintArea(int kind, int x, int y, int w, int h) {
        if (!canRepaint()) {
            return false;
        }
        screen.repaint(x, y, w, h);
        return true;
    }

    /** initGame begins the boot load: the open pack is dropped and memory collected first. */
    static void startLoading() {
        closePack();
        System.gc();
    }

    /** initGame, after loadResources: closes the pack it left open ("/0"). */
    static void resetLoader() {
        closePack();
    }

    // ---- packs ----

    /** Media type code of the sounds of /11, for Panel.loadSound: 0 = "audio/x-wav". */
    static int soundType = 0;

    /** Set to 33 at boot. */
    static int tileSize;

    private static String packName;
    private static byte[][] packEntries;

    /** Opens the pack "/N" (see the top of the file); it stays open until the next openPack/closePack. */
    static void openPack(String name) {
        // Reopening the open pack keeps its cached entries; entries freed since then are read
        // again on demand.
        if (name.equals(packName) && packEntries != null) {
            return;
        }
        // Cleared before parsing, so a parse that throws leaves no pack open rather than an old
        // name with old entries.
        packEntries = null;
        packName = null;
        packEntries = parsePack(name);
        packName = name;
    }

    static void closePack() {
        packName = null;
        packEntries = null;
    }

    /** Drops entry i of the open pack from memory (it is read again if asked for). */
    static void freeResource(int i) {
        if (packEntries != null && i >= 0 && i < packEntries.length) {
            packEntries[i] = null;
        }
    }

    /** The bytes of entry i of the open pack. */
    static byte[] readResource(int i) {
        if (packEntries == null) {
            throw new IllegalStateException("no pack open (entry " + i + ")");
        }
        if (i < 0 || i >= packEntries.length) {
            throw new RuntimeException("pack " + packName + " has no entry " + i);
        }
        if (packEntries[i] == null) {
            // The whole file is read and parsed again for this one entry; the other entries of
            // that parse are dropped.
            packEntries[i] = parsePack(packName)[i];
        }
        return packEntries[i];
    }

    /** Entry i of the open pack parsed by its first byte: a typed array, an Image, or the raw bytes. */
    static Object getResource(int i) {
        byte[] data = readResource(i);
        // Any entry whose first byte is 1..6 is parsed as a typed array, so raw data must not
        // start with those values.
        if (data.length > 0 && data[0] >= TAG_BYTES && data[0] <= TAG_INT_MATRIX) {
            try {
                return readArray(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (IOException e) {
                throw new RuntimeException("pack " + packName + " entry " + i + ": bad array");
            }
        }
        // Needs more than four bytes, the first four being the start of the PNG signature.
        if (data.length > 4 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return Image.createImage(data, 0, data.length);
        }
        return data;
    }

    static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static final int TAG_BYTES = 1;
    private static final int TAG_SHORTS = 2;
    private static final int TAG_INTS = 3;
    private static final int TAG_BYTE_MATRIX = 4;
    private static final int TAG_SHORT_MATRIX = 5;
    private static final int TAG_INT_MATRIX = 6;

    private static Object readArray(DataInputStream in) throws IOException {
        int tag = in.readUnsignedByte();
        // Tags 4..6 are matrices; tag - 3 is the row's 1-D tag (4 -> 1, 5 -> 2, 6 -> 3).
        if (tag >= TAG_BYTE_MATRIX) {
            int rows = in.readUnsignedShort();
            Object[] matrix;
            if (tag == TAG_BYTE_MATRIX) {
                matrix = new byte[rows][];
            } else if (tag == TAG_SHORT_MATRIX) {
                matrix = new short[rows][];
            } else {
                matrix = new int[rows][];
            }
            for (int r = 0; r < rows; r++) {
                matrix[r] = readRow(in, tag - 3);
            }
            return matrix;
        }
        return readRow(in, tag);
    }

    private static Object readRow(DataInputStream in, int tag) throws IOException {
        // Counts are unsigned, 0..65535, the range writeCount allows.
        int count = in.readUnsignedShort();
        if (tag == TAG_BYTES) {
            byte[] row = new byte[count];
            in.readFully(row);
            return row;
        } else if (tag == TAG_SHORTS) {
            short[] row = new short[count];
            for (int k = 0; k < count; k++) {
                row[k] = in.readShort();
            }
            return row;
        }
        int[] row = new int[count];
        for (int k = 0; k < count; k++) {
            row[k] = in.readInt();
        }
        return row;
    }

    // ---- pack parser ----

    private static String src;      // the text being parsed
    /**
     * The parser state is static and shared: one parse at a time, and parsePack must not be
     * entered from inside a parse.
     */
    private static int srcPos;
    private static int srcLine;
    private static String srcName;

    private static byte[][] parsePack(String name) {
        byte[] raw = readFile(name);
        try {
            // UnsupportedEncodingException is an IOException; without UTF-8 the default encoding
            // is used.
            src = new String(raw, "UTF-8");
        } catch (IOException e) {
            src = new String(raw);
        }
        srcPos = 0;
        srcLine = 1;
        srcName = name;
        Vector entries = new Vector();
        ByteArrayOutputStream entry = null;
        try {
            String token;
            while ((token = nextToken()) != null) {
                if (token.charAt(0) == '@') {
                    if (entry != null) {
                        entries.addElement(entry.toByteArray());
                    }
                    // K must not be below the number of entries already closed. Gaps are filled
                    // with empty entries: @0 followed by @3 makes entries 1 and 2 empty.
                    int k = (int) parseNumber(token.substring(1));
                    if (k < entries.size()) {
                        fail("entry @" + k + " out of order (next is @" + entries.size() + ")");
                    }
                    while (entries.size() < k) {
                        entries.addElement(new byte[0]);
                    }
                    entry = new ByteArrayOutputStream();
                } else if (entry == null) {
                    fail("data before the first @");
                } else {
                    appendToken(token, new DataOutputStream(entry));
                }
            }
        } catch (IOException e) {
            fail(e.toString());
        }
        if (entry != null) {
            entries.addElement(entry.toByteArray());
        }
        src = null;
        byte[][] result = new byte[entries.size()][];
        entries.copyInto(result);
        return result;
    }

    private static byte[] readFile(String name) {
        InputStream in = MathUtil.class.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("pack " + name + " not found");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("pack " + name + ": " + e);
        }
    }

    private static void fail(String message) {
        throw new RuntimeException("pack " + srcName + " line " + srcLine + ": " + message);
    }

    // The next token: a word, "{", "}", or a string as '"' followed by its unescaped text; null at the end.
    private static String nextToken() {
        int n = src.length();
        while (srcPos < n) {
            char c = src.charAt(srcPos);
            // Only '\n' counts lines. A '\r' is skipped as whitespace, and so is a byte-order
            // mark.
            if (c == '\n') {
                srcLine++;
                srcPos++;
            } else if (c <= ' ' || c == '\uFEFF') {
                srcPos++;
            } else if (c == '#') {
                // The '\n' is left for the loop above, so the line count still advances.
                while (srcPos < n && src.charAt(srcPos) != '\n') {
                    srcPos++;
                }
            } else {
                break;
            }
        }
        if (srcPos >= n) {
            return null;
        }
        char c = src.charAt(srcPos);
        if (c == '{' || c == '}') {
            srcPos++;
            return String.valueOf(c);
        }
        if (c == '"') {
            // The token keeps a leading '"' so appendToken can tell a string from a word; an empty
            // string becomes the one-character token of just the quote. The closing quote is not
            // kept.
            StringBuffer text = new StringBuffer("\"");
            srcPos++;
            while (true) {
                if (srcPos >= n) {
                    fail("unterminated string");
                }
                c = src.charAt(srcPos++);
                if (c == '"') {
                    break;
                }
                if (c == '\\') {
                    // A backslash at the end of the text reads as ' ' and fails as an unknown
                    // escape.
                    char escaped = srcPos < n ? src.charAt(srcPos++) : ' ';
                    if (escaped == 'n') {
                        c = '\n';
                    } else if (escaped == '"' || escaped == '\\') {
                        c = escaped;
                    } else {
                        fail("unknown escape \\" + escaped);
                    }
                } else if (c == '\n') {
                    // A line break inside a string stays in the text and is counted.
                    srcLine++;
                }
                text.append(c);
            }
            return text.toString();
        }
        int start = srcPos;
        while (srcPos < n) {
            c = src.charAt(srcPos);
            // A word also ends at a brace, a quote or '#', so byte[]{1 splits into byte[], { and
            // 1.
            if (c <= ' ' || c == '{' || c == '}' || c == '"' || c == '#' || c == '\uFEFF') {
                break;
            }
            srcPos++;
        }
        return src.substring(start, srcPos);
    }

    /**
     * Parsed as a long so that values up to 4294967295 pass. Callers keep the low bits: s:65535
     * and s:-1 both write FF FF.
     */
    private static long parseNumber(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            fail("bad number '" + text + "'");
            return 0;
        }
    }

    private static void appendToken(String token, DataOutputStream out) throws IOException {
        char c = token.charAt(0);
        if (c == '"') {
            // writeUTF throws UTFDataFormatException, an IOException, for more than 65535 encoded
            // bytes; parsePack turns it into a pack error.
            out.writeUTF(token.substring(1));
        } else if (token.startsWith("s:")) {
            out.writeShort((int) parseNumber(token.substring(2)));
        } else if (token.startsWith("i:")) {
            out.writeInt((int) parseNumber(token.substring(2)));
        } else if (token.startsWith("x:")) {
            String hex = token.substring(2);
            if ((hex.length() & 1) != 0) {
                fail("odd number of hex digits in " + token);
            }
            for (int k = 0; k < hex.length(); k += 2) {
                out.writeByte(hexDigit(hex.charAt(k)) << 4 | hexDigit(hex.charAt(k + 1)));
            }
        } else if (token.startsWith("silence:")) {
            out.write(makeWav((int) parseNumber(token.substring(8))));
        } else if (token.startsWith("png:")) {
            String spec = token.substring(4);
            int comma1 = spec.indexOf(',');
            int comma2 = spec.indexOf(',', comma1 + 1);
            // The colour needs exactly six hex digits after the second comma.
            if (comma1 < 0 || comma2 < 0 || spec.length() - comma2 - 1 != 6) {
                fail("png needs W,H,RRGGBB: " + token);
            }
            int w = (int) parseNumber(spec.substring(0, comma1));
            int h = (int) parseNumber(spec.substring(comma1 + 1, comma2));
            int rgb = 0;
            for (int k = comma2 + 1; k < spec.length(); k++) {
                // Six hex digits build 0xRRGGBB: FF8000 gives 0xFF8000.
                rgb = rgb << 4 | hexDigit(spec.charAt(k));
            }
            // A size of 0 or below is rejected, so the pixel data below is never empty.
            if (w <= 0 || h <= 0) {
                fail("png size must be positive: " + token);
            }
            out.write(makePng(w, h, rgb));
        } else if (token.endsWith("[]")) {
            appendArray(token, out);
        } else if (c == '-' || (c >= '0' && c <= '9')) {
            // Only the low 8 bits are written: 255 and -1 give the same byte, and 256 gives 0.
            out.writeByte((int) parseNumber(token));
        } else {
            fail("unknown token '" + token + "'");
        }
    }

    private static int hexDigit(char c) {
        int d = Character.digit(c, 16);
        if (d < 0) {
            fail("bad hex digit '" + c + "'");
        }
        return d;
    }

    private static void appendArray(String type, DataOutputStream out) throws IOException {
        int tag;
        if (type.equals("byte[]")) {
            tag = TAG_BYTES;
        } else if (type.equals("short[]")) {
            tag = TAG_SHORTS;
        } else if (type.equals("int[]")) {
            tag = TAG_INTS;
        } else if (type.equals("byte[][]")) {
            tag = TAG_BYTE_MATRIX;
        } else if (type.equals("short[][]")) {
            tag = TAG_SHORT_MATRIX;
        } else if (type.equals("int[][]")) {
            tag = TAG_INT_MATRIX;
        } else {
            fail("unknown array type '" + type + "'");
            return;
        }
        out.writeByte(tag);
        expect("{");
        if (tag < TAG_BYTE_MATRIX) {
            appendRow(tag, out);
            return;
        }
        // Rows are buffered so that the row count can be written before them.
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        DataOutputStream rowOut = new DataOutputStream(rows);
        int count = 0;
        String token;
        while (!(token = required()).equals("}")) {
            if (!token.equals("{")) {
                fail("expected { or } in " + type + ", found '" + token + "'");
            }
            appendRow(tag - 3, rowOut);
            count++;
        }
        writeCount(count, out);
        out.write(rows.toByteArray());
    }

    // Reads numbers up to "}" and writes s:count and the elements (1, 2 or 4 bytes each).
    private static void appendRow(int tag, DataOutputStream out) throws IOException {
        ByteArrayOutputStream elements = new ByteArrayOutputStream();
        DataOutputStream elementOut = new DataOutputStream(elements);
        int count = 0;
        String token;
        while (!(token = required()).equals("}")) {
            char c = token.charAt(0);
            // A nested { in a 1-D array, or any word, fails here.
            if (c != '-' && (c < '0' || c > '9')) {
                fail("expected a number or } in an array, found '" + token + "'");
            }
            int value = (int) parseNumber(token);
            if (tag == TAG_BYTES) {
                // Elements keep only the low bits of their width: byte[] { 300 } stores 44.
                elementOut.writeByte(value);
            } else if (tag == TAG_SHORTS) {
                elementOut.writeShort(value);
            } else {
                elementOut.writeInt(value);
            }
            count++;
        }
        writeCount(count, out);
        out.write(elements.toByteArray());
    }

    private static void writeCount(int count, DataOutputStream out) throws IOException {
        // Counts are read back as unsigned shorts.
        if (count > 0xFFFF) {
            fail("array longer than 65535");
        }
        out.writeShort(count);
    }

    private static String required() {
        String token = nextToken();
        if (token == null) {
            fail("unexpected end of the pack in an array");
        }
        return token;
    }

    private static void expect(String wanted) {
        String token = required();
        if (!token.equals(wanted)) {
            fail("expected " + wanted + ", found '" + token + "'");
        }
    }

    // A WAV file (PCM, 8000 Hz, 8 bits, mono) of ms milliseconds of silence.
    private static byte[] makeWav(int ms) {
        // There are 8000 one-byte samples a second: silence:250 gives 2000 samples and a 2044-byte
        // file. A negative length gives an empty data chunk.
        int samples = max(0, ms) * 8;
        byte[] wav = new byte[44 + samples];
        putAscii(wav, 0, "RIFF");
        // The RIFF size is the file length minus the 8 bytes of "RIFF" and this field.
        putLittle(wav, 4, 36 + samples, 4);
        putAscii(wav, 8, "WAVE");
        putAscii(wav, 12, "fmt ");
        putLittle(wav, 16, 16, 4);      // fmt chunk size
        putLittle(wav, 20, 1, 2);       // PCM
        putLittle(wav, 22, 1, 2);       // mono
        putLittle(wav, 24, 8000, 4);    // sample rate
        putLittle(wav, 28, 8000, 4);    // byte rate
        putLittle(wav, 32, 1, 2);       // block align
        putLittle(wav, 34, 8, 2);       // bits per sample
        putAscii(wav, 36, "data");
        putLittle(wav, 40, samples, 4);
        for (int k = 44; k < wav.length; k++) {
            // 128 is the zero level of unsigned 8-bit PCM.
            wav[k] = (byte) 128;
        }
        return wav;
    }

    private static void putAscii(byte[] data, int offset, String text) {
        for (int k = 0; k < text.length(); k++) {
            data[offset + k] = (byte) text.charAt(k);
        }
    }

    private static void putLittle(byte[] data, int offset, int value, int size) {
        for (int k = 0; k < size; k++) {
            data[offset + k] = (byte) (value >> (8 * k));
        }
    }

    // A PNG file w x h in one opaque colour (RGB, 8 bits, stored deflate blocks).
    private static byte[] makePng(int w, int h, int rgb) throws IOException {
        // Each scanline is one filter byte plus three bytes a pixel: w = 10 gives 31 bytes.
        int rowLength = 1 + 3 * w;
        byte[] pixels = new byte[rowLength * h];
        for (int y = 0; y < h; y++) {
            int p = y * rowLength;
            pixels[p++] = 0;    // filter: none
            for (int x = 0; x < w; x++) {
                pixels[p++] = (byte) (rgb >> 16);
                pixels[p++] = (byte) (rgb >> 8);
                pixels[p++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        // This is deflate with a 32 KiB window; 0x7801 = 30721 = 31 * 991, the multiple of 31 that
        // the zlib header check needs.
        zlib.write(0x78);
        zlib.write(0x01);
        int offset = 0;
        // A stored block holds at most 65535 bytes: a 240 x 320 image has 230720 bytes of
        // scanlines and takes four blocks.
        do {
            int length = min(65535, pixels.length - offset);
            // The first header byte holds BFINAL (1 on the last block) and BTYPE 00, stored.
            zlib.write(offset + length == pixels.length ? 1 : 0);
            // LEN and then its ones' complement NLEN follow, both little-endian; write(int) keeps
            // the low 8 bits.
            zlib.write(length);
            zlib.write(length >> 8);
            zlib.write(~length);
            zlib.write(~length >> 8);
            zlib.write(pixels, offset, length);
            offset += length;
        } while (offset < pixels.length);
        // The Adler-32 is taken over the uncompressed scanlines and written big-endian after the
        // deflate data.
        int a = 1;
        int b = 0;
        for (int k = 0; k < pixels.length; k++) {
            a = (a + (pixels[k] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        int adler = b << 16 | a;
        zlib.write(adler >> 24);
        zlib.write(adler >> 16);
        zlib.write(adler >> 8);
        zlib.write(adler);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerOut = new DataOutputStream(header);
        headerOut.writeInt(w);
        headerOut.writeInt(h);
        headerOut.writeByte(8);     // bit depth
        headerOut.writeByte(2);     // colour type: RGB
        headerOut.writeByte(0);     // compression
        headerOut.writeByte(0);     // filter
        headerOut.writeByte(0);     // interlace
        writeChunk(out, "IHDR", header.toByteArray());
        writeChunk(out, "IDAT", zlib.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static int[] crcTable;

    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        // The CRC-32 table (reflected polynomial 0xEDB88320) is built once, at the first chunk.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        byte[] typeBytes = new byte[4];
        putAscii(typeBytes, 0, type);
        // The CRC covers the type and the data but not the length. It starts at all ones and is
        // written inverted.
        int crc = -1;
        for (int k = 0; k < 4; k++) {
            crc = crcTable[(crc ^ typeBytes[k]) & 0xFF] ^ (crc >>> 8);
        }
        for (int k = 0; k < data.length; k++) {
            crc = crcTable[(crc ^ data[k]) & 0xFF] ^ (crc >>> 8);
        }
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt(~crc);
    }

    // ---- texts ----

    private static String[] texts = new String[0];

    /** Loads text entry `entry` of the pack into the global text table. */
    static void loadText(String pack, int entry) {
        loadText(pack, entry, 0);
    }

    /** As loadText(pack, entry), with every id of the bank moved up by base (0: as written). */
    static void loadText(String pack, int entry, int base) {
        // The open pack is served from its cache. Any other pack is parsed on its own, and the
        // open pack is left as it was.
        byte[][] entries = pack.equals(packName) && packEntries != null ? null : parsePack(pack);
        byte[] data;
        if (entries == null) {
            data = readResource(entry);
        } else {
            if (entry < 0 || entry >= entries.length) {
                throw new RuntimeException("pack " + pack + " has no entry " + entry);
            }
            data = entries[entry];
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // available() gives the bytes left in the array. A pair cut short throws EOFException
            // and fails the bank; ids read before it stay in the table.
            while (in.available() > 0) {
                int id = base + in.readUnsignedShort();
                String text = in.readUTF();
                // The table at least doubles: from empty, id 139 makes it 140 long, and then id
                // 200 makes it 280.
                if (id >= texts.length) {
                    String[] grown = new String[max(id + 1, texts.length * 2)];
                    System.arraycopy(texts, 0, grown, 0, texts.length);
                    texts = grown;
                }
                texts[id] = text;
            }
        } catch (IOException e) {
            throw new RuntimeException("pack " + pack + " entry " + entry + ": bad text bank");
        }
    }

    /** The text of the id, "" if it was never loaded. */
    static String getText(int id) {
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    // ---- records ----

    /**
     * Opens the record store `name` (created if absent; authMode 0 = RecordStore.AUTHMODE_PRIVATE) and
     * closes it again, so that the MIDlet's record storage is set up at boot. Failures are ignored:
     * readRecord then answers null.
     */
    static void openStore(String name, int authMode) {
        try {
            RecordStore.openRecordStore(name, true, authMode, true).closeRecordStore();
        } catch (Exception e) {
            // no record storage: every record reads as absent
        }
    }

    /** The data of the named record (see the top of the file), null if there is none. */
    static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            // Without createIfNecessary, a missing store throws and the answer is null.
            store = RecordStore.openRecordStore(name, false);
            // The enumeration has no order, so every id is scanned for the highest.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            int last = -1;
            while (records.hasNextElement()) {
                last = max(last, records.nextRecordId());
            }
            records.destroy();
            if (last == -1) {
                return null;
            }
            byte[] data = store.getRecord(last);
            // getRecord gives null for a record with no data; that reads as an empty array, not as
            // absent.
            return data != null ? data : new byte[0];
        } catch (Exception e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                    // already closed
                }
            }
        }
    }

    // ---- integer maths ----

    private static final Random rng = new Random();

    static int abs(int a) {
        return a < 0 ? -a : a;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Limits a percentage to 0..100. */
    static int clampPercent(int percent) {
        return percent < 0 ? 0 : (percent > 100 ? 100 : percent);
    }

    /** Uniform random int in [lo, hi): hi is never returned (lo if the range is empty). */
    static int random(int lo, int hi) {
        // nextInt needs a positive bound, so an empty or reversed range returns lo.
        if (hi <= lo) {
            return lo;
        }
        return lo + rng.nextInt(hi - lo);
    }

    /** Integer square root (rounded down); 0 for n <= 0. */
    static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        // This is a digit-by-digit root; bit starts at the highest power of 4 not above n. For
        // sqrt(10), bit 4 gives root 4 and n 6, then bit 1 gives root 3 and n 1, so the result is
        // 3.
        int root = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    // ---- fixed point (16 fraction bits) and angles (degrees) ----

    private static final int FIXED_SHIFT = 16;
    private static final int FIXED_ONE = 1 << FIXED_SHIFT;

    private static int[] sines;     // sin(d) for d = 0..359, fixed point
    private static int[] tangents;  // tan(d) for d = 0..45, fixed point

    static int toFixed(int n) {
        return n << FIXED_SHIFT;
    }

    /** The integer part (rounded down) of a fixed-point value. */
    static int fromFixed(int f) {
        // The shift rounds toward minus infinity: -0.5 (-32768) gives -1.
        return f >> FIXED_SHIFT;
    }

    /** The nearest integer to a fixed-point value. */
    static int roundFixed(int f) {
        // Halves round up: 1.5 gives 2, and -1.5 gives -1.
        return (f + (FIXED_ONE >> 1)) >> FIXED_SHIFT;
    }

    static int fixedAdd(int a, int b) {
        return a + b;
    }

    static int fixedSub(int a, int b) {
        return a - b;
    }

    static int fixedDiv(int a, int b) {
        if (b == 0) {
            // Division by zero saturates by the sign of a; 0 / 0 gives MAX_VALUE.
            return a >= 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        }
        // a is widened to long before the shift so it keeps all its bits: 3.0 / 2.0 is (196608 <<
        // 16) / 131072 = 98304, which is 1.5.
        long quotient = ((long) a << FIXED_SHIFT) / b;
        return quotient > Integer.MAX_VALUE ? Integer.MAX_VALUE : (quotient < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) quotient);
    }

    /** An angle in degrees as a fixed-point number of degrees (what tangent takes). */
    static int degToFixed(int degrees) {
        return degrees << FIXED_SHIFT;
    }

    /** tan of a fixed-point angle in degrees, fixed point (saturated near 90 and 270). */
    static int tangent(int fixedDegrees) {
        double t = Math.tan(Math.toRadians((double) fixedDegrees / FIXED_ONE)) * FIXED_ONE;
        // The double tan is huge near 90 and 270 degrees; the clamp keeps it in int range.
        return t >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (t <= Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) t);
    }

    /** Any angle in degrees brought into 0..359. */
    static int normalizeAngle(int degrees) {
        // Java's % keeps the sign of the dividend: -90 % 360 is -90, which becomes 270.
        degrees %= 360;
        return degrees < 0 ? degrees + 360 : degrees;
    }

    /** The sine-table index of an angle in degrees. */
    static int angleIndex(int degrees) {
        return normalizeAngle(degrees);
    }

    /** Fixed-point sine for an angleIndex value. */
    static int sinOf(int index) {
        if (sines == null) {
            int[] table = new int[360];
            for (int d = 0; d < 360; d++) {
                double s = Math.sin(Math.toRadians(d)) * FIXED_ONE;
                // Rounded to the nearest value, halves away from zero; the cast alone would
                // truncate toward zero.
                table[d] = (int) (s < 0 ? s - 0.5 : s + 0.5);
            }
            sines = table;
        }
        // The index is normalized again, so any int is accepted; cosOf relies on this for index +
        // 90.
        return sines[normalizeAngle(index)];
    }

    /** Fixed-point cosine for an angleIndex value. */
    static int cosOf(int index) {
        return sinOf(index + 90);
    }

    /**
     * The direction of the vector (x, y) in whole degrees, -179..180, clockwise on the screen from
     * the +x axis (y grows downwards); 0 for (0, 0). Note the order: x first.
     */
    static int atan2(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        if (tangents == null) {
            int[] table = new int[46];
            for (int d = 0; d <= 45; d++) {
                table[d] = (int) (Math.tan(Math.toRadians(d)) * FIXED_ONE + 0.5);
            }
            tangents = table;
        }
        // A long, so that side << 16 cannot overflow.
        long ax = abs(x);
        long ay = abs(y);
        // angle in the first octant, from the ratio of the smaller to the larger side
        long ratio = ax >= ay ? (ay << FIXED_SHIFT) / ax : (ax << FIXED_SHIFT) / ay;
        int d = 0;
        // This picks the whole degree whose tangent is nearest, by comparing with the midpoints of
        // neighbouring entries. For atan2(100, 50) the ratio 0.5 lies past the 26/27 midpoint, so
        // d = 27.
        while (d < 45 && ratio > (tangents[d] + tangents[d + 1]) >> 1) {
            d++;
        }
        // When y is the longer side, the angle is measured from the y axis.
        int angle = ax >= ay ? d : 90 - d;
        if (x < 0) {
            // x < 0 mirrors the angle into 90..180, and y < 0 then flips the sign, so (-1, 0)
            // gives 180 and (-1, -1) gives -135.
            angle = 180 - angle;
        }
        return y < 0 ? -angle : angle;
    }
}
