import java.util.Vector;

/**
 * The level's items: fruit, and golden bonus fruit. A player object that touches one picks it up
 * and grows by a piece (its mass and size, as if it had gathered one); a bonus one also counts a
 * bonus. A pick-up within COMBO_TIME of the one before counts a combo. Items bob on their places,
 * drawn through the render queue with animation slot 7: fruit with the track sprites, bonus fruit
 * with bonusSprites.
 */
public final class ItemSystem {
    private static final int COMBO_TIME = 1500;
    /** How near an object's edge an item's centre must come, in pixels. */
    private static final int REACH = 6;
    static Vector objects;
    /** Each item as x, y (pixels) and 1 for a bonus one. */
    private static final Vector items = new Vector();
    private static int lastPickup;

    public static void bindList(Vector list) {
        objects = list;
    }

    static void clear() {
        items.removeAllElements();
        lastPickup = -COMBO_TIME;
    }

    static void add(int x, int y, int bonus) {
        items.addElement(new int[] {x, y, bonus});
    }

    /** Gives each item that a player object touches to the first such one; time is the level's clock. */
    static void collect(GameCallbacks game, int time) {
        for (int i = items.size() - 1; i >= 0; --i) {
            int[] item = (int[]) items.elementAt(i);
            for (int j = 0; j < objects.size(); ++j) {
                GameObject o = (GameObject) objects.elementAt(j);
                if (o.type == GameObject.TYPE_PLAYER && !o.isRemoved()
                        && TrigMath.hypot((o.x >> 12) - item[0], (o.y >> 12) - item[1]) < (o.radius >> 12) + REACH) {
                    items.removeElementAt(i);
                    o.addMass(GameObject.UNIT_MASS);
                    o.addSize(1);
                    game.onItemCollected();
                    if (item[2] != 0) {
                        game.onBonus();
                    }
                    if (time - lastPickup < COMBO_TIME) {
                        GameScreen.onCombo();
                    }
                    lastPickup = time;
                    break;
                }
            }
        }
    }

    static void queue(RenderQueue q, GameCallbacks game, int cx, int cy, int rot) {
        for (int i = 0; i < items.size(); ++i) {
            int[] item = (int[]) items.elementAt(i);
            if (game.isRectVisible(item[0] - 8, item[1] - 8, item[0] + 8, item[1] + 8, cx, cy, rot)) {
                q.add(item[2] != 0 ? GameScreen.bonusSprites : GameScreen.trackSprites, 7, item[0], item[1]);
            }
        }
    }
}
