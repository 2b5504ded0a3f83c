import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A round soft body of the level: the player's blob or one of its pieces (TYPE_PLAYER), or a loose
 * blob waiting to be picked up (TYPE_LOOSE): a captive on its joint's rope, or a path object moving
 * along its points. Positions and radii are 20.12 fixed point pixels, velocities 20.12 pixels per
 * millisecond. Its mass sets its radius (mass 64 is the 10 px of a piece of size 1); its size is how
 * many pieces it holds. A sticky object (a captive) is not rolled by the tilt; a merge or a gather
 * makes it let go.
 * <p>
 * States: 0 normal; 1 and 8 off screen (GameScreen's marks); 2 asked to split, which flashes a
 * moment and then becomes 3, splitting into pieces of size 1; 4 and 5 dying (it shrinks away and
 * leaves the list); 6 and 7 may jump from anywhere (set by level contents); 9 frozen at the finish.
 */
public final class GameObject {
    public static final int TYPE_PLAYER = 0;
    public static final int TYPE_LOOSE = 1;
    static final int UNIT_MASS = 64;
    /** Longest step of the motion, in milliseconds: no edge is passed through at top speed. */
    private static final int STEP = 8;
    /** Top speed across the world (20.12 px/ms), and falling. */
    private static final int MAX_ROLL = 1200;
    private static final int MAX_FALL = 4096;
    /**
     * A jump's speed: the base plus an eighth of the charged power (0..8704). On level ground a
     * plain jump rises some 43 px and a full charge some 93.
     */
    private static final int JUMP = 2300;
    private static final int SPLIT_FLASH = 250;
    /**
     * A gather hop (gathering, thrown by GameScreen towards the lead) loses its sideways speed
     * with this time constant in ms, so it comes down a little nearer the lead, or on it.
     */
    private static final int GATHER_DRAG = 80;
    static Vector objects;
    static int viewRotation;

    int x, y, radius, velocityX, velocityY, type, size = 1, age, spin, flashTimer, indicatorSlot, camX, camY;
    boolean onGround, resting, touchingWall, sticky, gathering, single = true;
    Joint joint;
    /** The x of the last wall's outward normal (12-bit), which a jump from the wall pushes along. */
    int wallX;
    /** A path object's points, x, y pairs in pixels; null for the others. */
    int[] path;
    private int state, mass, stateTime, pullX, pullY, delta, roll, pathSpeed, pathPause, target, waited;
    private final GameScreen game;

    public GameObject(int x, int y, int radius, GameScreen game) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.game = game;
        int r = radius >> 12;
        mass = UNIT_MASS * r * r / 100;
    }

    /**
     * A path object of the type, moving from point to point (x, y pairs in pixels, back to the first
     * after the last) at speed px/s and waiting pause ms at each, whatever pulls or meets it.
     */
    public GameObject(int x, int y, int radius, int type, int[] path, int speed, int pause, GameScreen game) {
        this(x, y, radius, game);
        this.type = type;
        this.path = path;
        pathSpeed = speed;
        pathPause = pause;
    }

    public static void bindList(Vector list) {
        objects = list;
    }

    public static void setViewRotation(int rotation) {
        viewRotation = rotation;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        stateTime = 0;
    }

    public int getMass() {
        return mass;
    }

    public void addMass(int mass) {
        this.mass += mass;
        radius = 80 * (int) Math.sqrt((double) (this.mass << 12));
    }

    public void addSize(int n) {
        size += n;
    }

    /**
     * Takes the frame's gravity: GameScreen's (-cos/500, sin/600) of the negated view angle. The
     * pull is that turned a quarter back, (sin, cos) of the view angle, so it looks straight down
     * on the screen; 16 / 4096 px/ms² at full strength.
     */
    public void applyGravity(int gx, int gy, int delta) {
        pullX = -gy * 75 / 32;
        pullY = -gx * 125 / 64;
        this.delta = delta;
    }

    /** Moves the object through the frame's time under the pull, meeting the ground and the others. */
    public void updateMotion(int rotation) {
        age += delta;
        stateTime += delta;
        if (state == 2 && stateTime > SPLIT_FLASH) {
            setState(3);
        }
        if (state == 3) {
            split();
        }
        roll += spin * delta;
        if (state == 9) {
            return;
        }
        if (path != null) {
            followPath();
            return;
        }
        int length = TrigMath.hypot(pullX, pullY);
        int upX = length == 0 ? 0 : -pullX * 4096 / length;
        int upY = length == 0 ? -4096 : -pullY * 4096 / length;
        onGround = false;
        touchingWall = false;
        for (int left = delta; left > 0; left -= STEP) {
            int dt = Math.min(left, STEP);
            velocityX = Math.max(-MAX_ROLL, Math.min(MAX_ROLL, velocityX + (sticky ? 0 : pullX) * dt));
            velocityY = Math.min(MAX_FALL, velocityY + pullY * dt);
            if (gathering) {
                velocityX -= velocityX * dt / GATHER_DRAG;
            }
            x += velocityX * dt;
            y += velocityY * dt;
            CollisionSystem.collide(this, upX, upY);
            GroundSystem.collide(this, upX, upY, dt);
            if (joint != null) {
                joint.hold(this);
            }
        }
        if (onGround && velocityY >= 0) {
            gathering = false;
        }
        resting = onGround && TrigMath.hypot(velocityX, velocityY) < 150;
    }

    private void followPath() {
        long dx = ((long) path[target] << 12) - x;
        long dy = ((long) path[target + 1] << 12) - y;
        int d = (int) Math.sqrt((double) (dx * dx + dy * dy));
        int speed = pathSpeed * 4096 / 1000;
        if (d <= speed * delta) {
            x += dx;
            y += dy;
            velocityX = 0;
            velocityY = 0;
            if ((waited += delta) >= pathPause) {
                waited = 0;
                target = (target + 2) % path.length;
            }
        } else {
            velocityX = (int) (dx * speed / d);
            velocityY = (int) (dy * speed / d);
            x += velocityX * delta;
            y += velocityY * delta;
        }
    }

    /** Parts into pieces of size 1 sharing the mass, spread a little about the centre. */
    private void split() {
        setState(0);
        int share = mass / size;
        int spread = radius - (80 * (int) Math.sqrt((double) (share << 12)));
        for (int i = 1; i < size; ++i) {
            int angle = i * 256 / size;
            int cos = TrigMath.cos(angle);
            int sin = TrigMath.sin(angle);
            GameObject piece = game.spawnObject(x + (int) ((long) cos * spread >> 12), y + (int) ((long) sin * spread >> 12), 0);
            piece.type = type;
            piece.addMass(share);
            piece.velocityX = velocityX + (cos * 400 >> 12);
            piece.velocityY = velocityY + (sin * 400 >> 12) - 600;
            mass -= share;
        }
        size = 1;
        addMass(0);
    }

    public boolean isRemoved() {
        return state == 4 || state == 5;
    }

    /** Shrinks away in 400 ms, then leaves the list. */
    public void updateDying() {
        radius -= 40960 * delta / 400;
        if (radius <= 0) {
            objects.removeElement(this);
        }
    }

    /** Leaves the ground (or a wall, pushing off it) upwards in the world. */
    public void jump(int power) {
        int speed = JUMP + (power >> 3);
        velocityY = -speed;
        if (touchingWall && !onGround) {
            velocityX = wallX * (speed >> 1) >> 12;
        }
        onGround = false;
        touchingWall = false;
    }

    public void attach(Joint joint) {
        this.joint = joint;
    }

    public void setCamera(int x, int y) {
        camX = x;
        camY = y;
    }

    /** A disc with two eyes that turn as it rolls; white while it flashes to split. */
    public void render(Graphics g) {
        int r = radius >> 12;
        if (r <= 0) {
            return;
        }
        int sin = TrigMath.sin(viewRotation);
        int cos = TrigMath.cos(viewRotation);
        int dx = (x >> 12) - (camX >> 12);
        int dy = (y >> 12) - (camY >> 12);
        int sx = (dx * cos - dy * sin >> 12) + ScreenSize.centerX;
        int sy = (dx * sin + dy * cos >> 12) + ScreenSize.centerY;
        g.setColor(state == 2 ? 0xFFFFFF : type == TYPE_LOOSE ? 0x80A0D0 : 0xF0A020);
        g.fillArc(sx - r, sy - r, r << 1, r << 1, 0, 360);
        int turn = (roll >> 12) + viewRotation;
        for (int side = -1; side <= 1; side += 2) {
            int ex = side * r * 2 / 5;
            int ey = -r / 3;
            int px = sx + (ex * TrigMath.cos(turn) - ey * TrigMath.sin(turn) >> 12);
            int py = sy + (ex * TrigMath.sin(turn) + ey * TrigMath.cos(turn) >> 12);
            int e = Math.max(2, r / 3);
            g.setColor(0xFFFFFF);
            g.fillArc(px - e / 2, py - e / 2, e, e, 0, 360);
            g.setColor(0);
            g.fillArc(px - e / 4, py - e / 4, (e + 1) / 2, (e + 1) / 2, 0, 360);
        }
    }
}
