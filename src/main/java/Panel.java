import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * Panel has three parts:
 * - an instance plays one animation of a Sprite at a screen position (setAnimation, update, render);
 * - static offscreen screen layers: an image that holds the map drawn at a world origin, scrolled
 *   by updateLayer, with a list of dirty world rectangles to repaint and a queue of sprites to draw;
 * - static sound channels over MMAPI Players made from the /11 entries.
 */
final class Panel {

    // ---- animation player ----

    private Sprite sprite;
    /**
     * -1 means no animation: steps() gives 0, so update, render and getFrameId do nothing until
     * setAnimation is called.
     */
    private int anim = -1;
    private int step;
    private int time;
    // loops left; <= 0 loops for ever
    private int loops;
    private boolean finished = true;
    private int posX;
    private int posY;
    // extra ms each step is held (setDelay)
    private int delay;

    // The player's animation state, for callers that set it as an object (GS 8702 setDelay).
    final Panel animation = this;

    Panel() {
    }

    Panel(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        posX = x;
        posY = y;
    }

    void setSprite(Sprite s) {
        sprite = s;
        anim = -1;
        step = 0;
        time = 0;
        finished = true;
    }

    Sprite getSprite() {
        return sprite;
    }

    // Starts animation a from its first step, played `loopCount` times (-1: for ever).
    void setAnimation(int a, int loopCount) {
        setAnimation(a, loopCount, true);
    }

    // As above; restart false keeps the current step and time when the new animation has it.
    void setAnimation(int a, int loopCount, boolean restart) {
        anim = a;
        loops = loopCount;
        // With restart false, the step is kept only if the new animation has that many steps;
        // otherwise it starts again at step 0.
        if (restart || step >= steps()) {
            step = 0;
            time = 0;
        }
        // An animation with no steps (or a player with no sprite) is finished at once.
        finished = steps() == 0;
    }

    private int steps() {
        return sprite == null ? 0 : sprite.getStepCount(anim);
    }

    // Advances the animation by ms milliseconds.
    void update(int ms) {
        int n = steps();
        if (n == 0 || finished) {
            return;
        }
        // Time accumulates, so one large ms can pass several steps in the loop below.
        time += ms;
        while (!finished) {
            int duration = sprite.getStepTime(anim, step) + delay;
            // A step whose duration is 0 or less is held and keeps its time. This also stops the
            // loop from spinning on a zero duration.
            if (duration <= 0 || time < duration) {
                break;
            }
            time -= duration;
            if (step + 1 < n) {
                step++;
            } else if (loops <= 0) {
                step = 0;
            } else if (--loops > 0) {
                step = 0;
            } else {
                // the last step stays shown
                finished = true;
                // Time left over after the last loop is dropped.
                time = 0;
            }
        }
    }

    // True when the animation has played all its loops (or there is none to play).
    boolean isFinished() {
        return finished || steps() == 0;
    }

    // Holds every step ms milliseconds longer than the sprite says (0: as the sprite says).
    void setDelay(int ms) {
        delay = ms;
    }

    // Jumps to step `index` of the current animation.
    void setFrame(int index) {
        int n = steps();
        if (n == 0) {
            return;
        }
        // An out-of-range index is clamped to the first or last step; 9 in a 4-step animation
        // gives step 3.
        step = index < 0 ? 0 : (index >= n ? n - 1 : index);
        time = 0;
    }

    int getFrameIndex() {
        return step;
    }

    // Sprite frame shown now, -1 if none.
    int getFrameId() {
        return steps() == 0 ? -1 : sprite.frameAt(anim, step);
    }

