/**
 * What the level contents (Track and the parts it loads) call on the running game; GameScreen
 * implements it. Positions are 20.12 fixed point for objects, pixels for places and rectangles.
 */
public interface GameCallbacks {
    GameObject spawnObject(int x, int y, int radius);

    /** An object of the type moving along the points (x, y pairs, pixels) at speed px/s, pausing at each. */
    GameObject spawnPathObject(int x, int y, int radius, int type, int[] points, int speed, int pause);

    void attachJoint(GameObject obj, Joint joint);

    void onItemCollected();

    void onBonus();

    void onSecretFound();

    void showHint(Hint hint);

    void splitObject(GameObject obj);

    void endLevel(boolean won);

    /** Whether the point is inside the ground; the middle argument is not used. */
    boolean isBlocked(int x, int layer, int y);

    /** Whether the cell (row * cols + col) holds ground. */
    boolean isBlockedTile(int tile);

    /** Whether the rectangle, seen from the camera in the view's rotation, reaches the screen. */
    boolean isRectVisible(int left, int top, int right, int bottom, int cameraX, int cameraY, int angle);
}
