import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameObject {
    public static final int TYPE_PLAYER = 0;
    public static final int TYPE_LOOSE = 1;
    static Vector objects;
    static int viewRotation;

    int x, y, radius, velocityX, velocityY, type, size = 1, age, spin, flashTimer, indicatorSlot, camX, camY;
    boolean onGround, resting, touchingWall, sticky, scattering, single = true;
    Joint joint;
    private int state;

    public GameObject(int x, int y, int radius, GameScreen game) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public GameObject(int x, int y, int radius, int n4, int[] path, int n5, int n6, GameScreen game) {
        this(x, y, radius, game);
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
    }

    public int getMass() {
        return size;
    }

    public void addMass(int mass) {
    }

    public void addSize(int n) {
        size += n;
    }

    public void applyGravity(int gx, int gy, int delta) {
    }

    public void updateMotion(int rotation) {
    }

    public boolean isRemoved() {
        return false;
    }

    public void updateDying() {
    }

    public void jump(int power) {
    }

    public void attach(Joint joint) {
        this.joint = joint;
    }

    public void setCamera(int x, int y) {
        camX = x;
        camY = y;
    }

    public void render(Graphics g) {
    }
}
