/**
 * A tutorial hint at a place of the level, shown once the lead comes near it or has passed it. Its
 * type picks the text, string 40 + type: 0 tilt, 1 collect, 2 friend, 3 jump, 4 split, 5 gather, 6
 * charge, 7 merged jumps higher, 8 merged is stronger, 9 hits hurt, 10 monsters push, 11 cheer, 12
 * wind. Type 5 ends the tutorial. Once read it is dismissed and not shown again.
 */
public final class Hint {
    final int x, y;
    private final int type;
    boolean dismissed;

    Hint(int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }

    public String getText() {
        return SaveData.getString(40 + type);
    }

    public int getType() {
        return type;
    }

    public void dismiss() {
        dismissed = true;
    }
}
