/*
 * Loads a table of animations once from the resource /a into static arrays indexed by animation
 * number. It then hands out one shared instance per index, which counts its users. Sprites call
 * advance once per tick to step through a sequence and call draw to paint the current frame. Each
 * sequence is stored as three bytes: the frame count, the ticks per frame and a loop flag.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Animation data from /a: per animation a frame size, the colour of each palette and the sequences
// (frames, ticks per frame, looping); a frame is drawn as a plain rectangle centred on the sprite
public final class Animation {

    private static byte[][] sizes;
    private static int[][] palettes;
    private static byte[][] sequences;
    /**
     * Holds one instance per animation index; a slot is null until load fills it, and again after
     * release or reset.
     */
    private static Animation[] cache;

    private int index;
    /**
     * Raised by load and attach, lowered by release and detach.
     */
    private int users;

    private Animation(int index) {
        this.index = index;
    }

    /**
     * Must run before any other call, since every static array is null until it does.
     */
    public static void init() {
        try {
            DataInputStream in = new DataInputStream(Main.instance.getClass().getResourceAsStream("/a"));
            int count = in.readUnsignedByte();
            sizes = new byte[count][2];
            palettes = new int[count][];
            sequences = new byte[count][];
            cache = new Animation[count];
            for (int i = 0; i < count; i++) {
                in.readFully(sizes[i]);
                palettes[i] = new int[in.readUnsignedByte()];
                for (int p = 0; p < palettes[i].length; p++) {
                    palettes[i][p] = in.readInt();
                }
                // Reads three bytes per sequence, so a count of 4 reads 12 bytes.
                sequences[i] = new byte[in.readUnsignedByte() * 3];
                in.readFully(sequences[i]);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    // Animations are shared between sprites until the next battle
    public static Animation load(int anim, int palette) {
        if (cache[anim] == null) {
            cache[anim] = new Animation(anim);
        }
        cache[anim].users++;
        return cache[anim];
    }

    public static void reset() {
        for (int i = 0; i < cache.length; i++) {
            cache[i] = null;
        }
    }

    public final void release() {
        // Only when the count falls to zero is the slot cleared; the next load then builds a fresh
        // instance.
        if (--this.users <= 0) {
            cache[this.index] = null;
        }
    }

    public final void attach(int palette) {
        this.users++;
    }

    public final void detach(int palette) {
        this.users--;
    }

    public final short getFrameCount() {
        short total = 0;
        // Sums the frame counts of all sequences, so triples (3,2,1) and (5,1,0) give 8.
        for (int i = 0; i < sequences[this.index].length; i += 3) {
            total += sequences[this.index][i];
        }
        return total;
    }

    public final int measure(int seq, int frame) {
        return sizes[this.index][0];
    }

    // Length of a sequence in ticks
    public final int frameSize(int seq) {
        return sequences[this.index][seq * 3] * sequences[this.index][seq * 3 + 1];
    }

    // Number of frames of a sequence
    public final int frameOffset(int seq) {
        return sequences[this.index][seq * 3];
    }

    public final void advance(Sprite s, int seq, int frame) {
        byte[] data = sequences[this.index];
        // Moves on only after the set number of ticks; with 3 ticks per frame, the frame changes
        // on every third call.
        if (++s.elapsed < data[seq * 3 + 1]) {
            return;
        }
        s.elapsed = 0;
        // With 4 frames and no loop flag, frame 3 stays at 3 and playing is cleared.
        if (++frame >= data[seq * 3]) {
            if (data[seq * 3 + 2] != 0) {
                frame = 0;
            } else {
                frame = data[seq * 3] - 1;
                s.playing = false;
            }
        }
        s.frameIndex = frame;
    }

    // anchor 2 faces left, 3 faces right; every other frame is drawn a shade darker
    public final void draw(Graphics g, int x, int y, int seq, int frame, int anchor, int palette, int flags) {
        int w = sizes[this.index][0];
        int h = sizes[this.index][1];
        int[] colours = palettes[this.index];
        // The palette number wraps, so palette 5 with 3 colours uses colour 2.
        int colour = colours[palette % colours.length];
        if ((frame & 1) != 0) {
            // Halves every channel, and the mask keeps bits from spilling into the next channel:
            // 0xFF8040 becomes 0x7F4020.
            colour = (colour >> 1) & 0x7f7f7f;
        }
        x -= w >> 1;
        y -= h >> 1;
        g.setColor(colour);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        // One less than the size because drawRect covers width+1 pixels.
        g.drawRect(x, y, w - 1, h - 1);
        if (anchor == 2) {
            g.fillRect(x + 1, y + (h >> 2), 2, 2);
        } else if (anchor == 3) {
            g.fillRect(x + w - 3, y + (h >> 2), 2, 2);
        }
    }
}
