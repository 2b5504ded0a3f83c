import java.util.Vector;

public final class ItemSystem {
    static Vector objects;

    public static void bindList(Vector list) {
        objects = list;
    }
}
