import java.util.Vector;

/**
 * Contact between the round objects: an object that moves into another is put back out of it, by at
 * most half its radius a step (the ground then meets it in the same step, so neither a pile nor a
 * split beside a wall pushes one into the ground), and the two share the speed with which they met,
 * unless GameScreen is about to merge them (a player object and a loose one older than 200 ms, or
 * any pair with a player object while the pieces gather). One resting on top of another stands on it
 * as on the ground.
 */
public final class CollisionSystem {
    static GameScreen screen;
    static Vector objects;

    public static void bindScreen(GameScreen game) {
        screen = game;
    }

    public static void bindList(Vector list) {
        objects = list;
    }

    static void collide(GameObject o, int upX, int upY) {
        for (int i = 0; i < objects.size(); ++i) {
            GameObject other = (GameObject) objects.elementAt(i);
            if (other == o || other.isRemoved() || merging(o, other)) {
                continue;
            }
            int reach = o.radius + other.radius;
            long dx = o.x - other.x;
            long dy = o.y - other.y;
            if (dx >= reach || dx <= -reach || dy >= reach || dy <= -reach || dx * dx + dy * dy >= (long) reach * reach) {
                continue;
            }
            int d = (int) Math.sqrt((double) (dx * dx + dy * dy));
            int nx = d == 0 ? upX : (int) (dx * 4096 / d);
            int ny = d == 0 ? upY : (int) (dy * 4096 / d);
            int push = Math.min(reach - d, o.radius >> 1);
            o.x += nx * push >> 12;
            o.y += ny * push >> 12;
            int closing = (o.velocityX - other.velocityX) * nx + (o.velocityY - other.velocityY) * ny >> 13;
            if (closing < 0) {
                o.velocityX -= nx * closing >> 12;
                o.velocityY -= ny * closing >> 12;
                other.velocityX += nx * closing >> 12;
                other.velocityY += ny * closing >> 12;
            }
            if ((nx * upX + ny * upY >> 12) > 2048) {
                o.onGround = true;
            }
        }
    }

    private static boolean merging(GameObject a, GameObject b) {
        if (a.joint != null || b.joint != null) {
            return false;
        }
        if (GameScreen.gatherMode) {
            return a.type == GameObject.TYPE_PLAYER || b.type == GameObject.TYPE_PLAYER;
        }
        return a.type == GameObject.TYPE_PLAYER && b.type == GameObject.TYPE_LOOSE && b.age > 200
                || b.type == GameObject.TYPE_PLAYER && a.type == GameObject.TYPE_LOOSE && a.age > 200;
    }
}