    int getAnimation() {
        return anim;
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    // Draws the current frame at the position on MathUtil.graphics.
    void render() {
        if (steps() == 0) {
            return;
        }
        // The step's flags mirror the frame about posX, posY.
        sprite.drawFrame(MathUtil.graphics, sprite.frameAt(anim, step), posX, posY, sprite.getFlags(anim, step));
    }

    // ---- screen layers ----

    private static final int LAYERS = 4;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static Image[] layerImage = new Image[LAYERS];
    private static Graphics[] layerGraphics = new Graphics[LAYERS];
    private static int[] layerWidth = new int[LAYERS];
    private static int[] layerHeight = new int[LAYERS];
    private static int[] marginX = new int[LAYERS];
    private static int[] marginY = new int[LAYERS];
    private static int[] layerColour = new int[LAYERS];
    // origin asked for (setLayerOrigin) and origin the image content is drawn at
    private static int[] originX = new int[LAYERS];
    private static int[] originY = new int[LAYERS];
    private static int[] drawnX = new int[LAYERS];
    private static int[] drawnY = new int[LAYERS];
    // dirty world rectangles: x, y, w, h
    private static int[][] regions = new int[LAYERS][];
    private static int[] regionCount = new int[LAYERS];
    // queued sprites and their frame, palette, x, y, flags
    private static Sprite[][] queueSprites = new Sprite[LAYERS][];
    private static int[][] queueData = new int[LAYERS][];
    private static int[] queueCount = new int[LAYERS];

    // Screen size; a layer created with width or height 0 takes it.
    static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    // Creates layer `layer`: an image w x h (the view), filled with colour 0xRRGGBB. Sprites drawn
    // into it are anchored at most mx, my pixels left of / above the area they cover, so repaint
    // regions reach that far out (GS refreshViewport adds the same 30 px).
    static void createLayer(int layer, int mx, int my, int w, int h, int colour) {
        if (w <= 0) {
            // The layer takes the size set by setScreenSize at creation time; a later
            // setScreenSize does not resize it.
            w = screenWidth;
        }
        if (h <= 0) {
            h = screenHeight;
        }
        layerImage[layer] = Image.createImage(w, h);
        layerGraphics[layer] = layerImage[layer].getGraphics();
        layerWidth[layer] = w;
        layerHeight[layer] = h;
        marginX[layer] = mx;
        marginY[layer] = my;
        layerColour[layer] = colour;
        originX[layer] = drawnX[layer] = 0;
        originY[layer] = drawnY[layer] = 0;
        // Four ints per region, so 32 holds 8 rectangles. queueData keeps 5 ints per queued
        // sprite. Both grow by doubling.
        regions[layer] = new int[32];
        regionCount[layer] = 0;
        queueSprites[layer] = new Sprite[32];
        queueData[layer] = new int[32 * 5];
        queueCount[layer] = 0;
        // Clearing also adds the whole view as a dirty region, so the first repaint covers the new
        // layer.
        clearLayer(layer);
    }

    static Image getLayerImage(int layer) {
        return layerImage[layer];
    }

    // Fills the layer with its colour, drops its queue and marks the whole view dirty.
    static void clearLayer(int layer) {
        Graphics g = layerGraphics[layer];
        g.setClip(0, 0, layerWidth[layer], layerHeight[layer]);
        g.setColor(layerColour[layer]);
        g.fillRect(0, 0, layerWidth[layer], layerHeight[layer]);
        queueCount[layer] = 0;
        // The content now matches the current origin, so updateLayer has no scroll pending.
        drawnX[layer] = originX[layer];
        drawnY[layer] = originY[layer];
        // For example, origin 100, 50 with margins 30 and a 240 x 320 view gives the region x 70,
        // y 20, w 270, h 350.
        addRegion(layer, originX[layer] - marginX[layer], originY[layer] - marginY[layer],
                layerWidth[layer] + marginX[layer], layerHeight[layer] + marginY[layer]);
    }

    // World position of the view's top-left corner; updateLayer scrolls the image to it.
    static void setLayerOrigin(int layer, int x, int y) {
        originX[layer] = x;
        originY[layer] = y;
    }

    // Declares the layer's content to be drawn at origin x, y (no scrolling): a reset.
    static void setOffsets(int layer, int x, int y) {
        originX[layer] = drawnX[layer] = x;
        originY[layer] = drawnY[layer] = y;
    }

    // Drops the layer's pending regions and queued sprites.
    static void clearPending(int layer) {
        regionCount[layer] = 0;
        queueCount[layer] = 0;
    }

    // Draws the queued sprites, then scrolls the image to the origin: the content that stays in
    // view is moved, the uncovered strips are filled and added as dirty regions.
    static void updateLayer(int layer) {
        // Queued sprites are drawn first, relative to the old drawn origin, and are then moved
        // with the rest of the content.
        flushQueue(layer);
        int dx = originX[layer] - drawnX[layer];
        int dy = originY[layer] - drawnY[layer];
        if (dx == 0 && dy == 0) {
            return;
        }
        int w = layerWidth[layer];
        int h = layerHeight[layer];
        int mx = marginX[layer];
        int my = marginY[layer];
        int ox = originX[layer];
        int oy = originY[layer];
        // A shift of the whole width or height keeps nothing, so the layer is cleared and marked
        // dirty in full.
        if (dx >= w || -dx >= w || dy >= h || -dy >= h) {
            clearLayer(layer);
            return;
        }
        Graphics g = layerGraphics[layer];
        g.setClip(0, 0, w, h);
        // This moves the part still in view by -dx, -dy. For example, dx 10 on a 240-wide layer
        // copies x 10..239 to x 0..229 and leaves x 230..239 to be filled.
        g.copyArea(dx > 0 ? dx : 0, dy > 0 ? dy : 0, w - (dx > 0 ? dx : -dx), h - (dy > 0 ? dy : -dy),
                dx > 0 ? 0 : -dx, dy > 0 ? 0 : -dy, Graphics.TOP | Graphics.LEFT);
        g.setColor(layerColour[layer]);
        if (dx > 0) {
            g.fillRect(w - dx, 0, dx, h);
            // The strip's region starts mx left of it (and my above it), so sprites anchored
            // outside the strip but drawing into it are repainted. For example, ox 100, w 240, dx
            // 10, mx 30 gives world x 300..339.
            addRegion(layer, ox + w - dx - mx, oy - my, dx + mx, h + my);
        } else if (dx < 0) {
            g.fillRect(0, 0, -dx, h);
            addRegion(layer, ox - mx, oy - my, -dx + mx, h + my);
        }
        // A diagonal scroll adds both strips, so their corner lies in both regions.
        if (dy > 0) {
            g.fillRect(0, h - dy, w, dy);
            addRegion(layer, ox - mx, oy + h - dy - my, w + mx, dy + my);
        } else if (dy < 0) {
            g.fillRect(0, 0, w, -dy);
            addRegion(layer, ox - mx, oy - my, w + mx, -dy + my);
        }
        // The image content now matches the origin, so drawOverlay places it at 0, 0.
        drawnX[layer] = ox;
        drawnY[layer] = oy;
    }

    // Paints the layer on g at the screen's top-left (after drawing its queued sprites).
    static void drawOverlay(Graphics g, int layer) {
        if (layerImage[layer] == null) {
            return;
        }
        flushQueue(layer);
        // drawnX - originX is 0 after updateLayer. With a scroll still pending, the image is
        // offset so its content stays at its world place; drawn 100 and origin 110 draw at x -10.
        g.drawImage(layerImage[layer], drawnX[layer] - originX[layer], drawnY[layer] - originY[layer],
                Graphics.TOP | Graphics.LEFT);
    }

    // Adds a dirty world rectangle to the layer's list.
    static void addRegion(int layer, int x, int y, int w, int h) {
        // Four ints per rectangle. The list grows by doubling and is emptied by getRegionBounds,
        // resetRegion and clearPending.
        int n = regionCount[layer] * 4;
        if (n + 4 > regions[layer].length) {
            int[] grown = new int[regions[layer].length * 2];
            System.arraycopy(regions[layer], 0, grown, 0, n);
            regions[layer] = grown;
        }
        regions[layer][n] = x;
        regions[layer][n + 1] = y;
        regions[layer][n + 2] = w;
        regions[layer][n + 3] = h;
        regionCount[layer]++;
    }

    static void resetRegion(int layer) {
        regionCount[layer] = 0;
    }

    // Writes the bounds of the dirty regions as left, top, right, bottom into out[0..3] and hands
    // them over (the list is emptied: the caller repaints them now). With no regions out is left
    // as it is.
    static void getRegionBounds(int layer, int[] out) {
        int n = regionCount[layer];
        if (n == 0) {
            // Here the caller's out keeps its old values, so the caller must detect "no regions"
            // itself.
            return;
        }
        int[] r = regions[layer];
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n * 4; i += 4) {
            left = Math.min(left, r[i]);
            top = Math.min(top, r[i + 1]);
            // Right and bottom are exclusive (x + w). Only the union box is reported, so regions
            // far apart give one large rectangle.
            right = Math.max(right, r[i] + r[i + 2]);
            bottom = Math.max(bottom, r[i + 1] + r[i + 3]);
        }
        out[0] = left;
        out[1] = top;
        out[2] = right;
        out[3] = bottom;
        // Emptying the list is part of the hand-over; a second call reports nothing until new
        // regions are added.
        regionCount[layer] = 0;
    }

