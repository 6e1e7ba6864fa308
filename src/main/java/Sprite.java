import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A loaded sprite: frames made of modules, rects per frame, animations, palettes and a cache of
 * frame images. A font sprite also draws, measures and wraps text.
 *
 * The art is missing: a frame is drawn as a plain rectangle of its size in one flat colour of the
 * current palette. Text is drawn with the MIDP system Font, in colour 0 of the current palette.
 *
 * SPRITE FORMAT (the bytes of one pack entry, written in the pack text with byte and s: tokens;
 * x:RRGGBB writes a colour's 3 bytes). Fields in this order, b = 1 byte (unsigned), s = s:value
 * (2 bytes; offsets and x/y are signed, counts/sizes/durations unsigned):
 *
 *   b palettes  b colours                 number of palettes (>= 1) and of colours in each
 *     palettes x colours times: x:RRGGBB  palette 0's colours first, then palette 1's, ...
 *   s modules                             module table
 *     modules times: b type               0 = a piece of the picture; 5 = a marker point
 *                                         (MapUnit fires projectiles from type 5 modules)
 *   s frames                              frame table
 *     frames times:
 *       s width  s height                 size of the frame's box (0 x 0 = draws nothing)
 *       s offsetX  s offsetY              top-left of the box relative to the anchor point
 *                                         (e.g. s:-12 s:-12 centres a 24 x 24 frame)
 *       b colour                          index of the frame's colour in each palette
 *       b count, then count times: s module  s x  s y      the frame's modules
 *       b count, then count times: s x  s y  s w  s h      the frame's rects (relative to
 *                                                          the anchor; layout/hit boxes)
 *   s animations
 *     animations times:
 *       b steps, then steps times: s frame  s duration  b flags
 *                                         duration in ms (0 holds that step for ever);
 *                                         flags: 1 = mirror in x, 2 = mirror in y
 *
 * Example, a 24 x 24 icon centred on its anchor, red in palette 0 and blue in palette 1, with one
 * 200 ms one-frame animation:
 *     2 1  x:FF0000  x:0000FF
 *     s:0
 *     s:1   s:24 s:24 s:-12 s:-12 0  0  0
 *     s:1   1  s:0 s:200 0
 *
 * drawFrame flags: 1 mirrors the box in x about the anchor, 2 in y; other bits are ignored.
 *
 * Fonts (/2): the glyph frames may be few (a frame number past the last frame means the last
 * frame). The character map and metrics come from setMetrics(short[]), the short[] entry that
 * GameScreen reads next to the font:
 *   [0] Font size (8 = SIZE_SMALL, 0 = SIZE_MEDIUM, 16 = SIZE_LARGE)
 *   [1] Font style (0 = STYLE_PLAIN, 1 = BOLD, 2 = ITALIC, 4 = UNDERLINED; may be or-ed)
 *   [2] extra pixels between lines (getLineSpacing)
 *   [3] first character code of the map, [4] number of characters mapped: character c is
 *       glyph frame c - [3]; [5] the frame of a character outside the map.
 * A missing or short array leaves the rest at: SIZE_SMALL, STYLE_PLAIN, 0, 32, 96, 0.
 * Palettes used by GameScreen on font /2 #0: 0..2 and 4, so that font needs 5 palettes.
 */
final class Sprite {

    // palettes: colours[palette][colour] = 0xRRGGBB
    private int[][] colours;
    private byte[] moduleTypes;

    private short[] frameWidth;
    private short[] frameHeight;
    private short[] frameX;
    private short[] frameY;
    private byte[] frameColourIndex;
    // per frame: module, x, y triples
    private short[][] frameModules;
    // per frame: x, y, w, h quads
    private short[][] frameRects;

    // animations index a flat table of steps
    private short[] animStart;
    private short[] animSteps;
    private short[] stepFrame;
    private short[] stepTime;
    private byte[] stepFlags;

    private int palette;
    // frame drawn when drawFrame gets a frame number that is not a frame (setFrame)
    private int selectedFrame;
    private boolean active;

    // image cache [palette][frame]; kept pixel arrays [frame]
    private Image[][] images;
    private int[][] rgb;
    private boolean rgbMode;
    private boolean lowMemory;

    // font side
    private Font font;
    private int lineSpacing;
    private int firstChar = 32;
    private int charCount = 96;
    private int missingFrame;

