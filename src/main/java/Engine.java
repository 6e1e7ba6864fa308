import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Engine: the Canvas base of GameScreen, and its window (layout) engine.
 *
 * ==== The Canvas ====
 * The constructor sets MathUtil.screen and full-screen mode. paint(g) hands g to MathUtil.graphics,
 * runs GameScreen's update() (the frame's logic, then its paint) and ends the frame's input edges
 * (MathUtil.endFrame). Keys, pointer events and hide/show go into MathUtil.
 *
 * ==== Windows and elements ====
 * There are 64 windows (layouts), ids 0..63. Window N is entry N of the pack "/5" (an empty or
 * missing entry is a window without elements). A window is a list of numbered elements: texts, sprite
 * frames, rectangles, arcs... GameScreen keeps each window's state (closed, opening, open, closing;
 * its getLowBits/setState) and draws the open ones with draw(g, window, x, y). Engine keeps the
 * elements, the window positions and the window animations.
 *
 * The element record: selectItem(window, element) copies one element into the static fields below
 * (elementX, elementY, itemWidth, elementHeight, elementFrame, ...); the caller may change them and
 * write them back with applyElement(window, element). Positions are screen pixels as the element
 * is drawn when its window is drawn at 0,0 (they include the window position set by
 * setWindowPosition/setPanelX/setWindowY).
 *
 * Every element has one value, elementFrame: the frame of a sprite element, the text id of a text
 * element, a free number otherwise. It is also the element's action or result (what GameScreen
 * reads after selecting a tapped element), so setItemFrame, setItemValue and setElementTextId all
 * set it. Likewise setPalette, setItemStyle, setItemState and setItemMode all set the element's
 * palette (the look of a sprite: side colour, greyed...; the colour of a font).
 *
 * ==== Layout format: the bytes of one /5 entry ====
 * Written in the pack text with byte tokens (b: one byte; -1 and 255 are the same byte), s: tokens
 * (two bytes, read signed), four-byte colours and one "string" (see MathUtil). A colour
 * is written x:AARRGGBB (four raw bytes, e.g. x:FF00FF00) or i: with a decimal value (i:-1).
 *
 *   s:count                   number of elements
 *   count element commands, element 0 first; each command is a kind byte and its arguments:
 *     b kind                  the command code: what the element is (table below)
 *     b sprite                kinds 0 and 12: the /4 sprite, an index into uiSprites (the loader
 *                             loads the sprites these two kinds name); kind 2: the font, an index
 *                             into fonts (the /2 sprites); other kinds: 0
 *     s:x  s:y                position in the window: kinds 0 and 12 the anchor point of the frame,
 *                             the other kinds the top-left corner of the element's box
 *     s:w  s:h                size of the box: text box, rectangle, arc box, image area; for kinds
 *                             0 and 12 the area prepareItem clips to (0 x 0: the frame's own box)
 *     s:value                 kinds 0/12: the frame shown (-1 none); kind 2: the text id (-1 none;
 *                             see its string below); otherwise a free number. It is the
 *                             element's action: e.g. the option a button stands for
 *     b palette               palette of the sprite or font (a font's palette is its text colour)
 *     b flags                 1 visible, 2 enabled (GameScreen hit-tests the visible enabled
 *                             elements of kinds 1 and 12, so buttons are of those kinds),
 *                             4 kind 1 only: no fill (a bare hit area),
 *                             8 kind 2 only: scrolled text (shows its lines from scrollOffset on,
 *                             sets lineCount; a new text starts again at line 0)
 *     b link                  -1, or the element whose value readMenuResult returns when this one
 *                             is pressed (e.g. a row's hit area standing for the row's icon)
 *     then, by kind:
 *       kind 0  ANIM   b anim           animation of the sprite, looped while the window is open
 *       kind 1  RECT   x:colour         AARRGGBB; alpha 00 or FF opaque, else see-through
 *       kind 2  TEXT   b anchor         MIDP anchor of the text in its box: 4 LEFT, 1 HCENTER,
 *                                       8 RIGHT, plus 16 TOP, 2 VCENTER, 32 BOTTOM; the text is
 *                                       wrapped to the box width (w = 0: one line at x,y)
 *                      x:outline        outline colour 00RRGGBB; i:-1 none
 *                      "string"         a text shown instead of the text id ("" none)
 *       kind 4  ARC    x:colour s:start s:sweep    arc filled in the box (MIDP fillArc, degrees)
 *       kind 5  IMAGE  (nothing)        the background image (setBackground) shown in the box
 *       kind 12 FRAME  b anim           animation played while the element has the animation
 *                                       focus (setAnimationFocus), -1 none
 *                      s:subframe       a frame drawn over the frame, -1 none
 *   then the window animations (may be left out: no animation):
 *     b count                 animation 0 opens the window, 1 closes it; others as the code asks
 *                             (window 10: 2 and 3; window 29: 3n+2, 3n+3, 3n+4 for n actions)
 *     count animations, each:
 *       b tracks, then tracks times:
 *         b first  b last     the elements it moves (inclusive)
 *         s:fromX s:fromY s:toX s:toY    their offset at the first and at the last step
 *         b steps             number of frames it takes
 *     An offset stays after the animation ends, until the window closes (stopAnimation).
 *
 * A focused element (setElementFocus) is drawn highlighted: a frame as its next frame, a text in
 * the next palette, a rectangle with a blinking outline in its colour. In states 4, 15 and 27
 * GameScreen focuses a frame element itself: it plays its anim, or adds 1 to its subframe, or
 * else to its frame. So a selectable frame's next frame is its focused look.
 * Tapping: GameScreen hit-tests the visible enabled elements of kind 1 (its box) and kind 12 (rect 0
 * of its frame, else the frame's box); the tapped element's value is read as its action.
 * readMenuResult: in window 19 the pressed row k is element k+8, its option the value of k+11
 * (so element k+8 links to k+11).
 *
 * Example, a 2-element window: a centred title and an OK button (frame 3 of /4 sprite 33) that
 * slides in from below when the window opens:
 *     @9
 *     s:2
 *     2  0   s:0 s:100  s:240 s:20  s:-1  0 1 -1   17 i:-1 "Hello"
 *     12 33  s:120 s:160  s:0 s:0   s:3   0 3 -1   -1 s:-1
 *     2
 *     1  0 1  s:0 s:320 s:0 s:0 6
 *     1  0 1  s:0 s:0 s:0 s:320 6
 *
 * ==== The layout script ====
 * The element commands are also read as a script (GameScreen's loader walks it to load the /4
 * sprites of a window): scriptLength(window) returns where the commands end (a byte offset in the
 * entry) and starts the reader; seekCommand(n) puts scriptPos on command n and reads its code into
 * command; readArgs(code) reads its arguments (argument = its first, the sprite) and moves scriptPos
 * past them.
 */
abstract class Engine extends Canvas {

    private static final int WINDOWS = 64;

    // element kinds (the command codes)
    private static final int ANIM = 0;
    private static final int RECT = 1;
    private static final int TEXT = 2;
    private static final int ARC = 4;
    private static final int IMAGE = 5;
    private static final int FRAME = 12;

    // element flags
    private static final int VISIBLE = 1;
    private static final int ENABLED = 2;
    private static final int NO_FILL = 4;
    private static final int SCROLLED = 8;
    private static final int FOCUSED = 16;

    // ---- the element record (selectItem loads it, applyElement writes it back) ----

    /** True if the last selectItem found the element. */
    static boolean elementFound;
    /** Kind (command code) of the element. */
    static int elementType;
    /** Sprite (index into uiSprites) of a sprite element; font (index into fonts) of a text. */
    static int elementSprite;
    static int elementX;
    static int elementY;
    static int itemWidth;
    static int elementHeight;
    /** The element's value: frame, text id or number; also its action. */
    static int elementFrame;
    static int elementSubFrame;
    /** Animation of the element's sprite, -1 none. */
    static int itemAnim;
    static int palette;
    static boolean elementVisible;
    static boolean elementEnabled;
    static boolean elementFocused;
    /** Colour of a rectangle or arc (0xAARRGGBB). */
    static int color;
    static int arcStart;
    static int arcSweep;
    /** Anchor of a text in its box: the horizontal bits (LEFT/HCENTER/RIGHT) and the vertical ones. */
    static int alignH;
    static int alignV;
    /** The text shown by the element (its string, or the text of its id). */
    static String itemLabel;
    static int outlineColor;
    /** 1 if the text is drawn with an outline. */
    static int textEffect;

    // ---- other shared state ----

    /** The GUI sprite sheets (/4), GameScreen's unitSprites. */
    static Sprite[] uiSprites;
    /** The fonts (/2). */
    static Sprite[] fonts;

    /** First line shown by a scrolled text, and the number of lines of the last one laid out. */
    static int scrollOffset;
    static int lineCount;

    /** The result of readMenuResult. */
    static int menuResult;

    /** Milliseconds counted by the frames; the blink of focused elements follows it. */
    static int timer;
    /** True while popup window 59 or 60 is open: opening the next one keeps the timer. */
    static boolean keepTimer;

    /** True while no window animation runs. */
    static boolean windowsReady = true;
    /** True once an element got the focus since a window last opened. */
    static boolean actionDone;
    /** True on a touch screen. */
    static boolean touchMode;
    /** The game's hint option: hint arrows and the idle-unit reminder. */
    static boolean hintsEnabled = true;

    // ---- the script reader ----
    static int scriptPos;
    static int command;
    static int argument;
    private static int scriptWindow;

    // ---- the windows ----
    private static byte[][] data;          // the entries, for the script reader
    private static int[][] commandStart;   // [window][element] offset of its command; [count] = end
    private static int[] count = new int[WINDOWS];

    private static int[][] kind;
    private static int[][] sprite;
    private static int[][] posX;
    private static int[][] posY;
    private static int[][] width;
    private static int[][] height;
    private static int[][] value;
    private static int[][] pal;
    private static int[][] flags;
    private static int[][] link;
    private static int[][] anim;
    private static int[][] subFrame;
    private static int[][] colour;
    private static int[][] start;
    private static int[][] sweep;
    private static int[][] anchor;
    private static int[][] outline;
    private static String[][] text;

    // wrapped lines of the texts: the string and width they were wrapped for
    private static short[][][] lines;
    private static String[][] wrappedText;
    private static int[][] wrappedWidth;

    // animation players of ANIM elements and of elements with the animation focus
    private static Panel[][] players;

    // window position
    private static int[] windowX = new int[WINDOWS];
    private static int[] windowY = new int[WINDOWS];

    // window animations: [window][animation][track * 7 + (first, last, fromX, fromY, toX, toY, steps)]
    private static int[][][] tracks;
    private static int[] running = new int[WINDOWS];    // animation running, -1 none
    private static int[] step = new int[WINDOWS];
    private static boolean[] looping = new boolean[WINDOWS];
    private static int[][] offsetX;
    private static int[][] offsetY;
    private static int runningCount;

    // frame in which GameScreen last advanced each window (advanceWindow: the window is open)
    private static int[] openFrame = new int[WINDOWS];
    private static int frameNumber;

    // the element the static record holds
    private static int recordWindow = -1;
    private static int recordItem = -1;
    private static String recordLabel;

    private static Image background;

    Engine(Object owner, Object context) {
        MathUtil.screen = this;
        setFullScreenMode(true);
        touchMode = hasPointerEvents();
    }

    /** GameScreen's frame: logic, then paint. */
    public abstract void update();

    protected final void paint(Graphics g) {
        MathUtil.graphics = g;
        // frameNumber must rise before update and before isMenuOpen is asked. advanceWindow stamps
        // windows with the new number, and isMenuOpen compares against it.
        frameNumber++;
        timer += MathUtil.frameDelta;
        // This is computed before update, so it reflects which popup was advanced in the previous
        // frame. frameNumber is already raised, which is what isMenuOpen's "this frame or the
        // last" rule expects.
        keepTimer = isMenuOpen(59) || isMenuOpen(60);
        update();
        // Input edges are ended only after update, so the frame's logic still sees this frame's
        // presses and releases.
        MathUtil.endFrame();
    }

    protected void keyPressed(int keyCode) {
        MathUtil.keyEvent(keyCode, gameAction(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        MathUtil.keyEvent(keyCode, gameAction(keyCode), false);
    }

    private int gameAction(int keyCode) {
        try {
            // MIDP getGameAction throws IllegalArgumentException for a key code that is not valid.
            // Such a key then goes to MathUtil with game action 0.
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        MathUtil.pointerEvent(x, y, 0);
    }

    protected void pointerDragged(int x, int y) {
        MathUtil.pointerEvent(x, y, 1);
    }

    protected void pointerReleased(int x, int y) {
        MathUtil.pointerEvent(x, y, 2);
    }

    protected void hideNotify() {
        MathUtil.setSuspended(true);
    }

    protected void showNotify() {
        MathUtil.setSuspended(false);
    }

    // ==== loading ====

    /** Builds the 64 windows from the pack "/5" (uiSprites and fonts are set before). */
    static void initLayouts() {
        data = new byte[WINDOWS][];
        commandStart = new int[WINDOWS][];
        kind = new int[WINDOWS][];
        sprite = new int[WINDOWS][];
        posX = new int[WINDOWS][];
        posY = new int[WINDOWS][];
        width = new int[WINDOWS][];
        height = new int[WINDOWS][];
        value = new int[WINDOWS][];
        pal = new int[WINDOWS][];
        flags = new int[WINDOWS][];
        link = new int[WINDOWS][];
        anim = new int[WINDOWS][];
        subFrame = new int[WINDOWS][];
        colour = new int[WINDOWS][];
        start = new int[WINDOWS][];
        sweep = new int[WINDOWS][];
        anchor = new int[WINDOWS][];
        outline = new int[WINDOWS][];
        text = new String[WINDOWS][];
        lines = new short[WINDOWS][][];
        wrappedText = new String[WINDOWS][];
        wrappedWidth = new int[WINDOWS][];
        players = new Panel[WINDOWS][];
        tracks = new int[WINDOWS][][];
        offsetX = new int[WINDOWS][];
        offsetY = new int[WINDOWS][];
        MathUtil.openPack("/5");
        for (int w = 0; w < WINDOWS; w++) {
            byte[] entry;
            try {
                entry = MathUtil.readResource(w);
            } catch (RuntimeException e) {
                // readResource throwing is taken to mean the pack has no entry for this window;
                // the window is built empty.
                entry = null;   // the pack ends before this window
            }
            try {
                loadWindow(w, entry == null ? new byte[0] : entry);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new RuntimeException("layout " + w + " (/5 entry " + w + ") ends too soon");
            }
            running[w] = -1;
            // -2 so that isMenuOpen is false for every window until it is first advanced.
            openFrame[w] = -2;
        }
        MathUtil.closePack();
        runningCount = 0;
        windowsReady = true;
    }

    private static void loadWindow(int w, byte[] d) {
        data[w] = d;
        // An entry shorter than 2 bytes, including the empty array used for windows past the end
        // of the pack, becomes a window with 0 elements.
        int n = d.length >= 2 ? readShort(d, 0) : 0;
        count[w] = n;
        // There is one slot more than the number of elements; the last one holds the offset where
        // the commands end (scriptLength returns it).
        commandStart[w] = new int[n + 1];
        kind[w] = new int[n];
        sprite[w] = new int[n];
        posX[w] = new int[n];
        posY[w] = new int[n];
        width[w] = new int[n];
        height[w] = new int[n];
        value[w] = new int[n];
        pal[w] = new int[n];
        flags[w] = new int[n];
        link[w] = new int[n];
        anim[w] = new int[n];
        subFrame[w] = new int[n];
        colour[w] = new int[n];
        start[w] = new int[n];
        sweep[w] = new int[n];
        anchor[w] = new int[n];
        outline[w] = new int[n];
        text[w] = new String[n];
        lines[w] = new short[n][];
        wrappedText[w] = new String[n];
        wrappedWidth[w] = new int[n];
        players[w] = new Panel[n];
        offsetX[w] = new int[n];
        offsetY[w] = new int[n];
        int p = 2;
        for (int i = 0; i < n; i++) {
            commandStart[w][i] = p;
            // The command layout is as follows. p holds the kind, p+1 the sprite, p+2..p+11 five
            // signed shorts (x, y, w, h, value), p+12 the palette, p+13 the flags, p+14 the link.
            // The kind's own arguments start at p+15.
            int elementKind = d[p] & 0xFF;
            kind[w][i] = elementKind;
            sprite[w][i] = d[p + 1] & 0xFF;
            posX[w][i] = readShort(d, p + 2);
            posY[w][i] = readShort(d, p + 4);
            width[w][i] = readShort(d, p + 6);
            height[w][i] = readShort(d, p + 8);
            value[w][i] = readShort(d, p + 10);
            pal[w][i] = d[p + 12] & 0xFF;
            // Focus is state set at run time (setElementFocus), so a layout byte can never start
            // an element focused.
            flags[w][i] = d[p + 13] & 0xFF & ~FOCUSED;
            // The link is read signed, so 255 becomes -1. exists() then fails on it and
            // readMenuResult keeps the element's own value.
            link[w][i] = d[p + 14];
            anim[w][i] = -1;
            subFrame[w][i] = -1;
            outline[w][i] = -1;
            anchor[w][i] = Graphics.TOP | Graphics.LEFT;
            int argPos = p + 15;
            switch (elementKind) {
                case ANIM:
                    // A signed byte: 255 means -1, no animation.
                    anim[w][i] = d[argPos];
                    break;
                case RECT:
                    colour[w][i] = readInt(d, argPos);
                    break;
                case TEXT:
                    anchor[w][i] = d[argPos] & 0xFF;
                    // An outline written i:-1 (FFFFFFFF) reads as -1, which means no outline
                    // everywhere else in this class.
                    outline[w][i] = readInt(d, argPos + 1);
                    text[w][i] = readString(d, argPos + 5);
                    // An empty string is kept as null so that label() falls back to the text id.
                    if (text[w][i].length() == 0) {
                        text[w][i] = null;
                    }
                    break;
                case ARC:
                    colour[w][i] = readInt(d, argPos);
                    start[w][i] = readShort(d, argPos + 4);
                    sweep[w][i] = readShort(d, argPos + 6);
                    break;
                case FRAME:
                    anim[w][i] = d[argPos];
                    // A subframe of -1 (written s:-1) draws nothing over the frame.
                    subFrame[w][i] = readShort(d, argPos + 1);
                    break;
                default:
                    break;
            }
            // skipArgs takes the offset just past the kind byte, the same position the script
            // reader stands on after seekCommand. It reads the TEXT string length from data[w], so
            // data[w] must be set first, as it is at the top of this method.
            p = skipArgs(w, elementKind, p + 1);
        }
        commandStart[w][n] = p;
        // the animations
        int animations = p < d.length ? d[p++] & 0xFF : 0;
        tracks[w] = new int[animations][];
        for (int a = 0; a < animations; a++) {
            int trackCount = d[p++] & 0xFF;
            int[] track = new int[trackCount * 7];
            for (int j = 0; j < trackCount; j++) {
                track[j * 7] = d[p] & 0xFF;
                track[j * 7 + 1] = d[p + 1] & 0xFF;
                track[j * 7 + 2] = readShort(d, p + 2);
                track[j * 7 + 3] = readShort(d, p + 4);
                track[j * 7 + 4] = readShort(d, p + 6);
                track[j * 7 + 5] = readShort(d, p + 8);
                // Each track takes 11 bytes: first, last, four signed shorts, steps. It is held as
                // 7 ints.
                track[j * 7 + 6] = d[p + 10] & 0xFF;
                p += 11;
            }
            tracks[w][a] = track;
        }
    }

    // The offset after the arguments of an element command of the kind whose arguments start at p.
    private static int skipArgs(int w, int elementKind, int p) {
        // 14 bytes are shared by every kind: sprite 1, x, y, w, h and value 2 each, then palette,
        // flags and link 1 each.
        p += 14;
        switch (elementKind) {
            case ANIM:
                return p + 1;
            case RECT:
                return p + 4;
            case TEXT:
                // A TEXT element has anchor 1 and outline 4, then a 2-byte unsigned length and the
                // string bytes. For "Hello" that is 7 + 5 = 12 bytes.
                return p + 7 + (readShort(data[w], p + 5) & 0xFFFF);
            case ARC:
                return p + 8;
            case IMAGE:
                return p;
            case FRAME:
                return p + 3;
            default:
                // With an unknown kind the start of the next command cannot be found, so loading
                // stops with the window named.
                throw new RuntimeException("layout " + w + ": unknown element kind " + elementKind);
        }
    }

    private static int readShort(byte[] d, int p) {
        // Big-endian and signed: bytes 01 2C give 300, FF FE give -2.
        return (short) ((d[p] & 0xFF) << 8 | d[p + 1] & 0xFF);
    }

    private static int readInt(byte[] d, int p) {
        // Big-endian: x:FF00FF00 gives 0xFF00FF00, a negative int.
        return (d[p] & 0xFF) << 24 | (d[p + 1] & 0xFF) << 16 | (d[p + 2] & 0xFF) << 8 | d[p + 3] & 0xFF;
    }

    private static String readString(byte[] d, int p) {
        // The length is an unsigned 16-bit count of bytes. If the platform has no UTF-8 encoding,
        // the bytes are read with its default one.
        int len = readShort(d, p) & 0xFFFF;
        try {
            return new String(d, p + 2, len, "UTF-8");
        } catch (Exception e) {
            return new String(d, p + 2, len);
        }
    }

    // ==== the script reader ====

    /** Starts reading window w's commands; returns the offset where they end. */
    static int scriptLength(int w) {
        scriptWindow = w;
        // Commands start after the 2-byte count. For an empty or unknown window both the position
        // and the returned end are 0, so there is nothing to read.
        scriptPos = 2;
        if (!isWindow(w) || count[w] == 0) {
            scriptPos = 0;
            return 0;
        }
        return commandStart[w][count[w]];
    }

    /** Puts the reader on command n of the window and reads its code into command. */
    static void seekCommand(int n) {
        scriptPos = commandStart[scriptWindow][n];
        command = data[scriptWindow][scriptPos] & 0xFF;
        scriptPos++;
    }

    /** Reads the arguments of a command of the given code: argument = the first (the sprite). */
    static void readArgs(int code) {
        // scriptPos stands just past the code byte here, so the first argument byte is the sprite.
        argument = data[scriptWindow][scriptPos] & 0xFF;
        scriptPos = skipArgs(scriptWindow, code, scriptPos);
    }

    // ==== the element record ====

    static int getItemCount(int w) {
        return isWindow(w) ? count[w] : 0;
    }

    private static boolean isWindow(int w) {
        // kind is null until initLayouts has run; before then every window reads as absent.
        return kind != null && w >= 0 && w < WINDOWS;
    }

    private static boolean exists(int w, int i) {
        return isWindow(w) && i >= 0 && i < count[w];
    }

    /** Loads element i of window w into the record fields (elementFound false if there is none). */
    static void selectItem(int w, int i) {
        // The window and element are recorded even when the element does not exist, so later
        // setters never mirror into a stale record.
        recordWindow = w;
        recordItem = i;
        elementFound = exists(w, i);
        if (!elementFound) {
            elementType = -1;
            elementSprite = 0;
            elementX = elementY = itemWidth = elementHeight = 0;
            elementFrame = elementSubFrame = itemAnim = -1;
            palette = 0;
            elementVisible = elementEnabled = elementFocused = false;
            color = arcStart = arcSweep = 0;
            alignH = Graphics.LEFT;
            alignV = Graphics.TOP;
            itemLabel = recordLabel = "";
            outlineColor = -1;
            textEffect = 0;
            return;
        }
        elementType = kind[w][i];
        elementSprite = sprite[w][i];
        // The record holds window position plus layout position. It does not include the running
        // animation's offsets, which only draw() adds.
        elementX = posX[w][i] + windowX[w];
        elementY = posY[w][i] + windowY[w];
        itemWidth = width[w][i];
        elementHeight = height[w][i];
        elementFrame = value[w][i];
        elementSubFrame = subFrame[w][i];
        itemAnim = anim[w][i];
        palette = pal[w][i];
        elementVisible = (flags[w][i] & VISIBLE) != 0;
        elementEnabled = (flags[w][i] & ENABLED) != 0;
        elementFocused = (flags[w][i] & FOCUSED) != 0;
        color = colour[w][i];
        arcStart = start[w][i];
        arcSweep = sweep[w][i];
        alignH = anchor[w][i] & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        alignV = anchor[w][i] & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE);
        // itemLabel and recordLabel hold the same String object. applyElement compares them by
        // reference to tell whether the caller assigned a new label.
        itemLabel = recordLabel = label(w, i);
        outlineColor = outline[w][i];
        // textEffect is 1 exactly when an outline colour is set. Writing back 0 removes the
        // outline.
        textEffect = outline[w][i] != -1 ? 1 : 0;
    }

    /** Writes the record fields back into element i of window w. */
    static void applyElement(int w, int i) {
        if (!exists(w, i)) {
            return;
        }
        // The shown text is taken before anything is written, so textChanged can tell whether it
        // changed.
        String before = label(w, i);
        sprite[w][i] = elementSprite;
        // The screen position becomes relative to the window's current position.
        posX[w][i] = elementX - windowX[w];
        posY[w][i] = elementY - windowY[w];
        width[w][i] = itemWidth;
        height[w][i] = elementHeight;
        value[w][i] = elementFrame;
        subFrame[w][i] = elementSubFrame;
        // The player is dropped only when the animation number changes. Writing the record back
        // unchanged does not restart a running animation.
        if (anim[w][i] != itemAnim) {
            anim[w][i] = itemAnim;
            players[w][i] = null;
        }
        pal[w][i] = palette;
        mark(w, i, VISIBLE, elementVisible);
        mark(w, i, ENABLED, elementEnabled);
        mark(w, i, FOCUSED, elementFocused);
        colour[w][i] = color;
        start[w][i] = arcStart;
        sweep[w][i] = arcSweep;
        anchor[w][i] = alignH | alignV;
        outline[w][i] = textEffect != 0 ? outlineColor : -1;
        // This is a reference comparison. Any string assigned to itemLabel, even one equal to the
        // old text, becomes the element's own string and overrides its text id.
        if (itemLabel != recordLabel) {
            text[w][i] = itemLabel;
        }
        textChanged(w, i, before);
        // The record's label is refreshed only when the element written is the one the record
        // holds.
        if (w == recordWindow && i == recordItem) {
            recordLabel = itemLabel = label(w, i);
        }
    }

    private static boolean isRecord(int w, int i) {
        return w == recordWindow && i == recordItem;
    }

    private static void mark(int w, int i, int flag, boolean on) {
        if (on) {
            flags[w][i] |= flag;
        } else {
            flags[w][i] &= ~flag;
        }
    }

    // The text element i of window w shows.
    private static String label(int w, int i) {
        if (text[w][i] != null) {
            return text[w][i];
        }
        // Only TEXT elements show their value as a text id; other kinds without a string show "".
        if (kind[w][i] == TEXT && value[w][i] >= 0) {
            return MathUtil.getText(value[w][i]);
        }
        return "";
    }

    // After a text changed: a scrolled text starts again at its first line and counts its lines.
    private static void textChanged(int w, int i, String before) {
        // Only scrolled texts are handled. scrollOffset and lineCount are single fields shared by
        // all of them.
        if (kind[w][i] != TEXT || (flags[w][i] & SCROLLED) == 0) {
            return;
        }
        String now = label(w, i);
        if (!now.equals(before)) {
            scrollOffset = 0;
        }
        Sprite f = font(w, i);
        // With no font or a box width of 0 nothing is wrapped, and lineCount keeps its previous
        // value.
        if (f != null && width[w][i] > 0) {
            lineCount = wrap(w, i, f, now)[0];
        }
    }

    // ==== setters ====

    /** Shows (true) or hides element i of window w. */
    static void setItemVisible(int w, int i, boolean on) {
        if (!exists(w, i)) {
            return;
        }
        mark(w, i, VISIBLE, on);
        if (isRecord(w, i)) {
            elementVisible = on;
        }
    }

    /** Shows or hides elements first..last (inclusive). */
    static void setRangeVisible(int w, int first, int last, boolean on) {
        for (int i = first; i <= last; i++) {
            setItemVisible(w, i, on);
        }
    }

    /** Makes the element selectable (true) or not. */
    static void setItemEnabled(int w, int i, boolean on) {
        if (!exists(w, i)) {
            return;
        }
        mark(w, i, ENABLED, on);
        if (isRecord(w, i)) {
            elementEnabled = on;
        }
    }

    /** Gives element i of window w the focus (true) or takes it away: it is drawn highlighted. */
    static void setElementFocus(int w, int i, boolean on) {
        if (!exists(w, i)) {
            return;
        }
        mark(w, i, FOCUSED, on);
        if (isRecord(w, i)) {
            elementFocused = on;
        }
        if (on) {
            // actionDone is cleared only by onStateChanged; taking the focus away leaves it set.
            actionDone = true;
        }
    }

    /** The focus of an element with an animation: its animation plays while it has the focus. */
    static void setAnimationFocus(int w, int i, boolean on) {
        if (!exists(w, i)) {
            return;
        }
        setElementFocus(w, i, on);
        // The player is dropped whether the focus is gained or lost. A gained focus plays the
        // animation from its start; a lost one leaves the element with its still frame.
        players[w][i] = null;
        if (on && anim[w][i] >= 0) {
            startPlayer(w, i);
        }
    }

    private static void putValue(int w, int i, int v) {
        if (!exists(w, i)) {
            return;
        }
        String before = label(w, i);
        value[w][i] = v;
        if (isRecord(w, i)) {
            elementFrame = v;
        }
        textChanged(w, i, before);
        if (isRecord(w, i)) {
            recordLabel = itemLabel = label(w, i);
        }
    }

    /** Sets the frame element i of window w shows (its value). */
    static void setItemFrame(int w, int i, int frame) {
        putValue(w, i, frame);
    }

    /** Sets the value of element i of window w (its action, or the frame or text id it shows). */
    static void setItemValue(int w, int i, int v) {
        putValue(w, i, v);
    }

    /** Sets the text of element i of window w by text id (its value); its own string is dropped. */
    static void setElementTextId(int w, int i, int id) {
        if (!exists(w, i)) {
            return;
        }
        // The own string is dropped first so that label() and putValue go by the id.
        text[w][i] = null;
        putValue(w, i, id);
    }

    /** Sets the text string element i of window w shows. */
    static void setItemText(int w, int i, String s) {
        if (!exists(w, i)) {
            return;
        }
        String before = label(w, i);
        text[w][i] = s;
        textChanged(w, i, before);
        if (isRecord(w, i)) {
            recordLabel = itemLabel = label(w, i);
        }
    }

    private static void setPal(int w, int i, int p) {
        if (!exists(w, i)) {
            return;
        }
        pal[w][i] = p;
        if (isRecord(w, i)) {
            palette = p;
        }
    }

    /** Sets the palette element i of window w is drawn with (a side colour). */
    static void setPalette(int w, int i, int p) {
        setPal(w, i, p);
    }

    /** Sets the display style of element i (the palette of its font or sprite). */
    static void setItemStyle(int w, int i, int style) {
        setPal(w, i, style);
    }

    /** Sets the state look of element i (the palette: 1 greyed, -1 or 0 plain). */
    static void setItemState(int w, int i, int state) {
        setPal(w, i, state);
    }

    /** Sets the mode look of element i (the palette). */
    static void setItemMode(int w, int i, int mode) {
        setPal(w, i, mode);
    }

    /** Moves element i of window w to screen x. */
    static void setItemX(int w, int i, int x) {
        if (!exists(w, i)) {
            return;
        }
        posX[w][i] = x - windowX[w];
        if (isRecord(w, i)) {
            elementX = x;
        }
    }

    /** Moves element i of window w to screen y. */
    static void setItemY(int w, int i, int y) {
        if (!exists(w, i)) {
            return;
        }
        posY[w][i] = y - windowY[w];
        if (isRecord(w, i)) {
            elementY = y;
        }
    }

    /** Sets the width of element i of window w (a bar's length). */
    static void setWidth(int w, int i, int wide) {
        if (!exists(w, i)) {
            return;
        }
        width[w][i] = wide;
        if (isRecord(w, i)) {
            itemWidth = wide;
        }
    }

    /** Places window w at x, y (its elements move with it). */
    static void setWindowPosition(int w, int x, int y) {
        if (isWindow(w)) {
            windowX[w] = x;
            windowY[w] = y;
        }
    }

    /** Sets the horizontal position of window w (a panel scrolled sideways). */
    static void setPanelX(int w, int x) {
        if (isWindow(w)) {
            windowX[w] = x;
        }
    }

    /** Shifts window w down by dy pixels. */
    static void setWindowY(int w, int dy) {
        if (isWindow(w)) {
            // dy becomes the window's y; a second call replaces the first rather than adding to
            // it.
            windowY[w] = dy;
        }
    }

    /** The image IMAGE elements show: the offscreen background GameScreen paints into. */
    static void setBackground(Image image) {
        background = image;
    }

    /**
     * Loads element i of window w and sets menuResult to its value, or to the value of the element
     * it links to (a row's hit area standing for the row's option).
     */
    static void readMenuResult(int w, int i) {
        selectItem(w, i);
        menuResult = elementFrame;
        // A link of -1 or one outside the window keeps the element's own value. In window 19, row
        // 0 is element 8, which links to element 11.
        if (elementFound && exists(w, link[w][i])) {
            menuResult = value[w][link[w][i]];
        }
    }

    // ==== drawing ====

    /** Loads element i of window w and clips MathUtil.graphics to its box. */
    static void prepareItem(int w, int i) {
        selectItem(w, i);
        if (!elementFound) {
            return;
        }
        int[] box = box(w, i);
        MathUtil.setClip(box[0], box[1], box[2], box[3]);
    }

    /** Ends the clipping of prepareItem: the whole screen again. */
    static void releaseClip() {
        // The whole 240 x 320 screen.
        MathUtil.setClip(0, 0, 240, 320);
    }

    /** Asks for a repaint of element i of window w. */
    static void repaintElement(int w, int i) {
        if (!exists(w, i)) {
            return;
        }
        int[] box = box(w, i);
        MathUtil.repaintArea(0, box[0], box[1], box[2], box[3]);
    }

    /** Lays the texts of window w out again and asks for a repaint. */
    static void refreshPanel(int w) {
        if (!isWindow(w)) {
            return;
        }
        for (int i = 0; i < count[w]; i++) {
            // Clearing the wrapped text forces wrap() to lay every text out again on its next use.
            // lineCount ends as that of the window's last scrolled text.
            wrappedText[w][i] = null;
            if (kind[w][i] == TEXT && (flags[w][i] & SCROLLED) != 0) {
                Sprite f = font(w, i);
                if (f != null && width[w][i] > 0) {
                    lineCount = wrap(w, i, f, label(w, i))[0];
                }
            }
        }
        MathUtil.repaintArea(0, 0, 0, 240, 320);
    }

    /** Puts window w at rest: its running animation ends at its last step, its sprite animations restart. */
    static void resetLayout(int w) {
        if (!isWindow(w)) {
            return;
        }
        // A running animation jumps to its last step and ends, looping or not.
        if (running[w] >= 0) {
            step[w] = steps(w, running[w]);
            moveTracks(w, running[w], step[w]);
            endAnimation(w);
        }
        for (int i = 0; i < count[w]; i++) {
            // Only players that already exist are restarted; elements without one are left as they
            // are.
            if (players[w][i] != null) {
                startPlayer(w, i);
            }
        }
    }

    // The box of element i of window w on the screen: x, y, w, h.
    private static int[] box(int w, int i) {
        int[] r = new int[4];
        r[0] = posX[w][i] + windowX[w];
        r[1] = posY[w][i] + windowY[w];
        r[2] = width[w][i];
        r[3] = height[w][i];
        int elementKind = kind[w][i];
        // A frame element whose box has a 0 side takes the frame's own box. Example: a 0 x 0
        // element anchored at 120,160 whose frame has offset -20,-10 and size 40 x 20 gives the
        // box 100,150,40,20. A frame outside the sheet keeps the 0-sized box at the anchor.
        if ((elementKind == FRAME || elementKind == ANIM) && (r[2] == 0 || r[3] == 0)) {
            Sprite s = sheet(w, i);
            int f = value[w][i];
            if (s != null && f >= 0 && f < s.getFrameCount()) {
                r[0] += s.offsetX(f);
                r[1] += s.offsetY(f);
                r[2] = s.getFrameWidth(f);
                r[3] = s.getFrameHeight(f);
            }
        }
        return r;
    }

    private static Sprite sheet(int w, int i) {
        int s = sprite[w][i];
        return uiSprites != null && s < uiSprites.length ? uiSprites[s] : null;
    }

    private static Sprite font(int w, int i) {
        int s = sprite[w][i];
        return fonts != null && s < fonts.length ? fonts[s] : null;
    }

    // The text wrapped to the element's width (kept until the text or width changes).
    private static short[] wrap(int w, int i, Sprite f, String s) {
        // The cache is keyed by string content and box width. Entry 0 of the result is the number
        // of lines.
        if (lines[w][i] == null || !s.equals(wrappedText[w][i]) || wrappedWidth[w][i] != width[w][i]) {
            lines[w][i] = f.wrapText(s, width[w][i], false);
            wrappedText[w][i] = s;
            wrappedWidth[w][i] = width[w][i];
        }
        return lines[w][i];
    }

    /** Draws window w with its top-left at x, y: its visible elements in order. */
    static void draw(Graphics g, int w, int x, int y) {
        if (!isWindow(w) || g == null) {
            return;
        }
        x += windowX[w];
        y += windowY[w];
        for (int i = 0; i < count[w]; i++) {
            if ((flags[w][i] & VISIBLE) != 0) {
                // The element goes at the draw origin plus window position, layout position and
                // animation offset.
                drawOne(g, w, i, x + posX[w][i] + offsetX[w][i], y + posY[w][i] + offsetY[w][i]);
            }
        }
    }

    private static void drawOne(Graphics g, int w, int i, int x, int y) {
        boolean focused = (flags[w][i] & FOCUSED) != 0;
        // A negative palette (setItemState with -1) draws as palette 0.
        int p = pal[w][i] < 0 ? 0 : pal[w][i];
        switch (kind[w][i]) {
            case ANIM:
            case FRAME: {
                Sprite s = sheet(w, i);
                if (s == null) {
                    return;
                }
                s.setPalette(p);
                // ANIM elements start their player lazily when drawn; FRAME elements get one only
                // through setAnimationFocus.
                if (kind[w][i] == ANIM && anim[w][i] >= 0 && players[w][i] == null) {
                    startPlayer(w, i);
                }
                if (players[w][i] != null) {
                    // MathUtil.graphics points at g only for the render and is put back
                    // afterwards, so the frame's Graphics is left as it was.
                    Graphics saved = MathUtil.graphics;
                    MathUtil.graphics = g;
                    // The player takes this draw's position, which includes window position and
                    // animation offset, not the layout position it was made with.
                    players[w][i].setPosition(x, y);
                    players[w][i].render();
                    MathUtil.graphics = saved;
                } else {
                    int f = value[w][i];
                    // A focused frame shows the next frame only if the sheet has one; on the last
                    // frame it looks unfocused.
                    if (focused && f + 1 < s.getFrameCount()) {
                        f++;
                    }
                    if (f >= 0) {
                        s.drawFrame(g, f, x, y, 0);
                    }
                }
                if (subFrame[w][i] >= 0) {
                    s.drawFrame(g, subFrame[w][i], x, y, 0);
                }
                // Sheets are shared between elements, so palette 0 is restored after each draw.
                s.setPalette(0);
                break;
            }
            case RECT: {
                int c = colour[w][i];
                if ((flags[w][i] & NO_FILL) == 0) {
                    fill(g, x, y, width[w][i], height[w][i], c);
                }
                // The outline blinks: it shows for 400 ms of every 600 ms of timer. A rectangle
                // without fill still gets it.
                if (focused && timer % 600 < 400) {
                    g.setColor(c & 0xFFFFFF);
                    // MIDP drawRect covers width+1 by height+1 pixels, so subtracting 1 keeps the
                    // outline on the box.
                    g.drawRect(x, y, width[w][i] - 1, height[w][i] - 1);
                }
                break;
            }
            case TEXT:
                drawText(g, w, i, x, y, focused ? p + 1 : p);
                break;
            case ARC:
                // The alpha of an arc's colour is not used; arcs are always opaque.
                g.setColor(colour[w][i] & 0xFFFFFF);
                g.fillArc(x, y, width[w][i], height[w][i], start[w][i], sweep[w][i]);
                break;
            case IMAGE:
                if (background != null) {
                    // clipRect only narrows the clip, so the old clip is saved and set back. The
                    // background is drawn at 0,0, so the box shows the part of it under the
                    // element.
                    int cx = g.getClipX();
                    int cy = g.getClipY();
                    int cw = g.getClipWidth();
                    int ch = g.getClipHeight();
                    g.clipRect(x, y, width[w][i], height[w][i]);
                    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setClip(cx, cy, cw, ch);
                }
                break;
            default:
                break;
        }
    }

    // A rectangle in colour 0xAARRGGBB (alpha 00 and FF: opaque).
    private static void fill(Graphics g, int x, int y, int w, int h, int c) {
        // An unsigned shift gives alpha 0..255; a signed shift would make FF read as -1.
        int alpha = c >>> 24;
        // Colours written 00RRGGBB count as opaque, like FFRRGGBB.
        if (alpha == 0 || alpha == 0xFF) {
            g.setColor(c & 0xFFFFFF);
            g.fillRect(x, y, w, h);
        } else {
            MathUtil.setAlphaColor(c);
            MathUtil.fillAlphaRect(g, x, y, w, h);
        }
    }

    private static void drawText(Graphics g, int w, int i, int x, int y, int p) {
        Sprite f = font(w, i);
        String s = label(w, i);
        if (f == null || s.length() == 0) {
            return;
        }
        f.setPalette(p);
        int anchorBits = anchor[w][i];
        int boxW = width[w][i];
        int boxH = height[w][i];
        // With no box width the text is one line, and the font places it by the anchor itself.
        if (boxW <= 0) {
            f.drawString(g, s, x, y, anchorBits);
            f.setPalette(0);
            return;
        }
        // the anchor point in the box, as the text's anchor says
        if ((anchorBits & Graphics.RIGHT) != 0) {
            x += boxW;
        } else if ((anchorBits & Graphics.HCENTER) != 0) {
            // For example, a box at x 10 that is 100 wide puts an HCENTER anchor at 60.
            x += boxW >> 1;
        }
        if ((anchorBits & Graphics.BOTTOM) != 0) {
            y += boxH;
        } else if ((anchorBits & Graphics.VCENTER) != 0) {
            y += boxH >> 1;
        }
        short[] wrapped = wrap(w, i, f, s);
        int n = wrapped[0];
        boolean scrolled = (flags[w][i] & SCROLLED) != 0;
        if (scrolled) {
            lineCount = n;
        }
        // The first line is kept within 0..n-1; with n = 0 the min gives -1 and the max raises it
        // to 0.
        int first = scrolled ? Math.max(0, Math.min(scrollOffset, n - 1)) : 0;
        int lineStep = f.getLineHeight() + f.getLineSpacing();
        // The number of lines that fit the box, at least 1. Example: a box 50 high with 12-pixel
        // lines shows 4 lines. A box of height 0 shows all of them.
        int shown = boxH > 0 && lineStep > 0 ? Math.max(1, boxH / lineStep) : n;
        if (outline[w][i] != -1 && first == 0 && shown >= n) {
            f.drawWrapped(g, s, wrapped, x, y, colour[w][i], outline[w][i], anchorBits, 1);
        } else {
            f.drawWrappedText(g, s, wrapped, x, y, first, first + shown - 1, anchorBits);
        }
        f.setPalette(0);
    }

    // ==== element animations ====

    private static void startPlayer(int w, int i) {
        Sprite s = sheet(w, i);
        if (s == null || anim[w][i] < 0) {
            players[w][i] = null;
            return;
        }
        // The player is made at the layout position; drawOne sets the real position before each
        // render.
        Panel player = new Panel(s, posX[w][i], posY[w][i]);
        player.setAnimation(anim[w][i], -1);
        players[w][i] = player;
    }

    // ==== window animations and channels ====

    /** True if window w has animation a. */
    static boolean hasAnimation(int w, int a) {
        // An animation without tracks counts as absent.
        return isWindow(w) && a >= 0 && a < tracks[w].length && tracks[w][a].length > 0;
    }

    /** Starts animation a of window w (0 opens, 1 closes); loop: it starts again when it ends. */
    static void startAnimation(int w, int a, boolean loop) {
        if (!isWindow(w)) {
            return;
        }
        if (!hasAnimation(w, a)) {
            // Asking for an absent animation ends the running one, so the window is ready at once.
            endAnimation(w);
            return;
        }
        // A window is counted only once in runningCount, even when a new animation replaces its
        // running one.
        if (running[w] < 0) {
            runningCount++;
        }
        running[w] = a;
        step[w] = 0;
        looping[w] = loop;
        // Step 0 is applied right away, so the first drawn frame already has the from-offsets.
        moveTracks(w, a, 0);
        windowsReady = false;
    }

    /** Advances window w's animation by one frame; true when it has ended (or none runs). */
    static boolean stepAnimation(int w) {
        if (!isWindow(w) || running[w] < 0) {
            return true;
        }
        int a = running[w];
        // The step is raised before moving. With steps 6, the sixth call reaches the to-offsets
        // and returns true.
        step[w]++;
        moveTracks(w, a, step[w]);
        if (step[w] >= steps(w, a)) {
            if (looping[w]) {
                // A loop goes back to step 0, but the next call moves to step 1 at once, so the
                // from-offsets are not shown again.
                step[w] = 0;
                return false;
            }
            endAnimation(w);
            return true;
        }
        return false;
    }

    /** Stops window w's animation and puts its elements back in place (the window closed). */
    static void stopAnimation(int w) {
        if (!isWindow(w)) {
            return;
        }
        endAnimation(w);
        for (int i = 0; i < count[w]; i++) {
            offsetX[w][i] = 0;
            offsetY[w][i] = 0;
        }
        // -2 makes isMenuOpen false from this frame on.
        openFrame[w] = -2;
    }

    private static void endAnimation(int w) {
        if (running[w] >= 0) {
            running[w] = -1;
            runningCount--;
        }
        // windowsReady is recomputed even when nothing was running.
        windowsReady = runningCount == 0;
    }

    // Number of frames animation a of window w takes: its longest track.
    private static int steps(int w, int a) {
        // An animation with no tracks takes 0 steps.
        int[] animTracks = tracks[w][a];
        int longest = 0;
        for (int j = 0; j < animTracks.length; j += 7) {
            longest = Math.max(longest, animTracks[j + 6]);
        }
        return longest;
    }

    // Puts the elements the tracks of animation a move where they are at step s.
    private static void moveTracks(int w, int a, int atStep) {
        int[] animTracks = tracks[w][a];
        for (int j = 0; j < animTracks.length; j += 7) {
            int trackSteps = animTracks[j + 6];
            // A track shorter than the longest one holds its to-offset once its steps are done.
            int stepNow = Math.min(atStep, trackSteps);
            // Integer steps, rounded toward zero. From 320 to 0 in 6 steps: step 1 gives 320 - 53
            // = 267, step 3 gives 160. A track of 0 steps jumps straight to the to-offset.
            int dx = trackSteps == 0 ? animTracks[j + 4] : animTracks[j + 2] + (animTracks[j + 4] - animTracks[j + 2]) * stepNow / trackSteps;
            int dy = trackSteps == 0 ? animTracks[j + 5] : animTracks[j + 3] + (animTracks[j + 5] - animTracks[j + 3]) * stepNow / trackSteps;
            // The range is cut at the element count. Where tracks overlap, the later track wins.
            for (int i = animTracks[j]; i <= animTracks[j + 1] && i < count[w]; i++) {
                offsetX[w][i] = dx;
                offsetY[w][i] = dy;
            }
        }
    }

    /** Per frame, for each window not closed: its open/close animation goes one step. */
    static void updateAnimation(int w) {
        if (isWindow(w) && running[w] >= 0) {
            stepAnimation(w);
        }
    }

    /** True when window w runs no animation. */
    static boolean isAnimationDone(int w) {
        return !isWindow(w) || running[w] < 0;
    }

    /** Per frame, for each open window: its sprite animations advance by ms milliseconds. */
    static void advanceWindow(int w, int ms) {
        if (!isWindow(w)) {
            return;
        }
        openFrame[w] = frameNumber;
        for (int i = 0; i < count[w]; i++) {
            if (players[w][i] == null && kind[w][i] == ANIM && anim[w][i] >= 0) {
                startPlayer(w, i);
            }
            if (players[w][i] != null) {
                players[w][i].update(ms);
            }
        }
    }

    /**
     * True while window w is open and still: GameScreen advanced it (advanceWindow, which it does
     * for open windows only) in this frame or the last, and it has not closed since.
     */
    static boolean isMenuOpen(int w) {
        // A window counts as open if GameScreen advanced it in this frame or the one before. paint
        // raises frameNumber before update runs, so during the logic of frame 10 a window last
        // advanced in frame 9 still reads as open. The -2 written on load and on close keeps this
        // false from frame 0 on, where -1 would pass at frame 0.
        return isWindow(w) && openFrame[w] >= frameNumber - 1;
    }

    /** Window w was just opened: its sprite animations start again, no element acted yet. */
    static void onStateChanged(int w) {
        if (!isWindow(w)) {
            return;
        }
        actionDone = false;
        for (int i = 0; i < count[w]; i++) {
            if (kind[w][i] == ANIM) {
                // ANIM players are dropped so that drawing or advancing restarts them from their
                // first frame. Players of FRAME elements are kept.
                players[w][i] = null;
            }
        }
    }
}
