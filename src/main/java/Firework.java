import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * One firework of the finish: a burst of sparks from a random point of a screen area, flying out,
 * falling and fading through the sizes of the spark sprites (2056), drawn as discs of the burst's
 * colour while the art is blank.
 */
public final class Firework {
    private static final int SPARKS = 16;
    private static final int[] COLOURS = {0xFF4040, 0xFFE040, 0x40FF80, 0x40C0FF, 0xFF60FF};
    private static final Random random = new Random();
    static Sprite[] sprites;

    /** Per spark x, y, velocity x, velocity y in 20.12 pixels and pixels per millisecond. */
    private final int[] sparks = new int[SPARKS * 4];
    private int duration, time, colour;

    public Firework(GameScreen game) {
    }

    public static void init(GameScreen game) {
        sprites = ResourceLoader.loadSprites(2056);
    }

    /** A burst lasting duration ms from a point of the area w by h centred on x and around y. */
    public void launch(int duration, int x, int y, int w, int h) {
        this.duration = duration;
        time = 0;
        colour = COLOURS[(random.nextInt() >>> 1) % COLOURS.length];
        int ox = x + (random.nextInt() % (w >> 2)) << 12;
        int oy = y + (random.nextInt() % (h >> 2)) << 12;
        for (int i = 0; i < SPARKS; ++i) {
            int speed = 200 + (random.nextInt() >>> 1) % 200;
            int angle = i * 256 / SPARKS;
            sparks[i * 4] = ox;
            sparks[i * 4 + 1] = oy;
            sparks[i * 4 + 2] = TrigMath.cos(angle) * speed >> 12;
            sparks[i * 4 + 3] = TrigMath.sin(angle) * speed >> 12;
        }
    }

    /** Moves the sparks; true once the burst is over. */
    public boolean update(int delta) {
        time += delta;
        for (int i = 0; i < sparks.length; i += 4) {
            sparks[i + 3] += delta >> 2;
            sparks[i] += sparks[i + 2] * delta;
            sparks[i + 1] += sparks[i + 3] * delta;
        }
        return time >= duration;
    }

    public void render(Graphics g) {
        Sprite spark = sprites[Math.min(sprites.length - 1, time * sprites.length / Math.max(1, duration))];
        int size = spark.getWidth();
        g.setColor(colour);
        for (int i = 0; i < sparks.length; i += 4) {
            g.fillArc((sparks[i] >> 12) + spark.getOffsetX(0), (sparks[i + 1] >> 12) + spark.getOffsetY(0), size, size, 0, 360);
        }
    }
}
