import java.util.Vector;

public final class ObstacleSystem {
    static Vector objects;

    public static void bindList(Vector list) {
        objects = list;
    }
}
