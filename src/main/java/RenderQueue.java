import javax.microedition.lcdui.Graphics;

public final class RenderQueue {
    private Graphics g;
    private int cameraX, cameraY, rotation, layer;

    public void begin(Graphics g) {
        this.g = g;
    }

    public void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void flush() {
    }
}
