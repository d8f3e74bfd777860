/*
 * Holds the playback state and screen position for one Animation: the sequence and frame to show,
 * whether it is playing, and the anchor, palette and flags to draw with. Animation does the work,
 * as advance passes the sprite itself so Animation can step frameIndex and the timers, and draw
 * passes the position plus the camera offset.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    private static Graphics g;

    private Animation animation;

    public short frameCount;
    public int sequence;
    public int frameIndex;
    public boolean playing;

    public int posX;
    public int posY;
    public boolean visible;
    public byte elapsed;
    public byte subTick;
    public byte anchor;
    /**
     * Palette as given, possibly negative, passed to attach and detach; paletteIndex is the same
     * value clamped to 0 or more for drawing.
     */
    private byte rawPalette;
    public byte paletteIndex;
    public byte flags;
    public Unit owner;

    public Sprite(int animIndex) {
        this.visible = true;
        this.anchor = 3;
        this.flags = 0;
        this.animation = Animation.load(animIndex, 0);
        this.rawPalette = 0;
        this.paletteIndex = 0;
        reset();
    }

    public Sprite(int animIndex, int paletteIndex) {
        this.visible = true;
        this.anchor = 3;
        this.flags = 0;
        this.rawPalette = (byte) paletteIndex;
        this.animation = Animation.load(animIndex, paletteIndex);
        if (paletteIndex < 0) {
            paletteIndex = 0;
        }
        this.paletteIndex = (byte) paletteIndex;
        reset();
    }

    private void reset() {
        frameCount = animation.getFrameCount();
        // Sequence -1 means none, so advance does nothing until start or setFrame picks one.
        sequence = -1;
        frameIndex = -1;
        playing = false;
    }

    public final void start(int seq) {
        sequence = seq;
        frameIndex = 0;
        elapsed = 0;
        subTick = 0;
        playing = true;
    }

    /**
     * Shows one fixed frame without playing; ParticleSystem drives its effect sprites this way.
     */
    public final void setFrame(int seq, int frame) {
        sequence = seq;
        frameIndex = frame;
        elapsed = 0;
        subTick = 0;
        playing = false;
    }

    public final void advance() {
        if (sequence >= 0 && playing) {
            animation.advance(this, sequence, frameIndex);
        }
    }

    public void draw(int camX, int camY) {
        if (visible) {
            // g is refreshed from GameCanvas on every call.
            g = GameCanvas.graphics;
            animation.draw(g, posX + camX, posY + camY, sequence, frameIndex, anchor, paletteIndex, flags);
        }
    }

    public final void attach() {
        animation.attach(rawPalette);
    }

    public final void detach() {
        animation.detach(rawPalette);
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final int measure(int seq, int frame) {
        return animation.measure(seq, frame);
    }

    public final int frameSize(int seq) {
        return animation.frameSize(seq);
    }

    public final int frameOffset(int seq) {
        return animation.frameOffset(seq);
    }

    public final void changeAnimation(int animIndex, int paletteIndex, boolean skipEffect) {
        // The old animation is released before the new one loads, and playback state is reset
        // because sequence and frame indexes belonged to the old one.
        animation.release();
        rawPalette = (byte) paletteIndex;
        animation = Animation.load(animIndex, paletteIndex);
        if (paletteIndex < 0) {
            paletteIndex = 0;
        }
        this.paletteIndex = (byte) paletteIndex;
        reset();
    }
}
