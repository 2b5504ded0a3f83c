import java.util.Vector;

public final class Joint {
    static Vector objects;

    public static void bindList(Vector list) {
        objects = list;
    }
}