    // Draws a sprite frame into the layer at world x, y, in the sprite's current palette: now
    // (drawNow true) or at the layer's next updateLayer/drawOverlay.
    static void queueSprite(int layer, Sprite s, int frame, int x, int y, int flags, boolean drawNow) {
        if (layerImage[layer] == null || s == null) {
            return;
        }
        if (drawNow) {
            Graphics g = layerGraphics[layer];
            g.setClip(0, 0, layerWidth[layer], layerHeight[layer]);
            // The sprite is drawn now, relative to the drawn origin, in its palette at this
            // moment.
            s.drawFrame(g, frame, x - drawnX[layer], y - drawnY[layer], flags);
            return;
        }
        int n = queueCount[layer];
        // Sprites and data grow together, keeping 5 ints per sprite.
        if (n == queueSprites[layer].length) {
            Sprite[] grownSprites = new Sprite[n * 2];
            int[] grownData = new int[n * 2 * 5];
            System.arraycopy(queueSprites[layer], 0, grownSprites, 0, n);
            System.arraycopy(queueData[layer], 0, grownData, 0, n * 5);
            queueSprites[layer] = grownSprites;
            queueData[layer] = grownData;
        }
        queueSprites[layer][n] = s;
        int[] d = queueData[layer];
        d[n * 5] = frame;
        // The palette is taken now, so setPalette calls before the flush do not change how this
        // entry is drawn.
        d[n * 5 + 1] = s.getPalette();
        d[n * 5 + 2] = x;
        d[n * 5 + 3] = y;
        d[n * 5 + 4] = flags;
        queueCount[layer] = n + 1;
    }

