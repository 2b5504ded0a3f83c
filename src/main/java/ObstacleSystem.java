import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level's obstacles: monsters that crawl to and fro along a floor within a range of their place,
 * turning there, at a wall or where the floor ends, and push away whatever they meet. A thorny one
 * also hits the player objects it meets: a merged one is split (GameScreen.splitObject) and a single
 * one shrinks away, which for the lead ends the level. After a hit it rests REST ms before it hits
 * again. Drawn as a round body with eyes (eyeSprites) looking the way it goes, a thorny one ringed
 * with thorns (GameScreen.drawFilledShape).
 */
public final class ObstacleSystem {
    static final int RADIUS = 12;
    /** The speed (20.12 px/ms) with which it pushes an object away sideways, and lifts it. */
    private static final int PUSH = 1400;
    private static final int LIFT = 900;
    private static final int REST = 1000;
    static Vector objects;
    /**
     * Each obstacle as x (1/1000 px), y (px), velocity (px/s, its sign the way it goes), thorny (1),
     * the time it rests until, its place's x and its range (px).
     */
    static final Vector obstacles = new Vector();

    public static void bindList(Vector list) {
        objects = list;
    }

    static void clear() {
        obstacles.removeAllElements();
    }

    static void add(int x, int y, int speed, int thorny, int range) {
        obstacles.addElement(new int[] {x * 1000, y, speed, thorny, 0, x, range});
    }

    /** Crawls on, turning at the end of its range, where a wall is ahead or no floor is under the front. */
    static void move(GameCallbacks game, Track track, int delta) {
        for (int i = 0; i < obstacles.size(); ++i) {
            int[] m = (int[]) obstacles.elementAt(i);
            int x = m[0] / 1000;
            int ahead = x + (m[2] < 0 ? -RADIUS - 2 : RADIUS + 2);
            int foot = m[1] + RADIUS + 4;
            if ((m[2] > 0 ? x - m[5] : m[5] - x) > m[6] || game.isBlocked(ahead, 0, m[1])
                    || !game.isBlockedTile(track.tile(ahead, foot)) || !game.isBlocked(ahead, 0, foot)) {
                m[2] = -m[2];
            }
            m[0] += m[2] * delta;
        }
    }

    /** Pushes away every object that meets an obstacle, and lets the thorny ones hit. */
    static void touch(GameCallbacks game, int time) {
        for (int i = 0; i < obstacles.size(); ++i) {
            int[] m = (int[]) obstacles.elementAt(i);
            int mx = m[0] / 1000 << 12;
            int my = m[1] << 12;
            for (int j = 0; j < objects.size(); ++j) {
                GameObject o = (GameObject) objects.elementAt(j);
                int reach = (RADIUS << 12) + o.radius;
                long dx = o.x - mx;
                long dy = o.y - my;
                if (o.isRemoved() || dx >= reach || dx <= -reach || dy >= reach || dy <= -reach
                        || dx * dx + dy * dy >= (long) reach * reach) {
                    continue;
                }
                // out sideways, never down into the floor it crawls on
                int side = dx > 0 || dx == 0 && m[2] > 0 ? 1 : -1;
                o.x = mx + side * (int) Math.sqrt((double) ((long) reach * reach - dy * dy));
                o.velocityX = side * PUSH;
                o.velocityY = Math.min(o.velocityY, -LIFT);
                if (m[3] != 0 && o.type == GameObject.TYPE_PLAYER && time >= m[4]) {
                    m[4] = time + REST;
                    if (o.size > 1) {
                        game.splitObject(o);
                    } else {
                        o.setState(4);
                    }
                }
            }
        }
    }

    static void render(Graphics g, GameCallbacks game, int cx, int cy, int rot, int time) {
        for (int i = 0; i < obstacles.size(); ++i) {
            int[] m = (int[]) obstacles.elementAt(i);
            int x = m[0] / 1000;
            int reach = RADIUS + 6;
            if (!game.isRectVisible(x - reach, m[1] - reach, x + reach, m[1] + reach, cx, cy, rot)) {
                continue;
            }
            Track.project(x, m[1], cx, cy, rot);
            int sx = Track.projectedX;
            int sy = Track.projectedY;
            g.setColor(m[3] != 0 ? 0x702070 : 0x304878);
            if (m[3] != 0) {
                // eight thorns that turn as it crawls
                for (int a = x * 2; a < x * 2 + 256; a += 32) {
                    int l = a - 10;
                    int r = a + 10;
                    GameScreen.drawFilledShape(g, sx + (TrigMath.cos(a) * reach >> 12), sy + (TrigMath.sin(a) * reach >> 12),
                            sx + (TrigMath.cos(l) * RADIUS >> 12), sy + (TrigMath.sin(l) * RADIUS >> 12),
                            sx + (TrigMath.cos(r) * RADIUS >> 12), sy + (TrigMath.sin(r) * RADIUS >> 12));
                }
            }
            g.fillArc(sx - RADIUS, sy - RADIUS, RADIUS << 1, RADIUS << 1, 0, 360);
            int look = m[2] < 0 ? -3 : 3;
            GameScreen.eyeSprites[(time >> 9) % 7 == 0 ? 1 : 0].draw(g, sx + look - 4, sy - 3, 0);
            GameScreen.eyeSprites[(time >> 9) % 7 == 0 ? 1 : 0].draw(g, sx + look + 4, sy - 3, 0);
        }
    }
}
