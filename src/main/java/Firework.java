import javax.microedition.lcdui.Graphics;

public final class Firework {
    static Sprite[] sprites;

    public Firework(GameScreen game) {
    }

    public static void init(GameScreen game) {
    }

    public void launch(int duration, int x, int y, int w, int h) {
    }

    public boolean update(int delta) {
        return false;
    }

    public void render(Graphics g) {
    }
}
