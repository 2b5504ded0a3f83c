import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A captive's tether: it holds a loose object within its length of a fixed point, as on a rope, until
 * a player object touches the object. The object is then free, and GameScreen's merge rule gathers
 * it. Drawn as the rope and the peg it hangs from (pegSprites).
 */
public final class Joint {
    static Vector objects;
    private final GameObject held;
    /** The point and the rope's length, in pixels. */
    private final int x, y, length;

    public Joint(GameObject held, int x, int y, int length) {
        this.held = held;
        this.x = x;
        this.y = y;
        this.length = length;
    }

    public static void bindList(Vector list) {
        objects = list;
    }

    /** Puts the held object back within the rope's length and takes away its speed outwards. */
    void hold(GameObject o) {
        long dx = o.x - ((long) x << 12);
        long dy = o.y - ((long) y << 12);
        int d = (int) Math.sqrt((double) (dx * dx + dy * dy));
        int max = length << 12;
        if (d <= max) {
            return;
        }
        int nx = (int) (dx * 4096 / d);
        int ny = (int) (dy * 4096 / d);
        o.x = (x << 12) + (int) ((long) nx * max >> 12);
        o.y = (y << 12) + (int) ((long) ny * max >> 12);
        int out = o.velocityX * nx + o.velocityY * ny >> 12;
        if (out > 0) {
            o.velocityX -= nx * out >> 12;
            o.velocityY -= ny * out >> 12;
        }
    }

    /** Frees the held object once a player object touches it; true when the joint holds nothing. */
    boolean update() {
        if (held.joint != this || !objects.contains(held)) {
            return true;
        }
        for (int i = 0; i < objects.size(); ++i) {
            GameObject o = (GameObject) objects.elementAt(i);
            if (o.type == GameObject.TYPE_PLAYER && !o.isRemoved()
                    && TrigMath.hypot(o.x - held.x >> 12, o.y - held.y >> 12) <= (o.radius + held.radius >> 12) + 2) {
                held.joint = null;
                return true;
            }
        }
        return false;
    }

    void render(Graphics g, int cx, int cy, int rot) {
        Track.project(held.x >> 12, held.y >> 12, cx, cy, rot);
        int ox = Track.projectedX;
        int oy = Track.projectedY;
        Track.project(x, y, cx, cy, rot);
        g.setColor(0x705030);
        g.drawLine(Track.projectedX, Track.projectedY, ox, oy);
        GameScreen.pegSprites[0].draw(g, Track.projectedX, Track.projectedY, 0);
    }
}
