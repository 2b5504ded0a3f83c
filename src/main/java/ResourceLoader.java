import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the packed resources. A resource id is group << 10 | index and lives in the file /r/<id>;
 * every number in it is big-endian (tools/make_resources.py writes them all):
 * <ul>
 * <li>sprite set: int colour (ARGB) of the blank placeholder image, short image width, short image
 * height, short count, then count frames of 10 shorts each as Sprite.load reads them;</li>
 * <li>palette: short count, then count ARGB ints; a tinted set takes the palette's first colour;</li>
 * <li>image: int colour, short width, short height;</li>
 * <li>animation set: short count, then per animation short loop (1 loops), short frames, and per
 * frame short sprite index, short milliseconds;</li>
 * <li>raw data, read through SaveData's codec: the sine quarter (6144: 64 shorts), the levels (see
 * Track), and the tunes (16384..16387, MIDI files).</li>
 * </ul>
 */
public final class ResourceLoader {

    /** The resource's bytes, or null when it is missing. */
    public static byte[] loadResource(int id) {
        InputStream in = ResourceLoader.class.getResourceAsStream("/r/" + id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static void preload(int id) {
        loadResource(id);
    }

    public static Sprite[] loadSprites(int id) {
        return loadTintedSprites(id, null);
    }

    public static Sprite[] loadTintedSprites(int id, int[] palette) {
        SaveData.data = loadResource(id);
        SaveData.position = 0;
        int colour = SaveData.readInt();
        Image image = blank(palette != null ? palette[0] : colour, SaveData.readShort(), SaveData.readShort());
        Sprite[] sprites = new Sprite[SaveData.readShort()];
        short[] frame = new short[10];
        for (int i = 0; i < sprites.length; ++i) {
            for (int j = 0; j < 10; ++j) {
                frame[j] = SaveData.readShort();
            }
            sprites[i] = new Sprite(image);
            sprites[i].load(frame);
        }
        SaveData.data = null;
        return sprites;
    }

    public static int[] loadPalette(int id) {
        SaveData.data = loadResource(id);
        SaveData.position = 0;
        int[] palette = new int[SaveData.readShort()];
        for (int i = 0; i < palette.length; ++i) {
            palette[i] = SaveData.readInt();
        }
        SaveData.data = null;
        return palette;
    }

    public static Image loadImage(int id) {
        SaveData.data = loadResource(id);
        SaveData.position = 0;
        Image image = blank(SaveData.readInt(), SaveData.readShort(), SaveData.readShort());
        SaveData.data = null;
        return image;
    }

    private static Image blank(int colour, int w, int h) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = colour;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }
}
