import java.util.Vector;

/**
 * Contact of the round objects with the ground: every solid convex polygon of the level, each in
 * the edge-record layout of Outline.getPolyData. A touching object is pushed out along the line
 * from the nearest point of the edge, loses the speed it had into the edge (a hard landing keeps an
 * eighth of it as a bounce) and rolls along it with a little friction.
 */
public final class GroundSystem {
    /** Speed lost along a floor, 20.12 pixels per millisecond, each millisecond. */
    private static final int FRICTION = 2;
    /** Below this speed into an edge nothing bounces back. */
    private static final int BOUNCE_MIN = 3000;

    static GameScreen screen;
    static Vector objects;
    private static final Vector shapes = new Vector();

    public static void bindScreen(GameScreen game) {
        screen = game;
    }

    public static void bindList(Vector list) {
        objects = list;
    }

    static void clear() {
        shapes.removeAllElements();
    }

    static void addShape(short[] poly) {
        shapes.addElement(poly);
    }

    /** Whether the point (pixels) lies inside a polygon: on the inner side of each of its edges. */
    static boolean isInside(int x, int y) {
        for (int i = 0; i < shapes.size(); ++i) {
            short[] poly = (short[]) shapes.elementAt(i);
            if (x < poly[1] || x > poly[2] || y < poly[3] || y > poly[4]) {
                continue;
            }
            boolean inside = true;
            for (int e = 5; e < poly.length && inside; e += 9) {
                inside = (poly[e + 2] - poly[e]) * (y - poly[e + 1]) - (poly[e + 3] - poly[e + 1]) * (x - poly[e]) >= 0;
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the object's contacts after a move of dt ms. upX, upY (12-bit) is the direction
     * against gravity: a contact facing it within 60 degrees is ground, one across it a wall.
     */
    static void collide(GameObject o, int upX, int upY, int dt) {
        // The boxes are widened by what the truncated radius, the floored centre and touch's extra
        // pixel leave out, so they let through every edge that touch can reach.
        int r = (o.radius >> 12) + 2;
        for (int i = 0; i < shapes.size(); ++i) {
            short[] poly = (short[]) shapes.elementAt(i);
            int cx = o.x >> 12;
            int cy = o.y >> 12;
            if (cx + r < poly[1] || cx - r > poly[2] || cy + r < poly[3] || cy - r > poly[4]) {
                continue;
            }
            for (int e = 5; e < poly.length; e += 9) {
                cx = o.x >> 12;
                cy = o.y >> 12;
                if (cx + r < poly[e + 4] || cx - r > poly[e + 5] || cy + r < poly[e + 6] || cy - r > poly[e + 7]) {
                    continue;
                }
                touch(o, poly[e] << 12, poly[e + 1] << 12, poly[e + 2] << 12, poly[e + 3] << 12, upX, upY, dt);
            }
        }
    }

    private static void touch(GameObject o, long ax, long ay, long bx, long by, int upX, int upY, int dt) {
        long ex = bx - ax;
        long ey = by - ay;
        long length2 = ex * ex + ey * ey;
        long t = length2 == 0 ? 0 : ((o.x - ax) * ex + (o.y - ay) * ey) * 4096 / length2;
        t = t < 0 ? 0 : t > 4096 ? 4096 : t;
        long dx = o.x - (ax + ex * t / 4096);
        long dy = o.y - (ay + ey * t / 4096);
        long d2 = dx * dx + dy * dy;
        // An object resting within a pixel of the edge still touches it, so that one balanced on a
        // corner counts as standing there in every frame, however short.
        long reach = o.radius + 4096L;
        if (d2 >= reach * reach) {
            return;
        }
        int d = (int) Math.sqrt((double) d2);
        int nx;
        int ny;
        if (d == 0) {
            nx = upX;
            ny = upY;
        } else {
            nx = (int) (dx * 4096 / d);
            ny = (int) (dy * 4096 / d);
        }
        int push = o.radius - d;
        int into = o.velocityX * nx + o.velocityY * ny >> 12;
        if (push > 0) {
            o.x += nx * push >> 12;
            o.y += ny * push >> 12;
            if (into < 0) {
                if (into < -BOUNCE_MIN) {
                    into += into >> 3;
                }
                o.velocityX -= nx * into >> 12;
                o.velocityY -= ny * into >> 12;
            }
        }
        int facing = nx * upX + ny * upY >> 12;
        if (facing > 2048) {
            o.onGround = true;
            // along the floor: friction, and the rolling that turns the face
            int along = o.velocityX * -ny + o.velocityY * nx >> 12;
            int slow = Math.min(Math.abs(along), FRICTION * dt);
            slow = along < 0 ? -slow : slow;
            o.velocityX += ny * slow >> 12;
            o.velocityY -= nx * slow >> 12;
            o.spin = (along - slow) * 41 / (o.radius >> 12);
        } else if (facing > -2048) {
            o.touchingWall = true;
            o.wallX = nx;
        }
    }
}