    private static void flushQueue(int layer) {
        int n = queueCount[layer];
        if (n == 0) {
            return;
        }
        Graphics g = layerGraphics[layer];
        g.setClip(0, 0, layerWidth[layer], layerHeight[layer]);
        int[] d = queueData[layer];
        for (int i = 0; i < n; i++) {
            Sprite s = queueSprites[layer][i];
            int saved = s.getPalette();
            // Each entry is drawn in its queued palette, and the sprite's own palette is put back
            // after. The same sprite can therefore be queued in several palettes. Later entries
            // are drawn over earlier ones.
            s.setPalette(d[i * 5 + 1]);
            s.drawFrame(g, d[i * 5], d[i * 5 + 2] - drawnX[layer], d[i * 5 + 3] - drawnY[layer], d[i * 5 + 4]);
            s.setPalette(saved);
            // Dropping the reference releases the sprite once the queue is drawn.
            queueSprites[layer][i] = null;
        }
        queueCount[layer] = 0;
    }

    // ---- sound channels ----
    // A channel plays a sound for its length (from its WAV header) times its loops; the clock
    // decides when it ends, so the state stays right when no Player can be made (no sound device).
    // A sound of no known length (not WAV) ends when its Player stops playing.

    private static final int CHANNELS = 4;
    private static byte[][] soundData = new byte[0][];
    private static int[] soundType = new int[0];
    private static int[] soundLength = new int[0];
    private static Player[] players = new Player[CHANNELS];
    private static int[] channelSound = {-1, -1, -1, -1};
    private static int[] channelLast = {-1, -1, -1, -1};
    private static int[] channelLoops = new int[CHANNELS];
    private static int[] channelVolume = new int[CHANNELS];
    private static int[] channelPriority = new int[CHANNELS];
    private static long[] channelStart = new long[CHANNELS];

