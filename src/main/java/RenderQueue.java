import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draw queue for world shapes: convex polygons in the edge-record layout of Outline.getPolyData,
 * and sprites at points, queued between begin and flush and drawn then, layer by layer in the order
 * queued, rotated about the camera by the view's rotation. A polygon is filled as triangles fanned
 * from the first corner the way Outline draws itself, then outlined a shade darker; a sprite is the
 * current frame of an animation slot.
 */
public final class RenderQueue {
    private Graphics g;
    private int cameraX, cameraY, rotation, layer;
    private final Vector entries = new Vector();

    public void begin(Graphics g) {
        this.g = g;
        entries.removeAllElements();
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

    void add(short[] poly, int colour) {
        entries.addElement(new int[] {layer, colour});
        entries.addElement(poly);
    }

    /** The frame that animation slot shows, of the sprites, at the point x, y (pixels). */
    void add(Sprite[] sprites, int slot, int x, int y) {
        entries.addElement(new int[] {layer, slot, x, y});
        entries.addElement(sprites);
    }

    public void flush() {
        int top = 0;
        for (int i = 0; i < entries.size(); i += 2) {
            top = Math.max(top, ((int[]) entries.elementAt(i))[0]);
        }
        for (int l = 0; l <= top; ++l) {
            for (int i = 0; i < entries.size(); i += 2) {
                int[] head = (int[]) entries.elementAt(i);
                Object body = entries.elementAt(i + 1);
                if (head[0] != l) {
                    continue;
                }
                if (body instanceof short[]) {
                    draw((short[]) body, head[1]);
                } else {
                    Track.project(head[2], head[3], cameraX, cameraY, rotation);
                    GameScreen.getInstance().drawAnimation(g, (Sprite[]) body, head[1], Track.projectedX,
                            Track.projectedY, 0);
                }
            }
        }
        entries.removeAllElements();
        g = null;
    }

    private void draw(short[] poly, int colour) {
        int corners = (poly.length - 5) / 9;
        int[] px = new int[corners];
        int[] py = new int[corners];
        for (int c = 0; c < corners; ++c) {
            Track.project(poly[5 + c * 9], poly[6 + c * 9], cameraX, cameraY, rotation);
            px[c] = Track.projectedX;
            py[c] = Track.projectedY;
        }
        g.setColor(colour);
        for (int c = 1; c < corners - 1; ++c) {
            SaveData.fillShape(g, px[0], py[0], px[c], py[c], px[c + 1], py[c + 1]);
        }
        g.setColor(colour >> 1 & 0x7F7F7F);
        for (int c = 0; c < corners; ++c) {
            g.drawLine(px[c], py[c], px[(c + 1) % corners], py[(c + 1) % corners]);
        }
    }
}