    private byte[] data;
    private int pos;

    Sprite() {
    }

    // Reads a sprite in the format above from data[offset...].
    void load(byte[] bytes, int offset) {
        data = bytes;
        pos = offset;
        // Fields are read strictly in the format order above; a wrong count shifts every field
        // after it.
        int palettes = readByte();
        int count = readByte();
        colours = new int[palettes][count];
        for (int p = 0; p < palettes; p++) {
            for (int c = 0; c < count; c++) {
                // The three bytes are most significant first: x:FF8000 gives 0xFF8000.
                colours[p][c] = (readByte() << 16) | (readByte() << 8) | readByte();
            }
        }
        int modules = readShort();
        moduleTypes = new byte[modules];
        for (int m = 0; m < modules; m++) {
            moduleTypes[m] = (byte) readByte();
        }
        int frames = readShort();
        frameWidth = new short[frames];
        frameHeight = new short[frames];
        frameX = new short[frames];
        frameY = new short[frames];
        frameColourIndex = new byte[frames];
        frameModules = new short[frames][];
        frameRects = new short[frames][];
        for (int f = 0; f < frames; f++) {
            frameWidth[f] = (short) readShort();
            frameHeight[f] = (short) readShort();
            frameX[f] = (short) readShort();
            frameY[f] = (short) readShort();
            frameColourIndex[f] = (byte) readByte();
            // The count is one byte, so a frame has at most 255 modules and 255 rects.
            short[] mods = new short[readByte() * 3];
            for (int i = 0; i < mods.length; i++) {
                mods[i] = (short) readShort();
            }
            frameModules[f] = mods;
            short[] rects = new short[readByte() * 4];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = (short) readShort();
            }
            frameRects[f] = rects;
        }
        int anims = readShort();
        animStart = new short[anims];
        animSteps = new short[anims];
        // The step table starts at 16 entries and doubles, so it may end longer than the number of
        // steps read.
        short[] frame = new short[16];
        short[] time = new short[16];
        byte[] flags = new byte[16];
        int total = 0;
        for (int a = 0; a < anims; a++) {
            int steps = readByte();
            // Steps of all animations go into one table. With 3 steps in animation 0 and 2 in
            // animation 1, animStart is {0, 3} and animation 1 uses entries 3 and 4.
            animStart[a] = (short) total;
            animSteps[a] = (short) steps;
            for (int s = 0; s < steps; s++) {
                if (total == frame.length) {
                    short[] grownFrames = new short[total * 2];
                    short[] grownTimes = new short[total * 2];
                    byte[] grownFlags = new byte[total * 2];
                    System.arraycopy(frame, 0, grownFrames, 0, total);
                    System.arraycopy(time, 0, grownTimes, 0, total);
                    System.arraycopy(flags, 0, grownFlags, 0, total);
                    frame = grownFrames;
                    time = grownTimes;
                    flags = grownFlags;
                }
                frame[total] = (short) readShort();
                time[total] = (short) readShort();
                flags[total] = (byte) readByte();
                total++;
            }
        }
        stepFrame = frame;
        stepTime = time;
        stepFlags = flags;
        // One image slot per palette, each made on first use.
        images = new Image[palettes][];
        // The source bytes are dropped so the sprite does not keep the pack entry alive.
        data = null;
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        // The value is big-endian and sign-extended: bytes FF F4 read as -12.
        int v = (short) (((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
        pos += 2;
        return v;
    }

    // ---- frames ----

    int getFrameCount() {
        return frameWidth == null ? 0 : frameWidth.length;
    }

    int getFrameWidth(int frame) {
        return frameWidth[frame];
    }

    int getFrameHeight(int frame) {
        return frameHeight[frame];
    }

    int offsetX(int frame) {
        return frameX[frame];
    }

    int offsetY(int frame) {
        return frameY[frame];
    }

    int getModuleCount(int frame) {
        return frameModules[frame].length / 3;
    }

    int getModule(int frame, int i) {
        return frameModules[frame][i * 3];
    }

    int getModuleX(int frame, int i) {
        return frameModules[frame][i * 3 + 1];
    }

    int getModuleY(int frame, int i) {
        return frameModules[frame][i * 3 + 2];
    }

    int getModuleType(int module) {
        return moduleTypes[module];
    }

    int getRectCount(int frame) {
        // Each rect is four shorts.
        return frameRects[frame].length >> 2;
    }

    // Rect i of the frame as x, y, w, h relative to the anchor, mirrored by flags (1 x, 2 y).
    void getFrameRect(int frame, int i, int[] out, int flags) {
        short[] r = frameRects[frame];
        int x = r[i * 4];
        int y = r[i * 4 + 1];
        int w = r[i * 4 + 2];
        int h = r[i * 4 + 3];
        if ((flags & 1) != 0) {
            // The rect is mirrored about the anchor: x 2, w 5 (covering [2, 7)) becomes x -7
            // (covering [-7, -2)).
            x = -x - w;
        }
        if ((flags & 2) != 0) {
            y = -y - h;
        }
        out[0] = x;
        out[1] = y;
        out[2] = w;
        out[3] = h;
    }

    // The box of the frame drawn at x, y with flags, as left, top, right, bottom.
    void getBounds(int[] out, int frame, int x, int y, int flags) {
        int w = frameWidth[frame];
        int h = frameHeight[frame];
        int left = frameX[frame];
        int top = frameY[frame];
        if ((flags & 1) != 0) {
            left = -left - w;
        }
        if ((flags & 2) != 0) {
            top = -top - h;
        }
        out[0] = x + left;
        out[1] = y + top;
        // Right and bottom are exclusive.
        out[2] = x + left + w;
        out[3] = y + top + h;
    }

    // Draws the frame's box at anchor x, y in the frame's colour of the current palette, or its
    // cached image. A frame number that is not a frame draws the frame chosen with setFrame.
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= getFrameCount()) {
            // A frame outside the table falls back to the one chosen with setFrame; if that is out
            // of range too, nothing is drawn.
            frame = selectedFrame;
            if (frame < 0 || frame >= getFrameCount()) {
                return;
            }
        }
        int w = frameWidth[frame];
        int h = frameHeight[frame];
        if (w <= 0 || h <= 0) {
            return;
        }
        int left = frameX[frame];
        int top = frameY[frame];
        if ((flags & 1) != 0) {
            left = -left - w;
        }
        if ((flags & 2) != 0) {
            top = -top - h;
        }
        Image image = null;
        // The cache is skipped while active so the lighter colour shows. Flat frames only move
        // when mirrored, so the cached image is drawn unmirrored at the mirrored place.
        if (!active && images != null && palette < images.length && images[palette] != null) {
            image = images[palette][frame];
        }
        if (image != null) {
            g.drawImage(image, x + left, y + top, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The caller's colour is put back.
        int saved = g.getColor();
        g.setColor(frameColour(frame, palette));
        g.fillRect(x + left, y + top, w, h);
        g.setColor(saved);
    }

    // The frame's colour in the palette (lighter while the sprite is active).
    private int frameColour(int frame, int pal) {
        int c = 0xFFFFFF;
        if (colours != null && colours.length > 0) {
            // An unknown palette uses palette 0 and an unknown colour index uses colour 0. A
            // sprite without colours draws white.
            int[] p = colours[pal >= 0 && pal < colours.length ? pal : 0];
            int i = frameColourIndex[frame] & 0xFF;
            if (p.length > 0) {
                c = p[i < p.length ? i : 0];
            }
        }
        if (active) {
            int r = (c >> 16) & 0xFF;
            int gr = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            // Each channel moves halfway to 255: 0x804020 becomes 0xBF9F8F.
            c = ((r + 255) >> 1) << 16 | ((gr + 255) >> 1) << 8 | ((b + 255) >> 1);
        }
        return c;
    }

    // Chooses the frame drawn by drawFrame for a frame number that is not a frame (GS drawFrame 103).
    void setFrame(short frame) {
        selectedFrame = frame;
    }

    // An active sprite draws its frames lighter (a switched-on button).
    void setActive(boolean on) {
        active = on;
    }

    // ---- animations ----

    int getAnimationCount() {
        return animStart == null ? 0 : animStart.length;
    }

    int getStepCount(int anim) {
        // An unknown animation has no steps, which Panel treats as nothing to play.
        if (anim < 0 || anim >= getAnimationCount()) {
            return 0;
        }
        return animSteps[anim];
    }

    int getStepTime(int anim, int step) {
        // Nothing is checked here: step must be in 0..getStepCount-1, or the entry of a following
        // animation is read.
        return stepTime[animStart[anim] + step];
    }

    // Frame shown at step `step` of animation `anim`.
    int frameAt(int anim, int step) {
        return stepFrame[animStart[anim] + step];
    }

    // Flags (1 mirror x, 2 mirror y) of step `step` of animation `anim`.
    int getFlags(int anim, int step) {
        return stepFlags[animStart[anim] + step];
    }

    // Index of step `step` of animation `anim` in the sprite's table of steps.
    int getSequence(int anim, int step) {
        return animStart[anim] + step;
    }

    // Frame of the entry `offset` places after entry `entry` of the table of steps (see getSequence).
    int getFrameIndex(int entry, int offset) {
        // entry + offset may run past the end of its animation into the next one's steps.
        return stepFrame[entry + offset];
    }

    // ---- palettes ----

    int getPaletteCount() {
        return colours == null ? 0 : colours.length;
    }

    void setPalette(int p) {
        palette = p;
    }

    int getPalette() {
        return palette;
    }

    // ---- image cache ----

    // Builds the images of frames first..last (-1 or past the end: to the last frame) in
    // palette pal; copyFrom >= 0 shares the images already built for palette copyFrom instead.
    void cacheFrames(int pal, int first, int last, int copyFrom) {
        if (lowMemory || pal < 0 || pal >= getPaletteCount()) {
            return;
        }
        int count = getFrameCount();
        if (last < 0 || last >= count) {
            last = count - 1;
        }
        if (images[pal] == null) {
            // The array is sized to the frame count at first use; frames outside first..last stay
            // null.
            images[pal] = new Image[count];
        }
        for (int f = first < 0 ? 0 : first; f <= last; f++) {
            // Sharing makes palette pal show copyFrom's images, and so copyFrom's colours, and it
            // replaces images already built for pal. A frame that copyFrom has not built is copied
            // as null.
            if (copyFrom >= 0 && copyFrom < images.length && images[copyFrom] != null) {
                images[pal][f] = images[copyFrom][f];
            } else if (images[pal][f] == null) {
                images[pal][f] = buildImage(f, pal);
            }
        }
    }

    // Caches the image of one frame (or one glyph of a font) in palette pal.
    void keepFrame(int pal, int frame) {
        if (frame < 0) {
            return;
        }
        if (frame >= getFrameCount()) {
            // A frame past the end means the last frame, as for font glyphs. With no frames,
            // nothing is cached.
            frame = getFrameCount() - 1;
        }
        cacheFrames(pal, frame, frame, -1);
    }

    // Decodes frames first..last of palette pal: into pixel arrays (getRgb) in rgb mode, else
    // into cached images.
    void prepareFrames(int pal, int first, int last) {
        int count = getFrameCount();
        if (last < 0 || last >= count) {
            last = count - 1;
        }
        if (!rgbMode) {
            cacheFrames(pal, first, last, -1);
            return;
        }
        if (rgb == null) {
            rgb = new int[count][];
        }
        for (int f = first < 0 ? 0 : first; f <= last; f++) {
            // Kept arrays are indexed by frame only, so for getRgb the palette of the last
            // prepareFrames call wins.
            rgb[f] = buildRgb(f, pal);
        }
    }

    // Keeps decoded ARGB pixel arrays (prepareFrames) while on.
    void setRgbMode(boolean on) {
        rgbMode = on;
    }

    void releaseRgb() {
        rgb = null;
    }

    // ARGB pixels of the frame, row-major, width x height: the kept array, else built now.
    int[] getRgb(int frame) {
        if (rgb != null && rgb[frame] != null) {
            return rgb[frame];
        }
        // Without a kept array, each call builds a new one in the current palette.
        return buildRgb(frame, palette);
    }

    // Image of the frame in palette pal: the cached one, else built (and cached) now.
    Image getImage(int frame, int pal) {
        if (pal >= 0 && pal < getPaletteCount() && images[pal] != null && images[pal][frame] != null) {
            return images[pal][frame];
        }
        // In low-memory mode, or for an unknown palette, the image is built on every call and not
        // cached. An unknown palette gets palette 0's colours.
        Image image = buildImage(frame, pal);
        if (!lowMemory && pal >= 0 && pal < getPaletteCount()) {
            if (images[pal] == null) {
                images[pal] = new Image[getFrameCount()];
            }
            images[pal][frame] = image;
        }
        return image;
    }

    // Ends loading: drops the kept pixel arrays; the cached images stay.
    void finish() {
        rgb = null;
        rgbMode = false;
    }

    // Low memory: no image cache; frames are filled directly each time they are drawn.
    void setLowMemory(boolean on) {
        lowMemory = on;
        if (on) {
            // A fresh empty table drops every cached image. Turning low memory off again does not
            // rebuild them.
            images = new Image[getPaletteCount()][];
            rgb = null;
        }
    }

    // Frees everything the sprite holds.
    void dispose() {
        // Afterwards getFrameCount, getAnimationCount and getPaletteCount return 0, so drawFrame
        // and Panel show nothing.
        images = null;
        rgb = null;
        colours = null;
        moduleTypes = null;
        frameWidth = null;
        frameHeight = null;
        frameX = null;
        frameY = null;
        frameColourIndex = null;
        frameModules = null;
        frameRects = null;
        animStart = null;
        animSteps = null;
        stepFrame = null;
        stepTime = null;
        stepFlags = null;
        font = null;
    }

    private int[] buildRgb(int frame, int pal) {
        int w = frameWidth[frame];
        int h = frameHeight[frame];
        // A negative size counts as 0, which gives an empty array.
        int[] pixels = new int[(w > 0 ? w : 0) * (h > 0 ? h : 0)];
        // The alpha byte 0xFF makes every pixel opaque.
        int c = 0xFF000000 | frameColour(frame, pal);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = c;
        }
        return pixels;
    }

    private Image buildImage(int frame, int pal) {
        int w = frameWidth[frame];
        int h = frameHeight[frame];
        if (w <= 0 || h <= 0) {
            // an empty frame still gives callers an image to measure
            return Image.createRGBImage(new int[1], 1, 1, true);
        }
        return Image.createRGBImage(buildRgb(frame, pal), w, h, true);
    }

    // ---- font side ----

    // Installs the character map and metrics (layout at the top of this file).
    void setMetrics(short[] metrics) {
        int size = Font.SIZE_SMALL;
        int style = Font.STYLE_PLAIN;
        if (metrics != null) {
            // Only the fields present are set. The others keep their current values, which are the
            // defaults on the first call.
            if (metrics.length > 0) {
                size = metrics[0];
            }
            if (metrics.length > 1) {
                style = metrics[1];
            }
            if (metrics.length > 2) {
                lineSpacing = metrics[2];
            }
            if (metrics.length > 3) {
                firstChar = metrics[3];
            }
            if (metrics.length > 4) {
                charCount = metrics[4];
            }
            if (metrics.length > 5) {
                missingFrame = metrics[5];
            }
        }
        try {
            font = Font.getFont(Font.FACE_SYSTEM, style, size);
        } catch (IllegalArgumentException e) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    private Font font() {
        // A sprite measured or drawn as text without setMetrics gets small plain.
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return font;
    }

    // Glyph frame of a character.
    int frameForChar(char c) {
        // With the default map, 'A' (65) minus 32 gives frame 33.
        int frame = c - firstChar;
        if (frame < 0 || frame >= charCount) {
            frame = missingFrame;
        }
        int count = getFrameCount();
        if (frame >= count) {
            // With no frames, this gives -1.
            frame = count - 1;
        }
        return frame;
    }

    int getLineHeight() {
        return font().getHeight();
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    // Width in pixels of text id `id` (its widest line).
    int getTextWidth(int id) {
        return textWidth(MathUtil.getText(id));
    }

    private int textWidth(String text) {
        int widest = 0;
        int start = 0;
        int len = text.length();
        // start <= len gives a trailing '\n' its own empty line; empty text measures 0.
        while (start <= len) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = len;
            }
            int w = plainWidth(font(), text, start, end);
            if (w > widest) {
                widest = w;
            }
            start = end + 1;
        }
        return widest;
    }

    private int textColour(int pal) {
        if (colours == null || colours.length == 0 || colours[0].length == 0) {
            return 0xFFFFFF;
        }
        // Text uses colour 0 of the palette. A palette outside the table falls back to palette 0.
        return colours[pal >= 0 && pal < colours.length ? pal : 0][0];
    }

    // A backslash and a digit in a text switch the palette of the text after them (the status
    // bar's "100\1(-1)\2"); they are neither drawn nor measured.
    private static boolean isEscape(String s, int i, int end) {
        // A backslash at the end, or before a non-digit, is ordinary text. The digit selects
        // palette 0..9, which need not exist in the sprite.
        return s.charAt(i) == '\\' && i + 1 < end && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    // Width of text[start, end) without its palette escapes.
    private static int plainWidth(Font f, String s, int start, int end) {
        int w = 0;
        int from = start;
        for (int i = start; i < end; i++) {
            if (isEscape(s, i, end)) {
                // For example, "100\1(-1)" measures as "100" followed by "(-1)".
                w += f.substringWidth(s, from, i - from);
                i++;
                from = i + 1;
            }
        }
        return w + f.substringWidth(s, from, end - from);
    }

    // Palette in force after the escapes of text[start, end), starting from pal.
    private static int paletteAfter(String s, int start, int end, int pal) {
        for (int i = start; i < end; i++) {
            if (isEscape(s, i, end)) {
                pal = s.charAt(++i) - '0';
            }
        }
        return pal;
    }

    // Draws text at x, y by a MIDP anchor (LEFT 4 / HCENTER 1 / RIGHT 8, TOP 16 / VCENTER 2 /
    // BOTTOM 32 / BASELINE 64; 0 = TOP | LEFT); '\n' starts a new line.
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        int lines = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            lines++;
        }
        Font f = font();
        int top = blockTop(f, y, lines, anchor);
        Font savedFont = g.getFont();
        int savedColour = g.getColor();
        g.setFont(f);
        int pal = palette;
        int start = 0;
        int len = text.length();
        while (start <= len) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = len;
            }
            // The palette carries over from line to line, so an escape affects all the text after
            // it.
            pal = drawLine(g, f, text.substring(start, end), x, top, anchor, -1, pal);
            top += f.getHeight() + lineSpacing;
            start = end + 1;
        }
        g.setFont(savedFont);
        g.setColor(savedColour);
    }

    // Top of a block of `lines` lines anchored at y.
    private int blockTop(Font f, int y, int lines, int anchor) {
        int height = lines * f.getHeight() + (lines - 1) * lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            // For example, 3 lines of height 12 with spacing 2 make 40 pixels, so VCENTER puts the
            // top 20 above y.
            return y - height / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            // BASELINE puts the first line's baseline at y.
            return y - f.getBaselinePosition();
        }
        return y;
    }

    // One line at anchor x (horizontal anchor bits), top y, in palette pal (switched by its
    // escapes); outline >= 0 draws a 1-pixel outline of that colour first. Returns the palette
    // in force at its end.
    private int drawLine(Graphics g, Font f, String s, int x, int top, int anchor, int outline, int pal) {
        int len = s.length();
        int w = plainWidth(f, s, 0, len);
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x - w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - w;
        }
        int from = 0;
        for (int i = 0; i <= len; i++) {
            if (i < len && !isEscape(s, i, len)) {
                continue;
            }
            // Text is drawn in pieces between escapes, each in its palette's colour and advanced
            // by its own width. The first piece may be empty.
            String part = s.substring(from, i);
            // The outline is the text drawn one pixel left, right, up and down, under the main
            // draw.
            if (outline >= 0) {
                g.setColor(outline);
                g.drawString(part, left - 1, top, Graphics.TOP | Graphics.LEFT);
                g.drawString(part, left + 1, top, Graphics.TOP | Graphics.LEFT);
                g.drawString(part, left, top - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(part, left, top + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(textColour(pal));
            g.drawString(part, left, top, Graphics.TOP | Graphics.LEFT);
            left += f.stringWidth(part);
            if (i < len) {
                pal = s.charAt(++i) - '0';
                from = i + 1;
            }
        }
        return pal;
    }

    // Splits text into lines of at most `width` pixels, at spaces and '\n'. A word wider than
    // the width is cut when splitWords is true, else it gets a line of its own.
    // Returns { n, start0, end0, start1, end1, ... }: n lines, line i = text[start_i, end_i).
    short[] wrapText(String text, int width, boolean splitWords) {
        if (text == null) {
            text = "";
        }
        Font f = font();
        int len = text.length();
        // There is room for the count and 8 lines. The array grows by doubling, and the result is
        // cut to 1 + 2n.
        short[] out = new short[17];
        int n = 0;
        int start = 0;
        while (true) {
            int lineEnd = len;
            // next > len means no line follows. Empty text gives { 1, 0, 0 }.
            int next = len + 1;
            int lastSpace = -1;
            int w = 0;
            for (int i = start; i < len; i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    lineEnd = i;
                    next = i + 1;
                    break;
                }
                // Escapes take no width but stay in the line, so drawLines can still switch
                // palettes.
                if (isEscape(text, i, len)) {
                    i++;
                    continue;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                w += f.charWidth(c);
                // A space never forces a break; spaces past the width are trimmed below.
                if (w > width && c != ' ') {
                    if (lastSpace >= start) {
                        lineEnd = lastSpace;
                        next = lastSpace + 1;
                    } else if (splitWords && i > start) {
                        lineEnd = i;
                        next = i;
                    } else {
                        while (i < len && text.charAt(i) != ' ' && text.charAt(i) != '\n') {
                            i++;
                        }
                        // the word ends at a space or '\n' (dropped) or at the end of the text
                        lineEnd = i;
                        next = i < len ? i + 1 : len + 1;
                    }
                    // a soft break drops the spaces that follow it
                    while (next < len && text.charAt(next) == ' ') {
                        next++;
                    }
                    break;
                }
            }
            int end = lineEnd;
            // Trailing spaces are left out of the line's range.
            while (end > start && text.charAt(end - 1) == ' ') {
                end--;
            }
            if (1 + 2 * n + 2 > out.length) {
                short[] grown = new short[out.length * 2];
                System.arraycopy(out, 0, grown, 0, out.length);
                out = grown;
            }
            out[1 + 2 * n] = (short) start;
            out[2 + 2 * n] = (short) end;
            n++;
            if (next > len) {
                break;
            }
            start = next;
        }
        out[0] = (short) n;
        short[] result = new short[1 + 2 * n];
        System.arraycopy(out, 0, result, 0, result.length);
        return result;
    }

    // Draws lines first..last (last -1: to the end) of a text wrapped by wrapText, one under the
    // other, the block placed at x, y by a MIDP anchor.
    void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int first, int last, int anchor) {
        drawLines(g, text, lines, x, y, first, last, anchor, -1);
    }

    // Draws all lines of a text wrapped by wrapText at x, y by a MIDP anchor. The text colour is
    // the current palette's (GS 7638 picks the palette for this call, so textColor is not used);
    // a nonzero effect draws a 1-pixel outline in outlineColor (0xRRGGBB; -1 = none).
    void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int textColor, int outlineColor, int anchor, int effect) {
        drawLines(g, text, lines, x, y, 0, -1, anchor, effect != 0 ? outlineColor : -1);
    }

    private void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int last, int anchor, int outline) {
        if (text == null || lines == null || lines.length == 0) {
            return;
        }
        int n = lines[0];
        if (last < 0 || last >= n) {
            last = n - 1;
        }
        if (first < 0) {
            first = 0;
        }
        if (first > last) {
            return;
        }
        Font f = font();
        int top = blockTop(f, y, last - first + 1, anchor);
        Font savedFont = g.getFont();
        int savedColour = g.getColor();
        g.setFont(f);
        int len = text.length();
        // Drawing starts in the palette set by the escapes before the first drawn line, so
        // starting from a later line keeps the right colour.
        int pal = paletteAfter(text, 0, MathUtil.min(lines[1 + 2 * first], len), palette);
        for (int i = first; i <= last; i++) {
            int lineStart = lines[1 + 2 * i];
            int lineEnd = lines[2 + 2 * i];
            // Offsets past the end are clamped, as for lines made from a longer text.
            if (lineStart > len) {
                lineStart = len;
            }
            if (lineEnd > len) {
                lineEnd = len;
            }
            // Empty lines are not drawn but still take their height.
            if (lineEnd > lineStart) {
                pal = drawLine(g, f, text.substring(lineStart, lineEnd), x, top, anchor, outline, pal);
            }
            top += f.getHeight() + lineSpacing;
        }
        g.setFont(savedFont);
        g.setColor(savedColour);
    }
}