    // Makes n sound slots (ids 0..n-1), dropping any loaded before.
    static synchronized void prepare(int n) {
        // Channels refer to sound ids of the old table, so they are stopped before the table is
        // replaced.
        stopAll();
        soundData = new byte[n][];
        soundType = new int[n];
        soundLength = new int[n];
    }

    // Loads sound `id` from its file bytes; type is the media type code (MathUtil.soundType).
    static synchronized void loadSound(byte[] data, int type, int id) {
        // The table grows to exactly id + 1 slots when a higher id is loaded; slots in between
        // stay empty.
        if (id >= soundData.length) {
            byte[][] grownData = new byte[id + 1][];
            int[] grownTypes = new int[id + 1];
            int[] grownLengths = new int[id + 1];
            System.arraycopy(soundData, 0, grownData, 0, soundData.length);
            System.arraycopy(soundType, 0, grownTypes, 0, soundType.length);
            System.arraycopy(soundLength, 0, grownLengths, 0, soundLength.length);
            soundData = grownData;
            soundType = grownTypes;
            soundLength = grownLengths;
        }
        soundData[id] = data;
        soundType[id] = type;
        // This is 0 for anything that is not a RIFF WAV with its fmt chunk before its data chunk.
        // The end of such a sound is found from its Player.
        soundLength[id] = wavLength(data);
    }

    static synchronized void unloadSound(int id) {
        for (int ch = 0; ch < CHANNELS; ch++) {
            // Channels playing this id are stopped before its bytes are dropped.
            if (channelSound[ch] == id) {
                stop(ch);
            }
        }
        if (id >= 0 && id < soundData.length) {
            soundData[id] = null;
        }
    }

    // Plays sound `id` on the channel `loops` times (0 or less: for ever) at volume 0..100.
    // A sound still playing with a higher priority is not interrupted.
    static synchronized void play(int channel, int id, int loops, int volume, int priority) {
        if (id < 0 || id >= soundData.length || soundData[id] == null) {
            return;
        }
        // Equal priority interrupts. isPlaying also ends a channel whose time is up, so an expired
        // high-priority sound does not block.
        if (isPlaying(channel) && channelPriority[channel] > priority) {
            return;
        }
        stop(channel);
        channelSound[channel] = id;
        // channelLast outlives stop, so restart can play the sound again.
        channelLast[channel] = id;
        channelLoops[channel] = loops;
        channelVolume[channel] = volume;
        channelPriority[channel] = priority;
        // The clock starts before the Player is made, so time spent creating it counts towards the
        // sound's length.
        channelStart[channel] = System.currentTimeMillis();
        players[channel] = startPlayer(id, loops, volume);
    }

    // Plays the channel's last sound again from its start.
    static synchronized void restart(int channel) {
        int id = channelLast[channel];
        if (id < 0 || id >= soundData.length || soundData[id] == null) {
            return;
        }
        stop(channel);
        channelSound[channel] = id;
        channelStart[channel] = System.currentTimeMillis();
        // The sound replays with the loops, volume and priority of the last play.
        players[channel] = startPlayer(id, channelLoops[channel], channelVolume[channel]);
    }

    static synchronized void stop(int channel) {
        if (players[channel] != null) {
            try {
                // A failing close is ignored; the channel is freed either way.
                players[channel].close();
            } catch (Throwable t) {
            }
            players[channel] = null;
        }
        // channelLast is kept.
        channelSound[channel] = -1;
    }

