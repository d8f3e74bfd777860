/*
 * Keeps a fixed pool of 64 particles in static state and moves and draws them each frame. init
 * must fill the pool before spawn, update, render or clear run, and setSprites must supply the
 * sprites before render meets types 7, 9 or 10. spawn reuses slots in ring order, update moves
 * live particles and counts life down, and render maps each type to a coloured square or a sprite
 * frame.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {

    private static final int MAX = 64;
    private static final int PIXEL = 2;

    private static ParticleSystem[] pool = new ParticleSystem[MAX];
    /**
     * Moves downward and wraps from 0 to 63, so the 65th spawn overwrites the first spawn's slot
     * whether it is still live or not.
     */
    private static int writeCursor = MAX - 1;

    private byte type;
    /**
     * Frames left; a particle is live while this is above 0.
     */
    private byte life;
    // position and speed are fixed point with 10 fractional bits
    private int x, y;
    private int dx, dy;

    private static Sprite sparkSprite;
    private static Sprite flashSprite;
    private static Sprite dustSprite;

    public static void init() {
        for (int i = 0; i < MAX; i++) {
            pool[i] = new ParticleSystem();
        }
    }

    // the minimum speeds are ignored: each speed is drawn from 0 up to its maximum
    public static void spawn(int px, int py, int minSpeedX, int maxSpeedX, int minSpeedY, int maxSpeedY, int minLife, int maxLife, int type) {
        ParticleSystem p = pool[writeCursor];
        --writeCursor;
        if (writeCursor < 0) {
            writeCursor = MAX - 1;
        }

        p.type = (byte) type;
        // Example: px 5 becomes 5 << 10 = 5120, and a maximum speed of 3 gives a step of up to
        // 3072 per update, up to 3 pixels.
        p.x = px << 10;
        p.y = py << 10;

        int xSign = 1;
        // The sign is split off so random gets a non-negative range, then put back on the result.
        if (maxSpeedX < 0) {
            xSign = 0;
            maxSpeedX = -maxSpeedX;
        }
        int vx = GameEngine.random(0, maxSpeedX << 10);
        if (xSign == 0) {
            vx = -vx;
        }

        int ySign = 1;
        if (maxSpeedY < 0) {
            ySign = 0;
            maxSpeedY = -maxSpeedY;
        }
        int vy = GameEngine.random(0, maxSpeedY << 10);
        if (ySign == 0) {
            vy = -vy;
        }

        p.dx = vx;
        p.dy = vy;
        p.life = (byte) GameEngine.random(minLife, maxLife);
    }

    public static void update() {
        int i = MAX;
        while (--i >= 0) {
            ParticleSystem p = pool[i];
            if (p.life > 0) {
                p.x += p.dx;
                p.y += p.dy;
                p.life--;
            }
        }
    }

    public static void render(Graphics g, int camX, int camY) {
        int i = MAX;
        while (--i >= 0) {
            ParticleSystem p = pool[i];
            if (p.life <= 0) {
                continue;
            }
            // Dropping the 10 fraction bits gives pixels, then the camera offset is added.
            int sx = (p.x >> 10) + camX;
            int sy = (p.y >> 10) + camY;

            switch (p.type) {
                case 8:
                    // Drawn only in the last 7 frames: 3 pixels square for life 3 to 7, 1 pixel
                    // for life 1 and 2.
                    if (p.life < 8) {
                        g.setColor(0x808080);
                        int sz = 1;
                        if (p.life > 5) {
                            sz = PIXEL + 1;
                        } else if (p.life > 2) {
                            sz += 2;
                        }
                        g.fillRect(sx, sy, sz, sz);
                    }
                    continue;

                case 0:
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy, PIXEL, PIXEL);
                    continue;

                case 1:
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy, 1, 1);
                    continue;

                case 2:
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy, PIXEL, PIXEL);
                    continue;

                case 7:
                    // The frame rises as life falls: life 12 gives 4 and frame 10; below life 6
                    // the quotient is 1 or 0 and nothing is drawn.
                    int fi = p.life / 3;
                    if (fi > 1) {
                        // Sprite.draw adds the shared sprite's own position to sx and sy.
                        flashSprite.setFrame(0, 14 - fi);
                        flashSprite.draw(sx, sy);
                    }
                    continue;

                case 5:
                    g.setColor(0xcffaff);
                    g.fillRect(sx, sy, 1, 1);
                    continue;

                case 6:
                    g.setColor(0xcffaff);
                    g.fillRect(sx, sy, PIXEL, PIXEL);
                    continue;

                case 9:
                    int si = p.life / 3;
                    if (si > 1) {
                        sparkSprite.setFrame(0, 14 - si);
                        sparkSprite.draw(sx, sy);
                    }
                    continue;

                case 3:
                    g.setColor(0xc0c0c0);
                    g.fillRect(sx, sy, 1, 1);
                    continue;

                case 10:
                    // Life 8 gives 4 and frame 1; below life 4 nothing is drawn.
                    int di = p.life >> 1;
                    if (di > 1) {
                        dustSprite.setFrame(0, 5 - di);
                        dustSprite.draw(sx, sy);
                    }
                    continue;

                case 4:
                    g.setColor(0xc0c0c0);
                    g.fillRect(sx, sy, PIXEL, PIXEL);
                    continue;
            }
        }
    }

    public static void setSprites(Sprite spark, Sprite flash, Sprite dust) {
        sparkSprite = spark;
        flashSprite = flash;
        dustSprite = dust;
    }

    /**
     * Only life is reset; writeCursor keeps its place.
     */
    public static void clear() {
        int i = MAX;
        while (--i >= 0) {
            pool[i].life = 0;
        }
    }
}