    static synchronized void stopAll() {
        for (int ch = 0; ch < CHANNELS; ch++) {
            stop(ch);
        }
    }

    static synchronized boolean isPlaying(int channel) {
        int id = channelSound[channel];
        if (id < 0) {
            return false;
        }
        int loops = channelLoops[channel];
        // Loops of 0 or less play until stopped. A known length, or no Player, ends the sound by
        // the clock: a 1500 ms sound with 2 loops ends 3000 ms after its start. Otherwise the
        // Player's state decides. A sound with no known length and no Player ends at the first
        // check.
        if (loops > 0 && (soundLength[id] > 0 || players[channel] == null
                ? System.currentTimeMillis() - channelStart[channel] >= (long) soundLength[id] * loops
                : players[channel].getState() != Player.STARTED)) {
            stop(channel);
            return false;
        }
        return true;
    }

    // Id of the sound playing on the channel, -1 if none.
    static synchronized int getCurrentTrack(int channel) {
        return isPlaying(channel) ? channelSound[channel] : -1;
    }

    // The channel's Player (its VolumeControl follows the device volume), or null.
    static synchronized Controllable getControllable(int channel) {
        return isPlaying(channel) ? players[channel] : null;
    }

    private static Player startPlayer(int id, int loops, int volume) {
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), mimeType(soundType[id]));
            // realize and prefetch come before setLoopCount and start. The loop count cannot be
            // set on a started Player, and controls such as VolumeControl exist only once it is
            // realized.
            p.realize();
            p.prefetch();
            // -1 is the MMAPI value for looping until stopped.
            p.setLoopCount(loops > 0 ? loops : -1);
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                // MMAPI volume levels run 0..100.
                vc.setLevel(volume);
            }
            p.start();
            return p;
        } catch (Throwable t) {
            // no sound device: the channel goes on by the clock
            if (p != null) {
                try {
                    p.close();
                } catch (Throwable closeError) {
                }
            }
            return null;
        }
    }

    private static String mimeType(int type) {
        switch (type) {
            case 1:
                return "audio/midi";
            case 2:
                return "audio/amr";
            case 3:
                return "audio/mpeg";
            // Any other type code is played as WAV.
            default:
                return "audio/x-wav";
        }
    }

    // Length in ms of a RIFF WAV file: data chunk size / byte rate of its fmt chunk.
    private static int wavLength(byte[] d) {
        if (d == null || d.length < 12 || d[0] != 'R' || d[1] != 'I' || d[2] != 'F' || d[3] != 'F') {
            return 0;
        }
        int byteRate = 0;
        // Chunks start after the 12-byte RIFF header ("RIFF", size, form type).
        int p = 12;
        while (p + 8 <= d.length) {
            int size = le32(d, p + 4);
            // The byte rate sits 8 bytes into the fmt body, after format, channels and sample
            // rate. Only an fmt chunk seen before the data chunk counts.
            if (d[p] == 'f' && d[p + 1] == 'm' && d[p + 2] == 't' && p + 20 <= d.length) {
                byteRate = le32(d, p + 16);
            } else if (d[p] == 'd' && d[p + 1] == 'a' && d[p + 2] == 't' && d[p + 3] == 'a') {
                // For example, 88200 data bytes at 44100 bytes/s give 2000 ms. The long product
                // avoids int overflow past about 2 MB of data.
                return byteRate > 0 ? (int) ((long) size * 1000 / byteRate) : 0;
            }
            // A size with its top bit set reads as negative here and ends the scan with 0.
            if (size < 0) {
                return 0;
            }
            // Chunk bodies are padded to an even length, so an odd size skips one more byte.
            p += 8 + size + (size & 1);
        }
        return 0;
    }

    private static int le32(byte[] d, int p) {
        // The value is little-endian, as in RIFF.
        return (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8 | (d[p + 2] & 0xFF) << 16 | (d[p + 3] & 0xFF) << 24;
    }
}
